/*
 * Callbacks for fetching study progress: first start, then either success with a DsaStudyProgress
 * or failure with a message.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.DsaStudyProgress;

public interface GetStudyProgressListener {
    void onGetStudyProgressStart();
    void onGetStudyProgressSuccess(DsaStudyProgress dsaStudyProgress);
    void onGetStudyProgressFailed(String msgError);
}
