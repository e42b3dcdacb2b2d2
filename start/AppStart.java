// The start, not a test: runs the app under Robolectric (its host here) as Android would. It starts
// the API server replacement on this machine and points the app's API host at it by the api.host
// setting, creates App, launches FirstActivity, runs the main looper past the loading wait, prints
// what the home page shows and saves a PNG of each screen it reaches under target/screens/.
// Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apiserver.ApiServer;
import co.belravan.view.FirstActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer().start();
        System.setProperty("api.host", server.url());
        server.setServerData(localServers());
        Application application = RuntimeEnvironment.getApplication();
        System.out.println("API server replacement at " + server.url() + ", app " + application.getClass().getName());

        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity first = Robolectric.buildActivity(FirstActivity.class, launch).setup().get();
        shown = first;
        idle(1200);
        save(first, "loading");
        System.out.println("Loading page: " + texts(first.getWindow().getDecorView()));

        Activity home = null;
        long end = System.currentTimeMillis() + 30000;
        while (home == null && System.currentTimeMillis() < end) {
            idle(500);
            Intent next;
            while ((next = shadowOf(application).getNextStartedActivity()) != null) {
                Activity page = start(next);
                if (page == null) continue;
                save(page, page.getClass().getSimpleName());
                System.out.println(page.getClass().getSimpleName() + ": " + texts(page.getWindow().getDecorView()));
                if (page.getClass().getSimpleName().equals("MainHomeActivity")) home = page;
                shown = page;
            }
        }
        if (home == null) throw new AssertionError("the home page did not open");
        shown = home;
        idle(3000);
        View user = home.findViewById(com.fastway.vpn.sable.free.vpn.proxy.R.id.ll_user);
        user.performClick();
        idle(2000);
        save(home, "MainHomeActivity");
        System.out.println("Home page shows: " + texts(home.getWindow().getDecorView()));
        server.stop();
    }

    /** The shipped server list with each server moved to an address on this machine. */
    private static JSONObject localServers() throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("src/main/assets/config/server_list")), StandardCharsets.UTF_8);
        JSONObject data = new JSONObject(text);
        JSONArray servers = data.getJSONArray("servers");
        List<String> hosts = new ArrayList<>();
        for (int i = 0; i < servers.length(); i++) {
            hosts.add(servers.getJSONObject(i).getString("ip"));
        }
        for (int i = 0; i < hosts.size(); i++) {
            text = text.replace("\"" + hosts.get(i) + "\"", "\"127.0.0." + (i + 1) + "\"");
        }
        return new JSONObject(text);
    }

    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (Exception e) {
            System.out.println("not opened: " + intent);
            return null;
        }
    }

    private static Activity shown;

    /** Runs the main looper and real time on, drawing the shown page each 100 ms as a screen would. */
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (shown != null) draw(shown);
            Thread.sleep(100);
        }
    }

    private static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        Bitmap bitmap = draw(activity);
        if (bitmap == null) return;
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/screens/" + name + ".png");
    }
}
