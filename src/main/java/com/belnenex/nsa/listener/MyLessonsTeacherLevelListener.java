/*
 * Teacher level fetch callbacks: start, success with the MyLessonsTeacherLevel model, or failure
 * with an error.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.MyLessonsTeacherLevel;

public interface MyLessonsTeacherLevelListener {
    void onGetMyLessonsTeacherLevelStart();
    void onGetMyLessonsTeacherLevelSuccess(MyLessonsTeacherLevel level);
    void onGetMyLessonsTeacherLevelFailed(String error);
}
