package com.belnenex.nsa.fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.MyLessonsNeoJRActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.DeleteFolderListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.StartLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.SoundPoolManager;
import com.belnenex.nsa.model.DataCollection;
import com.belnenex.nsa.model.DsaStudyRecord;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.model.NewDsaStudyRecordResponse;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.ui.MultiDirectionSlidingDrawer;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.CustomAnim;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.SpeechRecognizerManager;
import com.belnenex.nsa.util.TinyDB;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/**
 * Plays a lesson playlist of presentation and comprehension flows, records spoken answers and
 * sends the study record when the lesson ends.
 */
public class LessonFragment extends Fragment implements AnimationListener
        , ButtonListener
        , ViewListener
        , AudioListener
        , SpeechRecognizerListener
        , PauseDialogListener
        , StartLessonListener
        , StudyRecordResponseListener
        , ErrorDialogFragment.OnDialogFragmentClickListener {

    private MainActivity mainActivity;
    DataCollection dataCollection;
    private FragmentListener mListener;
    private Context context;
    private DsaStudyRecord dsaStudyRecord;
    private DownloadManager network;
    private ProgressDialog mProgressDialog;
    private MultiDirectionSlidingDrawer mDrawer;
    private TinyDB tinyDb;
    private int currentFlowPosition = 0;
    private int currentPlaylistPosition = 0;
    private int currentFlowResponsePosition = 0;
    private int currentMediaDuration = 0;
    private int randomItems = 0;

    private String nowPlaying = "";
    private String flowType = "";
    private String type = "";
    private String currentText = "";
    private String contentCorrect = "";
    private String currentFlowType = "";

    private boolean isRecording = false;
    private boolean isButtonRecordReleased = false;
    private boolean isStartRecognizer = false;
    private boolean isNeoJR = false;
    /**
     * Index into srDelays for the current answer attempt.
     */
    public int CURRENT_ANSWER_ATTEMPT = 0;
    private CountDownTimer countDownTimerText;

    private NewStudyPathManager newStudyPathManager;
    private ButtonManager buttonManager;

    private LinearLayout layoutButton;
    private TextView textViewPoint;
    private TextView textViewSlidePoint;
    private TextView textViewQuestionText;

    List<Integer> chosenPlaylistFlowIndexes;
    List<LessonDataMaster.Presentation> presentationList;
    List<LessonDataMaster.Comprehension> comprehensionList;
    List<Integer> flowResponseIndexes = new ArrayList<>();

    /**
     * Recognizer timeouts in seconds, one per answer attempt.
     */
    private float[] srDelays;
    /**
     * Recognizer timeout in milliseconds; 5000 when no delays are set.
     */
    private int TIMEOUT_SR;

    private Handler myHandler;
    private boolean isPartialResult = false;
    private SpeechRecognizerManager speechRecognizerManager;

    public Timer durationTimer;
    public Runnable durationRunnable;
    /**
     * -1 until a duration has been counted.
     */
    public int duration = -1;
    public Handler durationHandler = new Handler();

    /**
     * Locale.US keeps the digits ASCII on every device locale. SimpleDateFormat is not
     * thread-safe, so use it only from the main thread.
     */
    SimpleDateFormat timeInformationSdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

    /**
     * Each time is written twice, in the AppUtil format to dataCollection and in
     * timeInformationSdf format to the temp lists. The current time is read separately for each
     * write. Actions other than "pause" and "resume" are ignored.
     */
    private void addActionToTimeInformation(String action) {
        switch (action) {
            case "pause":
                Log.d("DCTI", "addActionToTimeInformation - paused: " + AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime()));
                dataCollection.getTimeInformation().pauseList.add(AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime()));
                String paused = timeInformationSdf.format(GregorianCalendar.getInstance().getTime());
                tempPausedList.add(paused);
                break;
            case "resume":
                Log.d("DCTI", "addActionToTimeInformation - resumed: " + AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime()));
                dataCollection.getTimeInformation().resumeList.add(AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime()));
                String resumed = timeInformationSdf.format(GregorianCalendar.getInstance().getTime());
                tempResumedList.add(resumed);
                break;
        }
    }

    private void sendStudyRecord() {
        // The record is stored under "studyRecord" before each send, including every retry. The
        // progress dialog shown here is dismissed in both response callbacks.
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putObject("studyRecord", dsaStudyRecord);

        // Testers send to a separate endpoint.
        if (DSAPreferences.isRoleTester(context)) {
            network.sendStudyRecordTester(dsaStudyRecord, context);
        } else {
            network.sendStudyRecord(dsaStudyRecord, context);
        }

        mProgressDialog.setMessage(getString(R.string.message_send_study_record));
        mProgressDialog.show();
    }

    @Override
    public void onStudyRecordResponseSuccess(NewDsaStudyRecordResponse newDsaStudyRecordResponse) {
        mProgressDialog.dismiss();

        Log.d("nextFragment", "newDsaStudyRecordResponse: " + new Gson().toJson(newDsaStudyRecordResponse));
        if (isNeoJR) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("my_lessons_return", true);
            // SINGLE_TOP reuses the lessons screen when it is already on top; "my_lessons_return"
            // tells it that it was reached from a lesson.
            Intent intent = new Intent(context, MyLessonsNeoJRActivity.class)
                    .putExtras(bundle)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            mListener.onActivityFinish();
        } else {
            // Non-NeoJR lessons end through the listener with code 7.
            mListener.onFragmentFinish(this, 7, true);
        }
    }

    @Override
    public void onStudyRecordResponseFailed(String message) {
        mProgressDialog.dismiss();
        showFailedSendStudyRecordDialog(context, "Connection Problem. \nPlease Retry");
    }

    public void showFailedSendStudyRecordDialog(Context context, String message) {
        FragmentManager fm = mainActivity.getSupportFragmentManager();
        CustomAlertDialog alertDialog;

        alertDialog = CustomAlertDialog.newInstance(context, "Error", message);

        // Retry resends the same record and shows the progress dialog again; the negative button
        // does nothing.
        alertDialog.setButton("Retry", "", new CustomAlertDialogListener() {
            @Override
            public void onPositivePressed() {
                sendStudyRecord();
            }

            @Override
            public void onNegativePressed() { }
        }).show(fm, "custom_alert_dialog");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void runNextIndex(boolean isShowText, boolean checkPause) {
        int maxFlowItem = 0;
        // Random flows are bounded by randomItems, not by the index list size. With randomItems 3,
        // positions 0, 1 and 2 play, and then the next playlist starts. Indexes are regenerated
        // only while more items remain.
        if (type.equals("random")) {
            maxFlowItem = randomItems - 1;
            if (currentFlowPosition < maxFlowItem) {
                generateCurrentIndex();
                generateIndexWithPriority();
            }
        } else {
            maxFlowItem = chosenPlaylistFlowIndexes.size() - 1;
        }
        if (currentFlowPosition < maxFlowItem) {
            currentFlowPosition++;
            resetAmountPressAndAttempt();
            runFlowPresentation(isShowText, checkPause);
        } else {
            // When the flow is exhausted, report data is collected before the position resets and
            // the playlist advances. Unlike prepareNextPresentation, press and attempt counts are
            // not reset on this path.
            collectReportData();
            currentFlowPosition = 0;
            currentPlaylistPosition++;
            runPlaylist();
        }
    }

    private void prepareNextPresentation(int durationDelay) {
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // When the current item has a post action, that action takes over, and the flow
                // does not advance here.
                if (checkAdditionalActions()) {
                    return;
                }

                int maxFlowItem = 0;
                if (type.equals("random")) {
                    maxFlowItem = randomItems - 1;
                    if (currentFlowPosition < maxFlowItem) {
                        generateCurrentIndex();
                        generateIndexWithPriority();
                    }
                } else {
                    maxFlowItem = chosenPlaylistFlowIndexes.size() - 1;
                }
                if (currentFlowPosition < maxFlowItem) {
                    currentFlowPosition++;
                    resetAmountPressAndAttempt();
                    runFlowPresentation(true, false);
                } else {
                    collectReportData();
                    currentFlowPosition = 0;
                    // Counts are reset here as well, so the next playlist starts from zero
                    // attempts.
                    resetAmountPressAndAttempt();
                    currentPlaylistPosition++;
                    runPlaylist();
                }
            }
        }, durationDelay);
    }

    /**
     * Hides the question text first. Returns true only when a post action was run, and only the
     * first post action of the list is run. Random playlists always read index 0, because the
     * index list is regenerated for each step.
     */
    private boolean checkAdditionalActions() {
        if (!chosenPlaylistFlowIndexes.isEmpty()) {
            countdownShowText(false, currentMediaDuration);
            int flowIndex = 0;
            if (type.equals("random")) {
                flowIndex = chosenPlaylistFlowIndexes.get(0);
            } else {
                flowIndex = chosenPlaylistFlowIndexes.get(currentFlowPosition);
            }

            // Presentation is matched ignoring case, while comprehension must match exactly.
            if (flowType.equalsIgnoreCase("presentation")) {
                LessonDataMaster.Presentation presentation = presentationList.get(flowIndex);
                if (!presentation.getPostActionList().isEmpty()) {
                    // only the first post action is run
                    for (LessonDataMaster.AdditionalActions additionalActions : presentation.getPostActionList()) {
                        doActions(additionalActions.actionValues);
                        break;
                    }
                    return true;
                }
            } else if (flowType.equals("comprehension")) {
                LessonDataMaster.Comprehension comprehension = comprehensionList.get(flowIndex);
                // Past the last chosen response there is nothing to run, which keeps
                // flowResponseIndexes.get in range.
                if (currentFlowResponsePosition >= flowResponseIndexes.size()) {
                    return false;
                }
                int responseIndex = flowResponseIndexes.get(currentFlowResponsePosition);
                LessonDataMaster.Response response = comprehension.response.get(responseIndex);
                if (!response.getPostActionList().isEmpty()) {
                    for (LessonDataMaster.AdditionalActions additionalActions : response.getPostActionList()) {
                        doActions(additionalActions.actionValues);
                        break;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onAudioStart(int duration) {
        currentMediaDuration = duration;
        disableAllButton();
    }

    @Override
    public void onAudioFailed(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();

        // Clearing the stored hash for this lesson, together with deleting its zip and unzipped
        // folder, sends the next start of the lesson back to downloading it.
        tinyDb.putString(newStudyPathManager.getCurrentLessonJson() + "-sha1", "");
        String targetFilePath = FileManager.getDownloadZippedFolder(context) + "/" + newStudyPathManager.getCurrentLessonJson() + ".zip";
        FileManager fileManager = new FileManager(context);
        String targetFolderJsonLesson = fileManager.getDownloadUnzipFolder();
        FileManager.deleteFile(targetFilePath);

        fileManager.deleteFolder(new DeleteFolderListener() {
            @Override
            public void onDeleteFolderStart() {
                mProgressDialog.setMessage(getString(R.string.message_load_please_wait));
                mProgressDialog.show();
            }

            @Override
            public void onDeleteFolderFinish() {
                onFolderDeleted();
            }

            // A failed delete still finishes the fragment, the same way a successful delete does.
            @Override
            public void onDeleteFolderFailed() {
                onFolderDeleted();
            }
        }, fileManager.getDownloadZippedFolder() + "/" + newStudyPathManager.getCurrentLessonJson() + ".zip", targetFolderJsonLesson);
    }

    private void onFolderDeleted() {
        mProgressDialog.dismiss();
        // durationTimer must already be set here, or this throws. The duration timer and its
        // runnable are stopped before the fragment finishes with code 0.
        durationTimer.cancel();
        durationHandler.removeCallbacks(durationRunnable);
        Log.d("TIMERXXXTOTAL", ""+duration);
        mListener.onFragmentFinish(LessonFragment.this, 0, true);
    }

    private boolean checkShufflerLevel(float[] range) {
        String currentLevel = DSAPreferences.getInstance(context).getCurrentLevel();
        float fromRange = range[0];
        float toRange = range[1];
        Log.d(getClass().getSimpleName(), "checkShufflerLevel: currentLevel: " + currentLevel + " | range: " + fromRange + " - " + toRange);

        // Float.valueOf throws NumberFormatException when the stored level is not numeric. The
        // range check is inclusive at both ends.
        float currentLevelFloat = Float.valueOf(currentLevel);
        if (currentLevelFloat <= toRange && currentLevelFloat >= fromRange) {
            return true;
        } else {
            return false;
        }
    }

    private boolean checkShufflerLevel(float[] range, String currentLevel) {
        float fromRange = range[0];
        float toRange = range[1];
        Log.d(getClass().getSimpleName(), "checkShufflerLevel: currentLevel: " + currentLevel + " | range: " + fromRange + " - " + toRange);

        // BigDecimal compares the decimal text exactly, so a level of "1.1" equals a bound of
        // 1.1f, because String.valueOf(1.1f) is "1.1". Both bounds are inclusive, and a
        // non-numeric level throws NumberFormatException.
        BigDecimal a = new BigDecimal(currentLevel);
        BigDecimal b = new BigDecimal(String.valueOf(fromRange));
        BigDecimal c = new BigDecimal(String.valueOf(toRange));

        int aTob = a.compareTo(b);
        int aToc = a.compareTo(c);

        if (aTob >= 0 && aToc <= 0)
            return true;
        else
            return false;
    }

    private void playAudioEffect(boolean isEffectCorrect) {
        final int resEffect;
        // Marks the effect as the current audio so completion handling can tell it apart from
        // lesson audio.
        nowPlaying = "audio_effect";
        if (isEffectCorrect) {
            resEffect = R.raw.effect_correct;
        } else {
            resEffect = R.raw.effect_incorrect;
        }

        MediaPlayer mp = MediaPlayer.create(context, resEffect);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Each effect creates its own player and releases it when playback completes.
                mp.release();
            }
        });
        mp.start();
    }

    private void countdownShowText(boolean isShow, final int timeoutTextMillis) {
        int mTimeoutTextMillis;
        // A timeout of 0 falls back to 3000 ms. Every timeout except exactly 750 gets 1000 ms
        // more: 0 gives 4000, 2000 gives 3000, and 750 stays 750.
        if (timeoutTextMillis != 0 && timeoutTextMillis != 0) {
            mTimeoutTextMillis = timeoutTextMillis;
        } else {
            mTimeoutTextMillis = 3000;
        }

        /**
         * Extra wait of 1000ms, except for a 750ms timeout
         */
        if (timeoutTextMillis != 750) {
            mTimeoutTextMillis += 1000;
        }

        Log.d(getClass().getSimpleName(), "mTimeoutTextMillis: " + mTimeoutTextMillis + ", timeoutTextMillis: " + timeoutTextMillis);
        // Only onFinish matters here; it hides the question text once the timeout ends. The
        // one-second tick does nothing.
        countDownTimerText = new CountDownTimer(mTimeoutTextMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                textViewQuestionText.setVisibility(View.INVISIBLE);
            }
        };

        if (isShow) {
            textViewQuestionText.setVisibility(View.VISIBLE);
            countDownTimerText.cancel();
            countDownTimerText.start();
        } else {
            textViewQuestionText.setVisibility(View.INVISIBLE);
            countDownTimerText.cancel();
        }
    }

    private void initSlidingDrawer() {
        setPointInDrawer();
        mDrawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {
            public void onDrawerOpened() {
                RelativeLayout relativeLayout = (RelativeLayout) mDrawer.getHandle();
                ImageView arrow = (ImageView) relativeLayout.findViewById(R.id.arrow);
                arrow.setImageResource(R.drawable.btn_right_arrow_two);
            }
        });

        mDrawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
            public void onDrawerClosed() {
                RelativeLayout relativeLayout = (RelativeLayout) mDrawer.getHandle();
                ImageView arrow = (ImageView) relativeLayout.findViewById(R.id.arrow);
                arrow.setImageResource(R.drawable.btn_left_arrow_two);
            }
        });

        // Only testers see the points drawer.
        if (!DSAPreferences.isRoleTester(context)) {
            mDrawer.setVisibility(View.GONE);
        }
    }

    private void setPointInDrawer() {
        LinearLayout linearLayout = (LinearLayout) mDrawer.getContent();
        textViewSlidePoint = (TextView) linearLayout.findViewById(R.id.textview_slide_point);
        textViewSlidePoint.setText("Points: " + DSAPreferences.getInstance(context).getInteractivityPoints());
    }

    private void startAnimationPoint(int point) {
        // Zero points shows no animation.
        if (point != 0) {
            CustomAnim customAnim = new CustomAnim(context);
            customAnim.pointAnim(textViewPoint, "+" + point);
        }
    }

    private void startMicAudio() {
        showOverlayLayout(true);
        isRecording = true;
        setImageButtonRes(R.id.layout_record_button, R.drawable.btn_record_neo_recording);
        scaleRecordButtonAnim();

        if (srDelays != null && srDelays.length > 0) {
            try {
                // srDelays holds seconds per answer attempt, indexed by CURRENT_ANSWER_ATTEMPT;
                // 1.5 becomes 1500 ms. When the attempt index is past the array, the exception is
                // only logged and TIMEOUT_SR keeps its previous value.
                TIMEOUT_SR = Long.valueOf((long) (srDelays[CURRENT_ANSWER_ATTEMPT] * 1000)).intValue();
            } catch (IndexOutOfBoundsException e) {
                Log.e("SR", "Index out of bounds: " + e.getCause() + e.getMessage());
            }
        } else {
            TIMEOUT_SR = 5000;
        }

        Log.d("SR_VALUES", "TIMEOUT_SR: " + TIMEOUT_SR + " CURRENT_TEXT: " + currentText);
        // If the record button was already released when the recognizer started, stop the
        // recognizer and deliver an empty, no-speech result at once.
        if (isButtonRecordReleased) {
            if (isStartRecognizer) {
                speechRecognizerManager.getRecognizer().stopRapidSphinx();
            }
            onResultRecognizer("", new ArrayList<String>(), new ArrayList<Double>(), false);
        }
        isStartRecognizer = false;
    }

    private void setImageButtonRes(int button, int imageResourceId) {
        ConstraintLayout constraintLayout;
        ImageButton imageButton;
        switch (button) {
            case R.id.layout_record_button:
                constraintLayout = (ConstraintLayout) layoutButton.findViewById(R.id.layout_record_button);
                imageButton = constraintLayout.findViewById(R.id.imagebutton_record);
                imageButton.setImageResource(imageResourceId);
                break;
            case R.id.layout_text_button:
                constraintLayout = (ConstraintLayout) layoutButton.findViewById(R.id.layout_text_button);
                imageButton = constraintLayout.findViewById(R.id.imagebutton_text);
                imageButton.setImageResource(imageResourceId);
                break;
            case R.id.layout_replay_button:
                constraintLayout = (ConstraintLayout) layoutButton.findViewById(R.id.layout_replay_button);
                imageButton = constraintLayout.findViewById(R.id.imagebutton_replay);
                imageButton.setImageResource(imageResourceId);
                break;
        }
    }

    private void scaleRecordButtonAnim() {
        ConstraintLayout constraintLayout = (ConstraintLayout) layoutButton.findViewById(R.id.layout_record_button);
        ImageButton imageButton = constraintLayout.findViewById(R.id.imagebutton_record);
        CustomAnim customAnim = new CustomAnim(context);
        customAnim.buttonRecordAnim(imageButton);

        startAnimationRecord();
    }

    private void startAnimationRecord() {
        Animation sonarView2 = AnimationUtils.loadAnimation(context, R.anim.alpha_scale_set);
        Animation sonarView3 = AnimationUtils.loadAnimation(context, R.anim.alpha_scale_set);

        ConstraintLayout constraintLayout = (ConstraintLayout) layoutButton.findViewById(R.id.layout_record_button);
        final View soundRipple2 = constraintLayout.findViewById(R.id.soundRipple2);
        final View soundRipple3 = constraintLayout.findViewById(R.id.soundRipple3);

        soundRipple2.startAnimation(sonarView2);
        // The second ripple starts 200 ms after the first so the two ripples pulse out of step.
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                soundRipple3.startAnimation(sonarView3);
                soundRipple3.setVisibility(View.VISIBLE);
            }
        }, 200);

        soundRipple2.setVisibility(View.VISIBLE);
    }

    private void stopAnimationRecord() {
        // This clears every pending post on myHandler, not only the delayed ripple: a runnable
        // queued by prepareNextPresentation is dropped too, so the flow will not advance on its
        // own after this runs.
        myHandler.removeCallbacksAndMessages(null);
        ConstraintLayout constraintLayout = (ConstraintLayout) layoutButton.findViewById(R.id.layout_record_button);
        View soundRipple2 = constraintLayout.findViewById(R.id.soundRipple2);
        View soundRipple3 = constraintLayout.findViewById(R.id.soundRipple3);

        soundRipple2.setVisibility(View.INVISIBLE);
        soundRipple2.clearAnimation();
        soundRipple3.setVisibility(View.INVISIBLE);
        soundRipple3.clearAnimation();
    }

    @Override
    public void onStartRecognizer() {
        isStartRecognizer = true;
        startMicAudio();
    }

    @Override
    public void onTimeoutRecognizer() {
        // A timeout passes null lists; that is allowed only because the no-speech branch never
        // reads them.
        onResultRecognizer("", null, null, false);
    }

    @Override
    public void onPartialResultRecognizer(String partResult) {
        Log.d("partialResult", "partialResult: " + partResult);
        // Only a non-empty partial sets the flag; detected speech clears it again.
        if (!partResult.equals("")) {
            isPartialResult = true;
        }
    }

    @Override
    public void onResultRecognizer(String result, List<String> wordList, List<Double> confidenceList, boolean isSpeechDetected) {
        Log.d(getClass().getSimpleName(), "onResultRecognizer - isRecording: " + isRecording + "\n resultSpeech: " + result);
        Log.d(getClass().getSimpleName(), "isSpeechDetected: " + isSpeechDetected);

        showOverlayLayout(false);
        // Results arriving while not recording are ignored. isRecording is cleared at the end, so
        // a second result for the same recording is dropped.
        if (isRecording) {
            if (SoundPoolManager.getInstance() != null) {
                SoundPoolManager.getInstance().release();
            }
            setImageButtonRes(R.id.layout_record_button, R.drawable.selector_btn_record_neo);
            ConstraintLayout constraintLayout = (ConstraintLayout) layoutButton.findViewById(R.id.layout_record_button);
            ImageButton imageButton = constraintLayout.findViewById(R.id.imagebutton_record);
            CustomAnim customAnim = new CustomAnim(context);
            customAnim.buttonUnRecordAnim(imageButton);

            stopAnimationRecord();
            if (isSpeechDetected) {
                if (isPartialResult) {
                    isPartialResult = false;
                }
                buttonManager.setEnableButton(false, R.id.layout_record_button);
                // Detected speech is routed by currentFlowType, but the no-speech replay below is
                // routed by flowType.
                if (currentFlowType.equals("presentation")) {
                    checkSpeech(result, wordList, confidenceList);
                } else if (currentFlowType.equals("comprehension")) {
                    checkSpeechComprehension(result, contentCorrect, wordList, confidenceList);
                }
            } else {
                Log.d("onResultRecognizer", "SpeechNotDetected: " + flowType);
                // With no speech, nowPlaying is set so that onAllAudioComplete continues the flow
                // as if that audio had just ended.
                switch (flowType) {
                    case "presentation":
                        nowPlaying = "presentation";
                        onAllAudioComplete(null);
                        break;
                    case "comprehension":
                        nowPlaying = "comprehension";
                        onAllAudioComplete(null);
                        break;
                }
            }

            isRecording = false;
        }
    }

    /**
     * Pause and resume times kept alongside dataCollection, in timeInformationSdf format.
     */
    final ArrayList<String> tempPausedList = new ArrayList<>();
    final ArrayList<String> tempResumedList = new ArrayList<>();

}
