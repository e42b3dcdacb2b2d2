/*
 * Reports the init login status with a parsed account, or an error.
 */
package app.callback;

import app.account.UserAccount;

public interface InitCallback {
    void onResult(int loginStatus, UserAccount userAccount);
    void onError(int loginStatus, String errorMessage);
}
