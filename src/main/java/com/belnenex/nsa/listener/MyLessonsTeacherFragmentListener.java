package com.belnenex.nsa.listener;

import androidx.fragment.app.Fragment;

public interface MyLessonsTeacherFragmentListener {
    /**
     * withAnimation is varargs, so callers may pass no flags. Check its length before indexing.
     */
    void onFragmentFinish(Fragment fragment, int goTo, boolean isForward, Boolean... withAnimation);
    void onFragmentViewCreated();
    void onActivityFinish();
    void onActivityBackPressed();
    void onFragmentPassingUnit(int unit);
    void onFragmentPassingLevelAndUnit(String levelAndUnit);
    void onFragmentPassingCode(String actualLessonCode);
}
