package com.belnenex.nsa.fragment;
import android.content.Context;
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
import com.belnenex.nsa.listener.StartLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.AnimationManager;
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that plays a lesson's comprehension items and the response flows that follow an answer.
 * It is the listener for animation, button, view, audio, speech, pause, start, study-record and
 * error-dialog callbacks.
 */
public class LessonFragment extends Fragment implements AnimationListener,
        ButtonListener, ViewListener, AudioListener, SpeechRecognizerListener,
        PauseDialogListener, StartLessonListener, StudyRecordResponseListener, ErrorDialogFragment.OnDialogFragmentClickListener {
    // Variables
    private ViewGeneratorManager viewGenerateManager = null;
    private ButtonManager buttonManager;
    private AudioManager audioManager;
    private AnimationManager animationManager;
    LessonDataMaster lessonDataMaster;
    private Context context;
    private float counterLeft;
    public int CURRENT_ANSWER_ATTEMPT = 0;
    private int currentFlowPosition = 0;
    private int currentFlowResponsePosition = 0;
    /**
     * Only written when a response has isThisRepeat set. It is never cleared, so it keeps the last
     * such position until another repeat response replaces it.
     */
    private int currentFlowPositionThatHasRepeat = 0; // to save currentFlowResponsePosition latest that has repeat
    private int currentMediaDuration = 0;
    private int randomItems = 0;
    private int CURRENT_STEP;
    private int pointsInteractivityListening;
    public int AMOUNT_OF_PRESS_REPLAY = 0;
    private RelativeLayout viewMaster, viewContent;
    private AppUtil appUtil;
    private TextView textViewQuestionText;
    private String nowPlaying = "";
    private String type = "", currentViewGroupId = "";
    private String currentText = "", currentTextResponse = "";
    private String audioDirectory = "";
    private boolean isDelay = false;
    private boolean isPaused = false;
    private boolean isAutoNextMedia = false;
    private boolean isThisRepeat = false;
    private boolean isThisText = false;
    List<Integer> flowResponseIndexes = new ArrayList<>();
    List<Integer> chosenPlaylistFlowIndexes;
    List<LessonDataMaster.Comprehension> comprehensionList;
    private List<LessonDataMaster.Response> currentResponses;
    LessonDataMaster.Option currentOption;


    /**
     * Shows one response scene. The views are rebuilt only when viewGroupId differs from the group
     * on screen; otherwise the existing views are updated in place. isMute is a one-element array
     * so the anonymous listener below can flip it. The four lists are filled in step, so index i
     * in each refers to the same content item.
     */
    private void buildFlowResponse(String viewGroupId, List<LessonDataMaster.ResponseContent> responseContent, boolean[] isMute, final List<View> viewList, final List<String> nameList, final List<String[]> animList, final List<boolean[]> isAutoNextAnimationList, final String media, String backgroundColor) {
        // currentViewGroupId starts as "", so the first call with a non-empty id always generates
        // a fresh group.
        if (!currentViewGroupId.equals(viewGroupId)) {
            currentViewGroupId = viewGroupId;
            // Previous viewGroup isn't the same as the current viewGroup, so generate a new one
            viewGenerateManager = new ViewGeneratorManager(context, viewMaster, viewContent, findViewGroupById(currentViewGroupId), this, lessonDataMaster.screenMode, getResources().getDimension(R.dimen.layout_button_vertical_width));
            // This listener replaces any earlier one. Content setup and audio wait for
            // onViewGeneratedOnce, because the views must exist before manageContentView and
            // getGeneratedView can find them.
            viewGenerateManager.setViewListener(new ViewListener() {
                @Override
                public void onViewGenerated() {
                    // Find biggest y + height and positioning the text, so it don't overlap with question
                    float biggestY = 0;
                    for (int i = 0; i < viewContent.getChildCount(); i++) {
                        float childTopY = viewContent.getChildAt(i).getY();
                        float childHeight = viewContent.getChildAt(i).getMeasuredHeight();
                        float currentScaleY = viewContent.getChildAt(i).getScaleY();
                        float childAdditionHeight = 0;
                        // Only enlarged views count their extra height. A view scaled below 1
                        // still counts its full measured height.
                        if (currentScaleY > 1) {
                            // For example, height 100 at scaleY 1.5 adds 50, so the bottom is y +
                            // 150.
                            childAdditionHeight = (currentScaleY * childHeight) - childHeight; // childCurrentHeight - childOriginHeight
                        }
                        float childBottomY = childTopY + childHeight + childAdditionHeight;
                        if (childBottomY > biggestY) {
                            biggestY = childBottomY;
                        }
                    }
                    // The text is moved only when a bottom was found and it lies on screen. With
                    // no children, biggestY stays 0 and the text keeps its place.
                    if (biggestY > 0 && biggestY < ViewUtil.getHeightScreen()) {
                        textViewQuestionText.setY(biggestY);
                    }
                }

                @Override
                public void onViewGeneratedOnce() {
                    // First : build layout
                    for (int i = 0; i < responseContent.size(); i++) {
                        LessonDataMaster.ResponseContent content = responseContent.get(i);
                        String viewId = content.viewId;
                        String contentName = content.content;
                        String contentType = content.type;
                        String[] animations = content.animations;
                        boolean[] isAutoNextAnim = content.isAutoNext;

                        // A textInput item only receives the expected answer. It never asks to
                        // mute the response audio.
                        if (contentType.equals("textInput")) {
                            // Set answer into input text view
                            viewGenerateManager.setInputAnswerCorrect(viewId, contentName);
                        } else {
                            boolean isNeedToPlay = viewGenerateManager.manageContentView(viewId, contentType, contentName, media, true, currentText, currentTextResponse);
                            // mute the response audio when the content view asks for it
                            if (isNeedToPlay) {
                                // Once any item asks for this, the response audio stays muted for
                                // the whole scene. Nothing sets it back to false here.
                                isMute[0] = true;
                            }
                        }

                        View aView = viewGenerateManager.getGeneratedView(viewId);
                        viewList.add(aView);

                        nameList.add(contentName);
                        animList.add(animations);
                        isAutoNextAnimationList.add(isAutoNextAnim);
                    }

                    // Setup animation
                    animationManager.setAnimation(viewList, nameList, animList, isAutoNextAnimationList).call();

                    // Run response audio (each response only have one audio)
                    if (!media.equals("")) {
                        // A response has one media file. Its path is the audio directory joined
                        // with the media name.
                        List<String> audioFiles = new ArrayList<>();
                        audioFiles.add(audioDirectory + File.separator + media);
                        audioManager.setAudioFiles(audioFiles).setMute(isMute[0]).play();
                    }
                }

                @Override
                public void onViewClicked(View view, LessonDataMaster.ClickAction clickAction) {

                }

                @Override
                public void onViewClicked(View view, LessonDataMaster.Option option) {

                }
            });

            // The colour is set before generateView so the new group is built with it.
            viewGenerateManager.setBackgroundColor(backgroundColor);
            viewGenerateManager.generateView();

        } else {
            // Same viewGroup, update the existing views

            // First : build layout
            for (int i = 0; i < responseContent.size(); i++) {
                LessonDataMaster.ResponseContent content = responseContent.get(i);
                String viewId = content.viewId;
                String contentName = content.content;
                String contentType = content.type;
                String[] animations = content.animations;
                boolean[] isAutoNextAnim = content.isAutoNext;

                if (contentType.equals("textInput")) {
                    // Set answer into input text view
                    viewGenerateManager.setInputAnswerCorrect(viewId, contentName);
                } else {
                    boolean isNeedToPlay = viewGenerateManager.manageContentView(viewId, contentType, contentName, media, true, currentText, currentTextResponse);
                    // mute the response audio when the content view asks for it
                    if (isNeedToPlay) {
                        isMute[0] = true;
                    }
                }

                View aView = viewGenerateManager.getGeneratedView(viewId);
                viewList.add(aView);

                nameList.add(contentName);
                animList.add(animations);
                isAutoNextAnimationList.add(isAutoNextAnim);
            }

            // Only the reuse path shows the overlay before the animation starts.
            showOverlayLayout(true);
            // Setup animation
            animationManager.setAnimation(viewList, nameList, animList, isAutoNextAnimationList).call();

            // Run response audio (each response only have one audio)
            if (!media.equals("")) {
                List<String> audioFiles = new ArrayList<>();
                audioFiles.add(audioDirectory + File.separator + media);
                audioManager.setAudioFiles(audioFiles).setMute(isMute[0]).play();
            }
        }
    }

    /**
     * Plays the next step of the flow tied to the first correct option. When
     * currentFlowResponsePosition has run past the flow, it hands over to goNextAfterResponse. The
     * answer attempt counter is reset and the buttons are disabled before anything is looked up.
     */
    private void runFlowResponseCorrect() {
        // Check if pause has been activated
        if (!isPaused) {
            Log.d(this.getClass().getSimpleName(), "runFlowResponseCorrect()");
            // Set current playing audio
            nowPlaying = "response";

            CURRENT_ANSWER_ATTEMPT = 0;

            // Hide countdown text
            countdownShowText(false, currentMediaDuration);
            disableAllButton();
            int index;
            if (type.equals("random")) {
                // For a "random" playlist the current comprehension is always the first chosen
                // index.
                index = chosenPlaylistFlowIndexes.get(0);
            } else {
                index = chosenPlaylistFlowIndexes.get(currentFlowPosition);
            }
            // protect from out of bound exception
            if (index >= comprehensionList.size()) {
                Toast.makeText(context, "indexOutOfBounds - index: " + index + " of size " + comprehensionList.size(), Toast.LENGTH_SHORT).show();
                return;
            }
            LessonDataMaster.Comprehension comprehension = comprehensionList.get(index);

            List<LessonDataMaster.Option> options = comprehension.options;
            // The index list is rebuilt on every call. For "random" and "randomGroup" flows the
            // draw is repeated, so currentFlowResponsePosition indexes the new draw.
            flowResponseIndexes = new ArrayList<>();
            for (LessonDataMaster.Option option : options) {
                if (!option.isCorrect) {
                    continue;
                }
                this.currentOption = option;
                for (LessonDataMaster.FlowResponse flowResponse : option.flowResponseList) {
                    String flowType = flowResponse.type;
                    int flowRandomItems = flowResponse.randomItems;
                    // Flows with an empty flowIndex add nothing.
                    if (flowResponse.flowIndex.length > 0) {
                        switch (flowType) {
                            case "sequence":
                                // "sequence" uses only the first row in order. For example,
                                // flowIndex {{2, 0, 1}} adds 2, 0, 1.
                                for (int flowIndex = 0; flowIndex < flowResponse.flowIndex[0].length; flowIndex++) {
                                    flowResponseIndexes.add(flowResponse.flowIndex[0][flowIndex]);
                                }
                                break;
                            case "random":
                                ArrayList<Integer> randomChosenIndex = appUtil.getRandomIndexesFromArray(flowRandomItems, flowResponse.flowIndex);
                                flowResponseIndexes.addAll(randomChosenIndex);
                                break;
                            case "randomGroup":
                                ArrayList<Integer> randomGroupIndex = appUtil.getRandomGroupIndexesFromArray(flowRandomItems, flowResponse.flowIndex);
                                flowResponseIndexes.addAll(randomGroupIndex);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Only the first correct option is used. Any later correct options are ignored.
                break;
            }

            // protect from out of bound exception
            if (currentFlowResponsePosition >= flowResponseIndexes.size()) {
                // A position past the end means this response flow is finished.
                Log.d(this.getClass().getSimpleName(), "indexOutOfBounds on response - index: " + currentFlowResponsePosition + " of size " + flowResponseIndexes.size());
                goNextAfterResponse();
                return;
            }
            // The values are indexes into comprehension.response, not into the options.
            int currentResponseIndex = flowResponseIndexes.get(currentFlowResponsePosition);

            List<View> viewList = new ArrayList<>(); // generated views (button or label/shape) built into the layout
            List<String> nameList = new ArrayList<>();
            List<String[]> animList = new ArrayList<>();
            List<boolean[]> isAutoNextAnimationList = new ArrayList<>();

            List<LessonDataMaster.ResponseContent> responseContent = comprehension.response.get(currentResponseIndex).responseContentList;
            String viewGroupId = comprehension.response.get(currentResponseIndex).viewGroupId;
            String media = comprehension.response.get(currentResponseIndex).media;
            isAutoNextMedia = comprehension.response.get(currentResponseIndex).isAutoNext;
            // The flag starts unmuted for every response. buildFlowResponse may set it while
            // building content.
            boolean[] isMute = new boolean[1];
            isMute[0] = false; // set to not mute
            // Auto-next is forced off when the response has no media.
            if (media.equals("")) {
                isAutoNextMedia = false;
            }
            isDelay = comprehension.response.get(currentResponseIndex).isDelay;

            if (comprehension.response.get(currentResponseIndex).isThisText) {
                Log.d(this.getClass().getSimpleName(), "currentFlowPositionThatHasRepeat=" + currentFlowPositionThatHasRepeat + " | currentFlowResponsePosition=" + currentFlowResponsePosition);
                isThisText = true;
                // The trimmed text is also passed to manageContentView as currentText.
                currentText = comprehension.response.get(currentResponseIndex).text.trim();
                textViewQuestionText.setText(currentText); // show text if exist
            } else {
                isThisText = false;
                // Cleared so a response without text does not pass the previous text on to the
                // content views.
                currentText = "";
            }

            if (comprehension.response.get(currentResponseIndex).isThisRepeat) {
                isThisRepeat = true;
                currentFlowPositionThatHasRepeat = currentFlowResponsePosition; // save scene index that has repeat
            } else {
                isThisRepeat = false;
            }
            boolean isPoint = comprehension.response.get(currentResponseIndex).isPoint;
            // Points are given only when the response has media, replay was never pressed, and the
            // response is marked isPoint.
            if (!media.equals("") && AMOUNT_OF_PRESS_REPLAY == 0 && isPoint) { // give points for the response audio before any replay
                int points = AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", CURRENT_STEP, 0);
                setPointInDrawer();
                pointsInteractivityListening += points;
            }

            // The same colour is applied here and again passed on for the view group.
            changeBackgroundColor(comprehension.response.get(currentResponseIndex).backgroundColor);
            buildFlowResponse(viewGroupId, responseContent, isMute, viewList, nameList, animList, isAutoNextAnimationList, media, comprehension.response.get(currentResponseIndex).backgroundColor);
        }
    }

    /**
     * Plays the next step of an incorrect-answer flow. "singleAnswer" and
     * "srAnswerAndSingleAnswer" use the given option. When option is null they fall back to the
     * correctResponseId of each current response. Other comprehension types ignore the option
     * argument and use the first incorrect option of the comprehension instead. isTimeout only
     * withholds points in the first path.
     */
    private void runFlowResponseIncorrect(LessonDataMaster.Option option, boolean isTimeout) {
        int index;
        if (type.equals("random")) {
            index = chosenPlaylistFlowIndexes.get(0);
        } else {
            index = chosenPlaylistFlowIndexes.get(currentFlowPosition);
        }
        LessonDataMaster.Comprehension comprehension = comprehensionList.get(index);

        Log.d(this.getClass().getSimpleName(), "comprehension.type: " + comprehension.type);
        if (comprehension.type.equals("singleAnswer") || comprehension.type.equals("srAnswerAndSingleAnswer")) {
            if (!isPaused) {
                Log.d(this.getClass().getSimpleName(), "runFlowResponseIncorrect()");
                // Set current playing type
                nowPlaying = "response_incorrect";
                // The option may be null here, and currentOption keeps that null.
                this.currentOption = option;

                // Hide countdown text
                countdownShowText(false, currentMediaDuration);

                disableAllButton();
                flowResponseIndexes = new ArrayList<>();
                if (option != null) {
                    for (LessonDataMaster.FlowResponse flowResponse : option.flowResponseList) {
                        String flowType = flowResponse.type;
                        int flowRandomItems = flowResponse.randomItems;
                        if (flowResponse.flowIndex.length > 0) {
                            switch (flowType) {
                                case "sequence":
                                    for (int flowIndex = 0; flowIndex < flowResponse.flowIndex[0].length; flowIndex++) {
                                        flowResponseIndexes.add(flowResponse.flowIndex[0][flowIndex]);
                                    }
                                    break;
                                case "random":
                                    ArrayList<Integer> randomChosenIndex = appUtil.getRandomIndexesFromArray(flowRandomItems, flowResponse.flowIndex);
                                    flowResponseIndexes.addAll(randomChosenIndex);
                                    break;
                                case "randomGroup":
                                    ArrayList<Integer> randomGroupIndex = appUtil.getRandomGroupIndexesFromArray(flowRandomItems, flowResponse.flowIndex);
                                    flowResponseIndexes.addAll(randomGroupIndex);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else {
                    // no option given, use the response ids of the current responses
                    for (LessonDataMaster.Response response : currentResponses) {
                        // One index per current response, in list order.
                        flowResponseIndexes.add(response.correctResponseId);
                    }
                }

                // protect from out of bound exception
                if (index >= comprehensionList.size()) {
                    Toast.makeText(context, "indexOutOfBounds - index: " + index + " of size " + comprehensionList.size(), Toast.LENGTH_SHORT).show();
                    return;
                }

                // protect from out of bound exception
                if (currentFlowResponsePosition >= flowResponseIndexes.size()) {
                    Log.d(this.getClass().getSimpleName(), "indexOutOfBounds on response - index: " + currentFlowResponsePosition + " of size " + flowResponseIndexes.size());
                    // The same option, possibly null, is passed on when the flow ends.
                    onAllAudioComplete(option);
                    return;
                }
                int currentResponseIndex = flowResponseIndexes.get(currentFlowResponsePosition);

                List<View> viewList = new ArrayList<>(); // generated views (button or label/shape) built into the layout
                List<String> nameList = new ArrayList<>();
                List<String[]> animList = new ArrayList<>();
                List<boolean[]> isAutoNextAnimationList = new ArrayList<>();

                List<LessonDataMaster.ResponseContent> responseContent = comprehension.response.get(currentResponseIndex).responseContentList;
                String viewGroupId = comprehension.response.get(currentResponseIndex).viewGroupId;
                String media = comprehension.response.get(currentResponseIndex).media;
                isAutoNextMedia = comprehension.response.get(currentResponseIndex).isAutoNext;
                boolean[] isMute = new boolean[1];
                isMute[0] = false; // set to not mute

                // An empty viewGroupId keeps the group already on screen, so buildFlowResponse
                // updates those views instead of regenerating them.
                if (viewGroupId.isEmpty()) {
                    viewGroupId = currentViewGroupId;
                }

                if (media.equals("")) {
                    isAutoNextMedia = false;
                }
                isDelay = comprehension.response.get(currentResponseIndex).isDelay;

                if (comprehension.response.get(currentResponseIndex).isThisText) {
                    isThisText = true;
                    currentText = comprehension.response.get(currentResponseIndex).text.trim();
                    textViewQuestionText.setText(currentText);
                } else {
                    isThisText = false;
                    currentText = "";
                }

                if (comprehension.response.get(currentResponseIndex).isThisRepeat) {
                    isThisRepeat = true;
                    currentFlowPositionThatHasRepeat = currentFlowResponsePosition; // save scene index that has repeat
                } else {
                    isThisRepeat = false;
                }
                boolean isPoint = comprehension.response.get(currentResponseIndex).isPoint;
                // A timeout never earns the response points.
                if (!media.equals("") && AMOUNT_OF_PRESS_REPLAY == 0 && isPoint && !isTimeout) { // give points for the response audio before any replay
                    int points = AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", CURRENT_STEP, 0);
                    setPointInDrawer();
                    pointsInteractivityListening += points;
                }

                changeBackgroundColor(comprehension.response.get(currentResponseIndex).backgroundColor);
                buildFlowResponse(viewGroupId, responseContent, isMute, viewList, nameList, animList, isAutoNextAnimationList, media, comprehension.response.get(currentResponseIndex).backgroundColor);
            }
            // Returns so the generic incorrect path below does not also run for these types.
            return;
        }

        // Check if pause has been activated
        if (!isPaused) {
            Log.d(this.getClass().getSimpleName(), "runFlowResponseIncorrect()");
            // Set current playing type
            nowPlaying = "response_incorrect";

            // Hide countdown text
            countdownShowText(false, currentMediaDuration);

            disableAllButton();

            // protect from out of bound exception
            if (index >= comprehensionList.size()) {
                Toast.makeText(context, "indexOutOfBounds - index: " + index + " of size " + comprehensionList.size(), Toast.LENGTH_SHORT).show();
                return;
            }

            List<LessonDataMaster.Option> options = comprehension.options;
            flowResponseIndexes = new ArrayList<>();
            // Takes the first option whose isCorrect is false.
            for (LessonDataMaster.Option streamOption : options) {
                if (streamOption.isCorrect) {
                    continue;
                }
                this.currentOption = streamOption;
                for (LessonDataMaster.FlowResponse flowResponse : streamOption.flowResponseList) {
                    String flowType = flowResponse.type;
                    int flowRandomItems = flowResponse.randomItems;
                    switch (flowType) {
                        case "sequence":
                            // Here only "sequence" checks for an empty flowIndex. "random" and
                            // "randomGroup" pass the array on even when it is empty.
                            if (flowResponse.flowIndex.length > 0) {
                                for (int flowIndex = 0; flowIndex < flowResponse.flowIndex[0].length; flowIndex++) {
                                    flowResponseIndexes.add(flowResponse.flowIndex[0][flowIndex]);
                                }
                            }
                            break;
                        case "random":
                            ArrayList<Integer> randomChosenIndex = appUtil.getRandomIndexesFromArray(flowRandomItems, flowResponse.flowIndex);
                            flowResponseIndexes.addAll(randomChosenIndex);
                            break;
                        case "randomGroup":
                            ArrayList<Integer> randomGroupIndex = appUtil.getRandomGroupIndexesFromArray(flowRandomItems, flowResponse.flowIndex);
                            flowResponseIndexes.addAll(randomGroupIndex);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }

            // protect from out of bound exception
            if (currentFlowResponsePosition >= flowResponseIndexes.size()) {
                Log.d(this.getClass().getSimpleName(), "indexOutOfBounds on response - index: " + currentFlowResponsePosition + " of size " + flowResponseIndexes.size());
                // this.currentOption is the incorrect option found above. If there is none, it
                // keeps whatever value it held before.
                onAllAudioComplete(this.currentOption);
                return;
            }
            int currentResponseIndex = flowResponseIndexes.get(currentFlowResponsePosition);

            List<View> viewList = new ArrayList<>(); // generated views (button or label/shape) built into the layout
            List<String> nameList = new ArrayList<>();
            List<String[]> animList = new ArrayList<>();
            List<boolean[]> isAutoNextAnimationList = new ArrayList<>();

            List<LessonDataMaster.ResponseContent> responseContent = comprehension.response.get(currentResponseIndex).responseContentList;
            String viewGroupId = comprehension.response.get(currentResponseIndex).viewGroupId;
            String media = comprehension.response.get(currentResponseIndex).media;
            isAutoNextMedia = comprehension.response.get(currentResponseIndex).isAutoNext;
            boolean[] isMute = new boolean[1];
            isMute[0] = false; // set to not mute

            if (media.equals("")) {
                isAutoNextMedia = false;
            }

            isDelay = comprehension.response.get(currentResponseIndex).isDelay;

            if (comprehension.response.get(currentResponseIndex).isThisText) {
                Log.d(this.getClass().getSimpleName(), "currentFlowPositionThatHasRepeat=" + currentFlowPositionThatHasRepeat + " | currentFlowResponsePosition=" + currentFlowResponsePosition);
                isThisText = true;
                currentText = comprehension.response.get(currentResponseIndex).text.trim();
                textViewQuestionText.setText(currentText);
            } else {
                isThisText = false;
                currentText = "";
            }

            if (comprehension.response.get(currentResponseIndex).isThisRepeat) {
                isThisRepeat = true;
                currentFlowPositionThatHasRepeat = currentFlowResponsePosition; // save scene index that has repeat
            } else {
                isThisRepeat = false;
            }

            boolean isPoint = comprehension.response.get(currentResponseIndex).isPoint;
            if (!media.equals("") && AMOUNT_OF_PRESS_REPLAY == 0 && isPoint) { // give points for the response audio before any replay
                int points = AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", CURRENT_STEP, 0);
                setPointInDrawer();
                pointsInteractivityListening += points;
            }

            changeBackgroundColor(comprehension.response.get(currentResponseIndex).backgroundColor);
            buildFlowResponse(viewGroupId, responseContent, isMute, viewList, nameList, animList, isAutoNextAnimationList, media, comprehension.response.get(currentResponseIndex).backgroundColor);
        }
    }

    /**
     * Saves the remaining countdown only while the comprehension itself is playing. During
     * response playback nothing is paused here.
     */
    private void pauseCountdown() {
        if (nowPlaying.equals("comprehension")) {
            try {
                // pause countdown
                counterLeft = buttonManager.pauseCountdown(R.id.donut_progress_replay);
            } catch (NullPointerException exception) {
                // The replay progress view may not exist yet. In that case the
                // NullPointerException is swallowed and counterLeft keeps its old value.
                Log.d(this.getClass().getSimpleName(), "pauseAnimation: attempt to pause, donutProgress not exist yet.");
            }
        }
    }
}
