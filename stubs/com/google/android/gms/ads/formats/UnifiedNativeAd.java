// Stand-in for the Google Mobile Ads SDK's UnifiedNativeAd.
package com.google.android.gms.ads.formats;

public class UnifiedNativeAd {

    /**
     * Releases nothing, unlike the SDK.
     */
    public void destroy() {
    }
}
