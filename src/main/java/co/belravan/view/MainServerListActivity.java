/*
 * Opens the second server list page. It logs the visit, records a "server" step with
 * UiPathTracker, and lets ServerListPage2 build the page. On destroy it calls that page's onBack.
 */
package co.belravan.view;

import android.os.Bundle;

import app.ads.policy.UiPathTracker;
import app.tracking.EventTracker;
import app.home.ServerListPage2;

public class MainServerListActivity extends BaseActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventTracker.getInstance().logEvent(this, "enter_server_list_page");

        UiPathTracker.getInstance().recordUiStep(this, "server");
        ServerListPage2.getInstance().onPageShow(this);
    }

    protected void onDestroy() {
        super.onDestroy();
        ServerListPage2.getInstance().onBack();
    }
}
