/*
 * Gson-mapped reply carrying a boolean status, a message and a list of lesson records. Each record
 * holds identifiers, display text, progress and icon references. All fields are private and have
 * getters but no setters, so after parsing the values cannot be changed through this class.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyLessonsTeacherLesson {
    /**
     * This is a primitive boolean, so a missing or null status key leaves it false, the same as an
     * explicit false.
     */
    @SerializedName("status")
    private boolean status;
    @SerializedName("message")
    private String message;
    /**
     * This is null when the data key is absent. getData returns this same list, so changes made
     * through it change this object.
     */
    @SerializedName("data")
    private List<Data> data;



    public List<Data> getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }


    public boolean isStatus() {
        return status;
    }


    /**
     * One lesson record. Numeric keys that are missing default to 0, and string keys to null.
     */
    public static class Data {
        @SerializedName("lesson_name")
        private String lessonName;
        @SerializedName("lesson_description")
        private String lessonDescription;
        @SerializedName("lesson_index")
        private int lessonIndex;
        @SerializedName("flow_id")
        private int flowId;
        @SerializedName("sr_id")
        private int srId;
        @SerializedName("lesson_code")
        private String lessonCode;
        @SerializedName("lesson_type")
        private String lessonType;
        @SerializedName("lesson_model")
        private String lessonModel;
        @SerializedName("thumbnail")
        private String thumbnail;
        @SerializedName("step_no")
        private int stepNo;
        /**
         * This is an int, so a fractional JSON number here fails parsing rather than being
         * rounded.
         */
        @SerializedName("percentage")
        private int percentage;
        /**
         * The value is kept as the raw string from the server, and no date parsing happens here.
         */
        @SerializedName("date_played")
        private String datePlayed;
        @SerializedName("icon")
        private String icon;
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
