// Stand-in for the Google Mobile Ads SDK's ad request (shrunk name e_2) and its builder a.
package com.google.android.gms.ads;

public class e_2 {

    public static class a {
        // Builds the request.
        public e_2 d() {
            return new e_2();
        }
    }
}
