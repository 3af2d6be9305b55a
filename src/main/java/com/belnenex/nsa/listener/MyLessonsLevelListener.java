/*
 * Level fetch callbacks: start, success with MyLessonsLevel, or failure with an error.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.MyLessonsLevel;

public interface MyLessonsLevelListener {
    void onGetMyLessonsLevelStart();
    void onGetMyLessonsLevelSuccess(MyLessonsLevel level);
    void onGetMyLessonsLevelFailed(String error);
}
