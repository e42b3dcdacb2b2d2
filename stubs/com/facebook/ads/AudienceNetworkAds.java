// Stand-in for the Facebook Audience Network SDK's entry point. Not the SDK: its ads only call the
// app's listeners so the ad paths run.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    // Test switch for every Facebook ad stand-in: loads fail (error 1001, no fill) instead.
    public static boolean failLoads = false;

    /**
     * Empty here, unlike the SDK's initialize, which starts Audience Network.
     */
    public static void initialize(Context context) {
    }
}
