// Stand-in for the Google Mobile Ads SDK's native ad (shrunk name formats.i_2).
package com.google.android.gms.ads.formats;

public class i_2 {

    public void destroy() {
    }
}
