package com.belnenex.nsa.fragment;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.StartLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.CertMenuData;
import com.belnenex.nsa.model.DataCollection;
import com.belnenex.nsa.model.DsaStudyRecord;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.Constant;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.TinyDB;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * This fragment drives one lesson through playlists, flows, questions and responses. It receives
 * the animation, button, audio, speech and dialog callbacks and builds the study record at the
 * end.
 */
public class LessonFragment extends Fragment implements AnimationListener, ButtonListener, ViewListener, AudioListener, SpeechRecognizerListener, PauseDialogListener, StartLessonListener, StudyRecordResponseListener, ErrorDialogFragment.OnDialogFragmentClickListener {

    private ViewGeneratorManager viewGenerateManager = null;
    private ButtonManager buttonManager;

    private ArrayList<Integer> arrayAnswerAttempts;
    private ArrayList<Integer> arraySrAttempts;
    private ArrayList<Integer> arraySrAnswerAttempts;

    private int totalFirstAttemptCorrect;
    private int totalAnswerCorrect;
    private int totalAnswerAttempt;
    private int totalSrCorrect;
    private int totalSrFirstAttemptCorrect;
    private int totalSrAttempt;
    private int totalSrQuestion;

    private int pointsInteractivityListening;
    private int pointsInteractivityRepeating;
    private int pointsInteractivityRecording;
    private int pointsInteractivityComparing;
    private int pointsInteractivityText;
    private int pointsInteractivitySpeech;
    private int pointsInteractivityAnswering;
    private int pointsInteractivityCapped;
    private int pointsInteractivityRaw;

    private int pointAccuracy;
    private int pointCompletionBonus;
    private DsaStudyRecord dsaStudyRecord;
    private TinyDB tinyDb;

    private Date startingAt;
    private Date finishAt;
    List<Integer> chosenPlaylistFlowIndexes;
    List<Integer> chosenFlowQuestionIndexes;
    LessonDataMaster lessonDataMaster;
    LessonDataMaster.Option currentOption;
    DataCollection dataCollection;

    private int totalRepeat;
    private int totalFirstRepeat;
    private int totalMic;
    private int totalFirstMic;

    /**
     * Positions nest from playlist to flow to question to response. Each inner one is reset to 0
     * when the outer one advances.
     */
    private int currentFlowPosition = 0;
    private int currentPlaylistPosition = 0;

    private int currentFlowQuestionPosition = 0;
    private int currentFlowResponsePosition = 0;
    private int currentDelayTime = 0;
    private int randomItems = 0;
    List<Integer> flowResponseIndexes = new ArrayList<>();

    private String nowPlaying = "";
    private String type = "";
    private String currentViewGroupId = "";
    private String currentMediaName = "";
    private String currentFlowType = "";
    private String startStudyTimeServer = "";

    private boolean isDelay = false;
    private boolean isThisRepeat = false;
    private boolean isThisText = false;
    private boolean isThisRecord = false;
    private boolean isPaused = false;
    private boolean isTimerShow = false;

    private AppUtil appUtil;

    public int AMOUNT_OF_PRESS_REPLAY = 0;
    /**
     * The replay countdown length is 15000 ms, which is 15 seconds.
     */
    public int TIMEOUT_MILLIS = 15000;
    public int AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;

    public int AMOUNT_OF_PHRASE_PLAYED;
    private int AMOUNT_OF_PRESS_RECORD;

    String startTime;
    /**
     * The format is fixed to Locale.US and passed with the paused and resumed lists when computing
     * the study duration.
     */
    SimpleDateFormat timeInformationSdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

    /**
     * These hold pause and resume entries for the duration calculation and are read together with
     * startingAt and finishAt.
     */
    final ArrayList<String> tempPausedList = new ArrayList<>();
    final ArrayList<String> tempResumedList = new ArrayList<>();

    /**
     * This stays -1 unless set elsewhere. It is only logged here, and the record takes its
     * duration from calculateDurationInterval.
     */
    public int duration = -1;

    private Context context;
    private Handler myHandler;

    private NewStudyPathManager newStudyPathManager;

    /**
     * This awards the completion bonus, and possibly the accuracy bonus, for the current lesson
     * step, then saves the temporary cert data.
     */
    private void calculateBonusPointCert() {
        Log.d("calculateBonusPointCert", "started");
        DSAPreferences.getCert(context);
        CertMenuData tempCert = DSAPreferences.getTempCertData(context);
        String currentLessonCode = newStudyPathManager.getCurrentLessonJson();
        int currentStep = newStudyPathManager.getCurrentStep();
        // Both bonuses are granted only the first time this lesson code and step pair is
        // completed. Repeating a completed step gives neither.
        if (!tempCert.isStepCompleted(currentLessonCode, currentStep)) {

            tempCert.flagStepCompleted(currentLessonCode, currentStep);

            pointCompletionBonus = Constant.COMPLETION_BONUS_POINT;
            Log.d("calculateBonusPointCert", "completion bonus point added");

            Log.d("calculateBonusPointCert", "arraySrAttempts size: " + arraySrAttempts.size()
                    + "\narraySrAttempts sum: " + AppUtil.calculateArrayOfInt(arraySrAttempts));


            // && binds tighter than ||, so the accuracy bonus needs either list to have at least 5
            // entries whose sum equals their count. Five SR attempts of 1 each sum to 5 and
            // qualify; four entries never qualify, whatever their values.
            if (arraySrAttempts.size() >= 5
                    && AppUtil.calculateArrayOfInt(arraySrAttempts) == arraySrAttempts.size()
                    || arrayAnswerAttempts.size() >= 5
                    && AppUtil.calculateArrayOfInt(arrayAnswerAttempts) == arrayAnswerAttempts.size()) {

                // The accuracy bonus goes into the point summary right away. The completion bonus
                // above is only kept in pointCompletionBonus.
                DSAPreferences.getInstance(context).addPointSummary(Constant.ACCURACY_POINTS);
                pointAccuracy = Constant.ACCURACY_POINTS;
                Log.d("calculateBonusPointCert", "accuracy bonus point added");
            }

        }

        // The cert data is written back even when the step was already completed.
        DSAPreferences.setTempCertData(context, tempCert);
    }

    /**
     * This counts the SR answer attempts equal to 1 and only logs them with the SR totals. No
     * state changes.
     */
    private void printLogPoints() {
        int total_sr_first_attempt_correct = 0;
        for (int attempt : arraySrAnswerAttempts) {
            if (attempt == 1) {
                total_sr_first_attempt_correct = total_sr_first_attempt_correct + attempt;
            }
        }
        Log.d("XXXPOINT", "INFO! The last point increased info are below:"
                + "\ntotal_sr_first_attempt_correct: " + total_sr_first_attempt_correct
                + "\ntotal_sr_questions: " + totalSrQuestion
                + "\ntotal_sr_correct: " + totalSrCorrect
                + "\ntotal_sr_attempt: " + totalSrAttempt);
    }

    /**
     * This builds the study record from the counters and points, adds the capped interactivity
     * points to the summary and stores the record.
     */
    private void createStudyRecord() {
        Log.d("Lesson Fragment", "createStudyRecord");

        DSAPreferences.getCurrentIndexOfFlowOfDsaFlow(context);
        if (DSAPreferences.useCertMenu(context)) {
            DSAPreferences.getCert(context);
            DSAPreferences.getTempCertData(context).getCurrentIndexOfFlowOfDsaFlow();
        }

        // This sums the seven interactivity components. The raw total is stored in the record as
        // well as the capped one.
        pointsInteractivityRaw = pointsInteractivityRepeating
                + pointsInteractivityAnswering
                + pointsInteractivityRecording
                + pointsInteractivityListening
                + pointsInteractivityText
                + pointsInteractivitySpeech
                + pointsInteractivityComparing;

        // The total is capped at MAX_INTERACTIVITY_POINTS. For example, with a cap of 100,
        // components summing to 130 give 100 capped and 130 raw.
        if (pointsInteractivityRaw > Constant.MAX_INTERACTIVITY_POINTS) {
            pointsInteractivityCapped = Constant.MAX_INTERACTIVITY_POINTS;
        } else {
            pointsInteractivityCapped = pointsInteractivityRaw;
        }
        Log.d("createStudyRecord", "pointsInteractivityRaw : " + pointsInteractivityRaw);
        Log.d("createStudyRecord", "point summary: " + pointsInteractivityCapped);
        // Only the capped value is added to the point summary.
        DSAPreferences.getInstance(context).addPointSummary(pointsInteractivityCapped);

        String lessonModel = newStudyPathManager.getCurrentLessonTypeModel();
        String masteryTestType;
        // An empty lesson type model falls back to the model from the lesson data.
        if(lessonModel.equalsIgnoreCase("")){
            masteryTestType = lessonDataMaster.modelLesson;
        } else {
            masteryTestType = lessonModel;
        }

        // The arguments are positional and must follow the DsaStudyRecord constructor order. Keep
        // the interactivity points in the same order as the setters and logs.
        // arrayAnswerAttempts.size() is the answer question count, which is set again below.
        dsaStudyRecord = new DsaStudyRecord(
                DSAPreferences.getUsername(context),
                lessonDataMaster.productId,
                newStudyPathManager.getCurrentFlowIndex(),
                newStudyPathManager.getCurrentStudyPathId(),
                AppUtil.getUnitFromLessonCode(newStudyPathManager.getCurrentLessonJson()),
                newStudyPathManager.getCurrentLessonName(),
                newStudyPathManager.getCurrentLessonJson(),
                masteryTestType,
                newStudyPathManager.getCurrentLessonType(),
                newStudyPathManager.getCurrentStep(),
                getCurrentShufflerLvl(),
                totalAnswerCorrect,
                totalFirstAttemptCorrect,
                totalAnswerAttempt,
                arrayAnswerAttempts.size(),
                totalSrCorrect,
                totalSrAttempt,
                totalSrFirstAttemptCorrect,
                totalSrQuestion,
                totalRepeat,
                totalFirstRepeat,
                totalMic,
                totalFirstMic,
                AMOUNT_OF_PHRASE_PLAYED,
                pointsInteractivityListening,
                pointsInteractivityRepeating,
                pointsInteractivityRecording,
                pointsInteractivityComparing,
                pointsInteractivityText,
                pointsInteractivitySpeech,
                pointsInteractivityAnswering,
                pointsInteractivityCapped,
                pointsInteractivityRaw,
                pointAccuracy,
                pointCompletionBonus,
                AppUtil.formatDateToFormattedString(startingAt),
                AppUtil.formatDateToFormattedString(finishAt),
                appUtil.calculateDurationInterval(timeInformationSdf, tempPausedList, tempResumedList, startingAt, finishAt),
                lessonDataMaster.flowLessonsList.size(),
                -1,
                -1
        );

        // The server start time wins when present. Otherwise the record's own formatted start time
        // becomes the key suffix.
        String key = startStudyTimeServer.isEmpty() ? dsaStudyRecord.getStartAt() : startStudyTimeServer;
        key = newStudyPathManager.getCurrentLessonJson() + "_" + key; // key built from lesson code and study start time
        // The dataCollection JSON is encoded together with the key, and the encoded text is what
        // the record carries.
        String valueGzip = appUtil.encodeJson(key, new Gson().toJson(dataCollection));
        dsaStudyRecord.setDataCollection(valueGzip);
        dsaStudyRecord.setTotalQuestions(arrayAnswerAttempts.size());
        dsaStudyRecord.setTotalSrQuestions(totalSrQuestion);
        dsaStudyRecord.setMasteryTestTrial(newStudyPathManager.getCurrentMasteryTestTrial());
        dsaStudyRecord.setLessonModel(newStudyPathManager.getCurrentLessonTypeModel());
        dsaStudyRecord.setMasteryTestPoints(newStudyPathManager.getCurrentMasteryTestPoint());
        dsaStudyRecord.setLessonName(newStudyPathManager.getCurrentLessonName());
        dsaStudyRecord.setLessonDesc(newStudyPathManager.getCurrentLessonDescription());
        // Mastery test points are kept only for review_mastery_test lessons. For any other type
        // they are zeroed in both the record and the manager, replacing the value set just above.
        if (!newStudyPathManager.getCurrentLessonType().equalsIgnoreCase("review_mastery_test")) {
            dsaStudyRecord.setMasteryTestPoints(0);
            newStudyPathManager.setCurrentMasteryTestPoint(0);
        }

        // #################ADD_COMPLETION_BONUS#####################
        Log.d("study", "completion bonus added! : " + DSAPreferences.getInstance(context).getCustomPoints());
        // This overrides the completion bonus given to the constructor and the value set in
        // calculateBonusPointCert with the stored custom points. It must run after the record is
        // built.
        dsaStudyRecord.setPointsCompletionBonus(DSAPreferences.getInstance(context).getCustomPoints());
        pointCompletionBonus = DSAPreferences.getInstance(context).getCustomPoints();
        // This is written only after all setters, so the saved record holds the final mastery,
        // lesson and bonus values.
        tinyDb.putObject("studyRecord", dsaStudyRecord);

        Log.d("createStudyRecord", "studyRecord: " + new Gson().toJson(dsaStudyRecord));
        Log.d("createStudyRecord", "dataCollection: " + new Gson().toJson(dataCollection));

        Log.d("DsaStudyRecord", "DsaStudyRecord: "
                + "\nuserId: " + DSAPreferences.getUsername(context)
                + "\nproductId: " + lessonDataMaster.productId
                + "\nflowId: " + newStudyPathManager.getCurrentFlowIndex()
                + "\nflowIdCert: " + newStudyPathManager.getCurrentCertificationLevel()
                + "\nstudyPathIndex: " + newStudyPathManager.getCurrentStudyPathId()
                + "\ncurrentLessonName: " + newStudyPathManager.getCurrentLessonName()
                + "\ncurrentStep: " + newStudyPathManager.getCurrentStep()
                + "\nshufflerLevel: " + getCurrentShufflerLvl()
                + "\ntotalAnswerCorrect: " + totalAnswerCorrect
                + "\ntotalFirstAttemptCorrect: " + totalFirstAttemptCorrect
                + "\ntotalAnswerAttempt: " + totalAnswerAttempt
                + "\ntotalSrCorrect: " + totalSrCorrect
                + "\ntotalSrFirstAttemptCorrect: " + totalSrFirstAttemptCorrect
                + "\ntotalMic: " + totalMic
                + "\nAMOUNT_OF_PRESS_REPLAY: " + AMOUNT_OF_PRESS_REPLAY
                + "\nAMOUNT_OF_PRESS_RECORD: " + AMOUNT_OF_PRESS_RECORD
                + "\nAMOUNT_OF_PHRASE_PLAYED: " + AMOUNT_OF_PHRASE_PLAYED
                + "\npointInteractivityListening: " + pointsInteractivityListening
                + "\npointInteractivityRepeating: " + pointsInteractivityRepeating
                + "\npointInteractivityRecording: " + pointsInteractivityRecording
                + "\npointInteractivityComparing: " + pointsInteractivityComparing
                + "\npointInteractivityText: " + pointsInteractivityText
                + "\npointInteractivitySpeech: " + pointsInteractivitySpeech
                + "\npointInteractivityAnswering: " + pointsInteractivityAnswering
                + "\npointInteractivityCapped: " + pointsInteractivityCapped
                + "\npointInteractivityRaw: " + pointsInteractivityRaw
                + "\npointAccuracy: " + pointAccuracy
                + "\npointCompletionBonus: " + pointCompletionBonus
                + "\nstartingAt: " + AppUtil.formatDateToFormattedString(startingAt)
                + "\nfinishAt: " + AppUtil.formatDateToFormattedString(finishAt)
                + "\nduration: " + duration);
    }

    @Override
    public void onAnimationFinish(boolean isAutoNext) {

        // Callbacks that arrive while paused are ignored entirely, including auto-next.
        if (!isPaused) {
            if (currentFlowType.equals("presentation")) {
                showOverlayLayout(false);
            }

            Log.d(getClass().getSimpleName(), "onAnimationFinish: isAutoNext: " + isAutoNext + " | nowPlaying: " + nowPlaying);

            if (nowPlaying.equals("presentation")) {
                if (isAutoNext) {
                    // With a delay, the buttons are enabled first, and the next index runs after
                    // currentDelayTime milliseconds.
                    if (isDelay) {
                        servingButton();
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                runNextIndex(true, false);
                            }
                        }, currentDelayTime);
                    } else {
                        runNextIndex(true, false);
                    }
                }
            } else if (nowPlaying.equals("comprehension")) {
                Log.d(getClass().getSimpleName(), "onAnimationFinish - nowPlaying: " + nowPlaying + " | isAutoNext: " + isAutoNext + " | currentFlowQuestionPosition:" + currentFlowQuestionPosition
                        + " | chosenFlowQuestionIndexes.size(): "
                        + chosenFlowQuestionIndexes.size());
                if (isAutoNext) {
                    // The question position advances within the flow. After the last question it
                    // wraps to 0 and the flow position is checked instead.
                    if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                        currentFlowQuestionPosition++;
                        resetAmountPress();
                        runFlowComprehension();
                    } else {
                        currentFlowQuestionPosition = 0;
                        // In random mode the part ends after randomItems flows, otherwise after
                        // every chosen playlist flow. Subtracting 1 gives the last index. With
                        // randomItems 3, positions 0 and 1 advance and position 2 ends the part.
                        int max_for_end_part = type.equals("random") ? randomItems : chosenPlaylistFlowIndexes.size();
                        max_for_end_part = max_for_end_part - 1;
                        //							Check position for auto next
                        if (currentFlowPosition < max_for_end_part) {
                            // With media the flow advances on its own. Without media it stays put,
                            // enables the buttons and waits for the user.
                            if (!currentMediaName.equals("")) {
                                currentFlowPosition++;
                                resetAmountPressAndAttempt();
                                runFlowComprehension();
                            } else {
                                showOverlayLayout(false);
                                if (isThisRepeat) {
                                    buttonManager.setEnableButton(true, R.id.layout_replay_button);
                                }

                                // The text button is enabled only after at least two replays for
                                // the text requirement.
                                if (isThisText && AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                                    buttonManager.setEnableButton(true, R.id.layout_text_button);
                                }

                                // The replay countdown starts here, and startTime records when it
                                // began.
                                if (isTimerShow) {
                                    buttonManager.enableCountdown(true, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                                    startTime = AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime());
                                }
                            }
                        } else {
                            // The report data is collected before the positions reset and the next
                            // playlist starts.
                            if (!currentMediaName.equals("")) {
                                collectReportData();
                                currentFlowPosition = 0;
                                currentPlaylistPosition = currentPlaylistPosition + 1;
                                runPlaylist();
                            } else {
                                showOverlayLayout(false);
                                if (isThisRepeat) {
                                    buttonManager.setEnableButton(true, R.id.layout_replay_button);
                                }
                                if (isThisText && AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                                    buttonManager.setEnableButton(true, R.id.layout_text_button);
                                }
                                if (isTimerShow) {
                                    buttonManager.enableCountdown(true, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                                    startTime = AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime());
                                }
                            }
                        }
                    }
                }
            } else if (nowPlaying.equals("response")) {
                if (isAutoNext) {
                    // Responses play one by one through flowResponseIndexes before moving to the
                    // next question.
                    if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                        currentFlowResponsePosition++;
                        resetAmountPressAndAttempt();
                        runFlowResponse(currentOption, false);
                    } else {
                        currentFlowResponsePosition = 0;
                        // The view group id is cleared once all responses for the question are
                        // done.
                        currentViewGroupId = "";

                        Log.d(getClass().getSimpleName(), "nowPlaying = response");

                        Log.d(getClass().getSimpleName(), "currentFlowQuestionPosition : " + currentFlowQuestionPosition + " | chosenFlowQuestionIndexes.length: " + chosenFlowQuestionIndexes.size());

                        //							Next Question
                        if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                            currentFlowQuestionPosition++;
                            resetAmountPressAndAttempt();
                            // The response path resets the view only when moving to another
                            // question or flow.
                            viewGenerateManager.resetView();
                            runFlowComprehension();
                        } else {
                            currentFlowQuestionPosition = 0;
                            int max_for_end_part;
                            if (type.equals("random")) {
                                max_for_end_part = randomItems - 1;
                                // In random mode the indexes are rebuilt before advancing, and
                                // only when another flow remains. Keep generateCurrentIndex before
                                // generateIndexWithPriority.
                                if (currentFlowPosition < max_for_end_part) {
                                    generateCurrentIndex();
                                    generateIndexWithPriority();
                                }
                            } else {
                                max_for_end_part = chosenPlaylistFlowIndexes.size() - 1;
                            }

                            if (currentFlowPosition < max_for_end_part) {
                                currentFlowPosition++;
                                resetAmountPressAndAttempt();
                                viewGenerateManager.resetView();
                                runFlowComprehension();
                            } else {
                                // The report is collected before currentFlowPosition and
                                // currentPlaylistPosition change.
                                collectReportData();
                                currentFlowPosition = 0;
                                currentPlaylistPosition = currentPlaylistPosition + 1;
                                runPlaylist();
                            }
                        }
                    }
                }
            } else if (nowPlaying.equals("response_incorrect")) {
                if (isAutoNext) {
                    if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                        currentFlowResponsePosition++;
                        resetAmountPressAndAttempt();
                        runFlowResponseIncorrect(currentOption, false);
                    } else {
                        currentFlowResponsePosition = 0;
                        // The incorrect-response path resets the view as soon as its responses
                        // end, before the next question is chosen.
                        viewGenerateManager.resetView();
                        currentViewGroupId = "";

                        Log.d(getClass().getSimpleName(), "nowPlaying = response");

                        Log.d(getClass().getSimpleName(), "currentFlowQuestionPosition : " + currentFlowQuestionPosition + " | chosenFlowQuestionIndexes.length: " + chosenFlowQuestionIndexes.size());

                        //							Next Question
                        if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                            currentFlowQuestionPosition++;
                            resetAmountPressAndAttempt();
                            runFlowComprehension();
                        } else {
                            currentFlowQuestionPosition = 0;
                            int max_for_end_part;
                            if (type.equals("random")) {
                                max_for_end_part = randomItems - 1;
                                if (currentFlowPosition < max_for_end_part) {
                                    generateCurrentIndex();
                                    generateIndexWithPriority();
                                }
                            } else {
                                max_for_end_part = chosenPlaylistFlowIndexes.size() - 1;
                            }

                            if (currentFlowPosition < max_for_end_part) {
                                currentFlowPosition++;
                                resetAmountPressAndAttempt();
                                runFlowComprehension();
                            } else {
                                collectReportData();
                                currentFlowPosition = 0;
                                currentPlaylistPosition = currentPlaylistPosition + 1;
                                runPlaylist();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This enables each button allowed by the current item's flags. The text button still needs
     * two replays for the text requirement.
     */
    private void servingButton() {
        Log.d(getClass().getSimpleName(), "servingButton: currentMediaName: " + currentMediaName + "| AMOUNT_OF_PRESS_REPLAY: " + AMOUNT_OF_PRESS_REPLAY);
        if (isThisRepeat) {
            buttonManager.setEnableButton(true, R.id.layout_replay_button);
        }

        if (isThisText && AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
            buttonManager.setEnableButton(true, R.id.layout_text_button);
        }

        if (isThisRecord) {
            buttonManager.setEnableButton(true, R.id.layout_record_button);
        }
    }

}
