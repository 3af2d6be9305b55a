/*
 * Notification fetch callbacks. Failure passes a string parameter named code rather than an error.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.Notification;

public interface GetNotificationListener {
    void onGetNotificationStart();
    void onGetNotificationSuccess(Notification notification);
    void onGetNotificationFailure(String code);
}
