/*
 * Checks the offer page that the first launch opens after home: its banner turns through three
 * slides every 3 s and wraps, with the title following the slide. Paying fails while the store
 * answers unpaid, and close finishes the page. The page is built with an ActivityController, which
 * is kept so the test can end its lifecycle.
 */
package co.belravan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.ads.AdManager;
import app.ads.policy.ConfigManager;
import app.ads.policy.ConnectTimer;
import app.purchase.PurchaseManager;

import com.fastway.vpn.sable.free.vpn.proxy.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestCase;

public class PushOfferActivityTest extends AppTestCase {

    @Test
    public void firstLaunchOpensTheOfferWhoseBannerTurnsEvery3sPayFailsUnpaidAndCloseFinishes() throws Exception {
        launchToHome();
        Intent offer = waitForStarted(PushOfferActivity.class, 3000);
        // Taken just after the start is seen, so the 2900 ms check below leaves 100 ms of slack
        // under 3 s.
        long opened = System.currentTimeMillis();
        ActivityController<PushOfferActivity> controller = Robolectric.buildActivity(PushOfferActivity.class, offer).setup();
        PushOfferActivity page = controller.get();
        ViewPager banner = page.findViewById(R.id.loopviewpager);
        TextView title = page.findViewById(R.id.text_1);
        assertEquals(0, banner.getCurrentItem());
        assertEquals("Fast and Stable", title.getText().toString());

        // Each step waits up to 8000 ms, well over the 3 s turn.
        waitFor("the banner to turn", () -> banner.getCurrentItem() == 1, 8000);
        assertTrue(System.currentTimeMillis() - opened >= 2900);
        assertEquals("Unlimited Data", title.getText().toString());
        waitFor("the banner to turn again", () -> banner.getCurrentItem() == 2, 8000);
        assertEquals("Protect Your Privacy", title.getText().toString());
        // After index 2 the banner goes back to 0 rather than on to 3.
        waitFor("the banner to wrap", () -> banner.getCurrentItem() == 0, 8000);
        assertEquals("Fast and Stable", title.getText().toString());

        // The store answers unpaid: the purchase fails and the user stays free.
        assertTrue(page.findViewById(R.id.pay_layout).performClick());
        waitFor("the payment to fail", () -> "Payment failed".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // The purchasing flag is cleared again after the failure.
        assertFalse(PurchaseManager.getInstance().purchasing);
        assertNotEquals(100, ConfigManager.getInstance().getConfigStatus());

        assertTrue(page.findViewById(R.id.close_push).performClick());
        assertTrue(page.isFinishing());
        // Runs the page through pause, stop and destroy, so its lifecycle ends within this test.
        controller.pause().stop().destroy();
    }
}
