package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Timing part of the data-collection payload: start and finish, the pause and resume moments
 * and the resulting durations.
 */
public class TimeInformation {

    /**
     * Start empty so callers can add to them at once.
     */
    @SerializedName("pause")
    public List<String> pauseList = new ArrayList<>();

    @SerializedName("resume")
    public List<String> resumeList = new ArrayList<>();

    @SerializedName("duration")
    private long duration;

    @SerializedName("duration_interval")
    private long durationInterval;

    @SerializedName("start_at")
    private String start;

    @SerializedName("finish_at")
    private String finish;

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setDurationInterval(long durationInterval) {
        this.durationInterval = durationInterval;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public void setFinish(String finish) {
        this.finish = finish;
    }
}
