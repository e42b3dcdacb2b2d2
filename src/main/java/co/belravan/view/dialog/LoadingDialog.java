/*
 * Builds an indeterminate spinner dialog entirely in code: the caller's theme id goes straight to
 * Dialog, the title bar is removed, and one ProgressBar is centred, at its natural size, in a
 * FrameLayout that fills the content.
 */
package co.belravan.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A spinner shown while the page waits (e.g. for a rewarded video to be ready). The theme
 * (R.style.progressDialog) gives the window its look.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Must run before setContentView, because requesting a window feature after the content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(context);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        root.addView(progressBar, params);
        setContentView(root);
    }
}
