/*
 * Callbacks a host receives from its fragments. They cover navigation requests, finishing the
 * activity and back presses, and events such as home expansion, certificate download or preview,
 * liked lessons, point and progress increases, pause and start, and app restart.
 */
package com.belnenex.nsa.listener;

import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.belnenex.nsa.model.MainProgress;

public interface FragmentListener {
    /**
     * withAnimation is varargs, so callers may pass no flags. Implementations must check the array
     * length before indexing.
     */
    void onFragmentFinish(Fragment fragment, int goTo, boolean isForward, Boolean... withAnimation);
    void onActivityFinish();
    void onActivityBackPressed();
    /**
     * activateAds is a boxed Boolean, so implementations can receive null and must not unbox it
     * blindly.
     */
    void onFragmentPassingData(Boolean activateAds);
    void onFragmentInteraction(Uri uri);
    void onFragmentHomeExpanded(boolean isExpanded, boolean fromTap);
    void onFragmentCertificationDownload(MainProgress.Data.Certificate certificate);
    void onFragmentCertificatePreview(MainProgress.Data.Certificate.Passed passedCertificate);
    void onFragmentIncreasePoint();
    void onFragmentIncreaseProgress();
    void onFragmentPause();
    void onFragmentStart();
    void onFragmentLikedLesson(boolean liked, String lessonId);
    void onFragmentComprehensionRunner(int toComprehensionRunner);
    void onRestartApp();
}
