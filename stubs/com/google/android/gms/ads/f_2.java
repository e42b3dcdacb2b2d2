// Stand-in for the Google Mobile Ads SDK's ad size (shrunk name f_2).
package com.google.android.gms.ads;

public class f_2 {

    // Banner 320 x 50 and large banner 320 x 100.
    public static final f_2 g = new f_2(320, 50);
    public static final f_2 i = new f_2(320, 100);

    private final int width;
    private final int height;

    public f_2(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
