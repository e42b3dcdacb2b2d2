// Stand-in for the Google Mobile Ads SDK's publisher banner view: an empty View whose load reports
// loaded (or failed when n.failLoads is set) to its listener.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.c;
import com.google.android.gms.ads.f_2;
import com.google.android.gms.ads.n;

public class PublisherAdView extends View {

    private c listener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(f_2... sizes) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(c listener) {
        this.listener = listener;
    }

    // Loads a banner.
    public void a(d_2 request) {
        n.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (n.failLoads) {
                    listener.onAdFailedToLoad(3);
                } else {
                    listener.onAdLoaded();
                }
            }
        });
    }
}
