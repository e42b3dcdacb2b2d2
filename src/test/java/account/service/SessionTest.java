package account.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.core.ConnectInfo;
import app.init.StartupRequestTest.Scripted;
import billing.StoreBilling;
import co.belravan.view.MainHomeActivity;
import co.belravan.view.MainStoreActivity;
import com.fastway.vpn.sable.free.vpn.proxy.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import testsupport.AppTestCase;

public class SessionTest extends AppTestCase {

    @Test
    public void aPurchaseSendsTheSessionRequestForTheUser() throws Exception {
        MainHomeActivity home = launchToHome();
        waitFor("the user", () -> ConnectInfo.currentUser != null, 10000);
        StoreBilling.setPaidForTest(true);
        home.findViewById(R.id.vip_layout).performClick();
        MainStoreActivity store = open(MainStoreActivity.class, waitForStarted(MainStoreActivity.class, 5000));
        store.findViewById(R.id.month_layout).performClick();
        store.findViewById(R.id.pay_layout).performClick();

        waitFor("the session request", () -> !server.received("/V1/session").isEmpty(), 10000);
        JSONObject session = server.received("/V1/session").get(0);
        assertEquals("fa002", session.getString("product_id"));
        assertTrue(session.getString("transaction_id").startsWith("TX-"));
        assertEquals(ConnectInfo.currentUser.getUid(), session.getString("uid"));
        assertEquals(home.getPackageName(), session.getString("package"));
        idle(2000);
        assertEquals(1, server.received("/V1/session").size());
    }

    @Test
    public void anEmptyAnswerIsRetriedUpToThreeTimes() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        try (Scripted api = new Scripted("", "", "{\"status\":1}")) {
            AccountService.getInstance().login(page, "fa001", "TX-1", "123");
            waitFor("the third try", () -> api.hits.size() == 3, 10000);
            assertEquals(api.hits.get(0), api.hits.get(2));
            assertTrue(api.hits.get(2).startsWith("/V1/session {"));
            assertEquals("TX-1", new JSONObject(api.hits.get(2).substring(12)).getString("transaction_id"));
        }
        try (Scripted api = new Scripted("")) {
            AccountService.getInstance().login(page, "fa001", "TX-2", "123");
            waitFor("three tries", () -> api.hits.size() == 3, 10000);
            idle(2500);
            assertEquals(3, api.hits.size());
        }
    }
}
