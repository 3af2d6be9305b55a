/*
 * Bundles one lesson's course, product, lesson and position values with a tolerance setting into a
 * Gson-annotated object, filled through the full constructor. Only step has accessors. The other
 * private values can be read only by reflection-based serialisation such as Gson.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

public class StudyPathLessonInformation {
    @SerializedName("is_mt")
    private boolean isMt;
    @SerializedName("course_name")
    private String courseName;
    @SerializedName("product_id")
    private String productId;
    @SerializedName("lesson_name")
    private String lessonName;
    @SerializedName("lesson_code")
    private String lessonCode;
    @SerializedName("lesson_description")
    private String lessonDescription;
    @SerializedName("flow_id")
    private int flowId;
    @SerializedName("study_path")
    private int studyPath;
    @SerializedName("step")
    private int step;

    @SerializedName("sr_tolerance_level")
    private DsaNextStudy.SRTolerances srToleranceLevel;

    /**
     * flowId, studyPath and step are adjacent int parameters, so swapped arguments still compile.
     * stepRepeat is passed as a string and stored as given.
     */
    public StudyPathLessonInformation(boolean isMt, String courseName, String productId, String lessonName, String lessonCode, String lessonDescription, int flowId, int studyPath, int step, String stepRepeat, DsaNextStudy.SRTolerances srToleranceLevel) {
        this.isMt = isMt;
        this.courseName = courseName;
        this.productId = productId;
        this.lessonName = lessonName;
        this.lessonCode = lessonCode;
        this.lessonDescription = lessonDescription;
        this.flowId = flowId;
        this.studyPath = studyPath;
        this.step = step;
        this.stepRepeat = stepRepeat;
        this.srToleranceLevel = srToleranceLevel;
    }

    @SerializedName("step_repeat")
    private String stepRepeat;

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }
}
