/*
 * Certification test load callbacks: start, then success with the CertificationTest or failure
 * with an error string.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.CertificationTest;

public interface CertificationTestListener {
    void onCertificationStart();
    void onCertificationSuccess(CertificationTest certificationTest);
    void onCertificationFailed(String error);
}
