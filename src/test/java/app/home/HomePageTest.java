/*
 * Robolectric tests that drive the home page against the local API `server` from AppTestCase. They
 * check the free-time display and countdown, connecting, full-screen and rewarded ads, free-time
 * credit when no video is ready, and the drawer's navigation rows. Each test sets the server's
 * answers (init data, server list, subscription) before `launchToHome`, because the launch reads
 * them. The helpers all act on the shared `home` field. `tap` first waits for HomePage's click
 * debounce to clear. `startedOf` and `waitForView` consume the queue of started intents, so a
 * later lookup only sees intents that were not yet taken.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import apiserver.ApiServer;
import app.ads.AdManager;
import app.ads.AdMobManager;
import app.ads.policy.ConfigManager;
import app.ads.policy.ConnectTimer;
import app.net.RequestBuilder;
import app.proxy.ProxyManager;
import co.belravan.view.FeedBackActivity;
import co.belravan.view.MainHomeActivity;
import co.belravan.view.MainStoreActivity;
import co.belravan.view.VideoConfirmActivity;

import com.fastway.vpn.sable.free.vpn.proxy.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import testsupport.AppTestCase;

public class HomePageTest extends AppTestCase {

    /**
     * Each test sets this from `launchToHome`; `text`, `tap`, `openDrawer` and `waitForDrawer`
     * read it, so they cannot run before that.
     */
    private MainHomeActivity home;

    @Test
    public void homeShowsSmartConnectFreeTimeVipButtonAndTheUsersIdInTheDrawer() throws Exception {
        home = launchToHome();
        assertEquals("Smart Connect", text(R.id.svn_coutry_info));
        // A new user starts with the configured 1800 s.
        assertEquals("00h:30m:00s", text(R.id.user_free_time));
        // With no subscription both free-time rows are shown; the subscriber test expects
        // INVISIBLE for the same views.
        assertEquals(View.VISIBLE, home.findViewById(R.id.remaining_time_ll).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.get_free_time_rl).getVisibility());
        tap(R.id.vip_layout);
        // The "page_from" extra tells the store which page opened it; drawer rows send "left"
        // instead.
        assertEquals("home", waitForStarted(MainStoreActivity.class, 3000).getStringExtra("page_from"));

        openDrawer();
        // The expected uid comes from the android_id the app put in its first /V1/init request,
        // mapped through the same `ApiServer.uidFor` the server uses.
        String uid = ApiServer.uidFor(server.received("/V1/init").get(0).optString("android_id"));
        assertEquals("ID:" + uid, text(R.id.user_id));
    }

    @Test
    public void subscribedUsersTimeRowsAreHiddenAndTheirTunnelOutlastsTheFreeTime() throws Exception {
        // Marks the uid of this device's android id as subscribed before launch, so the init
        // answer makes the user VIP.
        server.setSubscribed(ApiServer.uidFor(RequestBuilder.getAndroidId(RuntimeEnvironment.getApplication())), true);
        server.setServerData(localServers());
        // With zero free time, only the subscription can let this user connect.
        server.setInitData(new JSONObject().put("connect_time", 0));
        home = launchToHome();
        // 100 is the config status the other tests also wait for as the VIP mark.
        assertEquals(100, ConfigManager.getInstance().getConfigStatus());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.remaining_time_ll).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.get_free_time_rl).getVisibility());

        // No free time stored: the subscriber connects, and the page's refresh on resume keeps it.
        tap(R.id.connect_relative);
        allowVpn(home);
        waitFor("the tunnel", ProxyManager::isConnected, 5000);
        // A pause and resume cycle runs the page's refresh, which must not drop a subscriber's
        // tunnel even though the stored free time is 0.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        idle(500);
        assertTrue(ProxyManager.isConnected());
    }

    @Test
    public void fullAdsShowOnlyAtTheListedPositions() throws Exception {
        // Only position 12 is listed, so a full ad at position 1 must be skipped.
        server.setInitData(new JSONObject().put("full_ad_positions", "12"));
        home = launchToHome();
        // The interstitial must be loaded first, so that a missing event at position 1 comes from
        // the position rule and not from an ad that is not ready.
        waitFor("an interstitial", () -> AdMobManager.getInstance().isAdReady(1), 5000);
        // Clearing the log leaves only the events of the two `showAd` calls below.
        ShadowLog.clear();
        AdManager.getInstance().showAd(home, 1);
        AdManager.getInstance().showAd(home, 12);
        List<String> shown = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventTracker")) {
            if (item.msg.startsWith("event: show_full_ad_")) shown.add(item.msg);
        }
        assertEquals(List.of("event: show_full_ad_12"), shown);
    }

    @Test
    public void connectedFreeTimeDropsEachSecondAndAtZeroTheTunnelDropsThenConnectOpensTheStore() throws Exception {
        server.setServerData(localServers());
        // Four seconds of free time keeps the countdown short enough to watch it whole.
        server.setInitData(new JSONObject().put("connect_time", 4));
        home = launchToHome();
        assertEquals("00h:00m:04s", text(R.id.user_free_time));

        tap(R.id.connect_relative);
        // The user allows the VPN permission the app asks for.
        allowVpn(home);
        waitFor("the tunnel", ProxyManager::isConnected, 5000);
        // The countdown is timed from the moment the tunnel is seen as up.
        long connected = System.currentTimeMillis();

        // The list starts with the value shown before connecting, so the poll below appends only
        // changes.
        List<String> shown = new ArrayList<>(Arrays.asList("00h:00m:04s"));
        // Each poll records the display only when it differs from the last recorded value, which
        // collapses repeats into one entry per tick, until the tunnel drops.
        waitFor("the free time to run out", () -> {
            String now = text(R.id.user_free_time);
            if (!now.equals(shown.get(shown.size() - 1))) shown.add(now);
            return !ProxyManager.isConnected();
        }, 15000);
        // The first tick comes at once, then one a second: three more seconds to zero.
        assertTrue("ran out after " + (System.currentTimeMillis() - connected) + " ms",
                System.currentTimeMillis() - connected >= 2500);
        // The zero value uses a different format ("00:00:00", with no h/m/s) from the other
        // values.
        assertEquals(Arrays.asList("00h:00m:04s", "00h:00m:03s", "00h:00m:02s", "00h:00m:01s", "00:00:00"), shown);
        // Extra idle time lets any last tick run, so the stored time is checked after the timer
        // settles.
        idle(1500);
        assertEquals(0, ConnectTimer.getInstance().getConnectTime());

        // With zero time, connect opens the store instead of a tunnel.
        tap(R.id.connect_relative);
        assertEquals("home", waitForStarted(MainStoreActivity.class, 3000).getStringExtra("page_from"));
        assertFalse(ProxyManager.isConnected());
    }

    @Test
    public void aReadyRewardedVideoAddsTheWatchTime() throws Exception {
        home = launchToHome();
        waitFor("a rewarded video", () -> AdManager.getInstance().isAdReady(home), 5000);
        tap(R.id.get_free_time_rl);
        // The video's reward raises the time from the starting 1800 s to 3600 s, shown as one
        // hour.
        waitFor("the watch time", () -> ConnectTimer.getInstance().getConnectTime() == 3600, 5000);
        assertEquals("01h:00m:00s", text(R.id.user_free_time));
    }

    @Test
    public void withNoVideoBothPagesCreditFreeTimeOnlyUnderTheLimit() throws Exception {
        // Both ad SDK classes are set to fail their loads, so no video is ever ready.
        com.google.android.gms.ads.MobileAds.failLoads = true;
        com.unity3d.ads.UnityAds.failLoads = true;
        // 2500 s is the limit: credit is given only while the stored time is below it.
        server.setInitData(new JSONObject().put("required_time", 2500));
        home = launchToHome();
        assertFalse(AdManager.getInstance().isAdReady(home));

        // Home page, under the limit (1800 < 2500): after 3 s the no-video page and 600 s credited.
        tap(R.id.get_free_time_rl);
        // At 2 s the no-video page must not be started yet; `startedOf` also consumes the queued
        // intents, so the next wait only sees later starts.
        idle(2000);
        assertNull(startedOf(VideoConfirmActivity.class));
        assertEquals(4, waitForStarted(VideoConfirmActivity.class, 5000).getIntExtra("page_type", 0));
        // 1800 + 600 = 2400 s, shown as 40 minutes.
        assertEquals("00h:40m:00s", text(R.id.user_free_time));

        // The free-time page's own button, under the limit (2400 < 2500): the same.
        VideoConfirmActivity page = freeTimePage();
        assertEquals(4, waitForStarted(VideoConfirmActivity.class, 6000).getIntExtra("page_type", 0));
        // The type 2 page closes itself after it hands off to the type 4 page.
        assertTrue(page.isFinishing());
        assertEquals(3000, ConnectTimer.getInstance().getConnectTime());

        // Over the limit (3000 >= 2500): both open the "not loaded" page and credit nothing.
        tap(R.id.get_free_time_rl);
        // 3000 >= 2500, so the page shown is type 3 and no time is added.
        assertEquals(3, waitForStarted(VideoConfirmActivity.class, 6000).getIntExtra("page_type", 0));
        page = freeTimePage();
        assertEquals(3, waitForStarted(VideoConfirmActivity.class, 6000).getIntExtra("page_type", 0));
        assertTrue(page.isFinishing());
        assertEquals(3000, ConnectTimer.getInstance().getConnectTime());
    }

    @Test
    public void drawerRowsOpenStoreFeedbackTheStoreAppAndUpgrade() throws Exception {
        home = launchToHome();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // The rate and upgrade rows are expected to open the app's own store listing, built from
        // its package name.
        String market = "market://details?id=" + home.getPackageName();

        openDrawer();
        tap(R.id.layout_go_premium);
        assertEquals("left", waitForStarted(MainStoreActivity.class, 3000).getStringExtra("page_from"));
        // Waiting for the drawer to close means the next `openDrawer` starts from a closed drawer.
        waitForDrawer("closed", () -> !drawer.isDrawerVisible(Gravity.LEFT));

        openDrawer();
        tap(R.id.layout_contact_us);
        waitForStarted(FeedBackActivity.class, 3000);

        for (int row : new int[] {R.id.layout_rate_us, R.id.layout_upgrade_app}) {
            openDrawer();
            tap(row);
            // The first started intent with ACTION_VIEW is taken as the row's result; other
            // intents are consumed along the way.
            Intent store = waitForView(3000);
            assertEquals(market, String.valueOf(store.getData()));
            assertEquals("com.android.vending", store.getPackage());
        }
    }

    // The page the free-time flow shows (type 2), with its "Add 30 mins" button tapped while no
    // video is ready.
    private VideoConfirmActivity freeTimePage() throws Exception {
        // Type 2 is the free-time page; it is opened directly rather than through the home page.
        Intent intent = new Intent(home, VideoConfirmActivity.class).putExtra("page_type", 2);
        VideoConfirmActivity page = open(VideoConfirmActivity.class, intent);
        // The button is found by its visible string. The click goes to the view's parent, and
        // `performClick` returns true only if a listener ran, so the assert also proves that the
        // parent holds the listener.
        View button = withText(page.getWindow().getDecorView(), page.getString(R.string.add_30mins));
        assertTrue(((View) button.getParent()).performClick());
        return page;
    }

    private static JSONObject localServers() throws Exception {
        JSONObject local = new JSONObject().put("name", "Local 1").put("country_code", "US")
                .put("country_name", "United States").put("ip", "127.0.0.2").put("port", "8388")
                .put("key", "local-key").put("code", 901).put("vip", 0).put("proxy", 0);
        return new JSONObject().put("servers", new JSONArray().put(local));
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    // Taps a home page view once the page's 1 s click debounce has let go.
    private void tap(int id) throws Exception {
        // `clickLocked` is private on HomePage, so it is read by reflection from the singleton.
        Field locked = HomePage.class.getDeclaredField("clickLocked");
        locked.setAccessible(true);
        // A click made while the lock is set would be dropped, so this polls for up to 5 s until
        // the lock clears.
        waitFor("the click debounce", () -> {
            try {
                return !locked.getBoolean(HomePage.getInstance());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 5000);
        // `performClick` returns true only when a click listener ran.
        assertTrue(home.findViewById(id).performClick());
    }

    private void openDrawer() throws Exception {
        // Tapping the user row is what opens the left drawer.
        tap(R.id.ll_user);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        waitForDrawer("open", () -> drawer.isDrawerOpen(Gravity.LEFT));
    }

    /**
     * Runs 50 ms frames until `done` holds and fails after 5 s; the `state` text only names the
     * drawer state in the failure message.
     */
    private void waitForDrawer(String state, java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the drawer is not " + state);
            frames(home, 50);
        }
    }

    /**
     * Drains the started-intent queue until an intent names the given class, discarding every
     * other intent; returns null when the queue runs dry, for example when nothing has started
     * yet.
     */
    private static Intent startedOf(Class<?> type) {
        Intent next;
        while ((next = nextStarted()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return next;
        }
        return null;
    }

    /**
     * Each round drains all queued intents looking for ACTION_VIEW, then idles 50 ms; after `ms`
     * it throws.
     */
    private static Intent waitForView(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Intent next;
            while ((next = nextStarted()) != null) {
                if (Intent.ACTION_VIEW.equals(next.getAction())) return next;
            }
            idle(50);
        }
        throw new AssertionError("no page was viewed");
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals `text`, or null
     * when none does.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
