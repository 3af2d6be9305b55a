/*
 * Agree and disagree button callbacks for the microphone permission prompt.
 */
package com.belnenex.nsa.listener;

public interface PermissionMicrophoneListener {
    void onAgreeButtonClicked();
    void onDisagreeButtonClicked();
}
