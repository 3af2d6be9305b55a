package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the lessons to review before a certification test.
 */
public class CertificationTestReview {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("lessons")
        private List<Lessons> lessons;

        public List<Lessons> getLessons() {
            return lessons;
        }

        /**
         * A review lesson row, with the keys of the my-lessons lesson rows.
         */
        public static class Lessons extends MyLessonsLesson.Data {
        }
    }
}
