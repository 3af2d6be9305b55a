/*
 * Download callbacks plus a checksum phase. Failure carries an int id and an error. The checksum
 * phase has its own start, a success flag on finish, and a failure with a permission rationale.
 */
package com.belnenex.nsa.listener;

public interface DownloadListener {
    void onDownloadStart();
    void onDownloadProgress(long totalSize, long downloadCurrent, int percentage);
    void onDownloadFinish(String[] zipPaths);
    void onDownloadFailure(int id, String error);
    void onDownloadCancel();
    void onCheckSumStart();
    void onCheckSumFinish(boolean success);
    void onCheckSumFailed(String requestPermissionRationale);
}
