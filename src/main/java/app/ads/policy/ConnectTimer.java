/*
 * Keeps a remaining connection time, counted in seconds, in a private preferences store and turns
 * it into an hours-minutes-seconds label; it also counts video plays per calendar day in a second
 * store. One shared instance holds the store handle, which loadPrefs must set before any method
 * that reads or writes the connection time, because until then the handle is null. saveConnectTime
 * replaces the stored value from the config, addFreeTime and decrementConnectTime adjust it, and
 * the format methods read it back for display.
 */
package app.ads.policy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.core.Logger;
import app.model.ControlConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConnectTimer {
    /**
     * Created lazily by getInstance on the first call; every caller then shares the same store
     * handle.
     */
    private static ConnectTimer instance;
    private SharedPreferences connectedPrefs = null;

    private ConnectTimer() {
    }

    public static ConnectTimer getInstance() {
        if (instance == null) {
            instance = new ConnectTimer();
        }
        return instance;
    }

    public void saveConnectTime(Activity activity) {
        ControlConfig config = ConfigManager.getInstance().getConfig(activity);
        // Without a usable config the stored time is left as it is.
        if (config == null) {
            return;
        }
        // Overwrites rather than adds to the remaining time, so any earlier balance is replaced.
        SharedPreferences.Editor prefsEditor = connectedPrefs.edit();
        prefsEditor.putLong("connect_time", config.getConnectTime());
        prefsEditor.commit();
    }

    public void addFreeTime(long time) {
        // A missing key counts as 0, so the first call stores just the added amount; for example,
        // 300 stored plus 60 becomes 360.
        long freeTime = connectedPrefs.getLong("connect_time", 0);
        freeTime = freeTime + time;
        connectedPrefs.edit().putLong("connect_time", freeTime).commit();
        Logger.logMessage("free_time"+freeTime+"  addTime"+time);
    }

    // Counts video plays per day, restarting at 1 when the date changes
    public void recordDailyVideoPlay(Context context) {
        // Day boundaries follow the device's default time zone, and days are compared as plain
        // strings in this format.
        String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        SharedPreferences sp = context.getSharedPreferences("video_times_file", Context.MODE_PRIVATE);
        // An empty last date means no play has been recorded yet, so the counter starts at 1; a
        // third play on the same day then stores 3.
        String lastDate = sp.getString("last_date_key", "");
        if ("".equals(lastDate)) {
            sp.edit().putString("last_date_key", currentDate).commit();
            sp.edit().putInt("video_times_key", 1).commit();
        } else {
            if (lastDate.equals(currentDate)) {
                int times = sp.getInt("video_times_key", 0);
                times = times + 1;
                sp.edit().putInt("video_times_key", times).commit();
            } else {
                sp.edit().putString("last_date_key", currentDate).commit();
                sp.edit().putInt("video_times_key", 1).commit();
            }
        }
    }

    public void decrementConnectTime() {
        long freeTime = connectedPrefs.getLong("connect_time", 0);
        // Can go below zero if called at 0; formatLeftTime stores such values back as 0 the next
        // time it runs.
        freeTime = freeTime - 1;
        connectedPrefs.edit().putLong("connect_time", freeTime).commit();
    }

    public String formatLeftTime(Activity activity) {
        long connectTime = connectedPrefs.getLong("connect_time", 0);
        // A zero or negative balance shows as 00:00:00, without the h, m and s suffixes, and is
        // stored back as 0.
        if (connectTime <= 0) {
            String leftTime;
            leftTime = "" + "00:00:00";
            connectedPrefs.edit().putLong("connect_time", 0).commit();
            return leftTime;
        }
        // Worked example: 3725 seconds gives 62 minutes, 1 hour and 5 seconds, then 62 % 60 leaves
        // 2 minutes, so the label is 01h:02m:05s.
        long min = connectTime / 60;
        long hour = min / 60;
        long sec = connectTime % 60;
        min = min % 60;
        String leftTime = "";
        // Hours are padded to two digits but not capped, so 100 hours or more prints three digits.
        if (hour < 10) {
            leftTime = "0" + hour + "h:";
        } else {
            leftTime = hour + "h:";
        }
        if (min < 10) {
            leftTime += "0" + min + "m:";
        } else {
            leftTime += min + "m:";
        }
        if (sec < 10) {
            leftTime += "0" + sec + "s";
        } else {
            leftTime += sec + "s";
        }
        return leftTime;
    }

    /**
     * Formats the given duration with the same rules as formatLeftTime without reading the stored
     * balance, though a non-positive argument still writes 0 to the stored balance.
     */
    public String formatDuration(Long connectDuration) {
        if (connectDuration <= 0) {
            String leftTime;
            leftTime = "" + "00:00:00";
            connectedPrefs.edit().putLong("connect_time", 0).commit();
            return leftTime;
        }
        long min = connectDuration / 60;
        long hour = min / 60;
        long sec = connectDuration % 60;
        min = min % 60;
        String leftTime = "";
        if (hour < 10) {
            leftTime = "0" + hour + "h:";
        } else {
            leftTime = hour + "h:";
        }
        if (min < 10) {
            leftTime += "0" + min + "m:";
        } else {
            leftTime += min + "m:";
        }
        if (sec < 10) {
            leftTime += "0" + sec + "s";
        } else {
            leftTime += sec + "s";
        }
        return leftTime;
    }

    public long getConnectTime() {
        return connectedPrefs.getLong("connect_time", 0);
    }

    public void loadPrefs(Activity activity) {
        connectedPrefs = activity.getSharedPreferences("connected_left_time", Context.MODE_PRIVATE);
    }
}
