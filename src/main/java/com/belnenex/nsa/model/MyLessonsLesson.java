/*
 * Gson target for a lesson-list response made of a boolean status, a message and lesson entries.
 * Each entry carries flow and sr ids, a play date, name, code, description, type, model,
 * thumbnail, step, percentage, a lesson index and two icon strings, all private and read only
 * through getters. The class neither sorts nor validates entries, so the list keeps the JSON array
 * order.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyLessonsLesson {

    /**
     * Read as a boolean, unlike the int or String status in the other response classes.
     */
    @SerializedName("status")
    private boolean status;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private List<Data> dataList;

    /**
     * Returns the parsed list itself, which is null when the data key is absent, so callers should
     * check it before iterating.
     */
    public List<Data> getDataList() {
        return dataList;
    }

    public String getMessage() {
        return message;
    }

    public boolean isStatus() {
        return status;
    }

    /**
     * Static nested, so it can be created without a MyLessonsLesson instance.
     */
    public static class Data{

        @SerializedName("flow_id")
        private int flowId;

        @SerializedName("sr_id")
        private int srId;

        @SerializedName("date_played")
        private String datePlayed;

        @SerializedName("lesson_name")
        private String lessonName;

        @SerializedName("lesson_code")
        private String lessonCode;

        @SerializedName("lesson_description")
        private String lessonDescription;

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

        @SerializedName("lesson_index")
        private int lessonIndex;

        @SerializedName("icon")
        private String icon;

        /**
         * A second icon string kept alongside icon; this class does not choose between them.
         */
        @SerializedName("icon_active")
        private String iconActive;

        public int getLessonIndex() {
            return lessonIndex;
        }

        public int getFlowId() {
            return flowId;
        }

        public int getSrId() {
            return srId;
        }

        public String getDatePlayed() {
            return datePlayed;
        }

        public String getLessonCode() {
            return lessonCode;
        }

        public String getLessonName() {
            return lessonName;
        }

        public String getLessonDescription() {
            return lessonDescription;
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

        public String getIcon() {
            return icon;
        }

        public String getIconActive() {
            return iconActive;
        }
    }
}
