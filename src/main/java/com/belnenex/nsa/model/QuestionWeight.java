package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

/**
 * Weight of one comprehension question and when it was last set. Kept only in TinyDB.
 */
public class QuestionWeight {

    @SerializedName("index")
    private int index;

    @SerializedName("weight")
    private int weight;

    /**
     * Milliseconds since the epoch.
     */
    @SerializedName("date")
    private long date;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
