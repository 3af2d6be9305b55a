/*
 * Save request callbacks: start, success with MyLessonsSavedResponse, or failure with an error.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.MyLessonsSavedResponse;

public interface MyLessonsSavedListener {
    void onSavedStart();
    void onSavedSuccess(MyLessonsSavedResponse myLessonsSavedResponse);
    void onSavedFailed(String error);
}
