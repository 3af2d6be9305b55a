/*
 * Set-played request callbacks: start, success with MyLessonsPlayedResponse, or failure with an
 * error string.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.MyLessonsPlayedResponse;

public interface MyLessonsPlayedListener {
    void onSetPlayedStart();
    void onSetPlayedSuccess(MyLessonsPlayedResponse myLessonsPlayedResponse);
    void onSetPlayedFailed(String error);
}
