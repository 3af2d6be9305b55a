/*
 * Pro menu lesson fetch callbacks: start, success with ProMenuLesson, or failure with an error.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.ProMenuLesson;

public interface ProMenuLessonListener {
    void onGetProMenuLessonStart();
    void onGetProMenuLessonSuccess(ProMenuLesson lesson);
    void onGetProMenuLessonFailed(String error);
}
