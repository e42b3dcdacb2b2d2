/*
 * A subclass must implement the six core events, and the default ad methods forward into them:
 * onVideoCompleted becomes onRewardEarned, and onAdDismissed or onInterstitialClosed become
 * onAdClosed. A subclass that overrides one of these defaults cuts off that forwarding.
 */
package app.callback;

/**
 * The home page's listener for the tunnel and the ads. ProxyManager reports the tunnel's states;
 * the ad helpers report their events, which reach the home page as the ones it handles: a closed
 * or dismissed interstitial is an ad closed, a completed video is a reward earned.
 */
public abstract class ProxyCallback {

    // An ad was closed
    public abstract void onAdClosed();

    // The user refused the VPN permission
    public abstract void onPermissionDenied();

    // A rewarded video played to the end
    public abstract void onRewardEarned();

    public abstract void onConnecting();

    // The tunnel was ended
    public abstract void disconnect();

    // The tunnel is up
    public abstract void onConnected();

    // Called by ProxyManager.reconnect; nothing to do by default
    public void reconnect() {
    }

    /**
     * Skipped videos and dismissed rewards do nothing unless overridden, so they never earn a
     * reward.
     */
    public void onVideoSkipped() {
    }

    public void onVideoCompleted() {
        onRewardEarned();
    }

    public void onAdDismissed() {
        onAdClosed();
    }

    public void onInterstitialClosed() {
        onAdClosed();
    }

    public void onRewardDismissed() {
    }
}
