package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body and answer of a token refresh: the old token goes out, the new one comes back.
 */
public class DsaToken {

    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
