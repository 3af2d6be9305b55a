package com.belnenex.nsa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.impl.ComprehensionListenerImpl;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.PauseDialogListener;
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
import com.belnenex.nsa.model.DsaStudyRecord;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.model.UserResponse;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.ui.MultiDirectionSlidingDrawer;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.SpeechRecognizerManager;
import com.belnenex.nsa.util.TinyDB;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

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
    private int currentFlowPosition = 0;
    private int currentPlaylistPosition = 0;
    private int currentFlowQuestionPosition = 0;
    private int currentFlowResponsePosition = 0;
    private int currentFlowPositionThatHasRepeat = 0;
    private int currentDelayTime = 0;
    private int currentQw;
    private int currentMediaDuration = 0;
    private int randomItems = 0;
    private int flowIndex;
    private int maxProgress = 0;
    private int temporaryQw;
    private float counterLeft;
    /**
     * This is a boxed Integer that starts as null. Unboxing it into an int before a value is
     * assigned throws NullPointerException.
     */
    private Integer timerTimeoutMillis = null;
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
    private float[] srDelays = null;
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
    private final ArrayList<Integer> indexPlaying = new ArrayList<>();
    private ArrayList<Integer> indexPresentationPlayed = new ArrayList<>();
    private ArrayList<Integer> indexComprehensionPlayed = new ArrayList<>();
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

}
