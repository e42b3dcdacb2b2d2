// Stand-in for the Google Mobile Ads SDK's AdSize.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);

    /**
     * Unlike the SDK's AdSize, this stub has no getWidth or getHeight.
     */
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
