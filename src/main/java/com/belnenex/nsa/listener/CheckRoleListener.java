/*
 * Role check result: the user details on success, an error string on failure.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.DsaUserData;

public interface CheckRoleListener {
    void onCheckRoleSuccess(DsaUserData.UserDetails details);
    void onCheckRoleFailed(String error);
}
