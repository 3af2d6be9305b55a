/*
 * Folder deletion callbacks: start, failure with no details, then finish.
 */
package com.belnenex.nsa.listener;

public interface DeleteFolderListener {
    void onDeleteFolderStart();
    void onDeleteFolderFailed();
    void onDeleteFolderFinish();
}
