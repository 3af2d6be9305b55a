/*
 * Callback for a study-path dialog click, giving the lesson total and the chosen position.
 */
package com.belnenex.nsa.listener;

public interface DialogLessonListStudyPathListener {
    void onDialogListItemClick(int totalLesson, int positionSelected);
}
