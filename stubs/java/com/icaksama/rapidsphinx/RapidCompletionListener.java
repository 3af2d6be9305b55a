package com.icaksama.rapidsphinx;

/**
 * Stand-in for the RapidSphinx library (not served by any registry here): only the members this
 * app calls. Told when a vocabulary update or a playback has finished.
 */
public interface RapidCompletionListener {
    void rapidCompletedProcess();
}
