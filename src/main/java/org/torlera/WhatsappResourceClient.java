package org.torlera;

import android.os.Handler;
import android.os.Looper;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * Injects the downloaded scripts into the WhatsApp view. After a page has loaded they are injected
 * every second until the page's script calls stopJsLoop.
 */
public class WhatsappResourceClient extends XWalkResourceClient {
    private static final int JS_LOOP_DELAY = 1000;
    private XWalkView mView;
    private UrlDownloader mJsDownloader;
    private UrlDownloader mJsEsDownloader;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mJsLoop = new Runnable() {
        @Override
        public void run() {
            refreshJS();
            mHandler.postDelayed(this, JS_LOOP_DELAY);
        }
    };

    public WhatsappResourceClient(XWalkView view, MainActivity oMainActivity) {
        super(view);
        mView = view;
    }

    public void setDownloader(UrlDownloader js, UrlDownloader jsEs) {
        mJsDownloader = js;
        mJsEsDownloader = jsEs;
    }

    /** Injects the scripts downloaded so far; one still empty is skipped. */
    public void refreshJS() {
        injectJS(mJsDownloader);
        injectJS(mJsEsDownloader);
    }

    private void injectJS(UrlDownloader downloader) {
        if (downloader != null && !downloader.getUrlContent().isEmpty()) {
            mView.evaluateJavascript(downloader.getUrlContent(), null);
        }
    }

    @Override
    public void onLoadFinished(XWalkView view, String url) {
        super.onLoadFinished(view, url);
        mHandler.removeCallbacks(mJsLoop);
        mJsLoop.run();
    }

    public void stopJsLoop() {
        mHandler.removeCallbacks(mJsLoop);
    }
}
