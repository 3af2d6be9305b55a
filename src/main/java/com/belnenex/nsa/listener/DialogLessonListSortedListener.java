/*
 * Callback for a click in a sorted lesson list: position as text and a total.
 */
package com.belnenex.nsa.listener;

public interface DialogLessonListSortedListener {
    void onDialogListItemSortedClick(String position, int total);
}
