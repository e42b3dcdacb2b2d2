package app.purchase;

import android.app.Activity;

import java.util.ArrayList;

import app.ads.policy.ConfigManager;
import app.core.ConnectInfo;
import app.listener.PaymentListener;
import billing.StoreBilling;

/**
 * Drives the store's billing for the subscriptions fa001 (week), fa002 (month) and fa003 (year).
 * Purchase outcomes go to every PaymentListener added, on the store's billing thread.
 */
public class PurchaseManager {

    private static PurchaseManager instance;
    // Set when a purchase starts; the listeners clear it.
    public boolean purchasing = false;
    private final ArrayList<PaymentListener> listeners = new ArrayList<>();

    private PurchaseManager() {

    }

    public static PurchaseManager getInstance() {
        if (instance == null) {
            instance = new PurchaseManager();
        }
        return instance;
    }

    public void addListener(PaymentListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void initBilling(Activity activity) {
        StoreBilling.getInstance().connect(activity);
    }

    /**
     * Buys productId through the store. inApp is false for a subscription (every caller).
     */
    public void purchase(Activity activity, String productId, boolean inApp) {
        purchasing = true;
        StoreBilling billing = StoreBilling.getInstance();
        if (!billing.isConnected()) {
            billing.connect(activity);
        }
        billing.purchase(activity, productId, new StoreBilling.PurchaseListener() {
            @Override
            public void onPurchased(String id, String transactionId) {
                for (PaymentListener listener : new ArrayList<>(listeners)) {
                    listener.onPaySuccess(id, transactionId);
                }
            }

            @Override
            public void onFailed(int code) {
                for (PaymentListener listener : new ArrayList<>(listeners)) {
                    listener.onPayFailed(code);
                }
            }
        });
    }

    public void startPurchase(Activity activity, String productId, boolean inApp) {
        purchase(activity, productId, inApp);
    }

    public void launchPurchase(Activity activity, String productId, boolean inApp) {
        purchase(activity, productId, inApp);
    }

    // Asks the store for owned subscriptions and marks the user VIP when it has one.
    public void restore(Activity activity) {
        StoreBilling billing = StoreBilling.getInstance();
        if (!billing.isConnected()) {
            billing.connect(activity);
        }
        refreshPurchases();
    }

    // Same as restore, once billing is connected.
    public void refreshPurchases() {
        if (!StoreBilling.getInstance().queryOwned().isEmpty()) {
            // VIP the way a purchase makes it (HomePage.onPurchaseSuccess).
            ConnectInfo.userStatus = 1;
            ConfigManager.getInstance().setConfigStatus(100);
            if (ConnectInfo.currentUser != null) {
                ConnectInfo.currentUser.setSubscribed(true);
            }
        }
    }
}
