/*
 * A Gson-mapped record of one answer: the attempt number, a correctness flag, the chosen answers
 * and their ids, the correct answers, the texts shown on screen, a duration and start and finish
 * time strings. It has only setters, so it is filled in and then serialized, and the
 * SerializedName keys give the JSON field names.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserResponse {

    @SerializedName("attempt")
    private int attempt = 0;
    /**
     * Kept as an int with 0 as its default, so an unset response serializes as "is_correct": 0.
     */
    @SerializedName("is_correct")
    private int isCorrect = 0;

    @SerializedName("user_answer")
    private List<String> userAnswers;
    @SerializedName("user_answer_id")
    private List<Integer> userAnswerIds;
    /**
     * Starts as an empty string, so it is always written out. Unset object fields such as
     * correctAnswerTextOnScreen stay null, and default Gson leaves them out of the JSON.
     */
    @SerializedName("user_answer_text_onscreen")
    private String userAnswerTextOnScreen = "";
    @SerializedName("correct_answer")
    private List<String> correct_answers;
    @SerializedName("correct_answer_text_onscreen")
    private String correctAnswerTextOnScreen;
    @SerializedName("duration")
    private long duration;
    @SerializedName("start_time")
    private String startTime;
    @SerializedName("finish_time")
    private String finishTime;

    /**
     * Gson needs this no-argument constructor to create instances when deserializing.
     */
    public UserResponse() {

    }

    public void setAttempt(int attempt) {
        this.attempt = attempt;
    }

    public void setCorrect(int correct) {
        isCorrect = correct;
    }

    public void setUserAnswerIds(List<Integer> userAnswerIds) {
        this.userAnswerIds = userAnswerIds;
    }

    public void setUserAnswers(List<String> userAnswers) {
        this.userAnswers = userAnswers;
    }

    public void setUserAnswerTextOnScreen(String userAnswerTextOnScreen) {
        this.userAnswerTextOnScreen = userAnswerTextOnScreen;
    }

    public void setCorrect_answers(List<String> correct_answers) {
        this.correct_answers = correct_answers;
    }

    public void setCorrectAnswerTextOnScreen(String correctAnswerTextOnScreen) {
        this.correctAnswerTextOnScreen = correctAnswerTextOnScreen;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

}
