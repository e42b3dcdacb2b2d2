/*
 * Builds a titleless confirm card in code: a centred message above a row of two text buttons, with
 * the labels set by the type switch. The card takes a fixed share of the screen width and sits on
 * a transparent window, so its rounded corners show. The listener is optional; when it is null,
 * both buttons only close the dialog.
 */
package co.belravan.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.listener.DialogListener;

/**
 * A confirm dialog with a message and two buttons. The type picks the message:
 * 1 the VPN must disconnect before pinging, 5 smart connect found no server (confirm opens the
 * server list, cancel keeps smart connect), 7 stop connecting, 8 no network.
 * Each button dismisses the dialog, then calls the listener.
 */
public class PingConfirmDialog extends Dialog {
    private static final int TYPE_PING = 1;
    private static final int TYPE_NO_SERVER = 5;
    private static final int TYPE_STOP_CONNECTING = 7;
    private static final int TYPE_NO_NETWORK = 8;

    /**
     * Final and possibly null; both click handlers check it before calling it.
     */
    private final DialogListener listener;

    public PingConfirmDialog(Activity activity, int type, DialogListener listener) {
        super(activity);
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        String message;
        // Defaults kept by every type except TYPE_NO_SERVER, which overrides both labels.
        String confirmText = "OK";
        String cancelText = "Cancel";
        switch (type) {
            case TYPE_PING:
                message = "Pinging needs the VPN to disconnect. Continue?";
                break;
            case TYPE_NO_SERVER:
                message = "Smart Connect found no available server. Choose a server from the list, or keep Smart Connect?";
                confirmText = "Choose";
                cancelText = "Smart Connect";
                break;
            case TYPE_STOP_CONNECTING:
                message = "Stop connecting?";
                break;
            case TYPE_NO_NETWORK:
                message = "No network connection, please check your network";
                break;
            // Any type other than 1, 5, 7 or 8, such as 2, gets an empty message with the default
            // OK and Cancel labels; no error is raised.
            default:
                message = "";
                break;
        }

        // Read once and used only for the content width at the end: multiplying before dividing
        // keeps the int math from collapsing, e.g. 1080 px gives 1080 * 300 / 375 = 864 px,
        // whereas 300 / 375 alone would be 0.
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int padding = dp(activity, 20);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding is 12 dp, not 20, which tightens the space under the button row.
        root.setPadding(padding, padding, padding, dp(activity, 12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(activity, 10));
        root.setBackground(bg);

        TextView messageView = new TextView(activity);
        messageView.setText(message);
        messageView.setTextSize(16);
        messageView.setTextColor(0xff1b3a59);
        messageView.setGravity(Gravity.CENTER);
        root.addView(messageView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonsParams.topMargin = dp(activity, 16);
        root.addView(buttons, buttonsParams);

        TextView cancelButton = makeButton(activity, cancelText, 0xff808f9d);
        TextView confirmButton = makeButton(activity, confirmText, 0xffffa200);
        // Width 0 with weight 1 on both splits the row evenly: each button gets half the row's
        // width and a fixed 44 dp height. Cancel is added first, so it sits on the left.
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, dp(activity, 44), 1));
        buttons.addView(confirmButton, new LinearLayout.LayoutParams(0, dp(activity, 44), 1));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (PingConfirmDialog.this.listener != null) {
                    PingConfirmDialog.this.listener.onCancel();
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (PingConfirmDialog.this.listener != null) {
                    PingConfirmDialog.this.listener.onConfirm();
                }
            }
        });

        // 300 of the 375 design width
        setContentView(root, new ViewGroup.LayoutParams(screenWidth * 300 / 375,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // A transparent window background lets only the card's rounded white shape show.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Makes a plain clickable TextView serve as a button, with the same 16 sp centred text as the
     * message; only the colour differs between cancel and confirm.
     */
    private static TextView makeButton(Activity activity, String text, int color) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setTextSize(16);
        button.setTextColor(color);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        return button;
    }

    /**
     * Same truncating dp-to-pixel conversion as in LoadingDialog2, so 10 dp at density 2.625 gives
     * 26 px.
     */
    private static int dp(Activity activity, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }
}
