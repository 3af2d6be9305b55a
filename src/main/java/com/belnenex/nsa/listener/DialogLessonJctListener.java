/*
 * Click callback for a lesson entry, giving its level, unit and name.
 */
package com.belnenex.nsa.listener;

public interface DialogLessonJctListener {
    void onDialogLessonJctClicked(int level, int unit, String name);
}
