/*
 * Turns each kind of report into a JSON object and lets RequestBuilder.buildPostData add the
 * device's fields. It then posts the result through ApiClient.post to the URL the caller gives.
 * The calls are synchronous, so they belong off the main thread, and a failure anywhere yields "".
 */
package app.net;

import android.content.Context;

import org.json.JSONObject;

import app.core.Logger;

/**
 * Sends the app's reports to the API server, each with the device's fields. Every send returns
 * the server's answer, or "" on failure.
 */
public class ReportSender {
    private static ReportSender instance;

    private ReportSender() {
    }

    public static ReportSender getInstance() {
        if (instance == null) {
            instance = new ReportSender();
        }
        return instance;
    }

    public String sendJson(JSONObject json, String url, Context context) {
        return ApiClient.post(url, RequestBuilder.buildPostData(context, json), context);
    }

    public String sendEvent(String eventName, int type, String host, int stage, long eventTimestamp,
                            String link, Context context, String url) {
        try {
            JSONObject json = new JSONObject();
            // Null strings go out as "", so every key is always present.
            json.put("event_name", eventName == null ? "" : eventName);
            json.put("type", type);
            json.put("host", host == null ? "" : host);
            json.put("stage", stage);
            // eventTimestamp is sent as given, in whatever unit the caller uses.
            json.put("event_time", eventTimestamp);
            json.put("link", link == null ? "" : link);
            return ApiClient.post(url, RequestBuilder.buildPostData(context, json), context);
        } catch (Exception e) {
            Logger.logException(e);
            return "";
        }
    }

    /**
     * payload is a JSON object's text; its fields are sent next to the device's. Other text is
     * sent under "payload".
     */
    public String sendPayload(Context context, String payload, String url) {
        JSONObject json;
        try {
            // Example: the text {"a":1} is sent with field a, while hello becomes
            // {"payload":"hello"}; a null payload fails the parse and is sent as an empty payload
            // field.
            json = new JSONObject(payload);
        } catch (Exception e) {
            json = new JSONObject();
            try {
                json.put("payload", payload == null ? "" : payload);
            } catch (Exception ignored) {
            }
        }
        return ApiClient.post(url, RequestBuilder.buildPostData(context, json), context);
    }

    public String sendLog(String log, Context context, String url) {
        try {
            JSONObject json = new JSONObject();
            json.put("log", log == null ? "" : log);
            return ApiClient.post(url, RequestBuilder.buildPostData(context, json), context);
        } catch (Exception e) {
            Logger.logException(e);
            return "";
        }
    }
}
