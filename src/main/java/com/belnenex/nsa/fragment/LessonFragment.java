package com.belnenex.nsa.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.icaksama.rapidsphinx.RapidRecorder;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.MyLessonsNeoJRActivity;
import com.belnenex.nsa.MyLessonsTeacherActivity;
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
import com.belnenex.nsa.listener.StartLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.AnimationManager;
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.CPManager;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.SoundPoolManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.CertMenuData;
import com.belnenex.nsa.model.ComprehensionInformation;
import com.belnenex.nsa.model.DataCollection;
import com.belnenex.nsa.model.DataCollectionOption;
import com.belnenex.nsa.model.DsaNextStudy;
import com.belnenex.nsa.model.DsaStudyRecord;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.model.NewDsaStudyRecordResponse;
import com.belnenex.nsa.model.QuestionWeight;
import com.belnenex.nsa.model.SpeechResult;
import com.belnenex.nsa.model.StartLesson;
import com.belnenex.nsa.model.StudyPathLessonInformation;
import com.belnenex.nsa.model.UserResponse;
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
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import mehdi.sakout.fancybuttons.FancyButton;

/**
 * The fragment itself is the callback target for animation, button, view, audio, speech,
 * pause-dialog, lesson-start, study-record and error-dialog events. Every one of those interfaces'
 * methods has to be implemented here.
 */
public class LessonFragment extends Fragment implements AnimationListener, ButtonListener, ViewListener, AudioListener, SpeechRecognizerListener, PauseDialogListener, StartLessonListener, StudyRecordResponseListener, ErrorDialogFragment.OnDialogFragmentClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String COMPREHENSION_TYPE_FILL_IN = "fillOnTheBlank";
    private static final String COMPREHENSION_TYPE_INPUT_ANSWER = "inputAnswer";
    private static final String NOW_PLAYING_AUDIO_COMPARE = "audio_compare";
    private static final String NOW_PLAYING_AUDIO_EFFECT = "audio_effect";
    private static final String NOW_PLAYING_AUDIO_ORIGINAL = "audio_original";
    private static final String NOW_PLAYING_COMPREHENSION = "comprehension";
    private static final String NOW_PLAYING_CONTINUE = "continue";
    private static final String NOW_PLAYING_LESSON_END = "lesson_end";
    private static final String NOW_PLAYING_LESSON_GAME_FINISHED = "lesson_game_finished";
    private static final String NOW_PLAYING_LESSON_GAME_TIME_UP = "lesson_game_time_up";
    private static final String NOW_PLAYING_NO_INTERACTION = "no_interaction";
    private static final String NOW_PLAYING_PRESENTATION = "presentation";
    private static final String NOW_PLAYING_RESPONSE = "response";
    private static final String NOW_PLAYING_RESPONSE_INCORRECT = "response_incorrect";
    private static final String NOW_PLAYING_TEACHER_RESPONSE = "teacher_response";

    private FragmentListener mListener;
    private String mParam1;
    private String mParam2;
    private Context context;
    private View viewFragment;
    private SharedPreferences sharedPreferences;
    private AppUtil appUtil;

    //-------------- Deklarasi Variabel Handler --------------//
    private CountDownTimer countDownTimerText;
    private Handler myHandler;
    private Handler screenTimeOut;
    private Handler compareHandler;
    public Timer durationTimer;
    public TimerTask timerTask;
    public Runnable durationRunnable;
    private Runnable findTeacherResponse;
    /**
     * This stays -1 unless set elsewhere. It is only logged here, and the record takes its
     * duration from calculateDurationInterval.
     */
    public int duration = -1;
    /**
     * This Handler is created while the fragment is being constructed, so it binds to the Looper
     * of that thread. The no-argument Handler constructor throws if that thread has no Looper.
     */
    public Handler durationHandler = new Handler();

    private MainActivity mainActivity;
    private DownloadManager network;
    private Fonts fonts;
    private AnimationManager animationManager;
    private ButtonManager buttonManager;
    private AudioManager audioManager;
    private TinyDB tinyDb;
    private ProgressDialog mProgressDialog;
    private PauseDialog dialogFragment;

    private LinearLayout layoutButton;
    private CustomAlertDialog exitReminderDialog;
    /**
     * Positions nest from playlist to flow to question to response. Each inner one is reset to 0
     * when the outer one advances.
     */
    private int currentFlowPosition = 0;
    /**
     * This is the index into the current step's playlistList. A value at or past its size means
     * the lesson has finished.
     */
    private int currentPlaylistPosition = 0;
    private int currentFlowQuestionPosition = 0;
    private int currentFlowResponsePosition = 0;
    /**
     * Only written when a response has isThisRepeat set. It is never cleared, so it keeps the last
     * such position until another repeat response replaces it.
     */
    private int currentFlowPositionThatHasRepeat = 0;
    private int currentDelayTime = 0;
    private int currentQw;
    private int currentMediaDuration = 0;
    private int randomItems = 0;
    private int flowIndex;
    /**
     * A value of 0 means the progress maximum has not been computed yet for this lesson.
     */
    private int maxProgress = 0;
    private int temporaryQw;
    /**
     * Remaining comprehension countdown saved on pause; 0 means nothing to resume.
     */
    private float counterLeft;
    /**
     * This is a boxed Integer that starts as null. Unboxing it into an int before a value is
     * assigned throws NullPointerException.
     */
    private Integer timerTimeoutMillis = null;
    /**
     * Current step key; resumeAnimation and the button handlers branch on it, and unknown values
     * are only logged.
     */
    private String nowPlaying = "";
    private String flowType = "";
    private String type = "";

    private String srResponse = "";

    private String currentViewGroupId = "";
    private String currentText = "";
    private String currentTextResponse = "";
    /**
     * These arrays start as null, unlike currentSRActionText and currentSrNumbers, which start as
     * empty lists.
     */
    private String[] currentSrNumber;
    private String[] currentSrNumberAdditional;
    private ArrayList<String> currentSRActionText = new ArrayList<>();

    private ArrayList<String[]> currentSrNumbers = new ArrayList<>();

    private String contentCorrect = "";
    private String presentationCorrectResponse = "";
    private String presentationInCorrectResponse = "";
    private String currentMediaName = "";
    private String currentVideoViewId = "";
    private String audioDirectory = "";
    private String currentFlowType = "";
    private String currentComprehensionType = "";
    private TextView textViewPoint;
    private TextView textViewSlidePoint;
    private TextView textViewQuestionText;
    private TextView gameCountdownTimerText;
    private CountDownTimer gameCountdownTimer;
    private long gameCountdownTimerRemaining;
    private String startStudyTimeServer = "";
    private String startSL;

    private boolean isOverlayLayoutShown = false;
    private boolean isAutoNextMedia = false;
    private boolean isDelay = false;
    private boolean isThisRepeat = false;
    private boolean isThisText = false;
    private boolean isThisRecord = false;
    private boolean isRecording = false;
    private boolean isButtonRecordReleased = false;
    private boolean isStartRecognizer = false;
    private boolean isProgress = false;
    private boolean isWaitingAnswer = false;
    private boolean isPaused = false;
    private boolean isSettingUp = false;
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
    private boolean isShowQuestionText = false;
    private boolean isQuestionRepeated = false;
    private boolean isLikedLesson = false;
    private boolean isUsingQW = true;
    private boolean isNeoJR = false;
    private boolean isTeacher = false;
    private boolean isUserTypeMenu = false;
    private boolean isRotate;
    private boolean isPartialResult = false;
    /// CUSTOM GRAPHICS //
    private RelativeLayout viewMaster;
    private RelativeLayout viewContent;
    private MultiDirectionSlidingDrawer mDrawer;
    private ProgressBar progressBar;
    public ArrayList<Object> clickedViewTagList = new ArrayList<>();
    //-------- Deklarasi Variabel Parameter ViewGenerator ---//
    private ViewGeneratorManager viewGenerateManager = null;
    /// COUNTER ///
    public int CURRENT_ANSWER_ATTEMPT = 0; // Note : This was used to check how many answer attempt given
    public int CURRENT_ANSWER_ATTEMPT_CP = 0;
    public int CURRENT_ANSWER_SR_ATTEMPT_CP = 0;
    public int CURRENT_TIMEOUT_ATTEMPT = 0;
    public int AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0; // Note : This was used to count the amount of press replay
    public int AMOUNT_OF_PRESS_REPLAY = 0; // Note : This was used to count the amount of press replay
    public int AMOUNT_OF_PRESS_REDO = 0; // Note : This was used to count the amount of press redo
    public int AMOUNT_OF_PRESS_TEXT = 0; // Note : This was used to count the amount of press text on question
    public int AMOUNT_OF_PRESS_TEXT_RESPONSE = 0; // Note : This was used to count the amount of press text on response
    public int AMOUNT_OF_PHRASE_PLAYED = 0; // Note : This was used to count the amount of phrase that was played
    public int AMOUNT_OF_CORRECT_ANSWER = 0; // Note : This was used to count the amount of correct answer up to recent
    private int AMOUNT_OF_PRESS_RECORD = 0;
    private int AMOUNT_OF_SPEECH_DETECTED = 0;
    private int AMOUNT_OF_PRESS_COMPARE = 0;
    private int CURRENT_STEP = 0;
    private int TOTAL_STEP = 0;

    /**
     * TIMEOUT_SR, at 5000, is a third of TIMEOUT_MILLIS, at 15000. Both are mutable fields and not
     * constants.
     */
    private int TIMEOUT_SR = 5000;
    /**
     * The replay countdown length is 15000 ms, which is 15 seconds.
     */
    public int TIMEOUT_MILLIS = 15000;
    private int MAX_ATTEMPT_ANSWER_GAME = 1;
    private int MAX_ATTEMPT_ANSWER_DEFAULT_VALUE = 2;
    private int MAX_SR_ATTEMPT_ANSWER_DEFAULT_VALUE = 3;
    /**
     * This starts equal to MAX_SR_ATTEMPT_ANSWER_DEFAULT_VALUE, which is 3. It is not final, so it
     * can drift from the default at run time, and the default is the value to restore from.
     */
    private int MAX_SR_ATTEMPT_ANSWER = 3;
    private int MAX_SR_ATTEMPT_ANSWER_COMPREHENSION = 2;
    /**
     * This likewise starts equal to MAX_ATTEMPT_ANSWER_DEFAULT_VALUE, which is 2.
     * MAX_ATTEMPT_ANSWER_GAME allows only 1 attempt.
     */
    private int MAX_ATTEMPT_ANSWER = 2;
    private int MAX_ATTEMPT_REDO = 3;
    private String CURRENT_LEVEL = "0";
    private ArrayList<String> tempKeywordsReordering = new ArrayList<>();

    /**
     * This also starts as null, like srDelays and srPoints below. Check it for null before
     * unboxing or indexing.
     */
    private Integer srAttempts = null;
    /**
     * Recognizer timeouts in seconds, one per answer attempt.
     */
    private float[] srDelays = null;
    /**
     * When non-empty, replaces the point system for correct SR answers.
     */
    private float[] srPoints = null;

    private ArrayList<String> permissionsToRequest;
    private ArrayList<String> permissionsRejected;
    private final static int ALL_PERMISSIONS_RESULT = 104;

    private Thread compareThread = null;

    private String previousFragment = "";
    private View overlayLayout;
    private View overlayLayoutButton;
    private Bundle proMenuBundle;
    private Bundle teacherBundle;

    private Date startingAt;
    private Date finishAt;
    private int wordsCorrect;
    private int pastWordsCorrect = 0;
    String startTime;
    String finishTime;
    /**
     * Locale.US keeps the day-month-year, 24-hour output in ASCII digits whatever the device
     * locale is. SimpleDateFormat is not thread-safe, so this instance should only be used from
     * one thread at a time.
     */
    SimpleDateFormat timeInformationSdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

    /**
     * These hold pause and resume entries for the duration calculation and are read together with
     * startingAt and finishAt.
     */
    final ArrayList<String> tempPausedList = new ArrayList<>();
    final ArrayList<String> tempResumedList = new ArrayList<>();
    /**
     * These two literals are the only action types declared here for the paused and resumed lists
     * above.
     */
    final String ACTION_TYPE_PAUSE = "pause";
    final String ACTION_TYPE_RESUME = "resume";

    String lessonModel = "";
    List<LessonDataMaster.Comprehension> comprehensionList;
    List<LessonDataMaster.Presentation> presentationList;
    List<LessonDataMaster.AnimationGroup> animationGroupList;
    List<LessonDataMaster.TeacherResponse> teacherResponseList;
    private List<LessonDataMaster.Response> currentResponses;
    LessonDataMaster.Option currentOption;
    /**
     * Keys are matched through LessonDataMaster.Option's equals and hashCode. Two equal options
     * therefore share one count, and an option changed after insertion may no longer be found.
     */
    HashMap<LessonDataMaster.Option, Integer> numberOfOptionClicked = new HashMap<>();
    List<DataCollectionOption> dcOptions;
    ComprehensionInformation comprehensionInformation;
    ComprehensionListenerImpl comprehensionListener;
    UserResponse userResponse;
    private DsaStudyRecord dsaStudyRecord;

    List<Integer> chosenFlowQuestionIndexes;
    /**
     * With type "random" only the first entry is read.
     */
    List<Integer> chosenPlaylistFlowIndexes;
    List<Integer> flowResponseIndexes = new ArrayList<>();
    ArrayList<Object> flowIndexList = new ArrayList<>();
    private ArrayList<List<Integer>> arrayListFlowIndexTwoDimens = new ArrayList<>();
    /**
     * These report and playback lists are final. The references never change, so resetting them
     * means clearing their contents instead of assigning new lists.
     */
    private final ArrayList<String> masterReport = new ArrayList<>();
    private final ArrayList<String> tempReport = new ArrayList<>();
    /**
     * Gets every presentation index as it finishes, duplicates included. The two lists below get
     * each index only once, and only for random playlists.
     */
    private final ArrayList<Integer> indexPlaying = new ArrayList<>();
    private ArrayList<Integer> indexPresentationPlayed = new ArrayList<>();
    private ArrayList<Integer> indexComprehensionPlayed = new ArrayList<>();
    /**
     * Holds QuestionWeight objects. addComprehensionIdx writes a replacement at the list position
     * equal to the comprehension index, so entries must sit at the position that matches their own
     * index.
     */
    private final ArrayList<Object> tempListOfQW = new ArrayList<>();
    private final ArrayList<Integer> qwLastPlayed = new ArrayList<>();
    private ArrayList<Integer> presentationPlayedList = new ArrayList<>();
    private final ArrayList<Integer> presentationLastPlayed = new ArrayList<>();

    private Gson gson;
    private Type typeDataArray;
    private int playlistId;

    DataCollection dataCollection;

    LessonDataMaster lessonDataMaster;
    private int pointCompletionBonus = -1;

    private int pointAccuracy = 0;
    List<String> correctAnswers;
    List<Integer> userIds;
    List<String> userAnswers;
    private  ArrayList<Integer> arrayAnswerAttempts = new ArrayList<>();
    private  ArrayList<Integer> arraySrAttempts = new ArrayList<>();
    private  ArrayList<Integer> arraySrAnswerAttempts = new ArrayList<>();

    private  int totalAnswerCorrect = 0;
    private  int totalFirstAttemptCorrect = 0;
    private  int totalAnswerAttempt = 0;

    private  int totalSrCorrect = 0;
    private  int totalSrFirstAttemptCorrect = 0;
    private  int totalSrAttempt = 0;
    private  int totalSrQuestion = 0;

    private  int pointsInteractivityListening = 0;
    private  int pointsInteractivityRepeating = 0;
    private  int pointsInteractivityRecording = 0;
    private  int pointsInteractivityComparing = 0;
    private  int pointsInteractivityText = 0;
    private  int pointsInteractivitySpeech = 0;
    private  int pointsInteractivityAnswering = 0;
    private  int pointsInteractivityCapped = 0;
    private  int pointsInteractivityRaw = 0;

    private  int totalRepeat = 0;
    private  int totalFirstRepeat = 0;
    private  int totalMic = 0;
    private  int totalFirstMic = 0;

    int numbersOfQuestionToAnswer = 0;

    int tempFlowIndex = -99; //remembering last flow for sr replay
    int tempCorrectAnswer = 0;   //remembering last answer for sr replay
    /**
     * This starts as an empty array rather than null, so reading its length before any flow is
     * stored gives 0 instead of throwing.
     */
    int[] tempFlow = new int[0];
    List<int[]> listTempFlow = new ArrayList<>();
    List<Integer> listTempFlowIndex = new ArrayList<>();

    private NewStudyPathManager newStudyPathManager;
    private SpeechRecognizerManager speechRecognizerManager;

    /**
     * Android re-instantiates fragments through a public no-argument constructor when it restores
     * them, so this one has to stay public and parameterless.
     */
    public LessonFragment() {

    }

    /**
     * Stores the manager before registering, then subscribes this fragment to its callbacks. Only
     * this constructor registers the listener. A fragment the system recreates goes through the
     * empty constructor, so speechRecognizerManager stays null and no speech callbacks arrive.
     */
    public LessonFragment(SpeechRecognizerManager speechRecognizerManager) {
        this.speechRecognizerManager = speechRecognizerManager;
        speechRecognizerManager.addListener(this);
    }

    /**
     * This overwrites any tag set earlier. A null argument replaces the empty-string default as
     * is.
     */
    public void addPreviousFragmentTag(String previousFragment) {
        this.previousFragment = previousFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (speechRecognizerManager == null) {
            speechRecognizerManager = new SpeechRecognizerManager(context);
            speechRecognizerManager.addListener(this);
        }

        timeInformationSdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        startingAt = GregorianCalendar.getInstance().getTime();
        Log.d("timestamp", "starting at: " + startingAt);
        startDurationTimer();

        tinyDb = new TinyDB(context);
        fonts = new Fonts(context);
        appUtil = new AppUtil();
        DsaUserData.UserDetails userDetails = DSAPreferences.getUserDetails(context);

        if (userDetails != null) {
            isTeacher = userDetails != null && userDetails.acl.dsa.roles.get(0).equalsIgnoreCase("teacher");
            isUserTypeMenu = userDetails.acl.dsa.type != null && userDetails.acl.dsa.type.equalsIgnoreCase("menu");

            if (userDetails.acl.dsa.certificatePlan != null && userDetails.acl.dsa.certificatePlan.equalsIgnoreCase("neojr_plus")) {
                isUsingQW = false;
                isNeoJR = true;
            }
        }

        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
            isLikedLesson = getArguments().getBoolean("key_is_liked_lesson");

            if (isTeacher) {
                teacherBundle = getArguments();
            }
        }

        mainActivity.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        CURRENT_LEVEL = DSAPreferences.getInstance(context).getCurrentLevel();


        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        myHandler = new Handler();
        compareHandler = new Handler();

        newStudyPathManager = new NewStudyPathManager(context);
        presentationPlayedList = DSAPreferences.getLowIndexPlayed(context, getKeyIndexes("presentationPlayed"));

        this.indexPresentationPlayed = DSAPreferences.getLowIndexPlayed(context, getKeyIndexes("presentationPlayed"));
        indexComprehensionPlayed = DSAPreferences.getLowIndexPlayed(context, getKeyIndexes("comprehensionPlayed"));

        Log.d("XXXSL", "getLowIndexPlayed - key: " + getKeyIndexes("presentationPlayed") + ", playedIndex: " + presentationPlayedList);

        audioManager = new AudioManager(context, this, "regular");

        flushSummaryPoint();
    }

    private String getStepRepeat() {
        if (!newStudyPathManager.isNextLesson()) {
            return "FR";
        } else {
            if (newStudyPathManager.getCurrentLessonType().equals("repeat_lesson")) {
                return "VR";
            } else {
                return "";
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        viewFragment = inflater.inflate(R.layout.fragment_presentation, container, false);
        viewMaster = viewFragment.findViewById(R.id.viewMaster);
        viewContent = viewFragment.findViewById(R.id.viewContent);
        layoutButton = viewFragment.findViewById(R.id.layout_button);
        overlayLayout = viewFragment.findViewById(R.id.overlay_layout);
        overlayLayoutButton = viewFragment.findViewById(R.id.overlay_layout_button);
        textViewQuestionText = viewFragment.findViewById(R.id.textview_question);
        mDrawer = viewFragment.findViewById(R.id.slidingDrawer);
        textViewPoint = viewFragment.findViewById(R.id.textview_floating_point);
        progressBar = viewFragment.findViewById(R.id.lesson_progress);
        gameCountdownTimerText = viewFragment.findViewById(R.id.countdownTimer);

        /*
         * Set view tablet
         */
        if (AppUtil.isTablet(context)) {
            ViewGroup.LayoutParams layoutParams = viewContent.getLayoutParams();
            layoutParams.width = ViewUtil.getPhoneRatioWidth();
            viewContent.setLayoutParams(layoutParams);
        }

        customBackground();
        setActionBarProperties();
        initSlidingDrawer();

        network = new DownloadManager(this, this);
        buttonManager = new ButtonManager(context, this, layoutButton);
        tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", false);
        retrieveStudyPathData();
        setQW();

        String screenMode = "portrait";
        if (lessonDataMaster != null) {
            lessonModel = lessonDataMaster.modelLesson;
            screenMode = lessonDataMaster.screenMode;
        }

        animationManager = new AnimationManager(context, this, animationGroupList, viewMaster, viewContent, screenMode, getResources().getDimension(R.dimen.layout_button_vertical_width));
        comprehensionListener = new ComprehensionListenerImpl(context, viewMaster, buttonManager);

        /*
         * Initialize button pause
         */
        FancyButton btnPause = viewFragment.findViewById(R.id.btnPause);
        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pauseLesson();
            }
        });

        FancyButton btnSkip = viewFragment.findViewById(R.id.fancyButtonSkip);
        TextView btnSkipTxt = viewFragment.findViewById(R.id.btnSkip);

        if (!ConnectionBuilder.isServerProd()){
            btnSkip.setVisibility(View.VISIBLE);
            btnSkipTxt.setVisibility(View.VISIBLE);
        }
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nowPlaying.equals("presentation")) {
                    // skip
                    cancelAnim();
                    myHandler.removeCallbacksAndMessages(null);

                    Log.d(getClass().getSimpleName(), "skip -> currentFlowPosition: " + currentFlowPosition + " | chosenPlaylistFlowIndexes: " + (chosenPlaylistFlowIndexes.size() - 1));
                    runNextIndex(false, false);
                } else if (nowPlaying.equals("comprehension")) {
                    isWaitingAnswer = false;
                    cancelAnim();
                    myHandler.removeCallbacksAndMessages(null);
                    buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                    currentViewGroupId = "";
                    int generatedQuestionIndexSize;

                    if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                        currentFlowQuestionPosition = ++currentFlowQuestionPosition;
                        resetAmountPress();

                        runFlowComprehension();
                    } else {
                        currentFlowQuestionPosition = 0;

                        if (type.equals("random")) {
                            generatedQuestionIndexSize = randomItems - 1;

                            if (currentFlowPosition < generatedQuestionIndexSize) {
                                generateCurrentIndex();
                                generateIndexWithPriority();
                            }
                        } else {
                            generatedQuestionIndexSize = chosenPlaylistFlowIndexes.size() - 1;
                        }

                        if (currentFlowPosition < generatedQuestionIndexSize) {
                            currentFlowPosition = ++currentFlowPosition;
                            resetAmountPressAndAttempt();

                            runFlowComprehension();
                        } else {
                            currentFlowPosition = 0;
                            currentPlaylistPosition = ++currentPlaylistPosition;

                            runPlaylist();
                        }
                    }

                }
            }
        });

        btnSkipTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isWaitingAnswer = false;
                cancelAnim();
                myHandler.removeCallbacksAndMessages(null);

                buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);

                durationTimer.cancel();

                durationHandler.removeCallbacks(durationRunnable);

                Log.d("TIMERXXXTOTAL", duration + "");

                LessonDataMaster.FlowLesson flowLesson = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());

                for (int i = 0; i < flowLesson.playlistList.size(); i++) {
                    runAllPlaylist(i);
                }

                finishAt = GregorianCalendar.getInstance().getTime();
                Log.d("timestamp", "finish at: " + finishAt);

                if (!DSAPreferences.isStudyTrial(context)) {
                    calculateBonusPoint();
                }
                createStudyRecord();

                double cpPoint = calculateCpPoint();
                tinyDb = new TinyDB(context);
                tinyDb.putString("current_lesson", getCurrentLessonIdentifier());
                tinyDb.putCP(cpPoint);
                tinyDb.putInt("correct_answer", AMOUNT_OF_CORRECT_ANSWER);
                tinyDb.putInt("phrase_played", AMOUNT_OF_PHRASE_PLAYED);
                tinyDb.putInt("sr_attempt", AMOUNT_OF_PRESS_RECORD);

                int totalQuestion = 0;
                int SRTotalQuestion = 0;

                for (LessonDataMaster.Playlist playlist : flowLesson.playlistList) {

                    if (playlist.flowType.equals("comprehension") & checkShufflerLevel(playlist.shufflerLevel)) {
                        if (playlist.type.equals("random")) {
                            totalQuestion += playlist.randomItems;

                        } else {
                            for (int k = 0; k < playlist.flowIndex.size(); k++) {
                                totalQuestion += ((List<?>) playlist.flowIndex.get(k)).size();
                            }
                        }
                    }

                    if (playlist.isSr) {
                        ++SRTotalQuestion;
                    }
                }

                tinyDb.putInt("total_question", totalQuestion);
                tinyDb.putInt("sr_total_question", SRTotalQuestion);

                Log.d(" SR attmpt ", String.valueOf(AMOUNT_OF_PRESS_RECORD));
                Log.d(" SR sum ", String.valueOf(SRTotalQuestion));

                // Hide all buttons
                buttonManager.hideAllButton();

                if (lessonModel.equals("game")) {
                    if (gameCountdownTimer != null) {
                        gameCountdownTimer.cancel();
                        gameCountdownTimer = null;
                    }

                    playAudioLessonGameFinished();
                } else {
                    playAudioLessonEnd();
                }
            }
        });

        DsaNextStudy.SRTolerances srTolerances = new DsaNextStudy().new SRTolerances();
        srTolerances.setId(newStudyPathManager.getSrToleranceId());
        srTolerances.setName(newStudyPathManager.getSrToleranceName());

        if (lessonDataMaster != null) {
            dataCollection = new DataCollection(
                    AppUtil.generateSHA256(context),
                    DSAPreferences.getUsername(context),
                    newStudyPathManager.getCurrentCertificationPlan(),
                    newStudyPathManager.getCurrentCertificationLevel(),
                    new StudyPathLessonInformation(
                            lessonDataMaster.modelLesson.equals("mastery_test"),
                            lessonDataMaster.courseName,
                            lessonDataMaster.productId,
                            lessonDataMaster.lessonName,
                            newStudyPathManager.getCurrentLessonJson(),
                            lessonDataMaster.lessonDescription,
                            newStudyPathManager.getCurrentFlowIndex(),
                            newStudyPathManager.getCurrentStudyPathId(),
                            newStudyPathManager.getCurrentStep(),
                            getStepRepeat(),
                            srTolerances));

            if (lessonDataMaster.exitRules == null) {
                Log.d("ExitRules", "exitRules is null");
            } else {
                Log.d("ExitRules", "exitRules is NOT null");
            }

            if (lessonModel.equals("game")){
                gameCountdownTimerText.setVisibility(View.VISIBLE);

                long timeInMs = lessonDataMaster.timer * 1000;
                String timeFormatted = String.format(Locale.US, "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(timeInMs),
                        TimeUnit.MILLISECONDS.toSeconds(timeInMs) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMs)));
                gameCountdownTimerText.setText(timeFormatted);
            }

            setupLesson();
        }

        return viewFragment;
    }

    private void setupLesson() {
        if (lessonDataMaster.screenMode.contains("landscape")) {
            if (mainActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                Log.d("FG", "Rotating Screen");

                // Lesson screen is landscape, set screen to landscape
                mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                isRotate = true;
            } else {
                isRotate = false;

                if (appUtil.isRecordShow(newStudyPathManager.getCurrentStep(), lessonDataMaster)) {
                    // Load SR's uDict
                    speechRecognizerManager.setup(ConnectionBuilder.URL_DICT_CHECKSUM, DSAPreferences.getToken(context));
                    Log.d("URLDICT", ConnectionBuilder.URL_DICT_CHECKSUM + "| token: " + DSAPreferences.getToken(context));
                } else {
                    mProgressDialog = new ProgressDialog(context);
                    mProgressDialog.setMessage(getString(R.string.message_prepare_lesson));
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.dismiss();
                            startLesson();
                        }
                    }, 1500);
                }
            }
        } else {
            isRotate = false;

            if (appUtil.isRecordShow(newStudyPathManager.getCurrentStep(), lessonDataMaster)) {
                // Load SR's uDict
                speechRecognizerManager.setup(ConnectionBuilder.URL_DICT_CHECKSUM, DSAPreferences.getToken(context));
                Log.d("URLDICT", ConnectionBuilder.URL_DICT_CHECKSUM + "| token: " + DSAPreferences.getToken(context));
            } else {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setMessage(getString(R.string.message_prepare_lesson));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.dismiss();
                        startLesson();
                    }
                }, 1500);
            }
        }

    }

    private void startLesson() {
        if (DSAPreferences.isStudyTrial(context)) {
            runPlaylist();
        } else {
            network.startLesson(requireContext());
        }
    }

    public void pauseLesson() {

        // return if dialog not done animating
        if (dialogFragment != null && !dialogFragment.isAnimationFinished) {
            return;
        }

        if (isSettingUp) {
            isPaused = true;
            return;
        }

        // Stop the recorder if it is still playing
        if(appUtil.isRecordShow(CURRENT_STEP, lessonDataMaster) && speechRecognizerManager.getRecognizer() != null && speechRecognizerManager.getRecognizer().getRapidRecorder() != null && speechRecognizerManager.getRecognizer().getRapidRecorder().isPlaying()){
            try {
                speechRecognizerManager.getRecognizer().getRapidRecorder().stop();
            } catch (Exception e){
                e.printStackTrace();
                Log.e("pauseAnimation", e.getMessage());
                return;
            }
        }

        mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        cancelScreenOnTimeOut();

        if (gameCountdownTimer != null){
            gameCountdownTimer.cancel();
            gameCountdownTimer = null;
        }

        myHandler.removeCallbacksAndMessages(null);
        pauseAnimation();

        showPauseDialog();
    }

    // return whether dialog pop up is shown or not
    public boolean isDialogPauseShown() {
        if (dialogFragment != null) {
            return dialogFragment.isDialogShown();
        } else {
            return false;
        }
    }

    /**
     * One dialog instance is reused and not shown again while it is already showing.
     */
    public void showPauseDialog() {
        if (dialogFragment != null) {
            if (!dialogFragment.isDialogShown()) {
                dialogFragment.show(mainActivity.getSupportFragmentManager(), "pausedialog");
            }
        } else {
            dialogFragment = new PauseDialog(this);
            dialogFragment.show(mainActivity.getSupportFragmentManager(), "pausedialog");
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host must implement FragmentListener and also be a MainActivity. Otherwise the cast
     * throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
            mainActivity = (MainActivity) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Reads the cached decrypted lesson if present, otherwise decodes it first. On a decode or
     * parse failure, it shows a non-cancelable error dialog, sets lessonDataMaster to null and
     * returns before the lists and TOTAL_STEP are set. CURRENT_STEP is still updated.
     */
    private void retrieveStudyPathData() {
        Log.d("jsonFileName", "retrieveStudyPathData: " + newStudyPathManager.getCurrentLessonJson() + ".json");
        String jsonFileName = newStudyPathManager.getCurrentLessonJson()+ ".json";
        String jsonFolderPathNoJson= newStudyPathManager.getCurrentLessonJson();
        Log.d(this.getClass().getSimpleName(), "jsonFileName: " + jsonFileName);

        CURRENT_STEP = newStudyPathManager.getCurrentStep();

        audioDirectory = NewStudyPathManager.getCurrentLessonDirectory(context);
        Gson gson = new Gson();
        try {
            String decryptedFileName = newStudyPathManager.getCurrentLessonJson() + "-decrypted.json";

            //check apakah json sudah di decrypt
            if(FileManager.checkFile(FileManager.getDownloadUnzipFolder(context) + File.separator + jsonFolderPathNoJson + File.separator + decryptedFileName)){
                Log.d("FileManager", decryptedFileName +" is exists. Proceed reading decrypted json");
                lessonDataMaster = gson.fromJson(appUtil.readTextFileFromStorage(FileManager.getDownloadUnzipFolder(context) + File.separator + jsonFolderPathNoJson, decryptedFileName), LessonDataMaster.class);
            }
            else{
                Log.d("FileManager", decryptedFileName +" is NOT exists. Decoding again");
                String pathJsonFolder = FileManager.getDownloadUnzipFolder(context) + File.separator + newStudyPathManager.getCurrentLessonJson();
                String key = AppUtil.generateMd5FromString(newStudyPathManager.getCurrentLessonJson())+".5";
                String[] cJsonRes = appUtil.decodeJson(pathJsonFolder, key, jsonFolderPathNoJson);
                Log.d("decodeJson", cJsonRes[0]+" | "+cJsonRes[1]);
                // The decoder reports success as the string "true" in slot 0 and its message in
                // slot 1.
                if(cJsonRes[0].equals("true")){
                    lessonDataMaster = gson.fromJson(appUtil.readTextFileFromStorage(FileManager.getDownloadUnzipFolder(context) + File.separator + jsonFolderPathNoJson, decryptedFileName), LessonDataMaster.class);
                }
                else{
                    ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(this, "Error", cJsonRes[1]);
                    errorDialogFragment.setCancelable(false);
                    errorDialogFragment.show(mainActivity.getSupportFragmentManager(), "dialog");
                    lessonDataMaster=null;
                    return;
                }
            }

        } catch (JsonSyntaxException | IllegalStateException e) {
            Log.e("error", e.toString());
            ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(this, "Error", e.toString());
            errorDialogFragment.setCancelable(false);
            errorDialogFragment.show(mainActivity.getSupportFragmentManager(), "dialog");
            lessonDataMaster = null;
            return;
        }

        presentationList = lessonDataMaster.presentationsList;
        comprehensionList = lessonDataMaster.comprehensionList;
        animationGroupList = lessonDataMaster.animationGroupsList;
        teacherResponseList = lessonDataMaster.teacherResponsesList;
        // The step count equals the number of flow lessons, not the highest step value.
        TOTAL_STEP = lessonDataMaster.flowLessonsList.size();
    }

    /**
     * True from API 23 on, where permissions are granted at runtime.
     */
    private boolean needsRuntimePermissions() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Below API 23, permissions come with install, so this returns true. A null activity is
     * treated as not granted.
     */
    private boolean hasPermission(String permission) {
        if (needsRuntimePermissions()) {
            try {
                if (mainActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            } catch (NullPointerException ignored) {

            }
            return false;
        }
        return true;
    }

    /**
     * Scans the whole list and returns the last matching group, or null if none match.
     */
    private LessonDataMaster.ViewGroup findViewGroupById(String viewGroupId) {
        LessonDataMaster.ViewGroup viewGroup = null;
        for (int i = 0; i < lessonDataMaster.viewGroupsList.size(); i++) {
            if (lessonDataMaster.viewGroupsList.get(i).viewGroupId.equals(viewGroupId)) {
                viewGroup = lessonDataMaster.viewGroupsList.get(i);
            }
        }
        return viewGroup;
    }

    private void setActionBarProperties() {
        TextView textViewTitle = viewFragment.findViewById(R.id.textViewTitle);
        TextView textViewSubTitle = viewFragment.findViewById(R.id.textViewSubTitle);

        textViewTitle.setText(newStudyPathManager.getCurrentLessonName());
        textViewSubTitle.setText(newStudyPathManager.getCurrentLessonDescription());

        textViewTitle.setTypeface(fonts.fontBold());
        textViewSubTitle.setTypeface(fonts.fontRegular());
        textViewQuestionText.setTypeface(fonts.fontRegular());
        textViewPoint.setTypeface(fonts.fontRegular());
        gameCountdownTimerText.setTypeface(fonts.fontBold());
    }

    /**
     * Returns the first flow lesson with this step, or null if none has it.
     */
    private LessonDataMaster.FlowLesson findFlowIndexBasedOnStep(int step) {
        List<LessonDataMaster.FlowLesson> flowLessonsList = lessonDataMaster.flowLessonsList;
        LessonDataMaster.FlowLesson flowLesson = null;
        for (int i = 0; i < flowLessonsList.size(); i++) {
            if (flowLessonsList.get(i).step == step) {
                flowLesson = flowLessonsList.get(i);
                break;
            }
        }
        return flowLesson;
    }

    private void startGameCountdownTimer() {
        // Only the game model is timed, and a running timer is never replaced. This keeps two
        // timers from ticking at once.
        if (!lessonModel.equals("game") || gameCountdownTimer != null) {
            return;
        }

        // Resume from the remaining time left by a paused timer, otherwise start from the lesson's
        // timer in seconds. For example, timer 90 gives 90000 ms, shown as "01:30".
        long timer = (gameCountdownTimerRemaining > 0) ? gameCountdownTimerRemaining : (lessonDataMaster.timer * 1000);

        gameCountdownTimer = new CountDownTimer(timer, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Minutes, then the seconds left over after the whole minutes. For example, 125000
                // ms gives 2 and 125 - 120 = 5, shown as "02:05".
                String timerText = String.format(Locale.US, "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                gameCountdownTimerText.setText(timerText);
                // Saved on every tick so a timer started again after a stop picks up where this
                // one left off.
                gameCountdownTimerRemaining = millisUntilFinished;
            }

            @Override
            public void onFinish() {

                // Show Overlay Layout
                showOverlayLayout(true);

                // Stop Audio
                audioManager.stop();

                // Record Finish Time
                finishAt = GregorianCalendar.getInstance().getTime();

                // Disable User Interaction
                isWaitingAnswer = false;

                // Pause Countdown
                buttonManager.pauseCountdown(R.id.donut_progress_replay);

                // Save Study Record
                createStudyRecord();

                // Cancel Timer
                gameCountdownTimer.cancel();
                // Cleared so the guard in startGameCountdownTimer lets a new timer start later.
                gameCountdownTimer = null;

                // Release Handler Callbacks
                myHandler.removeCallbacksAndMessages(null);

                // Play Audio Game Time Up
                playAudioLessonGameTimeUp();

            }
        }.start();
    }

    /**
     * Keys combine the username and the lesson name, so saved indexes are kept per user and per
     * lesson.
     */
    private String getKeyIndexes(String value) {
        return DSAPreferences.getUsername(context) + newStudyPathManager.getCurrentLessonJson() + value;
    }

    /**
     * Gives the same value as getKeyIndexes("comprehensionQw").
     */
    private String getQuestionKey() {
        return DSAPreferences.getUsername(context) + newStudyPathManager.getCurrentLessonJson() + "comprehensionQw";
    }

    private Boolean generateArrayListIndexTwoDimens() {
        List<Integer> allIndexBasedSL = getAllIndexBasedSL();
        CURRENT_LEVEL = DSAPreferences.getInstance(context).getCurrentLevel();
        float currentLevel = Float.parseFloat(CURRENT_LEVEL);
        // Below level 1.1, or with QW turned off, only the indexes allowed by the SL step are
        // used, in presentation order. From 1.1 with QW, all indexes are used. parseFloat throws
        // if the stored level is not a number.
        if (isUsingQW && currentLevel >= 1.1F) { // mulai 1.1 gunakan QW, di bawah 1.1
            // gunakan step SL dan urutan presentation
            allIndexBasedSL = getAllIndex();
        }

        if (arrayListFlowIndexTwoDimens.size() > 0) arrayListFlowIndexTwoDimens.clear();
        for (int e = 0; e < flowIndexList.size(); e++) {
            // Each flow entry is turned back into a list of integers by parsing its string form.
            List<Integer> listTemp = gson.fromJson(flowIndexList.get(e).toString(), typeDataArray);
            List<Integer> listTemp2 = new ArrayList<>();
            for (int i = 0; i < listTemp.size(); i++) {
                // Keeps the group's own order. An index appearing twice in the allowed list is
                // added twice.
                for (Integer value : allIndexBasedSL) {
                    if (listTemp.get(i).equals(value))
                        listTemp2.add(listTemp.get(i));
                }
            }
            // Groups left with no allowed index are dropped. If every group is dropped, the method
            // returns false and generateCurrentIndex moves on to the next playlist.
            if (!listTemp2.isEmpty()) {
                arrayListFlowIndexTwoDimens.add(listTemp2);
            }
        }
        if (arrayListFlowIndexTwoDimens.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Replaces the first chosen flow index, so chosenPlaylistFlowIndexes must already hold at
     * least one entry.
     */
    private void generateIndexWithPriority() {
        List<Integer> listTemp = appUtil.getIndexesFromListObjectTwoDimens(arrayListFlowIndexTwoDimens, flowType, presentationPlayedList, qwLastPlayed);
        List<Integer> listTemp2 = new ArrayList<>();
        ArrayList<Object> listQw= DSAPreferences.getListOfQW(context,getQuestionKey());
        ArrayList<Object> listTemp3 =new ArrayList<>();
        if (flowType.equals("presentation")) {
            if (!listTemp.isEmpty()) {
                for (Integer value : listTemp) {
                    if (!presentationPlayedList.isEmpty()) {
                        if (!presentationPlayedList.contains(value)) listTemp2.add(value);
                    } else {
                        listTemp2.add(value);
                    }
                }
            }
            // Presentation fallback order: indexes not yet played, then indexes not in the
            // last-played list, then any candidate. This keeps the random pick from ever working
            // on an empty list when candidates exist.
            if (listTemp2.isEmpty()) {
                for (Integer i : listTemp) {
                    if (!presentationLastPlayed.contains(i)) listTemp2.add(i);
                }

                if (listTemp2.isEmpty()) {
                    listTemp2.addAll(listTemp);
                }
            }
            chosenPlaylistFlowIndexes.set(0, appUtil.randomCurrentIndex(listTemp2));
        } else if (flowType.equals("comprehension")) {
            // With no stored QW list, the chosen index is left as it was and only a log line is
            // written.
            if (!listQw.isEmpty()) {
                if (!listTemp.isEmpty()) {
                    for (int i = 0; i < listTemp.size(); i++) {
                        // Flow index values are used as positions into the stored QW list, so each
                        // value must be below that list's size.
                        QuestionWeight qw=(QuestionWeight) listQw.get(listTemp.get(i));
                        if (!qwLastPlayed.isEmpty()) {
                            if(!qwLastPlayed.contains(qw.getIndex())) {
                                listTemp3.add(qw);
                            }
                        }
                        else{
                            listTemp3.add(qw);
                        }
                    }
                }
                // If every candidate was played recently, all candidates are allowed again.
                if (listTemp3.isEmpty()) {
                    for (int i = 0; i < listTemp.size(); i++) {
                        QuestionWeight qw=(QuestionWeight) listQw.get(listTemp.get(i));
                        listTemp3.add(qw);
                    }
                }
                int indexQw=appUtil.selectQW(listTemp3);
                QuestionWeight qw=(QuestionWeight) listQw.get(indexQw);
                // Set before a weight of 0 can swap the pick for the oldest one in exercise mode,
                // so it keeps the weight of the first pick.
                currentQw=qw.getWeight();
                // Weight 3 leaves 2 in temporaryQw. A weight of 0 picks the oldest question in
                // exercise mode, and turns on random items in other modes.
                if(qw.getWeight()==3){ //jika qw bernilai 3, maka nilai berikutnya berubah jadi 2
                    temporaryQw=qw.getWeight()-1;
                }
                else if(qw.getWeight()==0) {
                    if (lessonModel.equalsIgnoreCase("exercise")) {
                        indexQw = appUtil.selectOldestQW(listTemp3);
                    }
                    else{
                        randomItems=1;
                    }
                }
                // Recorded once so later picks prefer other questions.
                if(!qwLastPlayed.contains(indexQw)){
                    qwLastPlayed.add(indexQw);
                }
                chosenPlaylistFlowIndexes.set(0, indexQw);
            }
            else{
                Log.d(getClass().getSimpleName(),"generateIndexWithPriority - QW Object list is empty");
            }
        }
    }

    private void generateCurrentIndex() {
        if (generateArrayListIndexTwoDimens()) {
            chosenPlaylistFlowIndexes = appUtil.getRandomIndexesFromListObjectTwoDimens(1, arrayListFlowIndexTwoDimens);
        } else {
            nextPlaylist();
        }
    }

    /**
     * The report must be collected before the position reset, because it reads flowType and
     * indexPlaying for the playlist that just ended.
     */
    private void nextPlaylist() {

        // collectingReport
        collectReportData();

        // reset position
        currentFlowPosition = 0;
        currentPlaylistPosition++;

        // next flow
        runPlaylist();
    }

    /**
     * indexPlayed is written before indexPlaying is appended to it. Each entry therefore shows the
     * history up to, but not including, this playlist.
     */
    private void collectReportData() {
        // update report
        tempReport.add("startSL" + ": " + startSL);
        tempReport.add("finishSL" + ": " + DSAPreferences.getInstance(context).getCurrentLevel());
        tempReport.add("playlistId" + ": " + playlistId);
        tempReport.add("playlistType" + ": " + flowType);
        if (flowType.equals("presentation")) {
            tempReport.add("indexPlayed" + ": " + indexPresentationPlayed);
            indexPresentationPlayed.addAll(indexPlaying);
        } else if (flowType.equals("comprehension")) {
            tempReport.add("indexPlayed" + ": " + indexComprehensionPlayed);
            indexComprehensionPlayed.addAll(indexPlaying);
        }
        tempReport.add("indexPlaying" + ": " + indexPlaying);
        String result = tempReport.toString();

        // add to master report
        masterReport.add(result);

        // clear data
        tempReport.clear();
        // Per-playlist state is cleared so the next playlist starts a fresh report entry.
        indexPlaying.clear();
    }

    /**
     * Only the one certificate plan value checked here gets its own background. Missing user
     * details fall back to the default.
     */
    private void customBackground() {
        DsaUserData.UserDetails userDetails = DSAPreferences.getUserDetails(context);
        if (userDetails != null && userDetails.acl.dsa.certificatePlan != null) {
            if (userDetails.acl.dsa.certificatePlan.equalsIgnoreCase("neojr_plus")) {
                ((MainActivity) requireActivity()).changeBackground(R.drawable.background_neojr_plus);
            } else {
                ((MainActivity) requireActivity()).changeBackground(R.drawable.background);
            }
        } else ((MainActivity) requireActivity()).changeBackground(R.drawable.background);
    }

    /**
     * viewContent's parent must be a ConstraintLayout. A null or empty code restores the default
     * color, and only when the current background is a plain color that differs from it.
     */
    private void changeBackgroundColor(String colorCode) {

        ConstraintLayout rootLayout = (ConstraintLayout) viewContent.getParent();
        if (colorCode == null || colorCode.equalsIgnoreCase("")) {

            // Get the current background color from the layout
            Drawable background = rootLayout.getBackground();
            if (background instanceof ColorDrawable) {
                int currentColor = ((ColorDrawable) background).getColor();

                // Get the background color defined in colors.xml
                int defaultColor = getResources().getColor(R.color.background);

                // Check if the current background color is different from the default
                // color defined in colors.xml

                if (currentColor != defaultColor) {
                    rootLayout.setBackgroundColor(defaultColor);
                    viewContent.setBackgroundColor(defaultColor);
                }
            }

        } else {
            // parseColor throws IllegalArgumentException for a malformed code. The content
            // background is cleared so the root color shows through.
            rootLayout.setBackgroundColor(Color.parseColor(colorCode));
            viewContent.setBackgroundResource(0);        }
    }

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

    /**
     * This awards the completion bonus, and possibly the accuracy bonus, for the current lesson
     * step, then saves the temporary cert data.
     */
    private void calculateBonusPointCert() {
        Log.d("calculateBonusPointCert", "started");
        DSAPreferences.getCert(context);
        CertMenuData tempCert = DSAPreferences.getTempCertData(context);
        String currentLessonCode = newStudyPathManager.getCurrentLessonJson();
        int currentStep = newStudyPathManager.getCurrentStep();
        // Both bonuses are granted only the first time this lesson code and step pair is
        // completed. Repeating a completed step gives neither.
        if (!tempCert.isStepCompleted(currentLessonCode, currentStep)) {

            tempCert.flagStepCompleted(currentLessonCode, currentStep);

            pointCompletionBonus = Constant.COMPLETION_BONUS_POINT;
            Log.d("calculateBonusPointCert", "completion bonus point added");

            Log.d("calculateBonusPointCert", "arraySrAttempts size: " + arraySrAttempts.size()
                    + "\narraySrAttempts sum: " + AppUtil.calculateArrayOfInt(arraySrAttempts));


            // && binds tighter than ||, so the accuracy bonus needs either list to have at least 5
            // entries whose sum equals their count. Five SR attempts of 1 each sum to 5 and
            // qualify; four entries never qualify, whatever their values.
            if (arraySrAttempts.size() >= 5
                    && AppUtil.calculateArrayOfInt(arraySrAttempts) == arraySrAttempts.size()
                    || arrayAnswerAttempts.size() >= 5
                    && AppUtil.calculateArrayOfInt(arrayAnswerAttempts) == arrayAnswerAttempts.size()) {

                // The accuracy bonus goes into the point summary right away. The completion bonus
                // above is only kept in pointCompletionBonus.
                DSAPreferences.getInstance(context).addPointSummary(Constant.ACCURACY_POINTS);
                pointAccuracy = Constant.ACCURACY_POINTS;
                Log.d("calculateBonusPointCert", "accuracy bonus point added");
            }

        }

        // The cert data is written back even when the step was already completed.
        DSAPreferences.setTempCertData(context, tempCert);
    }

    /**
     * This counts the SR answer attempts equal to 1 and only logs them with the SR totals. No
     * state changes.
     */
    private void printLogPoints() {
        int total_sr_first_attempt_correct = 0;
        for (int attempt : arraySrAnswerAttempts) {
            if (attempt == 1) {
                total_sr_first_attempt_correct = total_sr_first_attempt_correct + attempt;
            }
        }
        Log.d("XXXPOINT", "INFO! The last point increased info are below:"
                + "\ntotal_sr_first_attempt_correct: " + total_sr_first_attempt_correct
                + "\ntotal_sr_questions: " + totalSrQuestion
                + "\ntotal_sr_correct: " + totalSrCorrect
                + "\ntotal_sr_attempt: " + totalSrAttempt);
    }

    /**
     * This builds the study record from the counters and points, adds the capped interactivity
     * points to the summary and stores the record.
     */
    private void createStudyRecord() {
        Log.d("Lesson Fragment", "createStudyRecord");

        DSAPreferences.getCurrentIndexOfFlowOfDsaFlow(context);
        if (DSAPreferences.useCertMenu(context)) {
            DSAPreferences.getCert(context);
            DSAPreferences.getTempCertData(context).getCurrentIndexOfFlowOfDsaFlow();
        }

        // This sums the seven interactivity components. The raw total is stored in the record as
        // well as the capped one.
        pointsInteractivityRaw = pointsInteractivityRepeating
                + pointsInteractivityAnswering
                + pointsInteractivityRecording
                + pointsInteractivityListening
                + pointsInteractivityText
                + pointsInteractivitySpeech
                + pointsInteractivityComparing;

        // The total is capped at MAX_INTERACTIVITY_POINTS. For example, with a cap of 100,
        // components summing to 130 give 100 capped and 130 raw.
        if (pointsInteractivityRaw > Constant.MAX_INTERACTIVITY_POINTS) {
            pointsInteractivityCapped = Constant.MAX_INTERACTIVITY_POINTS;
        } else {
            pointsInteractivityCapped = pointsInteractivityRaw;
        }
        Log.d("createStudyRecord", "pointsInteractivityRaw : " + pointsInteractivityRaw);
        Log.d("createStudyRecord", "point summary: " + pointsInteractivityCapped);
        // Only the capped value is added to the point summary.
        DSAPreferences.getInstance(context).addPointSummary(pointsInteractivityCapped);

        String lessonModel = newStudyPathManager.getCurrentLessonTypeModel();
        String masteryTestType;
        // An empty lesson type model falls back to the model from the lesson data.
        if(lessonModel.equalsIgnoreCase("")){
            masteryTestType = lessonDataMaster.modelLesson;
        } else {
            masteryTestType = lessonModel;
        }

        // The arguments are positional and must follow the DsaStudyRecord constructor order. Keep
        // the interactivity points in the same order as the setters and logs.
        // arrayAnswerAttempts.size() is the answer question count, which is set again below.
        dsaStudyRecord = new DsaStudyRecord(
                DSAPreferences.getUsername(context),
                lessonDataMaster.productId,
                newStudyPathManager.getCurrentFlowIndex(),
                newStudyPathManager.getCurrentStudyPathId(),
                AppUtil.getUnitFromLessonCode(newStudyPathManager.getCurrentLessonJson()),
                newStudyPathManager.getCurrentLessonName(),
                newStudyPathManager.getCurrentLessonJson(),
                masteryTestType,
                newStudyPathManager.getCurrentLessonType(),
                newStudyPathManager.getCurrentStep(),
                getCurrentShufflerLvl(),
                totalAnswerCorrect,
                totalFirstAttemptCorrect,
                totalAnswerAttempt,
                arrayAnswerAttempts.size(),
                totalSrCorrect,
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
                appUtil.calculateDurationInterval(timeInformationSdf, tempPausedList, tempResumedList, startingAt, finishAt),
                lessonDataMaster.flowLessonsList.size(),
                -1,
                -1
        );

        // The server start time wins when present. Otherwise the record's own formatted start time
        // becomes the key suffix.
        String key = startStudyTimeServer.isEmpty() ? dsaStudyRecord.getStartAt() : startStudyTimeServer;
        key = newStudyPathManager.getCurrentLessonJson() + "_" + key; // key built from lesson code and study start time
        // The dataCollection JSON is encoded together with the key, and the encoded text is what
        // the record carries.
        String valueGzip = appUtil.encodeJson(key, new Gson().toJson(dataCollection));
        dsaStudyRecord.setDataCollection(valueGzip);
        dsaStudyRecord.setTotalQuestions(arrayAnswerAttempts.size());
        dsaStudyRecord.setTotalSrQuestions(totalSrQuestion);
        dsaStudyRecord.setMasteryTestTrial(newStudyPathManager.getCurrentMasteryTestTrial());
        dsaStudyRecord.setLessonModel(newStudyPathManager.getCurrentLessonTypeModel());
        dsaStudyRecord.setMasteryTestPoints(newStudyPathManager.getCurrentMasteryTestPoint());
        dsaStudyRecord.setLessonName(newStudyPathManager.getCurrentLessonName());
        dsaStudyRecord.setLessonDesc(newStudyPathManager.getCurrentLessonDescription());
        // Mastery test points are kept only for review_mastery_test lessons. For any other type
        // they are zeroed in both the record and the manager, replacing the value set just above.
        if (!newStudyPathManager.getCurrentLessonType().equalsIgnoreCase("review_mastery_test")) {
            dsaStudyRecord.setMasteryTestPoints(0);
            newStudyPathManager.setCurrentMasteryTestPoint(0);
        }

        // #################ADD_COMPLETION_BONUS#####################
        Log.d("study", "completion bonus added! : " + DSAPreferences.getInstance(context).getCustomPoints());
        // This overrides the completion bonus given to the constructor and the value set in
        // calculateBonusPointCert with the stored custom points. It must run after the record is
        // built.
        dsaStudyRecord.setPointsCompletionBonus(DSAPreferences.getInstance(context).getCustomPoints());
        pointCompletionBonus = DSAPreferences.getInstance(context).getCustomPoints();
        // This is written only after all setters, so the saved record holds the final mastery,
        // lesson and bonus values.
        tinyDb.putObject("studyRecord", dsaStudyRecord);

        Log.d("createStudyRecord", "studyRecord: " + new Gson().toJson(dsaStudyRecord));
        Log.d("createStudyRecord", "dataCollection: " + new Gson().toJson(dataCollection));

        Log.d("DsaStudyRecord", "DsaStudyRecord: "
                + "\nuserId: " + DSAPreferences.getUsername(context)
                + "\nproductId: " + lessonDataMaster.productId
                + "\nflowId: " + newStudyPathManager.getCurrentFlowIndex()
                + "\nflowIdCert: " + newStudyPathManager.getCurrentCertificationLevel()
                + "\nstudyPathIndex: " + newStudyPathManager.getCurrentStudyPathId()
                + "\ncurrentLessonName: " + newStudyPathManager.getCurrentLessonName()
                + "\ncurrentStep: " + newStudyPathManager.getCurrentStep()
                + "\nshufflerLevel: " + getCurrentShufflerLvl()
                + "\ntotalAnswerCorrect: " + totalAnswerCorrect
                + "\ntotalFirstAttemptCorrect: " + totalFirstAttemptCorrect
                + "\ntotalAnswerAttempt: " + totalAnswerAttempt
                + "\ntotalSrCorrect: " + totalSrCorrect
                + "\ntotalSrFirstAttemptCorrect: " + totalSrFirstAttemptCorrect
                + "\ntotalMic: " + totalMic
                + "\nAMOUNT_OF_PRESS_REPLAY: " + AMOUNT_OF_PRESS_REPLAY
                + "\nAMOUNT_OF_PRESS_RECORD: " + AMOUNT_OF_PRESS_RECORD
                + "\nAMOUNT_OF_PHRASE_PLAYED: " + AMOUNT_OF_PHRASE_PLAYED
                + "\npointInteractivityListening: " + pointsInteractivityListening
                + "\npointInteractivityRepeating: " + pointsInteractivityRepeating
                + "\npointInteractivityRecording: " + pointsInteractivityRecording
                + "\npointInteractivityComparing: " + pointsInteractivityComparing
                + "\npointInteractivityText: " + pointsInteractivityText
                + "\npointInteractivitySpeech: " + pointsInteractivitySpeech
                + "\npointInteractivityAnswering: " + pointsInteractivityAnswering
                + "\npointInteractivityCapped: " + pointsInteractivityCapped
                + "\npointInteractivityRaw: " + pointsInteractivityRaw
                + "\npointAccuracy: " + pointAccuracy
                + "\npointCompletionBonus: " + pointCompletionBonus
                + "\nstartingAt: " + AppUtil.formatDateToFormattedString(startingAt)
                + "\nfinishAt: " + AppUtil.formatDateToFormattedString(finishAt)
                + "\nduration: " + duration);
    }

    @Override
    public void onAnimationFinish(boolean isAutoNext) {

        // Callbacks that arrive while paused are ignored entirely, including auto-next.
        if (!isPaused) {
            if (currentFlowType.equals("presentation")) {
                showOverlayLayout(false);
            }

            Log.d(getClass().getSimpleName(), "onAnimationFinish: isAutoNext: " + isAutoNext + " | nowPlaying: " + nowPlaying);

            if (nowPlaying.equals("presentation")) {
                if (isAutoNext) {
                    // With a delay, the buttons are enabled first, and the next index runs after
                    // currentDelayTime milliseconds.
                    if (isDelay) {
                        servingButton();
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                runNextIndex(true, false);
                            }
                        }, currentDelayTime);
                    } else {
                        runNextIndex(true, false);
                    }
                }
            } else if (nowPlaying.equals("comprehension")) {
                Log.d(getClass().getSimpleName(), "onAnimationFinish - nowPlaying: " + nowPlaying + " | isAutoNext: " + isAutoNext + " | currentFlowQuestionPosition:" + currentFlowQuestionPosition
                        + " | chosenFlowQuestionIndexes.size(): "
                        + chosenFlowQuestionIndexes.size());
                if (isAutoNext) {
                    // The question position advances within the flow. After the last question it
                    // wraps to 0 and the flow position is checked instead.
                    if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                        currentFlowQuestionPosition++;
                        resetAmountPress();
                        runFlowComprehension();
                    } else {
                        currentFlowQuestionPosition = 0;
                        // In random mode the part ends after randomItems flows, otherwise after
                        // every chosen playlist flow. Subtracting 1 gives the last index. With
                        // randomItems 3, positions 0 and 1 advance and position 2 ends the part.
                        int max_for_end_part = type.equals("random") ? randomItems : chosenPlaylistFlowIndexes.size();
                        max_for_end_part = max_for_end_part - 1;
                        //							Check position for auto next
                        if (currentFlowPosition < max_for_end_part) {
                            // With media the flow advances on its own. Without media it stays put,
                            // enables the buttons and waits for the user.
                            if (!currentMediaName.equals("")) {
                                currentFlowPosition++;
                                resetAmountPressAndAttempt();
                                runFlowComprehension();
                            } else {
                                showOverlayLayout(false);
                                if (isThisRepeat) {
                                    buttonManager.setEnableButton(true, R.id.layout_replay_button);
                                }

                                // The text button is enabled only after at least two replays for
                                // the text requirement.
                                if (isThisText && AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                                    buttonManager.setEnableButton(true, R.id.layout_text_button);
                                }

                                // The replay countdown starts here, and startTime records when it
                                // began.
                                if (isTimerShow) {
                                    buttonManager.enableCountdown(true, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                                    startTime = AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime());
                                }
                            }
                        } else {
                            // The report data is collected before the positions reset and the next
                            // playlist starts.
                            if (!currentMediaName.equals("")) {
                                collectReportData();
                                currentFlowPosition = 0;
                                currentPlaylistPosition = currentPlaylistPosition + 1;
                                runPlaylist();
                            } else {
                                showOverlayLayout(false);
                                if (isThisRepeat) {
                                    buttonManager.setEnableButton(true, R.id.layout_replay_button);
                                }
                                if (isThisText && AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                                    buttonManager.setEnableButton(true, R.id.layout_text_button);
                                }
                                if (isTimerShow) {
                                    buttonManager.enableCountdown(true, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                                    startTime = AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime());
                                }
                            }
                        }
                    }
                }
            } else if (nowPlaying.equals("response")) {
                if (isAutoNext) {
                    // Responses play one by one through flowResponseIndexes before moving to the
                    // next question.
                    if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                        currentFlowResponsePosition++;
                        resetAmountPressAndAttempt();
                        runFlowResponse(currentOption, false);
                    } else {
                        currentFlowResponsePosition = 0;
                        // The view group id is cleared once all responses for the question are
                        // done.
                        currentViewGroupId = "";

                        Log.d(getClass().getSimpleName(), "nowPlaying = response");

                        Log.d(getClass().getSimpleName(), "currentFlowQuestionPosition : " + currentFlowQuestionPosition + " | chosenFlowQuestionIndexes.length: " + chosenFlowQuestionIndexes.size());

                        //							Next Question
                        if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                            currentFlowQuestionPosition++;
                            resetAmountPressAndAttempt();
                            // The response path resets the view only when moving to another
                            // question or flow.
                            viewGenerateManager.resetView();
                            runFlowComprehension();
                        } else {
                            currentFlowQuestionPosition = 0;
                            int max_for_end_part;
                            if (type.equals("random")) {
                                max_for_end_part = randomItems - 1;
                                // In random mode the indexes are rebuilt before advancing, and
                                // only when another flow remains. Keep generateCurrentIndex before
                                // generateIndexWithPriority.
                                if (currentFlowPosition < max_for_end_part) {
                                    generateCurrentIndex();
                                    generateIndexWithPriority();
                                }
                            } else {
                                max_for_end_part = chosenPlaylistFlowIndexes.size() - 1;
                            }

                            if (currentFlowPosition < max_for_end_part) {
                                currentFlowPosition++;
                                resetAmountPressAndAttempt();
                                viewGenerateManager.resetView();
                                runFlowComprehension();
                            } else {
                                // The report is collected before currentFlowPosition and
                                // currentPlaylistPosition change.
                                collectReportData();
                                currentFlowPosition = 0;
                                currentPlaylistPosition = currentPlaylistPosition + 1;
                                runPlaylist();
                            }
                        }
                    }
                }
            } else if (nowPlaying.equals("response_incorrect")) {
                if (isAutoNext) {
                    if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                        currentFlowResponsePosition++;
                        resetAmountPressAndAttempt();
                        runFlowResponseIncorrect(currentOption, false);
                    } else {
                        currentFlowResponsePosition = 0;
                        // The incorrect-response path resets the view as soon as its responses
                        // end, before the next question is chosen.
                        viewGenerateManager.resetView();
                        currentViewGroupId = "";

                        Log.d(getClass().getSimpleName(), "nowPlaying = response");

                        Log.d(getClass().getSimpleName(), "currentFlowQuestionPosition : " + currentFlowQuestionPosition + " | chosenFlowQuestionIndexes.length: " + chosenFlowQuestionIndexes.size());

                        //							Next Question
                        if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                            currentFlowQuestionPosition++;
                            resetAmountPressAndAttempt();
                            runFlowComprehension();
                        } else {
                            currentFlowQuestionPosition = 0;
                            int max_for_end_part;
                            if (type.equals("random")) {
                                max_for_end_part = randomItems - 1;
                                if (currentFlowPosition < max_for_end_part) {
                                    generateCurrentIndex();
                                    generateIndexWithPriority();
                                }
                            } else {
                                max_for_end_part = chosenPlaylistFlowIndexes.size() - 1;
                            }

                            if (currentFlowPosition < max_for_end_part) {
                                currentFlowPosition++;
                                resetAmountPressAndAttempt();
                                runFlowComprehension();
                            } else {
                                collectReportData();
                                currentFlowPosition = 0;
                                currentPlaylistPosition = currentPlaylistPosition + 1;
                                runPlaylist();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This enables each button allowed by the current item's flags. The text button still needs
     * two replays for the text requirement.
     */
    private void servingButton() {
        Log.d(getClass().getSimpleName(), "servingButton: currentMediaName: " + currentMediaName + "| AMOUNT_OF_PRESS_REPLAY: " + AMOUNT_OF_PRESS_REPLAY);
        if (isThisRepeat) {
            buttonManager.setEnableButton(true, R.id.layout_replay_button);
        }

        if (isThisText && AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
            buttonManager.setEnableButton(true, R.id.layout_text_button);
        }

        if (isThisRecord) {
            buttonManager.setEnableButton(true, R.id.layout_record_button);
        }
    }

    private void runFlowComprehension() {
        cancelScreenOnTimeOut();
        CURRENT_LEVEL = DSAPreferences.getInstance(context).getCurrentLevel();

        TinyDB db = this.tinyDb;
        // This flag is reset on every call, even while paused.
        db.putBoolean("key_is_hide_pop_up_hold_to_speak", false);

        // While paused, only the level refresh and the preference write above happen.
        if (!isPaused) {
            resetFillInTheBlank();
            disableAllButton();
            nowPlaying = "comprehension";

            countdownShowText(false, currentMediaDuration);

            // With no chosen comprehension, reset the flow position and move on to the next
            // playlist entry instead of rendering.
            if (chosenPlaylistFlowIndexes.size() == 0) {
                currentFlowPosition = 0;
                currentPlaylistPosition++;
                runPlaylist();
                return;
            } else {
                if (lessonModel.equals("game")) {
                    startGameCountdownTimer();
                    MAX_ATTEMPT_ANSWER = MAX_ATTEMPT_ANSWER_GAME;
                }
            }
            Log.d(getClass().getSimpleName(), "runFlowComprehension - currentFlowPosition: " + currentFlowPosition);

            // In random mode the first chosen index is always taken, so currentFlowPosition does
            // not select the comprehension.
            if (this.type.equals("random")) {
                flowIndex = chosenPlaylistFlowIndexes.get(0);
            } else {
                flowIndex = chosenPlaylistFlowIndexes.get(currentFlowPosition);
            }

            // flowIndex is used as a position in comprehensionList. When it is too large, a toast
            // is shown and nothing advances, so the same step stays current.
            if (flowIndex >= comprehensionList.size()) {
                Toast.makeText(context, "indexOutOfBounds - index: " + flowIndex + " of size " + comprehensionList.size(), Toast.LENGTH_SHORT).show();
                return;
            }
            LessonDataMaster.Comprehension comprehension = comprehensionList.get(flowIndex);
            List<LessonDataMaster.FlowQuestion> flowQuestionList = comprehension.flowQuestionList;
            // The list is rebuilt on every call, so question indexes are chosen again each time
            // this runs.
            chosenFlowQuestionIndexes = new ArrayList<>();

            currentResponses = comprehension.response;
            currentComprehensionType = comprehension.type;
            isShowSrResult = comprehension.isSrResult;

            Log.d(getClass().getSimpleName(), "currentComprehensionType: " + currentComprehensionType);
            if (DSAPreferences.isRoleTester(context)) {
                String qw = isUsingQW ? String.valueOf(currentQw) : "N/A";
                setIdAndSLInfo("COMP ID: " + flowIndex, "QW: " + qw, "SL: " + DSAPreferences.getInstance(context).getCurrentLevel());
            }

            if (comprehension.duration != null) {
                Log.d("timerTimeout", "timerTimeout: " + comprehension.duration);
                // Duration is in seconds, so 20 becomes 20000 ms. When duration is null,
                // TIMEOUT_MILLIS keeps whatever an earlier comprehension set. The input and blank
                // rules below can still override this value.
                timerTimeoutMillis = comprehension.duration.intValue() * 1000;
                TIMEOUT_MILLIS = timerTimeoutMillis;
            }

            // Counts correct options; this is the number of answers expected for the
            // comprehension.
            int l = 0;
            for (int i = 0; i < comprehension.options.size(); i++) {
                if (comprehension.options.get(i).isCorrect) {
                    l++;
                }
            }

            numbersOfQuestionToAnswer = l;
            // Clicked tags and the correct-answer counter start over for each rendered
            // comprehension.
            clickedViewTagList.clear();
            tempCorrectAnswer = 0;

            // Add flow question index to chosenFlowQuestionIndexes
            for (int i = 0; i < flowQuestionList.size(); i++) {
                LessonDataMaster.FlowQuestion flowQuestion = flowQuestionList.get(i);
                String flowQuestionType = flowQuestion.type;
                int randomItems = flowQuestion.randomItems;
                // Sequence uses only the first row of flowIndex. An empty flowIndex adds nothing.
                if (flowQuestionType.equals("sequence")) {
                    if (flowQuestion.flowIndex.length > 0) {
                        for (int j = 0; j < flowQuestion.flowIndex[0].length; j++) {
                            chosenFlowQuestionIndexes.add(flowQuestion.flowIndex[0][j]);
                        }
                    }
                } else if (flowQuestionType.equals("random")) {
                    ArrayList<Integer> indexes = appUtil.getRandomIndexesFromArray(randomItems, flowQuestion.flowIndex);
                    for (int k = 0; k < indexes.size(); k++) {
                        chosenFlowQuestionIndexes.add(indexes.get(k));
                    }
                } else if (flowQuestionType.equals("randomGroup")) {
                    ArrayList<Integer> indexes = appUtil.getRandomGroupIndexesFromArray(randomItems, flowQuestion.flowIndex);
                    for (int k = 0; k < indexes.size(); k++) {
                        chosenFlowQuestionIndexes.add(indexes.get(k));
                    }
                }
            }

            // When the question position is past the chosen list, nothing is rendered and the
            // method returns silently.
            if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size()) {
                // This local shadows the field. It is a position in comprehension.questions, not
                // in comprehensionList.
                int flowIndex = chosenFlowQuestionIndexes.get(currentFlowQuestionPosition);
                LessonDataMaster.Question question = comprehension.questions.get(flowIndex);

                // When interruption is allowed, the overlay is hidden.
                isAllowViewInterruption = AppUtil.checkAllowFlowInterruption(comprehension.type);

                /**
                 * Setting the screen background color from here
                 */
                String bgColor = question.backgroundColor;
                changeBackgroundColor(bgColor);

                if (isAllowViewInterruption) {
                    showOverlayLayout(false);
                } else {
                    showOverlayLayout(true);
                }

                /**
                 * Longer countdown for typed answers and for exercises with several blanks
                 */
                List<LessonDataMaster.Option> options = comprehension.options;
                int totalOptionsCanClicked = 0;

                for (int i = 0; i < options.size(); i++) {
                    if (options.get(i).isCorrect) {
                        totalOptionsCanClicked++;
                    }
                }

                // Typed answers always get 90 s, whatever the duration says. Fill-in-the-blank
                // gets 30 s only in exercise lessons with more than one correct option; for
                // example, 3 correct options gives 30000 ms.
                if (comprehension.type.equals("inputAnswer") || comprehension.type.equals("inputAnswerTypeIn")) {
                    TIMEOUT_MILLIS = 90 * 1000;
                } else if (comprehension.type.equals("fillOnTheBlank")) {
                    if (totalOptionsCanClicked > 1 && lessonModel.equals("exercise")) {
                        TIMEOUT_MILLIS = 30 * 1000;
                    }
                }

                /**
                 * Setup view group for the question
                 */
                String viewGroupId = question.viewGroupId;
                Log.d(getClass().getSimpleName(), "runFlowComprehension - currentViewGroupId: " + currentViewGroupId + " vs " + viewGroupId);
                // The view tree is rebuilt only when the view group id changes, so consecutive
                // questions in one group reuse the views. viewGenerateManager is created only
                // here, so the first question shown needs a viewGroupId other than the initial
                // empty string.
                if (!currentViewGroupId.equals(viewGroupId)) {
                    currentViewGroupId = viewGroupId;
                    viewGenerateManager = new ViewGeneratorManager(context, viewMaster, viewContent, findViewGroupById(currentViewGroupId), this, lessonDataMaster.screenMode, this.getResources().getDimension(R.dimen.layout_button_vertical_width));
                    viewGenerateManager.setBackgroundColor(question.backgroundColor);
                    viewGenerateManager.generateView();
                }
                List<LessonDataMaster.QContent> questionContentList = question.QContentList;
                List<View> views = new ArrayList<>();
                List<String> contentNames = new ArrayList<>();
                List<String[]> animations = new ArrayList<>();
                List<boolean[]> listAutoNext = new ArrayList<>();

                // Question media
                String media = question.media;
                currentMediaName = media;
                isAutoNextMedia = question.isAutoNext;

                // Without media there is nothing to finish playing, so auto-next is turned off.
                if (media.equals("")) {
                    isAutoNextMedia = false;
                }

                if (question.isDelay) {
                    isDelay = true;
                } else {
                    isDelay = false;
                }

                if (question.isThisRepeat) {
                    isThisRepeat = true;
                    // Remember where the repeating question sits in the chosen list.
                    currentFlowPositionThatHasRepeat = currentFlowQuestionPosition;
                } else {
                    isThisRepeat = false;
                }

                // Only the last chosen question waits for an answer.
                if (chosenFlowQuestionIndexes.size() - 1 == currentFlowQuestionPosition) {
                    isWaitingAnswer = true;
                } else {
                    isWaitingAnswer = false;
                }

                if (question.isThisText) {
                    isThisText = true;
                    // The stored text is trimmed, but the text view shows the untrimmed text.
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

                if (question.isProgress) {
                    isProgress = true;
                } else {
                    isProgress = false;
                }

                boolean point = question.isPoint;
                // Points are added only for a progress question that has media and isPoint set,
                // and only while replay has not been pressed. With TOTAL_STEP of 1 or less, step 2
                // is passed instead of CURRENT_STEP. Points accumulate across calls.
                if (question.isProgress && !media.equals("") && AMOUNT_OF_PRESS_REPLAY == 0 && point) {
                    if (TOTAL_STEP <= 1) {
                        int pointSystem = AppUtil.calculatePointSystem(context, "type_pointsytem_question_sentence", 2, 0);
                        pointsInteractivityListening += pointSystem;
                    } else {
                        int pointSystem = AppUtil.calculatePointSystem(context, "type_pointsytem_question_sentence", CURRENT_STEP, 0);
                        pointsInteractivityListening += pointSystem;
                    }
                    setPointInDrawer();
                }

                List<Integer> contentIndexesFromTheArray = getChosenArrayOptions(comprehension);
                for (int u = 0; u < contentIndexesFromTheArray.size(); u++) {
                    LessonDataMaster.Option option = comprehension.options.get(contentIndexesFromTheArray.get(u));
                    viewGenerateManager.setContentClick(option);
                }

                boolean isAlreadyPlayed = false;

                for (int j = 0; j < questionContentList.size(); j++) {
                    LessonDataMaster.QContent content = questionContentList.get(j);
                    String viewId = content.viewId;
                    String viewContent = content.content;
                    String viewContentType = content.type;
                    // A true result means the content view already plays this media. The question
                    // audio further down is then still sent to the audio manager, but muted.
                    boolean isRunning = viewGenerateManager.manageContentView(viewId, viewContentType, viewContent, media, false, currentText, currentTextResponse);
                    if (isRunning) {
                        isAlreadyPlayed = true;
                    }
                    String[] action = content.animations;
                    boolean[] isAutoNext = content.isAutoNext;
                    View itemView = viewGenerateManager.getGeneratedView(viewId);
                    views.add(itemView);
                    contentNames.add(viewContent);
                    Log.d(getClass().getSimpleName(), "contentNames: " + viewContent);
                    animations.add(action);
                    listAutoNext.add(isAutoNext);
                }
                // views, contentNames, animations and listAutoNext are filled in the same loop, so
                // their entries line up by index.
                animationManager.setAnimation(views, contentNames, animations, listAutoNext).call();
                initComprehensionInfo(comprehension);

                if (!media.equals("")) {
                    String mediaDir = audioDirectory;
                    List<String> audioFilePath = new ArrayList<>();
                    // For example, directory "audio" and media "q1.mp3" give "audio/q1.mp3".
                    audioFilePath.add(mediaDir + "/" + media);
                    audioManager.setAudioFiles(audioFilePath).setMute(isAlreadyPlayed).play();
                }
            }
        }
    }

    /**
     * The reset runs only after something was clicked. numberOfOptionClicked must be non-null
     * here.
     */
    void resetFillInTheBlank() {
        if (!numberOfOptionClicked.isEmpty()) {
            viewGenerateManager.resetPairFillInTheBlank();
            numberOfOptionClicked.clear();
        }
    }

    /**
     * Collects option indexes from flow options whose shuffler level passes, in flow option order.
     * Duplicates are kept.
     */
    private List<Integer> getChosenArrayOptions(LessonDataMaster.Comprehension comprehension) {
        List<Integer> arrayIntList = new ArrayList<>();
        List<Integer> chosenArrayOptions = arrayIntList;
        for (int j = 0; j < comprehension.flowOptionList.size(); j++) {
            float[] shufflerLevel = comprehension.flowOptionList.get(j).shufflerLevel;
            int randomItems = comprehension.flowOptionList.get(j).randomItems;
            // Check if current level is valid
            if (!checkShufflerLevel(shufflerLevel)) {
                continue;
            }

            String contentIndexType = comprehension.flowOptionList.get(j).type;
            if (contentIndexType.equals("sequence")) {
                try {
                    // An empty flowIndex throws ArrayIndexOutOfBoundsException, a subclass of the
                    // caught exception, so it is logged instead of thrown.
                    for (int k = 0; k < comprehension.flowOptionList.get(j).flowIndex[0].length; k++) {
                        chosenArrayOptions.add(comprehension.flowOptionList.get(j).flowIndex[0][k]);
                    }
                } catch (IndexOutOfBoundsException exception) {
                    Log.e(getClass().getSimpleName(), "runFlowComprehension: " + exception.getCause() + " " + exception.getMessage());
                }
            } else if (contentIndexType.equals("random")) {
                ArrayList<Integer> indexes = appUtil.getRandomIndexesFromArray(randomItems, comprehension.flowOptionList.get(j).flowIndex);
                for (int k = 0; k < indexes.size(); k++) {
                    chosenArrayOptions.add(indexes.get(k));
                }
            } else if (contentIndexType.equals("randomGroup")) {
                ArrayList<Integer> indexes = appUtil.getRandomGroupIndexesFromArray(randomItems, comprehension.flowOptionList.get(j).flowIndex);
                for (int k = 0; k < indexes.size(); k++) {
                    chosenArrayOptions.add(indexes.get(k));
                }
            }
        }
        return chosenArrayOptions;
    }

    private void initComprehensionInfo(LessonDataMaster.Comprehension comprehension) {
        userResponse = new UserResponse();
        userAnswers = new ArrayList<>();
        userIds = new ArrayList<>();
        correctAnswers = new ArrayList<>();
        dcOptions = new ArrayList<>();

        // get questionText and audio from Comprehension
        if (comprehensionInformation == null || CURRENT_ANSWER_ATTEMPT == 0) {
            String id = comprehension.comprehensionCode;
            String type = comprehension.type;
            String idCom = String.valueOf(comprehension.comprehensionId);
            // Only the first two shuffler levels are copied, so at least two entries are required.
            float[] sls = {comprehension.shufflerLevel[0], comprehension.shufflerLevel[1]};
            List<String> questionText = comprehension.getQuestionText();
            List<String> questionUrl = comprehension.getQuestionAudio();
            comprehensionInformation = new ComprehensionInformation(id, type, idCom, sls, questionText, questionUrl);
        }

        // Collect options and correct answers of every question
        for (LessonDataMaster.Question question : comprehension.questions) {
            //Search for Option Id and check if has correct answer
            for (LessonDataMaster.ViewGroup viewGroup : lessonDataMaster.viewGroupsList) {
                if (viewGroup.viewGroupId.equalsIgnoreCase(question.viewGroupId)) {
                    //Find the opId by optionId with viewId in the option
                    for (LessonDataMaster.View view : viewGroup.viewList) {
                        for (LessonDataMaster.Option option : comprehension.options) {
                            if (option.viewId.equalsIgnoreCase(view.viewId)) {
                                String correctAnswer = null;

                                DataCollectionOption duplicateOption = checkDuplicateOptions(option.optionId);
                                DataCollectionOption dcOption;
                                Integer position = null;
                                // On first sight the option's value is empty. Its correct answer
                                // starts as the viewId and is replaced by the content text when
                                // matching content is found.
                                if (duplicateOption == null) {
                                    dcOption = new DataCollectionOption(option.optionId, view.viewId, "");
                                    if (option.isCorrect) {
                                        correctAnswer = view.viewId;
                                    }
                                } else {
                                    // Look up the position before the setValue call below
                                    // overwrites the stored value. The old value is what matches
                                    // the entry in correctAnswers, so swapping the order would
                                    // find the new text instead and miss.
                                    position = getDuplicateCorrectAnswerIndex(duplicateOption.getValue());
                                    dcOption = duplicateOption;
                                }
                                for (LessonDataMaster.QContent qContent : question.QContentList) {
                                    if (option.viewId.equalsIgnoreCase(qContent.viewId)) {
                                        if (!qContent.content.isEmpty() && !qContent.type.isEmpty()) {
                                            // The value changes only when both content and type
                                            // are non-empty; otherwise the earlier value stays.
                                            dcOption.setValue(qContent.content, qContent.type);
                                            if (option.isCorrect) {
                                                correctAnswer = qContent.content;
                                            }
                                        }
                                    }
                                }
                                if (duplicateOption == null) {
                                    dcOptions.add(dcOption);
                                    if (correctAnswer != null) {
                                        correctAnswers.add(correctAnswer);
                                    }
                                } else {
                                    // A repeated option never adds a new entry. It replaces the
                                    // existing correct answer only when its earlier value was
                                    // found among correctAnswers.
                                    if (correctAnswer != null && position != null) {
                                        //If is a duplicate option, and the second value is a correct Answer, change the correct answer to that value
                                        correctAnswers.set(position, correctAnswer);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear search by option id that returns the first match, or null when there is none.
     */
    private DataCollectionOption checkDuplicateOptions(int optionId) {
        for (DataCollectionOption dc : dcOptions) {
            if (dc.getId() == optionId) {
                return dc;
            }
        }
        return null;
    }

    /**
     * Case-insensitive, first match wins. Returns null when there is no match.
     */
    private Integer getDuplicateCorrectAnswerIndex(String currentAnswer) {
        for (int i = 0; i < correctAnswers.size(); i++) {
            if (correctAnswers.get(i).equalsIgnoreCase(currentAnswer)) return i;
        }
        return null;
    }

    /**
     * Refreshes CURRENT_LEVEL and returns ids (presentationId or comprehensionId), not list
     * positions. Any other flowType gives an empty list.
     */
    private List<Integer> getAllIndexBasedSL() {
        CURRENT_LEVEL = DSAPreferences.getInstance(context).getCurrentLevel();
        List<Integer> list = new ArrayList<>();
        Log.d("XXXSL", "getAllIndexBasedSL - nowPlaying: " + flowType);

        if (flowType.equals("presentation")) {
            Log.d("XXXSL", "getAllIndexBasedSL - presentation");
            for (int i = 0; i < presentationList.size(); i++) {
                if (checkShufflerLevel(presentationList.get(i).shufflerLevel, CURRENT_LEVEL)) {
                    list.add(presentationList.get(i).presentationId);
                }
            }
        } else if (flowType.equals("comprehension")) {
            for (int i = 0; i < comprehensionList.size(); i++) {
                if (checkShufflerLevel(comprehensionList.get(i).shufflerLevel, CURRENT_LEVEL)) {
                    list.add(comprehensionList.get(i).comprehensionId);
                }
            }
        }

        Log.d("XXXSL", "getAllIndexBasedSL - all index list: " + list);
        return list;
    }

    /**
     * Presentations are filtered by the last stored CURRENT_LEVEL without refreshing it.
     * Comprehension ids are all returned unfiltered.
     */
    private List<Integer> getAllIndex() {
        List<Integer> list = new ArrayList<>();

        if (flowType.equals("presentation")) {

            for (int i = 0; i < presentationList.size(); i++) {
                if (checkShufflerLevel(presentationList.get(i).shufflerLevel, CURRENT_LEVEL)) {
                    list.add(presentationList.get(i).presentationId);
                }
            }
        } else if (flowType.equals("comprehension")) {
            for (int i = 0; i < comprehensionList.size(); i++) {
                list.add(comprehensionList.get(i).comprehensionId);
            }
        }

        Log.d("XXXSL", "getAllIndexBasedSL - all index list: " + list);
        return list;
    }

    private void runFlowPresentation(Boolean isProgressBarStep, boolean isThisPointOnly) {
        cancelScreenOnTimeOut();
        CURRENT_LEVEL = DSAPreferences.getInstance(context).getCurrentLevel();

        tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", false);
        if (!isPaused) {
            disableAllButton();

            List<View> viewList = new ArrayList<>();
            List<String> textList = new ArrayList<>();
            List<String[]> animationList = new ArrayList<>();
            List<boolean[]> autoNextList = new ArrayList<>();

            nowPlaying = "presentation";

            countdownShowText(false, currentMediaDuration);

            // With no chosen flow indexes, the playlist advances to the next entry and the flow
            // position restarts at 0.
            if (chosenPlaylistFlowIndexes.size() == 0) {
                currentFlowPosition = 0;
                currentPlaylistPosition = currentPlaylistPosition + 1;
                runPlaylist();
                return;
            }

            // For "random" playlists the index is always taken from position 0, whatever
            // currentFlowPosition is. Every other type walks the list by currentFlowPosition.
            if (type.equals("random"))
                flowIndex = chosenPlaylistFlowIndexes.get(0);
            else
                flowIndex = chosenPlaylistFlowIndexes.get(currentFlowPosition);

            Log.d("XXXSL", "currentPresentation: " + flowIndex);

            // An out-of-range index shows a toast and returns without advancing, so the flow stops
            // at this item.
            if (flowIndex >= presentationList.size()) {
                Toast.makeText(context, "indexOutOfBounds - index: " + flowIndex + " of size " + presentationList.size(), Toast.LENGTH_SHORT).show();
                return;
            }
            LessonDataMaster.Presentation currentPresentation = presentationList.get(flowIndex);

            // customizable background color
            changeBackgroundColor(currentPresentation.backgroundColor);

            // For showing the tracker
            if (DSAPreferences.isRoleTester(context)) {
                setIdAndSLInfo(
                        "Presentation id: " + flowIndex,
                        "",
                        "Shuffler Level: " + DSAPreferences.getInstance(context).getCurrentLevel()
                );
            }

            // Check if it needs to be shown to the shuffler level
            boolean doShow = checkShufflerLevel(currentPresentation.shufflerLevel, CURRENT_LEVEL);

            // Items not meant for the current shuffler level are skipped before any points, view
            // or audio work is done.
            if (!doShow) {
                runNextIndex(false, false);
                return;
            }

            List<LessonDataMaster.PContent> PContentList = currentPresentation.PContentList;

            boolean isPoint = currentPresentation.isPoint;
            if (currentPresentation.isProgress) {

                //point
                if (AMOUNT_OF_PRESS_REPLAY == 0 && isPoint) {
                    // Listening points are added only on the first play, with no replay, for
                    // progress items marked isPoint. When isThisPointOnly is true they are skipped
                    // here, because runPresentationPointOnly counts them.
                    if (!isThisPointOnly) {
                        int point = AppUtil.calculatePointSystem(context, "type_pointsytem_presentation_sentence", CURRENT_STEP, AMOUNT_OF_PRESS_RECORD);
                        setPointInDrawer();
                        pointsInteractivityListening = pointsInteractivityListening + point;
                    }

                }

            }

            // Views are only regenerated when the view group changes. Consecutive presentations
            // sharing a group reuse the views already built.
            if (!currentViewGroupId.equals(currentPresentation.viewGroupId)) {
                currentViewGroupId = currentPresentation.viewGroupId;

                LessonDataMaster.ViewGroup viewGroup = findViewGroupById(currentViewGroupId);
                if(viewGroup != null){
                    viewGenerateManager = new ViewGeneratorManager(context, viewMaster, viewContent, viewGroup, this, lessonDataMaster.screenMode, getResources().getDimension(R.dimen.layout_button_vertical_width));
                    viewGenerateManager.setBackgroundColor(currentPresentation.backgroundColor);
                    viewGenerateManager.generateView();

                }else{
                    // The dialog cannot be cancelled, so the flow continues only through this
                    // fragment's dialog click callback.
                    ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(this, "JSON Error", "View group id [" + currentViewGroupId + "] not found");
                    dialog.setCancelable(false);
                    dialog.show(mainActivity.getSupportFragmentManager(), "dialog");
                }

            }

            // INSERT CONTENT MASTER DATA
            currentMediaName = currentPresentation.media;
            isAutoNextMedia = currentPresentation.isAutoNext;
            // With no media there is no audio to finish, so auto-next is turned off.
            if (currentMediaName.equals("")) isAutoNextMedia = false;

            isDelay = currentPresentation.isDelay;
            isShowSrResult = currentPresentation.isSrResult;
            presentationCorrectResponse = currentPresentation.correctResponse;
            presentationInCorrectResponse = currentPresentation.incorrectResponse;

            if (currentPresentation.isThisRepeat) {
                isThisRepeat = true;
                currentFlowPositionThatHasRepeat = currentFlowPosition;
            } else {
                isThisRepeat = false;
            }

            if (currentPresentation.isThisText) {
                isThisText = true;
                currentText = currentPresentation.text.trim();
                textViewQuestionText.setText(currentText);
            } else {
                isThisText = false;
                currentText = "";

                // collect the speech-recognition actions of this presentation
                if(currentPresentation.additionalActionList.size()>0){
                    // The SR lists are only cleared when this presentation has additional actions.
                    // Otherwise entries from an earlier presentation stay in place.
                    if (currentSrNumbers.size() != 0) currentSrNumbers.clear();
                    if (currentSRActionText.size() != 0) currentSRActionText.clear();
                    for(int ix=0;ix<currentPresentation.additionalActionList.size();ix++){
                        if(currentPresentation.additionalActionList.get(ix).type.equalsIgnoreCase("srAction")){
                            currentSrNumbers.add(currentPresentation.additionalActionList.get(ix).srNumber);
                            // Each srAction must carry at least one value, and the first must be a
                            // String. Otherwise the cast or the index access throws.
                            currentSRActionText.add((String) currentPresentation.additionalActionList.get(ix).values[0]);
                        }
                    }
                }
            }

            Log.d("runFlowPresentation","runFlowPresentation - CONTENT LIST: "+currentText);

            currentSrNumber = currentPresentation.srNumber;

            if (currentPresentation.isThisRecord) {
                isThisRecord = true;
            } else {
                isThisRecord = false;
            }


            if (currentPresentation.isProgress) {
                isProgress = true;
                // The progress bar moves only when the caller asks for a step and the item is a
                // progress item.
                if (isProgressBarStep) {
                    progressBar.setProgress(progressBar.getProgress() + 1);
                }

                Log.d("progressBar", "Current Progress: " + progressBar.getProgress());
            } else {
                isProgress = false;
            }

            boolean isVideo = false;
            for (int i = 0; i < PContentList.size(); i++) {
                LessonDataMaster.PContent pContent = PContentList.get(i);

                String pContentViewId = pContent.viewId;
                String pContentSubType = pContent.content;
                String pContentType = pContent.type;

                Log.d(getClass().getSimpleName(), "pContent.viewId: " + pContentViewId + " - content: " + pContentSubType);

                // A true result marks this content as the video view. The audio for this item is
                // then muted so it does not play over the video.
                if (viewGenerateManager.manageContentView(pContentViewId, pContentType, pContentSubType, currentMediaName, false,currentPresentation.text.trim(),currentTextResponse)) {
                    currentVideoViewId = pContentViewId;
                    isVideo = true;
                }

                String[] animationTypeArray = pContent.animations;
                boolean[] isAutoNextArray = pContent.isAutoNext;

                viewList.add(viewGenerateManager.getGeneratedView(pContentViewId));
                textList.add(pContentSubType);
                animationList.add(animationTypeArray);
                autoNextList.add(isAutoNextArray);

                //set click action
                if (!pContent.clickActionList.isEmpty()) {
                    viewGenerateManager.setContentClick(pContent.viewId, pContent.clickActionList);
                }
            }

            // The four lists are index-aligned, one entry per content item in PContentList order.
            animationManager.setAnimation(viewList, textList, animationList, autoNextList).call();

            if (!currentMediaName.equals("")) {

                List<String> audioList = new ArrayList<>();
                audioList.add(audioDirectory + "/" + currentMediaName);
                // Pending handler callbacks are dropped before new audio starts, so delayed
                // actions from the previous item do not fire during this one.
                myHandler.removeCallbacksAndMessages(null);

                //skip presentation
                if (lessonModel.equalsIgnoreCase("reading") && isSr && CURRENT_STEP == 4 && AMOUNT_OF_PRESS_RECORD == 0 && AMOUNT_OF_PRESS_REDO == 0) {
                    audioManager.skipAudio();
                } else {
                    audioManager.setAudioFiles(audioList).setMute(isVideo).play();
                }
            }
        }
    }

    private void cancelAnim() {
        animationManager.pause();
        audioManager.stop();

        if (isRecording) {
            cancelRecord();
        }

    }

    /**
     * Scores every item of the playlist at the given index without showing it. The number of items
     * is the size of the first group in flowIndex, which must be a non-empty ArrayList.
     */
    private void runAllPlaylist(int index) {
        LessonDataMaster.FlowLesson mlesson = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
        int loopingCount = 0;
        ArrayList<Object> flowIndexes;

        LessonDataMaster.Playlist myPlaylist = mlesson.playlistList.get(index);
        flowIndexes = mlesson.playlistList.get(index).flowIndex;
        loopingCount = ((ArrayList<?>) flowIndexes.get(0)).size();
        this.isSr = myPlaylist.isSr;
        this.srAttempts = myPlaylist.srAttempts;
        this.srDelays = myPlaylist.srDelays;
        this.srPoints = myPlaylist.srPoints;
        this.flowType = myPlaylist.flowType;
        this.currentFlowType = myPlaylist.flowType;

        // RUNNING POINT ONLY

        for (int i = 0; i < loopingCount; i++) {

            if (mlesson.playlistList.get(index).flowType.equalsIgnoreCase("presentation")) {
                runPresentationPointOnly(i);
            } else if (mlesson.playlistList.get(index).flowType.equalsIgnoreCase("comprehension")) {
                // The comprehension scoring does not use the loop index. Each pass counts one
                // correct first-attempt answer.
                runComprehensionPointOnly();
            }
        }

    }

    /**
     * The flowIndex parameter shadows the field and is only used for the tester label.
     */
    private void runPresentationPointOnly(int flowIndex) {
        tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", false);

        if (!isPaused) {

            disableAllButton();
            nowPlaying = "presentation";
            int point = -1;

            if (DSAPreferences.isRoleTester(context)) {
                setIdAndSLInfo(
                        "Presentation id: " + flowIndex,
                        "",
                        "Shuffler Level: " + DSAPreferences.getInstance(context).getCurrentLevel()
                );
            }

            if (isSr) {

                //point SR
                if(CURRENT_STEP!=3)totalSrQuestion = totalSrQuestion + 1;
                totalMic = totalMic + 1;
                totalSrAttempt = totalSrAttempt + 1;
                totalFirstMic = totalFirstMic + 1;
                // In point-only mode every SR item counts as correct on the first mic attempt.
                totalSrCorrect = totalSrCorrect + 1;
                // Attempts are stored 1-based. An attempt counter of 0 is recorded as 1.
                arraySrAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                arraySrAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);

                point = AppUtil.calculatePointSystem(context, "type_pointsytem_presentation_sentence", CURRENT_STEP, AMOUNT_OF_PRESS_RECORD);
                setPointInDrawer();
                pointsInteractivityListening = pointsInteractivityListening + point;
            } else {
                point = AppUtil.calculatePointSystem(context, "type_pointsytem_presentation_sentence", CURRENT_STEP, AMOUNT_OF_PRESS_RECORD);
                setPointInDrawer();
                pointsInteractivityListening = pointsInteractivityListening + point;
            }

        }

    }

    private void runComprehensionPointOnly() {
        tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", false);

        if (!isPaused) {

            disableAllButton();

            nowPlaying = "comprehension";
            countdownShowText(false, currentMediaDuration);

            if (isSr) {

                int point = AppUtil.calculateSRPointFromJson(context, CURRENT_ANSWER_ATTEMPT, MAX_ATTEMPT_ANSWER, srPoints);

                if(CURRENT_STEP!=3)totalSrQuestion = totalSrQuestion + 1;
                // Step 4 adds nothing to recording points, but the same point is still added to
                // speech points below.
                if(CURRENT_STEP!=4)pointsInteractivityRecording = pointsInteractivityRecording + point;
                totalMic = totalMic + 1;
                totalSrAttempt = totalSrAttempt + 1;
                totalFirstMic = totalFirstMic + 1;
                totalSrCorrect = totalSrCorrect + 1;
                arraySrAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                arraySrAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                pointsInteractivitySpeech = pointsInteractivitySpeech + point;

            } else {

                // Basic lessons are scored as quizzes without speech recognition.
                boolean isNoSR = lessonModel.equalsIgnoreCase("basic");

                int point = AppUtil.calculatePointSystem(context, "type_pointsytem_quiz_correct", CURRENT_STEP, CURRENT_ANSWER_ATTEMPT,isNoSR);

                totalAnswerAttempt = totalAnswerAttempt + 1;
                arrayAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                totalAnswerCorrect = totalAnswerCorrect + 1;
                pointsInteractivityAnswering = pointsInteractivityAnswering + point;

            }
        }
    }

    //===================Showing the Response============================//
    private void runFlowResponse(LessonDataMaster.Option _currentOption, boolean isThisPointOnly) {
        if (!isPaused) {
            ArrayList<View> viewList = new ArrayList<>();
            ArrayList<String> textList = new ArrayList<>();
            ArrayList<String[]> animationList = new ArrayList<>();
            ArrayList<boolean[]> autoNextList = new ArrayList<>();

            Log.d(getClass().getSimpleName(), "runFlowResponse()");
            nowPlaying = "response";
            currentOption = _currentOption;

            // Each response flow starts with a fresh answer-attempt count.
            CURRENT_ANSWER_ATTEMPT = 0;

            countdownShowText(false, currentMediaDuration);

            disableAllButton();
            // This list is rebuilt on every call, so the random and randomGroup draws are made
            // again each time. currentFlowResponsePosition is not reset here, so it indexes into
            // the fresh list.
            flowResponseIndexes = new ArrayList<>();
            if (_currentOption != null) {
                for (LessonDataMaster.FlowResponse flowResponseOption : _currentOption.flowResponseList) {
                    String type = flowResponseOption.type;
                    // This randomItems shadows the field, which is left unchanged.
                    int randomItems = flowResponseOption.randomItems;
                    int totalLoop = flowResponseOption.flowIndex.length;
                    // Option groups with an empty flowIndex are ignored. Unknown types add no
                    // indexes.
                    if (totalLoop > 0) {
                        switch (type) {
                            case "random" -> {
                                ArrayList<Integer> randomItemList = appUtil.getRandomIndexesFromArray(randomItems, flowResponseOption.flowIndex);
                                flowResponseIndexes.addAll(randomItemList);
                            }
                            case "sequence" -> {
                                // Sequence mode only reads the first group of flowIndex.
                                for (int j = 0; j < flowResponseOption.flowIndex[0].length; j++) {
                                    flowResponseIndexes.add(flowResponseOption.flowIndex[0][j]);
                                }
                            }
                            case "randomGroup" -> {
                                ArrayList<Integer> randomGroupItemList = appUtil.getRandomGroupIndexesFromArray(randomItems, flowResponseOption.flowIndex);
                                flowResponseIndexes.addAll(randomGroupItemList);
                            }
                        }
                    }
                }
            } else {
                // no option given: use the correct responses of the current question
                for (LessonDataMaster.Response crtResponse : currentResponses) {
                    // When no option is given, currentResponses must be set. Each response then
                    // contributes its correct response id.
                    flowResponseIndexes.add(crtResponse.correctResponseId);
                }
            }

            int currentFlowIndex;

            // The type read here is the field, not the loop-local type declared inside the for
            // loop above, whose scope ends with that loop. For "random" playlists the index always
            // comes from position 0.
            if (type.equals("random"))
                currentFlowIndex = chosenPlaylistFlowIndexes.get(0);
            else
                currentFlowIndex = chosenPlaylistFlowIndexes.get(currentFlowPosition);

            if (currentFlowIndex >= comprehensionList.size()) {
                Toast.makeText(context, "indexOutOfBounds - index: " + currentFlowIndex + " of size " + comprehensionList.size(), Toast.LENGTH_SHORT).show();
                return;
            }
            LessonDataMaster.Comprehension currentComprehension = comprehensionList.get(currentFlowIndex);

            // Running past the last response is the normal way out of the response flow. It hands
            // control to goNextAfterResponse instead of failing.
            if (currentFlowResponsePosition >= flowResponseIndexes.size())
            {
                Log.d(getClass().getSimpleName(), "indexOutOfBounds on response - index: " + currentFlowResponsePosition + " of size " + flowResponseIndexes.size());
                goNextAfterResponse();
                return;
            }

            int flowResponseIndex = flowResponseIndexes.get(currentFlowResponsePosition);

            List<LessonDataMaster.ResponseContent> responseContentList = currentComprehension.response.get(flowResponseIndex).responseContentList;
            String viewGroupId = currentComprehension.response.get(flowResponseIndex).viewGroupId;
            // This local shadows the currentMediaName field, so the presentation's media name
            // stays in the field.
            String currentMediaName = currentComprehension.response.get(flowResponseIndex).media;
            isAutoNextMedia = currentComprehension.response.get(flowResponseIndex).isAutoNext;
            // With no media there is no audio to finish, so auto-next is turned off.
            if (currentMediaName.equals("")) isAutoNextMedia = false;
            isDelay = currentComprehension.response.get(flowResponseIndex).isDelay;

            Log.d("runFlowResponse", "flowResponseIndex: " + flowResponseIndex + " | isThisText: " + currentComprehension.response.get(flowResponseIndex).isThisText);

            if (currentComprehension.response.get(flowResponseIndex).isThisText) {
                Log.d(getClass().getSimpleName(), "currentFlowPositionThatHasRepeat=" + currentFlowPositionThatHasRepeat + " | currentFlowResponsePosition=" + currentFlowResponsePosition);
                isThisText = true;
                currentText = currentComprehension.response.get(flowResponseIndex).text.trim();
                textViewQuestionText.setText(currentText);
            } else {
                isThisText = false;
                currentText = "";
            }

            // This is set whether or not the response is text. The next presentation passes it to
            // manageContentView.
            currentTextResponse = currentComprehension.response.get(flowResponseIndex).text.trim();

            if(currentComprehension.type.equalsIgnoreCase("srAnswer")){
                if(currentComprehension.isSrResult){
                    // Only shown here and never hidden, so the question text stays visible after
                    // an srAnswer comprehension with SR results.
                    textViewQuestionText.setVisibility(View.VISIBLE);
                }
            }

            if (currentComprehension.response.get(flowResponseIndex).isThisRepeat) {
                isThisRepeat = true;
                // For responses, the repeat marker stores the response position, not the flow
                // position. It shares the field with presentations.
                currentFlowPositionThatHasRepeat = currentFlowResponsePosition;
            } else {
                isThisRepeat = false;
            }


            boolean isPoint = currentComprehension.response.get(flowResponseIndex).isPoint;
            //point

            if (!currentMediaName.equals("")) {

                if (AMOUNT_OF_PRESS_REPLAY == 0 && isPoint) {
                    if (!isThisPointOnly) {
                        //point Points->Response Sentence
                        int pointListening;
                        // With one step or none, response points use the step 2 rates instead of
                        // CURRENT_STEP.
                        if (TOTAL_STEP <= 1) {
                            pointListening = AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", 2, 0);
                            pointsInteractivityListening = pointsInteractivityListening + pointListening;
                        } else {
                            pointListening = AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", CURRENT_STEP, 0);
                            pointsInteractivityListening = pointsInteractivityListening + pointListening;
                        }
                        setPointInDrawer();
                    }
                }
            }

            changeBackgroundColor(currentComprehension.response.get(flowResponseIndex).backgroundColor);
            buildFlowResponse(viewGroupId,responseContentList,new boolean[]{false},viewList,textList,animationList,autoNextList,currentMediaName,currentComprehension.response.get(flowResponseIndex).backgroundColor);
        }
    }

    /**
     * Shows one response scene. The views are rebuilt only when viewGroupId differs from the group
     * on screen; otherwise the existing views are updated in place. isMute is a one-element array
     * so the anonymous listener below can flip it. The four lists are filled in step, so index i
     * in each refers to the same content item.
     */
    private void buildFlowResponse(String viewGroupId, List<LessonDataMaster.ResponseContent> responseContent, boolean[] isMute, final List<View> viewList, final List<String> nameList, final List<String[]> animList, final List<boolean[]> isAutoNextAnimationList, final String media, String backgroundColor) {
        // currentViewGroupId starts as "", so the first call with a non-empty id always generates
        // a fresh group.
        if (!currentViewGroupId.equals(viewGroupId)) {
            currentViewGroupId = viewGroupId;
            // Previous viewGroup isn't the same as the current viewGroup, so generate a new one
            viewGenerateManager = new ViewGeneratorManager(context, viewMaster, viewContent, findViewGroupById(currentViewGroupId), this, lessonDataMaster.screenMode, getResources().getDimension(R.dimen.layout_button_vertical_width));
            // This listener replaces any earlier one. Content setup and audio wait for
            // onViewGeneratedOnce, because the views must exist before manageContentView and
            // getGeneratedView can find them.
            viewGenerateManager.setViewListener(new ViewListener() {
                @Override
                public void onViewGenerated() {
                    // Find biggest y + height and positioning the text, so it don't overlap with question
                    float biggestY = 0;
                    for (int i = 0; i < viewContent.getChildCount(); i++) {
                        float childTopY = viewContent.getChildAt(i).getY();
                        float childHeight = viewContent.getChildAt(i).getMeasuredHeight();
                        float currentScaleY = viewContent.getChildAt(i).getScaleY();
                        float childAdditionHeight = 0;
                        // Only enlarged views count their extra height. A view scaled below 1
                        // still counts its full measured height.
                        if (currentScaleY > 1) {
                            // For example, height 100 at scaleY 1.5 adds 50, so the bottom is y +
                            // 150.
                            childAdditionHeight = (currentScaleY * childHeight) - childHeight; // childCurrentHeight - childOriginHeight
                        }
                        float childBottomY = childTopY + childHeight + childAdditionHeight;
                        if (childBottomY > biggestY) {
                            biggestY = childBottomY;
                        }
                    }
                    // The text is moved only when a bottom was found and it lies on screen. With
                    // no children, biggestY stays 0 and the text keeps its place.
                    if (biggestY > 0 && biggestY < ViewUtil.getHeightScreen()) {
                        textViewQuestionText.setY(biggestY);
                    }
                }

                @Override
                public void onViewGeneratedOnce() {
                    // First : build layout
                    for (int i = 0; i < responseContent.size(); i++) {
                        LessonDataMaster.ResponseContent content = responseContent.get(i);
                        String viewId = content.viewId;
                        String contentName = content.content;
                        String contentType = content.type;
                        String[] animations = content.animations;
                        boolean[] isAutoNextAnim = content.isAutoNext;

                        // A textInput item only receives the expected answer. It never asks to
                        // mute the response audio.
                        if (contentType.equals("textInput")) {
                            // Set answer into input text view
                            viewGenerateManager.setInputAnswerCorrect(viewId, contentName);
                        } else {
                            boolean isNeedToPlay = viewGenerateManager.manageContentView(viewId, contentType, contentName, media, true, currentText, currentTextResponse);
                            // mute the response audio when the content view asks for it
                            if (isNeedToPlay) {
                                // Once any item asks for this, the response audio stays muted for
                                // the whole scene. Nothing sets it back to false here.
                                isMute[0] = true;
                            }
                        }

                        View aView = viewGenerateManager.getGeneratedView(viewId);
                        viewList.add(aView);

                        nameList.add(contentName);
                        animList.add(animations);
                        isAutoNextAnimationList.add(isAutoNextAnim);
                    }

                    // Setup animation
                    animationManager.setAnimation(viewList, nameList, animList, isAutoNextAnimationList).call();

                    // Run response audio (each response only have one audio)
                    if (!media.equals("")) {
                        // A response has one media file. Its path is the audio directory joined
                        // with the media name.
                        List<String> audioFiles = new ArrayList<>();
                        audioFiles.add(audioDirectory + File.separator + media);
                        audioManager.setAudioFiles(audioFiles).setMute(isMute[0]).play();
                    }
                }

                @Override
                public void onViewClicked(View view, LessonDataMaster.ClickAction clickAction) {

                }

                @Override
                public void onViewClicked(View view, LessonDataMaster.Option option) {

                }
            });

            // The colour is set before generateView so the new group is built with it.
            viewGenerateManager.setBackgroundColor(backgroundColor);
            viewGenerateManager.generateView();

        } else {
            // Same viewGroup, update the existing views

            // First : build layout
            for (int i = 0; i < responseContent.size(); i++) {
                LessonDataMaster.ResponseContent content = responseContent.get(i);
                String viewId = content.viewId;
                String contentName = content.content;
                String contentType = content.type;
                String[] animations = content.animations;
                boolean[] isAutoNextAnim = content.isAutoNext;

                if (contentType.equals("textInput")) {
                    // Set answer into input text view
                    viewGenerateManager.setInputAnswerCorrect(viewId, contentName);
                } else {
                    boolean isNeedToPlay = viewGenerateManager.manageContentView(viewId, contentType, contentName, media, true, currentText, currentTextResponse);
                    // mute the response audio when the content view asks for it
                    if (isNeedToPlay) {
                        isMute[0] = true;
                    }
                }

                View aView = viewGenerateManager.getGeneratedView(viewId);
                viewList.add(aView);

                nameList.add(contentName);
                animList.add(animations);
                isAutoNextAnimationList.add(isAutoNextAnim);
            }

            // Only the reuse path shows the overlay before the animation starts.
            showOverlayLayout(true);
            // Setup animation
            animationManager.setAnimation(viewList, nameList, animList, isAutoNextAnimationList).call();

            // Run response audio (each response only have one audio)
            if (!media.equals("")) {
                List<String> audioFiles = new ArrayList<>();
                audioFiles.add(audioDirectory + File.separator + media);
                audioManager.setAudioFiles(audioFiles).setMute(isMute[0]).play();
            }
        }
    }

    /**
     * Plays the next step of the flow tied to the first correct option. When
     * currentFlowResponsePosition has run past the flow, it hands over to goNextAfterResponse. The
     * answer attempt counter is reset and the buttons are disabled before anything is looked up.
     */
    private void runFlowResponseCorrect() {
        // Check if pause has been activated
        if (!isPaused) {
            Log.d(this.getClass().getSimpleName(), "runFlowResponseCorrect()");
            // Set current playing audio
            nowPlaying = "response";

            CURRENT_ANSWER_ATTEMPT = 0;

            // Hide countdown text
            countdownShowText(false, currentMediaDuration);
            disableAllButton();
            int index;
            if (type.equals("random")) {
                // For a "random" playlist the current comprehension is always the first chosen
                // index.
                index = chosenPlaylistFlowIndexes.get(0);
            } else {
                index = chosenPlaylistFlowIndexes.get(currentFlowPosition);
            }
            // protect from out of bound exception
            if (index >= comprehensionList.size()) {
                Toast.makeText(context, "indexOutOfBounds - index: " + index + " of size " + comprehensionList.size(), Toast.LENGTH_SHORT).show();
                return;
            }
            LessonDataMaster.Comprehension comprehension = comprehensionList.get(index);

            List<LessonDataMaster.Option> options = comprehension.options;
            // The index list is rebuilt on every call. For "random" and "randomGroup" flows the
            // draw is repeated, so currentFlowResponsePosition indexes the new draw.
            flowResponseIndexes = new ArrayList<>();
            for (LessonDataMaster.Option option : options) {
                if (!option.isCorrect) {
                    continue;
                }
                this.currentOption = option;
                for (LessonDataMaster.FlowResponse flowResponse : option.flowResponseList) {
                    String flowType = flowResponse.type;
                    int flowRandomItems = flowResponse.randomItems;
                    // Flows with an empty flowIndex add nothing.
                    if (flowResponse.flowIndex.length > 0) {
                        switch (flowType) {
                            case "sequence":
                                // "sequence" uses only the first row in order. For example,
                                // flowIndex {{2, 0, 1}} adds 2, 0, 1.
                                for (int flowIndex = 0; flowIndex < flowResponse.flowIndex[0].length; flowIndex++) {
                                    flowResponseIndexes.add(flowResponse.flowIndex[0][flowIndex]);
                                }
                                break;
                            case "random":
                                ArrayList<Integer> randomChosenIndex = appUtil.getRandomIndexesFromArray(flowRandomItems, flowResponse.flowIndex);
                                flowResponseIndexes.addAll(randomChosenIndex);
                                break;
                            case "randomGroup":
                                ArrayList<Integer> randomGroupIndex = appUtil.getRandomGroupIndexesFromArray(flowRandomItems, flowResponse.flowIndex);
                                flowResponseIndexes.addAll(randomGroupIndex);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Only the first correct option is used. Any later correct options are ignored.
                break;
            }

            // protect from out of bound exception
            if (currentFlowResponsePosition >= flowResponseIndexes.size()) {
                // A position past the end means this response flow is finished.
                Log.d(this.getClass().getSimpleName(), "indexOutOfBounds on response - index: " + currentFlowResponsePosition + " of size " + flowResponseIndexes.size());
                goNextAfterResponse();
                return;
            }
            // The values are indexes into comprehension.response, not into the options.
            int currentResponseIndex = flowResponseIndexes.get(currentFlowResponsePosition);

            List<View> viewList = new ArrayList<>(); // generated views (button or label/shape) built into the layout
            List<String> nameList = new ArrayList<>();
            List<String[]> animList = new ArrayList<>();
            List<boolean[]> isAutoNextAnimationList = new ArrayList<>();

            List<LessonDataMaster.ResponseContent> responseContent = comprehension.response.get(currentResponseIndex).responseContentList;
            String viewGroupId = comprehension.response.get(currentResponseIndex).viewGroupId;
            String media = comprehension.response.get(currentResponseIndex).media;
            isAutoNextMedia = comprehension.response.get(currentResponseIndex).isAutoNext;
            // The flag starts unmuted for every response. buildFlowResponse may set it while
            // building content.
            boolean[] isMute = new boolean[1];
            isMute[0] = false; // set to not mute
            // Auto-next is forced off when the response has no media.
            if (media.equals("")) {
                isAutoNextMedia = false;
            }
            isDelay = comprehension.response.get(currentResponseIndex).isDelay;

            if (comprehension.response.get(currentResponseIndex).isThisText) {
                Log.d(this.getClass().getSimpleName(), "currentFlowPositionThatHasRepeat=" + currentFlowPositionThatHasRepeat + " | currentFlowResponsePosition=" + currentFlowResponsePosition);
                isThisText = true;
                // The trimmed text is also passed to manageContentView as currentText.
                currentText = comprehension.response.get(currentResponseIndex).text.trim();
                textViewQuestionText.setText(currentText); // show text if exist
            } else {
                isThisText = false;
                // Cleared so a response without text does not pass the previous text on to the
                // content views.
                currentText = "";
            }

            if (comprehension.response.get(currentResponseIndex).isThisRepeat) {
                isThisRepeat = true;
                currentFlowPositionThatHasRepeat = currentFlowResponsePosition; // save scene index that has repeat
            } else {
                isThisRepeat = false;
            }
            boolean isPoint = comprehension.response.get(currentResponseIndex).isPoint;
            // Points are given only when the response has media, replay was never pressed, and the
            // response is marked isPoint.
            if (!media.equals("") && AMOUNT_OF_PRESS_REPLAY == 0 && isPoint) { // give points for the response audio before any replay
                int points = AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", CURRENT_STEP, 0);
                setPointInDrawer();
                pointsInteractivityListening += points;
            }

            // The same colour is applied here and again passed on for the view group.
            changeBackgroundColor(comprehension.response.get(currentResponseIndex).backgroundColor);
            buildFlowResponse(viewGroupId, responseContent, isMute, viewList, nameList, animList, isAutoNextAnimationList, media, comprehension.response.get(currentResponseIndex).backgroundColor);
        }
    }

    /**
     * Plays the next step of an incorrect-answer flow. "singleAnswer" and
     * "srAnswerAndSingleAnswer" use the given option. When option is null they fall back to the
     * correctResponseId of each current response. Other comprehension types ignore the option
     * argument and use the first incorrect option of the comprehension instead. isTimeout only
     * withholds points in the first path.
     */
    private void runFlowResponseIncorrect(LessonDataMaster.Option option, boolean isTimeout) {
        int index;
        if (type.equals("random")) {
            index = chosenPlaylistFlowIndexes.get(0);
        } else {
            index = chosenPlaylistFlowIndexes.get(currentFlowPosition);
        }
        LessonDataMaster.Comprehension comprehension = comprehensionList.get(index);

        Log.d(this.getClass().getSimpleName(), "comprehension.type: " + comprehension.type);
        if (comprehension.type.equals("singleAnswer") || comprehension.type.equals("srAnswerAndSingleAnswer")) {
            if (!isPaused) {
                Log.d(this.getClass().getSimpleName(), "runFlowResponseIncorrect()");
                // Set current playing type
                nowPlaying = "response_incorrect";
                // The option may be null here, and currentOption keeps that null.
                this.currentOption = option;

                // Hide countdown text
                countdownShowText(false, currentMediaDuration);

                disableAllButton();
                flowResponseIndexes = new ArrayList<>();
                if (option != null) {
                    for (LessonDataMaster.FlowResponse flowResponse : option.flowResponseList) {
                        String flowType = flowResponse.type;
                        int flowRandomItems = flowResponse.randomItems;
                        if (flowResponse.flowIndex.length > 0) {
                            switch (flowType) {
                                case "sequence":
                                    for (int flowIndex = 0; flowIndex < flowResponse.flowIndex[0].length; flowIndex++) {
                                        flowResponseIndexes.add(flowResponse.flowIndex[0][flowIndex]);
                                    }
                                    break;
                                case "random":
                                    ArrayList<Integer> randomChosenIndex = appUtil.getRandomIndexesFromArray(flowRandomItems, flowResponse.flowIndex);
                                    flowResponseIndexes.addAll(randomChosenIndex);
                                    break;
                                case "randomGroup":
                                    ArrayList<Integer> randomGroupIndex = appUtil.getRandomGroupIndexesFromArray(flowRandomItems, flowResponse.flowIndex);
                                    flowResponseIndexes.addAll(randomGroupIndex);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else {
                    // no option given, use the response ids of the current responses
                    for (LessonDataMaster.Response response : currentResponses) {
                        // One index per current response, in list order.
                        flowResponseIndexes.add(response.correctResponseId);
                    }
                }

                // protect from out of bound exception
                if (index >= comprehensionList.size()) {
                    Toast.makeText(context, "indexOutOfBounds - index: " + index + " of size " + comprehensionList.size(), Toast.LENGTH_SHORT).show();
                    return;
                }

                // protect from out of bound exception
                if (currentFlowResponsePosition >= flowResponseIndexes.size()) {
                    Log.d(this.getClass().getSimpleName(), "indexOutOfBounds on response - index: " + currentFlowResponsePosition + " of size " + flowResponseIndexes.size());
                    // The same option, possibly null, is passed on when the flow ends.
                    onAllAudioComplete(option);
                    return;
                }
                int currentResponseIndex = flowResponseIndexes.get(currentFlowResponsePosition);

                List<View> viewList = new ArrayList<>(); // generated views (button or label/shape) built into the layout
                List<String> nameList = new ArrayList<>();
                List<String[]> animList = new ArrayList<>();
                List<boolean[]> isAutoNextAnimationList = new ArrayList<>();

                List<LessonDataMaster.ResponseContent> responseContent = comprehension.response.get(currentResponseIndex).responseContentList;
                String viewGroupId = comprehension.response.get(currentResponseIndex).viewGroupId;
                String media = comprehension.response.get(currentResponseIndex).media;
                isAutoNextMedia = comprehension.response.get(currentResponseIndex).isAutoNext;
                boolean[] isMute = new boolean[1];
                isMute[0] = false; // set to not mute

                // An empty viewGroupId keeps the group already on screen, so buildFlowResponse
                // updates those views instead of regenerating them.
                if (viewGroupId.isEmpty()) {
                    viewGroupId = currentViewGroupId;
                }

                if (media.equals("")) {
                    isAutoNextMedia = false;
                }
                isDelay = comprehension.response.get(currentResponseIndex).isDelay;

                if (comprehension.response.get(currentResponseIndex).isThisText) {
                    isThisText = true;
                    currentText = comprehension.response.get(currentResponseIndex).text.trim();
                    textViewQuestionText.setText(currentText);
                } else {
                    isThisText = false;
                    currentText = "";
                }

                if (comprehension.response.get(currentResponseIndex).isThisRepeat) {
                    isThisRepeat = true;
                    currentFlowPositionThatHasRepeat = currentFlowResponsePosition; // save scene index that has repeat
                } else {
                    isThisRepeat = false;
                }
                boolean isPoint = comprehension.response.get(currentResponseIndex).isPoint;
                // A timeout never earns the response points.
                if (!media.equals("") && AMOUNT_OF_PRESS_REPLAY == 0 && isPoint && !isTimeout) { // give points for the response audio before any replay
                    int points = AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", CURRENT_STEP, 0);
                    setPointInDrawer();
                    pointsInteractivityListening += points;
                }

                changeBackgroundColor(comprehension.response.get(currentResponseIndex).backgroundColor);
                buildFlowResponse(viewGroupId, responseContent, isMute, viewList, nameList, animList, isAutoNextAnimationList, media, comprehension.response.get(currentResponseIndex).backgroundColor);
            }
            // Returns so the generic incorrect path below does not also run for these types.
            return;
        }

        // Check if pause has been activated
        if (!isPaused) {
            Log.d(this.getClass().getSimpleName(), "runFlowResponseIncorrect()");
            // Set current playing type
            nowPlaying = "response_incorrect";

            // Hide countdown text
            countdownShowText(false, currentMediaDuration);

            disableAllButton();

            // protect from out of bound exception
            if (index >= comprehensionList.size()) {
                Toast.makeText(context, "indexOutOfBounds - index: " + index + " of size " + comprehensionList.size(), Toast.LENGTH_SHORT).show();
                return;
            }

            List<LessonDataMaster.Option> options = comprehension.options;
            flowResponseIndexes = new ArrayList<>();
            // Takes the first option whose isCorrect is false.
            for (LessonDataMaster.Option streamOption : options) {
                if (streamOption.isCorrect) {
                    continue;
                }
                this.currentOption = streamOption;
                for (LessonDataMaster.FlowResponse flowResponse : streamOption.flowResponseList) {
                    String flowType = flowResponse.type;
                    int flowRandomItems = flowResponse.randomItems;
                    switch (flowType) {
                        case "sequence":
                            // Here only "sequence" checks for an empty flowIndex. "random" and
                            // "randomGroup" pass the array on even when it is empty.
                            if (flowResponse.flowIndex.length > 0) {
                                for (int flowIndex = 0; flowIndex < flowResponse.flowIndex[0].length; flowIndex++) {
                                    flowResponseIndexes.add(flowResponse.flowIndex[0][flowIndex]);
                                }
                            }
                            break;
                        case "random":
                            ArrayList<Integer> randomChosenIndex = appUtil.getRandomIndexesFromArray(flowRandomItems, flowResponse.flowIndex);
                            flowResponseIndexes.addAll(randomChosenIndex);
                            break;
                        case "randomGroup":
                            ArrayList<Integer> randomGroupIndex = appUtil.getRandomGroupIndexesFromArray(flowRandomItems, flowResponse.flowIndex);
                            flowResponseIndexes.addAll(randomGroupIndex);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }

            // protect from out of bound exception
            if (currentFlowResponsePosition >= flowResponseIndexes.size()) {
                Log.d(this.getClass().getSimpleName(), "indexOutOfBounds on response - index: " + currentFlowResponsePosition + " of size " + flowResponseIndexes.size());
                // this.currentOption is the incorrect option found above. If there is none, it
                // keeps whatever value it held before.
                onAllAudioComplete(this.currentOption);
                return;
            }
            int currentResponseIndex = flowResponseIndexes.get(currentFlowResponsePosition);

            List<View> viewList = new ArrayList<>(); // generated views (button or label/shape) built into the layout
            List<String> nameList = new ArrayList<>();
            List<String[]> animList = new ArrayList<>();
            List<boolean[]> isAutoNextAnimationList = new ArrayList<>();

            List<LessonDataMaster.ResponseContent> responseContent = comprehension.response.get(currentResponseIndex).responseContentList;
            String viewGroupId = comprehension.response.get(currentResponseIndex).viewGroupId;
            String media = comprehension.response.get(currentResponseIndex).media;
            isAutoNextMedia = comprehension.response.get(currentResponseIndex).isAutoNext;
            boolean[] isMute = new boolean[1];
            isMute[0] = false; // set to not mute

            if (media.equals("")) {
                isAutoNextMedia = false;
            }

            isDelay = comprehension.response.get(currentResponseIndex).isDelay;

            if (comprehension.response.get(currentResponseIndex).isThisText) {
                Log.d(this.getClass().getSimpleName(), "currentFlowPositionThatHasRepeat=" + currentFlowPositionThatHasRepeat + " | currentFlowResponsePosition=" + currentFlowResponsePosition);
                isThisText = true;
                currentText = comprehension.response.get(currentResponseIndex).text.trim();
                textViewQuestionText.setText(currentText);
            } else {
                isThisText = false;
                currentText = "";
            }

            if (comprehension.response.get(currentResponseIndex).isThisRepeat) {
                isThisRepeat = true;
                currentFlowPositionThatHasRepeat = currentFlowResponsePosition; // save scene index that has repeat
            } else {
                isThisRepeat = false;
            }

            boolean isPoint = comprehension.response.get(currentResponseIndex).isPoint;
            if (!media.equals("") && AMOUNT_OF_PRESS_REPLAY == 0 && isPoint) { // give points for the response audio before any replay
                int points = AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", CURRENT_STEP, 0);
                setPointInDrawer();
                pointsInteractivityListening += points;
            }

            changeBackgroundColor(comprehension.response.get(currentResponseIndex).backgroundColor);
            buildFlowResponse(viewGroupId, responseContent, isMute, viewList, nameList, animList, isAutoNextAnimationList, media, comprehension.response.get(currentResponseIndex).backgroundColor);
        }
    }

    /**
     * Saves the remaining countdown only while the comprehension itself is playing. During
     * response playback nothing is paused here.
     */
    private void pauseCountdown() {
        if (nowPlaying.equals("comprehension")) {
            try {
                // pause countdown
                counterLeft = buttonManager.pauseCountdown(R.id.donut_progress_replay);
            } catch (NullPointerException exception) {
                // The replay progress view may not exist yet. In that case the
                // NullPointerException is swallowed and counterLeft keeps its old value.
                Log.d(this.getClass().getSimpleName(), "pauseAnimation: attempt to pause, donutProgress not exist yet.");
            }
        }
    }

    private void resumeCountdown() {

        // Only the comprehension step has a countdown to resume; any other state is left
        // untouched.
        if (nowPlaying.equals("comprehension")) {
            if (counterLeft > 0) {
                buttonManager.resumeCountdown(R.id.donut_progress_replay, TIMEOUT_MILLIS, counterLeft);
                // Reset after use so a second resume cannot apply the same remainder again.
                counterLeft = 0;
            } else {
                runFlowComprehension();
            }

        }

    }

    private void pauseAnimation() {
        // A pause while already paused does nothing, so a second call cannot overwrite counterLeft
        // or cancel the recorder twice.
        if (!isPaused) {
            isPaused = true;
            Log.d(getClass().getSimpleName(), "pauseAnimation: " + nowPlaying);
            if (viewGenerateManager != null) {
                showOverlayLayout(true);

                viewGenerateManager.pauseContentView();
            }

            buttonManager.disableClickAllButton();
            showOverlayLayoutButton(true);

            // Stop animation
            animationManager.pause();

            // Pause audio
            audioManager.pause();

            // Stop countdown timer text
            if (countDownTimerText != null)
                countDownTimerText.cancel();

            Log.d("step", "pauseAnimation - step: " + newStudyPathManager.getCurrentStep() + ", CURRENT_STEP: " + CURRENT_STEP);
            // Stop donut progress bar countdown (REPLAY)
            if (nowPlaying.equals("comprehension")) {
                try {
                    // The remaining countdown is kept in counterLeft so a resume can continue from
                    // the same point instead of starting over.
                    counterLeft = buttonManager.pauseCountdown(R.id.donut_progress_replay);
                } catch (NullPointerException e) {
                    Log.d(getClass().getSimpleName(), "pauseAnimation: attempt to pause, donutProgress not exist yet.");
                }
            }

        /* We need to cancel recorder if button record already pressed. Let the system return to
           the default look */
            if (isRecording) {
                cancelRecord();
            }
        }
    }

    private void resumeAnimation() {
        // A resume is ignored unless a pause happened first; nowPlaying decides which step is
        // replayed or continued.
        if (isPaused) {
            Log.d(getClass().getSimpleName(), "resumeAnimation: " + nowPlaying);

            isPaused = false;
            switch (nowPlaying) {
                case "audio_original":
                    List<String> audioFiles = new ArrayList<>();
                    // Full path of the original media, e.g. audioDirectory "lesson1" and
                    // currentMediaName "original.mp3" give "lesson1/original.mp3".
                    audioFiles.add(audioDirectory + "/" + currentMediaName); // Create full path (sample: folder_path/original.mp3)
                    Log.d(getClass().getSimpleName(), "playing audio original - currentMediaName: " + currentMediaName + " | currentVideoViewId: " + currentVideoViewId);

                    boolean mustBeMuted = false;
                    // A video lesson restarts its video view, when one is known, and its audio is
                    // played muted alongside it.
                    if (currentMediaName.contains(".mp4")) {
                        if (!currentVideoViewId.equals("")) {
                            viewGenerateManager.manageContentView(currentVideoViewId, "video", currentMediaName, currentMediaName, false, currentText, currentTextResponse);
                        }

                        // Mute the audio of a video lesson
                        mustBeMuted = true;
                    }

                    setImageButtonRes(R.id.layout_record_button, R.drawable.btn_compare_neo);
                    audioManager.setAudioFiles(audioFiles).setMute(mustBeMuted).play();
                    break;
                case "audio_effect":
                    myHandler.post(findTeacherResponse);
                    break;
                case "comprehension":
                    // In the game model the game countdown timer is started again alongside the
                    // question countdown.
                    if (lessonModel.equals("game")) {
                        startGameCountdownTimer();
                    }
                    Log.d("resumeAnimation", "counterLeft: " + counterLeft);
                    // Unlike resumeCountdown(), this resumes the donut only if more than 50
                    // remains; anything smaller restarts the comprehension flow with a fresh
                    // countdown.
                    if (counterLeft > 50) {
                        buttonManager.resumeCountdown(R.id.donut_progress_replay, TIMEOUT_MILLIS, counterLeft);
                        counterLeft = 0;

                    } else {
                        runFlowComprehension();
                    }
                    break;
                case "presentation":
                    runFlowPresentation(false, true);
                    break;
                case "response":
                    runFlowResponse(currentOption, true);
                    break;
                case "response_incorrect":
                    runFlowResponseIncorrect(currentOption, true);
                    break;
                case "no_interaction":
                    findNoInteractionIndex();
                    break;
                case "teacher_response":
                    // In a presentation flow with speech recognition the teacher response is
                    // searched again using the saved srResponse; in all other cases the queued
                    // runnable is posted.
                    if (isSr) {
                        if (currentFlowType.equals("presentation")) {
                            findTeacherResponseIndex(srResponse, null);
                        } else {
                            myHandler.post(findTeacherResponse);
                        }
                    } else {
                        myHandler.post(findTeacherResponse);
                    }
                    break;
                case "lesson_game_finished":
                    playAudioLessonGameFinished();
                    break;
                case "lesson_game_time_up":
                    playAudioLessonGameTimeUp();
                    break;
                case "lesson_end":
                    playAudioLessonEnd();
                    break;
                case "audio_compare":
                    playAudioCompare();
                    break;

                case "continue":
                    // The wait flag is cleared before the next index is looked up so the continue
                    // step is not treated as still awaiting an answer.
                    isWaitingAnswer = false;
                    findTeacherResponseIndex("continue");
                    break;
                default:
                    Log.e(getClass().getSimpleName(), "resumeAnimation: " + nowPlaying);
            }
        }
    }

    /**
     * Replay, record and text are always disabled together before a flow is replayed.
     */
    private void disableAllButton(){
        buttonManager.setEnableButton(
                false,
                R.id.layout_replay_button,
                R.id.layout_record_button, R.id.layout_text_button
        );
    }

    @Override
    public void onButtonClicked(int buttonId) {
        // isRestart is always false here, so every flow restarted from a button press runs as a
        // non-restart.
        final Boolean isRestart = false;
        switch (buttonId) {
            case R.id.imagebutton_replay:
                totalRepeat += 1;

                if (isRecording) {
                    cancelRecord();
                    isButtonRecordPressed = false;
                }

                Log.d(getClass().getSimpleName(), "buttonClick Replay: nowPlaying: " + nowPlaying);

                // Dropping every queued callback, including findTeacherResponse, keeps steps
                // scheduled before the replay from firing during the replayed flow.
                myHandler.removeCallbacksAndMessages(null);

                if (nowPlaying.equals("comprehension")) {

                    ++AMOUNT_OF_PRESS_REPLAY;
                    ++AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT;

                    // totalFirstRepeat grows once per step, only on the first replay press, while
                    // totalRepeat counts every press.
                    if (AMOUNT_OF_PRESS_REPLAY == 1)
                        totalFirstRepeat += 1;

                    // A comprehension replay discards answers given so far, so the question count,
                    // correct count and clicked tags start again.
                    numbersOfQuestionToAnswer = 0;
                    tempCorrectAnswer = 0;

                    clickedViewTagList.clear();

                    // Poin counting
                    int r = AppUtil.calculatePointSystem(context, "type_pointsytem_repeat_quiz", CURRENT_STEP, AMOUNT_OF_PRESS_REPLAY);
                    pointsInteractivityRepeating = pointsInteractivityRepeating + r;
                    setPointInDrawer();
                    startAnimationPoint(r);

                    buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                    isQuestionRepeated = true;
                    runFlowComprehension();

                } else if (nowPlaying.equals("presentation") || (nowPlaying.equals("audio_original") && !isRedo)) {
                    ++AMOUNT_OF_PRESS_REPLAY;
                    ++AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT;

                    if (AMOUNT_OF_PRESS_REPLAY == 1)
                        totalFirstRepeat += 1;

                    // Poin counting
                    int r = AppUtil.calculatePointSystem(context, "type_pointsytem_repeat_presentation", CURRENT_STEP, AMOUNT_OF_PRESS_REPLAY);
                    pointsInteractivityRepeating = pointsInteractivityRepeating + r;
                    setPointInDrawer();
                    startAnimationPoint(r);

                    showOverlayLayout(false);
                    disableAllButton();
                    countdownShowText(false, currentMediaDuration);
                    runFlowPresentation(isRestart, false);

                } else if (nowPlaying.equals("audio_original") && isRedo) {
                    // Redo restarts the speaking attempt, so the record, answer-attempt and speech
                    // counters go back to 0; AMOUNT_OF_PRESS_REPLAY is left as it is.
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;

                    AMOUNT_OF_PRESS_RECORD = 0;
                    CURRENT_ANSWER_ATTEMPT = 0;
                    AMOUNT_OF_SPEECH_DETECTED = 0;

                    ++AMOUNT_OF_PRESS_REDO;
                    // Poin counting
                    int r = AppUtil.calculatePointSystem(context, "type_pointsytem_redo", CURRENT_STEP, AMOUNT_OF_PRESS_REDO);
                    pointsInteractivityRepeating = pointsInteractivityRepeating + r;
                    setPointInDrawer();
                    startAnimationPoint(r);

                    showOverlayLayout(false);
                    resetButtonRecord();
                    disableAllButton();
                    countdownShowText(false, currentMediaDuration);
                    runFlowPresentation(isRestart, false);
                } else if (nowPlaying.equals("response")) {

                    ++AMOUNT_OF_PRESS_REPLAY;
                    ++AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT;

                    disableAllButton();

                    if (AMOUNT_OF_PRESS_REPLAY == 1)
                        totalFirstRepeat += 1;

                    // Poin counting
                    int r = AppUtil.calculatePointSystem(context, "type_action_pointsytem_repeat_response", CURRENT_STEP, AMOUNT_OF_PRESS_REPLAY);
                    pointsInteractivityRepeating = pointsInteractivityRepeating + r;
                    setPointInDrawer();
                    startAnimationPoint(r);

                    // The response flow restarts from the saved repeat position, not from wherever
                    // it had reached.
                    currentFlowResponsePosition = currentFlowPositionThatHasRepeat;
                    runFlowResponse(currentOption, false);

                } else if (nowPlaying.equals("response_incorrect")) {

                    ++AMOUNT_OF_PRESS_REPLAY;
                    ++AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT;

                    disableAllButton();

                    if (AMOUNT_OF_PRESS_REPLAY == 1)
                        totalFirstRepeat += 1;

                    // Poin counting
                    int r = AppUtil.calculatePointSystem(context, "type_action_pointsytem_repeat_response", CURRENT_STEP, AMOUNT_OF_PRESS_REPLAY);
                    pointsInteractivityRepeating = pointsInteractivityRepeating + r;
                    setPointInDrawer();
                    startAnimationPoint(r);

                    // Same restart rule as the response replay above.
                    currentFlowResponsePosition = currentFlowPositionThatHasRepeat;
                    runFlowResponseIncorrect(currentOption, false);
                }
                break;
            case R.id.imagebutton_text:

                if (isRecording) {
                    cancelRecord();
                    isButtonRecordPressed = false;
                }
                Log.d(getClass().getSimpleName(), "buttonClick Text: nowPlaying: " + nowPlaying);

                myHandler.removeCallbacksAndMessages(null);
                // Both response states share one text-press counter and point type; every other
                // state uses AMOUNT_OF_PRESS_TEXT.
                if (nowPlaying.equals("response") || nowPlaying.equals("response_incorrect")) {
                    ++AMOUNT_OF_PRESS_TEXT_RESPONSE;
                    // Poin counting
                    int r = AppUtil.calculatePointSystem(context, "type_action_pointsytem_text_response", CURRENT_STEP, AMOUNT_OF_PRESS_TEXT_RESPONSE);
                    pointsInteractivityText = pointsInteractivityText + r;
                    setPointInDrawer();
                    startAnimationPoint(r);

                } else {
                    ++AMOUNT_OF_PRESS_TEXT;
                    // Poin counting
                    int r = AppUtil.calculatePointSystem(context, "type_action_pointsytem_text", CURRENT_STEP, AMOUNT_OF_PRESS_TEXT);
                    pointsInteractivityText = pointsInteractivityText + r;
                    setPointInDrawer();
                    startAnimationPoint(r);
                }

                if (nowPlaying.equals("comprehension")) {
                    buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);

                    // Showing the text clears the replay count that the text requirement is based
                    // on.
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    runFlowComprehension();
                    // The text countdown starts only after the flow has been restarted.
                    countdownShowText(true, currentMediaDuration);
                    isShowQuestionText = true;

                } else if (nowPlaying.equals("presentation")) {

                    myHandler.removeCallbacksAndMessages(null);
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    runFlowPresentation(isRestart, false);
                    countdownShowText(true, currentMediaDuration);
                    isShowQuestionText = true;

                } else if (nowPlaying.equals("response")) {

                    myHandler.removeCallbacksAndMessages(null);
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    runFlowResponse(currentOption, false);
                    countdownShowText(true, currentMediaDuration);
                    isShowQuestionText = true;
                } else if (nowPlaying.equals("response_incorrect")) {

                    myHandler.removeCallbacksAndMessages(null);
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    runFlowResponseIncorrect(currentOption, false);
                    countdownShowText(true, currentMediaDuration);
                    isShowQuestionText = true;
                } else if (nowPlaying.equals("audio_original")) {

                    myHandler.removeCallbacksAndMessages(null);

                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    runFlowPresentation(isRestart, false);

                    countdownShowText(true, currentMediaDuration);
                    isShowQuestionText = true;
                }
                break;
            case R.id.imagebutton_record:
                // Show the "hold to speak" pop-up once, then keep it hidden
                tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak",false);
                buttonManager.showPopUpOnButtonOnRecord(true);
                tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak",true);
                break;
        }
    }

    @Override
    public void onButtonLongClicked(int buttonId) {
        // A long press while already recording is ignored, so one hold cannot start two
        // recognitions.
        if (buttonId == R.id.imagebutton_record && !isRecording) {
            isButtonRecordReleased = false;
            buttonManager.showPopUpOnButtonOnRecord(false);

            if (nowPlaying.equals("presentation")) {
                // Queued callbacks are dropped so the presentation does not move on while the
                // learner is holding record.
                myHandler.removeCallbacksAndMessages(null);

                // In compare mode the press is not marked, so isButtonRecordPressed stays false.
                if (!isCompare) {
                    isButtonRecordPressed = true;
                }
                updateVocab();
            } else if (nowPlaying.equals("comprehension")) {
                // The comprehension countdown is stopped for as long as the button is held.
                pauseCountdown();
                updateVocab();
            }
        }

    }

    @Override
    public void onButtonLongClickedRelease(int buttonId) {
        if (buttonId == R.id.imagebutton_record) {
            Log.d("onButtonLongRelease", "onButtonLongClickedRelease | isRecording: " + isRecording);
            // The release is remembered even when recognition has not started yet; the recognizer
            // is stopped only if it is running.
            isButtonRecordReleased = true;
            if (isRecording) {
                speechRecognizerManager.getRecognizer().stopRapidSphinx();
            }
        }
    }

    @Override
    public void onTimerFinish() {
        // On the third timeout in a row, move on (game) or pause the lesson
        if (CURRENT_TIMEOUT_ATTEMPT == 2) {
            // TIMEOUT_MILLIS goes back to 15000 only while timerTimeoutMillis is null; once that
            // field is set, the current TIMEOUT_MILLIS is kept.
            if (timerTimeoutMillis == null) {
                TIMEOUT_MILLIS = 15000;
            }

            CURRENT_TIMEOUT_ATTEMPT = 0;
            // Clearing counterLeft stops a later resume from restoring the countdown that just
            // expired.
            counterLeft = 0;
            buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
            if (lessonModel.equals("game")) {
                finishTime = AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime());
                initComprehensionInfo(comprehensionList.get(flowIndex));
                // The duration recorded for a timed-out game question is the full timeout in whole
                // seconds, e.g. 15000 ms gives 15.
                userResponse.setDuration(TimeUnit.MILLISECONDS.toSeconds(TIMEOUT_MILLIS));
                dataCollection(2);
                goNextAfterResponse();
            } else {
                pauseLesson();

            }
        } else {
            CURRENT_TIMEOUT_ATTEMPT++;
            if (CURRENT_TIMEOUT_ATTEMPT == 1) {
                if (timerTimeoutMillis == null) {
                    TIMEOUT_MILLIS = 15000;
                }
            } else if (CURRENT_TIMEOUT_ATTEMPT == 2) {
                if (timerTimeoutMillis == null) {
                    TIMEOUT_MILLIS = 15000;
                }
            }
            findNoInteractionIndex();
        }
    }

    private void findTeacherResponseIndex(String trType, LessonDataMaster.Option option) {
        List<Integer> tmpIntegerList = new ArrayList<>();
        LessonDataMaster.FlowLesson cur = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
        LessonDataMaster.Playlist plist = cur.playlistList.get(currentPlaylistPosition);
        // Every entry whose trType matches adds its indexes in list order, so several matching
        // entries play back to back. An entry with an unknown type adds nothing.
        for (int i = 0; i < plist.trResponseList.size(); i++) {
            if (plist.trResponseList.get(i).trType.equals(trType)) {
                String type = plist.trResponseList.get(i).type;
                if (type.equals("random")) {
                    int items = plist.trResponseList.get(i).randomItems;
                    // Random draws randomItems indexes from trIndex through AppUtil, so repeated
                    // calls can play different clips.
                    ArrayList<Integer> list = appUtil.getRandomIndexesFromArray(items, plist.trResponseList.get(i).trIndex);
                    for (int j = 0; j < list.size(); j++)
                        tmpIntegerList.add(list.get(j));

                } else if (type.equals("sequence")) {
                    // Sequence plays only the first row of trIndex, in its stored order.
                    for (int j = 0; j < plist.trResponseList.get(i).trIndex[0].length; j++)
                        tmpIntegerList.add(plist.trResponseList.get(i).trIndex[0][j]);

                } else if (type.equals("randomGroup")) {
                    int items = plist.trResponseList.get(i).randomItems;
                    ArrayList<Integer> list = appUtil.getRandomGroupIndexesFromArray(items, plist.trResponseList.get(i).trIndex);
                    for (int j = 0; j < list.size(); j++)
                        tmpIntegerList.add(list.get(j));
                }
            }
        }

        List<String> uris = new ArrayList<>();
        List<Boolean>  isDelayAudio = new ArrayList<>();
        for (int i = 0; i < tmpIntegerList.size(); i++) {
            // The collected values are positions in teacherResponseList. A value outside its range
            // throws IndexOutOfBoundsException.
            LessonDataMaster.TeacherResponse temp = teacherResponseList.get(tmpIntegerList.get(i));
            uris.add(audioDirectory + "/" + temp.media);
            // isDelayAudio stays parallel to uris, with one flag for each file at the same index.
            isDelayAudio.add(temp.isDelay);

        }

        // With no matching audio, nowPlaying is still set so onAllAudioComplete routes this as a
        // teacher response and gets the option.
        if (uris.size() == 0) {
            Log.d(getClass().getSimpleName(),"Teacher response is not found | audioFiles size " +uris.size() );
            nowPlaying = "teacher_response";
            onAllAudioComplete(option);
            return;
        }

        // nowPlaying must be set before play() so the completion callback can tell which audio
        // finished.
        nowPlaying = "teacher_response";
        audioManager.setOption(option);
        audioManager.setDelayTime(currentDelayTime);
        audioManager.setIsDelay(isDelayAudio);
        // Mute is cleared explicitly here. The overload without an option sets neither the mute
        // state nor the option.
        audioManager.setAudioFiles(uris).setMute(false).play();
    }

    /**
     * Plays the "continue" audio for trType. When nothing plays, it reports completion with a null
     * option.
     */
    private void findTeacherResponseIndex(String trType) {
        List<Integer> tmpIntegerList = new ArrayList<>();
        LessonDataMaster.FlowLesson cur = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
        LessonDataMaster.Playlist plist = cur.playlistList.get(currentPlaylistPosition);
        for (int i = 0; i < plist.trResponseList.size(); i++) {
            if (plist.trResponseList.get(i).trType.equals(trType)) {
                String type = plist.trResponseList.get(i).type;
                if (type.equals("random")) {
                    int items = plist.trResponseList.get(i).randomItems;
                    ArrayList<Integer> list = appUtil.getRandomIndexesFromArray(items, plist.trResponseList.get(i).trIndex);
                    for (int j = 0; j < list.size(); j++)
                        tmpIntegerList.add(list.get(j));

                } else if (type.equals("sequence")) {
                    for (int j = 0; j < plist.trResponseList.get(i).trIndex[0].length; j++)
                        tmpIntegerList.add(plist.trResponseList.get(i).trIndex[0][j]);

                } else if (type.equals("randomGroup")) {
                    int items = plist.trResponseList.get(i).randomItems;
                    ArrayList<Integer> list = appUtil.getRandomGroupIndexesFromArray(items, plist.trResponseList.get(i).trIndex);
                    for (int j = 0; j < list.size(); j++)
                        tmpIntegerList.add(list.get(j));
                }
            }
        }

        List<String> uris = new ArrayList<>();
        List<Boolean>  isDelayAudio = new ArrayList<>();
        for (int i = 0; i < tmpIntegerList.size(); i++) {
            LessonDataMaster.TeacherResponse temp = teacherResponseList.get(tmpIntegerList.get(i));
            uris.add(audioDirectory + "/" + temp.media);
            isDelayAudio.add(temp.isDelay);
        }


        // Continue audio plays only if another chosen flow follows or the current flow has another
        // playlist. Example: with 3 chosen flows, at flow index 2 on playlist 1 of 2, neither 2 <
        // 2 nor 1 + 1 < 2 holds, so the audio is skipped.
        if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1 || currentPlaylistPosition + 1 < cur.playlistList.size()) {
            if (uris.size() == 0) {
                Log.d(LessonFragment.class.getSimpleName(), "Continue audio is not found | audioFiles size " + uris.size());
                nowPlaying = "continue";
                onAllAudioComplete(null);
            } else {
                nowPlaying = "continue";
                audioManager.setDelayTime(currentDelayTime);
                audioManager.setIsDelay(isDelayAudio);
                audioManager.setAudioFiles(uris).play();
            }
        } else {
            Log.d(LessonFragment.class.getSimpleName(), "don't play audio continue");
            nowPlaying = "continue";
            onAllAudioComplete(null);
        }
    }

    private void playAudioNoInteractionFromAssets() {
        List<String> assets = new ArrayList<>();
        // The path is relative to the app assets, and nowPlaying marks it so completion is handled
        // like a teacher response.
        assets.add("intel_audio/nointeraction2.mp3");
        nowPlaying = "teacher_response";
        audioManager.setAudioFiles(assets).playFromAssets();
    }

    private void findNoInteractionIndex() {
        nowPlaying = "no_interaction";
        showOverlayLayout(true);

        List<String> listNoInteraction = new ArrayList<>(Arrays.asList("noInteractionOne","noInteractionTwo","noInteractionThree"));

        // One of the three no-interaction types is picked uniformly on each call.
        String noInteractionType = listNoInteraction.get(new Random().nextInt(listNoInteraction.size()));

        // The replay counter starts again from zero after every no-interaction prompt.
        AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;

        List<Integer> tmpIntegerList = new ArrayList<>();
        LessonDataMaster.FlowLesson cur = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());

        // If the playlist position has run past the end of the current flow, the comprehension
        // questions restart from the first one.
        if (currentPlaylistPosition < cur.playlistList.size()) {
            LessonDataMaster.Playlist plist = cur.playlistList.get(currentPlaylistPosition);
            for (int i = 0; i < plist.trResponseList.size(); i++) {
                if (plist.trResponseList.get(i).trType.equals(noInteractionType)) {
                    String type = plist.trResponseList.get(i).type;
                    if (type.equals("random")) {
                        int items = plist.trResponseList.get(i).randomItems;
                        ArrayList<Integer> list = appUtil.getRandomIndexesFromArray(items, plist.trResponseList.get(i).trIndex);
                        for (int j = 0; j < list.size(); j++)
                            tmpIntegerList.add(list.get(j));

                    } else if (type.equals("sequence")) {
                        for (int j = 0; j < plist.trResponseList.get(i).trIndex[0].length; j++)
                            tmpIntegerList.add(plist.trResponseList.get(i).trIndex[0][j]);

                    } else if (type.equals("randomGroup")) {
                        int items = plist.trResponseList.get(i).randomItems;
                        ArrayList<Integer> list = appUtil.getRandomGroupIndexesFromArray(items, plist.trResponseList.get(i).trIndex);
                        for (int j = 0; j < list.size(); j++)
                            tmpIntegerList.add(list.get(j));
                    }
                }
            }

            List<String> audioFiles = new ArrayList<>();
            List<Boolean>  isDelayAudio = new ArrayList<>();
            // If there is no no-interaction audio, the comprehension questions restart from the
            // first one without playing anything.
            if(tmpIntegerList.size() == 0){
                currentFlowQuestionPosition = 0;
                runFlowComprehension();
                return;
            }

            for (int i = 0; i < tmpIntegerList.size(); i++) {
                LessonDataMaster.TeacherResponse temp = teacherResponseList.get(tmpIntegerList.get(i));
                audioFiles.add(audioDirectory + "/" + temp.media);
                isDelayAudio.add(temp.isDelay);
            }
            audioManager.setIsDelay(isDelayAudio);
            audioManager.setAudioFiles(audioFiles).play();
        }
        else{
            currentFlowQuestionPosition = 0;
            runFlowComprehension();
        }
    }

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

    // Decides the next step once the current audio has finished playing
    @Override
    public void onAllAudioComplete(LessonDataMaster.Option option) {
        // Audio completion is ignored while paused, so nothing advances and no button changes
        // until the lesson resumes.
        if (!isPaused) {
            Log.d(this.getClass().getSimpleName(), "nowPlaying: " + nowPlaying + " | isWaiting: " + isWaitingAnswer + " | CURRENT_ANSWER_ATTEMPT: " + CURRENT_ANSWER_ATTEMPT);
            // The waiting-for-answer branch is checked before nowPlaying. The same nowPlaying
            // value is handled differently depending on whether an answer is expected; for
            // example, "comprehension" goes here rather than to the later branch.
            if (isWaitingAnswer) {
                showOverlayLayout(false);

                if (isThisRepeat) {
                    Log.d("ButtonManager", "onAllAudioComplete: repeat enabled");
                    buttonManager.setEnableButton(true, R.id.layout_replay_button);
                }

                if (isThisText) {
                    // The text button unlocks only after replay has been pressed at least twice
                    // for this item.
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
                    if (currentFlowType.equals("presentation")) {
                        isWaitingAnswer = false;
                        runFlowPresentation(false, false);
                    } else {
                        Log.d("onAllAudioComplete", "CURRENT_ANSWER_ATTEMPT(" + CURRENT_ANSWER_ATTEMPT + ") >= MAX_ATTEMPT_ANSWER(" + MAX_ATTEMPT_ANSWER + ")");
                        // Speech-recognition questions use their own attempt limit instead of
                        // MAX_ATTEMPT_ANSWER.
                        int MAX_ATTEMPT = MAX_ATTEMPT_ANSWER;

                        if (isSr) {
                            MAX_ATTEMPT = MAX_SR_ATTEMPT_ANSWER_COMPREHENSION;
                        }

                        // Once the attempt limit is reached the question is no longer repeated.
                        // Game lessons skip the correct-response flow and move straight on.
                        if (CURRENT_ANSWER_ATTEMPT >= MAX_ATTEMPT) {
                            isQuestionRepeated = false;
                            isWaitingAnswer = false;
                            AMOUNT_OF_PRESS_REPLAY = 0;
                            if (lessonModel.equalsIgnoreCase("game")) {
                                goNextAfterResponse();
                            } else {
                                runFlowResponseCorrect();
                            }
                        } else {
                            isQuestionRepeated = true;
                            runFlowResponseIncorrect(option, false);
                        }
                    }


                } else if (nowPlaying.equals("response_incorrect")) {
                    Log.d("T_TAudio", "FinishPlayingResponseIncorrect");
                    showOverlayLayout(true);
                    // Random playlists always read the first chosen index, because the chosen list
                    // is regenerated for each item. Other playlists index by the current flow
                    // position.
                    int questionIndex;
                    if (type.equals("random")) {
                        questionIndex = chosenPlaylistFlowIndexes.get(0);
                    } else {
                        questionIndex = chosenPlaylistFlowIndexes.get(currentFlowPosition);
                    }
                    // For srAnswer questions the record button stays disabled while the next
                    // incorrect response or the repeated question runs.
                    if (comprehensionList.get(questionIndex).type.equals("srAnswer")) {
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

                    // Both branches below do the same work, one after currentDelayTime and one at
                    // once; keep them in step.
                    if (isDelay) {
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Plays each incorrect-response item in turn. After the last one
                                // the question is asked again from its first part.
                                if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                                    currentFlowResponsePosition++;
                                    resetAmountPress();
                                    runFlowResponseIncorrect(currentOption, false);
                                } else {
                                    currentFlowResponsePosition = 0;
                                    // Typed-answer views are kept so the learner's input survives
                                    // the repeat. Every other type rebuilds its view.
                                    if (!currentComprehensionType.equals("inputAnswer") &&
                                            !currentComprehensionType.equals("fillOnTheBlank"))
                                    {
                                        viewGenerateManager.resetView();
                                        currentViewGroupId = "";
                                    }

                                    resetAmountPress();
                                    currentFlowQuestionPosition = 0;

                                    runFlowComprehension();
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
                            if (!currentComprehensionType.equals("inputAnswer") &&
                                    !currentComprehensionType.equals("fillOnTheBlank"))
                            {
                                viewGenerateManager.resetView();
                                currentViewGroupId = "";
                            }

                            resetAmountPress();
                            currentFlowQuestionPosition = 0;

                            runFlowComprehension();
                        }
                    }
                } else if (nowPlaying.equals("comprehension")) {
                    Log.d("T_TAudio", "FinishPlayingComprehension");
                    // Local copies shadow the fields so the countdown check uses the values at
                    // this moment.
                    boolean isAutoRecord = this.isAutoRecord;
                    boolean isButtonRecordPressed = this.isButtonRecordPressed;
                    // With the timer shown the countdown uses TIMEOUT_MILLIS. Without it, a fixed
                    // 15000 ms countdown runs only for auto-record or after the record button was
                    // pressed.
                    if (isTimerShow) {
                        buttonManager.enableCountdown(true, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                    } else {
                        if (isAutoRecord || isButtonRecordPressed) {
                            buttonManager.enableCountdown(true, R.id.donut_progress_replay, 15000);
                        }
                    }
                    // Marks when the learner's answer window opens.
                    startTime = AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime());
                } else if (nowPlaying.equals("no_interaction")) {
                    Log.d("T_TAudio", "FinishPlayingNoInteraction");
                    // On no interaction fillOnTheBlank is rebuilt, unlike on an incorrect answer.
                    // The whole question is then replayed from its first part.
                    if (currentComprehensionType.equals("fillOnTheBlank")) {
                        viewGenerateManager.resetView();
                        currentViewGroupId = "";
                    }
                    currentFlowQuestionPosition = 0;
                    isQuestionRepeated = true;
                    buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);

                    runFlowComprehension();
                }
            } else if (nowPlaying.equals("presentation")) {
                Log.d("T_TAudio", "FinishPlayingPresentation");
                resetButtonRecord();
                if (type.equals("random")) {
                    if (!presentationPlayedList.contains(flowIndex)) {
                        presentationPlayedList.add(flowIndex);
                    }

                    if (!presentationLastPlayed.contains(flowIndex)) {
                        presentationLastPlayed.add(flowIndex);
                    }
                }
                indexPlaying.add(flowIndex);
                showOverlayLayout(false);
                if (isThisRepeat) {
                    // In step 4 of a reading lesson with speech recognition, replay stays disabled
                    // until the learner has recorded or redone at least once.
                    if (lessonModel.equalsIgnoreCase("reading") && isSr && CURRENT_STEP == 4 &&
                            (AMOUNT_OF_PRESS_RECORD == 0 && AMOUNT_OF_PRESS_REDO == 0)) {
                        buttonManager.setEnableButton(false, R.id.layout_replay_button);
                    } else {
                        buttonManager.setEnableButton(true, R.id.layout_replay_button);
                    }
                }

                if (isThisText) {
                    if (AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                        buttonManager.setEnableButton(true, R.id.layout_text_button);
                    }
                }

                if (isThisRecord) {
                    buttonManager.setEnableButton(true, R.id.layout_record_button);
                }

                if (isAutoRecord && isThisRecord) {

                }
                if (isAutoNextMedia) {
                    // Wait for the speech recognizer to load before checking for silence: 5 s
                    // normally, 10 s in step 4 of a reading lesson.
                    long timeToWaitLoadingSpeechRecognizer = 5000;
                    if (CURRENT_STEP == 4 && lessonModel.equalsIgnoreCase("reading")) {
                        timeToWaitLoadingSpeechRecognizer = 10000;
                    }
                    if (isAutoRecord && isThisRecord) {
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkSpeechNoInteraction();
                            }
                        }, timeToWaitLoadingSpeechRecognizer);
                    } else {
                        int delayTime = 0;
                        if (isDelay) {
                            delayTime = currentDelayTime;
                        }
                        // Step 5: while 1 to MAX_SR_ATTEMPT_ANSWER - 1 attempts have been made,
                        // listen again after 5 s. At 3 or more attempts, play the "continue"
                        // teacher response. With no attempts yet, go to the next presentation.
                        if (CURRENT_STEP == 5) {
                            if (CURRENT_ANSWER_ATTEMPT > 0 && CURRENT_ANSWER_ATTEMPT < MAX_SR_ATTEMPT_ANSWER) {
                                myHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkSpeechNoInteraction();
                                    }
                                }, 5000);
                            } else if (CURRENT_ANSWER_ATTEMPT > 2) {
                                isWaitingAnswer = false;
                                findTeacherResponseIndex("continue");
                                isButtonRecordPressed = false;
                            } else {
                                prepareNextPresentation(delayTime);
                            }
                        } else {
                            prepareNextPresentation(delayTime);
                        }
                    }
                } else {
                    // Without auto-advance the screen-on timeout takes over and the learner moves
                    // on manually.
                    startScreenOnTimeOut();
                }
            } else if (nowPlaying.equals("comprehension")) {
                Log.d("T_TAudio", "FinishPlayingComprehension");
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

                if (isAutoNextMedia) {
                    int delayTime = 0;
                    if (isDelay) {
                        delayTime = this.currentDelayTime;
                    }
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Questions within the flow come first; the flow position moves only
                            // after the last question.
                            if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                                currentFlowQuestionPosition++;
                                resetAmountPress();
                                runFlowComprehension();

                            } else {
                                currentFlowQuestionPosition = 0;
                                int listSize;
                                // For random playlists the item count is randomItems, not the list
                                // size. New indexes are generated before the position is
                                // incremented, and only while items remain.
                                if (type.equals("random")) {
                                    listSize = randomItems - 1;

                                    if (currentFlowPosition < listSize) {
                                        generateCurrentIndex();
                                        generateIndexWithPriority();
                                    }
                                } else {
                                    listSize = chosenPlaylistFlowIndexes.size() - 1;
                                }

                                if (currentFlowPosition < listSize) {
                                    currentFlowPosition++;
                                    resetAmountPressAndAttempt();
                                    runFlowComprehension();
                                } else {
                                    // The report is collected once per finished playlist entry,
                                    // before moving to the next one.
                                    collectReportData();
                                    currentFlowPosition = 0;
                                    currentPlaylistPosition++;
                                    runPlaylist();
                                }
                            }
                        }
                    }, delayTime);
                }
            } else if (nowPlaying.equals("teacher_response")) {
                Log.d("T_TAudio", "FinishAudioTeacherResponse");
                Log.d(this.getClass().getSimpleName(), "isCompare: " + isCompare + " | isAutoNextMedia: " + isAutoNextMedia + " | currentFlowType: " + currentFlowType);
                // In a presentation a teacher response leads to compare playback, to auto-advance,
                // or back to the "presentation" state. In that last case the next completion is
                // handled as a presentation again.
                if (currentFlowType.equals("presentation")) {
                    if (isCompare) {
                        playAudioCompare();
                    } else if (isAutoNextMedia) {
                        showOverlayLayout(false);
                        countdownShowText(false, currentMediaDuration);
                        runNextIndex(true, false);
                    } else {
                        showOverlayLayout(false);
                        nowPlaying = "presentation";
                    }
                } else {
                    // Replay presses are counted per item, so the count restarts before the
                    // response flow runs.
                    AMOUNT_OF_PRESS_REPLAY = 0;
                    runFlowResponse(option, false);
                }
            } else if (nowPlaying.equals("continue")) {
                Log.d("T_TAudio", "FinishAudioContinuePlaying");
                Log.d(this.getClass().getSimpleName(), "isCompare: " + isCompare + " | isAutoNextMedia: " + isAutoNextMedia + " | CURRENT_ANSWER_ATTEMPT: " + CURRENT_ANSWER_ATTEMPT);
                isQuestionRepeated = false;
                // If an incorrect speech result or an additional action takes over the flow, this
                // handler does nothing more.
                boolean isSRActionIncorrect = checkSRActionIncorrect();
                if (isSRActionIncorrect || checkAdditionalActions()) {
                    return;
                } else {
                    showOverlayLayout(false);
                    if (isAutoNextMedia) {
                        countdownShowText(false, currentMediaDuration);
                        prepareNextPresentation(0);
                    } else if (currentFlowType.equals("presentation")) {
                        nowPlaying = "presentation";
                    } else {
                        nowPlaying = "comprehension";
                    }
                }
            } else if (nowPlaying.equals("response")) {
                Log.d("T_TAudio", "FinishAudioResponse");
                // A finished response clears the delayed-text and incorrect-speech flags so they
                // do not carry into the next item.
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

                if (isAutoNextMedia) {
                    int delayTime = 0;
                    if (isDelay) {
                        delayTime = this.currentDelayTime;
                    }
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Additional actions take priority; when one runs, the response
                            // sequence does not advance.
                            boolean isAdditionalActions = checkAdditionalActions();
                            if (isAdditionalActions) {
                                return;
                            } else {
                                if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                                    currentFlowResponsePosition++;
                                    resetAmountPressAndAttempt();
                                    runFlowResponse(currentOption, false);
                                } else {
                                    currentFlowResponsePosition = 0;
                                    // Leaving the response list clears the current view group so
                                    // the next question builds its own.
                                    currentViewGroupId = "";
                                    AMOUNT_OF_PRESS_REPLAY = 0;

                                    if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                                        currentFlowQuestionPosition++;
                                        resetAmountPressAndAttempt();
                                        // Unlike the incorrect path, every comprehension type gets
                                        // a fresh view when moving to the next question.
                                        viewGenerateManager.resetView();

                                        runFlowComprehension();
                                    } else {
                                        currentFlowQuestionPosition = 0;
                                        int listSize;
                                        if (type.equals("random")) {
                                            listSize = randomItems - 1;
                                            if (currentFlowPosition < listSize) {
                                                generateCurrentIndex();
                                                generateIndexWithPriority();
                                            }
                                        } else {
                                            listSize = chosenPlaylistFlowIndexes.size() - 1;
                                        }

                                        if (currentFlowPosition < listSize) {
                                            currentFlowPosition++;
                                            resetAmountPressAndAttempt();
                                            viewGenerateManager.resetView();

                                            runFlowComprehension();
                                        } else {
                                            collectReportData();
                                            currentFlowPosition = 0;
                                            currentPlaylistPosition++;
                                            runPlaylist();
                                        }
                                    }
                                }
                            }
                        }
                    }, delayTime);
                }
            } else if (nowPlaying.equals("audio_original")) {
                Log.d("T_TAudio", "FinishAudioOriginal");
                // After the original audio the record button turns into a compare button. In step
                // 4 with redo on, the replay button turns into redo.
                setImageButtonRes(R.id.layout_record_button, R.drawable.selector_btn_compare_neo);
                if (CURRENT_STEP == 4) {
                    if (isRedo) {
                        setImageButtonRes(R.id.layout_replay_button, R.drawable.selector_btn_redo_neo);
                    }
                } else if (CURRENT_STEP == 3) {
                    if (AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                        buttonManager.setEnableButton(true, R.id.layout_text_button);
                    }
                }
                buttonManager.setEnableButton(true, R.id.layout_replay_button, R.id.layout_record_button);
                ConstraintLayout layoutRecord = layoutButton.findViewById(R.id.layout_record_button);
                ImageButton btnRecord = layoutRecord.findViewById(R.id.imagebutton_record);
                // Replaces the record button's click handler, so from now on it starts compare
                // playback instead of recording.
                btnRecord.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancels everything pending on myHandler, including the delayed
                        // auto-advance posted below. Compare playback then is not cut off by the
                        // next item.
                        myHandler.removeCallbacksAndMessages(null);
                        AMOUNT_OF_PRESS_COMPARE++;
                        // Points depend on the step and on how many times compare has been pressed
                        // so far.
                        int point = AppUtil.calculatePointSystem(context, "type_pointsytem_compare_presentation_attempt", CURRENT_STEP, AMOUNT_OF_PRESS_COMPARE);
                        pointsInteractivityComparing += point;
                        setPointInDrawer();
                        startAnimationPoint(point);
                        playAudioCompare();
                    }
                });

                if (!isAutoNextMedia) {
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
                } else {
                    if (isDelay) {
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                countdownShowText(false, currentMediaDuration);
                                showOverlayLayout(false);
                                resetButtonRecord();
                                // An additional action stops auto-advance here too, after the
                                // record button has been reset.
                                boolean isAdditionalActions = checkAdditionalActions();
                                if (isAdditionalActions) {
                                    return;
                                } else {
                                    runNextIndex(true, false);
                                }
                            }
                        }, currentDelayTime);
                    } else {
                        countdownShowText(false, currentMediaDuration);
                        showOverlayLayout(false);
                        resetButtonRecord();
                        boolean isAdditionalActions = checkAdditionalActions();
                        if (!isAdditionalActions) {
                            runNextIndex(true, false);
                        }
                    }
                }
            } else if (nowPlaying.equals("lesson_end") || nowPlaying.equals("lesson_game_finished") || nowPlaying.equals("lesson_game_time_up")) {
                // Timers are stopped first so the duration is not changed after finishAt is taken.
                durationTimer.cancel();
                durationHandler.removeCallbacks(durationRunnable);
                finishAt = GregorianCalendar.getInstance().getTime();
                Log.d("timestamp", "finish at: " + finishAt);
                Log.d("TIMERXXXTOTAL", "" + duration);
                // The pause and resume lists are passed in with the start and finish times. The
                // same value is stored as both duration and durationInterval.
                long durationInterval = appUtil.calculateDurationInterval(timeInformationSdf, tempPausedList, tempResumedList, startingAt, finishAt);
                dataCollection.getTimeInformation().setDuration(durationInterval);
                dataCollection.getTimeInformation().setDurationInterval(durationInterval);
                dataCollection.getTimeInformation().setStart(AppUtil.formatDateToFormattedString(startingAt));
                dataCollection.getTimeInformation().setFinish(AppUtil.formatDateToFormattedString(finishAt));
                // The data collection is saved with its time information before bonus points and
                // the study record are built.
                DSAPreferences.saveDataCollection(context, dataCollection);
                Log.d("DCTI", "onAllAudioComplete - timeInformation: " + new Gson().toJson(dataCollection.getTimeInformation()));

                // Lesson finished, add the bonus points
                calculateBonusPoint();
                createStudyRecord();

                Log.d("NSA4553", "LessonF \u2013 isLikedLesson " + isLikedLesson);
                // A liked lesson sends the study record unless it goes to the teacher. This branch
                // never calls onFragmentFinish.
                if (isLikedLesson) {
                    if (!isGoToTeacher()) {
                        sendStudyRecord();
                    }
                } else {
                    // Game lessons do not save played presentation indexes, report data or saveQW
                    // state.
                    if (!lessonModel.equals("game")) {
                        DSAPreferences.setLowIndexPlayed(context, getKeyIndexes("presentationPlayed"), presentationPlayedList);
                        DSAPreferences.setReportData(context, "reportData", masterReport);
                        saveQW();
                    }

                    // The user-type menu check wins over NeoJR. Each case passes its own finish
                    // code to the listener.
                    if (isUserTypeMenu) {
                        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_PRO_MENU_SUMMARY, true);
                    } else if (isNeoJR) {
                        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_SUMMARY_NEO_JR, true);
                    } else {
                        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_SUMMARY, true);
                    }
                }
            }
        }
    }

    /**
     * Each time is written twice, in the AppUtil format to dataCollection and in
     * timeInformationSdf format to the temp lists. The current time is read separately for each
     * write. Actions other than "pause" and "resume" are ignored.
     */
    private void addActionToTimeInformation(String action) {
        switch (action) {
            case "pause":
                Log.d("DCTI", "addActionToTimeInformation - paused: " + AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime()));
                dataCollection.getTimeInformation().pauseList.add(AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime()));
                String paused = timeInformationSdf.format(GregorianCalendar.getInstance().getTime());
                tempPausedList.add(paused);
                break;
            case "resume":
                Log.d("DCTI", "addActionToTimeInformation - resumed: " + AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime()));
                dataCollection.getTimeInformation().resumeList.add(AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime()));
                String resumed = timeInformationSdf.format(GregorianCalendar.getInstance().getTime());
                tempResumedList.add(resumed);
                break;
        }
    }

    private void sendStudyRecord() {
        // The record is stored under "studyRecord" before each send, including every retry. The
        // progress dialog shown here is dismissed in both response callbacks.
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putObject("studyRecord", dsaStudyRecord);

        // Testers send to a separate endpoint.
        if (DSAPreferences.isRoleTester(context)) {
            network.sendStudyRecordTester(dsaStudyRecord, context);
        } else {
            network.sendStudyRecord(dsaStudyRecord, context);
        }

        mProgressDialog.setMessage(getString(R.string.message_send_study_record));
        mProgressDialog.show();
    }

    @Override
    public void onStudyRecordResponseSuccess(NewDsaStudyRecordResponse newDsaStudyRecordResponse) {
        mProgressDialog.dismiss();

        Log.d("nextFragment", "newDsaStudyRecordResponse: " + new Gson().toJson(newDsaStudyRecordResponse));
        if (isNeoJR) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("my_lessons_return", true);
            // SINGLE_TOP reuses the lessons screen when it is already on top; "my_lessons_return"
            // tells it that it was reached from a lesson.
            Intent intent = new Intent(context, MyLessonsNeoJRActivity.class)
                    .putExtras(bundle)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            mListener.onActivityFinish();
        } else {
            // Non-NeoJR lessons end through the listener with code 7.
            mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_MY_LESSONS, true);
        }
    }

    @Override
    public void onStudyRecordResponseFailed(String message) {
        mProgressDialog.dismiss();
        showFailedSendStudyRecordDialog(context, "Connection Problem. \nPlease Retry");
    }

    public void showFailedSendStudyRecordDialog(Context context, String message) {
        FragmentManager fm = mainActivity.getSupportFragmentManager();
        CustomAlertDialog alertDialog;

        alertDialog = CustomAlertDialog.newInstance(context, "Error", message);

        // Retry resends the same record and shows the progress dialog again; the negative button
        // does nothing.
        alertDialog.setButton("Retry", "", new CustomAlertDialogListener() {
            @Override
            public void onPositivePressed() {
                sendStudyRecord();
            }

            @Override
            public void onNegativePressed() { }
        }).show(fm, "custom_alert_dialog");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void runNextIndex(boolean isShowText, boolean checkPause) {
        int maxFlowItem = 0;
        // Random flows are bounded by randomItems, not by the index list size. With randomItems 3,
        // positions 0, 1 and 2 play, and then the next playlist starts. Indexes are regenerated
        // only while more items remain.
        if (type.equals("random")) {
            maxFlowItem = randomItems - 1;
            if (currentFlowPosition < maxFlowItem) {
                generateCurrentIndex();
                generateIndexWithPriority();
            }
        } else {
            maxFlowItem = chosenPlaylistFlowIndexes.size() - 1;
        }
        if (currentFlowPosition < maxFlowItem) {
            currentFlowPosition++;
            resetAmountPressAndAttempt();
            runFlowPresentation(isShowText, checkPause);
        } else {
            // When the flow is exhausted, report data is collected before the position resets and
            // the playlist advances. Unlike prepareNextPresentation, press and attempt counts are
            // not reset on this path.
            collectReportData();
            currentFlowPosition = 0;
            currentPlaylistPosition++;
            runPlaylist();
        }
    }

    private void prepareNextPresentation(int durationDelay) {
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // When the current item has a post action, that action takes over, and the flow
                // does not advance here.
                if (checkAdditionalActions()) {
                    return;
                }

                int maxFlowItem = 0;
                if (type.equals("random")) {
                    maxFlowItem = randomItems - 1;
                    if (currentFlowPosition < maxFlowItem) {
                        generateCurrentIndex();
                        generateIndexWithPriority();
                    }
                } else {
                    maxFlowItem = chosenPlaylistFlowIndexes.size() - 1;
                }
                if (currentFlowPosition < maxFlowItem) {
                    currentFlowPosition++;
                    resetAmountPressAndAttempt();
                    runFlowPresentation(true, false);
                } else {
                    collectReportData();
                    currentFlowPosition = 0;
                    // Counts are reset here as well, so the next playlist starts from zero
                    // attempts.
                    resetAmountPressAndAttempt();
                    currentPlaylistPosition++;
                    runPlaylist();
                }
            }
        }, durationDelay);
    }

    /**
     * Hides the question text first. Returns true only when a post action was run, and only the
     * first post action of the list is run. Random playlists always read index 0, because the
     * index list is regenerated for each step.
     */
    private boolean checkAdditionalActions() {
        if (!chosenPlaylistFlowIndexes.isEmpty()) {
            countdownShowText(false, currentMediaDuration);
            int flowIndex = 0;
            if (type.equals("random")) {
                flowIndex = chosenPlaylistFlowIndexes.get(0);
            } else {
                flowIndex = chosenPlaylistFlowIndexes.get(currentFlowPosition);
            }

            // Presentation is matched ignoring case, while comprehension must match exactly.
            if (flowType.equalsIgnoreCase("presentation")) {
                LessonDataMaster.Presentation presentation = presentationList.get(flowIndex);
                if (!presentation.getPostActionList().isEmpty()) {
                    // only the first post action is run
                    for (LessonDataMaster.AdditionalActions additionalActions : presentation.getPostActionList()) {
                        doActions(additionalActions.actionValues);
                        break;
                    }
                    return true;
                }
            } else if (flowType.equals("comprehension")) {
                LessonDataMaster.Comprehension comprehension = comprehensionList.get(flowIndex);
                // Past the last chosen response there is nothing to run, which keeps
                // flowResponseIndexes.get in range.
                if (currentFlowResponsePosition >= flowResponseIndexes.size()) {
                    return false;
                }
                int responseIndex = flowResponseIndexes.get(currentFlowResponsePosition);
                LessonDataMaster.Response response = comprehension.response.get(responseIndex);
                if (!response.getPostActionList().isEmpty()) {
                    for (LessonDataMaster.AdditionalActions additionalActions : response.getPostActionList()) {
                        doActions(additionalActions.actionValues);
                        break;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onAudioStart(int duration) {
        currentMediaDuration = duration;
        disableAllButton();
    }

    @Override
    public void onAudioFailed(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();

        // Clearing the stored hash for this lesson, together with deleting its zip and unzipped
        // folder, sends the next start of the lesson back to downloading it.
        tinyDb.putString(newStudyPathManager.getCurrentLessonJson() + "-sha1", "");
        String targetFilePath = FileManager.getDownloadZippedFolder(context) + "/" + newStudyPathManager.getCurrentLessonJson() + ".zip";
        FileManager fileManager = new FileManager(context);
        String targetFolderJsonLesson = fileManager.getDownloadUnzipFolder();
        FileManager.deleteFile(targetFilePath);

        fileManager.deleteFolder(new DeleteFolderListener() {
            @Override
            public void onDeleteFolderStart() {
                mProgressDialog.setMessage(getString(R.string.message_load_please_wait));
                mProgressDialog.show();
            }

            @Override
            public void onDeleteFolderFinish() {
                onFolderDeleted();
            }

            // A failed delete still finishes the fragment, the same way a successful delete does.
            @Override
            public void onDeleteFolderFailed() {
                onFolderDeleted();
            }
        }, fileManager.getDownloadZippedFolder() + "/" + newStudyPathManager.getCurrentLessonJson() + ".zip", targetFolderJsonLesson);
    }

    private void onFolderDeleted() {
        mProgressDialog.dismiss();
        // durationTimer must already be set here, or this throws. The duration timer and its
        // runnable are stopped before the fragment finishes with code 0.
        durationTimer.cancel();
        durationHandler.removeCallbacks(durationRunnable);
        Log.d("TIMERXXXTOTAL", ""+duration);
        mListener.onFragmentFinish(LessonFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, true);
    }

    private boolean checkShufflerLevel(float[] range) {
        String currentLevel = DSAPreferences.getInstance(context).getCurrentLevel();
        float fromRange = range[0];
        float toRange = range[1];
        Log.d(getClass().getSimpleName(), "checkShufflerLevel: currentLevel: " + currentLevel + " | range: " + fromRange + " - " + toRange);

        // Float.valueOf throws NumberFormatException when the stored level is not numeric. The
        // range check is inclusive at both ends.
        float currentLevelFloat = Float.valueOf(currentLevel);
        if (currentLevelFloat <= toRange && currentLevelFloat >= fromRange) {
            return true;
        } else {
            return false;
        }
    }

    private boolean checkShufflerLevel(float[] range, String currentLevel) {
        float fromRange = range[0];
        float toRange = range[1];
        Log.d(getClass().getSimpleName(), "checkShufflerLevel: currentLevel: " + currentLevel + " | range: " + fromRange + " - " + toRange);

        // BigDecimal compares the decimal text exactly, so a level of "1.1" equals a bound of
        // 1.1f, because String.valueOf(1.1f) is "1.1". Both bounds are inclusive, and a
        // non-numeric level throws NumberFormatException.
        BigDecimal a = new BigDecimal(currentLevel);
        BigDecimal b = new BigDecimal(String.valueOf(fromRange));
        BigDecimal c = new BigDecimal(String.valueOf(toRange));

        int aTob = a.compareTo(b);
        int aToc = a.compareTo(c);

        if (aTob >= 0 && aToc <= 0)
            return true;
        else
            return false;
    }

    private void playAudioEffect(boolean isEffectCorrect) {
        final int resEffect;
        // Marks the effect as the current audio so completion handling can tell it apart from
        // lesson audio.
        nowPlaying = "audio_effect";
        if (isEffectCorrect) {
            resEffect = R.raw.effect_correct;
        } else {
            resEffect = R.raw.effect_incorrect;
        }

        MediaPlayer mp = MediaPlayer.create(context, resEffect);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Each effect creates its own player and releases it when playback completes.
                mp.release();
            }
        });
        mp.start();
    }

    private void countdownShowText(boolean isShow, final int timeoutTextMillis) {
        int mTimeoutTextMillis;
        // A timeout of 0 falls back to 3000 ms. Every timeout except exactly 750 gets 1000 ms
        // more: 0 gives 4000, 2000 gives 3000, and 750 stays 750.
        if (timeoutTextMillis != 0 && timeoutTextMillis != 0) {
            mTimeoutTextMillis = timeoutTextMillis;
        } else {
            mTimeoutTextMillis = 3000;
        }

        /**
         * Extra wait of 1000ms, except for a 750ms timeout
         */
        if (timeoutTextMillis != 750) {
            mTimeoutTextMillis += 1000;
        }

        Log.d(getClass().getSimpleName(), "mTimeoutTextMillis: " + mTimeoutTextMillis + ", timeoutTextMillis: " + timeoutTextMillis);
        // Only onFinish matters here; it hides the question text once the timeout ends. The
        // one-second tick does nothing.
        if (countDownTimerText != null) {
            countDownTimerText.cancel();
        }
        countDownTimerText = new CountDownTimer(mTimeoutTextMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                textViewQuestionText.setVisibility(View.INVISIBLE);
            }
        };

        if (isShow) {
            textViewQuestionText.setVisibility(View.VISIBLE);
            countDownTimerText.cancel();
            countDownTimerText.start();
        } else {
            textViewQuestionText.setVisibility(View.INVISIBLE);
            countDownTimerText.cancel();
        }
    }

    private void initSlidingDrawer() {
        setPointInDrawer();
        mDrawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {
            public void onDrawerOpened() {
                RelativeLayout relativeLayout = (RelativeLayout) mDrawer.getHandle();
                ImageView arrow = relativeLayout.findViewById(R.id.arrow);
                arrow.setImageResource(R.drawable.btn_right_arrow_two);
            }
        });

        mDrawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
            public void onDrawerClosed() {
                RelativeLayout relativeLayout = (RelativeLayout) mDrawer.getHandle();
                ImageView arrow = relativeLayout.findViewById(R.id.arrow);
                arrow.setImageResource(R.drawable.btn_left_arrow_two);
            }
        });

        // Only testers see the points drawer.
        if (!DSAPreferences.isRoleTester(context)) {
            mDrawer.setVisibility(View.GONE);
        }
    }

    private void setPointInDrawer() {
        LinearLayout linearLayout = (LinearLayout) mDrawer.getContent();
        textViewSlidePoint = linearLayout.findViewById(R.id.textview_slide_point);
        textViewSlidePoint.setText("Points: " + DSAPreferences.getInstance(context).getInteractivityPoints());
    }

    private void startAnimationPoint(int point) {
        // Zero points shows no animation.
        if (point != 0) {
            CustomAnim customAnim = new CustomAnim(context);
            customAnim.pointAnim(textViewPoint, "+" + point);
        }
    }

    private void startMicAudio() {
        showOverlayLayout(true);
        isRecording = true;
        setImageButtonRes(R.id.layout_record_button, R.drawable.btn_record_neo_recording);
        scaleRecordButtonAnim();

        if (srDelays != null && srDelays.length > 0) {
            try {
                // srDelays holds seconds per answer attempt, indexed by CURRENT_ANSWER_ATTEMPT;
                // 1.5 becomes 1500 ms. When the attempt index is past the array, the exception is
                // only logged and TIMEOUT_SR keeps its previous value.
                TIMEOUT_SR = Long.valueOf((long) (srDelays[CURRENT_ANSWER_ATTEMPT] * 1000)).intValue();
            } catch (IndexOutOfBoundsException e) {
                Log.e("SR", "Index out of bounds: " + e.getCause() + e.getMessage());
            }
        } else {
            TIMEOUT_SR = 5000;
        }

        Log.d("SR_VALUES", "TIMEOUT_SR: " + TIMEOUT_SR + " CURRENT_TEXT: " + currentText);
        // If the record button was already released when the recognizer started, stop the
        // recognizer and deliver an empty, no-speech result at once.
        if (isButtonRecordReleased) {
            if (isStartRecognizer) {
                speechRecognizerManager.getRecognizer().stopRapidSphinx();
            }
            onResultRecognizer("", new ArrayList<String>(), new ArrayList<Double>(), false);
        }
        isStartRecognizer = false;
    }

    private void setImageButtonRes(int button, int imageResourceId) {
        ConstraintLayout constraintLayout;
        ImageButton imageButton;
        switch (button) {
            case R.id.layout_record_button:
                constraintLayout = layoutButton.findViewById(R.id.layout_record_button);
                imageButton = constraintLayout.findViewById(R.id.imagebutton_record);
                imageButton.setImageResource(imageResourceId);
                break;
            case R.id.layout_text_button:
                constraintLayout = layoutButton.findViewById(R.id.layout_text_button);
                imageButton = constraintLayout.findViewById(R.id.imagebutton_text);
                imageButton.setImageResource(imageResourceId);
                break;
            case R.id.layout_replay_button:
                constraintLayout = layoutButton.findViewById(R.id.layout_replay_button);
                imageButton = constraintLayout.findViewById(R.id.imagebutton_replay);
                imageButton.setImageResource(imageResourceId);
                break;
        }
    }

    private void scaleRecordButtonAnim() {
        ConstraintLayout constraintLayout = layoutButton.findViewById(R.id.layout_record_button);
        ImageButton imageButton = constraintLayout.findViewById(R.id.imagebutton_record);
        CustomAnim customAnim = new CustomAnim(context);
        customAnim.buttonRecordAnim(imageButton);

        startAnimationRecord();
    }

    private void startAnimationRecord() {
        Animation sonarView2 = AnimationUtils.loadAnimation(context, R.anim.alpha_scale_set);
        Animation sonarView3 = AnimationUtils.loadAnimation(context, R.anim.alpha_scale_set);

        ConstraintLayout constraintLayout = layoutButton.findViewById(R.id.layout_record_button);
        final View soundRipple2 = constraintLayout.findViewById(R.id.soundRipple2);
        final View soundRipple3 = constraintLayout.findViewById(R.id.soundRipple3);

        soundRipple2.startAnimation(sonarView2);
        // The second ripple starts 200 ms after the first so the two ripples pulse out of step.
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                soundRipple3.startAnimation(sonarView3);
                soundRipple3.setVisibility(View.VISIBLE);
            }
        }, 200);

        soundRipple2.setVisibility(View.VISIBLE);
    }

    private void stopAnimationRecord() {
        // This clears every pending post on myHandler, not only the delayed ripple: a runnable
        // queued by prepareNextPresentation is dropped too, so the flow will not advance on its
        // own after this runs.
        myHandler.removeCallbacksAndMessages(null);
        ConstraintLayout constraintLayout = layoutButton.findViewById(R.id.layout_record_button);
        View soundRipple2 = constraintLayout.findViewById(R.id.soundRipple2);
        View soundRipple3 = constraintLayout.findViewById(R.id.soundRipple3);

        soundRipple2.setVisibility(View.INVISIBLE);
        soundRipple2.clearAnimation();
        soundRipple3.setVisibility(View.INVISIBLE);
        soundRipple3.clearAnimation();
    }

    @Override
    public void onStartRecognizer() {
        isStartRecognizer = true;
        startMicAudio();
    }

    @Override
    public void onTimeoutRecognizer() {
        // A timeout passes null lists; that is allowed only because the no-speech branch never
        // reads them.
        onResultRecognizer("", null, null, false);
    }

    @Override
    public void onPartialResultRecognizer(String partResult) {
        Log.d("partialResult", "partialResult: " + partResult);
        // Only a non-empty partial sets the flag; detected speech clears it again.
        if (!partResult.equals("")) {
            isPartialResult = true;
        }
    }

    @Override
    public void onResultRecognizer(String result, List<String> wordList, List<Double> confidenceList, boolean isSpeechDetected) {
        Log.d(getClass().getSimpleName(), "onResultRecognizer - isRecording: " + isRecording + "\n resultSpeech: " + result);
        Log.d(getClass().getSimpleName(), "isSpeechDetected: " + isSpeechDetected);

        showOverlayLayout(false);
        // Results arriving while not recording are ignored. isRecording is cleared at the end, so
        // a second result for the same recording is dropped.
        if (isRecording) {
            if (SoundPoolManager.getInstance() != null) {
                SoundPoolManager.getInstance().release();
            }
            setImageButtonRes(R.id.layout_record_button, R.drawable.selector_btn_record_neo);
            ConstraintLayout constraintLayout = layoutButton.findViewById(R.id.layout_record_button);
            ImageButton imageButton = constraintLayout.findViewById(R.id.imagebutton_record);
            CustomAnim customAnim = new CustomAnim(context);
            customAnim.buttonUnRecordAnim(imageButton);

            stopAnimationRecord();
            if (isSpeechDetected) {
                if (isPartialResult) {
                    isPartialResult = false;
                }
                buttonManager.setEnableButton(false, R.id.layout_record_button);
                // Detected speech is routed by currentFlowType, but the no-speech replay below is
                // routed by flowType.
                if (currentFlowType.equals("presentation")) {
                    checkSpeech(result, wordList, confidenceList);
                } else if (currentFlowType.equals("comprehension")) {
                    checkSpeechComprehension(result, contentCorrect, wordList, confidenceList);
                }
            } else {
                Log.d("onResultRecognizer", "SpeechNotDetected: " + flowType);
                // With no speech, nowPlaying is set so that onAllAudioComplete continues the flow
                // as if that audio had just ended.
                switch (flowType) {
                    case "presentation":
                        nowPlaying = "presentation";
                        onAllAudioComplete(null);
                        break;
                    case "comprehension":
                        nowPlaying = "comprehension";
                        onAllAudioComplete(null);
                        break;
                }
            }

            isRecording = false;
        }
    }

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
        ConstraintLayout layoutFrameRedo = layoutButton.findViewById(R.id.layout_record_button);
        setImageButtonRes(R.id.layout_record_button, R.drawable.selector_btn_record_neo);
        stopAnimationRecord();
        ImageButton button_redo = layoutFrameRedo.findViewById(R.id.imagebutton_record);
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

    /**
     * Actions run in list order. Counters and attempts are reset before each action, so every jump
     * starts the next question with fresh counts.
     */
    private void doActions(List<LessonDataMaster.ActionValue> actionValues) {
        for (LessonDataMaster.ActionValue action : actionValues) {
            resetAmountPressAndAttempt();
            Log.d(getClass().getSimpleName(), "postActions - doActions: " + action.type);
            switch (action.type) {
                case "finishLesson":
                    LessonDataMaster.FlowLesson flowLesson = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
                    currentFlowPosition = 0;
                    // Places the playlist position past the last index (5 playlists give 6) before
                    // runPlaylist is called.
                    currentPlaylistPosition = flowLesson.playlistList.size() + 1;
                    runPlaylist();
                    break;
                case "goToPlaylist":
                    currentFlowPosition = 0;
                    currentFlowQuestionPosition = 0;
                    // Action values are read as Number, so a value of 3.0 parsed as a double still
                    // gives position 3.
                    currentPlaylistPosition = ((Number) action.values[0]).intValue();
                    runPlaylist();
                    break;
                case "goToNextPlaylist":
                    // Report data is collected before the position advances, so it belongs to the
                    // playlist that just ended.
                    collectReportData();
                    currentFlowPosition = 0;
                    currentPlaylistPosition = currentPlaylistPosition + 1;
                    runPlaylist();
                    break;
                case "goToPresentation":
                    Log.d(getClass().getSimpleName(), "goToPresentation: " + ((Number) action.values[0]).intValue());
                    // RuntimeException covers a value that is not a Number and an empty values
                    // array. Either one is logged and the action does nothing.
                    try {
                        resetAmountPressAndAttempt();
                        currentFlowPosition = ((Number) action.values[0]).intValue();
                        runFlowPresentation(true, false);
                    } catch (RuntimeException e) {
                        Log.e(getClass().getSimpleName(), "Can not parse Integer in action values " + action.id + " | " + e.getMessage());
                    }
                    break;
                case "goToPresentationRandom":
                    Random rand = new Random();
                    // Picks one of the listed flow positions, each with equal chance.
                    int randIndex = rand.nextInt(action.values.length);
                    try {
                        resetAmountPressAndAttempt();
                        currentFlowPosition = ((Number) action.values[randIndex]).intValue();
                        runFlowPresentation(true, false);
                    } catch (RuntimeException e) {
                        Log.e(getClass().getSimpleName(), "Can not parse Integer in action values " + action.id + " | " + e.getMessage());
                    }
                    break;
                case "autoJumpComprehensions":
                    currentFlowPosition = 0;
                    LessonDataMaster.FlowLesson flowLessonComprehension = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
                    flowLessonComprehension.playlistList.get(currentFlowPosition);
                    // Scans from the first playlist and runs only the first one that is a
                    // comprehension and passes the shuffler level check. If none matches, nothing
                    // runs. The break leaves only this loop.
                    for (int p = currentFlowPosition; p < flowLessonComprehension.playlistList.size(); p++) {
                        LessonDataMaster.Playlist playlist = flowLessonComprehension.playlistList.get(p);
                        boolean isComprehension = playlist.flowType.equals("comprehension");
                        boolean shuffleLvlTrue = checkShufflerLevel(playlist.shufflerLevel);
                        // The single & evaluates both sides, so checkShufflerLevel runs even for
                        // playlists that are not comprehensions.
                        if (shuffleLvlTrue & isComprehension) {
                            currentPlaylistPosition = p;
                            runPlaylist();
                            break;
                        }
                    }
                    break;
            }
        }
    }

    private void addComprehensionIdx(int comprehensionIdx) {
        // A weight never goes below zero. Correct answers decrement temporaryQw, and this clamps
        // it when it is stored.
        if (temporaryQw < 0) temporaryQw = 0;
        QuestionWeight questionWeight = new QuestionWeight();
        questionWeight.setIndex(comprehensionIdx);
        questionWeight.setWeight(temporaryQw);
        long currentTimeMillis = System.currentTimeMillis();
        questionWeight.setDate(currentTimeMillis);
        Log.d(getClass().getSimpleName(), "updateQW - comprehensionIdx: " + comprehensionIdx + ", qw: " + questionWeight.getWeight() + ", date: " + questionWeight.getDate());

        // Only an existing entry is replaced. If no entry has this index, the list is left
        // unchanged.
        for (int i = 0; i < tempListOfQW.size(); i++) {
            QuestionWeight qw = (QuestionWeight) tempListOfQW.get(i);
            if (qw.getIndex() == comprehensionIdx) {
                tempListOfQW.set(qw.getIndex(), questionWeight);
            }
        }
    }

    /*
     * Entry, answer checking
     * ---------------------------------------------------------------------------------------------
     */
    private void checkSpeechComprehension(String userAnswer, String correctAnswer, List<String> words, List<Double> probabilities) {
        //shuffler
        float currentLevel = Float.parseFloat(DSAPreferences.getInstance(context).getCurrentLevel());
        // Random playlists always score against the first chosen index. Other playlists use the
        // entry at currentFlowPosition.
        boolean isRandom = type.equals("random");
        int comprehensionIdx = isRandom ? chosenPlaylistFlowIndexes.get(0) : chosenPlaylistFlowIndexes.get(currentFlowPosition);
        int correctAnswerIdx = 0;
        LessonDataMaster.Comprehension comprehension = comprehensionList.get(comprehensionIdx);

        initComprehensionInfo(comprehension);
        correctAnswers.add(correctAnswer);
        userAnswers.add(userAnswer);
        finishTime = AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime());
        userResponse.setDuration(buttonManager.getAnswerDuration());

        // Only the speech recognition path scores the answer. In compare mode the recording is
        // played back instead.
        if (isSr) {
            buttonManager.enableCountdown(false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
            totalSrAttempt += 1;
            printLogPoints();

            List<String> dynamicDictionary = speechRecognizerManager.getRecognizer().getDynamicDictionary().getUnsupportedWords();

            String processedCorrectAnswer = AppUtil.processStringSrNumberCorrectAnswer(correctAnswer, currentSrNumber, dynamicDictionary);
            SpeechResult speechResult = AppUtil.getSpeechResultScores(context, userAnswer, processedCorrectAnswer, correctAnswer, currentSrNumber, words, probabilities, dynamicDictionary, Constant.ignoreWords);
            String result = speechResult.getHtmlResult();

            if (isShowSrResult) {
                textViewQuestionText.setVisibility(View.VISIBLE);
            }
            textViewQuestionText.setText(Html.fromHtml(result), TextView.BufferType.SPANNABLE);
            userResponse.setUserAnswerTextOnScreen(speechResult.getUserAnswerTextOnScreen());

            boolean srToleranceCorrect;
            float lvl;
            String audioCorrectness;
            int isCorrect;
            // A case-insensitive exact match with the processed question text counts as correct
            // without the tolerance check. Otherwise the bad, fair and good word counts decide.
            if (!userAnswer.equalsIgnoreCase(processedCorrectAnswer)) {
                srToleranceCorrect = appUtil.calculateSrTolerance(speechResult.getTotalWordsCount(), speechResult.getBadAnswerCount(), speechResult.getFairAnswerCount(), speechResult.getGoodAnswerCount(), newStudyPathManager.getSrToleranceId());
                if (!srToleranceCorrect) {
                    playAudioEffect(false);
                    disableAllButton();

                    isWaitingAnswer = true;
                    audioCorrectness = comprehension.type.equalsIgnoreCase("srAnswer") ? comprehension.incorrectResponse : "SRIncorrect";
                    // The attempt is counted before the limit check, so the failing attempt itself
                    // can reach MAX_SR_ATTEMPT_ANSWER_COMPREHENSION.
                    incrementAnswerAttempt(false);
                    // When attempts run out, the question is closed as finished. Progress
                    // advances, waiting stops, and the teacher plays the correct answer instead of
                    // the incorrect response.
                    if (CURRENT_ANSWER_ATTEMPT >= MAX_SR_ATTEMPT_ANSWER_COMPREHENSION) {
                        isQuestionRepeated = false;
                        progressBar.setProgress(progressBar.getProgress() + 1);
                        isWaitingAnswer = false;
                        audioCorrectness = "correctAnswerIsSR";
                    } else if (AMOUNT_OF_PRESS_REDO == 0) {
                        // Attempts are recorded only while redo has not been pressed, so a redone
                        // question adds no extra entries.
                        arraySrAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                        arraySrAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                        printLogPoints();
                    }

                    lvl = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName, lessonDataMaster.lessonName, currentLevel, true, false);
                    setCurrentShufflerLvl(lvl);

                    isCorrect = 0;
                } else {
                    temporaryQw--;
                    totalSrCorrect++;
                    printLogPoints();

                    isWaitingAnswer = false;
                    isQuestionRepeated = false;
                    playAudioEffect(true);
                    disableAllButton();

                    progressBar.setProgress(progressBar.getProgress() + 1);
                    audioCorrectness = comprehension.type.equalsIgnoreCase("srAnswer") ? comprehension.correctResponse : "SRCorrect";
                    int point;
                    // Points from the lesson's srPoints array take precedence. The built-in point
                    // system is used only when that array is null or empty.
                    if (srPoints != null && srPoints.length > 0) {
                        point = AppUtil.calculateSRPointFromJson(context, CURRENT_ANSWER_ATTEMPT, MAX_SR_ATTEMPT_ANSWER_COMPREHENSION, srPoints);
                    } else {
                        boolean isBasicModel = lessonModel.equalsIgnoreCase("basic");
                        point = AppUtil.calculatePointSystem(context, "type_pointsytem_quiz_correct", CURRENT_STEP, CURRENT_ANSWER_ATTEMPT, isBasicModel);
                    }
                    pointsInteractivityAnswering += point;
                    setPointInDrawer();
                    startAnimationPoint(point);

                    if (AMOUNT_OF_PRESS_REDO == 0) {
                        // Recorded before the attempt counter is incremented, so a first-try
                        // success stores 1.
                        arraySrAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                        arraySrAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                        printLogPoints();
                    }

                    incrementAnswerAttempt(true);
                    lvl = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName, lessonDataMaster.lessonName, currentLevel, true, true);
                    setCurrentShufflerLvl(lvl);

                    isCorrect = 1;
                }

            } else {
                temporaryQw--;
                totalSrCorrect++;
                printLogPoints();

                isWaitingAnswer = false;
                isQuestionRepeated = false;
                playAudioEffect(true);
                disableAllButton();

                progressBar.setProgress(progressBar.getProgress() + 1);
                audioCorrectness = comprehension.type.equalsIgnoreCase("srAnswer") ? comprehension.correctResponse : "SRCorrect";
                int point;
                if (srPoints != null && srPoints.length > 0) {
                    point = AppUtil.calculateSRPointFromJson(context, CURRENT_ANSWER_ATTEMPT, MAX_SR_ATTEMPT_ANSWER_COMPREHENSION, srPoints);
                } else {
                    boolean isBasicModel = lessonModel.equalsIgnoreCase("basic");
                    point = AppUtil.calculatePointSystem(context, "type_pointsytem_quiz_correct", CURRENT_STEP, CURRENT_ANSWER_ATTEMPT, isBasicModel);
                }
                pointsInteractivityAnswering += point;
                setPointInDrawer();
                startAnimationPoint(point);

                if (AMOUNT_OF_PRESS_REDO == 0) {
                    arraySrAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                    arraySrAnswerAttempts.add(CURRENT_ANSWER_ATTEMPT + 1);
                    printLogPoints();
                }

                incrementAnswerAttempt(true);
                lvl = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName, lessonDataMaster.lessonName, currentLevel, true, true);
                setCurrentShufflerLvl(lvl);

                isCorrect = 1;
            }

            //Set shuffle lvl
            String strCurrentLvl = String.format(Locale.ROOT, "%.1f", lvl);
            Log.d("to_save1", strCurrentLvl);
            DSAPreferences.getInstance(context).setCurrentLevel(strCurrentLvl);
            //shuffler end

            //get correct answer
            LessonDataMaster.Option correctOption = null;
            // If several options are marked correct, the last one wins. If none is, correctOption
            // stays null and null is passed on.
            for (int i = 0; i < comprehension.options.size(); i++) {
                if (comprehension.options.get(i).isCorrect) {
                    correctAnswerIdx = i;
                    correctOption = comprehension.options.get(correctAnswerIdx);
                }
            }
            //Log data
            dataCollection(isCorrect);
            addComprehensionIdx(comprehensionIdx);

            // Copied into final locals so the anonymous Runnable can capture them.
            String finalAudioCorrectness = audioCorrectness;
            LessonDataMaster.Option finalCorrectOption = correctOption;
            findTeacherResponse = new Runnable() {
                @Override
                public void run() {
                    findTeacherResponseIndex(finalAudioCorrectness, finalCorrectOption);
                }
            };
            // The teacher response runs one second later on myHandler. The Runnable is kept in a
            // field, so it stays reachable after this method returns.
            myHandler.postDelayed(findTeacherResponse, 1000);

        } else if (isCompare) {
            playAudioCompare();
        }
    }

    /*
     * Permission
     * ---------------------------------------------------------------------------------------------
     */
    private void markAsAsked(String permission) {
        // A stored value of false means the permission was already asked. clearMarkAsAsked stores
        // true to allow asking again.
        sharedPreferences.edit().putBoolean(permission, false).apply();
    }

    private void clearMarkAsAsked(String permission) {
        sharedPreferences.edit().putBoolean(permission, true).apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // This case handles request code 104. Playback starts if at least one requested
            // permission is granted, even when others were rejected.
            case ALL_PERMISSIONS_RESULT: {
                boolean hasPermission = false;
                for (String perm : permissionsToRequest) {
                    if (hasPermission(perm)) {
                        hasPermission = true;
                    } else {
                        permissionsRejected.add(perm);
                    }
                }

                boolean shouldAsk = false;
                if (permissionsRejected.size() > 0) {
                    shouldAsk = true;
                }

                if (hasPermission) {
                    runPlaylist();
                }

                if (shouldAsk) {
                    showPostRequestDialog();
                }
            }
            break;
        }
    }

    private void showPostRequestDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The count comes from permissionsRejected, which onRequestPermissionsResult adds to.
        builder.setMessage(permissionsRejected.size() + " permission(s) were rejected. Allow to Ask Again?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                for (String permission : permissionsRejected) {
                    clearMarkAsAsked(permission);
                }
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /*
     * Audio Manager
     */
    private void playAudioCompare() {
        // Sets the flag that hides the hold-to-speak pop-up, and disables replay, record and text
        // while the comparison plays.
        tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", true);
        nowPlaying = "audio_compare";
        showOverlayLayout(true);
        isCompare = true;
        setImageButtonRes(R.id.layout_record_button, R.drawable.btn_earphone_neo);
        buttonManager.setEnableButton(false, R.id.layout_replay_button, R.id.layout_record_button, R.id.layout_text_button);
        compareThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Recorder playback runs off the UI thread. Views are touched only inside
                // runOnUiThread.
                final RapidRecorder rapidRecorder = speechRecognizerManager.getRecognizer().getRapidRecorder();
                try {
                    rapidRecorder.play(null);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Once the recording is no longer playing, the original plays after 1500
                        // ms, unless the lesson was paused in the meantime.
                        if (!rapidRecorder.isPlaying()) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isPaused) {
                                        Log.d("T_TAudio", "Start Audio Original");
                                        nowPlaying = "audio_original";
                                        isWaitingAnswer = false;

                                        List<String> audioFileList = new ArrayList<>();
                                        audioFileList.add(audioDirectory + "/" + currentMediaName);

                                        boolean isMute = false;
                                        Log.d(getClass().getSimpleName(), "playing audio original - currentMediaName: " + currentMediaName + " | currentVideoViewId: " + currentVideoViewId);
                                        // For an .mp4 original the audio player is muted, and the
                                        // video view is refreshed when an id for it is known.
                                        if (currentMediaName.contains(".mp4")) {
                                            isMute = true;
                                            if (!currentVideoViewId.equals("")) {
                                                viewGenerateManager.manageContentView(currentVideoViewId, "video", currentMediaName, currentMediaName, false, currentText, currentTextResponse);
                                            }
                                        }

                                        setImageButtonRes(R.id.layout_record_button, R.drawable.btn_compare_neo);
                                        audioManager.setAudioFiles(audioFileList).setMute(isMute).play();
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

    private void resetButtonRecord() {
        setImageButtonRes(R.id.layout_record_button, R.drawable.selector_btn_record_neo);
        setImageButtonRes(R.id.layout_replay_button, R.drawable.selector_btn_repeat_neo);
        setRecordButtonClick(layoutButton.findViewById(R.id.layout_record_button));
    }

    private void setRecordButtonClick(View view) {
        if (view.findViewById(R.id.imagebutton_record) != null) {
            buttonManager.setButtonClick(view.findViewById(R.id.imagebutton_record));
        }
    }

    /*
     * Others
     * ---------------------------------------------------------------------------------------------
     */
    private void resetAmountPressAndAttempt() {
        // Full reset between questions. It also clears the answer and timeout attempts, the redo
        // and speech-detected counts, and counterLeft, which resetAmountPress keeps.
        counterLeft = 0f;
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

    /**
     * Clears only the button press counts and the timeout. Answer attempts survive, so a
     * question's attempt limit still applies.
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

    private void showOverlayLayout(boolean flag) {
        // INVISIBLE keeps the overlay's space in the layout. Only this overlay's state is tracked
        // in a flag; the button overlay has none.
        isOverlayLayoutShown = flag;
        overlayLayout.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
    }

    private void showOverlayLayoutButton(boolean flag) {
        overlayLayoutButton.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void resumeDialogCallback() {
        mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        addActionToTimeInformation("resume");
        // A cancelled Timer cannot be rescheduled, so each resume creates a new one.
        // onShowPauseDialog cancels it again.
        startDurationTimer();
        // Clears every pending runnable on this handler, not just an earlier resume. The 1000 ms
        // delay matches the dialog's close animation.
        myHandler.removeCallbacksAndMessages(null);
        myHandler.postDelayed(new Runnable() {
            public void run() {
                resumeAnimation();
                buttonManager.enableClickAllButton();
                showOverlayLayout(false);
                showOverlayLayoutButton(false);
            }
        }, 1000);
    }

    @Override
    public void exitDialogCallback() {
        // Trial users leave straight to sign-in without the exit confirmation, and the decrypted
        // lesson file is not deleted.
        if (DSAPreferences.isStudyTrial(context)) {
            startActivity(new Intent(context, SignInActivity.class));
            mListener.onActivityFinish();
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        exitReminderDialog = CustomAlertDialog.newInstance(context, getString(R.string.title_exit_lesson),
                getString(R.string.message_exit_lesson))
                .setButton(getString(R.string.button_yes), getString(R.string.button_no), new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        if (dialogFragment != null) dialogFragment.dismiss();
                        // Removes the decrypted lesson copy before any navigation, on every
                        // confirmed exit path.
                        deleteDecryptedJson();
                        if (isLikedLesson) {
                            // isGoToTeacher() is not a plain check. When it returns true it has
                            // already started the teacher screen and finished the activity.
                            if (!isGoToTeacher()) {
                                // Liked lessons outside teacher mode finish with result 7. Every
                                // other non-menu exit finishes with 0.
                                mListener.onFragmentFinish(LessonFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_MY_LESSONS, false);
                                return;
                            }
                            if (isNeoJR) {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("my_lessons_return", true);
                                startActivity(new Intent(context, MyLessonsNeoJRActivity.class)
                                        .putExtras(bundle)
                                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                                requireActivity().finish();
                            }
                        } else if (isUserTypeMenu) {
                            startActivity(new Intent(requireContext(), ProMenuActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                            requireActivity().finish();
                        } else
                            mListener.onFragmentFinish(LessonFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
                    }

                    @Override
                    public void onNegativePressed() {}
                });

        if (fragmentManager != null)
            exitReminderDialog.show(fragmentManager, "custom_alert_dialog");
    }

    @Override
    public void onShowPauseDialog() {
        // Stops duration counting while paused. The matching restart is in resumeDialogCallback.
        durationTimer.cancel();
        addActionToTimeInformation("pause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(this.getClass().getSimpleName(), "onDestroy");
        audioManager.stop();
        // Clears the keep-screen-on flag that resumeDialogCallback sets.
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

    @Override
    public void onPause() {
        super.onPause();
        // Pausing for a rotation is not reported to the listener.
        if (!isRotate) {
            if (dialogFragment!=null) {
                // When the pause dialog exists, the pause is reported only while it is closing.
                // The flags are forced so the next show() is not blocked by an unfinished
                // animation, and isDialogShown() reads false.
                if (dialogFragment.isOnDismissing) {
                    dialogFragment.setShowDialog(false);
                    dialogFragment.setAnimationFinished(true);
                    mListener.onFragmentPause();
                }
            } else
                mListener.onFragmentPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Animation resumes unless the pause dialog is actually showing.
        if(dialogFragment == null)
            resumeAnimation();
        else {
            Log.d(this.getClass().getSimpleName(), "dialogFragment is not null");
            if (!dialogFragment.isDialogShown())
                resumeAnimation();
        }
    }

    /*
     * Finds the srDatabase index whose text matches the given string, ignoring punctuation and case.
     * */
    private int findUsedSrDatabaseIndex(String whatToSearch) {
        String[] srWords = lessonDataMaster.srDatabase;
        // Both sides are reduced to ASCII letters and digits, which drops spaces too. "Hello,
        // world!" and "hello world" both become helloworld and match. The first match wins, and -1
        // means no match.
        String word = AppUtil.removePunctuation(whatToSearch).replaceAll("[^A-Za-z0-9]", "").trim();

        Log.d("findUsedSrDatabaseIndex", "finding: " + word);
        for (int i = 0; i < srWords.length; i++) {
            Log.d("findUsedSrDatabaseIndex", "srWord index: " + i + " | text: " + srWords[i]);
            String presentationWord = srWords[i].replaceAll("[^A-Za-z0-9]", "").trim();
            if (presentationWord.equalsIgnoreCase(word)) {
                Log.d("findUsedSrDatabaseIndex", "text: " + word + " | found in index sr: " + i);
                return i;
            }
        }

        return -1;
    }

    @Override
    public void onOkClicked(ErrorDialogFragment errorDialogFragment) {
        Log.d("onOkClicked", "Tag: " + errorDialogFragment.getStringTag());
        // An empty tag finishes the fragment. The "no step found" tag retries the playlist
        // instead, and every other tag finishes.
        if(!errorDialogFragment.getStringTag().equals("")){
            switch (errorDialogFragment.getStringTag()){
                case "error_dialog_tag_no_step_found":
                    runPlaylist();
                    break;
                default:
                    mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
                    break;
            }
        } else
            mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
    }

    @Override
    public void onCancelClicked(ErrorDialogFragment errorDialogFragment) {}

    @Override
    public void onStartLessonStart() {
        mProgressDialog.setMessage(getString(R.string.loading_text));
        mProgressDialog.show();
    }

    @Override
    public void onStartLessonSuccess(StartLesson startLesson) {
        mProgressDialog.dismiss();
        // The server start time must be stored before runPlaylist starts the first step.
        startStudyTimeServer = startLesson.getStartStudyTime();

        runPlaylist();
    }

    @Override
    public void onStartLessonFailed(String message) {
        mProgressDialog.dismiss();
        // Both buttons only close the message. Nothing retries the start request.
        CustomAlertDialog.newInstance(context, "", message)
                .setButton(getString(R.string.button_ok), "", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {}

                    @Override
                    public void onNegativePressed() {}
                })
                .show(getChildFragmentManager(), "start_lesson_dialog");
    }

    private void deleteDecryptedJson() {
        // For a lesson json "L1", the file is <unzip folder>/L1/L1-decrypted.json.
        String lessonJsonDecrypted = newStudyPathManager.getCurrentLessonJson() + "-decrypted.json";
        FileManager.deleteFile(FileManager.getDownloadUnzipFolder(context)
                + File.separator + newStudyPathManager.getCurrentLessonJson()
                + File.separator + lessonJsonDecrypted);
    }

    private void setIdAndSLInfo(String lesson_code, String lesson_level, String user_id) {
        RelativeLayout layoutSLInfo = viewFragment.findViewById(R.id.layout_textview_info);
        // The info bar is optional. Layouts without it are left as they are.
        if(layoutSLInfo != null) {
            layoutSLInfo.setVisibility(View.VISIBLE);
            TextView textViewLessonCode = layoutSLInfo.findViewById(R.id.textViewInfoLeft);
            TextView textViewLessonLevel = layoutSLInfo.findViewById(R.id.textViewInfoCenter);
            TextView textViewUserId = layoutSLInfo.findViewById(R.id.textViewInfoRight);

            textViewLessonCode.setText(lesson_code);
            textViewLessonLevel.setText(lesson_level);
            textViewUserId.setText(user_id);
        }
    }

    /**
     * Advances a four-level cursor: response, then question, then flow, then playlist item. When a
     * level runs out it goes back to 0 and the next level moves on, so the playlist only advances
     * after every question of every flow is done.
     */
    private void goNextAfterResponse() {
        // Positions are 0-based, so with 3 responses the cursor moves on while it is at 0 or 1 and
        // rolls over once it reaches 2.
        if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
            currentFlowResponsePosition++;
            runFlowResponse(currentOption, false);
        } else {
            currentFlowResponsePosition = 0;
            viewGenerateManager.resetView();
            currentViewGroupId = "";
            AMOUNT_OF_PRESS_REPLAY = 0;
            Log.d(getClass().getSimpleName(), "nowPlaying = response");

            Log.d(getClass().getSimpleName(), "currentFlowQuestionPosition : " + currentFlowQuestionPosition
                    + " | " + "chosenFlowQuestionIndexes.length: " + chosenFlowQuestionIndexes.size());
            if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                currentFlowQuestionPosition++;
                resetAmountPress();
                runFlowComprehension();
            } else {
                currentFlowQuestionPosition = 0;

                int max;
                // In random mode the number of flows played is randomItems rather than the list
                // size. For example, randomItems 3 gives max 2, so three flows play before the
                // playlist moves on.
                if (type.equals("random")) {
                    max = randomItems-1;
                    // Indexes are regenerated only when another flow will follow, so the last
                    // random flow keeps its indexes for collectReportData.
                    if (currentFlowPosition < max) {
                        generateCurrentIndex();
                        generateIndexWithPriority();
                    }
                } else
                    max = chosenPlaylistFlowIndexes.size() - 1;

                if (currentFlowPosition < max) {
                    currentFlowPosition++;
                    resetAmountPressAndAttempt();
                    runFlowComprehension();
                } else {
                    // Final step of this playlist item: collect report data and move on
                    collectReportData();
                    currentFlowPosition = 0;
                    currentPlaylistPosition++;
                    runPlaylist();
                }
            }
        }
    }

    private String[] getVocabFromSRAction() {
        Log.d("LessonFragment", "getVocabFromSRAction()");

        List<String> sortedVocabList = new ArrayList<>();
        // In random mode the current step is always read from index 0 of
        // chosenPlaylistFlowIndexes. Otherwise it is read at currentFlowPosition.
        int indexStepPlaylist = type.equals("random") ? chosenPlaylistFlowIndexes.get(0) : chosenPlaylistFlowIndexes.get(currentFlowPosition);

        LessonDataMaster.Presentation presentation = presentationList.get(indexStepPlaylist);
        // Only entries of type "srAction" are collected. An entry whose values[0] is missing or
        // not a String throws, is logged by id and is skipped, so the result can be shorter than
        // the action list.
        if (!presentation.getSRActionList().isEmpty())
            for (LessonDataMaster.AdditionalActions a : presentation.getSRActionList()) {
                try {
                    String toCheck = (String) a.values[0];
                    if (a.type.equals("srAction")) {
                        toCheck = AppUtil.processStringSrNumberUpdateVocab(toCheck, a.srNumber);
                        Log.d("LessonFragment", "getVocabFromSRAction - toCheck: " + toCheck);
                        sortedVocabList.add(toCheck);
                    }
                } catch (RuntimeException e) {
                    Log.e(this.getClass().getSimpleName(), "Can not parse String in sr action: " + a.id);
                }
            }

        return sortedVocabList.toArray(new String[sortedVocabList.size()]);
    }

    private void startDurationTimer() {
        durationTimer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                duration++;
                Log.d("TimerTask", "durationTimer: "+ duration);
            }
        };
        // The first run happens immediately, so duration goes from its starting -1 to 0 at once
        // and then rises by 1 each second.
        durationTimer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    private Runnable getDurationRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                duration++;
                Log.d("TIMERXXX", duration+"");
            }
        };
    }

    /**
     * On first use every comprehension is inserted at once. Otherwise each comprehension id is
     * inserted one by one. The stored list is then appended to tempListOfQW, so calling this twice
     * duplicates its entries.
     */
    private void setQW() {
        ArrayList<Object> listOfQwFromPrefs = DSAPreferences.getListOfQW(context, getQuestionKey());
        if (comprehensionList != null) {
            if (listOfQwFromPrefs.size() == 0) {
                appUtil.insertAllQW(context, getQuestionKey(), comprehensionList);
            } else {
                for (int i = 0; i < comprehensionList.size(); i++)
                    appUtil.insertQW(context, getQuestionKey(), comprehensionList.get(i).comprehensionId, 3, 0L);
            }
        }

        ArrayList<Object> listOfQwFromPrefsTemp = DSAPreferences.getListOfQW(context, getQuestionKey());
        tempListOfQW.addAll(listOfQwFromPrefsTemp);
    }

    /**
     * Writes back only the weights whose index appears in qwLastPlayed. The stored list position
     * is taken from that index, so each stored index must be a valid position in the saved list.
     */
    private void saveQW() {
        if (isUsingQW) {
            ArrayList<Object> listOfQwFromPrefs = DSAPreferences.getListOfQW(context, getQuestionKey());
            if (!tempListOfQW.isEmpty()) {
                for (int i = 0; i < tempListOfQW.size(); i++) {
                    QuestionWeight qw = (QuestionWeight) tempListOfQW.get(i);
                    if (!qwLastPlayed.isEmpty())
                        for (int j = 0; j < qwLastPlayed.size(); j++) {
                            if (qw.getIndex() == qwLastPlayed.get(j)) {
                                listOfQwFromPrefs.set(qwLastPlayed.get(j), qw);
                            }
                        }
                }
            }
            DSAPreferences.setListOfQW(context, getQuestionKey(), listOfQwFromPrefs);
        }
    }

    /**
     * Adds the page key to the shared teacherBundle before launching, so the bundle is changed in
     * place.
     */
    private boolean isGoToTeacher() {
        if (isTeacher) {
            teacherBundle.putString("page", "teacher_my_lessons_screen");
            startActivity(new Intent(context, MyLessonsTeacherActivity.class)
                    .putExtras(teacherBundle)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            requireActivity().finish();
            return true;
        } else return false;
    }

    @Override
    public void onTimerCancel() {  }

    @Override
    public void onErrorRecognizer() {

    }

    @Override
    public void onButtonPopulated() {

    }

    @Override
    public void onViewGeneratedOnce() {

    }

    @Override
    public void onUpdateVocabStart() {

    }

    @Override
    public void onAnimationStart() {

    }

    @Override
    public void onAnimationCancel() {

    }

    @Override
    public void onAnimationRepeat() {

    }

    public static class PauseDialog extends DialogFragment {
        Fonts fonts;
        Context context;
        public boolean isShow = false, isAnimationFinished = true, isOnDismissing = false;
        PauseDialogListener listener;

        /**
         * The framework recreates dialog fragments through the no-arg constructor. That leaves
         * listener null, which onAttach handles by dismissing.
         */
        public PauseDialog() {   }
        public PauseDialog(PauseDialogListener resumeDialogListener) {
            this.listener = resumeDialogListener;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Without a listener neither resume nor exit can be delivered, so the dialog is closed
            // right away.
            if (listener == null) dismiss();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            getDialog().getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Light);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Back acts like Resume and is ignored while an animation is running.
            Dialog dialog = new Dialog(getContext(), getTheme()) {
                public void onBackPressed() {
                    if (isAnimationFinished) {
                        if (listener == null) dismiss();
                        else {
                            listener.resumeDialogCallback();
                            dismiss();
                        }
                    }
                }
            };
            Drawable color = new ColorDrawable(ContextCompat.getColor(this.getContext(), R.color.dyned_pause_dialog_bg));
            // An alpha of 150 out of 255 leaves the background about 59% opaque.
            color.setAlpha(150);
            dialog.getWindow().setBackgroundDrawable(color);
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.pause_layout, container, false);

            context = view.getContext();
            fonts = new Fonts(context);

            ImageButton bResume = view.findViewById(R.id.buttonResume);
            ImageButton bExit = view.findViewById(R.id.buttonExit);
            bResume.setOnClickListener(onButtonDialogResumeClicked);
            bExit.setOnClickListener(onButtonDialogExitClicked);

            TextView textViewPause = view.findViewById(R.id.textViewResumePause);
            TextView textViewExit = view.findViewById(R.id.textViewExitPause);

            textViewPause.setTypeface(fonts.fontRegular());
            textViewExit.setTypeface(fonts.fontRegular());

            return view;
        }

        @Override
        public void show(@NonNull FragmentManager manager, @Nullable String tag) {
            // Calls made during the 1000 ms open or close animation are ignored. isShow only
            // becomes true after the animation, so isDialogShown() stays false while the dialog is
            // opening.
            if (isAnimationFinished) {
                super.show(manager, tag);
                isOnDismissing = false;
                listener.onShowPauseDialog();
                isAnimationFinished = false;
                new Handler().postDelayed(() -> {
                    isAnimationFinished = true;
                    isShow = true;
                }, 1000);
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // A dismiss that arrives during an animation is dropped without calling super, so the
            // dialog stays up.
            if (isAnimationFinished) {
                super.onDismiss(dialog);
                isOnDismissing = true;
                isAnimationFinished = false;
                new Handler().postDelayed(() -> {
                    isAnimationFinished = true;
                    isShow = false;
                }, 1000);
            }
        }

        /**
         * Exit is not gated on the animation flag, unlike Resume.
         */
        private View.OnClickListener onButtonDialogExitClicked = v -> {
            if (listener == null) dismiss();
            else listener.exitDialogCallback();
        };
        private View.OnClickListener onButtonDialogResumeClicked = v -> {
            if (isAnimationFinished) {
                if (listener == null) dismiss();
                else {
                    listener.resumeDialogCallback();
                    dismiss();
                }
            }
        };

        public boolean isDialogShown() {
            return isShow;
        }

        public void setAnimationFinished(boolean animationFinished) {
            this.isAnimationFinished = animationFinished;
        }

        public void setShowDialog(boolean showDialog) {
            this.isShow = showDialog;
        }
    }

}
