package com.belnenex.nsa.fragment;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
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
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.SpeechRecognizerManager;
import com.belnenex.nsa.util.TinyDB;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Lesson fragment driven by a string state in nowPlaying. Button presses, timer ends, audio
 * completion and pause/resume all branch on that string, so every new state needs a case in
 * resumeAnimation and in each button branch that should react to it.
 */
public class LessonMasteryTestFragment extends Fragment implements
        AnimationListener,
        ButtonListener,
        ViewListener,
        AudioListener,
        SpeechRecognizerListener,
        PauseDialogListener,
        StartLessonListener,
        ErrorDialogFragment.OnDialogFragmentClickListener,
        StudyRecordResponseListener,
        RepeatedLessonListener {

    private AppUtil appUtil;
    private TinyDB tinyDb;

    // handler
    private Handler myHandler;

    // Managers
    private ViewGeneratorManager viewGenerateManager = null;
    private SpeechRecognizerManager speechRecognizerManager;
    private ButtonManager buttonManager;

    /**
     * Index into chosenPlaylistFlowIndexes. The last-playlist check in findTeacherResponseIndex
     * compares it against that list's size minus one.
     */
    private int currentFlowPosition = 0;
    private int currentPlaylistPosition = 0;
    private int currentFlowResponsePosition = 0;

    /**
     * When replay is pressed in "response" or "response_incorrect", currentFlowResponsePosition is
     * rewound to this value before the response flow restarts.
     */
    private int currentFlowPositionThatHasRepeat = 0;
    private int currentMediaDuration = 0;
    private int currentDelayTime = 0;
    /**
     * Null means no per-lesson timeout was given. Only then does onTimerFinish put TIMEOUT_MILLIS
     * back to 15000.
     */
    private Integer timerTimeoutMillis = null;

    private String nowPlaying = "";
    private String audioDirectory = "";


    private boolean isRecording = false;
    private boolean isButtonRecordReleased = false;
    private boolean isWaitingAnswer = false;
    private boolean isPaused = false;
    private boolean isCompare = false;
    private boolean isButtonRecordPressed = false;

    public boolean isStudyRecordBeingSent = false;

    public ArrayList<Object> clickedViewTagList = new ArrayList<>();

    // amount of press and time
    public int AMOUNT_OF_PRESS_REPLAY = 0;
    public int AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
    public int AMOUNT_OF_PRESS_TEXT = 0;
    public int AMOUNT_OF_PRESS_TEXT_RESPONSE = 0;

    public int CURRENT_TIMEOUT_ATTEMPT = 0;
    /**
     * Countdown length in milliseconds, passed to every enableCountdown and resumeCountdown call.
     */
    public int TIMEOUT_MILLIS = 15000;

    // Audio manager
    private AudioManager audioManager;
    /**
     * Countdown time left when paused. Above zero, resumeAnimation resumes the countdown; zero
     * makes it rerun the comprehension flow.
     */
    private float counterLeft;

    private int AMOUNT_OF_PRESS_RECORD = 0;

    private int CURRENT_STEP = 0;

    /**
     * With the value 1, the first timeout plays a no-interaction prompt and the second moves on
     * with "continue".
     */
    private int MAX_TIMEOUT_ATTEMPT = 1;


    /**
     * Options clicked in fill-in-the-blank. Empty means there is nothing to reset.
     */
    HashMap<LessonDataMaster.Option, Integer> numberOfOptionClicked = new HashMap<>();

    int tempCorrectAnswer = 0;
    int numbersOfQuestionToAnswer = 0;

    private Runnable findTeacherResponse;
    List<Integer> chosenPlaylistFlowIndexes;
    String finishTime;

    private Context context;

    // Data
    LessonDataMaster.Option currentOption;
    List<LessonDataMaster.TeacherResponse> teacherResponseList;

    private int totalRepeat = 0;

    private NewStudyPathManager newStudyPathManager;

    /**
     * Does nothing unless paused. isPaused is cleared before the switch, so a second call cannot
     * restart the same step.
     */
    private void resumeAnimation() {
        if (!isPaused) return;

        Log.e(this.getClass().getSimpleName(), "resumeAnimation: " + nowPlaying);
        isPaused = false;

        switch (nowPlaying) {
            case "comprehension":
                if (counterLeft > 0) {
                    buttonManager.resumeCountdown(R.id.donut_progress_replay, TIMEOUT_MILLIS, counterLeft);
                    // Cleared so a later resume does not reuse a stale remainder and reruns the
                    // flow instead.
                    counterLeft = 0;
                } else {
                    runFlowComprehension(false);
                }
                break;
            case "presentation":
                runFlowPresentation(false);
                break;
            case "teacher_response":
                // Reposts the pending teacher-response runnable. Button presses remove it with
                // removeCallbacksAndMessages, so it must be posted again here.
                myHandler.post(findTeacherResponse);
                break;
            case "lesson_time_up":
                // While the study record is still being sent, the time-up audio is not replayed.
                if (!isStudyRecordBeingSent) {
                    playAudioLessonTimeUp();
                }
                break;
            case "lesson_end":
                playAudioLessonEnd();
                break;
            case "audio_effect":
                myHandler.post(findTeacherResponse);
                break;
            case "continue":
                // Cleared before searching, matching onTimerFinish, which also clears it before
                // asking for "continue".
                isWaitingAnswer = false;
                findTeacherResponseIndex("continue");
                break;
            case "no_interaction":
                audioManager.resume();
                break;
            case "response":
                runFlowResponse(currentOption);
                break;
            default:
                Log.e(this.getClass().getSimpleName(), "resumeAnimation: " + nowPlaying);
                break;
        }
    }

    private void disableAllButton() {
        buttonManager.setEnableButton(false, R.id.layout_replay_button, R.id.layout_record_button, R.id.layout_text_button);
    }

    @Override
    public void onButtonClicked(int buttonId) {
        switch (buttonId) {
            case R.id.imagebutton_replay:
                // Counted on every replay press, even when nowPlaying matches none of the branches
                // below.
                totalRepeat++;
                // An open recording is cancelled first, so the recognizer result cannot arrive
                // after the flow has restarted.
                if (isRecording) {
                    cancelRecord();
                    isButtonRecordPressed = false;
                }

                Log.d(getClass().getSimpleName(), "buttonClick Replay: nowPlaying: " + nowPlaying);

                // Drops every pending callback on this handler, including a posted
                // findTeacherResponse, so no scheduled step fires in the middle of the replay.
                myHandler.removeCallbacksAndMessages(null);

                if (nowPlaying.equals("comprehension")) {

                    AMOUNT_OF_PRESS_REPLAY++;
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT++;
                    // A comprehension replay starts the question over: answer counts and clicked
                    // tags are cleared, and the countdown is switched off before the flow reruns.
                    numbersOfQuestionToAnswer = 0;
                    tempCorrectAnswer = 0;


                    clickedViewTagList.clear();

                    buttonManager.enableCountdown(
                            false, false,
                            R.id.donut_progress_replay, TIMEOUT_MILLIS);

                    runFlowComprehension(false);
                } else if (nowPlaying.equals("presentation") || nowPlaying.equals("audio_original")) {
                    AMOUNT_OF_PRESS_REPLAY++;
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT++;

                    if (nowPlaying.equals("audio_original")) {
                        // Recording state is reset only when the replay interrupts
                        // "audio_original".
                        resetButtonRecord();
                    }
                    disableAllButton();
                    countdownShowText(false, currentMediaDuration);
                    runFlowPresentation(false);
                } else if (nowPlaying.equals("response")) {
                    AMOUNT_OF_PRESS_REPLAY++;
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT++;
                    // The score uses the press count after the increment, so the first replay is
                    // scored with count 1.
                    int mScore = AppUtil.calculatePointSystem(context, "type_action_pointsytem_repeat_response", CURRENT_STEP, AMOUNT_OF_PRESS_REPLAY);

                    disableAllButton();
                    setPointInDrawer();
                    startAnimationPoint(mScore);

                    // Rewinding the response position before runFlowResponse makes the response
                    // play from its repeat point, not from where it stopped.
                    currentFlowResponsePosition = currentFlowPositionThatHasRepeat;
                    runFlowResponse(currentOption);
                } else if (nowPlaying.equals("response_incorrect")) {
                    AMOUNT_OF_PRESS_REPLAY++;
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT++;
                    int mScore = AppUtil.calculatePointSystem(context, "type_action_pointsytem_repeat_response", CURRENT_STEP, AMOUNT_OF_PRESS_REPLAY);

                    disableAllButton();
                    setPointInDrawer();
                    startAnimationPoint(mScore);

                    currentFlowResponsePosition = currentFlowPositionThatHasRepeat;
                    runFlowResponseIncorrect(currentOption);
                }
                break;
            case R.id.imagebutton_text:
                if (isRecording) {
                    cancelRecord();
                    isButtonRecordPressed = false;
                }

                Log.d(getClass().getSimpleName(), "buttonClick Replay: nowPlaying: " + nowPlaying);

                myHandler.removeCallbacksAndMessages(null);

                // Text pressed during a response is counted and scored apart from text pressed in
                // other states.
                if (nowPlaying.equals("response") || nowPlaying.equals("response_incorrect")) {
                    AMOUNT_OF_PRESS_TEXT_RESPONSE++;
                    int mScore = AppUtil.calculatePointSystem(context, "type_action_pointsytem_text_response", CURRENT_STEP, AMOUNT_OF_PRESS_TEXT_RESPONSE);

                    setPointInDrawer();
                    startAnimationPoint(mScore);
                } else {
                    AMOUNT_OF_PRESS_TEXT++;
                    int mScore = AppUtil.calculatePointSystem(context, "type_action_pointsytem_text", CURRENT_STEP, AMOUNT_OF_PRESS_TEXT);

                    setPointInDrawer();
                    startAnimationPoint(mScore);
                }

                if (nowPlaying.equals("comprehension")) {
                    buttonManager.enableCountdown(
                            false, false,
                            R.id.donut_progress_replay, TIMEOUT_MILLIS);

                    // Showing text clears the replay count kept for the text requirement in every
                    // state that shows it.
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    runFlowComprehension(false);
                    countdownShowText(true, currentMediaDuration);

                } else if (nowPlaying.equals("presentation")) {

                    myHandler.removeCallbacksAndMessages(null);

                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    runFlowPresentation(false);
                    countdownShowText(true, currentMediaDuration);
                } else if (nowPlaying.equals("response")) {
                    myHandler.removeCallbacksAndMessages(null);

                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    runFlowResponse(currentOption);
                    countdownShowText(true, currentMediaDuration);
                } else if (nowPlaying.equals("response_incorrect")) {
                    myHandler.removeCallbacksAndMessages(null);

                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    runFlowResponseIncorrect(currentOption);
                    countdownShowText(true, currentMediaDuration);
                }
                break;
            case R.id.imagebutton_record:
                //show informational pop up
                tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", false);
                buttonManager.showPopUpOnButtonOnRecord(true);
                tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onButtonLongClicked(int buttonId) {
        if (buttonId == R.id.imagebutton_record) {
            // A long press while already recording is ignored, so a second recording never starts.
            if (isRecording) return;

            // Cleared here so that onButtonLongClickedRelease can report a release even if
            // recording has not begun yet.
            isButtonRecordReleased = false;

            buttonManager.showPopUpOnButtonOnRecord(false);

            if (nowPlaying.equals("presentation")) {
                // Pending flow callbacks are dropped so the presentation does not move on while
                // the learner speaks.
                myHandler.removeCallbacksAndMessages(null);

                Log.d("TEST_MIC : ", AMOUNT_OF_PRESS_RECORD + "");
                AMOUNT_OF_PRESS_RECORD++;
                Log.d("TEST_MIC : ", AMOUNT_OF_PRESS_RECORD + "");

                // During a compare step the press is counted but not marked as pressed.
                if (!isCompare) {
                    isButtonRecordPressed = true;
                }

                updateVocab();
            } else if (nowPlaying.equals("comprehension")) {
                // Comprehension keeps its callbacks and only pauses the answer countdown.
                pauseCountdown();
                updateVocab();
            }
        }
    }

    @Override
    public void onButtonLongClickedRelease(int buttonId) {
        if (buttonId == R.id.imagebutton_record) {
            Log.d("onButtonLongRelease", "onButtonLongClickedRelease | isRecording: " + isRecording);

            // Set whether or not recording has started. The recognizer is stopped only when a
            // recording is actually running.
            isButtonRecordReleased = true;

            if (isRecording) {
                speechRecognizerManager.getRecognizer().stopRapidSphinx();
            }
        }
    }

    /**
     * Resets the fill in the blank pairs when any option has been clicked
     * and clears the clicked options.
     */
    void resetFillInTheBlank() {
        // The pair reset runs only when at least one option was clicked.
        if (!numberOfOptionClicked.isEmpty()) {
            viewGenerateManager.resetPairFillInTheBlank();

            numberOfOptionClicked.clear();
        }
    }

    @Override
    public void onTimerFinish() {
        // The countdown is switched off and its saved remainder dropped before choosing the next
        // step, so resume cannot restart an expired timer.
        buttonManager.enableCountdown(
                false, false,
                R.id.donut_progress_replay, TIMEOUT_MILLIS);

        counterLeft = 0;

        // Each timeout moves the attempt count 0 → 1 → 0. From 0 it goes up and a no-interaction
        // prompt plays; at 1 it resets and the lesson continues.
        if (CURRENT_TIMEOUT_ATTEMPT == MAX_TIMEOUT_ATTEMPT) {
            if (timerTimeoutMillis == null)
                TIMEOUT_MILLIS = 15000;

            CURRENT_TIMEOUT_ATTEMPT = 0;
            isWaitingAnswer = false;
            // The finish time is stamped only when the lesson moves on after the last allowed
            // timeout.
            finishTime = AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime());

            findTeacherResponseIndex("continue");
        } else {
            CURRENT_TIMEOUT_ATTEMPT = CURRENT_TIMEOUT_ATTEMPT + 1;

            if (CURRENT_TIMEOUT_ATTEMPT == 1) {
                if (timerTimeoutMillis == null)
                    TIMEOUT_MILLIS = 15000;
            } else if (CURRENT_TIMEOUT_ATTEMPT == 2) {
                if (timerTimeoutMillis == null)
                    TIMEOUT_MILLIS = 15000;
            }

            findNoInteractionIndex();
        }
    }

    /**
     * Collects teacher-response audio from the current playlist for every entry whose trType
     * matches. "sequence" takes only row trIndex[0], and unknown types add nothing. Indexes
     * outside teacherResponseList throw.
     */
    private void findTeacherResponseIndex(String AUDIO_EFFECT, LessonDataMaster.Option option) {
        List<Integer> indexItem = new ArrayList<>();

        // getCurrentStep must map to a flow. currentPlaylistPosition must be inside its
        // playlistList.
        LessonDataMaster.FlowLesson flow = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
        LessonDataMaster.Playlist playlist = flow.playlistList.get(currentPlaylistPosition);
        for (int i = 0; i < playlist.trResponseList.size(); i++) {
            if (playlist.trResponseList.get(i).trType.equals(AUDIO_EFFECT)) {
                String audioEffectType = playlist.trResponseList.get(i).type;
                if (audioEffectType.equals("random")) {
                    int amountOfAudio = playlist.trResponseList.get(i).randomItems;
                    final ArrayList<Integer> indexItemTemp = appUtil.getRandomIndexesFromArray(amountOfAudio, playlist.trResponseList.get(i).trIndex);

                    for (int k = 0; k < indexItemTemp.size(); k++) {
                        indexItem.add(indexItemTemp.get(k));
                    }
                } else if (audioEffectType.equals("sequence")) {
                    for (int j = 0; j < playlist.trResponseList.get(i).trIndex[0].length; j++) {
                        indexItem.add(playlist.trResponseList.get(i).trIndex[0][j]);
                    }
                } else if (audioEffectType.equals("randomGroup")) {
                    int amountOfAudio = playlist.trResponseList.get(i).randomItems;
                    final ArrayList<Integer> indexItemTemp = appUtil.getRandomGroupIndexesFromArray(amountOfAudio, playlist.trResponseList.get(i).trIndex);

                    for (int k = 0; k < indexItemTemp.size(); k++) {
                        indexItem.add(indexItemTemp.get(k));
                    }
                }
            }
        }

        List<String> audioFilesResponse = new ArrayList<>();
        List<Boolean> isDelayList = new ArrayList<>();

        for (int i = 0; i < indexItem.size(); i++) {
            LessonDataMaster.TeacherResponse teacherResponse = teacherResponseList.get(indexItem.get(i));
            audioFilesResponse.add((audioDirectory + "/" + teacherResponse.media));
            isDelayList.add(teacherResponse.isDelay);
        }

        // With no matching audio, the completion handler is called directly with the option so the
        // flow still moves on. nowPlaying is set first because that handler branches on it.
        if (audioFilesResponse.size() == 0) {
            Log.d(this.getClass().getSimpleName(), "Teacher response is not found | audioFiles size " + audioFilesResponse.size());
            nowPlaying = "teacher_response";
            onAllAudioComplete(option);
            return;
        }

        // nowPlaying is set before play so the completion callback sees the teacher-response
        // state.
        nowPlaying = "teacher_response";
        audioManager.setOption(option);
        audioManager.setDelayTime(currentDelayTime);
        audioManager.setIsDelay(isDelayList);
        audioManager.setAudioFiles(audioFilesResponse).setMute(false).play();
    }


    /**
     * Same collection as the overload above, but for the "continue" step without an option. The
     * overlay is shown first so input is covered while the step plays.
     */
    private void findTeacherResponseIndex(String AUDIO_EFFECT) {
        showOverlayLayout(true);

        List<Integer> indexItem = new ArrayList<>();

        LessonDataMaster.FlowLesson flow = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
        LessonDataMaster.Playlist playlist = flow.playlistList.get(currentPlaylistPosition);

        for (int i = 0; i < playlist.trResponseList.size(); i++) {
            if (playlist.trResponseList.get(i).trType.equals(AUDIO_EFFECT)) {
                String audioEffectType = playlist.trResponseList.get(i).type;
                if (audioEffectType.equals("random")) {
                    int amountOfAudio = playlist.trResponseList.get(i).randomItems;
                    final ArrayList<Integer> indexItemTemp = appUtil.getRandomIndexesFromArray(amountOfAudio, playlist.trResponseList.get(i).trIndex);

                    for (int k = 0; k < indexItemTemp.size(); k++) {
                        indexItem.add(indexItemTemp.get(k));
                    }
                } else if (audioEffectType.equals("sequence")) {
                    for (int j = 0; j < playlist.trResponseList.get(i).trIndex[0].length; j++) {
                        indexItem.add(playlist.trResponseList.get(i).trIndex[0][j]);
                    }
                } else if (audioEffectType.equals("randomGroup")) {
                    int amountOfAudio = playlist.trResponseList.get(i).randomItems;
                    final ArrayList<Integer> indexItemTemp = appUtil.getRandomGroupIndexesFromArray(amountOfAudio, playlist.trResponseList.get(i).trIndex);

                    for (int k = 0; k < indexItemTemp.size(); k++) {
                        indexItem.add(indexItemTemp.get(k));
                    }
                }
            }
        }

        List<String> audioFiles = new ArrayList<>();
        List<Boolean> isDelayList = new ArrayList<>();

        for (int i = 0; i < indexItem.size(); i++) {
            LessonDataMaster.TeacherResponse teacherResponse = teacherResponseList.get(indexItem.get(i));
            audioFiles.add((audioDirectory + "/" + teacherResponse.media));
            isDelayList.add(teacherResponse.isDelay);
        }

        // last playlist of the last flow: finish without playing the continue audio
        if (currentFlowPosition >= chosenPlaylistFlowIndexes.size() - 1 && currentPlaylistPosition + 1 >= flow.playlistList.size()) {
            nowPlaying = "continue";
            onAllAudioComplete(null);
            return;
        }

        // With no continue audio, completion is signalled directly with a null option so the
        // lesson does not stall.
        if (indexItem.size() == 0 || audioFiles.size() == 0) {
            Log.d(this.getClass().getSimpleName(), "Continue audio is not found | audioFiles size " + audioFiles.size());
            nowPlaying = "continue";
            onAllAudioComplete(null);
            return;
        }

        nowPlaying = "continue";

        audioManager.setDelayTime(currentDelayTime);
        audioManager.setIsDelay(isDelayList);
        audioManager.setAudioFiles(audioFiles).play();
    }

    private void findNoInteractionIndex() {
        showOverlayLayout(true);

        List<String> noInteractionTypeList = new ArrayList<>(
                Arrays.asList("noInteractionOne", "noInteractionTwo", "noInteractionThree")
        );

        // One of the three prompt types is picked with equal chance on each timeout. A playlist
        // lacking the picked type falls through to the empty case below.
        String noInteractionType = noInteractionTypeList.get(new Random().nextInt(noInteractionTypeList.size()));

        // A timeout clears the replay count kept for the text requirement.
        AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
        List<Integer> indexItem = new ArrayList<>();

        LessonDataMaster.FlowLesson flow = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
        LessonDataMaster.Playlist playlist = flow.playlistList.get(currentPlaylistPosition);
        for (int i = 0; i < playlist.trResponseList.size(); i++) {
            if (playlist.trResponseList.get(i).trType.equals(noInteractionType)) {
                String audioEffectType = playlist.trResponseList.get(i).type;
                if (audioEffectType.equals("random")) {
                    int amountOfAudio = playlist.trResponseList.get(i).randomItems;
                    final ArrayList<Integer> indexItemTemp = appUtil.getRandomIndexesFromArray(amountOfAudio, playlist.trResponseList.get(i).trIndex);

                    for (int k = 0; k < indexItemTemp.size(); k++) {
                        indexItem.add(indexItemTemp.get(k));
                    }
                } else if (audioEffectType.equals("sequence")) {
                    for (int j = 0; j < playlist.trResponseList.get(i).trIndex[0].length; j++) {
                        indexItem.add(playlist.trResponseList.get(i).trIndex[0][j]);
                    }
                } else if (audioEffectType.equals("randomGroup")) {
                    int amountOfAudio = playlist.trResponseList.get(i).randomItems;
                    final ArrayList<Integer> indexItemTemp = appUtil.getRandomGroupIndexesFromArray(amountOfAudio, playlist.trResponseList.get(i).trIndex);

                    for (int k = 0; k < indexItemTemp.size(); k++) {
                        indexItem.add(indexItemTemp.get(k));
                    }
                }
            }
        }

        List<String> audioFiles = new ArrayList<>();
        List<Boolean> isDelayList = new ArrayList<>();

        for (int i = 0; i < indexItem.size(); i++) {
            LessonDataMaster.TeacherResponse teacherResponse = teacherResponseList.get(indexItem.get(i));
            audioFiles.add((audioDirectory + "/" + teacherResponse.media));
            isDelayList.add(teacherResponse.isDelay);
        }

        // With no prompt audio, completion is called at once with state "no_interaction" and a
        // null option.
        if (audioFiles.size() == 0) {
            Log.d(this.getClass().getSimpleName(), "No interaction audio is not found | audioFiles size " + audioFiles.size());
            nowPlaying = "no_interaction";
            onAllAudioComplete(null);
            return;
        }

        nowPlaying = "no_interaction";
        audioManager.setIsDelay (isDelayList);
        audioManager.setAudioFiles(audioFiles).play();

    }

}
