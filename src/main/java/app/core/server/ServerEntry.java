/*
 * Holds one category server's fields, read from its JSON object with defaults for missing keys.
 * The used flag is never read from JSON; only setUsed changes it.
 */
package app.core.server;

import org.json.JSONObject;

/**
 * One server of a category's country ("servers" under a country in "categories").
 */
public class ServerEntry {
    public String serverName = "";
    public String host = "";
    public String ip = "";
    public String name = "";
    public String countryCode = "";
    // 1 = VIP only
    public int vipType = 0;
    private boolean used = false;

    public static ServerEntry fromJson(JSONObject json) {
        ServerEntry entry = new ServerEntry();
        entry.serverName = json.optString("server_name", "");
        entry.host = json.optString("host", "");
        entry.ip = json.optString("ip", "");
        entry.name = json.optString("name", "");
        entry.countryCode = json.optString("country_code", "");
        // A missing or non-numeric vip_type gives 0, so such a server does not count as VIP-only.
        entry.vipType = json.optInt("vip_type", 0);
        return entry;
    }

    // Marks the server as picked by the user
    public void setUsed(boolean used) {
        this.used = used;
    }

    public boolean isUsed() {
        return used;
    }
}
