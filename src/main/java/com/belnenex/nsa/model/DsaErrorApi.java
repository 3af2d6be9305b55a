package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

/**
 * Error body of the study and token hosts. Either key may be absent.
 */
public class DsaErrorApi {

    @SerializedName("message")
    private String message;

    @SerializedName("error")
    private String error;

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }
}
