package com.belnenex.nsa.fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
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
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.model.SpeechResult;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.Constant;
import com.belnenex.nsa.util.CustomAnim;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.SpeechRecognizerManager;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives a lesson screen: plays the flow, feeds the speech recognizer its vocabulary, scores
 * spoken answers and keeps the interactivity point totals.
 */
public class LessonFragment extends Fragment implements AnimationListener,ButtonListener,ViewListener,AudioListener
,SpeechRecognizerListener,PauseDialogListener, StartLessonListener,StudyRecordResponseListener, ErrorDialogFragment.OnDialogFragmentClickListener {

    private AppUtil appUtil;
    private ButtonManager buttonManager;
    /**
     * With type "random" only the first entry is read.
     */
    List<Integer> chosenPlaylistFlowIndexes;
    private Context context;
    private String[] currentSrNumber;
    private String[] currentSrNumberAdditional;

    private LinearLayout layoutButton;

    LessonDataMaster lessonDataMaster;
    private ProgressDialog mProgressDialog;
    private MainActivity mainActivity;
    private NewStudyPathManager newStudyPathManager;
    List<LessonDataMaster.Presentation> presentationList;
    private TextView textViewQuestionText;

    private int currentFlowPosition = 0;
    private int currentMediaDuration = 0;

    private String nowPlaying = "";
    private String type = "";
    private String srResponse = "";
    private String currentText = "";
    private ArrayList<String> currentSRActionText = new ArrayList<>();
    private ArrayList<String[]> currentSrNumbers = new ArrayList<>();

    private String contentCorrect = "";
    private String presentationCorrectResponse = "";
    private String presentationInCorrectResponse = "";

    private boolean isRecording = false;
    private boolean isWaitingAnswer = false;
    private boolean isPaused = false;
    private boolean isSettingUp = false;
    private boolean isSr = false;
    private boolean isCompare = false;
    private boolean isShowSrResult = true;
    private boolean isButtonRecordPressed = false;
    private boolean isDelayShowText = false;
    private boolean isSrIncorrect = false;

    /**
     * Zero-based index of the current answer attempt, compared against the SR attempt limit.
     */
    public int CURRENT_ANSWER_ATTEMPT = 0;
    public int CURRENT_ANSWER_SR_ATTEMPT_CP = 0;
    public int CURRENT_TIMEOUT_ATTEMPT = 0;
    public int AMOUNT_OF_PRESS_REDO = 0;

    /**
     * When non-empty, replaces the point system for correct SR answers.
     */
    private float[] srPoints;

    private int AMOUNT_OF_PRESS_RECORD;
    private int AMOUNT_OF_SPEECH_DETECTED;
    private int CURRENT_STEP;
    private int TIMEOUT_SR;

    private int MAX_SR_ATTEMPT_ANSWER;
    private int MAX_ATTEMPT_ANSWER;
    private int MAX_ATTEMPT_REDO;

    String lessonModel;
    private ArrayList<Integer> arraySrAttempts;
    private ArrayList<Integer> arraySrAnswerAttempts;

    private int totalSrCorrect;
    private int totalSrAttempt;
    private int totalSrQuestion;

    private int pointsInteractivityRecording;
    private int pointsInteractivitySpeech;
    private int pointsInteractivityAnswering;
    private int totalMic;
    private int totalFirstMic;

    private SpeechRecognizerManager speechRecognizerManager;

    @Override
    public void onSetupStart() {
        isSettingUp = true;
        // The non-cancelable spinner stays until onSetupFinish dismisses it. isSettingUp marks
        // that window.
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(getString(R.string.message_prepare_lesson));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    public void onSetupFinish(String[] args) {
        isSettingUp = false;
        mProgressDialog.dismiss();

        // While paused, setup is rerun against the dictionary checksum URL. It returns before args
        // are read, so neither the lesson nor the error dialog starts.
        if (isPaused) {
            speechRecognizerManager.setup(ConnectionBuilder.URL_DICT_CHECKSUM, DSAPreferences.getToken(context));
            return;
        }

        // args[0] is "true" on success. Otherwise args[1] holds the message shown in a dialog that
        // cannot be cancelled.
        if (args[0].equals("true")) {
            startLesson();
        } else {
            ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(this, "PocketSphinx Error", args[1]);
            fragment.setCancelable(false);
            fragment.show(mainActivity.getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    public void onSpeechDetected() {
        AMOUNT_OF_PRESS_RECORD++;
        AMOUNT_OF_SPEECH_DETECTED++;
        CURRENT_ANSWER_SR_ATTEMPT_CP++;
        totalMic++;
        // A question is counted only on its first detected speech, and never in step 3.
        if (AMOUNT_OF_SPEECH_DETECTED == 1 && CURRENT_STEP != 3) {
            totalSrQuestion++;
            printLogPoints();
        }
        // The "exercise" model awards no recording points. totalFirstMic counts only detections on
        // the first record press.
        if (!lessonModel.equals("exercise")) {
            int pointToAdd = AppUtil.calculatePointSystem(context, "type_pointsytem_record_presentation_attempt", CURRENT_STEP, AMOUNT_OF_PRESS_RECORD);
            Log.d("onSpeechDetected", "AMOUNT_OF_PRESS_RECORD: " + AMOUNT_OF_PRESS_RECORD);
            if (AMOUNT_OF_PRESS_RECORD == 1) {
                totalFirstMic++;
            }
            pointsInteractivityRecording += pointToAdd;

            setPointInDrawer();
            startAnimationPoint(pointToAdd);
        }
    }

    /**
     * Restores the record button, disables it and hides the overlay before pausing the recognizer.
     */
    public void cancelRecord() {
        isRecording = false;
        ConstraintLayout layoutFrameRedo = (ConstraintLayout) layoutButton.findViewById(R.id.layout_record_button);
        setImageButtonRes(R.id.layout_record_button, R.drawable.selector_btn_record_neo);
        stopAnimationRecord();
        ImageButton button_redo = (ImageButton) layoutFrameRedo.findViewById(R.id.imagebutton_record);
        new CustomAnim(context).buttonUnRecordAnim(button_redo);
        buttonManager.setEnableButton(false, R.id.layout_record_button);
        showOverlayLayout(false);
        speechRecognizerManager.getRecognizer().pauseRapidSphinx();
    }

    private void updateVocab() {
        Log.d("LessonFragment", "updateVocab()");
        String processedString = AppUtil.processStringSrNumberUpdateVocab(currentText, currentSrNumber);
        String[] additionalVocab = {processedString};
        // Presentations with SR actions use those words instead of currentText. Comprehension uses
        // the correct content text.
        if (nowPlaying.equals("presentation")) {
            if (getVocabFromSRAction().length > 0) {
                additionalVocab = getVocabFromSRAction();
            }
        } else if (nowPlaying.equals("comprehension")) {
            processedString = AppUtil.processStringSrNumberUpdateVocab(contentCorrect, currentSrNumber);
            additionalVocab = new String[] {processedString};
        }
        Log.d("processedString", "processedString: " + processedString);
        speechRecognizerManager.updateVocabulary(additionalVocab, new String[]{});
    }

    @Override
    public void onUpdateVocabFinish() {
        // The recognizer starts only once the vocabulary update has finished, with TIMEOUT_SR as
        // its timeout.
        speechRecognizerManager.startSpeechRecognizer(R.raw.micss, TIMEOUT_SR, false);
    }

    private void checkSpeechNoInteraction() {
        // Two silent timeouts each replay the no-interaction audio. The third resets the counter
        // and pauses the lesson instead.
        if (CURRENT_TIMEOUT_ATTEMPT == 2) {
            CURRENT_TIMEOUT_ATTEMPT = 0;
            isWaitingAnswer = false;
            isButtonRecordPressed = false;
            pauseLesson();
            return;
        }
        CURRENT_TIMEOUT_ATTEMPT++;
        isWaitingAnswer = true;

        if (AMOUNT_OF_PRESS_REDO < MAX_ATTEMPT_REDO) {
            if (AMOUNT_OF_PRESS_REDO == 0) {
                arraySrAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
            }
        }
        playAudioNoInteractionFromAssets();
    }

    private void checkSpeech(String paramResult, List<String> arrayResultWordMatch, List<Double> arrayScoreMatch) {
        if (isSr) {
            String htmlResult;
            List<String> unsupportedWords;
            SpeechResult speechResult;
            String processedString;
            totalSrAttempt++;
            printLogPoints();
            // A "random" flow always reads the first chosen index, whatever currentFlowPosition
            // is.
            int chosenLessonIndex = type.equals("random")
                    ? chosenPlaylistFlowIndexes.get(0)
                    : chosenPlaylistFlowIndexes.get(currentFlowPosition);
            LessonDataMaster.Presentation presentation = presentationList.get(chosenLessonIndex);
            // Presentations with SR actions are scored by checkSRAction, which adds its own
            // points. Here a correct answer only raises the shuffler level. A wrong one retries
            // while another attempt is left, without recording the attempt.
            if (!presentation.getSRActionList().isEmpty()) {
                if (checkSRAction(paramResult, presentation.getSRActionList(), arrayResultWordMatch, arrayScoreMatch)) {
                    totalSrCorrect++;
                    printLogPoints();

                    float shufflerLvl = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName, lessonDataMaster.lessonName, getCurrentShufflerLvl(), true, true);
                    setCurrentShufflerLvl(shufflerLvl);
                    return;
                } else if (CURRENT_ANSWER_ATTEMPT + 1 < MAX_SR_ATTEMPT_ANSWER) {
                    CURRENT_ANSWER_ATTEMPT++;
                    isWaitingAnswer = true;
                    findTeacherResponseIndex(presentationInCorrectResponse, null);
                    return;
                } else {
                    isWaitingAnswer = false;
                    findTeacherResponseIndex("continue");
                    return;
                }
            }

            unsupportedWords = speechRecognizerManager.getRecognizer().getDynamicDictionary().getUnsupportedWords();
            processedString = AppUtil.processStringSrNumberCorrectAnswer(currentText, currentSrNumber, unsupportedWords);
            speechResult = AppUtil.getSpeechResultScores(context, paramResult,
                    processedString,
                    currentText,
                    currentSrNumber,
                    arrayResultWordMatch,
                    arrayScoreMatch,
                    unsupportedWords,
                    Constant.ignoreWords);
            htmlResult = speechResult.getHtmlResult();
            String strGoodFair = "fair";
            // "good" only when the HTML has neither black nor red font markup. Any such word
            // leaves the result "fair".
            if (!htmlResult.contains("<font color='black'>")) {
                if (!htmlResult.contains("<font color='red'>")) {
                    strGoodFair = "good";
                }
            }
            Log.d(getClass().getSimpleName(), "checkSpeech\nRESULT: " + paramResult + "\nTEXT: " + AppUtil.removePunctuation(currentText) + "\nHTML RESULT: " + htmlResult);

            if (isShowSrResult) {
                textViewQuestionText.setVisibility(View.VISIBLE);
                isDelayShowText = true;
            }
            textViewQuestionText.setText(Html.fromHtml(htmlResult), TextView.BufferType.SPANNABLE);
            // Accepted on an exact case-insensitive match or when the word counts fall within the
            // study path's SR tolerance.
            boolean isCorrect = paramResult.equalsIgnoreCase(processedString);
            int tolerance = newStudyPathManager.getSrToleranceId();
            isCorrect |= appUtil.calculateSrTolerance(speechResult.getTotalWordsCount(),
                    speechResult.getBadAnswerCount(),
                    speechResult.getFairAnswerCount(),
                    speechResult.getGoodAnswerCount(),
                    tolerance
            );
            if (isCorrect) {
                totalSrCorrect++;
                printLogPoints();

                isSrIncorrect = false;

                int pointToAdd = 0;
                // Non-empty srPoints from JSON take precedence over the good/fair point system.
                if (srPoints != null && srPoints.length > 0) {
                    pointToAdd = AppUtil.calculateSRPointFromJson(context, CURRENT_ANSWER_ATTEMPT, MAX_ATTEMPT_ANSWER, srPoints);
                } else {
                    if (strGoodFair.equals("good")) {
                        pointToAdd = AppUtil.calculatePointSystem(context, "type_pointsytem_record_presentation_result_good", CURRENT_STEP, AMOUNT_OF_PRESS_RECORD);
                    } else {
                        pointToAdd = AppUtil.calculatePointSystem(context, "type_pointsytem_record_presentation_result_fair", CURRENT_STEP, AMOUNT_OF_PRESS_RECORD);
                    }
                }
                // Points are only awarded while redo presses stay below MAX_ATTEMPT_REDO. Attempt
                // numbers are only recorded before any redo.
                if (AMOUNT_OF_PRESS_REDO < MAX_ATTEMPT_REDO) {

                    pointsInteractivitySpeech += pointToAdd;
                    setPointInDrawer();
                    startAnimationPoint(pointToAdd);

                    if (AMOUNT_OF_PRESS_REDO == 0) {
                        // Records the 1-based attempt that succeeded, e.g. 2 when the second try
                        // was correct.
                        arraySrAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                        arraySrAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                        printLogPoints();
                    }
                }

                isWaitingAnswer = false;
                isButtonRecordPressed = false;
                srResponse = presentationCorrectResponse;
                findTeacherResponseIndex(srResponse, null);
            } else {
                isSrIncorrect = true;
                if (CURRENT_ANSWER_ATTEMPT + 1 < MAX_SR_ATTEMPT_ANSWER) {
                    CURRENT_ANSWER_ATTEMPT++;
                    isWaitingAnswer = true;
                    if (AMOUNT_OF_PRESS_REDO < MAX_ATTEMPT_REDO) {
                        if (AMOUNT_OF_PRESS_REDO == 0) {
                            // The counter was already incremented, so this records the number of
                            // the attempt about to be made.
                            arraySrAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                            arraySrAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                            printLogPoints();
                        }
                    }
                    srResponse = presentationInCorrectResponse;
                    findTeacherResponseIndex(srResponse, null);
                } else {
                    isWaitingAnswer = false;
                    // After the last attempt the wrong-answer flag is cleared so the lesson
                    // continues as normal.
                    isSrIncorrect = false;
                    findTeacherResponseIndex("continue");
                    isButtonRecordPressed = false;
                }
            }
        } else {
            // Without SR the result is not scored. Only comparison audio is played, and only when
            // isCompare is set.
            if (isCompare) {
                playAudioCompare();
            }
        }
    }

    private boolean checkSRAction(String paramResult, List<LessonDataMaster.AdditionalActions> additionalActions, List<String> arrayResultWordMatch, List<Double> arrayScoreMatch) {
        int maxMatch = 0;
        // Picks the SR action sentence sharing the most words with the result. Each target word
        // adds one per occurrence in the result, so target "go to the door" against result "the
        // door the" scores 3. Ties keep the earlier sentence.
        for (int j = 0; j < currentSRActionText.size(); j++) {
            String sentence = currentSRActionText.get(j);
            String[] iteratedSubStr = AppUtil.removePunctuation(sentence).split("\\s+");
            String[] array = AppUtil.removePunctuation(paramResult).split("\\s+");

            int sameMatch = 0;
            for (String aIteratedSubStr : iteratedSubStr) {
                for (int iCountResult = 0; iCountResult < array.length; iCountResult++) {
                    String word = array[iCountResult];
                    if (word.equalsIgnoreCase(aIteratedSubStr)) {
                        sameMatch++;
                    }
                }

                // sameMatch only grows within a sentence, so checking it inside the word loop
                // still settles on the sentence's final total.
                if (sameMatch > maxMatch) {
                    currentText = currentSRActionText.get(j);
                    currentSrNumberAdditional = currentSrNumbers.get(j);
                    maxMatch = sameMatch;
                }
            }

            // Falls back to the first sentence only when currentText is empty. Text left from an
            // earlier check is kept as it is.
            if (currentText.equalsIgnoreCase(""))
                currentText = currentSRActionText.get(0);
        }


        List<String> unsupportedWords = speechRecognizerManager.getRecognizer().getDynamicDictionary().getUnsupportedWords();
        String processedString = AppUtil.processStringSrNumberCorrectAnswer(currentText,
                currentSrNumberAdditional,
                unsupportedWords);
        SpeechResult speechResult = AppUtil.getSpeechResultScores(context, paramResult,
                processedString,
                currentText,
                currentSrNumberAdditional,
                arrayResultWordMatch,
                arrayScoreMatch,
                unsupportedWords,
                Constant.ignoreWords);

        String htmlResult = speechResult.getHtmlResult();
        Log.d(getClass().getSimpleName(), "checkSpeech\nRESULT: " + paramResult + "\nTEXT: " + AppUtil.removePunctuation(currentText) + "\nHTML RESULT: " + htmlResult);
        boolean isCorrect = paramResult.equalsIgnoreCase(processedString);
        isCorrect |= appUtil.calculateSrTolerance(speechResult.getTotalWordsCount(),
                speechResult.getBadAnswerCount(),
                speechResult.getFairAnswerCount(),
                speechResult.getGoodAnswerCount(),
                newStudyPathManager.getSrToleranceId()
        );
        if (isCorrect) {
            Log.d("checkSRActionCorrect", "SR TOLERANCE");
            Log.d("checkSRActionCorrect", "RESULT: " + paramResult);
            Log.d("checkSRActionCorrect", "TEXT: " + AppUtil.removePunctuation(currentText));
            Log.d("checkSRActionCorrect", "HTML_RESULT: " + htmlResult);
            // Returns true only when the recognised sentence equals an action's first value,
            // ignoring punctuation and case. A correct reading with no matching action still
            // returns false, and checkSpeech then treats it as a wrong answer.
            for (final LessonDataMaster.AdditionalActions a : additionalActions) {
                try {
                    String srNum = (String) a.values[0];
                    if (AppUtil.removePunctuation(currentText).equalsIgnoreCase(AppUtil.removePunctuation(srNum))) {
                        int pointToAdd = AppUtil.calculatePointSystem(context, "type_pointsytem_record_presentation_result_good", CURRENT_STEP, AMOUNT_OF_PRESS_RECORD);
                        pointsInteractivityAnswering += pointToAdd;
                        setPointInDrawer();
                        startAnimationPoint(pointToAdd);
                        // new Handler() binds to the calling thread's Looper, so this must run on
                        // a thread that has one. The 1500 ms delay lets the point animation play
                        // before the actions run.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doActions(a.actionValues);
                            }
                        }, 1500);
                        return true;
                    }
                } catch (RuntimeException e) {
                    Log.e(getClass().getSimpleName(), "Can not parse String in sr action: " + a.id);
                    return false;
                }
            }

            return false;
        } else {
            Log.d("checkSRActionIncorrect", "NOT SR TOLERANCE");
            Log.d("checkSRActionIncorrect", "RESULT: " + paramResult);
            Log.d("checkSRActionIncorrect", "TEXT: " + AppUtil.removePunctuation(currentText));
            Log.d("checkSRActionIncorrect", "HTML_RESULT: " + htmlResult);
            if (isShowSrResult) {
                textViewQuestionText.setVisibility(View.VISIBLE);
            }
            textViewQuestionText.setText(Html.fromHtml(htmlResult), TextView.BufferType.SPANNABLE);
            return false;
        }
    }

    private void updateVocabForSrAction(LessonDataMaster.Presentation presentation) {
        if (!presentation.getSRActionList().isEmpty()) {
            StringBuilder sb = new StringBuilder();
            ArrayList<String> uniqueData = new ArrayList<>();
            for (int i = 0; i < presentation.getSRActionList().size(); i++) {
                LessonDataMaster.AdditionalActions a = presentation.getSRActionList().get(i);
                try {
                    // Only "srAction" entries contribute words. Duplicates are dropped
                    // case-insensitively, keeping the first spelling. "Open the door" and "Close
                    // the door" give " Open the door Close".
                    if (a.type.equals("srAction")) {
                        String processedString = AppUtil.processStringSrNumber((String) a.values[0], a.srNumber);
                        String[] tmpArr = processedString.split("\\s+");

                        for (String s : tmpArr) {
                            boolean isContain = false;
                            for (int k = 0; k < uniqueData.size(); k++) {
                                String st = uniqueData.get(k);
                                if (st.equalsIgnoreCase(s)) {
                                    isContain = true;
                                }
                            }
                            if (!isContain) {
                                uniqueData.add(s);
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    Log.e(getClass().getSimpleName(), "Can not parse String in sr action: " + a.id);
                }
            }

            // add unique word into dictionary
            if (uniqueData.size() > 0) {
                for (int i = 0; i < uniqueData.size(); i++) {
                    sb.append(" ").append(uniqueData.get(i));
                }
                speechRecognizerManager.updateVocabulary(new String[]{sb.toString()}, new String[]{});
                Log.d("checkSRAction", "processed vocab: " + sb.toString());
            }
        } else {
            updateVocab();
        }
    }

    private boolean checkSRActionIncorrect() {
        Log.d(getClass().getSimpleName(), "checkSRActionIncorrect");
        int chosenLessonIndex = type.equals("random")
                ? chosenPlaylistFlowIndexes.get(0)
                : chosenPlaylistFlowIndexes.get(currentFlowPosition);
        LessonDataMaster.Presentation presentation = presentationList.get(chosenLessonIndex);
        // Only the first "srActionIncorrect" entry is used. It returns true once its actions are
        // scheduled, 1500 ms later, together with the text countdown.
        for (final LessonDataMaster.AdditionalActions a : presentation.getSRActionList()) {
            try {
                Log.d(getClass().getSimpleName(), "a.type: " + a.type);
                if (a.type.equals("srActionIncorrect")) {
                    Log.d(getClass().getSimpleName(), "found srActionIncorrect");
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            countdownShowText(false, currentMediaDuration);
                            doActions(a.actionValues);
                        }
                    }, 1500);
                    return true;
                }
            } catch (RuntimeException e) {
                Log.e(getClass().getSimpleName(), "Can not parse String in sr action: " + a.id);
                return false;
            }
        }

        return false;
    }
}
