package com.belnenex.nsa.listener;

/**
 * Study path download callbacks: start, failure with a code, and finish with a string named mid.
 */
public interface StudyPathDownloadListener {
    void onStudyPathDownloadStart();
    void onStudyPathDownloadFailure(String code);
    void onStudyPathDownloadFinish(String mid);
}
