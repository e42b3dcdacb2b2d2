/*
 * Chooses the API host by probing a fixed list of hosts in parallel and adopting the first that
 * answers, and restores the last winner from preferences. checkHosts starts one thread per host.
 * Each thread that gets a non-empty reply calls the synchronized onHostChecked, where the reported
 * flag lets only the first success set the host and save it. The saved value is the full check
 * URL, which is cut back to the part before "/V1". withActivity must be called before checkHosts,
 * because saving the winner uses the stored activity.
 */
package app.ads.policy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.core.Logger;
import app.account.AccountManager;
import app.net.ApiClient;

/**
 * 测试各节点速度
 */
public class HostSpeedChecker {
    private static HostSpeedChecker instance;
    /**
     * Set by the first successful probe and never reset, so later checkHosts runs in the same
     * process do not change the host again.
     */
    private boolean reported = false;

    private Activity activity;

    private HostSpeedChecker() {
    }

    public static void loadLocalHost(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("last_fast_host_file", Context.MODE_PRIVATE);
        String localHost = sharedPreferences.getString("last_fast_host_key", "");
        if (!"".equals(localHost)) {
            Logger.logMessage(localHost + "----" + " local host");
            if (localHost.startsWith("https://") && localHost.contains("/V1")) {
                String newHost = localHost.split("/V1")[0];
                AccountManager.getInstance().setApiHost(newHost);
            }
        }
    }

    public static HostSpeedChecker getInstance() {
        if (instance == null) {
            instance = new HostSpeedChecker();
        }
        return instance;
    }

    private void checkHost(final String host) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The host is passed without a scheme; the full URL built here is what reaches
                // onHostChecked and is later saved.
                String url = "https://" + host + "/V1/checkSpeed";
                String content = ApiClient.get(url);
                // An empty reply counts as failure and is only logged; failed hosts are not
                // retried.
                if (!"".equals(content)) {
                    onHostChecked(false, url);
                } else {
                    Logger.logMessage(url + "----" + " fail");
                }
            }
        }.start();
    }

    private void saveFastHost(String host) {
        // commit writes synchronously on the probe thread; the key matches the one loadLocalHost
        // reads.
        activity.getSharedPreferences("last_fast_host_file", Context.MODE_PRIVATE).edit().putString("last_fast_host_key", host).commit();
    }

    /**
     * Synchronized so that probe threads finishing together test and set reported one at a time.
     */
    private synchronized void onHostChecked(boolean isLocal, String host) {
        if (isLocal) {
            Logger.logMessage(host + "----" + " local host");
            if (host.contains("/V1")) {
                String newHost = host.split("/V1")[0];
                AccountManager.getInstance().setApiHost(newHost);
            }
        } else {
            Logger.logMessage(host + "----" + " success");
            // The first success wins; later successes are logged but change nothing.
            if (!reported) {
                reported = true;
                //record fast api
                if (host.contains("/V1")) {
                    String newHost = host.split("/V1")[0];
                    AccountManager.getInstance().setApiHost(newHost);
                    saveFastHost(host);
                }
            }
        }
    }

    public void checkHosts() {
        checkHost("api01.example");
        checkHost("api02.example");
        checkHost("api03.example");
        checkHost("api04.example");
        checkHost("api05.example");
        checkHost("api06.example");
        checkHost("api07.example");
        checkHost("api08.example");
        checkHost("api09.example");
        checkHost("api10.example");
        checkHost("api11.example");
        checkHost("api12.example");
        checkHost("api13.example");
        checkHost("api14.example");
    }

    public HostSpeedChecker withActivity(Activity activity) {
        this.activity = activity;
        // Returns the singleton rather than this, so chaining is meant to start from getInstance.
        return instance;
    }
}
