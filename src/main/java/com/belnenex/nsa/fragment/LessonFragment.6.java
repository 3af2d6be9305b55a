package com.belnenex.nsa.fragment;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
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
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.ComprehensionInformation;
import com.belnenex.nsa.model.DataCollectionOption;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.model.UserResponse;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.TinyDB;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each call of runFlowComprehension renders one question. The playlist, flow and question
 * positions are kept in fields between listener callbacks.
 */
public class LessonFragment extends Fragment implements AnimationListener, ButtonListener, ViewListener, AudioListener, SpeechRecognizerListener, PauseDialogListener, StartLessonListener, StudyRecordResponseListener, ErrorDialogFragment.OnDialogFragmentClickListener {
    private AnimationManager animationManager;
    private AppUtil appUtil;
    private AudioManager audioManager;
    private Context context;
    private TinyDB tinyDb;
    private TextView textViewQuestionText;
    private RelativeLayout viewContent;
    private RelativeLayout viewMaster;
    private ViewGeneratorManager viewGenerateManager = null;
    LessonDataMaster lessonDataMaster;
    List<LessonDataMaster.Presentation> presentationList;

    ComprehensionInformation comprehensionInformation;
    UserResponse userResponse;
    List<String> userAnswers;
    List<Integer> userIds;
    List<String> correctAnswers;
    List<DataCollectionOption> dcOptions;

    List<Integer> chosenFlowQuestionIndexes;
    List<Integer> chosenPlaylistFlowIndexes;
    private int currentQw;
    private List<LessonDataMaster.Response> currentResponses;
    private String[] currentSrNumber;
    private int flowIndex;
    private int currentFlowPosition = 0;
    private int currentPlaylistPosition = 0;
    private int currentFlowQuestionPosition = 0;
    private int currentFlowPositionThatHasRepeat = 0;
    private int currentMediaDuration = 0;
    private int randomItems = 0;
    private Integer timerTimeoutMillis = null;

    private String nowPlaying = "";
    private String flowType = "";
    private String type = "";

    private String currentViewGroupId = "";
    private String currentText = "";
    private String currentTextResponse = "";
    private String contentCorrect = "";
    private String currentMediaName = "";
    private String audioDirectory = "";
    private String currentComprehensionType = "";
    List<LessonDataMaster.Comprehension> comprehensionList;
    private boolean isAutoNextMedia = false;
    private boolean isDelay = false;
    private boolean isThisRepeat = false;
    private boolean isThisText = false;
    private boolean isThisRecord = false;
    private boolean isProgress = false;
    private boolean isWaitingAnswer = false;
    private boolean isPaused = false;
    private boolean isShowSrResult = true;
    private boolean isAllowViewInterruption = false;
    private boolean isUsingQW = true;

    public ArrayList<Object> clickedViewTagList = new ArrayList<>();
    public int CURRENT_ANSWER_ATTEMPT = 0;
    public int AMOUNT_OF_PRESS_REPLAY = 0;
    /**
     * Default of 15 s, which is 15000 ms. It is overwritten per comprehension and never restored.
     */
    public int TIMEOUT_MILLIS = 15 * 1000;
    private int CURRENT_STEP;
    private int TOTAL_STEP;
    private int MAX_ATTEMPT_ANSWER_GAME;
    private int MAX_ATTEMPT_ANSWER;
    private String CURRENT_LEVEL;

    String lessonModel;

    HashMap<LessonDataMaster.Option, Integer> numberOfOptionClicked;
    private int pointsInteractivityListening;
    int numbersOfQuestionToAnswer;
    int tempCorrectAnswer;

    private void runFlowComprehension() {
        cancelScreenOnTimeOut();
        CURRENT_LEVEL = DSAPreferences.getInstance(context).getCurrentLevel();

        TinyDB db = this.tinyDb;
        // This flag is reset on every call, even while paused.
        db.putBoolean("key_is_hide_pop_up_hold_to_speak", false);

        // While paused, only the level refresh and the preference write above happen.
        if (!isPaused) {
            resetFillInTheBlank();
            disableAllButton();
            nowPlaying = "comprehension";

            countdownShowText(false, currentMediaDuration);

            // With no chosen comprehension, reset the flow position and move on to the next
            // playlist entry instead of rendering.
            if (chosenPlaylistFlowIndexes.size() == 0) {
                currentFlowPosition = 0;
                currentPlaylistPosition++;
                runPlaylist();
                return;
            } else {
                if (lessonModel.equals("game")) {
                    startGameCountdownTimer();
                    MAX_ATTEMPT_ANSWER = MAX_ATTEMPT_ANSWER_GAME;
                }
            }
            Log.d(getClass().getSimpleName(), "runFlowComprehension - currentFlowPosition: " + currentFlowPosition);

            // In random mode the first chosen index is always taken, so currentFlowPosition does
            // not select the comprehension.
            if (this.type.equals("random")) {
                flowIndex = chosenPlaylistFlowIndexes.get(0);
            } else {
                flowIndex = chosenPlaylistFlowIndexes.get(currentFlowPosition);
            }

            // flowIndex is used as a position in comprehensionList. When it is too large, a toast
            // is shown and nothing advances, so the same step stays current.
            if (flowIndex >= comprehensionList.size()) {
                Toast.makeText(context, "indexOutOfBounds - index: " + flowIndex + " of size " + comprehensionList.size(), Toast.LENGTH_SHORT).show();
                return;
            }
            LessonDataMaster.Comprehension comprehension = comprehensionList.get(flowIndex);
            List<LessonDataMaster.FlowQuestion> flowQuestionList = comprehension.flowQuestionList;
            // The list is rebuilt on every call, so question indexes are chosen again each time
            // this runs.
            chosenFlowQuestionIndexes = new ArrayList<>();

            currentResponses = comprehension.response;
            currentComprehensionType = comprehension.type;
            isShowSrResult = comprehension.isSrResult;

            Log.d(getClass().getSimpleName(), "currentComprehensionType: " + currentComprehensionType);
            if (DSAPreferences.isRoleTester(context)) {
                String qw = isUsingQW ? String.valueOf(currentQw) : "N/A";
                setIdAndSLInfo("COMP ID: " + flowIndex, "QW: " + qw, "SL: " + DSAPreferences.getInstance(context).getCurrentLevel());
            }

            if (comprehension.duration != null) {
                Log.d("timerTimeout", "timerTimeout: " + comprehension.duration);
                // Duration is in seconds, so 20 becomes 20000 ms. When duration is null,
                // TIMEOUT_MILLIS keeps whatever an earlier comprehension set. The input and blank
                // rules below can still override this value.
                timerTimeoutMillis = comprehension.duration.intValue() * 1000;
                TIMEOUT_MILLIS = timerTimeoutMillis;
            }

            // Counts correct options; this is the number of answers expected for the
            // comprehension.
            int l = 0;
            for (int i = 0; i < comprehension.options.size(); i++) {
                if (comprehension.options.get(i).isCorrect) {
                    l++;
                }
            }

            numbersOfQuestionToAnswer = l;
            // Clicked tags and the correct-answer counter start over for each rendered
            // comprehension.
            clickedViewTagList.clear();
            tempCorrectAnswer = 0;

            // Add flow question index to chosenFlowQuestionIndexes
            for (int i = 0; i < flowQuestionList.size(); i++) {
                LessonDataMaster.FlowQuestion flowQuestion = flowQuestionList.get(i);
                String flowQuestionType = flowQuestion.type;
                int randomItems = flowQuestion.randomItems;
                // Sequence uses only the first row of flowIndex. An empty flowIndex adds nothing.
                if (flowQuestionType.equals("sequence")) {
                    if (flowQuestion.flowIndex.length > 0) {
                        for (int j = 0; j < flowQuestion.flowIndex[0].length; j++) {
                            chosenFlowQuestionIndexes.add(flowQuestion.flowIndex[0][j]);
                        }
                    }
                } else if (flowQuestionType.equals("random")) {
                    ArrayList<Integer> indexes = appUtil.getRandomIndexesFromArray(randomItems, flowQuestion.flowIndex);
                    for (int k = 0; k < indexes.size(); k++) {
                        chosenFlowQuestionIndexes.add(indexes.get(k));
                    }
                } else if (flowQuestionType.equals("randomGroup")) {
                    ArrayList<Integer> indexes = appUtil.getRandomGroupIndexesFromArray(randomItems, flowQuestion.flowIndex);
                    for (int k = 0; k < indexes.size(); k++) {
                        chosenFlowQuestionIndexes.add(indexes.get(k));
                    }
                }
            }

            // When the question position is past the chosen list, nothing is rendered and the
            // method returns silently.
            if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size()) {
                // This local shadows the field. It is a position in comprehension.questions, not
                // in comprehensionList.
                int flowIndex = chosenFlowQuestionIndexes.get(currentFlowQuestionPosition);
                LessonDataMaster.Question question = comprehension.questions.get(flowIndex);

                // When interruption is allowed, the overlay is hidden.
                isAllowViewInterruption = AppUtil.checkAllowFlowInterruption(comprehension.type);

                /**
                 * Setting the screen background color from here
                 */
                String bgColor = question.backgroundColor;
                changeBackgroundColor(bgColor);

                if (isAllowViewInterruption) {
                    showOverlayLayout(false);
                } else {
                    showOverlayLayout(true);
                }

                /**
                 * Longer countdown for typed answers and for exercises with several blanks
                 */
                List<LessonDataMaster.Option> options = comprehension.options;
                int totalOptionsCanClicked = 0;

                for (int i = 0; i < options.size(); i++) {
                    if (options.get(i).isCorrect) {
                        totalOptionsCanClicked++;
                    }
                }

                // Typed answers always get 90 s, whatever the duration says. Fill-in-the-blank
                // gets 30 s only in exercise lessons with more than one correct option; for
                // example, 3 correct options gives 30000 ms.
                if (comprehension.type.equals("inputAnswer") || comprehension.type.equals("inputAnswerTypeIn")) {
                    TIMEOUT_MILLIS = 90 * 1000;
                } else if (comprehension.type.equals("fillOnTheBlank")) {
                    if (totalOptionsCanClicked > 1 && lessonModel.equals("exercise")) {
                        TIMEOUT_MILLIS = 30 * 1000;
                    }
                }

                /**
                 * Setup view group for the question
                 */
                String viewGroupId = question.viewGroupId;
                Log.d(getClass().getSimpleName(), "runFlowComprehension - currentViewGroupId: " + currentViewGroupId + " vs " + viewGroupId);
                // The view tree is rebuilt only when the view group id changes, so consecutive
                // questions in one group reuse the views. viewGenerateManager is created only
                // here, so the first question shown needs a viewGroupId other than the initial
                // empty string.
                if (!currentViewGroupId.equals(viewGroupId)) {
                    currentViewGroupId = viewGroupId;
                    viewGenerateManager = new ViewGeneratorManager(context, viewMaster, viewContent, findViewGroupById(currentViewGroupId), this, lessonDataMaster.screenMode, this.getResources().getDimension(R.dimen.layout_button_vertical_width));
                    viewGenerateManager.setBackgroundColor(question.backgroundColor);
                    viewGenerateManager.generateView();
                }
                List<LessonDataMaster.QContent> questionContentList = question.QContentList;
                List<View> views = new ArrayList<>();
                List<String> contentNames = new ArrayList<>();
                List<String[]> animations = new ArrayList<>();
                List<boolean[]> listAutoNext = new ArrayList<>();

                // Question media
                String media = question.media;
                currentMediaName = media;
                isAutoNextMedia = question.isAutoNext;

                // Without media there is nothing to finish playing, so auto-next is turned off.
                if (media.equals("")) {
                    isAutoNextMedia = false;
                }

                if (question.isDelay) {
                    isDelay = true;
                } else {
                    isDelay = false;
                }

                if (question.isThisRepeat) {
                    isThisRepeat = true;
                    // Remember where the repeating question sits in the chosen list.
                    currentFlowPositionThatHasRepeat = currentFlowQuestionPosition;
                } else {
                    isThisRepeat = false;
                }

                // Only the last chosen question waits for an answer.
                if (chosenFlowQuestionIndexes.size() - 1 == currentFlowQuestionPosition) {
                    isWaitingAnswer = true;
                } else {
                    isWaitingAnswer = false;
                }

                if (question.isThisText) {
                    isThisText = true;
                    // The stored text is trimmed, but the text view shows the untrimmed text.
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

                if (question.isProgress) {
                    isProgress = true;
                } else {
                    isProgress = false;
                }

                boolean point = question.isPoint;
                // Points are added only for a progress question that has media and isPoint set,
                // and only while replay has not been pressed. With TOTAL_STEP of 1 or less, step 2
                // is passed instead of CURRENT_STEP. Points accumulate across calls.
                if (question.isProgress && !media.equals("") && AMOUNT_OF_PRESS_REPLAY == 0 && point) {
                    if (TOTAL_STEP <= 1) {
                        int pointSystem = AppUtil.calculatePointSystem(context, "type_pointsytem_question_sentence", 2, 0);
                        pointsInteractivityListening += pointSystem;
                    } else {
                        int pointSystem = AppUtil.calculatePointSystem(context, "type_pointsytem_question_sentence", CURRENT_STEP, 0);
                        pointsInteractivityListening += pointSystem;
                    }
                    setPointInDrawer();
                }

                List<Integer> contentIndexesFromTheArray = getChosenArrayOptions(comprehension);
                for (int u = 0; u < contentIndexesFromTheArray.size(); u++) {
                    LessonDataMaster.Option option = comprehension.options.get(contentIndexesFromTheArray.get(u));
                    viewGenerateManager.setContentClick(option);
                }

                boolean isAlreadyPlayed = false;

                for (int j = 0; j < questionContentList.size(); j++) {
                    LessonDataMaster.QContent content = questionContentList.get(j);
                    String viewId = content.viewId;
                    String viewContent = content.content;
                    String viewContentType = content.type;
                    // A true result means the content view already plays this media. The question
                    // audio further down is then still sent to the audio manager, but muted.
                    boolean isRunning = viewGenerateManager.manageContentView(viewId, viewContentType, viewContent, media, false, currentText, currentTextResponse);
                    if (isRunning) {
                        isAlreadyPlayed = true;
                    }
                    String[] action = content.animations;
                    boolean[] isAutoNext = content.isAutoNext;
                    View itemView = viewGenerateManager.getGeneratedView(viewId);
                    views.add(itemView);
                    contentNames.add(viewContent);
                    Log.d(getClass().getSimpleName(), "contentNames: " + viewContent);
                    animations.add(action);
                    listAutoNext.add(isAutoNext);
                }
                // views, contentNames, animations and listAutoNext are filled in the same loop, so
                // their entries line up by index.
                animationManager.setAnimation(views, contentNames, animations, listAutoNext).call();
                initComprehensionInfo(comprehension);

                if (!media.equals("")) {
                    String mediaDir = audioDirectory;
                    List<String> audioFilePath = new ArrayList<>();
                    // For example, directory "audio" and media "q1.mp3" give "audio/q1.mp3".
                    audioFilePath.add(mediaDir + "/" + media);
                    audioManager.setAudioFiles(audioFilePath).setMute(isAlreadyPlayed).play();
                }
            }
        }
    }

    /**
     * The reset runs only after something was clicked. numberOfOptionClicked must be non-null
     * here.
     */
    void resetFillInTheBlank() {
        if (!numberOfOptionClicked.isEmpty()) {
            viewGenerateManager.resetPairFillInTheBlank();
            numberOfOptionClicked.clear();
        }
    }


    /**
     * Collects option indexes from flow options whose shuffler level passes, in flow option order.
     * Duplicates are kept.
     */
    private List<Integer> getChosenArrayOptions(LessonDataMaster.Comprehension comprehension) {
        List<Integer> arrayIntList = new ArrayList<>();
        List<Integer> chosenArrayOptions = arrayIntList;
        for (int j = 0; j < comprehension.flowOptionList.size(); j++) {
            float[] shufflerLevel = comprehension.flowOptionList.get(j).shufflerLevel;
            int randomItems = comprehension.flowOptionList.get(j).randomItems;
            // Check if current level is valid
            if (!checkShufflerLevel(shufflerLevel)) {
                continue;
            }

            String contentIndexType = comprehension.flowOptionList.get(j).type;
            if (contentIndexType.equals("sequence")) {
                try {
                    // An empty flowIndex throws ArrayIndexOutOfBoundsException, a subclass of the
                    // caught exception, so it is logged instead of thrown.
                    for (int k = 0; k < comprehension.flowOptionList.get(j).flowIndex[0].length; k++) {
                        chosenArrayOptions.add(comprehension.flowOptionList.get(j).flowIndex[0][k]);
                    }
                } catch (IndexOutOfBoundsException exception) {
                    Log.e(getClass().getSimpleName(), "runFlowComprehension: " + exception.getCause() + " " + exception.getMessage());
                }
            } else if (contentIndexType.equals("random")) {
                ArrayList<Integer> indexes = appUtil.getRandomIndexesFromArray(randomItems, comprehension.flowOptionList.get(j).flowIndex);
                for (int k = 0; k < indexes.size(); k++) {
                    chosenArrayOptions.add(indexes.get(k));
                }
            } else if (contentIndexType.equals("randomGroup")) {
                ArrayList<Integer> indexes = appUtil.getRandomGroupIndexesFromArray(randomItems, comprehension.flowOptionList.get(j).flowIndex);
                for (int k = 0; k < indexes.size(); k++) {
                    chosenArrayOptions.add(indexes.get(k));
                }
            }
        }
        return chosenArrayOptions;
    }

    private void initComprehensionInfo(LessonDataMaster.Comprehension comprehension) {
        userResponse = new UserResponse();
        userAnswers = new ArrayList<>();
        userIds = new ArrayList<>();
        correctAnswers = new ArrayList<>();
        dcOptions = new ArrayList<>();

        // get questionText and audio from Comprehension
        if (comprehensionInformation == null || CURRENT_ANSWER_ATTEMPT == 0) {
            String id = comprehension.comprehensionCode;
            String type = comprehension.type;
            String idCom = String.valueOf(comprehension.comprehensionId);
            // Only the first two shuffler levels are copied, so at least two entries are required.
            float[] sls = {comprehension.shufflerLevel[0], comprehension.shufflerLevel[1]};
            List<String> questionText = comprehension.getQuestionText();
            List<String> questionUrl = comprehension.getQuestionAudio();
            comprehensionInformation = new ComprehensionInformation(id, type, idCom, sls, questionText, questionUrl);
        }

        // Collect options and correct answers of every question
        for (LessonDataMaster.Question question : comprehension.questions) {
            //Search for Option Id and check if has correct answer
            for (LessonDataMaster.ViewGroup viewGroup : lessonDataMaster.viewGroupsList) {
                if (viewGroup.viewGroupId.equalsIgnoreCase(question.viewGroupId)) {
                    //Find the opId by optionId with viewId in the option
                    for (LessonDataMaster.View view : viewGroup.viewList) {
                        for (LessonDataMaster.Option option : comprehension.options) {
                            if (option.viewId.equalsIgnoreCase(view.viewId)) {
                                String correctAnswer = null;

                                DataCollectionOption duplicateOption = checkDuplicateOptions(option.optionId);
                                DataCollectionOption dcOption;
                                Integer position = null;
                                // On first sight the option's value is empty. Its correct answer
                                // starts as the viewId and is replaced by the content text when
                                // matching content is found.
                                if (duplicateOption == null) {
                                    dcOption = new DataCollectionOption(option.optionId, view.viewId, "");
                                    if (option.isCorrect) {
                                        correctAnswer = view.viewId;
                                    }
                                } else {
                                    // Look up the position before the setValue call below
                                    // overwrites the stored value. The old value is what matches
                                    // the entry in correctAnswers, so swapping the order would
                                    // find the new text instead and miss.
                                    position = getDuplicateCorrectAnswerIndex(duplicateOption.getValue());
                                    dcOption = duplicateOption;
                                }
                                for (LessonDataMaster.QContent qContent : question.QContentList) {
                                    if (option.viewId.equalsIgnoreCase(qContent.viewId)) {
                                        if (!qContent.content.isEmpty() && !qContent.type.isEmpty()) {
                                            // The value changes only when both content and type
                                            // are non-empty; otherwise the earlier value stays.
                                            dcOption.setValue(qContent.content, qContent.type);
                                            if (option.isCorrect) {
                                                correctAnswer = qContent.content;
                                            }
                                        }
                                    }
                                }
                                if (duplicateOption == null) {
                                    dcOptions.add(dcOption);
                                    if (correctAnswer != null) {
                                        correctAnswers.add(correctAnswer);
                                    }
                                } else {
                                    // A repeated option never adds a new entry. It replaces the
                                    // existing correct answer only when its earlier value was
                                    // found among correctAnswers.
                                    if (correctAnswer != null && position != null) {
                                        //If is a duplicate option, and the second value is a correct Answer, change the correct answer to that value
                                        correctAnswers.set(position, correctAnswer);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear search by option id that returns the first match, or null when there is none.
     */
    private DataCollectionOption checkDuplicateOptions(int optionId) {
        for (DataCollectionOption dc : dcOptions) {
            if (dc.getId() == optionId) {
                return dc;
            }
        }
        return null;
    }

    /**
     * Case-insensitive, first match wins. Returns null when there is no match.
     */
    private Integer getDuplicateCorrectAnswerIndex(String currentAnswer) {
        for (int i = 0; i < correctAnswers.size(); i++) {
            if (correctAnswers.get(i).equalsIgnoreCase(currentAnswer)) return i;
        }
        return null;
    }

    /**
     * Refreshes CURRENT_LEVEL and returns ids (presentationId or comprehensionId), not list
     * positions. Any other flowType gives an empty list.
     */
    private List<Integer> getAllIndexBasedSL() {
        CURRENT_LEVEL = DSAPreferences.getInstance(context).getCurrentLevel();
        List<Integer> list = new ArrayList<>();
        Log.d("XXXSL", "getAllIndexBasedSL - nowPlaying: " + flowType);

        if (flowType.equals("presentation")) {
            Log.d("XXXSL", "getAllIndexBasedSL - presentation");
            for (int i = 0; i < presentationList.size(); i++) {
                if (checkShufflerLevel(presentationList.get(i).shufflerLevel, CURRENT_LEVEL)) {
                    list.add(presentationList.get(i).presentationId);
                }
            }
        } else if (flowType.equals("comprehension")) {
            for (int i = 0; i < comprehensionList.size(); i++) {
                if (checkShufflerLevel(comprehensionList.get(i).shufflerLevel, CURRENT_LEVEL)) {
                    list.add(comprehensionList.get(i).comprehensionId);
                }
            }
        }

        Log.d("XXXSL", "getAllIndexBasedSL - all index list: " + list);
        return list;
    }

    /**
     * Presentations are filtered by the last stored CURRENT_LEVEL without refreshing it.
     * Comprehension ids are all returned unfiltered.
     */
    private List<Integer> getAllIndex() {
        List<Integer> list = new ArrayList<>();

        if (flowType.equals("presentation")) {

            for (int i = 0; i < presentationList.size(); i++) {
                if (checkShufflerLevel(presentationList.get(i).shufflerLevel, CURRENT_LEVEL)) {
                    list.add(presentationList.get(i).presentationId);
                }
            }
        } else if (flowType.equals("comprehension")) {
            for (int i = 0; i < comprehensionList.size(); i++) {
                list.add(comprehensionList.get(i).comprehensionId);
            }
        }

        Log.d("XXXSL", "getAllIndexBasedSL - all index list: " + list);
        return list;
    }
}
