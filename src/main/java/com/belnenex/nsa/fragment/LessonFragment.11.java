package com.belnenex.nsa.fragment;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.belnenex.nsa.R;
import com.belnenex.nsa.impl.ComprehensionListenerImpl;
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
 * Runs a lesson screen and reacts to animation, audio, button, speech and dialog callbacks. Answer
 * taps are scored per comprehension type.
 */
public class LessonFragment extends Fragment implements
        AnimationListener,
        ButtonListener,
        ViewListener,
        AudioListener,
        SpeechRecognizerListener,
        PauseDialogListener,
        StartLessonListener,
        StudyRecordResponseListener,
        ErrorDialogFragment.OnDialogFragmentClickListener {

    // Managers
    private AnimationManager animationManager;
    private AudioManager audioManager;
    private ButtonManager buttonManager;
    private ViewGeneratorManager viewGenerateManager = null;

    private Context context;
    private RelativeLayout viewMaster;

    // Data Holder
    private int currentFlowPosition = 0;
    private String type = "";
    private String contentCorrect = "";
    public ArrayList<Object> clickedViewTagList = new ArrayList<>();

    // Flag
    private boolean isOverlayLayoutShown = false;
    private boolean isRecording = false;
    private boolean isWaitingAnswer = false;
    private boolean isAllowViewInterruption = false;
    /**
     * Countdown length passed to the replay countdown; public and mutable, so any holder of the
     * fragment can change it.
     */
    public int TIMEOUT_MILLIS = 15000; // 15 sec
    private float counterLeft;
    private ArrayList<String> tempKeywordsReordering;
    ComprehensionListenerImpl comprehensionListener;
    HashMap<LessonDataMaster.Option,Integer> numberOfOptionClicked;
    int numbersOfQuestionToAnswer,tempCorrectAnswer;
    String finishTime;
    List<Integer> userIds, chosenPlaylistFlowIndexes;
    List<String> userAnswers, correctAnswers;
    List<DataCollectionOption> dcOptions;
    List<LessonDataMaster.Comprehension> comprehensionList;
    UserResponse userResponse;
    LessonDataMaster lessonDataMaster;

    /**
     * Handles a tap on an answer option. Interruptible audio, animation and recording are stopped,
     * then the tap is scored according to the current comprehension's type.
     */
    @Override
    public void onViewClicked(View view, LessonDataMaster.Option option) {
        boolean hasNotOption = false;
        boolean hasGoToPlaylist = false;
        LessonDataMaster.ClickAction mClickActionGoToPlaylist = null;
        for (LessonDataMaster.ClickAction action : option.clickActionList) {
            if (action.type.equals("notOption"))
                hasNotOption = true;
            if (action.type.equals("goToPlaylist")) {
                hasGoToPlaylist = true;
                mClickActionGoToPlaylist = action;
            }
        }

        // The stored level is parsed before the type checks, so every click relies on it being a
        // '.'-decimal number. That is why it is written with Locale.ROOT below.
        float currentLevelShuffler = Float.parseFloat(DSAPreferences.getInstance(context).getCurrentLevel());
        // Random flows always take their comprehension from the first chosen index; other flows
        // follow currentFlowPosition.
        int pos = type.equals("random") ? chosenPlaylistFlowIndexes.get(0) : chosenPlaylistFlowIndexes.get(currentFlowPosition);
        LessonDataMaster.Comprehension comprehension = comprehensionList.get(pos);
        // Once a single-answer question is answered (overlay shown), further taps must not change
        // the content's click state.
        if (!comprehension.type.equalsIgnoreCase("singleAnswer") || !isOverlayLayoutShown) {
            viewGenerateManager.setContentClickAction(option);
        }

        if (isAllowViewInterruption) {
            animationManager.pause();
            audioManager.stop();
            if (isRecording)
                cancelRecord();
        }

        // This number is used in two ways: multipleAnswer compares it with tempCorrectAnswer, and
        // srAnswerAndFillOnTheBlank treats it as the number of selections that ends the question.
        int correctAnswerDuringLesson = 0;
        for (LessonDataMaster.Option optionOther : comprehension.options) {
            if (optionOther.isCorrect)
                correctAnswerDuringLesson += 1;
        }
        // Add Click Effect for Image View
        if (view instanceof DSAImageView)
            ((DSAImageView) view).playGifDrawable(2);

        // An option marked both notOption and goToPlaylist only navigates. It records no answer
        // and stops waiting for one.
        if (hasNotOption && hasGoToPlaylist) {
            buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
            onViewClicked(view, mClickActionGoToPlaylist);
            isWaitingAnswer = false;

        } else {
            // Every option id is expected to have a dcOptions entry. If several match, the last
            // one wins. If none match, dataCollectionOption stays null and the branches below that
            // read its value throw.
            DataCollectionOption dataCollectionOption = null;
            for(DataCollectionOption dcOption: dcOptions){
                if(option.optionId == dcOption.getId()){
                    dataCollectionOption = dcOption;
                }
            }

            finishTime = AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime());
            userResponse.setDuration(buttonManager.getAnswerDuration());
            switch (comprehension.type) {
                case "multipleAnswer": {
                    new CustomAnim(context).bounceAnim(view);

                    // Tapping an already selected view deselects it and gives its slot back, so
                    // selection toggles.
                    if (clickedViewTagList.contains(view.getTag())) {
                        viewGenerateManager.clearContentClick(option);
                        numbersOfQuestionToAnswer += 1;
                        if(option.isCorrect){
                            tempCorrectAnswer-=1;
                        }
                        clickedViewTagList.remove(view.getTag());
                        userAnswers.remove(dataCollectionOption.getValue());
                        userIds.removeAll(Collections.singletonList(dataCollectionOption.getId()));
                    } else {
                        // Once all slots are used, further new selections are ignored until one is
                        // deselected.
                        if (numbersOfQuestionToAnswer > 0) {
                            numbersOfQuestionToAnswer -= 1;
                            if(option.isCorrect){
                                tempCorrectAnswer+=1;
                            }
                            clickedViewTagList.add(view.getTag());
                            userAnswers.add(dataCollectionOption.getValue());
                            userIds.add(dataCollectionOption.getId());
                        }
                    }
                    if (numbersOfQuestionToAnswer == 0) {
                        showOverlayLayout(true);
                        clickedViewTagList.clear();
                        buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                        disableAllButton();
                        String answered = "";
                        String answeredSeparator = "";
                        for (String userAnswer : userAnswers) {
                            // Joins with ", ", e.g. ["cat", "dog"] becomes "cat, dog".
                            answered += answeredSeparator + userAnswer;
                            answeredSeparator = ", ";
                        }
                        userResponse.setUserAnswerTextOnScreen(answered);
                        String correct = "";
                        String correctSeparator = "";
                        for (String correctAnswer :correctAnswers) {
                            correct += correctSeparator + correctAnswer;
                            correctSeparator = ", ";
                        }
                        userResponse.setCorrectAnswerTextOnScreen(correct);
                        // The answer is right only when the correct picks equal the number of
                        // correct options. Wrong picks never change tempCorrectAnswer but still
                        // use up a slot. With 2 correct options out of 4 and two slots, picking
                        // both correct gives 2 == 2; one correct and one wrong gives 1 != 2.
                        postAnsweringComprehension(correctAnswerDuringLesson == tempCorrectAnswer, option);
                        // Reset so the next multiple-answer question starts counting from zero.
                        tempCorrectAnswer = 0;
                    }
                    break;
                }

                case "inputAnswer":
                case "inputAnswerTypeIn": {
                    showOverlayLayout(true);
                    buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                    disableAllButton();

                    List<String> textUserInput = viewGenerateManager.getTextAnswerInput();
                    String[] questionContent = comprehension.contentCorrect.split("\\s+");
                    questionContent = addPunctuationToArray(questionContent);

                    RelativeLayout layout = (RelativeLayout) viewGenerateManager.getViewAnswerInput();
                    LinearLayout linearLayout = (LinearLayout)layout.getChildAt(0);
                    String stringAnswer = "";
                    for (int i = 0; i < textUserInput.size(); i++) {
                        stringAnswer += textUserInput.get(i);
                    }
                    // All whitespace is removed from both sides, and both pass through the same
                    // filter, so spacing between the typed pieces never affects the match.
                    String stringAnswerWithoutPunctuation = AppUtil.removePunctuationButSingleQuote(stringAnswer).replaceAll("\\s","");
                    String mContentCorrectWithoutPunctuation =  AppUtil.removePunctuationButSingleQuote(comprehension.contentCorrect).replaceAll("\\s","");
                    Log.d("inputAnswer", "stringAnswer: " + stringAnswerWithoutPunctuation + " vs mContentCorrectTrimmed: " + mContentCorrectWithoutPunctuation);
                    double newShufflerLevel = -1;
                    boolean isAnswerCorrect;
                    if (stringAnswerWithoutPunctuation.equals(mContentCorrectWithoutPunctuation)) {
                        changeEditTextColor(true, linearLayout, questionContent);
                        isAnswerCorrect = true;
                        newShufflerLevel = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName, lessonDataMaster.lessonName, currentLevelShuffler, false, isAnswerCorrect);
                    } else {
                        changeEditTextColor(false, linearLayout, questionContent);
                        isAnswerCorrect = false;
                        newShufflerLevel = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName, lessonDataMaster.lessonName, currentLevelShuffler, false, isAnswerCorrect);
                    }
                    // Locale.ROOT keeps '.' as the decimal mark so Float.parseFloat can read the
                    // value back. With one decimal place, 3.25 is stored as "3.3".
                    String newShufflerLevelFormatted = String.format(Locale.ROOT, "%.1f", newShufflerLevel);
                    DSAPreferences.getInstance(context).setCurrentLevel(newShufflerLevelFormatted);

                    //assign value for user response on screen, and correct answer
                    String answered = "";

                    for (int i = 0; i < textUserInput.size(); i++){
                        answered += textUserInput.get(i);
                        if((i + 1) < textUserInput.size() && !viewGenerateManager.checkEndChar(textUserInput.get(i+1)).equals(textUserInput.get(i+1))){
                            answered += " ";
                        }
                    }

                    // Words are compared position by position with the field contentCorrect, not
                    // the comprehension's; each word that differs from the screen text is taken as
                    // an expected answer. The field must have at least as many
                    // whitespace-separated words as the on-screen question, or the index lookup
                    // throws.
                    String questionTextOnScreen[] = viewGenerateManager.getQuestionTextOnScreen().split("\\s");
                    // Both lists are refilled per question. After dcOptions is cleared, a later
                    // click finds no matching entry until it is repopulated.
                    correctAnswers.clear();
                    dcOptions.clear();
                    for (int j = 0; j < questionTextOnScreen.length; j++) {
                        String correctAnswerTextInput[] = this.contentCorrect.split("\\s");
                        if(!questionTextOnScreen[j].equals(correctAnswerTextInput[j])){
                            correctAnswers.add(AppUtil.removePunctuation(correctAnswerTextInput[j]));
                        }
                    }

                    // This replaces the list reference instead of adding to the old list.
                    userAnswers =  viewGenerateManager.getTextUserAnswerInput();
                    userResponse.setUserAnswerTextOnScreen(answered);
                    postAnsweringComprehension(isAnswerCorrect, option);
                    break;
                }

                case "fillOnTheBlank": {
                    int numberOfCorrectAnswer = fobNumberOfCorrectAnswer(comprehension);
                    // The count per option implements a toggle: the first tap selects and records
                    // the answer, and the second tap brings the count to 2, which is undone just
                    // below.
                    if (!numberOfOptionClicked.containsKey(option)){
                        numberOfOptionClicked.put(option, 1);
                        userAnswers.add(dataCollectionOption.getValue());
                        userIds.add(dataCollectionOption.getId());
                    } else {
                        numberOfOptionClicked.put(option, numberOfOptionClicked.get(option)+1);
                        userAnswers.remove(dataCollectionOption.getValue());
                        userIds.removeAll(Collections.singletonList(dataCollectionOption.getId()));
                    }

                    new CustomAnim(context).bounceAnim(view);
                    String contentCorrectViewString = comprehension.contentCorrect;
                    if (numberOfOptionClicked.get(option) > 1) {
                        viewGenerateManager.clearContentClick(option);
                        numberOfOptionClicked.remove(option);
                        showOverlayLayout(false);
                    }

                    // The question ends when the number of distinct selected options equals the
                    // number of blanks.
                    if (numberOfOptionClicked.size() == numberOfCorrectAnswer) {
                        showOverlayLayout(true);
                        buttonManager.setVisibilityButton(true, R.id.layout_replay_button, R.id.layout_record_button, R.id.layout_text_button);
                        buttonManager.enableCountdown(false, R.id.donut_progress_replay);
                        // Check if it is correct

                        String userAnswerTextOnScreen = viewGenerateManager.getTextFillInTheBlank();

                        counterLeft = buttonManager.pauseCountdown(R.id.donut_progress_replay);
                        // Inflated with attachToRoot false, so viewMaster only supplies layout
                        // parameters and the dialog view is not added to it.
                        View viewDialog = LayoutInflater.from(context).inflate(R.layout.layout_dialog_confirm, viewMaster, false);
                        boolean correctAnswerFlag = false;
                        if (userAnswerTextOnScreen != null)
                            correctAnswerFlag = (boolean) comprehensionListener.onCompleteFillOnTheBlank(viewDialog, userAnswerTextOnScreen, contentCorrectViewString).second;

                        userResponse.setUserAnswerTextOnScreen(userAnswerTextOnScreen);

                        // A missing fill-in text always counts as a wrong answer.
                        boolean isCorrect = userAnswerTextOnScreen != null ? correctAnswerFlag : false;
                        postAnsweringComprehension(isCorrect, option);
                    }
                    break;
                }

                case "reorderingAnswer": {
                    new CustomAnim(context).bounceAnim(view);
                    // Each tap uses one slot and makes the view unclickable so the same word
                    // cannot be picked twice. Only correct options' texts are kept, in tap order.
                    if (numbersOfQuestionToAnswer > 0) {
                        numbersOfQuestionToAnswer -= 1;
                        view.setClickable(false);
                        if (option.isCorrect) {
                            if (view instanceof FancyButton) {
                                FancyButton fb = (FancyButton) view;
                                String text = fb.getText().toString();
                                storeTempKeywords(text);
                            } else {
                                // Correct reordering options must be FancyButtons, since their
                                // text is what gets compared.
                                throw new ClassCastException("Can not identify view with id : " + view.getTag());
                            }
                        }
                    }
                    userAnswers.add(dataCollectionOption.getValue());
                    userIds.add(dataCollectionOption.getId());
                    if (numbersOfQuestionToAnswer == 0) {
                        showOverlayLayout(true);
                        buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                        disableAllButton();

                        // List equality, so both order and size count: correctOrder [I, am, fine]
                        // against taps am, I, fine is false.
                        boolean correctAnswerFlag = comprehension.correctOrder.equals(tempKeywordsReordering);
                        postAnsweringComprehension(correctAnswerFlag, option);
                        // Cleared so the next reordering question starts with an empty sequence.
                        tempKeywordsReordering.clear();
                    }
                    break;
                }

                case "singleAnswer": {
                    // Only the first tap counts; taps after the overlay appears do nothing.
                    if (!isOverlayLayoutShown) {
                        showOverlayLayout(true);
                        new CustomAnim(context).bounceAnim(view);
                        buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                        disableAllButton();
                        userAnswers.add(dataCollectionOption.getValue());
                        userIds.add(dataCollectionOption.getId());
                        // The correct answer text is set here only when no contentCorrect is held
                        // and a correct answer is already known.
                        if (contentCorrect.isEmpty() && correctAnswers.size() > 0)
                            userResponse.setCorrectAnswerTextOnScreen(correctAnswers.get(0));
                        userResponse.setUserAnswerTextOnScreen(dataCollectionOption.getValue());
                        postAnsweringComprehension(option.isCorrect, option);
                    }
                    break;
                }

                case "srAnswerAndSingleAnswer": {
                    // A tap during recording cancels it and restarts the countdown before the
                    // countdown is turned off below.
                    if (isRecording) {
                        cancelRecord();
                        resumeCountdown();
                    }
                    showOverlayLayout(true);
                    new CustomAnim(context).bounceAnim(view);
                    buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                    disableAllButton();
                    userAnswers.add(dataCollectionOption.getValue());
                    userIds.add(dataCollectionOption.getId());
                    postAnsweringComprehension(option.isCorrect, option);
                    break;
                }

                case "srAnswerAndFillOnTheBlank": {
                    if (isRecording) {
                        cancelRecord();
                        resumeCountdown();
                    }
                    if (!numberOfOptionClicked.containsKey(option)){
                        numberOfOptionClicked.put(option, 1);
                        userAnswers.add(dataCollectionOption.getValue());
                        userIds.add(dataCollectionOption.getId());
                    } else {
                        numberOfOptionClicked.put(option, numberOfOptionClicked.get(option)+1);
                        userAnswers.remove(dataCollectionOption.getValue());
                        userIds.removeAll(Collections.singletonList(dataCollectionOption.getId()));
                    }
                    new CustomAnim(context).bounceAnim(view);
                    String contentCorrectTrimmed = "";
                    // A null contentCorrect is reported with a toast and then compared as an empty
                    // string.
                    if (comprehension.contentCorrect == null) {
                        Toast.makeText(context, "contentCorrect is null", Toast.LENGTH_SHORT).show();
                    } else {
                        // Removes every character outside A-Z, a-z and 0-9, spaces included: "It's
                        // a cat." becomes "Itsacat".
                        contentCorrectTrimmed = comprehension.contentCorrect.replaceAll("[^A-Za-z0-9]", "").trim();
                    }
                    if (numberOfOptionClicked.get(option) > 1) {
                        viewGenerateManager.clearContentClick(option);
                        numberOfOptionClicked.remove(option);
                        showOverlayLayout(false);
                    }
                    // This variant ends on the count of correct options, not on the number of
                    // blanks.
                    if (numberOfOptionClicked.size() == correctAnswerDuringLesson) {
                        showOverlayLayout(true);
                        buttonManager.setVisibilityButton(true, R.id.layout_replay_button, R.id.layout_record_button, R.id.layout_text_button);
                        buttonManager.enableCountdown(false, R.id.donut_progress_replay);
                        // Check if it is correct

                        String userAnswerTextOnScreen = viewGenerateManager.getTextFillInTheBlank();

                        counterLeft = buttonManager.pauseCountdown(R.id.donut_progress_replay);
                        View viewDialog = LayoutInflater.from(context).inflate(R.layout.layout_dialog_confirm, viewMaster, false);
                        boolean correctAnswerFlag = false;
                        if (userAnswerTextOnScreen != null)
                            correctAnswerFlag = (boolean) comprehensionListener.onCompleteFillOnTheBlank(viewDialog, userAnswerTextOnScreen, contentCorrectTrimmed).second;

                        boolean isCorrect = userAnswerTextOnScreen != null ? correctAnswerFlag : false;
                        postAnsweringComprehension(isCorrect, option);
                    }
                    break;
                }

                case "srAnswerAndReorderingAnswer": {
                    if (isRecording) {
                        cancelRecord();
                        resumeCountdown();
                    }
                    if (numbersOfQuestionToAnswer > 0) {
                        numbersOfQuestionToAnswer = numbersOfQuestionToAnswer - 1;
                        view.setClickable(false);
                        if (option.isCorrect) {
                            if (view instanceof FancyButton) {
                                FancyButton fb = (FancyButton) view;
                                String text = fb.getText().toString();
                                storeTempKeywords(text);
                            } else {
                                throw new ClassCastException("Can not identify view with id : " + view.getTag());
                            }
                        }
                    }
                    userAnswers.add(dataCollectionOption.getValue());
                    userIds.add(dataCollectionOption.getId());
                    if (numbersOfQuestionToAnswer == 0) {
                        showOverlayLayout(true);
                        buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                        disableAllButton();

                        boolean correctAnswerFlag = comprehension.correctOrder.equals(tempKeywordsReordering);
                        postAnsweringComprehension(correctAnswerFlag, option);
                        tempKeywordsReordering.clear();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Inserts each paired answer-input string right after the word at its index. For example,
     * ["Hi", "there"] with pair {0: ","} gives ["Hi", ",", "there"].
     */
    private String[] addPunctuationToArray(String[] questionContent) {
        List<String> stringList = new ArrayList<String>();
        for(int i = 0; i < questionContent.length; i++){
            if(viewGenerateManager.getAnswerInputPair().containsKey(i)){
                stringList.add(questionContent[i]);
                stringList.add((String) viewGenerateManager.getAnswerInputPair().get(i));

            } else {
                stringList.add(questionContent[i]);
            }
        }
        return stringList.toArray(new String[stringList.size()]);
    }

    /**
     * Counts the blanks in a fill-in-the-blank comprehension. Per question, only the first content
     * containing "___" is read, and each space-separated token containing "___" counts as one
     * blank. Entries sharing a viewId replace each other rather than add up. For example, "I ___
     * to ___ school" gives 2, and two questions on one viewId with 2 and then 3 blanks give 3.
     */
    private int fobNumberOfCorrectAnswer(LessonDataMaster.Comprehension comprehension){
        List<HashMap<String, Object>> fobOptions = new ArrayList<>();
        for (LessonDataMaster.Question question : comprehension.questions) {
            for (LessonDataMaster.QContent qContent : question.QContentList) {
                if (qContent.content.contains("___")) { // Blank ditemukan
                    // Splitting on single spaces means "___," still counts, a run like "______"
                    // counts once, and empty tokens from double spaces never count.
                    String[] tempList = qContent.content.split(" ");
                    int numberToFilled = 0;
                    for (String str : tempList) {
                        if (str.contains("___"))
                            numberToFilled++;
                    }
                    if (fobOptions.size() > 0) {
                        int searchIndex = 0;
                        boolean keyExist = false;
                        for (int i = 0; i < fobOptions.size(); i++) {
                            if (qContent.viewId.equals(fobOptions.get(i).get("viewId"))) {
                                keyExist = true;
                                searchIndex = i;
                                break;
                            }
                        }
                        if (!keyExist) {  // Ga ada di option, insert baru
                            HashMap<String, Object> newHashMap = new HashMap<>();
                            newHashMap.put("viewId", qContent.viewId);
                            newHashMap.put("content", qContent.content);
                            newHashMap.put("numberToFilled", numberToFilled);
                            fobOptions.add(newHashMap);
                        } else {  // Ditemukan, update option
                            HashMap<String, Object> exist = fobOptions.get(searchIndex);
                            exist.put("viewId", qContent.viewId);
                            exist.put("content", qContent.content);
                            exist.put("numberToFilled", numberToFilled);
                            fobOptions.set(searchIndex, exist);
                        }
                    } else {
                        HashMap<String, Object> hashMap = new HashMap<>();
                        hashMap.put("viewId", qContent.viewId);
                        hashMap.put("content", qContent.content);
                        hashMap.put("numberToFilled", numberToFilled);
                        fobOptions.add(hashMap);
                    }
                    break;
                }
            }
        }

        int totalNumberToFilled = 0;
        for(int i = 0; i < fobOptions.size(); i++){
            totalNumberToFilled += (int) fobOptions.get(i).get("numberToFilled");
        }

        return totalNumberToFilled;
    }

    private void storeTempKeywords(String text) {
        tempKeywordsReordering.add(text);
    }

    /**
     * Reads the level written by setCurrentShufflerLvl; both sides use the same one-decimal,
     * '.'-decimal format.
     */
    private float getCurrentShufflerLvl() {
        return Float.parseFloat(DSAPreferences.getInstance(context).getCurrentLevel());
    }

    private void setCurrentShufflerLvl(float newShufflerLvl) {
        String shufflerLevelToStore = String.format(Locale.ROOT, "%.1f", newShufflerLvl);
        DSAPreferences.getInstance(context).setCurrentLevel(shufflerLevelToStore);
    }
}
