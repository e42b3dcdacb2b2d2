/*
 * Fetches app initialisation data on a new background thread and passes the results to config,
 * storage and the caller. The request is posted up to three times, with a three-second pause after
 * each empty reply. A reply whose status is 1 is saved whole to shared preferences. Its init_data
 * then goes to the config manager, and its uid_data builds a UserAccount whose subscription may be
 * overridden from sub_data before the account is stored and passed to onResult. Every callback
 * runs on the worker thread, not on the caller's thread.
 */
package app.init;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import app.account.UserAccount;
import app.callback.InitCallback;
import app.core.Logger;
import app.account.AccountManager;
import app.tracking.EventTracker;
import app.ads.policy.ConfigManager;
import app.net.ApiClient;
import account.service.UserStore;

import org.json.JSONObject;

public class AppInitManager {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static AppInitManager instance;
    private AppInitManager() {
    }

    public static AppInitManager getInstance() {
        if (instance == null) {
            instance = new AppInitManager();
        }
        return instance;
    }
    /**
     * reqData is serialised again on each attempt. initCallback is called at most once, and not at
     * all when every attempt is empty, status is not 1, uid_data or login_status is missing, or
     * parsing throws.
     */
    public void requestAppInit(final Context context, final JSONObject reqData, final InitCallback initCallback) {
        Thread t = new Thread() {
            public void run() {
                super.run();

                try {
                    EventTracker.getInstance().logEvent(context, "req_app_init_data");
                    String appInitJson = "";
                    int maxRetry = 3;
                    // Worked example: three empty replies each sleep 3 s, so the thread waits
                    // about 9 s plus request time before giving up.
                    for (int i = 0; i < maxRetry; i++) {
                        appInitJson = ApiClient.post(AccountManager.getInstance().getInitEndpoint(), reqData.toString(), context);
                        Logger.logMessage("appInit-->" + appInitJson);
                        if (appInitJson == null || "".equals(appInitJson)) {
                            Thread.sleep(3 * 1000L);
                        } else {
                            break;
                        }
                    }

                    // appInitJson holds the last reply, so it is empty here only if all three
                    // attempts returned null or empty.
                    if (appInitJson != null && !"".equals(appInitJson)) {
                        // Logged for any non-empty reply, even one that later fails to parse or
                        // has a status other than 1.
                        EventTracker.getInstance().logEvent(context, "req_app_init_data_success");
                        // 解析json并配置参数
                        try {
                            JSONObject respJson = new JSONObject(appInitJson);
                            if (respJson.has("status") && respJson.getInt("status") == 1) {
                                // The full response is cached before any field is processed, so
                                // the stored copy stays even if handling of init_data or uid_data
                                // fails later. commit writes synchronously, which is acceptable on
                                // this worker thread.
                                SharedPreferences sp = context.getSharedPreferences("net_control_data_file", Context.MODE_PRIVATE);
                                Editor spEditor = sp.edit();
                                spEditor.putString("net_ctrdata_key", respJson.toString());
                                spEditor.commit();

                                Logger.logMessage("received init_data " + respJson.toString());
                                // 将init_data交给配置处理
                                if (respJson.has("init_data")) {
                                    // Has its own try, so a malformed init_data does not stop
                                    // uid_data handling below.
                                    try {
                                        JSONObject initDataJsonObject = respJson.getJSONObject("init_data");
                                        Logger.logMessage("received init_data " + initDataJsonObject.toString());
                                        ConfigManager.getInstance().config.update(initDataJsonObject);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if(respJson.has("uid_data")){
                                    JSONObject uid_dataJsonObject = respJson.getJSONObject("uid_data");
                                    //login_status
                                    if(uid_dataJsonObject.has("login_status")){
                                        int statusNum = uid_dataJsonObject.getInt("login_status");
                                        // Status 1 and 4 count as logins that produce an account;
                                        // any other value, such as 2, goes to onError with an
                                        // empty message.
                                        if(statusNum ==1 || statusNum == 4){
                                            // 获取用户信息
                                            UserAccount account = new UserAccount(uid_dataJsonObject);
                                            // sub_data overrides the subscription flag the
                                            // constructor read from uid_data. Without sub_status
                                            // in sub_data, the constructor's value stays.
                                            if(respJson.has("sub_data")){
                                                JSONObject subJson = respJson.getJSONObject("sub_data");
                                                if(subJson.has("sub_status")){
                                                    account.setSubscribed(subJson.getInt("sub_status") == 1);
                                                }
                                                // Reads the flag after the override, so it reflects
                                                // sub_data when sub_data has sub_status, and
                                                // uid_data otherwise.
                                                if(account.getSubscribed()){
                                                    if(subJson.has("end_expire_time")){
                                                        account.setEndExpireTime(subJson.getLong("end_expire_time"));
                                                    }
                                                }else {
                                                    // Non-subscribers get an expiry of 0.
                                                    account.setEndExpireTime(0);
                                                }
                                            }
                                            //save the account
                                            UserStore.getInstance().setCurrentUid(account.getUid());
                                            // The raw uid_data object is saved, so sub_data values
                                            // applied to the account above are not part of what is
                                            // passed here.
                                            UserStore.getInstance().saveUserData(account.getUid(),uid_dataJsonObject);
                                            // callback
                                            initCallback.onResult(statusNum,account);
                                        }else {
                                            //callback
                                            initCallback.onError(statusNum,"");
                                        }

                                    }

                                }
                            }

                        } catch (Exception e) {
                            // This also catches exceptions thrown from inside onResult or onError,
                            // since both calls sit in this try.
                            e.printStackTrace();
                        }
                    } else {
                        // Logged only when all three attempts came back empty.
                        EventTracker.getInstance().logEvent(context, "req_app_init_data_fail");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Returns at once; results arrive later from thread t.
        t.start();
    }
}
