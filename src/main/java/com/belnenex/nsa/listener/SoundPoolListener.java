/*
 * Single callback signaling that loading has finished, with no data.
 */
package com.belnenex.nsa.listener;

public interface SoundPoolListener {
    void onLoaded();
}
