/*
 * SOR certificates fetch callbacks: start, success reusing the MyCertificates model, or failure
 * with an error string.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.MyCertificates;

public interface MySORCertificatesListener {
    void onMySORCertificateStart();
    void onMySORCertificatesSuccess(MyCertificates myCertificates);
    void onMySORCertificatesFailed(String error);
}
