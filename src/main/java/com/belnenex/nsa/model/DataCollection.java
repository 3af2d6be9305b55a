/*
 * Gson-serialized report of one session: device id, email, cert plan and level, a date stamped
 * when the object is built, and the study path lesson info. It also holds a growing list of
 * comprehension entries and one time-information object. Callers append comprehension entries and
 * may swap the newest one, and they update timing through the object that getTimeInformation
 * returns.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DataCollection {

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("email")
    private String email = "";

    @SerializedName("date")
    private String date = "";

    @SerializedName("cert_plan")
    private String certPlan = "";

    @SerializedName("cert_level")
    private String certLevel = "";

    @SerializedName("study_path_lesson_information")
    private StudyPathLessonInformation studyPathLessonInformation = null;

    @SerializedName("comprehension_information")
    private List<ComprehensionInformation> comprehensionInformationList = new ArrayList<>();

    /**
     * Final and created once, so each report has exactly one TimeInformation, and callers change
     * it in place through the getter.
     */
    @SerializedName("time_information")
    private final TimeInformation timeInformation = new TimeInformation();

    public DataCollection(String deviceId, String email, String certPlan, String certLevel, StudyPathLessonInformation studyPathLessonInformation) {
        //get date
        final Date currentDate = Calendar.getInstance().getTime();
        // The pattern gives a short English day name, a short month name, a two-digit day and a
        // four-digit year. Fixing the locale to English keeps the text the same whatever the
        // device language; the time zone is the device default.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd, yyyy", Locale.ENGLISH);
        setDate(dateFormat.format(currentDate));

        //setup data
        setDeviceId(deviceId);
        setEmail(email);
        setCertPlan(certPlan);
        setCertLevel(certLevel);
        setStudyPathLessonInformation(studyPathLessonInformation);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setCertPlan(String certPlan) {
        this.certPlan = certPlan;
    }

    public void setCertLevel(String certLevel) {
        this.certLevel = certLevel;
    }

    public void setStudyPathLessonInformation(StudyPathLessonInformation studyPathLessonInformation) {
        this.studyPathLessonInformation = studyPathLessonInformation;
    }

    public void addComprehensionInformation(ComprehensionInformation comprehensionInformation) {
        this.comprehensionInformationList.add(comprehensionInformation);
    }

    /**
     * Overwrites the entry at size minus one. On an empty list that index is -1 and List.set
     * throws IndexOutOfBoundsException, so at least one addComprehensionInformation call must come
     * first.
     */
    public void replaceLastComprehensionInfo(ComprehensionInformation comprehensionInformation) {
        comprehensionInformationList.set((comprehensionInformationList.size() - 1), comprehensionInformation);
    }

    /**
     * Returns the live list, so changes made through it appear in the serialized report.
     */
    public List<ComprehensionInformation> getComprehensionInformationList() {
        return comprehensionInformationList;
    }

    public TimeInformation getTimeInformation() {
        return timeInformation;
    }

    public StudyPathLessonInformation getStudyPathLessonInformation() {
        return studyPathLessonInformation;
    }
}
