/*
 * Password change callbacks: start, then success with the ChangePasswordResponse or failure with
 * an error string.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.ChangePasswordResponse;

public interface ChangePasswordListener {
    void onChangePasswordStart();
    void onChangePasswordSuccess(ChangePasswordResponse changePasswordResponse);
    void onChangePasswordFailed(String error);
}
