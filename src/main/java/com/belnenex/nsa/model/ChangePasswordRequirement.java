package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for the password change that a new account must make after signing in.
 */
public class ChangePasswordRequirement {

    @SerializedName("new_password")
    private String newPassword;

    @SerializedName("confirm_password")
    private String confirmPassword;

    public ChangePasswordRequirement(String newPassword, String confirmPassword) {
        this.newPassword = newPassword;
        this.confirmPassword = confirmPassword;
    }
}
