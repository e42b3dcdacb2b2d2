/*
 * Holds the latest server categories and host list, and setServerData replaces both whenever
 * ServerRepository parses new data. getServers first asks ServerRepository to reread, then returns
 * the current categories. getHostInfo searches the current host list one entry at a time.
 */
package app.manager;

import app.ads.policy.ServerRepository;
import app.core.server.ServerNode;
import app.model.HostInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The server categories and the servers by host. ServerRepository hands it the server data each
 * time it reads a new one.
 */
public class HostManager {

    private static HostManager instance;
    /**
     * volatile, so a list swapped in on one thread is seen by readers on another.
     */
    private volatile ArrayList<ServerNode> servers = new ArrayList<ServerNode>();
    private volatile ArrayList<HostInfo> hosts = new ArrayList<HostInfo>();

    private HostManager() {
    }

    public static HostManager getInstance() {
        if (instance == null) {
            instance = new HostManager();
        }
        return instance;
    }

    /**
     * Takes the categories from the server data ("categories") and the parsed servers.
     */
    public void setServerData(JSONObject data, ArrayList<HostInfo> hostList) {
        ArrayList<ServerNode> nodes = new ArrayList<ServerNode>();
        // A missing "categories" array leaves the category list empty, and null entries are
        // skipped.
        JSONArray array = data.optJSONArray("categories");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    nodes.add(ServerNode.fromJson(item));
                }
            }
        }
        // Whole lists are swapped, so a reader on another thread never sees a half-filled one.
        servers = nodes;
        hosts = hostList;
    }

    // The categories, newest data first; MainBaseServerListActivity opens one by index
    public ArrayList<ServerNode> getServers() {
        // The reread comes before the read, so a refresh that reread completes synchronously is
        // already in servers on return.
        ServerRepository.getInstance().reread();
        return servers;
    }

    // The server with this host, or null for an unknown host
    public HostInfo getHostInfo(String host) {
        if (host == null) {
            return null;
        }
        // The local reference keeps the loop on one list even if setServerData swaps it
        // mid-search; with duplicate hosts, the first match wins.
        ArrayList<HostInfo> list = hosts;
        for (int i = 0; i < list.size(); i++) {
            if (host.equals(list.get(i).getHost())) {
                return list.get(i);
            }
        }
        return null;
    }
}
