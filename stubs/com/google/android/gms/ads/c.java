// Stand-in for the Google Mobile Ads SDK's ad listener (shrunk name c): overridable callbacks.
package com.google.android.gms.ads;

public abstract class c {

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
