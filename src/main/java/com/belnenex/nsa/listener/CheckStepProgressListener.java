/*
 * Step progress check callbacks: start, success with CheckStepProgress, failure with an error, or
 * a separate skipped outcome with no data.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.CheckStepProgress;

public interface CheckStepProgressListener {
    void onCheckStepProgressStart();
    void onCheckStepProgressSuccess(CheckStepProgress checkStepProgress);
    void onCheckStepProgressFailed(String error);
    void onCheckStepProgressSkipped();
}
