/*
 * Gson target for a list of certificate plans, each holding a plan name and its passed entries,
 * whose element type is reused from MainProgress.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyCertificates {

    @SerializedName("data")
    List<Data> data;

    public List<Data> getData() {
        return data;
    }

    /**
     * Static nested, so it can be created without an outer instance.
     */
    public static class Data {

        @SerializedName("plan_name")
        String planName;

        @SerializedName("passed")
        List<MainProgress.Data.Certificate.Passed> passed;

        public String getPlanName() {
            return planName;
        }

        public List<MainProgress.Data.Certificate.Passed> getPassed() {
            return passed;
        }
    }
}
