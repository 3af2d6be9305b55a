/*
 * Minimal API result callbacks: success with no data, or failure with an error string.
 */
package com.belnenex.nsa.listener;

public interface BasicApiListener {
    void onApiSuccess();
    void onApiFailure(String error);
}
