package com.belnenex.nsa.fragment;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.AnimationManager;
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.ui.MultiDirectionSlidingDrawer;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.SpeechRecognizerManager;
import com.belnenex.nsa.util.TinyDB;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ComprehensionRunnerFragment extends Fragment implements AnimationListener, ButtonListener, ViewListener, AudioListener, SpeechRecognizerListener, PauseDialogListener, ErrorDialogFragment.OnDialogFragmentClickListener {

    List<LessonDataMaster.AnimationGroup> animationGroupList;
    List<LessonDataMaster.TeacherResponse> teacherResponseList;
    List<Integer> chosenFlowQuestionIndexes;
    LessonDataMaster.Comprehension comprehension;
    int comprehensionId;
    LessonDataMaster lessonDataMaster;
    private boolean isCompare = false;
    private boolean isRedo = false;
    private boolean isTimerShow = false;
    private Handler screenTimeOut;
    private int AMOUNT_OF_PRESS_RECORD = 0;
    private int AMOUNT_OF_PRESS_COMPARE = 0;
    private MultiDirectionSlidingDrawer mDrawer;
    private AudioManager audioManager;
    private SpeechRecognizerManager speechRecognizerManager;
    private AnimationManager animationManager;
    private AppUtil appUtil;
    private List<LessonDataMaster.Response> currentResponses;
    private RelativeLayout viewMaster;
    private RelativeLayout viewContent;
    private ViewGeneratorManager viewGenerateManager = null;
    private ButtonManager buttonManager;
    private NewStudyPathManager newStudyPathManager;
    private TextView textViewQuestionText;
    private TextView textViewSlidePoint;
    private boolean isThisText = false;
    private boolean isThisRecord = false;
    private boolean isProgress = false;
    private boolean isWaitingAnswer = false;
    private boolean isShowSrResult = true;
    private boolean isAllowViewInterruption = false;
    private String[] currentSrNumber;
    private Integer timerTimeoutMillis = null;
    private boolean isPaused = false;
    private Context context;
    private TinyDB tinyDb;
    public Runnable durationRunnable;
    public Timer durationTimer;
    public TimerTask timerTask;
    private int currentFlowQuestionPosition = 0;
    private int currentFlowPositionThatHasRepeat = 0;
    private int currentDelayTime = 0;
    private int currentMediaDuration = 0;
    private int randomItems = 0;
    private String nowPlaying = "";
    private String currentViewGroupId = "";
    private String currentText = "";
    private String currentTextResponse = "";
    private String contentCorrect = "";
    private String currentMediaName = "";
    private String audioDirectory = "";
    private String currentFlowType = "";
    private String currentComprehensionType = "";
    private boolean isAutoNextMedia = false;
    private boolean isDelay = false;
    private boolean isThisRepeat = false;
    private boolean isRecording = false;
    private boolean isAutoRecord = false;
    private boolean isSr = false;
    public ArrayList<Object> clickedViewTagList = new ArrayList<>();
    public int AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
    public int AMOUNT_OF_PRESS_REPLAY = 0;
    public int AMOUNT_OF_PRESS_TEXT = 0;
    public int AMOUNT_OF_PRESS_TEXT_RESPONSE = 0;
    public int TIMEOUT_MILLIS = 15000;
    public int duration = -1;
    public Handler durationHandler = new Handler();
    private Integer srAttempts = null;
    private float[] srDelays = null;
    private float[] srPoints = null;
    private int CURRENT_STEP = 0;
    private int TOTAL_STEP = 0;
    private int MAX_ATTEMPT_ANSWER_GAME = 1;
    private int MAX_ATTEMPT_ANSWER = 2;
    private String CURRENT_LEVEL = "0";
    String lessonModel = "";
    HashMap<LessonDataMaster.Option, Integer> numberOfOptionClicked = new HashMap<>();
    private int pointsInteractivityListening = 0;
    int numbersOfQuestionToAnswer = 0;
    int tempCorrectAnswer = 0;

    /**
     * Reads the playlist settings on every call, paused or not. The question setup below runs only
     * when not paused, so resuming keeps the question state already on screen.
     */
    private void comprehensionRunner() {
        LessonDataMaster.Playlist playlist = getPlaylist();

        buttonManager.initButton(playlist);

        cancelScreenOnTimeOut();

        CURRENT_LEVEL = DSAPreferences.getInstance(context).getCurrentLevel();
        tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", false);

        currentFlowType = playlist.flowType;
        // delayTime is in seconds, e.g. 3 gives 3000 ms.
        currentDelayTime = playlist.delayTime * 1000;
        isAutoRecord = playlist.isAutoRecord;
        isSr = playlist.isSr;
        isCompare = playlist.isCompare;
        isRedo = playlist.isRedo;
        isTimerShow = playlist.isTimerShow;
        srAttempts = playlist.srAttempts;
        srDelays = playlist.srDelays;
        srPoints = playlist.srPoints;
        randomItems = playlist.randomItems;

        // set nowplaying
        if (!isPaused) {
            resetFillInTheBlank();

            disableAllButton();

            nowPlaying = "comprehension";

            countdownShowText(false, currentMediaDuration);

            if (lessonModel.equals("game")) {
                startGameCountdownTimer();
                // Game lessons allow one attempt. Nothing here restores the value of 2 afterwards.
                MAX_ATTEMPT_ANSWER = MAX_ATTEMPT_ANSWER_GAME;
            }

            Log.d(getClass().getSimpleName(), "runFlowComprehension - comprehension: " + comprehension);

            // parse question and randomize / sequence / randomGroup
            List<LessonDataMaster.FlowQuestion> flowQuestionList = comprehension.flowQuestionList;

            // Rebuilt on every unpaused call, so "random" and "randomGroup" picks are drawn again
            // each time. currentFlowQuestionPosition indexes into this fresh list.
            chosenFlowQuestionIndexes = new ArrayList<>();

            currentResponses = comprehension.response;

            currentComprehensionType = comprehension.type;
            isShowSrResult = comprehension.isSrResult;

            Log.d(getClass().getSimpleName(), "currentComprehensionType: " + currentComprehensionType);

            DSAPreferences.isRoleTester(context);

            if (comprehension.duration != null) {
                Log.d("timerTimeout", "timerTimeout: " + comprehension.duration);
                // Duration is in seconds and sets both fields, e.g. 20 gives 20000 ms. The type
                // rules below run later and override TIMEOUT_MILLIS for input and fill-in types.
                TIMEOUT_MILLIS = timerTimeoutMillis = comprehension.duration * 1000;
            }

            int correctAnswer = 0;
            // Counts the correct options. With no options, nothing needs answering.
            for (LessonDataMaster.Option option : comprehension.options) {
                if (option.isCorrect) correctAnswer++;
            }
            numbersOfQuestionToAnswer = correctAnswer;

            // Cleared before each question so earlier clicks and correct answers are not counted
            // again.
            clickedViewTagList.clear();
            tempCorrectAnswer = 0;

            for (int flowIndex = 0; flowIndex < flowQuestionList.size(); flowIndex++) {
                LessonDataMaster.FlowQuestion flowQuestion = flowQuestionList.get(flowIndex);
                String type = flowQuestion.type;
                // Each flow question has its own randomItems, which hides the playlist value held
                // in the field.
                int randomItems = flowQuestion.randomItems;

                if (type.equals("sequence")) {
                    // Only the first index group is used. An empty flowIndex adds nothing.
                    if (flowQuestion.flowIndex.length > 0) { // each index is array, so we choose first array
                        for (int i = 0; i < flowQuestion.flowIndex[0].length; i++) {
                            chosenFlowQuestionIndexes.add(flowQuestion.flowIndex[0][i]);
                        }
                    }
                } else if (type.equals("random")) {
                    ArrayList<Integer> temp = appUtil.getRandomIndexesFromArray(randomItems, flowQuestion.flowIndex);
                    for (int i = 0; i < temp.size(); i++) {
                        chosenFlowQuestionIndexes.add(temp.get(i));
                    }
                } else if (type.equals("randomGroup")) {
                    ArrayList<Integer> temp = appUtil.getRandomGroupIndexesFromArray(randomItems, flowQuestion.flowIndex);
                    for (int i = 0; i < temp.size(); i++) {
                        chosenFlowQuestionIndexes.add(temp.get(i));
                    }
                }

            }

            // show contents based on currentFlowQuestionPosition
            if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size()) {
                int questionIndex = chosenFlowQuestionIndexes.get(currentFlowQuestionPosition);
                LessonDataMaster.Question question = comprehension.questions.get(questionIndex);
                changeBackgroundColor(question.backgroundColor);

                isAllowViewInterruption = AppUtil.checkAllowFlowInterruption(comprehension.type);
                // The overlay goes up only when this comprehension type does not allow
                // interruption.
                if (isAllowViewInterruption) {
                    showOverlayLayout(false);
                } else {
                    showOverlayLayout(true);
                }


                // increase timer for inputAnswer Type
                List<LessonDataMaster.Option> options = comprehension.options;

                int hasCorrectOption = 0;

                for (int i = 0; i < options.size(); i++) {
                    if (options.get(i).isCorrect) hasCorrectOption++;
                }

                if (comprehension.type.equals("inputAnswer") || comprehension.type.equals("inputAnswerTypeIn")) {
                    TIMEOUT_MILLIS = 90000;// 90 sec
                } else if (comprehension.type.equals("fillOnTheBlank")) {
                    // Fill-in with more than one correct option gets 30 s only in exercise
                    // lessons. Otherwise the earlier timeout stays.
                    if (hasCorrectOption > 1) {
                        if (lessonModel.equals("exercise")) {
                            TIMEOUT_MILLIS = 30000;
                        }
                    }
                }

                String viewGroupId = question.viewGroupId;
                Log.d(getClass().getSimpleName(), "runFlowComprehension - currentViewGroupId: " + currentViewGroupId + " vs " + viewGroupId);
                // The view is rebuilt only when the view group changes. Consecutive questions in
                // the same group reuse the existing viewGenerateManager and its views.
                if (!currentViewGroupId.equals(viewGroupId)) {
                    currentViewGroupId = viewGroupId;

                    viewGenerateManager = new ViewGeneratorManager(context, viewMaster, viewContent, findViewGroupById(currentViewGroupId), this, lessonDataMaster.screenMode, getResources().getDimension(R.dimen.layout_button_vertical_width));
                    viewGenerateManager.setBackgroundColor(question.backgroundColor);
                    viewGenerateManager.generateView();
                }

                List<LessonDataMaster.QContent> qContents = question.QContentList;

                List<View> viewList = new ArrayList<>();
                List<String> contentList = new ArrayList<>();
                List animGroupsList = new ArrayList<>();
                List autoNextList = new ArrayList<>();

                boolean hasRule = false;

                currentMediaName = question.media;
                isAutoNextMedia = question.isAutoNext;

                // A question without media never auto-advances on media end.
                if (currentMediaName.equals(""))
                    isAutoNextMedia = false;

                isDelay = question.isDelay;

                // Remembers where repetition should restart.
                if (question.isThisRepeat) {    // from current position
                    isThisRepeat = true;
                    currentFlowPositionThatHasRepeat = currentFlowQuestionPosition;
                } else {
                    isThisRepeat = false;
                }

                // Only the last chosen question waits for an answer. With three chosen indexes,
                // that is position 2.
                if ((chosenFlowQuestionIndexes.size() - 1) == currentFlowQuestionPosition) {
                    isWaitingAnswer = true; // question answer
                } else {
                    isWaitingAnswer = false;
                }

                if (question.isThisText) {
                    isThisText = true;
                    // The trimmed text is kept for comparison, while the untrimmed text is
                    // displayed.
                    currentText = question.text.trim();
                    textViewQuestionText.setText(question.text);
                } else {
                    isThisText = false;
                    currentText = "";
                }

                currentSrNumber = comprehension.srNumber;
                contentCorrect = comprehension.contentCorrect;

                if (question.isThisRecord) {
                    isThisRecord = true;
                } else {
                    isThisRecord = false;
                }

                if (question.isProgress)
                    isProgress = true;
                else
                    isProgress = false;

                boolean isPoint = question.isPoint;

                // Listening points are given only for a progress question with media and a point
                // flag, and only before any replay press. A lesson with one step or none is scored
                // as step 2 rather than CURRENT_STEP.
                if (question.isProgress && !currentMediaName.equals("")) {                                      // LISTEN POINTS
                    if (AMOUNT_OF_PRESS_REPLAY == 0 && isPoint) {
                        int isPointListen;
                        if (TOTAL_STEP <= 1) {
                            isPointListen = AppUtil.calculatePointSystem(context, "type_pointsytem_question_sentence", 2, 0);
                            pointsInteractivityListening = pointsInteractivityListening + isPointListen;
                        } else {
                            isPointListen = AppUtil.calculatePointSystem(context, "type_pointsytem_question_sentence", CURRENT_STEP, 0);
                            pointsInteractivityListening = pointsInteractivityListening + isPointListen;
                        }

                        setPointInDrawer();
                    }
                }

                // Options are handed to the view in the order chosen by the flow option rules.
                List<Integer> temp = getChosenArrayOptions(comprehension);

                for (int i = 0; i < temp.size(); i++) {
                    viewGenerateManager.setContentClick(comprehension.options.get(temp.get(i)));
                }

                for (int i = 0; i < qContents.size(); i++) {
                    LessonDataMaster.QContent qContent = qContents.get(i);
                    String viewId = qContent.viewId;
                    String content = qContent.content;
                    String contentType = qContent.type;
                    // If any content view reports a rule, hasRule becomes true and the question
                    // audio is played muted.
                    if (viewGenerateManager.manageContentView(viewId, contentType, content, currentMediaName, false, currentText, currentTextResponse)) {
                        hasRule = true;
                    }

                    String[] tempAnimationGroups = qContent.animations;
                    boolean[] tempAutoNext = qContent.isAutoNext;

                    // These four lists stay index-aligned with qContents for the animation
                    // manager.
                    viewList.add(viewGenerateManager.getGeneratedView(viewId));
                    contentList.add(content);
                    Log.d(getClass().getSimpleName(), "contentNames: " + content);
                    animGroupsList.add(tempAnimationGroups);
                    autoNextList.add(tempAutoNext);
                }

                animationManager.setAnimation(viewList, contentList, animGroupsList, autoNextList).call();

                if (!currentMediaName.equals("")) {
                    List audioList = new ArrayList();
                    // Media names are relative to the current lesson directory.
                    audioList.add(audioDirectory + "/" + currentMediaName);
                    audioManager.setAudioFiles(audioList).setMute(hasRule).play();
                }
            }
        }
    }

    /**
     * Returns the last group with a matching id, or null when none matches.
     */
    private LessonDataMaster.ViewGroup findViewGroupById(String id) {
        LessonDataMaster.ViewGroup viewGroup = null;
        for (int i = 0; i < lessonDataMaster.viewGroupsList.size(); i++) {
            if (lessonDataMaster.viewGroupsList.get(i).viewGroupId.equals(id)) {
                viewGroup = lessonDataMaster.viewGroupsList.get(i);
            }
        }
        return viewGroup;
    }

    /**
     * Only flow options whose shuffler level passes checkShufflerLevel add indexes. Indexes are
     * appended in flow order and may repeat across flows.
     */
    private List<Integer> getChosenArrayOptions(LessonDataMaster.Comprehension comprehension) {
        List<Integer> chosenOptionArrays = new ArrayList<>();
        for (int i = 0; i < comprehension.flowOptionList.size(); i++) {
            // collect shuffle level, random items, and indexes
            float[] shufflerLevel = comprehension.flowOptionList.get(i).shufflerLevel;
            int randomItems = comprehension.flowOptionList.get(i).randomItems;
            // check is shufflerLevel correct
            if (checkShufflerLevel(shufflerLevel)) {
                String type = comprehension.flowOptionList.get(i).type;
                if (type.equals("sequence")) {
                    try {
                        for (int j = 0; j < comprehension.flowOptionList.get(i).flowIndex[0].length; j++) {
                            chosenOptionArrays.add(comprehension.flowOptionList.get(i).flowIndex[0][j]);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        Log.e(getClass().getSimpleName(), "runFlowComprehension: " + e.getCause() + " " + e.getMessage());
                    }
                } else if (type.equals("random")) {
                    ArrayList<Integer> temp = appUtil.getRandomIndexesFromArray(randomItems, comprehension.flowOptionList.get(i).flowIndex);
                    for (int j = 0; j < temp.size(); j++) {
                        chosenOptionArrays.add(temp.get(j));
                    }
                } else if (type.equals("randomGroup")) {
                    ArrayList<Integer> temp = appUtil.getRandomGroupIndexesFromArray(randomItems, comprehension.flowOptionList.get(i).flowIndex);
                    for (int j = 0; j < temp.size(); j++) {
                        chosenOptionArrays.add(temp.get(j));
                    }
                }
            }
        }
        return chosenOptionArrays;
    }

    /**
     * Loads the lesson JSON for the current study path entry. If decoding or parsing fails, an
     * error dialog is shown, lessonDataMaster becomes null and the method returns before
     * comprehension and the other lists are set.
     */
    private void retrieveComprehension() {
        Log.d("jsonFileName", "retrieveComprehension: " + newStudyPathManager.getCurrentLessonJson() + ".json");
        String jsonFileName = newStudyPathManager.getCurrentLessonJson() + ".json";
        String zipName = newStudyPathManager.getCurrentLessonJson();
        Log.d(getClass().getSimpleName(), "jsonFileName: " + jsonFileName);
        CURRENT_STEP = newStudyPathManager.getCurrentStep();
        audioDirectory = NewStudyPathManager.getCurrentLessonDirectory(context);
        Gson gson = new Gson();

        lessonDataMaster = gson.fromJson(appUtil.readTextFileFromStorage(FileManager.getDownloadUnzipFolder(context) + File.separator + newStudyPathManager.getCurrentLessonJson(), newStudyPathManager.getCurrentLessonJson() + "-decrypted.json"), LessonDataMaster.class);

        try {
            String decryptedFilename = newStudyPathManager.getCurrentLessonJson() + "-decrypted.json";
            boolean isFileExists = FileManager.checkFile(FileManager.getDownloadUnzipFolder(context) + File.separator + zipName + File.separator + decryptedFilename);
            if (isFileExists) {
                Log.d("FileManager", decryptedFilename + " is exists. Proceed reading decrypted json");
                lessonDataMaster = gson.fromJson(appUtil.readTextFileFromStorage(FileManager.getDownloadUnzipFolder(context) + File.separator + zipName, newStudyPathManager.getCurrentLessonJson() + "-decrypted.json"), LessonDataMaster.class);
            } else {
                Log.d("FileManager", decryptedFilename + " is NOT exists. Decoding again");
                String jsonFilePath = FileManager.getDownloadUnzipFolder(context) + File.separator + newStudyPathManager.getCurrentLessonJson();
                // The key file name is derived from the lesson JSON name.
                String keyFileName = AppUtil.generateMd5FromString(newStudyPathManager.getCurrentLessonJson()) + ".5";
                String[] decrypt = appUtil.decodeJson(jsonFilePath, keyFileName, zipName);

                Log.d("decodeJson", decrypt[0] + " | " + decrypt[1]);

                // decodeJson reports success as the string "true" in slot 0. Otherwise slot 1
                // holds the message shown to the user.
                if (decrypt[0].equals("true")) {
                    lessonDataMaster = gson.fromJson(appUtil.readTextFileFromStorage(FileManager.getDownloadUnzipFolder(context) + File.separator + zipName, newStudyPathManager.getCurrentLessonJson() + "-decrypted.json"), LessonDataMaster.class);
                } else {
                    ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(this,
                            "Error",
                            decrypt[1]);
                    errorDialogFragment.setCancelable(false);
                    errorDialogFragment.show(getFragmentManager(), "dialog");
                    lessonDataMaster = null;
                    return;
                }
            }
        } catch (JsonSyntaxException | IllegalStateException e) {
            Log.e("error", e.toString());
            ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(this,
                    "Error",
                    e.toString());
            errorDialogFragment.setCancelable(false);
            errorDialogFragment.show(getFragmentManager(), "dialog");
            lessonDataMaster = null;
            return;
        }
        // comprehensionId must be a valid index into comprehensionList.
        comprehension = lessonDataMaster.comprehensionList.get(comprehensionId);
        animationGroupList = lessonDataMaster.animationGroupsList;
        teacherResponseList = lessonDataMaster.teacherResponsesList;
        TOTAL_STEP = lessonDataMaster.flowLessonsList.size();

        lessonModel = lessonDataMaster.modelLesson;

        // This runs after CURRENT_STEP was read, so for exercise lessons CURRENT_STEP keeps the
        // earlier step while the manager is set to 1.
        if (lessonModel.equalsIgnoreCase("exercise"))
            newStudyPathManager.setCurrentStep(1);
    }

    private void updateVocab() {
        Log.d("LessonFragment", "updateVocab()");
        String[] sr_number = new String[1];
        // Only the processed correct content is sent as vocabulary, with an empty second list.
        sr_number[0] = AppUtil.processStringSrNumberUpdateVocab(currentText, currentSrNumber);

        String[] processedString = new String[1];
        processedString[0] = AppUtil.processStringSrNumberUpdateVocab(contentCorrect, currentSrNumber);
        Log.d("processedString", "processedString: " + processedString[0]);
        speechRecognizerManager.updateVocabulary(processedString, new String[]{});
    }

    /**
     * Clears both stored point totals to 0.
     */
    private void flushSummaryPoint() {
        DSAPreferences.getInstance(context).setSummaryPoint(0);
        DSAPreferences.getInstance(context).setInteractivityPoint(0);
    }

    /**
     * Also restores the default 15 s timeout. timerTimeoutMillis is left as it was.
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

    /**
     * Each tick is posted to durationHandler, so duration changes on that handler's thread. The
     * first tick fires at once and turns -1 into 0, so after 5 seconds it reads about 5.
     */
    private void startDurationTimer() {
        durationTimer = new Timer();
        durationRunnable = getDurationRunnable();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                durationHandler.post(durationRunnable);
            }
        };
        durationTimer.scheduleAtFixedRate(timerTask, 0, 1000L);
    }

    private Runnable getDurationRunnable() {
        return () -> {
            duration = duration + 1;
            Log.d("RUNNER_TIMER", duration + "");
        };
    }

    /**
     * Shows the stored interactivity points, not pointsInteractivityListening.
     */
    private void setPointInDrawer() {
        LinearLayout linearLayout = (LinearLayout) mDrawer.getContent();

        textViewSlidePoint = (TextView) linearLayout.findViewById(R.id.textview_slide_point);
        textViewSlidePoint.setText("Points: " + DSAPreferences.getInstance(context).getInteractivityPoints());
    }

    private void cancelAnim() {
        animationManager.pause();
        audioManager.stop();

        // Recording is cancelled only if one is in progress.
        if (isRecording) {
            cancelRecord();
        }
    }

    /**
     * Drops the touch listener and every pending callback. Nulling the handler marks that no
     * timeout is pending.
     */
    public void cancelScreenOnTimeOut() {
        viewContent.setOnTouchListener(null);

        if (screenTimeOut != null) {
            screenTimeOut.removeCallbacksAndMessages(null);
            screenTimeOut = null;
        }
    }

    void resetFillInTheBlank() {
        // The pairs are reset only when something has been clicked.
        if (!numberOfOptionClicked.isEmpty()) {
            viewGenerateManager.resetPairFillInTheBlank();
            numberOfOptionClicked.clear();
        }
    }

    private void disableAllButton() {
        buttonManager.setEnableButton(false, R.id.layout_replay_button, R.id.layout_record_button, R.id.layout_text_button);
    }

    /**
     * Returns the first flow lesson for the step, or null.
     */
    private LessonDataMaster.FlowLesson findFlowIndexBasedOnStep(int step) {
        List<LessonDataMaster.FlowLesson> flowLessonList = lessonDataMaster.flowLessonsList;
        for (int i = 0; i < flowLessonList.size(); i++) {
            if (flowLessonList.get(i).step == step) {
                return flowLessonList.get(i);
            }
        }
        return null;
    }

}
