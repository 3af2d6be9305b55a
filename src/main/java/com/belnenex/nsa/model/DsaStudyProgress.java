/*
 * Models the study-progress response as a Gson-shaped tree. The top level carries a status string,
 * a message string and a data object. Data in turn nests the account, exit-test, study, coach,
 * notification and next-study blocks. Each field is bound to its JSON key by @SerializedName, so
 * renaming a Java field does not change the key it reads, but editing an annotation string does.
 * Almost every member is a plain getter or setter; the only logic is the NSNowPlaying constructor,
 * which builds a lesson entry from a StudyPathDataMaster.StudyPath, and
 * Study.isMasteryTestCompleted, which scans the mastery-test list for a passed entry.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Top-level envelope. status and message are plain strings read as sent, and data carries the
 * whole payload. None of the three has an initializer, so any of them is null when its key is
 * missing from the JSON.
 */
public class DsaStudyProgress {

    @SerializedName("data")
    private Data data;
    @SerializedName("message")
    private String message;
    @SerializedName("status")
    private String status;

    /**
     * Returns null when the response has no data key, so callers should check it before reaching
     * into nested blocks.
     */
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
     * Payload object. The counters and percentages are boxed Integer and Double, so a key missing
     * from the JSON leaves them null rather than 0. Unboxing such a value, as in int days =
     * data.getDaysTotal(), then throws NullPointerException.
     */
    public class Data {

        @SerializedName("additional_property")
        private AdditionalProperty additionalProperty;
        /**
         * Typed as DsaNextStudy.Alert, not the Alert class declared further down in this file, so
         * getAlert returns that type and changes to this file's Alert do not affect how the alert
         * key is read.
         */
        @SerializedName("alert")
        private DsaNextStudy.Alert alert;
        @SerializedName("exit_test")
        private ExitTest exitTest;
        @SerializedName("account_type")
        private AccountType accountType;
        @SerializedName("certification_level")
        private String certificationLevel;
        @SerializedName("goal_certification_level")
        private String goalCertificationLevel;
        /**
         * ptResult, certificationLevel and goalCertificationLevel are kept as raw strings; nothing
         * here parses them or compares the current level with the goal.
         */
        @SerializedName("pt_result")
        private String ptResult;
        @SerializedName("certification_plan")
        private String certificationPlan;
        /**
         * daysTotal and today are independent numbers from the JSON; this class neither derives
         * one from the other nor checks that today stays within daysTotal.
         */
        @SerializedName("days_total")
        private Integer daysTotal;
        @SerializedName("today")
        private Integer today;
        /**
         * Top-level point totals under total_ keys. Study and Coach carry their own points_
         * counterparts that are parsed separately, and this class does not keep the sets in step.
         */
        @SerializedName("total_points_to_pass")
        private Integer totalPointsToPass;
        @SerializedName("total_points_expected_today")
        private Integer totalPointsExpectedToday;
        @SerializedName("total_points_until_today")
        private Integer totalPointsUntilToday;
        /**
         * Both percentages are stored exactly as sent, with no scaling, rounding or clamping
         * applied here.
         */
        @SerializedName("percentage_days")
        private Double percentageDays;
        @SerializedName("percentage_points")
        private Double percentagePoints;
        @SerializedName("study")
        private Study study;
        @SerializedName("coach")
        private Coach coach;
        @SerializedName("last_lesson_code")
        private String lastLessonCode;
        /**
         * Read from its own key, separately from exitTest.status; the two strings are not
         * reconciled, so they can disagree.
         */
        @SerializedName("exit_test_status")
        private String exitTestStatus;
        /**
         * Kept as a plain string; no date or time parsing happens in this class.
         */
        @SerializedName("upcoming_coach_session")
        private String upcomingCoachSession;
        @SerializedName("notification")
        private Notification notification;
        /**
         * Parsed into this file's NextStudy type, unlike alert above, which uses DsaNextStudy's
         * type.
         */
        @SerializedName("next_study")
        private NextStudy nextStudy;

        public AdditionalProperty getAdditionalProperty() {
            return additionalProperty;
        }

        public void setAdditionalProperty(AdditionalProperty additionalProperty) {
            this.additionalProperty = additionalProperty;
        }

        public DsaNextStudy.Alert getAlert() {
            return alert;
        }

        public void setAlert(DsaNextStudy.Alert alert) {
            this.alert = alert;
        }

        public ExitTest getExitTest() {
            return exitTest;
        }

        public void setExitTest(ExitTest exitTest) {
            this.exitTest = exitTest;
        }

        public AccountType getAccountType() {
            return accountType;
        }

        public void setAccountType(AccountType accountType) {
            this.accountType = accountType;
        }

        public String getCertificationLevel() {
            return certificationLevel;
        }

        public void setCertificationLevel(String certificationLevel) {
            this.certificationLevel = certificationLevel;
        }

        public String getGoalCertificationLevel() {
            return goalCertificationLevel;
        }

        public void setGoalCertificationLevel(String goalCertificationLevel) {
            this.goalCertificationLevel = goalCertificationLevel;
        }

        public String getPtResult() {
            return ptResult;
        }

        public void setPtResult(String ptResult) {
            this.ptResult = ptResult;
        }

        public String getCertificationPlan() {
            return certificationPlan;
        }

        public void setCertificationPlan(String certificationPlan) {
            this.certificationPlan = certificationPlan;
        }

        public Integer getDaysTotal() {
            return daysTotal;
        }

        public void setDaysTotal(Integer daysTotal) {
            this.daysTotal = daysTotal;
        }

        public Integer getToday() {
            return today;
        }

        public void setToday(Integer today) {
            this.today = today;
        }

        public Integer getTotalPointsToPass() {
            return totalPointsToPass;
        }

        public void setTotalPointsToPass(Integer totalPointsToPass) {
            this.totalPointsToPass = totalPointsToPass;
        }

        public Integer getTotalPointsExpectedToday() {
            return totalPointsExpectedToday;
        }

        public void setTotalPointsExpectedToday(Integer totalPointsExpectedToday) {
            this.totalPointsExpectedToday = totalPointsExpectedToday;
        }

        public Integer getTotalPointsUntilToday() {
            return totalPointsUntilToday;
        }

        public void setTotalPointsUntilToday(Integer totalPointsUntilToday) {
            this.totalPointsUntilToday = totalPointsUntilToday;
        }

        public Double getPercentageDays() {
            return percentageDays;
        }

        public void setPercentageDays(Double percentageDays) {
            this.percentageDays = percentageDays;
        }

        public Double getPercentagePoints() {
            return percentagePoints;
        }

        public void setPercentagePoints(Double percentagePoints) {
            this.percentagePoints = percentagePoints;
        }

        public Study getStudy() {
            return study;
        }

        public void setStudy(Study study) {
            this.study = study;
        }

        public Coach getCoach() {
            return coach;
        }

        public void setCoach(Coach coach) {
            this.coach = coach;
        }

        public String getLastLessonCode() {
            return lastLessonCode;
        }

        public void setLastLessonCode(String lastLessonCode) {
            this.lastLessonCode = lastLessonCode;
        }

        public String getExitTestStatus() {
            return exitTestStatus;
        }

        public void setExitTestStatus(String exitTestStatus) {
            this.exitTestStatus = exitTestStatus;
        }

        public String getUpcomingCoachSession() {
            return upcomingCoachSession;
        }

        public void setUpcomingCoachSession(String upcomingCoachSession) {
            this.upcomingCoachSession = upcomingCoachSession;
        }

        public Notification getNotification() {
            return notification;
        }

        public void setNotification(Notification notification) {
            this.notification = notification;
        }

        public NextStudy getNextStudy() {
            return nextStudy;
        }

        public void setNextStudy(NextStudy nextStudy) {
            this.nextStudy = nextStudy;
        }

    }

    /**
     * Groups the next_study block: nsAdditionalProperty holds the allow_next and allow_repeat
     * flags, and nsNowPlaying holds the lesson to play. The Java names carry an ns prefix that the
     * JSON keys lack, so only the annotations tie these fields to the payload.
     */
    public class NextStudy {

        @SerializedName("additional_property")
        private NSAdditionalProperty nsAdditionalProperty;
        @SerializedName("now_playing")
        private NSNowPlaying nsNowPlaying;

        public NSAdditionalProperty getNsAdditionalProperty() {
            return nsAdditionalProperty;
        }

        public void setNsAdditionalProperty(NSAdditionalProperty nsAdditionalProperty) {
            this.nsAdditionalProperty = nsAdditionalProperty;
        }

        public NSNowPlaying getNsNowPlaying() {
            return nsNowPlaying;
        }

        public void setNsNowPlaying(NSNowPlaying nsNowPlaying) {
            this.nsNowPlaying = nsNowPlaying;
        }
    }

    /**
     * Describes one lesson to play. It is filled either from JSON or from a StudyPath through the
     * constructor below. Because that constructor takes an argument, the class has no no-argument
     * constructor. As an inner class, creating one with new also needs an enclosing instance, as
     * in progress.new NSNowPlaying(path).
     */
    public class NSNowPlaying {

        /**
         * A primitive int, so it reads 0 when the key is absent. It also stays 0 after the
         * StudyPath constructor, which does not assign it.
         */
        @SerializedName("flow_id")
        private int flowId;
        @SerializedName("lesson_description")
        private String lessonDescription;
        /**
         * Held as a raw string; this class does not parse the JSON text it contains.
         */
        @SerializedName("lesson_json")
        private String lessonJson;
        @SerializedName("lesson_mode")
        private String lessonMode;
        @SerializedName("lesson_name")
        private String lessonName;
        @SerializedName("lesson_type")
        private String lessonType;
        @SerializedName("lesson_type_model")
        private String lessonTypeModel;
        @SerializedName("lesson_model")
        private String lessonModel;
        /**
         * Boxed Float, so it is null when the key is absent; the constructor copies whatever the
         * StudyPath holds.
         */
        @SerializedName("shuffler_level")
        private Float shufflerLevel;
        @SerializedName("step")
        private int step;
        @SerializedName("studypath_id")
        private int studypathId;
        @SerializedName("title_name")
        private String titleName;

        /**
         * Copies the lesson fields of a StudyPath one by one. The path's own lessonType goes into
         * lessonTypeModel, while lessonType itself becomes the constant "regular". For example, a
         * path whose lessonType is "video" yields lessonType "regular" and lessonTypeModel
         * "video". flowId stays 0 and lessonModel stays null, so callers that need them must set
         * them afterwards. A null studyPath throws NullPointerException at the first field read.
         */
        public NSNowPlaying(StudyPathDataMaster.StudyPath studyPath){

            this.lessonDescription = studyPath.lessonDescription;
            this.lessonJson = studyPath.lessonJson;
            this.lessonMode = studyPath.lessonMode;
            this.lessonName = studyPath.lessonName;
            // Fixed value, independent of the StudyPath; the path's actual type survives only in
            // lessonTypeModel.
            this.lessonType = "regular";
            this.lessonTypeModel = studyPath.lessonType;
            this.shufflerLevel = studyPath.shufflerLevel;
            this.step = studyPath.step;
            this.studypathId = studyPath.studypathId;
            this.titleName = studyPath.titleName;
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

    }

    /**
     * Two primitive flags. A missing key leaves either flag false, so an absent value reads the
     * same as an explicit false.
     */
    public class NSAdditionalProperty {

        @SerializedName("allow_next")
        private boolean allowNext;
        @SerializedName("allow_repeat")
        private boolean allowRepeat;

        public boolean isAllowNext() {
            return allowNext;
        }

        public boolean isAllowRepeat() {
            return allowRepeat;
        }

        public void setAllowNext(boolean allowNext) {
            this.allowNext = allowNext;
        }

        public void setAllowRepeat(boolean allowRepeat) {
            this.allowRepeat = allowRepeat;
        }

    }

    /**
     * Notification block. The Java field names keep the JSON snake_case. url and prefix_url are
     * held as separate strings and are not joined here.
     */
    public class Notification {
        @SerializedName("index")
        private Integer index;
        @SerializedName("date")
        private String date;
        /**
         * An Integer, unlike the boolean isShow in Alert, so it is null when absent and must be
         * tested as a number rather than as a boolean.
         */
        @SerializedName("is_show")
        private Integer is_show;
        @SerializedName("message")
        private String message;
        @SerializedName("prefix_url")
        private String prefix_url;
        @SerializedName("title")
        private String title;
        /**
         * Boxed, so an absent key gives null rather than 0; unbox it with care when displaying a
         * count.
         */
        @SerializedName("total_notifications_unread")
        private Integer total_notifications_unread;
        @SerializedName("url")
        private String url;

        public Integer getIndex() {
            return index;
        }

        public void setIndex(Integer index) {
            this.index = index;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public Integer getIs_show() {
            return is_show;
        }

        public void setIs_show(Integer is_show) {
            this.is_show = is_show;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getPrefix_url() {
            return prefix_url;
        }

        public void setPrefix_url(String prefix_url) {
            this.prefix_url = prefix_url;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Integer getTotal_notifications_unread() {
            return total_notifications_unread;
        }

        public void setTotal_notifications_unread(Integer total_notifications_unread) {
            this.total_notifications_unread = total_notifications_unread;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Exit-test block. The first four fields are private with accessors. studyPath, url, title and
     * message are public, so code can also read or write them directly without going through the
     * setters.
     */
    public class ExitTest {

        @SerializedName("last_study_path_index")
        private Integer lastStudyPathIndex;
        /**
         * lastStudyPathIndex and totalStudyPathIndex are independent Integers. No check here keeps
         * the last index within the total, and either one is null when absent.
         */
        @SerializedName("total_study_path_index")
        private Integer totalStudyPathIndex;
        @SerializedName("attempt")
        private Integer attempt;
        @SerializedName("status")
        private String status;
        @SerializedName("study_path")
        public String studyPath;
        @SerializedName("url")
        public String url;
        @SerializedName("title")
        public String title;
        /**
         * The JSON key is the plural "messages", while the field and its accessors are singular; a
         * payload that sends "message" would leave this field null.
         */
        @SerializedName("messages")
        public String message;

        public Integer getAttempt() {
            return attempt;
        }

        public void setAttempt(Integer attempt) {
            this.attempt = attempt;
        }

        public Integer getLastStudyPathIndex() {
            return lastStudyPathIndex;
        }

        public void setLastStudyPathIndex(Integer lastStudyPathIndex) {
            this.lastStudyPathIndex = lastStudyPathIndex;
        }

        public Integer getTotalStudyPathIndex() {
            return totalStudyPathIndex;
        }

        public void setTotalStudyPathIndex(Integer totalStudyPathIndex) {
            this.totalStudyPathIndex = totalStudyPathIndex;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getStudyPath() {
            return studyPath;
        }

        public void setStudyPath(String studyPath) {
            this.studyPath = studyPath;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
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
    }

    /**
     * Alert block. isShow is a primitive boolean behind a Boolean getter, so getIsShow never
     * returns null and reads false when the key is absent.
     */
    public class Alert {

        @SerializedName("is_show")
        private boolean isShow;
        @SerializedName("title")
        private String title;
        @SerializedName("message")
        private String message;
        @SerializedName("action")
        private DsaNextStudy.Action action;
        @SerializedName("is_webview")
        private boolean isWebview;

        public void setIsShow(boolean show) {
            isShow = show;
        }

        public Boolean getIsShow() {
            return isShow;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Button and link settings. url and urlPrefix are kept as separate strings and are not
     * combined in this class.
     */
    public class AdditionalProperty {

        @SerializedName("button_enable")
        private boolean buttonEnable;
        @SerializedName("button_title")
        private String buttonTitle;
        @SerializedName("is_webview")
        private boolean isWebview;
        @SerializedName("url")
        private String url;
        @SerializedName("url_prefix")
        private String urlPrefix;

        /**
         * Takes a Boolean but stores a primitive, so passing null throws NullPointerException on
         * unboxing; the matching getter never returns null.
         */
        public void setButtonEnable(Boolean status) {
            this.buttonEnable = status;
        }

        public Boolean getButtonEnable() {
            return buttonEnable;
        }

        public void setButtonTitle(String status) {
            this.buttonTitle = status;
        }

        public String getButtonTitle() {
            return buttonTitle;
        }

        public void setWebview(boolean status) {
            this.isWebview = status;
        }

        public boolean isWebview() {
            return isWebview;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public void setUrlPrefix(String urlPrefix) {
            this.urlPrefix = urlPrefix;
        }

        public String getUrlPrefix() {
            return urlPrefix;
        }

    }

    /**
     * Account status block. buttonEnable and isTrialExpired are Integers, not booleans, so they
     * are null when absent and must be compared as numbers. buttonEnable has a getter but no
     * setter in this class.
     */
    public class AccountType {
        @SerializedName("button_enable")
        private Integer buttonEnable;
        @SerializedName("is_trial_expired")
        private Integer isTrialExpired;
        @SerializedName("message")
        private String message;
        @SerializedName("name")
        private String name;
        @SerializedName("title")
        private String title;
        @SerializedName("url")
        private String url;
        @SerializedName("url_prefix")
        private String urlPrefix;

        public Integer getButtonEnable() {
            return buttonEnable;
        }

        public Integer getIsTrialExpired() {
            return isTrialExpired;
        }

        public void setIsTrialExpired(Integer isTrialExpired) {
            this.isTrialExpired = isTrialExpired;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrlPrefix() {
            return urlPrefix;
        }

        public void setUrlPrefix(String urlPrefix) {
            this.urlPrefix = urlPrefix;
        }
    }

    /**
     * Study block holding review counters, mastery-test state and the masteryTests and units
     * lists. The int flags isStepPass, isMtPassed and isMasterytestAvailable have explicit 0
     * initializers that match the int default, so a missing key reads as 0.
     */
    public class Study {
        @SerializedName("last_review_id")
        private Integer lastReviewId;
        @SerializedName("count_review_attempt")
        private Integer countReviewAttempt;
        @SerializedName("count_review_per_period")
        private Integer countReviewPerPeriod;
        @SerializedName("masterytest_trial")
        private Integer masterytestTrial;
        /**
         * A primitive int that reads 0 when absent, while masterytestTrial above it is an Integer
         * that reads null.
         */
        @SerializedName("masterytest_points")
        private int masterytestPoints;
        @SerializedName("is_step_pass")
        private int isStepPass = 0;
        @SerializedName("is_mt_passed")
        private int isMtPassed = 0;
        @SerializedName("is_masterytest_available")
        private int isMasterytestAvailable = 0;
        @SerializedName("lesson_type")
        private String lessonType;
        @SerializedName("points_to_pass")
        private Integer pointsToPass;
        @SerializedName("points_expected_today")
        private Integer pointsExpectedToday;
        @SerializedName("points_until_today")
        private Integer pointsUntilToday;
        /**
         * Stays null when the key is absent, and isMasteryTestCompleted iterates it without a null
         * check.
         */
        @SerializedName("mastery_tests")
        private List<MasteryTest> masteryTests = null;
        @SerializedName("units")
        private List<Unit> units = null;

        public Integer getPointsToPass() {
            return pointsToPass;
        }

        public void setPointsToPass(Integer pointsToPass) {
            this.pointsToPass = pointsToPass;
        }

        public Integer getPointsExpectedToday() {
            return pointsExpectedToday;
        }

        public void setPointsExpectedToday(Integer pointsExpectedToday) {
            this.pointsExpectedToday = pointsExpectedToday;
        }

        public Integer getPointsUntilToday() {
            return pointsUntilToday;
        }

        public void setPointsUntilToday(Integer pointsUntilToday) {
            this.pointsUntilToday = pointsUntilToday;
        }

        public List<MasteryTest> getMasteryTests() {
            return masteryTests;
        }

        public void setMasteryTests(List<MasteryTest> masteryTests) {
            this.masteryTests = masteryTests;
        }

        public List<Unit> getUnits() {
            return units;
        }

        public void setUnits(List<Unit> units) {
            this.units = units;
        }

        public int getIsStepPass() {
            return isStepPass;
        }

        public void setIsStepPass(int isStepPass) {
            this.isStepPass = isStepPass;
        }

        public String getLessonType() {
            return lessonType;
        }

        public void setLessonType(String lessonType) {
            this.lessonType = lessonType;
        }

        public int getIsMtPassed() {
            return isMtPassed;
        }

        public void setIsMtPassed(int isMtPassed) {
            this.isMtPassed = isMtPassed;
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

        public Integer getMasterytestTrial() {
            return masterytestTrial;
        }

        public void setMasterytestTrial(Integer masterytestTrial) {
            this.masterytestTrial = masterytestTrial;
        }

        public int getMasterytestPoints() {
            return masterytestPoints;
        }

        public void setMasterytestPoints(int masterytestPoints) {
            this.masterytestPoints = masterytestPoints;
        }

        public int getIsMasterytestAvailable() {
            return isMasterytestAvailable;
        }

        public void setIsMasterytestAvailable(int isMasterytestAvailable) {
            this.isMasterytestAvailable = isMasterytestAvailable;
        }

        /**
         * Returns true when at least one mastery test whose code equals flowID has status
         * "passed", ignoring case. The match is on code, not on flowId. The loop does not stop at
         * the first match, so with entries {code "A", status "failed"} and {code "A", status
         * "Passed"}, a call with "A" still returns true. An empty list or no matching code gives
         * false, and a null flowID never matches. A null list, a null code on any entry, or a null
         * status on a matching entry throws NullPointerException.
         */
        public boolean isMasteryTestCompleted(String flowID){

            boolean isCompleted = false;

            for (MasteryTest mt: masteryTests) {
                if (mt.getCode().equals(flowID)){
                    // Because equalsIgnoreCase is used, "PASSED" and "Passed" both count. Any
                    // other status leaves isCompleted unchanged, so a later failed entry cannot
                    // undo an earlier pass.
                    if (mt.getStatus().equalsIgnoreCase("passed")){
                        isCompleted = true;
                    }
                }
            }

            return isCompleted;
        }
    }

    /**
     * One unit entry whose flowId, points and studyPathIndex are boxed and null when absent. This
     * flowId is an Integer while NSNowPlaying.flowId is an int, so comparing the two unboxes this
     * one and throws NullPointerException if it is null.
     */
    public class Unit {

        @SerializedName("flow_id")
        private Integer flowId;
        @SerializedName("points")
        private Integer points;
        @SerializedName("study_path_index")
        private Integer studyPathIndex;

        public Integer getFlowId() {
            return flowId;
        }

        public void setFlowId(Integer flowId) {
            this.flowId = flowId;
        }

        public Integer getPoints() {
            return points;
        }

        public void setPoints(Integer points) {
            this.points = points;
        }

        public Integer getStudyPathIndex() {
            return studyPathIndex;
        }

        public void setStudyPathIndex(Integer studyPathIndex) {
            this.studyPathIndex = studyPathIndex;
        }

    }

    /**
     * Entry of Study.masteryTests. code and status are what isMasteryTestCompleted matches on;
     * flowId plays no part in that lookup.
     */
    public class MasteryTest {

        @SerializedName("flow_id")
        private Integer flowId;
        @SerializedName("code")
        private String code;
        @SerializedName("status")
        private String status;
        @SerializedName("min_points")
        private Integer minPoints;

        public Integer getFlowId() {
            return flowId;
        }

        public void setFlowId(Integer flowId) {
            this.flowId = flowId;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public Integer getMinPoints() {
            return minPoints;
        }

        public void setMinPoints(Integer minPoints) {
            this.minPoints = minPoints;
        }

    }

    /**
     * Coach block with its own points counters. sessions stays null when the key is absent, so
     * callers must check it before iterating.
     */
    public class Coach {
        @SerializedName("points_to_pass")
        private Integer pointsToPass;
        @SerializedName("points_expected_today")
        private Integer pointsExpectedToday;
        @SerializedName("points_until_today")
        private Integer pointsUntilToday;
        @SerializedName("sessions")
        private List<Session> sessions = null;

        public Integer getPointsToPass() {
            return pointsToPass;
        }

        public void setPointsToPass(Integer pointsToPass) {
            this.pointsToPass = pointsToPass;
        }

        public Integer getPointsExpectedToday() {
            return pointsExpectedToday;
        }

        public void setPointsExpectedToday(Integer pointsExpectedToday) {
            this.pointsExpectedToday = pointsExpectedToday;
        }

        public Integer getPointsUntilToday() {
            return pointsUntilToday;
        }

        public void setPointsUntilToday(Integer pointsUntilToday) {
            this.pointsUntilToday = pointsUntilToday;
        }

        public List<Session> getSessions() {
            return sessions;
        }

        public void setSessions(List<Session> sessions) {
            this.sessions = sessions;
        }

    }

    /**
     * One coach session. code, minPoints and status have no initializer and start null.
     */
    public class Session {
        @SerializedName("code")
        private String code;
        @SerializedName("min_points")
        private Integer minPoints;
        @SerializedName("status")
        private String status;
        /**
         * Starts as the empty string rather than null when the object is created through a
         * constructor; a description present in the JSON replaces it.
         */
        @SerializedName("description")
        private String description = "";

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public Integer getMinPoints() {
            return minPoints;
        }

        public void setMinPoints(Integer minPoints) {
            this.minPoints = minPoints;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

    }

}
