/*
 * Wraps the Google Mobile Ads banner, interstitial and rewarded video in a lazily created
 * singleton that tracks load state in flags. initInterstitial and initRewardedVideo build the ads
 * and start the first load. Listener callbacks set the loaded flags, report closes and rewards to
 * HomePage's adCallback, and schedule reloads through a main-looper Handler keyed by message code.
 * isAdReady reads those flags and unit ids, and the show methods show an ad only when the SDK
 * reports it loaded.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;

import app.ads.policy.FullAdDispatcher;
import app.core.Logger;
import app.tracking.EventTracker;
import app.home.HomePage;
import co.belravan.view.MainHomeActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdMobManager {

    private static AdMobManager instance;
    private static PublisherInterstitialAd interstitialAd;
    private RewardedVideoAd rewardedAd;
    private boolean interstitialLoaded = false;
    private boolean rewardedLoaded = false;
    /**
     * Cleared just before each rewarded show and set when the video completes; the close callback
     * reads it to choose between earned and dismissed.
     */
    private boolean rewardGranted = false;
    /**
     * For all three unit ids, an empty string means not yet set up: initInterstitial uses it as
     * its run-once guard, and isAdReady requires a non-empty id.
     */
    private String bannerAdUnitId = "";
    private String interstitialAdUnitId = "";
    private String rewardedAdUnitId = "";
    /**
     * Stays null until createBanner runs; loadBannerAd does nothing while it is null.
     */
    public PublisherAdView bannerView = null;
    /**
     * Holds the position from the last showInterstitial that actually showed, so click events from
     * the listener carry that position.
     */
    private int adPosition = -1;
    /**
     * Created on first use and kept, so it holds the context from the first caller, which is the
     * context createBanner gets for code 2.
     */
    private Handler handler = null;

    private AdMobManager() {

    }

    private void createBanner(Context context) {
        try {
            bannerView = new PublisherAdView(context);
            bannerView.setAdSizes(AdSize.BANNER);
            bannerView.setAdUnitId(bannerAdUnitId);
            bannerView.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    // Banner clicks are counted as full-ad clicks through FullAdDispatcher, using
                    // the static home activity instance.
                    FullAdDispatcher.getInstance().recordFullAdClick(MainHomeActivity.instance, "");
                }

                @Override
                public void onAdClosed() {
                    Logger.logError(" Banner onAdClosed");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Logger.logError(" Banner onAdFailedToLoad : " + errorCode);
                }

                @Override
                public void onAdLeftApplication() {
                    Logger.logError(" Banner onAdLeftApplication");
                }

                @Override
                public void onAdLoaded() {
                    Logger.logError(" Banner onAdLoaded");
                }

                @Override
                public void onAdOpened() {
                    Logger.logError(" Banner onAdOpened");
                }
            });
            // Density turns the 320x100 dp frame into pixels; for example density 2.0 gives a
            // 640x200 px frame at the bottom center.
            float scale = context.getResources().getDisplayMetrics().density;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    (int) (320 * scale),
                    (int) (100 * scale)
            );
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
            // This replaces the sizes set earlier, so the banner may load as a large banner or a
            // custom 320x100 size.
            bannerView.setAdSizes(AdSize.LARGE_BANNER, new AdSize(320, 100));
            ((Activity) context).addContentView(bannerView, layoutParams);
        } catch (Exception e) {
            // Any failure, including a context that is not an Activity at the addContentView cast,
            // is only logged, and bannerView stays assigned but not attached.
            Logger.logException(e);
        } catch (Error error) {

        }

    }

    // 1: load banner, 2: create banner, 3: load interstitial, 4: load rewarded video
    private Handler getHandler(final Context context) {
        // Codes: 1 loads the banner, 2 creates it, 3 reloads the interstitial, 4 reloads the
        // rewarded video; all run on the main thread.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void dispatchMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            loadBannerAd();
                            break;
                        case 2:
                            createBanner(context);
                            break;
                        case 3:
                            loadInterstitialAd();
                            break;
                        case 4:
                            loadRewardedAd();
                            break;
                    }
                    super.dispatchMessage(msg);
                }
            };
        }
        return handler;
    }

    private void loadBannerAd() {
        PublisherAdRequest adRequest =
                new PublisherAdRequest.Builder().build();
        if (bannerView != null) {
            bannerView.loadAd(adRequest);
        }

    }

    private void loadInterstitialAd() {
        PublisherAdRequest adRequest;
        try {
            // Does nothing until initInterstitial has created the ad.
            if (interstitialAd != null) {
                adRequest = new PublisherAdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }

        } catch (Exception e) {
            Logger.logException(e);
            // After a logged exception, a new request is built and the load is tried once more.
            if (interstitialAd != null) {
                adRequest =
                        new PublisherAdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
        }

    }

    private void loadRewardedAd() {
        AdRequest adRequest;
        try {
            if (rewardedAd != null) {
                adRequest =
                        new AdRequest.Builder().build();
                rewardedAd.loadAd(rewardedAdUnitId, adRequest);
            }

        } catch (Exception e) {
            Logger.logException(e);
            if (rewardedAd != null) {
                adRequest =
                        new AdRequest.Builder().build();
                rewardedAd.loadAd(rewardedAdUnitId, adRequest);
            }
        }
    }


    public static AdMobManager getInstance() {
        if (instance == null) {
            instance = new AdMobManager();
        }
        return instance;
    }

    // 1: interstitial, 2: rewarded video, 3: banner
    public boolean isAdReady(int adType) {
        // Any ad type other than 1, 2 or 3 returns false.
        boolean result = false;
        switch (adType) {
            case 1:
                if (!"".equals(interstitialAdUnitId) && interstitialAd != null && interstitialLoaded) {
                    result = true;
                }
                break;
            case 2:
                if (!"".equals(rewardedAdUnitId) && rewardedAd != null && rewardedLoaded) {
                    result = true;
                }
                break;
            case 3:
                // The banner counts as ready once its unit id is set, with no check that it has
                // loaded.
                if (!"".equals(bannerAdUnitId)) {
                    result = true;
                }
                break;
        }
        return result;
    }

    public void initInterstitial(final Context context) {
        try {
            // Only the first call builds the ad. The id is set before construction, so if
            // construction throws, later calls still return here.
            if (!"".equals(interstitialAdUnitId)) {
                return;
            }
            interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
            Logger.logMessage("AdMob 插屏开始初始化 :" + interstitialAdUnitId);
            interstitialAd = new PublisherInterstitialAd(context);
            interstitialAd.setAdUnitId(interstitialAdUnitId);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Logger.logMessage("onAdClosed");
                    // Closing clears the loaded flag, tells HomePage, and queues code 3 so a new
                    // interstitial loads at once.
                    interstitialLoaded = false;
                    HomePage.getInstance().adCallback.onInterstitialClosed();
                    getHandler(context).sendEmptyMessage(3);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Logger.logMessage("onAdFailedToLoad : " + errorCode);
                    interstitialLoaded = false;
                    // A failed load is retried after 30 * 1000 ms, that is 30 seconds, and keeps
                    // retrying while loads fail.
                    getHandler(context).sendEmptyMessageDelayed(3, 30 * 1000);
                }

                @Override
                public void onAdClicked() {

                }

                @Override
                public void onAdLeftApplication() {
                    Logger.logMessage("onAdLeftApplication");
                    FullAdDispatcher.getInstance().recordFullAdClick(MainHomeActivity.instance, "");
                    // The click is tagged with adPosition; with position 5 the events are
                    // "full_ad_click_5" and "admob_full_ad_click_5".
                    EventTracker.getInstance().trackEvent(context, "full_ad_click_" + adPosition);
                    EventTracker.getInstance().trackEvent(context, "admob_full_ad_click_" + adPosition);
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdLoaded() {
                    Logger.logMessage("onAdLoaded");
                    super.onAdLoaded();
                    interstitialLoaded = true;
                }

                @Override
                public void onAdOpened() {
                    Logger.logMessage("onAdOpened");
                    super.onAdOpened();
                }
            });
            PublisherAdRequest adRequest =
                    new PublisherAdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        } catch (Exception e) {
            Logger.logException(e);
        } catch (Error error) {

        }
    }

    /**
     * There is no run-once guard here: each call fetches the instance again, replaces its listener
     * and starts another load.
     */
    public void initRewardedVideo(final Context context) {
        rewardedAdUnitId = "YOUR_REWARDED_AD_UNIT_ID";
        Logger.logError("AdMob 视频开始初始化 :" + rewardedAdUnitId);
        rewardedAd = MobileAds.getRewardedVideoAdInstance(context);
        rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewarded(RewardItem reward) {
                // Only logs; whether a reward counts is decided by the completion flag read when
                // the video closes.
                Logger.logError("AdMobVideo onRewarded :" + reward.getType() + " , " + reward.getAmount());
            }

            @Override
            public void onRewardedVideoAdClosed() {
                Logger.logError("AdMobVideo onRewardedVideoAdClosed");
                rewardedLoaded = false;
                // Earned if the video completed since the last show call, otherwise dismissed.
                if (rewardGranted) {
                    HomePage.getInstance().adCallback.onRewardEarned();
                } else {
                    HomePage.getInstance().adCallback.onRewardDismissed();
                }
                // A new rewarded video is requested right after every close, whatever the outcome.
                getHandler(context).sendEmptyMessage(4);
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                Logger.logError("AdMobVideo onRewardedVideoAdFailedToLoad : " + errorCode);
                rewardedLoaded = false;
                // Only error codes 0, 2 and 3 schedule a retry after 60 seconds; any other code
                // leaves the video unloaded until something else starts a load.
                if (errorCode == 2 || errorCode == 0 || errorCode == 3) {
                    getHandler(context).sendEmptyMessageDelayed(4, 60 * 1000);
                }
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                Logger.logError("AdMobVideo onRewardedVideoAdLeftApplication");
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                Logger.logError("AdMobVideo onRewardedVideoAdLoaded");
                rewardedLoaded = true;
            }

            @Override
            public void onRewardedVideoAdOpened() {
                Logger.logError("AdMobVideo onRewardedVideoAdOpened");
            }

            @Override
            public void onRewardedVideoCompleted() {
                Logger.logError("AdMobVideo onRewardedVideoCompleted");
                rewardGranted = true;
            }

            @Override
            public void onRewardedVideoStarted() {
                Logger.logError("AdMobVideo onRewardedVideoStarted");
            }
        });

        AdRequest adRequest =
                new AdRequest.Builder().build();

        rewardedAd.loadAd(rewardedAdUnitId, adRequest);
    }

    public void showInterstitial(Context context, int position) {
        Logger.logMessage("ShowAd");
        try {
            // Before initInterstitial has run, interstitialAd is null; the resulting exception is
            // caught and logged, and nothing is shown.
            Logger.logMessage("ShowAd " + interstitialAd.isLoaded());
            if (interstitialAd.isLoaded()) {
                // Position is stored before show so later click callbacks can tag it; with
                // position 3 the events are "show_full_ad_3" and "admob_show_full_ad_3".
                adPosition = position;
                EventTracker.getInstance().trackEvent(context, "show_full_ad_" + position);
                EventTracker.getInstance().trackEvent(context, "admob_show_full_ad_" + position);
                interstitialAd.show();
            }
        } catch (Exception e) {
            Logger.logException(e);
        } catch (Error error) {

        }

    }

    /**
     * The context is cast to Activity outside the try block, so a non-Activity context throws to
     * the caller instead of being logged.
     */
    public void showRewardedVideo(Context context) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (rewardedAd.isLoaded()) {
                        // Cleared before show so the close callback only sees a completion from
                        // this showing.
                        rewardGranted = false;
                        rewardedAd.show();
                    } else {
                        Logger.logError("admob视频还没有加载成功");
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                } catch (Error error) {

                }
            }
        });
    }
}
