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
import com.belnenex.nsa.listener.RepeatedLessonListener;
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
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a comprehension lesson step by step. It picks response indexes from the answered option,
 * builds the view group, and starts animations and audio. The manager and dialog listeners it
 * implements call back into it.
 */
public class LessonMasteryTestFragment extends Fragment implements
        AnimationListener, ButtonListener, ViewListener, AudioListener,
        SpeechRecognizerListener, PauseDialogListener, StartLessonListener, ErrorDialogFragment.OnDialogFragmentClickListener, StudyRecordResponseListener, RepeatedLessonListener {

    private AnimationManager animationManager;
    private AudioManager audioManager;
    private AppUtil appUtil;
    private ButtonManager buttonManager;
    private RelativeLayout viewMaster, viewContent;
    List<LessonDataMaster.Comprehension> comprehensionList;
    List<Integer> chosenPlaylistFlowIndexes;
    List<Integer> flowResponseIndexes;
    LessonDataMaster lessonDataMaster;
    LessonDataMaster.Option currentOption;
    private TextView textViewQuestionText;

    private ViewGeneratorManager viewGenerateManager = null;
    private Context context;

    /**
     * Remaining countdown saved when a comprehension is paused. A value of 0 means there is
     * nothing to resume.
     */
    private float counterLeft;
    /**
     * Index into chosenPlaylistFlowIndexes, which in turn picks the comprehension being shown.
     */
    private int currentFlowPosition = 0;
    /**
     * Index into flowResponseIndexes. That list is rebuilt on each run, so this position must be
     * checked against its size every time.
     */
    private int currentFlowResponsePosition = 0;
    private int currentFlowPositionThatHasRepeat = 0;
    private int currentMediaDuration = 0;
    /**
     * Takes the values "response", "response_incorrect" and "comprehension". Countdown pause and
     * resume act only on "comprehension".
     */
    private String nowPlaying = "";
    private String currentViewGroupId = "";
    private String currentText = "";
    private String audioDirectory = "";
    private boolean isAutoNextMedia = false;
    private boolean isDelay = false;
    private boolean isThisRepeat = false;
    private boolean isThisText = false;
    private boolean isRecording = false;
    private boolean isPaused = false;
    private boolean isSr = false;

    /**
     * Response points are awarded only while this is 0.
     */
    public int AMOUNT_OF_PRESS_REPLAY = 0;
    /**
     * Index into srDelays, used for the speech recognition timeout of the current attempt.
     */
    public int CURRENT_ANSWER_ATTEMPT = 0;
    public int TIMEOUT_MILLIS = 15000;
    private int CURRENT_STEP = 0;
    /**
     * Speech recognition timeout in milliseconds, recomputed by setSrDelays.
     */
    private int TIMEOUT_SR = 5000;

    private List<LessonDataMaster.Response> currentResponses;

    /**
     * Delays in seconds, one per answer attempt. Null or empty means the 5000 ms default.
     */
    private float[] srDelays = null;

    /**
     * Plays the response at currentFlowResponsePosition from the first option marked correct. It
     * does nothing while paused. The response index list is rebuilt on every call, so the position
     * always refers to the list built in this call.
     */
    private void runFlowResponseCorrect() {
        if (!isPaused) {
            Log.d(getClass().getSimpleName(), "runFlowResponseCorrect()");
            nowPlaying = "response";
            // Reaching the correct response resets the attempt counter, so the next question's
            // speech timeout starts again from srDelays[0].
            CURRENT_ANSWER_ATTEMPT = 0;
            countdownShowText(false, currentMediaDuration);
            disableAllButton();

            final int indexChosenComprehension = chosenPlaylistFlowIndexes.get(currentFlowPosition);

            // On a bad index the method shows a toast and returns without advancing, so the flow
            // stops here.
            if (indexChosenComprehension >= comprehensionList.size()) {
                Toast.makeText(context, "indexOutOfBounds" + " - index: " + indexChosenComprehension + " of size " + comprehensionList.size(), Toast.LENGTH_SHORT).show();
                return;
            }

            LessonDataMaster.Comprehension comprehension = comprehensionList.get(indexChosenComprehension);
            List<LessonDataMaster.Option> optionList = comprehension.options;

            flowResponseIndexes = new ArrayList<>();

            // Only the first option with isCorrect true contributes, and the break after its flow
            // responses ends the search. If no option is correct, the list stays empty and the
            // flow moves on through goNextAfterResponse.
            for (LessonDataMaster.Option option : optionList) {
                if (option.isCorrect) {
                    currentOption = option;
                    List<LessonDataMaster.FlowResponse> flowResponseList = option.flowResponseList;
                    for (LessonDataMaster.FlowResponse flowResponse : flowResponseList) {
                        String randomType = flowResponse.type;
                        int randomItems = flowResponse.randomItems;

                        // flowIndex is a two-dimensional array, and an empty outer array adds
                        // nothing. "sequence" takes only the first row, in order: {{2,0,1},{3}}
                        // adds 2, 0, 1. A type other than the three listed adds nothing.
                        if (flowResponse.flowIndex.length > 0) {
                            switch (randomType) {
                                case "random":
                                    ArrayList<Integer> list = appUtil.getRandomIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    flowResponseIndexes.addAll(list);
                                    break;
                                case "randomGroup":
                                    ArrayList<Integer> list2 = appUtil.getRandomGroupIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    flowResponseIndexes.addAll(list2);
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

            // A position at or past the end of the list means this option's responses are all
            // played.
            if (currentFlowResponsePosition >= flowResponseIndexes.size()) {
                Log.d(getClass().getSimpleName(), "indexOutOfBounds on response" + " - index: " + currentFlowResponsePosition + " of size " + flowResponseIndexes.size());

                goNextAfterResponse();
            } else {
                final int indexValue = flowResponseIndexes.get(currentFlowResponsePosition);

                List<View> viewsToAnimate = new ArrayList<>();
                List<String> contents = new ArrayList<>();
                List<String[]> animations = new ArrayList<>();
                List<boolean[]> isAutoNexts = new ArrayList<>();
                List<LessonDataMaster.ResponseContent> responses = comprehension.response.get(indexValue).responseContentList;
                String viewGroupId = comprehension.response.get(indexValue).viewGroupId;
                String media = comprehension.response.get(indexValue).media;
                // Auto-advance depends on media finishing, so a response without media never
                // auto-advances.
                isAutoNextMedia = comprehension.response.get(indexValue).isAutoNext;
                if (media.equals("")) {
                    isAutoNextMedia = false;
                }
                isDelay = comprehension.response.get(indexValue).isDelay;

                if (comprehension.response.get(indexValue).isThisText) {
                    Log.d(getClass().getSimpleName(), "currentFlowPositionThatHasRepeat=" + currentFlowPositionThatHasRepeat + " | currentFlowResponsePosition=" + currentFlowResponsePosition);
                    isThisText = true;
                    currentText = comprehension.response.get(indexValue).text.trim();
                    textViewQuestionText.setText(currentText);
                } else {
                    isThisText = false;
                    currentText = "";
                }

                if (comprehension.response.get(indexValue).isThisRepeat) {
                    isThisRepeat = true;

                    // Records which response position is the most recent one marked as repeatable.
                    currentFlowPositionThatHasRepeat = currentFlowResponsePosition;
                } else {
                    isThisRepeat = false;
                }

                boolean isPoint = comprehension.response.get(indexValue).isPoint;
                if (!media.equals("")) {
                    // Points are awarded only on the first play, before any replay press, and only
                    // for responses that carry media.
                    if (AMOUNT_OF_PRESS_REPLAY == 0 && isPoint) {
                        AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", CURRENT_STEP, 0);
                        setPointInDrawer();
                    }
                }

                String backgroundColor = comprehension.response.get(indexValue).backgroundColor;
                changeBackgroundColor(backgroundColor);

                // Views are regenerated only when the group id changes, so consecutive responses
                // in the same group reuse and update the existing views.
                if (!currentViewGroupId.equals(viewGroupId)) {
                    currentViewGroupId = viewGroupId;
                    viewGenerateManager = new ViewGeneratorManager(
                            context,
                            viewMaster,
                            viewContent,
                            findViewGroupById(currentViewGroupId),
                            this,
                            lessonDataMaster.screenMode,
                            getResources().getDimension(R.dimen.layout_button_vertical_width));
                    viewGenerateManager.generateView();
                }

                boolean isMuted = false;

                // The four lists are filled in step, one entry per response content, so index i in
                // each list refers to the same view.
                for (int i = 0; i < responses.size(); i++) {
                    LessonDataMaster.ResponseContent responseContent = responses.get(i);
                    String viewId = responseContent.viewId;
                    String content = responseContent.content;
                    String type = responseContent.type;

                    if (type.equals("textInput")) {
                        viewGenerateManager.setInputAnswerCorrect(viewId, content);
                    } else {
                        // if any view plays its own built-in audio, the media audio is muted.
                        if (viewGenerateManager.manageContentView(viewId, type, content, media)) {
                            isMuted = true;
                        }
                    }

                    String[] animation = responseContent.animations;
                    boolean[] isAutoNext = responseContent.isAutoNext;
                    viewsToAnimate.add(viewGenerateManager.getGeneratedView(viewId));
                    contents.add(content);
                    animations.add(animation);
                    isAutoNexts.add(isAutoNext);
                }

                showOverlayLayout(true);
                animationManager.setAnimation(viewsToAnimate, contents, animations, isAutoNexts).call();

                if (!media.equals("")) {
                    List<String> audioPaths = new ArrayList<>();
                    // The audio path joins directory and file with a slash, e.g. "lesson1" and
                    // "a.mp3" give "lesson1/a.mp3".
                    audioPaths.add(audioDirectory + "/" + media);
                    audioManager.setAudioFiles(audioPaths).setMute(isMuted).play();
                }
            }
        }
    }


    /**
     * Plays the response at currentFlowResponsePosition after a wrong answer. For "singleAnswer"
     * and "srAnswerAndSingleAnswer", the flow comes from the option that was given, or from each
     * current response's correctResponseId when that option is null. Other types use the first
     * option not marked correct. Running past the end of the list calls onAllAudioComplete instead
     * of goNextAfterResponse, and CURRENT_ANSWER_ATTEMPT is left unchanged.
     */
    private void runFlowResponseIncorrect(LessonDataMaster.Option optionSrAnswer) {
        final int indexChosenComprehension = chosenPlaylistFlowIndexes.get(currentFlowPosition);
        LessonDataMaster.Comprehension comprehension = comprehensionList.get(indexChosenComprehension);
        Log.d(getClass().getSimpleName(), "comprehension.type: " + comprehension.type);

        if (comprehension.type.equals("singleAnswer") || comprehension.type.equals("srAnswerAndSingleAnswer")) {
            if (!isPaused) {
                Log.d(getClass().getSimpleName(), "runFlowResponseIncorrect()");
                nowPlaying = "response_incorrect";
                currentOption = optionSrAnswer;
                countdownShowText(false, currentMediaDuration);
                disableAllButton();
                flowResponseIndexes = new ArrayList<>();

                if (currentOption != null) {
                    List<LessonDataMaster.FlowResponse> flowResponseList = currentOption.flowResponseList;

                    for (LessonDataMaster.FlowResponse flowResponse : flowResponseList) {
                        String randomType = flowResponse.type;
                        int randomItems = flowResponse.randomItems;

                        if (flowResponse.flowIndex.length > 0) {
                            switch (randomType) {
                                case "random":
                                    ArrayList<Integer> list = appUtil.getRandomIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    flowResponseIndexes.addAll(list);
                                    break;
                                case "randomGroup":
                                    ArrayList<Integer> list2 = appUtil.getRandomGroupIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    flowResponseIndexes.addAll(list2);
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
                    for (LessonDataMaster.Response response : currentResponses) {
                        flowResponseIndexes.add(response.correctResponseId);
                    }
                }

                if (indexChosenComprehension >= comprehensionList.size()) {
                    Toast.makeText(context, "indexOutOfBounds" + " - index: " + indexChosenComprehension + " of size " + comprehensionList.size(), Toast.LENGTH_SHORT).show();

                } else {
                    if (currentFlowResponsePosition >= flowResponseIndexes.size()) {
                        Log.d(getClass().getSimpleName(), "indexOutOfBounds on response" + " - index: " + currentFlowResponsePosition + " of size " + flowResponseIndexes.size());
                        onAllAudioComplete(currentOption);
                    } else {
                        final int indexValue = flowResponseIndexes.get(currentFlowResponsePosition);
                        List<View> viewsToAnimate = new ArrayList<>();
                        List<String> contents = new ArrayList<>();
                        List<String[]> animations = new ArrayList<>();
                        List<boolean[]> isAutoNexts = new ArrayList<>();
                        List<LessonDataMaster.ResponseContent> responses = comprehension.response.get(indexValue).responseContentList;
                        String viewGroupId = comprehension.response.get(indexValue).viewGroupId;
                        String media = comprehension.response.get(indexValue).media;
                        isAutoNextMedia = comprehension.response.get(indexValue).isAutoNext;
                        if (media.equals("")) {
                            isAutoNextMedia = false;
                        }
                        isDelay = comprehension.response.get(indexValue).isDelay;

                        if (comprehension.response.get(indexValue).isThisText) {
                            isThisText = true;
                            currentText = comprehension.response.get(indexValue).text.trim();
                            textViewQuestionText.setText(currentText);
                        } else {
                            isThisText = false;
                            currentText = "";
                        }

                        if (comprehension.response.get(indexValue).isThisRepeat) {
                            isThisRepeat = true;

                            currentFlowPositionThatHasRepeat = currentFlowResponsePosition;
                        } else {
                            isThisRepeat = false;
                        }

                        boolean isPoint = comprehension.response.get(indexValue).isPoint;
                        if (!media.equals("")) {
                            if (AMOUNT_OF_PRESS_REPLAY == 0 && isPoint) {
                                AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", CURRENT_STEP, 0);
                                setPointInDrawer();
                            }
                        }

                        String backgroundColor = comprehension.response.get(indexValue).backgroundColor;
                        changeBackgroundColor(backgroundColor);

                        if (!currentViewGroupId.equals(viewGroupId)) {
                            currentViewGroupId = viewGroupId;
                            // getResources on a fragment that is not attached throws, so the
                            // button width falls back to 75dp in pixels unless the fragment is
                            // added.
                            float vbw = ViewUtil.getPxFromDp(75);
                            if (isAdded()) {
                                vbw = context.getResources().getDimension(R.dimen.layout_button_vertical_width);
                            }
                            viewGenerateManager = new ViewGeneratorManager(
                                    context,
                                    viewMaster,
                                    viewContent,
                                    findViewGroupById(currentViewGroupId),
                                    this,
                                    lessonDataMaster.screenMode,
                                    vbw);
                            viewGenerateManager.generateView();
                        }

                        boolean isMuted = false;
                        for (int i = 0; i < responses.size(); i++) {
                            LessonDataMaster.ResponseContent responseContent = responses.get(i);
                            String viewId = responseContent.viewId;
                            String content = responseContent.content;
                            String type = responseContent.type;

                            if (type.equals("textInput")) {
                                viewGenerateManager.setInputAnswerCorrect(viewId, content);
                            } else {
                                // if any view plays its own built-in audio, the media audio is muted.
                                if (viewGenerateManager.manageContentView(viewId, type, content, media)) {
                                    isMuted = true;
                                }
                            }

                            String[] animation = responseContent.animations;
                            boolean[] isAutoNext = responseContent.isAutoNext;
                            viewsToAnimate.add(viewGenerateManager.getGeneratedView(viewId));
                            contents.add(content);
                            animations.add(animation);
                            isAutoNexts.add(isAutoNext);
                        }

                        showOverlayLayout(true);
                        animationManager.setAnimation(viewsToAnimate, contents, animations, isAutoNexts).call();

                        if (!media.equals("")) {
                            List<String> audioPaths = new ArrayList<>();
                            audioPaths.add(audioDirectory + "/" + media);
                            audioManager.setAudioFiles(audioPaths).setMute(isMuted).play();
                        }
                    }
                }
            }
        } else {
            if (!isPaused) {
                Log.d(getClass().getSimpleName(), "runFlowResponseIncorrect()");
                nowPlaying = "response_incorrect";
                countdownShowText(false, currentMediaDuration);
                disableAllButton();
                List<LessonDataMaster.Option> optionList = comprehension.options;

                flowResponseIndexes = new ArrayList<>();

                // Only the first option with isCorrect false is used, and the break below stops
                // the search. If no such option exists, the list stays empty and the flow goes
                // straight to onAllAudioComplete.
                for (LessonDataMaster.Option option : optionList) {
                    if (!option.isCorrect) {
                        currentOption = option;
                        List<LessonDataMaster.FlowResponse> flowResponseList = option.flowResponseList;
                        for (LessonDataMaster.FlowResponse flowResponse : flowResponseList) {
                            String randomType = flowResponse.type;
                            int randomItems = flowResponse.randomItems;

                            // This branch has no length check on flowIndex, so "sequence" here
                            // needs at least one row in flowIndex.
                            switch (randomType) {
                                case "random":
                                    ArrayList<Integer> list = appUtil.getRandomIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    for (int i = 0; i < list.size(); i++) {
                                        flowResponseIndexes.add(list.get(i));
                                    }
                                    break;
                                case "randomGroup":
                                    ArrayList<Integer> list2 = appUtil.getRandomGroupIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    for (int i = 0; i < list2.size(); i++) {
                                        flowResponseIndexes.add(list2.get(i));
                                    }
                                    break;
                                case "sequence":
                                    for (int i = 0; i < flowResponse.flowIndex[0].length; i++) {
                                        flowResponseIndexes.add(flowResponse.flowIndex[0][i]);
                                    }
                                    break;
                            }
                        }

                        break;
                    }
                }

                if (indexChosenComprehension >= comprehensionList.size()) {
                    Toast.makeText(context, "indexOutOfBounds" + " - index: " + indexChosenComprehension + " of size " + comprehensionList.size(), Toast.LENGTH_SHORT).show();

                } else {
                    if (currentFlowResponsePosition >= flowResponseIndexes.size()) {
                        Log.d(getClass().getSimpleName(), "indexOutOfBounds on response" + " - index: " + currentFlowResponsePosition + " of size " + flowResponseIndexes.size());
                        onAllAudioComplete(currentOption);
                    } else {
                        final int indexValue = flowResponseIndexes.get(currentFlowResponsePosition);
                        List<View> viewsToAnimate = new ArrayList<>();
                        List<String> contents = new ArrayList<>();
                        List<String[]> animations = new ArrayList<>();
                        List<boolean[]> isAutoNexts = new ArrayList<>();
                        List<LessonDataMaster.ResponseContent> responses = comprehension.response.get(indexValue).responseContentList;
                        String viewGroupId = comprehension.response.get(indexValue).viewGroupId;
                        String media = comprehension.response.get(indexValue).media;
                        isAutoNextMedia = comprehension.response.get(indexValue).isAutoNext;
                        if (media.equals("")) {
                            isAutoNextMedia = false;
                        }
                        isDelay = comprehension.response.get(indexValue).isDelay;

                        if (comprehension.response.get(indexValue).isThisText) {
                            Log.d(getClass().getSimpleName(), "currentFlowPositionThatHasRepeat=" + currentFlowPositionThatHasRepeat + " | currentFlowResponsePosition=" + currentFlowResponsePosition);
                            isThisText = true;
                            currentText = comprehension.response.get(indexValue).text.trim();
                            textViewQuestionText.setText(currentText);
                        } else {
                            isThisText = false;
                            currentText = "";
                        }

                        if (comprehension.response.get(indexValue).isThisRepeat) {
                            isThisRepeat = true;

                            currentFlowPositionThatHasRepeat = currentFlowResponsePosition;
                        } else {
                            isThisRepeat = false;
                        }

                        boolean isPoint = comprehension.response.get(indexValue).isPoint;
                        if (!media.equals("")) {
                            if (AMOUNT_OF_PRESS_REPLAY == 0 && isPoint) {
                                AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", CURRENT_STEP, 0);
                                setPointInDrawer();
                            }
                        }

                        String backgroundColor = comprehension.response.get(indexValue).backgroundColor;
                        changeBackgroundColor(backgroundColor);

                        if (!currentViewGroupId.equals(viewGroupId)) {
                            currentViewGroupId = viewGroupId;
                            viewGenerateManager = new ViewGeneratorManager(
                                    context,
                                    viewMaster,
                                    viewContent,
                                    findViewGroupById(currentViewGroupId),
                                    this,
                                    lessonDataMaster.screenMode,
                                    getResources().getDimension(R.dimen.layout_button_vertical_width));
                            viewGenerateManager.generateView();
                        }

                        boolean isMuted = false;
                        for (int i = 0; i < responses.size(); i++) {
                            LessonDataMaster.ResponseContent responseContent = responses.get(i);
                            String viewId = responseContent.viewId;
                            String content = responseContent.content;
                            String type = responseContent.type;

                            if (type.equals("textInput")) {
                                viewGenerateManager.setInputAnswerCorrect(viewId, content);
                            } else {
                                // if any view plays its own built-in audio, the media audio is muted.
                                if (viewGenerateManager.manageContentView(viewId, type, content, media)) {
                                    isMuted = true;
                                }
                            }

                            String[] animation = responseContent.animations;
                            boolean[] isAutoNext = responseContent.isAutoNext;
                            viewsToAnimate.add(viewGenerateManager.getGeneratedView(viewId));
                            contents.add(content);
                            animations.add(animation);
                            isAutoNexts.add(isAutoNext);
                        }

                        animationManager.setAnimation(viewsToAnimate, contents, animations, isAutoNexts).call();

                        if (!media.equals("")) {
                            List<String> audioPaths = new ArrayList<>();
                            audioPaths.add(audioDirectory + "/" + media);
                            audioManager.setAudioFiles(audioPaths).setMute(isMuted).play();
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the delay for the current answer attempt from seconds into TIMEOUT_SR milliseconds,
     * e.g. srDelays {3.0, 2.5} with CURRENT_ANSWER_ATTEMPT 1 gives 2500. If srDelays is null or
     * empty, the default of 5000 ms is used. If the attempt index is past the end of the array,
     * the exception is caught and TIMEOUT_SR keeps its previous value.
     */
    private void setSrDelays() {
        if (isSr) {
            Log.d("SR_DELAYS", "TIMEOUT_SR: " + srDelays.length);
        }
        if (srDelays != null && srDelays.length > 0) {
            try {
                Float f = srDelays[CURRENT_ANSWER_ATTEMPT];
                f *= 1000;
                // Casting the float to long drops the fraction, so 2.0005 s becomes 2000 ms, not
                // 2001.
                TIMEOUT_SR = Long.valueOf((long) f.floatValue()).intValue();
            } catch (IndexOutOfBoundsException e) {
                Log.e("SR", "Index out of bounds" + ": " + e.getCause() + e.getMessage());
            }
        } else {
            TIMEOUT_SR = 5000;
        }

        Log.d("SR_VALUES", "TIMEOUT_SR: " + TIMEOUT_SR);
    }


    /**
     * A NullPointerException here means the countdown view has not been created yet, and the pause
     * is skipped.
     */
    private void pauseCountdown() {
        if (nowPlaying.equals("comprehension")) {
            try {
                counterLeft = buttonManager.pauseCountdown(R.id.donut_progress_replay);
            } catch (NullPointerException e) {
                Log.d(getClass().getSimpleName(), "pauseAnimation: attempt to pause, donutProgress not exist yet.");
            }
        }
    }

    /**
     * A remaining time above zero resumes the countdown from where it stopped. Zero means there is
     * nothing to resume, so the comprehension flow is run again.
     */
    private void resumeCountdown() {
        if (nowPlaying.equals("comprehension")) {
            if (counterLeft > 0) {
                buttonManager.resumeCountdown(R.id.donut_progress_replay, TIMEOUT_MILLIS, counterLeft);
                // Clearing the saved time makes a second resume without a pause restart the
                // comprehension instead of resuming a stale countdown.
                counterLeft = 0;
            } else {
                runFlowComprehension(false);
            }
        }
    }

    /**
     * Freezes the lesson: it covers the screen, blocks button clicks, and pauses animations, audio
     * and content views. The isPaused guard makes repeated calls do nothing, and while it is set
     * the response flows return without playing.
     */
    private void pauseAnimation() {
        if (!isPaused) {
            isPaused = true;
            showOverlayLayout(true);
            buttonManager.disableClickAllButton();
            showOverlayLayoutButton(true);
            animationManager.pause();
            audioManager.pause();
            viewGenerateManager.pauseContentView();

            // The countdown exists only during the "comprehension" stage. Its remaining time is
            // kept in counterLeft for resumeCountdown.
            if (nowPlaying.equals("comprehension")) {
                try {
                    counterLeft = buttonManager.pauseCountdown(R.id.donut_progress_replay);
                } catch (NullPointerException e) {
                    Log.d(getClass().getSimpleName(), "pauseAnimation: attempt to pause, donutProgress not exist yet.");
                }
            }

            // if recording, stop it.
            if (isRecording) {
                cancelRecord();
            }
        }
    }
}
