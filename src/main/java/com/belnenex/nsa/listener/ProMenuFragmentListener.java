package com.belnenex.nsa.listener;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belnenex.nsa.model.MainProgress;

public interface ProMenuFragmentListener {
    /**
     * withAnimation is varargs, so callers may pass no flags. Implementations must check the array
     * length before reading any element.
     */
    void onFragmentFinish(Fragment fragment, int goTo, boolean isForward, Boolean... withAnimation);
    void onPassingBundle(Bundle bundle);
    void onFragmentCreated();
    void onBackPress();
    void onActivityFinish();
    void onFragmentHomeExpanded(boolean isExpanded, boolean fromTap);
    void onFragmentCertificationDownload(MainProgress.Data.Certificate certificate);
    void onFragmentCertificatePreview(MainProgress.Data.Certificate.Passed passedCertificate);
    void onFragmentInteraction(Uri uri);
    void onFragmentLikedLesson(boolean liked, String lessonId);
    void onFragmentComprehensionRunner(int toComprehensionRunner);
}
