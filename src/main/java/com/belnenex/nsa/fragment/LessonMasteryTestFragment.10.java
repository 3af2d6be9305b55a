package com.belnenex.nsa.fragment;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.belnenex.nsa.R;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.RepeatedLessonListener;
import com.belnenex.nsa.listener.StartLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.DataCollection;
import com.belnenex.nsa.model.DsaStudyRecord;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.model.UserResponse;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

/**
 * Fragment that runs a mastery test as nested positions: a playlist entry holds flows, a
 * comprehension flow holds questions, and a question holds responses. Each audio completion
 * advances these positions.
 */
public class LessonMasteryTestFragment extends Fragment
        implements AnimationListener, ButtonListener, ViewListener, AudioListener, SpeechRecognizerListener, PauseDialogListener, StartLessonListener, ErrorDialogFragment.OnDialogFragmentClickListener, StudyRecordResponseListener, RepeatedLessonListener {
    private ButtonManager buttonManager;
    private DsaStudyRecord dsaStudyRecord;
    private CustomAlertDialog timeUpDialog;
    private NewStudyPathManager newStudyPathManager;
    private ViewGeneratorManager viewGenerateManager = null;
    private Context context;

    private int currentComprehensionNumber = 0;
    /**
     * Index into chosenPlaylistFlowIndexes. It is kept at most size - 1 and wraps to 0 when
     * currentPlaylistPosition moves on.
     */
    private int currentFlowPosition = 0;
    private int currentPlaylistPosition = 0;
    /**
     * Index into chosenFlowQuestionIndexes. It wraps to 0 after the last question of a flow.
     */
    private int currentFlowQuestionPosition = 0;
    /**
     * Index into flowResponseIndexes. It wraps to 0 after the last response of a question.
     */
    private int currentFlowResponsePosition = 0;
    private int currentMediaDuration = 0;
    private int currentDelayTime = 0;

    private int flowIndex;

    /**
     * Selects the branch taken in onAllAudioComplete. A value matching no branch, including the
     * initial empty string, makes a completion do nothing.
     */
    private String nowPlaying = "";
    private String currentViewGroupId = "";
    private String currentFlowType = "";
    private String currentComprehensionType = "";

    private boolean isAutoNextMedia = false;
    private boolean isDelay = false;
    private boolean isThisRepeat = false;
    private boolean isThisText = false;
    private boolean isThisRecord = false;
    private boolean isWaitingAnswer = false;
    private boolean isPaused = false;
    private boolean isAutoRecord = false;
    private boolean isSr = false;
    private boolean isCompare = false;
    private boolean isTimerShow = false;

    public int AMOUNT_OF_PRESS_REPLAY = 0;
    public int AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
    public int CURRENT_ANSWER_ATTEMPT = 0;
    /**
     * Answer countdown in milliseconds. It is also reported as the response duration in seconds,
     * so 15000 becomes 15.
     */
    public int TIMEOUT_MILLIS = 15000;

    private int AMOUNT_OF_PRESS_COMPARE = 0;
    /**
     * With a limit of 1, the first counted attempt already reaches it and switches to the
     * correct-response flow.
     */
    private int MAX_ATTEMPT_ANSWER = 1;
    /**
     * Countdown in milliseconds used on the record progress ring when isSr is set.
     */
    private int TIMEOUT_SR = 5000;

    String startTime;

    List<Integer> chosenPlaylistFlowIndexes;
    List<Integer> chosenFlowQuestionIndexes;
    List<Integer> flowResponseIndexes;

    List<LessonDataMaster.Comprehension> comprehensionList;

    UserResponse userResponse;
    LessonDataMaster.Option currentOption;

    private DataCollection dataCollection;
    private Handler myHandler;
    private LinearLayout layoutButton;
    private Date finishAt;

    public Timer durationTimer;
    public Runnable durationRunnable;
    /**
     * Starts at -1 and is logged when the lesson ends.
     */
    public int duration = -1;
    public Handler durationHandler = new Handler();

    @Override
    public void onAllAudioComplete(LessonDataMaster.Option option) {
        if (!isPaused) {
            Log.d(this.getClass().getSimpleName(), "nowPlaying: " + nowPlaying + " | isWaiting: " + isWaitingAnswer + " | CURRENT_ANSWER_ATTEMPT: " + CURRENT_ANSWER_ATTEMPT);
            if (isWaitingAnswer) {
                showOverlayLayout(false);
                if (isThisRepeat) {
                    buttonManager.setEnableButton(true, R.id.layout_replay_button);
                }
                // The text button unlocks only after replay has been pressed at least twice, in
                // every branch that enables it.
                if (isThisText && AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                    buttonManager.setEnableButton(true, R.id.layout_text_button);
                }
                if (isThisRecord) {
                    buttonManager.setEnableButton(true, R.id.layout_record_button);
                }
                if (nowPlaying.equals("teacher_response")) {
                    if (currentFlowType.equals("presentation")) {
                        isWaitingAnswer = false;
                        countdownShowText(false, currentMediaDuration);
                        runFlowPresentation(false);
                    } else {
                        // Once attempts reach MAX_ATTEMPT_ANSWER, the correct response is played
                        // and waiting ends. Otherwise the incorrect response for this option plays
                        // and the learner stays in the waiting state.
                        if (CURRENT_ANSWER_ATTEMPT >= MAX_ATTEMPT_ANSWER) {
                            isWaitingAnswer = false;
                            AMOUNT_OF_PRESS_REPLAY = 0;
                            runFlowResponseCorrect();
                        } else {
                            runFlowResponseIncorrect(option);
                        }
                    }
                } else if (nowPlaying.equals("response_incorrect")) {
                    if (isThisRepeat) {
                        buttonManager.setEnableButton(true, R.id.layout_replay_button);
                    }
                    if (isThisText && AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                        buttonManager.setEnableButton(true, R.id.layout_text_button);
                    }
                    // With isDelay the steps below run after currentDelayTime milliseconds;
                    // otherwise they run at once with the same effect.
                    if (isDelay) {
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Steps through the incorrect responses. With 3 responses,
                                // positions 0 and 1 advance; at 2 the position wraps to 0 and the
                                // question restarts from position 0.
                                if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                                    currentFlowResponsePosition++;
                                    resetAmountPressAndAttempt();
                                    runFlowResponseIncorrect(currentOption);
                                } else {
                                    currentFlowResponsePosition = 0;
                                    // inputAnswer and fillOnTheBlank keep their generated view for
                                    // the retry. Other types clear it, and the empty
                                    // currentViewGroupId lets the next comprehension rebuild it.
                                    if (!(currentComprehensionType.equals("inputAnswer")) && !(currentComprehensionType.equals("fillOnTheBlank"))) {
                                        viewGenerateManager.resetView();
                                        currentViewGroupId = "";
                                    }
                                    AMOUNT_OF_PRESS_REPLAY = 0;
                                    viewGenerateManager.clearContentClick(option);
                                    currentFlowQuestionPosition = 0;
                                    runFlowComprehension(false);
                                }
                            }
                        }, currentDelayTime);
                    } else {
                        if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                            currentFlowResponsePosition++;
                            resetAmountPressAndAttempt();
                            runFlowResponseIncorrect(currentOption);
                        } else {
                            currentFlowResponsePosition = 0;
                            if (!(currentComprehensionType.equals("inputAnswer")) && !(currentComprehensionType.equals("fillOnTheBlank"))) {
                                viewGenerateManager.resetView();
                                currentViewGroupId = "";
                            }
                            AMOUNT_OF_PRESS_REPLAY = 0;
                            viewGenerateManager.clearContentClick(option);
                            currentFlowQuestionPosition = 0;
                            runFlowComprehension(false);
                        }
                    }
                } else if (nowPlaying.equals("comprehension")) {
                    // The second flag decides whether the countdown is shown. The speech ring uses
                    // TIMEOUT_SR and the replay ring uses TIMEOUT_MILLIS. startTime is stamped
                    // only when the timer is visible.
                    if (isTimerShow) {
                        if (isSr) {
                            buttonManager.enableCountdown(true, true, R.id.donut_progress_record, TIMEOUT_SR);
                        } else {
                            buttonManager.enableCountdown(true, true, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                        }
                        startTime = AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime());
                    } else {
                        if (isSr) {
                            buttonManager.enableCountdown(true, false, R.id.donut_progress_record, TIMEOUT_SR);
                        } else {
                            buttonManager.enableCountdown(true, false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                        }
                    }
                } else if (nowPlaying.equals("no_interaction")) {
                    // Only fillOnTheBlank clears its view before the question restarts from
                    // position 0.
                    if (currentComprehensionType.equals("fillOnTheBlank")) {
                        viewGenerateManager.resetView();
                        currentViewGroupId = "";
                    }
                    currentFlowQuestionPosition = 0;
                    runFlowComprehension(false);
                }
            } else {
                // Not waiting for an answer: the audio was plain playback, so the flow moves on by
                // itself only when isAutoNextMedia is set.
                if (nowPlaying.equals("presentation")) {
                    showOverlayLayout(false);
                    if (isThisRepeat) {
                        buttonManager.setEnableButton(true, R.id.layout_replay_button);
                    }
                    if (isThisText && AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                        buttonManager.setEnableButton(true, R.id.layout_text_button);
                    }
                    if (isThisRecord) {
                        buttonManager.setEnableButton(true, R.id.layout_record_button);
                    }
                    if (isAutoRecord && isThisRecord) {
                    }
                    if (isAutoNextMedia) {
                        // Auto-record waits a fixed 5000 ms before checking for speech, and does
                        // not use currentDelayTime.
                        if (isAutoRecord && isThisRecord) {
                            myHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkSpeechNoInteraction();
                                }
                            }, 5000);
                        } else {
                            int localDelay = 0;
                            if (isDelay) {
                                localDelay = currentDelayTime;
                            }
                            prepareNextPresentation(localDelay);
                        }
                    }
                } else if (nowPlaying.equals("comprehension")) {
                    // Playback without a pending answer turns the replay countdown off.
                    buttonManager.enableCountdown(false, false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                    if (isThisRepeat) {
                        Log.d("ButtonManager", "onAllAudioComplete: repeat enabled");
                        buttonManager.setEnableButton(true, R.id.layout_replay_button);
                    }
                    if (isThisText) {
                        // Here the text button is also explicitly disabled below two replays, so
                        // it cannot stay enabled from an earlier question.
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
                        //Next - Comprehension
                        int localDelay = 0;
                        if (isDelay) {
                            localDelay = currentDelayTime;
                        }
                        // Advances like an odometer: question first, then flow, then playlist.
                        // With 2 questions and 3 flows the order is (f0,q0), (f0,q1), (f1,q0) …
                        // (f2,q1), after which currentPlaylistPosition increments and runPlaylist
                        // starts the next entry.
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                                    currentFlowQuestionPosition++;
                                    resetAmountPress();
                                    runFlowComprehension(true);
                                } else {
                                    currentFlowQuestionPosition = 0;
                                    if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                                        currentFlowPosition++;
                                        resetAmountPressAndAttempt();
                                        runFlowComprehension(true);
                                    } else {
                                        currentFlowPosition = 0;
                                        currentPlaylistPosition++;
                                        runPlaylist();
                                    }
                                }
                            }
                        }, localDelay);
                    }
                } else if (nowPlaying.equals("teacher_response")) {
                    // In comprehension flows the teacher audio leads into the response flow. In
                    // presentation flows it either plays the compare audio or, with auto-next,
                    // advances to the next flow.
                    if (!(currentFlowType.equals("presentation"))) {
                        AMOUNT_OF_PRESS_REPLAY = 0;
                        runFlowResponse(option);
                    } else {
                        if (isCompare) {
                            playAudioCompare();
                        } else {
                            if (isAutoNextMedia) {
                                countdownShowText(false, currentMediaDuration);
                                if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                                    currentFlowPosition++;
                                    resetAmountPressAndAttempt();
                                    runFlowPresentation(true);
                                } else {
                                    currentFlowPosition = 0;
                                    currentPlaylistPosition++;
                                    runPlaylist();
                                }
                            }
                        }
                    }
                } else if (nowPlaying.equals("continue")) {
                    // flowIndex must be a valid index into comprehensionList. The response
                    // duration is the full timeout in seconds, not measured time.
                    initComprehensionInfo(comprehensionList.get(flowIndex));
                    userResponse.setDuration(TimeUnit.MILLISECONDS.toSeconds(TIMEOUT_MILLIS));
                    dataCollection(2);
                    if (isAutoNextMedia) {
                        countdownShowText(false, currentMediaDuration);
                        if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                            if (currentFlowType.equals("presentation")) {
                                currentFlowPosition++;
                                resetAmountPressAndAttempt();
                                currentViewGroupId = "";
                                runFlowPresentation(true);

                            } else if (currentFlowType.equals("comprehension")) {
                                viewGenerateManager.resetView();
                                currentViewGroupId = "";
                                // Counts each finished comprehension question before the positions
                                // advance.
                                currentComprehensionNumber++;
                                if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                                    currentFlowQuestionPosition++;
                                    resetAmountPress();
                                    runFlowComprehension(true);
                                } else {
                                    currentFlowQuestionPosition = 0;
                                    if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                                        currentFlowPosition++;
                                        resetAmountPressAndAttempt();
                                        runFlowComprehension(true);
                                    } else {
                                        currentFlowPosition = 0;
                                        currentPlaylistPosition++;
                                        runPlaylist();
                                    }
                                }
                            }
                        } else {
                            // This was the last flow, so both inner positions reset before the
                            // playlist moves on.
                            currentFlowQuestionPosition = 0;
                            currentFlowPosition = 0;
                            currentPlaylistPosition++;
                            runPlaylist();
                        }
                    }
                } else if (nowPlaying.equals("response")) {
                    if (isThisRepeat) {
                        buttonManager.setEnableButton(true, R.id.layout_replay_button);
                    }
                    if (isThisText && AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                        buttonManager.setEnableButton(true, R.id.layout_text_button);
                    }
                    if (isAutoNextMedia) {
                        int localDelay = 0;
                        if (isDelay) {
                            localDelay = currentDelayTime;
                        }
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // When additional actions are available, the automatic advance
                                // stops here and the positions stay unchanged.
                                boolean isAdditionalActionsAvailable = checkAdditionalActions();

                                if (!isAdditionalActionsAvailable) {
                                    if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                                        currentFlowResponsePosition++;
                                        resetAmountPressAndAttempt();
                                        runFlowResponse(currentOption);
                                    } else {
                                        currentFlowResponsePosition = 0;
                                        viewGenerateManager.resetView();
                                        currentViewGroupId = "";
                                        AMOUNT_OF_PRESS_REPLAY = 0;
                                        Log.d(this.getClass().getSimpleName(), "nowPlaying = response");
                                        Log.d(this.getClass().getSimpleName(), "currentFlowQuestionPosition : " + currentFlowQuestionPosition + " | chosenFlowQuestionIndexes.length: " + chosenFlowQuestionIndexes.size());
                                        // Moving to the next question passes false, while moving
                                        // to a new flow passes true, as in the other branches.
                                        if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                                            currentFlowQuestionPosition++;
                                            resetAmountPressAndAttempt();
                                            runFlowComprehension(false);
                                        } else {
                                            currentFlowQuestionPosition = 0;
                                            if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                                                currentFlowPosition++;
                                                resetAmountPressAndAttempt();
                                                runFlowComprehension(true);
                                            } else {
                                                currentFlowPosition = 0;
                                                currentPlaylistPosition++;
                                                runPlaylist();
                                            }
                                        }
                                    }
                                }
                            }

                        }, localDelay);
                    }
                } else if (nowPlaying.equals("audio_original")) {
                    // The record button is turned into a compare button, and its click handler is
                    // replaced for this state.
                    setImageButtonRes(R.id.layout_record_button, R.drawable.selector_btn_compare_neo);
                    buttonManager.setEnableButton(true, R.id.layout_replay_button, R.id.layout_record_button);

                    ConstraintLayout customButton = layoutButton.findViewById(R.id.layout_record_button);
                    ImageButton ibCustom = customButton.findViewById(R.id.imagebutton_record);
                    ibCustom.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes every pending post on myHandler, including the delayed
                            // auto-advance below, so compare playback is not cut off by a flow
                            // change.
                            myHandler.removeCallbacksAndMessages(null);
                            AMOUNT_OF_PRESS_COMPARE++;
                            playAudioCompare();
                        }
                    });

                    if (isAutoNextMedia) {
                        if (isDelay) {
                            myHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    countdownShowText(false, currentMediaDuration);
                                    // Restores the record button before the next presentation flow
                                    // or playlist entry starts.
                                    resetButtonRecord();
                                    if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                                        currentFlowPosition++;
                                        resetAmountPressAndAttempt();
                                        runFlowPresentation(true);
                                    } else {
                                        currentFlowPosition = 0;
                                        currentPlaylistPosition++;
                                        runPlaylist();
                                    }
                                }
                            }, currentDelayTime);
                        } else {
                            countdownShowText(false, currentMediaDuration);
                            resetButtonRecord();
                            if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                                currentFlowPosition++;
                                resetAmountPressAndAttempt();
                                runFlowPresentation(true);
                            } else {
                                currentFlowPosition = 0;
                                currentPlaylistPosition++;
                                runPlaylist();
                            }
                        }
                    } else {
                        // Without auto-next, only the countdown, record button and overlay are
                        // reset, and the learner decides when to continue.
                        if (isDelay) {
                            myHandler.postDelayed(() -> {
                                countdownShowText(false, currentMediaDuration);
                                resetButtonRecord();
                                showOverlayLayout(false);
                            }, currentDelayTime);
                        } else {
                            countdownShowText(false, currentMediaDuration);
                            resetButtonRecord();
                            showOverlayLayout(false);
                        }
                    }
                } else if (nowPlaying.equals("lesson_end")) {
                    // The duration timer and its callbacks stop before the finish time is taken,
                    // so duration is final when the record is built. durationTimer must already
                    // exist here.
                    durationTimer.cancel();
                    durationHandler.removeCallbacks(durationRunnable);
                    Log.d("TIMERXXXTOTAL", duration + "");
                    finishAt = GregorianCalendar.getInstance().getTime();
                    Log.d("timestamp", "finish at: " + finishAt);

                    createStudyRecord();
                    // The current points from preferences go into both the study record and the
                    // study path manager before the record is sent.
                    int masteryPoints = DSAPreferences.getInstance(context).getCurrentPoints();
                    dsaStudyRecord.setMasteryTestPoints(masteryPoints);
                    newStudyPathManager.setCurrentMasteryTestPoint(masteryPoints);

                    sendStudyRecord(dsaStudyRecord);
                } else if (nowPlaying.equals("lesson_time_up")) {
                    // The child fragment manager ties the dialog to this fragment.
                    FragmentManager fragmentManager = getChildFragmentManager();
                    String buttonPositiveTitle = getString(R.string.button_ok);

                    timeUpDialog = CustomAlertDialog.newInstance(context, "",
                            getString(R.string.mastery_test_time_up))
                            .setButton(buttonPositiveTitle, "",
                                    new CustomAlertDialogListener() {
                                        @Override
                                        public void onPositivePressed() {
                                            // The record is built and sent only from the positive
                                            // button. The negative handler does nothing, so
                                            // dismissing that way sends no record.
                                            createStudyRecord();
                                            int masteryPoints = DSAPreferences.getInstance(context).getCurrentPoints();
                                            dsaStudyRecord.setMasteryTestPoints(masteryPoints);
                                            newStudyPathManager.setCurrentMasteryTestPoint(masteryPoints);

                                            sendStudyRecord(dsaStudyRecord);
                                        }

                                        @Override
                                        public void onNegativePressed() {
                                        }
                                    });
                    timeUpDialog.show(fragmentManager, "custom_alert_dialog");
                }
            }
        }
    }
}
