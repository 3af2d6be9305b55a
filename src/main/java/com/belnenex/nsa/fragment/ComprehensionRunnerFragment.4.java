package com.belnenex.nsa.fragment;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one comprehension step. It plays the question, then the flow of responses for the chosen
 * option, and restarts the interrupted step after a pause based on nowPlaying.
 */
public class ComprehensionRunnerFragment extends Fragment implements AnimationListener,
        ButtonListener, ViewListener, AudioListener, SpeechRecognizerListener, PauseDialogListener, ErrorDialogFragment.OnDialogFragmentClickListener {

    private Context context;
    private ButtonManager buttonManager;
    private ViewGeneratorManager viewGenerateManager = null;
    private AudioManager audioManager;
    private Handler myHandler;
    private Runnable findTeacherResponse;

    /**
     * Position within flowResponseIndexes, not within comprehension.response.
     */
    private int currentFlowResponsePosition = 0;
    private int currentFlowPositionThatHasRepeat = 0;
    private int currentMediaDuration = 0;
    private int randomItems = 0;
    /**
     * State key that resumeAnimation switches on; it must match one of its cases.
     */
    private String nowPlaying = "";
    private String currentViewGroupId = "";
    private String currentText = "";
    private String currentTextResponse = "";
    private String currentMediaName = "";
    private String currentVideoViewId = "";
    private String audioDirectory = "";
    private boolean isAutoNextMedia = false;
    private boolean isDelay = false;
    private boolean isThisRepeat = false;
    private boolean isThisText = false;
    private boolean isWaitingAnswer = false;
    private boolean isSr = false;
    private boolean isPaused = false;

    private List<LessonDataMaster.Response> currentResponses;
    LessonDataMaster.Comprehension comprehension;
    LessonDataMaster.Option currentOption;

    public int CURRENT_ANSWER_ATTEMPT = 0;
    private AppUtil appUtil;
    public int AMOUNT_OF_PRESS_REPLAY = 0;
    /**
     * 15000 ms gives the answer countdown 15 seconds, and the same value is passed again when the
     * countdown resumes.
     */
    public int TIMEOUT_MILLIS = 15000;
    private TextView textViewQuestionText;

    /**
     * Indexes into comprehension.response, in the order they will play.
     */
    List<Integer> flowResponseIndexes = new ArrayList<>();
    private int CURRENT_STEP = 0;
    String lessonModel = "";
    private int pointsInteractivityListening = 0;
    /**
     * Countdown remainder kept while paused. It is zero when there is nothing to resume.
     */
    private float counterLeft;
    /**
     * Restarts whatever step nowPlaying names, and does nothing unless isPaused is set. Each step
     * writes nowPlaying before it plays so this switch can find it.
     */
    private void resumeAnimation(){
        if(isPaused) {
            Log.d(getClass().getSimpleName(), "resumeAnimation: " + nowPlaying);
            // Cleared before the dispatch because every step started below returns at once while
            // isPaused is still true.
            isPaused = false;
            switch (nowPlaying){
                case "comprehension":
                    // In the game model the game timer restarts along with the answer countdown.
                    if(lessonModel.equals("game")){
                        startGameCountdownTimer();
                    }
                    Log.d("resumeAnimation", "counterLeft: " + counterLeft);
                    // Above 50 the answer countdown carries on from what was left, and counterLeft
                    // is zeroed so a later resume does not reuse it. At 50 or less the remainder
                    // counts as spent and the whole comprehension step restarts.
                    if(counterLeft>50) {
                        buttonManager.resumeCountdown(R.id.donut_progress_replay, TIMEOUT_MILLIS, counterLeft);
                        counterLeft = 0;
                    }else {
                        comprehensionRunner();
                    }
                    break;
                case "response":
                    runFlowResponse(currentOption, true);
                    break;
                case "response_incorrect":
                    runFlowResponseIncorrect(currentOption, true);
                    break;
                case "continue":
                    isWaitingAnswer = false;
                    findTeacherResponseIndex("continue");
                    break;
                case "no_interaction":
                    playAudioNoInteractionFromAssets();
                    break;
                case "audio_compare":
                    playAudioCompare();
                    break;
                case "audio_original":
                    // Replays the current clip as a one-file list, for example "dir" and
                    // "clip.mp4" give "dir/clip.mp4".
                    List<String> audioOriginal = new ArrayList<>();
                    audioOriginal.add(audioDirectory + "/" + currentMediaName);
                    boolean isVideo = false;
                    Log.d(getClass().getSimpleName(), "playing audio original - currentMediaName: " + currentMediaName + " | currentVideoViewId: " + currentVideoViewId);
                    // For an .mp4 the clip is shown in the video view, when one is known, and the
                    // audio player runs muted. With an empty view id the muted playback still
                    // runs.
                    if (currentMediaName.contains(".mp4")) {
                        isVideo = true;
                        if(!currentVideoViewId.equals("")) {
                            viewGenerateManager.manageContentView(currentVideoViewId, "video", currentMediaName, currentMediaName, false, currentText, currentTextResponse);
                        }
                    }
                    setImageButtonRes(R.id.layout_record_button, R.drawable.btn_compare_neo);
                    audioManager.setAudioFiles(audioOriginal).setMute(isVideo).play();
                    break;
                // The runnable is posted rather than called, so it runs on myHandler's thread
                // after this method returns. Both isSr branches post the same runnable.
                case "teacher_response":
                    if(isSr){
                        myHandler.post(findTeacherResponse);
                    }else {
                        myHandler.post(findTeacherResponse);
                    }
                    break;
                case "audio_effect":
                    myHandler.post(findTeacherResponse);
                    break;
                case "lesson_game_time_up":
                    playAudioLessonGameTimeUp();
                    break;
                case "lesson_game_finished":
                    playAudioLessonGameFinished();
                    break;
                case "lesson_end":
                    playAudioLessonEnd();
                    break;
                default:
                    Log.e(getClass().getSimpleName(), "resumeAnimation: " + nowPlaying);
                    break;
            }
        }
    }
    /**
     * Rebuilds flowResponseIndexes on every call, then plays only the entry at
     * currentFlowResponsePosition. The caller has to advance that position between calls. Because
     * the list is rebuilt each time, "random" and "randomGroup" entries are drawn again, so the
     * index found at a given position can differ from call to call.
     */
    private void runFlowResponseCorrect(){
        if(!isPaused) {
            Log.d(getClass().getSimpleName(), "runFlowResponseCorrect()");
            nowPlaying = "response";
            // A correct answer resets the attempt count for the next question.
            CURRENT_ANSWER_ATTEMPT = 0;
            countdownShowText(false, currentMediaDuration);
            disableAllButton();

            List<LessonDataMaster.Option> options = comprehension.options;
            flowResponseIndexes = new ArrayList<>();
            // collect the response indexes of the first correct option
            for (LessonDataMaster.Option option : options) {
                if (option.isCorrect) {
                    currentOption = option;
                    for (LessonDataMaster.FlowResponse flowResponse : option.flowResponseList) {
                        String type = flowResponse.type;
                        int randomItems = flowResponse.randomItems;
                        // An entry with an empty flowIndex adds nothing. "sequence" reads only the
                        // first row, so flowIndex {{3,4,5}} queues 3, 4 and 5 in that order.
                        if (flowResponse.flowIndex.length > 0) {
                            ArrayList<Integer> indexesArr;
                            switch (type) {
                                case "random":
                                    indexesArr = appUtil.getRandomIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    flowResponseIndexes.addAll(indexesArr);
                                    break;
                                case "randomGroup":
                                    indexesArr = appUtil.getRandomGroupIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    flowResponseIndexes.addAll(indexesArr);
                                    break;
                                case "sequence":
                                    for (int i = 0; i < flowResponse.flowIndex[0].length; i++) {
                                        flowResponseIndexes.add(flowResponse.flowIndex[0][i]);
                                    }
                                    break;
                            }
                        }
                    }
                    break;
                }
            }

    //        comprehension.response -> flow instance Index only
    //        flowIndex 0 -> index first response instance

            if (currentFlowResponsePosition < flowResponseIndexes.size()) {
                // The value is an index into comprehension.response, not into the options.
                int position = flowResponseIndexes.get(currentFlowResponsePosition);
                ArrayList<View> viewsArr = new ArrayList<>();
                ArrayList<String> mediaIds = new ArrayList<>();
                ArrayList<Integer> operationTransitionTypes = new ArrayList<>();
                ArrayList<Integer> generatorTypes = new ArrayList<>();
                List<LessonDataMaster.ResponseContent> responseContentArr = comprehension.response.get(position).responseContentList;
                String viewGroupId = comprehension.response.get(position).viewGroupId;
                String media = comprehension.response.get(position).media;
                isAutoNextMedia = comprehension.response.get(position).isAutoNext;
                boolean speakNow = false;
                boolean[] isSpeakNow = {speakNow};
                // Without media there is nothing to finish playing, so auto-next is forced off
                // whatever the response says.
                if (media.equals("")) {
                    isAutoNextMedia = false;
                }
                isDelay = comprehension.response.get(position).isDelay;
                if (comprehension.response.get(position).isThisText) {
                    Log.d(getClass().getSimpleName(), "currentFlowPositionThatHasRepeat=" + currentFlowPositionThatHasRepeat + " | currentFlowResponsePosition=" + currentFlowResponsePosition);
                    isThisText = true;
                    currentText = comprehension.response.get(position).text.trim();
                    textViewQuestionText.setText(currentText);
                } else {
                    isThisText = false;
                    currentText = "";
                }
                // Remembers the flow position of the latest response marked as repeat, so playback
                // can return to it.
                if (comprehension.response.get(position).isThisRepeat) {
                    isThisRepeat = true;
                    currentFlowPositionThatHasRepeat = currentFlowResponsePosition;
                } else {
                    isThisRepeat = false;
                }

                boolean isPoint = comprehension.response.get(position).isPoint;
                // Points are given only for a response with media, and only while replay has not
                // been pressed.
                if (!media.equals("") && AMOUNT_OF_PRESS_REPLAY == 0) {
                    if(isPoint) {
                        int points = AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", CURRENT_STEP, 0);
                        setPointInDrawer();
                        pointsInteractivityListening += points;
                    }
                }

                buildFlowResponse(viewGroupId, responseContentArr, isSpeakNow, viewsArr, mediaIds, operationTransitionTypes, generatorTypes, media, comprehension.response.get(position).backgroundColor);
            } else {
                Log.d(getClass().getSimpleName(), "indexOutOfBounds on response - index: " + currentFlowResponsePosition + " of size " + flowResponseIndexes.size());
                Toast.makeText(context, "Skipped - goNextAfterResponse", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void runFlowResponseIncorrect(LessonDataMaster.Option option, boolean isPauseAnimation){
        Log.d(getClass().getSimpleName(), "comprehension.type: " + comprehension.type);

        // Single-answer types play the flow of the option passed in. Every other type ignores the
        // argument and uses the first option whose isCorrect is false.
        if (comprehension.type.equals("singleAnswer") || comprehension.type.equals("srAnswerAndSingleAnswer")){
            if(!isPaused) {
                Log.d(getClass().getSimpleName(), "runFlowResponseIncorrect()");
                nowPlaying = "response_incorrect";
                // Stored so that a resume can rerun the same option's flow.
                currentOption = option;
                countdownShowText(false, currentMediaDuration);
                disableAllButton();

                flowResponseIndexes = new ArrayList<>();

                if (option != null) {
                    for (LessonDataMaster.FlowResponse flowResponse : option.flowResponseList) {
                        String type = flowResponse.type;
                        int randomItems = flowResponse.randomItems;

                        if (flowResponse.flowIndex.length > 0) {
                            switch (type) {
                                case "random":
                                    ArrayList<Integer> indexesArr = appUtil.getRandomIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    for (int i = 0; i < indexesArr.size(); i++) {
                                        flowResponseIndexes.add(indexesArr.get(i));
                                    }
                                    break;
                                case "randomGroup":
                                    indexesArr = appUtil.getRandomGroupIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    for (int i = 0; i < indexesArr.size(); i++) {
                                        flowResponseIndexes.add(indexesArr.get(i));
                                    }
                                    break;
                                case "sequence":
                                    for (int i = 0; i < flowResponse.flowIndex[0].length; i++) {
                                        flowResponseIndexes.add(flowResponse.flowIndex[0][i]);
                                    }
                                    break;
                            }
                        }
                    }
                } else {
                    // With no option, one index per entry of currentResponses is queued, so
                    // currentResponses must be set before this point.
                    for (LessonDataMaster.Response resp : currentResponses) {
                        flowResponseIndexes.add(resp.correctResponseId);
                    }
                }


                if (currentFlowResponsePosition < flowResponseIndexes.size()) {
                    int position = flowResponseIndexes.get(currentFlowResponsePosition);
                    ArrayList<View> viewsArr = new ArrayList<>();
                    ArrayList<String> mediaIds = new ArrayList<>();
                    ArrayList<Integer> operationTransitionTypes = new ArrayList<>();
                    ArrayList<Integer> generatorTypes = new ArrayList<>();
                    List<LessonDataMaster.ResponseContent> responseContentArr = comprehension.response.get(position).responseContentList;
                    String viewGroupId = comprehension.response.get(position).viewGroupId;
                    String media = comprehension.response.get(position).media;
                    isAutoNextMedia = comprehension.response.get(position).isAutoNext;
                    boolean speakNow = false;
                    boolean[] isSpeakNow = {speakNow};
                    // Only this branch falls back to the current view group when a response names
                    // none.
                    if (viewGroupId.isEmpty()) {
                        viewGroupId = currentViewGroupId;
                    }
                    if (media.equals("")) {
                        isAutoNextMedia = false;
                    }
                    isDelay = comprehension.response.get(position).isDelay;
                    if (comprehension.response.get(position).isThisText) {
                        isThisText = true;
                        currentText = comprehension.response.get(position).text.trim();
                        textViewQuestionText.setText(currentText);
                    } else {
                        isThisText = false;
                        currentText = "";
                    }
                    if (comprehension.response.get(position).isThisRepeat) {
                        isThisRepeat = true;
                        currentFlowPositionThatHasRepeat = currentFlowResponsePosition;
                    } else {
                        isThisRepeat = false;
                    }

                    boolean isPoint = comprehension.response.get(position).isPoint;
                    // no points again when the flow is replayed after a pause
                    if (!media.equals("") && AMOUNT_OF_PRESS_REPLAY == 0 && !isPauseAnimation) {
                        if(isPoint) {
                            int points = AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", CURRENT_STEP, 0);
                            setPointInDrawer();
                            pointsInteractivityListening += points;
                        }
                    }

                    buildFlowResponse(viewGroupId, responseContentArr, isSpeakNow, viewsArr, mediaIds, operationTransitionTypes, generatorTypes, media, comprehension.response.get(position).backgroundColor);
                } else {
                    Log.d(getClass().getSimpleName(), "indexOutOfBounds on response - index: " + currentFlowResponsePosition + " of size " + flowResponseIndexes.size());
                    // Past the last queued index the flow is over, and completion is reported with
                    // the option that was playing.
                    onAllAudioComplete(currentOption);
                }
            }
        }else {
            if(!isPaused) {
                Log.d(getClass().getSimpleName(), "runFlowResponseIncorrect()");
                nowPlaying = "response_incorrect";
                countdownShowText(false, currentMediaDuration);
                disableAllButton();

                List<LessonDataMaster.Option> options = comprehension.options;
                flowResponseIndexes = new ArrayList<>();
                // collect the response indexes of the first incorrect option
                for (LessonDataMaster.Option op : options) {
                    // The option argument is not read in this branch; currentOption becomes the
                    // first incorrect option found.
                    if (!op.isCorrect) {
                        currentOption = op;
                        for (LessonDataMaster.FlowResponse flowResponse : op.flowResponseList) {
                            String type = flowResponse.type;
                            int randomItems = flowResponse.randomItems;
                            ArrayList<Integer> indexesArr;
                            // Only "sequence" checks for an empty flowIndex here; the random types
                            // pass flowIndex to appUtil as it is.
                            switch (type) {
                                case "random":
                                    indexesArr = appUtil.getRandomIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    for (int i = 0; i < indexesArr.size(); i++) {
                                        flowResponseIndexes.add(indexesArr.get(i));
                                    }
                                    break;
                                case "randomGroup":
                                    indexesArr = appUtil.getRandomGroupIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    for (int i = 0; i < indexesArr.size(); i++) {
                                        flowResponseIndexes.add(indexesArr.get(i));
                                    }
                                    break;
                                case "sequence":
                                    if (flowResponse.flowIndex.length > 0) {
                                        for (int i = 0; i < flowResponse.flowIndex[0].length; i++) {
                                            flowResponseIndexes.add(flowResponse.flowIndex[0][i]);
                                        }
                                    }
                                    break;
                            }
                        }
                        break;
                    }
                }


                if (currentFlowResponsePosition < flowResponseIndexes.size()) {
                    int position = flowResponseIndexes.get(currentFlowResponsePosition);
                    ArrayList<View> viewsArr = new ArrayList<>();
                    ArrayList<String> mediaIds = new ArrayList<>();
                    ArrayList<Integer> operationTransitionTypes = new ArrayList<>();
                    ArrayList<Integer> generatorTypes = new ArrayList<>();
                    List<LessonDataMaster.ResponseContent> responseContentArr = comprehension.response.get(position).responseContentList;
                    String viewGroupId = comprehension.response.get(position).viewGroupId;
                    String media = comprehension.response.get(position).media;
                    isAutoNextMedia = comprehension.response.get(position).isAutoNext;
                    boolean speakNow = false;
                    boolean[] isSpeakNow = {speakNow};
                    if (media.equals("")) {
                        isAutoNextMedia = false;
                    }
                    isDelay = comprehension.response.get(position).isDelay;
                    if (comprehension.response.get(position).isThisText) {
                        Log.d(getClass().getSimpleName(), "currentFlowPositionThatHasRepeat=" + currentFlowPositionThatHasRepeat + " | currentFlowResponsePosition=" + currentFlowResponsePosition);
                        isThisText = true;
                        currentText = comprehension.response.get(position).text.trim();
                        textViewQuestionText.setText(currentText);
                    } else {
                        isThisText = false;
                        currentText = "";
                    }
                    if (comprehension.response.get(position).isThisRepeat) {
                        isThisRepeat = true;
                        currentFlowPositionThatHasRepeat = currentFlowResponsePosition;
                    } else {
                        isThisRepeat = false;
                    }

                    boolean isPoint = comprehension.response.get(position).isPoint;
                    if (!media.equals("") && AMOUNT_OF_PRESS_REPLAY == 0) {
                        if(isPoint) {
                            int points = AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", CURRENT_STEP, 0);
                            setPointInDrawer();
                            pointsInteractivityListening += points;
                        }
                    }

                    buildFlowResponse(viewGroupId, responseContentArr, isSpeakNow, viewsArr, mediaIds, operationTransitionTypes, generatorTypes, media, comprehension.response.get(position).backgroundColor);
                } else {
                    Log.d(getClass().getSimpleName(), "indexOutOfBounds on response - index: " + currentFlowResponsePosition + " of size " + flowResponseIndexes.size());
                    onAllAudioComplete(currentOption);
                }
            }
        }
    }
}
