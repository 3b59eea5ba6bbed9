/*
 * Stand-in for Crosswalk's UI client (org.xwalk.core): the page's file requests reach
 * openFileChooser, which by default answers with no file.
 */
package org.xwalk.core;

import android.net.Uri;
import android.webkit.ValueCallback;

public class XWalkUIClient {
    public XWalkUIClient(XWalkView view) {
    }

    public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        uploadFile.onReceiveValue(null);
    }
}
