/*
 * Holds the control values with built-in defaults and overwrites them from JSON. parse and update
 * both go through read, so the bundled config and a later server update apply the same way. A
 * later call wins field by field, and nothing is reset between calls. The getters expose the
 * values, with the int flags turned into booleans.
 */
package app.model;

import org.json.JSONObject;

import app.util.JsonUtil;

/**
 * The app's control data: free time, ad placement and speed reporting. Filled from the bundled
 * assets/config/init_config (parse) and from the server's init_data (update); both read the same
 * fields, and a field missing from the JSON keeps its current value. Times are in seconds.
 */
public class ControlConfig {
    // Free connect time a new user starts with
    private int connectTime = 1800;
    // Time one rewarded video adds
    private int watchTime = 1800;
    // Time credited without a video, while the remaining time is under requiredTime
    private int rewardTime = 600;
    /**
     * Threshold in seconds compared with the remaining time; getMaxConnectTime and getRequiredTime
     * both return it.
     */
    private int requiredTime = 3600;
    // Ad positions (e.g. "1,2,3,4") where a full-screen ad may show, and the seconds between two
    private String fullAdPositions = "1,2,3,4";
    private int fullAdInterval = 60;
    // Ad networks in order of preference
    private String fullAdSort = "admob,facebook";
    private String videoAdSort = "admob,unity";
    /**
     * Speed reporting is on only when this is 1 (isSpeedReportEnabled); the interval below is in
     * seconds.
     */
    private int speedReport = 1;
    private int speedReportInterval = 10;
    /**
     * 1 marks a VIP user; any other value does not.
     */
    private int vipUser = 0;

    public void parse(JSONObject data) {
        read(data);
    }

    public void update(JSONObject data) {
        read(data);
    }

    private void read(JSONObject data) {
        if (data == null) {
            // A null object changes nothing.
            return;
        }
        // A missing key keeps the current value: if a server update has no connect_time, the
        // bundled value stays.
        connectTime = JsonUtil.getInt(data, "connect_time", connectTime);
        watchTime = JsonUtil.getInt(data, "watch_time", watchTime);
        rewardTime = JsonUtil.getInt(data, "reward_time", rewardTime);
        requiredTime = JsonUtil.getInt(data, "required_time", requiredTime);
        // optString falls back only when the key is missing; an empty string in the JSON replaces
        // the current positions.
        fullAdPositions = data.optString("full_ad_positions", fullAdPositions);
        fullAdInterval = JsonUtil.getInt(data, "full_ad_interval", fullAdInterval);
        fullAdSort = data.optString("full_ad_sort", fullAdSort);
        videoAdSort = data.optString("video_ad_sort", videoAdSort);
        speedReport = JsonUtil.getInt(data, "speed_report", speedReport);
        speedReportInterval = JsonUtil.getInt(data, "speed_report_interval", speedReportInterval);
        vipUser = JsonUtil.getInt(data, "vip_user", vipUser);
    }

    public int getConnectTime() {
        return connectTime;
    }

    public int getWatchTime() {
        return watchTime;
    }

    /**
     * Returns rewardTime, the seconds credited without a video.
     */
    public int getFreeTimeSeconds() {
        return rewardTime;
    }

    public int getRewardTime() {
        return getFreeTimeSeconds();
    }

    public int getMaxConnectTime() {
        return requiredTime;
    }

    public int getRequiredTime() {
        return getMaxConnectTime();
    }

    public String getFullAdPositions() {
        return fullAdPositions;
    }

    public int getFullAdInterval() {
        return fullAdInterval;
    }

    public String getFullAdSort() {
        return fullAdSort;
    }

    public String getVideoAdSort() {
        return videoAdSort;
    }

    public boolean isSpeedReportEnabled() {
        return speedReport == 1;
    }

    public int getSpeedReportInterval() {
        return speedReportInterval;
    }

    public boolean isVipUser() {
        return vipUser == 1;
    }
}
