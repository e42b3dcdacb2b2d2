/*
 * Opens the feedback screen and sends a user's email and message to the feedback URL on a
 * background thread. postFeedback builds a two-field JSON object, wraps it with RequestBuilder and
 * posts it up to three times, stopping at the first non-empty reply. The reply is only logged, and
 * the caller is never told the outcome.
 */
package app.ads.policy;

import android.app.Activity;
import android.content.Intent;

import co.belravan.view.FeedBackActivity;

import org.json.JSONObject;

import app.core.Logger;
import app.account.AccountManager;
import app.net.ApiClient;
import app.net.RequestBuilder;

/**
 * 反馈管理，打开反馈页面和提交反馈内容
 */
public class FeedbackManager {
    private static FeedbackManager instance;

    private FeedbackManager() {
    }

    public static FeedbackManager getInstance() {
        if (instance == null) {
            instance = new FeedbackManager();
        }
        return instance;
    }

    public void postFeedback(final Activity activity, final String email, final String content) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String url = AccountManager.getInstance().getFeedbackUrl();
                    JSONObject jsonObject = new JSONObject();
                    // A null email or content is sent as an empty string, so both keys are always
                    // present in the body.
                    if (email == null) {
                        jsonObject.put("email", "");
                    } else {
                        jsonObject.put("email", email);
                    }
                    if (content == null) {
                        jsonObject.put("content", "");
                    } else {
                        jsonObject.put("content", content);
                    }
                    String postData = RequestBuilder.buildPostData(activity, jsonObject);
                    Logger.logMessage("postComment = " + postData);
                    int i = 0;
                    // Three immediate attempts with no delay; an empty reply from ApiClient.post
                    // counts as failure.
                    while (i < 3) {
                        String netData = ApiClient.post(url, postData, activity);
                        if (!"".equals(netData)) {
                            Logger.logMessage("postComment = netData1" + netData);
                            break;
                        }
                        i++;
                    }
                } catch (Exception e) {
                    // Any failure while building or sending the body is logged here and ends the
                    // thread quietly.
                    Logger.logException(e);
                }
            }
        }.start();
    }

    public void openFeedback(Activity activity) {
        // Starts the feedback activity with no extras; nothing is sent until postFeedback is
        // called.
        activity.startActivity(new Intent(activity, FeedBackActivity.class));
    }
}
