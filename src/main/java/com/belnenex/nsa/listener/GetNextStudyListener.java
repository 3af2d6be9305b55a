/*
 * Next study fetch callbacks: start, success with DsaNextStudy, or failure with an error.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.DsaNextStudy;

public interface GetNextStudyListener {
    void onGetNextStudyStart();
    void onGetNextStudySuccess(DsaNextStudy dsaNextStudy);
    void onGetNextStudyFailed(String error);
}
