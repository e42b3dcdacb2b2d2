/*
 * Shows a progress card that cannot be cancelled: a spinner above a fixed "Testing servers..."
 * caption, built in code without a layout file. The white card with rounded corners is its own
 * background, and the window background is made transparent so only the card shows. Back presses
 * and outside taps are both ignored, so only a dismiss() call from the owning page closes it.
 */
package co.belravan.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The progress shown while the servers are pinged from the server list page. The page dismisses
 * it when the ping ends.
 */
public class LoadingDialog2 extends Dialog {

    public LoadingDialog2(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both calls are needed: setCancelable(false) blocks the back key, and
        // setCanceledOnTouchOutside(false) blocks taps outside the card.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        int padding = dp(activity, 20);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(padding, padding, padding, padding);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(activity, 10));
        root.setBackground(bg);

        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        root.addView(progressBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView text = new TextView(activity);
        text.setText("Testing servers...");
        text.setTextSize(16);
        text.setTextColor(0xff1b3a59);
        text.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = dp(activity, 12);
        root.addView(text, textParams);

        setContentView(root);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Converts density-independent pixels to pixels with the screen's density and truncates toward
     * zero; at density 2.0, dp(activity, 20) gives 40, and at 1.5, dp(activity, 10) gives 15.
     */
    private static int dp(Activity activity, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }
}
