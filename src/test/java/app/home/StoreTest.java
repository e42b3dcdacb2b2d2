/*
 * A single test that walks through the store, opened from the home page's VIP button. Picking a
 * plan changes the price line. An unpaid purchase shows a failure and leaves the user unchanged. A
 * paid purchase makes the user VIP, sends the session to the server and closes the store.
 * `StoreBilling.setPaidForTest` switches the billing answer between the two attempts.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import account.service.UserStore;
import app.ads.policy.ConfigManager;
import app.purchase.PurchaseManager;
import billing.StoreBilling;
import co.belravan.view.MainHomeActivity;
import co.belravan.view.MainStoreActivity;

import com.fastway.vpn.sable.free.vpn.proxy.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestCase;

public class StoreTest extends AppTestCase {

    @Test
    public void storePicksPlanFailsUnpaidAndMakesVipWhenPaid() throws Exception {
        MainHomeActivity home = launchToHome();
        home.findViewById(R.id.vip_layout).performClick();
        MainStoreActivity store = open(MainStoreActivity.class, waitForStarted(MainStoreActivity.class, 3000));
        TextView price = store.findViewById(R.id.price_trial);
        // The year plan is the one picked when the store opens.
        assertEquals("7-day free trial then $49.99/year", price.getText().toString());
        store.findViewById(R.id.week_layout).performClick();
        assertEquals("3-day free trial then $3.99/week", price.getText().toString());
        store.findViewById(R.id.month_layout).performClick();
        assertEquals("3-day free trial then $8.99/month", price.getText().toString());

        // The store stand-in answers unpaid: the home page's listener shows the failure.
        store.findViewById(R.id.pay_layout).performClick();
        waitFor("the failure toast", () -> "Payment failed".equals(ShadowToast.getTextOfLatestToast()), 3000);
        // After a failure the purchasing flag is cleared, so a second tap can start a new
        // purchase.
        assertFalse(PurchaseManager.getInstance().purchasing);
        assertFalse(store.isFinishing());
        assertNotEquals(100, ConfigManager.getInstance().getConfigStatus());
        // A failed payment sends no session request.
        assertTrue(server.received("/V1/session").isEmpty());

        // Paid: VIP, the month plan's purchase goes to the server, the store closes and the home
        // page's time rows hide. The store answers on its own thread; the main looper waits for it.
        StoreBilling.setPaidForTest(true);
        store.findViewById(R.id.pay_layout).performClick();
        // Polls for up to 3 s with plain sleeps, with no looper waits, until the VIP status
        // appears.
        for (long end = System.currentTimeMillis() + 3000; ConfigManager.getInstance().getConfigStatus() != 100
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        waitFor("the store to close", store::isFinishing, 3000);
        assertEquals(100, ConfigManager.getInstance().getConfigStatus());
        assertNotEquals(View.VISIBLE, home.findViewById(R.id.remaining_time_ll).getVisibility());
        assertNotEquals(View.VISIBLE, home.findViewById(R.id.get_free_time_rl).getVisibility());
        assertEquals("Payment successful", ShadowToast.getTextOfLatestToast());
        waitFor("the session request", () -> !server.received("/V1/session").isEmpty(), 5000);
        JSONObject session = server.received("/V1/session").get(0);
        // The product id matches the month plan, the last plan picked before paying.
        assertEquals("fa002", session.getString("product_id"));
        assertTrue(session.getString("transaction_id").length() > 0);
        // The session is sent with the uid currently stored.
        assertEquals(UserStore.getInstance().getCurrentUid(), session.getString("uid"));
    }
}
