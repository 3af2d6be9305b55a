package com.belnenex.nsa.listener;

import androidx.fragment.app.Fragment;

public interface MyLessonsNeoJRFragmentListener {
    /**
     * bool is varargs and may arrive empty. Check its length before indexing.
     */
    void onFragmentFinish(Fragment fragment, int requestCode, boolean isSuccess, Boolean... bool);
    void onActivityFinish();
}
