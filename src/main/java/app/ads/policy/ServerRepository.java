/*
 * Supplies the server list and the auto-connect order. readServers runs behind every public read.
 * It takes the "server_data" of the init answer stored in "net_control_data_file" when that
 * parses, else the asset, rebuilds the list only when the text changed, and passes the list to
 * HostManager. The ping test times a TCP connect to each distinct host on daemon threads and keeps
 * the times in memory and as JSON in SharedPreferences; getServerAt sorts by them. A round counter
 * lets a forced test supersede a running one.
 */
package app.ads.policy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.account.AccountManager;
import app.core.ConnectInfo;
import app.core.Logger;
import app.manager.HostManager;
import app.model.HostInfo;
import app.net.ApiClient;
import app.util.AssetReader;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server list. It comes from "server_data" in the stored init answer when the server sent
 * one, else from the shipped asset config/server_list; each read takes the newest. Also keeps the
 * ping times of the servers (in memory and in SharedPreferences) for the auto-connect order.
 */
public class ServerRepository {

    private static ServerRepository instance;
    // Ping times by host in ms; -1 = unreachable
    private static final String PING_FILE = "server_ping_file";
    private static final String PING_KEY = "server_ping_key";
    // Connect timeout for one server, and the limit for the whole test
    private static final int PING_TIMEOUT = 1500;
    /**
     * PING_WAIT bounds the join on all workers together; a worker still busy after it counts as
     * -1, which covers lookups that outlast the 1500 ms connect timeout.
     */
    private static final long PING_WAIT = 3000;

    /**
     * Replaced as a whole by parse and never altered in place here, so findServer can read it
     * without the lock.
     */
    private volatile ArrayList<HostInfo> servers = new ArrayList<HostInfo>();
    private String loadedData = null; // the server data text the list was built from
    private String storedAnswer = null; // the init answer the stored data was taken from
    private String storedData = "";
    /**
     * Read from the asset once; while it is null (not read yet, or the read gave null) the next
     * readData tries again.
     */
    private String assetData = null;
    private Context appContext = null;
    private volatile Map<String, Long> pings = null; // null until read from SharedPreferences
    /**
     * Incremented for each started test; a finishing test publishes its times only if its round is
     * still the latest.
     */
    private int pingRound = 0;
    private boolean pingRunning = false;
    private boolean pingWanted = false; // a ping test was asked for: a new list is pinged too
    // Watches the stored init answer, so a server list that comes with it is read and pinged at
    // once (SharedPreferences keeps its listeners weakly, hence the field)
    private SharedPreferences.OnSharedPreferenceChangeListener answerListener = null;

    private ServerRepository() {
    }

    public static ServerRepository getInstance() {
        if (instance == null) {
            instance = new ServerRepository();
        }
        return instance;
    }

    /**
     * Reads the server list; ping true also starts the ping test in the background, and pings
     * the list a later init answer brings in its turn.
     */
    public void loadServers(Activity activity, boolean ping) {
        readServers(activity);
        if (ping) {
            // Registered only once, however often loadServers is called.
            watchStoredAnswer(activity.getApplicationContext());
            startPingTest(activity, false);
        }
    }

    public void refreshServers(Activity activity) {
        readServers(activity);
    }

    /**
     * The newest list: a list the server sent after start-up is taken here.
     */
    public ArrayList<HostInfo> getServerList(Context ctx) {
        // Every call checks the stored answer, but the JSON is reparsed only when the answer text
        // changed: storedServerData caches by answer, and readData compares against loadedData.
        readServers(ctx);
        return servers;
    }

    /**
     * Rereads the server data (HostManager asks before handing out the categories), so a list that
     * came with the init answer is taken; nothing to read before the first load.
     */
    public void reread() {
        Context ctx = appContext;
        if (ctx != null) {
            readServers(ctx);
        }
    }

    /**
     * The index-th server in auto-connect order, or null past the end. Free users get only the
     * non-VIP servers, VIP users (status 100) all of them; measured servers come first, fastest
     * first, then the unmeasured and unreachable ones in list order.
     */
    public HostInfo getServerAt(Context ctx, int index) {
        ArrayList<HostInfo> list = getServerList(ctx);
        boolean vip = ConfigManager.getInstance().getConfigStatus() == 100;
        ArrayList<HostInfo> order = new ArrayList<HostInfo>();
        for (int i = 0; i < list.size(); i++) {
            HostInfo info = list.get(i);
            // Invalid entries are never offered, even to VIP users.
            if (info.isValid() && (vip || !info.isVipOnly())) {
                order.add(info);
            }
        }
        // Times come from memory, loaded from SharedPreferences on first use, so the order
        // survives a restart.
        final Map<String, Long> times = cachedPings(ctx);
        // Collections.sort is stable, so equal ranks keep the list order.
        Collections.sort(order, new Comparator<HostInfo>() {
            @Override
            public int compare(HostInfo a, HostInfo b) {
                // Example: times {a:120, b:-1, c:80} over the list a,b,c,d gives c,a,b,d, because
                // b and d both rank Long.MAX_VALUE and keep their list order; Long.compare avoids
                // the overflow that subtracting would risk.
                return Long.compare(rank(times, a), rank(times, b));
            }
        });
        // The index is checked after sorting, so callers can try 0, 1, 2 and so on until null to
        // go through the servers in order.
        if (index < 0 || index >= order.size()) {
            return null;
        }
        return order.get(index);
    }

    public HostInfo findServer(String host) {
        if (host == null) {
            return null;
        }
        // Reads the field once, so a concurrent parse swapping the list can't change it mid-loop;
        // unlike getServerList, it doesn't reread the data.
        ArrayList<HostInfo> list = servers;
        for (int i = 0; i < list.size(); i++) {
            if (host.equals(list.get(i).getHost())) {
                return list.get(i);
            }
        }
        return null;
    }

    // true when a ping test left its times
    public boolean hasCachedPing(Context ctx) {
        // cachedPings loads from storage first, so times from an earlier process count too; after
        // clearCache this is false.
        return !cachedPings(ctx).isEmpty();
    }

    /**
     * Times a TCP connect to each server's ip:port on background threads. ConnectInfo.pinging is
     * true while it runs. A running test is left alone unless force is true, in which case a new
     * one starts and the old one's times are dropped.
     */
    public void startPingTest(Activity activity, boolean force) {
        ping(activity.getApplicationContext(), force);
    }

    private void ping(final Context ctx, boolean force) {
        // Taken before the lock; the readServers inside may itself start a forced test when the
        // list changed.
        final ArrayList<HostInfo> list = getServerList(ctx);
        final int round;
        synchronized (this) {
            // Recorded even on the early return, so later list changes still trigger a new test.
            pingWanted = true;
            if (pingRunning && !force) {
                return;
            }
            // Each start gets a new round; an older test finishing later sees a different number
            // and discards its times.
            round = ++pingRound;
            pingRunning = true;
            ConnectInfo.pinging = true;
        }
        new Thread() {
            @Override
            public void run() {
                final ConcurrentHashMap<String, Long> results = new ConcurrentHashMap<String, Long>();
                ArrayList<String> hosts = new ArrayList<String>();
                ArrayList<Thread> workers = new ArrayList<Thread>();
                for (int i = 0; i < list.size(); i++) {
                    final HostInfo info = list.get(i);
                    // Duplicate hosts are pinged once, since the results are keyed by host.
                    if (!info.isValid() || hosts.contains(info.getHost())) {
                        continue;
                    }
                    hosts.add(info.getHost());
                    // An empty port falls back to ConnectInfo.serverPort; an unparsable one gives
                    // -1, which the static ping turns into -1 without connecting.
                    final int port = portOf(info);
                    Thread worker = new Thread() {
                        @Override
                        public void run() {
                            results.put(info.getHost(), ping(info.getIp(), port));
                        }
                    };
                    // A name lookup that hangs must not keep the process alive.
                    worker.setDaemon(true);
                    worker.start();
                    workers.add(worker);
                }
                // One shared deadline: later joins get only what is left, and at least 1 ms,
                // because join(0) would wait forever.
                long deadline = System.currentTimeMillis() + PING_WAIT;
                for (int i = 0; i < workers.size(); i++) {
                    try {
                        workers.get(i).join(Math.max(1, deadline - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        // On interrupt the remaining workers are not waited for; hosts they
                        // haven't finished count as unreachable.
                        break;
                    }
                }
                HashMap<String, Long> times = new HashMap<String, Long>();
                for (int i = 0; i < hosts.size(); i++) {
                    Long time = results.get(hosts.get(i));
                    // Hosts whose worker hasn't finished by now get -1, so they rank after the
                    // measured ones.
                    times.put(hosts.get(i), time == null ? -1L : time);
                }
                synchronized (ServerRepository.this) {
                    // A superseded test leaves pingRunning and ConnectInfo.pinging to the newer
                    // one.
                    if (round != pingRound) {
                        return;
                    }
                    // A new map replaces the old one, so a sort already holding the previous map
                    // is not affected.
                    pings = times;
                    savePings(ctx, times);
                    pingRunning = false;
                    ConnectInfo.pinging = false;
                }
                Logger.logMessage("ping done " + times);
            }
        }.start();
    }

    /**
     * A real probe through the tunnel: the API server's speed check answers.
     */
    public boolean isConnectable(Context ctx) {
        // Uses the current API host; any non-empty answer counts as connectable, whatever its
        // content.
        String answer = ApiClient.get(AccountManager.getInstance().getApiHost() + "/V1/checkSpeed");
        return answer != null && !"".equals(answer);
    }

    // Drops the ping times
    public synchronized void clearCache() {
        // An empty map rather than null, so cachedPings won't reload stored times that apply
        // removes in the background.
        pings = new HashMap<String, Long>();
        if (appContext != null) {
            appContext.getSharedPreferences(PING_FILE, Context.MODE_PRIVATE).edit().remove(PING_KEY).apply();
        }
    }

    /**
     * Rebuilds the list when the server data changed: "server_data" of the stored init answer
     * first, else the asset.
     */
    private void readServers(Context ctx) {
        boolean changed;
        synchronized (this) {
            String before = loadedData;
            // readData moves loadedData only when new text parsed, so a comparison with before
            // detects a real list change.
            readData(ctx);
            // A new list after a ping test was asked for is pinged in its turn; the first list is
            // pinged by the caller that asked
            changed = before != null && loadedData != null && !loadedData.equals(before) && pingWanted;
        }
        if (changed) {
            // Called outside the lock, since ping takes the lock itself; forced, so a test still
            // running on the old list is superseded.
            ping(ctx.getApplicationContext(), true);
        }
    }

    private synchronized void readData(Context ctx) {
        // The first context seen is kept as the application context, which reread and clearCache
        // depend on.
        if (appContext == null) {
            appContext = ctx.getApplicationContext();
        }
        String data = storedServerData(ctx);
        if (!"".equals(data)) {
            // Text equal to the loaded list returns without parsing; text that fails to parse
            // falls through to the asset.
            if (data.equals(loadedData) || parse(data)) {
                return;
            }
        }
        if (assetData == null) {
            assetData = AssetReader.getInstance().readAsset(ctx, "config/server_list");
        }
        // When the stored data is empty or broken and the asset is already loaded, nothing
        // changes; if the asset fails to parse too, the old list stays.
        if (assetData != null && !assetData.equals(loadedData)) {
            parse(assetData);
        }
    }

    // Rereads the list when AppInitManager stores a new init answer
    private synchronized void watchStoredAnswer(final Context ctx) {
        if (answerListener != null) {
            return;
        }
        answerListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                // Only the stored init answer's key triggers a reread; other keys in that file are
                // ignored.
                if ("net_ctrdata_key".equals(key)) {
                    readServers(ctx);
                }
            }
        };
        ctx.getSharedPreferences("net_control_data_file", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(answerListener);
    }

    /**
     * Any JSON error, including a missing "servers" array, returns false and leaves servers,
     * loadedData and HostManager untouched; items that aren't objects are skipped.
     */
    private boolean parse(String data) {
        try {
            JSONObject json = new JSONObject(data);
            JSONArray array = json.getJSONArray("servers");
            ArrayList<HostInfo> list = new ArrayList<HostInfo>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    list.add(HostInfo.fromJson(item));
                }
            }
            servers = list;
            HostManager.getInstance().setServerData(json, list);
            // Set last, so loadedData only ever holds text that parsed.
            loadedData = data;
            return true;
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        }
    }

    // "server_data" of the init answer AppInitManager stored, as text; "" when there is none
    private String storedServerData(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("net_control_data_file", Context.MODE_PRIVATE);
        String answer = sp.getString("net_ctrdata_key", "");
        // storedAnswer starts null, so the first call always parses; later calls with the same
        // answer text return the cached result.
        if (answer.equals(storedAnswer)) {
            return storedData;
        }
        String data = "";
        try {
            // server_data may be an object or a string holding JSON; any other value, or an answer
            // that isn't JSON, gives "".
            Object value = new JSONObject(answer).opt("server_data");
            if (value instanceof JSONObject) {
                data = value.toString();
            } else if (value instanceof String) {
                data = (String) value;
            }
        } catch (Exception e) {
            data = "";
        }
        storedAnswer = answer;
        storedData = data;
        return data;
    }

    private synchronized Map<String, Long> cachedPings(Context ctx) {
        if (appContext == null) {
            appContext = ctx.getApplicationContext();
        }
        // Loaded once. A broken stored text is logged and keeps the entries read before the error.
        if (pings == null) {
            HashMap<String, Long> times = new HashMap<String, Long>();
            try {
                String text = ctx.getSharedPreferences(PING_FILE, Context.MODE_PRIVATE).getString(PING_KEY, "");
                if (!"".equals(text)) {
                    JSONObject json = new JSONObject(text);
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String host = keys.next();
                        times.put(host, json.getLong(host));
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
            pings = times;
        }
        return pings;
    }

    private void savePings(Context ctx, Map<String, Long> times) {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Long> entry : times.entrySet()) {
                // Stored as {"host":ms,...}, which cachedPings reads back with getLong.
                json.put(entry.getKey(), entry.getValue().longValue());
            }
            ctx.getSharedPreferences(PING_FILE, Context.MODE_PRIVATE).edit().putString(PING_KEY, json.toString()).apply();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    // Measured times rank by value, the rest after them
    private static long rank(Map<String, Long> times, HostInfo info) {
        Long time = times.get(info.getHost());
        // Unmeasured (null) and unreachable (-1) both map to Long.MAX_VALUE, so they tie and keep
        // list order.
        return time == null || time < 0 ? Long.MAX_VALUE : time;
    }

    private static int portOf(HostInfo info) {
        String port = "".equals(info.getPort()) ? ConnectInfo.serverPort : info.getPort();
        try {
            return Integer.parseInt(port);
        } catch (Exception e) {
            return -1;
        }
    }

    // The ms a TCP connect to ip:port takes, or -1 when it fails within the timeout
    private static long ping(String ip, int port) {
        // Out-of-range ports, including the -1 from portOf, skip the connect.
        if (port <= 0 || port > 65535) {
            return -1;
        }
        Socket socket = new Socket();
        try {
            long start = System.nanoTime();
            // The timeout covers the connect only; resolving a host name may block longer, which
            // the daemon flag and PING_WAIT handle.
            socket.connect(new InetSocketAddress(ip, port), PING_TIMEOUT);
            // Nanoseconds to whole ms: 42,000,000 ns gives 42.
            return (System.nanoTime() - start) / 1000000;
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }
}
