/*
 * Tracks traffic and speed for one connection and reports them to the speed report URL in three
 * forms. startConnect stores the start time and starts a one-second timer on the UI thread.
 * recordSpeed is fed traffic counters and a speed text and keeps the maximum, minimum and interval
 * peak in KB. On each tick the timer either saves the current state to preferences or, every
 * configured number of ticks, uploads an interval report. stopConnect cancels the timer and can
 * upload a final report, while reportSavedSpeed resends state saved earlier. Uploads do nothing
 * unless the shared config exists and enables speed reporting.
 */
package app.ads.policy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.CountDownTimer;

import java.util.Locale;

import org.json.JSONObject;

import app.core.ConnectInfo;
import app.core.Logger;
import app.account.AccountManager;
import app.model.HostInfo;
import app.net.ApiClient;
import app.net.RequestBuilder;
import app.home.HomePage;
import app.proxy.ProxyManager;
import app.manager.HostManager;

/**
 * 速度上报，收集数据然后上报给服务器
 */
public class SpeedReporter {
    private static SpeedReporter instance;

    /**
     * Replaced on each startUploadTimer call; stopConnect cancels only the most recent timer.
     */
    private CountDownTimer timer = null;

    /**
     * Last cumulative counts passed to recordSpeed; each call overwrites them rather than adding
     * to them.
     */
    private long txTotal = 0;
    private long rxTotal = 0;

    /**
     * Speeds are in KB per second as normalised by recordSpeed; 0 means no sample since the last
     * reset.
     */
    private double maxSpeed = 0; //这次连接的最大速度
    private double minSpeed = 0; //这次连接的最小速度

    private double intervalSpeed = 0; //这次上报周内间最大的speed

    /**
     * Reset to 1 by startConnect and after each interval upload. With an interval of 10, ticks
     * raise it through 2 to 9 while saving state, and the tick that makes it 10 uploads and resets
     * it, so uploads come about every nine ticks.
     */
    private int tickCount = 1;

    /**
     * connectType, netType, parentCat, category and serverName are copied into every report and
     * saved state; they are set through setters, detectNetType, or directly because they are
     * public.
     */
    public String connectType = "";

    public String netType = "";

    public String parentCat = "";
    public String category = "";

    public String serverName = "";


    private SpeedReporter() {
    }

    private void startUploadTimer(final Activity activity, final String host) {
        try {
            // Without config or with speed reporting disabled, no timer starts, so this connection
            // gets no saved state and no interval reports.
            if (ConfigManager.getInstance().config == null) {
                return;
            }
            if (!ConfigManager.getInstance().config.isSpeedReportEnabled()) {
                return;
            }
            // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms (seven days) still fits in an int; ticks
            // come every 1000 ms, and because onFinish does nothing, ticking simply stops after
            // seven days.
            timer = new CountDownTimer(7 * 24 * 60 * 60 * 1000, 1000) {
                @Override
                public void onTick(long l) {
                    tickCount++;
                    // The interval is read from config on every tick, so a changed value takes
                    // effect during a connection.
                    if (tickCount == ConfigManager.getInstance().config.getSpeedReportInterval()) {
                        tickCount = 1;
                        // Current values are passed before the reset below; Java copies the
                        // primitives, so the upload thread sees the values from before the reset.
                        uploadIntervalStats(activity, host, maxSpeed, minSpeed, intervalSpeed);
                        intervalSpeed = 0;
                        // Max and min are reset as well, so the final report from stopConnect
                        // covers only the time since the last interval upload.
                        maxSpeed = 0;
                        minSpeed = 0;
                    } else {
                        // Saving on the other ticks keeps a copy at most about a second old, so
                        // reportSavedSpeed can send it if the app ends before a final report.
                        saveState(activity, host);
                    }
                }

                @Override
                public void onFinish() {
                }
            };
            timer.start();
        } catch (Exception exception) {
            exception.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报成功后清除存储文件
     */
    private void clearSavedData(Activity activity) {
        // Values are overwritten with empty strings rather than removed; an empty connect_id is
        // what reportSavedSpeed treats as nothing saved.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("use_data_key", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("host", "");
        editor.putString("max_speed", "");
        editor.putString("interval_speed", "");
        editor.putString("rx_total", "");
        editor.putString("tx_total", "");
        editor.putString("connect_time", "");
        editor.putString("connect_id", "");
        editor.putString("net_type", "");
        editor.putString("connect_type", "");
        editor.putString("parent_cat", "");
        editor.putString("cat", "");
        editor.putString("server_name", "");
        editor.commit();
    }

    public static SpeedReporter getInstance() {
        if (instance == null) {
            instance = new SpeedReporter();
        }
        return instance;
    }

    /**
     * 存储最后一次上报的情况，有可能上报失败，下次上报的时候一起上报
     */
    private void saveState(Activity activity, String host) {
        // Writes to the same file that clearSavedData empties and reportSavedSpeed reads back.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("use_data_key", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("host", host);
        editor.putString("max_speed", "" + maxSpeed);
        editor.putString("min_speed", "" + minSpeed);
        editor.putString("rx_total", "" + rxTotal);
        editor.putString("tx_total", "" + txTotal);

        long currentTime = System.currentTimeMillis();
        SharedPreferences sharedPreferences2 = activity.getSharedPreferences("last_connect_file", Context.MODE_PRIVATE);
        long lastConnectTime = sharedPreferences2.getLong("last_connect_key", 0);
        // Seconds since the start time stored by startConnect; for example, a start of 1,000,000
        // ms and a current time of 1,065,500 ms give 65.
        long connectTime = (currentTime - lastConnectTime) / 1000;

        editor.putString("connect_time", "" + connectTime);

        // The connection id saved here is the marker reportSavedSpeed checks before it resends
        // anything.
        editor.putString("connect_id", ConnectInfo.connectId);
        editor.putString("net_type", netType);
        editor.putString("connect_type", connectType);
        editor.putString("parent_cat", parentCat);
        editor.putString("cat", category);
        editor.putString("server_name", serverName);
        editor.commit();
    }

    public void setParentCat(String parentCat) {
        this.parentCat = parentCat;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }


    /**
     * 更新速度
     */
    public void recordSpeed(long tx, long rx, String speed) {
        // Counters are stored before the speed text is parsed, so a parse failure still updates
        // rxTotal and txTotal.
        try {
            // A received count no lower than the last one is taken as traffic flowing; if the
            // proxy is not yet marked connected and the home page state is 1, it is marked
            // connected and state 2 is signalled.
            if (rx >= rxTotal) {
                if (!ProxyManager.isConnected()) {//有流量，说明连接上了
                    if (HomePage.getInstance().connectState == 1) {
                        ProxyManager.connected = true;
                        ProxyManager.onStateChanged(2);
                    }
                }
            }
            txTotal = tx;
            rxTotal = rx;

            double newSpeed = 0;
            // Keeps only the part after the down arrow; for example, "↑ 3 KB ↓ 1.5 MB" becomes
            // "1.5 MB".
            if (speed.contains("↓")) {
                speed = speed.split("↓")[1].trim();
            }

            // Values are normalised to KB: "1.5 MB" splits to "1.5" and gives 1.5 × 1024 = 1536.
            // Bytes and any unrecognised text give 0. The unit must follow a space; "1.5MB" would
            // not split, and the resulting parse error leaves the speeds unchanged.
            if (speed.contains("KB")) {
                String speedStr = speed.split(" KB")[0].trim();
                newSpeed = Double.parseDouble(speedStr);
            } else if (speed.contains("MB")) {
                String speedStr = speed.split(" MB")[0].trim();
                newSpeed = Double.parseDouble(speedStr) * 1024;
            } else if (speed.contains("GB")) {
                String speedStr = speed.split(" GB")[0].trim();
                newSpeed = Double.parseDouble(speedStr) * 1024 * 1024;
            } else if (speed.contains("Bytes")) {
                newSpeed = 0;
            }

            if (newSpeed > maxSpeed) {
                maxSpeed = newSpeed;
            }

            if (newSpeed > intervalSpeed) {
                intervalSpeed = newSpeed;
            }

            // Zero samples are skipped, so idle ticks cannot pull the minimum to 0; a minSpeed of
            // 0 means no positive sample yet.
            if (newSpeed > 0) { //最小值不能为0
                if (minSpeed == 0 || newSpeed < minSpeed) {
                    minSpeed = newSpeed;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报存储的速度
     */
    public void reportSavedSpeed(Activity activity) {
        // Each value is passed on as the stored string, so numbers are sent as text in the saved
        // report.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("use_data_key", Context.MODE_PRIVATE);
        String connectID = sharedPreferences.getString("connect_id", "");
        // An empty connect_id means nothing was saved, or it was cleared after a successful
        // upload.
        if (!"".equals(connectID)) {
            String host = sharedPreferences.getString("host", "");
            String maxSpeed = sharedPreferences.getString("max_speed", "");
            String minSpeed = sharedPreferences.getString("min_speed", "");
            String rxTotal = sharedPreferences.getString("rx_total", "");
            String txTotal = sharedPreferences.getString("tx_total", "");
            String connectTime = sharedPreferences.getString("connect_time", "");
            String netType = sharedPreferences.getString("net_type", "");
            String connectType = sharedPreferences.getString("connect_type", "");
            String parentCat = sharedPreferences.getString("parent_cat", "");
            String category = sharedPreferences.getString("cat", "");
            String serverName = sharedPreferences.getString("server_name", "");
            uploadSavedStats(activity, host, connectTime, rxTotal, txTotal, maxSpeed, minSpeed, connectID, netType, connectType,
                    parentCat, category, serverName);
        }
    }

    /**
     * 检测网络类型
     */
    public void detectNetType(Context context) {
        // Stored in a field and included in every later report and saved state.
        netType = NetworkUtils.getNetworkTypeName(context);
    }

    /**
     * 开始计时
     */
    public void startConnect(final Activity activity, final String host) {
        // This stored start time is the base for every connect_time value: saveState, stopConnect
        // and uploadIntervalStats all read it.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("last_connect_file", Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong("last_connect_key", System.currentTimeMillis()).commit();

        tickCount = 1;

        // The timer is created on the UI thread, so its tick callbacks run there as well.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startUploadTimer(activity, host);
            }
        });
    }

    /**
     * 结束计时，并获取连接时间和流量，上报数据
     */
    public void stopConnect(final Activity activity, final String host, boolean interrupt) {
        try {
            // The timer is cancelled whether or not a final report follows.
            if (timer != null) {
                timer.cancel();
            }

            long currentTime = System.currentTimeMillis();
            SharedPreferences sharedPreferences = activity.getSharedPreferences("last_connect_file", Context.MODE_PRIVATE);
            long lastConnectTime = sharedPreferences.getLong("last_connect_key", 0);
            long connectTime = 0;

            // A stored time of 0 means startConnect has never run here, so no report is sent.
            if (lastConnectTime > 0) {
                connectTime = (currentTime - lastConnectTime) / 1000;

                // Only an interrupted stop uploads; max and min are reset afterwards, but
                // intervalSpeed and the traffic totals are not.
                if (interrupt) {
                    uploadConnectStats(activity, host, connectTime, rxTotal, txTotal, maxSpeed, minSpeed);
                    maxSpeed = 0;
                    minSpeed = 0;
                }

            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报连接的情况
     */
    public void uploadConnectStats(final Activity activity, final String host, final long connectTime, final long rxTotal, final long txTotal, final double maxSpeed, final double minSpeed) {
        // The parameters shadow the fields of the same names, so the totals and speeds sent are
        // the values passed in.
        Logger.logMessage("uploadSpeed" + ConfigManager.getInstance().config);
        if (ConfigManager.getInstance().config == null) {
            return;
        }
        Logger.logMessage("uploadSpeed" + ConfigManager.getInstance().config.isSpeedReportEnabled());
        if (!ConfigManager.getInstance().config.isSpeedReportEnabled()) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // buildBaseJson returns a JSON string, which is parsed so that the report
                    // fields can be added to it.
                    String bodyJson = RequestBuilder.buildBaseJson(activity);
                    JSONObject jsonObject = new JSONObject(bodyJson);
                    jsonObject.put("host", host);

                    HostInfo currentHostInfo = HostManager.getInstance().getHostInfo(host);
                    // is_proxy is 1 only when HostManager knows the host and marks it as a proxy;
                    // unknown hosts report 0.
                    if (currentHostInfo != null && currentHostInfo.isProxy()) {
                        jsonObject.put("is_proxy", 1);
                    } else {
                        jsonObject.put("is_proxy", 0);
                    }

                    // Type 1 marks this end-of-connection report, separate from interval (2) and
                    // saved (3) uploads.
                    jsonObject.put("type", 1);

                    jsonObject.put("connect_time", connectTime);
                    jsonObject.put("rx_total", rxTotal);
                    jsonObject.put("tx_total", txTotal);
                    jsonObject.put("max_speed", maxSpeed);
                    jsonObject.put("min_speed", minSpeed);
                    // The connection id comes from ConnectInfo at send time, not from a parameter.
                    jsonObject.put("connect_id", ConnectInfo.connectId);
                    jsonObject.put("net_type", netType);
                    jsonObject.put("connect_type", connectType);
                    jsonObject.put("parent_cat", parentCat);
                    jsonObject.put("cat", category);
                    jsonObject.put("server_name", serverName);

                    Locale current;
                    // getLocales exists from Android N; older versions use the configuration's
                    // locale field. A locale with no country yields a value such as "en-".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        current = activity.getResources().getConfiguration().getLocales().get(0);
                    } else {
                        current = activity.getResources().getConfiguration().locale;
                    }
                    jsonObject.put("lang", current.getLanguage() + "-" + current.getCountry());
                    Logger.logMessage("uploadSpeed" + jsonObject.toString());

                    String reportUrl = AccountManager.getInstance().getSpeedReportUrl();
                    String netData = "";
                    int i = 0;
                    // Three attempts with a one-second sleep after each empty reply; netData keeps
                    // the last reply for the check below.
                    while (i < 3) {
                        netData = ApiClient.post(reportUrl, jsonObject.toString(), activity);
                        if (!"".equals(netData)) {
                            break;
                        } else {
                            Thread.sleep(1000);
                        }
                        i++;
                    }

                    // Clearing the saved state prevents reportSavedSpeed from sending this
                    // connection again.
                    if (!"".equals(netData)) { //上报成功后清除存储的数据
                        clearSavedData(activity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 按间隔上报速度，最大、最小都要间隔
     */
    public void uploadIntervalStats(final Context context, final String host,
                                    final double maxSpeed,
                                    final double minSpeed,
                                    final double intervalSpeed) {
        // Uses the same config gate as the other uploads, so a disabled config silently drops the
        // interval report.
        if (ConfigManager.getInstance().config == null) {
            return;
        }
        if (!ConfigManager.getInstance().config.isSpeedReportEnabled()) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    long currentTime = System.currentTimeMillis();
                    SharedPreferences sharedPreferences = context.getSharedPreferences("last_connect_file", Context.MODE_PRIVATE);
                    long lastConnectTime = sharedPreferences.getLong("last_connect_key", 0);
                    // Elapsed seconds are measured when the thread runs, not when the tick fired.
                    long connectTime = (currentTime - lastConnectTime) / 1000;
                    String bodyJson = RequestBuilder.buildBaseJson(context);
                    JSONObject jsonObject = new JSONObject(bodyJson);
                    jsonObject.put("connect_time", connectTime);
                    jsonObject.put("host", host);
                    HostInfo currentHostInfo = HostManager.getInstance().getHostInfo(host);
                    if (currentHostInfo != null && currentHostInfo.isProxy()) {
                        jsonObject.put("is_proxy", 1);
                    } else {
                        jsonObject.put("is_proxy", 0);
                    }
                    // rxTotal and txTotal are not parameters here; they are the fields as read
                    // when the thread runs.
                    jsonObject.put("rx_total", rxTotal);
                    jsonObject.put("tx_total", txTotal);
                    jsonObject.put("max_speed", maxSpeed);
                    jsonObject.put("min_speed", minSpeed);
                    jsonObject.put("interval_speed", intervalSpeed);
                    // Type 2 marks an interval report; a successful send does not clear the saved
                    // state.
                    jsonObject.put("type", 2);
                    jsonObject.put("connect_id", ConnectInfo.connectId);
                    jsonObject.put("net_type", netType);
                    jsonObject.put("connect_type", connectType);
                    jsonObject.put("parent_cat", parentCat);
                    jsonObject.put("cat", category);
                    jsonObject.put("server_name", serverName);
                    Locale current;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        current = context.getResources().getConfiguration().getLocales().get(0);
                    } else {
                        current = context.getResources().getConfiguration().locale;
                    }
                    jsonObject.put("lang", current.getLanguage() + "-" + current.getCountry());
                    Logger.logMessage("uploadSpeed" + jsonObject.toString());
                    String reportUrl = AccountManager.getInstance().getSpeedReportUrl();
                    int i = 0;
                    while (i < 3) {
                        String netData = ApiClient.post(reportUrl, jsonObject.toString(), context);
                        if (!"".equals(netData)) {
                            break;
                        } else {
                            Thread.sleep(1000);
                        }
                        i++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 上报存储的速度情况
     */
    public void uploadSavedStats(final Activity activity, final String host,
                                 final String connectTime,
                                 final String rxTotal,
                                 final String txTotal,
                                 final String maxSpeed,
                                 final String minSpeed,
                                 final String connectID,
                                 final String netType,
                                 final String connectType,
                                 final String parentCat,
                                 final String category,
                                 final String serverName) {
        // All values arrive as the strings read back from preferences, and they are sent without
        // conversion.
        if (ConfigManager.getInstance().config == null) {
            return;
        }
        if (!ConfigManager.getInstance().config.isSpeedReportEnabled()) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    String bodyJson = RequestBuilder.buildBaseJson(activity);
                    JSONObject jsonObject = new JSONObject(bodyJson);
                    jsonObject.put("host", host);
                    HostInfo currentHostInfo = HostManager.getInstance().getHostInfo(host);
                    if (currentHostInfo != null && currentHostInfo.isProxy()) {
                        jsonObject.put("is_proxy", 1);
                    } else {
                        jsonObject.put("is_proxy", 0);
                    }
                    // Type 3 marks a resend of saved state.
                    jsonObject.put("type", 3);
                    jsonObject.put("connect_time", connectTime);
                    jsonObject.put("rx_total", rxTotal);
                    jsonObject.put("tx_total", txTotal);
                    jsonObject.put("max_speed", maxSpeed);
                    jsonObject.put("min_speed", minSpeed);
                    // Uses the saved connection id, not the current one, so the report is tied to
                    // the earlier connection.
                    jsonObject.put("connect_id", connectID);
                    jsonObject.put("net_type", netType);
                    jsonObject.put("connect_type", connectType);
                    jsonObject.put("parent_cat", parentCat);
                    jsonObject.put("cat", category);
                    jsonObject.put("server_name", serverName);
                    Locale current;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        current = activity.getResources().getConfiguration().getLocales().get(0);
                    } else {
                        current = activity.getResources().getConfiguration().locale;
                    }
                    jsonObject.put("lang", current.getLanguage() + "-" + current.getCountry());
                    Logger.logMessage("uploadSpeed" + jsonObject.toString());
                    String reportUrl = AccountManager.getInstance().getSpeedReportUrl();
                    String netData = "";
                    int i = 0;
                    // Same retry rule as uploadConnectStats: three attempts, with a one-second
                    // sleep after each empty reply.
                    while (i < 3) {
                        netData = ApiClient.post(reportUrl, jsonObject.toString(), activity);
                        if (!"".equals(netData)) {
                            break;
                        } else {
                            Thread.sleep(1000);
                        }
                        i++;
                    }

                    if (!"".equals(netData)) { //以前存储的数据上报成功了，清除数据
                        clearSavedData(activity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setConnectType(String connectType) {
        this.connectType = connectType;
    }
}
