/*
 * Holds the parsed result of a mastery test. Gson fills the outer data object. Its Data class
 * nests the score in Result, a titled History block, two lessons of the DsaNextStudy.NowPlaying
 * type and three flags in AdditionalProperty. Every getter just returns the stored field. A key
 * missing from the JSON therefore comes back as null, false or 0, and callers must check for that
 * themselves.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a mastery-test result: status, score, history, the lessons to play next and the
 * button flags. It is the mastery-test counterpart of CertificationTest.
 */
public class MasteryTestModel {

    /**
     * Null when the response has no data key, so getData callers must check it before reading any
     * nested value.
     */
    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("title")
        private String title;

        /**
         * "open", "passed" or "failed".
         */
        @SerializedName("status")
        private String status;

        /**
         * Result and History are separate objects, and either is null on its own when its key is
         * absent, even if the status string is present.
         */
        @SerializedName("result")
        private Result result;

        @SerializedName("history")
        private History history;

        /**
         * The review lesson and the mastery-test lesson reuse the next-study entry type. Each is
         * null when its key is missing from the response.
         */
        @SerializedName("lesson_review")
        private DsaNextStudy.NowPlaying lessonReview;

        @SerializedName("lesson_mt")
        private DsaNextStudy.NowPlaying lessonMt;

        @SerializedName("additional_property")
        private AdditionalProperty additionalProperty;

        public String getTitle() {
            return title;
        }

        public String getStatus() {
            return status;
        }

        public Result getResult() {
            return result;
        }

        public History getHistory() {
            return history;
        }

        public DsaNextStudy.NowPlaying getLessonReview() {
            return lessonReview;
        }

        public DsaNextStudy.NowPlaying getLessonMt() {
            return lessonMt;
        }

        public AdditionalProperty getAdditionalProperty() {
            return additionalProperty;
        }

        public static class Result {

            /**
             * The percentage arrives as a string, ready to be shown.
             */
            @SerializedName("percentage")
            private String percentage;

            @SerializedName("title")
            private String title;

            @SerializedName("description")
            private String description;

            /**
             * A primitive int, so a missing points key reads as 0 and not null, unlike the
             * percentage string beside it.
             */
            @SerializedName("points")
            private int points;

            public String getPercentage() {
                return percentage;
            }

            public String getTitle() {
                return title;
            }

            public String getDescription() {
                return description;
            }

            public int getPoints() {
                return points;
            }
        }

        public static class History {

            @SerializedName("title")
            private String title;

            @SerializedName("description")
            private String description;

            public String getTitle() {
                return title;
            }

            public String getDescription() {
                return description;
            }
        }

        /**
         * Each flag is read under two getter names by different screens.
         */
        public static class AdditionalProperty {

            /**
             * All three flags are primitives, so an absent key reads as false and not null.
             */
            @SerializedName("is_mt_passed")
            private boolean isMtPassed;

            @SerializedName("button_mt")
            private boolean buttonMT;

            @SerializedName("button_review")
            private boolean buttonReview;

            public boolean isMtPassed() {
                return isMtPassed;
            }

            /**
             * Each pair of getters reads one shared field, so the snake-style and camel-case names
             * always return the same value.
             */
            public boolean isIs_mt_passed() {
                return isMtPassed;
            }

            public boolean isButtonMT() {
                return buttonMT;
            }

            public boolean isButton_mt() {
                return buttonMT;
            }

            public boolean isButtonReview() {
                return buttonReview;
            }

            public boolean isButton_review() {
                return buttonReview;
            }
        }
    }
}
