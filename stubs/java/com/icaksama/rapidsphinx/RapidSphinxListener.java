package com.icaksama.rapidsphinx;

import java.util.List;

/**
 * Stand-in for the RapidSphinx library (not served by any registry here): the listener with every
 * method this app implements. Status codes of rapidSphinxDidStop: 200 stopped with a result,
 * 500 error, 522 timeout with nothing heard.
 */
public interface RapidSphinxListener {
    void rapidSphinxDidStop(String reason, int code);

    void rapidSphinxFinalResult(String result, List<String> hypArr, List<Double> scores);

    void rapidSphinxPartialResult(String partialResult);

    void rapidSphinxBuffer(short[] shortBuffer, byte[] byteBuffer, boolean isPaused);

    void rapidSphinxDidSpeechDetected();

    void rapidSphinxUnsupportedWords(List<String> unsupportedWords);

    void rapidSphinxPaused();

    void rapidSphinxResumed();
}
