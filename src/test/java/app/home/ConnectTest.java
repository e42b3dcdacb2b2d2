/*
 * Drives the home page through real connections to local sockets: a listening port stands for an
 * answering server and a closed port for a refusing one, so the ping order and the reported host
 * can be checked. Each test sets the test server's list, launches to home, taps the connect button
 * after the debounce, grants the VPN permission, and then watches ProxyManager.isConnected, the
 * button art, the connect animation, dialogs and the bodies the test server receives.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.ads.policy.ConfigManager;
import app.core.ConnectInfo;
import app.drawable.DrawableLoader;
import app.proxy.ProxyManager;
import co.belravan.view.MainHomeActivity;
import co.belravan.view.MainServerListActivity;
import co.belravan.view.ServerBusyActivity;
import com.fastway.vpn.sable.free.vpn.proxy.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppTestCase;

/** Connecting from the home page: smart connect, a chosen server, disconnect, abort, the tunnel's broadcasts. */
public class ConnectTest extends AppTestCase {

    /**
     * Listens for the whole test so that a connection to it succeeds; closePorts closes it.
     */
    private ServerSocket reachable;
    /**
     * The port is freed right after binding, so nothing answers on it.
     */
    private int refusedPort;

    @Before
    public void openPorts() throws Exception {
        reachable = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        try (ServerSocket closed = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            refusedPort = closed.getLocalPort();
        }
    }

    @After
    public void closePorts() throws Exception {
        reachable.close();
    }

    @Test
    public void smartConnectTakesTheFirstServerByPingOrderAndReportsTheRealConnection() throws Exception {
        // Listed first but refusing: the answering server must win the ping order.
        server.setServerData(data(entry("Alpha", "127.0.0.2", refusedPort, 0),
                entry("Bravo", "127.0.0.1", reachable.getLocalPort(), 0)));
        MainHomeActivity home = launchToHome();
        // The home page pings the listed servers at launch, so the tap waits until the ping ends
        // and the order is the measured one.
        waitFor("the ping of the listed servers", () -> !ConnectInfo.pinging, 10000);

        tap(home, R.id.connect_relative);
        allowVpn(home);
        waitFor("connected", ProxyManager::isConnected, 5000);
        idle(200);
        assertEquals("Bravo", ((TextView) home.findViewById(R.id.svn_coutry_info)).getText().toString());
        // Once connected, the button shows the connected art and the connect animation is hidden.
        assertTrue(shows(home, "connected.png"));
        assertFalse(shows(home, "connect.png"));
        assertEquals(View.GONE, home.findViewById(R.id.connect_anim).getVisibility());
        JSONObject payload = waitForBody("/V1/report/payload", "net_state", 8000);
        assertEquals("connect_success", payload.getString("net_state"));
        assertEquals("127.0.0.1", payload.getString("host"));

        // The tunnel drops on its own: no longer connected, and the session's figures are sent.
        home.sendBroadcast(tunnel().putExtra("vpn_state", 4));
        waitFor("the drop", () -> !ProxyManager.isConnected(), 3000);
        waitForBody("/V1/report/speed", "max_speed", 8000);
    }

    @Test
    public void connectsTheServerPickedOnTheServerList() throws Exception {
        server.setServerData(data(entry("Alpha", "127.0.0.2", refusedPort, 0),
                entry("Charlie", "127.0.0.3", refusedPort, 0)));
        MainHomeActivity home = launchToHome();
        // Row 1 of the free list is Charlie, the second server.
        pick(home, R.id.free_list, 1);
        assertEquals("Charlie", ((TextView) home.findViewById(R.id.svn_coutry_info)).getText().toString());

        tap(home, R.id.connect_relative);
        allowVpn(home);
        waitFor("connected", ProxyManager::isConnected, 5000);
        JSONObject payload = waitForBody("/V1/report/payload", "net_state", 8000);
        // The connection and the payload follow the pick, even though Charlie's port refuses
        // connections.
        assertEquals("127.0.0.3", payload.getString("host"));
    }

    @Test
    public void disconnectWhileConnectedAndAbortWhileConnecting() throws Exception {
        server.setServerData(data(entry("Alpha", "127.0.0.1", reachable.getLocalPort(), 0)));
        MainHomeActivity home = launchToHome();
        tap(home, R.id.connect_relative);
        allowVpn(home);
        waitFor("connected", ProxyManager::isConnected, 5000);

        tap(home, R.id.connect_relative);
        waitFor("disconnected", () -> !ProxyManager.isConnected(), 5000);
        idle(200);
        // After the disconnect the button shows the idle connect art again.
        assertTrue(shows(home, "connect.png"));

        // Tap again: connecting; a tap while connecting asks first, and OK stops it.
        tap(home, R.id.connect_relative);
        assertEquals(View.VISIBLE, home.findViewById(R.id.connect_anim).getVisibility());
        tap(home, R.id.connect_relative);
        // The second tap while connecting shows the stop dialog, with the "Stop connecting?"
        // message and an OK label.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Stop connecting?"));
        click(dialog, "OK");
        idle(200);
        assertEquals(View.GONE, home.findViewById(R.id.connect_anim).getVisibility());
        assertFalse(ProxyManager.isConnected());
        // Idle again: the next tap connects instead of asking.
        tap(home, R.id.connect_relative);
        // The same dialog object means no new dialog was shown.
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
        assertEquals(View.VISIBLE, home.findViewById(R.id.connect_anim).getVisibility());
    }

    @Test
    public void tunnelBroadcastsMarkConnectedAndFeedTheSpeedFigures() throws Exception {
        server.setServerData(data(entry("Alpha", "127.0.0.1", reachable.getLocalPort(), 0)));
        MainHomeActivity home = launchToHome();
        tap(home, R.id.connect_relative);
        // The tunnel reports itself up.
        home.sendBroadcast(tunnel().putExtra("vpn_state", 2));
        waitFor("connected", ProxyManager::isConnected, 5000);
        idle(200);
        assertTrue(shows(home, "connected.png"));
        // Two traffic broadcasts: the report keeps the latest totals, 4000 and 9000, and the
        // highest and lowest parsed speeds, 2 MB/s = 2048 KB/s and 512 KB/s.
        home.sendBroadcast(tunnel().putExtra("tx_total", 3000L).putExtra("rx_total", 7000L).putExtra("rx_speed", "512 KB/s"));
        home.sendBroadcast(tunnel().putExtra("tx_total", 4000L).putExtra("rx_total", 9000L).putExtra("rx_speed", "↓ 2 MB/s"));
        idle(200);
        // Disconnecting sends the figures.
        tap(home, R.id.connect_relative);
        JSONObject speed = waitForBody("/V1/report/speed", "max_speed", 8000);
        // Type 1 is the report sent when the user stops.
        assertEquals(1, speed.getInt("type"));
        assertEquals(4000L, speed.getLong("tx_total"));
        assertEquals(9000L, speed.getLong("rx_total"));
        assertEquals(2048.0, speed.getDouble("max_speed"), 0.01);
        assertEquals(512.0, speed.getDouble("min_speed"), 0.01);
    }

    @Test
    public void aVipOnlyServerOpensTheBusyPageForAFreeUser() throws Exception {
        server.setServerData(data(entry("Alpha", "127.0.0.2", refusedPort, 0),
                entry("Victor", "127.0.0.4", refusedPort, 1)));
        // A subscriber (status 100, as LoadingPage sets it) picks the VIP-only server, then the
        // subscription ends (the app itself has no step that lowers the status).
        MainHomeActivity home = launchToHome();
        ConfigManager.getInstance().setConfigStatus(100);
        pick(home, R.id.vip_list, 0);
        ConfigManager.getInstance().setConfigStatus(0);

        tap(home, R.id.connect_relative);
        // The busy page opens instead of a connection: the animation stays hidden and the VPN
        // permission is never asked.
        waitForStarted(ServerBusyActivity.class, 3000);
        idle(200);
        assertEquals(View.GONE, home.findViewById(R.id.connect_anim).getVisibility());
        assertNull("no VPN permission asked", vpnAsk(home));
    }

    @Test
    public void smartConnectWithNoServerLeftOffersTheChooser() throws Exception {
        // A free user has no server to try: only a VIP-only one is listed.
        server.setServerData(data(entry("Victor", "127.0.0.4", refusedPort, 1)));
        MainHomeActivity home = launchToHome();
        tap(home, R.id.connect_relative);
        idle(200);
        // With no server left, the tap shows the no-server chooser with its Choose label, and
        // confirming it opens the server list.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(texts(dialog.getWindow().getDecorView()).toString(), texts(dialog.getWindow().getDecorView()).contains("Choose"));
        assertEquals(View.GONE, home.findViewById(R.id.connect_anim).getVisibility());
        click(dialog, "Choose");
        waitForStarted(MainServerListActivity.class, 3000);
    }

    // --- helpers ---

    private static JSONObject entry(String name, String ip, int port, int vip) throws Exception {
        // A full server entry in the shape of the init answer; the key is unique per name, and
        // code 7 is shared by all entries.
        return new JSONObject().put("name", name).put("country_code", "US").put("country_name", "United States")
                .put("ip", ip).put("port", String.valueOf(port)).put("key", "k-" + name).put("code", 7)
                .put("vip", vip).put("proxy", 0);
    }

    /**
     * Wraps the entries in the servers-plus-empty-categories shape that setServerData takes.
     */
    private static JSONObject data(JSONObject... servers) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject s : servers) list.put(s);
        return new JSONObject().put("servers", list).put("categories", new JSONArray());
    }

    /**
     * The traffic and state broadcast, addressed to this app's package only.
     */
    private static Intent tunnel() {
        return new Intent("co.DataReceiver").setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Taps a home page view, after the page's 1 s click debounce. */
    private static void tap(Activity page, int id) throws InterruptedException {
        idle(1100);
        page.findViewById(id).performClick();
        // A short idle lets the work posted by the click run before the caller checks anything.
        idle(300);
    }

    /** Opens the server list from the home page, taps row i of the given list, and returns home. */
    private void pick(MainHomeActivity home, int listId, int row) throws Exception {
        tap(home, R.id.channel_chose);
        Intent intent = waitForStarted(MainServerListActivity.class, 3000);
        // Consumes the start recorded on the home page's shadow.
        shadowOf(home).getNextStartedActivityForResult();
        // The home page pauses under the list page and resumes when it closes, reading the pick.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        ActivityController<MainServerListActivity> list = Robolectric.buildActivity(MainServerListActivity.class, intent).setup();
        ListView view = list.get().findViewById(listId);
        // performItemClick with a real row view, with position and id both set to row, fires the
        // list's item listener the way a tap would.
        view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
        // Picking a row finishes the list page, which is torn down before home resumes.
        assertTrue(list.get().isFinishing());
        list.pause().stop().destroy();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        idle(300);
    }

    private JSONObject waitForBody(String path, String key, long ms) throws InterruptedException {
        // Polls until a body on the path has the key, then looks it up again.
        waitFor(path, () -> find(server.received(path), key) != null, ms);
        return find(server.received(path), key);
    }

    /**
     * Returns the first body that holds the key, or null; the key tells bodies on one path apart,
     * e.g. speed reports that have max_speed.
     */
    private static JSONObject find(List<JSONObject> bodies, String key) {
        for (JSONObject body : bodies) if (body.has(key)) return body;
        return null;
    }

    /**
     * Compares the pixels of the button's bitmap with the asset loaded the same way; both
     * drawables must be BitmapDrawables, or the cast throws.
     */
    private static boolean shows(Activity home, String art) {
        ImageView button = home.findViewById(R.id.open_click);
        BitmapDrawable expected = (BitmapDrawable) DrawableLoader.getInstance().loadDrawable(home, "assets/res/home_drawable/" + art);
        return ((BitmapDrawable) button.getDrawable()).getBitmap().sameAs(expected.getBitmap());
    }

    private static void click(Dialog dialog, String label) {
        clickText(dialog.getWindow().getDecorView(), label);
    }

    /**
     * Searches depth-first for a TextView whose text equals the label exactly. The first match is
     * clicked and its performClick result is returned; a false result lets the search go on
     * through the parent's remaining children.
     */
    private static boolean clickText(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view.performClick();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (clickText(group.getChildAt(i), label)) return true;
        }
        return false;
    }
}
