/*
 * Deletion request callbacks: start, success with MyLessonsDeletedResponse, or failure with an
 * error string.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.MyLessonsDeletedResponse;

public interface MyLessonsDeletedListener {
    void onDeletedStart();
    void onDeletedSuccess(MyLessonsDeletedResponse myLessonsDeletedResponse);
    void onDeletedFailed(String error);
}
