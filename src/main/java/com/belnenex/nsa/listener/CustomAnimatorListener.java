/*
 * Adapts Android's Animator.AnimatorListener to the app's AnimationListener by forwarding each of
 * the four animator events to the matching callback. The animation type and auto-next flag are
 * fixed at construction. Both are logged on start and end, and the end event passes the auto-next
 * flag as onAnimationFinish's argument, whatever that flag's name suggests.
 */
package com.belnenex.nsa.listener;

import android.animation.Animator;
import android.util.Log;

public class CustomAnimatorListener implements Animator.AnimatorListener {

    private AnimationListener mListener;
    private boolean isAutoNext;
    private String animationType;

    /**
     * The listener must be non-null, because every animator event calls it directly.
     */
    public CustomAnimatorListener(AnimationListener listener, String animationType, boolean isAutoNext) {
        mListener = listener;
        this.animationType = animationType;
        this.isAutoNext = isAutoNext;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        Log.d("customAnimatorListener", "onAnimationStart - animationType: " + animationType +
                " | isAutoNext: " + isAutoNext);
        mListener.onAnimationStart();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        Log.d("customAnimatorListener", "animationType: " + animationType + " | isAutoNext: " + isAutoNext);
        mListener.onAnimationFinish(isAutoNext);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        mListener.onAnimationCancel();

    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        mListener.onAnimationRepeat();
    }

}
