// Stand-in for the Google Mobile Ads SDK's PublisherInterstitialAd. A load reports loaded (or
// failed when MobileAds.failLoads is set); show reports opened then closed.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MobileAds;

public class PublisherInterstitialAd {

    private AdListener listener;
    private boolean loaded = false;

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The request and ad unit are ignored; MobileAds.failLoads alone decides the result.
     */
    public void loadAd(PublisherAdRequest request) {
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                loaded = !MobileAds.failLoads;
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

    public boolean isLoaded() {
        return loaded;
    }

    // Shows the loaded ad; it is used up until the next load.
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        // Closes at once; the SDK waits for the user to dismiss it.
        MobileAds.post(new Runnable() {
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
