/*
 * Holds one learner's in-memory progress through a study flow: position indexes, point totals,
 * review-lesson counters, and per-key flags and shuffler levels kept in HashMaps. Per-unit points
 * are keyed by the current flow-of-flow index, so callers set that index before they read or add
 * unit points. Step flags and shuffler levels use keys built by joining two values into one
 * string. Each lookup returns a fixed default (true, false or 0.0) when its key was never stored.
 */
package com.belnenex.nsa.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class CertMenuData {

    private boolean isStepPassed = false;
    private String lessonType = "regular";
    private int reviewLessonIndex = 0;

    private boolean isMtPassed = false;
    private String currentStudyPath = "";
    private int currentUnitIndex = 0;
    private int currentStudyPathIndex = 0;
    /**
     * Starts at 0 as an int default, and changes only through setTotalPoints or addTotalPoints.
     */
    private int totalPoints;
    private int currentIndexOfDsaFlow;
    /**
     * Used as the key into totalPointsUnit by all three unit-points methods, so changing it
     * switches which unit's total they see.
     */
    private int currentIndexOfFlowOfDsaFlow;
    private int currentContentIndex;
    private DsaFlowDataMaster.MasteryTest currentMasteryTest;
    /**
     * Keys are chosen by the caller, and a key that is absent reads as false.
     */
    private HashMap<String, Boolean> masteryTestIsComplete = new HashMap<>();
    private HashMap<String, Double> shufflerLevelCollection = new HashMap<>();
    private int totalPointsStep = 0;
    private HashMap<Integer, Integer> totalPointsUnit = new HashMap<>();
    private int currentIndexOfSavedReviewLesson = 0;
    private int counterOfReviewLesson;
    private int reviewIteration = 0;
    /**
     * Null until setListOfUnitIdxOfMasteryTest runs, and the getter returns that same list, so
     * edits made through it are shared.
     */
    private ArrayList<Integer> ListOfUnitIdxOfMasteryTest;
    /**
     * Keys are the step string followed by the counter, and a missing key means the step has not
     * been flagged yet.
     */
    private HashMap<String, Boolean> stepFirstTime = new HashMap<>();
    private HashMap<String, Boolean> stepCompleted = new HashMap<>();
    private int studyPathFlowIndex = 0;



    public int getCounterOfReviewLesson() {
        return counterOfReviewLesson;
    }

    public void setCounterOfReviewLesson(int counterOfReviewLesson) {
        this.counterOfReviewLesson = counterOfReviewLesson;
    }

    public String getCurrentStudyPath() {
        return currentStudyPath;
    }

    public void setCurrentStudyPath(String currentStudyPath) {
        this.currentStudyPath = currentStudyPath;
    }

    public int getCurrentUnitIndex() {
        return currentUnitIndex;
    }

    public void setCurrentUnitIndex(int currentUnitIndex) {
        this.currentUnitIndex = currentUnitIndex;
    }

    public int getCurrentStudyPathIndex() {
        return currentStudyPathIndex;
    }

    public void setCurrentStudyPathIndex(int currentStudyPathIndex) {
        this.currentStudyPathIndex = currentStudyPathIndex;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public void setTotalPoints(int totalPoints) {
        this.totalPoints = totalPoints;
    }

    /**
     * Adds through the getter and setter, so 40 followed by addTotalPoints(15) gives 55, and a
     * negative argument lowers the total.
     */
    public void addTotalPoints(int points) {
        setTotalPoints(getTotalPoints() + points);
    }

    public int getCurrentIndexOfDsaFlow() {
        return currentIndexOfDsaFlow;
    }

    public void setCurrentIndexOfDsaFlow(int currentIndexOfDsaFlow) {
        this.currentIndexOfDsaFlow = currentIndexOfDsaFlow;
    }

    public int getCurrentIndexOfFlowOfDsaFlow() {
        return currentIndexOfFlowOfDsaFlow;
    }

    public void setCurrentIndexOfFlowOfDsaFlow(int currentIndexOfFlowOfDsaFlow) {
        this.currentIndexOfFlowOfDsaFlow = currentIndexOfFlowOfDsaFlow;
    }

    public int getCurrentIndexOfSavedReviewLesson() {
        return currentIndexOfSavedReviewLesson;
    }

    public void setCurrentIndexOfSavedReviewLesson(int currentIndexOfSavedReviewLesson) {
        this.currentIndexOfSavedReviewLesson = currentIndexOfSavedReviewLesson;
    }

    public DsaFlowDataMaster.MasteryTest getCurrentMasteryTest() {
        return currentMasteryTest;
    }

    public void setCurrentMasteryTest(DsaFlowDataMaster.MasteryTest currentMasteryTest) {
        this.currentMasteryTest = currentMasteryTest;
    }

    public int getCurrentContentIndex() {
        return currentContentIndex;
    }

    public void setCurrentContentIndex(int currentContentIndex) {
        this.currentContentIndex = currentContentIndex;
    }

    public void increaseCounterOfReviewLesson() {
        setCounterOfReviewLesson(getCounterOfReviewLesson() + 1);
    }

    public void resetCounterOfReviewLesson() {
        setCounterOfReviewLesson(0);
    }

    /**
     * An unknown key reads as false, so a mastery test counts as incomplete until true is stored
     * for it.
     */
    public boolean getMasteryTestIsComplete(String key) {
        if (masteryTestIsComplete.containsKey(key)) {
            return masteryTestIsComplete.get(key);
        } else {
            return false;
        }

    }

    public void setMasteryTestIsComplete(String key, boolean value) {
        masteryTestIsComplete.put(key, value);
    }


    /**
     * Reads the total for the unit at currentIndexOfFlowOfDsaFlow, or 0 if nothing has been stored
     * for that index yet.
     */
    public int getTotalPointsUnit() {
        if (totalPointsUnit.containsKey(currentIndexOfFlowOfDsaFlow)) {
            return totalPointsUnit.get(currentIndexOfFlowOfDsaFlow);
        } else {
            return 0;
        }
    }

    /**
     * Overwrites only the entry for the current flow-of-flow index, and totals stored under other
     * indexes stay as they were.
     */
    public void setTotalPointsUnit(int totalPointsUnit) {
        this.totalPointsUnit.put(currentIndexOfFlowOfDsaFlow, totalPointsUnit);
    }

    /**
     * Starts a missing entry at the given points and otherwise adds to it. With the index at 2 and
     * an empty map, calling addTotalPointsUnit(5) twice leaves 10 under key 2.
     */
    public void addTotalPointsUnit(int points) {

        if (totalPointsUnit.containsKey(currentIndexOfFlowOfDsaFlow)) {
            int tempPoint = totalPointsUnit.get(currentIndexOfFlowOfDsaFlow);
            totalPointsUnit.put(currentIndexOfFlowOfDsaFlow, tempPoint + points);
        } else {
            totalPointsUnit.put(currentIndexOfFlowOfDsaFlow, points);
        }
    }

    public int getTotalPointsStep() {
        return totalPointsStep;
    }

    public void setTotalPointsStep(int totalPointsStep) {
        this.totalPointsStep = totalPointsStep;
    }

    public ArrayList<Integer> getListOfUnitIdxOfMasteryTest() {
        return ListOfUnitIdxOfMasteryTest;
    }

    public void setListOfUnitIdxOfMasteryTest(ArrayList<Integer> listOfUnitIdxOfMasteryTest) {
        ListOfUnitIdxOfMasteryTest = listOfUnitIdxOfMasteryTest;
    }

    public int getReviewIteration() {
        return reviewIteration;
    }

    public void increaseReviewIteration() {
        this.reviewIteration += 1;
    }

    /**
     * Sets the iteration to 1 rather than 0, so the first increaseReviewIteration after a reset
     * yields 2.
     */
    public void resetReviewIteration() {
        this.reviewIteration = 1;
    }


    /**
     * The key is the step text followed by the counter's digits, so ("intro", 3) becomes "intro3".
     * Storing false marks the step as no longer first-time.
     */
    public void flagStepFirstTime(String step, int counter) {
        stepFirstTime.put(step + counter, false);
    }

    /**
     * Returns true for any key never flagged, so a step stays first-time until flagStepFirstTime
     * runs with the same step and counter.
     */
    public boolean isStepFirstTime(String step, int counter) {

        if (stepFirstTime.containsKey(step + counter)) {
            return stepFirstTime.get(step + counter);
        }

        return true;
    }

    /**
     * Uses the same step-plus-counter key as flagStepFirstTime, but in a separate map where it
     * stores true.
     */
    public void flagStepCompleted(String step, int counter) {
        stepCompleted.put(step + counter, true);
    }

    public boolean isStepCompleted(String step, int counter) {

        if (stepCompleted.containsKey(step + counter)) {
            return stepCompleted.get(step + counter);
        }

        return false;
    }

    public boolean isStepPassed() {
        return isStepPassed;
    }

    public void setStepPassed(boolean stepPassed) {
        isStepPassed = stepPassed;
    }

    public String getLessonType() {
        return lessonType;
    }

    public void setLessonType(String lessonType) {
        this.lessonType = lessonType;
    }

    public int getReviewLessonIndex() {
        return reviewLessonIndex;
    }

    public void setReviewLessonIndex(int reviewLessonIndex) {
        this.reviewLessonIndex = reviewLessonIndex;
    }

    public int getStudyPathFlowIndex() {
        return studyPathFlowIndex;
    }

    public void setStudyPathFlowIndex(int studyPathFlowIndex) {
        this.studyPathFlowIndex = studyPathFlowIndex;
    }


  public boolean getIsMtPassed(){

        return this.isMtPassed;
  }

  public void setIsMtPassed(boolean isMtPassed){

        this.isMtPassed = isMtPassed;
  }

  /**
   * The key is the study path code followed by the skill level, so "SP1" and "B" give "SP1B". A
   * later call with the same pair replaces the value, and each call writes a debug log line.
   */
  public void setShufflerLevel(String studyPathCode, String skillLevel, Double shufflerLevelValue){

        String keyName = studyPathCode + skillLevel;
        Log.d("shufflerLevel", "keyName: "+keyName+ " SL: "+shufflerLevelValue);
        shufflerLevelCollection.put(keyName, shufflerLevelValue);
  }

  /**
   * Falls back to 0.0 only when the key is absent; a null stored under the key is returned as
   * null.
   */
  public Double getShufflerLevel(String studyPathCode, String skillLevel){

        Double sLevel = 0.0;
        String keyName = studyPathCode + skillLevel;
        if (shufflerLevelCollection.containsKey(keyName)){

            sLevel = shufflerLevelCollection.get(keyName);
        }
        Log.d("shufflerLevel", "keyName: "+keyName+" SL: "+sLevel);
        return sLevel;
  }
}
