/*
 * Starts and shows full-screen ads from three ad helpers through one lazily created singleton.
 * initAds runs its body at most once per instance. It switches to the UI thread, starts a
 * background thread, and that thread posts codes 1, 2 and 3 to a main-looper Handler. The
 * Handler's dispatchMessage then runs each helper's setup. isAdReady combines Unity and AdMob
 * rewarded-video readiness, while showAd and showVideoAd leave the display choice to
 * FullAdDispatcher.
 */
package app.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.ads.policy.ConfigManager;
import app.ads.policy.FullAdDispatcher;
import app.core.Logger;

public class AdManager {

    private static AdManager instance;
    /**
     * Set true before any work starts, so a second initAds call returns at once even if the first
     * one's setup threw.
     */
    private boolean initialized = false;
    /**
     * Built on the first getHandler call and reused after that, so it keeps the activity from that
     * first call for every later message.
     */
    private Handler handler = null;

    private AdManager() {

    }

    // 1: Facebook, 2: AdMob, 3: Unity initialization
    final Handler getHandler(final Activity activity) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void dispatchMessage(Message msg) {
                    // This runs on the main looper, where runOnUiThread runs the Runnable at once
                    // instead of queuing it again.
                    switch (msg.what) {
                        case 1:
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    FacebookInterstitial.getInstance().init(activity);
                                }
                            });
                            break;
                        case 2:
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AdMobManager.getInstance().initInterstitial(activity);
                                    AdMobManager.getInstance().initRewardedVideo(activity);
                                }
                            });
                            break;
                        case 3:
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityAdsHelper.getInstance(activity).initOnce(activity);
                                }
                            });
                            break;
                    }
                    super.dispatchMessage(msg);
                }
            };
        }
        return handler;
    }


    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public boolean isAdReady(Activity activity) {
        boolean unityReady = UnityAdsHelper.getInstance(activity).canShowAd();
        // Code 2 asks AdMob about its rewarded video, not its interstitial.
        boolean adMobReady = AdMobManager.getInstance().isAdReady(2);
        return unityReady || adMobReady;
    }

    public void initAds(final Activity activity) {
        if (initialized) {
            return;
        }
        initialized = true;
        Logger.logMessage("initAd");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Messages are queued in order 1, 2, 3, so on the main thread Facebook
                            // setup runs before AdMob and Unity; any exception is only printed.
                            getHandler(activity).sendEmptyMessage(1);
                            getHandler(activity).sendEmptyMessage(2);
                            getHandler(activity).sendEmptyMessage(3);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });
    }

    public void showAd(Activity activity, int position) {
        // Full ads are tried only when the config status is anything other than 100; at 100 the
        // call does nothing.
        if (ConfigManager.getInstance().getConfigStatus() != 100) {
            FullAdDispatcher.getInstance().tryShowFullAd(activity, position);
        }
    }

    public void showVideoAd(Activity activity) {
        // Unlike showAd, video display skips the config status check.
        FullAdDispatcher.getInstance().showVideoAd(activity);
    }


}
