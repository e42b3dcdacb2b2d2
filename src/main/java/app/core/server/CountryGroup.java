/*
 * Parses one country object of a category into a name, a code and its ServerEntry list. Missing
 * keys give empty strings and a missing "servers" array an empty list. Array items that aren't
 * objects are skipped, so absent fields never make fromJson fail.
 */
package app.core.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One country of a category, with its servers.
 */
public class CountryGroup {
    public String name = "";
    public String code = "";
    public ArrayList<ServerEntry> servers = new ArrayList<ServerEntry>();

    public static CountryGroup fromJson(JSONObject json) {
        CountryGroup group = new CountryGroup();
        group.name = json.optString("name", "");
        group.code = json.optString("code", "");
        JSONArray array = json.optJSONArray("servers");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    group.servers.add(ServerEntry.fromJson(item));
                }
            }
        }
        return group;
    }
}
