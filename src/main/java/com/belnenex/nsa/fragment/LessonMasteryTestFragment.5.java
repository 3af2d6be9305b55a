package com.belnenex.nsa.fragment;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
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
import com.belnenex.nsa.manager.NewStudyPathManager;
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
import java.util.List;

public class LessonMasteryTestFragment extends Fragment implements AnimationListener, ButtonListener, ViewListener, AudioListener, SpeechRecognizerListener, PauseDialogListener, StartLessonListener, ErrorDialogFragment.OnDialogFragmentClickListener, StudyRecordResponseListener, RepeatedLessonListener {
    private AnimationManager animationManager;

    private RelativeLayout viewContent, viewMaster;
    private ViewGeneratorManager viewGenerateManager = null;
    private Context context;
    private ProgressBar progressBar;
    private TextView textViewQuestionText;
    private Handler myHandler;

    // DataMaster
    List<LessonDataMaster.Presentation> presentationList;
    List<LessonDataMaster.Comprehension> comprehensionList;
    LessonDataMaster lessonDataMaster;
    private List<LessonDataMaster.Response> currentResponses;

    // Flow
    List<Integer> chosenPlaylistFlowIndexes;
    List<Integer> chosenFlowQuestionIndexes;
    List<Integer> flowResponseIndexes;

    private int currentFlowPosition = 0;
    private int currentPlaylistPosition = 0;
    private int currentFlowQuestionPosition = 0;
    private int currentFlowResponsePosition = 0;
    private int currentFlowPositionThatHasRepeat = 0;
    private int currentMediaDuration = 0;

    private Integer correctPoint = null;

    private String nowPlaying = "";
    private String currentViewGroupId = "";
    private String currentText = "";
    private String presentationCorrectResponse = "";
    private String presentationInCorrectResponse = "";
    private String currentMediaName = "";
    private String currentVideoViewId = "";
    private String audioDirectory = "";
    private String currentComprehensionType = "";
    private boolean isAutoNextMedia = false;
    private boolean isDelay = false;
    private boolean isThisRepeat = false;
    private boolean isThisText = false;
    private boolean isThisRecord = false;
    private boolean isRecording = false;
    private boolean isProgress = false;
    private boolean isPaused = false;
    private boolean isSr = false;
    private boolean isShowSrResult = true;
    public int AMOUNT_OF_PRESS_REPLAY = 0;
    public int CURRENT_ANSWER_ATTEMPT = 0;
    private int AMOUNT_OF_PRESS_RECORD = 0;
    private int CURRENT_STEP = 0;
    private int MAX_ATTEMPT_ANSWER = 1;
    private int totalAnswerCorrect = 0;
    private int totalSrCorrect = 0;
    private float[] srPoints = null;
    private String[] currentSrNumber;

    List<DataCollectionOption> dcOptions;
    List<String> correctAnswers;
    List<String> userAnswers;
    List<Integer> userIds;
    ComprehensionInformation comprehensionInformation;
    LessonDataMaster.Option currentOption;
    UserResponse userResponse;

    private AudioManager audioManager;
    private NewStudyPathManager newStudyPathManager;
    private AppUtil appUtil;
    private TinyDB tinyDb;

    //LIVE COMPREHENSION
    private void initComprehensionInfo(LessonDataMaster.Comprehension comprehension) {

        userResponse = new UserResponse();
        userAnswers = new ArrayList<>();
        userIds = new ArrayList<>();
        correctAnswers = new ArrayList<>();
        dcOptions = new ArrayList<>();
        // On a retry (CURRENT_ANSWER_ATTEMPT above zero) the existing ComprehensionInformation is
        // kept, while the option and answer lists above are always rebuilt from scratch.
        if (comprehensionInformation == null || CURRENT_ANSWER_ATTEMPT == 0) {
            String comprehensionCode = comprehension.comprehensionCode;
            String type = comprehension.type;
            String comprehensionId = String.valueOf(comprehension.comprehensionId);
            // Only the first two shuffler levels are copied, so shufflerLevel needs at least two
            // entries or this throws ArrayIndexOutOfBoundsException.
            float[] shufflerLevel = new float[]{comprehension.shufflerLevel[0], comprehension.shufflerLevel[1]};
            List<String> questionText = comprehension.getQuestionText();
            List<String> questionAudio = comprehension.getQuestionAudio();
            comprehensionInformation = new ComprehensionInformation(comprehensionCode, type, comprehensionId, shufflerLevel, questionText, questionAudio);
        }

        // An option is recorded only when its viewId matches a view of the view group named by one
        // of the questions. All id comparisons here ignore case.
        for (LessonDataMaster.Question question : comprehension.questions) {
            for (LessonDataMaster.ViewGroup viewGroup : lessonDataMaster.viewGroupsList) {
                if (viewGroup.viewGroupId.equalsIgnoreCase(question.viewGroupId)) {
                    for (LessonDataMaster.View view : viewGroup.viewList) {
                        for (LessonDataMaster.Option option : comprehension.options) {
                            String getCorrectAnswer = null;
                            DataCollectionOption dcOption;
                            Integer duplicateCorrectAnswerIndex = null;
                            if (option.viewId.equalsIgnoreCase(view.viewId)) {
                                // Options are deduplicated by optionId. An option reached through
                                // several questions or views yields one DataCollectionOption that
                                // later passes update.
                                DataCollectionOption checkDuplicateOption = checkDuplicateOptions(option.optionId);
                                if (checkDuplicateOption == null) {
                                    dcOption = new DataCollectionOption(option.optionId, view.viewId, "");
                                    if (option.isCorrect) {
                                        // The correct answer defaults to the view id. It is
                                        // replaced by the question content when a matching
                                        // QContent has both content and type, and when several
                                        // match, the last one wins.
                                        getCorrectAnswer = view.viewId;
                                    }
                                } else {
                                    dcOption = checkDuplicateOption;
                                    // The index is looked up with the option's value as it stood
                                    // before this pass, because setValue below overwrites that
                                    // value. A correct answer recorded earlier for this option is
                                    // then replaced in place rather than appended.
                                    duplicateCorrectAnswerIndex = getDuplicateCorrectAnswerIndex(checkDuplicateOption.getValue());
                                }

                                for (LessonDataMaster.QContent qContent : question.QContentList) {
                                    if (option.viewId.equalsIgnoreCase(qContent.viewId)) {
                                        // Empty content or an empty type keeps the option's
                                        // previous value, which is "" for a new option.
                                        if (!qContent.content.isEmpty() && !qContent.type.isEmpty()) {
                                            dcOption.setValue(qContent.content, qContent.type);
                                            if (option.isCorrect) {
                                                getCorrectAnswer = qContent.content;
                                            }
                                        }
                                    }
                                }
                                if (checkDuplicateOption == null) {
                                    dcOptions.add(dcOption);
                                    if (getCorrectAnswer != null) {
                                        correctAnswers.add(getCorrectAnswer);
                                    }
                                } else {
                                    if (getCorrectAnswer != null) {
                                        if (duplicateCorrectAnswerIndex != null) {
                                            // A repeated option only replaces an existing correct
                                            // answer. If its earlier value is not among
                                            // correctAnswers, the new correct answer is dropped,
                                            // so each distinct option adds at most one entry.
                                            correctAnswers.set(duplicateCorrectAnswerIndex, getCorrectAnswer);
                                        }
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
     * Linear search by id; returns null when the option is not yet recorded.
     */
    private DataCollectionOption checkDuplicateOptions(int optionId) {
        for (DataCollectionOption dcOption : dcOptions) {
            if (dcOption.getId() == optionId) {
                return dcOption;
            }
        }
        return null;
    }

    /**
     * Returns the first correct answer equal to value ignoring case, or null when none matches.
     */
    private Integer getDuplicateCorrectAnswerIndex(String value) {
        for (int i = 0; i < correctAnswers.size(); i++) {
            if (correctAnswers.get(i).equalsIgnoreCase(value)) {
                return i;
            }
        }
        return null;
    }
    // Flow PRESENTATION
    private void runFlowPresentation(Boolean progress) {

        // While paused nothing runs and no position changes, so the same item has to be started
        // again after resume.
        if (!isPaused) {
            disableAllButton();

            this.nowPlaying = "presentation";
            // A playlist entry with no chosen flow indexes is skipped by moving to the next
            // playlist.
            if (chosenPlaylistFlowIndexes.size() != 0) {
                int presentationIndex = chosenPlaylistFlowIndexes.get(currentFlowPosition);
                // An out-of-range presentation index only shows a toast, and the flow does not
                // advance from here.
                if (presentationIndex < presentationList.size()) {
                    LessonDataMaster.Presentation presentation = presentationList.get(presentationIndex);
                    String backgroundColor = presentation.backgroundColor;

                    changeBackgroundColor(backgroundColor);

                    if(DSAPreferences.isRoleTester(context)){
                        String SLInfo = "Current shuffler Level: " + DSAPreferences.getInstance(context).getCurrentLevel();
                        setIdAndSLInfo("Presentation id: " + presentationIndex, SLInfo);
                    }

                    // rebuild the views when the view group changes
                    if (!currentViewGroupId.equals(presentation.viewGroupId)) {
                        // Views are rebuilt only when the group id changes.
                        // goToNextFlowAfterResponse clears currentViewGroupId so the next item
                        // always rebuilds.
                        currentViewGroupId = presentation.viewGroupId;
                        //view generator
                        LessonDataMaster.ViewGroup viewGroup = findViewGroupById(currentViewGroupId);
                        if (viewGroup != null) {
                            viewGenerateManager = new ViewGeneratorManager(
                                    context,
                                    viewMaster,
                                    viewContent,
                                    viewGroup,
                                    this,
                                    lessonDataMaster.screenMode,
                                    getResources().getDimension(R.dimen.layout_button_vertical_width)

                            );

                            viewGenerateManager.generateView();
                        } else {
                            ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(
                                    this,
                                    "JSON Error",
                                    "View group id [" + currentViewGroupId + "] not found"
                            );
                            // Not cancelable, so the dialog cannot be dismissed with back or an
                            // outside tap.
                            errorDialogFragment.setCancelable(false);

                            errorDialogFragment.show(getFragmentManager(), "dialog");
                        }
                    }


                    List<LessonDataMaster.PContent> pContentList = presentation.PContentList;

                    List<View> viewList = new ArrayList<>();
                    List<String> contentList = new ArrayList<>();
                    List<String[]> animationList = new ArrayList<>();
                    List<boolean[]> autoNextList = new ArrayList<>();
                    String media = presentation.media;
                    currentMediaName = media;

                    isAutoNextMedia = presentation.isAutoNext;
                    // Auto-next is kept only when the presentation has media.
                    if(currentMediaName.equals("")) isAutoNextMedia = false;

                    isDelay = presentation.isDelay;
                    isShowSrResult = presentation.isSrResult;

                    presentationCorrectResponse = presentation.correctResponse;
                    presentationInCorrectResponse = presentation.incorrectResponse;

                    if (presentation.isThisRepeat) {
                        isThisRepeat = true;
                        // Remembers which flow position holds the repeat presentation.
                        currentFlowPositionThatHasRepeat = currentFlowPosition;
                    } else {
                        isThisRepeat = false;
                    }

                    if (presentation.isThisText) {
                        isThisText = true;
                        // currentText is trimmed, but the text view shows the text as given.
                        currentText = presentation.text.trim();
                        textViewQuestionText.setText(presentation.text);
                    } else {
                        isThisText = false;
                        currentText = "";
                    }

                    currentSrNumber = presentation.srNumber;

                    if (presentation.isThisRecord) {
                        isThisRecord = true;
                    } else {
                        isThisRecord = false;
                    }

                    if (presentation.isProgress) {
                        isProgress = true;
                        // Progress moves only when the caller passes true, so running the same
                        // presentation again does not count it twice. isProgress is set either
                        // way.
                        if (progress) progressBar.setProgress(progressBar.getProgress() + 1);
                        Log.d("PROGRESS BAR", "Current Progress: " + progressBar.getProgress());
                    } else {
                        isProgress = false;
                    }

                    boolean isAvailableVideo = false;

                    for (int i = 0; i < pContentList.size(); i++) {
                        LessonDataMaster.PContent pContent = pContentList.get(i);
                        String viewId = pContent.viewId;
                        String content = pContent.content;
                        String type = pContent.type;

                        // DEBUG
                        Log.d(getClass().getSimpleName(), "pContent.viewId: " + viewId + " - content: " + content);

                        //set media and media type id
                        if (viewGenerateManager.manageContentView(viewId, type, content, media)) {
                            // manageContentView returns true for a video view, and the last such
                            // view becomes currentVideoViewId.
                            isAvailableVideo = true;
                            currentVideoViewId = viewId;
                        }

                        String[] animations = pContent.animations;
                        boolean[] autoNext = pContent.isAutoNext;

                        // The four lists stay parallel, one entry per content item in the same
                        // order, as setAnimation receives them.
                        viewList.add(viewGenerateManager.getGeneratedView(viewId));
                        contentList.add(content);
                        animationList.add(animations);
                        autoNextList.add(autoNext);

                        //set click
                        if (!pContent.clickActionList.isEmpty()) {
                            viewGenerateManager.setContentClick(pContent.viewId, pContent.clickActionList);
                        }
                    }

                    animationManager.setAnimation(viewList, contentList, animationList, autoNextList).call();

                    if (!media.equals("")) {

                        List<String> mediaNameList = new ArrayList<>();
                        mediaNameList.add(audioDirectory + "/" + media);

                        // Pending handler posts are dropped before new audio starts, so delayed
                        // actions from the previous item do not fire during this one. With no
                        // media they are left in place.
                        myHandler.removeCallbacksAndMessages(null);
                        // Audio is muted when a video view is present.
                        audioManager.setAudioFiles(mediaNameList).setMute(isAvailableVideo).play();

                    }
                } else {
                    Toast.makeText(context, "indexOutOfBounds - index: " + presentationIndex + " of size " + presentationList.size(), Toast.LENGTH_SHORT).show();
                }

            } else {
                currentFlowPosition = 0;
                currentPlaylistPosition++;

                runPlaylist();
            }
        }
    }

    /**
     * Stops current playback: the animation is paused, audio is stopped, and a recording is
     * cancelled only if one is running.
     */
    private void cancelAnim() {
        // cancel anim
        animationManager.pause();
        audioManager.stop();
        if (isRecording) {
            cancelRecord();
        }
    }

    private void runAllPlaylist(int playlistIndex) {
        Log.d("buttonSkip", "runAllPlaylist: " + playlistIndex);
        LessonDataMaster.FlowLesson flowLesson = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());

        // Scores each item of the playlist without playing it. The counter i is passed as the item
        // number, and flow types other than presentation and comprehension are skipped.
        for (int i = 0; i < flowLesson.playlistList.get(playlistIndex).flowIndex.size(); i++) {
            if (flowLesson.playlistList.get(playlistIndex).flowType.equalsIgnoreCase("presentation")) {
                runPresentationPointOnly(i);
            } else if (flowLesson.playlistList.get(playlistIndex).flowType.equalsIgnoreCase("comprehension")) {
                runComprehensionPointOnly(i);
            }

        }

    }

    private void runPresentationPointOnly(int currentPresentation) {
        // Resets the hold-to-speak pop-up flag before scoring.
        tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", false);
        Log.d("SkipButton", "currentPresentation: " + currentPresentation);

        if (!isPaused) {
            disableAllButton();
            // The point uses the presentation sentence rule with the current step and the number
            // of record presses.
            int point = 0;

            this.nowPlaying = "presentation";

            if(DSAPreferences.isRoleTester(context)){
                String SLInfo = "Current shuffler Level: " + DSAPreferences.getInstance(context).getCurrentLevel();
                setIdAndSLInfo("Presentation id: " + currentPresentation, SLInfo);
            }

            // calculate point
            point = AppUtil.calculatePointSystem(context, "type_pointsytem_presentation_sentence", CURRENT_STEP, AMOUNT_OF_PRESS_RECORD);

            setPointInDrawer();

            Log.d("SkipButton", "Presentation Point: " + point);
        }
    }

    private void runComprehensionPointOnly(int currentComprehension) {
        tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", false);
        if (!isPaused) {
            Log.d("SkipButton", "currentComprehension: " + currentComprehension);
            this.nowPlaying = "comprehension";

            LessonDataMaster.Comprehension comprehension = comprehensionList.get(currentComprehension);
            currentResponses = comprehension.response;
            currentComprehensionType = comprehension.type;
            isShowSrResult = comprehension.isSrResult;

            if(DSAPreferences.isRoleTester(context)){
                String SLInfo = "Current shuffler Level: " + DSAPreferences.getInstance(context).getCurrentLevel();
                setIdAndSLInfo("Comprehension id: " + currentComprehension, SLInfo);
            }

            int point = 0;


            if (comprehension.point != null) {
                // correctPoint is a field that is never cleared here, so a comprehension without
                // its own point is scored with the point of an earlier one.
                correctPoint = comprehension.point;
            }

            // calculate point
            if (correctPoint != null) {
                // SR or Quiz
                totalAnswerCorrect++;

                // Branch order sets the rule: a fixed point wins, SR points apply only when isSr
                // is set and srPoints is non-empty, and otherwise the quiz rule runs with
                // correctPoint null.
                point = AppUtil.calculatePointSystemMasteryTest(
                        context,
                        "type_pointsytem_quiz_correct_mastery_test",
                        CURRENT_STEP,
                        CURRENT_ANSWER_ATTEMPT,
                        correctPoint
                );
            } else if (srPoints != null && isSr && srPoints.length > 0) {
                // SR or Quiz
                totalSrCorrect++;

                point = AppUtil.calculateSRPointFromJson(
                        context,
                        CURRENT_ANSWER_ATTEMPT,
                        MAX_ATTEMPT_ANSWER,
                        srPoints
                );

            } else {
                totalAnswerCorrect++;

                point = AppUtil.calculatePointSystemMasteryTest(
                        context,
                        "type_pointsytem_quiz_correct_mastery_test",
                        CURRENT_STEP,
                        CURRENT_ANSWER_ATTEMPT,
                        correctPoint
                );
            }


        }
    }

    // Flow COMPREHENSION
    private void goToNextFlowAfterResponse() {
        currentFlowResponsePosition = 0;
        viewGenerateManager.resetView();
        // Clearing the view group id forces the next presentation or response to rebuild its
        // views, even if its group id is the same.
        currentViewGroupId = "";
        AMOUNT_OF_PRESS_REPLAY = 0;

        // Advances in this order: the next question of this flow, then the next flow item with
        // attempts and press counts reset, then the next playlist.
        if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
            currentFlowQuestionPosition++;
            runFlowComprehension(false);
        } else {
            currentFlowQuestionPosition = 0;

            if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                currentFlowPosition++;
                resetAmountPressAndAttempt();

                runFlowComprehension(true);
            } else {
                currentFlowPosition = 0;
                currentPlaylistPosition++;

                runPlaylist();
            }
        }
    }

    private void runFlowResponse(LessonDataMaster.Option option) {
        if (!isPaused) {
            Log.d(getClass().getSimpleName(), "runFlowResponse()");
            nowPlaying = "response";
            currentOption = option;

            countdownShowText(false, currentMediaDuration);
            disableAllButton();

            // an option without any response goes straight to the next flow
            if (option != null && option.flowResponseList == null) {
                // An option with no response list moves straight on. A null option instead plays
                // the correctResponseId of every current response.
                goToNextFlowAfterResponse();
            } else {
                flowResponseIndexes = new ArrayList<>();
                if (option != null) {
                    for (LessonDataMaster.FlowResponse flowResponse : option.flowResponseList) {
                        // random, randomGroup or sequence
                        String type = flowResponse.type;
                        // number of items to pick
                        int randomItems = flowResponse.randomItems;

                        if (flowResponse.flowIndex.length > 0) {
                            // Unknown types add nothing, and if no indexes result at all, the flow
                            // moves on below.
                            switch (type) {
                                case "sequence":
                                    // indexes in order
                                    for (int i = 0; i < flowResponse.flowIndex[0].length; i++) {
                                        // A sequence uses only the first row of flowIndex, in
                                        // order, and other rows are ignored.
                                        flowResponseIndexes.add(flowResponse.flowIndex[0][i]);
                                    }
                                    break;
                                case "random":
                                    // random indexes
                                    ArrayList<Integer> randomFlowIndexes = appUtil.getRandomIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    flowResponseIndexes.addAll(randomFlowIndexes);
                                    break;
                                case "randomGroup":
                                    // random indexes by group
                                    ArrayList<Integer> randomFlowIndexesGroup = appUtil.getRandomGroupIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    flowResponseIndexes.addAll(randomFlowIndexesGroup);
                                    break;
                            }
                        }
                    }
                } else {
                    for(LessonDataMaster.Response response : currentResponses) {
                        flowResponseIndexes.add(response.correctResponseId);
                    }
                }

                if (flowResponseIndexes.size() == 0) {
                    goToNextFlowAfterResponse();
                } else {
                    int comprehensionIndex = chosenPlaylistFlowIndexes.get(currentFlowPosition);
                    if (comprehensionIndex < comprehensionList.size()) {
                        LessonDataMaster.Comprehension comprehension = comprehensionList.get(comprehensionIndex);

                        // currentFlowResponsePosition selects which of the gathered responses
                        // plays now, and it is reset to 0 only in goToNextFlowAfterResponse.
                        // responseIndex must be a valid index into comprehension.response.
                        int responseIndex = flowResponseIndexes.get(currentFlowResponsePosition);

                        List<View> viewList = new ArrayList<>();
                        List<String> contentList = new ArrayList<>();
                        List<String[]> animationList = new ArrayList<>();
                        List<boolean[]> autoNextList = new ArrayList<>();

                        List<LessonDataMaster.ResponseContent> responseContentList = comprehension.response.get(responseIndex).responseContentList;

                        String responseViewGroupId = comprehension.response.get(responseIndex).viewGroupId;
                        String media = comprehension.response.get(responseIndex).media;

                        isAutoNextMedia = comprehension.response.get(responseIndex).isAutoNext;
                        boolean isAudioMuted = false;

                        if (responseViewGroupId.isEmpty()) {
                            // An empty view group id keeps the current group, so the views are not
                            // rebuilt.
                            responseViewGroupId = currentViewGroupId;
                        }

                        if(media.equals("")) isAutoNextMedia = false;
                        isDelay = comprehension.response.get(responseIndex).isDelay;

                        if(comprehension.response.get(responseIndex).isThisText) {
                            Log.d(getClass().getSimpleName(), "currentFlowPositionThatHasRepeat=" + currentFlowPositionThatHasRepeat + " | currentFlowResponsePosition=" + currentFlowResponsePosition);

                            isThisText = true;

                            currentText = comprehension.response.get(responseIndex).text.trim();
                            textViewQuestionText.setText(currentText);
                        } else{
                            isThisText = false;
                            currentText = "";
                        }

                        if (comprehension.response.get(responseIndex).isThisRepeat) {
                            isThisRepeat = true;
                            // For a response, this shared field records the response position, not
                            // the flow position that a repeated presentation stores, so its
                            // meaning depends on which of the two ran last.
                            currentFlowPositionThatHasRepeat = currentFlowResponsePosition;
                        } else {
                            isThisRepeat = false;
                        }

                        String backgroundColorResponseInstruction = comprehension.response.get(responseIndex).backgroundColor;
                        changeBackgroundColor(backgroundColorResponseInstruction);

                        // rebuild the views when the view group changes
                        if (!currentViewGroupId.equals(responseViewGroupId)) {
                            currentViewGroupId = responseViewGroupId;

                            //view generator
                            viewGenerateManager = new ViewGeneratorManager(
                                    context,
                                    viewMaster,
                                    viewContent,
                                    findViewGroupById(currentViewGroupId),
                                    this,
                                    lessonDataMaster.screenMode,
                                    getResources().getDimension(R.dimen.layout_button_vertical_width)

                            );
                            viewGenerateManager.generateView();
                        }

                        for (int i = 0; i < responseContentList.size(); i++) {
                            LessonDataMaster.ResponseContent responseContent = responseContentList.get(i);
                            String viewId = responseContent.viewId;
                            String content = responseContent.content;
                            String type = responseContent.type;

                            //for input text only
                            if (type.equals("textInput")) {
                                // A textInput entry sets the expected answer on the input view
                                // instead of showing content, and it never mutes the audio.
                                viewGenerateManager.setInputAnswerCorrect(viewId, content);
                            } else if (viewGenerateManager.manageContentView(viewId, type, content, media)) {
                                // As with presentations, audio is muted when manageContentView
                                // reports a view that plays video.
                                isAudioMuted = true;
                            }

                            String[] animations = responseContent.animations;
                            boolean[] autoNext = responseContent.isAutoNext;

                            viewList.add(viewGenerateManager.getGeneratedView(viewId));
                            contentList.add(content);
                            animationList.add(animations);
                            autoNextList.add(autoNext);
                        }

                        // show overlay layout
                        showOverlayLayout(true);

                        animationManager.setAnimation(viewList, contentList, animationList, autoNextList).call();

                        if (!media.equals("")) {
                            List<String> mediaNameList = new ArrayList<>();
                            mediaNameList.add(audioDirectory + "/" + media);

                            audioManager.setAudioFiles(mediaNameList).setMute(isAudioMuted).play();
                        }
                    } else {
                        Toast.makeText(context, "indexOutOfBounds - index: " + comprehensionIndex + " of size " + comprehensionList.size(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

}
