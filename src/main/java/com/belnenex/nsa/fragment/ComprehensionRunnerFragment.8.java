package com.belnenex.nsa.fragment;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * A {@link Fragment} that runs the flows of a {@link LessonDataMaster.Comprehension}:
 * it plays the question and response audio and drives the buttons and generated views
 * according to the current flow state.
 */
public class ComprehensionRunnerFragment extends Fragment implements AnimationListener,
        ButtonListener, ViewListener, AudioListener, SpeechRecognizerListener, PauseDialogListener,
        ErrorDialogFragment.OnDialogFragmentClickListener {

    private ButtonManager buttonManager;
    LessonDataMaster.Comprehension comprehension;
    private Context context;
    private LinearLayout layoutButton;
    private ViewGeneratorManager viewGenerateManager = null;
    /**
     * Flow, chosen question and response positions. Each lower level resets to 0 when the level
     * above it advances.
     */
    private int currentFlowPosition = 0;
    private int currentFlowQuestionPosition = 0;
    private int currentFlowResponsePosition = 0;
    private int currentDelayTime = 0;
    private int currentMediaDuration = 0;
    private String nowPlaying = "";
    private String currentViewGroupId = "";
    private String currentMediaName = "";
    private String currentFlowType = "";
    private String currentComprehensionType = "";
    private boolean isAutoNextMedia = false;
    private boolean isDelay = false;
    private boolean isThisRepeat = false;
    private boolean isThisText = false;
    private boolean isThisRecord = false;
    private boolean isWaitingAnswer = false;
    private boolean isAutoRecord = false;
    private boolean isCompare = false;
    private boolean isRedo = false;
    private boolean isTimerShow = false;
    private boolean isButtonRecordPressed = false;
    private boolean isDelayShowText = false;
    private boolean isSrIncorrect = false;
    private boolean isPaused = false;
    public int CURRENT_ANSWER_ATTEMPT = 0;
    public int AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
    public int AMOUNT_OF_PRESS_REPLAY = 0;
    /**
     * 15 * 1000 ms = 15 seconds, used for countdowns started while the timer is shown.
     */
    public int TIMEOUT_MILLIS = 15 * 1000;
    List<Integer> flowResponseIndexes = new ArrayList<>();
    List<Integer> chosenFlowQuestionIndexes;
    int comprehensionId;
    LessonDataMaster.Option currentOption;
    public Timer durationTimer;
    public Runnable durationRunnable;
    public int duration = -1;
    public Handler durationHandler = new Handler();
    private Handler myHandler;

    public int AMOUNT_OF_PHRASE_PLAYED = 0;
    private int AMOUNT_OF_PRESS_COMPARE = 0;
    private int CURRENT_STEP = 0;
    /**
     * Number of attempts after which a teacher response leads to the correct response flow instead
     * of the incorrect one.
     */
    private int MAX_ATTEMPT_ANSWER = 2;
    private int pointsInteractivityComparing = 0;

    @Override
    public void onAudioStart(int currentMediaDuration) {
        // Kept for countdownShowText, which is given the length of the last clip that started.
        this.currentMediaDuration = currentMediaDuration;
        // Buttons stay disabled while any clip plays, and each completion handler decides which
        // ones to turn back on.
        disableAllButton();
    }

    @Override
    public void onAudioComplete() {
        AMOUNT_OF_PHRASE_PLAYED++;
        // The "continue" clip leaves replay disabled. onAudioStart disabled every button, so
        // replay only comes back through another handler.
        if (isThisRepeat && !nowPlaying.equals("continue")) {
            Log.d("ButtonManager", "onAudioComplete: repeat enabled");
            buttonManager.setEnableButton(true, R.id.layout_replay_button);
        }
    }

    @Override
    public void onAnimationFinish(boolean isAutoNext) {
        // Animation completions that arrive while paused are dropped.
        if (!isPaused) {
            Log.d(getClass().getSimpleName(), "onAnimationFinish: isAutoNext: " +
                    isAutoNext + " | nowPlaying: " + nowPlaying);
            if (nowPlaying.equals("comprehension")) {
                Log.d(getClass().getSimpleName(), "onAnimationFinish - nowPlaying: " +
                        nowPlaying + " | isAutoNext: " + isAutoNext + " | currentFlowQuestionPosition:"
                        + currentFlowQuestionPosition + " | chosenFlowQuestionIndexes.size(): " +
                        chosenFlowQuestionIndexes.size());

                if (isAutoNext) {
                    if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                        currentFlowQuestionPosition++;
                        resetAmountPress();
                        comprehensionRunner();
                    } else {
                        // The question position wraps to 0 before the flow position is checked, so
                        // the next flow starts from its first chosen question.
                        currentFlowQuestionPosition = 0;
                        // currentFlowPosition advances while it is below comprehensionId, so its
                        // last value is comprehensionId itself. For example, with comprehensionId
                        // 2 the flows 0, 1 and 2 are run.
                        if (currentFlowPosition < comprehensionId) {
                            // An empty media name stops the automatic advance and enables the
                            // learner's buttons instead.
                            if (!currentMediaName.equals("")) {
                                currentFlowPosition++;
                                resetAmountPressAndAttempt();
                                comprehensionRunner();
                            } else {
                                showOverlayLayout(false);
                                if (isThisRepeat) {
                                    buttonManager.setEnableButton(true, R.id.layout_replay_button);
                                }
                                if (isThisText) {
                                    // The text button is only enabled after replay has been
                                    // pressed at least twice. The same threshold of 2 is used in
                                    // every branch.
                                    if (AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                                        buttonManager.setEnableButton(true, R.id.layout_text_button);
                                    }
                                }
                                if (isTimerShow) {
                                    buttonManager.enableCountdown(true, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                                }
                            }
                        }
                        else {
                            if (!currentMediaName.equals("")) {
                                // All flows and questions are exhausted. Only a toast is shown,
                                // and no runner call follows.
                                Toast.makeText(context, "Skipped", Toast.LENGTH_SHORT).show();
                            } else {
                                showOverlayLayout(false);
                                if (isThisRepeat) {
                                    buttonManager.setEnableButton(true, R.id.layout_replay_button);
                                }
                                if (isThisText) {
                                    if (AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                                        buttonManager.setEnableButton(true, R.id.layout_text_button);
                                    }
                                }
                                if (isTimerShow) {
                                    buttonManager.enableCountdown(true, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                                }
                            }
                        }
                    }
                }
            }
            else if (nowPlaying.equals("response")) {
                if (isAutoNext) {
                    // Responses are played one index at a time. After the last index, the next
                    // question runs, and after the last question, the next flow.
                    if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                        currentFlowResponsePosition++;
                        resetAmountPressAndAttempt();
                        runFlowResponse(currentOption, false);
                    } else {
                        currentFlowResponsePosition = 0;
                        currentViewGroupId = "";
                        Log.d(getClass().getSimpleName(), "nowPlaying = response");
                        Log.d(getClass().getSimpleName(), "currentFlowQuestionPosition : " + currentFlowQuestionPosition +
                                " | chosenFlowQuestionIndexes.length: " + chosenFlowQuestionIndexes.size());
                        if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                            currentFlowQuestionPosition++;
                            resetAmountPressAndAttempt();
                            // The generated views of the finished question are cleared before the
                            // next question builds its own.
                            viewGenerateManager.resetView();
                            comprehensionRunner();
                        } else {
                            currentFlowQuestionPosition = 0;
                            if (currentFlowPosition < comprehensionId) {
                                currentFlowPosition++;
                                resetAmountPressAndAttempt();
                                viewGenerateManager.resetView();
                                comprehensionRunner();
                            } else {
                                Toast.makeText(context, "Skipped", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
            else if (nowPlaying.equals("response_incorrect")) {
                if (isAutoNext) {
                    if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                        currentFlowResponsePosition++;
                        resetAmountPressAndAttempt();
                        runFlowResponseIncorrect(currentOption, false);
                    } else {
                        currentFlowResponsePosition = 0;
                        viewGenerateManager.resetView();
                        currentViewGroupId = "";
                        Log.d(getClass().getSimpleName(), "nowPlaying = response");
                        Log.d(getClass().getSimpleName(), "currentFlowQuestionPosition : " + currentFlowQuestionPosition +
                                " | chosenFlowQuestionIndexes.length: " + chosenFlowQuestionIndexes.size());
                        if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                            currentFlowQuestionPosition++;
                            resetAmountPressAndAttempt();
                            comprehensionRunner();
                        } else {
                            currentFlowQuestionPosition = 0;
                            if (currentFlowPosition < comprehensionId) {
                                currentFlowPosition++;
                                resetAmountPressAndAttempt();
                                comprehensionRunner();
                            }
                            else {
                                Toast.makeText(context, "Skipped", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAllAudioComplete(LessonDataMaster.Option option) {
        // Same pause rule as onAnimationFinish: completions that arrive while paused are ignored.
        if (!isPaused) {
            Log.d(getClass().getSimpleName(), "nowPlaying: " + nowPlaying
                    + " | isWaiting: " + isWaitingAnswer + " | CURRENT_ANSWER_ATTEMPT: " + CURRENT_ANSWER_ATTEMPT);
            if (isWaitingAnswer) {
                showOverlayLayout(false);
                if (isThisRepeat) {
                    Log.d("ButtonManager", "onAllAudioComplete: repeat enabled");
                    buttonManager.setEnableButton(true, R.id.layout_replay_button);
                }
                if (isThisText) {
                    if (AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                        buttonManager.setEnableButton(true, R.id.layout_text_button);
                    } else {
                        buttonManager.setEnableButton(false, R.id.layout_text_button);
                    }
                }
                if (isThisRecord) {
                    buttonManager.setEnableButton(true, R.id.layout_record_button);
                }
                if (nowPlaying.equals("teacher_response")) {
                    Log.d("onAllAudioComplete", "CURRENT_ANSWER_ATTEMPT(" +
                            CURRENT_ANSWER_ATTEMPT + ") >= MAX_ATTEMPT_ANSWER(" + MAX_ATTEMPT_ANSWER + ")");
                    // Once CURRENT_ANSWER_ATTEMPT reaches MAX_ATTEMPT_ANSWER (2), waiting stops
                    // and the correct response flow runs. Below that, the incorrect response for
                    // the chosen option is played.
                    if (CURRENT_ANSWER_ATTEMPT >= MAX_ATTEMPT_ANSWER) {
                        isWaitingAnswer = false;
                        AMOUNT_OF_PRESS_REPLAY = 0;
                        runFlowResponseCorrect();
                    } else {
                        runFlowResponseIncorrect(option, false);
                    }
                } else if (nowPlaying.equals("response_incorrect")) {
                    Log.d("T_TAudio", "FinishPlayingResponseIncorrect");
                    showOverlayLayout(true);
                    // For srAnswer the record button stays disabled after an incorrect response.
                    if (comprehension.type.equals("srAnswer")) {
                        buttonManager.setEnableButton(false, R.id.layout_record_button);
                    } else {
                        if (isThisText) {
                            if (AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                                buttonManager.setEnableButton(true, R.id.layout_text_button);
                            }
                        }
                    }
                    if (isThisRepeat) {
                        buttonManager.setEnableButton(true, R.id.layout_replay_button);
                    }
                    // Both branches do the same work. The only difference is the currentDelayTime
                    // wait before it.
                    if (isDelay) {
                        // myHandler is not checked for null, so it must be assigned before any
                        // completion reaches this point.
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                                    currentFlowResponsePosition++;
                                    resetAmountPress();
                                    runFlowResponseIncorrect(ComprehensionRunnerFragment.this.currentOption, false);
                                } else {
                                    currentFlowResponsePosition = 0;
                                    // inputAnswer and fillOnTheBlank keep their generated views
                                    // and currentViewGroupId across the retry. Every other type
                                    // has them cleared.
                                    if (!currentComprehensionType.equals("inputAnswer") && !currentComprehensionType.equals("fillOnTheBlank")) {
                                        viewGenerateManager.resetView();
                                        currentViewGroupId = "";
                                    }
                                    resetAmountPress();
                                    // currentFlowPosition is left unchanged, so the runner repeats
                                    // the same flow from its first question.
                                    currentFlowQuestionPosition = 0;
                                    comprehensionRunner();
                                }
                            }
                        }, currentDelayTime);
                    } else {
                        if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                            currentFlowResponsePosition++;
                            resetAmountPress();
                            runFlowResponseIncorrect(currentOption, false);
                        } else {
                            currentFlowResponsePosition = 0;
                            if (!currentComprehensionType.equals("inputAnswer") && !currentComprehensionType.equals("fillOnTheBlank")) {
                                viewGenerateManager.resetView();
                                currentViewGroupId = "";
                            }
                            resetAmountPress();
                            currentFlowQuestionPosition = 0;
                            comprehensionRunner();
                        }
                    }
                } else if (nowPlaying.equals("comprehension")) {
                    Log.d("T_TAudio", "FinishPlayingComprehension");
                    boolean isInsert = isAutoRecord;
                    boolean flowRecord = isButtonRecordPressed;
                    // When the timer is shown, the countdown uses TIMEOUT_MILLIS. Otherwise an
                    // auto-record or pressed-record state gets a fixed 15000 ms countdown, which
                    // does not follow later changes to TIMEOUT_MILLIS.
                    if (isTimerShow) {
                        buttonManager.enableCountdown(true, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                    } else if (isInsert || flowRecord) {
                        buttonManager.enableCountdown(true, R.id.donut_progress_replay, 15000);
                    }
                } else if (nowPlaying.equals("no_interaction")) {
                    Log.d("T_TAudio", "FinishPlayingNoInteraction");
                    // Only fillOnTheBlank clears its views here. The flow then restarts from
                    // question 0 with the countdown stopped.
                    if (currentComprehensionType.equals("fillOnTheBlank")) {
                        viewGenerateManager.resetView();
                        currentViewGroupId = "";
                    }
                    currentFlowQuestionPosition = 0;
                    buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                    comprehensionRunner();
                }
            } else if (nowPlaying.equals("comprehension")) {
                Log.d("T_TAudio", "FinishPlayingComprehension");
                // No answer is awaited here, so any running countdown is stopped.
                buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                if (isThisRepeat) {
                    Log.d("ButtonManager", "onAllAudioComplete: repeat enabled");
                    buttonManager.setEnableButton(true, R.id.layout_replay_button);
                }
                if (isThisText) {
                    if (AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                        buttonManager.setEnableButton(true, R.id.layout_text_button);
                    } else {
                        buttonManager.setEnableButton(false, R.id.layout_text_button);
                    }
                }
                if (isThisRecord) {
                    buttonManager.setEnableButton(true, R.id.layout_record_button);
                }
                if (isAutoNextMedia) {
                    // This local shadows the duration field. The delay is currentDelayTime when
                    // isDelay is set, otherwise 0, which still posts the step instead of running
                    // it inline.
                    int duration = (isDelay) ? currentDelayTime : 0;
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                                currentFlowQuestionPosition++;
                                resetAmountPress();
                                comprehensionRunner();
                            } else {
                                currentFlowQuestionPosition = 0;
                                if (currentFlowPosition < comprehensionId) {
                                    currentFlowPosition++;
                                    resetAmountPressAndAttempt();
                                    comprehensionRunner();
                                }
                                else {
                                    Toast.makeText(context, "Skipped", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }, duration);
                }
            }
            else if (nowPlaying.equals("teacher_response")) {
                Log.d("T_TAudio", "FinishAudioTeacherResponse");
                Log.d(getClass().getSimpleName(), "isCompare: " + isCompare +
                        " | isAutoNextMedia: " + isAutoNextMedia + " | currentFlowType: " + currentFlowType);
            // The replay count is reset before the responses for the chosen option start.
            AMOUNT_OF_PRESS_REPLAY = 0;
            runFlowResponse(option, false);
            } else if (nowPlaying.equals("continue")) {
                Log.d("T_TAudio", "FinishAudioContinuePlaying");
                Log.d(getClass().getSimpleName(), "isCompare: " + isCompare + " | isAutoNextMedia: "
                        + isAutoNextMedia + " | CURRENT_ANSWER_ATTEMPT: " + CURRENT_ANSWER_ATTEMPT);
                // When checkAdditionalActions returns true, this branch does nothing further.
                if (!checkAdditionalActions()) {
                    showOverlayLayout(false);
                        if (isAutoNextMedia) {
                            countdownShowText(false, currentMediaDuration);
                        } else {
                            // Without auto next, the state is relabelled so the next completion is
                            // handled by the comprehension branch and not by this one again.
                            nowPlaying = "comprehension";
                        }
                }
            }
            else if (nowPlaying.equals("response")) {
                Log.d("T_TAudio", "FinishAudioResponse");
                isDelayShowText = false;
                isSrIncorrect = false;
                if (isThisRepeat) {
                    buttonManager.setEnableButton(true, R.id.layout_replay_button);
                }
                if (isThisText) {
                    if (AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                        buttonManager.setEnableButton(true, R.id.layout_text_button);
                    }
                }
                if (isAutoNextMedia) {
                    int duration = (isDelay) ? currentDelayTime : 0;
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The condition is evaluated when the delayed run fires, not when it
                            // was posted.
                            if (!checkAdditionalActions()) {
                                if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                                    currentFlowResponsePosition++;
                                    resetAmountPressAndAttempt();
                                    runFlowResponse(currentOption, false);
                                } else {
                                    // After the last response, the lesson end audio is played.
                                    playAudioLessonEnd();
                                }
                            }
                        }
                    }, duration);
                }
            }
            else if (nowPlaying.equals("audio_original")) {
                Log.d("T_TAudio", "FinishAudioOriginal");
                setImageButtonRes(R.id.layout_record_button, R.drawable.selector_btn_compare_neo);
                // Step 4 with redo puts the redo image on the replay button. Step 3 may instead
                // enable the text button.
                if (CURRENT_STEP == 4 && isRedo) {
                    setImageButtonRes(R.id.layout_replay_button, R.drawable.selector_btn_redo_neo);
                } else {
                    if (CURRENT_STEP == 3) {
                        if (AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                            buttonManager.setEnableButton(true, R.id.layout_text_button);
                        }
                    }
                }
                buttonManager.setEnableButton(true, R.id.layout_replay_button, R.id.layout_record_button);
                ((ImageButton) ((RelativeLayout) layoutButton.findViewById(R.id.layout_record_button))
                        .findViewById(R.id.imagebutton_record)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clears every pending callback on myHandler, including a delayed
                        // auto-advance posted further down, so a compare press is not followed by
                        // a late step change.
                        myHandler.removeCallbacksAndMessages(null);
                        // The counter is raised before scoring, so the first compare press is
                        // scored as attempt 1.
                        AMOUNT_OF_PRESS_COMPARE += 1;
                        int pointsInteractivity = AppUtil.calculatePointSystem(context,
                                "type_pointsytem_compare_presentation_attempt",
                                CURRENT_STEP, AMOUNT_OF_PRESS_COMPARE);
                        pointsInteractivityComparing += pointsInteractivity;
                        setPointInDrawer();
                        startAnimationPoint(pointsInteractivity);
                        playAudioCompare();
                    }
                });
                if (isAutoNextMedia) {
                    if (isDelay) {
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                countdownShowText(false, currentMediaDuration);
                                showOverlayLayout(false);
                                resetButtonRecord();
                                checkAdditionalActions();
                            }
                        }, currentDelayTime);
                    } else {
                        countdownShowText(false, currentMediaDuration);
                        showOverlayLayout(false);
                        resetButtonRecord();
                        checkAdditionalActions();
                    }
                } else {
                    if (isDelay) {
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                countdownShowText(false, currentMediaDuration);
                                showOverlayLayout(false);
                            }
                        }, currentDelayTime);
                    } else {
                        countdownShowText(false, currentMediaDuration);
                        showOverlayLayout(false);
                    }
                }
            }
            else if (nowPlaying.equals("lesson_end") || nowPlaying.equals("lesson_game_finished")
                    || nowPlaying.equals("lesson_game_time_up")) {
                // The lesson timer and its runnable are stopped before the exit dialog.
                // durationTimer is not checked for null, so it must exist by this point.
                durationTimer.cancel();
                durationHandler.removeCallbacks(durationRunnable);
                showExitDialog("FINISHED");
                Log.d("TIMERXXXTOTAL", ""+duration);
            }
        }
    }
}
