/*
 * Reads the currently active network from the connectivity service and classifies it as none,
 * Wi-Fi, mobile or unknown; logNetworkType reports the class as an analytics event, while
 * getNetworkTypeName returns it as a string to the caller.
 */
package app.ads.policy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.tracking.EventTracker;

public class NetworkUtils {

    public NetworkUtils() {
    }

    public static void logNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A null active network means there is no connection, and it has to be checked before
        // getType is called on it.
        if (activeNetwork == null) {
            EventTracker.getInstance().logEvent(context, "NET_TYPE_NONE");
            return;
        }
        int networkType = activeNetwork.getType();
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            EventTracker.getInstance().logEvent(context, "NET_TYPE_WIFI");
        } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
            EventTracker.getInstance().logEvent(context, "NET_TYPE_MOBILE");
        } else {
            // Any other connection type, such as Ethernet, falls into the unknown case.
            EventTracker.getInstance().logEvent(context, "NET_TYPE_UNKNOWN");
        }
    }

    /**
     * Same classification as logNetworkType, but it returns NET_ prefixed names and sends no
     * event.
     */
    public static String getNetworkTypeName(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return "NET_NONE";
        }
        int networkType = activeNetwork.getType();
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            return "NET_WIFI";
        }
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            return "NET_MOBILE";
        }
        return "NET_UNKNOWN";
    }
}
