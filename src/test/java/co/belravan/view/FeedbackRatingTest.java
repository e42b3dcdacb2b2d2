/*
 * Checks the feedback and rating pages against the test server. Feedback is opened the way the app
 * opens it: FeedbackManager starts FeedBackActivity from a bare caller activity, and the recorded
 * intent is then run with open. The rating page, GradeUI, is opened directly. Both pages finish on
 * submit, and the server's recorded JSON bodies show what was posted to /V1/feedback and
 * /V1/rating.
 */
package co.belravan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import app.ads.policy.FeedbackManager;

import com.fastway.vpn.sable.free.vpn.proxy.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import per.wsj.library.AndRatingBar;
import testsupport.AppTestCase;

public class FeedbackRatingTest extends AppTestCase {

    /** The feedback page as the app opens it (FeedbackManager.openFeedback, the drawer's contact row). */
    private FeedBackActivity openFeedback() throws InterruptedException {
        // A bare activity set up only so that openFeedback has a context to start the page from.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        FeedbackManager.getInstance().openFeedback(caller);
        // Robolectric only records the start, so the captured intent is run here to get a live
        // page.
        return open(FeedBackActivity.class, waitForStarted(FeedBackActivity.class, 2000));
    }

    @Test
    public void feedbackSendsEmailAndSuggestionAndAnEmptySuggestionSendsNothing() throws Exception {
        FeedBackActivity empty = openFeedback();
        ((EditText) empty.findViewById(R.id.user_email)).setText("only@mail.test");
        empty.findViewById(R.id.submit).performClick();
        // A page with an email but no suggestion still closes on submit.
        assertTrue(empty.isFinishing());

        FeedBackActivity page = openFeedback();
        ((EditText) page.findViewById(R.id.user_email)).setText("me@mail.test");
        ((EditText) page.findViewById(R.id.suggestions)).setText("More servers please");
        page.findViewById(R.id.submit).performClick();
        assertTrue(page.isFinishing());

        waitFor("feedback", () -> server.received("/V1/feedback").size() > 0, 10000);
        // After the first post arrives, 300 ms more gives a late post from the empty page time to
        // show, which makes the count of 1 meaningful.
        idle(300);
        List<JSONObject> got = server.received("/V1/feedback");
        assertEquals("only the page with a suggestion sends", 1, got.size());
        assertEquals("me@mail.test", got.get(0).getString("email"));
        assertEquals("More servers please", got.get(0).getString("content"));
    }

    @Test
    public void ratingNeedsStarsBlocksBackAndSendsStarsPurposeAndSuggestion() throws Exception {
        GradeUI page = open(GradeUI.class, new Intent(RuntimeEnvironment.getApplication(), GradeUI.class));
        frames(page, 100);
        ((EditText) page.findViewById(R.id.connection_purpose)).setText("Streaming");
        ((EditText) page.findViewById(R.id.suggestions)).setText("Faster please");

        page.findViewById(R.id.submit).performClick();
        assertEquals("Please mark first", ShadowToast.getTextOfLatestToast());
        // Without stars, submit only shows the toast and the page stays open.
        assertFalse(page.isFinishing());

        // Both down and up are sent, as a real back press produces.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(100);
        assertFalse("back is blocked", page.isFinishing());

        // A tap on the fourth of the five stars.
        AndRatingBar stars = page.findViewById(R.id.ratingBar);
        // Aims at 76% of the bar's inner width. With five equal stars each covers 20%, so 76% lies
        // inside the fourth (60% to 80%). For example, with a 500 px inner width, x is 380 px from
        // the inner edge, within 300 to 400.
        float x = stars.getPaddingLeft() + (stars.getWidth() - stars.getPaddingLeft() - stars.getPaddingRight()) * 0.76f;
        float y = stars.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        stars.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Same point for down and up, 50 ms apart, so the bar sees a tap rather than a drag.
        stars.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(4f, stars.getRating(), 0f);

        page.findViewById(R.id.submit).performClick();
        assertTrue(page.isFinishing());
        // Waits for exactly one post; a second would keep the condition false until it times out.
        waitFor("rating", () -> server.received("/V1/rating").size() == 1, 10000);
        JSONObject sent = server.received("/V1/rating").get(0);
        // The score arrives as a number, read with getDouble.
        assertEquals(4.0, sent.getDouble("score"), 0.0);
        assertEquals("Streaming", sent.getString("connect_purpose"));
        assertEquals("Faster please", sent.getString("suggest"));
    }
}
