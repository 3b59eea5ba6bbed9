/*
 * Stand-in for the Crosswalk web view (org.xwalk.core), a renderer that is not rebuilt here: a plain
 * Android WebView that keeps the Crosswalk calls of this app, so that every load, script, bridge and
 * setting goes through WebView (and is recorded by Robolectric's ShadowWebView).
 */
package org.xwalk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XWalkView extends WebView {
    private XWalkUIClient mUIClient;
    private XWalkResourceClient mResourceClient;

    public XWalkView(Context context) {
        super(context);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads the url, or the given content under that url. */
    public void load(String url, String content) {
        if (content == null) {
            loadUrl(url);
        } else {
            loadDataWithBaseURL(url, content, "text/html", "UTF-8", url);
        }
    }

    /** Takes the frame that the layout gives it, as the renderer does. */
    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    public void setUserAgentString(String userAgent) {
        getSettings().setUserAgentString(userAgent);
    }

    public void onShow() {
        onResume();
    }

    public void setUIClient(XWalkUIClient client) {
        mUIClient = client;
    }

    public void setResourceClient(XWalkResourceClient client) {
        mResourceClient = client;
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mResourceClient.onLoadFinished(XWalkView.this, url);
            }
        });
    }
}
