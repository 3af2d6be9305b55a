/*
 * Gson-mapped holder for one start_study_time value, kept as an unparsed string.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

public class StartLesson {

    @SerializedName("start_study_time")
    public String startStudyTime;

    public String getStartStudyTime() {
        return startStudyTime;
    }
}
