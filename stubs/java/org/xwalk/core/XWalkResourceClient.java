/*
 * Stand-in for Crosswalk's resource client (org.xwalk.core): hears when a page has finished loading.
 */
package org.xwalk.core;

public class XWalkResourceClient {
    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }
}
