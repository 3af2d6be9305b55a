package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body rating the lesson just played: vote 1 dislike, 2 like, 3 love; save 1 also adds
 * it to my lessons.
 */
public class MyLessonsSaved {

    @SerializedName("vote")
    private int vote;

    @SerializedName("save")
    private int save;

    public MyLessonsSaved(int vote, int save) {
        this.vote = vote;
        this.save = save;
    }
}
