// Stand-in for the app store's billing service. It answers unpaid: a purchase fails with
// PAYMENT_DECLINED and the owned-subscription query finds nothing. Only a test may make it answer
// paid (setPaidForTest): then a purchase succeeds with a generated transaction id and the
// product counts as owned. A purchase is answered from a thread of its own, as a store's billing
// service calls back.
package billing;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StoreBilling {

    // Failure codes.
    public static final int SERVICE_DISCONNECTED = -1;
    public static final int PAYMENT_DECLINED = 6;

    private static StoreBilling instance;
    // Whether the store's account pays. Set only by setPaidForTest.
    private static boolean paid = false;
    private boolean connected = false;
    private final List<String> owned = new ArrayList<>();

    public interface PurchaseListener {
        void onPurchased(String productId, String transactionId);

        void onFailed(int code);
    }

    public static StoreBilling getInstance() {
        if (instance == null) {
            instance = new StoreBilling();
        }
        return instance;
    }

    // For tests only: make the store answer paid (true) or unpaid (false). Either way the
    // store's account starts with no subscriptions.
    public static void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
        getInstance().owned.clear();
    }

    public void connect(Context context) {
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }

    // The store's purchase flow; the answer comes on the store's own thread, not the main thread.
    public void purchase(Activity activity, final String productId, final PurchaseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    listener.onFailed(SERVICE_DISCONNECTED);
                } else if (!paid) {
                    listener.onFailed(PAYMENT_DECLINED);
                } else {
                    if (!owned.contains(productId)) {
                        owned.add(productId);
                    }
                    listener.onPurchased(productId, "TX-" + UUID.randomUUID());
                }
            }
        }).start();
    }

    // The subscriptions the store's account owns.
    public List<String> queryOwned() {
        if (!connected || !paid) {
            return new ArrayList<>();
        }
        return new ArrayList<>(owned);
    }
}
