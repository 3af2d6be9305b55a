package com.belnenex.nsa.fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.icaksama.rapidsphinx.RapidRecorder;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.StartLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.DataCollection;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.model.QuestionWeight;
import com.belnenex.nsa.model.SpeechResult;
import com.belnenex.nsa.model.UserResponse;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.Constant;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.SpeechRecognizerManager;
import com.belnenex.nsa.util.TinyDB;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Drives one lesson: it runs flow actions, scores speech answers against the question text, plays
 * a recording back against the original media, and handles the permission result. Most state lives
 * in fields that the reset methods below restore between questions.
 */
public class LessonFragment extends Fragment implements AnimationListener, ButtonListener, ViewListener, AudioListener, SpeechRecognizerListener, PauseDialogListener, StartLessonListener, StudyRecordResponseListener, ErrorDialogFragment.OnDialogFragmentClickListener {
    public int CURRENT_ANSWER_ATTEMPT = 0, CURRENT_TIMEOUT_ATTEMPT = 0;
    public int AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
    public int AMOUNT_OF_PRESS_REPLAY = 0;
    public int AMOUNT_OF_PRESS_REDO = 0;
    public int AMOUNT_OF_PRESS_TEXT = 0;
    public int AMOUNT_OF_PRESS_TEXT_RESPONSE = 0;
    /**
     * Default answer timeout. Both reset methods set it back to 15000, so any change made during a
     * question lasts only until the next reset.
     */
    public int TIMEOUT_MILLIS = 15000;
    /**
     * Holds QuestionWeight objects. addComprehensionIdx writes a replacement at the list position
     * equal to the comprehension index, so entries must sit at the position that matches their own
     * index.
     */
    private final ArrayList<Object> tempListOfQW = new ArrayList<>();
    UserResponse userResponse;
    List<String> correctAnswers;
    List<String> userAnswers;
    List<LessonDataMaster.Comprehension> comprehensionList;
    DataCollection dataCollection;
    private ViewGeneratorManager viewGenerateManager = null;
    private int currentFlowPosition = 0, currentPlaylistPosition = 0, currentFlowQuestionPosition = 0;
    private String nowPlaying = "", type = "", currentText = "", currentTextResponse = "", currentMediaName = "", currentVideoViewId = "", audioDirectory = "";
    private TinyDB tinyDb;
    private Context context;
    private AudioManager audioManager;
    private ButtonManager buttonManager;
    private LinearLayout layoutButton;
    private View overlayLayout, overlayLayoutButton;
    private TextView textViewQuestionText;
    private float counterLeft;
    private boolean isOverlayLayoutShown = false, isWaitingAnswer = false, isPaused = false, isSr = false, isCompare = false, isShowSrResult = true, isQuestionRepeated = false;
    private SharedPreferences sharedPreferences;
    private ArrayList<String> permissionsToRequest;
    private ArrayList<String> permissionsRejected;
    private MainActivity mainActivity;
    private ProgressBar progressBar;
    String lessonModel, finishTime;
    LessonDataMaster lessonDataMaster;

    private SpeechRecognizerManager speechRecognizerManager;
    private NewStudyPathManager newStudyPathManager;
    private Handler myHandler;
    private float[] srPoints;
    private Runnable findTeacherResponse;
    private int AMOUNT_OF_PRESS_RECORD, AMOUNT_OF_SPEECH_DETECTED, AMOUNT_OF_PRESS_COMPARE;
    private String[] currentSrNumber;
    private int temporaryQw, MAX_SR_ATTEMPT_ANSWER_COMPREHENSION,CURRENT_STEP;
    private AppUtil appUtil;
    private ArrayList<Integer> arraySrAttempts;
    private ArrayList<Integer> arraySrAnswerAttempts;
    private int totalSrAttempt, totalSrCorrect;
    private Thread compareThread;
    private int pointsInteractivityAnswering;
    List<Integer> chosenPlaylistFlowIndexes;

    /**
     * Actions run in list order. Counters and attempts are reset before each action, so every jump
     * starts the next question with fresh counts.
     */
    private void doActions(List<LessonDataMaster.ActionValue> actionValues) {
        for (LessonDataMaster.ActionValue action : actionValues) {
            resetAmountPressAndAttempt();
            Log.d(getClass().getSimpleName(), "postActions - doActions: " + action.type);
            switch (action.type) {
                case "finishLesson":
                    LessonDataMaster.FlowLesson flowLesson = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
                    currentFlowPosition = 0;
                    // Places the playlist position past the last index (5 playlists give 6) before
                    // runPlaylist is called.
                    currentPlaylistPosition = flowLesson.playlistList.size() + 1;
                    runPlaylist();
                    break;
                case "goToPlaylist":
                    currentFlowPosition = 0;
                    currentFlowQuestionPosition = 0;
                    // Action values are read as Number, so a value of 3.0 parsed as a double still
                    // gives position 3.
                    currentPlaylistPosition = ((Number) action.values[0]).intValue();
                    runPlaylist();
                    break;
                case "goToNextPlaylist":
                    // Report data is collected before the position advances, so it belongs to the
                    // playlist that just ended.
                    collectReportData();
                    currentFlowPosition = 0;
                    currentPlaylistPosition = currentPlaylistPosition + 1;
                    runPlaylist();
                    break;
                case "goToPresentation":
                    Log.d(getClass().getSimpleName(), "goToPresentation: " + ((Number) action.values[0]).intValue());
                    // RuntimeException covers a value that is not a Number and an empty values
                    // array. Either one is logged and the action does nothing.
                    try {
                        resetAmountPressAndAttempt();
                        currentFlowPosition = ((Number) action.values[0]).intValue();
                        runFlowPresentation(true, false);
                    } catch (RuntimeException e) {
                        Log.e(getClass().getSimpleName(), "Can not parse Integer in action values " + action.id + " | " + e.getMessage());
                    }
                    break;
                case "goToPresentationRandom":
                    Random rand = new Random();
                    // Picks one of the listed flow positions, each with equal chance.
                    int randIndex = rand.nextInt(action.values.length);
                    try {
                        resetAmountPressAndAttempt();
                        currentFlowPosition = ((Number) action.values[randIndex]).intValue();
                        runFlowPresentation(true, false);
                    } catch (RuntimeException e) {
                        Log.e(getClass().getSimpleName(), "Can not parse Integer in action values " + action.id + " | " + e.getMessage());
                    }
                    break;
                case "autoJumpComprehensions":
                    currentFlowPosition = 0;
                    LessonDataMaster.FlowLesson flowLessonComprehension = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
                    flowLessonComprehension.playlistList.get(currentFlowPosition);
                    // Scans from the first playlist and runs only the first one that is a
                    // comprehension and passes the shuffler level check. If none matches, nothing
                    // runs. The break leaves only this loop.
                    for (int p = currentFlowPosition; p < flowLessonComprehension.playlistList.size(); p++) {
                        LessonDataMaster.Playlist playlist = flowLessonComprehension.playlistList.get(p);
                        boolean isComprehension = playlist.flowType.equals("comprehension");
                        boolean shuffleLvlTrue = checkShufflerLevel(playlist.shufflerLevel);
                        // The single & evaluates both sides, so checkShufflerLevel runs even for
                        // playlists that are not comprehensions.
                        if (shuffleLvlTrue & isComprehension) {
                            currentPlaylistPosition = p;
                            runPlaylist();
                            break;
                        }
                    }
                    break;
            }
        }
    }

    private void addComprehensionIdx(int comprehensionIdx) {
        // A weight never goes below zero. Correct answers decrement temporaryQw, and this clamps
        // it when it is stored.
        if (temporaryQw < 0) temporaryQw = 0;
        QuestionWeight questionWeight = new QuestionWeight();
        questionWeight.setIndex(comprehensionIdx);
        questionWeight.setWeight(temporaryQw);
        long currentTimeMillis = System.currentTimeMillis();
        questionWeight.setDate(currentTimeMillis);
        Log.d(getClass().getSimpleName(), "updateQW - comprehensionIdx: " + comprehensionIdx + ", qw: " + questionWeight.getWeight() + ", date: " + questionWeight.getDate());

        // Only an existing entry is replaced. If no entry has this index, the list is left
        // unchanged.
        for (int i = 0; i < tempListOfQW.size(); i++) {
            QuestionWeight qw = (QuestionWeight) tempListOfQW.get(i);
            if (qw.getIndex() == comprehensionIdx) {
                tempListOfQW.set(qw.getIndex(), questionWeight);
            }
        }
    }

    /*
     * Entry, answer checking
     * ---------------------------------------------------------------------------------------------
     */
    private void checkSpeechComprehension(String userAnswer, String questionText, List<String> words, List<Double> probabilities) {
        //shuffler
        float currentLevel = Float.parseFloat(DSAPreferences.getInstance(context).getCurrentLevel());
        // Random playlists always score against the first chosen index. Other playlists use the
        // entry at currentFlowPosition.
        boolean isRandom = type.equals("random");
        int comprehensionIdx = isRandom ? chosenPlaylistFlowIndexes.get(0) : chosenPlaylistFlowIndexes.get(currentFlowPosition);
        int correctAnswerIdx = 0;
        LessonDataMaster.Comprehension comprehension = comprehensionList.get(comprehensionIdx);

        initComprehensionInfo(comprehension);
        correctAnswers.add(questionText);
        userAnswers.add(userAnswer);
        finishTime = AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime());
        userResponse.setDuration(buttonManager.getAnswerDuration());

        // Only the speech recognition path scores the answer. In compare mode the recording is
        // played back instead.
        if (isSr) {
            buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
            totalSrAttempt += 1;
            printLogPoints();

            List<String> dynamicDictionary = speechRecognizerManager.getRecognizer().getDynamicDictionary().getUnsupportedWords();

            String processedQuestionText = AppUtil.processStringSrNumberCorrectAnswer(questionText, currentSrNumber, dynamicDictionary);
            SpeechResult speechResult = AppUtil.getSpeechResultScores(context, userAnswer, processedQuestionText, questionText, currentSrNumber, words, probabilities, dynamicDictionary, Constant.ignoreWords);
            String result = speechResult.getHtmlResult();

            if (isShowSrResult) {
                textViewQuestionText.setVisibility(View.VISIBLE);
            }
            textViewQuestionText.setText(Html.fromHtml(result), TextView.BufferType.SPANNABLE);
            userResponse.setUserAnswerTextOnScreen(speechResult.getUserAnswerTextOnScreen());

            boolean srToleranceCorrect;
            float lvl;
            String audioCorrectness;
            int isCorrect;
            // A case-insensitive exact match with the processed question text counts as correct
            // without the tolerance check. Otherwise the bad, fair and good word counts decide.
            if (!userAnswer.equalsIgnoreCase(processedQuestionText)) {
                srToleranceCorrect = appUtil.calculateSrTolerance(speechResult.getTotalWordsCount(), speechResult.getBadAnswerCount(), speechResult.getFairAnswerCount(), speechResult.getGoodAnswerCount(), newStudyPathManager.getSrToleranceId());
                if (!srToleranceCorrect) {
                    playAudioEffect(false);
                    disableAllButton();

                    isWaitingAnswer = true;
                    audioCorrectness = comprehension.type.equalsIgnoreCase("srAnswer") ? comprehension.incorrectResponse : "SRIncorrect";
                    // The attempt is counted before the limit check, so the failing attempt itself
                    // can reach MAX_SR_ATTEMPT_ANSWER_COMPREHENSION.
                    incrementAnswerAttempt(false);
                    // When attempts run out, the question is closed as finished. Progress
                    // advances, waiting stops, and the teacher plays the correct answer instead of
                    // the incorrect response.
                    if (CURRENT_ANSWER_ATTEMPT >= MAX_SR_ATTEMPT_ANSWER_COMPREHENSION) {
                        isQuestionRepeated = false;
                        progressBar.setProgress(progressBar.getProgress() + 1);
                        isWaitingAnswer = false;
                        audioCorrectness = "correctAnswerIsSR";
                    } else if (AMOUNT_OF_PRESS_REDO == 0) {
                        // Attempts are recorded only while redo has not been pressed, so a redone
                        // question adds no extra entries.
                        arraySrAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                        arraySrAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                        printLogPoints();
                    }

                    lvl = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName, lessonDataMaster.lessonName, currentLevel, true, false);
                    setCurrentShufflerLvl(lvl);

                    isCorrect = 0;
                } else {
                    temporaryQw--;
                    totalSrCorrect++;
                    printLogPoints();

                    isWaitingAnswer = false;
                    isQuestionRepeated = false;
                    playAudioEffect(true);
                    disableAllButton();

                    progressBar.setProgress(progressBar.getProgress() + 1);
                    audioCorrectness = comprehension.type.equalsIgnoreCase("srAnswer") ? comprehension.correctResponse : "SRCorrect";
                    int point;
                    // Points from the lesson's srPoints array take precedence. The built-in point
                    // system is used only when that array is null or empty.
                    if (srPoints != null && srPoints.length > 0) {
                        point = AppUtil.calculateSRPointFromJson(context, CURRENT_ANSWER_ATTEMPT, MAX_SR_ATTEMPT_ANSWER_COMPREHENSION, srPoints);
                    } else {
                        boolean isBasicModel = lessonModel.equalsIgnoreCase("basic");
                        point = AppUtil.calculatePointSystem(context, "type_pointsytem_quiz_correct", CURRENT_STEP, CURRENT_ANSWER_ATTEMPT, isBasicModel);
                    }
                    pointsInteractivityAnswering += point;
                    setPointInDrawer();
                    startAnimationPoint(point);

                    if (AMOUNT_OF_PRESS_REDO == 0) {
                        // Recorded before the attempt counter is incremented, so a first-try
                        // success stores 1.
                        arraySrAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                        arraySrAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                        printLogPoints();
                    }

                    incrementAnswerAttempt(true);
                    lvl = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName, lessonDataMaster.lessonName, currentLevel, true, true);
                    setCurrentShufflerLvl(lvl);

                    isCorrect = 1;
                }

            } else {
                temporaryQw--;
                totalSrCorrect++;
                printLogPoints();

                isWaitingAnswer = false;
                isQuestionRepeated = false;
                playAudioEffect(true);
                disableAllButton();

                progressBar.setProgress(progressBar.getProgress() + 1);
                audioCorrectness = comprehension.type.equalsIgnoreCase("srAnswer") ? comprehension.correctResponse : "SRCorrect";
                int point;
                if (srPoints != null && srPoints.length > 0) {
                    point = AppUtil.calculateSRPointFromJson(context, CURRENT_ANSWER_ATTEMPT, MAX_SR_ATTEMPT_ANSWER_COMPREHENSION, srPoints);
                } else {
                    boolean isBasicModel = lessonModel.equalsIgnoreCase("basic");
                    point = AppUtil.calculatePointSystem(context, "type_pointsytem_quiz_correct", CURRENT_STEP, CURRENT_ANSWER_ATTEMPT, isBasicModel);
                }
                pointsInteractivityAnswering += point;
                setPointInDrawer();
                startAnimationPoint(point);

                if (AMOUNT_OF_PRESS_REDO == 0) {
                    arraySrAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                    arraySrAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                    printLogPoints();
                }

                incrementAnswerAttempt(true);
                lvl = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName, lessonDataMaster.lessonName, currentLevel, true, true);
                setCurrentShufflerLvl(lvl);

                isCorrect = 1;
            }

            //Set shuffle lvl
            String strCurrentLvl = String.format(Locale.ROOT, "%.1f", lvl);
            Log.d("to_save1", strCurrentLvl);
            DSAPreferences.getInstance(context).setCurrentLevel(strCurrentLvl);
            //shuffler end

            //get correct answer
            LessonDataMaster.Option correctOption = null;
            // If several options are marked correct, the last one wins. If none is, correctOption
            // stays null and null is passed on.
            for (int i = 0; i < comprehension.options.size(); i++) {
                if (comprehension.options.get(i).isCorrect) {
                    correctAnswerIdx = i;
                    correctOption = comprehension.options.get(correctAnswerIdx);
                }
            }
            //Log data
            dataCollection(isCorrect);
            addComprehensionIdx(comprehensionIdx);

            // Copied into final locals so the anonymous Runnable can capture them.
            String finalAudioCorrectness = audioCorrectness;
            LessonDataMaster.Option finalCorrectOption = correctOption;
            findTeacherResponse = new Runnable() {
                @Override
                public void run() {
                    findTeacherResponseIndex(finalAudioCorrectness, finalCorrectOption);
                }
            };
            // The teacher response runs one second later on myHandler. The Runnable is kept in a
            // field, so it stays reachable after this method returns.
            myHandler.postDelayed(findTeacherResponse, 1000);

        } else if (isCompare) {
            playAudioCompare();
        }
    }

    /*
     * Permission
     * ---------------------------------------------------------------------------------------------
     */
    private void markAsAsked(String permission) {
        // A stored value of false means the permission was already asked. clearMarkAsAsked stores
        // true to allow asking again.
        sharedPreferences.edit().putBoolean(permission, false).apply();
    }

    private void clearMarkAsAsked(String permission) {
        sharedPreferences.edit().putBoolean(permission, true).apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // This case handles request code 104. Playback starts if at least one requested
            // permission is granted, even when others were rejected.
            case 104: {
                boolean hasPermission = false;
                for (String perm : permissionsToRequest) {
                    if (hasPermission(perm)) {
                        hasPermission = true;
                    } else {
                        permissionsRejected.add(perm);
                    }
                }

                boolean shouldAsk = false;
                if (permissionsRejected.size() > 0) {
                    shouldAsk = true;
                }

                if (hasPermission) {
                    runPlaylist();
                }

                if (shouldAsk) {
                    showPostRequestDialog();
                }
            }
            break;
        }
    }

    private void showPostRequestDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The count comes from permissionsRejected, which onRequestPermissionsResult adds to.
        builder.setMessage(permissionsRejected.size() + " permission(s) were rejected. Allow to Ask Again?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                for (String permission : permissionsRejected) {
                    clearMarkAsAsked(permission);
                }
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /*
     * Audio Manager
     */
    private void playAudioCompare() {
        // Sets the flag that hides the hold-to-speak pop-up, and disables replay, record and text
        // while the comparison plays.
        tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", true);
        nowPlaying = "audio_compare";
        showOverlayLayout(true);
        isCompare = true;
        setImageButtonRes(R.id.layout_record_button, R.drawable.btn_earphone_neo);
        buttonManager.setEnableButton(false, R.id.layout_replay_button, R.id.layout_record_button, R.id.layout_text_button);
        compareThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Recorder playback runs off the UI thread. Views are touched only inside
                // runOnUiThread.
                final RapidRecorder rapidRecorder = speechRecognizerManager.getRecognizer().getRapidRecorder();
                try {
                    rapidRecorder.play(null);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Once the recording is no longer playing, the original plays after 1500
                        // ms, unless the lesson was paused in the meantime.
                        if (!rapidRecorder.isPlaying()) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isPaused) {
                                        Log.d("T_TAudio", "Start Audio Original");
                                        nowPlaying = "audio_original";
                                        isWaitingAnswer = false;

                                        List<String> audioFileList = new ArrayList<>();
                                        audioFileList.add(audioDirectory + "/" + currentMediaName);

                                        boolean isMute = false;
                                        Log.d(getClass().getSimpleName(), "playing audio original - currentMediaName: " + currentMediaName + " | currentVideoViewId: " + currentVideoViewId);
                                        // For an .mp4 original the audio player is muted, and the
                                        // video view is refreshed when an id for it is known.
                                        if (currentMediaName.contains(".mp4")) {
                                            isMute = true;
                                            if (!currentVideoViewId.equals("")) {
                                                viewGenerateManager.manageContentView(currentVideoViewId, "video", currentMediaName, currentMediaName, false, currentText, currentTextResponse);
                                            }
                                        }

                                        setImageButtonRes(R.id.layout_record_button, R.drawable.btn_compare_neo);
                                        audioManager.setAudioFiles(audioFileList).setMute(isMute).play();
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

    private void resetButtonRecord() {
        setImageButtonRes(R.id.layout_record_button, R.drawable.selector_btn_record_neo);
        setImageButtonRes(R.id.layout_replay_button, R.drawable.selector_btn_repeat_neo);
        setRecordButtonClick(layoutButton.findViewById(R.id.layout_record_button));
    }

    private void setRecordButtonClick(View view) {
        if (view.findViewById(R.id.imagebutton_record) != null) {
            buttonManager.setButtonClick(view.findViewById(R.id.imagebutton_record));
        }
    }

    /*
     * Others
     * ---------------------------------------------------------------------------------------------
     */
    private void resetAmountPressAndAttempt() {
        // Full reset between questions. It also clears the answer and timeout attempts, the redo
        // and speech-detected counts, and counterLeft, which resetAmountPress keeps.
        counterLeft = 0f;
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

    /**
     * Clears only the button press counts and the timeout. Answer attempts survive, so a
     * question's attempt limit still applies.
     */
    private void resetAmountPress() {
        AMOUNT_OF_PRESS_REPLAY = 0;
        AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
        AMOUNT_OF_PRESS_COMPARE = 0;
        AMOUNT_OF_PRESS_RECORD = 0;
        AMOUNT_OF_PRESS_TEXT = 0;
        AMOUNT_OF_PRESS_TEXT_RESPONSE = 0;
        TIMEOUT_MILLIS = 15000;
    }

    private void showOverlayLayout(boolean flag) {
        // INVISIBLE keeps the overlay's space in the layout. Only this overlay's state is tracked
        // in a flag; the button overlay has none.
        isOverlayLayoutShown = flag;
        overlayLayout.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
    }

    private void showOverlayLayoutButton(boolean flag) {
        overlayLayoutButton.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
    }
}
