/*
 * Checks app start: the package manager's launch intent should open the loading page, and home
 * should follow only after the minimum wait. It also checks that the app's default uncaught
 * exception handler restarts FirstActivity with a "reboot" extra and FLAG_ACTIVITY_CLEAR_TOP.
 */
package co.belravan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestCase;

public class LaunchTest extends AppTestCase {

    @Test
    public void launchShowsLoadingThenOpensHomeAfterTheWait() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        FirstActivity first = open(FirstActivity.class, launch);
        idle(600);
        List<String> shown = texts(first.getWindow().getDecorView());
        // Matched by prefix because the dots after "Loading" may change.
        assertTrue(shown.toString(), shown.get(0).startsWith("Loading."));
        // The home page opens only after the minimum wait, about 1 s + 4.5 s.
        idle(2000);
        // At about 2.6 s, past 600 + 2000 ms, home must not have started yet. This call drains the
        // started queue, so waitForStarted then sees only later starts.
        assertTrue(nextStartedIsNot(MainHomeActivity.class));
        waitForStarted(MainHomeActivity.class, 10000);
        assertTrue(first.isFinishing());
    }

    @Test
    public void uncaughtExceptionRelaunchesTheLaunchActivityWithReboot() throws Exception {
        // The handler is called directly on the test thread, so no thread actually dies.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        Intent restart = waitForStarted(FirstActivity.class, 2000);
        assertEquals("reboot", restart.getStringExtra("REBOOT"));
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    private static boolean nextStartedIsNot(Class<?> type) {
        Intent next;
        // Consumes every queued start, including ones that are not of the given type.
        while ((next = nextStarted()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return false;
        }
        return true;
    }
}
