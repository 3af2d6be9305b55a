package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.StartLesson;

/**
 * Start lesson callbacks: start, success with StartLesson, or failure with an error.
 */
public interface StartLessonListener {
    void onStartLessonStart();
    void onStartLessonSuccess(StartLesson startLesson);
    void onStartLessonFailed(String error);
}
