/*
 * Callback fired when a lesson is picked in a dialog, carrying its now-playing entry, study date,
 * unit level and unit.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.DsaNextStudy;

public interface DialogLessonClickedListener {
    void onDialogLessonClicked(DsaNextStudy.NowPlaying nowPlaying, String studyDate, Integer unitLevel, Integer unit);
}
