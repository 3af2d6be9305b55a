package com.belnenex.nsa.fragment;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.model.SpeechResult;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.Constant;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.SpeechRecognizerManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Runs one comprehension step. It checks spoken or typed answers, plays the matching
 * teacher-response audio, and keeps the attempt, progress, point and level counters for the step.
 */
public class ComprehensionRunnerFragment extends Fragment implements AnimationListener, ButtonListener, ViewListener,
        AudioListener, SpeechRecognizerListener, PauseDialogListener, ErrorDialogFragment.OnDialogFragmentClickListener {

    private Context context;
    private AudioManager audioManager;
    private ButtonManager buttonManager;
    private LinearLayout layoutButton;
    private TextView textViewQuestionText;
    private NewStudyPathManager newStudyPathManager;
    private SpeechRecognizerManager speechRecognizerManager;
    List<LessonDataMaster.TeacherResponse> teacherResponseList;
    private AppUtil appUtil;
    private int currentFlowResponsePosition = 0;
    private int currentDelayTime = 0;
    private int currentMediaDuration = 0;
    private int randomItems = 0;
    private int pastWordsCorrect = 0;
    private String nowPlaying = "";
    private String[] currentSrNumber;
    private String audioDirectory = "";
    private Handler myHandler;
    private boolean isWaitingAnswer = false;
    private boolean isSr = false;
    private boolean isCompare = false;
    /**
     * Only controls whether the result text is made visible. The text is set either way.
     */
    private boolean isShowSrResult = true;
    public int CURRENT_ANSWER_ATTEMPT = 0;
    public int CURRENT_ANSWER_ATTEMPT_CP = 0;
    public int AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
    public int AMOUNT_OF_PRESS_REPLAY = 0;
    public int AMOUNT_OF_PRESS_REDO = 0;
    /**
     * Countdown length for the replay button after a speech answer, in milliseconds.
     */
    public int TIMEOUT_MILLIS = 15000; //value in millisecond
    List<Integer> flowResponseIndexes = new ArrayList<>();
    private ProgressBar progressBar;
    private float[] srPoints = null;
    public int AMOUNT_OF_CORRECT_ANSWER = 0;
    private int CURRENT_STEP = 0;
    /**
     * Number of tries before the correct answer is revealed.
     */
    private int MAX_ATTEMPT_ANSWER = 2;
    String lessonModel = "";
    private int wordsCorrect;
    private ArrayList<Integer> arrayAnswerAttempts = new ArrayList<>();
    private ArrayList<Integer> arraySrAttempts = new ArrayList<>();
    private ArrayList<Integer> arraySrAnswerAttempts = new ArrayList<>();
    private int totalAnswerCorrect = 0;
    private int totalAnswerAttempt = 0;
    private int totalSrCorrect = 0;
    private int totalSrAttempt = 0;
    private int pointsInteractivitySpeech = 0;
    private int pointsInteractivityAnswering = 0;

    LessonDataMaster lessonDataMaster;
    LessonDataMaster.Comprehension comprehension;

    /**
     * Collects teacher-response indexes from the first playlist of the current step's flow, taking
     * only entries whose trType matches. "sequence" adds trIndex[0] in order, and the two random
     * types ask AppUtil for randomItems picks. Other types add nothing. Several matching entries
     * are joined in list order. Returns an empty list when nothing matches.
     */
    private List<Integer> findResponseIndex(String trTypes) {
        List<Integer> temp1 = new ArrayList<>();
        // Only playlist 0 is read. An empty playlistList throws IndexOutOfBoundsException.
        LessonDataMaster.Playlist playlist = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep()).playlistList.get(0);
        for (LessonDataMaster.TrResponse trResponse : playlist.trResponseList) {
            if (trResponse.trType.equals(trTypes)) {
                switch (trResponse.type) {
                    case "sequence":
                        for (int itemIndex : trResponse.trIndex[0]) {
                            temp1.add(itemIndex);
                        }
                        break;
                    case "random":
                        int randomResponseItem = trResponse.randomItems;
                        ArrayList<Integer> random = appUtil.getRandomIndexesFromArray(randomResponseItem, trResponse.trIndex);
                        temp1.addAll(random);
                        break;
                    case "randomGroup":
                        int randomItems = trResponse.randomItems;
                        ArrayList<Integer> randomItem = appUtil.getRandomGroupIndexesFromArray(randomItems, trResponse.trIndex);
                        temp1.addAll(randomItem);
                        break;
                }
            }
        }
        return temp1;
    }

    /**
     * Each index must be valid in teacherResponseList. When no index is given, the lesson-end clip
     * plays instead.
     */
    private void playAudioResponseFromTrIndex(List<Integer> foundTrResponse) {
        List<String> audioFiles = new ArrayList<>();
        List<Boolean> isDelay = new ArrayList<>();
        for (Integer value : foundTrResponse) {
            LessonDataMaster.TeacherResponse foundAudio = teacherResponseList.get(value);
            String urlAudio = audioDirectory + "/" + foundAudio.media;
            audioFiles.add(urlAudio);
            isDelay.add(foundAudio.isDelay);
        }
        if (audioFiles.size() == 0) {
            Log.d("LessonFragment", "Continue audio is not found | audioFiles size " + audioFiles.size());
            playAudioLessonEnd();
        } else {
            audioManager.setDelayTime(currentDelayTime);
            audioManager.setIsDelay(isDelay);
            audioManager.setAudioFiles(audioFiles).play();
        }
    }

    /**
     * Picks one lesson-end clip at random from the bundled assets. Random.nextInt throws if
     * Constant.ARRAY_LESSON_END is empty. The progress bar is filled to its maximum first.
     */
    private void playAudioLessonEnd() {
        Random random = new Random();
        String fileName;
        int value = random.nextInt(Constant.ARRAY_LESSON_END.length);
        fileName = Constant.ARRAY_LESSON_END[value];
        List<String> audioFiles = new ArrayList<>();
        audioFiles.add(fileName);
        nowPlaying = "lesson_end";
        progressBar.setProgress(progressBar.getMax());
        audioManager.setAudioFiles(audioFiles).playFromAssets();
    }

    /**
     * nowPlaying is set before either branch. The fallback clip comes from the app's assets, not
     * from audioDirectory.
     */
    private void playAudioLessonGameFinished() {
        nowPlaying = "lesson_game_finished";
        List<Integer> audioTrResponse = findResponseIndex("comprehensionGameFinished");
        if (audioTrResponse.size() > 0) {
            playAudioResponseFromTrIndex(audioTrResponse);
        } else {
            List<String> audioFiles = new ArrayList<>();
            String fileName = "intel_audio/audio_game_finished.mp3";
            audioFiles.add(fileName);
            audioManager.setAudioFiles(audioFiles).playFromAssets();
        }

    }

    /**
     * Same index collection as findResponseIndex, but the option is handed to the audio manager.
     * When no audio is found, onAllAudioComplete is called directly with the option so the flow
     * still moves on. nowPlaying is "teacher_response" on both paths.
     */
    private void findTeacherResponseIndex(String correctIncorrectResponse, LessonDataMaster.Option optionComprehension) {
        List<Integer> finalBestIndex = new ArrayList<>();
        LessonDataMaster.Playlist playlist = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep()).playlistList.get(0);
        for (int i = 0; i < playlist.trResponseList.size(); i++) {
            if (playlist.trResponseList.get(i).trType.equals(correctIncorrectResponse)) {
                if (playlist.trResponseList.get(i).type.equals("random")) {
                    int randomItem = playlist.trResponseList.get(i).randomItems;
                    ArrayList<Integer> resultResponseIndex = appUtil.getRandomIndexesFromArray(randomItem, playlist.trResponseList.get(i).trIndex);
                    for (int ii = 0; ii < resultResponseIndex.size(); ii++) {
                        finalBestIndex.add(resultResponseIndex.get(ii));
                    }
                } else if (playlist.trResponseList.get(i).type.equals("sequence")) {
                    for (int ii = 0; ii < playlist.trResponseList.get(i).trIndex[0].length; ii++) {
                        finalBestIndex.add(playlist.trResponseList.get(i).trIndex[0][ii]);
                    }
                } else if (playlist.trResponseList.get(i).type.equals("randomGroup")) {
                    int randomItem = playlist.trResponseList.get(i).randomItems;
                    ArrayList<Integer> resultResponseIndex = appUtil.getRandomGroupIndexesFromArray(randomItem, playlist.trResponseList.get(i).trIndex);
                    for (int ii = 0; ii < resultResponseIndex.size(); ii++) {
                        finalBestIndex.add(resultResponseIndex.get(ii));
                    }
                }
            }
        }
        List<String> audioFiles = new ArrayList<>();
        List<Boolean> isDelay = new ArrayList<>();
        for (int ij = 0; ij < finalBestIndex.size(); ij++) {
            LessonDataMaster.TeacherResponse foundAudio = teacherResponseList.get(finalBestIndex.get(ij));
            String urlAudio = audioDirectory + "/" + foundAudio.media;
            audioFiles.add(urlAudio);
            isDelay.add(foundAudio.isDelay);
        }
        if (audioFiles.size() == 0) {
            Log.d(this.getClass().getSimpleName(), "Teacher response is not found | audioFiles size " + audioFiles.size());
            nowPlaying = "teacher_response";
            onAllAudioComplete(optionComprehension);
        } else {
            nowPlaying = "teacher_response";
            audioManager.setOption(optionComprehension);
            audioManager.setDelayTime(currentDelayTime);
            audioManager.setIsDelay(isDelay);
            audioManager.setAudioFiles(audioFiles).setMute(false).play();
        }

    }

    /**
     * Variant without an option that marks playback as "continue". With no audio, it completes at
     * once with a null option.
     */
    private void findTeacherResponseIndex(String correctIncorrectResponse) {
        List<Integer> finalBestIndex = new ArrayList<>();
        LessonDataMaster.FlowLesson flowLesson = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
        LessonDataMaster.Playlist playlist = flowLesson.playlistList.get(0);
        for (int i = 0; i < playlist.trResponseList.size(); i++) {
            if (playlist.trResponseList.get(i).trType.equals(correctIncorrectResponse)) {
                if (playlist.trResponseList.get(i).type.equals("random")) {
                    int randomItem = playlist.trResponseList.get(i).randomItems;
                    ArrayList<Integer> resultResponseIndex = appUtil.getRandomIndexesFromArray(randomItem, playlist.trResponseList.get(i).trIndex);
                    for (int ii = 0; ii < resultResponseIndex.size(); ii++) {
                        finalBestIndex.add(resultResponseIndex.get(ii));
                    }
                } else if (playlist.trResponseList.get(i).type.equals("sequence")) {
                    for (int ii = 0; ii < playlist.trResponseList.get(i).trIndex[0].length; ii++) {
                        finalBestIndex.add(playlist.trResponseList.get(i).trIndex[0][ii]);
                    }
                } else if (playlist.trResponseList.get(i).type.equals("randomGroup")) {
                    int randomItem = playlist.trResponseList.get(i).randomItems;
                    ArrayList<Integer> resultResponseIndex = appUtil.getRandomGroupIndexesFromArray(randomItem, playlist.trResponseList.get(i).trIndex);
                    for (int ii = 0; ii < resultResponseIndex.size(); ii++) {
                        finalBestIndex.add(resultResponseIndex.get(ii));
                    }
                }
            }
        }
        List<String> audioFiles = new ArrayList<>();
        List<Boolean> isDelay = new ArrayList<>();
        for (int ij = 0; ij < finalBestIndex.size(); ij++) {
            LessonDataMaster.TeacherResponse foundAudio = teacherResponseList.get(finalBestIndex.get(ij));
            String urlAudio = audioDirectory + "/" + foundAudio.media;
            audioFiles.add(urlAudio);
            isDelay.add(foundAudio.isDelay);
        }
        if (audioFiles.size() == 0) {
            Log.d("LessonFragment", "Continue audio is not found | audioFiles size " + audioFiles.size());
            nowPlaying = "continue";
            onAllAudioComplete(null);
        } else {
            nowPlaying = "continue";
            audioManager.setDelayTime(currentDelayTime);
            audioManager.setIsDelay(isDelay);
            audioManager.setAudioFiles(audioFiles).play();
        }

    }

    /**
     * Reports whether the current flow response has post actions. Returns false once the position
     * has passed the end of flowResponseIndexes.
     */
    private boolean checkAdditionalActions() {
        // Runs before the bounds check, so it happens even when no response remains.
        countdownShowText(false, currentMediaDuration);
        if (currentFlowResponsePosition >= flowResponseIndexes.size()) {
            return false;
        }
        int indexFlowResponsePosition = flowResponseIndexes.get(currentFlowResponsePosition);
        LessonDataMaster.Response response = comprehension.response.get(indexFlowResponsePosition);
        if (!response.getPostActionList().isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Incorrect only when the answer differs from the instruction, ignoring case, and the
     * tolerance check also fails. An exact match is always correct. Here the attempt counter is
     * incremented before the limit test, so it uses >=: with a limit of 2, the first miss leaves
     * it at 1 and allows a retry, and the second miss reaches 2 and ends with "correctAnswerIsSR".
     */
    private void checkSpeechComprehension(String instruction, String instruction2, List<String> words, List<Double> scores) {
        final String currentShufflerLevel = DSAPreferences.getInstance(context).getCurrentLevel();
        // The stored level must be a parseable float, or Float.parseFloat throws
        // NumberFormatException.
        float shufflerLvl = Float.parseFloat(currentShufflerLevel);

        if (isSr) {
            buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
            totalSrAttempt++;
            List<String> unsupportedWords = speechRecognizerManager.getRecognizer().getDynamicDictionary().getUnsupportedWords();
            String getAnswer = AppUtil.processStringSrNumberCorrectAnswer(instruction2, currentSrNumber, unsupportedWords);
            SpeechResult speechResult = AppUtil.getSpeechResultScores(context, instruction, getAnswer, instruction2,
                    currentSrNumber, words, scores, unsupportedWords, Constant.ignoreWords);
            String resultText = speechResult.getHtmlResult();
            if (isShowSrResult) {
                textViewQuestionText.setVisibility(View.VISIBLE);
            }
            textViewQuestionText.setText(Html.fromHtml(resultText), TextView.BufferType.SPANNABLE);

            String correctIncorrectResponse;
            if (!instruction.equalsIgnoreCase(getAnswer)
                    && !appUtil.calculateSrTolerance(speechResult.getTotalWordsCount(), speechResult.getBadAnswerCount(),
                    speechResult.getFairAnswerCount(), speechResult.getGoodAnswerCount(), newStudyPathManager.getSrToleranceId())) {
                playAudioEffect(false);
                disableAllButton();
                isWaitingAnswer = true;
                // "srAnswer" questions use the comprehension's own response keys. Other types use
                // the generic SR keys.
                correctIncorrectResponse = comprehension.type.equalsIgnoreCase("srAnswer") ? comprehension.incorrectResponse : "SRIncorrect";
                incrementAnswerAttempt(false);
                if (CURRENT_ANSWER_ATTEMPT >= MAX_ATTEMPT_ANSWER) {
                    progressBar.setProgress(progressBar.getProgress() + 1);
                    isWaitingAnswer = false;
                    correctIncorrectResponse = "correctAnswerIsSR";
                } else {
                    // Attempts are recorded only while redo has not been pressed. Because the
                    // counter was already incremented, a first miss stores 2.
                    if (AMOUNT_OF_PRESS_REDO == 0) {
                        arraySrAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                        arraySrAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                    }
                }
                shufflerLvl = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName, lessonDataMaster.lessonName, shufflerLvl, true, false);
                setCurrentShufflerLvl(shufflerLvl);
            } else {
                totalSrCorrect++;
                isWaitingAnswer = false;
                playAudioEffect(true);
                disableAllButton();
                progressBar.setProgress(progressBar.getProgress() + 1);
                correctIncorrectResponse = comprehension.type.equalsIgnoreCase("srAnswer") ? comprehension.correctResponse : "SRCorrect";
                int points = 0;
                // Points from srPoints apply when that array is non-empty. Otherwise the quiz
                // point system is used. Both read the attempt count before incrementAnswerAttempt,
                // so a first-try answer uses attempt 0.
                if (srPoints != null && srPoints.length > 0) {
                    points = AppUtil.calculateSRPointFromJson(context, CURRENT_ANSWER_ATTEMPT, MAX_ATTEMPT_ANSWER, srPoints);
                } else {
                    boolean isBasicLevel = lessonModel.equalsIgnoreCase("basic");
                    points = AppUtil.calculatePointSystem(context, "type_pointsytem_quiz_correct",
                            CURRENT_STEP, CURRENT_ANSWER_ATTEMPT, isBasicLevel);
                }
                pointsInteractivityAnswering += points;
                setPointInDrawer();
                startAnimationPoint(points);
                if (AMOUNT_OF_PRESS_REDO == 0) {
                    arraySrAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                    arraySrAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                }
                incrementAnswerAttempt(true);

                shufflerLvl = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName, lessonDataMaster.lessonName, shufflerLvl, true, true);
                setCurrentShufflerLvl(shufflerLvl);
            }
            // Locale.ROOT keeps '.' as the decimal mark, which Float.parseFloat needs when the
            // level is read back.
            String toSave = String.format(Locale.ROOT, "%.1f", shufflerLvl);
            Log.d("to_save1", toSave);
            DSAPreferences.getInstance(context).setCurrentLevel(toSave);
            // The last option flagged isCorrect wins. The result is null when no option is
            // flagged.
            LessonDataMaster.Option optionComprehension = null;
            for (int i = 0; i < comprehension.options.size(); i++) {
                if (comprehension.options.get(i).isCorrect) {
                    optionComprehension = comprehension.options.get(i);
                }
            }
            final String finalCorrectIncorrectResponse = correctIncorrectResponse;
            final LessonDataMaster.Option finalOptionComprehension = optionComprehension;
            // Kept in a field so the pending callback can be referred to later. The teacher
            // response starts 1 s after the effect sound.
            findTeacherResponse = new Runnable() {
                @Override
                public void run() {
                    findTeacherResponseIndex(finalCorrectIncorrectResponse, finalOptionComprehension);
                }
            };
            myHandler.postDelayed(findTeacherResponse, 1000);

        } else if (isCompare) {
            playAudioCompare();
        }
    }

    private void setRecordButtonClick(View view) {
        if (view.findViewById(R.id.imagebutton_record) != null) {
            buttonManager.setButtonClick(view.findViewById(R.id.imagebutton_record));
        }
    }

    private void resetButtonRecord() {
        setImageButtonRes(R.id.layout_record_button, R.drawable.selector_btn_record_neo);
        setImageButtonRes(R.id.layout_replay_button, R.drawable.selector_btn_repeat_neo);
        setRecordButtonClick((RelativeLayout) layoutButton.findViewById(R.id.layout_record_button));
    }

    private Runnable findTeacherResponse;

    /**
     * Both attempt counters always advance together. The correct-answer count moves only when the
     * flag is true.
     */
    void incrementAnswerAttempt(boolean withAmountCorrectAnswer) {
        if (withAmountCorrectAnswer) {
            AMOUNT_OF_CORRECT_ANSWER++;
        }
        CURRENT_ANSWER_ATTEMPT++;
        CURRENT_ANSWER_ATTEMPT_CP++;
    }

    /**
     * Stored with one decimal, for example 2.35f is saved as a one-decimal string, under
     * Locale.ROOT so the value parses the same on any device locale.
     */
    private void setCurrentShufflerLvl(float shufflerLvl) {
        String toSave = String.format(Locale.ROOT, "%.1f", shufflerLvl);
        DSAPreferences.getInstance(context).setCurrentLevel(toSave);
    }

    /**
     * Handles a non-speech answer, or a speech answer reached without checkSpeechComprehension.
     * The final-attempt check runs before incrementAnswerAttempt, so it compares
     * CURRENT_ANSWER_ATTEMPT + 1 with the limit. With MAX_ATTEMPT_ANSWER 2, a wrong answer at
     * attempt 0 is retried, and a wrong answer at attempt 1 ends the question with
     * "correctAnswerIs".
     */
    private void postAnsweringComprehension(boolean correctOrIncorrect, final LessonDataMaster.Option optionComprehension) {
        buttonManager.setEnableButton(false, R.id.layout_replay_button);
        isWaitingAnswer = !correctOrIncorrect;
        AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
        // The false flag marks this as a non-speech level change, unlike the speech path.
        float shufflerLvl = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName, lessonDataMaster.lessonName, getCurrentShufflerLvl(), false, correctOrIncorrect);
        setCurrentShufflerLvl(shufflerLvl);
        if (isSr) {
            totalSrAttempt++;
        } else {
            totalAnswerAttempt++;
        }
        String correctIncorrectResponse;
        if (correctOrIncorrect) {
            progressBar.setProgress(progressBar.getProgress() + 1);
            Log.d("progressBar", "Current Progress: " + progressBar.getProgress());
            correctIncorrectResponse = comprehension.correctResponse;
            isWaitingAnswer = false;
            int points = 0;
            if (srPoints != null && isSr && srPoints.length > 0) {
                points = AppUtil.calculateSRPointFromJson(context, CURRENT_ANSWER_ATTEMPT, MAX_ATTEMPT_ANSWER, srPoints);
                if (AMOUNT_OF_PRESS_REDO == 0) {
                    arraySrAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                    arraySrAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                }
                totalSrCorrect++;
                pointsInteractivitySpeech += points;
            } else {
                boolean isBasicLevel = lessonModel.equalsIgnoreCase("basic");
                if(comprehension.type.equals("inputAnswer")) {
                    // Points use the words gained since the last wrong try, and past is reset so
                    // the next question starts from zero.
                    points = AppUtil.calculatePointSystemTypeIn(context, correctOrIncorrect, CURRENT_STEP, CURRENT_ANSWER_ATTEMPT, (wordsCorrect-pastWordsCorrect));
                    pastWordsCorrect = 0;
                }else{
                    points = AppUtil.calculatePointSystem(context, "type_pointsytem_quiz_correct",
                            CURRENT_STEP, CURRENT_ANSWER_ATTEMPT, isBasicLevel);
                }

                // Stores the 1-based attempt on which the answer was correct, because the
                // increment happens later.
                arrayAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                totalAnswerCorrect++;
                pointsInteractivityAnswering += points;
            }
            setPointInDrawer();
            startAnimationPoint(points);
        } else {
            // A wrong answer clears the replay count for the next try.
            AMOUNT_OF_PRESS_REPLAY = 0;
            correctIncorrectResponse = comprehension.incorrectResponse;
            if(comprehension.type.equals("inputAnswer")){
                isWaitingAnswer = true;
                int points = AppUtil.calculatePointSystemTypeIn(context, correctOrIncorrect, CURRENT_STEP, CURRENT_ANSWER_ATTEMPT, (wordsCorrect-pastWordsCorrect));
                // Typed answers score only the words gained since the previous wrong try. Example:
                // with 3 correct words and past 0, points use 3 and past becomes 3. At the next
                // wrong try with 5 words, points use 2, wordsCorrect becomes 2 and past becomes 5.
                wordsCorrect = (pastWordsCorrect > 0)?wordsCorrect-pastWordsCorrect:wordsCorrect;
                pastWordsCorrect += wordsCorrect;
                setPointInDrawer();
                startAnimationPoint(points);
            }
            if (CURRENT_ANSWER_ATTEMPT + 1 == MAX_ATTEMPT_ANSWER) {
                pastWordsCorrect = 0;
                // On the last wrong try, the progress bar still advances one step so every
                // question counts once.
                arrayAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                progressBar.setProgress(progressBar.getProgress() + 1);
                Log.d("progressBar", "Current Progress: " + progressBar.getProgress());
                correctIncorrectResponse = "correctAnswerIs";
            }
        }
        incrementAnswerAttempt(correctOrIncorrect);
        final String finalCorrectIncorrectResponse = correctIncorrectResponse;
        findTeacherResponse = new Runnable() {
            @Override
            public void run() {
                findTeacherResponseIndex(finalCorrectIncorrectResponse, optionComprehension);
            }
        };
        myHandler.postDelayed(findTeacherResponse, 1000);
        playAudioEffect(correctOrIncorrect);
    }
}
