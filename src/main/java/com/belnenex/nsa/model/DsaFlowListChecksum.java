/*
 * Maps a Gson list of flow descriptors, each with a checksum, update time, download link, status,
 * name and a FilterMyLesson block of steps, lesson mode and a review flag, all exposed through
 * getters only.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DsaFlowListChecksum {
    @SerializedName("list")
    public List<DsaFlowList> list;


    public class DsaFlowList {

        /**
         * Field initialisers give sha1 an empty string and status "not ok"; no setters exist, so
         * outside this class only deserialization or reflection can change these values.
         */
        @SerializedName("sha1")
        private String sha1 = "";

        @SerializedName("last_update")
        private String lastUpdate;

        @SerializedName("download_url")
        private String downloadUrl;

        @SerializedName("status")
        private String status = "not ok";

        @SerializedName("filter_my_lesson")
        private FilterMyLesson filterMyLesson;

        @SerializedName("dsa_flow_name")
        private String dsaFlowName;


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


        public String getDsaFlowName() {
            return dsaFlowName;
        }

        public FilterMyLesson getFilterMyLesson() {
            return filterMyLesson;
        }

    }

    /**
     * Static, unlike DsaFlowList, so it can be created without an enclosing DsaFlowListChecksum;
     * its fields are package-private and are read through the getters.
     */
    public static class FilterMyLesson {
        @SerializedName("step")
        List<String> step;

        @SerializedName("lesson_mode")
        String lessonMode;

        @SerializedName("is_review_lesson")
        boolean isReviewLesson;

        public List<String> getStep() {
            return step;
        }

        public String getLessonMode() {
            return lessonMode;
        }

        public boolean isReviewLesson() {
            return isReviewLesson;
        }


    }
}
