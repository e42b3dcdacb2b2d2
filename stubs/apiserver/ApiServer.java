// Stand-in for the app's API server: a small working replacement, used by the start and the tests.
// It listens on a free loopback port and answers the endpoints the app calls under /V1/ from
// what it is sent; it calls no outside address.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Endpoints (all POST with a JSON body, except checkSpeed):
 * /V1/init: the device's user: {"status":1, "uid_data":{"uid", "login_status":1, "sub_status"},
 * "sub_data":{"sub_status"}, "init_data":{control data}, "server_data": (when set)}. The uid is
 * derived from the posted android_id, so the same device always gets the same uid.
 * /V1/session: records a purchase and marks its uid subscribed (the posted uid, else the device's).
 * /V1/report/json, /V1/report/event, /V1/report/payload, /V1/report/log, /V1/report/speed,
 * /V1/feedback, /V1/rating, /V1/questionnaire: answer {"status":1}.
 * GET /V1/checkSpeed: {"status":1}.
 * Every parsed POST body is kept per path (received).
 */
public class ApiServer {
    private static final String PREFIX = "/V1/";
    private static final String[] REPORT_PATHS = {
            "report/json", "report/event", "report/payload", "report/log", "report/speed",
            "feedback", "rating", "questionnaire"};

    private HttpServer server;
    private ExecutorService executor;
    private final Map<String, List<JSONObject>> bodies = new HashMap<>();
    private final Set<String> subscribed = new HashSet<>();
    private JSONObject serverData = null;
    private JSONObject initData = defaultInitData();

    public synchronized ApiServer start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot open the API server's port", e);
        }
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    /**
     * "http://127.0.0.1:<port>", for AccountManager.setApiHost.
     */
    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(1);
            executor.shutdownNow();
            server = null;
        }
    }

    /**
     * The bodies received at path ("/V1/report/json" or "report/json"), oldest first.
     */
    public synchronized List<JSONObject> received(String path) {
        List<JSONObject> list = bodies.get(normalize(path));
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<>(list);
    }

    /**
     * The server list handed out in the init answer under "server_data"; null leaves it out.
     */
    public synchronized void setServerData(JSONObject data) {
        serverData = data;
    }

    /**
     * The control data handed out in the init answer under "init_data".
     */
    public synchronized void setInitData(JSONObject data) {
        initData = data == null ? new JSONObject() : data;
    }

    public synchronized void setSubscribed(String uid, boolean isSubscribed) {
        if (isSubscribed) {
            subscribed.add(uid);
        } else {
            subscribed.remove(uid);
        }
    }

    /**
     * The uid this server gives a device: a 9-digit number derived from its android id.
     */
    public static String uidFor(String androidId) {
        long h = 1125899906842597L;
        String id = androidId == null ? "" : androidId;
        for (int i = 0; i < id.length(); i++) {
            h = 31 * h + id.charAt(i);
        }
        return String.valueOf(100000000L + Math.floorMod(h, 900000000L));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (!path.startsWith(PREFIX)) {
                send(exchange, 404, status(0));
                return;
            }
            String name = path.substring(PREFIX.length());
            if ("checkSpeed".equals(name)) {
                send(exchange, 200, status(1));
                return;
            }
            if (!"POST".equals(method)) {
                send(exchange, 405, status(0));
                return;
            }
            JSONObject body = parse(readBody(exchange.getRequestBody()));
            keep(path, body);
            if ("init".equals(name)) {
                send(exchange, 200, initAnswer(body));
            } else if ("session".equals(name)) {
                setSubscribed(uidOf(body), true);
                send(exchange, 200, status(1));
            } else if (isReport(name)) {
                send(exchange, 200, status(1));
            } else {
                send(exchange, 404, status(0));
            }
        } catch (Exception e) {
            send(exchange, 500, status(0));
        } finally {
            exchange.close();
        }
    }

    private synchronized JSONObject initAnswer(JSONObject body) throws Exception {
        String uid = uidFor(body.optString("android_id", ""));
        int subStatus = subscribed.contains(uid) ? 1 : 0;
        JSONObject uidData = new JSONObject();
        uidData.put("uid", uid);
        uidData.put("login_status", 1);
        uidData.put("sub_status", subStatus);
        JSONObject subData = new JSONObject();
        subData.put("sub_status", subStatus);
        JSONObject answer = status(1);
        answer.put("uid_data", uidData);
        answer.put("sub_data", subData);
        answer.put("init_data", new JSONObject(initData.toString()));
        if (serverData != null) {
            answer.put("server_data", new JSONObject(serverData.toString()));
        }
        return answer;
    }

    // The purchase's uid, else the uid of the device that sent it
    private String uidOf(JSONObject body) {
        String uid = body.optString("uid", "");
        return "".equals(uid) ? uidFor(body.optString("android_id", "")) : uid;
    }

    private boolean isReport(String name) {
        for (String p : REPORT_PATHS) {
            if (p.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private synchronized void keep(String path, JSONObject body) {
        List<JSONObject> list = bodies.get(path);
        if (list == null) {
            list = new ArrayList<>();
            bodies.put(path, list);
        }
        list.add(body);
    }

    private static String normalize(String path) {
        if (path.startsWith("/")) {
            return path;
        }
        return PREFIX + path;
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            JSONObject raw = new JSONObject();
            try {
                raw.put("raw", text);
            } catch (Exception ignored) {
            }
            return raw;
        }
    }

    private static JSONObject status(int value) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", value);
        } catch (Exception ignored) {
        }
        return json;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The same control data as the bundled assets/config/init_config
    private static JSONObject defaultInitData() {
        JSONObject data = new JSONObject();
        try {
            data.put("connect_time", 1800);
            data.put("watch_time", 1800);
            data.put("reward_time", 600);
            data.put("required_time", 3600);
            data.put("full_ad_positions", "1,2,3,4");
            data.put("full_ad_interval", 60);
            data.put("full_ad_sort", "admob,facebook");
            data.put("video_ad_sort", "admob,unity");
            data.put("speed_report", 1);
            data.put("speed_report_interval", 10);
            data.put("vip_user", 0);
        } catch (Exception ignored) {
        }
        return data;
    }
}
