// Stand-in for the Google Mobile Ads SDK's publisher ad request (shrunk name doubleclick.d_2) and
// its builder a.
package com.google.android.gms.ads.doubleclick;

public class d_2 {

    public static class a {
        // Builds the request.
        public d_2 a() {
            return new d_2();
        }
    }
}
