/*
 * Gson target for a response holding a status, a message and a list of played-lesson entries. Each
 * entry carries flow and sr ids, a date, the lesson's name, code, description, type, model and
 * thumbnail, a step and a percentage, and is read through getters only, with no setters.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * status and message have no getters, so outside code can only reach data.
 */
public class MtTestResponse {

    /**
     * Returns the parsed list itself, which is null when the JSON has no data key.
     */
    public List<Data> getData() {
        return data;
    }

    @SerializedName("status")
    private int status;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private List<Data> data;

    /**
     * A non-static inner class, so code other than Gson can only create it through an enclosing
     * MtTestResponse.
     */
    public class Data{

        @SerializedName("flow_id")
        private int flowId;

        @SerializedName("sr_id")
        private int srId;

        /**
         * Kept as the raw JSON string; no date parsing happens here.
         */
        @SerializedName("date_played")
        private String datePlayed;

        @SerializedName("lesson_name")
        private String lessonName;

        @SerializedName("lesson_code")
        private String lessonCode;

        @SerializedName("lesson_description")
        private String lessonDesc;

        @SerializedName("lesson_type")
        private String lessonType;

        @SerializedName("lesson_model")
        private String lessonModel;

        @SerializedName("thumbnail")
        private String thumbnail;



        @SerializedName("step_no")
        private int stepNo;

        @SerializedName("percentage")
        private int percentage;

        public int getFlowId() {
            return flowId;
        }

        public int getSrId() {
            return srId;
        }

        public String getDatePlayed() {
            return datePlayed;
        }

        public String getLessonName() {
            return lessonName;
        }

        public String getLessonCode() {
            return lessonCode;
        }

        public String getLessonDesc() {
            return lessonDesc;
        }

        public String getLessonType() {
            return lessonType;
        }

        public String getLessonModel() {
            return lessonModel;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public int getStepNo() {
            return stepNo;
        }

        public int getPercentage() {
            return percentage;
        }
    }

}
