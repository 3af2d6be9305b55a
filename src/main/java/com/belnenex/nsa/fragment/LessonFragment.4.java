package com.belnenex.nsa.fragment;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.StartLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.CPManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.DataCollection;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.Constant;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.TinyDB;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Runs a lesson's playlists for the current study-path step one at a time, driving audio, buttons
 * and progress. After the last playlist it records CP, counts and bonuses.
 */
public class LessonFragment extends Fragment implements AnimationListener, ButtonListener,
        ViewListener, AudioListener, SpeechRecognizerListener, PauseDialogListener,
        StartLessonListener, StudyRecordResponseListener, ErrorDialogFragment.OnDialogFragmentClickListener {

    // button manager class
    private ButtonManager buttonManager;

    private ViewGeneratorManager viewGenerateManager = null;

    private Context context;
    private NewStudyPathManager newStudyPathManager;
    private AudioManager audioManager;
    private AppUtil appUtil;
    private TinyDB tinyDb;
    DataCollection dataCollection;
    LessonDataMaster lessonDataMaster;
    List<LessonDataMaster.Presentation> presentationList;
    List<LessonDataMaster.Comprehension> comprehensionList;
    List<LessonDataMaster.TeacherResponse> teacherResponseList;
    List<Integer> chosenPlaylistFlowIndexes;
    /**
     * This is the index into the current step's playlistList. A value at or past its size means
     * the lesson has finished.
     */
    private int currentPlaylistPosition = 0;
    private int currentDelayTime = 0;
    private Gson gson;
    private Type typeDataArray;
    private int randomItems = 0;
    private MainActivity mainActivity;
    private LinearLayout layoutButton;
    /**
     * A value of 0 means the progress maximum has not been computed yet for this lesson.
     */
    private int maxProgress = 0;
    private String nowPlaying = "";
    private String flowType = "";
    private String type = "";
    private String currentViewGroupId = "";
    private String audioDirectory = "";
    private String currentFlowType = "";
    private boolean isAutoRecord = false;
    private boolean isSr = false;
    private boolean isCompare = false;
    private boolean isRedo = false;
    private boolean isTimerShow = false;
    private boolean isNeoJR = false;
    private CountDownTimer gameCountdownTimer;

    public int CURRENT_ANSWER_ATTEMPT_CP = 0;
    public int CURRENT_ANSWER_SR_ATTEMPT_CP = 0;

    private int CURRENT_STEP;
    private int TOTAL_STEP;
    private int MAX_ATTEMPT_ANSWER_DEFAULT_VALUE;
    private int MAX_SR_ATTEMPT_ANSWER_DEFAULT_VALUE;
    private int MAX_SR_ATTEMPT_ANSWER;
    private int MAX_SR_ATTEMPT_ANSWER_COMPREHENSION;
    private int MAX_ATTEMPT_ANSWER;

    private ProgressBar progressBar;

    private int AMOUNT_OF_PRESS_RECORD;
    public int AMOUNT_OF_PHRASE_PLAYED;
    public int AMOUNT_OF_CORRECT_ANSWER;

    private String startSL;
    private int playlistId;
    String lessonModel;

    // ARRAY LIST FLOW INDEXES
    ArrayList<Object> flowIndexList = new ArrayList<>();
    private ArrayList<List<Integer>> arrayListFlowIndexTwoDimens = new ArrayList<>();
    List<int[]> listTempFlow;
    List<Integer> listTempFlowIndex;

    private Integer srAttempts;
    private float[] srDelays;
    private float[] srPoints;

    private String CURRENT_LEVEL;

    //point bonus
    private int pointCompletionBonus;
    private int pointAccuracy;

    private ArrayList<Integer> arrayAnswerAttempts;
    private ArrayList<Integer> arraySrAttempts;

    private int totalAnswerCorrect;
    private int totalFirstAttemptCorrect;

    private void runPlaylist() {
        CURRENT_LEVEL = DSAPreferences.getInstance(context).getCurrentLevel();

        if (viewGenerateManager != null) {
            // Clearing the group id makes the next flow build its view group afresh.
            viewGenerateManager.resetView();
            currentViewGroupId = "";
        }
        resetAmountPressAndAttempt();

        // ini list dari temp flow
        listTempFlowIndex.clear();
        listTempFlow.clear();

        LessonDataMaster.FlowLesson flowLesson = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
        chosenPlaylistFlowIndexes = new ArrayList<>();

        if (flowLesson == null) {
            // The current step has no flow in this lesson, so jump to TOTAL_STEP and start over.
            // The study path manager, CURRENT_STEP and the data collection's step are all set so
            // they agree before the recursive call.
            Log.d("runPlaylist", "STEP " + newStudyPathManager.getCurrentStep() + " not found in this lesson! Forced to play STEP " + TOTAL_STEP + " (MAX) because reason.");
            newStudyPathManager.setCurrentStep(TOTAL_STEP);
            CURRENT_STEP = newStudyPathManager.getCurrentStep();
            dataCollection.getStudyPathLessonInformation().setStep(CURRENT_STEP);
            runPlaylist();
            return;
        }

        // A position inside the playlist list plays that playlist. Past the end, the lesson is
        // over, so bonuses and CP are computed, results are stored and the closing audio plays.
        if (currentPlaylistPosition < flowLesson.playlistList.size()) {
            LessonDataMaster.Playlist playlist = flowLesson.playlistList.get(currentPlaylistPosition);

            // distributor flow
            Log.d(this.getClass().getSimpleName(), "runPlaylist: " + currentPlaylistPosition);
            startSL = CURRENT_LEVEL;
            playlistId = playlist.playlistId;
            currentFlowType = playlist.flowType;
            // The playlist gives its delay in seconds and the audio manager takes milliseconds, so
            // 3 becomes 3000.
            currentDelayTime = (playlist.delayTime * 1000);
            isAutoRecord = playlist.isAutoRecord;
            isSr = playlist.isSr;
            isCompare = playlist.isCompare;
            isRedo = playlist.isRedo;
            isTimerShow = playlist.isTimerShow;
            srAttempts = playlist.srAttempts;
            srDelays = playlist.srDelays;
            srPoints = playlist.srPoints;
            randomItems = playlist.randomItems;
            flowType = playlist.flowType;
            type = playlist.type;

            // HANDLE SPEECH RECOGNITION ATTEMPTS
            if (srAttempts != null && isSr && srAttempts > 0) {
                MAX_SR_ATTEMPT_ANSWER = srAttempts;
                MAX_SR_ATTEMPT_ANSWER_COMPREHENSION = srAttempts;
            } else {
                DsaUserData.UserDetails userDetails = DSAPreferences.getUserDetails(context);

                // Tolerance 1 at step 4 only lowers the SR limit to 2 for the listed plans and
                // levels. Other plans and levels, and the comprehension limit, keep whatever the
                // previous playlist left.
                if (newStudyPathManager.getSrToleranceId() == 1 && newStudyPathManager.getCurrentStep() == 4) {
                    if (userDetails != null) {
                        if (userDetails.acl.dsa.certificatePlan != null && userDetails.acl.dsa.certificatePlan.equalsIgnoreCase("neojr_plus")) {
                            MAX_SR_ATTEMPT_ANSWER = 2;
                        } else if (userDetails.acl.dsa.certificatePlan != null && (userDetails.acl.dsa.certificatePlan.equalsIgnoreCase("neoPrep+") || userDetails.acl.dsa.certificatePlan.equalsIgnoreCase("neo+"))) {
                            if (newStudyPathManager.getCurrentCertificationLevel().equalsIgnoreCase("pre a1") || newStudyPathManager.getCurrentCertificationLevel().equalsIgnoreCase("a1") || newStudyPathManager.getCurrentCertificationLevel().equalsIgnoreCase("a1+")) {
                                MAX_SR_ATTEMPT_ANSWER = 2;
                            }
                        }
                    }
                } else {
                    MAX_SR_ATTEMPT_ANSWER = MAX_SR_ATTEMPT_ANSWER_DEFAULT_VALUE;
                    MAX_SR_ATTEMPT_ANSWER_COMPREHENSION = MAX_ATTEMPT_ANSWER_DEFAULT_VALUE;
                }
            }

            Log.d("SR_VALUES", "MAX_ATTEMPTS_ANSWER: " + MAX_ATTEMPT_ANSWER);
            arrayListFlowIndexTwoDimens = new ArrayList<>();
            List<Integer> listTempFlowIndex = new ArrayList<>();
            flowIndexList = playlist.flowIndex;

            Log.d("XXXSL", "runPlaylist - flowIndexList: " + flowIndexList);
            // An empty flow index stops the lesson with a dialog that cannot be cancelled, and the
            // playlist position is not advanced.
            if (flowIndexList.size() == 0) {
                ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(this, "JSON Error", "Flow index of playlist (" + playlist.playlistName + ") is empty");
                errorDialogFragment.setCancelable(false);
                errorDialogFragment.show(mainActivity.getSupportFragmentManager(), "dialog");
                return;
            }
            gson = new Gson();
            typeDataArray = new TypeToken<ArrayList<Integer>>() {
            }.getType();

            // GENERATE ARRAY LIST FLOW INDEX 2D
            if (!generateArrayListIndexTwoDimens()) {
                // move to next playlist
                nextPlaylist();
                return;
            }

            // skip playlists not unlocked for the current level
            boolean isAdvancedFlow = checkShufflerLevel(playlist.shufflerLevel, CURRENT_LEVEL);
            // Locked playlists are skipped by index, after the 2D list was already built above.
            if (!isAdvancedFlow) {
                currentPlaylistPosition++;
                runPlaylist();
                return;
            }

            int amountRandomItems = 0;
            Log.d("checkPlaylistId", "playlist_id: " + playlist.playlistId);
            // A sequence plays only the first group of flow indexes, in its stored order.
            ArrayList<Integer> listIndexSequenceTwoDimens = (ArrayList<Integer>) arrayListFlowIndexTwoDimens.get(0);
            switch (playlist.type) {
                case "sequence":
                    for (int i = 0; i < listIndexSequenceTwoDimens.size(); i++) {
                        chosenPlaylistFlowIndexes.add(listIndexSequenceTwoDimens.get(i));
                    }
                    break;
                case "random":
                    // This asks for a single pick from the groups, then the result goes through
                    // priority ordering.
                    chosenPlaylistFlowIndexes = appUtil.getRandomIndexesFromListObjectTwoDimens(1, arrayListFlowIndexTwoDimens);
                    generateIndexWithPriority();
                    break;
                case "randomGroup":
                    chosenPlaylistFlowIndexes = appUtil.getRandomGroupIndexesFromListObjectTwoDimens(playlist.randomItems, arrayListFlowIndexTwoDimens);
                    // This count is added to the progress maximum below.
                    amountRandomItems = chosenPlaylistFlowIndexes.size();
                    break;
            }

            Log.d(getClass().getSimpleName(), "chosenPlaylistFlowIndexes: " + chosenPlaylistFlowIndexes.toString());

            // The base maximum is computed once per lesson, while it is still 0. Each randomGroup
            // playlist then adds the number of groups it actually picked, because the base count
            // leaves randomGroup out. For example, a base of 10 and 3 picked items gives 13.
            if (maxProgress == 0) maxProgress = calculateMaxProgressBar(2, flowLesson);
            maxProgress += amountRandomItems;
            Log.d("progressBar", "amount progress of random items in " + playlist.type + ": " + amountRandomItems);
            progressBar.setMax(maxProgress);
            Log.d("progressBar", "maximum progress bar: " + String.valueOf(progressBar.getMax()));
            nowPlaying = playlist.flowType;
            buttonManager.initButton(playlist);

            // Only landscape screens toggle the button row. It is shown when the playlist shows
            // repeat, record or text.
            if (lessonDataMaster.screenMode.contains("landscape")) {
                if (playlist.isRepeatShow || playlist.isRecordShow || playlist.isTextShow) {
                    layoutButton.setVisibility(View.VISIBLE);
                } else {
                    layoutButton.setVisibility(View.GONE);
                }
            }

            // Buttons start disabled for each playlist before its flow runs.
            disableAllButton();
            if (nowPlaying.equals("presentation")) {
                runFlowPresentation(true, false);
            } else if (nowPlaying.equals("comprehension")) {

                runFlowComprehension();
            }
        } else {
            // Bonuses use cert rules when the cert menu is on, and study-path rules otherwise.
            // Trial study gets no bonus.
            if (DSAPreferences.useCertMenu(context)) {
                // bonus poin cert
                calculateBonusPointCert();
            } else if (!DSAPreferences.isStudyTrial(context)) {
                // bonus poin study path
                calculateBonusPoint();
            }
            double cp = calculateCpPoint();
            tinyDb = new TinyDB(context);
            tinyDb.putString("current_lesson", getCurrentLessonIdentifier());
            tinyDb.putCP(cp);

            tinyDb.putInt("correct_answer", AMOUNT_OF_CORRECT_ANSWER);
            tinyDb.putInt("phrase_played", AMOUNT_OF_PHRASE_PLAYED);
            tinyDb.putInt("sr_attempt", AMOUNT_OF_PRESS_RECORD);
            int totalRandomItems = 0;
            int totalSrPlaylists = 0;
            for (LessonDataMaster.Playlist playlist : flowLesson.playlistList) {
                // Total questions counts unlocked comprehension playlists only. A random playlist
                // counts its randomItems, and any other type counts every index in every group.
                // For example, [[1,2],[3]] counts 3.
                if (playlist.flowType.equals("comprehension") & checkShufflerLevel(playlist.shufflerLevel)) {
                    if (playlist.type.equals("random")) {
                        totalRandomItems += playlist.randomItems;
                    } else {
                        for (int jj = 0; jj < playlist.flowIndex.size(); jj++) {
                            List<Integer> bb = (List<Integer>) (playlist.flowIndex.get(jj));
                            totalRandomItems += bb.size();
                        }
                    }
                }
                if (playlist.isSr) {
                    totalSrPlaylists += 1;
                }
            }

            tinyDb.putInt("total_question", totalRandomItems);
            tinyDb.putInt("sr_total_question", totalSrPlaylists);
            Log.d(" SR attmpt ", String.valueOf(AMOUNT_OF_PRESS_RECORD));
            Log.d(" SR sum ", String.valueOf(totalSrPlaylists));

            buttonManager.hideAllButton();

            // check for lesson model
            if (lessonModel.equals("game")) {
                // A game lesson must have a running countdown here. It is cancelled before the
                // finish audio so it cannot also fire time-up.
                gameCountdownTimer.cancel();
                gameCountdownTimer = null;
                playAudioLessonGameFinished();
            } else {
                playAudioLessonEnd();
            }
        }
    }

    private void playAudioLessonEnd() {
        // ARRAY_LESSON_END must not be empty, since nextInt(0) throws. A pick is made even when
        // NeoJR plays its fixed file.
        int rnd = new Random().nextInt(Constant.ARRAY_LESSON_END.length);
        List<String> audioFile = new ArrayList<>();
        audioFile.add(isNeoJR ? "intel_audio/A049E01_002040.mp3" : Constant.ARRAY_LESSON_END[rnd]);
        nowPlaying = "lesson_end";
        // The bar is filled completely at lesson end, whatever the counted progress was.
        progressBar.setProgress(progressBar.getMax());
        audioManager
                .setAudioFiles(audioFile)
                .playFromAssets();
    }

    private void playAudioLessonGameFinished() {
        nowPlaying = "lesson_game_finished";
        String key = "comprehensionGameFinished";
        // A teacher response of type comprehensionGameFinished takes priority over the built-in
        // finished sound.
        List<Integer> responseIndexes = findResponseIndex(key);
        if (responseIndexes.size() > 0) {
            playAudioResponseFromTrIndex(responseIndexes);
        } else {
            List<String> audioFile = new ArrayList<>();
            audioFile.add("intel_audio/audio_game_finished.mp3");
            audioManager
                    .setAudioFiles(audioFile)
                    .playFromAssets();
        }
    }

    private void playAudioLessonGameTimeUp() {
        nowPlaying = "lesson_game_time_up";
        String key = "comprehensionGameTimeUp";
        // A teacher response of type comprehensionGameTimeUp takes priority over the built-in
        // time-up sound.
        List<Integer> responseIndexes = findResponseIndex(key);
        if (responseIndexes.size() > 0) {
            playAudioResponseFromTrIndex(responseIndexes);
        } else {
            List<String> audioFile = new ArrayList<>();
            audioFile.add("intel_audio/audio_game_time_up.mp3");
            audioManager
                    .setAudioFiles(audioFile)
                    .playFromAssets();
        }
    }

    private void playAudioResponseFromTrIndex(List<Integer> responseIndexes) {
        List<String> audioFiles = new ArrayList<>();
        List<Boolean> isDelays = new ArrayList<>();
        for (Integer trIndex : responseIndexes) {
            LessonDataMaster.TeacherResponse teacherResponse = teacherResponseList.get(trIndex);
            audioFiles.add(audioDirectory + "/" + teacherResponse.media);
            isDelays.add(teacherResponse.isDelay);
        }
        // With no response indexes, the plain lesson-end audio plays instead.
        if (audioFiles.size() == 0) {
            Log.d("LessonFragment", "Continue audio is not found | audioFiles size " + audioFiles.size());
            playAudioLessonEnd();
        } else {
            // The delay applies only to the files whose isDelay flag is true.
            audioManager.setDelayTime(currentDelayTime);
            audioManager.setIsDelay(isDelays);
            audioManager.setAudioFiles(audioFiles).play();
        }
    }

    private List<Integer> findResponseIndex(String key) {
        List<Integer> responseIndexes = new ArrayList<>();
        final LessonDataMaster.FlowLesson flowLesson = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
        // Once the position has run past the last playlist, as it has at lesson end, the last
        // playlist's teacher responses are used instead, so end-of-lesson lookups still find a
        // playlist.
        final LessonDataMaster.Playlist playlist = currentPlaylistPosition >= flowLesson.playlistList.size() ?
                flowLesson.playlistList.get(flowLesson.playlistList.size() - 1) :
                flowLesson.playlistList.get(currentPlaylistPosition);
        List<LessonDataMaster.TrResponse> trResponses = playlist.trResponseList;
        for (LessonDataMaster.TrResponse trResponse : trResponses) {
            // Every response whose trType matches is appended in list order, so several matches
            // add up.
            if (trResponse.trType.equals(key)) {
                int randomItems;
                switch (trResponse.type) {
                    case "sequence":
                        // A sequence response uses only the first row of trIndex.
                        int[] listIndexSequenceTwoDimens = trResponse.trIndex[0];
                        for (int i = 0; i < listIndexSequenceTwoDimens.length; i++) {
                            responseIndexes.add(listIndexSequenceTwoDimens[i]);
                        }
                        break;
                    case "random":
                        randomItems = trResponse.randomItems;
                        responseIndexes.addAll(appUtil.getRandomIndexesFromArray(randomItems, trResponse.trIndex));
                        break;
                    case "randomGroup":
                        randomItems = trResponse.randomItems;
                        responseIndexes.addAll(appUtil.getRandomGroupIndexesFromArray(randomItems, trResponse.trIndex));
                        break;
                }
            }
        }
        return responseIndexes;
    }

    private void flushSummaryPoint() {
        // Both the summary and interactivity points are reset to zero.
        DSAPreferences.getInstance(context).setSummaryPoint(0);
        DSAPreferences.getInstance(context).setInteractivityPoint(0);
    }

    /**
     * Only mode 2 counts anything; any other mode returns 0. A random playlist adds its
     * randomItems. A sequence playlist adds every unlocked comprehension cell, and only those
     * unlocked presentation cells that auto-advance with progress or are clickable. Locked
     * playlists add nothing.
     */
    private int calculateMaxProgressBar(int mode, LessonDataMaster.FlowLesson lesson) {
        int result = 0;

        switch (mode) {
            case 2:
                for (int i = 0; i < lesson.playlistList.size(); i++) {
                    LessonDataMaster.Playlist playlist = lesson.playlistList.get(i);

                    boolean unlock = checkShufflerLevel(playlist.shufflerLevel);
                    if (unlock) {
                        ArrayList<List<Integer>> indexList = new ArrayList<>();
                        Gson gson = new Gson();
                        Type typeDataArray = new TypeToken<ArrayList<Integer>>() {
                        }.getType();
                        for (int y = 0; y < playlist.flowIndex.size(); y++) {
                            List<Integer> list = gson.fromJson(playlist.flowIndex.get(y).toString(), typeDataArray);
                            indexList.add(list);
                        }
                        int totalItems = 0;
                        switch (playlist.type) {
                            case "random":
                                totalItems = playlist.randomItems;
                                Log.d("progressBar", "amount progress of random in " + playlist.type + ": " + totalItems);
                                result += totalItems;
                                break;
                            case "sequence":
                                for (List<Integer> group : indexList) {
                                    int totalItemsInGroup = 0;
                                    for (int cellIndex : group) {
                                        if (playlist.flowType.equals("presentation")) {
                                            LessonDataMaster.Presentation presentation = presentationList.get(cellIndex);
                                            unlock = checkShufflerLevel(presentation.shufflerLevel);
                                            // Locked cells neither count nor advance the group
                                            // total.
                                            if (!unlock) continue;
                                            if ((presentation.IsAutoNextExist() && presentation.isProgress) || presentation.isContentClickNotNull()) {
                                                result++;
                                                totalItemsInGroup++;
                                            }
                                        } else if (playlist.flowType.equals("comprehension")) {
                                            LessonDataMaster.Comprehension comprehension = comprehensionList.get(cellIndex);
                                            unlock = checkShufflerLevel(comprehension.shufflerLevel);
                                            if (!unlock) continue;
                                            result++;
                                            totalItemsInGroup++;
                                        }
                                    }
                                    Log.d("progressBar", "amount progress of sequence in " + playlist.flowType + ": " + totalItemsInGroup);
                                }
                                break;
                        }
                    }
                }
                break;
        }

        return result;
    }

    String getCurrentLessonIdentifier() {
        // The three names are joined with no separator and stored as current_lesson.
        return lessonDataMaster.courseName + lessonDataMaster.lessonUnit + lessonDataMaster.lessonName;
    }

    double calculateCpPoint() {
        int microphoneClick = AMOUNT_OF_PRESS_RECORD;
        // The stored level must be a numeric string, or parseFloat throws.
        float level = Float.parseFloat(DSAPreferences.getInstance(context).getCurrentLevel());
        CPManager cpManager = new CPManager(lessonDataMaster.cpRules, level);

        cpManager.setMicClickCount(microphoneClick);
        cpManager.setPhraseCount(AMOUNT_OF_PHRASE_PLAYED);
        cpManager.setSrAttempts(CURRENT_ANSWER_SR_ATTEMPT_CP);
        cpManager.setMicClickCount(AMOUNT_OF_PRESS_RECORD);
        cpManager.setQuestionsCorrect(AMOUNT_OF_CORRECT_ANSWER);
        // The question total is the CP answer-attempt counter, not the playlist question count.
        cpManager.setQuestionsTotal(CURRENT_ANSWER_ATTEMPT_CP);
        // String.format with Locale.ROOT rounds to one decimal and always writes a dot, which
        // Double.valueOf needs; a comma from another locale would not parse. For example, 7.46
        // becomes "7.5" and then 7.5.
        Double cp = Double.valueOf(String.format(Locale.ROOT, "%.1f", cpManager.countPC()));
        Log.d("LSN PC : ", String.valueOf(cp));
        return cp;
    }

    private void calculateBonusPoint(){
        Log.d("calculateBonusPoint", "started");
        String currentLessonJson = newStudyPathManager.getCurrentLessonJson();
        int currentStudyPath = NewStudyPathManager.getCurrentStudyPathIndex(context);
        // The completion and accuracy bonuses are given only the first time this step is completed
        // for this lesson and study path. A repeat run adds neither.
        if (!tinyDb.isStepCompleted(currentLessonJson, currentStudyPath)) {
            tinyDb.flagStepCompleted(currentLessonJson, currentStudyPath);
            pointCompletionBonus = Constant.COMPLETION_BONUS_POINT;
            Log.d("calculateBonusPoint", "completion bonus point added");

            Log.d("calculateBonusPoint", "arraySrAttempts size: " +  arraySrAttempts.size() + "\n" + "arraySrAttempts sum: " + AppUtil.calculateArrayOfInt(arraySrAttempts));
            // The accuracy bonus needs at least 5 recorded attempts whose sum equals their count.
            // For example, [1,1,1,1,1] sums to 5 and qualifies, while [1,2,1,1,1] sums to 6 and
            // does not.
            if((arraySrAttempts.size() >= 5 && (AppUtil.calculateArrayOfInt(arraySrAttempts) == arraySrAttempts.size())) || (arrayAnswerAttempts.size() >= 5 && (AppUtil.calculateArrayOfInt(arrayAnswerAttempts) == arrayAnswerAttempts.size()))){
                DSAPreferences.getInstance(context).addPointSummary(Constant.ACCURACY_POINTS);
                pointAccuracy = Constant.ACCURACY_POINTS;
                Log.d("calculateBonusPoint", "accuracy bonus point added");
            }

        }

        Log.d("CBP", "totalQuestion: " + arrayAnswerAttempts.size());
        Log.d("CBP", "totalFirstAttemptCorrect: " + totalFirstAttemptCorrect);
        Log.d("CBP", "totalAnswerCorrect: " + totalAnswerCorrect);
        for ( int att : arrayAnswerAttempts ) {
            Log.d("CBP", "arrayAnswerAttempts: " + att);
        }
    }

}
