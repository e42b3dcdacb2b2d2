/*
 * Single no-argument signal that a background request has finished.
 */
package app.callback;

public interface Callback {
    void onComplete();
}
