/*
 * Stand-in for the Crosswalk web view (org.xwalk.core), a renderer that is not rebuilt here: a plain
 * Android WebView that keeps the Crosswalk calls of this app, so that every load, script, bridge and
 * setting goes through WebView (and is recorded by Robolectric's ShadowWebView). As the renderer does, it
 * takes its layout size, focus and touches, and hands the page's file requests to the UI client.
 */
package org.xwalk.core;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XWalkView extends WebView {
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

    /** Takes focus as any focusable view does. */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return new PrivateAccess().super_requestFocus(direction, previouslyFocusedRect);
    }

    /** Takes the page's touches. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setUserAgentString(String userAgent) {
        getSettings().setUserAgentString(userAgent);
    }

    public void onShow() {
        onResume();
    }

    public void setUIClient(final XWalkUIClient client) {
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams params) {
                client.openFileChooser(XWalkView.this, new ValueCallback<Uri>() {
                    @Override
                    public void onReceiveValue(Uri uri) {
                        filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
                    }
                }, TextUtils.join(",", params.getAcceptTypes()), params.isCaptureEnabled() ? "true" : "");
                return true;
            }
        });
    }

    public void setResourceClient(final XWalkResourceClient client) {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                client.onLoadFinished(XWalkView.this, url);
            }
        });
    }
}
