// Stand-in for the Google Mobile Ads SDK's rewarded video ad (shrunk name c0.c). A load reports
// loaded (or failed when n.failLoads is set); show plays it through: opened, started, completed,
// rewarded, closed.
package com.google.android.gms.ads.c0;

import com.google.android.gms.ads.e_2;
import com.google.android.gms.ads.n;

public class c {

    private d_2 listener;
    private boolean loaded = false;

    public void setRewardedVideoAdListener(d_2 listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, e_2 request) {
        n.post(new Runnable() {
            @Override
            public void run() {
                loaded = !n.failLoads;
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
        n.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewardedVideoCompleted();
                listener.a(new b());
                listener.onRewardedVideoAdClosed();
            }
        });
    }
}
