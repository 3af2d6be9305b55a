/*
 * Callback that ConnectionBuilder passes to ProgressResponseBody, given byte counts and a done
 * flag.
 */
package com.belnenex.nsa.networking;

public interface ProgressListener {
    void update(long bytesRead, long contentLength, boolean done);
}
