/*
 * Posts session data to the session endpoint on a background thread, retrying up to three times
 * with a one-second pause after each empty reply. onComplete runs on the worker thread whether the
 * reply had status 1, had another status, failed to parse, or never came. It is skipped only when
 * an exception escapes before the result checks, for example from the post call.
 */
package app.init;

import android.content.Context;

import app.callback.Callback;
import app.core.Logger;
import app.account.AccountManager;
import app.net.ApiClient;

import org.json.JSONObject;

public class SessionRequester {

    private static SessionRequester instance;
    private SessionRequester() {
    }

    public static SessionRequester getInstance() {
        if (instance == null) {
            instance = new SessionRequester();
        }
        return instance;
    }

    /**
     * callback may be null, in which case the request still runs and only logs.
     */
    public void requestSession(final Context context, final JSONObject reqData, final Callback callback) {
        Thread t = new Thread() {
            public void run() {
                super.run();

                try {
                    String sessionJson = "";
                    int maxRetry = 3;
                    // Worst case: three empty replies give about 3 s of sleep in total.
                    for (int i = 0; i < maxRetry; i++) {
                        sessionJson = ApiClient.post(AccountManager.getInstance().getSessionEndpoint(), reqData.toString(), context);
                        Logger.logMessage(sessionJson);
                        if (sessionJson == null || "".equals(sessionJson)) {
                            Thread.sleep(1 * 1000L);
                        } else {
                            break;
                        }
                    }

                    if (sessionJson != null && !"".equals(sessionJson)) {
                        try {
                            JSONObject respJson = new JSONObject(sessionJson);
                            if (respJson.has("status") && respJson.getInt("status") == 1) {
                                if (callback != null) {
                                    callback.onComplete();
                                }
                                // The early return keeps the fallback call below from running
                                // after a successful reply.
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Reached when all replies were empty, status was not 1, or the JSON did not
                    // parse. The caller gets the same signal as on success and cannot tell the
                    // cases apart.
                    if (callback != null) {
                        callback.onComplete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Returns at once; onComplete arrives later from thread t.
        t.start();
    }
}
