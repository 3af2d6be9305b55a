/*
 * Main progress fetch callbacks: start, success with MainProgress, or failure with an error.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.MainProgress;

public interface MainProgressListener {
    void onMainProgressStart();
    void onMainProgressSuccess(MainProgress mainProgress);
    void onMainProgressFailed(String error);
}
