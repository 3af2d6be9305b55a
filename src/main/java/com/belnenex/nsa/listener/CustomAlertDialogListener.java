/*
 * Positive and negative button callbacks for a custom alert dialog.
 */
package com.belnenex.nsa.listener;

public interface CustomAlertDialogListener {
    void onPositivePressed();
    void onNegativePressed();
}
