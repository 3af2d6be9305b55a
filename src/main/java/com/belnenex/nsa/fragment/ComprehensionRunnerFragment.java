/*
 * Drives one comprehension exercise of a downloaded lesson. It loads the lesson JSON, picks the
 * questions, options and responses to use, and shows them through ViewGeneratorManager,
 * AnimationManager and AudioManager; it then checks the learner's taps, typed text or recorded
 * speech, adds up points and stores a study record. Each playback step writes a state name into
 * nowPlaying, and onAnimationFinish, onAllAudioComplete and resumeAnimation branch on that name to
 * pick the next step, so the flow is a chain of callbacks rather than a loop. Positions, attempt
 * counters, press counters and point totals are fields shared by all these methods. onAttach must
 * run before onCreate, which loads the lesson that onCreateView needs to build the managers, and
 * comprehensionRunner works only after those managers exist.
 */
package com.belnenex.nsa.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.ProMenuActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.SignInActivity;
import com.belnenex.nsa.impl.ComprehensionListenerImpl;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.DeleteFolderListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.AnimationManager;
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.CPManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.SoundPoolManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.DsaStudyRecord;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.model.SpeechResult;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.ui.DSAImageView;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.ui.MultiDirectionSlidingDrawer;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.Constant;
import com.belnenex.nsa.util.CustomAnim;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.SpeechRecognizerManager;
import com.belnenex.nsa.util.TinyDB;
import com.belnenex.nsa.util.ViewUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.icaksama.rapidsphinx.RapidRecorder;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Implements the listener interfaces of the managers it creates, so ButtonManager,
 * AnimationManager, AudioManager, ViewGeneratorManager, SpeechRecognizerManager and the pause and
 * error dialogs all call back into this one object. The fragment therefore holds the whole state
 * machine, and every callback has to check nowPlaying and isPaused before it acts.
 */
public class ComprehensionRunnerFragment extends Fragment implements AnimationListener, ButtonListener,
        ViewListener, AudioListener, SpeechRecognizerListener, PauseDialogListener, ErrorDialogFragment.OnDialogFragmentClickListener {

    /**
     * Names for the states kept in nowPlaying. The methods below set and compare the same literal
     * strings directly, so a state that is renamed must be changed both here and in every literal
     * that matches it.
     */
    private static final String NOW_PLAYING_NO_INTERACTION = "no_interaction";
    private static final String NOW_PLAYING_CONTINUE = "continue";
    private static final String NOW_PLAYING_COMPREHENSION = "comprehension";
    private static final String NOW_PLAYING_RESPONSE = "response";
    private static final String NOW_PLAYING_RESPONSE_INCORRECT = "response_incorrect";
    private static final String NOW_PLAYING_TEACHER_RESPONSE = "teacher_response";
    private static final String NOW_PLAYING_AUDIO_ORIGINAL = "audio_original";
    private static final String NOW_PLAYING_AUDIO_COMPARE = "audio_compare";
    private static final String NOW_PLAYING_AUDIO_EFFECT = "audio_effect";
    private static final String NOW_PLAYING_LESSON_GAME_FINISHED = "lesson_game_finished";
    private static final String NOW_PLAYING_LESSON_GAME_TIME_UP = "lesson_game_time_up";
    private static final String NOW_PLAYING_LESSON_END = "lesson_end";
    /**
     * Values of comprehension.type handled by the runner. The code compares the type with these
     * literals inline, together with other types such as singleAnswer, multipleAnswer,
     * reorderingAnswer and the sr* mixed types.
     */
    private static final String COMPREHENSION_TYPE_FILL_IN = "fillOnTheBlank";
    private static final String COMPREHENSION_TYPE_INPUT_ANSWER = "inputAnswer";
    /**
     * Bundle keys written by newInstance and read back in onCreate into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private MainActivity mainActivity;
    private Context context = null;
    private View view;
    private RelativeLayout viewMaster;
    private RelativeLayout viewContent;
    private SpeechRecognizerListener speechRecognizerListener;
    private ButtonManager buttonManager;
    private AnimationManager animationManager;
    ComprehensionListenerImpl comprehensionListener;
    private ProgressDialog progressDialog;
    /**
     * durationTimer fires once a second on its own thread and posts durationRunnable to
     * durationHandler, which raises duration by one. onShowPauseDialog cancels the timer and
     * resumeDialogCallback builds a new one, so paused time is not counted.
     */
    public Timer durationTimer;
    public Runnable durationRunnable;
    public Handler durationHandler = new Handler();

    /**
     * Seconds counted since the fragment was created. It starts at -1 because the first Timer task
     * runs with zero delay, so after the first tick the value is 0 and after n more seconds it is
     * n. createStudyRecord stores this figure.
     */
    public int duration = -1;
    private LinearLayout layoutButton;
    private View overlayLayout;
    private View overlayLayoutButton;
    private MultiDirectionSlidingDrawer mDrawer;
    private TextView textViewPoint, textViewQuestionText, textViewSlidePoint;
    private AudioManager audioManager;
    /**
     * True while the runner expects an answer. comprehensionRunner sets it only on the last chosen
     * question. onAllAudioComplete branches on it: when it is true, buttons are re-enabled and
     * teacher responses lead to the correct or incorrect response flow; when it is false, finished
     * audio moves the flow forward.
     */
    private boolean isWaitingAnswer = false;

    private ConstraintLayout constraintCompRunner;
    private ConstraintLayout constraintInfo;
    private ProgressBar progressBar;
    private ImageView upDownButton;
    LessonDataMaster.Comprehension comprehension;
    LessonDataMaster lessonDataMaster;

    /**
     * True between onSetupStart and onSetupFinish of the speech recognizer setup. While it is set,
     * pauseLesson only marks isPaused and shows no dialog, and onSetupFinish then asks for setup
     * again instead of starting the questions.
     */
    private boolean isSettingUp = false;
    private String[] currentSrNumber;
    private String[] currentSrNumberAdditional;
    List<int[]> listTempFlow = new ArrayList<>();
    List<LessonDataMaster.AnimationGroup> animationGroupList;
    /**
     * Words counted as right by changeEditTextColor for the last typed answer.
     * postAnsweringComprehension scores only the gain over pastWordsCorrect, so words already
     * credited on an earlier attempt are not paid twice.
     */
    private int wordsCorrect;
    private String currentText = "";
    private List<LessonDataMaster.Response> currentResponses;

    private boolean isStartRecognizer = false;
    private int pastWordsCorrect = 0;
    /**
     * Stays -1 until the end of createStudyRecord, which stores the completion bonus read from
     * DSAPreferences; the record built in that same call receives the earlier value in its
     * constructor and the new one through setPointsCompletionBonus.
     */
    private int pointCompletionBonus = -1;
    private int pointAccuracy = 0;
    /**
     * Each entry is the attempt number, counting from 1, on which a question ended. A question
     * answered on the second try adds 2. arrayAnswerAttempts.size() is stored as the number of
     * normal questions in the study record.
     */
    private ArrayList<Integer> arrayAnswerAttempts = new ArrayList<Integer>();
    private ArrayList<Integer> arraySrAttempts = new ArrayList<Integer>();
    private ArrayList<Integer> arraySrAnswerAttempts = new ArrayList<Integer>();
    /**
     * For multipleAnswer and the reordering types, how many more option taps the learner may make.
     * comprehensionRunner sets it to the number of options marked correct, and the answer is
     * judged when it reaches 0.
     */
    int numbersOfQuestionToAnswer = 0;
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
    private int AMOUNT_OF_PRESS_RECORD = 0;
    private int AMOUNT_OF_SPEECH_DETECTED = 0;
    private int AMOUNT_OF_PRESS_COMPARE = 0;
    private DsaStudyRecord dsaStudyRecord;
    private boolean isPartialResult = false;

    /**
     * CURRENT_STEP is the study path step read in retrieveComprehension; point formulas,
     * record-button visibility and the default playlist depend on it. TOTAL_STEP is the number of
     * flow lessons; when it is 1 or less, listening points are calculated as if the step were 2.
     */
    private int CURRENT_STEP = 0;
    private int TOTAL_STEP = 0;

    private String CURRENT_LEVEL = "0";
    private String previousFragment = "";
    private ArrayList<String> tempKeywordsReordering = new ArrayList<>();
    private Thread compareThread = null;
    private boolean isCompInfoShown = false;
    private  boolean isOverlayLayoutShown = false;

    private AppUtil appUtil;
    List<Integer> chosenFlowQuestionIndexes;
    int comprehensionId;
    private CountDownTimer countDownTimerText;
    /**
     * Milliseconds left on the answer countdown when it was paused, as returned by
     * ButtonManager.pauseCountdown. resumeAnimation and resumeCountdown continue the countdown
     * from this value and then clear it; a value of 0 makes them restart the question instead.
     */
    private float counterLeft;
    LessonDataMaster.Option currentOption;
    private PauseDialog dialogFragment;
    /**
     * Runnable built anew by each answer check, posted on myHandler after 1000 ms to play the
     * teacher response. resumeAnimation posts the same runnable again when a pause hit during the
     * teacher_response or audio_effect state.
     */
    private Runnable findTeacherResponse;
    private Date finishAt;
    private Fonts fonts;
    private CountDownTimer gameCountdownTimer;
    /**
     * Milliseconds left in a game lesson, saved on each tick so that startGameCountdownTimer,
     * called again after a pause, continues from that point. For a 60 second game paused with
     * 25000 ms left, the new timer runs for 25000 ms.
     */
    private long gameCountdownTimerRemaining;
    private TextView gameCountdownTimerText;
    private boolean isRotate;
    /**
     * Handler for every delayed flow step: the auto-next moves, the teacher response and the
     * second recording ripple. pauseLesson, stopAnimationRecord, resumeDialogCallback and the
     * replay, text and compare clicks call removeCallbacksAndMessages(null), which drops every
     * pending runnable on it at once.
     */
    private Handler myHandler;
    private NewStudyPathManager newStudyPathManager;
    private Handler screenTimeOut;
    private SharedPreferences sharedPreferences;
    private Date startingAt;
    List<LessonDataMaster.TeacherResponse> teacherResponseList;
    public TimerTask timerTask;
    private TinyDB tinyDb;
    private ViewGeneratorManager viewGenerateManager = null;
    /**
     * currentFlowQuestionPosition indexes chosenFlowQuestionIndexes and
     * currentFlowResponsePosition indexes flowResponseIndexes. currentFlowPosition is only ever
     * compared with comprehensionId when the last question or response has finished.
     */
    private int currentFlowPosition = 0;
    private int currentFlowQuestionPosition = 0;
    private int currentFlowResponsePosition = 0;
    /**
     * Position at which the last response or question marked isThisRepeat was found. The replay
     * button resets currentFlowResponsePosition to it, so a replay restarts the flow from that
     * point.
     */
    private int currentFlowPositionThatHasRepeat = 0;
    private int currentDelayTime = 0;
    private int currentMediaDuration = 0;
    private int randomItems = 0;
    private int maxProgress = 0;
    /**
     * Holds comprehension.duration in milliseconds when the lesson sets a duration, otherwise
     * null. onTimerFinish resets TIMEOUT_MILLIS to 15000 only while it is null, so a
     * lesson-defined duration is kept across timeouts.
     */
    private Integer timerTimeoutMillis = null;
    /**
     * Current state of the flow, one of the NOW_PLAYING values. It starts empty, so
     * resumeAnimation logs an error and does nothing if a resume arrives before the first step has
     * run.
     */
    private String nowPlaying = "";
    private String srResponse = "";
    private String currentViewGroupId = "";
    private String currentTextResponse = "";
    private ArrayList<String> currentSRActionText = new ArrayList<>();
    private ArrayList<String[]> currentSrNumbers = new ArrayList<>();
    private String contentCorrect = "";
    private String currentMediaName = "";
    private String currentVideoViewId = "";
    private String audioDirectory = "";
    private String currentFlowType = "";
    private String currentComprehensionType = "";
    private boolean isAutoNextMedia = false;
    private boolean isDelay = false;
    private boolean isThisRepeat = false;
    private boolean isThisText = false;
    private boolean isThisRecord = false;
    private boolean isRecording = false;
    private boolean isButtonRecordReleased = false;
    private boolean isProgress = false;
    private boolean isAutoRecord = false;
    private boolean isSr = false;
    private boolean isCompare = false;
    private boolean isRedo = false;
    private boolean isTimerShow = false;
    private boolean isShowSrResult = true;
    private boolean useGramPerIndex = false;
    private boolean isAllowViewInterruption = false;
    private boolean isButtonRecordPressed = false;
    private boolean isDelayShowText = false;
    private boolean isSrIncorrect = false;
    private boolean isPaused = false;
    private boolean isDestroy = false;
    private boolean isUserTypeMenu = false;
    public ArrayList<Object> clickedViewTagList = new ArrayList<>();
    /**
     * CURRENT_ANSWER_ATTEMPT counts tries on the current question and is cleared by
     * resetAmountPressAndAttempt and by the response flows. The _CP counters are never cleared in
     * this class; they feed calculateCpPoint over the whole run.
     */
    public int CURRENT_ANSWER_ATTEMPT = 0;
    public int CURRENT_ANSWER_ATTEMPT_CP = 0;
    public int CURRENT_ANSWER_SR_ATTEMPT_CP = 0;
    public int CURRENT_TIMEOUT_ATTEMPT = 0;
    public int AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
    public int AMOUNT_OF_PRESS_REPLAY = 0;
    public int AMOUNT_OF_PRESS_REDO = 0;
    public int AMOUNT_OF_PRESS_TEXT = 0;
    public int AMOUNT_OF_PRESS_TEXT_RESPONSE = 0;
    /**
     * Answer countdown length in milliseconds. Both reset methods set it back to 15000;
     * comprehensionRunner raises it from the comprehension duration, to 90000 for input answers,
     * and to 30000 for exercise fill-in-the-blank with more than one correct option.
     */
    public int TIMEOUT_MILLIS = 15000;
    List<Integer> flowResponseIndexes = new ArrayList<>();
    private ArrayList<List<Integer>> arrayListFlowIndexTwoDimens = new ArrayList<>();
    private Integer srAttempts = null;
    /**
     * Per-attempt recognizer delays in seconds and per-attempt speech points from the playlist.
     * startMicAudio indexes srDelays with CURRENT_ANSWER_ATTEMPT, and checkSpeechComprehension and
     * postAnsweringComprehension pass srPoints to AppUtil.calculateSRPointFromJson when it is not
     * empty.
     */
    private float[] srDelays = null;
    private float[] srPoints = null;
    public int AMOUNT_OF_PHRASE_PLAYED = 0;
    public int AMOUNT_OF_CORRECT_ANSWER = 0;
    private int TIMEOUT_SR = 5000;
    /**
     * Attempt limits. comprehensionRunner copies MAX_ATTEMPT_ANSWER_GAME, which is 1, into
     * MAX_ATTEMPT_ANSWER for game lessons, so a single wrong answer there goes straight to the
     * correct-answer response.
     */
    private int MAX_ATTEMPT_ANSWER_GAME = 1;
    private int MAX_ATTEMPT_ANSWER_VALUE = 2;
    private int MAX_SR_ATTEMPT_ANSWER = 3;
    private int MAX_ATTEMPT_REDO = 3;
    private int MAX_ATTEMPT_ANSWER = 2;
    String lessonModel = "";
    /**
     * Tap count per option for the fill-in-the-blank types. A second tap on an option removes it
     * from the map, so the size of the map is the number of blanks filled.
     */
    HashMap<LessonDataMaster.Option, Integer> numberOfOptionClicked = new HashMap<>();
    int tempFlowIndex = -99;
    int tempCorrectAnswer = 0;
    int[] tempFlow = new int[0];
    List<Integer> listTempFlowIndex = new ArrayList<>();
    private SpeechRecognizerManager speechRecognizerManager;

    /**
     * Used by newInstance and by Android when it re-creates the fragment. onCreate supplies the
     * speech recognizer manager when none was passed in.
     */
    public ComprehensionRunnerFragment() {

    }

    /**
     * Registers this fragment with the manager so recognizer callbacks reach it. A fragment built
     * through the no-argument one, as Android does when it re-creates a fragment, gets its own
     * manager in onCreate.
     */
    public ComprehensionRunnerFragment(SpeechRecognizerManager speechRecognizerManager) {
        this.speechRecognizerManager = speechRecognizerManager;
        speechRecognizerManager.addListener(this);
    }

    public void addPreviousFragmentTag(String tag){
        this.previousFragment = tag;
    }

    /**
     * Stores both strings as arguments. The comprehension index is read in onCreate from the
     * key_comprehension_runner argument, which this factory does not set, and Bundle.getInt yields
     * 0 for a missing key, so a caller that needs another comprehension must add that key.
     */
    public static ComprehensionRunnerFragment newInstance(String param1, String param2) {
        ComprehensionRunnerFragment fragment = new ComprehensionRunnerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already stored the context by this point, so the manager is built with a
        // live context.
        if (speechRecognizerManager == null) {
            speechRecognizerManager = new SpeechRecognizerManager(context);
            speechRecognizerManager.addListener(this);
        }
        // Starts counting seconds here, before the view exists, so the duration in the study
        // record includes setup and loading time.
        startDurationTimer();
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            comprehensionId = getArguments().getInt("key_comprehension_runner");
        }
        // 3 is the music audio stream
        mainActivity.setVolumeControlStream(3);
        // Keeps the display awake during the lesson. pauseLesson and onDestroy clear the flag and
        // resumeDialogCallback adds it again.
        mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        fonts = new Fonts(context);
        tinyDb = new TinyDB(context);
        appUtil = new AppUtil();
        myHandler = new Handler();
        audioManager = new AudioManager(context, ComprehensionRunnerFragment.this, "regular");
        newStudyPathManager = new NewStudyPathManager(context);
        // Loads lessonDataMaster and the chosen comprehension. When this fails it leaves
        // lessonDataMaster null after showing an error dialog, and onCreateView then returns the
        // bare layout without building any manager.
        retrieveComprehension();
        // A user whose acl type is menu is sent to ProMenuActivity by the exit dialog instead of
        // back through the host listener.
        DsaUserData.UserDetails userDetails = DSAPreferences.getUserDetails(context);
        if (userDetails!=null){
            if (userDetails.acl.dsa.type != null){
                if (userDetails.acl.dsa.type.equalsIgnoreCase("menu")){
                    isUserTypeMenu = true;
                }
            }
        }
        // Zeroes the summary and interactivity points kept in DSAPreferences, so the drawer and
        // the record start from 0 for this run.
        flushSummaryPoint();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_comprehension_runner, container, false);
        viewMaster = view.findViewById(R.id.viewMaster);
        viewContent = view.findViewById(R.id.viewContent);
        layoutButton = view.findViewById(R.id.layout_button);
        overlayLayout = view.findViewById(R.id.overlay_layout);
        overlayLayoutButton = view.findViewById(R.id.overlay_layout_button);
        textViewQuestionText = view.findViewById(R.id.textview_question);
        mDrawer = view.findViewById(R.id.slidingDrawer);
        textViewPoint = view.findViewById(R.id.textview_floating_point);
        progressBar = view.findViewById(R.id.lesson_progress);
        gameCountdownTimerText = view.findViewById(R.id.countdownTimer);
        constraintCompRunner = view.findViewById(R.id.constraintCompRunner);
        constraintInfo = view.findViewById(R.id.constraintInfo);
        upDownButton = view.findViewById(R.id.upDownButton);

        // The lesson could not be loaded; an error dialog is already showing, and its OK button
        // finishes the fragment.
        if (lessonDataMaster == null) {
            return view;
        }

        setTextProperties();

        initSlidingDrawer();
        // Start time written to the study record, together with finishAt from the game timer's
        // end.
        startingAt = GregorianCalendar.getInstance().getTime();
        Log.d("timestamp", "starting at: " + startingAt);

        buttonManager = new ButtonManager(context, this, layoutButton);
        tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", false);
        animationManager = new AnimationManager(context, this, animationGroupList,
                viewMaster, viewContent, lessonDataMaster.screenMode,
                getResources().getDimension(R.dimen.layout_button_vertical_width));
        comprehensionListener = new ComprehensionListenerImpl(context, viewMaster, buttonManager);

        // Shows the full game time before the countdown starts. With lessonDataMaster.timer 90,
        // millisInput is 90000, the minutes are 1 and the seconds are 90 - 60 = 30, so the text
        // reads 01:30.
        if (lessonModel.equals("game")) {
            gameCountdownTimerText.setVisibility(View.VISIBLE);
            long millisInput = lessonDataMaster.timer * 1000;
            String timeLeft = String.format(Locale.US, "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millisInput),
                    TimeUnit.MILLISECONDS.toSeconds(millisInput) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisInput)));
            gameCountdownTimerText.setText(timeLeft);
        }
        // Both positions are read once, when this listener is built, and reused on every toggle of
        // the info panel; posY_0 slides the panel down past constraintInfo and posY_1 lifts it up.
        float posY_0 = viewContent.getY() + viewContent.getHeight() - constraintCompRunner.getHeight();
        float posY_1 = constraintCompRunner.getY() - constraintCompRunner.getHeight();
        FancyButton pauseButton = view.findViewById(R.id.btnPause);
        pauseButton.setOnClickListener((View v) -> pauseLesson());

        // Toggles the comprehension info panel with a 300 ms slide. isCompInfoShown is also read
        // by showOverlayLayout, which hides constraintInfo while the overlay is up.
        upDownButton.setOnClickListener((View v) -> {
            // create set of animation
            AnimatorSet animatorSet = new AnimatorSet();

            ObjectAnimator moveRightView;
            if (isCompInfoShown) {
                isCompInfoShown = false;
                moveRightView = ObjectAnimator.ofFloat(constraintCompRunner,
                        "translationY" , posY_0 + constraintInfo.getHeight());
            }
            else {
                isCompInfoShown = true;
                if (!constraintInfo.isShown()) {
                    constraintInfo.setVisibility(View.VISIBLE);
                }
                moveRightView = ObjectAnimator.ofFloat(constraintCompRunner, "translationY", posY_1);
            }

            // play moving animation
            moveRightView.setDuration(300);
            animatorSet.play(moveRightView);
            animatorSet.start();
        });


        // Decides whether the questions start at once or after the speech recognizer setup has
        // finished.
        setupLesson();

        return view;
    }

    /**
     * In the landscape branch only the orientation is requested and nothing is started. isRotate
     * keeps onPause from reporting this rotation to the host as a pause.
     */
    private void setupLesson() {
        // Starting the questions is left to the other branch, which runs once the screen already
        // has the required orientation.
        if (lessonDataMaster.screenMode.contains("landscape") && mainActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            isRotate = true;
        } else {
            isRotate = false;
            // Steps with recording set up the speech recognizer first; others start after a short delay
            if (!appUtil.isRecordShow(newStudyPathManager.getCurrentStep(), lessonDataMaster)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        comprehensionRunner();
                    }
                }, 1500);
            } else {
                // onSetupStart and onSetupFinish follow from this call, and onSetupFinish runs
                // comprehensionRunner when setup succeeds.
                speechRecognizerManager.setup(ConnectionBuilder.URL_DICT_CHECKSUM, DSAPreferences.getToken(context));
            }
        }
    }

    /**
     * The host must implement FragmentListener, or a RuntimeException is thrown, and must also be
     * a MainActivity, or the cast below throws ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
        mainActivity = (MainActivity) context;
    }

    private FragmentListener mListener;

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Stops the timers and drops every pending runnable on durationHandler and myHandler, so no
     * delayed flow step or tick runs after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(getClass().getSimpleName(), "onDestroy");
        mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        durationTimer.cancel();
        durationHandler.removeCallbacksAndMessages(null);
        if (gameCountdownTimer != null) {
            gameCountdownTimer.cancel();
            gameCountdownTimer = null;
        }
        if (countDownTimerText != null) {
            countDownTimerText.cancel();
        }
        myHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The host is told about the pause only when the pause does not come from a rotation requested
     * by setupLesson.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!isRotate && !isDestroy) {
            mListener.onFragmentPause();
        }
    }

    /**
     * The flow resumes here only when the pause dialog is missing or not showing. While the dialog
     * is visible, resuming waits for resumeDialogCallback.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (dialogFragment == null) {
            resumeAnimation();
        } else {
            Log.d(getClass().getSimpleName(), "dialogFragment is not null");
            if (dialogFragment.getDialog() == null) {
                resumeAnimation();
            } else {
                if (!dialogFragment.getDialog().isShowing()) {
                    resumeAnimation();
                }
            }
        }
    }

    /**
     * A colour string goes through Color.parseColor, which throws IllegalArgumentException for a
     * format it does not know, and clears the content background so the parent colour shows
     * through. A null colour paints both the parent and the content with R.color.background.
     */
    private void changeBackgroundColor(String backgroundColour) {
        if (backgroundColour != null) {
            ((ConstraintLayout) viewContent.getParent()).setBackgroundColor(Color.parseColor(backgroundColour));
            viewContent.setBackgroundResource(0);
        } else {
            ((ConstraintLayout)viewContent.getParent()).setBackgroundColor(requireContext().getResources().getColor(R.color.background));
            viewContent.setBackgroundColor(requireContext().getResources().getColor(R.color.background));
        }
    }

    /**
     * Plays the question at currentFlowQuestionPosition. It loads the playlist settings, picks the
     * question order, sets the timeout and state flags, builds the view group when it changes,
     * places the options, starts the content animations and plays the question media. It is called
     * again for the next question, for a replay, after a no-interaction prompt and after an
     * incorrect response, so it rebuilds its lists on every call.
     */
    private void comprehensionRunner() {
        // getPlaylist returns a default playlist when the lesson has none for this comprehension,
        // so the settings below are never read from null.
        LessonDataMaster.Playlist playlist = getPlaylist();

        buttonManager.initButton(playlist);

        cancelScreenOnTimeOut();

        CURRENT_LEVEL = DSAPreferences.getInstance(context).getCurrentLevel();
        tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", false);

        currentFlowType = playlist.flowType;
        // delayTime is given in seconds: 3 becomes 3000 ms, used by the delayed auto-next steps.
        currentDelayTime = playlist.delayTime * 1000;
        isAutoRecord = playlist.isAutoRecord;
        isSr = playlist.isSr;
        isCompare = playlist.isCompare;
        isRedo = playlist.isRedo;
        isTimerShow = playlist.isTimerShow;
        srAttempts = playlist.srAttempts;
        srDelays = playlist.srDelays;
        srPoints = playlist.srPoints;
        randomItems = playlist.randomItems;

        // set nowplaying
        if (!isPaused) {
            resetFillInTheBlank();

            disableAllButton();

            // The comprehension state is what onAnimationFinish and onAllAudioComplete wait for to
            // advance through the questions.
            nowPlaying = "comprehension";

            countdownShowText(false, currentMediaDuration);

            // startGameCountdownTimer returns early when a game timer is already running, so
            // repeated calls for later questions do not restart the clock.
            if (lessonModel.equals("game")) {
                startGameCountdownTimer();
                MAX_ATTEMPT_ANSWER = MAX_ATTEMPT_ANSWER_GAME;
            }

            Log.d(getClass().getSimpleName(), "runFlowComprehension - comprehension: " + comprehension);

            // parse question and randomize / sequence / randomGroup
            List<LessonDataMaster.FlowQuestion> flowQuestionList = comprehension.flowQuestionList;

            chosenFlowQuestionIndexes = new ArrayList<>();

            currentResponses = comprehension.response;

            currentComprehensionType = comprehension.type;
            isShowSrResult = comprehension.isSrResult;

            Log.d(getClass().getSimpleName(), "currentComprehensionType: " + currentComprehensionType);

            DSAPreferences.isRoleTester(context);

            // comprehension.duration is in seconds, so 20 gives 20000 ms in both fields. The type
            // checks further down may overwrite TIMEOUT_MILLIS again, while timerTimeoutMillis
            // keeps 20000.
            if (comprehension.duration != null) {
                Log.d("timerTimeout", "timerTimeout: " + comprehension.duration);
                TIMEOUT_MILLIS = timerTimeoutMillis = comprehension.duration * 1000;
            }

            // The number of options marked correct is the number of taps a multipleAnswer or
            // reordering question accepts. With two correct options, the learner must pick two.
            int correctAnswer = 0;
            for (LessonDataMaster.Option option : comprehension.options) {
                if (option.isCorrect) correctAnswer++;
            }
            numbersOfQuestionToAnswer = correctAnswer;

            clickedViewTagList.clear();
            tempCorrectAnswer = 0;

            // Rebuilds chosenFlowQuestionIndexes from every flow entry. A sequence entry adds its
            // first row of indexes in order, and random or randomGroup entries add the indexes
            // AppUtil picks, limited by randomItems.
            for (int flowIndex = 0; flowIndex < flowQuestionList.size(); flowIndex++) {
                LessonDataMaster.FlowQuestion flowQuestion = flowQuestionList.get(flowIndex);
                String type = flowQuestion.type;
                int randomItems = flowQuestion.randomItems;

                if (type.equals("sequence")) {
                    if (flowQuestion.flowIndex.length > 0) { // each index is array, so we choose first array
                        for (int i = 0; i < flowQuestion.flowIndex[0].length; i++) {
                            chosenFlowQuestionIndexes.add(flowQuestion.flowIndex[0][i]);
                        }
                    }
                } else if (type.equals("random")) {
                    ArrayList<Integer> temp = appUtil.getRandomIndexesFromArray(randomItems, flowQuestion.flowIndex);
                    for (int i = 0; i < temp.size(); i++) {
                        chosenFlowQuestionIndexes.add(temp.get(i));
                    }
                } else if (type.equals("randomGroup")) {
                    ArrayList<Integer> temp = appUtil.getRandomGroupIndexesFromArray(randomItems, flowQuestion.flowIndex);
                    for (int i = 0; i < temp.size(); i++) {
                        chosenFlowQuestionIndexes.add(temp.get(i));
                    }
                }

            }

            // show contents based on currentFlowQuestionPosition
            if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size()) {
                int questionIndex = chosenFlowQuestionIndexes.get(currentFlowQuestionPosition);
                LessonDataMaster.Question question = comprehension.questions.get(questionIndex);
                changeBackgroundColor(question.backgroundColor);

                // When the comprehension type allows interruption, the overlay is hidden so the
                // learner can tap options while the question is still playing.
                isAllowViewInterruption = AppUtil.checkAllowFlowInterruption(comprehension.type);
                if (isAllowViewInterruption) {
                    showOverlayLayout(false);
                } else {
                    showOverlayLayout(true);
                }


                // increase timer for inputAnswer Type
                List<LessonDataMaster.Option> options = comprehension.options;

                int hasCorrectOption = 0;

                for (int i = 0; i < options.size(); i++) {
                    if (options.get(i).isCorrect) hasCorrectOption++;
                }

                // Input answers get 90 seconds regardless of the lesson duration. A
                // fill-in-the-blank with more than one correct option gets 30 seconds, but only in
                // exercise lessons.
                if (comprehension.type.equals("inputAnswer") || comprehension.type.equals("inputAnswerTypeIn")) {
                    TIMEOUT_MILLIS = 90000;// 90 sec
                } else if (comprehension.type.equals("fillOnTheBlank")) {
                    if (hasCorrectOption > 1) {
                        if (lessonModel.equals("exercise")) {
                            TIMEOUT_MILLIS = 30000;
                        }
                    }
                }

                String viewGroupId = question.viewGroupId;
                Log.d(getClass().getSimpleName(), "runFlowComprehension - currentViewGroupId: " + currentViewGroupId + " vs " + viewGroupId);
                // The view group is rebuilt only when its id changes. Code that sets
                // currentViewGroupId to "" forces the next call to regenerate the views.
                if (!currentViewGroupId.equals(viewGroupId)) {
                    currentViewGroupId = viewGroupId;

                    viewGenerateManager = new ViewGeneratorManager(context, viewMaster, viewContent, findViewGroupById(currentViewGroupId), this, lessonDataMaster.screenMode, getResources().getDimension(R.dimen.layout_button_vertical_width));
                    viewGenerateManager.setBackgroundColor(question.backgroundColor);
                    viewGenerateManager.generateView();
                }

                List<LessonDataMaster.QContent> qContents = question.QContentList;

                List<View> viewList = new ArrayList<>();
                List<String> contentList = new ArrayList<>();
                List animGroupsList = new ArrayList<>();
                List autoNextList = new ArrayList<>();

                boolean hasRule = false;

                currentMediaName = question.media;
                isAutoNextMedia = question.isAutoNext;

                // Without media there is no audio to finish, so auto-next is switched off and the
                // question waits for the learner.
                if (currentMediaName.equals(""))
                    isAutoNextMedia = false;

                isDelay = question.isDelay;

                // The question recorded here becomes the point the replay button returns to.
                if (question.isThisRepeat) {    // from current position
                    isThisRepeat = true;
                    currentFlowPositionThatHasRepeat = currentFlowQuestionPosition;
                } else {
                    isThisRepeat = false;
                }

                // Only the last chosen question waits for an answer; earlier ones are lead-ins
                // that move on when their audio or animation ends.
                if ((chosenFlowQuestionIndexes.size() - 1) == currentFlowQuestionPosition) {
                    isWaitingAnswer = true; // question answer
                } else {
                    isWaitingAnswer = false;
                }

                if (question.isThisText) {
                    isThisText = true;
                    currentText = question.text.trim();
                    textViewQuestionText.setText(question.text);
                } else {
                    isThisText = false;
                    currentText = "";
                }

                currentSrNumber = comprehension.srNumber;
                contentCorrect = comprehension.contentCorrect;

                if (question.isThisRecord) {
                    isThisRecord = true;
                } else {
                    isThisRecord = false;
                }

                if (question.isProgress)
                    isProgress = true;
                else
                    isProgress = false;

                boolean isPoint = question.isPoint;

                // Listening points are given only the first time a question with media and isPoint
                // is played, while AMOUNT_OF_PRESS_REPLAY is 0. With a single flow lesson the
                // formula uses step 2 in place of CURRENT_STEP.
                if (question.isProgress && !currentMediaName.equals("")) {                                      // LISTEN POINTS
                    if (AMOUNT_OF_PRESS_REPLAY == 0 && isPoint) {
                        int isPointListen;
                        if (TOTAL_STEP <= 1) {
                            isPointListen = AppUtil.calculatePointSystem(context, "type_pointsytem_question_sentence", 2, 0);
                            pointsInteractivityListening = pointsInteractivityListening + isPointListen;
                        } else {
                            isPointListen = AppUtil.calculatePointSystem(context, "type_pointsytem_question_sentence", CURRENT_STEP, 0);
                            pointsInteractivityListening = pointsInteractivityListening + isPointListen;
                        }

                        setPointInDrawer();
                    }
                }

                // getChosenArrayOptions picks the options allowed at the current level, and each
                // one is placed as a clickable content.
                List<Integer> temp = getChosenArrayOptions(comprehension);

                for (int i = 0; i < temp.size(); i++) {
                    viewGenerateManager.setContentClick(comprehension.options.get(temp.get(i)));
                }

                // Shows each question content. When manageContentView returns true for any
                // content, hasRule is set and the question audio is played muted.
                for (int i = 0; i < qContents.size(); i++) {
                    LessonDataMaster.QContent qContent = qContents.get(i);
                    String viewId = qContent.viewId;
                    String content = qContent.content;
                    String contentType = qContent.type;
                    if (viewGenerateManager.manageContentView(viewId, contentType, content, currentMediaName, false, currentText, currentTextResponse)) {
                        hasRule = true;
                    }

                    String[] tempAnimationGroups = qContent.animations;
                    boolean[] tempAutoNext = qContent.isAutoNext;

                    viewList.add(viewGenerateManager.getGeneratedView(viewId));
                    contentList.add(content);
                    Log.d(getClass().getSimpleName(), "contentNames: " + content);
                    animGroupsList.add(tempAnimationGroups);
                    autoNextList.add(tempAutoNext);
                }

                // Animation and auto-next flags are passed per view in the same order, so index i
                // of each list belongs to the same content.
                animationManager.setAnimation(viewList, contentList, animGroupsList, autoNextList).call();

                // The media file is looked up in the lesson's unzipped folder under
                // audioDirectory.
                if (!currentMediaName.equals("")) {
                    List audioList = new ArrayList();
                    audioList.add(audioDirectory + "/" + currentMediaName);
                    audioManager.setAudioFiles(audioList).setMute(hasRule).play();
                }
            }
        }
    }

    /**
     * Scans the whole list, so when two groups share an id the later one wins; returns null when
     * none matches.
     */
    private LessonDataMaster.ViewGroup findViewGroupById(String id) {
        LessonDataMaster.ViewGroup viewGroup = null;
        for (int i = 0; i < lessonDataMaster.viewGroupsList.size(); i++) {
            if (lessonDataMaster.viewGroupsList.get(i).viewGroupId.equals(id)) {
                viewGroup = lessonDataMaster.viewGroupsList.get(i);
            }
        }
        return viewGroup;
    }

    /**
     * Only flow option entries whose shufflerLevel range contains the current level add indexes,
     * so the options offered change as the stored level moves.
     */
    private List<Integer> getChosenArrayOptions(LessonDataMaster.Comprehension comprehension) {
        List<Integer> chosenOptionArrays = new ArrayList<>();
        for (int i = 0; i < comprehension.flowOptionList.size(); i++) {
            // collect shuffle level, random items, and indexes
            float[] shufflerLevel = comprehension.flowOptionList.get(i).shufflerLevel;
            int randomItems = comprehension.flowOptionList.get(i).randomItems;
            // check is shufflerLevel correct
            if (checkShufflerLevel(shufflerLevel)) {
                String type = comprehension.flowOptionList.get(i).type;
                if (type.equals("sequence")) {
                    // An empty flowIndex makes flowIndex[0] throw ArrayIndexOutOfBoundsException,
                    // a subclass of IndexOutOfBoundsException, so the entry is logged and skipped.
                    try {
                        for (int j = 0; j < comprehension.flowOptionList.get(i).flowIndex[0].length; j++) {
                            chosenOptionArrays.add(comprehension.flowOptionList.get(i).flowIndex[0][j]);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        Log.e(getClass().getSimpleName(), "runFlowComprehension: " + e.getCause() + " " + e.getMessage());
                    }
                } else if (type.equals("random")) {
                    ArrayList<Integer> temp = appUtil.getRandomIndexesFromArray(randomItems, comprehension.flowOptionList.get(i).flowIndex);
                    for (int j = 0; j < temp.size(); j++) {
                        chosenOptionArrays.add(temp.get(j));
                    }
                } else if (type.equals("randomGroup")) {
                    ArrayList<Integer> temp = appUtil.getRandomGroupIndexesFromArray(randomItems, comprehension.flowOptionList.get(i).flowIndex);
                    for (int j = 0; j < temp.size(); j++) {
                        chosenOptionArrays.add(temp.get(j));
                    }
                }
            }
        }
        return chosenOptionArrays;
    }

    /**
     * Reads the lesson from the unzipped download folder. The decrypted JSON is used when it
     * exists; otherwise appUtil.decodeJson is run first. comprehensionId selects the comprehension
     * by list position, and the step, flow lessons and lesson model are copied into fields.
     */
    private void retrieveComprehension() {
        Log.d("jsonFileName", "retrieveComprehension: " + newStudyPathManager.getCurrentLessonJson() + ".json");
        String jsonFileName = newStudyPathManager.getCurrentLessonJson() + ".json";
        String zipName = newStudyPathManager.getCurrentLessonJson();
        Log.d(getClass().getSimpleName(), "jsonFileName: " + jsonFileName);
        CURRENT_STEP = newStudyPathManager.getCurrentStep();
        audioDirectory = NewStudyPathManager.getCurrentLessonDirectory(context);
        Gson gson = new Gson();

        // JsonSyntaxException and IllegalStateException from Gson lead to an error dialog and a
        // null lessonDataMaster. onCreateView checks for that null before building anything.
        try {
            lessonDataMaster = gson.fromJson(appUtil.readTextFileFromStorage(FileManager.getDownloadUnzipFolder(context) + File.separator + newStudyPathManager.getCurrentLessonJson(), newStudyPathManager.getCurrentLessonJson() + "-decrypted.json"), LessonDataMaster.class);

            String decryptedFilename = newStudyPathManager.getCurrentLessonJson() + "-decrypted.json";
            // The existence check decides between reading the decrypted file directly and decoding
            // the lesson again.
            boolean isFileExists = FileManager.checkFile(FileManager.getDownloadUnzipFolder(context) + File.separator + zipName + File.separator + decryptedFilename);
            if (isFileExists) {
                Log.d("FileManager", decryptedFilename + " is exists. Proceed reading decrypted json");
                lessonDataMaster = gson.fromJson(appUtil.readTextFileFromStorage(FileManager.getDownloadUnzipFolder(context) + File.separator + zipName, newStudyPathManager.getCurrentLessonJson() + "-decrypted.json"), LessonDataMaster.class);
            } else {
                Log.d("FileManager", decryptedFilename + " is NOT exists. Decoding again");
                String jsonFilePath = FileManager.getDownloadUnzipFolder(context) + File.separator + newStudyPathManager.getCurrentLessonJson();
                String keyFileName = AppUtil.generateMd5FromString(newStudyPathManager.getCurrentLessonJson()) + ".5";
                // decodeJson returns two strings: element 0 is "true" on success and element 1
                // carries the message shown when it fails.
                String[] decrypt = appUtil.decodeJson(jsonFilePath, keyFileName, zipName);

                Log.d("decodeJson", decrypt[0] + " | " + decrypt[1]);

                if (decrypt[0].equals("true")) {
                    lessonDataMaster = gson.fromJson(appUtil.readTextFileFromStorage(FileManager.getDownloadUnzipFolder(context) + File.separator + zipName, newStudyPathManager.getCurrentLessonJson() + "-decrypted.json"), LessonDataMaster.class);
                } else {
                    ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(this,
                            "Error",
                            decrypt[1]);
                    errorDialogFragment.setCancelable(false);
                    errorDialogFragment.show(getFragmentManager(), "dialog");
                    lessonDataMaster = null;
                    return;
                }
            }
        } catch (JsonSyntaxException | IllegalStateException e) {
            Log.e("error", e.toString());
            ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(this,
                    "Error",
                    e.toString());
            errorDialogFragment.setCancelable(false);
            errorDialogFragment.show(getFragmentManager(), "dialog");
            lessonDataMaster = null;
            return;
        }
        // comprehensionId is used as an index into comprehensionList, so it must be within
        // 0..size-1.
        comprehension = lessonDataMaster.comprehensionList.get(comprehensionId);
        animationGroupList = lessonDataMaster.animationGroupsList;
        teacherResponseList = lessonDataMaster.teacherResponsesList;
        TOTAL_STEP = lessonDataMaster.flowLessonsList.size();

        lessonModel = lessonDataMaster.modelLesson;

        // Exercise lessons always run as step 1, whatever step the study path stored.
        if (lessonModel.equalsIgnoreCase("exercise"))
            newStudyPathManager.setCurrentStep(1);
    }

    /**
     * Builds the recognizer vocabulary from contentCorrect, with srNumber processing, as a single
     * phrase. onUpdateVocabFinish then starts the recognizer, so this is the first link of the
     * recording chain that starts with a long press.
     */
    private void updateVocab() {
        Log.d("LessonFragment", "updateVocab()");
        String[] sr_number = new String[1];
        sr_number[0] = AppUtil.processStringSrNumberUpdateVocab(currentText, currentSrNumber);

        String[] processedString = new String[1];
        processedString[0] = AppUtil.processStringSrNumberUpdateVocab(contentCorrect, currentSrNumber);
        Log.d("processedString", "processedString: " + processedString[0]);
        speechRecognizerManager.updateVocabulary(processedString, new String[]{});
    }

    /**
     * Resets both point totals stored in DSAPreferences.
     */
    private void flushSummaryPoint() {
        DSAPreferences.getInstance(context).setSummaryPoint(0);
        DSAPreferences.getInstance(context).setInteractivityPoint(0);
    }

    /**
     * Clears the press counters and the timeout between steps of one question. Unlike
     * resetAmountPressAndAttempt, it keeps the attempt, redo, speech and timeout counters and
     * counterLeft.
     */
    private void resetAmountPress() {
        AMOUNT_OF_PRESS_REPLAY = 0;
        AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
        AMOUNT_OF_PRESS_COMPARE = 0;
        AMOUNT_OF_PRESS_RECORD = 0;
        AMOUNT_OF_PRESS_TEXT = 0;
        AMOUNT_OF_PRESS_TEXT_RESPONSE = 0;
        TIMEOUT_MILLIS = 15000;
    }

    /**
     * Each call creates a new Timer and task. resumeDialogCallback calls it after
     * onShowPauseDialog has cancelled the previous timer.
     */
    private void startDurationTimer() {
        durationTimer = new Timer();
        durationRunnable = getDurationRunnable();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                durationHandler.post(durationRunnable);
            }
        };
        // A first delay of 0 and a period of 1000 ms make duration reach 0 at once and rise by one
        // every second.
        durationTimer.scheduleAtFixedRate(timerTask, 0, 1000L);
    }

    /**
     * Runs on durationHandler, so duration changes on that handler's thread rather than on the
     * Timer thread.
     */
    private Runnable getDurationRunnable() {
        return () -> {
            duration = duration + 1;
            Log.d("RUNNER_TIMER", duration + "");
        };
    }

    /**
     * The drawer shows the interactivity points stored in DSAPreferences, not the
     * pointsInteractivity fields of this class.
     */
    private void setPointInDrawer() {
        LinearLayout linearLayout = (LinearLayout) mDrawer.getContent();

        textViewSlidePoint = linearLayout.findViewById(R.id.textview_slide_point);
        textViewSlidePoint.setText("Points: " + DSAPreferences.getInstance(context).getInteractivityPoints());
    }

    /**
     * Stops animation and audio, and cancels an active recording.
     */
    private void cancelAnim() {
        animationManager.pause();
        audioManager.stop();

        if (isRecording) {
            cancelRecord();
        }
    }

    /**
     * Removes the touch listener and any pending screen-timeout callbacks.
     */
    public void cancelScreenOnTimeOut() {
        viewContent.setOnTouchListener(null);

        if (screenTimeOut != null) {
            screenTimeOut.removeCallbacksAndMessages(null);
            screenTimeOut = null;
        }
    }

    /**
     * Clears placed answers only when some option has been tapped, so viewGenerateManager is not
     * touched before any tap.
     */
    void resetFillInTheBlank() {
        if (!numberOfOptionClicked.isEmpty()) {
            viewGenerateManager.resetPairFillInTheBlank();
            numberOfOptionClicked.clear();
        }
    }

    /**
     * Disables replay, record and text together; the audio and animation callbacks enable them
     * again one by one.
     */
    private void disableAllButton() {
        buttonManager.setEnableButton(false, R.id.layout_replay_button, R.id.layout_record_button, R.id.layout_text_button);
    }

    /**
     * Returns the first flow lesson whose step matches, or null when none does.
     */
    private LessonDataMaster.FlowLesson findFlowIndexBasedOnStep(int step) {
        List<LessonDataMaster.FlowLesson> flowLessonList = lessonDataMaster.flowLessonsList;
        for (int i = 0; i < flowLessonList.size(); i++) {
            if (flowLessonList.get(i).step == step) {
                return flowLessonList.get(i);
            }
        }
        return null;
    }

    /**
     * Full reset between questions and responses: all press counters, the redo, speech and answer
     * attempts, the timeout attempts, the saved countdown and the timeout.
     */
    private void resetAmountPressAndAttempt() {
        counterLeft = 0.0f;
        AMOUNT_OF_PRESS_REPLAY = 0;
        AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
        AMOUNT_OF_PRESS_COMPARE = 0;
        AMOUNT_OF_PRESS_RECORD = 0;
        AMOUNT_OF_PRESS_TEXT = 0;
        AMOUNT_OF_PRESS_TEXT_RESPONSE = 0;
        AMOUNT_OF_PRESS_REDO = 0;
        AMOUNT_OF_SPEECH_DETECTED = 0;
        CURRENT_ANSWER_ATTEMPT = 0;
        CURRENT_TIMEOUT_ATTEMPT = 0;
        TIMEOUT_MILLIS = 15000;
    }

    // return comprehension Question Key
    private String getQuestionKey() {
        return DSAPreferences.getUsername(context) + newStudyPathManager.getCurrentLessonJson() + "comprehensionQw";
    }

    /**
     * Shows the question text for a while or hides it. The length is the media duration plus one
     * second: 2000 gives 3000 ms, and 0 falls back to 3000 and then 4000 ms.
     */
    private void countdownShowText(boolean isShow, int timeoutTextMillis) {

        // The 750 check looks at the argument, not at the fallback, so a call with 0 always ends
        // at 4000 ms.
        int mTimeoutTextMillis = timeoutTextMillis != 0 ? timeoutTextMillis : 3000; // question text
        // a timeout of exactly 750 ms is used as is, any other gets one extra second
        mTimeoutTextMillis = timeoutTextMillis != 750 ? (mTimeoutTextMillis + 1000) : mTimeoutTextMillis;
        Log.d(getClass().getSimpleName(), "mTimeoutTextMillis: " + mTimeoutTextMillis + ", timeoutTextMillis: " + timeoutTextMillis);

        // A new timer is built on every call, replacing the earlier one. Only onFinish acts: it
        // hides the question text.
        if (countDownTimerText != null) {
            countDownTimerText.cancel();
        }
        countDownTimerText = new CountDownTimer(mTimeoutTextMillis, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                textViewQuestionText.setVisibility(View.INVISIBLE);

            }
        };
        // Calling cancel before start keeps a timer from running twice when this branch is reached
        // again quickly.
        if (isShow) {
            textViewQuestionText.setVisibility(View.VISIBLE);
            countDownTimerText.cancel();
            countDownTimerText.start();
        } else {
            textViewQuestionText.setVisibility(View.INVISIBLE);
            countDownTimerText.cancel();
        }
    }

    /**
     * Returns at once for lessons other than game ones and when a game timer is already running.
     */
    private void startGameCountdownTimer() {
        if ((!lessonModel.equals("game") || gameCountdownTimer != null)) {
            return;
        }

        // A saved remainder above 0 takes priority over the full lesson time, so resuming after a
        // pause continues the countdown.
        long millisTimerGame = gameCountdownTimerRemaining > 0 ? gameCountdownTimerRemaining : lessonDataMaster.timer * 1000;

        gameCountdownTimer = new CountDownTimer(millisTimerGame, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                String timeStamp = String.format(Locale.US,
                        "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                gameCountdownTimerText.setText(timeStamp);
                gameCountdownTimerRemaining = millisUntilFinished;
            }

            @Override
            public void onFinish() {

                // When time runs out the overlay blocks further taps, playback stops, the end time
                // and the study record are stored, and pending flow steps are dropped before the
                // time-up audio plays.
                showOverlayLayout(true);
                audioManager.stop();
                finishAt = GregorianCalendar.getInstance().getTime();

                isWaitingAnswer = false;

                // stop countdown timer
                buttonManager.pauseCountdown(R.id.donut_progress_replay);

                // createStudyRecord reads finishAt, so finishAt has to be set first.
                createStudyRecord();

                gameCountdownTimer.cancel();
                gameCountdownTimer = null;

                myHandler.removeCallbacksAndMessages(null);

                // This sets nowPlaying to lesson_game_time_up, so the end of that audio opens the
                // exit dialog.
                playAudioLessonGameTimeUp();
            }
        }.start();
    }

    /**
     * isShow turns true only 1000 ms after the dialog is shown, so during that window this reports
     * false.
     */
    public boolean isDialogPauseShown() {
        if (dialogFragment != null) {
            return dialogFragment.isDialogShown();
        } else return false;
    }

    /**
     * Pauses playback and shows the pause dialog. During recognizer setup it only sets isPaused,
     * which onSetupFinish reads.
     */
    public void pauseLesson() {
        if (isSettingUp == false) {

            // Stops a playback of the learner's recording first; when that stop throws, the method
            // returns without pausing.
            if (appUtil.isRecordShow(CURRENT_STEP, lessonDataMaster) && speechRecognizerManager.getRecognizer() != null && speechRecognizerManager.getRecognizer().getRapidRecorder() != null && speechRecognizerManager.getRecognizer().getRapidRecorder().isPlaying()) {
                try {
                    speechRecognizerManager.getRecognizer().getRapidRecorder().stop();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("pauseAnimation", e.getMessage());
                    return;
                }
            }

            mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            cancelScreenOnTimeOut();

            if (gameCountdownTimer != null) {
                gameCountdownTimer.cancel();
                gameCountdownTimer = null;
            }
            myHandler.removeCallbacksAndMessages(null);

            pauseAnimation();
            showPauseDialog();
        } else {
            // No dialog is shown here; the flag alone makes onSetupFinish ask for setup again
            // instead of starting.
            isPaused = true;
        }

    }

    /**
     * Runs only once per pause because it sets isPaused itself; a second call while paused does
     * nothing.
     */
    private void pauseAnimation() {
        if (!isPaused) {
            isPaused = true;
            Log.d(getClass().getSimpleName(), "pauseAnimation: " + nowPlaying);
            if (viewGenerateManager != null) {
                viewGenerateManager.pauseContentView();
            }
            buttonManager.disableClickAllButton();
            showOverlayLayout(true);
            showOverlayLayoutButton(true);
            animationManager.pause();

            audioManager.pause();

            Log.d("step", "pauseAnimation - step: " + newStudyPathManager.getCurrentStep() + ", CURRENT_STEP: " + CURRENT_STEP);
            // Only the question state has an answer countdown, and its remaining time is kept in
            // counterLeft for resumeAnimation.
            if (nowPlaying.equals("comprehension")) {
                try {
                    counterLeft = buttonManager.pauseCountdown(R.id.donut_progress_replay);
                } catch (NullPointerException npe) {
                    Log.d(getClass().getSimpleName(), "pauseAnimation: attempt to pause, donutProgress not exist yet.");
                }
            }
            if (this.isRecording) {
                cancelRecord();
            }
        }

    }

    /**
     * Plays the learner's recording, then the original media, so the two can be compared. The
     * state becomes audio_compare, and then audio_original once the original starts.
     */
    private void playAudioCompare() {

        tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", true);

        nowPlaying = "audio_compare";
        showOverlayLayout(true);
        isCompare = true;
        setImageButtonRes(R.id.layout_record_button, R.drawable.btn_earphone_neo);
        buttonManager.setEnableButton(false, R.id.layout_replay_button, R.id.layout_record_button, R.id.layout_text_button);
        // The recording is played on a separate thread; the follow-up work is handed back to the
        // UI thread.
        compareThread = new Thread(new Runnable() {
            @Override
            public void run() {
                RapidRecorder rp = speechRecognizerManager.getRecognizer().getRapidRecorder();
                try {
                    rp.play(null);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalStateException iae) {
                    iae.printStackTrace();
                }

                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The original is scheduled only when the recorder reports it is no longer
                        // playing; it waits 1500 ms and is skipped when a pause has happened in
                        // the meantime.
                        if (!rp.isPlaying()) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isPaused) {
                                        Log.d("T_TAudio", "Start Audio Original");
                                        nowPlaying = "audio_original";
                                        isWaitingAnswer = false;
                                        List<String> audioFiles = new ArrayList<>();
                                        audioFiles.add(audioDirectory + "/" + currentMediaName);

                                        boolean isMute;
                                        Log.d(getClass().getSimpleName(), "playing audio original - currentMediaName: " + currentMediaName + " | currentVideoViewId: " + currentVideoViewId);
                                        // For a video the audio manager is muted and the video
                                        // view plays the sound instead.
                                        if (currentMediaName.contains(".mp4")) {
                                            isMute = true;
                                            if (!currentVideoViewId.equals("")) {
                                                viewGenerateManager.manageContentView(currentVideoViewId, "video", currentMediaName, currentMediaName, false, currentText, currentTextResponse);
                                            }
                                        } else isMute = false;

                                        setImageButtonRes(R.id.layout_record_button, R.drawable.btn_compare_neo);
                                        audioManager.setAudioFiles(audioFiles).setMute(isMute).play();
                                    }
                                }
                            }, 1500);
                        }
                    }
                });
            }
        });


        compareThread.start();
    }

    /**
     * Plays a fixed no-interaction prompt from the app assets under the teacher_response state.
     */
    private void playAudioNoInteractionFromAssets() {
        List<String> audioFiles = new ArrayList<>();

        audioFiles.add("intel_audio/nointeraction2.mp3");

        nowPlaying = "teacher_response";
        audioManager.setAudioFiles(audioFiles).playFromAssets();
    }

    /**
     * Plays a no-interaction prompt after the answer countdown runs out. One of three prompt keys
     * is chosen at random, and the matching teacher responses of the current step are played; the
     * no_interaction state then restarts the question from the first position.
     */
    private void findNoInteractionIndex() {
        nowPlaying = "no_interaction";
        showOverlayLayout(true);
        int randomNumber;

        // Each key is one of the trType values the playlist can define for these prompts.
        List<String> data = new ArrayList<>(Arrays.asList("noInteractionOne", "noInteractionTwo", "noInteractionThree"));
        int rand = new Random().nextInt(data.size());
        String noInteractionKey = data.get(rand);
        AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;

        List<Integer> responseIndex = new ArrayList<>();
        ArrayList<Integer> responseIndexes;

        LessonDataMaster.FlowLesson flowLesson = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
        LessonDataMaster.Playlist playlist = flowLesson.playlistList.get(0);

        for (int i = 0; i < playlist.trResponseList.size(); i++) {
            if (playlist.trResponseList.get(i).trType.equals(noInteractionKey)) {
                String type = playlist.trResponseList.get(i).type;

                if (type.equals("random")) {
                    randomNumber = playlist.trResponseList.get(i).randomItems;
                    responseIndexes = appUtil.getRandomIndexesFromArray(randomNumber, playlist.trResponseList.get(i).trIndex);
                    for (int j = 0; j < responseIndexes.size(); j++) {
                        responseIndex.add(responseIndexes.get(j));
                    }
                } else if (type.equals("sequence")) {
                    for (int j = 0; j < playlist.trResponseList.get(i).trIndex[0].length; j++) {
                        responseIndex.add(playlist.trResponseList.get(i).trIndex[0][j]);
                    }

                } else if (type.equals("randomGroup")) {
                    randomNumber = playlist.trResponseList.get(i).randomItems;
                    responseIndexes = appUtil.getRandomGroupIndexesFromArray(randomNumber, playlist.trResponseList.get(i).trIndex);
                    for (int j = 0; j < responseIndexes.size(); j++) {
                        responseIndex.add(responseIndexes.get(j));
                    }
                }
            }
        }

        List<String> audioFiles = new ArrayList<>();
        List<Boolean> isDelays = new ArrayList<>();

        // When the lesson has no prompt for the chosen key, the question restarts at once.
        if (responseIndex.size() == 0) {
            currentFlowQuestionPosition = 0;
            comprehensionRunner();
            return;
        }

        for (int i = 0; i < responseIndex.size(); i++) {
            LessonDataMaster.TeacherResponse teacherResponse = teacherResponseList.get(responseIndex.get(i));
            audioFiles.add(audioDirectory + "/" + teacherResponse.media);
            isDelays.add(teacherResponse.isDelay);
        }

        // The delay flags are matched to the audio files by position.
        audioManager.setIsDelay(isDelays);
        audioManager.setAudioFiles(audioFiles).play();
    }

    /**
     * Plays the response at currentFlowResponsePosition for the given option. Its indexes come
     * from the option's flow responses, or from every correctResponseId of the comprehension when
     * option is null. isInLoop is true when resumeAnimation replays the step, and then no
     * listening points are given again.
     */
    private void runFlowResponse(LessonDataMaster.Option option, boolean isInLoop) {

        if (!isPaused) {

            Log.d(getClass().getSimpleName(), "runFlowResponse()");
            nowPlaying = "response";

            currentOption = option;
            CURRENT_ANSWER_ATTEMPT = 0;
            countdownShowText(false, currentMediaDuration);
            disableAllButton();
            flowResponseIndexes = new ArrayList<>();

            ArrayList<Integer> subIndexes;
            int intValue;

            // The index list is rebuilt on every call and the position is then read from it.
            if (option != null) {
                for (LessonDataMaster.FlowResponse flowResponse : option.flowResponseList) {
                    String type = flowResponse.type;
                    int randomItems = flowResponse.randomItems;

                    if (flowResponse.flowIndex.length > 0) {
                        switch (type) {
                            case "random":
                                subIndexes = appUtil.getRandomIndexesFromArray(randomItems, flowResponse.flowIndex);
                                flowResponseIndexes.addAll(subIndexes);
                                break;

                            case "sequence":
                                for (int i = 0; i < flowResponse.flowIndex[0].length; i++) {
                                    flowResponseIndexes.add(flowResponse.flowIndex[0][i]);
                                }
                                break;

                            case "randomGroup":
                                subIndexes = appUtil.getRandomGroupIndexesFromArray(randomItems, flowResponse.flowIndex);
                                flowResponseIndexes.addAll(subIndexes);
                                break;
                        }
                    }
                }
            } else {
                for (LessonDataMaster.Response response : this.currentResponses) {
                    flowResponseIndexes.add(response.correctResponseId);
                }
            }

            // A position past the end of the list returns without playing, and the flow waits for
            // another event.
            if (currentFlowResponsePosition >= flowResponseIndexes.size()) {
                Log.d(getClass().getSimpleName(), "indexOutOfBounds on response - index: " + currentFlowResponsePosition + " of size " + flowResponseIndexes.size());
                return;
            }


            intValue = flowResponseIndexes.get(currentFlowResponsePosition);


            //load content example view_A, view_B
            ArrayList<View> view_slide = new ArrayList<View>();
            ArrayList<String> view_scale = new ArrayList<String>();
            ArrayList view_position = new ArrayList();
            ArrayList view_animator = new ArrayList();

            // The selected index addresses comprehension.response, which holds the response
            // contents, view group, media and flags.
            List<LessonDataMaster.ResponseContent> responseContentList = comprehension.response.get(intValue).responseContentList;
            String viewGroupId = comprehension.response.get(intValue).viewGroupId;
            String media = comprehension.response.get(intValue).media;

            isAutoNextMedia = comprehension.response.get(intValue).isAutoNext;
            boolean[] containVideo = {false};

            if (media.equals("")) {
                isAutoNextMedia = false;
            }
            isDelay = comprehension.response.get(intValue).isDelay;

            Log.d("runFlowResponse", "flowResponseIndex: " + intValue + " | isThisText: " + comprehension.response.get(intValue).isThisText);

            if (comprehension.response.get(intValue).isThisText) {

                Log.d(getClass().getSimpleName(), "currentFlowPositionThatHasRepeat=" + currentFlowPositionThatHasRepeat + " | currentFlowResponsePosition=" + currentFlowResponsePosition);
                isThisText = true;
                currentText = comprehension.response.get(intValue).text.trim();
                textViewQuestionText.setText(currentText);
            } else {
                isThisText = false;
                currentText = "";
            }
            // The response text is kept in currentTextResponse even when it is not shown, so
            // manageContentView can use it.
            currentTextResponse = comprehension.response.get(intValue).text.trim();
            if (comprehension.type.equalsIgnoreCase("srAnswer") && comprehension.isSrResult) {
                textViewQuestionText.setVisibility(View.VISIBLE);
            }
            if (comprehension.response.get(intValue).isThisRepeat) {
                isThisRepeat = true;
                currentFlowPositionThatHasRepeat = currentFlowResponsePosition;
            } else {
                isThisRepeat = false;
            }

            boolean isPoint = comprehension.response.get(intValue).isPoint;

            // Listening points for a response are given only on its first play and not on a resume
            // replay.
            if (!media.equals("") && AMOUNT_OF_PRESS_REPLAY == 0 && isPoint && !isInLoop) {
                int mPoints = 0;
                if (TOTAL_STEP <= 1) {
                    mPoints = AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", 2, 0);
                    pointsInteractivityListening += mPoints;
                } else {
                    mPoints = AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", CURRENT_STEP, 0);
                    pointsInteractivityListening += mPoints;
                }

                setPointInDrawer();

            }

            // Colour, view group and contents are applied together; buildFlowResponse plays the
            // media.
            changeBackgroundColor(comprehension.response.get(intValue).backgroundColor);
            buildFlowResponse(viewGroupId, responseContentList, containVideo, view_slide, view_scale, view_position, view_animator, media, comprehension.response.get(intValue).backgroundColor);
        }


    }

    /**
     * Saves the remaining answer time before a recording starts, so resumeCountdown can continue
     * it.
     */
    private void pauseCountdown() {
        if (nowPlaying.equals("comprehension")) {
            try {
                counterLeft = buttonManager.pauseCountdown(R.id.donut_progress_replay);
            } catch (NullPointerException npe) {
                Log.d(getClass().getSimpleName(), "pauseAnimation: attempt to pause, donutProgress not exist yet.");
            }
        }
    }

    /**
     * Resumes the saved countdown, or restarts the question when nothing was saved.
     */
    private void resumeCountdown() {
        if (nowPlaying.equals("comprehension")) {
            if (counterLeft > 0) {
                buttonManager.resumeCountdown(R.id.donut_progress_replay, TIMEOUT_MILLIS, counterLeft);
                counterLeft = 0;
            } else {
                comprehensionRunner();
            }
        }
    }

    /**
     * Restarts the step named by nowPlaying after a pause. A question with more than 50 ms left
     * continues its countdown; otherwise the whole question is played again. Responses are
     * replayed with their flags set so they give no second points, and states without a matching
     * case are logged and left.
     */
    private void resumeAnimation(){
        if(isPaused) {
            Log.d(getClass().getSimpleName(), "resumeAnimation: " + nowPlaying);
            isPaused = false;
            switch (nowPlaying){
                case "comprehension":
                    if(lessonModel.equals("game")){
                        startGameCountdownTimer();
                    }
                    Log.d("resumeAnimation", "counterLeft: " + counterLeft);
                    // A remainder of 50 ms or less is treated as spent, and the question replays
                    // from the start.
                    if(counterLeft>50) {
                        buttonManager.resumeCountdown(R.id.donut_progress_replay, TIMEOUT_MILLIS, counterLeft);
                        counterLeft = 0;
                    }else {
                        comprehensionRunner();
                    }
                    break;
                case "response":
                    runFlowResponse(currentOption, true);
                    break;
                case "response_incorrect":
                    runFlowResponseIncorrect(currentOption, true);
                    break;
                case "continue":
                    isWaitingAnswer = false;
                    findTeacherResponseIndex("continue");
                    break;
                case "no_interaction":
                    findNoInteractionIndex();
                    break;
                case "audio_compare":
                    playAudioCompare();
                    break;
                case "audio_original":
                    List<String> audioOriginal = new ArrayList<>();
                    audioOriginal.add(audioDirectory + "/" + currentMediaName);
                    boolean isVideo = false;
                    Log.d(getClass().getSimpleName(), "playing audio original - currentMediaName: " + currentMediaName + " | currentVideoViewId: " + currentVideoViewId);
                    if (currentMediaName.contains(".mp4")) {
                        isVideo = true;
                        if(!currentVideoViewId.equals("")) {
                            viewGenerateManager.manageContentView(currentVideoViewId, "video", currentMediaName, currentMediaName, false, currentText, currentTextResponse);
                        }
                    }
                    setImageButtonRes(R.id.layout_record_button, R.drawable.btn_compare_neo);
                    audioManager.setAudioFiles(audioOriginal).setMute(isVideo).play();
                    break;
                // Both branches post the same findTeacherResponse built by the last answer check,
                // so the teacher response is played again from the start.
                case "teacher_response":
                    if(isSr){
                        myHandler.post(findTeacherResponse);
                    }else {
                        myHandler.post(findTeacherResponse);
                    }
                    break;
                // A pause during the answer sound effect leaves nowPlaying at audio_effect,
                // because findTeacherResponse runs 1000 ms after postAnsweringComprehension;
                // resuming posts it again.
                case "audio_effect":
                    myHandler.post(findTeacherResponse);
                    break;
                case "lesson_game_time_up":
                    playAudioLessonGameTimeUp();
                    break;
                case "lesson_game_finished":
                    playAudioLessonGameFinished();
                    break;
                case "lesson_end":
                    playAudioLessonEnd();
                    break;
                default:
                    Log.e(getClass().getSimpleName(), "resumeAnimation: " + nowPlaying);
                    break;
            }
        }
    }

    /**
     * Plays the response of the first option marked correct, as onAllAudioComplete does once the
     * attempts are used up. Its indexes are rebuilt from that option's flow responses, and the
     * current position selects the response.
     */
    private void runFlowResponseCorrect(){
        if(!isPaused) {
            Log.d(getClass().getSimpleName(), "runFlowResponseCorrect()");
            nowPlaying = "response";
            CURRENT_ANSWER_ATTEMPT = 0;
            countdownShowText(false, currentMediaDuration);
            disableAllButton();

            List<LessonDataMaster.Option> options = comprehension.options;
            flowResponseIndexes = new ArrayList<>();
            // collect the response indexes of the first correct option
            for (LessonDataMaster.Option option : options) {
                if (option.isCorrect) {
                    currentOption = option;
                    for (LessonDataMaster.FlowResponse flowResponse : option.flowResponseList) {
                        String type = flowResponse.type;
                        int randomItems = flowResponse.randomItems;
                        if (flowResponse.flowIndex.length > 0) {
                            ArrayList<Integer> indexesArr;
                            switch (type) {
                                case "random":
                                    indexesArr = appUtil.getRandomIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    flowResponseIndexes.addAll(indexesArr);
                                    break;
                                case "randomGroup":
                                    indexesArr = appUtil.getRandomGroupIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    flowResponseIndexes.addAll(indexesArr);
                                    break;
                                case "sequence":
                                    for (int i = 0; i < flowResponse.flowIndex[0].length; i++) {
                                        flowResponseIndexes.add(flowResponse.flowIndex[0][i]);
                                    }
                                    break;
                            }
                        }
                    }
                    break;
                }
            }

    //        comprehension.response -> flow instance Index only
    //        flowIndex 0 -> index first response instance

            if (currentFlowResponsePosition < flowResponseIndexes.size()) {
                // Listening points here use CURRENT_STEP, without the single-flow-lesson rule of
                // runFlowResponse.
                int position = flowResponseIndexes.get(currentFlowResponsePosition);
                ArrayList<View> viewsArr = new ArrayList<>();
                ArrayList<String> mediaIds = new ArrayList<>();
                ArrayList<String[]> operationTransitionTypes = new ArrayList<>();
                ArrayList<boolean[]> generatorTypes = new ArrayList<>();
                List<LessonDataMaster.ResponseContent> responseContentArr = comprehension.response.get(position).responseContentList;
                String viewGroupId = comprehension.response.get(position).viewGroupId;
                String media = comprehension.response.get(position).media;
                isAutoNextMedia = comprehension.response.get(position).isAutoNext;
                boolean speakNow = false;
                boolean[] isSpeakNow = {speakNow};
                if (media.equals("")) {
                    isAutoNextMedia = false;
                }
                isDelay = comprehension.response.get(position).isDelay;
                if (comprehension.response.get(position).isThisText) {
                    Log.d(getClass().getSimpleName(), "currentFlowPositionThatHasRepeat=" + currentFlowPositionThatHasRepeat + " | currentFlowResponsePosition=" + currentFlowResponsePosition);
                    isThisText = true;
                    currentText = comprehension.response.get(position).text.trim();
                    textViewQuestionText.setText(currentText);
                } else {
                    isThisText = false;
                    currentText = "";
                }
                if (comprehension.response.get(position).isThisRepeat) {
                    isThisRepeat = true;
                    currentFlowPositionThatHasRepeat = currentFlowResponsePosition;
                } else {
                    isThisRepeat = false;
                }

                boolean isPoint = comprehension.response.get(position).isPoint;
                if (!media.equals("") && AMOUNT_OF_PRESS_REPLAY == 0) {
                    if(isPoint) {
                        int points = AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", CURRENT_STEP, 0);
                        setPointInDrawer();
                        pointsInteractivityListening += points;
                    }
                }

                buildFlowResponse(viewGroupId, responseContentArr, isSpeakNow, viewsArr, mediaIds, operationTransitionTypes, generatorTypes, media, comprehension.response.get(position).backgroundColor);
            } else {
                // Past the end, only a toast is shown and the flow stops there.
                Log.d(getClass().getSimpleName(), "indexOutOfBounds on response - index: " + currentFlowResponsePosition + " of size " + flowResponseIndexes.size());
                Toast.makeText(context, "Skipped - goNextAfterResponse", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Plays an incorrect-answer response. For singleAnswer and srAnswerAndSingleAnswer it uses the
     * tapped option, or every correctResponseId when option is null. For other types it uses the
     * first option in the list that is not marked correct. Past the last response it calls
     * onAllAudioComplete directly.
     */
    private void runFlowResponseIncorrect(LessonDataMaster.Option option, boolean isPauseAnimation){
        Log.d(getClass().getSimpleName(), "comprehension.type: " + comprehension.type);

        // In these types the tapped option carries its own response, so the wrong choice the
        // learner made is the one explained.
        if (comprehension.type.equals("singleAnswer") || comprehension.type.equals("srAnswerAndSingleAnswer")){
            if(!isPaused) {
                Log.d(getClass().getSimpleName(), "runFlowResponseIncorrect()");
                nowPlaying = "response_incorrect";
                currentOption = option;
                countdownShowText(false, currentMediaDuration);
                disableAllButton();

                flowResponseIndexes = new ArrayList<>();

                if (option != null) {
                    for (LessonDataMaster.FlowResponse flowResponse : option.flowResponseList) {
                        String type = flowResponse.type;
                        int randomItems = flowResponse.randomItems;

                        if (flowResponse.flowIndex.length > 0) {
                            switch (type) {
                                case "random":
                                    ArrayList<Integer> indexesArr = appUtil.getRandomIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    for (int i = 0; i < indexesArr.size(); i++) {
                                        flowResponseIndexes.add(indexesArr.get(i));
                                    }
                                    break;
                                case "randomGroup":
                                    indexesArr = appUtil.getRandomGroupIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    for (int i = 0; i < indexesArr.size(); i++) {
                                        flowResponseIndexes.add(indexesArr.get(i));
                                    }
                                    break;
                                case "sequence":
                                    for (int i = 0; i < flowResponse.flowIndex[0].length; i++) {
                                        flowResponseIndexes.add(flowResponse.flowIndex[0][i]);
                                    }
                                    break;
                            }
                        }
                    }
                } else {
                    for (LessonDataMaster.Response resp : currentResponses) {
                        flowResponseIndexes.add(resp.correctResponseId);
                    }
                }


                if (currentFlowResponsePosition < flowResponseIndexes.size()) {
                    int position = flowResponseIndexes.get(currentFlowResponsePosition);
                    ArrayList<View> viewsArr = new ArrayList<>();
                    ArrayList<String> mediaIds = new ArrayList<>();
                    ArrayList<String[]> operationTransitionTypes = new ArrayList<>();
                    ArrayList<boolean[]> generatorTypes = new ArrayList<>();
                    List<LessonDataMaster.ResponseContent> responseContentArr = comprehension.response.get(position).responseContentList;
                    String viewGroupId = comprehension.response.get(position).viewGroupId;
                    String media = comprehension.response.get(position).media;
                    isAutoNextMedia = comprehension.response.get(position).isAutoNext;
                    boolean speakNow = false;
                    boolean[] isSpeakNow = {speakNow};
                    // A response with no view group keeps the current one, so the question screen
                    // stays in place.
                    if (viewGroupId.isEmpty()) {
                        viewGroupId = currentViewGroupId;
                    }
                    if (media.equals("")) {
                        isAutoNextMedia = false;
                    }
                    isDelay = comprehension.response.get(position).isDelay;
                    if (comprehension.response.get(position).isThisText) {
                        isThisText = true;
                        currentText = comprehension.response.get(position).text.trim();
                        textViewQuestionText.setText(currentText);
                    } else {
                        isThisText = false;
                        currentText = "";
                    }
                    if (comprehension.response.get(position).isThisRepeat) {
                        isThisRepeat = true;
                        currentFlowPositionThatHasRepeat = currentFlowResponsePosition;
                    } else {
                        isThisRepeat = false;
                    }

                    boolean isPoint = comprehension.response.get(position).isPoint;
                    // no points again when the flow is replayed after a pause
                    if (!media.equals("") && AMOUNT_OF_PRESS_REPLAY == 0 && !isPauseAnimation) {
                        if(isPoint) {
                            int points = AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", CURRENT_STEP, 0);
                            setPointInDrawer();
                            pointsInteractivityListening += points;
                        }
                    }

                    buildFlowResponse(viewGroupId, responseContentArr, isSpeakNow, viewsArr, mediaIds, operationTransitionTypes, generatorTypes, media, comprehension.response.get(position).backgroundColor);
                } else {
                    Log.d(getClass().getSimpleName(), "indexOutOfBounds on response - index: " + currentFlowResponsePosition + " of size " + flowResponseIndexes.size());
                    // Calling the completion handler directly keeps the flow moving when there is
                    // no response left to play.
                    onAllAudioComplete(currentOption);
                }
            }
        }else {
            if(!isPaused) {
                Log.d(getClass().getSimpleName(), "runFlowResponseIncorrect()");
                nowPlaying = "response_incorrect";
                countdownShowText(false, currentMediaDuration);
                disableAllButton();

                // The other types have no single tapped wrong option, so the first incorrect
                // option's response stands for all of them.
                List<LessonDataMaster.Option> options = comprehension.options;
                flowResponseIndexes = new ArrayList<>();
                // collect the response indexes of the first incorrect option
                for (LessonDataMaster.Option op : options) {
                    if (!op.isCorrect) {
                        currentOption = op;
                        for (LessonDataMaster.FlowResponse flowResponse : op.flowResponseList) {
                            String type = flowResponse.type;
                            int randomItems = flowResponse.randomItems;
                            ArrayList<Integer> indexesArr;
                            switch (type) {
                                case "random":
                                    indexesArr = appUtil.getRandomIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    for (int i = 0; i < indexesArr.size(); i++) {
                                        flowResponseIndexes.add(indexesArr.get(i));
                                    }
                                    break;
                                case "randomGroup":
                                    indexesArr = appUtil.getRandomGroupIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    for (int i = 0; i < indexesArr.size(); i++) {
                                        flowResponseIndexes.add(indexesArr.get(i));
                                    }
                                    break;
                                case "sequence":
                                    if (flowResponse.flowIndex.length > 0) {
                                        for (int i = 0; i < flowResponse.flowIndex[0].length; i++) {
                                            flowResponseIndexes.add(flowResponse.flowIndex[0][i]);
                                        }
                                    }
                                    break;
                            }
                        }
                        break;
                    }
                }


                if (currentFlowResponsePosition < flowResponseIndexes.size()) {
                    int position = flowResponseIndexes.get(currentFlowResponsePosition);
                    ArrayList<View> viewsArr = new ArrayList<>();
                    ArrayList<String> mediaIds = new ArrayList<>();
                    ArrayList<String[]> operationTransitionTypes = new ArrayList<>();
                    ArrayList<boolean[]> generatorTypes = new ArrayList<>();
                    List<LessonDataMaster.ResponseContent> responseContentArr = comprehension.response.get(position).responseContentList;
                    String viewGroupId = comprehension.response.get(position).viewGroupId;
                    String media = comprehension.response.get(position).media;
                    isAutoNextMedia = comprehension.response.get(position).isAutoNext;
                    boolean speakNow = false;
                    boolean[] isSpeakNow = {speakNow};
                    if (media.equals("")) {
                        isAutoNextMedia = false;
                    }
                    isDelay = comprehension.response.get(position).isDelay;
                    if (comprehension.response.get(position).isThisText) {
                        Log.d(getClass().getSimpleName(), "currentFlowPositionThatHasRepeat=" + currentFlowPositionThatHasRepeat + " | currentFlowResponsePosition=" + currentFlowResponsePosition);
                        isThisText = true;
                        currentText = comprehension.response.get(position).text.trim();
                        textViewQuestionText.setText(currentText);
                    } else {
                        isThisText = false;
                        currentText = "";
                    }
                    if (comprehension.response.get(position).isThisRepeat) {
                        isThisRepeat = true;
                        currentFlowPositionThatHasRepeat = currentFlowResponsePosition;
                    } else {
                        isThisRepeat = false;
                    }

                    boolean isPoint = comprehension.response.get(position).isPoint;
                    if (!media.equals("") && AMOUNT_OF_PRESS_REPLAY == 0) {
                        if(isPoint) {
                            int points = AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", CURRENT_STEP, 0);
                            setPointInDrawer();
                            pointsInteractivityListening += points;
                        }
                    }

                    buildFlowResponse(viewGroupId, responseContentArr, isSpeakNow, viewsArr, mediaIds, operationTransitionTypes, generatorTypes, media, comprehension.response.get(position).backgroundColor);
                } else {
                    Log.d(getClass().getSimpleName(), "indexOutOfBounds on response - index: " + currentFlowResponsePosition + " of size " + flowResponseIndexes.size());
                    // Same fallback as the branch above.
                    onAllAudioComplete(currentOption);
                }
            }
        }
    }

	// generates the view group when it changes (or reuses the current one), then shows the response contents,
	// runs their animations and plays the media
	private void buildFlowResponse(String currentViewGroupId,
			final List<LessonDataMaster.ResponseContent> responseContentList, final boolean[] isMuteAudio,
			final List<View> views, final List<String> contentNames, final List<String[]> animList,
			final List<boolean[]> isAutoNextAnimationList, final String mediaName, String backgroundColor) {
		// A new view group means new views. The contents can be filled in only after generation,
		// so that work moves into onViewGeneratedOnce and this method returns early.
		if (!this.currentViewGroupId.equals(currentViewGroupId)) {
			this.currentViewGroupId = currentViewGroupId;
			viewGenerateManager = new ViewGeneratorManager(context, viewMaster, viewContent,
					findViewGroupById(this.currentViewGroupId), this, lessonDataMaster.screenMode,
					getResources().getDimension(R.dimen.layout_button_vertical_width));
			// The listener set here replaces the position logic for this generation. Its
			// onViewGenerated uses measured heights, and its click callbacks are empty.
			viewGenerateManager.setViewListener(new ViewListener() {
				@Override
				public void onViewGenerated() {
					// move the question text below the lowest generated view
					ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) viewContent
							.getLayoutParams();
					// Finds the lowest child bottom. For a child at y 100 with a measured height
					// of 250 the bottom is 350, and the question text is moved to 350 when that is
					// above the screen height.
					float maxBottom = 0.0F;
					for (int i = 0; i < viewContent.getChildCount(); i++) {
						float y = viewContent.getChildAt(i).getY();
						int measuredHeight = viewContent.getChildAt(i).getMeasuredHeight();
						RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) viewContent
								.getChildAt(i).getLayoutParams();
						float bottom = y + measuredHeight;
						if (bottom > maxBottom) {
							maxBottom = bottom;
						}
					}
					if (maxBottom > 0.0F && maxBottom < ViewUtil.getHeightScreen()) {
						textViewQuestionText.setY(maxBottom);
					}
				}

				@Override
				public void onViewGeneratedOnce() {
					for (int i = 0; i < responseContentList.size(); i++) {
						LessonDataMaster.ResponseContent responseContent = responseContentList.get(i);
						String viewId = responseContent.viewId;
						String content = responseContent.content;
						String type = responseContent.type;
						// textInput contents set the expected answer of the input view rather than
						// showing content.
						if (type.equals("textInput")) {
							viewGenerateManager.setInputAnswerCorrect(viewId, content);
						} else if (viewGenerateManager.manageContentView(viewId, type, content, mediaName, true,
								currentText, currentTextResponse)) {
							// A single-element array lets the anonymous listener change the mute
							// flag; any content whose manageContentView returns true mutes the
							// response audio.
							isMuteAudio[0] = true;
						}
						String[] animations = responseContent.animations;
						boolean[] isAutoNext = responseContent.isAutoNext;
						views.add(viewGenerateManager.getGeneratedView(viewId));
						contentNames.add(content);
						animList.add(animations);
						isAutoNextAnimationList.add(isAutoNext);
					}
					animationManager.setAnimation(views, contentNames, animList, isAutoNextAnimationList).call();
					if (!mediaName.equals("")) {
						List<String> audioFiles = new ArrayList<>();
						audioFiles.add(audioDirectory + File.separator + mediaName);
						audioManager.setAudioFiles(audioFiles).setMute(isMuteAudio[0]).play();
					}
				}

				@Override
				public void onViewClicked(View clickedView, LessonDataMaster.ClickAction action) {
				}

				@Override
				public void onViewClicked(View clickedView, LessonDataMaster.Option option) {
				}
			});
			viewGenerateManager.setBackgroundColor(backgroundColor);
			viewGenerateManager.generateView();
			// The rest of the method serves the case where the view group is unchanged.
			return;
		}
		for (int i = 0; i < responseContentList.size(); i++) {
			LessonDataMaster.ResponseContent responseContent = responseContentList.get(i);
			String viewId = responseContent.viewId;
			String content = responseContent.content;
			String type = responseContent.type;
			if (type.equals("textInput")) {
				viewGenerateManager.setInputAnswerCorrect(viewId, content);
			} else if (viewGenerateManager.manageContentView(viewId, type, content, mediaName, true, currentText,
					currentTextResponse)) {
				isMuteAudio[0] = true;
			}
			String[] animations = responseContent.animations;
			boolean[] isAutoNext = responseContent.isAutoNext;
			views.add(viewGenerateManager.getGeneratedView(viewId));
			contentNames.add(content);
			animList.add(animations);
			isAutoNextAnimationList.add(isAutoNext);
		}
		// The overlay blocks taps while the response plays; the audio completion callbacks lower
		// it again.
		showOverlayLayout(true);
		animationManager.setAnimation(views, contentNames, animList, isAutoNextAnimationList).call();
		if (!mediaName.equals("")) {
			List<String> audioFiles = new ArrayList<>();
			audioFiles.add(audioDirectory + File.separator + mediaName);
			audioManager.setAudioFiles(audioFiles).setMute(isMuteAudio[0]).play();
		}
	}

	/**
	 * Reuses one PauseDialog per fragment and shows it again only when it does not report itself
	 * as shown.
	 */
	public void showPauseDialog() {
		if (dialogFragment != null) {
			if (!dialogFragment.isDialogShown())
				dialogFragment.show(getFragmentManager(), "pausedialog");
			return;
		}
		dialogFragment = new PauseDialog(this);
		dialogFragment.show(getFragmentManager(), "pausedialog");
	}

	/**
	 * Ends a recording: restores the idle record icon and animation, disables the record button,
	 * lowers the overlay and pauses the recognizer.
	 */
	public void cancelRecord() {
		isRecording = false;
		setImageButtonRes(R.id.layout_record_button,
				R.drawable.selector_btn_record_neo);
		stopAnimationRecord();
		ConstraintLayout layout = (ConstraintLayout) layoutButton
				.findViewById(R.id.layout_record_button);
		ImageButton imageRecord = (ImageButton) layout
				.findViewById(R.id.imagebutton_record);
		CustomAnim customAnim = new CustomAnim(context);
		customAnim.buttonUnRecordAnim(imageRecord);

		buttonManager.setEnableButton(false, R.id.layout_record_button);
		showOverlayLayout(false);
		// Pausing the recognizer leaves it set up, so a later long press can record again.
		speechRecognizerManager.getRecognizer().pauseRapidSphinx();
	}

	/**
	 * Runs when the recognizer reports it has started. It shows the recording state and sets
	 * TIMEOUT_SR for this attempt; when the button was already let go, it stops the recognizer and
	 * delivers an empty result.
	 */
	private void startMicAudio() {

		showOverlayLayout(true);
		isRecording = true;
		setImageButtonRes(R.id.layout_record_button,
				R.drawable.btn_record_neo_recording);
		scaleRecordButtonAnim();

		newStudyPathManager.getCurrentLessonJson();

		if (useGramPerIndex) {
			int usedIndex = findUsedSrDatabaseIndex(contentCorrect);
			if (usedIndex != -1) {
				newStudyPathManager.getCurrentLessonJson();
			}
		}

		// srDelays is in seconds per attempt. With {4.0, 6.0} and CURRENT_ANSWER_ATTEMPT 1 the
		// timeout is 6000 ms. An attempt beyond the array throws, is logged and leaves TIMEOUT_SR
		// as it was.
		if (srDelays != null && srDelays.length > 0) {
			try {
				float delaySR;
				delaySR = srDelays[CURRENT_ANSWER_ATTEMPT];
				TIMEOUT_SR = Long.valueOf((long) (delaySR * 1000)).intValue();
			} catch (IndexOutOfBoundsException ex) {
				Log.e("SR", "Index out of bounds: " + ex.getCause() + ex.getMessage());
			}
		} else {
			TIMEOUT_SR = 5000;
		}

		Log.d("SR_VALUES", "TIMEOUT_SR: " + TIMEOUT_SR + " CURRENT_TEXT: " + currentText);
		// A press shorter than the recognizer start has already been released, so it is handled as
		// a recording with no speech.
		if (isButtonRecordReleased) {
			if (isStartRecognizer)
				speechRecognizerManager.getRecognizer().stopRapidSphinx();

			onResultRecognizer("", new ArrayList<String>(), new ArrayList<Double>(), false);
		}
		isStartRecognizer = false;
	}

	private void scaleRecordButtonAnim() {
		ConstraintLayout layout = (ConstraintLayout) layoutButton
				.findViewById(R.id.layout_record_button);
		ImageButton imageRecord = (ImageButton) layout
				.findViewById(R.id.imagebutton_record);
		CustomAnim customAnim = new CustomAnim(context);
		customAnim.buttonRecordAnim(imageRecord);
		startAnimationRecord();
	}

	/**
	 * Starts two ripples around the record button, the second 200 ms after the first.
	 * stopAnimationRecord cancels the delayed one by clearing myHandler.
	 */
	private void startAnimationRecord() {
		Animation anim1 = AnimationUtils.loadAnimation(context,
				R.anim.alpha_scale_set);
		final Animation anim2 = AnimationUtils.loadAnimation(context,
				R.anim.alpha_scale_set);

		ConstraintLayout layout = (ConstraintLayout) layoutButton
				.findViewById(R.id.layout_record_button);
		final View soundRipple2 = layout.findViewById(R.id.soundRipple2);
		final View soundRipple3 = layout.findViewById(R.id.soundRipple3);

		soundRipple2.startAnimation(anim1);
		myHandler.postDelayed(new Runnable() {
			public void run() {
				soundRipple3.startAnimation(anim2);
				soundRipple3.setVisibility(View.VISIBLE);
			}
		}, 200);
		soundRipple2.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets the icon of one of the three bottom buttons; any other id is ignored.
	 */
	private void setImageButtonRes(int button_id, int image_id) {
		ConstraintLayout parent_view;
		ImageButton imageButton;

		switch (button_id) {
			case R.id.layout_record_button:
				parent_view = (ConstraintLayout) layoutButton
						.findViewById(R.id.layout_record_button);
				imageButton = parent_view.findViewById(R.id.imagebutton_record);
				imageButton.setImageResource(image_id);
				break;

			case R.id.layout_replay_button:
				parent_view = (ConstraintLayout) layoutButton
						.findViewById(R.id.layout_replay_button);
				imageButton = parent_view.findViewById(R.id.imagebutton_replay);
				imageButton.setImageResource(image_id);

				break;

			case R.id.layout_text_button:
				parent_view = (ConstraintLayout) layoutButton
						.findViewById(R.id.layout_text_button);
				imageButton = parent_view.findViewById(R.id.imagebutton_text);

				imageButton.setImageResource(image_id);
				break;
		}
	}

	/**
	 * Clears every pending runnable on myHandler, not only the ripple, before hiding both ripples.
	 */
	private void stopAnimationRecord() {
		myHandler.removeCallbacksAndMessages(null);
		ConstraintLayout layout = (ConstraintLayout) layoutButton
				.findViewById(R.id.layout_record_button);
		View soundRipple2 = layout.findViewById(R.id.soundRipple2);
		View soundRipple3 = layout.findViewById(R.id.soundRipple3);

		soundRipple2.setVisibility(View.INVISIBLE);
		soundRipple2.clearAnimation();

		soundRipple3.setVisibility(View.INVISIBLE);
		soundRipple3.clearAnimation();
	}

	/**
	 * Fills the comprehension info panel and applies fonts. The shown view group id is the first
	 * non-empty one among the questions.
	 */
	private void setTextProperties() {

		TextView tvTitle = view.findViewById(R.id.tvTitle);
		TextView tvSubTitle = view.findViewById(R.id.tvSubTitle);

		AppCompatTextView compInfoTitle = view.findViewById(R.id.compInfoTitle);
		AppCompatTextView tvCompIdInfo = view.findViewById(R.id.tvCompIdInfo);
		AppCompatTextView tvCompCodeInfo = view.findViewById(R.id.tvCompCodeInfo);
		AppCompatTextView tvViewGroupInfo = view.findViewById(R.id.tvViewGroupInfo);
		AppCompatTextView tvSLInfo = view.findViewById(R.id.tvSLInfo);
		AppCompatTextView tvTypeInfo = view.findViewById(R.id.tvTypeInfo);

		AppCompatTextView colon1 = view.findViewById(R.id.colon1);
		AppCompatTextView colon2 = view.findViewById(R.id.colon2);
		AppCompatTextView colon3 = view.findViewById(R.id.colon3);
		AppCompatTextView colon4 = view.findViewById(R.id.colon4);
		AppCompatTextView colon5 = view.findViewById(R.id.colon5);

		AppCompatTextView tvComprehensionId = view.findViewById(R.id.tvComprehensionId);
		AppCompatTextView tvComprehensionCode = view.findViewById(R.id.tvComprehensionCode);
		AppCompatTextView tvSL = view.findViewById(R.id.tvSL);
		AppCompatTextView tvViewGroup = view.findViewById(R.id.tvViewGroup);
		AppCompatTextView tvType = view.findViewById(R.id.tvType);

		tvTitle.setText(newStudyPathManager.getCurrentLessonName());
		tvSubTitle.setText(newStudyPathManager.getCurrentLessonDescription());

		tvComprehensionId.setText(String.valueOf(comprehension.comprehensionId));
		tvComprehensionCode.setText(comprehension.comprehensionCode);
		tvSL.setText(getSLRangeInfo());
		tvType.setText(comprehension.type);

		for (int i=0; i<comprehension.questions.size(); i++) {
			String viewGroupId = comprehension.questions.get(i).viewGroupId;
			if (!viewGroupId.equalsIgnoreCase("")) {
				tvViewGroup.setText(viewGroupId);
				break;
			}
		}

		tvTitle.setTypeface(fonts.fontMedium());
		tvSubTitle.setTypeface(fonts.fontRegular());

		compInfoTitle.setTypeface(fonts.fontBold());
		tvCompIdInfo.setTypeface(fonts.fontBold());
		tvCompCodeInfo.setTypeface(fonts.fontBold());
		tvSLInfo.setTypeface(fonts.fontBold());
		tvViewGroupInfo.setTypeface(fonts.fontBold());
		tvTypeInfo.setTypeface(fonts.fontBold());

		colon1.setTypeface(fonts.fontBold());
		colon2.setTypeface(fonts.fontBold());
		colon3.setTypeface(fonts.fontBold());
		colon4.setTypeface(fonts.fontBold());
		colon5.setTypeface(fonts.fontBold());

		tvComprehensionId.setTypeface(fonts.fontRegular());
		tvComprehensionCode.setTypeface(fonts.fontRegular());
		tvSL.setTypeface(fonts.fontRegular());
		tvViewGroup.setTypeface(fonts.fontRegular());
		tvType.setTypeface(fonts.fontRegular());

		textViewQuestionText.setTypeface(fonts.fontRegular());
		textViewPoint.setTypeface(fonts.fontRegular());
		gameCountdownTimerText.setTypeface(fonts.fontBold());
	}

	/**
	 * Formats the comprehension's level range: {1.0, 2.5} gives "1.0 ~ 2.5". It needs at least two
	 * elements.
	 */
	private String getSLRangeInfo() {
		String point;
		float[] shufflerLevel = comprehension.shufflerLevel;
		String slStart = String.valueOf(shufflerLevel[0]);
		String slEnd = String.valueOf(shufflerLevel[1]);
		point = slStart + " ~ " + slEnd;
		return point;
	}

	/**
	 * Finds the comprehension playlist of the current step that lists comprehensionId. Only the
	 * first flow lesson with that step is searched. Each flowIndex row is reduced to ids that
	 * exist in comprehensionList, and the first playlist with a row holding comprehensionId wins.
	 * Rows [[3,7],[9]] with lesson ids {3,9} become [3] and [9], and comprehensionId 9 matches the
	 * second row.
	 */
	private LessonDataMaster.Playlist getPlaylist() {
		LessonDataMaster.Playlist playlist = null;

		// get current step in game
		for (int i=0; i<lessonDataMaster.flowLessonsList.size(); i++) {
			// The outer loop ends after the first matching step, whether or not a playlist was
			// found in it.
			if (lessonDataMaster.flowLessonsList.get(i).step == CURRENT_STEP) {
				boolean breakPlaylist = false;
				for (int j = 0; j < lessonDataMaster.flowLessonsList.get(i).playlistList.size(); j++) {
					LessonDataMaster.Playlist item = lessonDataMaster.flowLessonsList.get(i).playlistList.get(j);

					if (item.flowType.equalsIgnoreCase("comprehension")) {
						// collect the ids of all comprehensions of the lesson
						List<Integer> comprehensionIds = new ArrayList<>();
						for (int index = 0; index < lessonDataMaster.comprehensionList.size(); index++) {
							comprehensionIds.add(lessonDataMaster.comprehensionList.get(index).comprehensionId);
						}

						Gson gson = new Gson();
						Type type = new TypeToken<ArrayList<Integer>>(){}.getType();

						if (arrayListFlowIndexTwoDimens.size() > 0)
							arrayListFlowIndexTwoDimens.clear();
						List<Integer> flowIndexList;
						List<Integer> flowIndexListResult;
						// Each row is turned back into text and parsed by Gson into a list of
						// integers, so the raw row may be any JSON-like value whose toString is a
						// number array.
						for (int index2 = 0; index2 < item.flowIndex.size(); index2++) {
							String str = item.flowIndex.get(index2).toString();
							flowIndexList = gson.fromJson(str, type);
							flowIndexListResult = new ArrayList<>();
							for (int index3 = 0; index3 < flowIndexList.size(); index3++) {
								for (Integer id : comprehensionIds) {
									if (flowIndexList.get(index3).equals(id)) {
										flowIndexListResult.add(flowIndexList.get(index3));
									}
								}
							}

							// Rows left empty after filtering are dropped, so they cannot match.
							if (!flowIndexListResult.isEmpty()) {
								arrayListFlowIndexTwoDimens.add(flowIndexListResult);
							}
						}
						Log.d("CompRunner", "getPlaylistId - playlist_id: "+item.playlistId+" | flow_index: "+new Gson().toJson(arrayListFlowIndexTwoDimens));

						// The size check only changes the logging; both branches compare every
						// element of the row with comprehensionId.
						boolean foundFlowIndex = false;
						for (int index4 = 0; index4 < arrayListFlowIndexTwoDimens.size(); index4++) {

							if (arrayListFlowIndexTwoDimens.get(index4).size() > 1) {
								for (int index5 = 0; index5 < arrayListFlowIndexTwoDimens.get(index4).size(); index5++) {
									Log.d("CompRunner", "getPlaylistId - flowIndexList2D A | flow_index: "+arrayListFlowIndexTwoDimens.get(index4).get(index5)+" vs comprehensionId: "+comprehensionId);
									if (arrayListFlowIndexTwoDimens.get(index4).get(index5) == comprehensionId) {
										playlist = item;
										foundFlowIndex = true;
										break;
									}
								}
							} else {
								Log.d("CompRunner", "getPlaylistId - flowIndexList2D B | flow_index: "+arrayListFlowIndexTwoDimens.get(index4).get(0)+" vs comprehensionId: "+comprehensionId);
								if (arrayListFlowIndexTwoDimens.get(index4).get(0) == comprehensionId) {
									playlist = item;
									foundFlowIndex = true;
								}
							}

							if (foundFlowIndex) {
								breakPlaylist = true;
								Log.d("CompRunner", "getPlaylistId - playlistSelected: "+playlist.playlistId);
								break;
							}
						}
					}

					if (breakPlaylist)
						break;
				}
				break;
			}
		}

		// Default playlist when none matched: replay and timer shown, a 3 second delay, and the
		// record button only from step 3 on.
		if (playlist == null) {
			Log.d("CompRunner", "getPlaylistId - playlist is null, use custom playlist");
			playlist = new LessonDataMaster().new Playlist();
			playlist.isRepeatShow = true;
			playlist.isTimerShow = true;
			playlist.delayTime = 3;

			boolean isShow = CURRENT_STEP >= 3;
			playlist.isRecordShow = isShow;
		}

		return playlist;
	}

	/**
	 * Finds the srDatabase entry equal to the text once both are stripped to letters and digits,
	 * ignoring case. "Hello, world!" becomes "Helloworld". Returns -1 when no entry matches.
	 */
	private int findUsedSrDatabaseIndex(String findStr) {
		String[] arrDatabase = lessonDataMaster.srDatabase;
		findStr = AppUtil.removePunctuation(findStr);
		findStr = findStr.replaceAll("[^A-Za-z0-9]", "").trim();

		Log.d("findUsedSrDatabaseIndex", "finding: " + findStr);

		for (int i = 0; i < arrDatabase.length; i++) {
			String srWord = arrDatabase[i];
			Log.d("findUsedSrDatabaseIndex", "srWord index: " + i + " | text: " + srWord);
			srWord = srWord.replaceAll("[^A-Za-z0-9]", "").trim();
			if (srWord.equalsIgnoreCase(findStr)) {
				Log.d("findUsedSrDatabaseIndex", "text: " + findStr + " | found in index sr: " + i);
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sets the points text and the arrow icon for the open and closed drawer. The drawer is shown
	 * only to users with the tester role.
	 */
	private void initSlidingDrawer() {
		setPointInDrawer();

		mDrawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				RelativeLayout handleRelative = (RelativeLayout) mDrawer
						.getHandle();
				ImageView arrow = handleRelative.findViewById(R.id.arrow);
				arrow.setImageResource(R.drawable.btn_right_arrow_two);
			}
		});

		mDrawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {
				RelativeLayout handleRelative = (RelativeLayout) mDrawer
						.getHandle();
				ImageView arrow = handleRelative.findViewById(R.id.arrow);
				arrow.setImageResource(R.drawable.btn_left_arrow_two);
			}
		});

		if (!DSAPreferences.isRoleTester(context))
			mDrawer.setVisibility(View.GONE);
	}

	/**
	 * Plays the lesson's time-up teacher responses when it defines any, otherwise a fixed asset.
	 * The lesson_game_time_up state leads to the exit dialog once it ends.
	 */
	private void playAudioLessonGameTimeUp() {
		nowPlaying = "lesson_game_time_up";
		List<Integer> trIndex = findResponseIndex("comprehensionGameTimeUp");
		if (trIndex.size() > 0) {
			playAudioResponseFromTrIndex(trIndex);
		} else {
			List<String> audioName = new ArrayList<>();
			audioName.add("intel_audio/audio_game_time_up.mp3");
			audioManager.setAudioFiles(audioName).playFromAssets();
		}
	}

    /**
     * Collects the indexes of every trResponse of the step's first playlist whose trType matches,
     * joined in list order.
     */
    private List<Integer> findResponseIndex(String trTypes) {
        List<Integer> temp1 = new ArrayList<>();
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
     * Plays the given teacher responses with the playlist delay. An empty list plays a lesson-end
     * asset instead, so the exit dialog still follows. nowPlaying is left as the caller set it.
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
     * Picks one of the lesson-end assets at random, fills the progress bar and sets lesson_end,
     * which opens the exit dialog when the audio ends.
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
     * Plays the teacher responses of the given type (correct, incorrect, correctAnswerIs and the
     * SR variants) under the teacher_response state. When there are none, it calls
     * onAllAudioComplete at once so the flow goes on. onAllAudioComplete then picks the correct or
     * incorrect response flow for the option.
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
            // The option is handed to the audio manager together with the files, for the
            // completion callback.
            audioManager.setOption(optionComprehension);
            audioManager.setDelayTime(currentDelayTime);
            audioManager.setIsDelay(isDelay);
            audioManager.setAudioFiles(audioFiles).setMute(false).play();
        }

    }

    /**
     * Same lookup for the continue type, played under the continue state; when it finishes,
     * checkAdditionalActions decides whether the run ends.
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
     * When the current flow response has post actions, ends the run and returns true: each post
     * action leads out of this comprehension, and the runner plays no other. Returns false once
     * the position has passed the end of flowResponseIndexes.
     */
    private boolean checkAdditionalActions() {
        // The question text is hidden first, whatever the outcome.
        countdownShowText(false, currentMediaDuration);
        if (currentFlowResponsePosition >= flowResponseIndexes.size()) {
            return false;
        }
        int indexFlowResponsePosition = flowResponseIndexes.get(currentFlowResponsePosition);
        LessonDataMaster.Response response = comprehension.response.get(indexFlowResponsePosition);
        if (!response.getPostActionList().isEmpty()) {
            playAudioLessonEnd();
            return true;
        }
        return false;
    }

    /**
     * Incorrect only when the answer differs from the correct one, ignoring case, and the
     * tolerance check also fails. An exact match is always correct. Here the attempt counter is
     * incremented before the limit test, so it uses >=: with a limit of 2, the first miss leaves
     * it at 1 and allows a retry, and the second miss reaches 2 and ends with "correctAnswerIsSR".
     */
    private void checkSpeechComprehension(String userAnswer, String correctAnswer, List<String> words, List<Double> scores) {
        // The stored level is parsed here and moved up or down by the result; a level that is not
        // a number makes parseFloat throw.
        final String currentShufflerLevel = DSAPreferences.getInstance(context).getCurrentLevel();
        float shufflerLvl = Float.parseFloat(currentShufflerLevel);

        // Without isSr the speech is not graded; with isCompare it is only played back against the
        // original.
        if (isSr) {
            buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
            totalSrAttempt++;
            List<String> unsupportedWords = speechRecognizerManager.getRecognizer().getDynamicDictionary().getUnsupportedWords();
            String processedCorrectAnswer = AppUtil.processStringSrNumberCorrectAnswer(correctAnswer, currentSrNumber, unsupportedWords);
            SpeechResult speechResult = AppUtil.getSpeechResultScores(context, userAnswer, processedCorrectAnswer, correctAnswer,
                    currentSrNumber, words, scores, unsupportedWords, Constant.ignoreWords);
            String resultText = speechResult.getHtmlResult();
            if (isShowSrResult) {
                textViewQuestionText.setVisibility(View.VISIBLE);
            }
            textViewQuestionText.setText(Html.fromHtml(resultText), TextView.BufferType.SPANNABLE);

            String correctIncorrectResponse;
            if (!userAnswer.equalsIgnoreCase(processedCorrectAnswer)
                    && !appUtil.calculateSrTolerance(speechResult.getTotalWordsCount(), speechResult.getBadAnswerCount(),
                    speechResult.getFairAnswerCount(), speechResult.getGoodAnswerCount(), newStudyPathManager.getSrToleranceId())) {
                playAudioEffect(false);
                disableAllButton();
                isWaitingAnswer = true;
                correctIncorrectResponse = comprehension.type.equalsIgnoreCase("srAnswer") ? comprehension.incorrectResponse : "SRIncorrect";
                incrementAnswerAttempt(false);
                if (CURRENT_ANSWER_ATTEMPT >= MAX_ATTEMPT_ANSWER) {
                    progressBar.setProgress(progressBar.getProgress() + 1);
                    isWaitingAnswer = false;
                    correctIncorrectResponse = "correctAnswerIsSR";
                } else {
                    if (AMOUNT_OF_PRESS_REDO == 0) {
                        arraySrAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                        arraySrAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                    }
                }
                // A miss lowers the level through calculateShufflerLvl, and a match raises it;
                // both save the new value.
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
                // Playlist speech points take priority; otherwise the general quiz formula is used
                // with the basic-lesson flag.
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
            // The level is saved with one decimal in a fixed locale, so 1.94 is stored as "1.9"
            // whatever the device language.
            String toSave = String.format(Locale.ROOT, "%.1f", shufflerLvl);
            Log.d("to_save1", toSave);
            DSAPreferences.getInstance(context).setCurrentLevel(toSave);
            LessonDataMaster.Option optionComprehension = null;
            // The loop has no break, so the last option marked correct is the one passed to the
            // teacher response.
            for (int i = 0; i < comprehension.options.size(); i++) {
                if (comprehension.options.get(i).isCorrect) {
                    optionComprehension = comprehension.options.get(i);
                }
            }
            final String finalCorrectIncorrectResponse = correctIncorrectResponse;
            final LessonDataMaster.Option finalOptionComprehension = optionComprehension;
            // Kept in a field so a pause during the next second can post it again from
            // resumeAnimation.
            findTeacherResponse = new Runnable() {
                @Override
                public void run() {
                    findTeacherResponseIndex(finalCorrectIncorrectResponse, finalOptionComprehension);
                }
            };
            myHandler.postDelayed(findTeacherResponse, 1000);

        } else if (isCompare) {
            // Compare mode plays the recording back without grading it.
            playAudioCompare();
        }
    }

    /**
     * Gives the record image button back to ButtonManager's click handling, which the
     * audio_original branch replaced with the compare click.
     */
    private void setRecordButtonClick(View view) {
        if (view.findViewById(R.id.imagebutton_record) != null) {
            buttonManager.setButtonClick(view.findViewById(R.id.imagebutton_record));
        }
    }

    /**
     * Restores the record and replay icons and the normal record handling after a compare or redo.
     */
    private void resetButtonRecord() {
        setImageButtonRes(R.id.layout_record_button, R.drawable.selector_btn_record_neo);
        setImageButtonRes(R.id.layout_replay_button, R.drawable.selector_btn_repeat_neo);
        setRecordButtonClick((ConstraintLayout) layoutButton.findViewById(R.id.layout_record_button));
    }

    /**
     * Counts one attempt on the current question and one for calculateCpPoint; correct answers are
     * counted as well when the flag is set.
     */
    void incrementAnswerAttempt(boolean withAmountCorrectAnswer) {
        if (withAmountCorrectAnswer) {
            AMOUNT_OF_CORRECT_ANSWER++;
        }
        CURRENT_ANSWER_ATTEMPT++;
        CURRENT_ANSWER_ATTEMPT_CP++;
    }

    private void setCurrentShufflerLvl(float shufflerLvl) {
        String toSave = String.format(Locale.ROOT, "%.1f", shufflerLvl);
        DSAPreferences.getInstance(context).setCurrentLevel(toSave);
    }

    /**
     * Scores a tap or typed answer and queues the teacher response. Order matters: the answer
     * sound effect sets nowPlaying to audio_effect, and 1000 ms later findTeacherResponseIndex
     * sets teacher_response. isWaitingAnswer decides in onAllAudioComplete whether the incorrect
     * or correct response flow follows.
     */
    private void postAnsweringComprehension(boolean correctOrIncorrect, final LessonDataMaster.Option optionComprehension) {
        buttonManager.setEnableButton(false, R.id.layout_replay_button);
        // A wrong answer keeps the runner waiting; a right one does not.
        isWaitingAnswer = !correctOrIncorrect;
        AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
        // Unlike the speech path, this passes false as the fourth argument of
        // calculateShufflerLvl.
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
            // Speech points come from the playlist table only when isSr is set and the table is
            // not empty.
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
                // Typed answers are paid for new right words only: the word count minus the words
                // already credited.
                if(comprehension.type.equals("inputAnswer")) {
                    points = AppUtil.calculatePointSystemTypeIn(context, correctOrIncorrect, CURRENT_STEP, CURRENT_ANSWER_ATTEMPT, (wordsCorrect-pastWordsCorrect));
                    pastWordsCorrect = 0;
                }else{
                    points = AppUtil.calculatePointSystem(context, "type_pointsytem_quiz_correct",
                            CURRENT_STEP, CURRENT_ANSWER_ATTEMPT, isBasicLevel);
                }

                arrayAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                totalAnswerCorrect++;
                pointsInteractivityAnswering += points;
            }
            setPointInDrawer();
            startAnimationPoint(points);
        } else {
            // Clearing the replay count lets the next response give listening points again.
            AMOUNT_OF_PRESS_REPLAY = 0;
            correctIncorrectResponse = comprehension.incorrectResponse;
            // Partial credit for typed answers. First try with 3 right words: points on 3, then
            // pastWordsCorrect 3. Second try with 5 right words: points on 5 - 3 = 2, wordsCorrect
            // becomes 2 and pastWordsCorrect 5.
            if(comprehension.type.equals("inputAnswer")){
                isWaitingAnswer = true;
                int points = AppUtil.calculatePointSystemTypeIn(context, correctOrIncorrect, CURRENT_STEP, CURRENT_ANSWER_ATTEMPT, (wordsCorrect-pastWordsCorrect));
                wordsCorrect = (pastWordsCorrect > 0)?wordsCorrect-pastWordsCorrect:wordsCorrect;
                pastWordsCorrect += wordsCorrect;
                setPointInDrawer();
                startAnimationPoint(points);
            }
            // Checked before the attempt is counted. With MAX_ATTEMPT_ANSWER 2, the first miss (0
            // + 1) gets the incorrect response and the second (1 + 1) gets correctAnswerIs, ending
            // the question. A game lesson, limited to 1, ends on the first miss.
            if (CURRENT_ANSWER_ATTEMPT + 1 == MAX_ATTEMPT_ANSWER) {
                pastWordsCorrect = 0;
                arrayAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                progressBar.setProgress(progressBar.getProgress() + 1);
                Log.d("progressBar", "Current Progress: " + progressBar.getProgress());
                correctIncorrectResponse = "correctAnswerIs";
            }
        }
        // After this call the attempt count reaches MAX_ATTEMPT_ANSWER on the last miss, which
        // sends onAllAudioComplete to runFlowResponseCorrect.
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

    /**
     * Filter for Comprehension activity. Change all EditText colors for comparing answer with correct answer.
     * @param isRevealAnswerPressed True if answer using revealed. False otherwise
     * @param container LinearLayout holding the rows of EditText views
     * @param currentCorrectAnswer String array of correct answer
     */
    private void changeEditTextColor(boolean isRevealAnswerPressed, LinearLayout container, String[] currentCorrectAnswer) {
        // The count restarts for every check, so it holds only this attempt's right words.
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

            // A single row holding a single EditText is a free-typed answer and is graded word by
            // word. Otherwise each EditText is a blank inside the sentence and is graded alone.
            if (container.getChildCount() == 1 && ((LinearLayout) container.getChildAt(0)).getChildCount() == 1) {
                // for non-blanked comprehension
                EditText editText = (EditText) ((LinearLayout)container.getChildAt(0)).getChildAt(0);

                String[] answerWordsSplit = editText.getText().toString().split("\\s+");
                // The mask drops the alpha byte, so the font tag gets only the RGB part of the
                // colour resource.
                String colorCorrect = "#" + Integer.toHexString(getResources().getColor(R.color.correct_color) & 0x00ffffff);

                String colorIncorrect = "#" + Integer.toHexString(getResources().getColor(R.color.incorrect_color) & 0x00ffffff);
                String appendAnswers = "";
                Log.d("inputAnswer", "colorCorrect: " + colorCorrect);

                for (int i = 0; i < answerWordsSplit.length; i++) {
                    Log.d("inputAnswer", "answerWordsSplit-"+i+ ": " + answerWordsSplit[i]);
                    // check if the index is within the correct answer array
                    if (i < currentCorrectAnswer.length) {
                        currentCorrectAnswer[i] = AppUtil.removePunctuation(currentCorrectAnswer[i]);
                            Log.d("inputAnswer", answerWordsSplit[i] + " vs " + currentCorrectAnswer[i]);

                        if (answerWordsSplit[i].equalsIgnoreCase(currentCorrectAnswer[i])) {
                            wordsCorrect += 1;
                            appendAnswers += "<font color='" + colorCorrect + "'>" + TextUtils.htmlEncode(answerWordsSplit[i]) + "</font> ";
                        } else {
                            appendAnswers += "<font color='" + colorIncorrect + "'>" + TextUtils.htmlEncode(answerWordsSplit[i]) + "</font> ";
                        }
                    } else {
                        // the answer has more words than the correct answer
                        appendAnswers += "<font color='" + colorIncorrect + "'>" + TextUtils.htmlEncode(answerWordsSplit[i]) + "</font> ";
                    }
                }
                editText.setText(Html.fromHtml(appendAnswers.trim()));

            } else {
                // for editText inside comprehension sentence
                int startCounting = 0;
                // startCounting is the number of children in all earlier rows, so (y +
                // startCounting) is the position of a child among all rows. A first row of 4
                // children makes child 2 of the second row position 6. Children that are not
                // EditText also take up positions.
                for (int x = 0; x < container.getChildCount(); x++) {
                    LinearLayout lParent = ((LinearLayout) container.getChildAt(x));
                    if (x > 0) {
                        startCounting += ((LinearLayout) container.getChildAt(x - 1)).getChildCount();
                    }

                    for (int y = 0; y < lParent.getChildCount(); y++) {


                        if (lParent.getChildAt(y) instanceof EditText) {
                            EditText editText = (EditText) lParent.getChildAt(y);

                            if ((y + startCounting) < currentCorrectAnswer.length) {
                                currentCorrectAnswer[y + startCounting] = AppUtil.removePunctuation(currentCorrectAnswer[y + startCounting]);

                                // Blanks in a sentence are compared exactly, with case, unlike the
                                // free-typed branch; a right blank is locked against further
                                // edits.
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
     * After word i it inserts the value stored under key i in the answer input pair. With
     * ["I","am","here"] and a pair {1: ","}, the result is ["I","am",",","here"].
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
        // Only the first content with blanks in each question is counted, because of the break
        // below.
        ArrayList<HashMap<String, Object>> uniqueSyntaxList = new ArrayList<>();
        for (LessonDataMaster.Question qMain : question.questions) {
            for (LessonDataMaster.QContent qContent : qMain.QContentList) {
                if (qContent.content.contains("___")) {
                    int countUnderscores = 0;
                    // Every space-separated word that contains ___ counts as one blank, so "___."
                    // and "___" both count.
                    for (String word : qContent.content.split(" ")) {
                        if (word.contains("___")) {
                            countUnderscores += 1;
                        }
                    }







                    // A later question with the same viewId replaces the earlier count. View A
                    // with "I ___ to ___" and then view A with "___ go" gives 1, not 3.
                    if (uniqueSyntaxList.size() > 0) {

                        boolean isUnique = false;
                        int idx = 0;
                        // check if syntax is already exist or not
                        for (int i = 0; i < uniqueSyntaxList.size(); i++) {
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
                    break;
                }
            }
        }
        // The result is the sum of blanks over distinct view ids. fillOnTheBlank compares it with
        // the number of options placed.
        int returnCountUniqueBlankSyntax = 0;
        for (int i = 0; i < uniqueSyntaxList.size(); i++) {
            int numberToFilled = (int) uniqueSyntaxList.get(i).get("numberToFilled");
            returnCountUniqueBlankSyntax += numberToFilled;
        }

        return returnCountUniqueBlankSyntax;
    }

    /**
     * Removes the decrypted lesson JSON, so the next start of this lesson decodes it again in
     * retrieveComprehension.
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

        // Raw points are the sum of the seven categories. The capped value equals it unless it
        // exceeds Constant.MAX_INTERACTIVITY_POINTS, in which case it is set to that limit.
        // Listening 20, answering 50 and repeating 10 give a raw total of 80.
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

        // The study path's model is used, and the lesson file's model only when the path gives an
        // empty one.
        String modelLesson = newStudyPathManager.getCurrentLessonTypeModel();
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

        // Mastery test points are kept only for the review_mastery_test lesson type; for the
        // others they are zeroed both in the record and in the study path.
        if (!newStudyPathManager.getCurrentLessonType().equalsIgnoreCase("review_mastery_test")) {
            dsaStudyRecord.setMasteryTestPoints(0);
            newStudyPathManager.setCurrentMasteryTestPoint(0);
        }

        Log.d("study", "completion bonus added! : "+ DSAPreferences.getInstance(context).getCustomPoints());
        dsaStudyRecord.setPointsCompletionBonus(DSAPreferences.getInstance(context).getCustomPoints());
        pointCompletionBonus = DSAPreferences.getInstance(context).getCustomPoints();

        // Saved under one fixed key, so each run replaces the previous record.
        tinyDb.putObject("studyRecord", dsaStudyRecord);
    }

    /**
     * The overlay covers the content while it is shown. onViewClicked reads isOverlayLayoutShown
     * so a singleAnswer takes only its first tap. The info toggle is hidden and the info panel
     * follows the overlay only when it was opened.
     */
    private void showOverlayLayout(boolean b) {
        isOverlayLayoutShown = b;
        overlayLayout.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
        upDownButton.setVisibility(b ? View.INVISIBLE : View.VISIBLE);

        if (isCompInfoShown) {
            constraintInfo.setVisibility(b ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Covers the bottom buttons while paused.
     */
    private void showOverlayLayoutButton(boolean b) {
        overlayLayoutButton.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The negative button returns home, or to ProMenuActivity for menu users; the positive one
     * returns to the entry screen. Nothing is shown when the fragment has no FragmentManager.
     */
    private void showExitDialog(String message) {
        FragmentManager manager = getFragmentManager();
        CustomAlertDialog alertDialog = CustomAlertDialog.newInstance(context
                , message, "Where are you headed?")
                .setButton("Select More Comprehension", "Back To Home", new CustomAlertDialogListener() {
                    @Override
                    public void onNegativePressed() {
                        // Back to Home
                        if (isUserTypeMenu) {
                            startActivity(new Intent(requireContext(), ProMenuActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                            requireActivity().finish();
                        } else {
                            mListener.onFragmentFinish(ComprehensionRunnerFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
                        }
                    }

                    @Override
                    public void onPositivePressed() {
                        mListener.onFragmentFinish(ComprehensionRunnerFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, false);
                    }
                });
        if (manager != null)
            alertDialog.show(manager, "custom_alert_dialog");
    }

    /**
     * Compares through BigDecimal built from strings, so a stored "2.3" equals a bound of 2.3f
     * exactly, because String.valueOf(2.3f) is "2.3". Both bounds are inclusive.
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
        // Float comparison with both bounds inclusive; a stored level that is not a number makes
        // Float.valueOf throw NumberFormatException.
        float level = Float.valueOf(currentLevel);
        if (level <= levelMax && level >= levelMin) {
            isValidLevel = true;
        }

        return isValidLevel;
    }

    /**
     * Parses the stored level; a non-numeric value makes parseFloat throw.
     */
    private float getCurrentShufflerLvl() {
        String currentLevel = DSAPreferences.getInstance(context).getCurrentLevel();
        return Float.parseFloat(currentLevel);
    }

    /**
     * Concatenates course name, unit and lesson name without separators.
     */
    String getCurrentLessonIdentifier() {
        return lessonDataMaster.courseName + lessonDataMaster.lessonUnit + lessonDataMaster.lessonName;
    }

    /**
     * Plays the correct or incorrect sound and releases the player when it ends. Setting
     * audio_effect lets a pause in the next second repost the teacher response.
     */
    private void playAudioEffect (boolean isCorrect) {
        nowPlaying = "audio_effect";
        int audioResource = isCorrect ? R.raw.effect_correct : R.raw.effect_incorrect;
        MediaPlayer mediaPlayer = MediaPlayer.create(context, audioResource);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }});
        mediaPlayer.start();
    }

    /**
     * A zero score shows no animation.
     */
    private void startAnimationPoint(int point) {
        if (point == 0) return;

        String pointsTemp = "+" + point;
        new CustomAnim(context)
                .pointAnim(textViewPoint, pointsTemp);
    }

    /**
     * Builds the CPManager value from counters of the whole run and rounds it to one decimal
     * through text, so 3.46 becomes 3.5.
     */
    double calculateCpPoint () {
        float currentLevel = Float.parseFloat(DSAPreferences.getInstance(context).getCurrentLevel());

        CPManager cpm = new CPManager(lessonDataMaster.cpRules, currentLevel);
        cpm.setMicClickCount(AMOUNT_OF_PRESS_RECORD);
        cpm.setPhraseCount(AMOUNT_OF_PHRASE_PLAYED);
        cpm.setSrAttempts(CURRENT_ANSWER_SR_ATTEMPT_CP);
        cpm.setMicClickCount(AMOUNT_OF_PRESS_RECORD);
        cpm.setQuestionsCorrect(AMOUNT_OF_CORRECT_ANSWER);
        cpm.setQuestionsTotal(CURRENT_ANSWER_ATTEMPT_CP);
        Double pc = Double.valueOf(String.format(Locale.ROOT, "%.1f", cpm.countPC()));
        Log.d("LSN PC : ", String.valueOf(pc));
        return pc;
    }

    /**
     * The media length kept here sets how long countdownShowText shows the question text: 2000 ms
     * of audio shows the text for 3000 ms.
     */
    @Override
    public void onAudioStart(int currentMediaDuration) {
        this.currentMediaDuration = currentMediaDuration;
        disableAllButton();
    }

    /**
     * Counts every finished media file for the study record. Replay is enabled after a repeatable
     * item, except during the continue audio.
     */
    @Override
    public void onAudioComplete() {
        AMOUNT_OF_PHRASE_PLAYED++;
        if (isThisRepeat && !nowPlaying.equals("continue")) {
            Log.d("ButtonManager", "onAudioComplete: repeat enabled");
            buttonManager.setEnableButton(true, R.id.layout_replay_button);
        }
    }

    /**
     * Moves the flow when the animations of a step end and request auto-next. Without auto-next
     * nothing happens, and the audio callback decides instead. After the last question or response
     * the flow goes to the next question, or to the next comprehension position while
     * currentFlowPosition is below comprehensionId.
     */
    @Override
    public void onAnimationFinish(boolean isAutoNext) {
        if (!isPaused) {
            Log.d(getClass().getSimpleName(), "onAnimationFinish: isAutoNext: " +
                    isAutoNext + " | nowPlaying: " + nowPlaying);
            if (nowPlaying.equals("comprehension")) {
                Log.d(getClass().getSimpleName(), "onAnimationFinish - nowPlaying: " +
                        nowPlaying + " | isAutoNext: " + isAutoNext + " | currentFlowQuestionPosition:"
                        + currentFlowQuestionPosition + " | chosenFlowQuestionIndexes.size(): " +
                        chosenFlowQuestionIndexes.size());

                // Non-last questions move on at once; the last one either advances the flow
                // position or enables the answer controls.
                if (isAutoNext) {
                    if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                        currentFlowQuestionPosition++;
                        resetAmountPress();
                        comprehensionRunner();
                    } else {
                        // Without media the audio callback never fires, so the controls and the
                        // countdown have to be enabled here.
                        currentFlowQuestionPosition = 0;
                        if (currentFlowPosition < comprehensionId) {
                            if (!currentMediaName.equals("")) {
                                currentFlowPosition++;
                                resetAmountPressAndAttempt();
                                comprehensionRunner();
                            } else {
                                showOverlayLayout(false);
                                if (isThisRepeat) {
                                    buttonManager.setEnableButton(true, R.id.layout_replay_button);
                                }
                                if (isThisText) {
                                    if (AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                                        buttonManager.setEnableButton(true, R.id.layout_text_button);
                                    }
                                }
                                if (isTimerShow) {
                                    buttonManager.enableCountdown(true, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                                }
                            }
                        }
                        else {
                            if (!currentMediaName.equals("")) {
                                Toast.makeText(context, "Skipped", Toast.LENGTH_SHORT).show();
                            } else {
                                showOverlayLayout(false);
                                if (isThisRepeat) {
                                    buttonManager.setEnableButton(true, R.id.layout_replay_button);
                                }
                                if (isThisText) {
                                    if (AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                                        buttonManager.setEnableButton(true, R.id.layout_text_button);
                                    }
                                }
                                if (isTimerShow) {
                                    buttonManager.enableCountdown(true, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                                }
                            }
                        }
                    }
                }
            }
            else if (nowPlaying.equals("response")) {
                // At the end of the responses the view group is forgotten, so the next question
                // builds fresh views.
                if (isAutoNext) {
                    if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                        currentFlowResponsePosition++;
                        resetAmountPressAndAttempt();
                        runFlowResponse(currentOption, false);
                    } else {
                        // Clearing currentViewGroupId forces comprehensionRunner to regenerate the
                        // views for the next question.
                        currentFlowResponsePosition = 0;
                        currentViewGroupId = "";
                        Log.d(getClass().getSimpleName(), "nowPlaying = response");
                        Log.d(getClass().getSimpleName(), "currentFlowQuestionPosition : " + currentFlowQuestionPosition +
                                " | chosenFlowQuestionIndexes.length: " + chosenFlowQuestionIndexes.size());
                        if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                            currentFlowQuestionPosition++;
                            resetAmountPressAndAttempt();
                            viewGenerateManager.resetView();
                            comprehensionRunner();
                        } else {
                            currentFlowQuestionPosition = 0;
                            if (currentFlowPosition < comprehensionId) {
                                currentFlowPosition++;
                                resetAmountPressAndAttempt();
                                viewGenerateManager.resetView();
                                comprehensionRunner();
                            } else {
                                Toast.makeText(context, "Skipped", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
            else if (nowPlaying.equals("response_incorrect")) {
                // Same order for incorrect responses, except that the views are reset before the
                // position checks.
                if (isAutoNext) {
                    if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                        currentFlowResponsePosition++;
                        resetAmountPressAndAttempt();
                        runFlowResponseIncorrect(currentOption, false);
                    } else {
                        currentFlowResponsePosition = 0;
                        viewGenerateManager.resetView();
                        currentViewGroupId = "";
                        Log.d(getClass().getSimpleName(), "nowPlaying = response");
                        Log.d(getClass().getSimpleName(), "currentFlowQuestionPosition : " + currentFlowQuestionPosition +
                                " | chosenFlowQuestionIndexes.length: " + chosenFlowQuestionIndexes.size());
                        if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                            currentFlowQuestionPosition++;
                            resetAmountPressAndAttempt();
                            comprehensionRunner();
                        } else {
                            currentFlowQuestionPosition = 0;
                            if (currentFlowPosition < comprehensionId) {
                                currentFlowPosition++;
                                resetAmountPressAndAttempt();
                                comprehensionRunner();
                            }
                            else {
                                Toast.makeText(context, "Skipped", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses the next step when all queued audio has ended. While an answer is awaited it
     * re-enables the controls and handles teacher responses, incorrect responses, the question and
     * the no-interaction prompt. Otherwise it moves on from questions, teacher responses, continue
     * audio, responses and the original media, and ends the lesson for the three end states.
     */
    @Override
    public void onAllAudioComplete(LessonDataMaster.Option option) {
        if (!isPaused) {
            Log.d(getClass().getSimpleName(), "nowPlaying: " + nowPlaying
                    + " | isWaiting: " + isWaitingAnswer + " | CURRENT_ANSWER_ATTEMPT: " + CURRENT_ANSWER_ATTEMPT);
            // The text button comes back only after two replays; replay and record follow the
            // item's flags.
            if (isWaitingAnswer) {
                showOverlayLayout(false);
                if (isThisRepeat) {
                    Log.d("ButtonManager", "onAllAudioComplete: repeat enabled");
                    buttonManager.setEnableButton(true, R.id.layout_replay_button);
                }
                if (isThisText) {
                    if (AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                        buttonManager.setEnableButton(true, R.id.layout_text_button);
                    } else {
                        buttonManager.setEnableButton(false, R.id.layout_text_button);
                    }
                }
                if (isThisRecord) {
                    buttonManager.setEnableButton(true, R.id.layout_record_button);
                }
                if (nowPlaying.equals("teacher_response")) {
                    Log.d("onAllAudioComplete", "CURRENT_ANSWER_ATTEMPT(" +
                            CURRENT_ANSWER_ATTEMPT + ") >= MAX_ATTEMPT_ANSWER(" + MAX_ATTEMPT_ANSWER + ")");
                    // The last miss has already raised the attempt count to the limit, so the
                    // correct response is shown; earlier misses play the incorrect response for
                    // the tapped option.
                    if (CURRENT_ANSWER_ATTEMPT >= MAX_ATTEMPT_ANSWER) {
                        isWaitingAnswer = false;
                        AMOUNT_OF_PRESS_REPLAY = 0;
                        runFlowResponseCorrect();
                    } else {
                        runFlowResponseIncorrect(option, false);
                    }
                } else if (nowPlaying.equals("response_incorrect")) {
                    Log.d("T_TAudio", "FinishPlayingResponseIncorrect");
                    showOverlayLayout(true);
                    // For a speech answer the record button stays off while the incorrect response
                    // ends.
                    if (comprehension.type.equals("srAnswer")) {
                        buttonManager.setEnableButton(false, R.id.layout_record_button);
                    } else {
                        if (isThisText) {
                            if (AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                                buttonManager.setEnableButton(true, R.id.layout_text_button);
                            }
                        }
                    }
                    if (isThisRepeat) {
                        buttonManager.setEnableButton(true, R.id.layout_replay_button);
                    }
                    // With a delay the next step waits currentDelayTime. After the last response
                    // the question restarts from position 0. Views are kept for inputAnswer and
                    // fillOnTheBlank so the learner's entries stay on screen.
                    if (isDelay) {
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                                    currentFlowResponsePosition++;
                                    resetAmountPress();
                                    runFlowResponseIncorrect(ComprehensionRunnerFragment.this.currentOption, false);
                                } else {
                                    currentFlowResponsePosition = 0;
                                    if (!currentComprehensionType.equals("inputAnswer") && !currentComprehensionType.equals("fillOnTheBlank")) {
                                        viewGenerateManager.resetView();
                                        currentViewGroupId = "";
                                    }
                                    resetAmountPress();
                                    currentFlowQuestionPosition = 0;
                                    comprehensionRunner();
                                }
                            }
                        }, currentDelayTime);
                    } else {
                        if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                            currentFlowResponsePosition++;
                            resetAmountPress();
                            runFlowResponseIncorrect(currentOption, false);
                        } else {
                            currentFlowResponsePosition = 0;
                            if (!currentComprehensionType.equals("inputAnswer") && !currentComprehensionType.equals("fillOnTheBlank")) {
                                viewGenerateManager.resetView();
                                currentViewGroupId = "";
                            }
                            resetAmountPress();
                            currentFlowQuestionPosition = 0;
                            comprehensionRunner();
                        }
                    }
                } else if (nowPlaying.equals("comprehension")) {
                    Log.d("T_TAudio", "FinishPlayingComprehension");
                    // The answer countdown starts when the question audio ends: the lesson timeout
                    // when the timer is shown, or 15000 ms when recording is automatic or the
                    // record button is held.
                    boolean isInsert = isAutoRecord;
                    boolean flowRecord = isButtonRecordPressed;
                    if (isTimerShow) {
                        buttonManager.enableCountdown(true, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                    } else if (isInsert || flowRecord) {
                        buttonManager.enableCountdown(true, R.id.donut_progress_replay, 15000);
                    }
                } else if (nowPlaying.equals("no_interaction")) {
                    Log.d("T_TAudio", "FinishPlayingNoInteraction");
                    // Only fill-in-the-blank rebuilds its views after the prompt; other types keep
                    // theirs.
                    if (currentComprehensionType.equals("fillOnTheBlank")) {
                        viewGenerateManager.resetView();
                        currentViewGroupId = "";
                    }
                    currentFlowQuestionPosition = 0;
                    buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                    comprehensionRunner();
                }
            } else if (nowPlaying.equals("comprehension")) {
                Log.d("T_TAudio", "FinishPlayingComprehension");
                // A lead-in question stops the countdown and either waits or advances after
                // currentDelayTime when its flags ask for it.
                buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                if (isThisRepeat) {
                    Log.d("ButtonManager", "onAllAudioComplete: repeat enabled");
                    buttonManager.setEnableButton(true, R.id.layout_replay_button);
                }
                if (isThisText) {
                    if (AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                        buttonManager.setEnableButton(true, R.id.layout_text_button);
                    } else {
                        buttonManager.setEnableButton(false, R.id.layout_text_button);
                    }
                }
                if (isThisRecord) {
                    buttonManager.setEnableButton(true, R.id.layout_record_button);
                }
                // The delay applies only when isDelay is set; 0 posts the next step at once.
                if (isAutoNextMedia) {
                    int duration = (isDelay) ? currentDelayTime : 0;
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                                currentFlowQuestionPosition++;
                                resetAmountPress();
                                comprehensionRunner();
                            } else {
                                currentFlowQuestionPosition = 0;
                                if (currentFlowPosition < comprehensionId) {
                                    currentFlowPosition++;
                                    resetAmountPressAndAttempt();
                                    comprehensionRunner();
                                }
                                else {
                                    Toast.makeText(context, "Skipped", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }, duration);
                }
            }
            else if (nowPlaying.equals("teacher_response")) {
                Log.d("T_TAudio", "FinishAudioTeacherResponse");
                Log.d(getClass().getSimpleName(), "isCompare: " + isCompare +
                        " | isAutoNextMedia: " + isAutoNextMedia + " | currentFlowType: " + currentFlowType);
            // A correct answer's teacher response leads straight into the response flow of the
            // option handed back.
            AMOUNT_OF_PRESS_REPLAY = 0;
            runFlowResponse(option, false);
            } else if (nowPlaying.equals("continue")) {
                Log.d("T_TAudio", "FinishAudioContinuePlaying");
                Log.d(getClass().getSimpleName(), "isCompare: " + isCompare + " | isAutoNextMedia: "
                        + isAutoNextMedia + " | CURRENT_ANSWER_ATTEMPT: " + CURRENT_ANSWER_ATTEMPT);
                // Post actions end the run with the lesson-end audio; otherwise the controls come
                // back and the state returns to comprehension unless auto-next is on.
                if (!checkAdditionalActions()) {
                    showOverlayLayout(false);
                        if (isAutoNextMedia) {
                            countdownShowText(false, currentMediaDuration);
                        } else {
                            nowPlaying = "comprehension";
                        }
                }
            }
            else if (nowPlaying.equals("response")) {
                Log.d("T_TAudio", "FinishAudioResponse");
                // Clears the text-display flags set by the text button.
                isDelayShowText = false;
                isSrIncorrect = false;
                if (isThisRepeat) {
                    buttonManager.setEnableButton(true, R.id.layout_replay_button);
                }
                if (isThisText) {
                    if (AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                        buttonManager.setEnableButton(true, R.id.layout_text_button);
                    }
                }
                // Responses marked auto-next advance after the optional delay. After the last one
                // the lesson-end audio plays, and then the exit dialog.
                if (isAutoNextMedia) {
                    int duration = (isDelay) ? currentDelayTime : 0;
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!checkAdditionalActions()) {
                                if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                                    currentFlowResponsePosition++;
                                    resetAmountPressAndAttempt();
                                    runFlowResponse(currentOption, false);
                                } else {
                                    playAudioLessonEnd();
                                }
                            }
                        }
                    }, duration);
                }
            }
            else if (nowPlaying.equals("audio_original")) {
                Log.d("T_TAudio", "FinishAudioOriginal");
                // After the original, the record button becomes a compare button.
                setImageButtonRes(R.id.layout_record_button, R.drawable.selector_btn_compare_neo);
                // Step 4 with redo shows the redo icon on replay; at step 3 the text button needs
                // two replays first.
                if (CURRENT_STEP == 4 && isRedo) {
                    setImageButtonRes(R.id.layout_replay_button, R.drawable.selector_btn_redo_neo);
                } else {
                    if (CURRENT_STEP == 3) {
                        if (AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                            buttonManager.setEnableButton(true, R.id.layout_text_button);
                        }
                    }
                }
                // Replaces the record button's normal handling. Each press now cancels pending
                // steps, adds compare points that depend on how often it was pressed, and plays
                // the recording again against the original.
                buttonManager.setEnableButton(true, R.id.layout_replay_button, R.id.layout_record_button);
                ((ImageButton) ((ConstraintLayout) layoutButton.findViewById(R.id.layout_record_button))
                        .findViewById(R.id.imagebutton_record)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        myHandler.removeCallbacksAndMessages(null);
                        AMOUNT_OF_PRESS_COMPARE += 1;
                        int pointsInteractivity = AppUtil.calculatePointSystem(context,
                                "type_pointsytem_compare_presentation_attempt",
                                CURRENT_STEP, AMOUNT_OF_PRESS_COMPARE);
                        pointsInteractivityComparing += pointsInteractivity;
                        setPointInDrawer();
                        startAnimationPoint(pointsInteractivity);
                        playAudioCompare();
                    }
                });
                // With auto-next the record button is restored and post actions are checked, after
                // the delay when isDelay is set. Without it only the text and overlay are reset.
                if (isAutoNextMedia) {
                    if (isDelay) {
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                countdownShowText(false, currentMediaDuration);
                                showOverlayLayout(false);
                                resetButtonRecord();
                                checkAdditionalActions();
                            }
                        }, currentDelayTime);
                    } else {
                        countdownShowText(false, currentMediaDuration);
                        showOverlayLayout(false);
                        resetButtonRecord();
                        checkAdditionalActions();
                    }
                } else {
                    if (isDelay) {
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                countdownShowText(false, currentMediaDuration);
                                showOverlayLayout(false);
                            }
                        }, currentDelayTime);
                    } else {
                        countdownShowText(false, currentMediaDuration);
                        showOverlayLayout(false);
                    }
                }
            }
            else if (nowPlaying.equals("lesson_end") || nowPlaying.equals("lesson_game_finished")
                    || nowPlaying.equals("lesson_game_time_up")) {
                // The duration counter stops here, so the recorded duration ends with the lesson.
                durationTimer.cancel();
                durationHandler.removeCallbacks(durationRunnable);
                showExitDialog("FINISHED");
                Log.d("TIMERXXXTOTAL", ""+duration);
            }
        }
    }

    /**
     * Treats an audio file that fails to play as a broken download. It clears the stored sha1
     * value for the lesson, deletes the zip and the unzipped folder, and then returns home through
     * onFolderDeleted.
     */
    @Override
    public void onAudioFailed(String outPutFileName) {
        Toast.makeText(context, outPutFileName, Toast.LENGTH_LONG).show();
        tinyDb.putString(newStudyPathManager.getCurrentLessonJson()+"-sha1","");

        String fileName = newStudyPathManager.getCurrentLessonJson()+".zip";
        String zipPath = FileManager.getDownloadZippedFolder(context)+"/"+fileName;
        FileManager fileManager = new FileManager(context);
        String pathUnzippedFile = fileManager.getDownloadUnzipFolder();
        FileManager.deleteFile(zipPath);

        // Success and failure of the deletion both end in onFolderDeleted, so the fragment leaves
        // in either case.
        fileManager.deleteFolder(new DeleteFolderListener() {
            @Override
            public void onDeleteFolderStart() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                }
                progressDialog.setMessage(getString(R.string.message_load_please_wait));
                progressDialog.show();
            }

            @Override
            public void onDeleteFolderFinish() {
                onFolderDeleted();
            }

            @Override
            public void onDeleteFolderFailed() {
                onFolderDeleted();
            }
        }, fileManager.getDownloadZippedFolder() + "/"+ fileName, pathUnzippedFile);
    }

    /**
     * Depends on onDeleteFolderStart having created progressDialog. The true flag passed to
     * onFragmentFinish marks this exit as coming from the failure path.
     */
    private void onFolderDeleted(){
        progressDialog.dismiss();
        durationTimer.cancel();
        durationHandler.removeCallbacks(durationRunnable);
        Log.d("TIMERXXXTOTAL", duration + "");

        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, true);
    }

    /**
     * Handles short taps. Replay restarts the current question, response or original with repeat
     * points. Text replays the step with its text shown. A tap on record only shows the
     * hold-to-speak hint, because recording needs a long press.
     */
    @Override
    public void onButtonClicked(int viewId) {
        switch (viewId) {
            // An active recording is cancelled first, so the replayed audio is not recorded.
            case R.id.imagebutton_replay:
                totalRepeat++;
                if (isRecording) {
                    cancelRecord();
                    isButtonRecordPressed = false;
                }

                Log.d(this.getClass().getSimpleName(), "buttonClick Replay: nowPlaying: " + nowPlaying);
                // Pending auto-next steps are dropped, so only the replayed step continues.
                myHandler.removeCallbacksAndMessages(null);
                if (nowPlaying.equals("comprehension")) {
                    ++AMOUNT_OF_PRESS_REPLAY;
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT++;
                    if (AMOUNT_OF_PRESS_REPLAY == 1) {
                        totalFirstRepeat++;
                    }

                    // Replaying a question clears the multipleAnswer selection.
                    // numbersOfQuestionToAnswer stays 0 until comprehensionRunner counts the
                    // correct options again.
                    numbersOfQuestionToAnswer = 0;

                    tempCorrectAnswer = 0;

                    clickedViewTagList.clear();
                    int points = AppUtil.calculatePointSystem(context, "type_pointsytem_repeat_quiz", CURRENT_STEP, AMOUNT_OF_PRESS_REPLAY);
                    pointsInteractivityRepeating += points;
                    setPointInDrawer();
                    startAnimationPoint(points);
                    buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                    comprehensionRunner();
                } else if (nowPlaying.equals("audio_original") && !isRedo) {
                    // The original is replayed for points only; the overlay and buttons are reset
                    // and the text is hidden.
                    ++AMOUNT_OF_PRESS_REPLAY;
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT++;
                    if (AMOUNT_OF_PRESS_REPLAY == 1) {
                        totalFirstRepeat++;
                    }
                    int points = AppUtil.calculatePointSystem(context, "type_pointsytem_repeat_presentation", CURRENT_STEP, AMOUNT_OF_PRESS_REPLAY);
                    pointsInteractivityRepeating += points;
                    setPointInDrawer();
                    startAnimationPoint(points);
                    showOverlayLayout(false);
                    disableAllButton();
                    countdownShowText(false, currentMediaDuration);
                } else if (nowPlaying.equals("audio_original") && isRedo) {
                    // Redo clears the recording and attempt counters of the item and restores the
                    // normal record button, so the learner starts the speaking task over.
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    AMOUNT_OF_PRESS_RECORD = 0;
                    CURRENT_ANSWER_ATTEMPT = 0;
                    AMOUNT_OF_SPEECH_DETECTED = 0;
                    ++AMOUNT_OF_PRESS_REDO;
                    int points = AppUtil.calculatePointSystem(context, "type_pointsytem_redo", CURRENT_STEP, AMOUNT_OF_PRESS_REDO);
                    pointsInteractivityRepeating += points;
                    setPointInDrawer();
                    startAnimationPoint(points);
                    showOverlayLayout(false);
                    resetButtonRecord();
                    disableAllButton();
                    countdownShowText(false, currentMediaDuration);
                } else if (nowPlaying.equals("response")) {
                    // Responses replay from the position saved by the last repeat marker.
                    ++AMOUNT_OF_PRESS_REPLAY;
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT++;
                    disableAllButton();
                    if (AMOUNT_OF_PRESS_REPLAY == 1) {
                        totalFirstRepeat++;
                    }
                    int points = AppUtil.calculatePointSystem(context, "type_action_pointsytem_repeat_response", CURRENT_STEP, AMOUNT_OF_PRESS_REPLAY);
                    pointsInteractivityRepeating += points;
                    setPointInDrawer();
                    startAnimationPoint(points);
                    currentFlowResponsePosition = currentFlowPositionThatHasRepeat;
                    runFlowResponse(currentOption, false);
                } else if (nowPlaying.equals("response_incorrect")) {
                    ++AMOUNT_OF_PRESS_REPLAY;
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT++;
                    disableAllButton();
                    if (AMOUNT_OF_PRESS_REPLAY == 1) {
                        totalFirstRepeat++;
                    }
                    int points = AppUtil.calculatePointSystem(context, "type_action_pointsytem_repeat_response", CURRENT_STEP, AMOUNT_OF_PRESS_REPLAY);
                    pointsInteractivityRepeating += points;
                    setPointInDrawer();
                    startAnimationPoint(points);
                    currentFlowResponsePosition = currentFlowPositionThatHasRepeat;
                    runFlowResponseIncorrect(currentOption, false);
                }
                break;
            // Text presses give points by state and then replay the step with the text shown for
            // the media length. They also clear the replay count the text button needs, so that
            // button has to be earned again.
            case R.id.imagebutton_text:
                if (isRecording) {
                    cancelRecord();
                    isButtonRecordPressed = false;
                }

                Log.d(this.getClass().getSimpleName(), "buttonClick Text: nowPlaying: " + nowPlaying);
                myHandler.removeCallbacksAndMessages(null);
                if (nowPlaying.equals("response") || nowPlaying.equals("response_incorrect")) {
                    ++AMOUNT_OF_PRESS_TEXT_RESPONSE;
                    int points1 = AppUtil.calculatePointSystem(context, "type_action_pointsytem_text_response", CURRENT_STEP, AMOUNT_OF_PRESS_TEXT_RESPONSE);
                    pointsInteractivityText += points1;
                    setPointInDrawer();
                    startAnimationPoint(points1);
                } else {
                    ++AMOUNT_OF_PRESS_TEXT;
                    int points = AppUtil.calculatePointSystem(context, "type_action_pointsytem_text", CURRENT_STEP, AMOUNT_OF_PRESS_TEXT);
                    pointsInteractivityText += points;
                    setPointInDrawer();
                    startAnimationPoint(points);
                }


                // comprehensionRunner hides the text, so countdownShowText is called after it to
                // show the text again.
                if (nowPlaying.equals("comprehension")) {
                    buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    comprehensionRunner();
                    countdownShowText(true, currentMediaDuration);

                    isDelayShowText = true;
                    isSrIncorrect = true;

                } else if (nowPlaying.equals("response")) {
                    myHandler.removeCallbacksAndMessages(null);
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    runFlowResponse(currentOption, false);
                    countdownShowText(true, currentMediaDuration);

                    isDelayShowText = true;
                    isSrIncorrect = true;
                } else if (nowPlaying.equals("response_incorrect")) {
                    myHandler.removeCallbacksAndMessages(null);
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    runFlowResponseIncorrect(currentOption, false);
                    countdownShowText(true, currentMediaDuration);

                    isDelayShowText = true;
                    isSrIncorrect = true;
                } else if (nowPlaying.equals("audio_original")) {
                    myHandler.removeCallbacksAndMessages(null);
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    countdownShowText(true, currentMediaDuration);

                    isDelayShowText = true;
                    isSrIncorrect = true;
                }
                break;
            // The hint flag is cleared before the popup and set after it, which changes what the
            // popup shows; whether the hint shows depends on ButtonManager reading that flag.
            case R.id.imagebutton_record:
                tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", false);
                buttonManager.showPopUpOnButtonOnRecord(true);
                tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", true);
                break;
        }
    }

    /**
     * A long press starts the recording chain: the countdown is paused and the vocabulary updated;
     * onUpdateVocabFinish then starts the recognizer. A long press during a recording is ignored.
     */
    @Override
    public void onButtonLongClicked(int viewId) {
        switch (viewId) {
            case R.id.imagebutton_record:
                if (!isRecording) {
                    isButtonRecordReleased = false;
                    buttonManager.showPopUpOnButtonOnRecord(false);
                    pauseCountdown();
                    updateVocab();
                }
                break;
        }
    }

    /**
     * Releasing stops an active recognizer. The flag also covers a release that comes before the
     * recognizer has started, which startMicAudio then handles.
     */
    @Override
    public void onButtonLongClickedRelease(int viewId) {
        switch (viewId) {
            case R.id.imagebutton_record:
                Log.d("onButtonLongRelease", "onButtonLongClickedRelease | isRecording: " + isRecording);
                // Set even when no recording is active, so startMicAudio can see an early release.
                isButtonRecordReleased = true;
                if (isRecording) {
                    speechRecognizerManager.getRecognizer().stopRapidSphinx();
                }
                break;
        }
    }

    /**
     * Runs when the answer countdown ends. The first two expiries play a no-interaction prompt and
     * restart the question. The third resets the count and pauses a normal lesson, while in a game
     * lesson it only stops the countdown.
     */
    @Override
    public void onTimerFinish() {
        // If timeout_attemp is already 2
        if (CURRENT_TIMEOUT_ATTEMPT == 2) {
            if (timerTimeoutMillis == null) {
                TIMEOUT_MILLIS = 15000;
            }
            CURRENT_TIMEOUT_ATTEMPT = 0;
            counterLeft = 0;
            buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
            if (lessonModel.equals("game")) {

            } else {
                pauseLesson();
            }
        } else { // else if timeout_attemp is not 2
            // The timeout is reset to 15000 only when the lesson gave no duration.
            CURRENT_TIMEOUT_ATTEMPT += 1;
            if (CURRENT_TIMEOUT_ATTEMPT == 1) {
                if (timerTimeoutMillis == null)
                    TIMEOUT_MILLIS = 15000;
            } else if (CURRENT_TIMEOUT_ATTEMPT == 2) {
                if (timerTimeoutMillis == null)
                    TIMEOUT_MILLIS = 15000;
            }

            // findNoInteractionIndex restarts the question after its prompt.
            findNoInteractionIndex();
        }
    }

    /**
     * Restarts the duration timer cancelled in onShowPauseDialog, drops pending steps and waits
     * 1000 ms, as long as the dialog's closing lock, before resuming the flow and lowering both
     * overlays.
     */
    @Override
    public void resumeDialogCallback() {
        mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startDurationTimer();

        myHandler.removeCallbacksAndMessages(null);
        myHandler.postDelayed(() -> {
            resumeAnimation();
            buttonManager.enableClickAllButton();
            showOverlayLayoutButton(false);
            showOverlayLayout(false);
        }, 1000);
    }

    /**
     * Removes the decrypted lesson file. Trial users go to sign-in and the host activity is
     * finished; other users get the exit choice dialog.
     */
    @Override
    public void exitDialogCallback() {
        deleteDecryptedJson();

        if (DSAPreferences.isStudyTrial(context)) {
            startActivity(new Intent(context, SignInActivity.class));
            mListener.onActivityFinish();
        } else {
            showExitDialog("");
        }
    }

    /**
     * Duration counting stops while the pause dialog is showing.
     */
    @Override
    public void onShowPauseDialog() {
        durationTimer.cancel();
    }

    /**
     * Handles a tap on an option view. It marks the option, may end the run through a goToPlaylist
     * action, stops interruptible playback, and then grades the answer according to
     * comprehension.type. Each type collects taps differently and hands the result to
     * postAnsweringComprehension, which scores it and queues the teacher response.
     */
    @Override
    public void onViewClicked(View view, LessonDataMaster.Option option) {
        // A singleAnswer that has already been answered (overlay shown) does not mark the option
        // again.
        if (!comprehension.type.equalsIgnoreCase("singleAnswer") || !isOverlayLayoutShown) {
            viewGenerateManager.setContentClickAction(option);
        }

        boolean goTo = false;
        boolean goToPlaylist = false;
        LessonDataMaster.ClickAction goToObj = null;
        // Only an option with both a notOption action and a goToPlaylist action goes to the
        // ClickAction handler; either action alone is ignored.
        for (LessonDataMaster.ClickAction el : option.clickActionList) {
            if (el.type.equals("notOption")) {
                goTo = true;
            }

            if (el.type.equals("goToPlaylist")) {
                goToPlaylist = true;
                goToObj = el;
            }
        }

        float currentLevel = Float.parseFloat(DSAPreferences.getInstance(context).getCurrentLevel());

        // When interruption is allowed, a tap stops the running question, its audio and any
        // recording.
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

        // Image options play their animation when tapped.
        if (view instanceof DSAImageView) {
            DSAImageView dsaImageView = ((DSAImageView) view);
            dsaImageView.playGifDrawable(2);
        }

        // The ClickAction overload in this class has an empty body, and the runner stops waiting
        // for an answer.
        if (goTo && goToPlaylist) {
            buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
            onViewClicked(view, goToObj);
            isWaitingAnswer = false;
        } else {
            switch (comprehension.type) {
                case "singleAnswer":
                    // Only the first tap counts: the overlay set here makes later taps skip this
                    // block.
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
                    // A second tap on the same option removes it. With 2 blanks: tap A, then B,
                    // and the answer is checked; tap A, then A again, and A is removed and the
                    // overlay lowered.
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
                    // Once as many distinct options are placed as there are blanks, the countdown
                    // is paused and the filled text is checked by ComprehensionListenerImpl; the
                    // second value of its result is the verdict.
                    if (numberOfOptionClicked.size() == getNumberOfCorrectAnswerFillInTheBlank) {
                        showOverlayLayout(true);
                        buttonManager.setVisibilityButton(true, R.id.layout_replay_button, R.id.layout_record_button, R.id.layout_text_button);
                        buttonManager.enableCountdown(false, R.id.donut_progress_replay);
                        String stringResult = viewGenerateManager.getTextFillInTheBlank();
                        counterLeft = buttonManager.pauseCountdown(R.id.donut_progress_replay);
                        View viewForDialogConfirmation = LayoutInflater.from(context).inflate(R.layout.layout_dialog_confirm, viewMaster, false);
                        boolean isCorrectFillInTheBlank;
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
                    // Tapping a chosen view deselects it and gives the tap back. With 2 correct
                    // options: a correct tap leaves 1 tap and a score of 1, a wrong tap leaves 0
                    // and a score of 1, and since 1 is not 2 the answer is wrong.
                    if (clickedViewTagList.contains(view.getTag())) {
                        viewGenerateManager.clearContentClick(option);
                        numbersOfQuestionToAnswer++;
                        if (option.isCorrect) {
                            tempCorrectAnswer--;
                        }
                        clickedViewTagList.remove(view.getTag());
                    } else {
                        // Once no taps are left, further new taps are ignored.
                        if (numbersOfQuestionToAnswer > 0) {
                            --numbersOfQuestionToAnswer;
                            if (option.isCorrect) {
                                tempCorrectAnswer++;
                            }
                            clickedViewTagList.add(view.getTag());
                        }
                    }
                    if (numbersOfQuestionToAnswer == 0) {
                        showOverlayLayout(true);
                        clickedViewTagList.clear();
                        buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                        disableAllButton();
                        postAnsweringComprehension(finalGetNumberOfCorrectOption == tempCorrectAnswer, option);
                        tempCorrectAnswer = 0;
                    }
                    break;
                case "inputAnswer":
                case "inputAnswerTypeIn":
                    showOverlayLayout(true);
                    buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                    disableAllButton();
                    // The typed pieces are joined, their punctuation is removed with single quotes
                    // kept, and all whitespace is dropped. The same is done to contentCorrect, and
                    // the two are compared with case. Word breaks therefore do not matter, but
                    // letter case does.
                    List<String> stringList = viewGenerateManager.getTextAnswerInput();
                    String[] contentCorrectSplitted = comprehension.contentCorrect.split("\\s+");
                    // The expected words are split on whitespace and the stored punctuation is put
                    // in, so changeEditTextColor lines them up with the input.
                    contentCorrectSplitted = addPunctuationToArray(contentCorrectSplitted);

                    // The input view is expected to be a RelativeLayout whose first child is the
                    // LinearLayout of rows that changeEditTextColor walks.
                    LinearLayout linearLayoutInputAnswer = (LinearLayout) ((RelativeLayout) viewGenerateManager.getViewAnswerInput()).getChildAt(0);
                    String stringAnswer = "";
                    boolean isCorrectAnswer = false;

                    for (int i = 0; i < stringList.size(); i++) {
                        stringAnswer += stringList.get(i);
                    }
                    stringAnswer = AppUtil.removePunctuationButSingleQuote(stringAnswer);
                    stringAnswer = stringAnswer.replaceAll("\\s", "");
                    String trimmedContentCorrect = AppUtil.removePunctuationButSingleQuote(comprehension.contentCorrect);
                    trimmedContentCorrect = trimmedContentCorrect.replaceAll("\\s", "");

                    Log.d("inputAnswer", "stringAnswer: " + stringAnswer + " vs mContentCorrectTrimmed: " + trimmedContentCorrect);

                    double shufflerLevel;
                    // The level moves up or down once here and again in
                    // postAnsweringComprehension.
                    if (stringAnswer.equals(trimmedContentCorrect)) {
                        isCorrectAnswer = true;
                        changeEditTextColor(true, linearLayoutInputAnswer, contentCorrectSplitted);
                        shufflerLevel = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName, lessonDataMaster.lessonName, currentLevel, false, true);
                    } else {
                        changeEditTextColor(false, linearLayoutInputAnswer, contentCorrectSplitted);
                        shufflerLevel = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName, lessonDataMaster.lessonName, currentLevel, false, false);
                    }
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
                // Tapping during a recording stops it and continues the countdown before the tap
                // is graded as a single answer.
                case "srAnswerAndSingleAnswer":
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
                // Same counting as fillOnTheBlank, except that completion is measured against the
                // number of options marked correct, and the expected text is stripped to letters
                // and digits.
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
                    // A missing contentCorrect only shows a toast and grades against an empty
                    // string.
                    if (comprehension.contentCorrect == null) {
                        Toast.makeText(context, "contentCorrect is null", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        contentCorrectTrimmed = comprehension.contentCorrect
                                .replaceAll("[^A-Za-z0-9]", "").trim();
                    }

                    // SR Answer and Fill on the blank
                    if (numberOfOptionClicked.get(option) > 1) {
                        viewGenerateManager.clearContentClick(option);
                        numberOfOptionClicked.remove(option);
                        showOverlayLayout(false);
                    }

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
                // Each tap uses up one of the allowed taps and locks the view. Correct options add
                // their button text to the sequence; wrong ones add nothing. The answer is right
                // only when correctOrder equals the collected sequence.
                case "srAnswerAndReorderingAnswer":
                    if (isRecording) {
                        cancelRecord();
                        resumeCountdown();
                    }

                    // A correct option that is not a FancyButton throws ClassCastException, which
                    // stops the app unless caught higher up.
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
                        buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                        disableAllButton();
                        // The collected words are cleared after grading, so a replay starts a new
                        // sequence.
                        int total = comprehension.correctOrder.equals(tempKeywordsReordering) ? 1 : 0;
                        postAnsweringComprehension(total == 1, option);
                        tempKeywordsReordering.clear();
                    }
                    break;
                // Same rules as the speech variant, without cancelling a recording.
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

    /**
     * Puts the question text just under the lowest generated child, using the declared layout
     * height of each child. A child at y 120 with height 300 puts the text at 420 when that is
     * above the screen height.
     */
    @Override
    public void onViewGenerated() {
        //set question_TextView button_y
        ConstraintLayout.LayoutParams mContentLayoutParams = (ConstraintLayout.LayoutParams) viewContent.getLayoutParams();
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

        if (mMaxYContentLayout > 0 && mMaxYContentLayout < ViewUtil.getHeightScreen()) {
            textViewQuestionText.setY(mMaxYContentLayout);
        }
    }

    /**
     * The retry tag runs the question again; any other or empty tag leaves the fragment for home.
     */
    @Override
    public void onOkClicked(ErrorDialogFragment fragment) {
        Log.d("onOkClicked", "Tag: " + fragment.getStringTag());
        if (!fragment.getStringTag().equals("")) {
            switch (fragment.getStringTag()) {
                case "error_dialog_tag_no_step_found":
                    comprehensionRunner();
                    break;
                default:
                    mListener.onFragmentFinish(ComprehensionRunnerFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
                    break;
            }
        } else {
            mListener.onFragmentFinish(ComprehensionRunnerFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
        }
    }

    /**
     * The recognizer has started, so the recording state is shown.
     */
    @Override
    public void onStartRecognizer() {
        isStartRecognizer = true;
        startMicAudio();
    }

    /**
     * Handles the end of a recording. Nothing happens unless a recording is active. Speech that
     * was heard is graded against contentCorrect. No speech makes the question behave as if its
     * audio had just ended, which brings back the controls and the countdown.
     */
    @Override
    public void onResultRecognizer(String resultSpeech, final List<String> wordList, final List<Double> scoreList, boolean isSpeechDetected) {
        Log.d(getClass().getSimpleName(), "onResultRecognizer - isRecording: " + isRecording + "\n resultSpeech: " + resultSpeech);
        Log.d(getClass().getSimpleName(), "isSpeechDetected: " + isSpeechDetected);
        showOverlayLayout(false);

        // Releases the SoundPoolManager instance, if one exists, before restoring the idle record
        // button and stopping the ripples.
        if (isRecording) {
            if (SoundPoolManager.getInstance() != null) {
                SoundPoolManager.getInstance().release();
            }

            setImageButtonRes(R.id.layout_record_button, R.drawable.selector_btn_record_neo);

            ImageButton imageButtonRecord = ((ConstraintLayout) layoutButton.findViewById(R.id.layout_record_button)).findViewById(R.id.imagebutton_record);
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
                // Passing null as the option matters only to the teacher-response branch, which
                // this state does not reach.
                nowPlaying = "comprehension";
                onAllAudioComplete(null);
            }
            isRecording = false;
        }
    }

    /**
     * Marks that some partial text was heard; onResultRecognizer clears the mark.
     */
    @Override
    public void onPartialResultRecognizer(String partialResult) {
        Log.d("partialResult", "partialResult: " + partialResult);
        if (!partialResult.equals("")) {
            isPartialResult = true;
        }
    }

    /**
     * Blocks the screen with a spinner during setup; pauseLesson reads isSettingUp in the
     * meantime.
     */
    @Override
    public void onSetupStart() {
        isSettingUp = true;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.message_prepare_lesson));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * result[0] equal to "true" starts the questions, otherwise the error text in result[1] is
     * shown. A pause that arrived during setup makes setup run again instead.
     */
    @Override
    public void onSetupFinish(String[] result) {
        isSettingUp = false;
        progressDialog.dismiss();
        if (isPaused) {
            speechRecognizerManager.setup(ConnectionBuilder.URL_DICT_CHECKSUM, DSAPreferences.getToken(context));
        } else {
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

    /**
     * Starts listening with the micss start sound and the timeout set by the last startMicAudio.
     */
    @Override
    public void onUpdateVocabFinish() {
        speechRecognizerManager.startSpeechRecognizer(R.raw.micss, TIMEOUT_SR, false);
    }

    @Override
    public void onErrorRecognizer() {

    }

    /**
     * A recognizer timeout is handled like a recording without speech.
     */
    @Override
    public void onTimeoutRecognizer() {
        onResultRecognizer("", null, null, false);
    }

    /**
     * Counts each detected speech. totalSrQuestion rises only on the first detection of a question
     * and not at step 3. Recording points are given outside exercise lessons and fall off as
     * AMOUNT_OF_PRESS_RECORD grows.
     */
    @Override
    public void onSpeechDetected() {
        AMOUNT_OF_PRESS_RECORD++;
        AMOUNT_OF_SPEECH_DETECTED++;
        CURRENT_ANSWER_SR_ATTEMPT_CP++;
        totalMic++;
        if (AMOUNT_OF_SPEECH_DETECTED == 1 && CURRENT_STEP != 3) {
            totalSrQuestion++;
        }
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

    /**
     * Full-screen pause dialog with resume and exit buttons that report to PauseDialogListener.
     * isAnimationFinished locks show, dismiss and the buttons for 1000 ms after each change, so
     * quick taps cannot show or close it twice.
     */
    public static class PauseDialog extends DialogFragment {

        Fonts fonts;
        /**
         * isShow turns true 1000 ms after show and false 1000 ms after dismiss, so isDialogShown
         * lags behind what is on screen.
         */
        public boolean isShow = false;
        public boolean isAnimationFinished = true;
        Context context;

        PauseDialogListener listener;

        /**
         * A dialog re-created through this constructor has no listener and closes itself in
         * onAttach.
         */
        public PauseDialog() {
        }

        public PauseDialog(PauseDialogListener listener) {
            this.listener = listener;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            // Without a listener the buttons would have nothing to call, so the dialog closes
            // itself.
            if (listener == null)
                dismiss();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Runs after onCreateDialog, so getDialog returns the dialog built there.
            getDialog().getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Light);
        }

        /**
         * Back acts like resume, but only when the open or close lock has expired.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Dialog dialog = new Dialog(getContext(), getTheme()) {
                @Override
                public void onBackPressed() {
                    if (isAnimationFinished) {
                        if (listener == null)
                            dismiss();
                        else {
                            listener.resumeDialogCallback();
                            dismiss();
                        }
                    }
                }
            };

            Drawable drawableColor = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.dyned_pause_dialog_bg));
            // Alpha 150 of 255 lets the lesson show through the dialog background.
            drawableColor.setAlpha(150);
            dialog.getWindow().setBackgroundDrawable(drawableColor);

            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.pause_layout, container, false);

            context = rootView.getContext();
            fonts = new Fonts(context);

            ImageButton buttonResume = rootView.findViewById(R.id.buttonResume);
            ImageButton buttonExit = rootView.findViewById(R.id.buttonExit);

            buttonResume.setOnClickListener(onButtonDialogResumeClicked);

            buttonExit.setOnClickListener(onButtonDialogExitClicked);

            TextView textViewResumePause = rootView.findViewById(R.id.textViewResumePause);
            TextView textViewExitPause = rootView.findViewById(R.id.textViewExitPause);

            textViewResumePause.setTypeface(fonts.fontRegular());
            textViewExitPause.setTypeface(fonts.fontRegular());

            return rootView;
        }

        /**
         * Ignored while the lock is active. Otherwise the dialog is shown, the listener stops the
         * duration timer, and the lock starts.
         */
        @Override
        public void show(FragmentManager manager, String tag) {
            if (isAnimationFinished) {
                super.show(manager, tag);
                listener.onShowPauseDialog();
                isAnimationFinished = false;
                new Handler().postDelayed(() -> {
                    isAnimationFinished = true;
                    isShow = true;
                }, 1000);
            }
        }

        /**
         * A dismiss during the lock skips super.onDismiss and leaves isShow unchanged.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (isAnimationFinished) {
                super.onDismiss(dialog);
                isAnimationFinished = false;
                new Handler().postDelayed(() -> {
                            isAnimationFinished = true;
                            isShow = false;
                        },
                        1000);
            }
        }

        public boolean isDialogShown() {
            return isShow;
        }

        /**
         * Resume is ignored while the lock is active, so the flow is not resumed before the open
         * animation finishes.
         */
        private View.OnClickListener onButtonDialogResumeClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAnimationFinished) {
                    if (listener == null)
                        dismiss();
                    else {
                        listener.resumeDialogCallback();
                        dismiss();
                    }
                }
            }
        };


        /**
         * Exit has no lock check: the listener's exit callback runs at once and the dialog closes.
         */
        private View.OnClickListener onButtonDialogExitClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null)
                    dismiss();
                else {
                    listener.exitDialogCallback();
                    dismiss();
                }
            }
        };
    }

}
