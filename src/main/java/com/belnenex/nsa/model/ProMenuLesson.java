/*
 * Models a decoded response with a success flag, a message and a payload. The payload groups a
 * header read from the class key, a lesson list, tolerance settings typed by
 * DsaNextStudy.SRTolerances, and an additional-property block with button flags and an optional
 * mastery test. Each lesson carries its own list of steps. Gson fills every field from the key
 * named in its @SerializedName. An absent key leaves object and Boolean fields null, and
 * primitives at 0, 0f or false. The setters let code build or patch the same tree by hand.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProMenuLesson {

    /**
     * A missing status key leaves this false, the same as an explicit failure.
     */
    @SerializedName("status")
    private boolean status;
    @SerializedName("message")
    private String message;
    /**
     * This is null when the data key is absent or JSON null, so check it before reading the
     * header, lessons or additional properties.
     */
    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * The setters store the given reference as it is, with no validation or copying.
     */
    public void setData(Data data) {
        this.data = data;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The payload fields are package-private, so code in this package can read or assign them
     * directly without the accessors.
     */
    public static class Data {
        @SerializedName("sr_tolerances")
        DsaNextStudy.SRTolerances srTolerances;
        /**
         * The JSON key is class, which cannot be a Java identifier, so the value is stored in a
         * field named header.
         */
        @SerializedName("class")
        Header header;
        /**
         * Lessons keep the order they have in the JSON array, and this is null when the key is
         * absent.
         */
        @SerializedName("lessons")
        List<Lesson> lessons;
        /**
         * This is null when additional_property is absent, and its Boolean flags need their own
         * null checks.
         */
        @SerializedName("additional_property")
        AdditionalProperty additionalProperty;

        public AdditionalProperty getAdditionalProperty() {
            return additionalProperty;
        }

        public void setAdditionalProperty(AdditionalProperty additionalProperty) {
            this.additionalProperty = additionalProperty;
        }

        public DsaNextStudy.SRTolerances getSrTolerances() {
            return srTolerances;
        }

        public void setSrTolerances(DsaNextStudy.SRTolerances srTolerances) {
            this.srTolerances = srTolerances;
        }

        public Header getHeader() {
            return header;
        }

        public void setHeader(Header header) {
            this.header = header;
        }

        /**
         * Returns the stored list itself, so adding or removing items through it changes this Data
         * object.
         */
        public List<Lesson> getLessons() {
            return lessons;
        }

        public void setLessons(List<Lesson> lessons) {
            this.lessons = lessons;
        }
        /**
         * The flags are Boolean wrappers, so each can be true, false or null when its key is
         * missing. Unboxing a null into a boolean condition throws NullPointerException.
         */
        public static class AdditionalProperty{
            @SerializedName("button_enable")
            Boolean buttonEnable;
            /**
             * This is read from is_webview, but the accessors are named getWebView and setWebView
             * rather than following the field name.
             */
            @SerializedName("is_webview")
            Boolean isWebView;
            @SerializedName("message")
            String message;
            @SerializedName("button_title")
            String buttonTitle;
            @SerializedName("button_visible")
            Boolean buttonVisible;
            /**
             * This is null when masterytest is absent. Otherwise it describes a single lesson with
             * its own flow, sr and studypath ids.
             */
            @SerializedName("masterytest")
            MasteryTest masteryTest;

            /**
             * May return null, so check for null or compare with Boolean.TRUE before using the
             * value in a condition.
             */
            public Boolean getButtonVisible() {
                return buttonVisible;
            }

            public void setButtonVisible(Boolean buttonVisible) {
                this.buttonVisible = buttonVisible;
            }

            public Boolean getButtonEnable() {
                return buttonEnable;
            }

            public void setButtonEnable(Boolean buttonEnable) {
                this.buttonEnable = buttonEnable;
            }

            public String getButtonTitle() {
                return buttonTitle;
            }

            public void setButtonTitle(String buttonTitle) {
                this.buttonTitle = buttonTitle;
            }

            /**
             * Returns the wrapper read from is_webview, which is null when that key was absent.
             */
            public Boolean getWebView() {
                return isWebView;
            }

            public void setWebView(Boolean webView) {
                isWebView = webView;
            }

            public String getMessage() {
                return message;
            }

            public void setMessage(String message) {
                this.message = message;
            }

            public MasteryTest getMasteryTest() {
                return masteryTest;
            }

            public void setMasteryTest(MasteryTest masteryTest) {
                this.masteryTest = masteryTest;
            }
            /**
             * Carries the same identifier and display fields as Lesson. It has no completion flag,
             * lesson index, shuffler levels, step list or percentage.
             */
            public static class MasteryTest{
                @SerializedName("flow_id")
                int flowId;
                @SerializedName("sr_id")
                int srId;
                @SerializedName("step")
                int step;
                /**
                 * lesson_json is kept as a plain string, and nothing here parses or validates its
                 * content.
                 */
                @SerializedName("lesson_json")
                String lessonJson;
                @SerializedName("lesson_type")
                String lessonType;
                @SerializedName("lesson_type_model")
                String lessonTypeModel;
                @SerializedName("lesson_description")
                String lessonDescription;
                @SerializedName("thumbnail")
                String thumbnail;
                @SerializedName("lesson_mode")
                String lessonMode;
                @SerializedName("lesson_name")
                String lessonName;
                /**
                 * This is read from studypath_id. An int defaults to 0 when its key is missing, so
                 * a 0 here cannot be told apart from an absent id.
                 */
                @SerializedName("studypath_id")
                int studyPathId;

                public int getFlowId() {
                    return flowId;
                }

                public void setFlowId(int flowId) {
                    this.flowId = flowId;
                }

                public int getSrId() {
                    return srId;
                }

                public void setSrId(int srId) {
                    this.srId = srId;
                }

                public String getLessonJson() {
                    return lessonJson;
                }

                public void setLessonJson(String lessonJson) {
                    this.lessonJson = lessonJson;
                }

                public String getLessonName() {
                    return lessonName;
                }

                public void setLessonName(String lessonName) {
                    this.lessonName = lessonName;
                }

                public String getLessonDescription() {
                    return lessonDescription;
                }

                public void setLessonDescription(String lessonDescription) {
                    this.lessonDescription = lessonDescription;
                }

                public String getLessonType() {
                    return lessonType;
                }

                public void setLessonType(String lessonType) {
                    this.lessonType = lessonType;
                }

                public String getLessonMode() {
                    return lessonMode;
                }

                public void setLessonMode(String lessonMode) {
                    this.lessonMode = lessonMode;
                }

                public String getLessonTypeModel() {
                    return lessonTypeModel;
                }

                public void setLessonTypeModel(String lessonTypeModel) {
                    this.lessonTypeModel = lessonTypeModel;
                }

                public String getThumbnail() {
                    return thumbnail;
                }

                public void setThumbnail(String thumbnail) {
                    this.thumbnail = thumbnail;
                }

                public int getStep() {
                    return step;
                }

                public void setStep(int step) {
                    this.step = step;
                }

                public int getStudyPathId() {
                    return studyPathId;
                }

                public void setStudyPathId(int studyPathId) {
                    this.studyPathId = studyPathId;
                }
            }
        }
        /**
         * Maps the object under the class key, which holds only a unit name and a thumbnail.
         */
        public static class Header {
            @SerializedName("unit_name")
            String unitName;
            @SerializedName("thumbnail")
            String thumbnail;

            public String getUnitName() {
                return unitName;
            }

            public void setUnitName(String unitName) {
                this.unitName = unitName;
            }

            public String getThumbnail() {
                return thumbnail;
            }

            public void setThumbnail(String thumbnail) {
                this.thumbnail = thumbnail;
            }

        }

        /**
         * One lesson entry. Primitive fields fall back to 0, 0f or false when their key is
         * missing, while strings and the step list fall back to null.
         */
        public static class Lesson {
            @SerializedName("step")
            int step;
            @SerializedName("flow_id")
            int flowId;
            @SerializedName("sr_id")
            int srId;
            @SerializedName("lesson_json")
            String lessonJson;
            @SerializedName("lesson_type")
            String lessonType;
            @SerializedName("lesson_type_model")
            String lessonTypeModel;
            @SerializedName("lesson_description")
            String lessonDescription;
            @SerializedName("thumbnail")
            String thumbnail;
            @SerializedName("lesson_mode")
            String lessonMode;
            @SerializedName("lesson_name")
            String lessonName;
            /**
             * A primitive boolean read from is_completed. Its accessor pair is isCompleted and
             * setCompleted.
             */
            @SerializedName("is_completed")
            boolean isCompleted;
            @SerializedName("lesson_index")
            int lessonIndex;
            @SerializedName("studypath_id")
            int studyPathId;
            /**
             * The two float levels come from separate keys, shuffler_level and
             * current_shuffler_level. Nothing here relates or bounds them, so any comparison
             * between them is left to the caller.
             */
            @SerializedName("shuffler_level")
            float  shufflerLevel;
            @SerializedName("current_shuffler_level")
            float currentShufflerLevel;
            /**
             * This is null when the steps key is absent, and empty when the array is empty.
             */
            @SerializedName("steps")
            List<Step> steps;
            /**
             * This is an int, so a fractional number fails parsing instead of being rounded. No 0
             * to 100 range is enforced here.
             */
            @SerializedName("percentage")
            int percentage;

            public int getFlowId() {
                return flowId;
            }

            public void setFlowId(int flowId) {
                this.flowId = flowId;
            }

            public int getSrId() {
                return srId;
            }

            public void setSrId(int srId) {
                this.srId = srId;
            }

            public String getLessonJson() {
                return lessonJson;
            }

            public void setLessonJson(String lessonJson) {
                this.lessonJson = lessonJson;
            }

            public String getLessonName() {
                return lessonName;
            }

            public void setLessonName(String lessonName) {
                this.lessonName = lessonName;
            }

            public String getLessonDescription() {
                return lessonDescription;
            }

            public void setLessonDescription(String lessonDescription) {
                this.lessonDescription = lessonDescription;
            }

            public String getLessonType() {
                return lessonType;
            }

            public void setLessonType(String lessonType) {
                this.lessonType = lessonType;
            }

            public String getLessonMode() {
                return lessonMode;
            }

            public void setLessonMode(String lessonMode) {
                this.lessonMode = lessonMode;
            }

            public String getLessonTypeModel() {
                return lessonTypeModel;
            }

            public void setLessonTypeModel(String lessonTypeModel) {
                this.lessonTypeModel = lessonTypeModel;
            }

            public String getThumbnail() {
                return thumbnail;
            }

            public void setThumbnail(String thumbnail) {
                this.thumbnail = thumbnail;
            }

            public int getStep() {
                return step;
            }

            public void setStep(int step) {
                this.step = step;
            }

            public boolean isCompleted() {
                return isCompleted;
            }

            /**
             * The parameter is named completed and the field isCompleted. Gson reads and writes
             * the field directly, not this setter.
             */
            public void setCompleted(boolean completed) {
                isCompleted = completed;
            }

            public int getLessonIndex() {
                return lessonIndex;
            }

            public void setLessonIndex(int lessonIndex) {
                this.lessonIndex = lessonIndex;
            }

            public int getStudyPathId() {
                return studyPathId;
            }

            public void setStudyPathId(int studyPathId) {
                this.studyPathId = studyPathId;
            }

            public float getCurrentShufflerLevel() {
                return currentShufflerLevel;
            }

            public void setCurrentShufflerLevel(float currentShufflerLevel) {
                this.currentShufflerLevel = currentShufflerLevel;
            }

            public float getShufflerLevel() {
                return shufflerLevel;
            }

            public void setShufflerLevel(float shufflerLevel) {
                this.shufflerLevel = shufflerLevel;
            }

            public int getPercentage() {
                return percentage;
            }

            public void setPercentage(int percentage) {
                this.percentage = percentage;
            }

            /**
             * Returns the stored list rather than a copy, and null if the JSON had no steps key.
             */
            public List<Step> getSteps() {
                return steps;
            }

            public void setSteps(List<Step> steps) {
                this.steps = steps;
            }

            /**
             * One step of a lesson, holding a mode string, an id and an enabled flag. isEnabled
             * has a getter but no setter, so code outside this package can only read the parsed
             * value.
             */
            public static class Step {
                @SerializedName("mode")
                String mode;
                @SerializedName("id")
                int id;

                /**
                 * This defaults to false when is_enabled is missing.
                 */
                @SerializedName("is_enabled")
                boolean isEnabled;

                public int getId() {
                    return id;
                }

                public void setId(int id) {
                    this.id = id;
                }

                public String getMode() {
                    return mode;
                }

                public void setMode(String mode) {
                    this.mode = mode;
                }

                public boolean isEnabled() {
                    return isEnabled;
                }
            }
        }

    }


}
