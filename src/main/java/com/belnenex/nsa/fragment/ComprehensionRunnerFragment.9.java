package com.belnenex.nsa.fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.SignInActivity;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.DeleteFolderListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.SpeechRecognizerManager;
import com.belnenex.nsa.util.TinyDB;
import java.util.ArrayList;
import java.util.Timer;

/**
 * Runs one comprehension lesson step. It scores replay, redo and text presses, handles
 * hold-to-speak recording and inactivity timeouts, and pauses or exits the lesson.
 */
public class ComprehensionRunnerFragment extends Fragment implements AnimationListener, ButtonListener,
        ViewListener, AudioListener, SpeechRecognizerListener,
        PauseDialogListener, ErrorDialogFragment.OnDialogFragmentClickListener {

    private int currentFlowResponsePosition = 0;
    private int currentFlowPositionThatHasRepeat = 0;

    private int currentMediaDuration = 0;

    private Integer timerTimeoutMillis = null;
    private String nowPlaying = "";
    private MainActivity mainActivity;
    private boolean isRecording = false;
    private boolean isButtonRecordReleased = false;
    private boolean isRedo = false;
    private boolean isButtonRecordPressed = false;
    private boolean isDelayShowText = false;
    private boolean isSrIncorrect = false;

    public ArrayList<Object> clickedViewTagList = new ArrayList<>();

    public int CURRENT_ANSWER_ATTEMPT = 0;
    public int CURRENT_TIMEOUT_ATTEMPT = 0;
    public int AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
    public int AMOUNT_OF_PRESS_REPLAY = 0;
    public int AMOUNT_OF_PRESS_REDO = 0;
    public int AMOUNT_OF_PRESS_TEXT = 0;
    public int AMOUNT_OF_PRESS_TEXT_RESPONSE = 0;
    /**
     * Default inactivity timeout in milliseconds. It is also the value restored after timeouts
     * when timerTimeoutMillis is null.
     */
    public int TIMEOUT_MILLIS = 15000;//millisecond
    private float counterLeft;
    private FragmentListener mListener;
    private Context context;
    private ButtonManager buttonManager;
    public Timer durationTimer;
    public Runnable durationRunnable;
    public int duration = -1;
    public Handler durationHandler = new Handler();

    private int AMOUNT_OF_PRESS_RECORD = 0;
    private int AMOUNT_OF_SPEECH_DETECTED = 0;
    private int CURRENT_STEP = 0;
    LessonDataMaster.Option currentOption;
    String lessonModel = "";

    private int pointsInteractivityRepeating = 0;
    private int pointsInteractivityText = 0;
    private int totalRepeat = 0;
    private int totalFirstRepeat = 0;
    int numbersOfQuestionToAnswer = 0;
    int tempCorrectAnswer = 0;

    private ProgressDialog progressDialog;
    private TinyDB tinyDb;
    private Handler myHandler;
    private NewStudyPathManager newStudyPathManager;
    private SpeechRecognizerManager speechRecognizerManager;


    @Override
    public void onAudioFailed(String outPutFileName) {
        Toast.makeText(context, outPutFileName, Toast.LENGTH_LONG).show();
        // Overwrites the stored hash for this lesson and deletes both its zip and its unzipped
        // folder, so the lesson files are not reused after an audio failure.
        tinyDb.putString(newStudyPathManager.getCurrentLessonJson()+"-sha1","");

        String fileName = newStudyPathManager.getCurrentLessonJson()+".zip";
        String zipPath = FileManager.getDownloadZippedFolder(context)+"/"+fileName;
        FileManager fileManager = new FileManager(context);
        String pathUnzippedFile = fileManager.getDownloadUnzipFolder();
        FileManager.deleteFile(zipPath);

        fileManager.deleteFolder(new DeleteFolderListener() {
            @Override
            public void onDeleteFolderStart() {
                progressDialog.setMessage(getString(R.string.message_load_please_wait));
                progressDialog.show();
            }

            @Override
            public void onDeleteFolderFinish() {
                onFolderDeleted();
            }

            @Override
            public void onDeleteFolderFailed() {
                onFolderDeleted();
            }
        }, fileManager.getDownloadZippedFolder() + "/"+ fileName, pathUnzippedFile);
    }

    /**
     * Shared end point for both delete outcomes. It stops the duration timer and its handler
     * callback before reporting the finish.
     */
    private void onFolderDeleted(){
        progressDialog.dismiss();
        durationTimer.cancel();
        durationHandler.removeCallbacks(durationRunnable);
        Log.d("TIMERXXXTOTAL", duration + "");

        mListener.onFragmentFinish(this, 0, true);
    }

    @Override
    public void onButtonClicked(int viewId) {
        switch (viewId) {
            case R.id.imagebutton_replay:
                // Counts every replay press, even when nowPlaying matches no branch below.
                totalRepeat++;
                // A running recording is cancelled first, so the replayed audio is not captured by
                // the recognizer.
                if (isRecording) {
                    cancelRecord();
                    isButtonRecordPressed = false;
                }

                Log.d(this.getClass().getSimpleName(), "buttonClick Replay: nowPlaying: " + nowPlaying);
                // Drops every pending post on myHandler, so delayed steps from the current
                // playback cannot fire on top of the replay.
                myHandler.removeCallbacksAndMessages(null);
                if (nowPlaying.equals("comprehension")) {
                    ++AMOUNT_OF_PRESS_REPLAY;
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT++;
                    // Counts only the press that brings AMOUNT_OF_PRESS_REPLAY to 1, not every
                    // replay.
                    if (AMOUNT_OF_PRESS_REPLAY == 1) {
                        totalFirstRepeat++;
                    }

                    // Answer progress and clicked tags are cleared, so choices made before the
                    // replay do not count toward the question.
                    numbersOfQuestionToAnswer = 0;

                    tempCorrectAnswer = 0;

                    clickedViewTagList.clear();
                    int points = AppUtil.calculatePointSystem(context, "type_pointsytem_repeat_quiz", CURRENT_STEP, AMOUNT_OF_PRESS_REPLAY);
                    pointsInteractivityRepeating += points;
                    setPointInDrawer();
                    startAnimationPoint(points);
                    buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                    comprehensionRunner();
                } else if (nowPlaying.equals("audio_original") && !isRedo) {
                    ++AMOUNT_OF_PRESS_REPLAY;
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT++;
                    if (AMOUNT_OF_PRESS_REPLAY == 1) {
                        totalFirstRepeat++;
                    }
                    int points = AppUtil.calculatePointSystem(context, "type_pointsytem_repeat_presentation", CURRENT_STEP, AMOUNT_OF_PRESS_REPLAY);
                    pointsInteractivityRepeating += points;
                    setPointInDrawer();
                    startAnimationPoint(points);
                    showOverlayLayout(false);
                    disableAllButton();
                    countdownShowText(false, currentMediaDuration);
                } else if (nowPlaying.equals("audio_original") && isRedo) {
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    AMOUNT_OF_PRESS_RECORD = 0;
                    CURRENT_ANSWER_ATTEMPT = 0;
                    AMOUNT_OF_SPEECH_DETECTED = 0;
                    ++AMOUNT_OF_PRESS_REDO;
                    int points = AppUtil.calculatePointSystem(context, "type_pointsytem_redo", CURRENT_STEP, AMOUNT_OF_PRESS_REDO);
                    pointsInteractivityRepeating += points;
                    setPointInDrawer();
                    startAnimationPoint(points);
                    showOverlayLayout(false);
                    resetButtonRecord();
                    disableAllButton();
                    countdownShowText(false, currentMediaDuration);
                } else if (nowPlaying.equals("response")) {
                    ++AMOUNT_OF_PRESS_REPLAY;
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT++;
                    disableAllButton();
                    if (AMOUNT_OF_PRESS_REPLAY == 1) {
                        totalFirstRepeat++;
                    }
                    int points = AppUtil.calculatePointSystem(context, "type_action_pointsytem_repeat_response", CURRENT_STEP, AMOUNT_OF_PRESS_REPLAY);
                    pointsInteractivityRepeating += points;
                    setPointInDrawer();
                    startAnimationPoint(points);
                    // Rewinds the response flow to the step marked as repeatable, so the replay
                    // starts there and not at the current step.
                    currentFlowResponsePosition = currentFlowPositionThatHasRepeat;
                    runFlowResponse(currentOption, false);
                } else if (nowPlaying.equals("response_incorrect")) {
                    ++AMOUNT_OF_PRESS_REPLAY;
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT++;
                    disableAllButton();
                    if (AMOUNT_OF_PRESS_REPLAY == 1) {
                        totalFirstRepeat++;
                    }
                    int points = AppUtil.calculatePointSystem(context, "type_action_pointsytem_repeat_response", CURRENT_STEP, AMOUNT_OF_PRESS_REPLAY);
                    pointsInteractivityRepeating += points;
                    setPointInDrawer();
                    startAnimationPoint(points);
                    currentFlowResponsePosition = currentFlowPositionThatHasRepeat;
                    runFlowResponseIncorrect(currentOption, false);
                }
                break;
            case R.id.imagebutton_text:
                if (isRecording) {
                    cancelRecord();
                    isButtonRecordPressed = false;
                }

                Log.d(this.getClass().getSimpleName(), "buttonClick Text: nowPlaying: " + nowPlaying);
                myHandler.removeCallbacksAndMessages(null);
                // Text presses during a response are counted apart from other text presses, so
                // each kind gets its own point rule.
                if (nowPlaying.equals("response") || nowPlaying.equals("response_incorrect")) {
                    ++AMOUNT_OF_PRESS_TEXT_RESPONSE;
                    int points1 = AppUtil.calculatePointSystem(context, "type_action_pointsytem_text_response", CURRENT_STEP, AMOUNT_OF_PRESS_TEXT_RESPONSE);
                    pointsInteractivityText += points1;
                    setPointInDrawer();
                    startAnimationPoint(points1);
                } else {
                    ++AMOUNT_OF_PRESS_TEXT;
                    int points = AppUtil.calculatePointSystem(context, "type_action_pointsytem_text", CURRENT_STEP, AMOUNT_OF_PRESS_TEXT);
                    pointsInteractivityText += points;
                    setPointInDrawer();
                    startAnimationPoint(points);
                }


                if (nowPlaying.equals("comprehension")) {
                    buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    comprehensionRunner();
                    countdownShowText(true, currentMediaDuration);

                    // Both flags are set the same way in every nowPlaying case that shows the
                    // text.
                    isDelayShowText = true;
                    isSrIncorrect = true;

                } else if (nowPlaying.equals("response")) {
                    myHandler.removeCallbacksAndMessages(null);
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    runFlowResponse(currentOption, false);
                    countdownShowText(true, currentMediaDuration);

                    isDelayShowText = true;
                    isSrIncorrect = true;
                } else if (nowPlaying.equals("response_incorrect")) {
                    myHandler.removeCallbacksAndMessages(null);
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    runFlowResponseIncorrect(currentOption, false);
                    countdownShowText(true, currentMediaDuration);

                    isDelayShowText = true;
                    isSrIncorrect = true;
                } else if (nowPlaying.equals("audio_original")) {
                    myHandler.removeCallbacksAndMessages(null);
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    countdownShowText(true, currentMediaDuration);

                    isDelayShowText = true;
                    isSrIncorrect = true;
                }
                break;
            case R.id.imagebutton_record:
                // The flag is cleared before the pop-up is shown and set right after, so the
                // pop-up appears on this tap and the stored value is true once the tap is handled.
                tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", false);
                buttonManager.showPopUpOnButtonOnRecord(true);
                tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", true);
                break;
        }
    }

    @Override
    public void onButtonLongClicked(int viewId) {
        switch (viewId) {
            case R.id.imagebutton_record:
                // Ignored while a recording is running. The released flag is reset so that only a
                // release after this press ends the recording.
                if (!isRecording) {
                    isButtonRecordReleased = false;
                    buttonManager.showPopUpOnButtonOnRecord(false);
                    // The countdown is paused while the user holds to speak, so the hold does not
                    // count as inactivity.
                    pauseCountdown();
                    updateVocab();
                }
                break;
        }
    }

    @Override
    public void onButtonLongClickedRelease(int viewId) {
        switch (viewId) {
            case R.id.imagebutton_record:
                Log.d("onButtonLongRelease", "onButtonLongClickedRelease | isRecording: " + isRecording);
                // Set even when no recording is running yet, so a release that comes before
                // recognition starts is still recorded.
                isButtonRecordReleased = true;
                if (isRecording) {
                    speechRecognizerManager.getRecognizer().stopRapidSphinx();
                }
                break;
        }
    }

    /**
     * Timeouts count 0, 1, 2. The third expiry resets the count and pauses the lesson. With the
     * default 15000 ms, that is about 45 s without interaction.
     */
    @Override
    public void onTimerFinish() {
        // If timeout_attemp is already 2
        if (CURRENT_TIMEOUT_ATTEMPT == 2) {
            // TIMEOUT_MILLIS is put back to the default only when timerTimeoutMillis is null, so a
            // lesson-specific timeout is kept.
            if (timerTimeoutMillis == null) {
                TIMEOUT_MILLIS = 15000;
            }
            CURRENT_TIMEOUT_ATTEMPT = 0;
            counterLeft = 0;
            buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
            // In the game model, the third timeout only resets the count and countdown and does
            // not pause.
            if (lessonModel.equals("game")) {

            } else {
                pauseLesson();
            }
        } else { // else if timeout_attemp is not 2
            CURRENT_TIMEOUT_ATTEMPT += 1;
            if (CURRENT_TIMEOUT_ATTEMPT == 1) {
                if (timerTimeoutMillis == null)
                    TIMEOUT_MILLIS = 15000;
            } else if (CURRENT_TIMEOUT_ATTEMPT == 2) {
                if (timerTimeoutMillis == null)
                    TIMEOUT_MILLIS = 15000;
            }

            findNoInteractionIndex();
        }
    }

    @Override
    public void resumeDialogCallback() {
        mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startDurationTimer();

        myHandler.removeCallbacksAndMessages(null);
        // Buttons and overlays are restored 1000 ms after the resume, once animation has
        // restarted. Pending posts are cleared first, so an earlier delayed action cannot run
        // alongside.
        myHandler.postDelayed(() -> {
            resumeAnimation();
            buttonManager.enableClickAllButton();
            showOverlayLayoutButton(false);
            showOverlayLayout(false);
        }, 1000);
    }

    @Override
    public void exitDialogCallback() {
        // The decrypted lesson file is removed before either exit path.
        deleteDecryptedJson();

        // Trial users go to sign-in instead of getting the exit dialog.
        if (DSAPreferences.isStudyTrial(context)) {
            startActivity(new Intent(context, SignInActivity.class));
            mListener.onActivityFinish();
        } else {
            showExitDialog("");
        }
    }

    @Override
    public void onShowPauseDialog() {
        // A cancelled java.util.Timer cannot schedule again, so resuming needs a new Timer
        // instance and not this one.
        durationTimer.cancel();
    }
}
