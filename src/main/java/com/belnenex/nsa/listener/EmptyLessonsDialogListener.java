/*
 * Positive and negative button callbacks for the empty-lessons dialog.
 */
package com.belnenex.nsa.listener;

public interface EmptyLessonsDialogListener {
    void onPositivePressed();
    void onNegativePressed();
}
