package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

/**
 * Error body that carries only a message, read through the public field.
 */
public class GenericAPIResponse {

    @SerializedName("message")
    public String message;
}
