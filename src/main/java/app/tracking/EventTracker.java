package app.tracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.core.Logger;

/**
 * Analytics: records the app's named events in the log. It does not post to the API server.
 */
public class EventTracker {
    private static final String TAG = "EventTracker";
    private static EventTracker instance;

    private EventTracker() {
    }

    public static EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    public void init(Activity activity) {
        Logger.logMessage("EventTracker init");
    }

    public void logEvent(Context context, String eventName) {
        Log.i(TAG, "event: " + eventName);
        Logger.logMessage("event: " + eventName);
    }

    public void trackEvent(Context context, String eventName) {
        logEvent(context, eventName);
    }

    public void track(Context context, String eventName) {
        logEvent(context, eventName);
    }
}
