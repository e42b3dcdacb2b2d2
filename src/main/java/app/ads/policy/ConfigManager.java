/*
 * Holds one shared control configuration read from a bundled asset and offers background uploads
 * of JSON, events, payloads and logs. Each upload method starts its own thread and reads its
 * report URL from the account singleton. It then calls the report sender up to three times,
 * stopping at the first non-empty reply; nothing is returned to the caller. The configuration is
 * loaded by loadConfig, or lazily by getConfig. Other classes read the public config field
 * directly, so it stays null until a load has succeeded.
 */
package app.ads.policy;

import android.content.Context;

import org.json.JSONObject;

import app.core.Logger;
import app.account.AccountManager;
import app.model.ControlConfig;
import app.net.ReportSender;
import app.util.AssetReader;
import app.util.JsonUtil;

/**
 * 配置管理，加载本地配置、上报统计信息
 */
public class ConfigManager {
    /**
     * Created lazily by getInstance; the private constructor makes it the only instance this class
     * hands out.
     */
    private static ConfigManager instance;

    /**
     * Stays null until loadConfig reads an asset whose status is 1; public because callers test it
     * for null before reading settings.
     */
    public ControlConfig config = null;
    /**
     * Starts at -1 and changes only through setConfigStatus; nothing in this class reads it.
     */
    private int configStatus = -1;

    private ConfigManager(){

    }

    public static ConfigManager getInstance() {
        if(instance ==null ){
            instance = new ConfigManager();
        }
        return instance;
    }


    public void uploadJson(final String data, final JSONObject json, final Context context) {
        try {
            new Thread() {
                @Override
                public void run() {
                    String reportUrl = AccountManager.getInstance().getJsonReportUrl();
                    int i = 0;
                    // Up to three immediate attempts; an empty string from sendJson counts as
                    // failure and any other reply as success.
                    while (i < 3) {
                        String netData = ReportSender.getInstance().sendJson(json, reportUrl, context);
                        if (!"".equals(netData)) {
                            break;
                        }
                        i++;
                    }
                }
            }.start();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }


    public void uploadEvent(final String eventName,
                            final int type,
                            final String host,
                            final int stage,
                            final long eventTimestamp,
                            final String link,
                            final Context context) {
        try {
            new Thread() {
                @Override
                public void run() {
                    String reportUrl = AccountManager.getInstance().getEventReportUrl();
                    int i = 0;
                    // Unlike the JSON, payload and log uploads, this loop sleeps one second after
                    // an empty reply, so three failures occupy the worker thread for about three
                    // seconds.
                    while (i < 3) {
                        try {
                            String netData = ReportSender.getInstance().sendEvent(eventName, type, host, stage, eventTimestamp, link, context, reportUrl);
                            if (!"".equals(netData)) {
                                break;
                            } else {
                                Thread.sleep(1000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        i++;
                    }
                }
            }.start();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }


    public void loadConfig(Context context){
        try {
            // The asset must hold a JSON object with a status field and a data object.
            String configData = AssetReader.getInstance().readAsset(context, "config/init_config");
            JSONObject object = new JSONObject(configData);
            //如果config显示本地配置不可用，则不加载
            if(JsonUtil.getInt(object,"status",0)!=1){
                return;
            }
            Logger.logError("本地控制数据<----->1"+configData);
            // Reuses an existing object, so a repeated load parses into the same instance that
            // other classes may already hold.
            if(config == null){
                config = new ControlConfig();
            }
            JSONObject data = object.getJSONObject("data");
            config.parse(data);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ControlConfig getConfig(Context context) {
        // While config is null, each call tries the load again, for example when the asset status
        // is not 1, so the result can still be null.
        if (config == null) {
            loadConfig(context);
        }

        return config;
    }

    public void uploadPayload(final Context context, final String payload) {
        new Thread() {
            @Override
            public void run() {
                // Here the try sits inside run, so failures in the worker thread are caught and
                // printed.
                try {
                    String reportUrl = AccountManager.getInstance().getPayloadReportUrl();
                    int i = 0;
                    while (i < 3) {
                        String netData = ReportSender.getInstance().sendPayload(context, payload, reportUrl);
                        if (!"".equals(netData)) {
                            break;
                        }
                        i++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }


    public int getConfigStatus() {
        return configStatus;
    }

    public void uploadLog(final String logData, final Context context) {
        try {
            new Thread() {
                @Override
                public void run() {
                    String reportUrl = AccountManager.getInstance().getLogReportUrl();
                    int i = 0;
                    // The same three-attempt rule as the other uploads: stop at the first
                    // non-empty reply, with no delay between tries.
                    while (i < 3) {
                        String netData = ReportSender.getInstance().sendLog(logData, context, reportUrl);
                        if (!"".equals(netData)) {
                            break;
                        }
                        i++;
                    }
                }
            }.start();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public void setConfigStatus(int status) {
        this.configStatus = status;
    }
}
