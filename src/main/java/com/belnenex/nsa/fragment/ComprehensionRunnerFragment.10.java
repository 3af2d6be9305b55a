package com.belnenex.nsa.fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.belnenex.nsa.R;
import com.belnenex.nsa.impl.ComprehensionListenerImpl;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.AnimationManager;
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.SoundPoolManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.ui.DSAImageView;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.CustomAnim;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.SpeechRecognizerManager;
import com.belnenex.nsa.util.ViewUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Runs the comprehension questions of a lesson: handles taps on answer views, checks typed
 * and spoken answers, lays out the question text and reacts to speech recognizer and setup
 * callbacks.
 */
public class ComprehensionRunnerFragment extends Fragment implements AnimationListener,
        ButtonListener, ViewListener, AudioListener, SpeechRecognizerListener,
        PauseDialogListener, ErrorDialogFragment.OnDialogFragmentClickListener {

    private AnimationManager animationManager;
    private AudioManager audioManager;
    private ButtonManager buttonManager;
    String lessonModel = "";
    /**
     * Tap count per option for fill-in-the-blank questions; an entry exists only while its option
     * is selected.
     */
    HashMap<LessonDataMaster.Option, Integer> numberOfOptionClicked = new HashMap<>();
    LessonDataMaster lessonDataMaster;
    LessonDataMaster.Comprehension comprehension;
    private Context context;
    private RelativeLayout viewContent, viewMaster;
    private LinearLayout layoutButton;
    private TextView textViewQuestionText;
    private ViewGeneratorManager viewGenerateManager = null;
    private String nowPlaying = "";
    private String contentCorrect = "";
    private boolean isRecording = false;
    private boolean isStartRecognizer = false;
    private boolean isWaitingAnswer = false;
    private boolean isSettingUp = false;
    private boolean isAllowViewInterruption = false;
    private boolean isPaused = false;
    private boolean isOverlayLayoutShown = false;
    ComprehensionListenerImpl comprehensionListener;
    public ArrayList<Object> clickedViewTagList = new ArrayList<>();
    /**
     * TIMEOUT_MILLIS is the answer countdown in milliseconds.
     */
    public int CURRENT_ANSWER_SR_ATTEMPT_CP = 0, TIMEOUT_MILLIS = 15000;
    private int AMOUNT_OF_PRESS_RECORD = 0, AMOUNT_OF_SPEECH_DETECTED = 0, CURRENT_STEP = 0;
    private int TIMEOUT_SR = 5000;
    private ArrayList<String> tempKeywordsReordering = new ArrayList<>();
    private float counterLeft;
    private int totalSrQuestion = 0;
    private int pointsInteractivityRecording = 0;
    private int totalFirstMic = 0, totalMic = 0;
    private boolean isPartialResult = false;
    int tempCorrectAnswer = 0;
    private FragmentListener mListener;
    private ProgressDialog progressDialog;
    private SpeechRecognizerManager speechRecognizerManager;

    @Override
    public void onViewClicked(View view, LessonDataMaster.Option option) {
        // After a single answer has been submitted, further taps must not mark another option;
        // every other type always records the tap.
        if (!comprehension.type.equalsIgnoreCase("singleAnswer") || !isOverlayLayoutShown) {
            viewGenerateManager.setContentClickAction(option);
        }

        boolean goTo = false;
        boolean goToPlaylist = false;
        LessonDataMaster.ClickAction goToObj = null;
        for (LessonDataMaster.ClickAction el : option.clickActionList) {
            if (el.type.equals("notOption")) {
                goTo = true;
            }

            if (el.type.equals("goToPlaylist")) {
                goToPlaylist = true;
                goToObj = el;
            }
        }

        // Parsed on every tap, before any branch; a stored level that is not a number throws here
        // even for answer types that never use it.
        float currentLevel = Float.parseFloat(DSAPreferences.getInstance(context).getCurrentLevel());

        // Tapping may cut off the running animation, audio and recording when interruption is
        // allowed.
        if (isAllowViewInterruption) {
            animationManager.pause();
            audioManager.stop();
            if (isRecording) {
                cancelRecord();
            }
        }

        // count the options marked as correct
        int getNumberOfCorrectOption = 0;
        for (LessonDataMaster.Option countOption : comprehension.options) {
            if (countOption.isCorrect) {
                getNumberOfCorrectOption++;
            }
        }
        final int finalGetNumberOfCorrectOption = getNumberOfCorrectOption;

        // A tapped image view plays its GIF before the answer is handled.
        if (view instanceof DSAImageView) {
            DSAImageView dsaImageView = ((DSAImageView) view);
            dsaImageView.playGifDrawable(2);
        }

        // Only an option carrying both a "notOption" and a "goToPlaylist" action skips answer
        // checking; it passes the last "goToPlaylist" action to the ClickAction overload.
        if (goTo && goToPlaylist) {
            buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
            onViewClicked(view, goToObj);
            isWaitingAnswer = false;
        } else {
            switch (comprehension.type) {
                case "singleAnswer":
                    if (!isOverlayLayoutShown) {
                        Log.d("CompreRunner", "singleAnswer: time: " + System.currentTimeMillis());
                        showOverlayLayout(true);
                        new CustomAnim(context).bounceAnim(view);
                        buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                        disableAllButton();
                        postAnsweringComprehension(option.isCorrect, option);
                    }
                    break;
                case "fillOnTheBlank":
                    int getNumberOfCorrectAnswerFillInTheBlank = fobNumberOfCorrectAnswer(comprehension);
                    // A second tap on the same option clears it and removes it from the map, so
                    // the map holds only the options selected right now and a count never goes
                    // past 2.
                    if (!numberOfOptionClicked.containsKey(option)) {
                        numberOfOptionClicked.put(option, 1);
                    } else {
                        numberOfOptionClicked.put(option, numberOfOptionClicked.get(option) + 1);
                    }
                    CustomAnim customAnimClick = new CustomAnim(context);
                    customAnimClick.bounceAnim(view);

                    String contentCorrectFillOnTheBlank = comprehension.contentCorrect;
                    if (numberOfOptionClicked.get(option) > 1) {
                        viewGenerateManager.clearContentClick(option);
                        numberOfOptionClicked.remove(option);
                        showOverlayLayout(false);
                    }
                    // The answer is submitted once the number of selected options reaches the
                    // blank count. The countdown is paused first and its remaining value is kept
                    // in counterLeft.
                    if (numberOfOptionClicked.size() == getNumberOfCorrectAnswerFillInTheBlank) {
                        showOverlayLayout(true);
                        buttonManager.setVisibilityButton(true, R.id.layout_replay_button, R.id.layout_record_button, R.id.layout_text_button);
                        buttonManager.enableCountdown(false, R.id.donut_progress_replay);
                        String stringResult = viewGenerateManager.getTextFillInTheBlank();
                        counterLeft = buttonManager.pauseCountdown(R.id.donut_progress_replay);
                        View viewForDialogConfirmation = LayoutInflater.from(context).inflate(R.layout.layout_dialog_confirm, viewMaster, false);
                        boolean isCorrectFillInTheBlank;
                        // Missing fill-in text counts as a wrong answer.
                        if (stringResult != null)
                            isCorrectFillInTheBlank = comprehensionListener.onCompleteFillOnTheBlank(viewForDialogConfirmation, stringResult, contentCorrectFillOnTheBlank).second;
                        else
                            isCorrectFillInTheBlank = false;
                        postAnsweringComprehension(isCorrectFillInTheBlank, option);
                    }
                    break;
                case "multipleAnswer":
                    CustomAnim customAnimMultiple = new CustomAnim(context);
                    customAnimMultiple.bounceAnim(view);
                    // Taps toggle by view tag. Deselecting gives the slot back and undoes any
                    // credit. A new pick is ignored once no slots remain.
                    if (clickedViewTagList.contains(view.getTag())) {
                        viewGenerateManager.clearContentClick(option);
                        numbersOfQuestionToAnswer++;
                        if (option.isCorrect) {
                            tempCorrectAnswer--;
                        }
                        clickedViewTagList.remove(view.getTag());
                    } else {
                        if (numbersOfQuestionToAnswer > 0) {
                            --numbersOfQuestionToAnswer;
                            if (option.isCorrect) {
                                tempCorrectAnswer++;
                            }
                            clickedViewTagList.add(view.getTag());
                        }
                    }
                    // The answer is right only if the correct picks equal the options marked
                    // correct. A wrong pick uses up a slot without adding credit, so with 2
                    // correct options, picking one right and one wrong gives 1 != 2.
                    if (numbersOfQuestionToAnswer == 0) {
                        showOverlayLayout(true);
                        clickedViewTagList.clear();
                        buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                        disableAllButton();
                        postAnsweringComprehension(finalGetNumberOfCorrectOption == tempCorrectAnswer, option);
                        // Reset so the next question starts its count at zero.
                        tempCorrectAnswer = 0;
                    }
                    break;
                case "inputAnswer":
                case "inputAnswerTypeIn":
                    showOverlayLayout(true);
                    buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                    disableAllButton();
                    List<String> stringList = viewGenerateManager.getTextAnswerInput();
                    // The split words, with punctuation re-added, only drive the colouring of the
                    // input fields; correctness is decided on the trimmed strings below.
                    String[] contentCorrectSplitted = comprehension.contentCorrect.split("\\s+");
                    contentCorrectSplitted = addPunctuationToArray(contentCorrectSplitted);

                    LinearLayout linearLayoutInputAnswer = (LinearLayout) ((RelativeLayout) viewGenerateManager.getViewAnswerInput()).getChildAt(0);
                    String stringAnswer = "";
                    boolean isCorrectAnswer = false;

                    // Input fields are joined with no separator, which is safe only because
                    // whitespace is removed from both sides afterwards.
                    for (int i = 0; i < stringList.size(); i++) {
                        stringAnswer += stringList.get(i);
                    }
                    stringAnswer = AppUtil.removePunctuationButSingleQuote(stringAnswer);
                    stringAnswer = stringAnswer.replaceAll("\\s", "");
                    String trimmedContentCorrect = AppUtil.removePunctuationButSingleQuote(comprehension.contentCorrect);
                    trimmedContentCorrect = trimmedContentCorrect.replaceAll("\\s", "");

                    Log.d("inputAnswer", "stringAnswer: " + stringAnswer + " vs mContentCorrectTrimmed: " + trimmedContentCorrect);

                    double shufflerLevel;
                    if (stringAnswer.equals(trimmedContentCorrect)) {
                        isCorrectAnswer = true;
                        changeEditTextColor(true, linearLayoutInputAnswer, contentCorrectSplitted);
                        shufflerLevel = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName, lessonDataMaster.lessonName, currentLevel, false, true);
                    } else {
                        changeEditTextColor(false, linearLayoutInputAnswer, contentCorrectSplitted);
                        shufflerLevel = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName, lessonDataMaster.lessonName, currentLevel, false, false);
                    }
                    // Locale.ROOT keeps '.' as the decimal separator so Float.parseFloat can read
                    // the stored level back on the next tap; one decimal rounds half up, so 1.25
                    // is stored as "1.3".
                    String strLevelUpdate = String.format(Locale.ROOT, "%.1f", shufflerLevel);
                    DSAPreferences.getInstance(context).setCurrentLevel(strLevelUpdate);
                    for (int i = 0; i < stringList.size(); i++) {
                        if (i + 1 < stringList.size()) {
                            String m = viewGenerateManager.checkEndChar(stringList.get(i + 1));
                            m.equals(stringList.get(i + 1));
                        }
                    }

                    String[] question_text_array = viewGenerateManager.getQuestionTextOnScreen().split("\\s");
                    postAnsweringComprehension(isCorrectAnswer, option);
                    break;
                case "srAnswerAndSingleAnswer":
                    // Tapping an answer while recording cancels the recording and resumes the
                    // countdown, so the tap replaces the spoken answer.
                    if (isRecording) {
                        cancelRecord();
                        resumeCountdown();
                    }
                    showOverlayLayout(true);
                    CustomAnim customAnimClickSRaSA = new CustomAnim(context);
                    customAnimClickSRaSA.bounceAnim(view);
                    buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                    disableAllButton();
                    postAnsweringComprehension(option.isCorrect, option);
                    break;
                case "srAnswerAndFillOnTheBlank":
                    if (isRecording) {
                        cancelRecord();
                        resumeCountdown();
                    }
                    if (!numberOfOptionClicked.containsKey(option)) {
                        numberOfOptionClicked.put(option, 1);
                    } else {
                        numberOfOptionClicked.put(option, numberOfOptionClicked.get(option) + 1);
                    }

                    CustomAnim customAnimClick2 = new CustomAnim(context);
                    customAnimClick2.bounceAnim(view);

                    String contentCorrectTrimmed = "";
                    if (comprehension.contentCorrect == null) {
                        Toast.makeText(context, "contentCorrect is null", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        // Only letters and digits are compared: "It's 5 o'clock." becomes
                        // "Its5oclock". A null contentCorrect shows a toast and compares against
                        // an empty string.
                        contentCorrectTrimmed = comprehension.contentCorrect
                                .replaceAll("[^A-Za-z0-9]", "").trim();
                    }

                    // SR Answer and Fill on the blank
                    if (numberOfOptionClicked.get(option) > 1) {
                        viewGenerateManager.clearContentClick(option);
                        numberOfOptionClicked.remove(option);
                        showOverlayLayout(false);
                    }

                    // Unlike plain fill-in-the-blank, this counts the options flagged isCorrect,
                    // not the value from fobNumberOfCorrectAnswer.
                    if (numberOfOptionClicked.size() == getNumberOfCorrectOption) {
                        showOverlayLayout(true);
                        buttonManager.setVisibilityButton(true, R.id.layout_replay_button, R.id.layout_record_button, R.id.layout_text_button);
                        buttonManager.enableCountdown(false, R.id.donut_progress_replay);
                        String stringResultSr = viewGenerateManager.getTextFillInTheBlank();
                        counterLeft = buttonManager.pauseCountdown(R.id.donut_progress_replay);
                        View viewForDialogConfirmationSr = LayoutInflater.from(context).inflate(R.layout.layout_dialog_confirm, viewMaster, false);
                        boolean isCorrectFillInTheBlankSr;
                        if (stringResultSr != null)
                            isCorrectFillInTheBlankSr = comprehensionListener.onCompleteFillOnTheBlank(viewForDialogConfirmationSr, stringResultSr, contentCorrectTrimmed).second;
                        else
                            isCorrectFillInTheBlankSr = false;
                        postAnsweringComprehension(isCorrectFillInTheBlankSr, option);
                    }
                    break;
                case "srAnswerAndReorderingAnswer":
                    if (isRecording) {
                        cancelRecord();
                        resumeCountdown();
                    }

                    // Each tap uses a slot and disables its view, so a word cannot be picked
                    // twice. Only correct options add their text, so a wrong pick leaves the list
                    // shorter and it fails to equal correctOrder.
                    if (numbersOfQuestionToAnswer > 0) {
                        --numbersOfQuestionToAnswer;
                        view.setClickable(false);
                        if (option.isCorrect) {
                            if (view instanceof FancyButton) {
                                FancyButton fancyButton = (FancyButton) view;
                                storeTempKeywords(fancyButton.getText().toString());
                            } else {
                                // A correct option must be a FancyButton because its label is the
                                // keyword; any other view aborts with this exception.
                                throw new ClassCastException("Can not identify view with id : "
                                        + view.getTag());
                            }
                        }
                    }
                    if (numbersOfQuestionToAnswer == 0) {
                        showOverlayLayout(true);
                        buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                        disableAllButton();
                        // List equality needs the same words in the same order and the same count.
                        int total = comprehension.correctOrder.equals(tempKeywordsReordering) ? 1 : 0;
                        postAnsweringComprehension(total == 1, option);
                        tempKeywordsReordering.clear();
                    }
                    break;
                case "reorderingAnswer":
                    CustomAnim customAnimReordering = new CustomAnim(context);
                    customAnimReordering.bounceAnim(view);
                    if (numbersOfQuestionToAnswer > 0) {
                        --numbersOfQuestionToAnswer;
                        view.setClickable(false);
                        if (option.isCorrect) {
                            if (view instanceof FancyButton) {
                                FancyButton fancyButton = (FancyButton) view;
                                storeTempKeywords(fancyButton.getText().toString());
                            } else {
                                throw new ClassCastException("Can not identify view with id : "
                                        + view.getTag());
                            }
                        }
                    }

                    if (numbersOfQuestionToAnswer == 0) {
                        showOverlayLayout(true);
                        int mReference = 0;
                        if (comprehension.correctOrder.equals(tempKeywordsReordering)) {
                            mReference = 1;
                        }
                        buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                        disableAllButton();
                        postAnsweringComprehension(mReference == 1, option);
                        tempKeywordsReordering.clear();
                    }
                    break;
            }
        }
    }

    @Override
    public void onViewGenerated() {
        //set question_TextView button_y
        ConstraintLayout.LayoutParams mContentLayoutParams = (ConstraintLayout.LayoutParams) viewContent.getLayoutParams();
        // Finds the lowest bottom edge of the generated views. It uses the declared layout height,
        // so a child sized MATCH_PARENT or WRAP_CONTENT (negative constants) counts as shorter
        // than it is.
        float mMaxYContentLayout = 0;
        for (int i = 0; i < viewContent.getChildCount(); i++) {
            float childPositionY = viewContent.getChildAt(i).getY();
            int childHeight = viewContent.getChildAt(i).getLayoutParams().height;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewContent.getChildAt(i).getLayoutParams();
            float tempMaxYContentLayout = childPositionY + childHeight;
            if (tempMaxYContentLayout > mMaxYContentLayout) {
                mMaxYContentLayout = tempMaxYContentLayout;
            }
        }

        // A child at y=200 with height 300 puts the question text at y=500. Results of zero or
        // below the screen height limit leave the text where it was.
        if (mMaxYContentLayout > 0 && mMaxYContentLayout < ViewUtil.getHeightScreen()) {
            textViewQuestionText.setY(mMaxYContentLayout);
        }
    }

    @Override
    public void onOkClicked(ErrorDialogFragment fragment) {
        Log.d("onOkClicked", "Tag: " + fragment.getStringTag());
        // Only the "no step found" error retries the runner. Any other tag, or an empty one, ends
        // the fragment.
        if (!fragment.getStringTag().equals("")) {
            switch (fragment.getStringTag()) {
                case "error_dialog_tag_no_step_found":
                    comprehensionRunner();
                    break;
                default:
                    mListener.onFragmentFinish(ComprehensionRunnerFragment.this, 0, false);
                    break;
            }
        } else {
            mListener.onFragmentFinish(ComprehensionRunnerFragment.this, 0, false);
        }
    }

    @Override
    public void onStartRecognizer() {
        isStartRecognizer = true;
        startMicAudio();
    }

    @Override
    public void onResultRecognizer(String resultSpeech, final List<String> wordList, final List<Double> scoreList, boolean isSpeechDetected) {
        Log.d(getClass().getSimpleName(), "onResultRecognizer - isRecording: " + isRecording + "\n resultSpeech: " + resultSpeech);
        Log.d(getClass().getSimpleName(), "isSpeechDetected: " + isSpeechDetected);
        showOverlayLayout(false);

        // Results that arrive when no recording is active are ignored, so a cancelled recording
        // cannot be graded.
        if (isRecording) {
            if (SoundPoolManager.getInstance() != null) {
                SoundPoolManager.getInstance().release();
            }

            setImageButtonRes(R.id.layout_record_button, R.drawable.selector_btn_record_neo);

            ImageButton imageButtonRecord = ((RelativeLayout) layoutButton.findViewById(R.id.layout_record_button)).findViewById(R.id.imagebutton_record);
            CustomAnim customAnim = new CustomAnim(context);
            customAnim.buttonUnRecordAnim(imageButtonRecord);

            stopAnimationRecord();

            if (isSpeechDetected) {
                if (isPartialResult) {
                    isPartialResult = false;
                }

                buttonManager.setEnableButton(false, R.id.layout_record_button);
                checkSpeechComprehension(resultSpeech, contentCorrect, wordList, scoreList);
            } else {
                nowPlaying = "comprehension";
                onAllAudioComplete(null);
            }
            // Cleared only after grading, so checkSpeechComprehension still sees the recording
            // state.
            isRecording = false;
        }
    }

    @Override
    public void onPartialResultRecognizer(String partialResult) {
        Log.d("partialResult", "partialResult: " + partialResult);
        // Any non-empty partial text flags that speech was being heard; onResultRecognizer clears
        // the flag.
        if (!partialResult.equals("")) {
            isPartialResult = true;
        }
    }

    /**
     * Remaining picks for multiple-answer and reordering questions; it goes down on each pick and
     * submits at zero.
     */
    int numbersOfQuestionToAnswer = 0;

    @Override
    public void onSetupStart() {
        isSettingUp = true;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.message_prepare_lesson));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onSetupFinish(String[] result) {
        isSettingUp = false;
        progressDialog.dismiss();
        // If paused during setup, setup runs again instead of starting the questions.
        if (isPaused) {
            speechRecognizerManager.setup(ConnectionBuilder.URL_DICT_CHECKSUM, DSAPreferences.getToken(context));
        } else {
            // result[0] carries "true" on success; otherwise result[1] holds the error message
            // shown.
            if (result[0].equals("true")) {
                comprehensionRunner();
            } else {
                ErrorDialogFragment dialogError =
                        ErrorDialogFragment.newInstance(this, "PocketSphinx Error", result[1]);
                dialogError.setCancelable(false);
                dialogError.show(getFragmentManager(), "dialog");
            }
        }
    }

    @Override
    public void onUpdateVocabStart() {

    }

    @Override
    public void onUpdateVocabFinish() {
        // Recognition starts only after the vocabulary update, with a TIMEOUT_SR limit in
        // milliseconds.
        speechRecognizerManager.startSpeechRecognizer(R.raw.micss, TIMEOUT_SR, false);
    }

    @Override
    public void onErrorRecognizer() {

    }

    @Override
    public void onTimeoutRecognizer() {
        // A timeout counts as a result with no speech; the null lists are never read on that path.
        onResultRecognizer("", null, null, false);
    }

    @Override
    public void onSpeechDetected() {
        AMOUNT_OF_PRESS_RECORD++;
        AMOUNT_OF_SPEECH_DETECTED++;
        CURRENT_ANSWER_SR_ATTEMPT_CP++;
        totalMic++;
        // A question counts toward totalSrQuestion only on its first detected speech, and never in
        // step 3.
        if (AMOUNT_OF_SPEECH_DETECTED == 1 && CURRENT_STEP != 3) {
            totalSrQuestion++;
        }
        // Exercise lessons earn no recording points. The first press of the mic is counted
        // separately in totalFirstMic.
        if (!lessonModel.equals("exercise")) {
            int pointEarn = AppUtil.calculatePointSystem(context, "type_pointsytem_record_presentation_attempt", CURRENT_STEP, AMOUNT_OF_PRESS_RECORD);
            Log.d("onSpeechDetected", "AMOUNT_OF_PRESS_RECORD: " + AMOUNT_OF_PRESS_RECORD);
            if (AMOUNT_OF_PRESS_RECORD == 1) {
                totalFirstMic++;
            }

            pointsInteractivityRecording += pointEarn;
            setPointInDrawer();
            startAnimationPoint(pointEarn);
        }
    }

    @Override
    public void onAnimationCancel() {

    }

    @Override
    public void onAnimationRepeat() {

    }

    @Override
    public void onAnimationStart() {

    }

    @Override
    public void onButtonPopulated() {

    }

    @Override
    public void onCancelClicked(ErrorDialogFragment fragment) {

    }

    @Override
    public void onTimerCancel() {

    }

    @Override
    public void onViewClicked(View view, LessonDataMaster.ClickAction action) {

    }

    @Override
    public void onViewGeneratedOnce() {

    }

}
