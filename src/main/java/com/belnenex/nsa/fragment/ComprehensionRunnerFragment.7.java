package com.belnenex.nsa.fragment;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.belnenex.nsa.ProMenuActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.CPManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.DsaStudyRecord;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.Constant;
import com.belnenex.nsa.util.CustomAnim;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.TinyDB;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ComprehensionRunnerFragment extends Fragment implements AnimationListener,
        ButtonListener, ViewListener, AudioListener, SpeechRecognizerListener,
        PauseDialogListener, ErrorDialogFragment.OnDialogFragmentClickListener {

    LessonDataMaster lessonDataMaster;
    private Context context;

    private NewStudyPathManager newStudyPathManager;
    private TinyDB tinyDb;
    private DsaStudyRecord dsaStudyRecord;

    private ViewGeneratorManager viewGenerateManager = null;

    private String nowPlaying = "";

    private ConstraintLayout constraintInfo;
    private boolean isCompInfoShown = false;

    private View overlayLayout, overlayLayoutButton;
    private boolean isOverlayLayoutShown = false;

    private ImageView upDownButton;

    private boolean isUserTypeMenu = false;

    private FragmentListener mListener;
    private Date startingAt, finishAt;
    /**
     * Public counters read by calculateCpPoint: this one is the question total, the next one the
     * speech-recognition attempts.
     */
    public int CURRENT_ANSWER_ATTEMPT_CP = 0;
    public int CURRENT_ANSWER_SR_ATTEMPT_CP = 0;
    private TextView textViewPoint;

    public int duration = -1;

    private int wordsCorrect = 0;
    public int AMOUNT_OF_PHRASE_PLAYED = 0;
    public int AMOUNT_OF_CORRECT_ANSWER = 0;
    private int AMOUNT_OF_PRESS_RECORD = 0;
    private ArrayList<String> tempKeywordsReordering = new ArrayList<>();

    /**
     * Stays -1 until createStudyRecord reads the stored custom points.
     */
    private int pointCompletionBonus = -1;
    private int pointAccuracy = 0;

    /**
     * Its size is recorded as the total number of questions.
     */
    private ArrayList<Integer> arrayAnswerAttempts = new ArrayList<>();

    // for records
    private int totalAnswerCorrect = 0;
    private int totalFirstAttemptCorrect = 0;
    private int totalAnswerAttempt = 0;
    private int totalSrCorrect = 0;
    private int totalSrFirstAttemptCorrect = 0;
    private int totalSrAttempt = 0;
    private int totalSrQuestion = 0;
    private int pointsInteractivityListening = 0;
    private int pointsInteractivityRepeating = 0;
    private int pointsInteractivityRecording = 0;
    private int pointsInteractivityComparing = 0;
    private int pointsInteractivityText = 0;
    private int pointsInteractivitySpeech = 0;
    private int pointsInteractivityAnswering = 0;
    private int pointsInteractivityCapped = 0;
    private int pointsInteractivityRaw = 0;
    private int totalRepeat = 0;
    private int totalFirstRepeat = 0;
    private int totalMic = 0;
    private int totalFirstMic = 0;

    /**
     * Filter for Comprehension activity. Change all EditText colors for comparing answer with correct answer.
     * @param isRevealAnswerPressed True if answer using revealed. False otherwise
     * @param container LinearLayout holding the rows of EditText views
     * @param currentCorrectAnswer String array of correct answer
     */
    private void changeEditTextColor(boolean isRevealAnswerPressed, LinearLayout container, String[] currentCorrectAnswer) {
        // Reset on every call, so the count only covers the blanks judged in this pass.
        wordsCorrect = 0;

        if (isRevealAnswerPressed) {
            // reveal answer pressed
            for (int x = 0; x < container.getChildCount(); x++) {
                LinearLayout l1 = ((LinearLayout) container.getChildAt(x));
                for (int y = 0; y < l1.getChildCount(); y++) {
                    if (l1.getChildAt(y) instanceof EditText) {
                        EditText editText = (EditText) l1.getChildAt(y);
                        editText.setTextColor(ContextCompat.getColor(context, R.color.correct_color));
                        editText.setEnabled(false);
                        editText.setFocusable(false);
                        // setup for counting blank comprehension sentence
                        wordsCorrect += 1;
                    }
                }
            }
        } else {

            // A single row holding a single child means the whole answer is typed into one field,
            // not into blanks inside the sentence. That child is cast to EditText.
            if (container.getChildCount() == 1 && ((LinearLayout) container.getChildAt(0)).getChildCount() == 1) {
                // for non-blanked comprehension
                EditText editText = (EditText) ((LinearLayout)container.getChildAt(0)).getChildAt(0);

                // Runs of whitespace count as one separator, so "I  am ok" gives the three words
                // I, am and ok. These are compared position by position with the correct answer.
                String[] answerWordsSplit = editText.getText().toString().split("\\s+");
                // Masking drops the alpha byte so the hex fits a font color attribute, e.g.
                // 0xFF4CAF50 becomes "#4caf50".
                String colorCorrect = "#" + Integer.toHexString(getResources().getColor(R.color.correct_color) & 0x00ffffff);

                String colorIncorrect = "#" + Integer.toHexString(getResources().getColor(R.color.incorrect_color) & 0x00ffffff);
                String appendAnswers = "";
                Log.d("inputAnswer", "colorCorrect: " + colorCorrect);

                for (int i = 0; i < answerWordsSplit.length; i++) {
                    Log.d("inputAnswer", "answerWordsSplit-"+i+ ": " + answerWordsSplit[i]);
                    // check if the index is within the correct answer array
                    if (i < currentCorrectAnswer.length) {
                        // Punctuation is stripped in the caller's array itself, so the caller sees
                        // the cleaned words after this call.
                        currentCorrectAnswer[i] = AppUtil.removePunctuation(currentCorrectAnswer[i]);
                            Log.d("inputAnswer", answerWordsSplit[i] + " vs " + currentCorrectAnswer[i]);

                        // Words are matched by position: the typed word at index i is compared
                        // only with correct word i.
                        if (answerWordsSplit[i].equalsIgnoreCase(currentCorrectAnswer[i])) {
                            appendAnswers += answerWordsSplit[i].replaceAll(answerWordsSplit[i], "<font color='" + colorCorrect + "'>" + answerWordsSplit[i] + "&nbsp;</font>");
                        } else {
                            appendAnswers += answerWordsSplit[i].replaceAll(answerWordsSplit[i], "<font color='" + colorIncorrect + "'>" + answerWordsSplit[i] + "&nbsp;</font>");
                        }
                    } else {
                        // the answer has more words than the correct answer
                        appendAnswers += answerWordsSplit[i].replaceAll(answerWordsSplit[i], "<font color='" + colorIncorrect + "'>" + answerWordsSplit[i] + "&nbsp;</font>");
                    }
                }

            } else {
                // for editText inside comprehension sentence
                int startCounting = 0;
                for (int x = 0; x < container.getChildCount(); x++) {
                    LinearLayout lParent = ((LinearLayout) container.getChildAt(x));
                    if (x > 0) {
                        // The answer array is indexed by flattened child position across all rows,
                        // counting every child view and not only blanks. With rows of 3 and 4
                        // children, child 1 of the second row maps to index 3 + 1 = 4, so the
                        // array needs one entry per child view, in row order.
                        startCounting += ((LinearLayout) container.getChildAt(x - 1)).getChildCount();
                    }

                    for (int y = 0; y < lParent.getChildCount(); y++) {


                        if (lParent.getChildAt(y) instanceof EditText) {
                            EditText editText = (EditText) lParent.getChildAt(y);

                            if ((y + startCounting) < currentCorrectAnswer.length) {
                                // Stripping happens just before comparing, so typed words are
                                // matched against punctuation-free answers.
                                currentCorrectAnswer[y + startCounting] = AppUtil.removePunctuation(currentCorrectAnswer[y + startCounting]);

                                // The blank path compares exactly and is case-sensitive, unlike
                                // the single-field path, which ignores case. Matched fields are
                                // locked so they cannot be edited again; wrong ones stay editable
                                // for another try.
                                if (currentCorrectAnswer[y + startCounting].equals(editText.getText().toString())) {
                                    editText.setTextColor(ContextCompat.getColor(context, R.color.correct_color));
                                    editText.setEnabled(false);
                                    editText.setFocusable(false);
                                    wordsCorrect += 1;
                                } else {
                                    editText.setTextColor(ContextCompat.getColor(context, R.color.incorrect_color));
                                }
                                editText.setText(editText.getText());
                            } else {
                                // index is past the end of the correct answer array
                                editText.setTextColor(ContextCompat.getColor(context, R.color.incorrect_color));
                            }

                        }
                    }
                }
            }
        }

    }


    /**
     * Stores a keyword for later reordering.
     * @param keyword keyword to store
     */
    private void storeTempKeywords (String keyword) {
        tempKeywordsReordering.add(keyword);
    }




    /**
     * Each value in the answer-input pair map is inserted right after the word at its key. For
     * example ["I","am","ok"] with {1: ","} gives ["I","am",",","ok"]. Keys at or beyond the array
     * length are never reached.
     */
    private String[] addPunctuationToArray(String[] original) {
        ArrayList<String> arrayNew = new ArrayList<>();
        for (int i = 0; i < original.length; i++) {
            if (viewGenerateManager.getAnswerInputPair().containsKey(i)) {
                arrayNew.add(original[i]);
                arrayNew.add((String) viewGenerateManager.getAnswerInputPair().get(i));
            } else {
                arrayNew.add(original[i]);
            }
        }
        return arrayNew.toArray(new String[arrayNew.size()]);
    }


    /**
     * For counting `___ ___ ___` phrases inside comprehension sentence
     * @param question current question of comprehension
     * @return number of `___` string
     */
    private int fobNumberOfCorrectAnswer(LessonDataMaster.Comprehension question) {
        // Counts the blank words in the first content of each question that holds "___". A word
        // counts once however many underscores it has, so "I ___ to ___ now" gives 2. Contents
        // sharing a viewId are counted once, with the latest question's count.
        ArrayList<HashMap<String, Object>> uniqueSyntaxList = new ArrayList<>();
        for (LessonDataMaster.Question qMain : question.questions) {
            for (LessonDataMaster.QContent qContent : qMain.QContentList) {
                if (qContent.content.contains("___")) {
                    int countUnderscores = 0;
                    // Splitting on a single space means a doubled space yields an empty token,
                    // which never counts as a blank.
                    for (String word : qContent.content.split(" ")) {
                        if (word.contains("___")) {
                            countUnderscores += 1;
                        }
                    }







                    if (uniqueSyntaxList.size() > 0) {

                        boolean isUnique = false;
                        int idx = 0;
                        // check if syntax is already exist or not
                        for (int i = 0; i < uniqueSyntaxList.size(); i++) {
                            // isUnique is set true when this viewId is already in the list, and
                            // its entry is then overwritten.
                            if (qContent.viewId.equals(uniqueSyntaxList.get(i).get("viewId"))) {
                                isUnique = true;
                                idx = i;
                                break;
                            }
                        }

                        // an entry with the same viewId exists: replace it with the latest values
                        if (isUnique) {
                            HashMap<String, Object> temp = uniqueSyntaxList.get(idx);
                            temp.put("viewId", qContent.viewId);
                            temp.put("content", qContent.content);
                            temp.put("numberToFilled", countUnderscores);
                            uniqueSyntaxList.set(idx, temp);

                        } else {
                            HashMap<String, Object> temp = new HashMap<>();
                            temp.put("viewId", qContent.viewId);
                            temp.put("content", qContent.content);
                            temp.put("numberToFilled", countUnderscores);
                            uniqueSyntaxList.add(temp);
                        }

                    } else {
                        HashMap<String, Object> temp = new HashMap<>();
                        temp.put("viewId", qContent.viewId);
                        temp.put("content", qContent.content);
                        temp.put("numberToFilled", countUnderscores);
                        uniqueSyntaxList.add(temp);
                    }
                    // Only the first content with blanks in each question is counted; later ones
                    // are skipped.
                    break;
                }
            }
        }
        int returnCountUniqueBlankSyntax = 0;
        for (int i = 0; i < uniqueSyntaxList.size(); i++) {
            int numberToFilled = (int) uniqueSyntaxList.get(i).get("numberToFilled");
            returnCountUniqueBlankSyntax += numberToFilled;
        }

        return returnCountUniqueBlankSyntax;
    }

    /**
     * Deletes <unzip folder>/<lesson json>/<lesson json>-decrypted.json, so for lesson "L1" that
     * is .../L1/L1-decrypted.json.
     */
    private void deleteDecryptedJson() {
        // delete file decrypted json
        String jsonName = (newStudyPathManager.getCurrentLessonJson() + "-decrypted.json");
        FileManager.deleteFile(FileManager.getDownloadUnzipFolder(context)
                + File.separator + newStudyPathManager.getCurrentLessonJson() + File.separator + jsonName);
    }

    /**
     *  Builds the study record of the current lesson and stores it in TinyDB.
     */
    private void createStudyRecord() {
        Log.d("Lesson Fragment", "createStudyRecord");
        DSAPreferences.getCurrentIndexOfFlowOfDsaFlow(context);

        if (DSAPreferences.useCertMenu(context)) {
            DSAPreferences.getCert(context);
            DSAPreferences.getTempCertData(context).getCurrentIndexOfFlowOfDsaFlow();
        }

        // Raw keeps the full sum of the seven interactivity points, while capped is clamped to the
        // maximum. With a cap of M, a raw sum of M + 30 stores M as capped and M + 30 as raw.
        pointsInteractivityCapped = pointsInteractivityRaw =
                (pointsInteractivityRepeating +
                pointsInteractivityAnswering +
                pointsInteractivityRecording +
                pointsInteractivityListening +
                pointsInteractivityText +
                pointsInteractivitySpeech +
                pointsInteractivityComparing);

        if (pointsInteractivityRaw  > Constant.MAX_INTERACTIVITY_POINTS) {
            pointsInteractivityCapped = Constant.MAX_INTERACTIVITY_POINTS;
        }


        // add capped points to the point summary
        DSAPreferences.getInstance(context).addPointSummary(pointsInteractivityCapped);

        String modelLesson = newStudyPathManager.getCurrentLessonTypeModel();
        // An empty model from the study path falls back to the one in the lesson data.
        modelLesson = modelLesson.equalsIgnoreCase("") ? lessonDataMaster.modelLesson : modelLesson;
        dsaStudyRecord = new DsaStudyRecord(
                DSAPreferences.getUsername(context),
                lessonDataMaster.productId,
                newStudyPathManager.getCurrentFlowIndex(),
                newStudyPathManager.getCurrentStudyPathId(),
                AppUtil.getUnitFromLessonCode(newStudyPathManager.getCurrentLessonJson()),
                newStudyPathManager.getCurrentLessonName(),
                newStudyPathManager.getCurrentLessonJson(),
                modelLesson,

                newStudyPathManager.getCurrentLessonType(),
                newStudyPathManager.getCurrentStep(),
                getCurrentShufflerLvl(),
                totalAnswerCorrect, //totalCorrectNormal
                totalFirstAttemptCorrect,
                totalAnswerAttempt, //totalAttemptNormal
                arrayAnswerAttempts.size(), //totalQuestions
                totalSrCorrect, //totalCorrectSr
                totalSrAttempt,
                totalSrFirstAttemptCorrect,
                totalSrQuestion,
                totalRepeat,
                totalFirstRepeat,
                totalMic,
                totalFirstMic,
                AMOUNT_OF_PHRASE_PLAYED,
                pointsInteractivityListening,
                pointsInteractivityRepeating,
                pointsInteractivityRecording,
                pointsInteractivityComparing,
                pointsInteractivityText,
                pointsInteractivitySpeech,
                pointsInteractivityAnswering,
                pointsInteractivityCapped,
                pointsInteractivityRaw,
                pointAccuracy,
                pointCompletionBonus,
                AppUtil.formatDateToFormattedString(startingAt),
                AppUtil.formatDateToFormattedString(finishAt),
                duration,
                lessonDataMaster.flowLessonsList.size(),
                -1,
                -1
        );

        dsaStudyRecord.setTotalQuestions(arrayAnswerAttempts.size());

        dsaStudyRecord.setTotalSrQuestions(totalSrQuestion);

        dsaStudyRecord.setMasteryTestTrial(newStudyPathManager.getCurrentMasteryTestTrial());
        dsaStudyRecord.setLessonModel(newStudyPathManager.getCurrentLessonTypeModel());
        dsaStudyRecord.setMasteryTestPoints(newStudyPathManager.getCurrentMasteryTestPoint());

        dsaStudyRecord.setLessonName(newStudyPathManager.getCurrentLessonName());
        dsaStudyRecord.setLessonDesc(newStudyPathManager.getCurrentLessonDescription());

        // Mastery test points are kept only for review mastery tests. Otherwise they are zeroed on
        // the record and in the path manager as well.
        if (!newStudyPathManager.getCurrentLessonType().equalsIgnoreCase("review_mastery_test")) {
            dsaStudyRecord.setMasteryTestPoints(0);
            newStudyPathManager.setCurrentMasteryTestPoint(0);
        }

        Log.d("study", "completion bonus added! : "+ DSAPreferences.getInstance(context).getCustomPoints());
        // The constructor received the previous pointCompletionBonus, which is -1 before the first
        // call. The setter replaces it with the stored custom points, and the field is updated
        // after that.
        dsaStudyRecord.setPointsCompletionBonus(DSAPreferences.getInstance(context).getCustomPoints());
        pointCompletionBonus = DSAPreferences.getInstance(context).getCustomPoints();

        // Overwrites any record previously stored under this key.
        tinyDb.putObject("studyRecord", dsaStudyRecord);
    }

    /**
     * The overlay and the up/down button are always shown in opposite states. The info panel is
     * toggled only while it counts as shown, and it hides behind the overlay.
     */
    private void showOverlayLayout(boolean b) {
        isOverlayLayoutShown = b;
        overlayLayout.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
        upDownButton.setVisibility(b ? View.INVISIBLE : View.VISIBLE);

        if (isCompInfoShown) {
            constraintInfo.setVisibility(b ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void showOverlayLayoutButton(boolean b) {
        overlayLayoutButton.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
    }


    private void showExitDialog(String message) {
        FragmentManager manager = getFragmentManager();
        CustomAlertDialog alertDialog = CustomAlertDialog.newInstance(context
                , message, "Where are you headed?")
                .setButton("Select More Comprehension", "Back To Home", new CustomAlertDialogListener() {
                    @Override
                    public void onNegativePressed() {
                        // Back to Home
                        if (isUserTypeMenu) {
                            // Menu users go back to the menu activity, reusing it if it is on top,
                            // and this activity is closed. Everyone else is handed back through
                            // the listener with code 0.
                            startActivity(new Intent(requireContext(), ProMenuActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                            requireActivity().finish();
                        } else {
                            mListener.onFragmentFinish(ComprehensionRunnerFragment.this, 0, false);
                        }
                    }

                    @Override
                    public void onPositivePressed() {
                        // Code 1 asks the host for another comprehension.
                        mListener.onFragmentFinish(ComprehensionRunnerFragment.this, 1, false);
                    }
                });
        // With no fragment manager the dialog is simply not shown.
        if (manager != null)
            alertDialog.show(manager, "custom_alert_dialog");
    }

    /**
     * Both sides become BigDecimal, and the float bounds go through their string form, so 0.1f
     * compares as 0.1 and not as its binary value. Both bounds are inclusive. levels needs at
     * least two entries, and a non-numeric fetchedLevel throws NumberFormatException.
     */
    private boolean checkShufflerLevel(float[] levels, String fetchedLevel) {
        boolean isValidLevel = false;
        float levelMin = levels[0];
        float levelMax = levels[1];

        Log.d(getClass().getSimpleName(), "checkShufflerLevel: currentLevel: " + fetchedLevel + " | range: " + levelMin + " - " + levelMax);
        BigDecimal fetchedLevelDecimal = new BigDecimal(fetchedLevel);
        BigDecimal minDecimal = new BigDecimal(String.valueOf(levelMin));
        BigDecimal maxDecimal = new BigDecimal(String.valueOf(levelMax));

        if (fetchedLevelDecimal.compareTo(minDecimal) >= 0 && fetchedLevelDecimal.compareTo(maxDecimal) <= 0) {
            isValidLevel = true;
        }

        return isValidLevel;
    }

    // uses the current level stored in DSAPreferences
    private boolean checkShufflerLevel(float[] levels) {
        boolean isValidLevel = false;
        String currentLevel = DSAPreferences.getInstance(context).getCurrentLevel();
        float levelMin = levels[0];
        float levelMax = levels[1];

        Log.d(getClass().getSimpleName(), "checkShufflerLevel: currentLevel: " + currentLevel + " | range: " + levelMin + " - " + levelMax);
        // A stored level that is not a number throws NumberFormatException. Both bounds are
        // inclusive.
        float level = Float.valueOf(currentLevel);
        if (level <= levelMax && level >= levelMin) {
            isValidLevel = true;
        }

        return isValidLevel;
    }

    private float getCurrentShufflerLvl() {
        String currentLevel = DSAPreferences.getInstance(context).getCurrentLevel();
        // Throws NumberFormatException if the stored level is not numeric.
        return Float.parseFloat(currentLevel);
    }

    String getCurrentLessonIdentifier() {
        // Plain concatenation with no separator between course, unit and lesson name.
        return lessonDataMaster.courseName + lessonDataMaster.lessonUnit + lessonDataMaster.lessonName;
    }

    private void playAudioEffect (boolean isCorrect) {
        nowPlaying = "audio_effect";
        int audioResource = isCorrect ? R.raw.effect_correct : R.raw.effect_incorrect;
        // Each effect gets its own player, which releases itself once playback completes.
        MediaPlayer mediaPlayer = MediaPlayer.create(context, audioResource);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }});
        mediaPlayer.start();
    }

    private void startAnimationPoint(int point) {
        // Zero points show no animation. Other values are shown with a plus sign, e.g. 5 shows
        // "+5".
        if (point == 0) return;

        String pointsTemp = "+" + point;
        new CustomAnim(context)
                .pointAnim(textViewPoint, pointsTemp);
    }

    double calculateCpPoint () {
        float currentLevel = Float.parseFloat(DSAPreferences.getInstance(context).getCurrentLevel());

        CPManager cpm = new CPManager(lessonDataMaster.cpRules, currentLevel);
        cpm.setMicClickCount(AMOUNT_OF_PRESS_RECORD);
        cpm.setPhraseCount(AMOUNT_OF_PHRASE_PLAYED);
        cpm.setSrAttempts(CURRENT_ANSWER_SR_ATTEMPT_CP);
        cpm.setMicClickCount(AMOUNT_OF_PRESS_RECORD);
        cpm.setQuestionsCorrect(AMOUNT_OF_CORRECT_ANSWER);
        cpm.setQuestionsTotal(CURRENT_ANSWER_ATTEMPT_CP);
        // Rounds to one decimal through text. Formatter rounds half up, so 3.45 gives "3.5" and
        // then 3.5. Locale.ROOT keeps '.' as the decimal mark, which Double.valueOf needs in order
        // to parse.
        Double pc = Double.valueOf(String.format(Locale.ROOT, "%.1f", cpm.countPC()));
        Log.d("LSN PC : ", String.valueOf(pc));
        return pc;
    }
}
