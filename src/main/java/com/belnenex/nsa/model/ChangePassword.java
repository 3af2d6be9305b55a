/*
 * Holds three password strings set once by the constructor and read only by serializing the object
 * under the three keys; with Gson's default settings a null argument is left out rather than sent
 * as null.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for changing the password from the profile.
 */
public class ChangePassword {

    @SerializedName("old_password")
    private String oldPassword;

    @SerializedName("new_password")
    private String newPassword;

    @SerializedName("confirm_password")
    private String confirmPassword;

    public ChangePassword(String oldPassword, String newPassword, String confirmPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.confirmPassword = confirmPassword;
    }
}
