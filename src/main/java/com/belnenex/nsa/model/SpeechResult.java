/*
 * Plain holder for one scored speech attempt: an HTML rendering of the result, the answer text to
 * show, and four word counters. It has no JSON annotations and no logic. The class does not tie
 * the good, fair and bad counts to the total, so whatever fills it must keep them consistent.
 */
package com.belnenex.nsa.model;

public class SpeechResult {

    /**
     * This stays null until setHtmlResult is called, while the other fields start as empty text or
     * 0.
     */
    private String htmlResult;
    private String userAnswerTextOnScreen = "";
    private int goodAnswerCount = 0;
    private int fairAnswerCount = 0;
    private int badAnswerCount = 0;
    private int totalWordsCount = 0;

    public String getHtmlResult() {
        return htmlResult;
    }

    public void setHtmlResult(String htmlResult) {
        this.htmlResult = htmlResult;
    }

    public int getGoodAnswerCount() {
        return goodAnswerCount;
    }

    public void setGoodAnswerCount(int goodAnswerCount) {
        this.goodAnswerCount = goodAnswerCount;
    }

    public int getFairAnswerCount() {
        return fairAnswerCount;
    }

    public void setFairAnswerCount(int fairAnswerCount) {
        this.fairAnswerCount = fairAnswerCount;
    }

    public int getBadAnswerCount() {
        return badAnswerCount;
    }

    public void setBadAnswerCount(int badAnswerCount) {
        this.badAnswerCount = badAnswerCount;
    }

    public int getTotalWordsCount() {
        return totalWordsCount;
    }

    public void setTotalWordsCount(int totalWordsCount) {
        this.totalWordsCount = totalWordsCount;
    }

    public void setUserAnswerTextOnScreen(String userAnswerTextOnScreen) {
        this.userAnswerTextOnScreen = userAnswerTextOnScreen;
    }

    public String getUserAnswerTextOnScreen() {
        return userAnswerTextOnScreen;
    }
}
