/*
 * Callback pair that a confirm dialog calls for one of its two buttons.
 */
package app.listener;

/**
 * The two buttons of a confirm dialog.
 */
public interface DialogListener {
    void onConfirm();

    void onCancel();
}
