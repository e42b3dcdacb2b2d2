/*
 * Checks network availability before an action. When there is none, it shows a confirmation dialog
 * with empty callbacks and returns false so the caller can stop; otherwise it returns true.
 */
package app.ads.policy;

import android.app.Activity;

import co.belravan.view.dialog.PingConfirmDialog;
import app.listener.DialogListener;

public class NetworkGuard {
    private static NetworkGuard instance;

    private NetworkGuard() {}

    public static NetworkGuard getInstance() {
        if (instance == null) {
            instance = new NetworkGuard();
        }
        return instance;
    }

    public boolean checkAndPrompt(Activity activity) {
        if (!DeviceInfo.isNetworkAvailable(activity)) {
            // The dialog is shown without waiting, so false is returned before the user responds.
            new PingConfirmDialog(activity, 8, new DialogListener() {
                @Override
                public void onConfirm() {}

                @Override
                public void onCancel() {}
            }).show();
            return false;
        }
        return true;
    }
}
