/*
 * Item click callback for a resume dialog, identified by list position.
 */
package com.belnenex.nsa.listener;

public interface DialogResumeListener {
    void onDialogResumeItemClick(int position);
}
