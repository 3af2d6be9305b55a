/*
 * Certificate download callbacks shaped like the APK ones: start, progress with total, current and
 * percentage, finish with paths, failure with an error and permission rationale, and cancel.
 */
package com.belnenex.nsa.listener;

public interface DownloadCertificateListener {
    void onDownloadCertificateStart();
    void onDownloadCertificateProgress(long totalSize, long downloadCurrent, int percentage);
    void onDownloadCertificateFinish(String[] zipPaths);
    void onDownloadCertificateFailure(String error, String requestPermissionRationale);
    void onDownloadCertificateCancel();
}
