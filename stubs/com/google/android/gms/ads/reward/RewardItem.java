// Stand-in for the Google Mobile Ads SDK's RewardItem.
package com.google.android.gms.ads.reward;

public class RewardItem {

    /**
     * Fixed values, unlike the SDK's.
     */
    public String getType() {
        return "coins";
    }

    public int getAmount() {
        return 1;
    }
}
