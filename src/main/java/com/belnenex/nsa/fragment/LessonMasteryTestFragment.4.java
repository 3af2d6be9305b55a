package com.belnenex.nsa.fragment;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.RepeatedLessonListener;
import com.belnenex.nsa.listener.StartLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.AnimationManager;
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.DsaStudyRecord;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;

/**
 * Fragment that runs a mastery test. It plays comprehension questions from the chosen playlist
 * flows, waits for answers, plays responses, and sends a study record when the test ends. It
 * receives the callbacks for animation, audio, buttons, speech recognition, pause and study-record
 * responses.
 */
public class LessonMasteryTestFragment extends Fragment implements AnimationListener, ButtonListener,
        ViewListener, AudioListener, SpeechRecognizerListener, PauseDialogListener, StartLessonListener,
        ErrorDialogFragment.OnDialogFragmentClickListener, StudyRecordResponseListener, RepeatedLessonListener {

    private DsaStudyRecord dsaStudyRecord;
    LessonDataMaster lessonDataMaster;
    public Handler durationHandler = new Handler();
    public Runnable durationRunnable;
    private Date finishAt;
    public Timer durationTimer;
    String startTime;

    private AnimationManager animationManager;
    private AudioManager audioManager;
    private ViewGeneratorManager viewGenerateManager = null;
    private NewStudyPathManager newStudyPathManager;
    private ButtonManager buttonManager;
    private AppUtil appUtil;
    private Context context;

    List<LessonDataMaster.Comprehension> comprehensionList;
    private List<LessonDataMaster.Response> currentResponses;

    private Handler myHandler;
    private RelativeLayout viewMaster;
    private RelativeLayout viewContent;
    private TextView textViewQuestionText;

    private int flowIndex;
    private int currentComprehensionNumber = 0;
    private int currentFlowPosition = 0;
    private int currentPlaylistPosition = 0;
    private int currentFlowQuestionPosition = 0;
    private int currentFlowResponsePosition = 0;
    private int currentFlowPositionThatHasRepeat = 0;
    private int currentMediaDuration = 0;
    private int currentDelayTime = 0;

    private Integer correctPoint = null;
    private Integer timerTimeoutMillis = null;

    private String nowPlaying = "";
    private String currentViewGroupId = "";
    private String currentText = "";
    private String contentCorrect = "";
    private String currentMediaName = "";
    private String audioDirectory = "";
    private String[] currentSrNumber;
    private String currentFlowType = "";
    private String currentComprehensionType = "";

    private boolean isAutoNextMedia = false;
    private boolean isDelay = false;
    private boolean isThisRepeat = false;
    private boolean isThisText = false;
    private boolean isThisRecord = false;
    private boolean isProgress = false;
    private boolean isWaitingAnswer = false;
    private boolean isPaused = false;
    private boolean isTimerShow = false;
    private boolean isShowSrResult = true;
    private boolean isExitRules = false;

    List<Integer> chosenPlaylistFlowIndexes;
    List<Integer> chosenFlowQuestionIndexes;
    List<Integer> flowResponseIndexes;

    public ArrayList<Object> clickedViewTagList = new ArrayList<>();

    public int AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
    public int TIMEOUT_MILLIS = 15000;
    private boolean isAllowViewInterruption = false;

    LessonDataMaster.Option currentOption;

    int tempCorrectAnswer = 0;
    int numbersOfQuestionToAnswer = 0;

    @Override
    public void onAnimationFinish(boolean isAutoNext) {
        if (!isPaused) {
            if (currentFlowType.equals("presentation")) {
                showOverlayLayout(false);
            }
            Log.d(getClass().getSimpleName(), "onAnimationFinish: isAutoNext: " + isAutoNext + " | nowPlaying: " + nowPlaying);
            if (nowPlaying.equals("presentation")) {
                if (isAutoNext) {
                    if (isDelay) {
                        servingButton();
                        // The buttons are served first, and the flow advances only after
                        // currentDelayTime ms. The check and the increment run inside the posted
                        // runnable, so they read positions as they stand when it fires.
                        myHandler.postDelayed(new Runnable() {
                            public void run() {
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
            } else if (nowPlaying.equals("comprehension")) {
                if (isAutoNext) {
                    if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                        currentFlowQuestionPosition++;
                        resetAmountPress();
                        runFlowComprehension(true);
                    } else {
                        currentFlowQuestionPosition = 0;
                        if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                            // A question with no media does not chain to the next flow. It stops
                            // and waits for the user: the overlay is hidden, the replay and text
                            // buttons are enabled as allowed, and the answer countdown starts.
                            if (!currentMediaName.equals("")) {
                                currentFlowPosition++;
                                resetAmountPressAndAttempt();
                                runFlowComprehension(true);
                            } else {
                                showOverlayLayout(false);
                                if (isThisRepeat) {
                                    buttonManager.setEnableButton(true, R.id.layout_replay_button);
                                }
                                if (isThisText) {
                                    // The text button is offered only after replay has been
                                    // pressed at least twice.
                                    if (AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                                        buttonManager.setEnableButton(true, R.id.layout_text_button);
                                    }
                                }
                                if (isTimerShow) {
                                    buttonManager.enableCountdown(true, true, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                                    // startTime marks when the answer countdown began.
                                    Date date = GregorianCalendar.getInstance().getTime();
                                    startTime = AppUtil.formatDateToFormattedString(date);
                                }
                            }
                        } else {
                            if (!currentMediaName.equals("")) {
                                currentFlowPosition = 0;
                                currentPlaylistPosition++;
                                runPlaylist();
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
                                    buttonManager.enableCountdown(true, true, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                                    Date date = GregorianCalendar.getInstance().getTime();
                                    startTime = AppUtil.formatDateToFormattedString(date);
                                }
                            }
                        }
                    }
                }
            } else if (nowPlaying.equals("response")) {
                if (isAutoNext) {
                    if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                        currentFlowResponsePosition++;
                        resetAmountPressAndAttempt();
                        runFlowResponse(currentOption);
                    } else {
                        // After the last response step, the view is reset and currentViewGroupId
                        // is cleared. runFlowComprehension compares against that id, so clearing
                        // it forces the next question to build its views again.
                        currentFlowResponsePosition = 0;
                        viewGenerateManager.resetView();
                        currentViewGroupId = "";
                        Log.d(getClass().getSimpleName(), "nowPlaying = response");
                        Log.d(getClass().getSimpleName(), "currentFlowQuestionPosition : " + currentFlowQuestionPosition + " | chosenFlowQuestionIndexes.length: " + chosenFlowQuestionIndexes.size());
                        if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                            currentFlowQuestionPosition++;
                            resetAmountPressAndAttempt();
                            runFlowComprehension(false);
                        } else {
                            currentFlowQuestionPosition = 0;
                            if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                                currentFlowPosition++;
                                resetAmountPressAndAttempt();
                                runFlowComprehension(false);
                            } else {
                                currentFlowPosition = 0;
                                currentPlaylistPosition++;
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
                        runFlowResponseIncorrect(currentOption);
                    } else {
                        currentFlowResponsePosition = 0;
                        viewGenerateManager.resetView();
                        currentViewGroupId = "";
                        Log.d(getClass().getSimpleName(), "nowPlaying = response");
                        Log.d(getClass().getSimpleName(), "currentFlowQuestionPosition : " + currentFlowQuestionPosition + " | chosenFlowQuestionIndexes.length: " + chosenFlowQuestionIndexes.size());
                        if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                            currentFlowQuestionPosition++;
                            resetAmountPressAndAttempt();
                            runFlowComprehension(false);
                        } else {
                            currentFlowQuestionPosition = 0;
                            if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                                currentFlowPosition++;
                                resetAmountPressAndAttempt();
                                runFlowComprehension(false);
                            } else {
                                currentFlowPosition = 0;
                                currentPlaylistPosition++;
                                runPlaylist();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the test early when the exit rule for the current comprehension number is met. This
     * check runs before the isPaused check, so it applies even while paused. The comparison is
     * "<=", so a score equal to the rule's score also exits: with rule.score 5 and 5 current
     * points the test stops. On exit the method returns before any view, timer or audio for the
     * next question is set up.
     */
    private void runFlowComprehension(final Boolean isNext) {
        setSrDelays();
        //Exit rules
        if(lessonDataMaster.exitRules!=null){
            int currentPoint =  DSAPreferences.getInstance(context).getCurrentPoints();
            for (LessonDataMaster.ExitRules rule : lessonDataMaster.exitRules) {
                if(currentComprehensionNumber == rule.comprehension){
                    Log.d("exitRules","currentPoint: "+currentPoint+" vs required score: "+rule.score);
                    if (currentPoint <= rule.score){
                        isExitRules = true;
                        durationTimer.cancel();
                        durationHandler.removeCallbacks(durationRunnable);
                        finishAt = GregorianCalendar.getInstance().getTime();
                        Log.d("timestamp","finish at: "+finishAt);
                        stopCountDownTimerMasteryTest();
                        // The record is built, stamped with the points read from preferences, and
                        // then sent. The same points are also handed to the study path manager.
                        createStudyRecord();
                        dsaStudyRecord.setMasteryTestPoints(currentPoint);
                        newStudyPathManager.setCurrentMasteryTestPoint(currentPoint);
                        sendStudyRecord(dsaStudyRecord);
                        return;
                    }
                }
            }
        }
        // While paused, no question is started.
        if (!isPaused) {
            startCountDownTimerMasteryTest();
            resetFillInTheBlank();
            disableAllButton();
            nowPlaying = "comprehension";
            // The text countdown is turned off before the new question is set up.
            countdownShowText(false, currentMediaDuration);
            // An empty flow list skips straight to the next playlist item.
            if (chosenPlaylistFlowIndexes.size() == 0) {
                currentFlowPosition = 0;
                currentPlaylistPosition++;
                runPlaylist();
            } else {
                Log.d(getClass().getSimpleName(), "runFlowComprehension - currentFlowPosition: " + currentFlowPosition);
                flowIndex = chosenPlaylistFlowIndexes.get(currentFlowPosition);
                // An out-of-range flow index shows the index and the list size, then returns
                // without moving any position forward.
                if (flowIndex >= comprehensionList.size()) {
                    Toast.makeText(context, "indexOutOfBounds - index: " + flowIndex + " of size " + comprehensionList.size(), Toast.LENGTH_SHORT).show();
                    return;
                }
                LessonDataMaster.Comprehension comprehension = comprehensionList.get(flowIndex);
                List<LessonDataMaster.FlowQuestion> flowQuestionList = comprehension.flowQuestionList;
                chosenFlowQuestionIndexes = new ArrayList<>();
                //region Do Question
                currentResponses = comprehension.response;
                currentComprehensionType = comprehension.type;
                isShowSrResult = comprehension.isSrResult;
                // Testers see the comprehension id and the current shuffler level.
                if (DSAPreferences.isRoleTester(context)) {
                    String stringId = "Comprehension id: " + flowIndex;
                    String stringLevel = "Current shuffler Level: " + DSAPreferences.getInstance(context).getCurrentLevel();
                    setIdAndSLInfo(stringId, stringLevel);
                }

                // Get correct point
                if (comprehension.point != null) {
                    correctPoint = comprehension.point;
                }

                // Get timer timeout
                if (comprehension.duration != null) {
                    Log.d("timerTimeout", "timerTimeout: " + comprehension.duration);
                    timerTimeoutMillis = comprehension.duration.intValue() * 1000;
                    TIMEOUT_MILLIS = timerTimeoutMillis;
                }
                // The number of answers expected equals the number of correct options, so 2
                // correct out of 4 options means 2 answers. Clicked tags and the running correct
                // count start fresh for each comprehension.
                int numberOfCorrectOptions = 0;
                for (int i = 0; i < comprehension.options.size(); i++) {
                    if (comprehension.options.get(i).isCorrect) {
                        numberOfCorrectOptions += 1;
                    }
                }
                numbersOfQuestionToAnswer = numberOfCorrectOptions;
                clickedViewTagList.clear();
                tempCorrectAnswer = 0;
                //endregion
                // Manage flowQuestion
                int index;
                // "sequence" takes only the first row, flowIndex[0], in order. "random" and
                // "randomGroup" let AppUtil pick randomItems entries. Any other type adds nothing.
                for (int i = 0; i < flowQuestionList.size(); i++) {
                    LessonDataMaster.FlowQuestion flowQuestion = flowQuestionList.get(i);
                    String type = flowQuestion.type;
                    int randomItems = flowQuestion.randomItems;
                    if (type.equals("sequence")) {
                        for (int j = 0; j < flowQuestion.flowIndex[0].length; j++) {
                            index = flowQuestion.flowIndex[0][j];
                            chosenFlowQuestionIndexes.add(index);
                        }
                    } else if (type.equals("random")) {
                        ArrayList<Integer> indexList = appUtil.getRandomIndexesFromArray(randomItems, flowQuestion.flowIndex);
                        for (int j = 0; j < indexList.size(); j++) {
                            index = indexList.get(j);
                            chosenFlowQuestionIndexes.add(index);
                        }
                    } else if (type.equals("randomGroup")) {
                        ArrayList<Integer> groupIndexList = appUtil.getRandomGroupIndexesFromArray(randomItems, flowQuestion.flowIndex);
                        for (int j = 0; j < groupIndexList.size(); j++) {
                            index = groupIndexList.get(j);
                            chosenFlowQuestionIndexes.add(index);
                        }
                    }
                }

                // chosenFlowQuestionIndexes is rebuilt on every call. Because this method runs
                // once per question step, "random" and "randomGroup" flows draw their indexes
                // again at each step. If the position is past the end of the list, nothing is
                // shown and nothing advances.
                if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size()) {
                    int questionFlowIndex = chosenFlowQuestionIndexes.get(currentFlowQuestionPosition);
                    final LessonDataMaster.Question question = comprehension.questions.get(questionFlowIndex);
                    isAllowViewInterruption = AppUtil.checkAllowFlowInterruption(comprehension.type);
                    String backgroundColor = question.backgroundColor;
                    changeBackgroundColor(backgroundColor);
                    // The overlay blocks touches while content plays, unless the comprehension
                    // type allows interruption.
                    if (isAllowViewInterruption) {
                        showOverlayLayout(false);
                    } else {
                        showOverlayLayout(true);
                    }
                    // Input-answer types always get 90000 ms. This runs after the duration
                    // override, so it takes precedence over it.
                    if (comprehension.type.equals("inputAnswer") || comprehension.type.equals("inputAnswerTypeIn")) {
                        TIMEOUT_MILLIS = 90000;
                    }
                    String viewGroupId = question.viewGroupId;
                    Log.d(getClass().getSimpleName(), "runFlowComprehension - currentViewGroupId: " + currentViewGroupId + " vs " + viewGroupId);
                    // Views are regenerated only when the view group changes. Consecutive
                    // questions in the same group reuse the existing views.
                    if (!currentViewGroupId.equals(viewGroupId)) {
                        currentViewGroupId = viewGroupId;
                        viewGenerateManager = new ViewGeneratorManager(context, viewMaster, viewContent, findViewGroupById(currentViewGroupId), this, lessonDataMaster.screenMode, context.getResources().getDimension(R.dimen.layout_button_vertical_width));
                        viewGenerateManager.generateView();
                    }
                    List<LessonDataMaster.QContent> qContentList = question.QContentList;
                    List<View> viewList = new ArrayList<>();
                    List<String> srTextList = new ArrayList<>();
                    List<String[]> animationsList = new ArrayList<>();
                    List<boolean[]> isAutoNextList = new ArrayList<>();
                    boolean isMute = false;
                    String media = question.media;
                    currentMediaName = media;

                    // media audio
                    isAutoNextMedia = question.isAutoNext;
                    // Without media there is no audio to finish, so auto-next is turned off.
                    if (media.equals("")) {
                        isAutoNextMedia = false;
                    }
                    isDelay = question.isDelay;
                    // button repeat
                    if (question.isThisRepeat) {
                        isThisRepeat = true;
                        // Records which question position carries the repeat button.
                        currentFlowPositionThatHasRepeat = currentFlowQuestionPosition;
                    } else {
                        isThisRepeat = false;
                    }
                    // waiting for an answer on the last question
                    if (chosenFlowQuestionIndexes.size() - 1 == currentFlowQuestionPosition) {
                        isWaitingAnswer = true;
                    } else {
                        isWaitingAnswer = false;
                    }
                    // text button
                    if (question.isThisText) {
                        isThisText = true;
                        // currentText is stored trimmed, while the text view shows the untrimmed
                        // text.
                        currentText = question.text.trim();
                        textViewQuestionText.setText(question.text);
                    } else {
                        isThisText = false;
                        currentText = "";
                    }
                    currentSrNumber = comprehension.srNumber;
                    contentCorrect = comprehension.contentCorrect;
                    // record button
                    if (question.isThisRecord) {
                        isThisRecord = true;
                    } else {
                        isThisRecord = false;
                    }
                    if (question.isProgress) {
                        isProgress = true;
                    } else {
                        isProgress = false;
                    }


                    // Options are registered for clicks in the order the flow options chose them.
                    List<Integer> chosenArrayOptions = getChosenArrayOptions(comprehension);
                    for (int i = 0; i < chosenArrayOptions.size(); i++) {
                        viewGenerateManager.setContentClick(comprehension.options.get(chosenArrayOptions.get(i)));
                    }
                    for (int i = 0; i < qContentList.size(); i++) {
                        LessonDataMaster.QContent qContent = qContentList.get(i);

                        String viewId = qContent.viewId;
                        String contentName = qContent.content;
                        String type = qContent.type;
                        String[] animations = qContent.animations;
                        boolean[] isAuto = qContent.isAutoNext;
                        // If any content view reports true, the question audio is muted.
                        if (viewGenerateManager.manageContentView(viewId, type, contentName, media))
                            isMute = true;

                        viewList.add(viewGenerateManager.getGeneratedView(viewId));
                        srTextList.add(contentName);
                        Log.d(getClass().getSimpleName(), "contentNames: " + contentName);
                        animationsList.add(animations);
                        isAutoNextList.add(isAuto);
                    }
                    // Animations start before the audio plays. Their isAutoNext flags drive
                    // onAnimationFinish.
                    animationManager.setAnimation(viewList, srTextList, animationsList, isAutoNextList).call();
                    initComprehensionInfo(comprehension);
                    if (!media.equals("")) {
                        List<String> audioFiles = new ArrayList<>();
                        // Audio files are resolved as audioDirectory + "/" + media.
                        audioFiles.add(audioDirectory + "/" + media);
                        audioManager.setAudioFiles(audioFiles).setMute(isMute).play();
                    }
                }
            }
        }
    }

    /**
     * Builds the option indexes for a comprehension. Only flow options that pass
     * checkShufflerLevel take part, and types are handled as for flow questions. For "sequence",
     * an out-of-range access is caught and logged; this includes a flowIndex with no first row.
     * Any indexes added before the failure are kept.
     */
    private List<Integer> getChosenArrayOptions(LessonDataMaster.Comprehension comprehension) {
        List<Integer> chosenArrayOptions = new ArrayList<>();
        int index;
        for (int i = 0; i < comprehension.flowOptionList.size(); i++) {
            float[] shufflerLevel = comprehension.flowOptionList.get(i).shufflerLevel;
            int randomItems = comprehension.flowOptionList.get(i).randomItems;

            if (checkShufflerLevel(shufflerLevel)) {
                String type = comprehension.flowOptionList.get(i).type;
                if (type.equals("sequence")) {
                    try {
                        for (int j = 0; j < comprehension.flowOptionList.get(i).flowIndex[0].length; j++) {
                            index = comprehension.flowOptionList.get(i).flowIndex[0][j];
                            chosenArrayOptions.add(index);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        Log.e(getClass().getSimpleName(), "runFlowComprehension: " + e.getCause() + " " + e.getMessage());
                    }
                } else if (type.equals("random")) {
                    ArrayList<Integer> indexList = appUtil.getRandomIndexesFromArray(randomItems, comprehension.flowOptionList.get(i).flowIndex);
                    for (int j = 0; j < indexList.size(); j++) {
                        index = indexList.get(j);
                        chosenArrayOptions.add(index);
                    }
                } else if (type.equals("randomGroup")) {
                    ArrayList<Integer> groupIndexList = appUtil.getRandomGroupIndexesFromArray(randomItems, comprehension.flowOptionList.get(i).flowIndex);
                    for (int j = 0; j < groupIndexList.size(); j++) {
                        index = groupIndexList.get(j);
                        chosenArrayOptions.add(index);
                    }
                }
            }
        }
        return chosenArrayOptions;
    }

}
