/*
 * Static helpers for device state, plus a singleton that records where the app was installed from.
 * They read the default display's metrics, check whether an active network is available, and count
 * calendar days between two dates. checkInstallSource stores its answer in the static
 * installedFromGooglePlay flag and sends a matching tracking event.
 */
package app.ads.policy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.Date;

import app.core.Logger;
import app.tracking.EventTracker;

public class DeviceInfo {

    private static DeviceInfo instance;
    /**
     * This flag stays false until checkInstallSource runs, and it is also false if that check
     * throws.
     */
    public static boolean installedFromGooglePlay;

    private DeviceInfo() {

    }

    public static DisplayMetrics getDisplayMetrics(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }

        return instance;
    }

    /**
     * Returns false for a null context, when there is no active network, or when the lookup
     * throws.
     */
    public static boolean isNetworkAvailable(Context c) {
        if (c != null) {
            try {
                ConnectivityManager connectivity = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info != null) {
                    return info.isAvailable();

                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * The result counts calendar days from day-of-year values, so the time of day is ignored.
     * Example: day 365 of a non-leap year to day 1 of the next year gives 365 + (1 - 365) = 1.
     */
    public int daysBetween(Date smdate, Date bdate) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(smdate);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(bdate);
        int day1 = cal1.get(Calendar.DAY_OF_YEAR);
        int day2 = cal2.get(Calendar.DAY_OF_YEAR);

        int year1 = cal1.get(Calendar.YEAR);
        int year2 = cal2.get(Calendar.YEAR);

        if (year1 != year2)   //不同年
        {
            int timeDistance = 0;
            // Every year from smdate's year up to, but not including, bdate's year adds its full
            // length. A year is a leap year if it divides by 4 but not by 100, or if it divides by
            // 400.
            for (int i = year1; i < year2; i++) {
                if (i % 4 == 0 && i % 100 != 0 || i % 400 == 0)    //闰年
                {
                    timeDistance += 366;
                } else    //不是闰年
                {
                    timeDistance += 365;
                }
            }

            return timeDistance + (day2 - day1);
        } else    //同一年
        {
            return day2 - day1;
        }
    }


    public void checkInstallSource(Context context) {
        Boolean gp = false;
        try {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // "com.android.vending" is the Google Play Store installer package. A null installer,
            // such as for a sideloaded app, takes the else branch.
            if (installer != null && installer.equals("com.android.vending")) {
                Logger.logMessage("google play");
                EventTracker.getInstance().trackEvent(context, "install_from_gp");
                gp = true;
            } else {
                Logger.logMessage("not google play");
                EventTracker.getInstance().trackEvent(context, "install_not_from_gp");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        installedFromGooglePlay = gp;

        Logger.logMessage("isGp" + installedFromGooglePlay);
    }

}
