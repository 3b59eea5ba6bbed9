/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads): no ad network is reached here.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    public AdSize(int width, int height) {
    }
}
