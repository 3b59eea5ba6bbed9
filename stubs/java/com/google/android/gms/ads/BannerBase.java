/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads): no ad network is reached here. A request
 * fills at once with nothing to show and tells the listener that the ad loaded, posted to the main
 * thread as the ad SDK calls back.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BannerBase extends FrameLayout {
    private AdListener mAdListener;
    private final VideoController mVideoController = new VideoController();

    public BannerBase(Context context) {
        super(context);
    }

    public BannerBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void setVideoOptions(VideoOptions videoOptions) {
    }

    public VideoController getVideoController() {
        return mVideoController;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }
}
