/*
 * Keeps the learner's place in a study path and stores it through TinyDB, so the position outlives
 * the object. A constructor parses a study-path JSON file into StudyPathDataMaster (or into
 * StudyPathDataMasterNew) and then calls checkNowLesson, which checks the stored indices against
 * the parsed data. Each instance getter re-reads its value from TinyDB and each setter writes
 * TinyDB first, so the fields are only a copy of the stored state. checkNowLesson, setNextLesson,
 * resetLesson and setCurrentLesson all copy one study-path entry's fields into storage. The static
 * helpers reach the same keys without needing an instance.
 */
package com.belnenex.nsa.manager;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belnenex.nsa.model.DsaFlowDataMaster;
import com.belnenex.nsa.model.StudyPathDataMaster;
import com.belnenex.nsa.model.StudyPathDataMasterNew;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.TinyDB;

import java.util.List;

public class StudyPathManager {
    /**
     * Holds the stored state; every instance getter overwrites its field from here, so a value
     * written by another instance or a static helper is picked up on the next get.
     */
    private TinyDB tinyDB;
    private Context mContext;
    private StudyPathDataMaster studyPathDataMaster;
    private StudyPathDataMasterNew studyPathDataMasterNew;
    private String currentCertificationPlan; // certification plan
    private String currentCourseType; // course type
    private int currentUnit; // unit of the current content
    private int currentStep; // current lesson step
    private int currentJsonStep; // directly from json
    /**
     * Indexes studyPaths inside the Content chosen by currentContentIndex, so it is only
     * meaningful together with that index.
     */
    private int currentStudyPathIndex; // study path index, 0 is the first lesson in a content, 1 is the 2nd, etc
    /**
     * Indexes studyPathDataMaster.contents; the unit number is a separate value read from the
     * chosen Content.
     */
    private int currentContentIndex; // content index. NOT UNIT
    private String currentLessonMode; // lesson mode
    private String currentLessonJson; // current lesson json file
    private String currentTitleName; // current title name
    private String currentLessonName; // current lesson name
    private String currentLessonDescription; // current lesson description
    private String jsonFileName;
    private List<String> images;

    /**
     * Private key, so the flow index is reachable only through the two static helpers near the end
     * of the class.
     */
    private static final String STUDYPATH_FLOW_INDEX = "study_path_flow_index";
    /**
     * The public keys are shared by the instance methods and the static helpers, so both paths
     * read and write the same stored values.
     */
    public static final String CURRENT_CERTIFICATION_PLAN = "current_certification_plan";
    public static final String CURRENT_STUDY_PATH_INDEX = "current_study_path_index";
    public static final String CURRENT_CONTENT_INDEX = "current_content_index";
    public static final String CURRENT_LESSON_MODE = "current_lesson_mode";
    public static final String CURRENT_LESSON_JSON = "current_lesson_json";
    public static final String CURRENT_TITLE_NAME = "current_title_name";
    public static final String CURRENT_LESSON_NAME = "current_lesson_name";
    public static final String CURRENT_LESSON_DESCRIPTION = "current_lesson_description";
    public static final String CURRENT_COURSE_TYPE = "current_course_type";
    public static final String CURRENT_STEP = "current_step";
    public static final String CURRENT_JSON_STEP = "current_json_step";
    public static final String CURRENT_UNIT = "current_unit";

    /**
     * Reads the default file from the app's assets rather than from the download folder. There is
     * no try block here, so a failed parse or an empty contents list makes the constructor throw.
     */
    public StudyPathManager(Context context) {
        mContext = context;
        tinyDB = new TinyDB(context);
        jsonFileName = "fe_studypath.json";
        initStudyPathDataMaster();
        checkNowLesson();
    }

    /**
     * Reads the named file from the download folder. Only a NullPointerException from
     * checkNowLesson is caught, which covers a file that parsed to null; an
     * IndexOutOfBoundsException from an empty list still escapes.
     */
    public StudyPathManager(Context context, String jsonFileName) {
        mContext = context;
        tinyDB = new TinyDB(context);
        this.jsonFileName = jsonFileName;
        initStudyPathDataMaster(jsonFileName);

        try {
            checkNowLesson();
        } catch (NullPointerException e) {
            Log.d("StudyPathManager", "JSON not found | probably not downloaded yet");
        }

        Log.d("StudyPathManager", "current study path: " + jsonFileName);
    }

    /**
     * Parses the file into studyPathDataMasterNew only; studyPathDataMaster is not assigned here,
     * while checkNowLesson and the lesson setters work from studyPathDataMaster. The newFormat
     * value itself is never read.
     */
    public StudyPathManager(Context context, String jsonFileName, Boolean newFormat) {
        mContext = context;
        tinyDB = new TinyDB(context);
        this.jsonFileName = jsonFileName;

        initStudyPathDataMasterNew(jsonFileName);

        try {
            checkNowLesson();
        } catch (NullPointerException e) {
            Log.d("StudyPathManager", "JSON not found | probably not downloaded yet");
        }

        Log.d("StudyPathManager", "current study path: " + jsonFileName);
    }

    private void initStudyPathDataMaster(String fileName) {
        AppUtil asset = new AppUtil();
        Gson gson = new GsonBuilder().serializeNulls().create();
        // Gson returns null for null input, so a file that cannot be read leaves
        // studyPathDataMaster null, and the next dereference throws.
        studyPathDataMaster = gson.fromJson(asset.readTextFileFromStorage(FileManager.getDownloadFolder(mContext), fileName), StudyPathDataMaster.class);
    }

    private void initStudyPathDataMasterNew(String fileName) {
        AppUtil asset = new AppUtil();
        Gson gson = new GsonBuilder().serializeNulls().create();
        studyPathDataMasterNew = gson.fromJson(asset.readTextFileFromStorage(FileManager.getDownloadFolder(mContext), fileName), StudyPathDataMasterNew.class);
    }

    public String getCurrentCertificationPlan() {
        currentCertificationPlan = tinyDB.getString(CURRENT_CERTIFICATION_PLAN);
        return currentCertificationPlan;
    }

    public void setCurrentCertificationPlan(String currentCertificationPlan) {
        tinyDB.putString(CURRENT_CERTIFICATION_PLAN, currentCertificationPlan);
        this.currentCertificationPlan = currentCertificationPlan;
    }

    public String getCurrentCourseType() {
        currentCourseType = tinyDB.getString(CURRENT_COURSE_TYPE);
        return currentCourseType;
    }

    public void setCurrentCourseType(String currentCourseType) {
        tinyDB.putString(CURRENT_COURSE_TYPE, currentCourseType);
        this.currentCourseType = currentCourseType;
    }

    public int getCurrentUnit() {
        currentUnit = tinyDB.getInt(CURRENT_UNIT);
        return currentUnit;
    }

    public void setCurrentUnit(int currentUnit) {
        tinyDB.putInt(CURRENT_UNIT, currentUnit);
        this.currentUnit = currentUnit;
    }

    public int getCurrentStep() {
        currentStep = tinyDB.getInt(CURRENT_STEP);
        return currentStep;
    }

    public void setCurrentStep(int currentStep) {
        tinyDB.putInt(CURRENT_STEP, currentStep);
        this.currentStep = currentStep;
    }

    public int getCurrentJsonStep() {
        currentJsonStep = tinyDB.getInt(CURRENT_JSON_STEP);
        return currentJsonStep;
    }

    public void setCurrentJsonStep(int currentJsonStep) {
        tinyDB.putInt(CURRENT_JSON_STEP, currentJsonStep);
        this.currentJsonStep = currentJsonStep;
    }

    public int getCurrentStudyPathIndex() {
        currentStudyPathIndex = tinyDB.getInt(CURRENT_STUDY_PATH_INDEX);
        return currentStudyPathIndex;
    }

    public void setCurrentStudyPathIndex(int currentStudyPathIndex) {
        tinyDB.putInt(CURRENT_STUDY_PATH_INDEX, currentStudyPathIndex);
        this.currentStudyPathIndex = currentStudyPathIndex;
    }

    public int getCurrentContentIndex() {
        currentContentIndex = tinyDB.getInt(CURRENT_CONTENT_INDEX);
        return currentContentIndex;
    }

    public void setCurrentContentIndex(int currentContentIndex) {
        tinyDB.putInt(CURRENT_CONTENT_INDEX, currentContentIndex);
        this.currentContentIndex = currentContentIndex;
    }

    public String getCurrentLessonMode() {
        currentLessonMode = tinyDB.getString(CURRENT_LESSON_MODE);
        return currentLessonMode;
    }

    public void setCurrentLessonMode(String currentLessonMode) {
        tinyDB.putString(CURRENT_LESSON_MODE, currentLessonMode);
        this.currentLessonMode = currentLessonMode;
    }

    public String getCurrentLessonJson() {
        currentLessonJson = tinyDB.getString(CURRENT_LESSON_JSON);
        return currentLessonJson;
    }

    /**
     * Needs no instance and no parsed file; it returns the same stored value as
     * getCurrentLessonJson.
     */
    public static String getCurrentLessonDirectory(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getString(CURRENT_LESSON_JSON);
    }

    public void setCurrentLessonJson(String currentLessonJson) {
        tinyDB.putString(CURRENT_LESSON_JSON, currentLessonJson);
        this.currentLessonJson = currentLessonJson;
    }

    public String getCurrentTitleName() {
        currentTitleName = tinyDB.getString(CURRENT_TITLE_NAME);
        return currentTitleName;
    }

    public void setCurrentTitleName(String currentTitleName) {
        tinyDB.putString(CURRENT_TITLE_NAME, currentTitleName);
        this.currentTitleName = currentTitleName;
    }

    public String getCurrentLessonName() {
        currentLessonName = tinyDB.getString(CURRENT_LESSON_NAME);
        return currentLessonName;
    }

    public void setCurrentLessonName(String currentLessonName) {
        tinyDB.putString(CURRENT_LESSON_NAME, currentLessonName);
        this.currentLessonName = currentLessonName;
    }

    public String getCurrentLessonDescription() {
        currentLessonDescription = tinyDB.getString(CURRENT_LESSON_DESCRIPTION);
        return currentLessonDescription;
    }

    public void setCurrentLessonDescription(String currentLessonDescription) {
        tinyDB.putString(CURRENT_LESSON_DESCRIPTION, currentLessonDescription);
        this.currentLessonDescription = currentLessonDescription;
    }

    /**
     * Brings the stored lesson back in line with the parsed file, for example after the file has
     * been replaced with different contents. Callers must first make sure that studyPathDataMaster
     * is non-null.
     */
    public void checkNowLesson() {
        // Log the already stored data
        Log.d(this.getClass().getSimpleName(), "certificationPlan: " + getCurrentCertificationPlan()
                + "\n currentUnit: " + getCurrentUnit()
                + "\n currentStudyPathIndex: " + getCurrentStudyPathIndex()
                + "\n currentLessonJson: " + getCurrentLessonJson()
                + "\n currentTitleName: " + getCurrentTitleName()
                + "\n currentLessonName: " + getCurrentLessonName()
                + "\n currentLessonDescription: " + getCurrentLessonDescription()
                + "\n currentLessonMode: " + getCurrentLessonMode()
                + "\n currentStep: " + getCurrentStep()
        );

        // An out-of-range content index triggers a full reset. For example, with 3 contents the
        // valid indices are 0 to 2, so a stored 3 fails 3 > 2 and leads to resetLesson. With an
        // empty contents list, index 0 fails 0 > -1, and resetLesson then throws on get(0).
        if ((getCurrentContentIndex() > studyPathDataMaster.contents.size()-1) || (getCurrentContentIndex() < 0)) {
            resetLesson();
        } else if ((getCurrentStudyPathIndex() <= studyPathDataMaster.contents.get(getCurrentContentIndex()).studyPaths.size()-1) && (getCurrentStudyPathIndex() >= 0)
                && (!getCurrentCertificationPlan().equals(studyPathDataMaster.certificationPlan)
                || !(getCurrentLessonJson().equals(studyPathDataMaster.contents.get(getCurrentContentIndex()).studyPaths.get(getCurrentStudyPathIndex()).lessonJson))
                || !(getCurrentTitleName().equals(studyPathDataMaster.contents.get(getCurrentContentIndex()).studyPaths.get(getCurrentStudyPathIndex()).titleName))
                || !(getCurrentLessonName().equals(studyPathDataMaster.contents.get(getCurrentContentIndex()).studyPaths.get(getCurrentStudyPathIndex()).lessonName))
                || !(getCurrentLessonDescription().equals(studyPathDataMaster.contents.get(getCurrentContentIndex()).studyPaths.get(getCurrentStudyPathIndex()).lessonDescription))
                || !(getCurrentLessonMode().equals(studyPathDataMaster.contents.get(getCurrentContentIndex()).studyPaths.get(getCurrentStudyPathIndex()).lessonMode))
                || !(getCurrentStep() == studyPathDataMaster.contents.get(getCurrentContentIndex()).studyPaths.get(getCurrentStudyPathIndex()).step)))
        {
            // Rewrites every field from the entry at the stored indices. The indices themselves
            // are not changed.
            setCurrentCertificationPlan(studyPathDataMaster.certificationPlan);
            setCurrentUnit(studyPathDataMaster.contents.get(getCurrentContentIndex()).unit);
            setCurrentLessonJson(studyPathDataMaster.contents.get(getCurrentContentIndex()).studyPaths.get(getCurrentStudyPathIndex()).lessonJson);
            setCurrentTitleName(studyPathDataMaster.contents.get(getCurrentContentIndex()).studyPaths.get(getCurrentStudyPathIndex()).titleName);
            setCurrentLessonName(studyPathDataMaster.contents.get(getCurrentContentIndex()).studyPaths.get(getCurrentStudyPathIndex()).lessonName);
            setCurrentLessonDescription(studyPathDataMaster.contents.get(getCurrentContentIndex()).studyPaths.get(getCurrentStudyPathIndex()).lessonDescription);
            setCurrentLessonMode(studyPathDataMaster.contents.get(getCurrentContentIndex()).studyPaths.get(getCurrentStudyPathIndex()).lessonMode);
            setCurrentStep(studyPathDataMaster.contents.get(getCurrentContentIndex()).studyPaths.get(getCurrentStudyPathIndex()).step);
            // Both step keys get the same entry value. Only setCurrentStep is used in the
            // comparison above, so the json step keeps the value as it was loaded.
            setCurrentJsonStep(studyPathDataMaster.contents.get(getCurrentContentIndex()).studyPaths.get(getCurrentStudyPathIndex()).step);
        }

        Log.d(this.getClass().getSimpleName(), "AFTER SET | certificationPlan: " + getCurrentCertificationPlan()
                + "\n currentUnit: " + getCurrentUnit()
                + "\n currentStudyPathIndex: " + getCurrentStudyPathIndex()
                + "\n currentLessonJson: " + getCurrentLessonJson()
                + "\n currentTitleName: " + getCurrentTitleName()
                + "\n currentLessonName: " + getCurrentLessonName()
                + "\n currentLessonDescription: " + getCurrentLessonDescription()
                + "\n currentLessonMode: " + getCurrentLessonMode()
                + "\n currentStep: " + getCurrentStep()
                + "\n currentJsonStep: " + getCurrentJsonStep()
        );
    }

    /**
     * Moves to the next lesson within the current content. At the end of that content it moves to
     * the first lesson of the next content. For example, with 3 lessons and stored index 2, the
     * check 2 < 2 fails, so the content index goes up by one and the lesson index becomes 0.
     */
    public void setNextLesson() {
        // Assumes the stored content index is valid; an index out of range throws here before any
        // state changes.
        int currentStudyPathListSize = studyPathDataMaster.contents.get(getCurrentContentIndex()).studyPaths.size();
        if (getCurrentStudyPathIndex() < currentStudyPathListSize-1) {
            setCurrentStudyPathIndex(getCurrentStudyPathIndex() + 1);
        } else {
            int currentStudyPathList = studyPathDataMaster.contents.size();
            if (getCurrentContentIndex() < currentStudyPathList-1) {
                setCurrentContentIndex(getCurrentContentIndex() + 1);
                setCurrentStudyPathIndex(0);
            } else {
                // At the last lesson of the last content both indices stay as they are, so the
                // copy below simply rewrites the current lesson.
                Log.d(this.getClass().getSimpleName(), "NO MORE CONTENT NOR STUDYPATH. ALL FINISHED");
            }
        }

        // The copy runs on every path, so storage always matches the entry at the (possibly new)
        // indices.
        setCurrentCertificationPlan(studyPathDataMaster.certificationPlan);
        setCurrentUnit(studyPathDataMaster.contents.get(getCurrentContentIndex()).unit);
        setCurrentLessonJson(studyPathDataMaster.contents.get(getCurrentContentIndex()).studyPaths.get(getCurrentStudyPathIndex()).lessonJson);
        setCurrentTitleName(studyPathDataMaster.contents.get(getCurrentContentIndex()).studyPaths.get(getCurrentStudyPathIndex()).titleName);
        setCurrentLessonName(studyPathDataMaster.contents.get(getCurrentContentIndex()).studyPaths.get(getCurrentStudyPathIndex()).lessonName);
        setCurrentLessonDescription(studyPathDataMaster.contents.get(getCurrentContentIndex()).studyPaths.get(getCurrentStudyPathIndex()).lessonDescription);
        setCurrentLessonMode(studyPathDataMaster.contents.get(getCurrentContentIndex()).studyPaths.get(getCurrentStudyPathIndex()).lessonMode);
        setCurrentStep(studyPathDataMaster.contents.get(getCurrentContentIndex()).studyPaths.get(getCurrentStudyPathIndex()).step);
        setCurrentJsonStep(studyPathDataMaster.contents.get(getCurrentContentIndex()).studyPaths.get(getCurrentStudyPathIndex()).step);

        Log.d(this.getClass().getSimpleName(), "AFTER SET NEXT LESSON | certificationPlan: " + getCurrentCertificationPlan()
                + "\n currentUnit: " + getCurrentUnit()
                + "\n currentStudyPathIndex: " + getCurrentStudyPathIndex()
                + "\n currentLessonJson: " + getCurrentLessonJson()
                + "\n currentTitleName: " + getCurrentTitleName()
                + "\n currentLessonName: " + getCurrentLessonName()
                + "\n currentLessonDescription: " + getCurrentLessonDescription()
                + "\n currentLessonMode: " + getCurrentLessonMode()
                + "\n currentStep: " + getCurrentStep()
                + "\n currentJsonStep: " + getCurrentJsonStep()
        );
    }

    /**
     * Points everything at the first lesson of the first content. It needs at least one content
     * with at least one study path, otherwise get(0) throws.
     */
    public void resetLesson() {
        Log.d(this.getClass().getSimpleName(), "Setting the default value json");
        // Set it to very first lesson
        setCurrentStudyPathIndex(0);
        setCurrentContentIndex(0);
        setCurrentCertificationPlan(studyPathDataMaster.certificationPlan);
        setCurrentUnit(studyPathDataMaster.contents.get(0).unit);
        setCurrentLessonJson(studyPathDataMaster.contents.get(0).studyPaths.get(0).lessonJson);
        setCurrentTitleName(studyPathDataMaster.contents.get(0).studyPaths.get(0).titleName);
        setCurrentLessonName(studyPathDataMaster.contents.get(0).studyPaths.get(0).lessonName);
        setCurrentLessonDescription(studyPathDataMaster.contents.get(0).studyPaths.get(0).lessonDescription);
        setCurrentLessonMode(studyPathDataMaster.contents.get(0).studyPaths.get(0).lessonMode);
        setCurrentStep(studyPathDataMaster.contents.get(0).studyPaths.get(0).step);
        setCurrentJsonStep(studyPathDataMaster.contents.get(0).studyPaths.get(0).step);
    }

    private void initStudyPathDataMaster() {
        AppUtil asset = new AppUtil();
        Gson gson = new GsonBuilder().serializeNulls().create();
        // Uses the asset reader, unlike the one-argument version, which reads from the download
        // folder.
        studyPathDataMaster = gson.fromJson(asset.readTextFileFromAssets(mContext, jsonFileName), StudyPathDataMaster.class);
    }

    /**
     * The currentUnit parameter is a content index, not the unit number: it is stored as the
     * content index, and the unit comes from that Content. Neither index is bounds-checked, but
     * both indices are stored before any list access, so an out-of-range value is saved and then
     * get throws.
     */
    public void setCurrentLesson(int currentUnit, int currentLesson) {
        setCurrentStudyPathIndex(currentLesson);
        setCurrentContentIndex(currentUnit);
        setCurrentCertificationPlan(studyPathDataMaster.certificationPlan);
        setCurrentUnit(studyPathDataMaster.contents.get(currentUnit).unit);
        setCurrentLessonJson(studyPathDataMaster.contents.get(currentUnit).studyPaths.get(currentLesson).lessonJson);
        setCurrentTitleName(studyPathDataMaster.contents.get(currentUnit).studyPaths.get(currentLesson).titleName);
        setCurrentLessonName(studyPathDataMaster.contents.get(currentUnit).studyPaths.get(currentLesson).lessonName);
        setCurrentLessonDescription(studyPathDataMaster.contents.get(currentUnit).studyPaths.get(currentLesson).lessonDescription);
        setCurrentLessonMode(studyPathDataMaster.contents.get(currentUnit).studyPaths.get(currentLesson).lessonMode);
        setCurrentStep(studyPathDataMaster.contents.get(currentUnit).studyPaths.get(currentLesson).step);
        setCurrentJsonStep(studyPathDataMaster.contents.get(currentUnit).studyPaths.get(currentLesson).step);
    }

    /**
     * Only the unit is taken from the study-path data. The lesson fields come from the mastery
     * test, and the stored indices are left alone. If those fields differ from the entry at the
     * stored indices, the next checkNowLesson overwrites them with that entry. The currentLesson
     * parameter is never read.
     */
    public void setCurrentLessonMT(DsaFlowDataMaster.MasteryTest masteryTest, int currentUnit, int currentLesson) {
        setCurrentCertificationPlan(studyPathDataMaster.certificationPlan);
        // Here currentUnit is used as a content index into contents, just as in setCurrentLesson.
        setCurrentUnit(studyPathDataMaster.contents.get(currentUnit).unit);
        setCurrentLessonJson(masteryTest.lessonJson);
        setCurrentTitleName(masteryTest.titleName);
        setCurrentLessonName(masteryTest.lessonName);
        setCurrentLessonDescription(masteryTest.lessonDescription);
        setCurrentLessonMode(masteryTest.lessonMode);
        setCurrentStep(masteryTest.step);
        setCurrentJsonStep(masteryTest.step);
    }

    /**
     * Returns the parsed list itself, so changes made by a caller affect what this manager copies
     * into storage.
     */
    public List<StudyPathDataMaster.Content> getUnitList() {
        return studyPathDataMaster.contents;
    }

    /**
     * Despite the parameter name, unit is used as an index into contents.
     */
    public List<StudyPathDataMaster.StudyPath> getLessonList(int unit) {
        return studyPathDataMaster.contents.get(unit).studyPaths;
    }

    public StudyPathDataMaster getStudyPathDataMaster() {
        return studyPathDataMaster;
    }

    public StudyPathDataMasterNew getStudyPathDataMasterNew() {
        return studyPathDataMasterNew;
    }

    // Common preferences helper methods
    private final static String CURRENT_STUDY_PATH = "currentStudyPath";

    /**
     * This key is used only by this static pair; no instance method reads or writes it.
     */
    public static String getCurrentStudyPath(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getString(CURRENT_STUDY_PATH);
    }

    public static void setCurrentStudyPath(Context context, String currentStudyPath) {
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putString(CURRENT_STUDY_PATH, currentStudyPath);
    }

    /**
     * Reads the same key as the instance getCurrentStudyPathIndex, so the two always agree.
     */
    public static int getCurrentStudyPathIndex(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getInt(CURRENT_STUDY_PATH_INDEX);
    }

    /**
     * Writes the lesson index without refreshing the stored lesson fields, so they stay stale
     * until checkNowLesson or a lesson setter runs.
     */
    public static void setCurrentStudyPathIndex(Context context, int currentStudyPath) {
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putInt(CURRENT_STUDY_PATH_INDEX, currentStudyPath);
    }

    /**
     * Reads the same key that the instance content-index methods use.
     */
    public static int getCurrentContentIndex(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getInt(CURRENT_CONTENT_INDEX);
    }

    /**
     * Like the lesson-index setter above, this changes only the index. A value out of range is
     * later caught by checkNowLesson and leads to a reset.
     */
    public static void setCurrentContentIndex(Context context, int currentContentIndex) {
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putInt(CURRENT_CONTENT_INDEX, currentContentIndex);
    }

    // Stored study path flow index
    public static int getStudyPathFlowIndex(Context context) {
        // Returns whatever TinyDB's getInt gives for a missing key when nothing has been stored
        // yet.
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getInt(STUDYPATH_FLOW_INDEX);
    }

    /**
     * Stores the value as given, with no range check; nothing else in this class reads it.
     */
    public static void setStudypathFlowIndex(Context context, int studyPathFlowIndex) {
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putInt(STUDYPATH_FLOW_INDEX, studyPathFlowIndex);
    }
}
