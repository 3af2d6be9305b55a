/*
 * Callbacks for an account deletion request: start, then success or failure, each with a message.
 */
package com.belnenex.nsa.listener;

public interface AccountDeletionRequestListener {
    void onAccountDeletionStart();
    void onAccountDeletionSuccess(String msg);
    void onAccountDeletionFailed(String msg);
}
