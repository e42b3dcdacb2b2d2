/*
 * Checks that AccountService.login retries a session request that gets an empty answer by sending
 * the same request again, and stops after three tries. Scripted records each request as its path,
 * a space and the JSON body.
 */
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
    public void anEmptyAnswerIsRetriedUpToThreeTimes() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        try (Scripted api = new Scripted("", "", "{\"status\":1}")) {
            AccountService.getInstance().login(page, "fa001", "TX-1", "123");
            waitFor("the third try", () -> api.hits.size() == 3, 10000);
            // The third try equals the first, so a retry resends the same body rather than
            // building a new one.
            assertEquals(api.hits.get(0), api.hits.get(2));
            assertTrue(api.hits.get(2).startsWith("/V1/session {"));
            // Offset 12 skips "/V1/session " (11 characters plus the space) to reach the JSON
            // body.
            assertEquals("TX-1", new JSONObject(api.hits.get(2).substring(12)).getString("transaction_id"));
        }
        try (Scripted api = new Scripted("")) {
            AccountService.getInstance().login(page, "fa001", "TX-2", "123");
            waitFor("three tries", () -> api.hits.size() == 3, 10000);
            // Waiting 2.5 s more with the count still at 3 shows that no fourth try follows three
            // empty answers.
            idle(2500);
            assertEquals(3, api.hits.size());
        }
    }
}
