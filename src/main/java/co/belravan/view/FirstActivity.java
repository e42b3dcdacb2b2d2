/*
 * Startup activity. It drops a second launcher start when the app's task already exists, and locks
 * the screen to portrait. It then drives the shared LoadingPage through create, show layout, dot
 * animation and load, in that order. If any step throws, it opens MainHomeActivity instead. Each
 * resume refreshes purchases.
 */
package co.belravan.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import app.purchase.PurchaseManager;
import app.tracking.EventTracker;
import app.home.LoadingPage;

public class FirstActivity extends BaseActivity {
    private LoadingPage startupController = null;


    protected void onResume() {
        super.onResume();
        PurchaseManager.getInstance().refreshPurchases();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // When this task already holds other activities and the launcher started it again with
            // ACTION_MAIN, finishing here returns the user to the existing task instead of showing
            // a second loading screen.
            if (!(FirstActivity.this.isTaskRoot())) {
                Intent intent = getIntent();
                String intentAction = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                    if (intentAction.equals(Intent.ACTION_MAIN)) {
                        FirstActivity.this.finish();
                        return;
                    }
                }
            }
            FirstActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            this.startupController = LoadingPage.getInstance();
            this.startupController.onPageCreate(this);
            this.startupController.showLoadingLayout();
            this.startupController.startDotAnimation();
            this.startupController.load();

        } catch (Exception e) {
            e.printStackTrace();
            // Both exceptions and errors fall back to the home page, so a failed startup still
            // reaches it.
            startActivity(new Intent(this, MainHomeActivity.class));
            finish();
        } catch (Error e) {
            e.printStackTrace();
            startActivity(new Intent(this, MainHomeActivity.class));
            finish();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        try {
            EventTracker.getInstance().logEvent(this, "close_loading_page");
            // Requests a garbage collection after the loading page closes, and the VM may ignore
            // the request.
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
