// Stand-in for the Facebook Audience Network SDK's RewardedVideoAd. The app never creates or loads
// one, so it is never loaded.
package com.facebook.ads;

public class RewardedVideoAd {

    public boolean isAdLoaded() {
        // Always false here, unlike the SDK's, which is true after a successful load.
        return false;
    }
}
