/*
 * Extraction callbacks: start, then finish with an array of deleted paths.
 */
package com.belnenex.nsa.listener;

public interface ExtractListener {
    void onExtractStart();
    void onExtractFinish(String[] deletedPath);
}
