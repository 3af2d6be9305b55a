/*
 * Keeps the state of the lesson currently being studied in a TinyDB store under fixed string keys,
 * with a field mirroring each value. Constructors copy values from a NowPlaying or
 * AdditionalProperty into the store through the setters, and each setter writes both the store and
 * its field. Each instance getter rereads its key from TinyDB and overwrites the field before
 * returning it, so the stored value, not the field, is what callers see. Instances built on the
 * same Context share these keys, so a value written by one instance is visible to another. Static
 * helpers read or write some keys without an instance.
 */
package com.belnenex.nsa.manager;

import android.content.Context;

import com.belnenex.nsa.model.DsaNextStudy;
import com.belnenex.nsa.util.TinyDB;

public class NewStudyPathManager {

    /**
     * Store keys, one per getter/setter pair. The flow index is kept under CURRENT_FLOW_ID, and
     * CURRENT_LESSON_JSON is also read by the static getCurrentLessonDirectory.
     */
    public static final String CURRENT_REPEAT_LESSON = "current_repeat_lesson";
    public static final String CURRENT_NEXT_LESSON = "current_next_lesson";
    public static final String CURRENT_MASTERY_TEST_TRIAL = "current_mastery_test_trial" ;
    public static final String CURRENT_MASTERY_TEST_POINT = "current_mastery_test_point" ;
    public static final String CURRENT_CERTIFICATION_LEVEL = "current_certification_level";
    public static final String CURRENT_CERTIFICATION_PLAN = "current_certification_plan" ;
    public static final String CURRENT_SR_TOLERANCE_ID = "current_sr_tolerance_id" ;
    public static final String CURRENT_SR_TOLERANCE_NAME = "current_sr_tolerance_name" ;
    public static final String CURRENT_FLOW_ID = "current_flow_id" ;
    public static final String CURRENT_LESSON_TYPE = "current_lesson_type" ;
    public static final String CURRENT_LESSON_TYPE_MODEL = "current_lesson_type_model" ;
    public static final String CURRENT_LESSON_MODEL = "current_lesson_model" ;
    public static final String CURRENT_SHUFFLER_LEVEL = "current_shuffler_level" ;
    /**
     * A separate key from CURRENT_SHUFFLER_LEVEL. Both hold floats: this one is filled from
     * NowPlaying.getShufflerLevel and the other from getCurrentShufflerLevel.
     */
    public static final String SHUFFLER_LEVEL = "shuffler_level" ;
    public static final String CURRENT_STEP = "current_step" ;
    public static final String CURRENT_STUDY_PATH_ID = "current_study_path_id" ;
    public static final String CURRENT_LESSON_MODE = "current_lesson_mode" ;
    public static final String CURRENT_LESSON_JSON = "current_lesson_json";
    public static final String CURRENT_TITLE_NAME = "current_title_name";
    public static final String CURRENT_LESSON_NAME = "current_lesson_name";
    public static final String CURRENT_LESSON_DESCRIPTION = "current_lesson_description";

    /**
     * Created in every constructor from mContext. Every instance accessor reads or writes through
     * it, so it is set before any setter runs.
     */
    private TinyDB tinyDB;

    /**
     * Stored by the NowPlaying constructors but not read again anywhere in this class.
     */
    private DsaNextStudy.NowPlaying nowPlaying;
    private Context mContext;

    private DsaNextStudy.AdditionalProperty additionalProperty;

    /**
     * These value fields act only as a cache. A getter always replaces them with the stored value
     * before returning, so a direct field change that skips the setter is never returned.
     */
    private boolean isRepeat;

    private boolean isNextLesson;

    private int currentMasteryTestTrial;

    private int currentMasteryTestPoint;

    private String currentCertificationPlan;

    private String currentCertificationLevel;

    private int srToleranceId;

    private String srToleranceName;

    private int currentFlowIndex;

    private String currentLessonType;

    private String currentLessonTypeModel;

    private String currentLessonModel;

    /**
     * The field is a primitive float while its accessors take and return Float. Passing null to
     * setCurrentShufflerLevel therefore throws NullPointerException when the value is unboxed,
     * before anything is stored.
     */
    private float currentShufflerLevel;

    private float shufflerLevel;

    private int currentStep;

    private int currentStudyPathId;

    private String currentLessonMode;

    private String currentLessonJson;

    private String currentTitleName;

    private String currentLessonName;

    private String currentLessonDescription;

    /**
     * Copies the full NowPlaying state into the store, then the certification level and the
     * mastery test trial and point passed in. Each field is assigned inside the setter argument,
     * and the setter then stores that same value, so field and store end equal.
     */
    public NewStudyPathManager(Context mContext, DsaNextStudy.NowPlaying nowPlaying, String currentCertificationLevel, int currentMasteryTestTrial, int currentMasteryTestPoint) {
        this.mContext = mContext;
        this.tinyDB = new TinyDB(this.mContext);
        this.nowPlaying = nowPlaying;
        this.currentCertificationLevel = currentCertificationLevel;

        // Assigning the field on the line above does not store anything. This setter call is what
        // writes the certification level to TinyDB.
        this.setCurrentCertificationLevel(this.currentCertificationLevel);
        this.setCurrentFlowIndex(this.currentFlowIndex = nowPlaying.getFlowId());
        this.setCurrentLessonDescription(this.currentLessonDescription = nowPlaying.getLessonDescription());
        this.setCurrentLessonJson(this.currentLessonJson = nowPlaying.getLessonJson());
        this.setCurrentLessonMode(this.currentLessonMode = nowPlaying.getLessonMode());
        this.setCurrentLessonName(this.currentLessonName = nowPlaying.getLessonName());
        this.setCurrentLessonType(this.currentLessonType = nowPlaying.getLessonType());
        this.setCurrentLessonTypeModel(this.currentLessonTypeModel = nowPlaying.getLessonTypeModel());
        this.setShufflerLevel(this.shufflerLevel = nowPlaying.getShufflerLevel());
        this.setCurrentShufflerLevel(this.currentShufflerLevel = nowPlaying.getCurrentShufflerLevel());
        this.setCurrentStep(this.currentStep = nowPlaying.getStep());
        this.setCurrentStudyPathId(this.currentStudyPathId = nowPlaying.getStudypathId());
        this.setCurrentTitleName(this.currentTitleName = nowPlaying.getTitleName());
        // The SR tolerance keys are written only when NowPlaying has a tolerance object. If it is
        // null, whatever was stored earlier under both keys stays in place.
        if (nowPlaying.getSrTolerance() != null) {
            // A zero id is stored as 0 and any other id is copied, so a tolerance with id 3 stores
            // 3 and one with id 0 stores 0.
            if (nowPlaying.getSrTolerance().getId() != 0) {
                this.setSrToleranceId(this.srToleranceId = nowPlaying.getSrTolerance().getId());
            } else {
                this.setSrToleranceId(0);
            }
            // A null name is stored as the empty string, the same as an empty name. For example, a
            // tolerance with id 3 and a null name stores 3 and "".
            if (nowPlaying.getSrTolerance().getName() == null || nowPlaying.getSrTolerance().getName().equals("")) {
                this.setSrToleranceName("");
            } else {
                this.setSrToleranceName(this.srToleranceName = nowPlaying.getSrTolerance().getName());
            }
        }
        // The mastery values come from the arguments, not from NowPlaying, and are written last.
        this.currentMasteryTestTrial = currentMasteryTestTrial;
        this.setCurrentMasteryTestTrial(currentMasteryTestTrial);
        this.currentMasteryTestPoint = currentMasteryTestPoint;
        this.setCurrentMasteryTestPoint(currentMasteryTestPoint);
    }


    /**
     * Same copy as the first constructor, but it writes no certification level, no mastery trial
     * or point, and no current shuffler level. Those keys keep their previously stored values.
     * Only the plain shuffler level is written.
     */
    public NewStudyPathManager(Context mContext, DsaNextStudy.NowPlaying nowPlaying) {
        this.mContext = mContext;
        this.tinyDB = new TinyDB(this.mContext);
        this.nowPlaying = nowPlaying;

        this.setCurrentFlowIndex(this.currentFlowIndex = nowPlaying.getFlowId());
        this.setCurrentLessonDescription(this.currentLessonDescription = nowPlaying.getLessonDescription());
        this.setCurrentLessonJson(this.currentLessonJson = nowPlaying.getLessonJson());
        this.setCurrentLessonMode(this.currentLessonMode = nowPlaying.getLessonMode());
        this.setCurrentLessonName(this.currentLessonName = nowPlaying.getLessonName());
        this.setCurrentLessonType(this.currentLessonType = nowPlaying.getLessonType());
        this.setCurrentLessonTypeModel(this.currentLessonTypeModel = nowPlaying.getLessonTypeModel());
        this.setShufflerLevel(this.shufflerLevel = nowPlaying.getShufflerLevel());
        this.setCurrentStep(this.currentStep = nowPlaying.getStep());
        this.setCurrentStudyPathId(this.currentStudyPathId = nowPlaying.getStudypathId());
        this.setCurrentTitleName(this.currentTitleName = nowPlaying.getTitleName());
        // Same SR tolerance rule as above: skipped entirely when the tolerance object is null, id
        // copied as is, and a null or empty name stored as "".
        if (nowPlaying.getSrTolerance() != null) {
            if (nowPlaying.getSrTolerance().getId() != 0) {
                this.setSrToleranceId(this.srToleranceId = nowPlaying.getSrTolerance().getId());
            } else {
                this.setSrToleranceId(0);
            }
            if (nowPlaying.getSrTolerance().getName() == null || nowPlaying.getSrTolerance().getName().equals("")) {
                this.setSrToleranceName("");
            } else {
                this.setSrToleranceName(this.srToleranceName = nowPlaying.getSrTolerance().getName());
            }
        }
    }

    /**
     * Writes only the allow-next and allow-repeat flags. All lesson keys in the store are left as
     * they were.
     */
    public NewStudyPathManager(Context mContext, DsaNextStudy.AdditionalProperty additionalProperty) {
        this.mContext = mContext;
        this.additionalProperty = additionalProperty;
        this.tinyDB = new TinyDB(this.mContext);

        this.setNextLesson(this.isNextLesson = additionalProperty.isAllowNext());
        this.setRepeat(this.isRepeat = additionalProperty.isAllowRepeat());
    }


    /**
     * Writes only the certification level. Other keys are untouched.
     */
    public NewStudyPathManager(Context mContext, String currentCertificationLevel) {
        this.mContext = mContext;
        this.tinyDB = new TinyDB(this.mContext);
        this.currentCertificationLevel = currentCertificationLevel;
        this.setCurrentCertificationLevel(this.currentCertificationLevel);
    }

    /**
     * Writes nothing. Use it to read state stored earlier by another instance on the same Context.
     */
    public NewStudyPathManager(Context mContext) {
        this.mContext = mContext;

        this.tinyDB = new TinyDB(this.mContext);
    }



    /**
     * Reads CURRENT_REPEAT_LESSON from the store rather than trusting the field. A flag set by the
     * AdditionalProperty constructor on another instance is therefore seen here.
     */
    public boolean isRepeat() {
        this.isRepeat = this.tinyDB.getBoolean(CURRENT_REPEAT_LESSON);
        return this.isRepeat;
    }

    public void setRepeat(boolean repeat) {
        this.tinyDB.putBoolean(CURRENT_REPEAT_LESSON, repeat);
        this.isRepeat = repeat;
    }

    /**
     * Reads CURRENT_NEXT_LESSON from the store, so a flag written by any instance on this Context
     * is the one returned.
     */
    public boolean isNextLesson() {
        this.isNextLesson = this.tinyDB.getBoolean(CURRENT_NEXT_LESSON);
        return this.isNextLesson;
    }

    public void setNextLesson(boolean nextLesson) {
        this.tinyDB.putBoolean(CURRENT_NEXT_LESSON, nextLesson);
        this.isNextLesson = nextLesson;
    }

    /**
     * The trial count is written only by the five-argument constructor or by this class's setter.
     */
    public int getCurrentMasteryTestTrial() {
        this.currentMasteryTestTrial = this.tinyDB.getInt(CURRENT_MASTERY_TEST_TRIAL);
        return this.currentMasteryTestTrial;
    }

    public void setCurrentMasteryTestTrial(int currentMasteryTestTrial) {
        this.tinyDB.putInt(CURRENT_MASTERY_TEST_TRIAL, currentMasteryTestTrial);
        this.currentMasteryTestTrial = currentMasteryTestTrial;
    }

    public int getCurrentMasteryTestPoint() {
        this.currentMasteryTestPoint = this.tinyDB.getInt(CURRENT_MASTERY_TEST_POINT);
        return this.currentMasteryTestPoint;
    }

    public void setCurrentMasteryTestPoint(int currentMasteryTestPoint) {
        this.tinyDB.putInt(CURRENT_MASTERY_TEST_POINT, currentMasteryTestPoint);
        this.currentMasteryTestPoint = currentMasteryTestPoint;
    }

    public String getCurrentCertificationPlan() {
        this.currentCertificationPlan = this.tinyDB.getString(CURRENT_CERTIFICATION_PLAN);
        return this.currentCertificationPlan;
    }

    public void setCurrentCertificationPlan(String currentCertificationPlan) {
        this.tinyDB.putString(CURRENT_CERTIFICATION_PLAN, currentCertificationPlan);
        this.currentCertificationPlan = currentCertificationPlan;
    }

    public String getCurrentCertificationLevel() {
        this.currentCertificationLevel = this.tinyDB.getString(CURRENT_CERTIFICATION_LEVEL);
        return this.currentCertificationLevel;
    }

    /**
     * Some setters assign the field before storing and others store first. Both steps always
     * happen, so the order does not change the result.
     */
    public void setCurrentCertificationLevel(String currentCertificationLevel) {
        this.currentCertificationLevel = currentCertificationLevel;
        this.tinyDB.putString(CURRENT_CERTIFICATION_LEVEL, currentCertificationLevel);
    }

    public int getSrToleranceId() {
        this.srToleranceId = this.tinyDB.getInt(CURRENT_SR_TOLERANCE_ID);
        return this.srToleranceId;
    }

    /**
     * Stores the field after assigning it, so the field and the store hold the same id.
     */
    public void setSrToleranceId(int srToleranceId) {
        this.srToleranceId = srToleranceId;
        this.tinyDB.putInt(CURRENT_SR_TOLERANCE_ID, this.srToleranceId);
    }

    public String getSrToleranceName() {
        this.srToleranceName = this.tinyDB.getString(CURRENT_SR_TOLERANCE_NAME);
        return this.srToleranceName;
    }

    public void setSrToleranceName(String srToleranceName) {
        this.srToleranceName = srToleranceName;
        this.tinyDB.putString(CURRENT_SR_TOLERANCE_NAME, this.srToleranceName);
    }

    /**
     * The flow index is read from the CURRENT_FLOW_ID key, which the constructors fill from
     * NowPlaying.getFlowId.
     */
    public int getCurrentFlowIndex() {
        this.currentFlowIndex = this.tinyDB.getInt(CURRENT_FLOW_ID);
        return this.currentFlowIndex;
    }

    public void setCurrentFlowIndex(int currentFlowIndex) {
        this.tinyDB.putInt(CURRENT_FLOW_ID, currentFlowIndex);
        this.currentFlowIndex = currentFlowIndex;
    }


    public String getCurrentLessonType() {
        this.currentLessonType = this.tinyDB.getString(CURRENT_LESSON_TYPE);
        return this.currentLessonType;
    }

    public void setCurrentLessonType(String currentLessonType) {
        this.currentLessonType = currentLessonType;
        this.tinyDB.putString(CURRENT_LESSON_TYPE, this.currentLessonType);
    }


    public String getCurrentLessonTypeModel() {
        this.currentLessonTypeModel = this.tinyDB.getString(CURRENT_LESSON_TYPE_MODEL);
        return this.currentLessonTypeModel;
    }

    public void setCurrentLessonTypeModel(String currentLessonTypeModel) {
        this.currentLessonTypeModel = currentLessonTypeModel;
        this.tinyDB.putString(CURRENT_LESSON_TYPE_MODEL, this.currentLessonTypeModel);
    }

    /**
     * No constructor writes CURRENT_LESSON_MODEL. This returns whatever was last stored through
     * setCurrentLessonModel, from any instance.
     */
    public String getCurrentLessonModel() {
        this.currentLessonModel = this.tinyDB.getString(CURRENT_LESSON_MODEL);
        return this.currentLessonModel;
    }

    public void setCurrentLessonModel(String currentLessonModel) {
        this.currentLessonModel = currentLessonModel;
        this.tinyDB.putString(CURRENT_LESSON_MODEL, this.currentLessonModel);
    }

    /**
     * Reads the float into the primitive field, and the return then boxes it into a Float.
     */
    public Float getCurrentShufflerLevel() {
        this.currentShufflerLevel = this.tinyDB.getFloat(CURRENT_SHUFFLER_LEVEL);
        return this.currentShufflerLevel;
    }

    /**
     * The Float argument is unboxed into the field first, so a null argument fails here and never
     * reaches the store.
     */
    public void setCurrentShufflerLevel(Float currentShufflerLevel) {
        this.currentShufflerLevel = currentShufflerLevel;
        this.tinyDB.putFloat(CURRENT_SHUFFLER_LEVEL, currentShufflerLevel);
    }

    public Float getShufflerLevel() {
        this.shufflerLevel = this.tinyDB.getFloat(SHUFFLER_LEVEL);
        return this.shufflerLevel;
    }

    /**
     * Same unboxing as setCurrentShufflerLevel, so a null argument fails before the value is
     * stored under SHUFFLER_LEVEL.
     */
    public void setShufflerLevel(Float shufflerLevel) {
        this.shufflerLevel = shufflerLevel;
        this.tinyDB.putFloat(SHUFFLER_LEVEL, shufflerLevel);
    }


    public int getCurrentStep() {
        this.currentStep = this.tinyDB.getInt(CURRENT_STEP);
        return this.currentStep;
    }

    public void setCurrentStep(int currentStep) {
        this.tinyDB.putInt(CURRENT_STEP, currentStep);
        this.currentStep = currentStep;
    }

    /**
     * Reads the same key as the static getCurrentStudyPathIndex, so both return the same int.
     */
    public int getCurrentStudyPathId() {
        this.currentStudyPathId = this.tinyDB.getInt(CURRENT_STUDY_PATH_ID);
        return this.currentStudyPathId;
    }

    public void setCurrentStudyPathId(int currentStudyPathId) {
        this.tinyDB.putInt(CURRENT_STUDY_PATH_ID, currentStudyPathId);
        this.currentStudyPathId = currentStudyPathId;
    }

    public String getCurrentLessonMode() {
        this.currentLessonMode = this.tinyDB.getString(CURRENT_LESSON_MODE);
        return this.currentLessonMode;
    }

    public void setCurrentLessonMode(String currentLessonMode) {
        this.tinyDB.putString(CURRENT_LESSON_MODE, currentLessonMode);
        this.currentLessonMode = currentLessonMode;
    }

    public void setCurrentLessonJson(String currentLessonJson) {
        this.tinyDB.putString(CURRENT_LESSON_JSON, currentLessonJson);
        this.currentLessonJson = currentLessonJson;
    }


    /**
     * Returns the same stored string as the static getCurrentLessonDirectory, and also refreshes
     * the field.
     */
    public String getCurrentLessonJson() {
        this.currentLessonJson = this.tinyDB.getString(CURRENT_LESSON_JSON);
        return this.currentLessonJson;
    }

    /**
     * Builds a fresh TinyDB from the given Context on each call and returns the string stored
     * under CURRENT_LESSON_JSON. That is the value written by setCurrentLessonJson or by the
     * NowPlaying constructors.
     */
    public static String getCurrentLessonDirectory(Context context){
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getString(CURRENT_LESSON_JSON);
    }

    public String getCurrentTitleName() {
        this.currentTitleName = this.tinyDB.getString(CURRENT_TITLE_NAME);
        return this.currentTitleName;
    }

    public void setCurrentTitleName(String currentTitleName) {
        this.tinyDB.putString(CURRENT_TITLE_NAME, currentTitleName);
        this.currentTitleName = currentTitleName;
    }

    public String getCurrentLessonName() {
        this.currentLessonName = this.tinyDB.getString(CURRENT_LESSON_NAME);
        return this.currentLessonName;
    }

    public void setCurrentLessonName(String currentLessonName) {
        this.tinyDB.putString(CURRENT_LESSON_NAME, currentLessonName);
        this.currentLessonName = currentLessonName;
    }

    public String getCurrentLessonDescription() {
        this.currentLessonDescription = this.tinyDB.getString(CURRENT_LESSON_DESCRIPTION);
        return this.currentLessonDescription;
    }

    public void setCurrentLessonDescription(String currentLessonDescription) {
        this.tinyDB.putString(CURRENT_LESSON_DESCRIPTION, currentLessonDescription);
        this.currentLessonDescription = currentLessonDescription;
    }

    /**
     * Uses the literal key "currentStudyPath", which is not among the constants and is distinct
     * from CURRENT_STUDY_PATH_ID. It pairs only with setCurrentStudyPath below.
     */
    public static String getCurrentStudyPath(Context context){
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getString("currentStudyPath");
    }

    /**
     * Writes through a new TinyDB on the given Context. The string is not mirrored in any instance
     * field, so only getCurrentStudyPath reads it back.
     */
    public static void setCurrentStudyPath(Context context, String studyPath){
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putString("currentStudyPath", studyPath);
    }

    /**
     * Returns the int stored under CURRENT_STUDY_PATH_ID, the id the NowPlaying constructors copy
     * from getStudypathId, without needing an instance.
     */
    public static int getCurrentStudyPathIndex(Context context){
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getInt(CURRENT_STUDY_PATH_ID);
    }

}
