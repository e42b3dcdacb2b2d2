// Stand-in for the Unity Ads SDK's implementation class. After initialize the placements
// "rewardedVideo" and "video" are ready (none while UnityAds.failLoads is set); show plays one
// through: start, then finish COMPLETED. Placements refill, so they stay ready after a show.
package com.unity3d.services.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class UnityAdsImplementation {

    private static IUnityAdsListener listener;
    private static boolean loaded = false;

    /**
     * The activity and game id are ignored; every successful call readies the same two fixed
     * placements.
     */
    public static void initialize(Activity activity, String gameId, final IUnityAdsListener adsListener) {
        listener = adsListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (UnityAds.failLoads) {
                    loaded = false;
                    adsListener.onUnityAdsError(UnityAds.UnityAdsError.INITIALIZE_FAILED, "initialize failed");
                    return;
                }
                loaded = true;
                adsListener.onUnityAdsReady("rewardedVideo");
                adsListener.onUnityAdsReady("video");
            }
        });
    }

    public static boolean isReady() {
        return loaded && !UnityAds.failLoads;
    }

    public static boolean isReady(String placementId) {
        return isReady() && ("rewardedVideo".equals(placementId) || "video".equals(placementId));
    }

    /**
     * Displays nothing; start and a COMPLETED finish arrive together, as if the ad was watched
     * through.
     */
    public static void show(Activity activity, final String placementId) {
        if (!isReady(placementId)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onUnityAdsStart(placementId);
                listener.onUnityAdsFinish(placementId, UnityAds.FinishState.COMPLETED);
            }
        });
    }
}
