package com.belnenex.nsa.listener;

import androidx.fragment.app.Fragment;

public interface MyLessonsNeoJRFragmentListener {
    /**
     * withAnimation is varargs and may arrive empty. Check its length before indexing.
     */
    void onFragmentFinish(Fragment fragment, int goTo, boolean isForward, Boolean... withAnimation);
    void onActivityFinish();
}
