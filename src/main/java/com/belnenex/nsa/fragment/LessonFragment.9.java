package com.belnenex.nsa.fragment;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import androidx.fragment.app.Fragment;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.StartLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.AnimationManager;
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.DataCollection;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.model.UserResponse;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.SpeechRecognizerManager;
import com.belnenex.nsa.util.TinyDB;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LessonFragment extends Fragment implements AnimationListener, ButtonListener, ViewListener, AudioListener,
        SpeechRecognizerListener, PauseDialogListener, StartLessonListener, StudyRecordResponseListener,
        ErrorDialogFragment.OnDialogFragmentClickListener {
    private AudioManager audioManager;
    private AnimationManager animationManager;
    private ViewGeneratorManager viewGenerateManager = null;
    private ButtonManager buttonManager;
    private NewStudyPathManager newStudyPathManager;

    private int currentFlowResponsePosition = 0;
    private int currentFlowPositionThatHasRepeat = 0;
    private int flowIndex;
    private Context context;
    /**
     * Current step key; resumeAnimation and the button handlers branch on it, and unknown values
     * are only logged.
     */
    private String nowPlaying = "";
    private Handler myHandler;
    private CountDownTimer countDownTimerText;
    /**
     * Remaining comprehension countdown saved on pause; 0 means nothing to resume.
     */
    private float counterLeft;
    private Runnable findTeacherResponse;
    private int pointsInteractivityText;
    private int pointsInteractivityRepeating;
    private String srResponse = "";
    private String currentText = "";
    private String currentTextResponse = "";
    private String currentMediaName = "";
    private String currentVideoViewId = "";
    private String audioDirectory = "";
    private String currentFlowType = "";
    private boolean isRecording = false;
    private boolean isButtonRecordReleased = false;
    private boolean isWaitingAnswer = false;
    private boolean isPaused = false;
    private boolean isSr = false;
    private boolean isCompare = false;
    private boolean isRedo = false;
    private boolean isButtonRecordPressed = false;
    private boolean isShowQuestionText = false;
    private boolean isQuestionRepeated = false;
    private SpeechRecognizerManager speechRecognizerManager;
    public ArrayList<Object> clickedViewTagList = new ArrayList<>();

    public int CURRENT_ANSWER_ATTEMPT = 0;
    public int CURRENT_TIMEOUT_ATTEMPT = 0; // counts the countdown timeouts in a row

    public int AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
    public int AMOUNT_OF_PRESS_REPLAY = 0;
    public int AMOUNT_OF_PRESS_REDO = 0;
    public int AMOUNT_OF_PRESS_TEXT = 0;
    public int AMOUNT_OF_PRESS_TEXT_RESPONSE = 0;

    private int AMOUNT_OF_PRESS_RECORD;
    private int AMOUNT_OF_SPEECH_DETECTED;

    private int CURRENT_STEP;
    public int TIMEOUT_MILLIS = 15000;

    List<LessonDataMaster.Comprehension> comprehensionList;
    LessonDataMaster.Option currentOption;
    int numbersOfQuestionToAnswer;
    int tempCorrectAnswer;
    private int currentMediaDuration = 0;

    String lessonModel, finishTime;

    UserResponse userResponse;
    DataCollection dataCollection;
    private TinyDB tinyDb;
    private int totalRepeat;
    private int totalFirstRepeat;

    /**
     * While null, TIMEOUT_MILLIS is set back to 15000 on every timeout.
     */
    private Integer timerTimeoutMillis = null;

    private void resumeCountdown() {

        // Only the comprehension step has a countdown to resume; any other state is left
        // untouched.
        if (nowPlaying.equals("comprehension")) {
            if (counterLeft > 0) {
                buttonManager.resumeCountdown(R.id.donut_progress_replay, TIMEOUT_MILLIS, counterLeft);
                // Reset after use so a second resume cannot apply the same remainder again.
                counterLeft = 0;
            } else {
                runFlowComprehension();
            }

        }

    }

    private void pauseAnimation() {
        // A pause while already paused does nothing, so a second call cannot overwrite counterLeft
        // or cancel the recorder twice.
        if (!isPaused) {
            isPaused = true;
            Log.d(getClass().getSimpleName(), "pauseAnimation: " + nowPlaying);
            if (viewGenerateManager != null) {
                showOverlayLayout(true);

                viewGenerateManager.pauseContentView();
            }

            buttonManager.disableClickAllButton();
            showOverlayLayoutButton(true);

            // Stop animation
            animationManager.pause();

            // Pause audio
            audioManager.pause();

            // Stop countdown timer text
            if (countDownTimerText != null)
                countDownTimerText.cancel();

            Log.d("step", "pauseAnimation - step: " + newStudyPathManager.getCurrentStep() + ", CURRENT_STEP: " + CURRENT_STEP);
            // Stop donut progress bar countdown (REPLAY)
            if (nowPlaying.equals("comprehension")) {
                try {
                    // The remaining countdown is kept in counterLeft so a resume can continue from
                    // the same point instead of starting over.
                    counterLeft = buttonManager.pauseCountdown(R.id.donut_progress_replay);
                } catch (NullPointerException e) {
                    Log.d(getClass().getSimpleName(), "pauseAnimation: attempt to pause, donutProgress not exist yet.");
                }
            }

        /* We need to cancel recorder if button record already pressed. Let the system return to
           the default look */
            if (isRecording) {
                cancelRecord();
            }
        }
    }

    private void resumeAnimation() {
        // A resume is ignored unless a pause happened first; nowPlaying decides which step is
        // replayed or continued.
        if (isPaused) {
            Log.d(getClass().getSimpleName(), "resumeAnimation: " + nowPlaying);

            isPaused = false;
            switch (nowPlaying) {
                case "audio_original":
                    List<String> audioFiles = new ArrayList<>();
                    // Full path of the original media, e.g. audioDirectory "lesson1" and
                    // currentMediaName "original.mp3" give "lesson1/original.mp3".
                    audioFiles.add(audioDirectory + "/" + currentMediaName); // Create full path (sample: folder_path/original.mp3)
                    Log.d(getClass().getSimpleName(), "playing audio original - currentMediaName: " + currentMediaName + " | currentVideoViewId: " + currentVideoViewId);

                    boolean mustBeMuted = false;
                    // A video lesson restarts its video view, when one is known, and its audio is
                    // played muted alongside it.
                    if (currentMediaName.contains(".mp4")) {
                        if (!currentVideoViewId.equals("")) {
                            viewGenerateManager.manageContentView(currentVideoViewId, "video", currentMediaName, currentMediaName, false, currentText, currentTextResponse);
                        }

                        // Mute the audio of a video lesson
                        mustBeMuted = true;
                    }

                    setImageButtonRes(R.id.layout_record_button, R.drawable.btn_compare_neo);
                    audioManager.setAudioFiles(audioFiles).setMute(mustBeMuted).play();
                    break;
                case "audio_effect":
                    myHandler.post(findTeacherResponse);
                    break;
                case "comprehension":
                    // In the game model the game countdown timer is started again alongside the
                    // question countdown.
                    if (lessonModel.equals("game")) {
                        startGameCountdownTimer();
                    }
                    Log.d("resumeAnimation", "counterLeft: " + counterLeft);
                    // Unlike resumeCountdown(), this resumes the donut only if more than 50
                    // remains; anything smaller restarts the comprehension flow with a fresh
                    // countdown.
                    if (counterLeft > 50) {
                        buttonManager.resumeCountdown(R.id.donut_progress_replay, TIMEOUT_MILLIS, counterLeft);
                        counterLeft = 0;

                    } else {
                        runFlowComprehension();
                    }
                    break;
                case "presentation":
                    runFlowPresentation(false, true);
                    break;
                case "response":
                    runFlowResponse(currentOption, true);
                    break;
                case "response_incorrect":
                    runFlowResponseIncorrect(currentOption, true);
                    break;
                case "no_interaction":
                    findNoInteractionIndex();
                    break;
                case "teacher_response":
                    // In a presentation flow with speech recognition the teacher response is
                    // searched again using the saved srResponse; in all other cases the queued
                    // runnable is posted.
                    if (isSr) {
                        if (currentFlowType.equals("presentation")) {
                            findTeacherResponseIndex(srResponse, null);
                        } else {
                            myHandler.post(findTeacherResponse);
                        }
                    } else {
                        myHandler.post(findTeacherResponse);
                    }
                    break;
                case "lesson_game_finished":
                    playAudioLessonGameFinished();
                    break;
                case "lesson_game_time_up":
                    playAudioLessonGameTimeUp();
                    break;
                case "lesson_end":
                    playAudioLessonEnd();
                    break;
                case "audio_compare":
                    playAudioCompare();
                    break;

                case "continue":
                    // The wait flag is cleared before the next index is looked up so the continue
                    // step is not treated as still awaiting an answer.
                    isWaitingAnswer = false;
                    findTeacherResponseIndex("continue");
                    break;
                default:
                    Log.e(getClass().getSimpleName(), "resumeAnimation: " + nowPlaying);
            }
        }
    }

    /**
     * Replay, record and text are always disabled together before a flow is replayed.
     */
    private void disableAllButton(){
        buttonManager.setEnableButton(
                false,
                R.id.layout_replay_button,
                R.id.layout_record_button, R.id.layout_text_button
        );
    }

    @Override
    public void onButtonClicked(int buttonId) {
        // isRestart is always false here, so every flow restarted from a button press runs as a
        // non-restart.
        final Boolean isRestart = false;
        switch (buttonId) {
            case R.id.imagebutton_replay:
                totalRepeat += 1;

                if (isRecording) {
                    cancelRecord();
                    isButtonRecordPressed = false;
                }

                Log.d(getClass().getSimpleName(), "buttonClick Replay: nowPlaying: " + nowPlaying);

                // Dropping every queued callback, including findTeacherResponse, keeps steps
                // scheduled before the replay from firing during the replayed flow.
                myHandler.removeCallbacksAndMessages(null);

                if (nowPlaying.equals("comprehension")) {

                    ++AMOUNT_OF_PRESS_REPLAY;
                    ++AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT;

                    // totalFirstRepeat grows once per step, only on the first replay press, while
                    // totalRepeat counts every press.
                    if (AMOUNT_OF_PRESS_REPLAY == 1)
                        totalFirstRepeat += 1;

                    // A comprehension replay discards answers given so far, so the question count,
                    // correct count and clicked tags start again.
                    numbersOfQuestionToAnswer = 0;
                    tempCorrectAnswer = 0;

                    clickedViewTagList.clear();

                    // Poin counting
                    int r = AppUtil.calculatePointSystem(context, "type_pointsytem_repeat_quiz", CURRENT_STEP, AMOUNT_OF_PRESS_REPLAY);
                    pointsInteractivityRepeating = pointsInteractivityRepeating + r;
                    setPointInDrawer();
                    startAnimationPoint(r);

                    buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                    isQuestionRepeated = true;
                    runFlowComprehension();

                } else if (nowPlaying.equals("presentation") || (nowPlaying.equals("audio_original") && !isRedo)) {
                    ++AMOUNT_OF_PRESS_REPLAY;
                    ++AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT;

                    if (AMOUNT_OF_PRESS_REPLAY == 1)
                        totalFirstRepeat += 1;

                    // Poin counting
                    int r = AppUtil.calculatePointSystem(context, "type_pointsytem_repeat_presentation", CURRENT_STEP, AMOUNT_OF_PRESS_REPLAY);
                    pointsInteractivityRepeating = pointsInteractivityRepeating + r;
                    setPointInDrawer();
                    startAnimationPoint(r);

                    showOverlayLayout(false);
                    disableAllButton();
                    countdownShowText(false, currentMediaDuration);
                    runFlowPresentation(isRestart, false);

                } else if (nowPlaying.equals("audio_original") && isRedo) {
                    // Redo restarts the speaking attempt, so the record, answer-attempt and speech
                    // counters go back to 0; AMOUNT_OF_PRESS_REPLAY is left as it is.
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;

                    AMOUNT_OF_PRESS_RECORD = 0;
                    CURRENT_ANSWER_ATTEMPT = 0;
                    AMOUNT_OF_SPEECH_DETECTED = 0;

                    ++AMOUNT_OF_PRESS_REDO;
                    // Poin counting
                    int r = AppUtil.calculatePointSystem(context, "type_pointsytem_redo", CURRENT_STEP, AMOUNT_OF_PRESS_REDO);
                    pointsInteractivityRepeating = pointsInteractivityRepeating + r;
                    setPointInDrawer();
                    startAnimationPoint(r);

                    showOverlayLayout(false);
                    resetButtonRecord();
                    disableAllButton();
                    countdownShowText(false, currentMediaDuration);
                    runFlowPresentation(isRestart, false);
                } else if (nowPlaying.equals("response")) {

                    ++AMOUNT_OF_PRESS_REPLAY;
                    ++AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT;

                    disableAllButton();

                    if (AMOUNT_OF_PRESS_REPLAY == 1)
                        totalFirstRepeat += 1;

                    // Poin counting
                    int r = AppUtil.calculatePointSystem(context, "type_action_pointsytem_repeat_response", CURRENT_STEP, AMOUNT_OF_PRESS_REPLAY);
                    pointsInteractivityRepeating = pointsInteractivityRepeating + r;
                    setPointInDrawer();
                    startAnimationPoint(r);

                    // The response flow restarts from the saved repeat position, not from wherever
                    // it had reached.
                    currentFlowResponsePosition = currentFlowPositionThatHasRepeat;
                    runFlowResponse(currentOption, false);

                } else if (nowPlaying.equals("response_incorrect")) {

                    ++AMOUNT_OF_PRESS_REPLAY;
                    ++AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT;

                    disableAllButton();

                    if (AMOUNT_OF_PRESS_REPLAY == 1)
                        totalFirstRepeat += 1;

                    // Poin counting
                    int r = AppUtil.calculatePointSystem(context, "type_action_pointsytem_repeat_response", CURRENT_STEP, AMOUNT_OF_PRESS_REPLAY);
                    pointsInteractivityRepeating = pointsInteractivityRepeating + r;
                    setPointInDrawer();
                    startAnimationPoint(r);

                    // Same restart rule as the response replay above.
                    currentFlowResponsePosition = currentFlowPositionThatHasRepeat;
                    runFlowResponseIncorrect(currentOption, false);
                }
                break;
            case R.id.imagebutton_text:

                if (isRecording) {
                    cancelRecord();
                    isButtonRecordPressed = false;
                }
                Log.d(getClass().getSimpleName(), "buttonClick Text: nowPlaying: " + nowPlaying);

                myHandler.removeCallbacksAndMessages(null);
                // Both response states share one text-press counter and point type; every other
                // state uses AMOUNT_OF_PRESS_TEXT.
                if (nowPlaying.equals("response") || nowPlaying.equals("response_incorrect")) {
                    ++AMOUNT_OF_PRESS_TEXT_RESPONSE;
                    // Poin counting
                    int r = AppUtil.calculatePointSystem(context, "type_action_pointsytem_text_response", CURRENT_STEP, AMOUNT_OF_PRESS_TEXT_RESPONSE);
                    pointsInteractivityText = pointsInteractivityText + r;
                    setPointInDrawer();
                    startAnimationPoint(r);

                } else {
                    ++AMOUNT_OF_PRESS_TEXT;
                    // Poin counting
                    int r = AppUtil.calculatePointSystem(context, "type_action_pointsytem_text", CURRENT_STEP, AMOUNT_OF_PRESS_TEXT);
                    pointsInteractivityText = pointsInteractivityText + r;
                    setPointInDrawer();
                    startAnimationPoint(r);
                }

                if (nowPlaying.equals("comprehension")) {
                    buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);

                    // Showing the text clears the replay count that the text requirement is based
                    // on.
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    runFlowComprehension();
                    // The text countdown starts only after the flow has been restarted.
                    countdownShowText(true, currentMediaDuration);
                    isShowQuestionText = true;

                } else if (nowPlaying.equals("presentation")) {

                    myHandler.removeCallbacksAndMessages(null);
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    runFlowPresentation(isRestart, false);
                    countdownShowText(true, currentMediaDuration);
                    isShowQuestionText = true;

                } else if (nowPlaying.equals("response")) {

                    myHandler.removeCallbacksAndMessages(null);
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    runFlowResponse(currentOption, false);
                    countdownShowText(true, currentMediaDuration);
                    isShowQuestionText = true;
                } else if (nowPlaying.equals("response_incorrect")) {

                    myHandler.removeCallbacksAndMessages(null);
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    runFlowResponseIncorrect(currentOption, false);
                    countdownShowText(true, currentMediaDuration);
                    isShowQuestionText = true;
                } else if (nowPlaying.equals("audio_original")) {

                    myHandler.removeCallbacksAndMessages(null);

                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    runFlowPresentation(isRestart, false);

                    countdownShowText(true, currentMediaDuration);
                    isShowQuestionText = true;
                }
                break;
            case R.id.imagebutton_record:
                // Show the "hold to speak" pop-up once, then keep it hidden
                tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak",false);
                buttonManager.showPopUpOnButtonOnRecord(true);
                tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak",true);
                break;
        }
    }

    @Override
    public void onButtonLongClicked(int buttonId) {
        // A long press while already recording is ignored, so one hold cannot start two
        // recognitions.
        if (buttonId == R.id.imagebutton_record && !isRecording) {
            isButtonRecordReleased = false;
            buttonManager.showPopUpOnButtonOnRecord(false);

            if (nowPlaying.equals("presentation")) {
                // Queued callbacks are dropped so the presentation does not move on while the
                // learner is holding record.
                myHandler.removeCallbacksAndMessages(null);

                // In compare mode the press is not marked, so isButtonRecordPressed stays false.
                if (!isCompare) {
                    isButtonRecordPressed = true;
                }
                updateVocab();
            } else if (nowPlaying.equals("comprehension")) {
                // The comprehension countdown is stopped for as long as the button is held.
                pauseCountdown();
                updateVocab();
            }
        }

    }

    @Override
    public void onButtonLongClickedRelease(int buttonId) {
        if (buttonId == R.id.imagebutton_record) {
            Log.d("onButtonLongRelease", "onButtonLongClickedRelease | isRecording: " + isRecording);
            // The release is remembered even when recognition has not started yet; the recognizer
            // is stopped only if it is running.
            isButtonRecordReleased = true;
            if (isRecording) {
                speechRecognizerManager.getRecognizer().stopRapidSphinx();
            }
        }
    }

    @Override
    public void onTimerFinish() {
        // On the third timeout in a row, move on (game) or pause the lesson
        if (CURRENT_TIMEOUT_ATTEMPT == 2) {
            // TIMEOUT_MILLIS goes back to 15000 only while timerTimeoutMillis is null; once that
            // field is set, the current TIMEOUT_MILLIS is kept.
            if (timerTimeoutMillis == null) {
                TIMEOUT_MILLIS = 15000;
            }

            CURRENT_TIMEOUT_ATTEMPT = 0;
            // Clearing counterLeft stops a later resume from restoring the countdown that just
            // expired.
            counterLeft = 0;
            buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
            if (lessonModel.equals("game")) {
                finishTime = AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime());
                initComprehensionInfo(comprehensionList.get(flowIndex));
                // The duration recorded for a timed-out game question is the full timeout in whole
                // seconds, e.g. 15000 ms gives 15.
                userResponse.setDuration(TimeUnit.MILLISECONDS.toSeconds(TIMEOUT_MILLIS));
                dataCollection(2);
                goNextAfterResponse();
            } else {
                pauseLesson();

            }
        } else {
            CURRENT_TIMEOUT_ATTEMPT++;
            if (CURRENT_TIMEOUT_ATTEMPT == 1) {
                if (timerTimeoutMillis == null) {
                    TIMEOUT_MILLIS = 15000;
                }
            } else if (CURRENT_TIMEOUT_ATTEMPT == 2) {
                if (timerTimeoutMillis == null) {
                    TIMEOUT_MILLIS = 15000;
                }
            }
            findNoInteractionIndex();
        }
    }


}
