/*
 * Teacher lesson fetch callbacks: start, success with the MyLessonsTeacherLesson model, or failure
 * with an error string.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.MyLessonsTeacherLesson;

public interface MyLessonsTeacherLessonListener {
    void onGetMyLessonsTeacherLessonStart();
    void onGetMyLessonsTeacherLessonSuccess(MyLessonsTeacherLesson lesson);
    void onGetMyLessonsTeacherLessonFailed(String error);
}
