/*
 * Gson-serialized record of one comprehension question and the learner's answers to it. The
 * constructor fills the code, type, index, shuffler levels and the two audio lists. The on-screen
 * text, options and weight are set afterwards through their setters. Answers collect in a response
 * list that starts empty, so addUserResponses works on a fresh instance without any setup.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ComprehensionInformation {

    @SerializedName("comprehension_code")
    private String comprehensionCode;

    @SerializedName("comprehension_type")
    private String comprehensionType;

    @SerializedName("comprehension_index")
    private String comprehensionIndex;

    @SerializedName("question_weight")
    private int questionWeight;

    /**
     * Keeps the array reference passed in, and Gson writes it out as a JSON array of numbers.
     */
    @SerializedName("shuffler_level")
    private float[] shufflerLevel;

    @SerializedName("question_text_audio")
    private List<String> questionTextAudios;

    @SerializedName("question_audio_file")
    private List<String> questionAudioFiles;

    /**
     * Stays null until setQuestionTextOnScreen runs, and by default Gson leaves null fields out of
     * its output.
     */
    @SerializedName("question_text_onscreen")
    private String questionTextOnScreen;

    @SerializedName("options")
    private List<DataCollectionOption> dataCollectionOptions;

    @SerializedName("user_response")
    private List<UserResponse> userResponses = new ArrayList<>();

    /**
     * Sets six of the fields through their setters; options and on-screen text stay null and the
     * weight stays 0 until set.
     */
    public ComprehensionInformation(String comprehensionCode, String comprehensionType, String comprehensionIndex, float[] shufflerLevel, List<String> questionTextAudios, List<String> questionAudioFiles) {
        setComprehensionCode(comprehensionCode);
        setComprehensionType(comprehensionType);
        setComprehensionIndex(comprehensionIndex);
        setShufflerLevel(shufflerLevel);
        setQuestionTextAudios(questionTextAudios);
        setQuestionAudioFiles(questionAudioFiles);
    }

    public void setComprehensionCode(String comprehensionCode) {
        this.comprehensionCode = comprehensionCode;
    }

    public String getComprehensionCode() {
        return comprehensionCode;
    }

    public void setComprehensionType(String comprehensionType) {
        this.comprehensionType = comprehensionType;
    }

    public void setComprehensionIndex(String comprehensionIndex) {
        this.comprehensionIndex = comprehensionIndex;
    }

    public void setShufflerLevel(float[] shufflerLevel) {
        this.shufflerLevel = shufflerLevel;
    }

    public void setQuestionTextAudios(List<String> questionTextAudios) {
        this.questionTextAudios = questionTextAudios;
    }

    public void setQuestionAudioFiles(List<String> questionAudioFiles) {
        this.questionAudioFiles = questionAudioFiles;
    }

    public void setQuestionTextOnScreen(String questionTextOnScreen) {
        this.questionTextOnScreen = questionTextOnScreen;
    }

    public void setDataCollectionOptions(List<DataCollectionOption> dataCollectionOptions) {
        this.dataCollectionOptions = dataCollectionOptions;
    }

    /**
     * Replaces the whole list. If the new list is null, a later addUserResponses throws
     * NullPointerException; if it is unmodifiable, the add throws as well.
     */
    public void setUserResponses(List<UserResponse> userResponses) {
        this.userResponses = userResponses;
    }

    public void addUserResponses(UserResponse userResponse) {
        this.userResponses.add(userResponse);
    }

    /**
     * Returns 0 until setQuestionWeight is called, because the JSON key only matters when reading
     * JSON.
     */
    public int getQuestionWeight() {
        return questionWeight;
    }

    public void setQuestionWeight(int questionWeight) {
        this.questionWeight = questionWeight;
    }
}
