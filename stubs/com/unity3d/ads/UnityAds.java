// Stand-in for the Unity Ads SDK's entry point. Not the SDK: it only calls the app's listener so
// the ad paths run; UnityAdsImplementation holds the state.
package com.unity3d.ads;

import android.app.Activity;

import com.unity3d.services.ads.UnityAdsImplementation;

public class UnityAds {

    // Test switch for the Unity stand-ins: initialization fails and no placement is ready.
    public static boolean failLoads = false;

    public enum FinishState {
        ERROR, SKIPPED, COMPLETED
    }

    /**
     * Only INITIALIZE_FAILED exists here; the SDK defines more errors.
     */
    public enum UnityAdsError {
        INITIALIZE_FAILED
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener) {
        UnityAdsImplementation.initialize(activity, gameId, listener);
    }

    public static boolean isReady() {
        return UnityAdsImplementation.isReady();
    }
}
