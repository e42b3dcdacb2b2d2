/*
 * Checks the order in which ServerRepository offers servers for automatic connection: list order
 * before any ping, answering servers ahead of refusing ones after startPingTest, VIP-only servers
 * only under a VIP status, and null past the last one. The server list is planted in the
 * preferences entry where the init answer is kept.
 */
package app.ads.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import app.core.ConnectInfo;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import testsupport.AppTestCase;

public class ServerRepositoryTest extends AppTestCase {

    @Test
    public void autoConnectOrderPutsAnsweringServersFirstOffersVipOnesToVipsOnlyAndEnds() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        try (ServerSocket open = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            int refused;
            // Binding a socket and closing it at once leaves a port that nothing listens on, so
            // connections to it are refused.
            try (ServerSocket closed = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
                refused = closed.getLocalPort();
            }
            // The init answer as AppInitManager stores it; an entry without an address is no server.
            JSONArray servers = new JSONArray()
                    .put(entry("Alpha", "127.0.0.2", refused, 0))
                    .put(entry("Victor", "127.0.0.4", refused, 1))
                    .put(entry("Broken", "", refused, 0))
                    .put(entry("Bravo", "127.0.0.1", open.getLocalPort(), 0));
            JSONObject answer = new JSONObject().put("status", 1)
                    .put("server_data", new JSONObject().put("servers", servers).put("categories", new JSONArray()));
            page.getSharedPreferences("net_control_data_file", 0).edit().putString("net_ctrdata_key", answer.toString()).commit();
            ServerRepository repo = ServerRepository.getInstance();

            // Not measured yet: list order.
            assertEquals("Alpha", repo.getServerAt(page, 0).getName());
            // Before the ping Bravo is second: Victor is VIP-only and Broken has no address, so
            // both are skipped for a free user.
            assertEquals("Bravo", repo.getServerAt(page, 1).getName());

            repo.startPingTest(page, true);
            // The ping is over once ConnectInfo.pinging reads false.
            waitFor("the ping", () -> !ConnectInfo.pinging, 10000);
            // Free user: the answering server first, then the refusing one, then nothing.
            assertEquals("Bravo", repo.getServerAt(page, 0).getName());
            assertEquals("Alpha", repo.getServerAt(page, 1).getName());
            assertNull(repo.getServerAt(page, 2));
            // VIP user: the VIP-only server is offered too.
            ConfigManager.getInstance().setConfigStatus(100);
            // Status 100 is the subscriber status; the order changes with no new ping or reload,
            // so the status is read on each call.
            assertEquals("Bravo", repo.getServerAt(page, 0).getName());
            assertEquals("Alpha", repo.getServerAt(page, 1).getName());
            assertEquals("Victor", repo.getServerAt(page, 2).getName());
            assertNull(repo.getServerAt(page, 3));
        }
    }

    /**
     * Builds a minimal server entry; the port is stored as a string, as in the init answer.
     */
    private static JSONObject entry(String name, String ip, int port, int vip) throws Exception {
        return new JSONObject().put("name", name).put("country_code", "US").put("ip", ip)
                .put("port", String.valueOf(port)).put("key", "k").put("vip", vip);
    }
}
