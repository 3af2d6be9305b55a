package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the answer to a plan change: the tolerance of the new plan.
 */
public class DsaChangePlan {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("sr_tolerances")
        private DsaNextStudy.SRTolerances srTolerances;

        public DsaNextStudy.SRTolerances getSrTolerances() {
            return srTolerances;
        }
    }
}
