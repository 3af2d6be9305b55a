/*
 * Click callback for a comprehension runner item, identified by its list position.
 */
package com.belnenex.nsa.listener;

public interface DialogComprehensionRunnerListener {
    void onComprehensionClick(int position);
}
