package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the saved-lessons list, with its edit flag, lock time and first-time alert.
 */
public class MyLessonsData {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("my_lessons")
        private List<MyLessons> myLessons;

        @SerializedName("is_allow_to_edit")
        private boolean isAllowToEdit;

        @SerializedName("alert")
        private Alert alert;

        @SerializedName("is_first_time")
        private boolean isFirstTime;

        @SerializedName("remaining_time_to_lock_mylesson")
        private long remainingTimeToLockMyLesson;

        public List<MyLessons> getMyLessons() {
            return myLessons;
        }

        public boolean isAllowToEdit() {
            return isAllowToEdit;
        }

        public Alert getAlert() {
            return alert;
        }

        public boolean isFirstTime() {
            return isFirstTime;
        }

        public long getRemainingTimeToLockMyLesson() {
            return remainingTimeToLockMyLesson;
        }

        /**
         * The home screen's alert shape; its action list is also read through getActions.
         */
        public static class Alert extends MainProgress.Data.Alert {

            public List<Action> getActions() {
                return getAction();
            }
        }

        /**
         * A saved lesson row, with the keys of the my-lessons lesson rows.
         */
        public static class MyLessons extends MyLessonsLesson.Data {
        }
    }
}
