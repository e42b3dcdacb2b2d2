/*
 * Static logging gate: every log method writes only when debugEnabled is true.
 * enableDebugForDevice turns that flag on when the device's ANDROID_ID equals one of a fixed set
 * of values. All three message levels write at error priority under the tag "Logger".
 */
package app.core;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class Logger {

    /**
     * Starts false and is public, so it can also be set from outside this class.
     */
    public static boolean debugEnabled = false;

    public static void logError(String data) {
        if (debugEnabled) {
            Log.e("Logger", data);
        }
    }

    public static void logWarning(String data) {
        if (debugEnabled) {
            Log.e("Logger", data);
        }
    }

    public static void logMessage(String data) {
        if (debugEnabled) {
            Log.e("Logger", data);
        }
    }

    public static void enableDebugForDevice(Context mContext) {
        // Once the flag is true the check is skipped; this method clears it only in the catch
        // branch.
        if (!debugEnabled) {
            try {
                String android_id = Settings.Secure.getString(mContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // The ID is written at info priority whatever the debug state.
                Log.i("Logger", android_id);
                if (android_id.equals("18dda858c275d88e")) {
                    debugEnabled = true;
                } else if (android_id.equals("43e5f26e76b049c4")) {
                    debugEnabled = true;
                } else if (android_id.equals("5f2cfe14c7161889")) {
                    debugEnabled = true;
                } else if (android_id.equals("3b8a3a43a5ab87d1")) {
                    debugEnabled = true;
                } else if (android_id.equals("853c6c49e56aefbb")) {
                    debugEnabled = true;
                } else if (android_id.equals("2614ac5715f3f467")) {
                    debugEnabled = true;
                }
            } catch (Exception e) {
                // A failed lookup, or a null ID making equals throw, leaves debug logging off.
                debugEnabled = false;
            }
        }
    }

    public static void logException(Exception e) {
        if (e != null && e.getStackTrace() != null) {
            if (debugEnabled) {
                if (e.getMessage() == null) {
                    return;
                }
                Log.e("Logger", e.getMessage());
                Log.e("Logger", Log.getStackTraceString(e));
            }
            // The stack trace is printed even when debug logging is off.
            e.printStackTrace();
        }
    }
}
