/*
 * Holds one study record as a plain data object whose fields map to snake_case JSON keys through
 * Gson @SerializedName. The two constructors fill different subsets of fields. The first takes
 * boxed counts, all seven interactivity point groups, capped, raw, accuracy, completion bonus,
 * step count and exit test indexes, and blanks the lesson name and description. The second takes
 * primitive counts plus lesson name, description and data collection. Fields that neither
 * constructor touches, such as the review and mastery test fields, keep their initializer values
 * until a setter changes them. No call order is required, and state lives only in the instance.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

public class DsaStudyRecord {
    @SerializedName("user_id")private String userId;
    @SerializedName("product_id")private String productId;
    /**
     * flowId and studyPathIndex are primitive int, so Gson always writes them, as 0 when unset.
     * The boxed Integer fields below are left out of Gson output whenever they hold null, because
     * Gson skips nulls by default.
     */
    @SerializedName("flow_id")private int flowId;
    @SerializedName("study_path_index")private int studyPathIndex;
    @SerializedName("unit_id")private String unitId;
    @SerializedName("lesson_id")private String lessonId;
    @SerializedName("lesson_name")private String lessonName;
    @SerializedName("lesson_description")private String lessonDesc;
    @SerializedName("lesson_code")private String lessonCode;
    @SerializedName("lesson_model")private String lessonModel;
    @SerializedName("lesson_type")private String lessonType;
    /**
     * stepNo is boxed, so the first constructor can store null here, while the second always boxes
     * a real int.
     */
    @SerializedName("step_no")private Integer stepNo;
    @SerializedName("shuffler_level")private float shufflerLevel;
    /**
     * These initializers run inside either constructor before its body. An instance that Gson
     * builds without a no-argument constructor skips them, so counters whose keys are absent from
     * the JSON come back null rather than 0.
     */
    @SerializedName("total_answer_correct")private Integer totalAnswerCorrect = 0;
    /**
     * totalFirstAttemptCorrect and totalSrFirstAttemptCorrect have no getter or setter. Their
     * values enter only through the constructors and leave only through serialization.
     */
    @SerializedName("total_first_attempt_correct")private Integer totalFirstAttemptCorrect = 0;
    @SerializedName("total_answer_attempt")private Integer totalAnswerAttempt = 0;
    @SerializedName("total_questions")private Integer totalQuestions = 0;
    @SerializedName("total_sr_correct")private Integer totalSrCorrect = 0;
    @SerializedName("total_sr_first_attempt_correct")private Integer totalSrFirstAttemptCorrect = 0;
    @SerializedName("total_sr_attempt")private Integer totalSrAttempt = 0;
    @SerializedName("total_sr_questions")private Integer totalSrQuestions = 0;
    @SerializedName("total_repeat")private Integer totalRepeat = 0;
    /**
     * totalRepeatedSentence and totalRecordedSentence likewise have no accessors, and only the
     * first constructor assigns them.
     */
    @SerializedName("total_repeated_sentence")private Integer totalRepeatedSentence = 0;
    @SerializedName("total_mic")private Integer totalMic = 0;
    @SerializedName("total_recorded_sentence")private Integer totalRecordedSentence = 0;
    @SerializedName("total_phrases_played")private Integer totalPhrasesPlayed = 0;
    @SerializedName("points_interactivity_listening")private Integer pointsInteractivityListening = 0;
    @SerializedName("points_interactivity_repeating")private Integer pointsInteractivityRepeating = 0;
    @SerializedName("points_interactivity_recording")private Integer pointsInteractivityRecording = 0;
    @SerializedName("points_interactivity_comparing")private Integer pointsInteractivityComparing = 0;
    @SerializedName("points_interactivity_text")private Integer pointsInteractivityText = 0;
    @SerializedName("points_interactivity_speech")private Integer pointsInteractivitySpeech = 0;
    @SerializedName("points_interactivity_answering")private Integer pointsInteractivityAnswering = 0;
    /**
     * Capped and raw are int, unlike the other point fields, so they can never be null and always
     * appear in JSON output.
     */
    @SerializedName("points_interactivity_capped")private int pointsInteractivityCapped = 0;
    @SerializedName("points_interactivity_raw")private int pointsInteractivityRaw = 0;
    @SerializedName("points_accuracy")private Integer pointsAccuracy = 0;
    /**
     * This is the only counter whose initializer is non-zero. An output of 0 here therefore comes
     * from a caller or a payload, not from the default.
     */
    @SerializedName("points_completion_bonus")private Integer pointsCompletionBonus = -1;
    /**
     * startAt and finishAt are stored as plain strings with no parsing, so their format is
     * whatever the caller supplies.
     */
    @SerializedName("start_at")private String startAt;
    @SerializedName("finish_at")private String finishAt;
    /**
     * duration is copied as given. Nothing here derives it from startAt and finishAt.
     */
    @SerializedName("duration")private long duration;
    /**
     * Neither constructor sets isMtPassed through isMasteryTestAvailable. They stay 0 unless a
     * setter runs after construction or a deserialized payload carries them.
     */
    @SerializedName("is_mt_passed")private Integer isMtPassed = 0;
    @SerializedName("is_review")private Integer isReview = 0;
    @SerializedName("is_step_passed")private Integer isStepPassed = 0;
    @SerializedName("last_review_id")private Integer lastReviewId = 0;
    @SerializedName("count_review_attempt")private Integer countReviewAttempt = 0;
    @SerializedName("count_review_per_period")private Integer countReviewPerPeriod = 0;
    @SerializedName("masterytest_trial")private Integer masteryTestTrial = 0;
    @SerializedName("masterytest_points")private Integer masteryTestPoints = 0;
    @SerializedName("is_masterytest_available")private Integer isMasteryTestAvailable = 0;
    /**
     * Only the first constructor fills the two exit test indexes, and no accessor reads or changes
     * them afterwards.
     */
    @SerializedName("exit_test_last_study_path_index") private Integer exitTestLastStudyPathIndex = 0;
    @SerializedName("exit_test_total_study_path_index") private Integer exitTestTotalStudyPathIndex = 0;
    /**
     * The "" default makes Gson write an empty string here rather than omit the key. Only the
     * second constructor and setDataCollection change this field, and it has no getter.
     */
    @SerializedName("data_collection") private String dataCollection = "";


    private int amountOfSteps = 0;

    /**
     * flowId and studyPathIndex arrive boxed and are unboxed into int fields, so passing null
     * throws NullPointerException. Note the order totalSrAttempt then totalSrFirstAttemptCorrect,
     * which is the reverse of the second constructor. Swapping arguments between the two call
     * shapes would silently exchange these counts.
     */
    public DsaStudyRecord(String userId, String productId, Integer flowId,
                          Integer studyPathIndex, String unitId, String lessonId,
                          String lessonCode, String lessonModel, String lessonType, Integer stepNo,
                          float shufflerLevel, Integer totalAnswerCorrect,
                          Integer totalFirstAttemptCorrect, Integer totalAnswerAttempt,
                          Integer totalQuestions, Integer totalSrCorrect,
                          Integer totalSrAttempt, Integer totalSrFirstAttemptCorrect,
                          Integer totalSrQuestions, Integer totalRepeat,
                          Integer totalRepeatedSentence, Integer totalMic,
                          Integer totalRecordedSentence, Integer totalPhrasesPlayed,
                          Integer pointsInteractivityListening,
                          Integer pointsInteractivityRepeating,
                          Integer pointsInteractivityRecording,
                          Integer pointsInteractivityComparing,
                          Integer pointsInteractivityText,
                          Integer pointsInteractivitySpeech,
                          Integer pointsInteractivityAnswering,
                          Integer pointsInteractivityCapped,
                          Integer pointsInteractivityRaw,
                          Integer pointsAccuracy,
                          Integer pointsCompletionBonus, String startAt, String finishAt,
                          long duration, int amountOfSteps, int lastStudyPathIndex, int totalStudyPathIndex) {
        // Arguments are stored without validation. A null String simply drops its key from Gson
        // output.
        this.userId = userId;
        this.productId = productId;
        this.flowId = flowId;
        this.studyPathIndex = studyPathIndex;
        this.unitId = unitId;
        this.lessonId = lessonId;
        // Lesson name and description are forced to "" here, so they serialize as empty strings
        // rather than being omitted, until setLessonName or setLessonDesc replaces them.
        this.lessonName = "";
        this.lessonDesc = "";
        this.lessonCode = lessonCode;
        this.lessonModel = lessonModel;
        this.lessonType = lessonType;
        this.stepNo = stepNo;
        this.shufflerLevel = shufflerLevel;
        // Boxed counts are stored as given. A null argument replaces the 0 initializer and removes
        // that key from the JSON.
        this.totalAnswerCorrect = totalAnswerCorrect;
        this.totalFirstAttemptCorrect = totalFirstAttemptCorrect;
        this.totalAnswerAttempt = totalAnswerAttempt;
        this.totalQuestions = totalQuestions;
        this.totalSrCorrect = totalSrCorrect;
        // Each field is assigned by name, so every field gets the parameter of the same name
        // whatever its position in the signature.
        this.totalSrFirstAttemptCorrect = totalSrFirstAttemptCorrect;
        this.totalSrAttempt = totalSrAttempt;
        this.totalSrQuestions = totalSrQuestions;
        this.totalRepeat = totalRepeat;
        this.totalRepeatedSentence = totalRepeatedSentence;
        this.totalMic = totalMic;
        this.totalRecordedSentence = totalRecordedSentence;
        this.totalPhrasesPlayed = totalPhrasesPlayed;
        this.pointsInteractivityListening = pointsInteractivityListening;
        this.pointsInteractivityRepeating = pointsInteractivityRepeating;
        this.pointsInteractivityRecording = pointsInteractivityRecording;
        this.pointsInteractivityComparing = pointsInteractivityComparing;
        this.pointsInteractivityText = pointsInteractivityText;
        this.pointsInteractivitySpeech = pointsInteractivitySpeech;
        this.pointsInteractivityAnswering = pointsInteractivityAnswering;
        // These two targets are int fields, so a null Integer passed for capped or raw throws
        // NullPointerException on unboxing, while the other point arguments accept null.
        this.pointsInteractivityCapped = pointsInteractivityCapped;
        this.pointsInteractivityRaw = pointsInteractivityRaw;
        this.pointsAccuracy = pointsAccuracy;
        // A null argument here replaces the -1 initializer and drops points_completion_bonus from
        // output.
        this.pointsCompletionBonus = pointsCompletionBonus;
        this.startAt = startAt;
        this.finishAt = finishAt;
        this.duration = duration;

        // amountOfSteps is set only in this constructor, and the second constructor leaves it at
        // 0.
        this.amountOfSteps = amountOfSteps;

        // The int parameters lastStudyPathIndex and totalStudyPathIndex feed the exit_test_* keys.
        // Because they are primitives, both fields are non-null after this constructor.
        this.exitTestLastStudyPathIndex = lastStudyPathIndex;
        this.exitTestTotalStudyPathIndex = totalStudyPathIndex;
    }

    /**
     * All numeric arguments are primitives, so none of these fields can become null. Nothing here
     * sets totalRepeatedSentence, totalRecordedSentence, the seven interactivity points or capped,
     * raw and accuracy, so they stay 0. The completion bonus stays -1 and both exit test indexes
     * stay 0. For example, the same lesson built here sends points_accuracy 0 and
     * exit_test_last_study_path_index 0, where the first constructor sends the values it is given.
     */
    public DsaStudyRecord(String userId, String productId, int flowId,
                          int studyPathIndex, String unitId, String lessonId,
                          String lessonName, String lessonDesc, String lessonCode,
                          String lessonModel, String lessonType, int stepNo,
                          float shufflerLevel, int totalAnswerCorrect,
                          int totalFirstAttemptCorrect, int totalAnswerAttempt,
                          int totalQuestions, int totalSrCorrect, int totalSrFirstAttemptCorrect,
                          int totalSrAttempt, int totalSrQuestions,
                          int totalRepeat, int totalMic, int totalPhrasesPlayed,
                          String startAt, String finishAt, long duration, String dataCollection) {

        // Here the caller supplies lessonName and lessonDesc directly, so a null for either is
        // stored and then omitted from JSON.
        this.userId = userId;
        this.productId = productId;
        this.flowId = flowId;
        this.studyPathIndex = studyPathIndex;
        this.unitId = unitId;
        this.lessonId = lessonId;
        this.lessonName = lessonName;
        this.lessonDesc = lessonDesc;
        this.lessonCode = lessonCode;
        this.lessonModel = lessonModel;
        this.lessonType = lessonType;
        // Each int is autoboxed into its Integer field, so every count this constructor sets is
        // non-null; a stepNo of 3 is stored as Integer 3.
        this.stepNo = stepNo;
        this.shufflerLevel = shufflerLevel;
        this.totalAnswerCorrect = totalAnswerCorrect;
        this.totalFirstAttemptCorrect = totalFirstAttemptCorrect;
        this.totalAnswerAttempt = totalAnswerAttempt;
        this.totalQuestions = totalQuestions;
        this.totalSrCorrect = totalSrCorrect;
        this.totalSrFirstAttemptCorrect = totalSrFirstAttemptCorrect;
        this.totalSrAttempt = totalSrAttempt;
        this.totalSrQuestions = totalSrQuestions;
        this.totalRepeat = totalRepeat;
        this.totalMic = totalMic;
        this.totalPhrasesPlayed = totalPhrasesPlayed;
        this.startAt = startAt;
        this.finishAt = finishAt;
        this.duration = duration;
        // A null argument replaces the "" default and drops data_collection from Gson output.
        this.dataCollection = dataCollection;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * Returns 0 when neither a constructor argument nor setFlowId supplied a value.
     */
    public int getFlowId() {
        return flowId;
    }

    public void setFlowId(int flowId) {
        this.flowId = flowId;
    }

    public int getStudyPathIndex() {
        return studyPathIndex;
    }

    public void setStudyPathIndex(int studyPathIndex) {
        this.studyPathIndex = studyPathIndex;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String getLessonId() {
        return lessonId;
    }

    public void setLessonId(String lessonId) {
        this.lessonId = lessonId;
    }

    public String getLessonCode() {
        return lessonCode;
    }

    public void setLessonCode(String lessonCode) {
        this.lessonCode = lessonCode;
    }

    public String getLessonModel() {
        return lessonModel;
    }

    public void setLessonModel(String lessonModel) {
        this.lessonModel = lessonModel;
    }

    /**
     * May return null after the first constructor or setStepNo received null. Assigning the result
     * to an int then throws NullPointerException.
     */
    public Integer getStepNo() {
        return stepNo;
    }

    public void setStepNo(Integer stepNo) {
        this.stepNo = stepNo;
    }

    public float getShufflerLevel() {
        return shufflerLevel;
    }

    public void setShufflerLevel(float shufflerLevel) {
        this.shufflerLevel = shufflerLevel;
    }

    /**
     * Boxed getters return the stored object, which may be null. Comparing two of their results
     * with == compares references, so two values of 200 can differ, since Java caches only -128 to
     * 127.
     */
    public Integer getTotalAnswerCorrect() {
        return totalAnswerCorrect;
    }

    public void setTotalAnswerCorrect(Integer totalAnswerCorrect) {
        this.totalAnswerCorrect = totalAnswerCorrect;
    }

    public Integer getTotalAnswerAttempt() {
        return totalAnswerAttempt;
    }

    public void setTotalAnswerAttempt(Integer totalAnswerAttempt) {
        this.totalAnswerAttempt = totalAnswerAttempt;
    }

    public Integer getTotalSrCorrect() {
        return totalSrCorrect;
    }

    public void setTotalSrCorrect(Integer totalSrCorrect) {
        this.totalSrCorrect = totalSrCorrect;
    }

    public Integer getTotalSrAttempt() {
        return totalSrAttempt;
    }

    public void setTotalSrAttempt(Integer totalSrAttempt) {
        this.totalSrAttempt = totalSrAttempt;
    }

    public Integer getTotalRepeat() {
        return totalRepeat;
    }

    public void setTotalRepeat(Integer totalRepeat) {
        this.totalRepeat = totalRepeat;
    }

    public Integer getTotalMic() {
        return totalMic;
    }

    public void setTotalMic(Integer totalMic) {
        this.totalMic = totalMic;
    }

    public Integer getTotalPhrasesPlayed() {
        return totalPhrasesPlayed;
    }

    public void setTotalPhrasesPlayed(Integer totalPhrasesPlayed) {
        this.totalPhrasesPlayed = totalPhrasesPlayed;
    }

    public Integer getPointsInteractivityListening() {
        return pointsInteractivityListening;
    }

    public void setPointsInteractivityListening(Integer pointsInteractivityListening) {
        this.pointsInteractivityListening = pointsInteractivityListening;
    }

    public Integer getPointsInteractivityRepeating() {
        return pointsInteractivityRepeating;
    }

    public void setPointsInteractivityRepeating(Integer pointsInteractivityRepeating) {
        this.pointsInteractivityRepeating = pointsInteractivityRepeating;
    }

    public Integer getPointsInteractivityRecording() {
        return pointsInteractivityRecording;
    }

    public void setPointsInteractivityRecording(Integer pointsInteractivityRecording) {
        this.pointsInteractivityRecording = pointsInteractivityRecording;
    }

    public Integer getPointsInteractivityComparing() {
        return pointsInteractivityComparing;
    }

    public void setPointsInteractivityComparing(Integer pointsInteractivityComparing) {
        this.pointsInteractivityComparing = pointsInteractivityComparing;
    }

    public Integer getPointsInteractivityText() {
        return pointsInteractivityText;
    }

    public void setPointsInteractivityText(Integer pointsInteractivityText) {
        this.pointsInteractivityText = pointsInteractivityText;
    }

    public Integer getPointsInteractivitySpeech() {
        return pointsInteractivitySpeech;
    }

    public void setPointsInteractivitySpeech(Integer pointsInteractivitySpeech) {
        this.pointsInteractivitySpeech = pointsInteractivitySpeech;
    }

    public Integer getPointsInteractivityAnswering() {
        return pointsInteractivityAnswering;
    }

    public void setPointsInteractivityAnswering(Integer pointsInteractivityAnswering) {
        this.pointsInteractivityAnswering = pointsInteractivityAnswering;
    }

    /**
     * As an int, this always yields a number: 0 unless set.
     */
    public int getPointsInteractivityCapped() {
        return pointsInteractivityCapped;
    }

    public void setPointsInteractivityCapped(int pointsInteractivityCapped) {
        this.pointsInteractivityCapped = pointsInteractivityCapped;
    }

    public int getPointsInteractivityRaw() {
        return pointsInteractivityRaw;
    }

    public void setPointsInteractivityRaw(int pointsInteractivityRaw) {
        this.pointsInteractivityRaw = pointsInteractivityRaw;
    }

    public Integer getPointsAccuracy() {
        return pointsAccuracy;
    }

    public void setPointsAccuracy(Integer pointsAccuracy) {
        this.pointsAccuracy = pointsAccuracy;
    }

    /**
     * Returns -1 for an instance from the second constructor until setPointsCompletionBonus runs.
     * Summing it with other points would therefore lower the total by 1.
     */
    public Integer getPointsCompletionBonus() {
        return pointsCompletionBonus;
    }

    public void setPointsCompletionBonus(Integer pointsCompletionBonus) {
        this.pointsCompletionBonus = pointsCompletionBonus;
    }

    public String getStartAt() {
        return startAt;
    }

    public void setStartAt(String startAt) {
        this.startAt = startAt;
    }

    public String getFinishAt() {
        return finishAt;
    }

    public void setFinishAt(String finishAt) {
        this.finishAt = finishAt;
    }

    /**
     * The stored long is returned unchanged, with the same unit the caller used when setting it.
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * The flag is an Integer, not a boolean, and nothing limits it to 0 or 1. Any value given to
     * the setter is kept and serialized.
     */
    public Integer getIsMtPassed() {
        return isMtPassed;
    }

    public void setIsMtPassed(Integer isMtPassed) {
        this.isMtPassed = isMtPassed;
    }

    public Integer getIsReview() {
        return isReview;
    }

    public void setIsReview(Integer isReview) {
        this.isReview = isReview;
    }

    public String getLessonType() {
        return lessonType;
    }

    public void setLessonType(String lessonType) {
        this.lessonType = lessonType;
    }

    public Integer getIsStepPassed() {
        return isStepPassed;
    }

    public void setIsStepPassed(Integer isStepPassed) {
        this.isStepPassed = isStepPassed;
    }

    public Integer getLastReviewId() {
        return lastReviewId;
    }

    public void setLastReviewId(Integer lastReviewId) {
        this.lastReviewId = lastReviewId;
    }

    public Integer getCountReviewAttempt() {
        return countReviewAttempt;
    }

    public void setCountReviewAttempt(Integer countReviewAttempt) {
        this.countReviewAttempt = countReviewAttempt;
    }

    public Integer getCountReviewPerPeriod() {
        return countReviewPerPeriod;
    }

    public void setCountReviewPerPeriod(Integer countReviewPerPeriod) {
        this.countReviewPerPeriod = countReviewPerPeriod;
    }

    public Integer getMasteryTestTrial() {
        return masteryTestTrial;
    }

    public void setMasteryTestTrial(Integer masteryTestTrial) {
        this.masteryTestTrial = masteryTestTrial;
    }

    public Integer getMasteryTestPoints() {
        return masteryTestPoints;
    }

    public void setMasteryTestPoints(Integer masteryTestPoints) {
        this.masteryTestPoints = masteryTestPoints;
    }

    public Integer getIsMasteryTestAvailable() {
        return isMasteryTestAvailable;
    }

    public void setIsMasteryTestAvailable(Integer isMasteryTestAvailable) {
        this.isMasteryTestAvailable = isMasteryTestAvailable;
    }

    /**
     * Nonzero only when the first constructor or setAmountOfSteps supplied a value.
     */
    public int getAmountOfSteps() {
        return amountOfSteps;
    }

    public void setAmountOfSteps(int amountOfSteps) {
        this.amountOfSteps = amountOfSteps;
    }

    public Integer getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(Integer totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public Integer getTotalSrQuestions() {
        return totalSrQuestions;
    }

    public void setTotalSrQuestions(Integer totalSrQuestions) {
        this.totalSrQuestions = totalSrQuestions;
    }

    /**
     * This is the only accessor for dataCollection.
     */
    public void setDataCollection(String dataCollection) {
        this.dataCollection = dataCollection;
    }

    /**
     * Returns "" for instances from the first constructor until setLessonName runs.
     */
    public String getLessonName() {
        return lessonName;
    }

    public void setLessonName(String lessonName) {
        this.lessonName = lessonName;
    }

    public String getLessonDesc() {
        return lessonDesc;
    }

    public void setLessonDesc(String lessonDesc) {
        this.lessonDesc = lessonDesc;
    }
}
