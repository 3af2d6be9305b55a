/*
 * Callbacks a speech recognizer host receives: start and finish events for setup and vocabulary
 * updates, then per-session start, speech detection, partial and final hypotheses, errors and
 * timeouts.
 */
package com.belnenex.nsa.util;

import java.util.List;

public interface SpeechRecognizerListener
{
    void onSetupStart();
    void onUpdateVocabStart();

    void onSetupFinish(String [] result);
    void onUpdateVocabFinish();

    void onStartRecognizer();
    void onSpeechDetected();
    void onPartialResultRecognizer(String hypothesis);
    void onResultRecognizer(
            String hypothesis,
            List<String> nBestList,
            List<Double> nBestScoreList,
            boolean speechDetected
    );
    void onErrorRecognizer();
    void onTimeoutRecognizer();
}
