/*
 * Opens the download page. It logs the visit, reads the optional show_time extra as a countdown
 * count, and hands the activity to the shared NetworkChooserPage, which builds the page and then
 * runs the countdown. Closing the page is logged in onDestroy.
 */
package co.belravan.view;

import android.os.Bundle;
import android.view.KeyEvent;

import app.tracking.EventTracker;
import app.home.NetworkChooserPage;

public class DownloadActivity extends BaseActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventTracker.getInstance().logEvent(this, "enter_download_page");
        String showTime = this.getIntent().getStringExtra("show_time");
        // A missing or empty show_time leaves the count at 0. A non-numeric value makes parseInt
        // throw NumberFormatException out of onCreate.
        int showCount = 0;
        if (showTime != null && !"".equals(showTime)) {
            showCount = Integer.parseInt(showTime);
        }

        // The page must be created before showCountdown runs with the count.
        NetworkChooserPage.getInstance().onPageCreate(this);
        NetworkChooserPage.getInstance().showCountdown(showCount);
    }

    protected void onDestroy() {
        super.onDestroy();
        EventTracker.getInstance().logEvent(this, "download_page_close");
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Skipping super bypasses the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
