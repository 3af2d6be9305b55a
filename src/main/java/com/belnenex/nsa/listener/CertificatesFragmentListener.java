/*
 * Certificate fragment callbacks: finishing, switching to another fragment with a request code and
 * pass flag, or selecting a passed certificate.
 */
package com.belnenex.nsa.listener;

import androidx.fragment.app.Fragment;

import com.belnenex.nsa.model.MainProgress;

public interface CertificatesFragmentListener {
    void onFragmentFinish();
    void onFragmentChanged(Fragment fragment, int requestCode, boolean passedCertificate);
    void onFragmentPassedSelected(MainProgress.Data.Certificate.Passed passedCertificate);
}
