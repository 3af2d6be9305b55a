package com.belnenex.nsa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.impl.ComprehensionListenerImplMT;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.RepeatedLessonListener;
import com.belnenex.nsa.listener.StartLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.AnimationManager;
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.ComprehensionInformation;
import com.belnenex.nsa.model.DataCollection;
import com.belnenex.nsa.model.DataCollectionOption;
import com.belnenex.nsa.model.DsaNextStudy;
import com.belnenex.nsa.model.DsaStudyRecord;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.model.StudyPathLessonInformation;
import com.belnenex.nsa.model.UserResponse;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.ui.MultiDirectionSlidingDrawer;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.SpeechRecognizerManager;
import com.belnenex.nsa.util.TinyDB;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment that runs a mastery test lesson. It receives animation, button, view, audio,
 * speech-recognition, pause-dialog, lesson-start, error-dialog, study-record and repeated-lesson
 * callbacks, so all of these arrive on this one instance.
 */
public class LessonMasteryTestFragment extends Fragment implements AnimationListener, ButtonListener, ViewListener,
        AudioListener, SpeechRecognizerListener, PauseDialogListener, StartLessonListener,
        ErrorDialogFragment.OnDialogFragmentClickListener, StudyRecordResponseListener, RepeatedLessonListener {
    private static final int ALL_PERMISSIONS_RESULT = 104;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String COMPREHENSION_TYPE_FILL_IN = "fillOnTheBlank";
    private static final String COMPREHENSION_TYPE_INPUT_ANSWER = "inputAnswer";
    private static final String NOW_PLAYING_AUDIO_EFFECT = "audio_effect";
    private static final String NOW_PLAYING_AUDIO_ORIGINAL = "audio_original";
    private static final String NOW_PLAYING_COMPREHENSION = "comprehension";
    private static final String NOW_PLAYING_CONTINUE = "continue";
    private static final String NOW_PLAYING_LESSON_END = "lesson_end";
    private static final String NOW_PLAYING_LESSON_TIME_UP = "lesson_time_up";
    private static final String NOW_PLAYING_NO_INTERACTION = "no_interaction";
    private static final String NOW_PLAYING_PRESENTATION = "presentation";
    private static final String NOW_PLAYING_RESPONSE = "response";
    private static final String NOW_PLAYING_RESPONSE_INCORRECT = "response_incorrect";
    private static final String NOW_PLAYING_TEACHER_RESPONSE = "teacher_response";
    List<LessonDataMaster.AnimationGroup> animationGroupList;
    private AnimationManager animationManager;
    private AppUtil appUtil;
    private AudioManager audioManager;
    private ButtonManager buttonManager;
    private String mParam1;
    private String mParam2;
    private FragmentListener mListener;
    private DownloadManager network;
    private NewStudyPathManager newStudyPathManager;
    private Handler myHandler;
    private Context context;
    private SpeechRecognizerManager speechRecognizerManager;
    private Runnable findTeacherResponse;
    private Fonts fonts;
    private TextView textViewQuestionText;
    private TextView textViewPoint, textViewSlidePoint;
    private RelativeLayout viewContent;
    private View viewFragment;
    private LinearLayout layoutButton;
    private RelativeLayout viewMaster;
    private List<LessonDataMaster.Response> currentResponses;
    private ViewGeneratorManager viewGenerateManager = null;
    private String[] currentSrNumber;
    private int currentComprehensionNumber = 0;
    private int currentFlowPosition = 0;
    private int currentPlaylistPosition = 0;
    private int currentFlowQuestionPosition = 0;
    private int currentFlowResponsePosition = 0;
    private int currentFlowPositionThatHasRepeat = 0;
    private int currentMediaDuration = 0;
    private int currentDelayTime = 0;
    private boolean isStartRecognizer = false;
    private boolean isProgress = false;
    private ProgressBar progressBar;
    private Integer correctPoint = null;
    private boolean isRotate;
    private String nowPlaying = "";
    private View overlayLayoutButton, overlayLayout;
    private String currentViewGroupId = "";
    private String currentText = "";
    private boolean isOverlayLayoutShown = false;
    private String contentCorrect = "";
    private boolean isAutoNextMedia = false;
    private boolean isDelay = false;
    private boolean isThisRepeat = false;
    private boolean isThisText = false;
    private boolean isThisRecord = false;
    private boolean isRecording = false;
    private String presentationCorrectResponse = "";
    private ArrayList<String> permissionsToRequest;
    private ArrayList<String> permissionsRejected;
    private DsaStudyRecord dsaStudyRecord, dsaStudyRecordToBeSent;
    private CustomAlertDialog timeUpDialog, exitReminderDialog;
    private ProgressDialog mProgressDialog;
    private boolean isButtonRecordReleased = false;
    private String presentationInCorrectResponse = "";
    private String currentMediaName = "";
    private String currentVideoViewId = "";
    private CountDownTimer countDownTimerText;
    private CountDownTimer countDownTimerMasteryTest;
    private String audioDirectory = "";
    LessonDataMaster lessonDataMaster;
    List<String> userAnswers, correctAnswers;
    List<Integer> userIds;
    List<Integer> flowResponseIndexes, chosenFlowQuestionIndexes, chosenPlaylistFlowIndexes;
    List<DataCollectionOption> dcOptions;
    private String currentFlowType = "";
    private String currentComprehensionType = "";
    private Date startingAt, finishAt;
    List<LessonDataMaster.Comprehension> comprehensionList;
    List<LessonDataMaster.Presentation> presentationList;
    List<LessonDataMaster.TeacherResponse> teacherResponseList;
    ComprehensionListenerImplMT comprehensionListener;
    ComprehensionInformation comprehensionInformation;
    private MultiDirectionSlidingDrawer mDrawer;
    LessonDataMaster.Option currentOption;
    private String startStudyTimeServer = "";
    private DataCollection dataCollection;
    UserResponse userResponse;
    private boolean isSettingUp = false;
    private float counterLeft;
    private PauseDialog dialogFragment;
    public Runnable durationRunnable;
    public Timer durationTimer;
    String finishTime;
    private int flowIndex;
    private MainActivity mainActivity;
    public long masteryTestDuration;
    private SharedPreferences sharedPreferences;
    String startTime;
    private TextView textViewMasteryTestDuration;
    public TimerTask timerTask;
    private TinyDB tinyDb;
    private DsaUserData.UserDetails userDetails;
    private int wordsCorrect;
    private Integer timerTimeoutMillis = null;
    private boolean isWaitingAnswer = false;
    private boolean isPaused = false;
    private boolean isAutoRecord = false;
    private boolean isSr = false;
    private boolean isCompare = false;
    private boolean isRedo = false;
    private boolean isTimerShow = false;
    private boolean isShowSrResult = true;
    private boolean isExitRules = false;
    private boolean useGramPerIndex = false;
    private boolean isAllowViewInterruption = false;
    private boolean isButtonRecordPressed = false;
    public boolean isStudyRecordBeingSent = false;
    public ArrayList<Object> clickedViewTagList = new ArrayList<>();
    private boolean isUserTypeMenu = false;
    public int AMOUNT_OF_PRESS_REPLAY = 0;
    public int AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
    public int AMOUNT_OF_PRESS_TEXT = 0;
    public int AMOUNT_OF_PRESS_TEXT_RESPONSE = 0;
    public int CURRENT_ANSWER_ATTEMPT = 0;
    public int CURRENT_ANSWER_ATTEMPT_CP = 0;
    public int CURRENT_ATTEMPT_ANSWER_SR_CP = 0;
    public int CURRENT_TIMEOUT_ATTEMPT = 0;
    /**
     * Both timeouts are in milliseconds: 15000 is 15 seconds and TIMEOUT_SR's 5000 is 5 seconds.
     */
    public int TIMEOUT_MILLIS = 15000;
    private int AMOUNT_OF_PRESS_RECORD = 0;
    private int AMOUNT_OF_PRESS_COMPARE = 0;
    private int CURRENT_STEP = 0;
    private int MAX_ATTEMPT_ANSWER_VALUE = 1;
    private int MAX_ATTEMPT_ANSWER = 1;
    private int MAX_TIMEOUT_ATTEMPT = 1;
    private int TIMEOUT_SR = 5000;
    private String CURRENT_LEVEL = "0";
    private ArrayList<String> tempKeywordsReordering = new ArrayList<>();
    private Thread compareThread = null;
    private String previousFragment = "";
    String lessonModel = "";
    HashMap<LessonDataMaster.Option, Integer> numberOfOptionClicked = new HashMap<>();
    int tempFlowIndex = -99;
    int tempCorrectAnswer = 0;
    int[] tempFlow = new int[0];
    List<int[]> listTempFlow = new ArrayList<>();
    List<Integer> listTempFlowIndex = new ArrayList<>();
    int numbersOfQuestionToAnswer = 0;
    public int duration = -1;
    public Handler durationHandler = new Handler();
    private int maxProgress = 0;
    private int pastWordsCorrect = 0;
    private int totalAnswerCorrect = 0;
    private int totalAnswerAttempt = 0;
    private int totalSrCorrect = 0;
    private int totalSrAttempt = 0;
    private int totalRepeat = 0;
    private int totalMic = 0;
    private boolean isPartialResult = false;
    private Integer srAttempts = null;
    private float[] srDelays = null;
    private float[] srPoints = null;
    public int AMOUNT_OF_PHRASE_PLAYED = 0;
    public int AMOUNT_OF_CORRECT_ANSWER = 0;
    /**
     * The pattern puts the day first and uses a 24-hour clock. Locale.US keeps the digits and
     * separators the same on any device locale. The time zone is set in onCreate, so times are
     * written in GMT rather than device time. SimpleDateFormat is not thread-safe, so use it only
     * from one thread.
     */
    SimpleDateFormat timeInformationSdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    final ArrayList<String> tempPausedList = new ArrayList<>();
    final ArrayList<String> tempResumedList = new ArrayList<>();
    final String ACTION_TYPE_PAUSE;
    final String ACTION_TYPE_RESUME;

    /**
     * The framework recreates fragments through this no-argument constructor, so it must stay
     * public and take no parameters. The two action-type constants are final and get their only
     * values here.
     */
    public LessonMasteryTestFragment() {
        ACTION_TYPE_PAUSE = "pause";
        ACTION_TYPE_RESUME = "resume";
    }

    /**
     * This only has an effect if called before onCreate. After that, the previous fragment has
     * already been checked and left in place.
     */
    public void addPreviousFragmentTag(String previousFragment) {
        this.previousFragment = previousFragment;
    }

    /**
     * Parameters go into the arguments Bundle instead of fields so they survive the framework
     * recreating the fragment. onCreate reads them back.
     */
    public static LessonMasteryTestFragment newInstance(String param1, String param2) {
        LessonMasteryTestFragment fragment = new LessonMasteryTestFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The zone must be set before anything is formatted with timeInformationSdf. Otherwise the
        // first timestamps would use the device zone.
        timeInformationSdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        // This marks the start of the test session, taken before any setup work below.
        startingAt = GregorianCalendar.getInstance().getTime();
        Log.d("timestamp", "starting at: " + startingAt);
        startDurationTimer();
        // From here on, context and mainActivity must already be non-null. Both are used without
        // checks throughout this method.
        tinyDb = new TinyDB(context);
        fonts = new Fonts(context);
        appUtil = new AppUtil();
        userDetails = DSAPreferences.getUserDetails(context);
        // With no arguments Bundle, mParam1 and mParam2 stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // An empty tag means no earlier fragment was registered, so nothing is removed. With a tag
        // set, that fragment is taken off the back stack as this one starts.
        if (!previousFragment.equals("")) if (mainActivity.getSupportFragmentManager() != null)
            mainActivity.getSupportFragmentManager().beginTransaction().remove(mainActivity.getSupportFragmentManager().findFragmentByTag(previousFragment)).commit();
        // This is true only when the type is present and equals "menu", ignoring case. A null type
        // counts as not menu. userDetails, acl and dsa themselves are dereferenced without checks.
        isUserTypeMenu = userDetails.acl.dsa.type != null && userDetails.acl.dsa.type.equalsIgnoreCase("menu");
        // The hardware volume keys adjust the music stream while the lesson is shown, rather than
        // the ringer.
        mainActivity.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        // Keeps the display awake during the test so the screen does not dim while audio or
        // recognition is running.
        mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Replaces the "0" default with the level stored in preferences.
        CURRENT_LEVEL = DSAPreferences.getInstance(context).getCurrentLevel();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        myHandler = new Handler();
        speechRecognizerManager = new SpeechRecognizerManager(context);
        // The listener is registered right after creation so no recognizer callbacks are lost once
        // recognition starts.
        speechRecognizerManager.addListener(this);
        newStudyPathManager = new NewStudyPathManager(context);
        audioManager = new AudioManager(context, this, "mastery_test");
        // lessonDataMaster is read right below, so this call must stay before any use of it.
        retrieveStudyPathData();

        lessonModel = lessonDataMaster.modelLesson;

        // SRTolerances is an inner class, so it needs a DsaNextStudy instance to be created. That
        // instance is used only for this.
        DsaNextStudy.SRTolerances srTolerances = new DsaNextStudy().new SRTolerances();
        srTolerances.setId(newStudyPathManager.getSrToleranceId());
        srTolerances.setName(newStudyPathManager.getSrToleranceName());

        // The first StudyPathLessonInformation argument is true only when modelLesson equals
        // "mastery_test" exactly, case included. The empty string passed before srTolerances is
        // sent as is.
        dataCollection = new DataCollection(AppUtil.generateSHA256(context), DSAPreferences.getUsername(context), newStudyPathManager.getCurrentCertificationPlan(),
                newStudyPathManager.getCurrentCertificationLevel(), new StudyPathLessonInformation(lessonDataMaster.modelLesson.equals("mastery_test"), lessonDataMaster.courseName, lessonDataMaster.productId, lessonDataMaster.lessonName,
                newStudyPathManager.getCurrentLessonJson(), lessonDataMaster.lessonDescription, newStudyPathManager.getCurrentFlowIndex(), newStudyPathManager.getCurrentStudyPathId(), newStudyPathManager.getCurrentStep(), "", srTolerances));

        // This only logs whether exit rules are present. No behaviour changes here.
        if (lessonDataMaster.exitRules == null) {
            Log.d("ExitRules", "exitRules is null");
        } else {
            Log.d("ExitRules", "exitRules is NOT null");
        }
    }

}
