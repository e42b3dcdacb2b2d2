/*
 * Purchase outcome callback: product and transaction ids on success, an error code on failure.
 */
package app.listener;

/**
 * Hears the outcome of a purchase started through PurchaseManager.
 */
public interface PaymentListener {

    void onPaySuccess(String productId, String transactionId);

    void onPayFailed(int errorCode);
}
