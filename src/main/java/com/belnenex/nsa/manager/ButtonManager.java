package com.belnenex.nsa.manager;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.util.CustomAnim;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.TinyDB;

import java.util.concurrent.TimeUnit;

/**
 * A basic implementation for managing button states, click interactions, and countdown timers in an Android application.
 *
 * This class provides a few basic methods to customize a button's appearance and behavior. The purpose is to control the visibilities,
 * enablement, and click interactions of buttons, as well as manage countdown timers.
 *
 * Usage:
 * 1. Initialize an instance of this class with the required parameters.
 * 2. Use the provided methods to customize the button's behavior.
 *
 */
public class ButtonManager {

    private Context mContext;
    private ButtonListener mListener;
    private LinearLayout layoutButton;
    /**
     * Set by a long press on the record button and cleared on the next ACTION_UP or
     * ACTION_CANCEL, so a release is reported only after a long press.
     */
    private boolean isButtonLongPressed = false;
    /**
     * One timer is shared by every progress view. Starting a countdown on any view cancels the one
     * running on another.
     */
    private CountDownTimer countDownTimer;

    /**
     * Create an instance of the ButtonManager class.
     *
     * @param mContext       The context.
     * @param mListener      The button listener.
     * @param layoutButton   The layout containing the buttons.
     */
    public ButtonManager(Context mContext, ButtonListener mListener, LinearLayout layoutButton) {
        this.mContext = mContext;
        this.mListener = mListener;
        this.layoutButton = layoutButton;
    }

    /**
     * Initialize buttons based on the settings of the current playlist.
     *
     * @param playlist The current playlist.
     */
    public void initButton(LessonDataMaster.Playlist playlist) {

        // Each flag maps to one child layout by id. Children with other ids are left alone in this
        // loop.
        boolean isRepeatShow = playlist.isRepeatShow;
        boolean isRecordShow = playlist.isRecordShow;
        boolean isTextShow = playlist.isTextShow;

        Log.d(getClass().getSimpleName(), "isRepeatShow: " + isRepeatShow);
        Log.d(getClass().getSimpleName(), "isRecordShow: " + isRecordShow);
        Log.d(getClass().getSimpleName(), "isTextShow: " + isTextShow);

        for (int i = 0; i < layoutButton.getChildCount(); i++) {

            if (isRepeatShow) {
                if (layoutButton.getChildAt(i).getId() == R.id.layout_replay_button) {
                    layoutButton.getChildAt(i).setVisibility(View.VISIBLE);
                    // Listeners are attached only to shown buttons. Attaching again on a later
                    // call replaces the earlier ones.
                    setButtonClick(layoutButton.getChildAt(i).findViewById(R.id.imagebutton_replay));
                }
            } else {
                if (layoutButton.getChildAt(i).getId() == R.id.layout_replay_button) {
                    layoutButton.getChildAt(i).setVisibility(View.INVISIBLE);
                }
            }

            if (isRecordShow) {
                if (layoutButton.getChildAt(i).getId() == R.id.layout_record_button) {
                    layoutButton.getChildAt(i).setVisibility(View.VISIBLE);
                    setButtonClick(layoutButton.getChildAt(i).findViewById(R.id.imagebutton_record));
                }
            } else {
                if (layoutButton.getChildAt(i).getId() == R.id.layout_record_button) {
                    layoutButton.getChildAt(i).setVisibility(View.INVISIBLE);
                }
            }

            if (isTextShow) {
                if (layoutButton.getChildAt(i).getId() == R.id.layout_text_button) {
                    layoutButton.getChildAt(i).setVisibility(View.VISIBLE);
                    setButtonClick(layoutButton.getChildAt(i).findViewById(R.id.imagebutton_text));
                }
            } else {
                if (layoutButton.getChildAt(i).getId() == R.id.layout_text_button) {
                    layoutButton.getChildAt(i).setVisibility(View.INVISIBLE);
                }
            }
        }

        // The first pass marks hidden buttons INVISIBLE. This pass turns every INVISIBLE child,
        // including any hidden before the call, into GONE so it takes no room in the row.
        for (int i = 0; i < layoutButton.getChildCount(); i++) {
            if (layoutButton.getChildAt(i).getVisibility() == View.INVISIBLE) {
                layoutButton.getChildAt(i).setVisibility(View.GONE);
            }
        }

        // Called only after both passes, so the listener sees the final visibility.
        mListener.onButtonPopulated();
    }

    /**
     * Hide all buttons.
     */
    public void hideAllButton() {
        // initButton can bring back only the buttons its playlist flags allow.
        for (int i = 0; i < layoutButton.getChildCount(); i++) {
            layoutButton.getChildAt(i).setVisibility(View.GONE);
        }
    }

    /**
     * Disable clickability for all buttons.
     */
    public void disableClickAllButton() {
        // Clickable and long-clickable are cleared. setButtonClick sets click listeners, which mark
        // the button clickable again, so call this after initButton.
        layoutButton.findViewById(R.id.imagebutton_text).setClickable(false);
        layoutButton.findViewById(R.id.imagebutton_record).setClickable(false);
        layoutButton.findViewById(R.id.imagebutton_replay).setClickable(false);
        layoutButton.findViewById(R.id.imagebutton_text).setLongClickable(false);
        layoutButton.findViewById(R.id.imagebutton_record).setLongClickable(false);
        layoutButton.findViewById(R.id.imagebutton_replay).setLongClickable(false);
    }

    /**
     * Enable clickability for all buttons.
     */
    public void enableClickAllButton() {
        layoutButton.findViewById(R.id.imagebutton_text).setClickable(true);
        layoutButton.findViewById(R.id.imagebutton_record).setClickable(true);
        layoutButton.findViewById(R.id.imagebutton_replay).setClickable(true);
        layoutButton.findViewById(R.id.imagebutton_text).setLongClickable(true);
        layoutButton.findViewById(R.id.imagebutton_record).setLongClickable(true);
        layoutButton.findViewById(R.id.imagebutton_replay).setLongClickable(true);
    }

    /**
     * Set click listeners and touch listeners for the specified button.
     *
     * @param imageButtonView The button view to set click listeners for.
     */
    public void setButtonClick(View imageButtonView) {

        // The view must be an ImageButton, or this cast fails.
        ImageButton imageButton = (ImageButton) imageButtonView;

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onButtonClicked(imageButton.getId());
            }
        });

        // if button long clicked
        imageButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only the record button acts on a long press. The others still consume it, so no
                // click follows the press.
                if (imageButton.getId() == R.id.imagebutton_record) {
                    isButtonLongPressed = true;
                    mListener.onButtonLongClicked(imageButton.getId());
                }
                return true;  // Return true to consume the long click event
            }
        });

        // if button long pressed and released
        imageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Handle touch events if needed
                v.onTouchEvent(event);

                // Check if the touch event corresponds to a release action
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Check if the long press earlier
                    if (isButtonLongPressed) {
                        isButtonLongPressed = false;
                        mListener.onButtonLongClickedRelease(imageButton.getId());
                    }
                }
                return true;
            }
        });
    }

    /**
     * Set a button's enablement.
     *
     * @param isEnable  True to enable the button, false to disable it.
     * @param buttonIds The IDs of the buttons to set enablement.
     */
    public void setEnableButton(boolean isEnable, int... buttonIds) {
        // Takes the layout ids, not the image button ids, and ignores any other id. Enabling or
        // disabling the record button also shows or hides its hold-to-speak pop-up.
        for (int i = 0; i < buttonIds.length; i++) {
            switch (buttonIds[i]) {
                case R.id.layout_text_button:
                    ConstraintLayout textLayout = layoutButton.findViewById(R.id.layout_text_button);
                    textLayout.findViewById(R.id.imagebutton_text).setEnabled(isEnable);
                    break;
                case R.id.layout_record_button:
                    ConstraintLayout recordLayout = layoutButton.findViewById(R.id.layout_record_button);
                    recordLayout.findViewById(R.id.imagebutton_record).setEnabled(isEnable);
                    showPopUpOnButtonOnRecord(isEnable);
                    break;
                case R.id.layout_replay_button:
                    ConstraintLayout repeatLayout = layoutButton.findViewById(R.id.layout_replay_button);
                    repeatLayout.findViewById(R.id.imagebutton_replay).setEnabled(isEnable);
                    break;
            }
        }
    }

    /**
     * Show a pop-up on the record button.
     *
     * @param isVisible True to show the pop-up, false to hide it.
     */
    public void showPopUpOnButtonOnRecord(boolean isVisible) {
        ConstraintLayout recordLayout = layoutButton.findViewById(R.id.layout_record_button);
        TinyDB tinyDB = new TinyDB(mContext);

        RelativeLayout textviewHoldToSpeak = recordLayout.findViewById(R.id.textview_holdtospeak);
        TextView textHoldToSpeak = recordLayout.findViewById(R.id.text_holdtospeak);
        // The pop-up is always stopped and hidden first, so disabling leaves it hidden.
        textviewHoldToSpeak.clearAnimation();
        textviewHoldToSpeak.setVisibility(View.INVISIBLE);
        textHoldToSpeak.setTypeface(new Fonts(mContext).fontRegular());

        // It reappears only when enabling and the stored key_is_hide_pop_up_hold_to_speak flag is
        // not set.
        if (isVisible && !tinyDB.getBoolean("key_is_hide_pop_up_hold_to_speak")) {
            new CustomAnim(mContext).popUpAnim(textviewHoldToSpeak);
        }
    }

    /**
     * Set the visibility of a button.
     *
     * @param isVisible True to make the button visible, false to make it invisible.
     * @param buttonIds The IDs of the buttons to set visibility.
     */
    public void setVisibilityButton(boolean isVisible, int... buttonIds) {
        // Uses the same ids as setEnableButton, but changes the inner image button rather than its
        // layout, and hides with GONE.
        for (int i = 0; i < buttonIds.length; i++) {
            switch (buttonIds[i]) {
                case R.id.layout_text_button:
                    ConstraintLayout textLayout = layoutButton.findViewById(R.id.layout_text_button);
                    textLayout.findViewById(R.id.imagebutton_text).setVisibility(isVisible ? View.VISIBLE : View.GONE);
                    break;
                case R.id.layout_record_button:
                    ConstraintLayout recordLayout = layoutButton.findViewById(R.id.layout_record_button);
                    recordLayout.findViewById(R.id.imagebutton_record).setVisibility(isVisible ? View.VISIBLE : View.GONE);
                    break;
                case R.id.layout_replay_button:
                    ConstraintLayout repeatLayout = layoutButton.findViewById(R.id.layout_replay_button);
                    repeatLayout.findViewById(R.id.imagebutton_replay).setVisibility(isVisible ? View.VISIBLE : View.GONE);
                    break;
            }
        }
    }

    /**
     * Show or hide the countdown progress on a button.
     *
     * @param isEnable True to show the countdown progress, false to hide it.
     * @param progressId The ID of the donut progress view.
     */
    public void enableCountdown(boolean isEnable, int progressId) {
        // Only visibility changes here, and a running countdown keeps going.
        DonutProgress donutProgress = layoutButton.findViewById(progressId);
        if(donutProgress != null){
            donutProgress.setVisibility(isEnable ? View.VISIBLE : View.INVISIBLE);
        }

    }

    /**
     * Start or stop a countdown timer on a button.
     *
     * @param isEnable True to start the countdown, false to stop it.
     * @param progressId The ID of the donut progress view.
     * @param duration The duration of the countdown.
     */
    public void enableCountdown(boolean isEnable, final int progressId, int duration) {
        // duration is in milliseconds. It becomes both the progress maximum and the timer length.
        final DonutProgress donutProgress = layoutButton.findViewById(progressId);
        if(donutProgress != null){
            donutProgress.setVisibility(isEnable ? View.VISIBLE : View.INVISIBLE);

            if(isEnable) {
                donutProgress.setMax(duration);
                // An earlier timer is cancelled so that only one can call onTimerFinish.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                donutProgress.setProgress(0);
                countDownTimer = new CountDownTimer(donutProgress.getMax(), 1) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                        // Progress is elapsed time. With duration 5000 and 3200 ms left, it is
                        // 1800.
                        int elapsed = donutProgress.getMax() - (int) millisUntilFinished;
                        donutProgress.setProgress(elapsed);
                    }

                    @Override
                    public void onFinish() {
                        mListener.onTimerFinish();
                    }
                }.start();
            } else {
                // onTimerCancel is sent before the cancel, even when no timer was running.
                mListener.onTimerCancel();
                // Cancel the countdown timer when explicitly stopping
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                donutProgress.setProgress(0);
            }
        }else{
            Log.d(getClass().getSimpleName(),"donut progress not found");
        }
    }

    /**
     * Start or stop a countdown timer on a button.
     *
     * @param isEnable True to start the countdown, false to stop it.
     * @param view_visibility The visibility state of the donut progress view.
     * @param progressId The ID of the donut progress view.
     * @param duration The duration of the countdown.
     */
    public void enableCountdown(boolean isEnable,boolean view_visibility,final int progressId, int duration) {
        final DonutProgress donutProgress = layoutButton.findViewById(progressId);
        if(donutProgress != null){
            // Visibility follows view_visibility, not isEnable, so a countdown can run while its
            // progress view is hidden.
            donutProgress.setVisibility(view_visibility ? View.VISIBLE : View.INVISIBLE);

            if(isEnable) {
                donutProgress.setMax(duration);
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                donutProgress.setProgress(0);
                countDownTimer = new CountDownTimer(donutProgress.getMax(), 1) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        int elapsed = donutProgress.getMax() - (int) millisUntilFinished;
                        donutProgress.setProgress(elapsed);
                    }

                    @Override
                    public void onFinish() {
                        mListener.onTimerFinish();
                    }
                }.start();
            } else {
                mListener.onTimerCancel();
                // Cancel the countdown timer when explicitly stopping
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                donutProgress.setProgress(0);
            }
        }else{
            Log.d(getClass().getSimpleName(),"donut progress not found");
        }
    }

    /**
     * Pause a countdown timer on a button.
     *
     * @param progressView The ID of the donut progress view.
     * @return The current progress value.
     */
    public float pauseCountdown(int progressView) {
        // The timer is cancelled but kept, so getAnswerDuration still reads the paused progress.
        // If the view is missing, the timer keeps running and 0 is returned.
        DonutProgress progressPlay = layoutButton.findViewById(progressView);

        if (progressPlay != null) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            return progressPlay.getProgress();
        }
        return 0.0F;
    }

    /**
     * Resume a countdown timer on a button.
     *
     * @param progressMax     The maximum value of the countdown.
     * @param progressView    The ID of the donut progress view.
     * @param currentProgress The current progress value.
     */
    public void resumeCountdown(int progressView, int progressMax, float currentProgress) {
        // Any timer in countDownTimer is replaced here without being cancelled, so pauseCountdown
        // is expected to have run first.
        final DonutProgress donutProgress = layoutButton.findViewById(progressView);
        if (donutProgress != null) {
            donutProgress.setMax(progressMax);
            donutProgress.setProgress((int) currentProgress);
            // Remaining time is max minus the progress, which the view holds as an int. Max 5000
            // with progress 1800.6 keeps 1800 and leaves 3200 ms.
            countDownTimer = new CountDownTimer(donutProgress.getMax() - (int) donutProgress.getProgress(), 1) {
                @Override
                public void onTick(long millisUntilFinished) {
                    int elapsed = donutProgress.getMax() - (int) millisUntilFinished;
                    donutProgress.setProgress(elapsed);
                }

                @Override
                public void onFinish() {
                    mListener.onTimerFinish();
                }
            }.start();
        }
    }

    /**
     * Get the duration of the answer recorded by the donut progress view.
     *
     * @return The duration of the answer in seconds.
     */
    public long getAnswerDuration() {
        int duration = 0;
        DonutProgress donutProgress = layoutButton.findViewById(R.id.donut_progress_replay);
        if(donutProgress != null){
            // Progress is read only once a timer has been created. Cancelling through
            // enableCountdown(false) resets it to 0, while pauseCountdown keeps the last value.
            if(countDownTimer != null) {
                duration = (int) donutProgress.getProgress();
            }
        }
        // Progress is elapsed milliseconds, truncated to whole seconds, so 2750 gives 2.
        return TimeUnit.MILLISECONDS.toSeconds((long) duration);
    }
}
