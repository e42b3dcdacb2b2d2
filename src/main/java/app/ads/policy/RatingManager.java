/*
 * Sends a user's rating on a background thread and records when the rating prompt was last shown.
 * postRating builds a JSON body with the score, purpose, suggestion and host, wraps it with
 * RequestBuilder, and posts it up to three times, stopping at the first non-empty reply. The
 * last-shown time is kept in its own preferences file.
 */
package app.ads.policy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

import app.core.Logger;
import app.account.AccountManager;
import app.net.ApiClient;
import app.net.RequestBuilder;

/**
 * 评分管理
 */
public class RatingManager {
    private static RatingManager instance;

    /**
     * Fallback host sent when postRating gets an empty reportHost; it starts empty and nothing in
     * this class changes it.
     */
    private String host = "";

    private RatingManager() {
    }

    public static RatingManager getInstance() {
        if (instance == null) {
            instance = new RatingManager();
        }
        return instance;
    }

    public void postRating(final Activity activity, final float score, final String purpose, final String suggest, final String reportHost) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String url = AccountManager.getInstance().getRatingUrl();
                    JSONObject jsonObject = new JSONObject();

                    // The score is sent as given; there is no range check here.
                    jsonObject.put("score", score);
                    // Null purpose or suggestion becomes an empty string so every key is present
                    // in the body.
                    if (purpose == null) {
                        jsonObject.put("connect_purpose", "");
                    } else {
                        jsonObject.put("connect_purpose", purpose);
                    }
                    if (suggest == null) {
                        jsonObject.put("suggest", "");
                    } else {
                        jsonObject.put("suggest", suggest);
                    }
                    // TextUtils.isEmpty is true for both null and "", so either one falls back to
                    // the host field.
                    if (TextUtils.isEmpty(reportHost)) {
                        jsonObject.put("host", host);
                    } else {
                        jsonObject.put("host", reportHost);
                    }
                    String postData = RequestBuilder.buildPostData(activity, jsonObject);
                    Logger.logMessage("postComment = " + postData);
                    Logger.logMessage("postComment = " + RatingManager.this.host);
                    int i = 0;
                    // Three immediate attempts with no delay; an empty reply counts as failure and
                    // the outcome is only logged.
                    while (i < 3) {
                        String netData = ApiClient.post(url, postData, activity);
                        if (!"".equals(netData)) {
                            Logger.logMessage("postComment = netData1" + netData);
                            break;
                        }
                        i++;
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }.start();
    }

    /**
     * 记录最后一次显示的时间
     */
    public void saveLastShowTime(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("user_last_show_times_file", Context.MODE_PRIVATE);

        long currentTime = System.currentTimeMillis();
        // Stores epoch milliseconds; commit writes synchronously, so the caller blocks until the
        // value is on disk.
        sharedPreferences.edit().putLong("user_last_show_times_key", currentTime).commit();
    }
}
