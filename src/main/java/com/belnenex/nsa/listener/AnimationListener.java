/*
 * Animation lifecycle callbacks. The finish callback takes a boolean, which CustomAnimatorListener
 * fills from its auto-next setting.
 */
package com.belnenex.nsa.listener;

public interface AnimationListener {
    void onAnimationStart();
    void onAnimationFinish(boolean entireAnimation);
    void onAnimationRepeat();
    void onAnimationCancel();
}
