package com.belnenex.nsa.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.belnenex.nsa.MainActivity;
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
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.DsaStudyRecord;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.ui.MultiDirectionSlidingDrawer;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.SpeechRecognizerManager;
import com.belnenex.nsa.util.TinyDB;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Runs one comprehension lesson. It drives the flow of audio, animation, answers and speech
 * recognition, and it records attempts and points for the summary.
 */
public class ComprehensionRunnerFragment extends Fragment implements AnimationListener, ButtonListener,
        ViewListener, AudioListener, SpeechRecognizerListener, PauseDialogListener, ErrorDialogFragment.OnDialogFragmentClickListener {

    /**
     * Values for nowPlaying. They tell completion callbacks which kind of playback just ended.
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
     * Values compared against currentComprehensionType. They must match the lesson data exactly.
     */
    private static final String COMPREHENSION_TYPE_FILL_IN = "fillOnTheBlank";
    private static final String COMPREHENSION_TYPE_INPUT_ANSWER = "inputAnswer";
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
    public Timer durationTimer;
    public Runnable durationRunnable;
    public Handler durationHandler = new Handler();

    public int duration = -1;
    private LinearLayout layoutButton;
    private View overlayLayout;
    private View overlayLayoutButton;
    private MultiDirectionSlidingDrawer mDrawer;
    private TextView textViewPoint, textViewQuestionText, textViewSlidePoint;
    private AudioManager audioManager;
    private boolean isWaitingAnswer = false;

    private ConstraintLayout constraintCompRunner;
    private ConstraintLayout constraintInfo;
    private ProgressBar progressBar;
    private ImageView upDownButton;
    LessonDataMaster.Comprehension comprehension;
    LessonDataMaster lessonDataMaster;

    private boolean isSettingUp = false;
    private String[] currentSrNumber;
    private String[] currentSrNumberAdditional;
    List<int[]> listTempFlow = new ArrayList<>();
    List<LessonDataMaster.AnimationGroup> animationGroupList;
    private int wordsCorrect;
    private String currentText = "";
    private List<LessonDataMaster.Response> currentResponses;

    private boolean isStartRecognizer = false;
    private int pastWordsCorrect = 0;
    private int pointCompletionBonus = -1;
    private int pointAccuracy = 0;
    private ArrayList<Integer> arrayAnswerAttempts = new ArrayList<Integer>();
    private ArrayList<Integer> arraySrAttempts = new ArrayList<Integer>();
    private ArrayList<Integer> arraySrAnswerAttempts = new ArrayList<Integer>();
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
    private float counterLeft;
    LessonDataMaster.Option currentOption;
    private PauseDialog dialogFragment;
    private Runnable findTeacherResponse;
    private Date finishAt;
    private Fonts fonts;
    private CountDownTimer gameCountdownTimer;
    private long gameCountdownTimerRemaining;
    private TextView gameCountdownTimerText;
    private boolean isRotate;
    private Handler myHandler;
    private NewStudyPathManager newStudyPathManager;
    private Handler screenTimeOut;
    private SharedPreferences sharedPreferences;
    private Date startingAt;
    List<LessonDataMaster.TeacherResponse> teacherResponseList;
    public TimerTask timerTask;
    private TinyDB tinyDb;
    private ViewGeneratorManager viewGenerateManager = null;
    private int currentFlowPosition = 0;
    private int currentFlowQuestionPosition = 0;
    private int currentFlowResponsePosition = 0;
    private int currentFlowPositionThatHasRepeat = 0;
    private int currentDelayTime = 0;
    private int currentMediaDuration = 0;
    private int randomItems = 0;
    private int maxProgress = 0;
    private Integer timerTimeoutMillis = null;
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
    public int CURRENT_ANSWER_ATTEMPT = 0;
    public int CURRENT_ANSWER_ATTEMPT_CP = 0;
    public int CURRENT_ANSWER_SR_ATTEMPT_CP = 0;
    public int CURRENT_TIMEOUT_ATTEMPT = 0;
    public int AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
    public int AMOUNT_OF_PRESS_REPLAY = 0;
    public int AMOUNT_OF_PRESS_REDO = 0;
    public int AMOUNT_OF_PRESS_TEXT = 0;
    public int AMOUNT_OF_PRESS_TEXT_RESPONSE = 0;
    public int TIMEOUT_MILLIS = 15000;
    List<Integer> flowResponseIndexes = new ArrayList<>();
    private ArrayList<List<Integer>> arrayListFlowIndexTwoDimens = new ArrayList<>();
    private Integer srAttempts = null;
    private float[] srDelays = null;
    private float[] srPoints = null;
    public int AMOUNT_OF_PHRASE_PLAYED = 0;
    public int AMOUNT_OF_CORRECT_ANSWER = 0;
    private int TIMEOUT_SR = 5000;
    private int MAX_ATTEMPT_ANSWER_GAME = 1;
    private int MAX_ATTEMPT_ANSWER_VALUE = 2;
    private int MAX_SR_ATTEMPT_ANSWER = 3;
    private int MAX_ATTEMPT_REDO = 3;
    private int MAX_ATTEMPT_ANSWER = 2;
    String lessonModel = "";
    HashMap<LessonDataMaster.Option, Integer> numberOfOptionClicked = new HashMap<>();
    int tempFlowIndex = -99;
    int tempCorrectAnswer = 0;
    int[] tempFlow = new int[0];
    List<Integer> listTempFlowIndex = new ArrayList<>();
    private SpeechRecognizerManager speechRecognizerManager;

    public ComprehensionRunnerFragment() {

    }

    /**
     * Registers this fragment with the manager so recognizer callbacks reach it. Only this
     * constructor sets speechRecognizerManager; the no-argument one, which Android uses when it
     * re-creates a fragment, leaves it unset for setupLesson.
     */
    public ComprehensionRunnerFragment(SpeechRecognizerManager speechRecognizerManager) {
        this.speechRecognizerManager = speechRecognizerManager;
        speechRecognizerManager.addListener(this);
    }

    public void addPreviousFragmentTag(String tag){
        this.previousFragment = tag;
    }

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
        // The duration timer starts before the arguments are read, so it covers the whole fragment
        // lifetime from creation.
        startDurationTimer();
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            // newInstance does not put this key, so a fragment built that way gets the Bundle
            // default of 0.
            comprehensionId = getArguments().getInt("key_comprehension_runner");
        }
        // 3 is the music audio stream
        mainActivity.setVolumeControlStream(3);
        // Keeps the screen on for the whole lesson. onDestroy clears the flag.
        mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        fonts = new Fonts(context);
        tinyDb = new TinyDB(context);
        appUtil = new AppUtil();
        myHandler = new Handler();
        audioManager = new AudioManager(context, ComprehensionRunnerFragment.this, "regular");
        newStudyPathManager = new NewStudyPathManager(context);
        // Must run before onCreateView, which reads lessonDataMaster, animationGroupList and
        // lessonModel when it builds the managers and the game timer.
        retrieveComprehension();
        DsaUserData.UserDetails userDetails = DSAPreferences.getUserDetails(context);
        // Only a type equal to "menu", ignoring case, marks the user as a menu user. A missing
        // type leaves the flag false.
        if (userDetails!=null){
            if (userDetails.acl.dsa.type != null){
                if (userDetails.acl.dsa.type.equalsIgnoreCase("menu")){
                    isUserTypeMenu = true;
                }
            }
        }
        // Runs after retrieveComprehension, so the summary points start from zero for this
        // comprehension.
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

        setTextProperties();

        initSlidingDrawer();
        // Start time of the lesson, used with finishAt for the study record.
        startingAt = GregorianCalendar.getInstance().getTime();
        Log.d("timestamp", "starting at: " + startingAt);

        buttonManager = new ButtonManager(context, this, layoutButton);
        // Resets the "hold to speak" pop-up flag so the hint can show again in this lesson.
        tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", false);
        animationManager = new AnimationManager(context, this, animationGroupList,
                viewMaster, viewContent, lessonDataMaster.screenMode,
                getResources().getDimension(R.dimen.layout_button_vertical_width));
        comprehensionListener = new ComprehensionListenerImpl(context, viewMaster, buttonManager);

        // Only game lessons show a countdown. Other lesson models keep the timer view as the
        // layout defines it.
        if (lessonModel.equals("game")) {
            gameCountdownTimerText.setVisibility(View.VISIBLE);
            // The lesson timer is in seconds. For example, 125 becomes 125000 ms and shows as
            // "02:05": 2 whole minutes, then 125 - 120 = 5 seconds.
            long millisInput = lessonDataMaster.timer * 1000;
            // Locale.US keeps the digits ASCII whatever the device language is.
            String timeLeft = String.format(Locale.US, "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millisInput),
                    TimeUnit.MILLISECONDS.toSeconds(millisInput) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisInput)));
            gameCountdownTimerText.setText(timeLeft);
        }
        // Both positions are read once, when the view is created. The click lambda reuses them on
        // every tap instead of reading the layout again.
        float posY_0 = viewContent.getY() + viewContent.getHeight() - constraintCompRunner.getHeight();
        float posY_1 = constraintCompRunner.getY() - constraintCompRunner.getHeight();
        FancyButton pauseButton = view.findViewById(R.id.btnPause);
        // A tap on pause goes through pauseLesson and does not touch the flow directly.
        pauseButton.setOnClickListener((View v) -> pauseLesson());

        upDownButton.setOnClickListener((View v) -> {
            // create set of animation
            AnimatorSet animatorSet = new AnimatorSet();

            ObjectAnimator moveRightView;
            // Toggles the info panel. Hiding slides the runner past its resting offset by the info
            // panel's height, and showing slides it to posY_1.
            if (isCompInfoShown) {
                isCompInfoShown = false;
                moveRightView = ObjectAnimator.ofFloat(constraintCompRunner,
                        "translationY" , posY_0 + constraintInfo.getHeight());
            }
            else {
                isCompInfoShown = true;
                // The info panel is made visible before the runner slides up, so it is already
                // there when the slide reveals it.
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


        setupLesson();

        return view;
    }

    private void setupLesson() {
        // Only a landscape lesson on a device not yet in landscape takes this branch. Nothing is
        // started on this pass. isRotate is set so onPause does not report a pause for the
        // orientation change that setRequestedOrientation triggers.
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
                // The runner is not started here for recording steps. It starts once the
                // recognizer setup completes.
                speechRecognizerManager.setup(ConnectionBuilder.URL_DICT_CHECKSUM, DSAPreferences.getToken(context));
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must implement FragmentListener or attaching fails at once. The next cast also
        // requires the host to be MainActivity.
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
        mainActivity = (MainActivity) context;
    }

    /**
     * Set in onAttach and set back to null in onDetach. Only use it while the fragment is
     * attached.
     */
    private FragmentListener mListener;

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(getClass().getSimpleName(), "onDestroy");
        // Matches the FLAG_KEEP_SCREEN_ON added in onCreate.
        mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Rotation and a deliberate destroy do not count as the user pausing. Only other pauses
        // are reported to the host.
        if (!isRotate && !isDestroy) {
            mListener.onFragmentPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Animation resumes unless a pause dialog is actually on screen. A dialog fragment that
        // has no dialog, or one that is hidden, does not block resuming.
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
     * A null colour means the default background for both the parent and the content. A non-null
     * string must be one Color.parseColor accepts, such as "#RRGGBB" or "#AARRGGBB"; otherwise it
     * throws IllegalArgumentException.
     */
    private void changeBackgroundColor(String backgroundColour) {
        if (backgroundColour != null) {
            ((ConstraintLayout) viewContent.getParent()).setBackgroundColor(Color.parseColor(backgroundColour));
            // Clears the content's own background so the parent's parsed colour shows through.
            viewContent.setBackgroundResource(0);
        } else {
            ((ConstraintLayout)viewContent.getParent()).setBackgroundColor(requireContext().getResources().getColor(R.color.background));
            viewContent.setBackgroundColor(requireContext().getResources().getColor(R.color.background));
        }
    }

}
