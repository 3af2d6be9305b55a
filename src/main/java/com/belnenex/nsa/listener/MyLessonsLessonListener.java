/*
 * Lesson fetch callbacks: start, success with the MyLessonsLesson model, or failure with an error
 * string.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.MyLessonsLesson;

public interface MyLessonsLessonListener {
    void onGetMyLessonsLessonStart();
    void onGetMyLessonsLessonSuccess(MyLessonsLesson lesson);
    void onGetMyLessonsLessonFailed(String error);
}
