/*
 * Callback for a child click in a sorted lesson dialog, passing the lesson, header and position.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.LessonDataMaster;

public interface DialogLessonSortedChildClickListener {
    void onDialogListItemChildClick(LessonDataMaster lesson, String header, int position);
}
