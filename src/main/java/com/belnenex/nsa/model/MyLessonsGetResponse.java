/*
 * Gson target for a lessons response made of a string status, a message, a list of lesson entries
 * and a meta block. Entries are read-only through getters, while Meta also has setters, so its two
 * values can be changed after parsing.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyLessonsGetResponse {

    /**
     * Mapped as a String here, whereas the other response classes map status as an int or a
     * boolean.
     */
    @SerializedName("status")
    String status;

    @SerializedName("message")
    String message;

    @SerializedName("data")
    List<Data> data;

    @SerializedName("meta")
    Meta meta;

    public List<Data> getData() {
        return data;
    }

    public Meta getMeta() {
        return meta;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public class Meta{

        /**
         * An int rather than a boolean, so the JSON sends a number; this class gives no meaning to
         * particular values.
         */
        @SerializedName("is_first_time")
        public int isFirstTime;

        /**
         * Held as a long, so values past the int range, such as 3000000000, still fit.
         */
        @SerializedName("remaining_time_to_lock_mylesson")
        public long remainingTimeToLockMyLessons;

        public long getRemainingTimeToLockMyLessons() {
            return remainingTimeToLockMyLessons;
        }

        public void setRemainingTimeToLockMyLessons(long remainingTimeToLockMyLessons) {
            this.remainingTimeToLockMyLessons = remainingTimeToLockMyLessons;
        }

        public int getIsFirstTime() {
            return isFirstTime;
        }

        public void setIsFirstTime(int isFirstTime) {
            this.isFirstTime = isFirstTime;
        }
    }

    /**
     * A non-static inner class. Its fields without a modifier are package-private, so classes in
     * this package can read them directly as well as through the getters.
     */
    public class Data{

        @SerializedName("sr_id")
        int srId;

        @SerializedName("date_played")
        String datePlayed;

        @SerializedName("lesson_code")
        String lessonCode;

        @SerializedName("lesson_name")
        private String lessonName;

        @SerializedName("lesson_description")
        private String lessonDesc;

        @SerializedName("thumbnail")
        String thumbnail;

        @SerializedName("step_no")
        int stepNo;

        public int getSrId() {
            return srId;
        }

        public String getDatePlayed() {
            return datePlayed;
        }

        public String getLessonCode() {
            return lessonCode;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public int getStepNo() {
            return stepNo;
        }

        public String getLessonName() {
            return lessonName;
        }

        public String getLessonDesc() {
            return lessonDesc;
        }
    }
}
