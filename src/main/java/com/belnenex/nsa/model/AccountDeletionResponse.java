/*
 * Gson fills the single message field from a JSON reply, and getMessage returns it as received.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

public class AccountDeletionResponse {
    @SerializedName("message")
    String message;

    public String getMessage() {
        return message;
    }
}
