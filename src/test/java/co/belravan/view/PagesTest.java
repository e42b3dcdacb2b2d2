/*
 * Opens single pages directly or through the app's own entry points and checks their texts,
 * buttons and the intents they start. Helpers find views by exact text or by layout position, and
 * AppTestCase's started-activity queue confirms what a tap opened. The video confirm test needs
 * launchToHome first, because its pages are started by the HomePage singleton.
 */
package co.belravan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.home.HomePage;
import billing.StoreBilling;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestCase;

public class PagesTest extends AppTestCase {

    /** The view showing exactly this text. */
    private static TextView withText(View view, String text) {
        // contentEquals compares the CharSequence, so styled text still matches. The search is
        // depth-first and returns the first match, or null.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View root(Activity page) {
        return page.getWindow().getDecorView();
    }

    /** The page's close icon: the last child of the card's container (the content's first child's first child). */
    private static View closeIcon(Activity page) {
        ViewGroup content = page.findViewById(android.R.id.content);
        // Tied to the layout's nesting; any change there yields a wrong view or a
        // ClassCastException.
        ViewGroup container = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        return container.getChildAt(container.getChildCount() - 1);
    }

    @Test
    public void serverBusyUpgradeOpensStoreAndCloseCloses() throws Exception {
        Intent busy = new Intent(RuntimeEnvironment.getApplication(), ServerBusyActivity.class);
        ServerBusyActivity page = open(ServerBusyActivity.class, busy);
        assertTrue(texts(root(page)).contains("Upgrade to Premium"));
        ((View) withText(root(page), "Upgrade to Premium").getParent()).performClick();
        assertEquals("home", waitForStarted(MainStoreActivity.class, 2000).getStringExtra("page_from"));
        assertTrue(page.isFinishing());

        // The same intent is reused for a second, fresh page.
        ServerBusyActivity other = open(ServerBusyActivity.class, busy);
        closeIcon(other).performClick();
        assertTrue(other.isFinishing());
        // Closing starts nothing, so the started queue stays empty.
        assertNull(nextStarted());
    }

    private VideoConfirmActivity openVideoConfirm(int type) throws Exception {
        HomePage.getInstance().openVideoConfirm(type);
        return open(VideoConfirmActivity.class, waitForStarted(VideoConfirmActivity.class, 2000));
    }

    @Test
    public void videoConfirmShowsEachTypeAndItsButtons() throws Exception {
        launchToHome();
        VideoConfirmActivity one = openVideoConfirm(1);
        // texts skips hidden views, so each list shows only what this type displays.
        assertEquals(List.of("Congratulations!", "You got 30 minutes of free time", "Add 30 mins", "Get VIP"), texts(root(one)));
        ((View) withText(root(one), "Add 30 mins").getParent()).performClick();
        assertTrue(one.isFinishing());

        VideoConfirmActivity three = openVideoConfirm(3);
        assertEquals(List.of("Video not loaded", "Please wait a moment and try again", "OK", "Try VIP for free"), texts(root(three)));
        ((View) withText(root(three), "OK").getParent()).performClick();
        assertTrue(three.isFinishing());

        // Type 4 shows the credited minutes: the config's reward_time of 600 s.
        VideoConfirmActivity four = openVideoConfirm(4);
        // 600 s divided by 60 gives the 10 minutes shown.
        assertEquals(List.of("Video not loaded", "You get 10 minutes of free time", "OK", "Try VIP for free"), texts(root(four)));
        closeIcon(four).performClick();
        assertTrue(four.isFinishing());

        // Type 9 is not one of the shown kinds; the page finishes as soon as it opens.
        assertTrue(openVideoConfirm(9).isFinishing());

        // Type 2's VIP button buys the year plan.
        VideoConfirmActivity two = openVideoConfirm(2);
        assertEquals(List.of("Watch a Video", "Watch a short video to get 30 minutes of free time", "Add 30 mins", "Get VIP"), texts(root(two)));
        StoreBilling.setPaidForTest(true);
        ((View) withText(root(two), "Get VIP").getParent()).performClick();
        // The purchase is seen through the session post it sends; the check is on the product id
        // it names.
        waitFor("the purchase", () -> !server.received("/V1/session").isEmpty(), 5000);
        assertEquals("fa003", server.received("/V1/session").get(0).getString("product_id"));
        // The page stays open while the purchase runs.
        assertFalse(two.isFinishing());
    }

    @Test
    public void downloadCountsDownAndOkTurnsToWaiting() throws Exception {
        // show_time is passed as a string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class).putExtra("show_time", "3");
        DownloadActivity page = open(DownloadActivity.class, intent);
        List<String> shown = texts(root(page));
        // subList(1, 3) skips index 0, the countdown number.
        assertEquals(List.of("Please wait a moment, we are choosing the best network for you!", "OK"), shown.subList(1, 3));
        // Robolectric's first draw of the spinning ring may already run the clock on a little.
        int first = Integer.parseInt(shown.get(0));
        assertTrue("starts at " + first, first >= 1 && first <= 3);
        TextView count = withText(root(page), shown.get(0));
        // Once it reaches 0, a further 1.5 s shows the count holds at 0.
        waitFor("the countdown to reach 0", () -> "0".equals(count.getText().toString()), 5000);
        idle(1500);
        assertEquals("0", count.getText().toString());

        TextView ok = withText(root(page), "OK");
        ok.performClick();
        assertEquals("Waiting", ok.getText().toString());
        // The tapped button changes its label and stops taking clicks.
        assertFalse(ok.isClickable());
    }
}
