package com.belnenex.nsa.fragment;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.StartLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.ButtonManager;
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

public class LessonFragment extends Fragment implements AnimationListener,
        ButtonListener, ViewListener, AudioListener, SpeechRecognizerListener,
        PauseDialogListener, StartLessonListener,
        StudyRecordResponseListener, ErrorDialogFragment.OnDialogFragmentClickListener {
    private MainActivity mainActivity;
    private Context context;
    private RelativeLayout viewContent;
    private TextView textViewQuestionText;
    private ViewGeneratorManager viewGenerateManager = null;
    private AudioManager audioManager;
    private ButtonManager buttonManager;
    LessonDataMaster lessonDataMaster;
    private Handler screenTimeOut;
    private Handler myHandler;
    private Runnable findTeacherResponse;
    private int currentFlowPosition = 0;
    private int currentPlaylistPosition = 0;
    private int currentFlowQuestionPosition = 0;
    private int currentMediaDuration = 0;
    private String nowPlaying = "";
    private String type = "";
    private String contentCorrect = "";
    private boolean isThisRepeat = false;
    private boolean isWaitingAnswer = false;
    private boolean isPaused = false;
    private ProgressBar progressBar;
    private boolean isSr = false;
    private boolean isQuestionRepeated = false;
    public int CURRENT_ANSWER_ATTEMPT = 0;
    public int CURRENT_ANSWER_ATTEMPT_CP = 0;
    public int AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
    public int AMOUNT_OF_PRESS_REPLAY, AMOUNT_OF_PRESS_REDO, AMOUNT_OF_PHRASE_PLAYED;
    public int AMOUNT_OF_CORRECT_ANSWER;
    private float[] srPoints;
    private ArrayList<Integer> arraySrAttempts;
    private ArrayList<Integer> arrayAnswerAttempts;
    private ArrayList<Integer> arraySrAnswerAttempts;
    private int totalAnswerCorrect;
    private int totalFirstAttemptCorrect;
    private int totalAnswerAttempt;
    private int totalSrCorrect;
    private int totalSrFirstAttemptCorrect;
    private int totalSrAttempt;
    private int pointsInteractivitySpeech;
    private int pointsInteractivityAnswering;
    private int CURRENT_STEP;
    private int MAX_ATTEMPT_ANSWER;
    private Gson gson;
    private int pastWordsCorrect;
    private int temporaryQw;
    private int currentQw;
    private int wordsCorrect;
    ComprehensionInformation comprehensionInformation;
    List<DataCollectionOption> dcOptions;
    UserResponse userResponse;
    DataCollection dataCollection;
    String startTime, finishTime;
    List<LessonDataMaster.Comprehension> comprehensionList;
    List<String> userAnswers;
    List<Integer> userIds;
    List<String> correctAnswers;
    List<Integer> chosenPlaylistFlowIndexes;
    int[] tempFlow;
    List<int[]> listTempFlow;
    List<Integer> listTempFlowIndex;
    int tempFlowIndex;
    String lessonModel;

    /**
     * Scores one comprehension answer. It updates the shuffler level, the attempt and point
     * counters and the progress bar, records the response, and after one second shows the
     * teacher's reply while the correct or incorrect sound plays.
     */
    private void postAnsweringComprehension(boolean isCorrect, LessonDataMaster.Option selectedOption) {
        int itemFlowIndex;
        String correctIncorrectResponse;
        if (type.equals("random")) {
            // In "random" mode the current item is always the first chosen index. Otherwise the
            // chosen index at the current flow position is used.
            itemFlowIndex = chosenPlaylistFlowIndexes.get(0);
        } else {
            itemFlowIndex = chosenPlaylistFlowIndexes.get(currentFlowPosition);
        }
        LessonDataMaster.Comprehension comprehension = comprehensionList.get(itemFlowIndex);

        buttonManager.setEnableButton(false, R.id.layout_replay_button);
        // A wrong answer keeps the question open for another try. A correct one closes it.
        isWaitingAnswer = !isCorrect;

        AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;

        // The shuffler level moves with each outcome before any counter below changes.
        float shufflerLevel = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName, lessonDataMaster.lessonName,
                getCurrentShufflerLvl(), false, isCorrect);
        setCurrentShufflerLvl(shufflerLevel);

        if (isSr) {
            totalSrAttempt++;
            printLogPoints();
        } else {
            totalAnswerAttempt++;
        }

        if (isCorrect) {
            temporaryQw--;
            progressBar.setProgress(progressBar.getProgress() + 1);
            Log.d("progressBar", "Current Progress: " + progressBar.getProgress());
            correctIncorrectResponse = comprehension.correctResponse;
            isWaitingAnswer = false;
            isQuestionRepeated = false;

            int answerPoint;
            // Speech points apply only when a non-empty point table exists. Otherwise even a
            // speech answer is scored like a typed or quiz answer.
            if (srPoints != null && isSr && srPoints.length > 0) {
                answerPoint = AppUtil.calculateSRPointFromJson(context, CURRENT_ANSWER_ATTEMPT, MAX_ATTEMPT_ANSWER, srPoints);
                // Attempt counts are recorded only when redo was never pressed for this item.
                if (AMOUNT_OF_PRESS_REDO == 0) {
                    arraySrAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                    arraySrAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                    printLogPoints();
                }
                totalSrCorrect++;
                printLogPoints();
                pointsInteractivitySpeech = pointsInteractivitySpeech + answerPoint;

                if (CURRENT_ANSWER_ATTEMPT == 0) {
                    totalSrFirstAttemptCorrect++;
                }
            } else {
                boolean isBasic = lessonModel.equalsIgnoreCase("basic");
                if (comprehension.type.equals("inputAnswer")) {
                    // Typed answers earn points only for words newly correct since the last try.
                    // For example, 5 correct now with 3 counted before scores 2.
                    answerPoint = AppUtil.calculatePointSystemTypeIn(context, isCorrect, CURRENT_STEP, CURRENT_ANSWER_ATTEMPT, wordsCorrect - pastWordsCorrect);
                    pastWordsCorrect = 0;
                } else {
                    String typePointSystem = "type_pointsytem_quiz_correct";
                    answerPoint = AppUtil.calculatePointSystem(context, typePointSystem, CURRENT_STEP, CURRENT_ANSWER_ATTEMPT, isBasic);
                }
                arrayAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                totalAnswerCorrect++;
                pointsInteractivityAnswering = pointsInteractivityAnswering + answerPoint;
                if (CURRENT_ANSWER_ATTEMPT == 0) {
                    totalFirstAttemptCorrect++;
                }
            }

            setPointInDrawer();
            startAnimationPoint(answerPoint);

        } else {
            isQuestionRepeated = true;
            AMOUNT_OF_PRESS_REPLAY = 0;
            correctIncorrectResponse = comprehension.incorrectResponse;

            if (comprehension.type.equals("inputAnswer")) {
                isWaitingAnswer = true;
                int answerPointIncorrect = AppUtil.calculatePointSystemTypeIn(context, isCorrect, CURRENT_STEP, CURRENT_ANSWER_ATTEMPT, wordsCorrect - pastWordsCorrect);
                // pastWordsCorrect keeps a running total of correct words across wrong tries. With
                // 3 correct on the first try, past becomes 3. With 5 on the next, the delta is 2,
                // wordsCorrect becomes 2, and past becomes 5.
                if (pastWordsCorrect > 0) {
                    wordsCorrect = wordsCorrect - pastWordsCorrect;
                }
                pastWordsCorrect = pastWordsCorrect + wordsCorrect;
                setPointInDrawer();
                startAnimationPoint(answerPointIncorrect);
            }

            // CURRENT_ANSWER_ATTEMPT is still zero-based here. With MAX_ATTEMPT_ANSWER = 3, the
            // third wrong answer (attempt 2) ends the item, advances progress and shows the
            // correct answer.
            if (CURRENT_ANSWER_ATTEMPT + 1 == MAX_ATTEMPT_ANSWER) {
                pastWordsCorrect = 0;
                isQuestionRepeated = false;
                arrayAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                progressBar.setProgress(progressBar.getProgress() + 1);
                Log.d("progressBar", "Current Progress: " + progressBar.getProgress());
                correctIncorrectResponse = "correctAnswerIs";
            }
        }

        // This must come after scoring, so the point math sees the zero-based attempt, and before
        // dataCollection, which then records 1 for a first try.
        incrementAnswerAttempt(isCorrect);

        dataCollection(isCorrect ? 1 : 0);
        addComprehensionIdx(itemFlowIndex);

        // The handler runnable needs an effectively final copy of the reply key.
        String finalCorrectIncorrectResponse = correctIncorrectResponse;
        findTeacherResponse = new Runnable() {
            @Override
            public void run() {
                findTeacherResponseIndex(finalCorrectIncorrectResponse, selectedOption);
            }
        };
        // onViewClicked clears all of myHandler's callbacks, so clicking a view drops this pending
        // teacher reply.
        myHandler.postDelayed(findTeacherResponse, 1000);

        playAudioEffect(isCorrect);
    }

    /**
     * val is 1 for a correct answer and 0 for a wrong one. The attempt stored is the already
     * incremented count.
     */
    private void dataCollection(int val) {
        userResponse.setUserAnswers(userAnswers);
        userResponse.setUserAnswerIds(userIds);
        userResponse.setStartTime(startTime);
        userResponse.setFinishTime(finishTime);
        userResponse.setCorrect(val);
        userResponse.setAttempt(CURRENT_ANSWER_ATTEMPT);
        userResponse.setCorrect_answers(correctAnswers);

        if (!contentCorrect.isEmpty()) {
            userResponse.setCorrectAnswerTextOnScreen(contentCorrect);
        }

        comprehensionInformation.setQuestionWeight(currentQw);
        comprehensionInformation.addUserResponses(userResponse);
        comprehensionInformation.setDataCollectionOptions(dcOptions);
        comprehensionInformation.setQuestionTextOnScreen((viewGenerateManager.getQuestionTextOnScreen()));

        // The first answer (attempt 1) appends a new entry. Later tries of the same item go
        // through replaceLastComprehensionInfo.
        if (CURRENT_ANSWER_ATTEMPT <= 1) {
            dataCollection.addComprehensionInformation(comprehensionInformation);
        } else {
            dataCollection.replaceLastComprehensionInfo(comprehensionInformation);
        }

        // The whole collection is serialized here only for the log.
        String data = gson.toJson(dataCollection);
        Log.d("datacollection", "data: " + data);
    }

    /**
     * Colors the typed answer fields and recounts wordsCorrect from zero. Every child of
     * contentLayout must be a LinearLayout. Entries of correctAnswers are overwritten with their
     * punctuation-free form.
     */
    private void changeEditTextColor(boolean isCorrect,
                                     LinearLayout contentLayout, String[] correctAnswers) {
        wordsCorrect = 0;

        // When the answer is correct, every field is colored correct and locked, and each one
        // counts as a correct word.
        if (isCorrect) {
            for (int i = 0; i < contentLayout.getChildCount(); i++) {
                LinearLayout linearLayout = (LinearLayout) contentLayout.getChildAt(i);
                for (int j = 0; j < linearLayout.getChildCount(); j++) {
                    if (linearLayout.getChildAt(j) instanceof EditText) {
                        EditText childEditText = (EditText) linearLayout.getChildAt(j);
                        childEditText.setTextColor(ContextCompat.getColor(context, R.color.correct_color));
                        childEditText.setEnabled(false);
                        childEditText.setFocusable(false);
                        wordsCorrect++;
                    }
                }
            }
        } else {
            // With a single input field, the text is split on whitespace and compared word by
            // word, ignoring case. Words beyond the expected count are marked incorrect.
            if (contentLayout.getChildCount() == 1 && ((LinearLayout) contentLayout.getChildAt(0)).getChildCount() == 1) {//check if there are one input only
                String answerWords = ((EditText) ((LinearLayout) contentLayout.getChildAt(0)).getChildAt(0)).getText().toString();
                String answerWordsSplit[] = answerWords.split("\\s+");

                // The mask drops the alpha byte so the value fits a font color attribute.
                int textColorCorrect = getResources().getColor(R.color.correct_color) & 0xffffff;
                String colorCorrect = "#" + Integer.toHexString(textColorCorrect);

                int textColorIncorrect = getResources().getColor(R.color.incorrect_color) & 0xffffff;
                String colorIncorrect = "#" + Integer.toHexString(textColorIncorrect);
                Log.d("inputAnswer", "colorCorrect: " + colorCorrect);
                String newAnswerWords = "";
                for (int i = 0; i < answerWordsSplit.length; i++) {
                    Log.d("inputAnswer", "answerWordsSplit-" + i + ": " + answerWordsSplit[i]);
                    if (i < correctAnswers.length) {
                        correctAnswers[i] = AppUtil.removePunctuation(correctAnswers[i]);
                        Log.d("inputAnswer", answerWordsSplit[i] + " vs " + correctAnswers[i]);
                        if (answerWordsSplit[i].equalsIgnoreCase(correctAnswers[i])) {
                            newAnswerWords = newAnswerWords + answerWordsSplit[i].replace(answerWordsSplit[i], "<font color='" + colorCorrect + "'>" + answerWordsSplit[i] + "&nbsp;" + "</font>");
                        } else {
                            newAnswerWords = newAnswerWords + answerWordsSplit[i].replace(answerWordsSplit[i], "<font color='" + colorIncorrect + "'>" + answerWordsSplit[i] + "&nbsp;" + "</font>");
                        }
                    } else {
                        newAnswerWords = newAnswerWords + answerWordsSplit[i].replace(answerWordsSplit[i], "<font color='" + colorIncorrect + "'>" + answerWordsSplit[i] + "&nbsp;" + "</font>");
                    }
                }
            } else {
                // This is the offset of this row's first child in correctAnswers: the sum of child
                // counts of earlier rows. With rows of 3 and 2 children, row 1 child 0 compares
                // against index 3.
                int inputWordForSentIndex = 0;
                for (int i = 0; i < contentLayout.getChildCount(); i++) {
                    LinearLayout linearLayout = (LinearLayout) contentLayout.getChildAt(i);
                    if (i > 0) {
                        LinearLayout prevLayout = (LinearLayout) contentLayout.getChildAt(i - 1);
                        inputWordForSentIndex = inputWordForSentIndex + prevLayout.getChildCount();
                    }
                    for (int j = 0; j < linearLayout.getChildCount(); j++) {
                        if (linearLayout.getChildAt(j) instanceof EditText) {
                            EditText childEditText = (EditText) linearLayout.getChildAt(j);
                            int indexCompare = j + inputWordForSentIndex;
                            if (indexCompare < correctAnswers.length) {
                                correctAnswers[indexCompare] = AppUtil.removePunctuation(correctAnswers[indexCompare]);
                                // Unlike the single-field case, this comparison is exact and
                                // case-sensitive.
                                if (correctAnswers[indexCompare].equals(childEditText.getText().toString())) {
                                    // Correct fields are locked, and wrong ones stay editable for
                                    // the next try. Locked fields are still compared and counted
                                    // on later tries.
                                    childEditText.setTextColor(ContextCompat.getColor(context, R.color.correct_color));
                                    childEditText.setEnabled(false);
                                    childEditText.setFocusable(false);
                                    wordsCorrect++;
                                } else {
                                    childEditText.setTextColor(ContextCompat.getColor(context, R.color.incorrect_color));
                                }
                                childEditText.setText(childEditText.getText());
                            } else {
                                childEditText.setTextColor(ContextCompat.getColor(context, R.color.incorrect_color));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Both attempt counters always move together, and the correct-answer count only moves on
     * success.
     */
    void incrementAnswerAttempt(boolean isCorrect) {
        if (isCorrect) {
            AMOUNT_OF_CORRECT_ANSWER++;
        }
        CURRENT_ANSWER_ATTEMPT++;
        CURRENT_ANSWER_ATTEMPT_CP++;
    }

    /**
     * Places the question text below the lowest generated view. The code uses vertical values
     * despite the local names. Each bottom is getY plus the layout height, plus the extra height
     * when scaleY > 1. For example, y 100, height 200 and scale 1.5 gives a bottom of 400.
     */
    @Override
    public void onViewGenerated() {
        float position = 0;
        for (int i = 0; i < viewContent.getChildCount(); i++) {
            float childLeft = viewContent.getChildAt(i).getY();
            int childWidth = viewContent.getChildAt(i).getLayoutParams().height;
            float scale = viewContent.getChildAt(i).getScaleY();
            float scaledWidth = 0;
            if (scale > 1) {
                scaledWidth = (scale * childWidth) - childWidth;
            }
            float newLocationX = childLeft + childWidth + scaledWidth;
            if (newLocationX > position) {
                position = newLocationX;
            }
        }
        // The text moves only if the bottom lies on screen and above zero.
        if (position > 0 && position < ViewUtil.getHeightScreen()) {
            textViewQuestionText.setY(position);
        }
    }

    @Override
    public void onViewClicked(View view, LessonDataMaster.ClickAction action) {
        // Any click cancels every pending callback on myHandler, including a queued teacher reply.
        myHandler.removeCallbacksAndMessages(null);
        String type = action.type;
        Log.d("onViewClicked", "onViewClicked - type: " + type);
        Log.d("3512", "onViewClicked - type: " + type);
        countdownShowText(false, currentMediaDuration);
        switch (type) {
            case "goToPlaylist":
                audioManager.stop();

                // Values parsed from JSON arrive as Number. intValue accepts either integer or
                // floating forms.
                int playlist_index = ((Number) action.values[0]).intValue();
                // Jumping to a playlist restarts its flow and question positions.
                currentFlowPosition = 0;
                currentFlowQuestionPosition = 0;
                currentPlaylistPosition = playlist_index;
                runPlaylist();
                break;
            case "goToPresentation":
                Object[] goToPresentationArrayCollection = action.values;
                double[] goToPresentationArray;
                goToPresentationArray = new double[goToPresentationArrayCollection.length];
                for (int i = 0; i < goToPresentationArrayCollection.length; i++) {
                    Object currVal = goToPresentationArrayCollection[i];
                    if (currVal instanceof Number) {
                        double numVal = (Double) currVal;
                        goToPresentationArray[i] = numVal;
                    }
                }
                // Only the first value is used, as the flow position.
                int presentation_index = (int) goToPresentationArray[0];
                currentFlowPosition = presentation_index;
                // A flow index outside the presentation shows a toast instead of ending the
                // lesson.
                try {
                    audioManager.stop();
                    resetAmountPressAndAttempt();
                    runFlowPresentation(false, false);
                } catch (IndexOutOfBoundsException ex) {
                    Log.e(getClass().getSimpleName(), ex.getMessage());
                    Toast.makeText(context, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }

                break;
            // Each distinct sequence keeps its own cursor, so repeated clicks step through it and
            // wrap. For [4,7,9], clicks go to 4, 7, 9, then 4 again. Non-numeric values stay 0.
            case "goToPresentationSequence":
                Object[] goToPresentationArrayCollection2 = action.values;
                int[] goToPresentationArray2;
                goToPresentationArray2 = new int[goToPresentationArrayCollection2.length];

                for (int i = 0; i < goToPresentationArrayCollection2.length; i++) {
                    Object currVal = goToPresentationArrayCollection2[i];
                    if (currVal instanceof Number) {
                        int numVal = ((Number) currVal).intValue();
                        goToPresentationArray2[i] = numVal;
                    }
                }
                // This is a linear search by content. If nothing matches by the last entry, the
                // sequence is stored with its cursor at 0.
                if (listTempFlow.size() != 0) {
                    for (int i = 0; i < listTempFlow.size(); i++) {
                        tempFlow = listTempFlow.get(i);
                        if (Arrays.equals(tempFlow, goToPresentationArray2)) {
                            tempFlowIndex = listTempFlowIndex.get(i);
                            if ((tempFlowIndex + 1) < goToPresentationArray2.length) {
                                tempFlowIndex++;
                                listTempFlowIndex.set(i, tempFlowIndex);
                            } else {
                                tempFlowIndex = 0;
                                listTempFlowIndex.set(i, tempFlowIndex);
                            }
                            break;
                        } else {
                            if (i + 1 == listTempFlow.size()) {
                                tempFlow = Arrays.copyOf(goToPresentationArray2, goToPresentationArray2.length);
                                tempFlowIndex = 0;
                                listTempFlow.add(tempFlow);
                                listTempFlowIndex.add(tempFlowIndex);
                                break;
                            }
                        }
                    }

                } else {
                    tempFlow = Arrays.copyOf(goToPresentationArray2, goToPresentationArray2.length);
                    tempFlowIndex = 0;
                    listTempFlow.add(tempFlow);
                    listTempFlowIndex.add(tempFlowIndex);
                    Log.d(getClass().getSimpleName(), "goToPresentationSequence: Arrays.equals(tempFlow)");
                }

                // tempFlow and tempFlowIndex now hold the matched or newly stored sequence.
                currentFlowPosition = tempFlow[tempFlowIndex];
                for (int i = 0; i < tempFlow.length; i++) {
                    Log.d("onViewClicked", "tempFlow - " + i + "=" + tempFlow[i]);
                }
                try {
                    audioManager.stop();
                    resetAmountPressAndAttempt();
                    runFlowPresentation(false, false);
                } catch (IndexOutOfBoundsException ex) {
                    Log.e(getClass().getSimpleName(), ex.getMessage());
                    Toast.makeText(context, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
                break;
            // The report is collected before the position changes. Unlike goToPlaylist,
            // currentFlowQuestionPosition is left as is.
            case "goToNextPlaylist":
                audioManager.stop();
                collectReportData();
                currentFlowPosition = 0;
                currentPlaylistPosition = currentPlaylistPosition + 1;
                runPlaylist();
                break;
            default:
                break;
        }
    }

    /**
     * Any earlier timer is cleared so only one is pending. After 300000 ms (5 minutes) without a
     * touch, the lesson pauses unless it is already paused.
     */
    private void startScreenOnTimeOut() {
        if (screenTimeOut != null) {
            screenTimeOut.removeCallbacksAndMessages(null);
            screenTimeOut = null;
        }

        screenTimeOut = new Handler();
        screenTimeOut.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isPaused) {
                    pauseLesson();
                }
            }
        }, 300000);

        // Each touch keeps the screen on and restarts the timer. Returning false leaves the event
        // unconsumed.
        viewContent.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // The timer restarts only while one is active.
                if (screenTimeOut != null) {
                    screenTimeOut.removeCallbacksAndMessages(null);
                    screenTimeOut = null;
                    startScreenOnTimeOut();
                }
                return false;
            }
        });
    }

    /**
     * The listener is removed first so a touch cannot start a new timer.
     */
    public void cancelScreenOnTimeOut() {
        viewContent.setOnTouchListener(null);
        if (screenTimeOut != null) {
            screenTimeOut.removeCallbacksAndMessages(null);
            screenTimeOut = null;
        }
    }

    /**
     * Counts each finished phrase. Replay, disabled when an answer is scored, comes back only in
     * repeat mode and not after the "continue" clip.
     */
    @Override
    public void onAudioComplete() {
        AMOUNT_OF_PHRASE_PLAYED++;
        if (isThisRepeat && !nowPlaying.equals("continue")) {
            Log.d("ButtonManager", "onAudioComplete: repeat enabled");
            buttonManager.setEnableButton(true, R.id.layout_replay_button);
        }
    }

}
