/*
 * Shared base for the app's Robolectric tests. Before each test, the current HomePage timer is
 * cancelled. Static fields of the app's classes are then set back to the values found the first
 * time through, singletons are cleared, and a fresh ApiServer is started whose URL goes in the
 * api.host property. The remaining helpers advance both the main looper's clock and real time in
 * 50 ms steps, draw frames, drain Robolectric's queue of started activities, and gather visible
 * texts.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apiserver.ApiServer;
import app.proxy.ProxyClient;
import app.home.HomePage;
import co.belravan.view.FirstActivity;
import co.belravan.view.MainHomeActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Base of the app's tests. Robolectric keeps one class loader for all tests, so the app's static
 * state (its singletons and static fields) is put back to how it started before each test. Each
 * test gets its own API server replacement, and the api.host setting points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Top-level package folders under target/classes, written as path parts; missing ones are
     * skipped.
     */
    private static final String[] PACKAGES = {"app", "account", "co", "theme", "billing", "com/google",
            "com/facebook", "com/unity3d", "com/bige0"};
    /**
     * Filled on the first test run. It is static, so it lasts across tests for as long as the
     * shared class loader does.
     */
    private static Map<Field, Object> initial;

    protected ApiServer server;

    @Before
    public void setUpApp() throws Exception {
        // Cancelled before the reset, because resetting would drop the reference and leave the old
        // timer running with no way to stop it.
        if (HomePage.timer != null) HomePage.timer.cancel();
        resetStatics();
        // One server per test; the app reads its address from the api.host property.
        server = new ApiServer().start();
        System.setProperty("api.host", server.url());
    }

    @After
    public void tearDownApp() {
        if (HomePage.timer != null) HomePage.timer.cancel();
        server.stop();
        System.clearProperty("api.host");
    }

    private void resetStatics() throws Exception {
        // The first call only records values; every later call restores them.
        boolean first = initial == null;
        if (first) initial = new HashMap<>();
        // A relative path, so tests must run with the module folder as the working directory.
        Path root = Paths.get("target/classes");
        List<Path> files = new ArrayList<>();
        for (String pkg : PACKAGES) {
            if (!Files.isDirectory(root.resolve(pkg))) continue;
            try (Stream<Path> walk = Files.walk(root.resolve(pkg))) {
                walk.filter(p -> p.toString().endsWith(".class")).forEach(files::add);
            }
        }
        for (Path file : files) {
            // Turns a file path into a class name: app/home/HomePage.class becomes
            // app.home.HomePage, and nested classes keep their "$".
            String name = root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
            // Skips R classes and anything under androidx.
            if (name.endsWith(".R") || name.contains(".R$") || name.startsWith("androidx")) continue;
            Class<?> type;
            try {
                // Passing true runs static initializers, so the first snapshot holds each field's
                // starting value.
                type = Class.forName(name, true, getClass().getClassLoader());
            } catch (Throwable e) {
                // Classes that fail to load or initialize are skipped, and their fields are never
                // reset.
                continue;
            }
            for (Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Final fields cannot be reset this way and synthetic ones belong to the compiler,
                // so only plain static fields are handled.
                if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || field.isSynthetic()) continue;
                field.setAccessible(true);
                // Fields named "instance" are cleared instead of restored, so no object from an
                // earlier test is found there. Classes under com.bige0 keep the restore path.
                boolean singleton = field.getName().equals("instance") && !name.startsWith("com.bige0");
                if (first) {
                    initial.put(field, field.get(null));
                } else if (singleton) {
                    field.set(null, null);
                } else if (initial.containsKey(field)) {
                    field.set(null, initial.get(field));
                }
            }
        }
    }

    /** Runs the main looper (and real time, for the app's own threads) until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition, long ms) throws InterruptedException {
        // The deadline uses wall-clock time. The condition is checked first, so one that already
        // holds returns without waiting.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idle(50);
        }
    }

    /** Runs the main looper and real time on for ms. */
    protected static void idle(long ms) throws InterruptedException {
        // Steps of 50 ms, so any ms that is not a multiple rounds up; for example, 120 runs three
        // steps, or 150 ms.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Draws the page as a screen would, which lets view animations such as the drawer's move on. */
    protected static void frames(Activity activity, long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            idle(50);
            View root = activity.getWindow().getDecorView();
            // Before layout the size is 0, and createBitmap throws for a zero size.
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /** The next activity the app started, or null. */
    protected static Intent nextStarted() {
        // Each call removes the intent it returns from the queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity of the given class and returns its intent. */
    protected static Intent waitForStarted(Class<? extends Activity> type, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Intent next;
            // Drains every queued start each round; starts of other types are dropped.
            while ((next = nextStarted()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return next;
            }
            idle(50);
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** Opens the page the intent names, as Android would. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs the activity to the resumed, visible state.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Launches the app as its launcher does and returns the home page it opens after loading. */
    protected MainHomeActivity launchToHome() throws InterruptedException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(FirstActivity.class, launch);
        // 15 s allows for the loading page's minimum wait before home starts.
        Intent home = waitForStarted(MainHomeActivity.class, 15000);
        MainHomeActivity page = open(MainHomeActivity.class, home);
        idle(200);
        return page;
    }

    /** Answers the VPN permission page as the user would: allow. */
    protected static void allowVpn(Activity home) throws InterruptedException {
        ShadowActivity.IntentForResult[] ask = {null};
        // The array carries the found request out of the lambda; the assignment inside the
        // condition stores each look.
        waitFor("the VPN permission page", () -> (ask[0] = vpnAsk(home)) != null, 5000);
        // Delivers RESULT_OK for the recorded request, as if the user had allowed it.
        shadowOf(home).receiveResult(ask[0].intent, Activity.RESULT_OK, null);
        idle(200);
    }

    /** The VPN permission request among the pages the home page started since the last look, or null. */
    protected static ShadowActivity.IntentForResult vpnAsk(Activity home) {
        ShadowActivity.IntentForResult next;
        // Requests with other codes are consumed and lost.
        while ((next = shadowOf(home).getNextStartedActivityForResult()) != null) {
            if (next.requestCode == ProxyClient.REQUEST_VPN) return next;
        }
        return null;
    }

    /** The texts a page shows, in view order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, so the list holds only what the screen shows.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
