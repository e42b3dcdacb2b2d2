// Stand-in for the Facebook Audience Network SDK's InterstitialAd. A load reports loaded (or an
// error when AudienceNetworkAds.failLoads is set); show reports displayed then dismissed.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded = false;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public LoadAdConfigBuilder buildLoadAdConfig() {
        return new LoadAdConfigBuilder();
    }

    // Loads again with the listener of the last config.
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Loaded on the next main-looper turn with no network request, unlike the SDK,
                // which fetches an ad.
                loaded = !AudienceNetworkAds.failLoads;
                if (listener == null) {
                    return;
                }
                if (loaded) {
                    listener.onAdLoaded(InterstitialAd.this);
                } else {
                    listener.onError(InterstitialAd.this, new AdError(1001, "No fill"));
                }
            }
        });
    }

    public void loadAd(LoadAdConfig config) {
        listener = config.listener;
        loadAd();
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * Always false here; the SDK's returns true once a loaded ad has expired.
     */
    public boolean isAdInvalidated() {
        return false;
    }

    // Shows the loaded ad; it is used up until the next load.
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // Both callbacks arrive together with no screen shown and no impression
                    // logged, unlike the SDK, where dismissal waits for the user.
                    listener.onInterstitialDisplayed(InterstitialAd.this);
                    listener.onInterstitialDismissed(InterstitialAd.this);
                }
            }
        });
    }

    public static class LoadAdConfig {
        private InterstitialAdListener listener;
    }

    public static class LoadAdConfigBuilder {
        private final LoadAdConfig config = new LoadAdConfig();

        public LoadAdConfigBuilder withAdListener(InterstitialAdListener listener) {
            config.listener = listener;
            return this;
        }

        public LoadAdConfig build() {
            return config;
        }
    }
}
