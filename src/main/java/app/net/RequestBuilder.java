package app.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.UUID;

import account.service.UserStore;
import app.core.Logger;
import app.util.LocaleUtil;

/**
 * Builds the JSON bodies sent to the API server: the device's fields, plus a request's own.
 */
public class RequestBuilder {

    /**
     * The device's fields as a JSON string: package, version, version_code, android_id, lang
     * ("en-US" style), uid (current user, "" if none), os, os_version, model.
     */
    public static String buildBaseJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("package", context.getPackageName());
            String version = "";
            int versionCode = 0;
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = info.versionName == null ? "" : info.versionName;
                versionCode = info.versionCode;
            } catch (Exception e) {
                Logger.logException(e);
            }
            json.put("version", version);
            json.put("version_code", versionCode);
            json.put("android_id", getAndroidId(context));
            json.put("lang", LocaleUtil.getLanguageTag(context));
            json.put("uid", UserStore.getInstance().getCurrentUid());
            json.put("os", "android");
            json.put("os_version", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
            json.put("model", Build.MODEL == null ? "" : Build.MODEL);
        } catch (Exception e) {
            Logger.logException(e);
        }
        return json.toString();
    }

    /**
     * The base fields with the given object's fields added (a key in both takes the given value).
     */
    public static String buildPostData(Context context, JSONObject data) {
        try {
            JSONObject json = new JSONObject(buildBaseJson(context));
            if (data != null) {
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    json.put(key, data.get(key));
                }
            }
            return json.toString();
        } catch (Exception e) {
            Logger.logException(e);
            return data == null ? "{}" : data.toString();
        }
    }

    /**
     * Settings.Secure.ANDROID_ID; where the device gives none, an id made once and kept in the
     * app's preferences.
     */
    public static String getAndroidId(Context context) {
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Logger.logException(e);
        }
        if (id != null && !"".equals(id)) {
            return id;
        }
        SharedPreferences sp = context.getSharedPreferences("device_id_file", Context.MODE_PRIVATE);
        id = sp.getString("device_id", "");
        if ("".equals(id)) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            sp.edit().putString("device_id", id).commit();
        }
        return id;
    }
}
