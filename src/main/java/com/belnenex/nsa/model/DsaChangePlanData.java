/*
 * Pairs a level name and a plan name under the JSON keys level_name and plan_name, filled by the
 * constructor as public fields.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

public class DsaChangePlanData {

    @SerializedName("level_name")
    public String certLevelName;

    @SerializedName("plan_name")
    public String certPlanName;

    public DsaChangePlanData(String certLevelName, String certPlanName) {
        this.certLevelName = certLevelName;
        this.certPlanName = certPlanName;
    }
}
