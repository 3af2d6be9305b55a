/*
 * Audio playback callbacks: a start for each clip by index, completion, failure, and a final
 * callback that carries a lesson option.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.LessonDataMaster;

public interface AudioListener {
    void onAudioStart(int index);
    void onAudioComplete();
    void onAudioFailed(String error);
    void onAllAudioComplete(LessonDataMaster.Option option);
}
