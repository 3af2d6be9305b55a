/*
 * Click callback for a certificate level, giving the selected level, the next level and the list
 * position.
 */
package com.belnenex.nsa.listener;

public interface DialogCertLevelListener {
    void onCertLevelClicked(String selLevel, String selNextLevel, int selCertPosition);
}
