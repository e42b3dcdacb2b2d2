/*
 * Holds a user's uid, password and subscription flag read from a JSON object, plus a list of
 * linked accounts built from its "other_account" array. The JSON constructor reads each known key
 * only when it is present, so missing keys leave the defaults of empty strings and false. Parse
 * errors are caught and printed, and fields read before the error keep their values. Setters let
 * callers such as the init response handler override the subscription flag afterwards.
 */
package app.account;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAccount {
    private String uid = "";
    private String password = "";
    private Boolean subscribed = false;
    /**
     * Stays null unless "other_account" is a non-empty array, so code reading it must handle null
     * rather than expect an empty list.
     */
    private ArrayList<UserAccount> otherAccounts = null;
    public UserAccount(){

    }
    public String getPassword() {
        return password;
    }

    public String getUid() {
        return uid;
    }
    public Boolean getSubscribed() {
        return subscribed;
    }

    public UserAccount(JSONObject uidData) {
        try {
            if (uidData.has("uid")) {
                uid = uidData.getString("uid");
            }

            if (uidData.has("password")) {
                password = uidData.getString("password");
            }

            if (uidData.has("email")) {
                String email = uidData.getString("email");
            }


            if (uidData.has("sub_status")) {
                int subStatus = uidData.getInt("sub_status");
                // Only a sub_status of exactly 1 means subscribed; 0, 2 or any other number gives
                // false.
                subscribed = subStatus == 1;
            }

            // Depends on subscribed, so this must stay after the sub_status read above.
            if (uidData.has("end_expire_time") && subscribed) {
                long endExpireTime = uidData.getLong("end_expire_time");
            }

            // otherAccounts
            if (uidData.has("other_account")) {
                JSONArray arrayValue = uidData.getJSONArray("other_account");
                // An empty array leaves otherAccounts null instead of creating an empty list.
                if (arrayValue != null && arrayValue.length() > 0) {
                    otherAccounts = new ArrayList<UserAccount>();
                    for (int i = 0; i < arrayValue.length(); i++) {
                        // A linked account gets only its uid from here; password stays empty and
                        // subscribed stays false.
                        UserAccount account = new UserAccount();
                        JSONObject accountObj = arrayValue.getJSONObject(i);
                        if (accountObj.has("uid")) {
                            account.setUid(accountObj.getString("uid"));
                        }
                        if (accountObj.has("email")) {
                            account.setEmail(accountObj.getString("email"));
                        }
                        accountObj.has("is_vip");

                        otherAccounts.add(account);
                    }
                }
            }
        } catch (Exception e) {
            // The object is still built; for example, a non-numeric sub_status stops parsing
            // there, and uid and password keep whatever was already read.
            e.printStackTrace();
        }
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setEmail(String email) {

    }

    public void setSubscribed(Boolean subscribed){
        this.subscribed = subscribed;
    }
    public void setEndExpireTime (long time){

    }
}
