// Stand-in for the Google Mobile Ads SDK's publisher banner view: an empty View whose load reports
// loaded (or failed when MobileAds.failLoads is set) to its listener.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;

public class PublisherAdView extends View {

    private AdListener listener;

    public PublisherAdView(Context context) {
        super(context);
    }

    /**
     * The sizes are ignored here; the SDK keeps them for sizing the banner.
     */
    public void setAdSizes(AdSize... sizes) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the request and shows nothing.
     */
    public void loadAd(PublisherAdRequest request) {
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (MobileAds.failLoads) {
                    listener.onAdFailedToLoad(3);
                } else {
                    listener.onAdLoaded();
                }
            }
        });
    }
}
