/*
 * Wraps one Facebook interstitial in a lazily created singleton that reports clicks and schedules
 * its own reloads. init must run first: it keeps the context, creates the ad and starts the first
 * load with adListener attached. showAd displays the ad only when it is loaded, and stores the
 * position that the click events in adListener later report. When the ad is dismissed, or fails to
 * load with one of the listed error codes, the listener posts message 5 to a main-thread handler,
 * and that message calls reloadAd. Clicks also go to FullAdDispatcher's daily click count, which
 * caps how many full ads are shown.
 */
package app.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.core.Logger;
import app.tracking.EventTracker;
import app.ads.policy.FullAdDispatcher;
import app.home.HomePage;
import co.belravan.view.MainHomeActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;

public class FacebookInterstitial {

    private static FacebookInterstitial instance;
    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedVideoAd;
    String placementId = "";
    private boolean dismissed;
    private Context context;
    InterstitialAdListener adListener = new InterstitialAdListener() {
        @Override
        public void onError(Ad ad, AdError adError) {
            try {
                Logger.logError("Facebook + onError:" + ad.getPlacementId() + " , " + adError.getErrorCode() + " , " + adError.getErrorMessage());
                // Retry loading after a minute for these error codes
                if (adError.getErrorCode() == 2002
                        || adError.getErrorCode() == 1002
                        || adError.getErrorCode() == 1000
                        || adError.getErrorCode() == 1001
                        || adError.getErrorCode() == 2000
                        || adError.getErrorCode() == 2001
                ) {
                    // The retry waits 60000 ms and runs on the main looper through the same
                    // message 5 that reloadAd handles.
                    getHandler().sendEmptyMessageDelayed(5, 60000);
                }

            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            Logger.logError("Facebook + onAdLoaded:" + ad.getPlacementId());
        }

        @Override
        public void onAdClicked(Ad ad) {
            Logger.logError("Facebook + onAdClicked:" + ad.getPlacementId());
            // The empty placement matches the key that FullAdDispatcher.isUnderDailyLimit reads.
            // So Facebook clicks count toward the daily cap of three that applies to every full
            // ad.
            FullAdDispatcher.getInstance().recordFullAdClick(MainHomeActivity.instance, "");
            // adPosition is whatever the last successful showAd stored, or -1 if no ad has been
            // shown yet.
            EventTracker.getInstance().trackEvent(context, "full_ad_click_" + adPosition);
            EventTracker.getInstance().trackEvent(context, "facebook_full_ad_click_" + adPosition);
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            Logger.logError("Facebook + onLoggingImpression:" + ad.getPlacementId());
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            dismissed = false;
            Logger.logError("Facebook + onInterstitialDisplayed:" + ad.getPlacementId());
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            Logger.logError("Facebook + onInterstitialDismissed:" + ad.getPlacementId());
            // The home page is notified before the reload is scheduled. The 3000 ms delay then
            // requests a fresh ad for the next show, because a shown interstitial cannot be shown
            // again.
            dismissed = true;
            HomePage.getInstance().adCallback.onAdDismissed();
            getHandler().sendEmptyMessageDelayed(5, 3000);
        }
    };
    private int adPosition = -1;
    /**
     * The handler is created lazily on first use, by getHandler.
     */
    private Handler handler = null;

    /**
     * The handler is bound to the main looper, so reloads run on the UI thread whatever thread
     * posts the message. Its dispatchMessage acts only on what == 5, then still passes every
     * message on to the normal handling.
     */
    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void dispatchMessage(Message msg) {
                    if (msg.what == 5) {
                        reloadAd();
                    }

                    super.dispatchMessage(msg);
                }
            };
        }

        return handler;
    }

    /**
     * reloadAd does nothing before init has created the ad.
     */
    private void reloadAd() {
        if (interstitialAd != null) {
            interstitialAd.loadAd();
        }
    }

    public static FacebookInterstitial getInstance() {
        if (instance == null) {
            instance = new FacebookInterstitial();
        }

        return instance;
    }

    /**
     * adType 1 asks about the rewarded video ad, and any other value asks about the interstitial.
     * Any exception gives false.
     */
    public boolean isAdReady(int adType) {

        try {
            if (adType == 1) {
                if (rewardedVideoAd != null)
                    return rewardedVideoAd.isAdLoaded();
            }else{
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                    // A loaded ad that the SDK reports as invalidated counts as not ready, and a
                    // reload is posted right away, so a later call can succeed.
                    if (interstitialAd.isAdInvalidated()) {
                        getHandler().sendEmptyMessage(5);
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    public void init(Context context) {


        try {
            this.context = context;
            placementId = "YOUR_FACEBOOK_PLACEMENT_ID";

            Logger.logError("Facebook 开始初始化:" + placementId);
            interstitialAd = new InterstitialAd(context, placementId);
            interstitialAd.loadAd(interstitialAd.buildLoadAdConfig()
                    .withAdListener(adListener)
                    .build());
        } catch (Exception e) {
            Logger.logError("Facebook " + e);
            Logger.logException(e);
        } catch (Error er) {
            Logger.logError("Facebook " + er);
        }

    }


    public void showAd(Context context, int adPosition) {
        try {
            Logger.logMessage("Facebook + 播放FB插屏广告");
            // If no ad is loaded the call does nothing, and it neither records the position nor
            // sends the show events.
            if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                this.adPosition = adPosition;
                EventTracker.getInstance().trackEvent(this.context, "show_full_ad_" + adPosition);
                EventTracker.getInstance().trackEvent(this.context, "facebook_show_full_ad_" + adPosition);
                interstitialAd.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
