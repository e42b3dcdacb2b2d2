// Stand-in for the Google Mobile Ads SDK entry point (shrunk name n): init and the rewarded ad.
// Not the SDK: it only calls the app's listeners so the ad paths run.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.z.b;

public class n {

    // Test switch for every Google ad stand-in: loads fail (error code 3, no fill) instead.
    public static boolean failLoads = false;

    // Initializes the "SDK": the listener hears back on the main looper.
    public static void b(Context context, final com.google.android.gms.ads.z.c listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(new b());
                }
            }
        });
    }

    // The rewarded video ad.
    public static com.google.android.gms.ads.c0.c a(Context context) {
        return new com.google.android.gms.ads.c0.c();
    }

    // The stand-ins answer on the main looper, like the SDK's callbacks.
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
