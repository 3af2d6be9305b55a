/*
 * Token refresh result callbacks, where both outcomes carry the int callback type.
 */
package com.belnenex.nsa.listener;

public interface RefreshTokenListener {
    void onRefreshSuccess(String loggedID, int callBackType);
    void onRefreshFailure(String error, int callBackType);
}
