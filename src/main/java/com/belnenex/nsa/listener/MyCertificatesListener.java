/*
 * Certificates fetch callbacks: start, success with MyCertificates, or failure with an error.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.MyCertificates;

public interface MyCertificatesListener {
    void onMyCertificateStart();
    void onMyCertificatesSuccess(MyCertificates myCertificates);
    void onMyCertificatesFailed(String error);
}
