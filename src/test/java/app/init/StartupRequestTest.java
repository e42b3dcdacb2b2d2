/*
 * Tests for the startup init request. The first test starts the app from its launcher intent
 * against the shared API `server` and checks that the user is stored, `init_data` is applied and a
 * subscriber becomes VIP. The second test calls AskController directly against `Scripted`, a small
 * local HTTP server with a fixed sequence of answers. That test checks the retry limit, which
 * answers store a user, and which callback fires. `Recorder` captures the callbacks so the test
 * can poll them.
 */
package app.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import account.service.UserStore;
import apiserver.ApiServer;
import app.account.UserAccount;
import app.ads.policy.ConfigManager;
import app.callback.InitCallback;
import app.core.ConnectInfo;
import app.home.AskController;
import app.net.RequestBuilder;
import co.belravan.view.FirstActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import testsupport.AppTestCase;

public class StartupRequestTest extends AppTestCase {

    @Test
    public void launchStoresTheUserAppliesInitDataAndMarksASubscriberVip() throws Exception {
        // The uid is derived from this device's android id in the same way the server derives it,
        // so the server's subscription matches the launching user.
        String uid = ApiServer.uidFor(RequestBuilder.getAndroidId(RuntimeEnvironment.getApplication()));
        server.setSubscribed(uid, true);
        server.setInitData(new JSONObject("{\"connect_time\":777,\"full_ad_interval\":33}"));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(FirstActivity.class, launch);

        // Waits for up to 15 s for the whole launch chain to finish; status 100 marks VIP.
        waitFor("the VIP mark", () -> ConfigManager.getInstance().getConfigStatus() == 100, 15000);
        assertEquals(uid, UserStore.getInstance().getCurrentUid());
        assertEquals(uid, UserStore.getInstance().getAccount().getUid());
        assertEquals(uid, ConnectInfo.currentUser.getUid());
        assertTrue(ConnectInfo.currentUser.getSubscribed());
        assertEquals(777, ConfigManager.getInstance().config.getConnectTime());
        assertEquals(33, ConfigManager.getInstance().config.getFullAdInterval());
        // a field init_data leaves out keeps the bundled value
        assertEquals(3600, ConfigManager.getInstance().config.getRequiredTime());
    }

    @Test
    public void emptyAnswersAreRetriedThreeTimesAndOnlyLoginStatusOneOrFourStoresTheUser() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // The user store and the config are set up first, because init stores the user and applies
        // `init_data` into them.
        UserStore.getInstance().init(page);
        ConfigManager.getInstance().loadConfig(page);
        // An answer with status 1 and `login_status` 2: its `init_data` is still applied, but the
        // user is refused.
        String refused = "{\"status\":1,\"init_data\":{\"connect_time\":777},"
                + "\"uid_data\":{\"uid\":\"u2\",\"login_status\":2}}";

        // two empty answers, then login status 2: onError, no user stored, init_data applied
        try (Scripted api = new Scripted("", "", refused)) {
            Recorder got = init(page);
            waitFor("onError", () -> got.error != null, 15000);
            // Two 500s, then the answer: three requests in all, with the third one used.
            assertEquals(3, api.hits.size());
            // The reported code is the login status, 2.
            assertEquals("2", got.error);
            assertNull(got.user);
            assertEquals("", UserStore.getInstance().getCurrentUid());
            assertEquals(777, ConfigManager.getInstance().config.getConnectTime());
        }
        // an answer whose status is not 1 changes nothing and calls nobody
        try (Scripted api = new Scripted("{\"status\":0,\"init_data\":{\"connect_time\":5},"
                + "\"uid_data\":{\"uid\":\"u1\",\"login_status\":1}}")) {
            Recorder got = init(page);
            waitFor("the answer", () -> api.hits.size() == 1, 5000);
            // The extra second gives a callback time to arrive, so that `nothing()` really means
            // none came.
            idle(1000);
            assertTrue(got.nothing());
            // Still 777 from the first block: the status-0 answer's `connect_time` of 5 was not
            // applied.
            assertEquals(777, ConfigManager.getInstance().config.getConnectTime());
            assertEquals("", UserStore.getInstance().getCurrentUid());
        }
        // no answer at all: three tries, then the fail event and no callback
        try (Scripted api = new Scripted("", "", "", "{\"status\":1,\"uid_data\":{\"uid\":\"u1\",\"login_status\":1}}")) {
            ShadowLog.clear();
            Recorder got = init(page);
            waitFor("the fail event", () -> ShadowLog.getLogsForTag("EventTracker").stream()
                    .anyMatch(l -> l.msg.endsWith(" req_app_init_data_fail")), 20000);
            assertEquals(3, api.hits.size());
            assertTrue(got.nothing());
            // The successful answer is never fetched, so "u1" is never stored.
            assertFalse(UserStore.getInstance().getCurrentUid().equals("u1"));
        }
    }

    /**
     * Starts the init on AskController with a new recorder and returns it at once; results arrive
     * later.
     */
    private static Recorder init(Activity page) {
        Recorder recorder = new Recorder();
        AskController.getInstance().init(page, recorder);
        return recorder;
    }

    /**
     * The fields are volatile so that a callback's writes on any thread are visible to the polling
     * test.
     */
    private static class Recorder implements InitCallback {
        volatile UserAccount user;
        volatile String error;

        public void onResult(int status, UserAccount account) {
            user = account;
        }

        public void onError(int status, String message) {
            // Only the status is kept, as a string; the message is dropped.
            error = String.valueOf(status);
        }

        boolean nothing() {
            return user == null && error == null;
        }
    }

    /**
     * A tiny API server for the retry rules (the tests of reports and sessions use it too): it
     * answers the n-th request with the n-th answer (the last repeats), "" as a 500, and keeps
     * each request as "path body".
     */
    public static class Scripted implements AutoCloseable {
        /**
         * Kept as "path body" in arrival order; the list is synchronized because the server's
         * handler writes it.
         */
        public final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
        private final HttpServer http;

        public Scripted(final String... answers) throws Exception {
            // Binds the loopback address on an ephemeral port; backlog 0 leaves the system
            // default.
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", ex -> {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                int n;
                // The index is taken and the request recorded under one lock, so concurrent
                // requests get distinct indexes.
                synchronized (hits) {
                    n = hits.size();
                    hits.add(ex.getRequestURI().getPath() + " " + body);
                }
                // Past the end, the last answer repeats: with three answers, the fifth request (n
                // = 4) gets answers[2].
                byte[] out = answers[Math.min(n, answers.length - 1)].getBytes(StandardCharsets.UTF_8);
                // An empty answer becomes a 500 with no body (length -1); any other answer is a
                // 200 with its byte length.
                ex.sendResponseHeaders(out.length == 0 ? 500 : 200, out.length == 0 ? -1 : out.length);
                ex.getResponseBody().write(out);
                ex.close();
            });
            http.start();
            // Points the api.host system property at this server's address and port.
            System.setProperty("api.host", "http://127.0.0.1:" + http.getAddress().getPort());
        }

        public void close() {
            // Stops right away, with no delay for exchanges still in progress.
            http.stop(0);
        }
    }
}
