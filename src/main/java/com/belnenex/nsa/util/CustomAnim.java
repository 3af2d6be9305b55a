/*
 * Runs short UI animations on views handed in by callers: a scale bounce built from
 * ObjectAnimators, XML view animations loaded from resources, and a ValueAnimator that slides a
 * view's top margin. Each XML animation, the shadow colour and the dp-to-pixel conversion are read
 * through the Context given at construction.
 */
package com.belnenex.nsa.util;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belnenex.nsa.R;

public class CustomAnim {
    /**
     * Source of every resource lookup in this class: animation XML, the shadow colour and the
     * display density.
     */
    private Context mContext;

    public CustomAnim(Context context){
        mContext = context;
    }

    /**
     * Plays three 100 ms phases one after another, each scaling X and Y together: down to 0.9, up
     * to 1.1, then back to 1, so a whole bounce lasts 300 ms. Each ObjectAnimator is given only an
     * end value, so it starts from the view's scale at the moment that phase begins.
     */
    public void bounceAnim(View view){
        ObjectAnimator scaleXPlus = ObjectAnimator.ofFloat(view, "scaleX", 0.9f);
        scaleXPlus.setDuration(100L);
        ObjectAnimator scaleYPlus = ObjectAnimator.ofFloat(view, "scaleY", 0.9f);
        scaleYPlus.setDuration(100L);

        ObjectAnimator scaleXMinus = ObjectAnimator.ofFloat(view, "scaleX", 1.1f);
        scaleXMinus.setDuration(100L);
        ObjectAnimator scaleYMinus = ObjectAnimator.ofFloat(view, "scaleY", 1.1f);
        scaleYMinus.setDuration(100L);

        ObjectAnimator scaleXNormal = ObjectAnimator.ofFloat(view, "scaleX", 1f);
        scaleXNormal.setDuration(100L);
        ObjectAnimator scaleYNormal = ObjectAnimator.ofFloat(view, "scaleY", 1f);
        scaleYNormal.setDuration(100L);

        AnimatorSet animatorSet = new AnimatorSet();
        AnimatorSet animatorPlus = new AnimatorSet();
        AnimatorSet animatorMinus = new AnimatorSet();
        AnimatorSet animatorNormal = new AnimatorSet();

        animatorPlus.playTogether(scaleXPlus,scaleYPlus);
        animatorMinus.playTogether(scaleXMinus,scaleYMinus);
        animatorNormal.playTogether(scaleXNormal,scaleYNormal);
        // playSequentially starts each inner set only after the previous one ends, while
        // playTogether inside each set keeps X and Y in step.
        animatorSet.playSequentially(animatorPlus,animatorMinus,animatorNormal);
        animatorSet.start();
    }

    //point animation
    public void pointAnim(final TextView value, String point){
        // Sets the point text at size 28 (scaled pixels, the unit setTextSize(float) uses), with a
        // shadow of radius 5 offset 3,3 in the correct_color resource, and then plays
        // move_up_fade_out on the view.
        Animation moveUpFadeOut = AnimationUtils.loadAnimation(mContext, R.anim.move_up_fade_out);
        value.setText(point);
        value.setTextSize(28);
        value.setShadowLayer(5,3,3,mContext.getResources().getColor(R.color.correct_color));
        value.startAnimation(moveUpFadeOut);
    }

    // record btn animation
    public void buttonRecordAnim(final ImageButton button){
        // Plays scale_button on the button; buttonUnRecordAnim below plays scale_down_button
        // instead.
        Animation scaleBtn = AnimationUtils.loadAnimation(mContext, R.anim.scale_button);
        button.startAnimation(scaleBtn);
    }

    // unrecord btn
    public void buttonUnRecordAnim(final ImageButton button){
        Animation scaleBtn = AnimationUtils.loadAnimation(mContext, R.anim.scale_down_button);
        button.startAnimation(scaleBtn);
    }

    // pop up view with animation
    public void popUpAnim(View view){
        // setAnimation only attaches the animation, which then starts when the view is next drawn;
        // making the view VISIBLE right after causes that draw.
        view.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.scale_bounce));
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Animates the top margin from its current pixel value to marginDp converted to pixels over
     * duration milliseconds. Example: density 2.0 and marginDp 16 give endMargin 32, so a margin
     * of 10 px passes through 10 to 32. The view's layout params must be MarginLayoutParams, or
     * the cast throws ClassCastException.
     */
    public void translateMarginTop(final View view, int duration, int marginDp) {

        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        int startMargin = params.topMargin;
        // The int cast truncates: density 1.5 and 15 dp give 22.5, stored as 22 px.
        int endMargin = (int) (marginDp * mContext.getApplicationContext().getResources().getDisplayMetrics().density);

        ValueAnimator anim = ValueAnimator.ofInt(startMargin,endMargin);

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer)valueAnimator.getAnimatedValue();
            // The listener writes into the same params object the view holds, so no
            // setLayoutParams call is needed.
            params.topMargin = value;
            // Changing topMargin alone does not move the view; requestLayout makes each frame's
            // new margin take effect.
            view.requestLayout();
            }
        });



        anim.setDuration(duration);

        anim.start();
    }

}
