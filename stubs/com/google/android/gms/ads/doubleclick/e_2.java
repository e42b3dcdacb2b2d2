// Stand-in for the Google Mobile Ads SDK's publisher interstitial ad (shrunk name doubleclick.e_2).
// A load reports loaded (or failed when n.failLoads is set); show reports opened then closed.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.c;
import com.google.android.gms.ads.n;

public class e_2 {

    private c listener;
    private boolean loaded = false;

    public e_2(Context context) {
    }

    // Sets the ad unit id.
    public void d(String adUnitId) {
    }

    // Sets the ad listener.
    public void c(c listener) {
        this.listener = listener;
    }

    // Loads an ad.
    public void b(d_2 request) {
        n.post(new Runnable() {
            @Override
            public void run() {
                loaded = !n.failLoads;
                if (listener == null) {
                    return;
                }
                if (loaded) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(3);
                }
            }
        });
    }

    // Whether an ad is loaded.
    public boolean a() {
        return loaded;
    }

    // Shows the loaded ad; it is used up until the next load.
    public void e() {
        if (!loaded) {
            return;
        }
        loaded = false;
        n.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdOpened();
                    listener.onAdClosed();
                }
            }
        });
    }
}
