/*
 * Holds one server entry's fields. Every string defaults to "" and every number to 0, so fromJson
 * and the setters never leave a getter returning null. fromJson reads missing keys as those
 * defaults, and copy duplicates every field, the selected flag included. Int flags count as true
 * only when they equal 1.
 */
package app.model;

import org.json.JSONObject;

/**
 * One server of the server list ("servers" in the server data). The host and the ip are one
 * value; setDefault and hasSelectedFlag are one flag (the user picked this server).
 */
public class HostInfo {

    private String name = "";
    private String countryCode = "";
    private String countryName = "";
    private String countryNameZh = "";
    private String ip = "";
    private String port = "";
    private String key = "";
    private int code = 0;
    private int vip = 0;
    private int proxy = 0;
    /**
     * fromJson never sets it; only setDefault changes it, and copy carries it over.
     */
    private boolean selected = false;

    public HostInfo() {
    }

    /**
     * Builds a server from one entry of "servers".
     */
    public static HostInfo fromJson(JSONObject json) {
        // Every key is optional; a missing "ip" leaves ip empty, and isValid then returns false.
        HostInfo info = new HostInfo();
        info.name = json.optString("name", "");
        info.countryCode = json.optString("country_code", "");
        info.countryName = json.optString("country_name", "");
        info.countryNameZh = json.optString("country_name_zh", "");
        info.ip = json.optString("ip", "");
        info.port = json.optString("port", "");
        info.key = json.optString("key", "");
        info.code = json.optInt("code", 0);
        info.vip = json.optInt("vip", 0);
        info.proxy = json.optInt("proxy", 0);
        return info;
    }

    /**
     * A copy with the same values and flag.
     */
    public HostInfo copy() {
        // The copy shares the immutable strings, and changing the copy's flag leaves this object
        // unchanged.
        HostInfo info = new HostInfo();
        info.name = name;
        info.countryCode = countryCode;
        info.countryName = countryName;
        info.countryNameZh = countryNameZh;
        info.ip = ip;
        info.port = port;
        info.key = key;
        info.code = code;
        info.vip = vip;
        info.proxy = proxy;
        info.selected = selected;
        return info;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // null is stored as "" to keep the non-null rule; the other setters do the same.
        this.name = name == null ? "" : name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode == null ? "" : countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName == null ? "" : countryName;
    }

    // "country_name_zh", the country name shown on a zh-CN device
    public String getCountryNameZh() {
        return countryNameZh;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip == null ? "" : ip;
    }

    // The host the tunnel connects to: the same value as the ip
    public String getHost() {
        // Reads the same field as getIp, so setIp changes the host too.
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getKey() {
        return key;
    }

    // The server's code, sent with the connection events
    public int getCode() {
        return code;
    }

    // 1 for a VIP-only server, 0 for a free one (sent as click_vip_state)
    public int getVipState() {
        return vip;
    }

    public boolean isVipOnly() {
        // Any vip value other than 1 counts as a free server.
        return vip == 1;
    }

    public boolean isValid() {
        // True only when ip is non-empty.
        return ip.length() > 0;
    }

    public boolean isProxy() {
        return proxy == 1;
    }

    public void setDefault(boolean selected) {
        // Sets the flag that hasSelectedFlag reads.
        this.selected = selected;
    }

    public boolean hasSelectedFlag() {
        return selected;
    }
}
