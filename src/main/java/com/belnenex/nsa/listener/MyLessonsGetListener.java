/*
 * Get request callbacks: start, success with MyLessonsGetResponse, or failure with an error.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.MyLessonsGetResponse;

public interface MyLessonsGetListener {
    void onGetStart();
    void onGetSuccess(MyLessonsGetResponse myLessonsGetResponse);
    void onGetFailed(String error);
}
