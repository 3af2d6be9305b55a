/*
 * Button callbacks: clicks, long presses and their release by position, plus population and timer
 * cancel or finish events.
 */
package com.belnenex.nsa.listener;

public interface ButtonListener {
    void onButtonClicked(int position);
    void onButtonLongClicked(int position);
    void onButtonLongClickedRelease(int position);
    void onButtonPopulated();
    void onTimerCancel();
    void onTimerFinish();
}
