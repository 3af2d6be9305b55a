package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the shuffler level the server holds for one lesson.
 */
public class ShufflerLevelData {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        /**
         * Boxed, as in DsaNextStudy.NowPlaying, so it is null when the key is absent.
         */
        @SerializedName("shuffler_level")
        private Float shufflerLevel;

        public Float getShufflerLevel() {
            return shufflerLevel;
        }
    }
}
