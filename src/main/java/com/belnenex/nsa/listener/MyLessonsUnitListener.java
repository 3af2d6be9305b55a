/*
 * Unit fetch callbacks: start, success with MyLessonsUnit, or failure with an error.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.MyLessonsUnit;

public interface MyLessonsUnitListener {
    void onGetMyLessonsUnitStart();
    void onGetMyLessonsUnitSuccess(MyLessonsUnit unit);
    void onGetMyLessonsUnitFailed(String error);
}
