/*
 * APK download callbacks: start, progress as total size, current amount and percentage, finish
 * with paths, failure with a permission rationale, or cancel.
 */
package com.belnenex.nsa.listener;

public interface DownloadApkListener {
    void onDownloadApkStart();
    void onDownloadApkProgress(long totalSize, long downloadCurrent, int percentage);
    void onDownloadApkFinish(String[] zipPaths);
    void onDownloadApkFailure(String error, String requestPermissionRationale);
    void onDownloadApkCancel();
}
