/*
 * Base activity for the app's pages. onCreate applies the theme, sets the status bar to dark icons
 * with a full-screen layout, and records the display size in pixels. The sizing helpers scale that
 * size either by a percent or against a 375 x 667 design grid. They return 0 until super.onCreate
 * has run, or if reading the metrics failed.
 */
package co.belravan.view;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import theme.ThemeManager;

public class BaseActivity extends FragmentActivity {
    /**
     * Filled in onCreate from the display metrics, and left at 0 if that step throws.
     */
    protected int screenWidth = 0;
    protected int screenHeight = 0;

    protected int defaultWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    protected int defaultHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    protected void applyLayoutParams(View view, ViewGroup.LayoutParams
            params) {
        view.setLayoutParams(params);
    }

    protected <T extends View> T findView(int id) {
        return this.findViewById(id);
    }

    //通过比例值,为元素设置高度值
    protected int heightPercent(int percent) {
        // Integer division truncates: 7 percent of 1920 is 134.4, which becomes 134.
        return this.screenHeight * percent / 100;
    }

    //根据屏幕的高度来设置
    protected int heightRatio(int ratio) {
        // 667 is the design height. Ratio 13 on a 1920 px screen gives 1920*13/667 = 37.
        return this.screenHeight * ratio / 667;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Errors are caught as well as exceptions, so a failure here leaves the screen size at 0
        // instead of ending the page.
        try {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            ThemeManager.getInstance().applyTheme(this);

            //来设置 状态栏的 黑色字体图标
            View decorView = getWindow().getDecorView();
            //两个 flag 按位 或 ，表示 设置 状态栏 字体 颜色 为黑色
            int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            //设置 options 给 状态栏
            decorView.setSystemUiVisibility(option);

            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    protected int widthPercent(int percent) {
        return this.screenWidth * percent / 100;
    }

    //根据屏幕的宽度来设置
    protected int widthRatio(int ratio) {
        // 375 is the design width. Ratio 100 on a 1080 px screen gives 288.
        return this.screenWidth * ratio / 375;
    }

    protected int getStatusBarHeight() {
        int result = 0;
        try {
            // Looks up the platform's own status_bar_height dimension by name. If the lookup finds
            // nothing, the id is 0 and the method returns 0.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return result;
    }

}
