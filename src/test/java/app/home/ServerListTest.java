/*
 * Tests for the server pages: the free/VIP list opened from the home page, the ping refresh, the
 * confirmation asked before pinging while connected, and the category page. `serveServers` builds
 * the server answer from the `host`, `entry` and `country` builders before the home page launches.
 * `openList` taps the home page's server row and opens the activity it starts. The tests then
 * check shared state that the picks leave behind: `HomePage.lastHost` and `selectedHost`,
 * ServerSelector, ConnectInfo, ServerRepository and ServerListPage. Row helpers build fresh
 * adapter views and click through the ListView, so each row's own listener runs.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.ads.policy.ServerRepository;
import app.ads.policy.ServerSelector;
import app.core.ConnectInfo;
import app.model.HostInfo;
import app.proxy.ProxyManager;
import co.belravan.view.MainBaseServerListActivity;
import co.belravan.view.MainHomeActivity;
import co.belravan.view.MainServerListActivity;
import co.belravan.view.MainStoreActivity;
import co.belravan.view.dialog.LoadingDialog2;
import co.belravan.view.dialog.PingConfirmDialog;

import com.fastway.vpn.sable.free.vpn.proxy.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import androidx.test.platform.app.InstrumentationRegistry;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppTestCase;

public class ServerListTest extends AppTestCase {

    /**
     * Builds one entry of the flat server list; the port is sent as a string and `vip` is 1 for a
     * VIP server, 0 for a free one.
     */
    private static JSONObject host(String name, String ip, int port, int vip) throws Exception {
        return new JSONObject().put("name", name).put("country_code", "US").put("country_name", name + " land")
                .put("ip", ip).put("port", String.valueOf(port)).put("key", "k").put("code", 1).put("vip", vip).put("proxy", 0);
    }

    /**
     * Builds a server entry inside a category country; `host` and `ip` get the same address.
     */
    private static JSONObject entry(String serverName, String ip, int vipType) throws Exception {
        return new JSONObject().put("server_name", serverName).put("host", ip).put("ip", ip)
                .put("name", serverName + " name").put("country_code", "US").put("vip_type", vipType);
    }

    private static JSONObject country(String name, JSONObject... servers) throws Exception {
        return new JSONObject().put("name", name).put("code", "US").put("servers", new JSONArray(servers));
    }

    /** Free Alpha (127.0.0.2) and Beta (127.0.0.1), VIP Gamma (127.0.0.4); two categories. */
    private void serveServers(int port) throws Exception {
        // All three hosts share one port, so the ping test can make exactly one of them answer by
        // listening on that port at its address.
        JSONArray servers = new JSONArray().put(host("Alpha", "127.0.0.2", port, 0))
                .put(host("Beta", "127.0.0.1", port, 0)).put(host("Gamma", "127.0.0.4", port, 1));
        // The category entries C-1 and D-1 use addresses that do not appear in the flat list.
        JSONArray categories = new JSONArray()
                .put(new JSONObject().put("name", "Streaming").put("countries", new JSONArray()
                        .put(country("Aland", entry("A-1", "127.0.0.2", 0)))
                        .put(country("Bland", entry("B-1", "127.0.0.4", 1), entry("B-2", "127.0.0.1", 0)))
                        .put(country("Cland", entry("C-1", "127.0.0.3", 0)))))
                .put(new JSONObject().put("name", "Game").put("countries", new JSONArray()
                        .put(country("Dland", entry("D-1", "127.0.0.5", 0)))));
        server.setServerData(new JSONObject().put("servers", servers).put("categories", categories));
    }

    /** Taps the home page's server row and opens the list page it starts. */
    private MainServerListActivity openList(MainHomeActivity home) throws Exception {
        idle(1100); // the home page's click debounce
        home.findViewById(R.id.channel_chose).performClick();
        // The intent the home page started is used to open the real list activity.
        return open(MainServerListActivity.class, waitForStarted(MainServerListActivity.class, 3000));
    }

    private static String name(ListView list, int i) {
        // Adapter items are HostInfo objects; this reads the server name, not the country line.
        return ((HostInfo) list.getAdapter().getItem(i)).getName();
    }

    /** The drawable of a row's picked mark (its last view). */
    private static Object markOf(ListView list, int i) {
        // Passing a null convertView builds a new row each time, so the mark reflects the
        // adapter's current pick.
        android.view.ViewGroup row = (android.view.ViewGroup) list.getAdapter().getView(i, null, list);
        return ((android.widget.ImageView) row.getChildAt(row.getChildCount() - 1)).getDrawable();
    }

    private static void tapRow(ListView list, int i) {
        // Clicking through the ListView with position as both position and id runs the list's item
        // listener, as a real tap would.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void listShowsFreeAndVipTabsAndPicksServers() throws Exception {
        serveServers(9);
        MainHomeActivity home = launchToHome();
        MainServerListActivity page = openList(home);
        ListView free = page.findViewById(R.id.free_list);
        ListView vip = page.findViewById(R.id.vip_list);
        assertEquals(View.VISIBLE, free.getVisibility());
        // The free tab is the one shown first.
        assertEquals(View.GONE, vip.getVisibility());
        assertEquals(2, free.getAdapter().getCount());
        // A row shows the country name first, then the server name.
        assertEquals(List.of("Alpha land", "Alpha"), texts(free.getAdapter().getView(0, null, free)));
        assertEquals("Beta", name(free, 1));
        assertEquals(1, vip.getAdapter().getCount());
        assertEquals("Gamma", name(vip, 0));

        // VIP tab; a VIP server is reported, then a free user is sent to the store.
        page.findViewById(R.id.rl_right).performClick();
        assertEquals(View.VISIBLE, vip.getVisibility());
        assertEquals(View.GONE, free.getVisibility());
        tapRow(vip, 0);
        Intent store = waitForStarted(MainStoreActivity.class, 3000);
        // "server_list" tells the store that the server list sent the user.
        assertEquals("server_list", store.getStringExtra("page_from"));
        assertFalse(page.isFinishing());
        waitFor("the VIP click report", () -> server.received("/V1/report/json").size() == 1, 5000);
        assertEquals("127.0.0.4", server.received("/V1/report/json").get(0).optString("ip"));
        // A VIP pick by a free user leaves the home page's host empty.
        assertEquals("", HomePage.lastHost);

        // Free tab; picking Beta reports it, makes it the home page's host and closes the page.
        page.findViewById(R.id.rl_left).performClick();
        assertEquals(View.VISIBLE, free.getVisibility());
        tapRow(free, 1);
        assertTrue(page.isFinishing());
        assertEquals("127.0.0.1", HomePage.lastHost);
        assertEquals("Beta", ServerSelector.getInstance().currentServer.getName());
        assertTrue(ServerSelector.getInstance().currentServer.hasSelectedFlag());
        // The picked row's mark drawable differs from the unpicked row's.
        assertNotSame(markOf(free, 0), markOf(free, 1));
        waitFor("the free click report", () -> server.received("/V1/report/json").size() == 2, 5000);
        JSONObject report = server.received("/V1/report/json").get(1);
        assertEquals("127.0.0.1", report.optString("ip"));
        assertEquals("Beta land", report.optString("country_name"));

        // Smart connect clears the picked server.
        MainServerListActivity again = openList(home);
        // The smart connect row drops the explicit pick and returns to the home page.
        again.findViewById(R.id.fast_servers).performClick();
        assertTrue(again.isFinishing());
        assertEquals("", HomePage.lastHost);
        assertTrue(ConnectInfo.smartConnectSelected);
        assertTrue(ServerSelector.getInstance().useSmart);
        assertFalse(ServerSelector.getInstance().hasSelected);
        // Beta, at index 1, loses the picked flag it got earlier in this test.
        assertFalse(ServerSelector.getInstance().getFreeServers().get(1).hasSelectedFlag());
    }

    @Test
    public void pingRefreshShowsLoadingThenReloadsListsInPingOrder() throws Exception {
        try (ServerSocket open = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // Beta (127.0.0.1) answers on this port, Alpha (127.0.0.2) does not.
            serveServers(open.getLocalPort());
            MainHomeActivity home = launchToHome();
            MainServerListActivity page = openList(home);
            // The adapter is a static field; comparing identities shows whether the list was
            // rebuilt.
            Object before = ServerListPage2.freeAdapter;
            page.findViewById(R.id.start_ping).performClick();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading instanceof LoadingDialog2);
            assertTrue(loading.isShowing());
            // At 7 s the loading dialog is still up and the old adapter is still in place, so the
            // reload happens between 7 and 11 s.
            idle(7000);
            assertTrue("still pinging at 7 s", loading.isShowing());
            assertSame(before, ServerListPage2.freeAdapter);
            waitFor("the lists to reload", () -> !loading.isShowing(), 4000);
            assertNotSame(before, ServerListPage2.freeAdapter);
            assertFalse(ConnectInfo.pinging);
            // The measured server now leads the auto-connect order.
            assertEquals("Beta", ServerRepository.getInstance().getServerAt(page, 0).getName());
        }
    }

    @Test
    public void pingWhileConnectedAsksFirst() throws Exception {
        serveServers(9);
        MainHomeActivity home = launchToHome();
        // The tunnel must be up first, because the ping asks for confirmation only while
        // connected.
        home.findViewById(R.id.connect_relative).performClick();
        allowVpn(home);
        waitFor("connected", ProxyManager::isConnected, 5000);

        MainServerListActivity page = openList(home);
        page.findViewById(R.id.start_ping).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof PingConfirmDialog);
        List<String> shown = texts(confirm.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Cancel") && shown.contains("OK"));
        // Cancel keeps the tunnel and does not ping.
        click(confirm, "Cancel");
        assertFalse(confirm.isShowing());
        assertTrue(ProxyManager.isConnected());
        // Cancel opens no further dialog, so the latest dialog is still the confirmation.
        assertSame(confirm, ShadowDialog.getLatestDialog());

        page.findViewById(R.id.start_ping).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second instanceof PingConfirmDialog);
        // OK disconnects the tunnel and starts the ping, which shows the loading dialog.
        click(second, "OK");
        assertFalse(ProxyManager.isConnected());
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void click(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        // `findViewsWithText` matches case-insensitive substrings, so the loop below keeps only a
        // view whose text matches exactly.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (text.contentEquals(((TextView) v).getText())) {
                v.performClick();
                return;
            }
        }
        // Fails the test when no view in the dialog has exactly this text.
        throw new AssertionError("no " + text + " button");
    }

    @Test
    public void categoryPageExpandsCountryAndPicksServer() throws Exception {
        // The bundled list: picking a server makes no connection.
        MainHomeActivity home = launchToHome();
        // `select_position` chooses a category by index from the bundled list; 0 is "Download".
        Intent download = new Intent(home, MainBaseServerListActivity.class).putExtra("select_position", 0);
        MainBaseServerListActivity page = open(MainBaseServerListActivity.class, download);
        assertTrue(texts(page.getWindow().getDecorView()).containsAll(List.of("Download", "United States", "Germany")));
        ListView us = page.findViewById(10000000);
        assertEquals(List.of("US-1"), texts(us.getAdapter().getView(0, null, us)));
        ListView de = page.findViewById(10000001);
        // Countries start collapsed. Expanding one collapses the one that was open, so only one
        // list is visible at a time.
        assertEquals(View.GONE, us.getVisibility());
        page.findViewById(10001).performClick();
        assertEquals(View.VISIBLE, de.getVisibility());
        page.findViewById(10000).performClick();
        assertEquals(View.VISIBLE, us.getVisibility());
        assertEquals(View.GONE, de.getVisibility());

        // A VIP server sends a free user to the store; the page stays.
        tapRow(us, 1);
        assertEquals("server_list", waitForStarted(MainStoreActivity.class, 3000).getStringExtra("page_from"));
        assertFalse(page.isFinishing());
        // The VIP tap leaves no server selected.
        assertNull(ServerListPage.getInstance().selectedServer);

        tapRow(us, 0);
        assertTrue(page.isFinishing());
        assertEquals("us1.example", HomePage.lastHost);
        assertEquals("US-1", ServerListPage.getInstance().selectedServer.serverName);
        // Picking from a category sets the home page's host to the entry's host and marks the
        // selection with "FromCat".
        assertEquals("FromCat", HomePage.selectedHost);

        // Back home, connecting to the picked server reports it.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        idle(1100); // the home page's click debounce
        home.findViewById(R.id.connect_relative).performClick();
        waitFor("the server report", () -> !server.received("/V1/report/payload").isEmpty(), 5000);
        JSONObject report = server.received("/V1/report/payload").get(0);
        // The report carries the whole path: parent category, country, server name and host.
        assertEquals("Download/United States/US-1/us1.example", report.getString("parent_cat") + "/"
                + report.getString("cat") + "/" + report.getString("server_name") + "/" + report.getString("host"));

        // Opened again, the first tap on that country opens its list.
        MainBaseServerListActivity next = open(MainBaseServerListActivity.class, download);
        next.findViewById(10000).performClick();
        assertEquals(View.VISIBLE, next.findViewById(10000000).getVisibility());

        // No category at the index: the page closes.
        assertTrue(open(MainBaseServerListActivity.class,
                new Intent(home, MainBaseServerListActivity.class).putExtra("select_position", 9)).isFinishing());
    }
}
