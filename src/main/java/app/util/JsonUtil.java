package app.util;

import org.json.JSONObject;

public class JsonUtil {

    /**
     * The int under key, or defValue when the key is missing or not a number.
     */
    public static int getInt(JSONObject json, String key, int defValue) {
        if (json == null || !json.has(key)) {
            return defValue;
        }
        return json.optInt(key, defValue);
    }
}
