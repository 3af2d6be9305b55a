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
import com.belnenex.nsa.MainActivity;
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
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.TinyDB;
import java.util.ArrayList;
import java.util.List;

public class LessonFragment extends Fragment implements
    AnimationListener, ButtonListener, ViewListener, AudioListener,
    SpeechRecognizerListener, PauseDialogListener, StartLessonListener,
    StudyRecordResponseListener, ErrorDialogFragment.OnDialogFragmentClickListener {

    private String[] currentSrNumber;

    private Context context;
    private AppUtil appUtil;
    private ProgressBar progressBar;
    private TextView textViewQuestionText;

    private RelativeLayout viewMaster;
    private RelativeLayout viewContent;
    private MainActivity mainActivity;

    String lessonModel;
    private TinyDB tinyDb;
    private AudioManager audioManager;
    private AnimationManager animationManager;
    private NewStudyPathManager newStudyPathManager;
    private ViewGeneratorManager viewGenerateManager = null;
    private Handler myHandler;

    public int CURRENT_ANSWER_ATTEMPT = 0;
    public int AMOUNT_OF_PRESS_REPLAY = 0;
    public int AMOUNT_OF_PRESS_REDO = 0;

    //current position
    private int currentPlaylistPosition = 0;
    private int currentFlowResponsePosition = 0;

    private int currentFlowPosition = 0;
    private int currentFlowPositionThatHasRepeat = 0;
    private int currentMediaDuration = 0;
    private int randomItems = 0; // total item that you want to show.

    private String audioDirectory = "";
    private String nowPlaying = "";
    private String type = "";
    private String currentViewGroupId = "";
    private String flowType = "";
    private String currentFlowType = "";
    private String currentText = "";
    private String currentTextResponse = "";
    private ArrayList<String> currentSRActionText = new ArrayList<>();
    private ArrayList<String[]> currentSrNumbers = new ArrayList<>();
    private String currentMediaName = "";
    private String currentVideoViewId = "";
    private String presentationCorrectResponse = "";
    private String presentationInCorrectResponse = "";

    //Indicator
    private boolean isPaused = false;
    private boolean isAutoNextMedia = false;
    private boolean isDelay = false;

    private boolean isThisRepeat = false;
    private boolean isThisText = false;
    private boolean isThisRecord = false;
    private boolean isRecording = false;
    private boolean isProgress = false;
    private boolean isSr = false;
    private boolean isShowSrResult = true;

    //---- OBSERVATION RELATED --------------------------------//
    private int AMOUNT_OF_PRESS_RECORD;
    private Integer srAttempts;
    private int CURRENT_STEP;
    private int TOTAL_STEP;
    private int MAX_ATTEMPT_ANSWER;
    private String CURRENT_LEVEL;

    private ArrayList<Integer> arrayAnswerAttempts;
    private ArrayList<Integer> arraySrAttempts;
    private ArrayList<Integer> arraySrAnswerAttempts;

    private int totalAnswerCorrect;
    private int totalAnswerAttempt;
    private int totalSrCorrect;
    private int totalSrAttempt;
    private int totalSrQuestion;
    private int pointsInteractivityListening;
    private int pointsInteractivityRecording;
    private int pointsInteractivitySpeech;
    private int pointsInteractivityAnswering;
    private int totalMic;
    private int totalFirstMic;

    List<LessonDataMaster.Presentation> presentationList;
    List<LessonDataMaster.Comprehension> comprehensionList;

    List<Integer> chosenPlaylistFlowIndexes;

    private float[] srDelays;
    private float[] srPoints;
    private int flowIndex;
    LessonDataMaster lessonDataMaster;

    LessonDataMaster.Option currentOption;
    private List<LessonDataMaster.Response> currentResponses;

    List<Integer> flowResponseIndexes = new ArrayList<>();


    private void runFlowPresentation(Boolean isProgressBarStep, boolean isThisPointOnly) {
        cancelScreenOnTimeOut();
        CURRENT_LEVEL = DSAPreferences.getInstance(context).getCurrentLevel();

        tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", false);
        if (!isPaused) {
            disableAllButton();

            List<View> viewList = new ArrayList<>();
            List<String> textList = new ArrayList<>();
            List<String[]> animationList = new ArrayList<>();
            List<boolean[]> autoNextList = new ArrayList<>();

            nowPlaying = "presentation";

            countdownShowText(false, currentMediaDuration);

            // With no chosen flow indexes, the playlist advances to the next entry and the flow
            // position restarts at 0.
            if (chosenPlaylistFlowIndexes.size() == 0) {
                currentFlowPosition = 0;
                currentPlaylistPosition = currentPlaylistPosition + 1;
                runPlaylist();
                return;
            }

            // For "random" playlists the index is always taken from position 0, whatever
            // currentFlowPosition is. Every other type walks the list by currentFlowPosition.
            if (type.equals("random"))
                flowIndex = chosenPlaylistFlowIndexes.get(0);
            else
                flowIndex = chosenPlaylistFlowIndexes.get(currentFlowPosition);

            Log.d("XXXSL", "currentPresentation: " + flowIndex);

            // An out-of-range index shows a toast and returns without advancing, so the flow stops
            // at this item.
            if (flowIndex >= presentationList.size()) {
                Toast.makeText(context, "indexOutOfBounds - index: " + flowIndex + " of size " + presentationList.size(), Toast.LENGTH_SHORT).show();
                return;
            }
            LessonDataMaster.Presentation currentPresentation = presentationList.get(flowIndex);

            // customizable background color
            changeBackgroundColor(currentPresentation.backgroundColor);

            // For showing the tracker
            if (DSAPreferences.isRoleTester(context)) {
                setIdAndSLInfo(
                        "Presentation id: " + flowIndex,
                        "",
                        "Shuffler Level: " + DSAPreferences.getInstance(context).getCurrentLevel()
                );
            }

            // Check if it needs to be shown to the shuffler level
            boolean doShow = checkShufflerLevel(currentPresentation.shufflerLevel, CURRENT_LEVEL);

            // Items not meant for the current shuffler level are skipped before any points, view
            // or audio work is done.
            if (!doShow) {
                runNextIndex(false, false);
                return;
            }

            List<LessonDataMaster.PContent> PContentList = currentPresentation.PContentList;

            boolean isPoint = currentPresentation.isPoint;
            if (currentPresentation.isProgress) {

                //point
                if (AMOUNT_OF_PRESS_REPLAY == 0 && isPoint) {
                    // Listening points are added only on the first play, with no replay, for
                    // progress items marked isPoint. When isThisPointOnly is true they are skipped
                    // here, because runPresentationPointOnly counts them.
                    if (!isThisPointOnly) {
                        int point = AppUtil.calculatePointSystem(context, "type_pointsytem_presentation_sentence", CURRENT_STEP, AMOUNT_OF_PRESS_RECORD);
                        setPointInDrawer();
                        pointsInteractivityListening = pointsInteractivityListening + point;
                    }

                }

            }

            // Views are only regenerated when the view group changes. Consecutive presentations
            // sharing a group reuse the views already built.
            if (!currentViewGroupId.equals(currentPresentation.viewGroupId)) {
                currentViewGroupId = currentPresentation.viewGroupId;

                LessonDataMaster.ViewGroup viewGroup = findViewGroupById(currentViewGroupId);
                if(viewGroup != null){
                    viewGenerateManager = new ViewGeneratorManager(context, viewMaster, viewContent, viewGroup, this, lessonDataMaster.screenMode, getResources().getDimension(R.dimen.layout_button_vertical_width));
                    viewGenerateManager.setBackgroundColor(currentPresentation.backgroundColor);
                    viewGenerateManager.generateView();

                }else{
                    // The dialog cannot be cancelled, so the flow continues only through this
                    // fragment's dialog click callback.
                    ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(this, "JSON Error", "View group id [" + currentViewGroupId + "] not found");
                    dialog.setCancelable(false);
                    dialog.show(mainActivity.getSupportFragmentManager(), "dialog");
                }

            }

            // INSERT CONTENT MASTER DATA
            currentMediaName = currentPresentation.media;
            isAutoNextMedia = currentPresentation.isAutoNext;
            // With no media there is no audio to finish, so auto-next is turned off.
            if (currentMediaName.equals("")) isAutoNextMedia = false;

            isDelay = currentPresentation.isDelay;
            isShowSrResult = currentPresentation.isSrResult;
            presentationCorrectResponse = currentPresentation.correctResponse;
            presentationInCorrectResponse = currentPresentation.incorrectResponse;

            if (currentPresentation.isThisRepeat) {
                isThisRepeat = true;
                currentFlowPositionThatHasRepeat = currentFlowPosition;
            } else {
                isThisRepeat = false;
            }

            if (currentPresentation.isThisText) {
                isThisText = true;
                currentText = currentPresentation.text.trim();
                textViewQuestionText.setText(currentText);
            } else {
                isThisText = false;
                currentText = "";

                // collect the speech-recognition actions of this presentation
                if(currentPresentation.additionalActionList.size()>0){
                    // The SR lists are only cleared when this presentation has additional actions.
                    // Otherwise entries from an earlier presentation stay in place.
                    if (currentSrNumbers.size() != 0) currentSrNumbers.clear();
                    if (currentSRActionText.size() != 0) currentSRActionText.clear();
                    for(int ix=0;ix<currentPresentation.additionalActionList.size();ix++){
                        if(currentPresentation.additionalActionList.get(ix).type.equalsIgnoreCase("srAction")){
                            currentSrNumbers.add(currentPresentation.additionalActionList.get(ix).srNumber);
                            // Each srAction must carry at least one value, and the first must be a
                            // String. Otherwise the cast or the index access throws.
                            currentSRActionText.add((String) currentPresentation.additionalActionList.get(ix).values[0]);
                        }
                    }
                }
            }

            Log.d("runFlowPresentation","runFlowPresentation - CONTENT LIST: "+currentText);

            currentSrNumber = currentPresentation.srNumber;

            if (currentPresentation.isThisRecord) {
                isThisRecord = true;
            } else {
                isThisRecord = false;
            }


            if (currentPresentation.isProgress) {
                isProgress = true;
                // The progress bar moves only when the caller asks for a step and the item is a
                // progress item.
                if (isProgressBarStep) {
                    progressBar.setProgress(progressBar.getProgress() + 1);
                }

                Log.d("progressBar", "Current Progress: " + progressBar.getProgress());
            } else {
                isProgress = false;
            }

            boolean isVideo = false;
            for (int i = 0; i < PContentList.size(); i++) {
                LessonDataMaster.PContent pContent = PContentList.get(i);

                String pContentViewId = pContent.viewId;
                String pContentSubType = pContent.content;
                String pContentType = pContent.type;

                Log.d(getClass().getSimpleName(), "pContent.viewId: " + pContentViewId + " - content: " + pContentSubType);

                // A true result marks this content as the video view. The audio for this item is
                // then muted so it does not play over the video.
                if (viewGenerateManager.manageContentView(pContentViewId, pContentType, pContentSubType, currentMediaName, false,currentPresentation.text.trim(),currentTextResponse)) {
                    currentVideoViewId = pContentViewId;
                    isVideo = true;
                }

                String[] animationTypeArray = pContent.animations;
                boolean[] isAutoNextArray = pContent.isAutoNext;

                viewList.add(viewGenerateManager.getGeneratedView(pContentViewId));
                textList.add(pContentSubType);
                animationList.add(animationTypeArray);
                autoNextList.add(isAutoNextArray);

                //set click action
                if (!pContent.clickActionList.isEmpty()) {
                    viewGenerateManager.setContentClick(pContent.viewId, pContent.clickActionList);
                }
            }

            // The four lists are index-aligned, one entry per content item in PContentList order.
            animationManager.setAnimation(viewList, textList, animationList, autoNextList).call();

            if (!currentMediaName.equals("")) {

                List<String> audioList = new ArrayList<>();
                audioList.add(audioDirectory + "/" + currentMediaName);
                // Pending handler callbacks are dropped before new audio starts, so delayed
                // actions from the previous item do not fire during this one.
                myHandler.removeCallbacksAndMessages(null);

                //skip presentation
                if (lessonModel.equalsIgnoreCase("reading") && isSr && CURRENT_STEP == 4 && AMOUNT_OF_PRESS_RECORD == 0 && AMOUNT_OF_PRESS_REDO == 0) {
                    audioManager.skipAudio();
                } else {
                    audioManager.setAudioFiles(audioList).setMute(isVideo).play();
                }
            }
        }
    }

    private void cancelAnim() {
        animationManager.pause();
        audioManager.stop();

        if (isRecording) {
            cancelRecord();
        }

    }

    /**
     * Scores every item of the playlist at the given index without showing it. The number of items
     * is the size of the first group in flowIndex, which must be a non-empty ArrayList.
     */
    private void runAllPlaylist(int index) {
        LessonDataMaster.FlowLesson mlesson = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
        int loopingCount = 0;
        ArrayList<Object> flowIndexes;

        LessonDataMaster.Playlist myPlaylist = mlesson.playlistList.get(index);
        flowIndexes = mlesson.playlistList.get(index).flowIndex;
        loopingCount = ((ArrayList<?>) flowIndexes.get(0)).size();
        this.isSr = myPlaylist.isSr;
        this.srAttempts = myPlaylist.srAttempts;
        this.srDelays = myPlaylist.srDelays;
        this.srPoints = myPlaylist.srPoints;
        this.flowType = myPlaylist.flowType;
        this.currentFlowType = myPlaylist.flowType;

        // RUNNING POINT ONLY

        for (int i = 0; i < loopingCount; i++) {

            if (mlesson.playlistList.get(index).flowType.equalsIgnoreCase("presentation")) {
                runPresentationPointOnly(i);
            } else if (mlesson.playlistList.get(index).flowType.equalsIgnoreCase("comprehension")) {
                // The comprehension scoring does not use the loop index. Each pass counts one
                // correct first-attempt answer.
                runComprehensionPointOnly();
            }
        }

    }

    /**
     * The flowIndex parameter shadows the field and is only used for the tester label.
     */
    private void runPresentationPointOnly(int flowIndex) {
        tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", false);

        if (!isPaused) {

            disableAllButton();
            nowPlaying = "presentation";
            int point = -1;

            if (DSAPreferences.isRoleTester(context)) {
                setIdAndSLInfo(
                        "Presentation id: " + flowIndex,
                        "",
                        "Shuffler Level: " + DSAPreferences.getInstance(context).getCurrentLevel()
                );
            }

            if (isSr) {

                //point SR
                if(CURRENT_STEP!=3)totalSrQuestion = totalSrQuestion + 1;
                totalMic = totalMic + 1;
                totalSrAttempt = totalSrAttempt + 1;
                totalFirstMic = totalFirstMic + 1;
                // In point-only mode every SR item counts as correct on the first mic attempt.
                totalSrCorrect = totalSrCorrect + 1;
                // Attempts are stored 1-based. An attempt counter of 0 is recorded as 1.
                arraySrAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                arraySrAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);

                point = AppUtil.calculatePointSystem(context, "type_pointsytem_presentation_sentence", CURRENT_STEP, AMOUNT_OF_PRESS_RECORD);
                setPointInDrawer();
                pointsInteractivityListening = pointsInteractivityListening + point;
            } else {
                point = AppUtil.calculatePointSystem(context, "type_pointsytem_presentation_sentence", CURRENT_STEP, AMOUNT_OF_PRESS_RECORD);
                setPointInDrawer();
                pointsInteractivityListening = pointsInteractivityListening + point;
            }

        }

    }

    private void runComprehensionPointOnly() {
        tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", false);

        if (!isPaused) {

            disableAllButton();

            nowPlaying = "comprehension";
            countdownShowText(false, currentMediaDuration);

            if (isSr) {

                int point = AppUtil.calculateSRPointFromJson(context, CURRENT_ANSWER_ATTEMPT, MAX_ATTEMPT_ANSWER, srPoints);

                if(CURRENT_STEP!=3)totalSrQuestion = totalSrQuestion + 1;
                // Step 4 adds nothing to recording points, but the same point is still added to
                // speech points below.
                if(CURRENT_STEP!=4)pointsInteractivityRecording = pointsInteractivityRecording + point;
                totalMic = totalMic + 1;
                totalSrAttempt = totalSrAttempt + 1;
                totalFirstMic = totalFirstMic + 1;
                totalSrCorrect = totalSrCorrect + 1;
                arraySrAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                arraySrAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                pointsInteractivitySpeech = pointsInteractivitySpeech + point;

            } else {

                // Basic lessons are scored as quizzes without speech recognition.
                boolean isNoSR = lessonModel.equalsIgnoreCase("basic");

                int point = AppUtil.calculatePointSystem(context, "type_pointsytem_quiz_correct", CURRENT_STEP, CURRENT_ANSWER_ATTEMPT,isNoSR);

                totalAnswerAttempt = totalAnswerAttempt + 1;
                arrayAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                totalAnswerCorrect = totalAnswerCorrect + 1;
                pointsInteractivityAnswering = pointsInteractivityAnswering + point;

            }
        }
    }

    //===================Showing the Response============================//
    private void runFlowResponse(LessonDataMaster.Option _currentOption, boolean isThisPointOnly) {
        if (!isPaused) {
            ArrayList<View> viewList = new ArrayList<>();
            ArrayList<String> textList = new ArrayList<>();
            ArrayList<String[]> animationList = new ArrayList<>();
            ArrayList<boolean[]> autoNextList = new ArrayList<>();

            Log.d(getClass().getSimpleName(), "runFlowResponse()");
            nowPlaying = "response";
            currentOption = _currentOption;

            // Each response flow starts with a fresh answer-attempt count.
            CURRENT_ANSWER_ATTEMPT = 0;

            countdownShowText(false, currentMediaDuration);

            disableAllButton();
            // This list is rebuilt on every call, so the random and randomGroup draws are made
            // again each time. currentFlowResponsePosition is not reset here, so it indexes into
            // the fresh list.
            flowResponseIndexes = new ArrayList<>();
            if (_currentOption != null) {
                for (LessonDataMaster.FlowResponse flowResponseOption : _currentOption.flowResponseList) {
                    String type = flowResponseOption.type;
                    // This randomItems shadows the field, which is left unchanged.
                    int randomItems = flowResponseOption.randomItems;
                    int totalLoop = flowResponseOption.flowIndex.length;
                    // Option groups with an empty flowIndex are ignored. Unknown types add no
                    // indexes.
                    if (totalLoop > 0) {
                        switch (type) {
                            case "random" -> {
                                ArrayList<Integer> randomItemList = appUtil.getRandomIndexesFromArray(randomItems, flowResponseOption.flowIndex);
                                flowResponseIndexes.addAll(randomItemList);
                            }
                            case "sequence" -> {
                                // Sequence mode only reads the first group of flowIndex.
                                for (int j = 0; j < flowResponseOption.flowIndex[0].length; j++) {
                                    flowResponseIndexes.add(flowResponseOption.flowIndex[0][j]);
                                }
                            }
                            case "randomGroup" -> {
                                ArrayList<Integer> randomGroupItemList = appUtil.getRandomGroupIndexesFromArray(randomItems, flowResponseOption.flowIndex);
                                flowResponseIndexes.addAll(randomGroupItemList);
                            }
                        }
                    }
                }
            } else {
                // no option given: use the correct responses of the current question
                for (LessonDataMaster.Response crtResponse : currentResponses) {
                    // When no option is given, currentResponses must be set. Each response then
                    // contributes its correct response id.
                    flowResponseIndexes.add(crtResponse.correctResponseId);
                }
            }

            int currentFlowIndex;

            // The type read here is the field, not the loop-local type declared inside the for
            // loop above, whose scope ends with that loop. For "random" playlists the index always
            // comes from position 0.
            if (type.equals("random"))
                currentFlowIndex = chosenPlaylistFlowIndexes.get(0);
            else
                currentFlowIndex = chosenPlaylistFlowIndexes.get(currentFlowPosition);

            if (currentFlowIndex >= comprehensionList.size()) {
                Toast.makeText(context, "indexOutOfBounds - index: " + currentFlowIndex + " of size " + comprehensionList.size(), Toast.LENGTH_SHORT).show();
                return;
            }
            LessonDataMaster.Comprehension currentComprehension = comprehensionList.get(currentFlowIndex);

            // Running past the last response is the normal way out of the response flow. It hands
            // control to goNextAfterResponse instead of failing.
            if (currentFlowResponsePosition >= flowResponseIndexes.size())
            {
                Log.d(getClass().getSimpleName(), "indexOutOfBounds on response - index: " + currentFlowResponsePosition + " of size " + flowResponseIndexes.size());
                goNextAfterResponse();
                return;
            }

            int flowResponseIndex = flowResponseIndexes.get(currentFlowResponsePosition);

            List<LessonDataMaster.ResponseContent> responseContentList = currentComprehension.response.get(flowResponseIndex).responseContentList;
            String viewGroupId = currentComprehension.response.get(flowResponseIndex).viewGroupId;
            // This local shadows the currentMediaName field, so the presentation's media name
            // stays in the field.
            String currentMediaName = currentComprehension.response.get(flowResponseIndex).media;
            isAutoNextMedia = currentComprehension.response.get(flowResponseIndex).isAutoNext;
            // With no media there is no audio to finish, so auto-next is turned off.
            if (currentMediaName.equals("")) isAutoNextMedia = false;
            isDelay = currentComprehension.response.get(flowResponseIndex).isDelay;

            Log.d("runFlowResponse", "flowResponseIndex: " + flowResponseIndex + " | isThisText: " + currentComprehension.response.get(flowResponseIndex).isThisText);

            if (currentComprehension.response.get(flowResponseIndex).isThisText) {
                Log.d(getClass().getSimpleName(), "currentFlowPositionThatHasRepeat=" + currentFlowPositionThatHasRepeat + " | currentFlowResponsePosition=" + currentFlowResponsePosition);
                isThisText = true;
                currentText = currentComprehension.response.get(flowResponseIndex).text.trim();
                textViewQuestionText.setText(currentText);
            } else {
                isThisText = false;
                currentText = "";
            }

            // This is set whether or not the response is text. The next presentation passes it to
            // manageContentView.
            currentTextResponse = currentComprehension.response.get(flowResponseIndex).text.trim();

            if(currentComprehension.type.equalsIgnoreCase("srAnswer")){
                if(currentComprehension.isSrResult){
                    // Only shown here and never hidden, so the question text stays visible after
                    // an srAnswer comprehension with SR results.
                    textViewQuestionText.setVisibility(View.VISIBLE);
                }
            }

            if (currentComprehension.response.get(flowResponseIndex).isThisRepeat) {
                isThisRepeat = true;
                // For responses, the repeat marker stores the response position, not the flow
                // position. It shares the field with presentations.
                currentFlowPositionThatHasRepeat = currentFlowResponsePosition;
            } else {
                isThisRepeat = false;
            }


            boolean isPoint = currentComprehension.response.get(flowResponseIndex).isPoint;
            //point

            if (!currentMediaName.equals("")) {

                if (AMOUNT_OF_PRESS_REPLAY == 0 && isPoint) {
                    if (!isThisPointOnly) {
                        //point Points->Response Sentence
                        int pointListening;
                        // With one step or none, response points use the step 2 rates instead of
                        // CURRENT_STEP.
                        if (TOTAL_STEP <= 1) {
                            pointListening = AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", 2, 0);
                            pointsInteractivityListening = pointsInteractivityListening + pointListening;
                        } else {
                            pointListening = AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", CURRENT_STEP, 0);
                            pointsInteractivityListening = pointsInteractivityListening + pointListening;
                        }
                        setPointInDrawer();
                    }
                }
            }

            changeBackgroundColor(currentComprehension.response.get(flowResponseIndex).backgroundColor);
            buildFlowResponse(viewGroupId,responseContentList,new boolean[]{false},viewList,textList,animationList,autoNextList,currentMediaName,currentComprehension.response.get(flowResponseIndex).backgroundColor);
        }
    }
}
