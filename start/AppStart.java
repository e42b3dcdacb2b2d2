// The start, not a test: runs the app under Robolectric (its host here) as Android would. It starts
// the API server replacement on this machine and points the app's API host at it by the api.host
// setting, creates App, launches FirstActivity, runs the main looper past the loading wait, prints
// what the home page shows and saves a PNG of each screen it reaches under target/screens/.
// Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import co.belravan.view.FirstActivity;
import co.belravan.view.MainHomeActivity;
import com.fastway.vpn.sable.free.vpn.proxy.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import testsupport.AppTestCase;

/**
 * NATIVE graphics makes root.draw in save paint real pixels into the Bitmap, so the saved PNGs
 * show the rendered screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        // AppTestCase has started the API server replacement and set api.host to it.
        server.setServerData(localServers());
        Application application = RuntimeEnvironment.getApplication();
        System.out.println("API server replacement at " + server.url() + ", app " + application.getClass().getName());

        // The package's launcher intent, so FirstActivity starts with the same intent a
        // home-screen launch would send.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity first = open(FirstActivity.class, launch);
        frames(first, 1200);
        save(first, "loading");
        System.out.println("Loading page: " + texts(first.getWindow().getDecorView()));

        Activity home = null;
        Activity shown = first;
        // A wall-clock cap of 30 seconds: the search ends when the home page is found or when the
        // time is up, and the check after the loop then fails.
        long end = System.currentTimeMillis() + 30000;
        while (home == null && System.currentTimeMillis() < end) {
            frames(shown, 500);
            Intent next;
            // Drains every intent started since the last pass, so a chain of pages opened in one
            // pass is still followed in order.
            while ((next = nextStarted()) != null) {
                Activity page = start(next);
                // A page that could not be opened is skipped, and the loop goes on with the next
                // intent.
                if (page == null) continue;
                save(page, page.getClass().getSimpleName());
                System.out.println(page.getClass().getSimpleName() + ": " + texts(page.getWindow().getDecorView()));
                // Setting home does not stop the inner loop, so intents queued after the home page
                // are still opened; the outer loop then ends.
                if (page instanceof MainHomeActivity) home = page;
                // The latest page opened is the one whose frames run on the next pass.
                shown = page;
            }
        }
        if (home == null) throw new AssertionError("the home page did not open");
        frames(home, 3000);
        // The click comes before the save, and the save uses the name the loop already gave the
        // home page, so MainHomeActivity.png is overwritten with the screen after the click.
        home.findViewById(R.id.ll_user).performClick();
        frames(home, 2000);
        save(home, "MainHomeActivity");
        System.out.println("Home page shows: " + texts(home.getWindow().getDecorView()));
    }

    /** The shipped server list with each server moved to an address on this machine. */
    private static JSONObject localServers() throws Exception {
        // A path relative to the working directory, so the run must start from the project root.
        String text = new String(Files.readAllBytes(Paths.get("src/main/assets/config/server_list")), StandardCharsets.UTF_8);
        JSONArray servers = new JSONObject(text).getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            text = text.replace("\"" + servers.getJSONObject(i).getString("ip") + "\"", "\"127.0.0." + (i + 1) + "\"");
        }
        return new JSONObject(text);
    }

    private static Activity start(Intent intent) {
        try {
            // An intent without a component makes getComponent return null; that exception, like a
            // class that cannot be found, is caught and gives null.
            return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (Exception e) {
            System.out.println("not opened: " + intent);
            return null;
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window that has not been laid out yet has no size, so nothing is saved for it.
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so Android ignores the quality argument of 100 here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/screens/" + name + ".png");
    }
}
