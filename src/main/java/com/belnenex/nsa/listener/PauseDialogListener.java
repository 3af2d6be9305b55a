/*
 * Pause dialog callbacks for exit, resume, and the dialog being shown.
 */
package com.belnenex.nsa.listener;

public interface PauseDialogListener {
    void exitDialogCallback();
    void resumeDialogCallback();
    void onShowPauseDialog();
}
