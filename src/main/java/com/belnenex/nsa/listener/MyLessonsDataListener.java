/*
 * Lessons data fetch callbacks: start, success with MyLessonsData, or failure with an error.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.MyLessonsData;

public interface MyLessonsDataListener {
    void onGetMyLessonsStart();
    void onGetMyLessonsSuccess(MyLessonsData myLessonsData);
    void onGetMyLessonsFailed(String error);
}
