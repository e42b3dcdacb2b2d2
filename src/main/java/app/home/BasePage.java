/*
 * Gives pages driven by an activity the activity's window helpers. attach stores the activity and
 * reads the screen's pixel size, and every sizing, view and navigation helper then works through
 * those fields. One of onPageCreate, onPageCreated or onPageShow must run before any helper,
 * because the helpers use activity without a null check and the sizes stay 0 until then. Many
 * helpers are aliases that forward to one implementation.
 */
package app.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.drawable.DrawableLoader;

/**
 * Base of the pages that an activity drives. The page takes its activity through onPageCreate
 * (also onPageCreated / onPageShow), reads the screen size like BaseActivity does, and offers the
 * same sizing helpers on the 375 x 667 design scale.
 */
public class BasePage {
    /**
     * activity and context always hold the same object; both are set in attach.
     */
    protected Activity activity;
    protected Activity context;

    protected int screenWidth = 0;
    protected int screenHeight = 0;

    /**
     * Layout defaults for subclasses. Of these, only listWidth is recomputed here, in attach.
     */
    protected int defaultWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    protected int defaultHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    protected int fullSize = ViewGroup.LayoutParams.MATCH_PARENT;
    protected int containerSize = ViewGroup.LayoutParams.WRAP_CONTENT;
    protected int labelSize = ViewGroup.LayoutParams.WRAP_CONTENT;
    protected int contentSize = ViewGroup.LayoutParams.WRAP_CONTENT;
    // A list's width: 325 of the 375 design width
    protected int listWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

    public void onPageCreate(Activity page) {
        attach(page);
    }

    public void onPageCreated(Activity page) {
        attach(page);
    }

    public void onPageShow(Activity page) {
        attach(page);
    }

    // Keeps the activity and reads the screen size, like BaseActivity.onCreate
    private void attach(Activity page) {
        this.activity = page;
        this.context = page;
        // A failed metrics read is only printed and leaves the earlier sizes (0 on the first
        // attach), so every scaled size then comes out as 0.
        try {
            WindowManager wm = (WindowManager) page.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        // On a 1080 px screen, listWidth = 1080 * 325 / 375 = 936 px.
        listWidth = widthPercent(325);
    }

    protected void setContentView(int layoutId) {
        activity.setContentView(layoutId);
    }

    protected void setLayout(int layoutId) {
        setContentView(layoutId);
    }

    protected void setContentLayout(int layoutId) {
        setContentView(layoutId);
    }

    protected <T extends View> T findView(int id) {
        // The generic return lets callers assign without a cast, but T is unchecked, so a wrong
        // type fails with ClassCastException at the assignment.
        return activity.findViewById(id);
    }

    // Width on the 375 wide design: screenWidth * n / 375
    protected int widthPercent(int n) {
        // Integer division truncates: a 720 px screen gives widthPercent(10) = 7200 / 375 = 19.
        return screenWidth * n / 375;
    }

    protected int widthRatio(int n) {
        return widthPercent(n);
    }

    protected int scaleWidth(int n) {
        return widthPercent(n);
    }

    // Height on the 667 tall design: screenHeight * n / 667
    protected int heightPercent(int n) {
        // On a 1334 px tall screen, heightPercent(100) = 133400 / 667 = 200.
        return screenHeight * n / 667;
    }

    protected int heightRatio(int n) {
        return heightPercent(n);
    }

    protected int scaleHeight(int n) {
        return heightPercent(n);
    }

    protected void applyParams(View view, ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
    }

    protected void applyLayoutParams(View view, ViewGroup.LayoutParams params) {
        applyParams(view, params);
    }

    protected int getStatusBarHeight() {
        // Stays 0 when the platform has no status_bar_height dimen or the lookup throws.
        int result = 0;
        try {
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            // getIdentifier returns 0 when the dimen doesn't exist, hence the check.
            if (resourceId > 0) {
                result = activity.getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return result;
    }

    protected int statusBarHeight() {
        return getStatusBarHeight();
    }

    // The coloured bar behind the status bar at the top of the home page
    protected int getTopBarHeight() {
        return getStatusBarHeight();
    }

    protected Drawable loadAssetDrawable(String path) {
        return DrawableLoader.getInstance().loadDrawable(activity, path);
    }

    protected void startPage(Intent intent) {
        activity.startActivity(intent);
    }

    protected void openActivity(Intent intent) {
        startPage(intent);
    }

    protected void startPageForResult(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }
}
