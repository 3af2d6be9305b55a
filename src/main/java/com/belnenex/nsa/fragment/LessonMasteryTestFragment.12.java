package com.belnenex.nsa.fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.icaksama.rapidsphinx.RapidRecorder;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.RepeatedLessonListener;
import com.belnenex.nsa.listener.StartLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.DataCollection;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.model.LessonDataMaster.ActionValue;
import com.belnenex.nsa.model.LessonDataMaster.Comprehension;
import com.belnenex.nsa.model.LessonDataMaster.FlowLesson;
import com.belnenex.nsa.model.LessonDataMaster.Option;
import com.belnenex.nsa.model.LessonDataMaster.Playlist;
import com.belnenex.nsa.model.SpeechResult;
import com.belnenex.nsa.model.UserResponse;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.CustomAnim;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.SpeechRecognizerManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that runs a lesson mastery test. It plays the playlists of a lesson flow, records
 * spoken answers, scores them and moves through the comprehensions.
 */
public class LessonMasteryTestFragment extends Fragment implements
        AnimationListener,
        ButtonListener,
        ViewListener,
        AudioListener,
        SpeechRecognizerListener,
        PauseDialogListener,
        StartLessonListener,
        ErrorDialogFragment.OnDialogFragmentClickListener,
        StudyRecordResponseListener,
        RepeatedLessonListener {

    private Context context;
    private ViewGeneratorManager viewGenerateManager = null;
    private SpeechRecognizerManager speechRecognizerManager;
    private Runnable findTeacherResponse;
    private ButtonManager buttonManager;
    private TextView textViewQuestionText;
    private ProgressBar progressBar;
    private DownloadManager network;
    private SharedPreferences sharedPreferences;
    private DataCollection dataCollection;
    private ArrayList<String> permissionsRejected;
    private ArrayList<String> permissionsToRequest;
    private int currentComprehensionNumber = 0;
    private int currentFlowPosition = 0;
    private int currentPlaylistPosition = 0;
    private Integer correctPoint = null;
    private MainActivity mainActivity;
    private LinearLayout layoutButton;
    private AppUtil appUtil;
    private NewStudyPathManager newStudyPathManager;
    private String nowPlaying = "";
    private String currentText = "";
    private String contentCorrect = "";
    private String presentationCorrectResponse = "";
    private String presentationInCorrectResponse = "";
    private String currentMediaName = "";
    private String currentVideoViewId = "";
    private String audioDirectory = "";
    private boolean isRecording = false;
    private boolean isWaitingAnswer = false;
    private boolean isPaused = false;
    private boolean isSettingUp = false;
    private boolean isSr = false;
    private boolean isCompare = false;
    private boolean isShowSrResult = true;
    private boolean isButtonRecordPressed = false;
    public int CURRENT_ANSWER_ATTEMPT = 0;
    public int CURRENT_ATTEMPT_ANSWER_SR_CP = 0;
    public int CURRENT_TIMEOUT_ATTEMPT = 0;
    private int AMOUNT_OF_PRESS_RECORD = 0;
    private int CURRENT_STEP = 0;
    private int MAX_ATTEMPT_ANSWER = 1;
    private int TIMEOUT_SR = 5_000;
    private Thread compareThread = null;
    private String[] currentSrNumber;
    private int totalSrCorrect = 0;
    private int totalSrAttempt = 0;
    private int totalMic = 0;
    private float[] srPoints = null;
    List<LessonDataMaster.Comprehension> comprehensionList;
    List<Integer> chosenPlaylistFlowIndexes;
    private ProgressDialog mProgressDialog;
    UserResponse userResponse;

    List<String> correctAnswers;
    List<String> userAnswers;
    String finishTime;
    private AudioManager audioManager;
    private Handler myHandler;
    LessonDataMaster lessonDataMaster;

    @Override
    public void onSpeechDetected() {
        // One detected speech counts at once as a press, a comprehension attempt and a mic use.
        AMOUNT_OF_PRESS_RECORD++;
        CURRENT_ATTEMPT_ANSWER_SR_CP++;
        totalMic++;
    }

    /**
     * Leaves the record button disabled and pauses the recognizer rather than stopping it.
     */
    public void cancelRecord() {
        isRecording = false;
        setImageButtonRes(R.id.layout_record_button, R.drawable.selector_btn_record_neo);
        stopAnimationRecord();
        ConstraintLayout constraintMic = layoutButton.findViewById(R.id.layout_record_button);
        ImageButton imageButton = constraintMic.findViewById(R.id.imagebutton_record);
        CustomAnim customAnim = new CustomAnim(context);
        customAnim.buttonUnRecordAnim(imageButton);
        buttonManager.setEnableButton(false, R.id.layout_record_button);
        speechRecognizerManager.getRecognizer().pauseRapidSphinx();
    }

    @Override
    public void onSetupStart() {
        isSettingUp = true;
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(getString(R.string.message_prepare_lesson));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    public void onSetupFinish(String[] result) {
        isSettingUp = false;
        mProgressDialog.dismiss();
        // If the lesson was paused during setup, setup runs again instead of the lesson starting.
        if (isPaused) {
            speechRecognizerManager.setup(ConnectionBuilder.URL_DICT_CHECKSUM, DSAPreferences.getToken(context));
        } else {
            // result[0] is "true" on success. Otherwise result[1] carries the message shown in the
            // error dialog.
            if (result[0].equals("true")) {
                if (canMakeSmores()) {
                    initPermissionRequest();
                } else {
                    // When no permission request is needed, the lesson starts 1.5 s after setup.
                    Handler handlerStartLesson = new Handler();
                    handlerStartLesson.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            network.startLesson(context);
                        }
                    }, 1500);

                }
            } else {
                ErrorDialogFragment errorDialogFragment =
                        ErrorDialogFragment.newInstance(this, "PocketSphinx", result[1]);
                errorDialogFragment.setCancelable(false);
                errorDialogFragment.show(getFragmentManager(), "dialog");
            }
        }
    }

    @Override
    public void onUpdateVocabFinish() {
        // The recognizer starts only after the vocabulary update has finished, listening with
        // TIMEOUT_SR (5,000 ms).
        speechRecognizerManager.startSpeechRecognizer(R.raw.micss, TIMEOUT_SR, false);
    }

    private void updateVocab() {
        String vocab = AppUtil.processStringSrNumberUpdateVocab(currentText, currentSrNumber);
        // In a comprehension, the expected answer is contentCorrect rather than the displayed
        // text.
        if (nowPlaying.equals("comprehension")) {
            vocab = AppUtil.processStringSrNumberUpdateVocab(contentCorrect, currentSrNumber);
        }
        // The vocabulary becomes the single expected phrase; the second array is passed empty.
        speechRecognizerManager.updateVocabulary(new String[]{vocab}, new String[0]);
    }

    private void checkSpeechNoInteraction() {
        // The first two timeouts in a row re-prompt with the incorrect response. The third resets
        // the counter and pauses the lesson: at 0 or 1 the counter increments, at 2 the lesson
        // pauses.
        if (CURRENT_TIMEOUT_ATTEMPT == 2) {
            CURRENT_TIMEOUT_ATTEMPT = 0;
            isWaitingAnswer = false;
            isButtonRecordPressed = false;
            pauseLesson();
        } else {
            CURRENT_TIMEOUT_ATTEMPT++;
            isWaitingAnswer = true;
            findTeacherResponseIndex(presentationInCorrectResponse, null);
        }
    }

    /**
     * Scores a spoken answer outside comprehensions. An exact match ignoring case, or a result
     * within the SR tolerance, counts as correct.
     */
    private void checkSpeech(String result, List<String> words, List<Double> scores) {
        if (isSr) {
            totalSrAttempt++;
            List<String> unk = speechRecognizerManager.getRecognizer().getDynamicDictionary().getUnsupportedWords();
            String correctAnswer = AppUtil.processStringSrNumberCorrectAnswer(currentText, currentSrNumber, unk);
            SpeechResult speechResult =
                    AppUtil.getSpeechResultScores(context, result, correctAnswer, currentText, currentSrNumber, words, scores, unk);
            String text = speechResult.getHtmlResult();
            if (isShowSrResult) {
                textViewQuestionText.setVisibility(View.VISIBLE);
            }
            textViewQuestionText.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
            int countBlack = 0;
            if (text.contains("<font color='black'>")) {
                countBlack++;
            }
            @SuppressWarnings("UnusedAssignment") int countGreen = 0;
            if (text.contains("<font color='red'>")) {
                countGreen++;
            }
            Log.d("RESULT", result);
            Log.d("TEXT", AppUtil.removePunctuation(currentText));
            if (result.equalsIgnoreCase(correctAnswer) ||
                    appUtil.calculateSrTolerance(speechResult.getTotalWordsCount(),
                            speechResult.getBadAnswerCount(),
                            speechResult.getFairAnswerCount(),
                            speechResult.getGoodAnswerCount(),
                            newStudyPathManager.getSrToleranceId())) {
                totalSrCorrect++;
                //calculate point
                int point;

                // correctPoint takes precedence. srPoints is used only when correctPoint is null
                // and the array is non-empty. Otherwise the mastery-test point system is called
                // with a null correctPoint.
                if (correctPoint != null) {
                    point = AppUtil.calculatePointSystemMasteryTest(context, "type_pointsytem_quiz_correct_mastery_test",
                            CURRENT_STEP, CURRENT_ANSWER_ATTEMPT, correctPoint);
                } else {
                    if (srPoints != null && isSr && srPoints.length > 0) {
                        point = AppUtil.calculateSRPointFromJson(context, CURRENT_ANSWER_ATTEMPT,
                                MAX_ATTEMPT_ANSWER, srPoints);
                    } else {
                        point = AppUtil.calculatePointSystemMasteryTest(context, "type_pointsytem_quiz_correct_mastery_test",
                                CURRENT_STEP, CURRENT_ANSWER_ATTEMPT, correctPoint);
                    }
                }

                setPointInDrawer();
                startAnimationPoint(point);
                Log.d("point", "point: " + point);
                isWaitingAnswer = false;
                isButtonRecordPressed = false;
                findTeacherResponseIndex(presentationCorrectResponse, null);

            } else {
                // A retry is offered only while another attempt remains after this one. With
                // MAX_ATTEMPT_ANSWER of 1, the first wrong answer goes straight to "continue".
                // With 3, the first two wrong answers are retried and the third continues.
                if (CURRENT_ANSWER_ATTEMPT + 1 < MAX_ATTEMPT_ANSWER) {
                    CURRENT_ANSWER_ATTEMPT++;
                    isWaitingAnswer = true;
                    findTeacherResponseIndex(presentationInCorrectResponse, null);
                } else {
                    isWaitingAnswer = false;
                    findTeacherResponseIndex("continue");
                    isButtonRecordPressed = false;
                }
            }
        } else {
            // Without SR scoring there is no grading; the recording is only played back, and only
            // when compare mode is already on.
            if (isCompare) {
                playAudioCompare();
            }
        }

    }


    private void doActions(List<ActionValue> actions) {
        for (ActionValue action : actions) {
            // Answer counters are reset before every action, so each jump starts with fresh
            // attempt counts.
            resetAmountPressAndAttempt();
            switch (action.type) {
                case "goToPlaylist":
                    currentFlowPosition = 0;
                    // Action values arrive as a generic Number (Integer or Double), so intValue()
                    // is used and any fraction is truncated.
                    currentPlaylistPosition = ((Number) action.values[0]).intValue();
                    runPlaylist();
                    break;
                case "goToNextPlaylist":
                    currentFlowPosition = 0;
                    currentPlaylistPosition++;
                    runPlaylist();
                    break;
                case "autoJumpComprehensions":
                    currentFlowPosition = 0;
                    FlowLesson flowLesson =
                            findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
                    Playlist checkHead = flowLesson.playlistList.get(currentFlowPosition);

                    for (int i = currentFlowPosition; i < flowLesson.playlistList.size(); i++) {
                        Playlist tmp = flowLesson.playlistList.get(i);
                        boolean isComprehensionFlow = tmp.flowType.equals("comprehension");

                        // The single & evaluates checkShufflerLevel for every entry, not only
                        // comprehension ones. The first match counting from index 0 is run; if
                        // none matches, no playlist starts.
                        if (isComprehensionFlow & checkShufflerLevel(tmp.shufflerLevel)) {
                            currentPlaylistPosition = i;
                            runPlaylist();
                            break;
                        }
                    }
                    break;
                case "finishLesson":
                    flowLesson = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
                    currentFlowPosition = 0;
                    // Puts the playlist position past the last index of the current flow (size +
                    // 1), so runPlaylist finds no playlist at that position.
                    currentPlaylistPosition = flowLesson.playlistList.size() + 1;
                    runPlaylist();
                    break;
                case "goToPresentation":
                    Log.d(getClass().getSimpleName(), "goToPresentation: " + ((Number) action.values[0]).intValue());
                    // A failure inside this block is logged and the action is skipped.
                    try {
                        resetAmountPressAndAttempt();
                        currentFlowPosition = ((Number) action.values[0]).intValue();
                        runFlowPresentation(true);
                    } catch (RuntimeException exc) {
                        Log.e("Cannot parse " + action.id, exc.getMessage());
                    }
                    break;
            }
        }
    }

    /**
     * Scores a spoken comprehension answer, records both answers and the duration, updates the
     * stored shuffler level and schedules the teacher response.
     */
    private void checkSpeechComprehension(String result, String correctAnswer, List<String> words, List<Double> scores) {
        totalSrAttempt++;
        // The stored level is a string that must be in dot-decimal form, as it is written further
        // down.
        float d = Float.parseFloat(DSAPreferences.getInstance(context).getCurrentLevel());

        // chosenPlaylistFlowIndexes maps the flow position to an index in comprehensionList, so
        // both must stay aligned with currentFlowPosition.
        int index = chosenPlaylistFlowIndexes.get(currentFlowPosition);
        Comprehension comprehension = comprehensionList.get(index);
        initComprehensionInfo(comprehension);

        correctAnswers.add(correctAnswer);
        userAnswers.add(result);

        finishTime = AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime());
        userResponse.setDuration(buttonManager.getAnswerDuration());

        if (isSr) {
            String strippedCorrect = AppUtil.processStringSrNumber(correctAnswer, currentSrNumber);
            SpeechResult speechResult =
                    AppUtil.getSpeechResultScores(result, strippedCorrect, correctAnswer, currentSrNumber, words, scores);
            String text = speechResult.getHtmlResult();
            if (isShowSrResult) {
                textViewQuestionText.setVisibility(View.VISIBLE);
            }
            textViewQuestionText.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
            userResponse.setUserAnswerTextOnScreen(speechResult.getUserAnswerTextOnScreen());

            int dataCollectionType = 0;
            String correctIncorrectResponse;
            Option correctOption = null;
            float s;

            if (result.equalsIgnoreCase(strippedCorrect) ||
                    appUtil.calculateSrTolerance(speechResult.getTotalWordsCount(),
                            speechResult.getBadAnswerCount(),
                            speechResult.getFairAnswerCount(),
                            speechResult.getGoodAnswerCount(),
                            newStudyPathManager.getSrToleranceId())) {

                totalSrCorrect++;
                currentComprehensionNumber++;
                isWaitingAnswer = false;
                dataCollectionType = 1;

                playAudioEffect(true);
                // Progress grows by one per comprehension: either here on a correct answer, or
                // below when the attempts run out.
                progressBar.setProgress(progressBar.getProgress() + 1);

                if (comprehension.type.equalsIgnoreCase("srAnswer")) {
                    correctIncorrectResponse = comprehension.correctResponse;
                } else {
                    correctIncorrectResponse = "SRCorrect";
                }

                isWaitingAnswer = false;
                //calculate point
                int point;
                if (correctPoint != null) {
                    point = AppUtil.calculatePointSystemMasteryTest(context, "type_pointsytem_quiz_correct_mastery_test",
                            CURRENT_STEP, CURRENT_ANSWER_ATTEMPT, correctPoint);
                } else {
                    if (srPoints != null && isSr && srPoints.length > 0) {
                        point = AppUtil.calculateSRPointFromJson(context, CURRENT_ANSWER_ATTEMPT,
                                MAX_ATTEMPT_ANSWER, srPoints);
                    } else {
                        point = AppUtil.calculatePointSystemMasteryTest(context, "type_pointsytem_quiz_correct_mastery_test",
                                CURRENT_STEP, CURRENT_ANSWER_ATTEMPT, correctPoint);
                    }
                }

                setPointInDrawer();
                startAnimationPoint(point);

                incrementAnswerAttempt(true);
                // The shuffler level is recalculated from the current level and the answer
                // outcome, then stored below.
                s = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName,
                        lessonDataMaster.lessonName, d, true, true);
                setCurrentShufflerLvl(s);
            } else {
                playAudioEffect(false);
                isWaitingAnswer = true;

                if (comprehension.type.equalsIgnoreCase("srAnswer")) {
                    correctIncorrectResponse = comprehension.incorrectResponse;
                } else {
                    correctIncorrectResponse = "SRIncorrect";
                }

                incrementAnswerAttempt(false);

                // Once the attempts are used up, the comprehension counts as finished, just as on
                // a correct answer. The progress bar advances, the comprehension number moves on
                // and the "correctAnswerIsSR" response is given.
                if (CURRENT_ANSWER_ATTEMPT >= MAX_ATTEMPT_ANSWER) {
                    progressBar.setProgress(progressBar.getProgress() + 1);
                    correctIncorrectResponse = "correctAnswerIsSR";
                    isWaitingAnswer = false;
                    currentComprehensionNumber++;
                }

                s = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName,
                        lessonDataMaster.lessonName, d, true, false);
                setCurrentShufflerLvl(s);

            }
            // Locale.ROOT keeps a dot as the decimal separator, so Float.parseFloat can read the
            // value back on the next answer whatever the device locale. For example, a level of
            // 2.46 is stored as "2.5".
            String val = String.format(Locale.ROOT, "%.1f", s);
            Log.d("to_save1", val);
            DSAPreferences.getInstance(context).setCurrentLevel(val);

            // If several options are flagged correct, the last one wins. It stays null when none
            // is flagged.
            for (int x = 0; x < comprehension.options.size(); x++) {
                if (comprehension.options.get(x).isCorrect) {
                    correctOption = comprehension.options.get(x);
                }
            }

            // 1 records a correct answer and 0 an incorrect one.
            dataCollection(dataCollectionType);

            // Final copies are needed for capture by the anonymous Runnable. The teacher response
            // follows the scoring by 1 second, and the Runnable replaces any earlier one held in
            // the field.
            final String finalCorrectIncorrectResponse = correctIncorrectResponse;
            final Option finalCorrectOption = correctOption;
            findTeacherResponse = new Runnable() {
                @Override
                public void run() {
                    findTeacherResponseIndex(finalCorrectIncorrectResponse, finalCorrectOption);
                }
            };
            myHandler.postDelayed(findTeacherResponse, 1_000L);
        } else {
            if (isCompare) {
                playAudioCompare();
            }
        }
    }

    /**
     * The flag is stored as false once a permission has been asked. clearMarkAsAsked stores true
     * again so it can be asked once more.
     */
    private void markAsAsked(String permissionName) {
        sharedPreferences.edit().putBoolean(permissionName, false).apply();
    }

    private void clearMarkAsAsked(String permissionName) {
        sharedPreferences.edit().putBoolean(permissionName, true).apply();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for request code 104 are handled here.
        if (requestCode == 104) {
            boolean refresh = false;
            boolean rejected = false;
            // Every requested permission is rechecked. Any granted one reruns the playlist and any
            // denied one brings up the dialog, so both can happen on one result.
            for (String perms : permissionsToRequest) {
                if (hasPermission(perms)) {
                    refresh = true;
                } else {
                    rejected = true;
                    permissionsRejected.add(perms);
                }
            }

            if (permissionsRejected.size() > 0) {
                rejected = true;
            }

            if (refresh) {
                runPlaylist();
            }

            if (rejected) {
                showPostRequestDialog();
            }
        }
    }

    private void showPostRequestDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(permissionsRejected.size() +
                " permission(s) were rejected. Allow to Ask Again?");

        alertDialogBuilder.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        for (String permissionName : permissionsRejected) {
                            clearMarkAsAsked(permissionName);
                        }
                    }
                });

        alertDialogBuilder.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog alertDialogFull = alertDialogBuilder.create();
        alertDialogFull.show();
    }

    /**
     * Disables replay and record, and plays the user's recording on a worker thread. Then, 1.5 s
     * later on the UI thread, it plays the original media.
     */
    private void playAudioCompare() {
        showOverlayLayout(true);

        isCompare = true;
        setImageButtonRes(R.id.layout_record_button, R.drawable.btn_earphone_neo);
        buttonManager.setEnableButton(false, R.id.layout_replay_button, R.id.layout_record_button);
        //Play back the recording, then the original media
        compareThread = new Thread(new Runnable() {
            public void run() {
                final RapidRecorder rapidRecorder =
                        speechRecognizerManager.getRecognizer().getRapidRecorder();
                try {
                    rapidRecorder.play(null);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The original media is queued only if the recorder reports it is no
                        // longer playing; otherwise nothing more happens here.
                        if (!rapidRecorder.isPlaying()) {
                            //Give delay 1.5 seconds
                            Handler handlerStartLesson = new Handler();
                            handlerStartLesson.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isWaitingAnswer = false;
                                    nowPlaying = "audio_original";
                                    List<String> filePaths = new ArrayList<>();
                                    filePaths.add(audioDirectory + "/" + currentMediaName);
                                    boolean isVideo = false;
                                    Log.d(getClass().getSimpleName(), "playing audio original - currentMediaName: " + currentMediaName
                                            + " | currentVideoViewId: " + currentVideoViewId);
                                    // For .mp4 media the video view is shown, and playback through
                                    // the audio manager is muted.
                                    if (currentMediaName.contains(".mp4")) {
                                        isVideo = true;
                                        if (!currentVideoViewId.equals("")) {
                                            viewGenerateManager.manageContentView(currentVideoViewId, "video",
                                                    currentMediaName, currentMediaName);
                                        }
                                    }
                                    setImageButtonRes(R.id.layout_record_button, R.drawable.btn_compare_neo);
                                    audioManager.
                                            setAudioFiles(filePaths).
                                            setMute(isVideo).
                                            play();
                                }
                            }, 1_500);
                        }
                    }
                });
            }
        });
        compareThread.start();

    }
}
