/*
 * Drives a row of lesson buttons held in one LinearLayout. It shows or hides the replay, record
 * and text buttons per playlist, routes their taps to a ButtonListener, enables or hides inner
 * buttons by their layout id, and runs a circular countdown on a DonutProgress. Only the record
 * button reports a long press and its later release, tracked through isButtonLongPressed. All
 * countdown methods share one CountDownTimer: a new start cancels the old one, pauseCountdown
 * cancels it and returns the progress, and resumeCountdown builds a fresh timer for the time left.
 * getAnswerDuration reads the replay ring's progress as elapsed milliseconds and converts it to
 * whole seconds.
 */
package com.belnenex.nsa.manager;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.model.LessonDataMasterMT;
import com.belnenex.nsa.util.CustomAnim;
import com.belnenex.nsa.util.TinyDB;

import java.util.concurrent.TimeUnit;

public class ButtonManagerMT {
    private Context mContext;
    private ButtonListener mListener;
    private LinearLayout layoutButton;
    /**
     * One timer shared by every countdown method, and only the latest is kept. A start, pause or
     * cancel aimed at one ring therefore also stops a countdown running on another.
     */
    private CountDownTimer countDownTimer;

    /**
     * Set by a long press on the record button and cleared by the next ACTION_UP or ACTION_CANCEL,
     * so the release is reported once per long press.
     */
    private boolean isButtonLongPressed = false;

    /**
     * layoutButton must contain the button layouts looked up by id below; each lookup searches it
     * at call time.
     */
    public ButtonManagerMT(Context context, ButtonListener mListener, LinearLayout layoutButton) {
        this.mContext = context;
        this.mListener = mListener;
        this.layoutButton = layoutButton;
    }

    /**
     * Shows and wires each of the three buttons the playlist flags, hides the rest, then notifies
     * the listener. Hidden buttons are first marked INVISIBLE and then turned GONE in a second
     * pass, so they take no space in the row.
     */
    public void initButton(LessonDataMasterMT.Playlist playlist) {
        boolean isRepeatShow = playlist.isRepeatShow;
        boolean isRecordShow = playlist.isRecordShow;
        boolean isTextShow = playlist.isTextShow;

        Log.d(getClass().getSimpleName(), "isRepeatShow: " + isRepeatShow);
        Log.d(getClass().getSimpleName(), "isRecordShow: " + isRecordShow);
        Log.d(getClass().getSimpleName(), "isTextShow: " + isTextShow);

        // Every child is tested against all three ids; children with any other id keep their
        // visibility in this pass.
        for (int i = 0; i < layoutButton.getChildCount(); i++) {
            if (isRepeatShow) {
                if (layoutButton.getChildAt(i).getId() == R.id.layout_replay_button) {
                    layoutButton.getChildAt(i).setVisibility(View.VISIBLE);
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

        // Turns every INVISIBLE child into GONE, including other children that were already
        // INVISIBLE before initButton ran.
        for (int i = 0; i < layoutButton.getChildCount(); i++) {
            if (layoutButton.getChildAt(i).getVisibility() == View.INVISIBLE) {
                layoutButton.getChildAt(i).setVisibility(View.GONE);
            }
        }

        // Called after both passes, so the listener sees the final visibility.
        mListener.onButtonPopulated();
    }

    /**
     * Hides every child whatever its id; initButton is what makes the three button layouts visible
     * again.
     */
    public void hideAllButton() {
        for (int i = 0; i < layoutButton.getChildCount(); i++) {
            layoutButton.getChildAt(i).setVisibility(View.GONE);
        }
    }

    /**
     * Turns off both tap and long press on the text, record and replay buttons while leaving them
     * visible and enabled. The earphone and compare buttons are not touched. All three buttons
     * must be present in layoutButton, since the lookups are used without a null check.
     */
    public void disableClickAllButton() {
        layoutButton.findViewById(R.id.imagebutton_text).setClickable(false);
        layoutButton.findViewById(R.id.imagebutton_record).setClickable(false);
        layoutButton.findViewById(R.id.imagebutton_replay).setClickable(false);
        layoutButton.findViewById(R.id.imagebutton_text).setLongClickable(false);
        layoutButton.findViewById(R.id.imagebutton_record).setLongClickable(false);
        layoutButton.findViewById(R.id.imagebutton_replay).setLongClickable(false);
    }

    /**
     * Restores tap and long press on the same three buttons that disableClickAllButton turns off.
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
     * Attaches tap, long-press and touch handlers; the view passed must be an ImageButton or the
     * cast fails.
     */
    public void setButtonClick(View view) {
        final ImageButton imageButton = (ImageButton) view;

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onButtonClicked(imageButton.getId());
            }
        });

        imageButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Only the record button reports a long press. Every button still returns true,
                // which consumes the long press so no tap is reported when the finger lifts.
                if (imageButton.getId() == R.id.imagebutton_record) {
                    isButtonLongPressed = true;
                    mListener.onButtonLongClicked(imageButton.getId());
                }
                return true;
            }
        });

        // forward touches to the button and report the release that ends a long press
        imageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Passing the event to the view keeps its own click and long-press detection
                // working, because returning true below stops the default dispatch from calling
                // onTouchEvent.
                view.onTouchEvent(motionEvent);
                // ACTION_UP or ACTION_CANCEL clears the flag, so the release is reported on the
                // button that was long pressed however the gesture ends.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (isButtonLongPressed) {
                        isButtonLongPressed = false;
                        mListener.onButtonLongClickedRelease(imageButton.getId());
                    }
                }
                // Returning true keeps the rest of the gesture coming to this listener.
                return true;
            }
        });
    }

    /**
     * Enables or disables the inner ImageButton for each layout id given; ids outside the five
     * cases are ignored. The arguments are layout ids, not button ids.
     */
    public void setEnableButton(boolean isEnable, int... buttonId) {
        for (int i = 0; i < buttonId.length; i++) {
            switch (buttonId[i]) {
                case R.id.layout_text_button:
                    RelativeLayout layoutTextButton = layoutButton.findViewById(R.id.layout_text_button);
                    layoutTextButton.findViewById(R.id.imagebutton_text).setEnabled(isEnable);
                    break;
                case R.id.layout_record_button:
                    RelativeLayout layoutRecordButton = layoutButton.findViewById(R.id.layout_record_button);
                    layoutRecordButton.findViewById(R.id.imagebutton_record).setEnabled(isEnable);
                    // Enabling record also brings up the hold-to-speak pop-up; disabling only
                    // hides it.
                    showPopUpOnButtonOnRecord(isEnable);
                    break;
                case R.id.layout_replay_button:
                    RelativeLayout layoutReplayButton = layoutButton.findViewById(R.id.layout_replay_button);
                    layoutReplayButton.findViewById(R.id.imagebutton_replay).setEnabled(isEnable);
                    break;
                case R.id.layout_earphone_button:
                    RelativeLayout layoutEarphoneButton = layoutButton.findViewById(R.id.layout_earphone_button);
                    layoutEarphoneButton.findViewById(R.id.imagebutton_earphone).setEnabled(isEnable);
                    break;
                case R.id.layout_compare_button:
                    RelativeLayout layoutCompareButton = layoutButton.findViewById(R.id.layout_compare_button);
                    layoutCompareButton.findViewById(R.id.imagebutton_compare).setEnabled(isEnable);
                    break;
            }
        }
    }

    /**
     * Always clears the pop-up's animation and hides it first. It then animates the pop-up in only
     * when record is being enabled and the stored key_is_hide_pop_up_hold_to_speak flag is false,
     * so disabling never leaves it on screen.
     */
    public void showPopUpOnButtonOnRecord(boolean isEnable) {
        RelativeLayout layoutRecordButton = layoutButton.findViewById(R.id.layout_record_button);
        TinyDB tinyDB = new TinyDB(mContext);
        RelativeLayout popupHoldToSpeak = layoutRecordButton.findViewById(R.id.textview_holdtospeak);
        popupHoldToSpeak.clearAnimation();
        popupHoldToSpeak.setVisibility(View.INVISIBLE);
        if (isEnable && !tinyDB.getBoolean("key_is_hide_pop_up_hold_to_speak")) {
            new CustomAnim(mContext).popUpAnim(popupHoldToSpeak);
        }
    }

    /**
     * Shows or hides the inner ImageButton rather than its wrapping layout, so a layout turned
     * GONE by initButton or hideAllButton stays hidden either way.
     */
    public void setVisibilityButton(boolean isVisible, int... btnId) {
        for (int i = 0; i < btnId.length; i++) {
            switch (btnId[i]) {
                case R.id.layout_text_button:
                    RelativeLayout layoutTextButton = layoutButton.findViewById(R.id.layout_text_button);
                    layoutTextButton.findViewById(R.id.imagebutton_text).setVisibility(isVisible ? View.VISIBLE : View.GONE);
                    break;
                case R.id.layout_record_button:
                    RelativeLayout layoutRecordButton = layoutButton.findViewById(R.id.layout_record_button);
                    layoutRecordButton.findViewById(R.id.imagebutton_record).setVisibility(isVisible ? View.VISIBLE : View.GONE);
                    break;
                case R.id.layout_replay_button:
                    RelativeLayout layoutReplayButton = layoutButton.findViewById(R.id.layout_replay_button);
                    layoutReplayButton.findViewById(R.id.imagebutton_replay).setVisibility(isVisible ? View.VISIBLE : View.GONE);
                    break;
                case R.id.layout_earphone_button:
                    RelativeLayout layoutEarphoneButton = layoutButton.findViewById(R.id.layout_earphone_button);
                    layoutEarphoneButton.findViewById(R.id.imagebutton_earphone).setVisibility(isVisible ? View.VISIBLE : View.GONE);
                    break;
                case R.id.layout_compare_button:
                    RelativeLayout layoutCompareButton = layoutButton.findViewById(R.id.layout_compare_button);
                    layoutCompareButton.findViewById(R.id.imagebutton_compare).setVisibility(isVisible ? View.VISIBLE : View.GONE);
                    break;
            }
        }
    }

    /**
     * Only toggles the ring's visibility; any running timer keeps counting.
     */
    public void enableCountdown(boolean isVisible, int id_button) {
        final DonutProgress donutProgress = layoutButton.findViewById(id_button);
        if (donutProgress != null) {
            donutProgress.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * With start true, sets the ring's maximum to delayTime ms, cancels any earlier timer and
     * counts from 0 up to that maximum with a 1 ms tick interval. With start false, tells the
     * listener the timer was cancelled, stops the timer and empties the ring. A missing ring only
     * logs, and neither listener callback fires.
     */
    public void enableCountdown(boolean start, boolean isVisible, int id_button, int delayTime) {
        final DonutProgress donutProgress = layoutButton.findViewById(id_button);
        if (donutProgress != null) {
            donutProgress.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);

            if (start) {
                donutProgress.setMax(delayTime);
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }

                donutProgress.setProgress(0);
                // Progress is the maximum minus the time left, e.g. delayTime 3000 with 1200 ms
                // left shows 1800, so the ring fills as time passes.
                countDownTimer = new CountDownTimer(donutProgress.getMax(), 1) {

                    public void onTick(long millisUntilFinished) {
                        int countDown = (int) millisUntilFinished;
                        donutProgress.setProgress(donutProgress.getMax() - countDown);
                    }

                    public void onFinish() {
                        mListener.onTimerFinish();
                    }
                }.start();
            } else {
                // onTimerCancel is sent even when no timer has been started.
                mListener.onTimerCancel();
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                donutProgress.setProgress(0);
            }
        } else {
            Log.d(getClass().getSimpleName(), "donut progress not found");
        }
    }

    /**
     * Cancels the shared timer and returns the ring's progress as elapsed ms for resumeCountdown.
     * It returns 0 when the ring is not found, and any timer then keeps running.
     */
    public float pauseCountdown(int id_button) {
        DonutProgress donutProgress = layoutButton.findViewById(id_button);
        if (donutProgress != null) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

            return donutProgress.getProgress();
        }

        return 0;
    }

    /**
     * Counts down only the time left: delayTime minus the saved progress, e.g. 3000 and 1800 gives
     * a 1200 ms timer, and the ring keeps filling from 1800. The timer reference is replaced
     * without cancel, so pauseCountdown is expected to have stopped the previous one.
     */
    public void resumeCountdown(int id_button, int delayTime, float progress) {
        final DonutProgress donutProgress = layoutButton.findViewById(id_button);
        if (donutProgress != null) {
            donutProgress.setMax(delayTime);
            donutProgress.setProgress((int) progress);
            countDownTimer = new CountDownTimer(donutProgress.getMax() - (int) donutProgress.getProgress(), 1) {

                public void onTick(long millisUntilFinished) {
                    int countDown = (int) millisUntilFinished;
                    donutProgress.setProgress(donutProgress.getMax() - countDown);
                }

                public void onFinish() {
                    mListener.onTimerFinish();
                }
            }.start();
        }
    }

    /**
     * Reads the replay ring's progress as elapsed ms and truncates it to whole seconds, e.g. 1800
     * gives 1. It returns 0 if the ring is absent or no countdown was ever created. A cancelled or
     * finished timer keeps its reference, so the current ring value is still read.
     */
    public long getAnswerDuration() {
        DonutProgress donutProgress = layoutButton.findViewById(R.id.donut_progress_replay);
        int duration = 0;
        if (donutProgress != null && countDownTimer != null) {
            duration = (int) donutProgress.getProgress();
        }

        return TimeUnit.MILLISECONDS.toSeconds(duration);
    }
}
