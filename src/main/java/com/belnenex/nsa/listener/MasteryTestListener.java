/*
 * Mastery test fetch callbacks: start, success with MasteryTestModel, or failure with an error.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.MasteryTestModel;

public interface MasteryTestListener {
    void onMasteryTestStart();
    void onMasteryTestSuccess(MasteryTestModel masteryTestModel);
    void onMasteryTestFailed(String error);
}
