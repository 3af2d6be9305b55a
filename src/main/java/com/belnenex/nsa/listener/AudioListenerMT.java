/*
 * Callbacks a player uses to report audio failure, start by index, each completion and completion
 * of all.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.LessonDataMasterMT;

public interface AudioListenerMT {
    void    onAudioFailed(String currentAudioTag);
    void    onAudioStart(int index);
    void    onAudioComplete();
    void    onAllAudioComplete(LessonDataMasterMT.Option option);
}
