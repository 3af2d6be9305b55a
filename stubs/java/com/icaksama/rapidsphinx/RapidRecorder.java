package com.icaksama.rapidsphinx;

import java.io.IOException;

/**
 * Stand-in for the RapidSphinx library (not served by any registry here): only the members this
 * app calls. Plays back what the recognizer recorded. The stand-in captures no sound, so the
 * recording is always empty: play ends at once and the recorder is never found playing.
 */
public class RapidRecorder {

    public void play(RapidCompletionListener listener) throws IOException {
        if (listener != null) {
            listener.rapidCompletedProcess();
        }
    }

    public boolean isPlaying() {
        return false;
    }

    public void stop() {
    }
}
