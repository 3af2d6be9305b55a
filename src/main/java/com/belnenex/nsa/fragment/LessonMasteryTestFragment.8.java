package com.belnenex.nsa.fragment;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.fragment.app.Fragment;
import com.belnenex.nsa.R;
import com.belnenex.nsa.impl.ComprehensionListenerImplMT;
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
import com.belnenex.nsa.model.DataCollectionOption;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.model.UserResponse;
import com.belnenex.nsa.ui.DSAImageView;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.CustomAnim;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Mastery test screen. onViewClicked scores option taps differently for each comprehension type
 * and posts the result.
 */
public class LessonMasteryTestFragment extends Fragment
        implements AnimationListener, ButtonListener, ViewListener,
        AudioListener, SpeechRecognizerListener, PauseDialogListener,
        StartLessonListener, ErrorDialogFragment.OnDialogFragmentClickListener,
        StudyRecordResponseListener, RepeatedLessonListener {

    private Context context;
    private RelativeLayout viewMaster;
    private ViewGeneratorManager viewGenerateManager = null;
    private AnimationManager animationManager;
    private ButtonManager buttonManager;
    private AudioManager audioManager;
    ComprehensionListenerImplMT comprehensionListener;
    LessonDataMaster lessonDataMaster;
    private int currentFlowPosition = 0;
    private float counterLeft;
    List<LessonDataMaster.Comprehension> comprehensionList;
    List<String> userAnswers;
    List<DataCollectionOption> dcOptions;
    List<String> correctAnswers;
    List<Integer> userIds;
    UserResponse userResponse;
    String finishTime;

    private String contentCorrect = "";

    private boolean isOverlayLayoutShown = false;
    private boolean isRecording = false;
    private boolean isAllowViewInterruption = false;

    List<Integer> chosenPlaylistFlowIndexes;

    public ArrayList<Object> clickedViewTagList = new ArrayList<>();

    /**
     * The countdown length in milliseconds (15 000) passed to enableCountdown.
     */
    public int TIMEOUT_MILLIS = 15 * 1000;
    private ArrayList<String> tempKeywordsReordering = new ArrayList<>();

    /**
     * Tap counts per option for the current fill-in question. An option has a key only while it is
     * selected.
     */
    HashMap<LessonDataMaster.Option, Integer> numberOfOptionClicked = new HashMap<>();
    int tempCorrectAnswer = 0;
    /**
     * The picks still allowed in multiple-answer and reordering questions. Reaching 0 ends the
     * question.
     */
    int numbersOfQuestionToAnswer = 0;

    @Override
    public void onViewClicked(View view, LessonDataMaster.Option option) {
        String currentLevel = DSAPreferences.getInstance(context).getCurrentLevel();
        // The stored level must be numeric, or parseFloat throws NumberFormatException before any
        // branch runs. Only the input branches use it.
        float currentShufflerLvl = Float.parseFloat(currentLevel);

        Log.d("XXXMT", "onViewClicked - chosenPLFlowIndex: " + chosenPlaylistFlowIndexes.size());

        // The playlist holds indexes into comprehensionList, and currentFlowPosition selects one
        // of them. Both lookups must be in range.
        int comprehensionIndexInList = chosenPlaylistFlowIndexes.get(currentFlowPosition);
        LessonDataMaster.Comprehension selectedCompre = comprehensionList.get(comprehensionIndexInList);

        // For singleAnswer, taps after the overlay appears no longer mark the content. All other
        // types mark every tap.
        if(!selectedCompre.type.equalsIgnoreCase("singleAnswer") || !isOverlayLayoutShown) {
            viewGenerateManager.setContentClickAction(option);
        }

        int multipleCorrectAnswer = 0;

        // When interruption is allowed, a tap stops the animation, audio and any recording that is
        // still playing.
        if(isAllowViewInterruption) {
            animationManager.pause();
            audioManager.stop();
            if(isRecording) {
                cancelRecord();
            }
        }

        // The number of correct options is the target for multipleAnswer and
        // srAnswerAndFillOnTheBlank.
        for(LessonDataMaster.Option optionList: selectedCompre.options) {
            if(optionList.isCorrect) {
                multipleCorrectAnswer++;
            }
        }

        if(view instanceof DSAImageView) {
            ((DSAImageView) view).playGifDrawable(2);
        }

        DataCollectionOption dcOptionUtil = null;

        // No break, so if ids repeat, the last matching entry wins. Every branch except
        // inputAnswer reads dcOptionUtil, so the tapped option's id must exist in dcOptions or
        // those branches fail on null.
        for(DataCollectionOption dataCollectionOption: dcOptions) {
            if(option.optionId == dataCollectionOption.getId()) {
                dcOptionUtil = dataCollectionOption;
            }
        }

        // The finish time and duration are taken on every tap, before branching, so the latest
        // tap's values are what get posted.
        finishTime = AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime());
        userResponse.setDuration(buttonManager.getAnswerDuration());

        switch (selectedCompre.type) {
            case "singleAnswer":

                // The overlay flag guards the branch, so only the first tap on a single-answer
                // question is recorded.
                if(!isOverlayLayoutShown) {
                    showOverlayLayout(true);
                    new CustomAnim(context).bounceAnim(view);

                    buttonManager.enableCountdown(false, false, R.id.donut_progress_replay, TIMEOUT_MILLIS);

                    disableAllButton();

                    userAnswers.add(dcOptionUtil.getValue());
                    userIds.add(dcOptionUtil.getId());

                    if (this.contentCorrect.isEmpty() && correctAnswers.size() > 0) {
                        userResponse.setCorrectAnswerTextOnScreen(correctAnswers.get(0));
                    }
                    userResponse.setUserAnswerTextOnScreen(dcOptionUtil.getValue());

                    boolean boolValue = option.isCorrect;
                    postAnsweringComprehension(boolValue, option);
                } else {
                    break;
                }
                break;
            case "fillOnTheBlank":
                int correctAnswerCount = fobNumberOfCorrectAnswer(selectedCompre);
                // Taps toggle a blank option. The first tap stores it with count 1 and records the
                // answer. A second tap raises the count to 2 and withdraws the answer, and the
                // check below then clears the option and drops its key.
                if(!numberOfOptionClicked.containsKey(option)) {
                    numberOfOptionClicked.put(option, 1);
                    userAnswers.add(dcOptionUtil.getValue());
                    userIds.add(dcOptionUtil.getId());
                } else {
                    numberOfOptionClicked.put(option, numberOfOptionClicked.get(option) + 1);
                    userAnswers.remove(dcOptionUtil.getValue());
                    // Collections.singletonList makes this a remove-by-value on the Integer list.
                    // A plain remove(int) would treat the id as an index. removeAll drops every
                    // copy of the id, while remove(String) above drops only the first matching
                    // value.
                    userIds.removeAll(Collections.singletonList(dcOptionUtil.getId()));
                }

                new CustomAnim(context).bounceAnim(view);

                String contentCorrect = selectedCompre.contentCorrect;

                // A count above 1 means the option was tapped off, so its mark, key and overlay
                // are cleared.
                if(numberOfOptionClicked.get(option) > 1) {
                    viewGenerateManager.clearContentClick(option);
                    numberOfOptionClicked.remove(option);
                    showOverlayLayout(false);
                }

                // The question is complete when the number of distinct selected options equals the
                // number of blanks. For "I ___ to ___." that is 2 selections.
                if(numberOfOptionClicked.size() == correctAnswerCount) {
                    showOverlayLayout(true);

                    buttonManager.setVisibilityButton(true,
                            R.id.layout_replay_button,
                            R.id.layout_record_button,
                            R.id.layout_text_button);

                    buttonManager.enableCountdown(false, R.id.donut_progress_replay);

                    String textFillInTheBlank = viewGenerateManager.getTextFillInTheBlank();
                    // The remaining countdown is kept in counterLeft while the confirm view is
                    // evaluated.
                    counterLeft = buttonManager.pauseCountdown(R.id.donut_progress_replay);

                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    View dialogConfirm = layoutInflater.inflate(R.layout.layout_dialog_confirm, viewMaster, false);

                    boolean isCorrect = false;

                    if (textFillInTheBlank != null) {
                        // The correctness flag is the pair's second element. If there is no
                        // fill-in text, the answer stays incorrect.
                        isCorrect = (Boolean) comprehensionListener.onCompleteFillOnTheBlank(dialogConfirm, textFillInTheBlank, contentCorrect).second;
                    }

                    userResponse.setUserAnswerTextOnScreen(textFillInTheBlank);
                    postAnsweringComprehension(isCorrect, option);
                }

                break;
            case "multipleAnswer":
                new CustomAnim(context).bounceAnim(view);

                // The tag decides whether this tap deselects or selects. Deselecting gives one
                // pick back to numbersOfQuestionToAnswer. Selecting happens only while picks
                // remain, so taps past the limit only bounce.
                if(clickedViewTagList.contains(view.getTag())) {

                    viewGenerateManager.clearContentClick(option);

                    numbersOfQuestionToAnswer++;

                    if(option.isCorrect) {
                        tempCorrectAnswer--;
                    }

                    clickedViewTagList.remove(view.getTag());

                    userAnswers.remove(dcOptionUtil.getValue());
                    userIds.removeAll(Collections.singletonList(dcOptionUtil.getId()));

                } else {
                    if(numbersOfQuestionToAnswer > 0) {
                        numbersOfQuestionToAnswer--;

                        if (option.isCorrect) {
                            tempCorrectAnswer++;
                        }

                        clickedViewTagList.add(view.getTag());
                        userAnswers.add(dcOptionUtil.getValue());
                        userIds.add(dcOptionUtil.getId());
                    }
                }

                if (numbersOfQuestionToAnswer == 0) {
                    showOverlayLayout(true);
                    clickedViewTagList.clear();

                    buttonManager.enableCountdown(false, false, R.id.donut_progress_replay, TIMEOUT_MILLIS);

                    disableAllButton();

                    StringBuilder textAnswerBuilder = new StringBuilder();
                    String myString = "";

                    for (String string : userAnswers) {
                        textAnswerBuilder.append(myString);
                        textAnswerBuilder.append(string);
                        myString = ", ";
                    }

                    userResponse.setUserAnswerTextOnScreen(textAnswerBuilder.toString());

                    StringBuilder correctBuilder = new StringBuilder();
                    myString = "";

                    for (String string : correctAnswers) {
                        correctBuilder.append(myString);
                        correctBuilder.append(string);
                        myString = ", ";
                    }

                    userResponse.setCorrectAnswerTextOnScreen(correctBuilder.toString());

                    boolean isCorrect = false;
                    // The answer is correct only when the count of correct picks equals the count
                    // of correct options. With 3 correct options, picks of correct, correct, wrong
                    // give 2, which is wrong.
                    if (multipleCorrectAnswer == tempCorrectAnswer) {
                        isCorrect = true;
                    }

                    postAnsweringComprehension(isCorrect, option);
                    // Reset so the next question starts counting from zero.
                    tempCorrectAnswer = 0;
                }

                break;
            case "reorderingAnswer":
                new CustomAnim(context).bounceAnim(view);

                if(numbersOfQuestionToAnswer > 0) {
                    numbersOfQuestionToAnswer--;
                    // The word is disabled once picked, so it cannot be added to the sequence
                    // twice.
                    view.setClickable(false);

                    if (option.isCorrect) {
                        String viewTag = "";

                        if (view instanceof FancyButton) {
                            viewTag = ((FancyButton) view).getText().toString();
                        } else {
                            // Reordering options must be FancyButton views, because their label
                            // text is what gets compared with correctOrder.
                            throw new ClassCastException("Can not identify view with id : " + view.getTag());
                        }

                        storeTempKeywords(viewTag);
                    }

                }

                userAnswers.add(dcOptionUtil.getValue());
                userIds.add(dcOptionUtil.getId());

                if(numbersOfQuestionToAnswer == 0) {
                    showOverlayLayout(true);

                    buttonManager.enableCountdown(false, false, R.id.donut_progress_replay, TIMEOUT_MILLIS);

                    disableAllButton();

                    boolean isCorrect = false;
                    // This is List.equals, so order matters. Only correct options add keywords,
                    // and the sequence of taps must match correctOrder exactly.
                    if (selectedCompre.correctOrder.equals(tempKeywordsReordering)) {
                        isCorrect=true;
                    }

                    postAnsweringComprehension(isCorrect, option);
                    tempKeywordsReordering.clear();
                }

                break;
            case "srAnswerAndSingleAnswer":
                // A tap replaces a spoken answer, so any recording in progress is cancelled and
                // the paused countdown resumes.
                if(isRecording) {
                    cancelRecord();
                    resumeCountdown();
                }

                showOverlayLayout(true);
                new CustomAnim(context).bounceAnim(view);

                buttonManager.enableCountdown(false, false, R.id.donut_progress_replay, TIMEOUT_MILLIS);

                disableAllButton();

                userAnswers.add(dcOptionUtil.getValue());
                userIds.add(dcOptionUtil.getId());

                postAnsweringComprehension(option.isCorrect, option);

                break;
            case "srAnswerAndFillOnTheBlank":
                if(isRecording) {
                    cancelRecord();
                    resumeCountdown();
                }

                if(!numberOfOptionClicked.containsKey(option)) {
                    numberOfOptionClicked.put(option, 1);
                    userAnswers.add(dcOptionUtil.getValue());
                    userIds.add(dcOptionUtil.getId());
                } else {
                    numberOfOptionClicked.put(option, numberOfOptionClicked.get(option) + 1);
                    userAnswers.remove(dcOptionUtil.getValue());
                    userIds.removeAll(Collections.singletonList(dcOptionUtil.getId()));
                }

                new CustomAnim(context).bounceAnim(view);

                // Stripping everything but letters and digits also removes spaces, so "Don't go!"
                // becomes "Dontgo" before the check.
                String contentCorrectTrimmed = selectedCompre.contentCorrect.replaceAll("[^A-Za-z0-9]", "").trim();

                if(numberOfOptionClicked.get(option) > 1) {
                    viewGenerateManager.clearContentClick(option);
                    numberOfOptionClicked.remove(option);
                    showOverlayLayout(false);
                }

                // The completion target here is the number of correct options, not the number of
                // blanks as in fillOnTheBlank.
                if(numberOfOptionClicked.size() == multipleCorrectAnswer) {
                    showOverlayLayout(true);

                    buttonManager.setVisibilityButton(true,
                            R.id.layout_replay_button,
                            R.id.layout_record_button,
                            R.id.layout_text_button);

                    buttonManager.enableCountdown(false, R.id.donut_progress_replay);

                    String textFillInTheBlank = viewGenerateManager.getTextFillInTheBlank();
                    counterLeft = buttonManager.pauseCountdown(R.id.donut_progress_replay);

                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    View dialogConfirm = layoutInflater.inflate(R.layout.layout_dialog_confirm, viewMaster, false);

                    boolean isCorrect = false;

                    if (textFillInTheBlank != null) {
                        isCorrect = (Boolean) comprehensionListener.onCompleteFillOnTheBlank(dialogConfirm, textFillInTheBlank, contentCorrectTrimmed).second;
                    }

                    postAnsweringComprehension(isCorrect, option);
                }

                break;
            case "srAnswerAndReorderingAnswer":
                if(isRecording) {
                    cancelRecord();
                    resumeCountdown();
                }

                if(numbersOfQuestionToAnswer > 0) {
                    numbersOfQuestionToAnswer--;

                    view.setClickable(false);

                    if (option.isCorrect) {
                        String viewTag = "";

                        if (view instanceof FancyButton) {
                            viewTag = ((FancyButton) view).getText().toString();
                        } else {
                            throw new ClassCastException("Can not identify view with id : " + view.getTag());
                        }

                        storeTempKeywords(viewTag);
                    }

                }

                userAnswers.add(dcOptionUtil.getValue());
                userIds.add(dcOptionUtil.getId());

                if(numbersOfQuestionToAnswer == 0) {
                    showOverlayLayout(true);

                    buttonManager.enableCountdown(false, false, R.id.donut_progress_replay, TIMEOUT_MILLIS);

                    disableAllButton();

                    boolean isCorrect = false;
                    if (selectedCompre.correctOrder.equals(tempKeywordsReordering)) {
                        isCorrect=true;
                    }

                    postAnsweringComprehension(isCorrect, option);
                    tempKeywordsReordering.clear();
                }

                break;
            case "inputAnswer":
            case "inputAnswerTypeIn":
                showOverlayLayout(true);

                buttonManager.enableCountdown(false, false, R.id.donut_progress_replay, TIMEOUT_MILLIS);

                disableAllButton();

                List<String> textAnswerInput = viewGenerateManager.getTextAnswerInput();
                boolean isAnswerCorrect;
                double newShufflerLvl;
                String[] questionOnScreen;

                questionOnScreen = addPunctuationToArray(selectedCompre.contentCorrect.split("\\s+"));

                LinearLayout layoutInputAnswer = (LinearLayout) ((RelativeLayout) viewGenerateManager.getViewAnswerInput()).getChildAt(0);
                String stringAnswer = "";

                for(int i=0; i<textAnswerInput.size(); i++){
                    stringAnswer+=textAnswerInput.get(i);
                }

                stringAnswer=AppUtil.removePunctuationButSingleQuote(stringAnswer).replaceAll("\\s","");
                String mContentCorrectTrimmed = AppUtil.removePunctuationButSingleQuote(selectedCompre.contentCorrect).replaceAll("\\s","");

                Log.d("inputAnswer", "stringAnswer: " + stringAnswer + " vs mContentCorrectTrimmed: " + mContentCorrectTrimmed);

                if (stringAnswer.equals(mContentCorrectTrimmed)) {
                    isAnswerCorrect = true;
                    changeEditTextColor(true, layoutInputAnswer, questionOnScreen);
                    newShufflerLvl = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName, lessonDataMaster.lessonName, currentShufflerLvl, false, true);
                } else {
                    isAnswerCorrect = false;
                    changeEditTextColor(false, layoutInputAnswer, questionOnScreen);
                    newShufflerLvl = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName, lessonDataMaster.lessonName, currentShufflerLvl, false, false);
                }

                // Locale.ROOT keeps '.' as the decimal separator, so Float.parseFloat can read the
                // stored level back. One decimal is kept, so 1.26 is stored as "1.3".
                String stringNewLevel=String.format(Locale.ROOT, "%.1f", newShufflerLvl);
                DSAPreferences.getInstance(context).setCurrentLevel(stringNewLevel);

                // Join the typed pieces, separating them by a space unless the next piece is an ending character
                StringBuilder stringBuilder = new StringBuilder();
                for(int i = 0; i< textAnswerInput.size(); ){
                    stringBuilder.append(textAnswerInput.get(i));
                    i++;
                    if(i< textAnswerInput.size() && !viewGenerateManager.checkEndChar(textAnswerInput.get(i)).equals(textAnswerInput.get(i))) {
                        stringBuilder.append(" ");
                    }
                }

                String[] questionTextOnScreen = viewGenerateManager.getQuestionTextOnScreen().split("\\s");
                // The expected answers and options are rebuilt from the blanks just compared, so
                // earlier entries must not remain.
                correctAnswers.clear();
                dcOptions.clear();

                // A word of contentCorrect becomes an expected answer wherever it differs from the
                // on-screen word at the same position. Splitting on single whitespace means the
                // on-screen text must not have more tokens than contentCorrect.
                for(int i=0; i< questionTextOnScreen.length; i++) {
                    String[] stringCorrectArray = this.contentCorrect.split("\\s");

                    if(!(questionTextOnScreen[i].equals(stringCorrectArray[i]))) {
                        String correctAnswer = AppUtil.removePunctuation(stringCorrectArray[i]);
                        correctAnswers.add(correctAnswer);
                    }
                }

                // This replaces the list reference rather than filling the existing list.
                userAnswers = viewGenerateManager.getTextUserAnswerInput();
                userResponse.setUserAnswerTextOnScreen(stringBuilder.toString());

                postAnsweringComprehension(isAnswerCorrect, option);

                break;
        }
    }

    /**
     * Inserts, after word i, the entry that getAnswerInputPair holds for key i. For example,
     * ["Hi","there"] with {0:","} becomes ["Hi",",","there"].
     */
    private String[] addPunctuationToArray(String[] strings) {
        ArrayList<String> stringArrayList = new ArrayList<>();

        for (int i=0; i<strings.length; i++) {
            if (viewGenerateManager.getAnswerInputPair().containsKey(i)) {
                stringArrayList.add(strings[i]);
                stringArrayList.add((String) viewGenerateManager.getAnswerInputPair().get(i));
            } else {
                stringArrayList.add(strings[i]);
            }
        }

        strings = new String[stringArrayList.size()];
        strings = stringArrayList.toArray(strings);
        return strings;
    }

    /**
     * Counts words containing "___", using only the first content of each question that has a
     * blank. For "I ___ to ___." this gives 2, and "___," also counts.
     */
    private int fobNumberOfCorrectAnswer(LessonDataMaster.Comprehension selectedComprehension) {
        int answerFillOnTheBlank = 0;
        for (LessonDataMaster.Question question: selectedComprehension.questions) {
            for (LessonDataMaster.QContent qContent: question.QContentList) {
                if (!qContent.content.contains("___")) {
                    continue;
                }

                String[] string = qContent.content.split(" ");
                for (String word: string) {
                    if (word.contains("___")) {
                        answerFillOnTheBlank++;
                    }
                }
                break;
            }
        }

        return answerFillOnTheBlank;
    }

    private void storeTempKeywords(String viewText) {
        tempKeywordsReordering.add(viewText);
    }

    private float getCurrentShufflerLvl() {
        String currentLevel = DSAPreferences.getInstance(context).getCurrentLevel();
        return Float.parseFloat(currentLevel);
    }

    /**
     * Stored with one decimal using Locale.ROOT, so getCurrentShufflerLvl can parse it.
     */
    private void setCurrentShufflerLvl(float level) {
        String stringLevel=String.format(Locale.ROOT, "%.1f", level);
        DSAPreferences.getInstance(context).setCurrentLevel(stringLevel);
    }

}
