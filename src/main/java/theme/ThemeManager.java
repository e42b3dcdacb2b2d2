/*
 * Makes an activity's window draw a fully transparent status bar over its content, through one
 * lazily created shared instance whose applyTheme is called per activity.
 */
package theme;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

/**
 * Lets an activity's content lay under a transparent status bar (BaseActivity then asks for the
 * light status bar icons).
 */
public class ThemeManager {
    private static ThemeManager instance;

    private ThemeManager() {
    }

    public static ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    public void applyTheme(Activity activity) {
        Window window = activity.getWindow();
        // The translucent flag must be cleared and the system-bar-backgrounds flag set, otherwise
        // the colour given on the next line is not drawn.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }
}
