package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the steps a user must finish after signing in. An empty list means none.
 */
public class CheckStepProgress {

    @SerializedName("data")
    private List<Data> data;

    public List<Data> getData() {
        return data;
    }

    public static class Data {

        /**
         * "password" or "avatar".
         */
        @SerializedName("step_name")
        private String stepName;

        @SerializedName("action")
        private String action;

        public String getStepName() {
            return stepName;
        }

        public String getAction() {
            return action;
        }
    }
}
