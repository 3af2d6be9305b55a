/*
 * Models a Gson-mapped next-study response: a status and message string plus a Data object that
 * pairs the lesson to play now with extra display properties. AdditionalProperty groups repeat,
 * next and animation flags, my-lesson counters, a Label, a points Summary and an Alert whose
 * Action list describes buttons. NowPlaying can also be assembled locally from a
 * StudyPathDataMasterNew.StudyPath and an SRTolerances, with defaults filled in for the fields a
 * study path does not supply. Every nested class is a non-static inner class, so creating one with
 * new needs an enclosing DsaNextStudy instance.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DsaNextStudy {

    /**
     * status and message are public fields that also have getter and setter pairs; writing through
     * either route changes the same value.
     */
    @SerializedName("status")
    public String status;
    @SerializedName("data")
    public Data data;
    @SerializedName("message")
    public String message;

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
     * Holds the two parts of the payload; either reference stays null when the JSON omits its key,
     * so callers check before dereferencing.
     */
    public class Data {

        @SerializedName("now_playing")
        public NowPlaying nowPlaying;
        @SerializedName("additional_property")
        public AdditionalProperty additionalProperty;

        public AdditionalProperty getAdditionalProperty() {
            return additionalProperty;
        }

        public void setAdditionalProperty(AdditionalProperty additionalProperty) {
            this.additionalProperty = additionalProperty;
        }

        public NowPlaying getNowPlaying() {
            return nowPlaying;
        }

        public void setNowPlaying(NowPlaying nowPlaying) {
            this.nowPlaying = nowPlaying;
        }


    }

    /**
     * Points breakdown for the current unit; every field is a primitive, so a key missing from the
     * JSON reads as 0 or false rather than null.
     */
    public class Summary {

        @SerializedName("points")
        public int points;
        @SerializedName("points_remain_to_test")
        public int pointsRemainToTest;
        @SerializedName("total_point_to_pass")
        public int totalPointToPass;
        @SerializedName("total_point_until_today")
        public int totalPointUntilToday;
        @SerializedName("max_points_per_unit")
        public int maxPointsPerUnit;
        @SerializedName("is_next_to_mt")
        public boolean isNextToMT;
        @SerializedName("total_points_to_test")
        public int totalPointsToTest;
        /**
         * These four keys are PascalCase while the rest are snake_case; SerializedName matching is
         * case-sensitive, so the JSON must use exactly these spellings.
         */
        @SerializedName("AccuracyPoint")
        public int accuracyPoint;
        @SerializedName("SRToleranceBonus")
        public int srToleranceBonus;
        @SerializedName("InteractivityPoint")
        public int interactivityPoint;
        @SerializedName("CompletionBonus")
        public int completionBonus;
        @SerializedName("percentage")
        public int percentage;
        @SerializedName("actual_points_capped")
        public int actualPointsCapped;

        /**
         * Package-private, unlike its siblings, and has no setter, so outside this package it is
         * reachable only through getMaxPointsPerLesson.
         */
        @SerializedName("max_points_per_lesson")
        int maxPointsPerLesson;

        public int getPoints() {
            return points;
        }

        public int getPercentage() {
            return percentage;
        }

        public int getPointsRemainToTest() {
            return pointsRemainToTest;
        }

        public int getMaxPointsPerUnit() {
            return maxPointsPerUnit;
        }

        public int getTotalPointUntilToday() {
            return totalPointUntilToday;
        }

        public int getTotalPointToPass() {
            return totalPointToPass;
        }

        public int getTotalPointsToTest() {
            return totalPointsToTest;
        }

        public boolean getIsNextToMT() {
            return isNextToMT;
        }

        public int getActualPointsCapped() {
            return actualPointsCapped;
        }

        public int getMaxPointsPerLesson() {
            return maxPointsPerLesson;
        }

        public int getInteractivityPoint() {
            return interactivityPoint;
        }

        public int getAccuracyPoint() {
            return accuracyPoint;
        }

        public int getCompletionBonus() {
            return completionBonus;
        }

        public int getSrToleranceBonus() {
            return srToleranceBonus;
        }

    }

    /**
     * Two strings, message and info, mapped from keys of the same names; each stays null when its
     * key is absent.
     */
    public class Label {

        @SerializedName("message")
        public String message;
        @SerializedName("info")
        public String info;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }
    }

    /**
     * One button in an Alert: a caption, an action type string and a url; nothing here interprets
     * actionType, so its meaning lies with the caller.
     */
    public class Action {

        @SerializedName("button_name")
        public String buttonName;
        @SerializedName("action_type")
        public String actionType;
        @SerializedName("url")
        public String url;

        public String getActionType() {
            return actionType;
        }

        public void setActionType(String actionType) {
            this.actionType = actionType;
        }

        public String getButtonName() {
            return buttonName;
        }

        public void setButtonName(String buttonName) {
            this.buttonName = buttonName;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Flags and text for an alert, together with its button list; action is null, not an empty
     * list, when the key is absent.
     */
    public class Alert {

        @SerializedName("is_webview")
        public boolean isWebview;
        @SerializedName("title")
        public String title;
        @SerializedName("is_show")
        public boolean isShow;
        @SerializedName("message")
        public String message;
        @SerializedName("action")
        public List<Action> action;


        public boolean isWebview() {
            return isWebview;
        }

        /**
         * Setters drop the is prefix (setWebview, setShow) while the getters keep it; assigning
         * without this. works because the parameter names differ from the fields.
         */
        public void setWebview(boolean webview) {
            isWebview = webview;
        }

        public boolean isShow() {
            return isShow;
        }

        public void setShow(boolean show) {
            isShow = show;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public List<Action> getAction() {
            return action;
        }

        public void setAction(List<Action> action) {
            this.action = action;
        }
    }

    /**
     * Per-response display settings; the my-lesson fields declared below the accessors still map
     * normally, because Gson matches fields by their SerializedName, not by their position.
     */
    public class AdditionalProperty {

        @SerializedName("allow_repeat")
        public boolean allowRepeat;
        @SerializedName("allow_next")
        public boolean allowNext;
        @SerializedName("is_show_animation")
        public boolean isShowAnimation;
        @SerializedName("label")
        public Label label;
        @SerializedName("summary")
        public Summary summary;
        @SerializedName("alert")
        public Alert alert;

        public Summary getSummary() {
            return summary;
        }

        public void setSummary(Summary summary) {
            this.summary = summary;
        }

        public Label getLabel() {
            return label;
        }

        public void setLabel(Label label) {
            this.label = label;
        }

        public Alert getAlert() {
            return alert;
        }

        public void setAlert(Alert alert) {
            this.alert = alert;
        }

        public boolean isAllowRepeat() {
            return allowRepeat;
        }

        public void setAllowRepeat(boolean allowRepeat) {
            this.allowRepeat = allowRepeat;
        }

        public boolean isAllowNext() {
            return allowNext;
        }

        public void setAllowNext(boolean allowNext) {
            this.allowNext = allowNext;
        }

        /**
         * Counts are passed through as received; nothing here relates totalMyLesson to
         * maxMyLesson.
         */
        @SerializedName("total_my_lesson")
        public int totalMyLesson;

        public int getTotalMyLesson() {
            return totalMyLesson;
        }

        public void setTotalMyLesson(int totalMyLesson) {
            this.totalMyLesson = totalMyLesson;
        }

        @SerializedName("max_my_lesson")
        public int maxMyLesson;

        public int getMaxMyLesson() {
            return maxMyLesson;
        }

        public void setMaxMyLesson(int maxMyLesson) {
            this.maxMyLesson = maxMyLesson;
        }

        @SerializedName("my_lesson_vote_show")
        public int myLessonVoteShow;


        public int getMyLessonVoteShow() {
            return myLessonVoteShow;
        }

        public void setMyLessonVoteShow(int myLessonVoteShow) {
            this.myLessonVoteShow = myLessonVoteShow;
        }

        /**
         * isShowAnimation has a getter but no setter, so after deserialization it changes only
         * through direct field access.
         */
        public boolean isShowAnimation(){return isShowAnimation;}

    }

    /**
     * Name and id pair attached to NowPlaying; id is primitive, so an absent key reads as 0.
     */
    public class SRTolerances {

        @SerializedName("name")
        public String name;
        @SerializedName("id")
        public int id;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Lesson to play next. Its fields are private and reached through accessors, and its only
     * constructor is the StudyPath one below.
     */
    public class NowPlaying {

        @SerializedName("lesson_json")
        private String lessonJson;
        @SerializedName("lesson_description")
        private String lessonDescription;
        @SerializedName("studypath_id")
        private int studypathId;
        @SerializedName("step")
        private int step;
        @SerializedName("lesson_mode")
        private String lessonMode;
        @SerializedName("lesson_name")
        private String lessonName;
        @SerializedName("lesson_model")
        private String lessonModel;
        @SerializedName("title_name")
        private String titleName;
        /**
         * Boxed Floats, so they can be null when nothing sets them; the StudyPath constructor sets
         * both to 0.0f.
         */
        @SerializedName("shuffler_level")
        private Float shufflerLevel;
        @SerializedName("current_shuffler_level")
        private Float currentShufflerLevel;
        @SerializedName("sr_tolerances")
        private DsaNextStudy.SRTolerances srTolerances;
        @SerializedName("flow_id")
        private int flowId;
        @SerializedName("lesson_type")
        private String lessonType;
        @SerializedName("lesson_type_model")
        private String lessonTypeModel;

        /**
         * Builds a now-playing entry locally from a study path, copying its description, JSON,
         * mode, name, step, studypath id and title, and storing srTolerances as given. flowId
         * stays 0 and lessonModel stays null, so callers set them afterwards when they need them.
         * A null studyPath throws NullPointerException on the first read.
         */
        public NowPlaying(StudyPathDataMasterNew.StudyPath studyPath, SRTolerances srTolerances) {
            this.lessonDescription = studyPath.lessonDescription;
            this.lessonJson = studyPath.lessonJson;
            this.lessonMode = studyPath.lessonMode;
            this.lessonName = studyPath.lessonName;
            // Fixed marker rather than a copy: the study path's own lessonType goes to
            // lessonTypeModel on the next line instead.
            this.lessonType = "regular";
            this.lessonTypeModel = studyPath.lessonType;
            this.shufflerLevel = 0.0f;
            this.currentShufflerLevel = 0.0f;
            this.step = studyPath.step;
            this.studypathId = studyPath.studypathId;
            this.titleName = studyPath.titleName;
            this.srTolerances = srTolerances;
        }

        public int getFlowId() {
            return flowId;
        }

        public void setFlowId(int flowId) {
            this.flowId = flowId;
        }

        public String getLessonDescription() {
            return lessonDescription;
        }

        public void setLessonDescription(String lessonDescription) {
            this.lessonDescription = lessonDescription;
        }


        public String getLessonJson() {
            return lessonJson;
        }

        public void setLessonJson(String lessonJson) {
            this.lessonJson = lessonJson;
        }

        public String getLessonMode() {
            return lessonMode;
        }

        public void setLessonMode(String lessonMode) {
            this.lessonMode = lessonMode;
        }

        public String getLessonName() {
            return lessonName;
        }

        public void setLessonName(String lessonName) {
            this.lessonName = lessonName;
        }


        public String getLessonType() {
            return lessonType;
        }

        public void setLessonType(String lessonType) {
            this.lessonType = lessonType;
        }


        public String getLessonTypeModel() {
            return lessonTypeModel;
        }

        public void setLessonTypeModel(String lessonTypeModel) {
            this.lessonTypeModel = lessonTypeModel;
        }


        public String getLessonModel() {
            return lessonModel;
        }

        public void setLessonModel(String lessonModel) {
            this.lessonModel = lessonModel;
        }

        public Float getCurrentShufflerLevel() {
            return currentShufflerLevel;
        }

        public void setCurrentShufflerLevel(Float currentShufflerLevel) {
            this.currentShufflerLevel = currentShufflerLevel;
        }

        public Float getShufflerLevel() {
            return shufflerLevel;
        }

        public void setShufflerLevel(Float shufflerLevel) {
            this.shufflerLevel = shufflerLevel;
        }

        public int getStep() {
            return step;
        }

        public void setStep(int step) {
            this.step = step;
        }

        public int getStudypathId() {
            return studypathId;
        }

        public void setStudypathId(int studypathId) {
            this.studypathId = studypathId;
        }

        public String getTitleName() {
            return titleName;
        }

        public void setTitleName(String titleName) {
            this.titleName = titleName;
        }

        /**
         * The accessors use the singular SrTolerance while the field and JSON key are plural; both
         * name the same field.
         */
        public DsaNextStudy.SRTolerances getSrTolerance() {
            return srTolerances;
        }

        public void setSrTolerance(SRTolerances srTolerances) {
            this.srTolerances = srTolerances;
        }

    }
}
