/*
 * Checks the speed, event, payload and log reports the app sends, by reading the bodies the test
 * server received. A speed report carries a type: 2 for interval reports while connected, 1 when
 * the user stops, and 3 for a record saved in preferences and sent at the next launch. A saved
 * record is pending only while it holds a connect id. Every upload retries an empty answer, up to
 * three tries in all.
 */
package app.ads.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import app.core.ConnectInfo;
import app.init.StartupRequestTest.Scripted;
import app.proxy.ProxyManager;
import co.belravan.view.FirstActivity;
import co.belravan.view.MainHomeActivity;
import co.belravan.view.MainServerListActivity;
import com.fastway.vpn.sable.free.vpn.proxy.R;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestCase;

public class ReportsTest extends AppTestCase {
    private static final String SERVERS = "{\"servers\":[{\"name\":\"Test 1\",\"country_code\":\"US\","
            + "\"country_name\":\"United States\",\"ip\":\"127.0.0.2\",\"port\":\"8388\",\"key\":\"k1\","
            + "\"code\":201,\"vip\":0,\"proxy\":0}]}";

    @Test
    public void speedIsReportedByIntervalAndOnStop() throws Exception {
        // An interval of 3 lets an interval report arrive within the 7 s wait below.
        server.setInitData(new JSONObject("{\"speed_report_interval\":3}"));
        MainHomeActivity home = connect();
        Intent traffic = new Intent("co.DataReceiver").setPackage(home.getPackageName());
        // The rx_speed text is turned into KB/s: "↓ 2.5 MB/s" gives 2.5 × 1024 = 2560.0, which is
        // checked as interval_speed.
        home.sendBroadcast(traffic.putExtra("tx_total", 1000L).putExtra("rx_total", 5000L).putExtra("rx_speed", "↓ 2.5 MB/s"));

        JSONObject interval = waitForSpeed(2, 7000);
        assertEquals("127.0.0.2", interval.getString("host"));
        assertEquals(2560.0, interval.getDouble("interval_speed"), 0.01);
        assertFalse(ConnectInfo.connectId.isEmpty());
        assertEquals(ConnectInfo.connectId, interval.getString("connect_id"));
        // between the interval reports the figures are saved, marked pending by the connect id
        waitFor("the saved record", () -> ConnectInfo.connectId.equals(saved(home).getString("connect_id", "")), 5000);

        // Gets past the home page's 1 s click debounce before the stop tap.
        idle(1100);
        home.findViewById(R.id.connect_relative).performClick();
        JSONObject stop = waitForSpeed(1, 10000);
        assertEquals(ConnectInfo.connectId, stop.getString("connect_id"));
        // The stop report carries the last broadcast total, here rx_total 5000, and at least one
        // second of connect time.
        assertEquals(5000, stop.getLong("rx_total"));
        assertTrue(stop.getLong("connect_time") >= 1);
        waitFor("the record cleared", () -> saved(home).getString("connect_id", "").isEmpty(), 5000);
    }

    @Test
    public void theSavedRecordIsSentAtTheNextLaunch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The figures are stored as strings and come back in the report unchanged, so "2560.0" and
        // "95" are compared as strings.
        saved(app).edit().putString("connect_id", "abc_1").putString("host", "127.0.0.2")
                .putString("max_speed", "2560.0").putString("connect_time", "95").commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(FirstActivity.class, launch);

        JSONObject report = waitForSpeed(3, 10000);
        assertEquals("abc_1", report.getString("connect_id"));
        assertEquals("2560.0", report.getString("max_speed"));
        assertEquals("95", report.getString("connect_time"));
        waitFor("the record cleared", () -> saved(app).getString("connect_id", "").isEmpty(), 5000);
    }

    @Test
    public void aSavedRecordIsPendingOnlyWithAConnectIdAndKeptUntilAnswered() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigManager.getInstance().loadConfig(page);
        // An empty connect_id with other fields set is not pending, so nothing reaches
        // /V1/report/speed.
        saved(page).edit().putString("connect_id", "").putString("host", "127.0.0.2").commit();
        SpeedReporter.getInstance().reportSavedSpeed(page);
        idle(1500);
        assertTrue(server.received("/V1/report/speed").isEmpty());

        saved(page).edit().putString("connect_id", "abc_2").commit();
        try (Scripted api = new Scripted("")) {
            SpeedReporter.getInstance().reportSavedSpeed(page);
            waitFor("three tries", () -> api.hits.size() == 3, 10000);
            idle(1500);
            assertEquals(3, api.hits.size());
            // After three empty answers the record keeps its connect id, so it stays pending.
            assertEquals("abc_2", saved(page).getString("connect_id", ""));
        }
    }

    @Test
    public void connectingReportsItsEventsAndTheRealConnectionPayload() throws Exception {
        connect();
        waitFor("two connection events", () -> server.received("/V1/report/event").size() == 2, 10000);
        List<JSONObject> events = server.received("/V1/report/event");
        // Sorting the stages makes the check independent of the order in which the two events
        // arrive.
        assertEquals(List.of(1, 2), events.stream().map(e -> e.optInt("stage")).sorted().collect(Collectors.toList()));
        for (JSONObject event : events) {
            assertEquals(201, event.getInt("type"));
            assertEquals("Test 1", event.getString("link"));
            // The message is the event's JSON, so a failure shows what was sent.
            assertTrue(event.toString(), event.toString().contains("127.0.0.2"));
        }
        waitFor("the payload", () -> !server.received("/V1/report/payload").isEmpty(), 10000);
        JSONObject payload = server.received("/V1/report/payload").get(0);
        assertEquals("connect_success", payload.getString("net_state"));
        assertEquals("127.0.0.2", payload.getString("host"));
    }

    @Test
    public void uploadsRetryAnEmptyAnswerUpToThreeTimes() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        try (Scripted api = new Scripted("", "", "{\"status\":1}")) {
            ConfigManager.getInstance().uploadLog("line 1", page);
            waitFor("the log", () -> api.hits.size() == 3, 5000);
            idle(500);
            assertEquals(3, api.hits.size());
            assertTrue(api.hits.get(2), api.hits.get(2).startsWith("/V1/report/log {"));
            // Offset 15 skips "/V1/report/log " to reach the JSON body.
            assertEquals("line 1", new JSONObject(api.hits.get(2).substring(15)).getString("log"));
        }
        try (Scripted api = new Scripted("")) {
            ConfigManager.getInstance().uploadJson("server_click", new JSONObject("{\"ip\":\"1\"}"), page);
            ConfigManager.getInstance().uploadPayload(page, "{\"net_state\":\"x\"}");
            ConfigManager.getInstance().uploadEvent("e", 1, "h", 1, 0, "l", page);
            // Three uploads with three tries each make nine hits; the 1.5 s idle then shows that
            // none goes on to a fourth try.
            waitFor("three tries each", () -> api.hits.size() == 9, 10000);
            idle(1500);
            assertEquals(9, api.hits.size());
            // The trailing space ties each prefix to the exact path, so "/V1/report/json " can't
            // match a longer path that starts the same way.
            for (String path : new String[] {"/V1/report/json ", "/V1/report/payload ", "/V1/report/event "}) {
                assertEquals(path, 3, api.hits.stream().filter(h -> h.startsWith(path)).count());
            }
        }
    }

    /** Launches to the home page with one test server and connects to it as the user does. */
    private MainHomeActivity connect() throws Exception {
        // The server data is set before the launch so that the home page loads this one server.
        server.setServerData(new JSONObject(SERVERS));
        MainHomeActivity home = launchToHome();
        home.findViewById(R.id.connect_relative).performClick();
        allowVpn(home);
        waitFor("connected", ProxyManager::isConnected, 5000);
        return home;
    }

    /**
     * Waits for the first report of the type, then looks it up again; type 0 would also match
     * reports without a type, since optInt gives 0 for a missing key.
     */
    private JSONObject waitForSpeed(int type, long ms) throws InterruptedException {
        waitFor("a speed report of type " + type, () -> speed(type) != null, ms);
        return speed(type);
    }

    private JSONObject speed(int type) {
        for (JSONObject report : server.received("/V1/report/speed")) {
            if (report.optInt("type") == type) return report;
        }
        return null;
    }

    /**
     * The preferences file that holds the pending speed record between sessions.
     */
    private static SharedPreferences saved(Context context) {
        return context.getSharedPreferences("use_data_key", Context.MODE_PRIVATE);
    }
}
