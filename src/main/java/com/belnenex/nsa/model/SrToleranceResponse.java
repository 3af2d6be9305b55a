package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the speech-recognition tolerance levels, with the introduction video.
 */
public class SrToleranceResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("introduce")
        private Introduce introduce;

        @SerializedName("sr_tolerances")
        private List<SrTolerance> srToleranceList;

        public Introduce getIntroduce() {
            return introduce;
        }

        public List<SrTolerance> getSrToleranceList() {
            return srToleranceList;
        }

        public static class Introduce {

            @SerializedName("video")
            private String video;

            /**
             * Callers compare it with "" and expect it to be non-null.
             */
            @SerializedName("thumbnail")
            private String thumbnail;

            public String getVideo() {
                return video;
            }

            public String getThumbnail() {
                return thumbnail;
            }
        }
    }

    /**
     * One tolerance level (ids 1 to 3) and whether it is the user's current one.
     */
    public static class SrTolerance {

        @SerializedName("id")
        private int id;

        @SerializedName("name")
        private String name;

        @SerializedName("is_selected")
        private boolean isSelected;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isSelected() {
            return isSelected;
        }
    }
}
