/*
 * Stand-in for Crosswalk's download listener (org.xwalk.core): a WebView DownloadListener.
 */
package org.xwalk.core;

import android.content.Context;
import android.webkit.DownloadListener;

public abstract class XWalkDownloadListener implements DownloadListener {
    public XWalkDownloadListener(Context context) {
    }
}
