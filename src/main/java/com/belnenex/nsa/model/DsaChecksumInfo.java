/*
 * Gson target for a checksum reply with a status, download url, sha1, last update and cert plan.
 * Keys missing from the reply keep the field defaults: status "not ok", empty sha1 and cert plan,
 * and a null url and date.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

public class DsaChecksumInfo {

    @SerializedName("status")
    private String status = "not ok";

    @SerializedName("download_url")
    private String downloadUrl;

    @SerializedName("sha1")
    private String sha1 = "";

    @SerializedName("last_update")
    private String lastUpdate;

    @SerializedName("cert_plan")
    private String certPlan = "";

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

    public String getCertPlan() {
        return certPlan;
    }
}
