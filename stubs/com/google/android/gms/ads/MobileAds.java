// Stand-in for the Google Mobile Ads SDK's entry point MobileAds: init and the rewarded ad.
// Not the SDK: it only calls the app's listeners so the ad paths run.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    // Test switch for every Google ad stand-in: loads fail (error code 3, no fill) instead.
    public static boolean failLoads = false;

    // Initializes the "SDK": the listener hears back on the main looper.
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        // Reports completion with an empty status on the next looper turn; the SDK first starts
        // its mediation adapters.
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInitializationComplete(new InitializationStatus());
                }
            }
        });
    }

    /**
     * A new object on every call, unlike the SDK, which returns a singleton.
     */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }

    // The stand-ins answer on the main looper, like the SDK's callbacks.
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
