/*
 * Builds a purchase report and hands it to the session request without waiting for an answer.
 * login wraps the product, transaction and uid in a JSON object and lets RequestBuilder add the
 * device fields. It then passes the result to SessionRequester. Any failure along the way is only
 * logged.
 */
package account.service;

import android.content.Context;

import org.json.JSONObject;

import app.core.Logger;
import app.init.SessionRequester;
import app.net.RequestBuilder;

/**
 * Tells the API server about a purchase, through the session request.
 */
public class AccountService {
    private static AccountService instance;

    private AccountService() {
    }

    public static AccountService getInstance() {
        if (instance == null) {
            instance = new AccountService();
        }
        return instance;
    }

    /**
     * Sends product id, transaction id and uid (with the device fields); returns at once.
     */
    public void login(Context ctx, String productId, String transactionId, String uid) {
        try {
            JSONObject json = new JSONObject();
            // Null ids are sent as empty strings, so all three keys are always present in the
            // request.
            json.put("product_id", productId == null ? "" : productId);
            json.put("transaction_id", transactionId == null ? "" : transactionId);
            json.put("uid", uid == null ? "" : uid);
            JSONObject reqData = new JSONObject(RequestBuilder.buildPostData(ctx, json));
            SessionRequester.getInstance().requestSession(ctx, reqData, null);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
