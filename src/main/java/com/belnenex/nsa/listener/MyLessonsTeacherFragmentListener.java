package com.belnenex.nsa.listener;

import androidx.fragment.app.Fragment;

public interface MyLessonsTeacherFragmentListener {
    /**
     * bool is varargs, so callers may pass no flags. Check its length before indexing.
     */
    void onFragmentFinish(Fragment fragment, int requestCode, boolean isSuccess, Boolean... bool);
    void onFragmentViewCreated();
    void onActivityFinish();
    void onActivityBackPressed();
    void onFragmentPassingUnit(int unit);
    void onFragmentPassingLevelAndUnit(String levelAndUnit);
    void onFragmentPassingCode(String actualLessonCode);
}
