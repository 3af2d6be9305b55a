/*
 * Gson target for a certification test reply: a top-level status and message plus a Data object.
 * Data nests a result, a history entry, a lesson to review and a block of extra properties. Each
 * nested class is a non-static inner class with getters only, so its fields are filled by
 * deserialization. When a JSON key is missing, the string and object fields stay null and the int
 * and boolean fields stay 0 or false.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

public class CertificationTest {

    @SerializedName("data")
    private Data data;

    @SerializedName("message")
    private String message;

    @SerializedName("status")
    private String status;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Carries the payload; its five fields map the keys title, result, history, lesson_review and
     * additonal_property.
     */
    public class Data {

        @SerializedName("title")
        String title;

        @SerializedName("result")
        Result result;

        @SerializedName("history")
        History history;

        /**
         * The lesson_review object is mapped with the DsaNextStudy.NowPlaying type, so the keys it
         * accepts are those declared in that class.
         */
        @SerializedName("lesson_review")
        DsaNextStudy.NowPlaying lessonReview;

        /**
         * The key string is matched exactly as written, additonal_property, and the JSON must use
         * that same spelling for this field to be filled.
         */
        @SerializedName("additonal_property")
        AdditionalProperty additionalProperty;

        public String getTitle() {
            return title;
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

        public AdditionalProperty getAdditionalProperty() {
            return additionalProperty;
        }

        /**
         * A percentage, title and description for the outcome. The percentage is kept as a string,
         * so any numeric use must parse it first.
         */
        public class Result {

            @SerializedName("percentage")
            String percentage;

            @SerializedName("title")
            String title;

            @SerializedName("description")
            String description;

            public String getPercentage() {
                return percentage;
            }

            public String getTitle() {
                return title;
            }

            public String getDescription() {
                return description;
            }
        }

        /**
         * A title and description only, both null when their keys are missing.
         */
        public class History {

            @SerializedName("title")
            String title;

            @SerializedName("description")
            String description;

            public String getTitle() {
                return title;
            }

            public String getDescription() {
                return description;
            }
        }

        /**
         * Describes a lesson with its flow id, study path id, step, study path total and two
         * shuffler levels as ints. The lesson_json value is kept as a raw string and is not parsed
         * into objects here.
         */
        public class LessonReview {

            @SerializedName("flow_id")
            int flowId;

            @SerializedName("lesson_description")
            String lessonDescription;

            @SerializedName("lesson_json")
            String lessonJson;

            @SerializedName("lesson_mode")
            String lessonMode;

            @SerializedName("lesson_name")
            String lessonName;

            @SerializedName("lesson_type_model")
            String lessonTypeModel;

            @SerializedName("lesson_type")
            String lessonType;

            /**
             * Both shuffler levels are whole numbers here, so a fractional value in the JSON will
             * not fit this field.
             */
            @SerializedName("shuffler_level")
            int shufflerLevel;

            @SerializedName("current_shuffler_level")
            int currentShufflerLevel;

            @SerializedName("step")
            int step;

            @SerializedName("studypath_id")
            int studyPathId;

            @SerializedName("total_studypath")
            int totalStudyPath;

            @SerializedName("title_name")
            String titleName;

            public int getFlowId() {
                return flowId;
            }

            public String getLessonDescription() {
                return lessonDescription;
            }

            public String getLessonJson() {
                return lessonJson;
            }

            public String getLessonMode() {
                return lessonMode;
            }

            public String getLessonName() {
                return lessonName;
            }

            public String getLessonTypeModel() {
                return lessonTypeModel;
            }

            public String getLessonType() {
                return lessonType;
            }

            public int getShufflerLevel() {
                return shufflerLevel;
            }

            public int getCurrentShufflerLevel() {
                return currentShufflerLevel;
            }

            public int getStep() {
                return step;
            }

            public int getStudyPathId() {
                return studyPathId;
            }

            public int getTotalStudyPath() {
                return totalStudyPath;
            }

            public String getTitleName() {
                return titleName;
            }
        }

        /**
         * Holds a url with its url_prefix, a web view flag, a button title, a status string and
         * three more flags: button_ct, is_ct_passed and button_review. Each boolean reads false
         * when its key is missing from the reply.
         */
        public class AdditionalProperty {

            @SerializedName("url")
            String url;

            @SerializedName("url_prefix")
            String urlPrefix;

            @SerializedName("is_webview")
            boolean isWebView;

            @SerializedName("button_title")
            String buttonTitle;

            @SerializedName("button_ct")
            boolean buttonCT;

            @SerializedName("is_ct_passed")
            boolean isCTPassed;

            @SerializedName("status")
            String status;

            @SerializedName("button_review")
            boolean buttonReview;

            public boolean isButtonReview() {
                return buttonReview;
            }

            public boolean isButtonCT() {
                return buttonCT;
            }

            public boolean isCTPassed() {
                return isCTPassed;
            }

            public String getButtonTitle() {
                return buttonTitle;
            }

            public String getUrl() {
                return url;
            }

            public boolean isWebView() {
                return isWebView;
            }

            public String getUrlPrefix() {
                return urlPrefix;
            }

            public String getStatus() {
                return status;
            }
        }
    }
}
