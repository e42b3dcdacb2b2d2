/*
 * Holds the current uid and its uid_data in memory, and mirrors them to a private
 * SharedPreferences file once init supplies a context. init reads back the stored uid and that
 * uid's data. setCurrentUid and saveUid switch users, and saveUserData stores data per uid under
 * "user_data_" plus the uid. getAccount builds a UserAccount from the current data. Every public
 * method locks the instance, so a switch of user and a save never interleave.
 */
package account.service;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import app.account.UserAccount;
import app.core.Logger;

/**
 * Keeps the current user's uid and the uid_data the server sent for it, in SharedPreferences once
 * init has given a context (in memory until then).
 */
public class UserStore {
    private static final String PREFS = "user_store_file";
    private static final String KEY_UID = "current_uid";
    private static final String KEY_DATA = "user_data_";

    private static UserStore instance;
    private Context context;
    private String currentUid = "";
    private String currentData = "";

    private UserStore() {
    }

    public static UserStore getInstance() {
        if (instance == null) {
            instance = new UserStore();
        }
        return instance;
    }

    /**
     * Values held in memory before init serve as fallbacks, so a uid set earlier is kept when none
     * was stored.
     */
    public synchronized void init(Context ctx) {
        context = ctx.getApplicationContext();
        SharedPreferences sp = prefs();
        currentUid = sp.getString(KEY_UID, currentUid);
        currentData = sp.getString(KEY_DATA + currentUid, currentData);
    }

    public synchronized void setCurrentUid(String uid) {
        currentUid = uid == null ? "" : uid;
        // Cleared first, so the previous user's data never appears under the new uid; with a
        // context it is then reloaded from that uid's stored entry.
        currentData = "";
        if (context != null) {
            prefs().edit().putString(KEY_UID, currentUid).commit();
            currentData = prefs().getString(KEY_DATA + currentUid, "");
        }
    }

    /**
     * Keeps the uid a purchase was made under as the current one; an empty uid changes nothing.
     */
    public synchronized void saveUid(String uid) {
        if (uid != null && !"".equals(uid) && !uid.equals(currentUid)) {
            setCurrentUid(uid);
        }
    }

    public synchronized void saveUserData(String uid, JSONObject uidData) {
        if (uid == null || uidData == null) {
            return;
        }
        // Data for another uid is only written to storage: saving for "b" while "a" is current
        // leaves currentData unchanged.
        if (uid.equals(currentUid)) {
            currentData = uidData.toString();
        }
        if (context != null) {
            prefs().edit().putString(KEY_DATA + uid, uidData.toString()).commit();
        }
    }

    /**
     * The current user from the stored uid_data, or null if there is none.
     */
    public synchronized UserAccount getAccount() {
        if ("".equals(currentUid) || "".equals(currentData)) {
            return null;
        }
        try {
            return new UserAccount(new JSONObject(currentData));
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    public synchronized String getCurrentUid() {
        return currentUid;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
