/*
 * Parses one category object into its name and a list of CountryGroup, each of which parses its
 * own servers, so one fromJson call builds a whole category tree. A missing "countries" array
 * leaves the list empty, and items that aren't objects are skipped.
 */
package app.core.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One server category ("Download", "Streaming", "Game", "Social") with its countries.
 */
public class ServerNode {
    public String name = "";
    public ArrayList<CountryGroup> countries = new ArrayList<CountryGroup>();

    public static ServerNode fromJson(JSONObject json) {
        ServerNode node = new ServerNode();
        node.name = json.optString("name", "");
        JSONArray array = json.optJSONArray("countries");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    node.countries.add(CountryGroup.fromJson(item));
                }
            }
        }
        return node;
    }
}
