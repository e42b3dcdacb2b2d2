/*
 * Builds two running navigation paths by joining page names with underscores and sends an
 * analytics event whenever a path exactly equals one of its whitelisted strings. recordUiStep
 * feeds each page into both paths, calling recordHomeStep first; the home path skips the vip and
 * free pages, so it can reach entries the main path cannot. Neither path is ever cleared, so each
 * keeps growing for the life of the shared instance, and once a path has left its whitelist, later
 * steps no longer match.
 */
package app.ads.policy;

import android.app.Activity;

import app.core.Logger;
import app.tracking.EventTracker;

import java.util.ArrayList;

public class UiPathTracker {
    private static UiPathTracker instance;
    private String logPath = "";
    private String homeLogPath = "";
    /**
     * Entries after the first three use the l_h_s prefix because the record methods rewrite
     * loading_home_sub to it before matching.
     */
    private ArrayList<String> pathWhitelist = new ArrayList<String>();
    private ArrayList<String> homePathWhitelist = new ArrayList<String>();

    private UiPathTracker() {
        pathWhitelist.add("loading");
        pathWhitelist.add("loading_home");
        pathWhitelist.add("loading_home_sub");
        pathWhitelist.add("l_h_s_home");
        pathWhitelist.add("l_h_s_home_connect");
        pathWhitelist.add("l_h_s_home_store");
        pathWhitelist.add("l_h_s_home_store_home");
        pathWhitelist.add("l_h_s_home_server");
        pathWhitelist.add("l_h_s_home_connect_video");
        pathWhitelist.add("l_h_s_home_connect_video_home");
        pathWhitelist.add("l_h_s_home_get");
        pathWhitelist.add("l_h_s_home_get_video");
        pathWhitelist.add("l_h_s_home_get_video_home");
        pathWhitelist.add("l_h_s_home_user");
        pathWhitelist.add("l_h_s_home_user_home");
        pathWhitelist.add("l_h_s_home_user_premium");
        pathWhitelist.add("l_h_s_home_user_feedback");
        pathWhitelist.add("l_h_s_home_user_upgrade");
        pathWhitelist.add("l_h_s_home_user_rate");
        pathWhitelist.add("l_h_s_home_user_faq");
        pathWhitelist.add("l_h_s_home_server_free");
        pathWhitelist.add("l_h_s_home_server_free_vip");

        homePathWhitelist.add("l_h_s_home_server_home");
        homePathWhitelist.add("l_h_s_home_server_home_connect");

    }

    public static UiPathTracker getInstance() {
        if (instance == null) {
            instance = new UiPathTracker();
        }
        return instance;
    }

    // Appends the page to the home path (skipping "vip"/"free") and reports it when it is tracked
    public void recordHomeStep(Activity activity, String page) {
        // Skipping these lets the home path go from server straight to home: l_h_s_home_server
        // followed by home matches l_h_s_home_server_home even if free or vip was visited in
        // between.
        if ("vip".equals(page) || "free".equals(page)) {
            return;
        }
        if ("".equals(homeLogPath)) {
            homeLogPath = page;
        } else {
            homeLogPath = homeLogPath + "_" + page;
        }
        if ((homeLogPath).contains("loading_home_sub_home")) {
            // Example: pages loading, home, sub, home give loading_home_sub_home, which is
            // rewritten to l_h_s_home; the new string no longer contains the trigger, so the
            // rewrite happens only once.
            homeLogPath = homeLogPath.replace("loading_home_sub", "l_h_s");
        }
        if (homePathWhitelist.contains(homeLogPath)) {
            EventTracker.getInstance().logEvent(activity, homeLogPath);
        }
    }

    // Appends the page to the UI path and reports it when it is tracked
    public void recordUiStep(Activity activity, String page) {
        Logger.logMessage("--- sendUILog " + page + " ---");
        recordHomeStep(activity, page);
        if ("".equals(logPath)) {
            logPath = page;
        } else {
            logPath = logPath + "_" + page;
        }
        if ((logPath).contains("loading_home_sub_home")) {
            logPath = logPath.replace("loading_home_sub", "l_h_s");
        }
        if (pathWhitelist.contains(logPath)) {
            EventTracker.getInstance().logEvent(activity, logPath);
        }
    }
}
