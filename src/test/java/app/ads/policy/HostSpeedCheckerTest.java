/*
 * Checks how a remembered fastest host is taken up at start: Application.onCreate reads a stored
 * checkSpeed URL from shared preferences and derives the init and speed-report endpoints from it,
 * or keeps the test server when the value is unusable.
 */
package app.ads.policy;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.account.AccountManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestCase;

public class HostSpeedCheckerTest extends AppTestCase {

    /*
     * The host check itself asks the shipped https://apiNN.example hosts, which can't be reached
     * here; what it leaves behind, the remembered winner, is taken up at the next start.
     */
    @Test
    public void theRememberedHostIsAdoptedAtTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences last = app.getSharedPreferences("last_fast_host_file", Context.MODE_PRIVATE);
        // Each value is malformed in one way (no scheme, no checkSpeed path, or plain http), and
        // each leaves the init endpoint on the test server. The loop variable also serves as the
        // assertion message.
        for (String ignored : new String[] {"127.0.0.9/V1/checkSpeed", "https://127.0.0.9", "http://127.0.0.9/V1/checkSpeed"}) {
            last.edit().putString("last_fast_host_key", ignored).commit();
            app.onCreate();
            assertEquals(ignored, server.url() + "/V1/init", AccountManager.getInstance().getInitEndpoint());
        }
        // A well-formed https value with a port: its scheme, host and port are kept, and
        // /V1/checkSpeed is replaced by /V1/init and by /V1/report/speed.
        last.edit().putString("last_fast_host_key", "https://127.0.0.9:8443/V1/checkSpeed").commit();
        app.onCreate();
        assertEquals("https://127.0.0.9:8443/V1/init", AccountManager.getInstance().getInitEndpoint());
        assertEquals("https://127.0.0.9:8443/V1/report/speed", AccountManager.getInstance().getSpeedReportUrl());
    }
}
