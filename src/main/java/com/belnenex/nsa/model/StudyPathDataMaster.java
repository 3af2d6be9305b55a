/*
 * Models a study-path JSON file: a course name, a certification plan, and per-unit contents that
 * each hold a flat list of study-path entries. Content builds filtered views over that list by
 * lesson_json, step number, or studypath id. The checksum classes describe a listing of study-path
 * files with sha1, last-update and download-URL strings. All nested types are inner classes, so
 * creating one with new needs an enclosing instance.
 */
package com.belnenex.nsa.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.belnenex.nsa.util.AppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StudyPathDataMaster {

    /*StudyPath json files*/

    @SerializedName("course_name")
    public String courseName;

    @SerializedName("certification_plan")
    public String certificationPlan;

    @SerializedName("contents")
    public List<Content> contents;

    public class StudyPathListJct {
        @SerializedName("status")
        public String status = "failed";
        @SerializedName("desc")
        public String desc = "empty";
        @SerializedName("list")
        public List<StudyPathChecksumInfo> studyPathList = null;
    }

    public class StudyPathChecksumInfo {
        @SerializedName("study_path_name")
        public String studyPathName;
        @SerializedName("sha1")
        public String sha1;
        @SerializedName("last_update")
        public String lastUpdate;
        @SerializedName("download_url")
        public String downloadUrl;
    }

    public class Content {
        @SerializedName("unit")
        public int unit;
        @SerializedName("studypaths")
        public List<StudyPath> studyPaths = new ArrayList<StudyPath>();

        /*list except duplicate entries */
        public List<StudyPath> getUniqueStudyPathList() {
            // Lesson json names already kept. Only the first entry for each name goes into mList,
            // in source order.
            ArrayList<String> mTempLessonName = new ArrayList<>();
            ArrayList<StudyPath> mList = new ArrayList<>();
            if (studyPaths != null) {
                for (StudyPath studyPath : studyPaths) {
                    if (!AppUtil.searchStringInArrayList(studyPath.lessonJson, mTempLessonName)) {
                        mTempLessonName.add(studyPath.lessonJson);
                        mList.add(studyPath);
                    }
                }
            }
            return mList;
        }

        /**
         * Collects the entries whose lesson_json equals json exactly and case-sensitively, keeps
         * the first one for each step number, then sorts them by step. For example, entries with
         * steps 2, 1, 2 give step 1 and then the first step 2. json must be non-null, and a null
         * studyPaths yields an empty list.
         */
        public List<StudyPath> getSteps(String json) {
            ArrayList<StudyPath> mList = new ArrayList<>();
            if (studyPaths != null) {
                for (StudyPath studyPath : studyPaths) {
                    if (json.equals(studyPath.lessonJson)) {
                        if (!isStepDuplicate(mList, studyPath))
                            mList.add(studyPath);
                    }
                }
            }
            Collections.sort(mList, new Comparator<StudyPath>() {
                public int compare(StudyPath a1, StudyPath a2) {
                    return a1.compareTo(a2);
                }
            });
            return mList;
        }

        // step 5 entries only, one per lesson json
        public List<StudyPath> getAllStep5Index() {
            ArrayList<StudyPath> mList = new ArrayList<>();
            if (studyPaths != null) {
                for (StudyPath studyPath : studyPaths) {
                    if (studyPath.step == 5) {
                        if (!isIndexDuplicate(mList, studyPath))
                            mList.add(studyPath);
                    }
                }
            }
            // Serialises the result with a new Gson instance on each call, for the debug log only.
            // The returned list does not depend on it.
            Log.d("getAllStep5", "result: " + new Gson().toJson(mList));
            return mList;
        }

        private boolean isStepDuplicate(ArrayList<StudyPath> mList, StudyPath temp) {
            boolean isExist = false;
            for (StudyPath item : mList) {
                // Steps count as duplicates by number alone. lesson_json is not compared here
                // because getSteps has already filtered on it.
                if (item.step == temp.step) {
                    isExist = true;
                    break;
                }
            }
            return isExist;
        }

        // show lesson json on only one item
        private boolean isIndexDuplicate(ArrayList<StudyPath> mList, StudyPath temp) {
            boolean isExist = false;
            for (StudyPath item : mList) {
                // The comparison ignores case, so A.json and a.json count as the same lesson. Each
                // kept entry needs a non-null lessonJson.
                if (item.lessonJson.equalsIgnoreCase(temp.lessonJson)) {
                    isExist = true;
                    break;
                }
            }
            return isExist;
        }

        /**
         * Scans the whole list and returns the index of the last entry whose studypathId matches,
         * or 0 if none matches. Unlike the methods above, it needs studyPaths to be non-null.
         */
        public int getStudyPathIndexFromId(int desStudyPathId) {
            int index = 0;
            for (int i = 0; i < studyPaths.size(); i++) {
                StudyPath studyPath = studyPaths.get(i);
                if (studyPath.studypathId == desStudyPathId)
                    index = i;
            }
            return index;
        }
    }

    public class StudyPath implements Comparable<StudyPath> {

        @SerializedName("lesson_name")
        public String lessonName;
        @SerializedName("lesson_description")
        public String lessonDescription;
        @SerializedName("lesson_json")
        public String lessonJson;
        @SerializedName("lesson_mode")
        public String lessonMode;
        @SerializedName("lesson_type")
        public String lessonType;
        @SerializedName("step")
        public int step;
        @SerializedName("review_lesson_id")
        public int reviewLessonId;
        @SerializedName("title_name")
        public String titleName;
        @SerializedName("studypath_id")
        public int studypathId;
        @SerializedName("shuffler_level")
        public Float shufflerLevel = 0f;

        public List<String> images;

        /**
         * Orders entries by step, ascending. For example, steps 3 and 1 give 3 - 1 = 2, so step 3
         * sorts after step 1, and equal steps compare as 0.
         */
        @Override
        public int compareTo(StudyPath studyPath) {
            return this.step - studyPath.step;
        }
    }
}
