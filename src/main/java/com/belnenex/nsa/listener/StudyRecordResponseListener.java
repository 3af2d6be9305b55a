package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.NewDsaStudyRecordResponse;

/**
 * Study record result callbacks: success with NewDsaStudyRecordResponse, failure with an error
 * string, and no start event.
 */
public interface StudyRecordResponseListener {
    void onStudyRecordResponseSuccess(NewDsaStudyRecordResponse newDsaStudyRecordResponse);
    void onStudyRecordResponseFailed(String error);
}
