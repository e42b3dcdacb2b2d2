// Stand-in for the Google Mobile Ads SDK's rewarded video listener (shrunk name c0.d_2).
package com.google.android.gms.ads.c0;

public interface d_2 {

    // The user earned the reward.
    void a(b reward);

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void onRewardedVideoAdLeftApplication();

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoCompleted();

    void onRewardedVideoStarted();
}
