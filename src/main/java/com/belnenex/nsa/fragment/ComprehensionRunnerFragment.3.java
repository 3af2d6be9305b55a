package com.belnenex.nsa.fragment;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.icaksama.rapidsphinx.RapidRecorder;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.AnimationManager;
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.SpeechRecognizerManager;
import com.belnenex.nsa.util.TinyDB;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class ComprehensionRunnerFragment extends Fragment implements AnimationListener, ButtonListener, ViewListener,
        AudioListener, SpeechRecognizerListener, PauseDialogListener, ErrorDialogFragment.OnDialogFragmentClickListener {

    private Handler myHandler;
    private CountDownTimer countDownTimerText; // ini nampilin question text (countdown 3 detik). kalo belum, ngak ditampilin
    private CountDownTimer gameCountdownTimer;
    private PauseDialog dialogFragment;

    private TextView textViewQuestionText;
    private TextView gameCountdownTimerText;


    private Context context;
    private ViewGeneratorManager viewGenerateManager = null;
    private MainActivity mainActivity;
    private AppUtil appUtil;
    private ButtonManager buttonManager;
    private AudioManager audioManager;
    private AnimationManager animationManager;
    private TinyDB tinyDb;
    private int currentFlowQuestionPosition = 0;
    private int currentFlowResponsePosition = 0;
    private int currentFlowPositionThatHasRepeat = 0;
    private int currentMediaDuration = 0;

    private int randomItems = 0;
    private float counterLeft = 0;
    private String nowPlaying = "";
    private String currentText = "";
    private String currentTextResponse = "";
    private String currentMediaName = "";
    private String currentVideoViewId = "";
    private String audioDirectory = "";
    private boolean isAutoNextMedia = false;
    private boolean isDelay = false;
    private boolean isThisRepeat = false;
    private boolean isThisText = false;
    private boolean isRecording = false;
    private boolean isWaitingAnswer = false;
    private boolean isSettingUp = false; // for setup lesson
    private boolean isCompare = false;
    private boolean isPaused = false;
    public int CURRENT_ANSWER_ATTEMPT = 0;
    public int CURRENT_TIMEOUT_ATTEMPT = 0;
    public int AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
    public int AMOUNT_OF_PRESS_REPLAY = 0;
    public int AMOUNT_OF_PRESS_REDO = 0;
    public int AMOUNT_OF_PRESS_TEXT = 0;
    public int AMOUNT_OF_PRESS_TEXT_RESPONSE = 0;
    public int TIMEOUT_MILLIS = 15000;
    List<Integer> flowResponseIndexes = new ArrayList<>();
    private Date finishAt;
    private int AMOUNT_OF_PRESS_RECORD = 0;
    private int AMOUNT_OF_SPEECH_DETECTED = 0;
    private int AMOUNT_OF_PRESS_COMPARE = 0;
    private NewStudyPathManager newStudyPathManager;
    private int CURRENT_STEP = 0, TOTAL_STEP = 0;
    private Thread compareThread = null;

    LessonDataMaster lessonDataMaster;
    LessonDataMaster.Comprehension comprehension;
    LessonDataMaster.Option currentOption;
    private List<LessonDataMaster.Response> currentResponses;
    List<LessonDataMaster.TeacherResponse> teacherResponseList;

    private long gameCountdownTimerRemaining;

    private SpeechRecognizerManager speechRecognizerManager;
    String lessonModel = "";
    private int pointsInteractivityListening = 0;

    /**
     * Also restores TIMEOUT_MILLIS to its 15000 ms default and clears the saved donut remainder.
     */
    private void resetAmountPressAndAttempt() {
        counterLeft = 0.0f;
        AMOUNT_OF_PRESS_REPLAY = 0;
        AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
        AMOUNT_OF_PRESS_COMPARE = 0;
        AMOUNT_OF_PRESS_RECORD = 0;
        AMOUNT_OF_PRESS_TEXT = 0;
        AMOUNT_OF_PRESS_TEXT_RESPONSE = 0;
        AMOUNT_OF_PRESS_REDO = 0;
        AMOUNT_OF_SPEECH_DETECTED = 0;
        CURRENT_ANSWER_ATTEMPT = 0;
        CURRENT_TIMEOUT_ATTEMPT = 0;
        TIMEOUT_MILLIS = 15000;
    }

    // return comprehension Question Key
    private String getQuestionKey() {
        // The key combines username, current lesson JSON and a fixed suffix, so stored state is
        // per user and per lesson.
        return DSAPreferences.getUsername(context) + newStudyPathManager.getCurrentLessonJson() + "comprehensionQw";
    }

    private void countdownShowText(boolean isShow, int timeoutTextMillis) {

        // A zero timeout falls back to 3000 ms, and every value except 750 then gets 1000 ms more.
        // So 0 becomes 4000, 2000 becomes 3000, and 750 stays 750. The 750 check reads the
        // argument, not the fallback, so a zero argument still gets the extra second.
        int mTimeoutTextMillis = timeoutTextMillis != 0 ? timeoutTextMillis : 3000; // question text
        // a timeout of exactly 750 ms is used as is, any other gets one extra second
        mTimeoutTextMillis = timeoutTextMillis != 750 ? (mTimeoutTextMillis + 1000) : mTimeoutTextMillis;
        Log.d(getClass().getSimpleName(), "mTimeoutTextMillis: " + mTimeoutTextMillis + ", timeoutTextMillis: " + timeoutTextMillis);

        // A new timer is built on every call. Only onFinish acts: it hides the question text.
        countDownTimerText = new CountDownTimer(mTimeoutTextMillis, 1000) {

            public void onTick(long millisUntilFinished) {
            }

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

    private void startGameCountdownTimer() {
        // Runs only for "game" lessons, and never starts a second timer while one exists. A null
        // timer means not running, so whatever stops it must also null it.
        if ((!lessonModel.equals("game") || gameCountdownTimer != null)) {
            return;
        }

        // Resumes from the last ticked remainder after a pause. Otherwise it starts from
        // lessonDataMaster.timer, taken as seconds: a timer of 90 gives 90000 ms.
        long millisTimerGame = gameCountdownTimerRemaining > 0 ? gameCountdownTimerRemaining : lessonDataMaster.timer * 1000;

        gameCountdownTimer = new CountDownTimer(millisTimerGame, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Formats as mm:ss with minutes uncapped: 125000 ms shows "02:05" and 3600000 ms
                // shows "60:00".
                String timeStamp = String.format(Locale.US,
                        "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                gameCountdownTimerText.setText(timeStamp);
                gameCountdownTimerRemaining = millisUntilFinished;
            }

            @Override
            public void onFinish() {

                showOverlayLayout(true);
                audioManager.stop();
                finishAt = GregorianCalendar.getInstance().getTime();

                isWaitingAnswer = false;

                // stop countdown timer
                buttonManager.pauseCountdown(R.id.donut_progress_replay);

                createStudyRecord();

                // Cancel and null after the study record is created, so a later start is not
                // blocked by the non-null check.
                gameCountdownTimer.cancel();
                gameCountdownTimer = null;

                // Drops every pending post on myHandler, so no delayed step of the lesson runs
                // after time is up.
                myHandler.removeCallbacksAndMessages(null);

                playAudioLessonGameTimeUp();
            }
        }.start();
    }

    /**
     * False when no pause dialog has been created yet.
     */
    public boolean isDialogPauseShown() {
        if (dialogFragment != null) {
            return dialogFragment.isDialogShown();
        } else return false;
    }

    public void pauseLesson() {
        // While the lesson is still being set up, only the flag is set and none of the pause steps
        // run.
        if (isSettingUp == false) {

            // Playback from the recorder is stopped before pausing. If stopping throws, the method
            // returns and the lesson is not paused.
            if (appUtil.isRecordShow(CURRENT_STEP, lessonDataMaster) && speechRecognizerManager.getRecognizer() != null && speechRecognizerManager.getRecognizer().getRapidRecorder() != null && speechRecognizerManager.getRecognizer().getRapidRecorder().isPlaying()) {
                try {
                    speechRecognizerManager.getRecognizer().getRapidRecorder().stop();
                } catch (Exception aae) {
                    aae.printStackTrace();
                    Log.e("pauseAnimation", aae.getMessage());
                    return;
                }
            }

            // Lets the screen turn off while the pause dialog is shown.
            mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            cancelScreenOnTimeOut();

            // Nulling the timer here lets startGameCountdownTimer build a new one later from
            // gameCountdownTimerRemaining.
            if (gameCountdownTimer != null) {
                gameCountdownTimer.cancel();
                gameCountdownTimer = null;
            }
            myHandler.removeCallbacksAndMessages(null);

            pauseAnimation();
            showPauseDialog();
        } else {
            isPaused = true;
        }

    }

    private void pauseAnimation() {
        // The isPaused guard makes repeated pause calls no-ops, so counterLeft is not overwritten
        // by a second pause.
        if (!isPaused) {
            isPaused = true;
            Log.d(getClass().getSimpleName(), "pauseAnimation: " + nowPlaying);
            if (viewGenerateManager != null) {
                viewGenerateManager.pauseContentView();
            }
            buttonManager.disableClickAllButton();
            showOverlayLayout(true);
            showOverlayLayoutButton(true);
            animationManager.pause();

            audioManager.pause();

            Log.d("step", "pauseAnimation - step: " + newStudyPathManager.getCurrentStep() + ", CURRENT_STEP: " + CURRENT_STEP);
            if (nowPlaying.equals("comprehension")) {
                try {
                    // The remaining progress of the replay donut is kept in counterLeft for
                    // resumeCountdown. The NPE is expected when the donut view has not been
                    // created yet.
                    counterLeft = buttonManager.pauseCountdown(R.id.donut_progress_replay);
                } catch (NullPointerException npe) {
                    Log.d(getClass().getSimpleName(), "pauseAnimation: attempt to pause, donutProgress not exist yet.");
                }
            }
            if (this.isRecording) {
                cancelRecord();
            }
        }

    }


    private void playAudioCompare() {

        // Stored in TinyDB, so the hold-to-speak pop-up stays hidden beyond this fragment.
        tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", true);

        nowPlaying = "audio_compare";
        showOverlayLayout(true);
        isCompare = true;
        setImageButtonRes(R.id.layout_record_button, R.drawable.btn_earphone_neo);
        buttonManager.setEnableButton(false, R.id.layout_replay_button, R.id.layout_record_button, R.id.layout_text_button);
        // Recorder playback runs off the UI thread. Any view change is posted back through
        // runOnUiThread.
        compareThread = new Thread(new Runnable() {
            @Override
            public void run() {
                RapidRecorder rp = speechRecognizerManager.getRecognizer().getRapidRecorder();
                try {
                    rp.play(null);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalStateException iae) {
                    iae.printStackTrace();
                }

                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The original media is scheduled only if the recorder has stopped playing
                        // by the time this UI runnable runs. If it still reports playing, nothing
                        // further is queued from here.
                        if (!rp.isPlaying()) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked after the 1500 ms delay, so pausing during the gap
                                    // suppresses the original playback.
                                    if (!isPaused) {
                                        Log.d("T_TAudio", "Start Audio Original");
                                        nowPlaying = "audio_original";
                                        isWaitingAnswer = false;
                                        List<String> audioFiles = new ArrayList<>();
                                        audioFiles.add(audioDirectory + "/" + currentMediaName);

                                        boolean isMute;
                                        Log.d(getClass().getSimpleName(), "playing audio original - currentMediaName: " + currentMediaName + " | currentVideoViewId: " + currentVideoViewId);
                                        // For .mp4 media the audio manager is muted, and the video
                                        // view replays the clip only when a video view id is
                                        // known.
                                        if (currentMediaName.contains(".mp4")) {
                                            isMute = true;
                                            if (!currentVideoViewId.equals("")) {
                                                viewGenerateManager.manageContentView(currentVideoViewId, "video", currentMediaName, currentMediaName, false, currentText, currentTextResponse);
                                            }
                                        } else isMute = false;

                                        setImageButtonRes(R.id.layout_record_button, R.drawable.btn_compare_neo);
                                        audioManager.setAudioFiles(audioFiles).setMute(isMute).play();
                                    }
                                }
                            }, 1500);
                        }
                    }
                });
            }
        });


        compareThread.start();
    }

    private void playAudioNoInteractionFromAssets() {
        List<String> audioFiles = new ArrayList<>();

        audioFiles.add("intel_audio/nointeraction2.mp3");

        nowPlaying = "teacher_response";
        audioManager.setAudioFiles(audioFiles).playFromAssets();
    }

    private void findNoInteractionIndex() {
        nowPlaying = "no_interaction";
        showOverlayLayout(true);
        int randomNumber;

        List<String> data = new ArrayList<>(Arrays.asList("noInteractionOne", "noInteractionTwo", "noInteractionThree"));
        // Picks one of the three no-interaction keys uniformly at random.
        int rand = new Random().nextInt(data.size());
        String noInteractionKey = data.get(rand);
        // The replay count toward the text requirement starts over after a no-interaction prompt.
        AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;

        List<Integer> responseIndex = new ArrayList<>();
        ArrayList<Integer> responseIndexes;

        LessonDataMaster.FlowLesson flowLesson = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
        // Only the first playlist of the current step's flow is consulted.
        LessonDataMaster.Playlist playlist = flowLesson.playlistList.get(0);

        for (int i = 0; i < playlist.trResponseList.size(); i++) {
            if (playlist.trResponseList.get(i).trType.equals(noInteractionKey)) {
                String type = playlist.trResponseList.get(i).type;

                if (type.equals("random")) {
                    randomNumber = playlist.trResponseList.get(i).randomItems;
                    responseIndexes = appUtil.getRandomIndexesFromArray(randomNumber, playlist.trResponseList.get(i).trIndex);
                    for (int j = 0; j < responseIndexes.size(); j++) {
                        responseIndex.add(responseIndexes.get(j));
                    }
                } else if (type.equals("sequence")) {
                    for (int j = 0; j < playlist.trResponseList.get(i).trIndex[0].length; j++) {
                        responseIndex.add(playlist.trResponseList.get(i).trIndex[0][j]);
                    }

                } else if (type.equals("randomGroup")) {
                    randomNumber = playlist.trResponseList.get(i).randomItems;
                    responseIndexes = appUtil.getRandomGroupIndexesFromArray(randomNumber, playlist.trResponseList.get(i).trIndex);
                    for (int j = 0; j < responseIndexes.size(); j++) {
                        responseIndex.add(responseIndexes.get(j));
                    }
                }
            }
        }

        List<String> audioFiles = new ArrayList<>();
        List<Boolean> isDelays = new ArrayList<>();

        // No matching teacher responses means nothing to play, so the question restarts from
        // position 0.
        if (responseIndex.size() == 0) {
            currentFlowQuestionPosition = 0;
            comprehensionRunner();
            return;
        }

        for (int i = 0; i < responseIndex.size(); i++) {
            // isDelays is filled in the same order as audioFiles, one entry per file.
            LessonDataMaster.TeacherResponse teacherResponse = teacherResponseList.get(responseIndex.get(i));
            audioFiles.add(audioDirectory + "/" + teacherResponse.media);
            isDelays.add(teacherResponse.isDelay);
        }

        audioManager.setIsDelay(isDelays);
        audioManager.setAudioFiles(audioFiles).play();
    }

    private void runFlowResponse(LessonDataMaster.Option option, boolean isInLoop) {

        // Does nothing while paused. No response index is built and no view changes.
        if (!isPaused) {

            Log.d(getClass().getSimpleName(), "runFlowResponse()");
            nowPlaying = "response";

            currentOption = option;
            CURRENT_ANSWER_ATTEMPT = 0;
            countdownShowText(false, currentMediaDuration);
            disableAllButton();
            flowResponseIndexes = new ArrayList<>();

            ArrayList<Integer> subIndexes;
            int intValue;

            // With no option, each current response's correctResponseId is used, in list order.
            if (option != null) {
                for (LessonDataMaster.FlowResponse flowResponse : option.flowResponseList) {
                    String type = flowResponse.type;
                    int randomItems = flowResponse.randomItems;

                    // Entries with an empty flowIndex are skipped. Types other than the three
                    // listed add nothing, and "sequence" reads only the first row.
                    if (flowResponse.flowIndex.length > 0) {
                        switch (type) {
                            case "random":
                                subIndexes = appUtil.getRandomIndexesFromArray(randomItems, flowResponse.flowIndex);
                                flowResponseIndexes.addAll(subIndexes);
                                break;

                            case "sequence":
                                for (int i = 0; i < flowResponse.flowIndex[0].length; i++) {
                                    flowResponseIndexes.add(flowResponse.flowIndex[0][i]);
                                }
                                break;

                            case "randomGroup":
                                subIndexes = appUtil.getRandomGroupIndexesFromArray(randomItems, flowResponse.flowIndex);
                                flowResponseIndexes.addAll(subIndexes);
                                break;
                        }
                    }
                }
            } else {
                for (LessonDataMaster.Response response : this.currentResponses) {
                    flowResponseIndexes.add(response.correctResponseId);
                }
            }

            // A position past the built list returns without building any view. The index list is
            // rebuilt on every call, so random types may differ between calls.
            if (currentFlowResponsePosition >= flowResponseIndexes.size()) {
                Log.d(getClass().getSimpleName(), "indexOutOfBounds on response - index: " + currentFlowResponsePosition + " of size " + flowResponseIndexes.size());
                return;
            }


            intValue = flowResponseIndexes.get(currentFlowResponsePosition);


            //load content example view_A, view_B
            ArrayList<View> view_slide = new ArrayList<View>();
            ArrayList<String> view_scale = new ArrayList<String>();
            ArrayList view_position = new ArrayList();
            ArrayList view_animator = new ArrayList();

            List<LessonDataMaster.ResponseContent> responseContentList = comprehension.response.get(intValue).responseContentList;
            String viewGroupId = comprehension.response.get(intValue).viewGroupId;
            String media = comprehension.response.get(intValue).media;

            isAutoNextMedia = comprehension.response.get(intValue).isAutoNext;
            boolean[] containVideo = {false};

            // Without media there is nothing to finish, so auto-next is turned off.
            if (media.equals("")) {
                isAutoNextMedia = false;
            }
            isDelay = comprehension.response.get(intValue).isDelay;

            Log.d("runFlowResponse", "flowResponseIndex: " + intValue + " | isThisText: " + comprehension.response.get(intValue).isThisText);

            if (comprehension.response.get(intValue).isThisText) {

                Log.d(getClass().getSimpleName(), "currentFlowPositionThatHasRepeat=" + currentFlowPositionThatHasRepeat + " | currentFlowResponsePosition=" + currentFlowResponsePosition);
                isThisText = true;
                currentText = comprehension.response.get(intValue).text.trim();
                textViewQuestionText.setText(currentText);
            } else {
                isThisText = false;
                currentText = "";
            }
            // Set even when the response is not shown as text, unlike currentText.
            currentTextResponse = comprehension.response.get(intValue).text.trim();
            if (comprehension.type.equalsIgnoreCase("srAnswer") && comprehension.isSrResult) {
                textViewQuestionText.setVisibility(View.VISIBLE);
            }
            if (comprehension.response.get(intValue).isThisRepeat) {
                isThisRepeat = true;
                // Remembers which response position carries the repeat flag.
                currentFlowPositionThatHasRepeat = currentFlowResponsePosition;
            } else {
                isThisRepeat = false;
            }

            boolean isPoint = comprehension.response.get(intValue).isPoint;

            // Points are added only on the first play: media present, no replay pressed, the
            // response marked as a point, and not inside a loop.
            if (!media.equals("") && AMOUNT_OF_PRESS_REPLAY == 0 && isPoint && !isInLoop) {
                int mPoints = 0;
                // One-step or zero-step lessons score as step 2.
                if (TOTAL_STEP <= 1) {
                    mPoints = AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", 2, 0);
                    pointsInteractivityListening += mPoints;
                } else {
                    mPoints = AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", CURRENT_STEP, 0);
                    pointsInteractivityListening += mPoints;
                }

                setPointInDrawer();

            }

            changeBackgroundColor(comprehension.response.get(intValue).backgroundColor);
            buildFlowResponse(viewGroupId, responseContentList, containVideo, view_slide, view_scale, view_position, view_animator, media, comprehension.response.get(intValue).backgroundColor);
        }


    }

    private void pauseCountdown() {
        if (nowPlaying.equals("comprehension")) {
            try {
                counterLeft = buttonManager.pauseCountdown(R.id.donut_progress_replay);
            } catch (NullPointerException npe) {
                Log.d(getClass().getSimpleName(), "pauseAnimation: attempt to pause, donutProgress not exist yet.");
            }
        }
    }


    private void resumeCountdown() {
        if (nowPlaying.equals("comprehension")) {
            // A stored remainder resumes the donut countdown and is then cleared, so a later
            // resume cannot reuse it. With no remainder the question runner starts over.
            if (counterLeft > 0) {
                buttonManager.resumeCountdown(R.id.donut_progress_replay, TIMEOUT_MILLIS, counterLeft);
                counterLeft = 0;
            } else {
                comprehensionRunner();
            }
        }
    }
}
