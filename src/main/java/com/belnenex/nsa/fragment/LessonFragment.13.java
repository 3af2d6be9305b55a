package com.belnenex.nsa.fragment;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.StartLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.DataCollection;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/**
 * Lesson screen that plays each flow's audio and moves the lesson on through presentation,
 * comprehension and response steps. It also tracks the interaction points and lesson timing, and
 * builds the study record when the lesson ends.
 */
public class LessonFragment extends Fragment implements
        AnimationListener,
        ButtonListener,
        ViewListener,
        AudioListener,
        SpeechRecognizerListener,
        PauseDialogListener,
        StartLessonListener,
        StudyRecordResponseListener,
        ErrorDialogFragment.OnDialogFragmentClickListener {


    private Context context;
    private Handler myHandler;
    private LinearLayout layoutButton;

    // progress
    public Timer durationTimer;
    public Runnable durationRunnable;
    public int duration = -1;
    public Handler durationHandler = new Handler();

    // duration lesson master
    private Date startingAt, finishAt;
    SimpleDateFormat timeInformationSdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    /**
     * Pause and resume timestamps are kept as paired lists, formatted with timeInformationSdf. At
     * lesson end they are passed with the start and finish times to compute the lesson duration.
     */
    final ArrayList<String> tempPausedList = new ArrayList<>();
    final ArrayList<String> tempResumedList = new ArrayList<>();

    // file media
    List<LessonDataMaster.Comprehension> comprehensionList;

    // button state
    public int AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
    public int AMOUNT_OF_PRESS_REPLAY = 0;
    public int AMOUNT_OF_PRESS_REDO = 0;
    private int AMOUNT_OF_PRESS_RECORD;

    // user interaction
    private int pointsInteractivityComparing = 0;
    private int AMOUNT_OF_PRESS_COMPARE;

    // Lesson Setting
    private int CURRENT_STEP;
    private int MAX_SR_ATTEMPT_ANSWER;
    private int MAX_SR_ATTEMPT_ANSWER_COMPREHENSION;
    private int MAX_ATTEMPT_ANSWER;
    LessonDataMaster.Option currentOption;
    String lessonModel;

    // list
    List<Integer> flowResponseIndexes = new ArrayList<>();
    List<Integer> chosenPlaylistFlowIndexes;
    List<Integer> chosenFlowQuestionIndexes;
    /**
     * Gets every presentation index as it finishes, duplicates included. The two lists below get
     * each index only once, and only for random playlists.
     */
    private final ArrayList<Integer> indexPlaying = new ArrayList<>();
    private ArrayList<Integer> presentationPlayedList = new ArrayList<>();
    private final ArrayList<Integer> presentationLastPlayed = new ArrayList<>();

    // master report
    private final ArrayList<String> masterReport = new ArrayList<>();

    DataCollection dataCollection;
    String startTime;
    private boolean isCompare = false;
    private boolean isRedo = false;
    private boolean isSr = false;
    private boolean isThisRecord = false;
    private boolean isThisRepeat = false;
    private boolean isAutoNextMedia = false;
    private boolean isTimerShow = false;
    private boolean isPaused = false;
    private boolean isAutoRecord = false;
    private boolean isDelay = false;
    private boolean isWaitingAnswer = false;
    private boolean isButtonRecordPressed = false;
    private boolean isQuestionRepeated = false;
    private boolean isThisText = false;
    private boolean isDelayShowText = false;
    private boolean isSrIncorrect = false;
    private boolean isLikedLesson = false;
    private boolean isNeoJR = false;
    private boolean isUserTypeMenu = false;
    private FragmentListener mListener;
    private AppUtil appUtil;
    private int currentFlowPosition = 0;
    private int currentPlaylistPosition = 0;
    private int currentFlowQuestionPosition = 0;
    private int currentFlowResponsePosition = 0;
    private int flowIndex;
    private int randomItems = 0;
    public int CURRENT_ANSWER_ATTEMPT = 0;
    public int TIMEOUT_MILLIS = 15000;
    private String nowPlaying = "";
    private String type = "";
    private String currentViewGroupId = "";
    private String currentFlowType = "";
    private String currentComprehensionType = "";
    private int currentDelayTime = 0;
    private int currentMediaDuration = 0;

    private ButtonManager buttonManager;
    private ViewGeneratorManager viewGenerateManager = null;

    // Decides the next step once the current audio has finished playing
    @Override
    public void onAllAudioComplete(LessonDataMaster.Option option) {
        // Audio completion is ignored while paused, so nothing advances and no button changes
        // until the lesson resumes.
        if (!isPaused) {
            Log.d(this.getClass().getSimpleName(), "nowPlaying: " + nowPlaying + " | isWaiting: " + isWaitingAnswer + " | CURRENT_ANSWER_ATTEMPT: " + CURRENT_ANSWER_ATTEMPT);
            // The waiting-for-answer branch is checked before nowPlaying. The same nowPlaying
            // value is handled differently depending on whether an answer is expected; for
            // example, "comprehension" goes here rather than to the later branch.
            if (isWaitingAnswer) {
                showOverlayLayout(false);

                if (isThisRepeat) {
                    Log.d("ButtonManager", "onAllAudioComplete: repeat enabled");
                    buttonManager.setEnableButton(true, R.id.layout_replay_button);
                }

                if (isThisText) {
                    // The text button unlocks only after replay has been pressed at least twice
                    // for this item.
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
                    if (currentFlowType.equals("presentation")) {
                        isWaitingAnswer = false;
                        runFlowPresentation(false, false);
                    } else {
                        Log.d("onAllAudioComplete", "CURRENT_ANSWER_ATTEMPT(" + CURRENT_ANSWER_ATTEMPT + ") >= MAX_ATTEMPT_ANSWER(" + MAX_ATTEMPT_ANSWER + ")");
                        // Speech-recognition questions use their own attempt limit instead of
                        // MAX_ATTEMPT_ANSWER.
                        int MAX_ATTEMPT = MAX_ATTEMPT_ANSWER;

                        if (isSr) {
                            MAX_ATTEMPT = MAX_SR_ATTEMPT_ANSWER_COMPREHENSION;
                        }

                        // Once the attempt limit is reached the question is no longer repeated.
                        // Game lessons skip the correct-response flow and move straight on.
                        if (CURRENT_ANSWER_ATTEMPT >= MAX_ATTEMPT) {
                            isQuestionRepeated = false;
                            isWaitingAnswer = false;
                            AMOUNT_OF_PRESS_REPLAY = 0;
                            if (lessonModel.equalsIgnoreCase("game")) {
                                goNextAfterResponse();
                            } else {
                                runFlowResponseCorrect();
                            }
                        } else {
                            isQuestionRepeated = true;
                            runFlowResponseIncorrect(option, false);
                        }
                    }


                } else if (nowPlaying.equals("response_incorrect")) {
                    Log.d("T_TAudio", "FinishPlayingResponseIncorrect");
                    showOverlayLayout(true);
                    // Random playlists always read the first chosen index, because the chosen list
                    // is regenerated for each item. Other playlists index by the current flow
                    // position.
                    int questionIndex;
                    if (type.equals("random")) {
                        questionIndex = chosenPlaylistFlowIndexes.get(0);
                    } else {
                        questionIndex = chosenPlaylistFlowIndexes.get(currentFlowPosition);
                    }
                    // For srAnswer questions the record button stays disabled while the next
                    // incorrect response or the repeated question runs.
                    if (comprehensionList.get(questionIndex).type.equals("srAnswer")) {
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

                    // Both branches below do the same work, one after currentDelayTime and one at
                    // once; keep them in step.
                    if (isDelay) {
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Plays each incorrect-response item in turn. After the last one
                                // the question is asked again from its first part.
                                if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                                    currentFlowResponsePosition++;
                                    resetAmountPress();
                                    runFlowResponseIncorrect(currentOption, false);
                                } else {
                                    currentFlowResponsePosition = 0;
                                    // Typed-answer views are kept so the learner's input survives
                                    // the repeat. Every other type rebuilds its view.
                                    if (!currentComprehensionType.equals("inputAnswer") &&
                                            !currentComprehensionType.equals("fillOnTheBlank"))
                                    {
                                        viewGenerateManager.resetView();
                                        currentViewGroupId = "";
                                    }

                                    resetAmountPress();
                                    currentFlowQuestionPosition = 0;

                                    runFlowComprehension();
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
                            if (!currentComprehensionType.equals("inputAnswer") &&
                                    !currentComprehensionType.equals("fillOnTheBlank"))
                            {
                                viewGenerateManager.resetView();
                                currentViewGroupId = "";
                            }

                            resetAmountPress();
                            currentFlowQuestionPosition = 0;

                            runFlowComprehension();
                        }
                    }
                } else if (nowPlaying.equals("comprehension")) {
                    Log.d("T_TAudio", "FinishPlayingComprehension");
                    // Local copies shadow the fields so the countdown check uses the values at
                    // this moment.
                    boolean isAutoRecord = this.isAutoRecord;
                    boolean isButtonRecordPressed = this.isButtonRecordPressed;
                    // With the timer shown the countdown uses TIMEOUT_MILLIS. Without it, a fixed
                    // 15000 ms countdown runs only for auto-record or after the record button was
                    // pressed.
                    if (isTimerShow) {
                        buttonManager.enableCountdown(true, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                    } else {
                        if (isAutoRecord || isButtonRecordPressed) {
                            buttonManager.enableCountdown(true, R.id.donut_progress_replay, 15000);
                        }
                    }
                    // Marks when the learner's answer window opens.
                    startTime = AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime());
                } else if (nowPlaying.equals("no_interaction")) {
                    Log.d("T_TAudio", "FinishPlayingNoInteraction");
                    // On no interaction fillOnTheBlank is rebuilt, unlike on an incorrect answer.
                    // The whole question is then replayed from its first part.
                    if (currentComprehensionType.equals("fillOnTheBlank")) {
                        viewGenerateManager.resetView();
                        currentViewGroupId = "";
                    }
                    currentFlowQuestionPosition = 0;
                    isQuestionRepeated = true;
                    buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);

                    runFlowComprehension();
                }
            } else if (nowPlaying.equals("presentation")) {
                Log.d("T_TAudio", "FinishPlayingPresentation");
                resetButtonRecord();
                if (type.equals("random")) {
                    if (!presentationPlayedList.contains(flowIndex)) {
                        presentationPlayedList.add(flowIndex);
                    }

                    if (!presentationLastPlayed.contains(flowIndex)) {
                        presentationLastPlayed.add(flowIndex);
                    }
                }
                indexPlaying.add(flowIndex);
                showOverlayLayout(false);
                if (isThisRepeat) {
                    // In step 4 of a reading lesson with speech recognition, replay stays disabled
                    // until the learner has recorded or redone at least once.
                    if (lessonModel.equalsIgnoreCase("reading") && isSr && CURRENT_STEP == 4 &&
                            (AMOUNT_OF_PRESS_RECORD == 0 && AMOUNT_OF_PRESS_REDO == 0)) {
                        buttonManager.setEnableButton(false, R.id.layout_replay_button);
                    } else {
                        buttonManager.setEnableButton(true, R.id.layout_replay_button);
                    }
                }

                if (isThisText) {
                    if (AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                        buttonManager.setEnableButton(true, R.id.layout_text_button);
                    }
                }

                if (isThisRecord) {
                    buttonManager.setEnableButton(true, R.id.layout_record_button);
                }

                if (isAutoRecord && isThisRecord) {

                }
                if (isAutoNextMedia) {
                    // Wait for the speech recognizer to load before checking for silence: 5 s
                    // normally, 10 s in step 4 of a reading lesson.
                    long timeToWaitLoadingSpeechRecognizer = 5000;
                    if (CURRENT_STEP == 4 && lessonModel.equalsIgnoreCase("reading")) {
                        timeToWaitLoadingSpeechRecognizer = 10000;
                    }
                    if (isAutoRecord && isThisRecord) {
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkSpeechNoInteraction();
                            }
                        }, timeToWaitLoadingSpeechRecognizer);
                    } else {
                        int delayTime = 0;
                        if (isDelay) {
                            delayTime = currentDelayTime;
                        }
                        // Step 5: while 1 to MAX_SR_ATTEMPT_ANSWER - 1 attempts have been made,
                        // listen again after 5 s. At 3 or more attempts, play the "continue"
                        // teacher response. With no attempts yet, go to the next presentation.
                        if (CURRENT_STEP == 5) {
                            if (CURRENT_ANSWER_ATTEMPT > 0 && CURRENT_ANSWER_ATTEMPT < MAX_SR_ATTEMPT_ANSWER) {
                                myHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkSpeechNoInteraction();
                                    }
                                }, 5000);
                            } else if (CURRENT_ANSWER_ATTEMPT > 2) {
                                isWaitingAnswer = false;
                                findTeacherResponseIndex("continue");
                                isButtonRecordPressed = false;
                            } else {
                                prepareNextPresentation(delayTime);
                            }
                        } else {
                            prepareNextPresentation(delayTime);
                        }
                    }
                } else {
                    // Without auto-advance the screen-on timeout takes over and the learner moves
                    // on manually.
                    startScreenOnTimeOut();
                }
            } else if (nowPlaying.equals("comprehension")) {
                Log.d("T_TAudio", "FinishPlayingComprehension");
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
                    int delayTime = 0;
                    if (isDelay) {
                        delayTime = this.currentDelayTime;
                    }
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Questions within the flow come first; the flow position moves only
                            // after the last question.
                            if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                                currentFlowQuestionPosition++;
                                resetAmountPress();
                                runFlowComprehension();

                            } else {
                                currentFlowQuestionPosition = 0;
                                int listSize;
                                // For random playlists the item count is randomItems, not the list
                                // size. New indexes are generated before the position is
                                // incremented, and only while items remain.
                                if (type.equals("random")) {
                                    listSize = randomItems - 1;

                                    if (currentFlowPosition < listSize) {
                                        generateCurrentIndex();
                                        generateIndexWithPriority();
                                    }
                                } else {
                                    listSize = chosenPlaylistFlowIndexes.size() - 1;
                                }

                                if (currentFlowPosition < listSize) {
                                    currentFlowPosition++;
                                    resetAmountPressAndAttempt();
                                    runFlowComprehension();
                                } else {
                                    // The report is collected once per finished playlist entry,
                                    // before moving to the next one.
                                    collectReportData();
                                    currentFlowPosition = 0;
                                    currentPlaylistPosition++;
                                    runPlaylist();
                                }
                            }
                        }
                    }, delayTime);
                }
            } else if (nowPlaying.equals("teacher_response")) {
                Log.d("T_TAudio", "FinishAudioTeacherResponse");
                Log.d(this.getClass().getSimpleName(), "isCompare: " + isCompare + " | isAutoNextMedia: " + isAutoNextMedia + " | currentFlowType: " + currentFlowType);
                // In a presentation a teacher response leads to compare playback, to auto-advance,
                // or back to the "presentation" state. In that last case the next completion is
                // handled as a presentation again.
                if (currentFlowType.equals("presentation")) {
                    if (isCompare) {
                        playAudioCompare();
                    } else if (isAutoNextMedia) {
                        showOverlayLayout(false);
                        countdownShowText(false, currentMediaDuration);
                        runNextIndex(true, false);
                    } else {
                        showOverlayLayout(false);
                        nowPlaying = "presentation";
                    }
                } else {
                    // Replay presses are counted per item, so the count restarts before the
                    // response flow runs.
                    AMOUNT_OF_PRESS_REPLAY = 0;
                    runFlowResponse(option, false);
                }
            } else if (nowPlaying.equals("continue")) {
                Log.d("T_TAudio", "FinishAudioContinuePlaying");
                Log.d(this.getClass().getSimpleName(), "isCompare: " + isCompare + " | isAutoNextMedia: " + isAutoNextMedia + " | CURRENT_ANSWER_ATTEMPT: " + CURRENT_ANSWER_ATTEMPT);
                isQuestionRepeated = false;
                // If an incorrect speech result or an additional action takes over the flow, this
                // handler does nothing more.
                boolean isSRActionIncorrect = checkSRActionIncorrect();
                if (isSRActionIncorrect || checkAdditionalActions()) {
                    return;
                } else {
                    showOverlayLayout(false);
                    if (isAutoNextMedia) {
                        countdownShowText(false, currentMediaDuration);
                        prepareNextPresentation(0);
                    } else if (currentFlowType.equals("presentation")) {
                        nowPlaying = "presentation";
                    } else {
                        nowPlaying = "comprehension";
                    }
                }
            } else if (nowPlaying.equals("response")) {
                Log.d("T_TAudio", "FinishAudioResponse");
                // A finished response clears the delayed-text and incorrect-speech flags so they
                // do not carry into the next item.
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
                    int delayTime = 0;
                    if (isDelay) {
                        delayTime = this.currentDelayTime;
                    }
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Additional actions take priority; when one runs, the response
                            // sequence does not advance.
                            boolean isAdditionalActions = checkAdditionalActions();
                            if (isAdditionalActions) {
                                return;
                            } else {
                                if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                                    currentFlowResponsePosition++;
                                    resetAmountPressAndAttempt();
                                    runFlowResponse(currentOption, false);
                                } else {
                                    currentFlowResponsePosition = 0;
                                    // Leaving the response list clears the current view group so
                                    // the next question builds its own.
                                    currentViewGroupId = "";
                                    AMOUNT_OF_PRESS_REPLAY = 0;

                                    if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                                        currentFlowQuestionPosition++;
                                        resetAmountPressAndAttempt();
                                        // Unlike the incorrect path, every comprehension type gets
                                        // a fresh view when moving to the next question.
                                        viewGenerateManager.resetView();

                                        runFlowComprehension();
                                    } else {
                                        currentFlowQuestionPosition = 0;
                                        int listSize;
                                        if (type.equals("random")) {
                                            listSize = randomItems - 1;
                                            if (currentFlowPosition < listSize) {
                                                generateCurrentIndex();
                                                generateIndexWithPriority();
                                            }
                                        } else {
                                            listSize = chosenPlaylistFlowIndexes.size() - 1;
                                        }

                                        if (currentFlowPosition < listSize) {
                                            currentFlowPosition++;
                                            resetAmountPressAndAttempt();
                                            viewGenerateManager.resetView();

                                            runFlowComprehension();
                                        } else {
                                            collectReportData();
                                            currentFlowPosition = 0;
                                            currentPlaylistPosition++;
                                            runPlaylist();
                                        }
                                    }
                                }
                            }
                        }
                    }, delayTime);
                }
            } else if (nowPlaying.equals("audio_original")) {
                Log.d("T_TAudio", "FinishAudioOriginal");
                // After the original audio the record button turns into a compare button. In step
                // 4 with redo on, the replay button turns into redo.
                setImageButtonRes(R.id.layout_record_button, R.drawable.selector_btn_compare_neo);
                if (CURRENT_STEP == 4) {
                    if (isRedo) {
                        setImageButtonRes(R.id.layout_replay_button, R.drawable.selector_btn_redo_neo);
                    }
                } else if (CURRENT_STEP == 3) {
                    if (AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                        buttonManager.setEnableButton(true, R.id.layout_text_button);
                    }
                }
                buttonManager.setEnableButton(true, R.id.layout_replay_button, R.id.layout_record_button);
                ConstraintLayout layoutRecord = layoutButton.findViewById(R.id.layout_record_button);
                ImageButton btnRecord = layoutRecord.findViewById(R.id.imagebutton_record);
                // Replaces the record button's click handler, so from now on it starts compare
                // playback instead of recording.
                btnRecord.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancels everything pending on myHandler, including the delayed
                        // auto-advance posted below. Compare playback then is not cut off by the
                        // next item.
                        myHandler.removeCallbacksAndMessages(null);
                        AMOUNT_OF_PRESS_COMPARE++;
                        // Points depend on the step and on how many times compare has been pressed
                        // so far.
                        int point = AppUtil.calculatePointSystem(context, "type_pointsytem_compare_presentation_attempt", CURRENT_STEP, AMOUNT_OF_PRESS_COMPARE);
                        pointsInteractivityComparing += point;
                        setPointInDrawer();
                        startAnimationPoint(point);
                        playAudioCompare();
                    }
                });

                if (!isAutoNextMedia) {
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
                } else {
                    if (isDelay) {
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                countdownShowText(false, currentMediaDuration);
                                showOverlayLayout(false);
                                resetButtonRecord();
                                // An additional action stops auto-advance here too, after the
                                // record button has been reset.
                                boolean isAdditionalActions = checkAdditionalActions();
                                if (isAdditionalActions) {
                                    return;
                                } else {
                                    runNextIndex(true, false);
                                }
                            }
                        }, currentDelayTime);
                    } else {
                        countdownShowText(false, currentMediaDuration);
                        showOverlayLayout(false);
                        resetButtonRecord();
                        boolean isAdditionalActions = checkAdditionalActions();
                        if (!isAdditionalActions) {
                            runNextIndex(true, false);
                        }
                    }
                }
            } else if (nowPlaying.equals("lesson_end") || nowPlaying.equals("lesson_game_finished") || nowPlaying.equals("lesson_game_time_up")) {
                // Timers are stopped first so the duration is not changed after finishAt is taken.
                durationTimer.cancel();
                durationHandler.removeCallbacks(durationRunnable);
                finishAt = GregorianCalendar.getInstance().getTime();
                Log.d("timestamp", "finish at: " + finishAt);
                Log.d("TIMERXXXTOTAL", "" + duration);
                // The pause and resume lists are passed in with the start and finish times. The
                // same value is stored as both duration and durationInterval.
                long durationInterval = appUtil.calculateDurationInterval(timeInformationSdf, tempPausedList, tempResumedList, startingAt, finishAt);
                dataCollection.getTimeInformation().setDuration(durationInterval);
                dataCollection.getTimeInformation().setDurationInterval(durationInterval);
                dataCollection.getTimeInformation().setStart(AppUtil.formatDateToFormattedString(startingAt));
                dataCollection.getTimeInformation().setFinish(AppUtil.formatDateToFormattedString(finishAt));
                // The data collection is saved with its time information before bonus points and
                // the study record are built.
                DSAPreferences.saveDataCollection(context, dataCollection);
                Log.d("DCTI", "onAllAudioComplete - timeInformation: " + new Gson().toJson(dataCollection.getTimeInformation()));

                // Lesson finished, add the bonus points
                calculateBonusPoint();
                createStudyRecord();

                Log.d("NSA4553", "LessonF \u2013 isLikedLesson " + isLikedLesson);
                // A liked lesson sends the study record unless it goes to the teacher. This branch
                // never calls onFragmentFinish.
                if (isLikedLesson) {
                    if (!isGoToTeacher()) {
                        sendStudyRecord();
                    }
                } else {
                    // Game lessons do not save played presentation indexes, report data or saveQW
                    // state.
                    if (!lessonModel.equals("game")) {
                        DSAPreferences.setLowIndexPlayed(context, getKeyIndexes("presentationPlayed"), presentationPlayedList);
                        DSAPreferences.setReportData(context, "reportData", masterReport);
                        saveQW();
                    }

                    // The user-type menu check wins over NeoJR. Each case passes its own finish
                    // code to the listener.
                    if (isUserTypeMenu) {
                        mListener.onFragmentFinish(this, 19, true);
                    } else if (isNeoJR) {
                        mListener.onFragmentFinish(this, 15, true);
                    } else {
                        mListener.onFragmentFinish(this, 4, true);
                    }
                }
            }
        }
    }

}
