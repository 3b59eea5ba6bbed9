/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads): no ad network is reached here.
 */
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }
}
