/*
 * Holds a Gson-mapped flow catalogue: a list of DsaFlow entries, each carrying Flow rows that
 * describe a unit in a certification plan along with its mastery tests, plus version and plan
 * strings. The query methods read only the flows of the first DsaFlow and return Flows in their
 * list order. Each method either filters by certification plan name, keeps one row per study path
 * or plan name, or does both. None of them change the model, and each builds fresh lists on every
 * call.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;
import com.belnenex.nsa.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class DsaFlowDataMaster {

    @SerializedName("dsa_flows")
    public List<DsaFlow> dsaFlowList;

    @SerializedName("dsa_version")
    public String dsaVersion="";

    @SerializedName("cert_plan")
    public String certPlan;

    public class DsaFlow {
        @SerializedName("dsa_flow_id")
        public Integer dsaFlowId;
        @SerializedName("flows")
        public List<Flow> flowList;
    }

    public class Flow {
        @SerializedName("certification_plan_code")
        public String certificationPlanCode;

        @SerializedName("module")
        public String module;

        @SerializedName("mastery_test")
        public List<MasteryTest> masteryTest;

        @SerializedName("unit")
        public String unit;

        @SerializedName("type")
        public String type;

        @SerializedName("certification_plan_name")
        public String certificationPlanName;

        @SerializedName("unit_id")
        public Integer unitId;

        @SerializedName("courses_name")
        public String coursesName;

        @SerializedName("flow_id")
        public int flowId;

        @SerializedName("study_path")
        public String studyPath;

        /**
         * Starts empty when a Flow is created with new, as in findFlowCert.
         */
        @SerializedName("flow_index")
        public List<Integer> flowIndex = new ArrayList<>();

        /**
         * Typed as Object so any JSON value is accepted as it comes; callers must check the
         * runtime type before using it, and the same holds for endIndex.
         */
        @SerializedName("start_index")
        public Object startIndex;

        @SerializedName("end_index")
        public Object endIndex;

        @SerializedName("unit_completion_points_target")
        public Integer unitCompletionPointsTarget;

        @SerializedName("unit_custom")
        public String unit_custom;
    }


    public class MasteryTest {
        @SerializedName("lesson_json")
        public String lessonJson;

        @SerializedName("title_name")
        public String titleName;

        @SerializedName("lesson_description")
        public String lessonDescription;

        @SerializedName("step")
        public Integer step;

        @SerializedName("lesson_mode")
        public String lessonMode;

        @SerializedName("lesson_name")
        public String lessonName;

    }

    /**
     * return all unique StudyPath in flow
     */
    public ArrayList<Flow> getAllUniqueFlow() {
        // lessonNames records the study paths already taken, so only the first Flow for each study
        // path is kept, in list order; for example, paths A, B, A give the first A and then B. A
        // non-null dsaFlowList must hold at least one DsaFlow, because only index 0 is read here
        // and in the methods below.
        ArrayList<String> lessonNames = new ArrayList<>();
        ArrayList<Flow> tempStudyPathsList = new ArrayList<>();
        if (dsaFlowList != null) {
            for (Flow studyPath : dsaFlowList.get(0).flowList) {
                if (AppUtil.searchStringInArrayList(studyPath.studyPath, lessonNames) == false) {
                    lessonNames.add(studyPath.studyPath);
                    tempStudyPathsList.add(studyPath);
                }
            }
        }

        return tempStudyPathsList;
    }

    /**
     * return all Lesson in one CertPlan
     */
    public ArrayList<Flow> getLessonListOfCert(String certPlan) {
        ArrayList<String> uniqueItems = new ArrayList<>();
        ArrayList<Flow> filter = new ArrayList<>();
        if (dsaFlowList != null) {
            for (Flow studyPath : dsaFlowList.get(0).flowList) {
                // The duplicate check runs before the plan filter, and only matching flows are
                // recorded; so for certPlan Y, the flows (A in X), (A in Y), (B in Y) yield the
                // second and the third.
                if (AppUtil.searchStringInArrayList(studyPath.studyPath, uniqueItems) == false) {
                    // certificationPlanName is dereferenced, so every scanned flow needs a
                    // non-null plan name; the same holds in getAllUniqueCert, getSelectedCertPlan
                    // and findFlowCert.
                    if (studyPath.certificationPlanName.equals(certPlan)) {
                        uniqueItems.add(studyPath.studyPath);
                        filter.add(studyPath);
                    }
                }
            }
        }

        return filter;
    }

    /**
     * return all Certification Item unique
     */
    public ArrayList<Flow> getAllUniqueCert() {
        // Keeps the first Flow seen for each certification plan name, giving one representative
        // row per plan in list order.
        ArrayList<String> uniqueItems = new ArrayList<>();
        ArrayList<Flow> uniqueList = new ArrayList<>();
        if (dsaFlowList != null) {
            for (Flow studyPath : dsaFlowList.get(0).flowList) {
                if (AppUtil.searchStringInArrayList(studyPath.certificationPlanName, uniqueItems) == false) {
                    uniqueItems.add(studyPath.certificationPlanName);
                    uniqueList.add(studyPath);
                }
            }
        }
        return uniqueList;
    }

    /**
     * return all flow in one CertPlan
     */
    public ArrayList<Flow> getSelectedCertPlan(String cATitle) {
        // Does no deduplication, unlike getLessonListOfCert: every flow of the matching plan is
        // returned, repeated study paths included.
        ArrayList<Flow> filterList = new ArrayList<>();
        if (dsaFlowList != null) {
            for (Flow flow : dsaFlowList.get(0).flowList) {
                if (flow.certificationPlanName.equals(cATitle)) {
                    filterList.add(flow);
                }
            }
        }

        return filterList;
    }

    /**
     * return first Flow in one CertPlan, or an empty Flow if none matches
     */
    public Flow findFlowCert(String selectedCertTitle) {
        // Fallback returned when nothing matches, so callers never get null: a fresh Flow with
        // null fields, flowId 0 and an empty flowIndex. A match returns at once, so only the first
        // matching flow is ever returned.
        Flow listStudyPath = new Flow();
        if (dsaFlowList != null) {
            for (Flow studyPaths : dsaFlowList.get(0).flowList) {
                if (studyPaths.certificationPlanName.equals(selectedCertTitle)) {
                    return studyPaths;
                }
            }
        }
        return listStudyPath;
    }
}
