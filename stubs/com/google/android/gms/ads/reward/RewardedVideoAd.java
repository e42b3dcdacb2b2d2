// Stand-in for the Google Mobile Ads SDK's RewardedVideoAd. A load reports loaded (or failed when
// MobileAds.failLoads is set); show plays it through: opened, started, completed, rewarded, closed.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class RewardedVideoAd {

    private RewardedVideoAdListener listener;
    private boolean loaded = false;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * The ad unit and request are ignored; MobileAds.failLoads alone decides the result.
     */
    public void loadAd(String adUnitId, AdRequest request) {
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                loaded = !MobileAds.failLoads;
                if (listener == null) {
                    return;
                }
                if (loaded) {
                    listener.onRewardedVideoAdLoaded();
                } else {
                    listener.onRewardedVideoAdFailedToLoad(3);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        // A shown ad is used up until the next load.
        loaded = false;
        // Plays every event at once with a fixed reward; the SDK waits for the viewer.
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewardedVideoCompleted();
                listener.onRewarded(new RewardItem());
                listener.onRewardedVideoAdClosed();
            }
        });
    }
}
