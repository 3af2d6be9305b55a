package com.belnenex.nsa.fragment;
import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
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
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.ComprehensionInformation;
import com.belnenex.nsa.model.DataCollection;
import com.belnenex.nsa.model.DataCollectionOption;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.model.UserResponse;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.ViewUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the mastery test screen and receives callbacks from animation, buttons, generated views,
 * audio, speech recognition, dialogs and study records, so its state fields are shared by all of
 * them.
 */
public class LessonMasteryTestFragment extends Fragment implements
        AnimationListener, ButtonListener, ViewListener, AudioListener,
        SpeechRecognizerListener, PauseDialogListener,
        StartLessonListener, ErrorDialogFragment.OnDialogFragmentClickListener,
        StudyRecordResponseListener, RepeatedLessonListener {

    private Context context;

    LessonDataMaster lessonDataMaster;
    List<LessonDataMaster.Comprehension> comprehensionList;
    private int wordsCorrect;

    private ViewGeneratorManager viewGenerateManager = null;

    private AudioManager audioManager;
    private Runnable findTeacherResponse;
    private Handler myHandler;
    private ProgressBar progressBar;
    private TextView textViewQuestionText;
    private RelativeLayout viewContent;
    private int currentComprehensionNumber = 0;
    private int currentFlowPosition = 0;
    private int currentPlaylistPosition = 0;
    private int currentMediaDuration = 0;
    private Integer correctPoint = null;

    private String contentCorrect = "";
    private boolean isWaitingAnswer = false;

    /**
     * Stays at -99 until the first presentation sequence is clicked; after that it holds the
     * position reached in the most recently clicked sequence.
     */
    int tempFlowIndex = -99;
    int[] tempFlow = new int[]{};
    /**
     * Kept in step with listTempFlowIndex: entry i there is the current position inside sequence i
     * here.
     */
    List<int[]> listTempFlow = new ArrayList<>();
    List<Integer> listTempFlowIndex = new ArrayList<>();
    List<Integer> chosenPlaylistFlowIndexes;

    public int AMOUNT_OF_PRESS_REPLAY = 0;
    public int AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
    public int CURRENT_ANSWER_ATTEMPT = 0;
    public int CURRENT_ANSWER_ATTEMPT_CP = 0;
    private int CURRENT_STEP = 0;

    // default answering limit is one opportunity only
    private int MAX_ATTEMPT_ANSWER = 1;

    // answer collection
    List<String> userAnswers;
    List<Integer> userIds;
    List<String> correctAnswers;
    UserResponse userResponse;
    ComprehensionInformation comprehensionInformation;
    List<DataCollectionOption> dcOptions;

    // record start and finish time
    String startTime;
    String finishTime;

    private DataCollection dataCollection;

    private boolean isSr = false;

    /**
     * Running total of words already counted on earlier wrong type-in attempts, so each attempt is
     * scored only on newly correct words.
     */
    private int pastWordsCorrect = 0;
    private int totalAnswerCorrect = 0;
    private int totalAnswerAttempt = 0;
    private int totalSrCorrect = 0;
    private int totalSrAttempt = 0;
    private float[] srPoints = null;
    public int AMOUNT_OF_PHRASE_PLAYED = 0;
    public int AMOUNT_OF_CORRECT_ANSWER = 0;

    /**
     * Scores one answer, updates progress and statistics, records the response, then schedules the
     * teacher reply one second later.
     */
    private void postAnsweringComprehension(boolean isCorrect, LessonDataMaster.Option option) {
        int chosenPlaylistFlowPosition = chosenPlaylistFlowIndexes.get(currentFlowPosition);
        LessonDataMaster.Comprehension currentComprehension = comprehensionList.get(chosenPlaylistFlowPosition);
        int point = 0;
        // A wrong answer leaves the screen waiting for another try; a correct one ends the wait.
        isWaitingAnswer = !isCorrect;

        AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
        // Counts every answer, right or wrong.
        currentComprehensionNumber++;

        float shufflerLvl = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName,
                                                         lessonDataMaster.lessonName,
                                                         getCurrentShufflerLvl(),
                                                         false,
                                                         isCorrect);
        setCurrentShufflerLvl(shufflerLvl);

        // Speech recognition answers and regular answers keep separate attempt counters.
        if (isSr) {
            totalSrAttempt++;
        } else {
            totalAnswerAttempt++;
        }

        String key = "";
        if (isCorrect) {
            // The progress bar moves once per comprehension: here on a correct answer, or below on
            // the last failed attempt.
            progressBar.setProgress(progressBar.getProgress()+1);
            Log.d("PROGRESS BAR", "Current Progress: " +progressBar.getProgress());
            key = currentComprehension.correctResponse;
            isWaitingAnswer = false;
            if (currentComprehension.type.equals("inputAnswer")) {
                point = AppUtil.calculatePointSystemTypeIn(
                        context,
                        true,
                        CURRENT_STEP,
                        CURRENT_ANSWER_ATTEMPT,
                        wordsCorrect-pastWordsCorrect);
                // Cleared so the next type-in question starts its word count from zero.
                pastWordsCorrect = 0;
            } else if (correctPoint != null) {
                totalAnswerCorrect++;
                point = AppUtil.calculatePointSystemMasteryTest(
                        context,
                        "type_pointsytem_quiz_correct_mastery_test",
                        CURRENT_STEP,
                        CURRENT_ANSWER_ATTEMPT,
                        correctPoint);
            } else if (srPoints == null || !isSr || srPoints.length <= 0) {
                totalAnswerCorrect++;
                point = AppUtil.calculatePointSystemMasteryTest(
                        context,
                        "type_pointsytem_quiz_correct_mastery_test",
                        CURRENT_STEP,
                        CURRENT_ANSWER_ATTEMPT,
                        correctPoint);
            } else {
                totalSrCorrect++;
                point = AppUtil.calculateSRPointFromJson(
                        context,
                        CURRENT_ANSWER_ATTEMPT, MAX_ATTEMPT_ANSWER, srPoints);
            }

            // show the earned point
            Log.d("point", "point: " +point);
            setPointInDrawer();
            startAnimationPoint(point);

        } else {
            AMOUNT_OF_PRESS_REPLAY = 0;
            key = currentComprehension.incorrectResponse;

            if (currentComprehension.type.equals("inputAnswer")) {
                isWaitingAnswer = true;
                point = AppUtil.calculatePointSystemTypeIn(
                        context,
                        false,
                        CURRENT_STEP,
                        CURRENT_ANSWER_ATTEMPT,
                        wordsCorrect-pastWordsCorrect);
                // Example: 2 words right on the first try gives points for 2 and pastWordsCorrect
                // 2; 3 words right on the next try gives points for 1 and pastWordsCorrect 3.
                if (pastWordsCorrect > 0) {
                    wordsCorrect = wordsCorrect - pastWordsCorrect;
                }
                pastWordsCorrect += wordsCorrect;
                // show the earned point
                setPointInDrawer();
                startAnimationPoint(point);
            }

            // The counter is raised only after this check, so with the default limit of 1 the
            // first wrong answer is also the last one and the correct answer is revealed.
            if (CURRENT_ANSWER_ATTEMPT + 1 == MAX_ATTEMPT_ANSWER) {
                pastWordsCorrect = 0;
                progressBar.setProgress(progressBar.getProgress()+1);
                Log.d("PROGRESS BAR", "Current Progress: " +progressBar.getProgress());
                key = "correctAnswerIs";
            }
        }
        // Must run before dataCollection so the recorded attempt is 1 for the first try.
        incrementAnswerAttempt(isCorrect);
        dataCollection(isCorrect ? 1 : 0);
        // Copied because the anonymous Runnable can only capture an effectively final variable.
        String finalKey = key;
        findTeacherResponse = new Runnable() {
            @Override
            public void run() {
                findTeacherResponseIndex(finalKey, option);
            }
        };
        // Kept in a field and posted on myHandler, so a view click, which clears all handler
        // callbacks, cancels a reply that is still pending.
        myHandler.postDelayed(findTeacherResponse, 1000);
        // The sound effect plays at once, ahead of the delayed teacher reply.
        playAudioEffect(isCorrect);
    }

    private void dataCollection(int isCorrect){
        userResponse.setUserAnswers(userAnswers);
        userResponse.setUserAnswerIds(userIds);
        userResponse.setStartTime(startTime);
        userResponse.setFinishTime(finishTime);
        userResponse.setCorrect(isCorrect);
        userResponse.setAttempt(CURRENT_ANSWER_ATTEMPT);
        userResponse.setCorrect_answers(correctAnswers);
        // The on-screen correct text is only set when there is some, so an empty value never
        // overwrites it.
        if (!this.contentCorrect.isEmpty()) {
            userResponse.setCorrectAnswerTextOnScreen(this.contentCorrect);
        }
        comprehensionInformation.addUserResponses(userResponse);
        comprehensionInformation.setDataCollectionOptions(dcOptions);
        comprehensionInformation.setQuestionTextOnScreen(viewGenerateManager.getQuestionTextOnScreen());

        // The first attempt adds a new entry; later attempts on the same comprehension replace the
        // last entry instead of adding more.
        if (CURRENT_ANSWER_ATTEMPT <= 1) {
            dataCollection.addComprehensionInformation(comprehensionInformation);
        } else {
            dataCollection.replaceLastComprehensionInfo(comprehensionInformation);
        }

        Log.d("datacollection", "data: " +new Gson().toJson(dataCollection));
    }


    /**
     * Expects the container to hold LinearLayout rows whose children include EditTexts; other
     * child types make the casts fail. Punctuation is stripped from answerWords in place, changing
     * the caller's array.
     */
    private void changeEditTextColor(boolean isCorrect, LinearLayout vgEditTextContainer, String[] answerWords) {
        if (isCorrect) {
            for (int i = 0; i < vgEditTextContainer.getChildCount(); i++) {
                LinearLayout itemLl = (LinearLayout) vgEditTextContainer.getChildAt(i);
                for (int j = 0; j < itemLl.getChildCount(); j++) {
                    if (itemLl.getChildAt(j) instanceof EditText) {
                        EditText currentEdt = (EditText) itemLl.getChildAt(j);
                        currentEdt.setTextColor(ContextCompat.getColor(context, R.color.correct_color));
                        currentEdt.setEnabled(false);
                        currentEdt.setFocusable(false);
                    }
                }
            }
        } else {
            // if incorrect and view contain only one edittext
            if (vgEditTextContainer.getChildCount() == 1 && (((LinearLayout)vgEditTextContainer.getChildAt(0)).getChildCount() == 1)) {
                EditText edt = (EditText) ((LinearLayout) vgEditTextContainer.getChildAt(0)).getChildAt(0);
                String getInputAnswer = edt.getText().toString();
                // Typing that is empty or starts with whitespace yields an empty first word, which
                // is then compared like any other.
                String[] answerWordsSplit = getInputAnswer.split("\\s+");
                // Masking drops the alpha byte so only the RGB part goes into the font colour.
                String colorCorrect = "#"+Integer.toHexString(getResources().getColor(R.color.correct_color) & 0x00ffffff);
                String colorIncorrect = "#"+Integer.toHexString(getResources().getColor(R.color.incorrect_color) & 0x00ffffff);
                Log.d("inputAnswer", "colorCorrect: " +colorCorrect);
                String replaceText = "";
                for (int i = 0; i < answerWordsSplit.length; i++) {
                    Log.d("inputAnswer", "answerWordsSplit-"+i +": " +answerWordsSplit[i]);
                    if (i < answerWords.length) {
                        answerWords[i] = AppUtil.removePunctuation(answerWords[i]);
                        Log.d("inputAnswer", answerWordsSplit[i] +" vs " +answerWords[i]);
                        if (answerWordsSplit[i].equalsIgnoreCase(answerWords[i])) {
                            // &nbsp; restores the spacing removed by the split, because each word
                            // is rebuilt separately.
                            replaceText += answerWordsSplit[i].replaceAll(Pattern.quote(answerWordsSplit[i]), Matcher.quoteReplacement("<font color='"+colorCorrect+"'>"+answerWordsSplit[i]+"&nbsp;</font>"));
                        } else {
                            replaceText += answerWordsSplit[i].replaceAll(Pattern.quote(answerWordsSplit[i]), Matcher.quoteReplacement("<font color='"+colorIncorrect+"'>"+answerWordsSplit[i]+"&nbsp;</font>"));
                        }
                    } else {
                        // Words typed beyond the length of the answer are always marked incorrect.
                        replaceText += answerWordsSplit[i].replaceAll(Pattern.quote(answerWordsSplit[i]), Matcher.quoteReplacement("<font color='"+colorIncorrect+"'>"+answerWordsSplit[i]+"&nbsp;</font>"));
                    }
                    // Called on every pass with the growing text; the last pass leaves the full
                    // result.
                    edt.setText(Html.fromHtml(replaceText), TextView.BufferType.SPANNABLE);
                }
            } else {
                // Each field maps to a flat index into answerWords. Example: rows with 3 and 2
                // children make the second row's first field index 3. All children of earlier rows
                // count, not only EditTexts.
                int increment = 0;
                for (int i = 0; i < vgEditTextContainer.getChildCount(); i++) {
                    LinearLayout itemLl = (LinearLayout) vgEditTextContainer.getChildAt(i);
                    if (i > 0) {
                        increment += ((LinearLayout) vgEditTextContainer.getChildAt(i - 1)).getChildCount();
                    }
                    for (int j = 0; j < itemLl.getChildCount(); j++) {
                        if (itemLl.getChildAt(j) instanceof EditText) {
                            EditText currentEdt = (EditText) itemLl.getChildAt(j);
                            int index = j + increment;
                            if (index < answerWords.length) {
                                answerWords[index] = AppUtil.removePunctuation(answerWords[index]);
                                // Unlike the single-field case, this comparison is case-sensitive.
                                if (answerWords[index].equals(currentEdt.getText().toString())) {
                                    currentEdt.setTextColor(ContextCompat.getColor(context, R.color.correct_color));
                                    // Correct fields are locked so they cannot be changed on a
                                    // retry.
                                    currentEdt.setEnabled(false);
                                    currentEdt.setFocusable(false);
                                } else {
                                    currentEdt.setTextColor(ContextCompat.getColor(context, R.color.incorrect_color));
                                }
                                currentEdt.setText(currentEdt.getText());
                            } else {
                                currentEdt.setTextColor(ContextCompat.getColor(context, R.color.incorrect_color));
                            }
                        }
                    }
                }
            }

        }


    }
    void incrementAnswerAttempt(boolean isCorrect){
        if (isCorrect)
            AMOUNT_OF_CORRECT_ANSWER++;
        CURRENT_ANSWER_ATTEMPT++;
        CURRENT_ANSWER_ATTEMPT_CP++;
    }

    /**
     * Finds the lowest bottom edge among the generated views, counting growth from vertical
     * scaling. Example: height 100 at scaleY 1.5 adds 50.
     */
    @Override
    public void onViewGenerated() {
        float currentHeight = 0;
        float defaultExtraHeight = 0;
        float extraHeight = 0;
        for (int i=0; i<viewContent.getChildCount(); i++){
            float currentY = viewContent.getChildAt(i).getY();
            int viewHeight = viewContent.getChildAt(i).getLayoutParams().height;
            float scaleY = viewContent.getChildAt(i).getScaleY();
            if (scaleY > 1) {
                extraHeight = (scaleY * viewHeight) - viewHeight;
            } else {
                extraHeight = defaultExtraHeight;
            }
            float tallest = currentY + viewHeight + extraHeight;
            Log.d("onViewGenerated", "y: " +currentY +
                        " | height: " +viewHeight +
                        " | tallest: " +tallest +
                        " | currentHeight: " +currentHeight);

            if (tallest>currentHeight){
                currentHeight = tallest;
            }
        }

        // place the question text below the tallest view
        if (currentHeight > 0 && currentHeight < ViewUtil.getHeightScreen()) {
            textViewQuestionText.setY(currentHeight);
        }

    }

    @Override
    public void onViewClicked(View view, LessonDataMaster.ClickAction clickAction) {
        // Clears every pending callback, including a scheduled teacher reply, before acting on the
        // click.
        myHandler.removeCallbacksAndMessages(null);
        String type = clickAction.type;

        countdownShowText(false, currentMediaDuration);

        Object[] values = clickAction.values;

        switch (type) {
            case "goToPresentationSequence" :
                /*
                The click action holds a presentation sequence. Each sequence is remembered
                together with its current index, so repeated clicks on the same view step
                through the sequence one by one and wrap around at the end.
                 */
                int[] newFlowPosition = new int[values.length];
                // Convert values to int
                int j = 0;
                // Values that are not numbers leave a 0 at their place in the sequence.
                for (Object value : values) {
                    if (value instanceof Number) {
                        newFlowPosition[j] = ((Number) value).intValue();
                    }
                    j++;
                }

                // Sequences are matched by content. Example: clicking [4, 7, 9] three times shows
                // 4, 7 and 9, and a fourth click shows 4 again.
                if (listTempFlow.size() != 0) {
                    boolean isAdded = false;
                    for(int i=0; i<listTempFlow.size(); i++) {
                        tempFlow = listTempFlow.get(i);
                        if(Arrays.equals(tempFlow, newFlowPosition)) {
                            tempFlowIndex = listTempFlowIndex.get(i);
                            if (tempFlowIndex + 1 < newFlowPosition.length) {
                                tempFlowIndex++;
                                listTempFlowIndex.set(i, tempFlowIndex);
                            } else {
                                tempFlowIndex = 0;
                                listTempFlowIndex.set(i, tempFlowIndex);
                            }
                            isAdded = true;
                            break;
                        }
                    }

                    if (!isAdded) {
                        tempFlow = Arrays.copyOf(newFlowPosition, newFlowPosition.length);
                        tempFlowIndex = 0;
                        listTempFlow.add(tempFlow);
                        listTempFlowIndex.add(tempFlowIndex);
                    }
                } else {
                    tempFlow = Arrays.copyOf(newFlowPosition, newFlowPosition.length);
                    tempFlowIndex = 0;
                    listTempFlow.add(tempFlow);
                    listTempFlowIndex.add(tempFlowIndex);
                }

                // Assign into current
                currentFlowPosition = tempFlow[tempFlowIndex];

                // An index error while starting the presentation is logged and shown as a toast
                // instead of ending the screen.
                try {
                    audioManager.stop();
                    resetAmountPressAndAttempt();
                    runFlowPresentation(false);
                } catch (IndexOutOfBoundsException e) {
                    Log.e(getClass().getSimpleName(), e.getMessage());
                    Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
                break;
            case "goToPlaylist":
                // go to other playlist, and set the current flow to first
                audioManager.stop();
                // The first value must be a number; it selects the playlist, which starts from its
                // first flow.
                int newPlaylistPosition = ((Number) values[0]).intValue();
                currentFlowPosition = 0;
                currentPlaylistPosition = newPlaylistPosition;
                runPlaylist();
                break;
            case "goToNextPlaylist":
                // go to next playlist, and set the current flow to first
                audioManager.stop();
                currentFlowPosition = 0;
                currentPlaylistPosition++;
                runPlaylist();
                break;
            case "goToPresentation":
                double[] temp = new double[values.length];
                // Convert value to double
                int i = 0;
                for (Object value : values) {
                    if (value instanceof Number) {
                        // This cast only succeeds when the value is a Double; any other Number
                        // type throws.
                        temp[i] = (double) value;
                    }
                    i++;
                }
                // Assign into current
                currentFlowPosition = (int) temp[0];
                try {
                    audioManager.stop();
                    resetAmountPressAndAttempt();
                    runFlowPresentation(false);
                } catch (IndexOutOfBoundsException e) {
                    Log.e(getClass().getSimpleName(), e.getMessage());
                    Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAudioComplete() {
        // Counts every completed audio playback.
        AMOUNT_OF_PHRASE_PLAYED += 1;
    }
}
