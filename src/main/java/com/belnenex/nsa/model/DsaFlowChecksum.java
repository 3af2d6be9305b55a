/*
 * Gson target for a checksum reply like DsaChecksumInfo but without a cert plan. A missing status
 * stays "not ok", a missing sha1 stays empty, and the url and last update stay null.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

public class DsaFlowChecksum {

    @SerializedName("status")
    private String status = "not ok";

    @SerializedName("download_url")
    private String downloadUrl;

    @SerializedName("sha1")
    private String sha1 = "";

    @SerializedName("last_update")
    private String lastUpdate;

    public String getStatus() {
        return status;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getSha1() {
        return sha1;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }
}
