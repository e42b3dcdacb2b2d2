// Stand-in for the Google Mobile Ads SDK's reward item (shrunk name c0.b).
package com.google.android.gms.ads.c0;

public class b {

    public String getType() {
        return "coins";
    }

    public int getAmount() {
        return 1;
    }
}
