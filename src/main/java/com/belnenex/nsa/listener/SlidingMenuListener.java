/*
 * A single callback that is invoked when the sliding menu is toggled.
 */
package com.belnenex.nsa.listener;

public interface SlidingMenuListener {
    void onSlidingMenuToggled();
}
