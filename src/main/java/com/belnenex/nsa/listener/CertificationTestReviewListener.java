/*
 * Certification test review callbacks: start, then success with the CertificationTestReview model
 * or failure with an error string.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.CertificationTestReview;

public interface CertificationTestReviewListener {
    void onCertificationTestReviewStart();
    void onCertificationTestReviewSuccess(CertificationTestReview certificationTestReview);
    void onCertificationTestReviewFailed(String error);
}
