/*
 * Runs one timed mastery test inside the host activity. It loads the lesson JSON, decrypting it
 * first when no decrypted copy exists. It then plays the playlists of the current study-path step
 * as presentations, comprehension questions and teacher responses, and grades each answer, whether
 * tapped, filled in, reordered, typed or spoken. Control moves through runPlaylist, then
 * runFlowPresentation or runFlowComprehension, then the response runners, and it advances only
 * when the animation, audio, button, timer and speech callbacks fire. Those callbacks read the
 * shared string nowPlaying and four position counters (playlist, flow, question, response) to
 * decide where to go next. On the way it keeps points, attempt totals, the shuffler level and
 * per-answer data. When the lesson ends, time runs out or an exit rule fires, it builds a study
 * record and sends it to the server.
 */
package com.belnenex.nsa.fragment;

import android.Manifest;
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
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.ProMenuActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.impl.ComprehensionListenerImplMT;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.DeleteFolderListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.RepeatedLessonListener;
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
import com.belnenex.nsa.model.ComprehensionInformation;
import com.belnenex.nsa.model.DataCollection;
import com.belnenex.nsa.model.DataCollectionOption;
import com.belnenex.nsa.model.DsaNextStudy;
import com.belnenex.nsa.model.DsaStudyRecord;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.model.LessonDataMaster.ActionValue;
import com.belnenex.nsa.model.LessonDataMaster.Comprehension;
import com.belnenex.nsa.model.LessonDataMaster.FlowLesson;
import com.belnenex.nsa.model.LessonDataMaster.Option;
import com.belnenex.nsa.model.LessonDataMaster.Playlist;
import com.belnenex.nsa.model.NewDsaStudyRecordResponse;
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
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.icaksama.rapidsphinx.RapidRecorder;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Each implemented listener is a callback target for one manager created in onCreate or
 * onCreateView: animation, buttons, generated views, audio, the speech recognizer, the pause
 * dialog, the start-lesson and study-record network calls, and the error dialog.
 */
public class LessonMasteryTestFragment extends Fragment implements AnimationListener, ButtonListener, ViewListener,
        AudioListener, SpeechRecognizerListener, PauseDialogListener, StartLessonListener,
        ErrorDialogFragment.OnDialogFragmentClickListener, StudyRecordResponseListener, RepeatedLessonListener {
    /**
     * Request code given to requestPermissions in initPermissionRequest and checked again in
     * onRequestPermissionsResult.
     */
    private static final int ALL_PERMISSIONS_RESULT = 104;
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * The NOW_PLAYING values equal the literal strings that the methods below compare nowPlaying
     * against, so renaming one of these means changing the matching literals as well.
     */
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
    /**
     * Assigned from the lesson JSON in retrieveStudyPathData and handed to AnimationManager in
     * onCreateView.
     */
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
    /**
     * Main-thread handler for every delayed step (auto-advance, teacher responses, ripple
     * animation). Several methods call removeCallbacksAndMessages(null) on it, which drops all of
     * those pending steps at once.
     */
    private Handler myHandler;
    private Context context;
    private SpeechRecognizerManager speechRecognizerManager;
    /**
     * Built after each graded answer so that resumeAnimation can post it again when the pause came
     * while the answer effect or the teacher response was playing.
     */
    private Runnable findTeacherResponse;
    private Fonts fonts;
    private TextView textViewQuestionText;
    private TextView textViewPoint, textViewSlidePoint;
    private RelativeLayout viewContent;
    private View viewFragment;
    private LinearLayout layoutButton;
    private RelativeLayout viewMaster;
    private List<LessonDataMaster.Response> currentResponses;
    /**
     * Recreated whenever a flow refers to a view group id that differs from currentViewGroupId;
     * otherwise the views already on screen are reused.
     */
    private ViewGeneratorManager viewGenerateManager = null;
    private String[] currentSrNumber;
    /**
     * Counts comprehensions that were answered to the end, skipped or timed out.
     * runFlowComprehension compares it with the comprehension number of each exit rule.
     */
    private int currentComprehensionNumber = 0;
    /**
     * Index into chosenPlaylistFlowIndexes. The question and response positions below index the
     * lists built for the current flow item.
     */
    private int currentFlowPosition = 0;
    private int currentPlaylistPosition = 0;
    private int currentFlowQuestionPosition = 0;
    private int currentFlowResponsePosition = 0;
    /**
     * Position that a replay press jumps back to. It is set to the question, presentation or
     * response position whose item has repeat enabled.
     */
    private int currentFlowPositionThatHasRepeat = 0;
    /**
     * Length reported by onAudioStart for the clip now playing, passed on to countdownShowText.
     */
    private int currentMediaDuration = 0;
    /**
     * Playlist delayTime converted to milliseconds. It is the wait before auto-advance when an
     * item sets isDelay.
     */
    private int currentDelayTime = 0;
    private boolean isStartRecognizer = false;
    private boolean isProgress = false;
    private ProgressBar progressBar;
    /**
     * Point value from the current comprehension. It is only overwritten when a comprehension
     * defines one, and null sends scoring to the default mastery-test rules.
     */
    private Integer correctPoint = null;
    private boolean isRotate;
    /**
     * State switch for the whole fragment. Every callback reads it to decide whether a finished
     * clip or animation means advance, wait for input, grade or finish the lesson.
     */
    private String nowPlaying = "";
    private View overlayLayoutButton, overlayLayout;
    /**
     * Cleared to "" to force the next flow to build its views again even when the id would match.
     */
    private String currentViewGroupId = "";
    private String currentText = "";
    /**
     * Mirrors the overlay visibility so that onViewClicked can ignore single-answer taps while the
     * overlay is up.
     */
    private boolean isOverlayLayoutShown = false;
    private String contentCorrect = "";
    /**
     * When true, the end of the item's audio moves on to the next item without user input. It is
     * forced false whenever the item has no media.
     */
    private boolean isAutoNextMedia = false;
    /**
     * When true, auto-advance waits currentDelayTime before the next item starts.
     */
    private boolean isDelay = false;
    private boolean isThisRepeat = false;
    private boolean isThisText = false;
    private boolean isThisRecord = false;
    /**
     * True from startMicAudio until a recognizer result arrives or cancelRecord runs. Replay, text
     * and option taps cancel a recording while it is true.
     */
    private boolean isRecording = false;
    /**
     * Teacher-response trType keys that presentation speech grading plays after a correct or
     * incorrect attempt.
     */
    private String presentationCorrectResponse = "";
    private ArrayList<String> permissionsToRequest;
    private ArrayList<String> permissionsRejected;
    /**
     * dsaStudyRecord is built by createStudyRecord. dsaStudyRecordToBeSent keeps the last record
     * handed to sendStudyRecord so that the retry dialog can send it again.
     */
    private DsaStudyRecord dsaStudyRecord, dsaStudyRecordToBeSent;
    private CustomAlertDialog timeUpDialog, exitReminderDialog;
    private ProgressDialog mProgressDialog;
    /**
     * Set when the record button is released. If the release comes before the recognizer has
     * started, startMicAudio ends the attempt at once with an empty result.
     */
    private boolean isButtonRecordReleased = false;
    private String presentationInCorrectResponse = "";
    /** only this var that will improve anytime. currentMediaName will be always same
     * as long as not changing to other animation */
    private String currentMediaName = "";
    private String currentVideoViewId = "";
    private CountDownTimer countDownTimerText;
    private CountDownTimer countDownTimerMasteryTest;
    /**
     * Folder of the current lesson. Every media name from the JSON is appended to it as directory
     * plus "/" plus name.
     */
    private String audioDirectory = "";
    LessonDataMaster lessonDataMaster;
    /**
     * Per-answer buffers. initComprehensionInfo recreates them, option taps fill them, and
     * dataCollection copies them into the UserResponse.
     */
    List<String> userAnswers, correctAnswers;
    List<Integer> userIds;
    /**
     * Indexes chosen for the current response sequence, question sequence and playlist. Random
     * types draw new indexes each time the list is built.
     */
    List<Integer> flowResponseIndexes, chosenFlowQuestionIndexes, chosenPlaylistFlowIndexes;
    List<DataCollectionOption> dcOptions;
    private String currentFlowType = "";
    private String currentComprehensionType = "";
    /**
     * Wall-clock bounds of the test. createStudyRecord uses them together with the pause and
     * resume lists to work out the duration interval.
     */
    private Date startingAt, finishAt;
    List<LessonDataMaster.Comprehension> comprehensionList;
    List<LessonDataMaster.Presentation> presentationList;
    List<LessonDataMaster.TeacherResponse> teacherResponseList;
    ComprehensionListenerImplMT comprehensionListener;
    ComprehensionInformation comprehensionInformation;
    private MultiDirectionSlidingDrawer mDrawer;
    LessonDataMaster.Option currentOption;
    /**
     * Start time returned by the server in onStartLessonSuccess. While it stays empty,
     * createStudyRecord falls back to the local startingAt.
     */
    private String startStudyTimeServer = "";
    private DataCollection dataCollection;
    UserResponse userResponse;
    private boolean isSettingUp = false;
    /**
     * Countdown time left, saved by pauseCountdown or pauseAnimation. Zero means nothing can be
     * resumed, so resuming shows the comprehension again from the start.
     */
    private float counterLeft;
    /**
     * Single pause dialog instance, created on first use and reused after that.
     */
    private PauseDialog dialogFragment;
    public Runnable durationRunnable;
    /**
     * Ticks once per second and adds one to duration. It is cancelled on pause and replaced by
     * startDurationTimer on resume, because a cancelled Timer cannot be rescheduled.
     */
    public Timer durationTimer;
    String finishTime;
    private int flowIndex;
    private MainActivity mainActivity;
    /**
     * Total test time in milliseconds from AppUtil.calculateMasteryTestDuration. It drives both
     * the shown time and countDownTimerMasteryTest.
     */
    public long masteryTestDuration;
    private SharedPreferences sharedPreferences;
    String startTime;
    private TextView textViewMasteryTestDuration;
    public TimerTask timerTask;
    private TinyDB tinyDb;
    private DsaUserData.UserDetails userDetails;
    /**
     * Word counts used for partial scoring of typed answers. postAnsweringComprehension scores the
     * difference between them and carries the running total across attempts.
     */
    private int wordsCorrect;
    /**
     * Comprehension duration in milliseconds. While it is null, the reset helpers and
     * onTimerFinish set TIMEOUT_MILLIS back to 15000.
     */
    private Integer timerTimeoutMillis = null;
    /**
     * Decides the main branch of onAllAudioComplete. True means the user still has to answer or
     * retry, so finished audio enables input instead of advancing.
     */
    private boolean isWaitingAnswer = false;
    /**
     * Set by pauseAnimation, or by pauseLesson during setup. The run methods and both animation
     * and audio callbacks do nothing while it is true.
     */
    private boolean isPaused = false;
    private boolean isAutoRecord = false;
    private boolean isSr = false;
    private boolean isCompare = false;
    private boolean isRedo = false;
    private boolean isTimerShow = false;
    private boolean isShowSrResult = true;
    private boolean isExitRules = false;
    private boolean useGramPerIndex = false;
    /**
     * From AppUtil.checkAllowFlowInterruption for the comprehension type. When true, the options
     * can be tapped while media still plays, and a tap stops that media.
     */
    private boolean isAllowViewInterruption = false;
    private boolean isButtonRecordPressed = false;
    /**
     * Set once a record has been handed to the network. It stops resumeAnimation from playing the
     * time-up clip again after the pause dialog closes.
     */
    public boolean isStudyRecordBeingSent = false;
    /**
     * View tags currently selected in a multipleAnswer comprehension, used to toggle a selection
     * off on a second tap.
     */
    public ArrayList<Object> clickedViewTagList = new ArrayList<>();
    private boolean isUserTypeMenu = false;
    /** keeping track of button replay event. */
    public int AMOUNT_OF_PRESS_REPLAY = 0;
    /** once this value reaches 2 the text button can be enabled */
    public int AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
    /**
     * Text-button presses outside responses, passed to the point calculation.
     * AMOUNT_OF_PRESS_TEXT_RESPONSE counts the same inside responses.
     */
    public int AMOUNT_OF_PRESS_TEXT = 0;
    public int AMOUNT_OF_PRESS_TEXT_RESPONSE = 0;
    /**
     * Answer attempts on the current item. It goes up after each graded answer and is compared
     * with MAX_ATTEMPT_ANSWER to choose between a retry and revealing the answer.
     */
    public int CURRENT_ANSWER_ATTEMPT = 0;
    /** For mastery test attempt answer current iteration (used for CP) */
    public int CURRENT_ANSWER_ATTEMPT_CP = 0;
    /**
     * Speech attempts for the whole test. It rises in both startMicAudio and onSpeechDetected and
     * feeds CPManager as the SR attempt count.
     */
    public int CURRENT_ATTEMPT_ANSWER_SR_CP = 0;
    /**
     * Answer-countdown expiries on the current item. onTimerFinish compares it with
     * MAX_TIMEOUT_ATTEMPT, and checkSpeechNoInteraction counts auto-record rounds with it.
     */
    public int CURRENT_TIMEOUT_ATTEMPT = 0;
    /**
     * Answer countdown in milliseconds. A comprehension duration overrides it, and inputAnswer or
     * inputAnswerTypeIn questions raise it to 90000.
     */
    public int TIMEOUT_MILLIS = 15000;
    /** keeping track of button record event. */
    private int AMOUNT_OF_PRESS_RECORD = 0;
    private int AMOUNT_OF_PRESS_COMPARE = 0;
    /** Current step of the study path */
    private int CURRENT_STEP = 0;
    /** Max attempt answer for random group (question) */
    private int MAX_ATTEMPT_ANSWER_VALUE = 1;
    /** Max attempt answer for random group (question) (biasanya dipake dibagian sr) */
    private int MAX_ATTEMPT_ANSWER = 1;
    /**
     * With a value of 1, the first countdown expiry plays a no-interaction prompt and asks again,
     * and the second expiry plays the continue response.
     */
    private int MAX_TIMEOUT_ATTEMPT = 1;
    /**
     * Speech recognizer timeout in milliseconds. setSrDelays picks it from the playlist's srDelays
     * per attempt, with 5000 as the default.
     */
    private int TIMEOUT_SR = 5000;
    /**
     * Text of each correct option tapped in a reordering question, in tap order. It is compared
     * with the comprehension's correctOrder.
     */
    private ArrayList<String> tempKeywordsReordering = new ArrayList<>();
    private Thread compareThread = null;
    private String previousFragment = "";
    String lessonModel = "";
    /**
     * Per-option click count for the fill-in-the-blank types. A second click on the same option
     * removes it again.
     */
    HashMap<LessonDataMaster.Option, Integer> numberOfOptionClicked = new HashMap<>();
    /**
     * Working state for goToPresentationSequence clicks; both fields are overwritten before they
     * are read in onViewClicked.
     */
    int tempFlowIndex = -99;
    int tempCorrectAnswer = 0;
    int[] tempFlow = new int[0];
    /** dibikin karena sulit mengubah list jusi nested 2 level
     *  dijadikan perantara menyimpan value sebelum masuk ke dalam list dengan 1 level */
    List<int[]> listTempFlow = new ArrayList<>();
    List<Integer> listTempFlowIndex = new ArrayList<>();
    /**
     * Remaining selections allowed in multipleAnswer and reordering questions. It starts at the
     * number of correct options, and grading runs when it reaches zero.
     */
    int numbersOfQuestionToAnswer = 0;
    /**
     * Seconds counter for the test. It starts at -1 because the fixed-rate timer fires at once, so
     * the first tick gives 0.
     */
    public int duration = -1;
    public Handler durationHandler = new Handler();
    /**
     * Maximum of the progress bar. It is computed once by calculateMaxProgressBar and then grows
     * by the size of each randomGroup playlist as that playlist runs.
     */
    private int maxProgress = 0;
    private int pastWordsCorrect = 0;
    /**
     * Totals written into the study record: correct answers, answer attempts, correct and
     * attempted speech answers, replays and detected speech.
     */
    private int totalAnswerCorrect = 0;
    private int totalAnswerAttempt = 0;
    private int totalSrCorrect = 0;
    private int totalSrAttempt = 0;
    private int totalRepeat = 0;
    private int totalMic = 0;
    /**
     * Set by any non-empty partial recognizer result and cleared when a final result with speech
     * arrives.
     */
    private boolean isPartialResult = false;
    /**
     * Speech settings copied from the running playlist: the attempt count, a delay per attempt in
     * seconds, and a point per attempt.
     */
    private Integer srAttempts = null;
    private float[] srDelays = null;
    private float[] srPoints = null;
    /**
     * Clip count and correct-answer count used by calculateCpPoint and stored in TinyDB when the
     * lesson ends.
     */
    public int AMOUNT_OF_PHRASE_PLAYED = 0;
    public int AMOUNT_OF_CORRECT_ANSWER = 0;
    /**
     * The GMT timezone is set in onCreate. Pause and resume times formatted with it are what
     * createStudyRecord subtracts from the test duration.
     */
    SimpleDateFormat timeInformationSdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    /**
     * GMT time strings of each pause and resume, kept in step with the lists stored in
     * dataCollection.
     */
    final ArrayList<String> tempPausedList = new ArrayList<>();
    final ArrayList<String> tempResumedList = new ArrayList<>();
    /**
     * Action names accepted by addActionToTimeInformation, assigned in the constructor because the
     * fields are final.
     */
    final String ACTION_TYPE_PAUSE;
    final String ACTION_TYPE_RESUME;

    public LessonMasteryTestFragment() {
        ACTION_TYPE_PAUSE = "pause";
        ACTION_TYPE_RESUME = "resume";
    }

    /**
     * Has to be called before onCreate runs, because onCreate removes the fragment stored under
     * this tag.
     */
    public void addPreviousFragmentTag(String previousFragment) {
        this.previousFragment = previousFragment;
    }

    /**
     * Stores both strings in the argument bundle so that onCreate can read them back after the
     * fragment is recreated.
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
        // Pause and resume strings formatted in GMT give the same duration whatever the device
        // timezone is.
        timeInformationSdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The start time and the seconds timer begin when the fragment is created, before the
        // lesson content or the server start call.
        startingAt = GregorianCalendar.getInstance().getTime();
        Log.d("timestamp", "starting at: " + startingAt);
        startDurationTimer();
        // context was stored by onAttach, which always runs before onCreate, so these helpers get
        // a live context.
        tinyDb = new TinyDB(context);
        fonts = new Fonts(context);
        appUtil = new AppUtil();
        userDetails = DSAPreferences.getUserDetails(context);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        if (!previousFragment.equals("")) if (mainActivity.getSupportFragmentManager() != null)
            mainActivity.getSupportFragmentManager().beginTransaction().remove(mainActivity.getSupportFragmentManager().findFragmentByTag(previousFragment)).commit();
        // A "menu" user type sends the study record to a separate endpoint and leaves to the menu
        // activity on exit.
        isUserTypeMenu = userDetails.acl.dsa.type != null && userDetails.acl.dsa.type.equalsIgnoreCase("menu");
        // Keeps the hardware volume keys on the music stream while the lesson plays.
        mainActivity.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        // Keeps the screen on during the test. onDestroy clears the flag.
        mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        myHandler = new Handler();
        speechRecognizerManager = new SpeechRecognizerManager(context);
        speechRecognizerManager.addListener(this);
        newStudyPathManager = new NewStudyPathManager(context);
        audioManager = new AudioManager(context, this, "mastery_test");
        // Fills lessonDataMaster and the content lists. On failure it shows an error dialog and
        // leaves lessonDataMaster null, which stops the rest of set-up here and in onCreateView.
        retrieveStudyPathData();
        if (lessonDataMaster == null) {
            return;
        }

        lessonModel = lessonDataMaster.modelLesson;

        // SRTolerances is an inner class, so an outer DsaNextStudy instance is needed to create
        // it.
        DsaNextStudy.SRTolerances srTolerances = new DsaNextStudy().new SRTolerances();
        srTolerances.setId(newStudyPathManager.getSrToleranceId());
        srTolerances.setName(newStudyPathManager.getSrToleranceName());

        // One DataCollection gathers every answer of the test. createStudyRecord encodes it into
        // the record. The boolean argument is true when the lesson's modelLesson is
        // "mastery_test".
        dataCollection = new DataCollection(AppUtil.generateSHA256(context), DSAPreferences.getUsername(context), newStudyPathManager.getCurrentCertificationPlan(),
                newStudyPathManager.getCurrentCertificationLevel(), new StudyPathLessonInformation(lessonDataMaster.modelLesson.equals("mastery_test"), lessonDataMaster.courseName, lessonDataMaster.productId, lessonDataMaster.lessonName,
                newStudyPathManager.getCurrentLessonJson(), lessonDataMaster.lessonDescription, newStudyPathManager.getCurrentFlowIndex(), newStudyPathManager.getCurrentStudyPathId(), newStudyPathManager.getCurrentStep(), "", srTolerances));

        if (lessonDataMaster.exitRules == null) {
            Log.d("ExitRules", "exitRules is null");
        } else {
            Log.d("ExitRules", "exitRules is NOT null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewFragment = inflater.inflate(R.layout.fragment_presentation, container, false);
        // Without lesson data, the bare layout is returned so that the error dialog shown by
        // retrieveStudyPathData stays visible.
        if (lessonDataMaster == null) {
            return viewFragment;
        }
        // The fragment is passed for each of the three listener parameters, so network results
        // return through this class's callbacks.
        network = new DownloadManager(LessonMasteryTestFragment.this, LessonMasteryTestFragment.this, LessonMasteryTestFragment.this);

        viewMaster = viewFragment.findViewById(R.id.viewMaster);
        viewContent = viewFragment.findViewById(R.id.viewContent);
        layoutButton = viewFragment.findViewById(R.id.layout_button);
        overlayLayout = viewFragment.findViewById(R.id.overlay_layout);
        overlayLayoutButton = viewFragment.findViewById(R.id.overlay_layout_button);

        textViewQuestionText = viewFragment.findViewById(R.id.textview_question);
        mDrawer = viewFragment.findViewById(R.id.slidingDrawer);
        textViewPoint = viewFragment.findViewById(R.id.textview_floating_point);
        progressBar = viewFragment.findViewById(R.id.lesson_progress);
        textViewMasteryTestDuration = viewFragment.findViewById(R.id.countdownTimer);


        // On tablets the content is narrowed to the width that ViewUtil gives for a phone ratio.
        if (AppUtil.isTablet(context)) {
            ViewGroup.LayoutParams layoutParams = viewContent.getLayoutParams();
            layoutParams.width = ViewUtil.getPhoneRatioWidth();
            viewContent.setLayoutParams(layoutParams);
        }


        // These need the views found above, and setPointInDrawer, called from initSlidingDrawer,
        // needs mDrawer to be set.
        customBackground();
        setActionBarProperties();
        initSlidingDrawer();

        // INITIALIZE MANAGER
        buttonManager = new ButtonManager(context, this, layoutButton);
        // Clears the flag for the hold-to-speak hint so that a short tap on the record button can
        // show it.
        tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", false);

        // Needs animationGroupList from retrieveStudyPathData and the views found above, so it
        // cannot be created earlier.
        animationManager = new AnimationManager(
                context, this,
                animationGroupList,
                viewMaster,
                viewContent,
                lessonDataMaster.screenMode,
                getResources().getDimension(R.dimen.layout_button_vertical_width)
        );
        comprehensionListener = new ComprehensionListenerImplMT(context,viewMaster,buttonManager);

        // The pause button is hidden, but its listener still routes to pauseLesson.
        FancyButton btnPause = viewFragment.findViewById(R.id.btnPause);
        btnPause.setVisibility(View.INVISIBLE);

        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseLesson();
            }
        });

        FancyButton fancyButtonSkip = viewFragment.findViewById(R.id.fancyButtonSkip);
        TextView textViewMoveNext = viewFragment.findViewById(R.id.btnSkip);

        // The skip controls appear only when the server is not production and the stored role is
        // not empty.
        if (!ConnectionBuilder.isServerProd() && !DSAPreferences.getRole(context).equalsIgnoreCase("")) {
            fancyButtonSkip.setVisibility(View.VISIBLE);
            textViewMoveNext.setVisibility(View.VISIBLE);
        }

        // Skips the item now playing, following the same advance rules as the animation and audio
        // callbacks.
        fancyButtonSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For a presentation: stop media, drop pending steps, then go to the next
                // presentation, or to the next playlist after the last one.
                if (nowPlaying.equals("presentation")) {
                    cancelAnim();
                    myHandler.removeCallbacksAndMessages(null);
                    Log.d(this.getClass().getSimpleName(), "skip -> currentFlowPosition: " + currentFlowPosition + " | chosenPlaylistFlowIndexes: " + (chosenPlaylistFlowIndexes.size() - 1));
                    // check whether in the current playlist, there is another presentation again or not
                    if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                        currentFlowPosition++;
                        resetAmountPressAndAttempt();
                        runFlowPresentation(false);
                    } else {
                        currentFlowPosition = 0;
                        currentPlaylistPosition++;
                        runPlaylist();
                    }

                } else if (nowPlaying.equals("comprehension")) {
                    // don't waiting for the answer because of skipping
                    isWaitingAnswer = false;

                    cancelAnim();
                    myHandler.removeCallbacksAndMessages(null);
                    buttonManager.enableCountdown(false, false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                    currentViewGroupId = "";
                    currentComprehensionNumber++;
                    // Example: with question indexes [0, 1] at position 0, the skip moves to
                    // question 1. At position 1 it moves on to the next comprehension, or to the
                    // next playlist.
                    if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                        currentFlowQuestionPosition++;
                        resetAmountPress();
                        runFlowComprehension(false);
                    } else {
                        currentFlowQuestionPosition = 0;
                        if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                            currentFlowPosition++;
                            resetAmountPressAndAttempt();
                            runFlowComprehension(false);
                        } else {
                            currentFlowPosition = 0;
                            currentPlaylistPosition++;
                            runPlaylist();
                        }
                    }
                }
            }

            // Same steps as the fragment's own cancelAnim; inside this anonymous listener it hides
            // the outer method.
            private void cancelAnim() {
                animationManager.pause();
                audioManager.stop();
                if (isRecording)
                    cancelRecord();
            }
        });

        // Ends the test at once: stops all timers, replays every playlist in point-only mode,
        // stores CP and counters, then plays the lesson-end clip. The completion of that clip
        // sends the study record.
        textViewMoveNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isWaitingAnswer = false;

                cancelAnim();
                myHandler.removeCallbacksAndMessages(null);
                buttonManager.enableCountdown(false, false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                durationTimer.cancel();
                durationHandler.removeCallbacks(durationRunnable);
                stopCountDownTimerMasteryTest();
                int currentStep = newStudyPathManager.getCurrentStep();
                LessonDataMaster.FlowLesson getFlow = findFlowIndexBasedOnStep(currentStep);
                // Runs the point-only helpers for each playlist of the current step, in order.
                for (int i = 0; i < getFlow.playlistList.size(); i++) {
                    runAllPlaylist(i);
                }

                // CP and the counters are stored under fixed TinyDB keys so that a later screen
                // can read them.
                double cp = calculateCpPoint();
                TinyDB tinyDB = new TinyDB(context);
                tinyDB.putString("current_lesson", getCurrentLessonIdentifier());
                tinyDB.putCP(cp);
                tinyDB.putInt("correct_answer", AMOUNT_OF_CORRECT_ANSWER);
                tinyDB.putInt("phrase_played", AMOUNT_OF_PHRASE_PLAYED);
                tinyDB.putInt("sr_attempt", AMOUNT_OF_PRESS_RECORD);

                // count total question of current lesson
                int sumTotalQuestions = 0;
                int sumSrQuestions = 0;
                // The single & evaluates checkShufflerLevel even for presentation playlists.
                // Example: two comprehension playlists in level with randomItems 5 and 3 give 8
                // questions.
                for (LessonDataMaster.Playlist item : getFlow.playlistList) {
                    if (item.flowType.equals("comprehension")
                            & checkShufflerLevel(item.shufflerLevel)) {
                        sumTotalQuestions += item.randomItems;
                    }
                    Log.d("SR ", String.valueOf(item.isSr));
                    // sumSrQuestions counts speech playlists, not the items inside them.
                    if (item.isSr) {
                        sumSrQuestions += 1;
                    }
                }
                tinyDB.putInt("total_question", sumTotalQuestions);
                tinyDB.putInt("sr_total_question", sumSrQuestions);
                Log.d(" SR attmpt ", String.valueOf(AMOUNT_OF_PRESS_RECORD));
                Log.d(" SR sum ", String.valueOf(sumSrQuestions));

                buttonManager.hideAllButton();

                finishAt = GregorianCalendar.getInstance().getTime();
                Log.d("timestamp", "finish at: " + finishAt);

                // The clip sets nowPlaying to lesson_end, and its completion in onAllAudioComplete
                // builds and sends the record.
                playAudioLessonEnd();
            }
        });

        setupLesson();
        return viewFragment;
    }

    private void setupLesson() {
        // display duration mastery test
        displayDuration();

        // A landscape lesson on a portrait screen only requests rotation here. isRotate stops
        // onPause from reporting a pause while the screen turns.
        if (lessonDataMaster.screenMode.contains("landscape") &&
                context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("FG", "Rotating Screen");
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            isRotate = true;
        } else {
            isRotate = false;

            // check is lesson contain record
            if (appUtil.isRecordShow(newStudyPathManager.getCurrentStep(), lessonDataMaster)) {
                // setup speech recognizer
                speechRecognizerManager.setup(ConnectionBuilder.URL_DICT_CHECKSUM, DSAPreferences.getToken(context));
            } else {
                // Without speech, a one-off progress dialog is shown, and after 1.5 s the server
                // start call runs. onStartLessonSuccess then calls runPlaylist. The same dialog
                // object is reused later when the record is sent.
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setMessage(getString(R.string.message_prepare_lesson));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mProgressDialog.dismiss();
                        network.startLesson(context);
                    }
                }, 1500);
            }
        }
    }

    /**
     * Shows the full test time before the countdown starts.
     */
    private void displayDuration() {

        masteryTestDuration = AppUtil.calculateMasteryTestDuration(lessonDataMaster);

        // Minutes are not wrapped at 60. Example: 630000 ms gives 10 minutes and 630 - 600 = 30
        // seconds, shown as "10:30"; 65 minutes would show as "65:00".
        String hms = String.format(Locale.US, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(masteryTestDuration),
                TimeUnit.MILLISECONDS.toSeconds(masteryTestDuration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(masteryTestDuration)));

        textViewMasteryTestDuration.setText(hms);
        textViewMasteryTestDuration.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the test countdown only if none exists. runFlowComprehension calls this on every
     * question, so only the first comprehension starts it.
     */
    private void startCountDownTimerMasteryTest() {
        if(countDownTimerMasteryTest == null) {
            countDownTimerMasteryTest = new CountDownTimer(masteryTestDuration, 1000) {

                public void onTick(long millisUntilFinished) {
                    String hms = String.format(Locale.US, "%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                    textViewMasteryTestDuration.setText(hms);
                }

                // Time is up: cover the content, stop waiting for answers, stop media, pending
                // steps and both timers, and record the finish time.
                public void onFinish() {
                    showOverlayLayout(true);

                    isWaitingAnswer = false;

                    cancelAnim();
                    myHandler.removeCallbacksAndMessages(null);
                    buttonManager.enableCountdown(false, false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                    audioManager.stop();
                    stopCountDownTimerMasteryTest();
                    durationTimer.cancel();
                    durationHandler.removeCallbacks(durationRunnable);
                    Log.d("TIMERXXXTOTAL", duration + "");

                    finishAt = GregorianCalendar.getInstance().getTime();
                    Log.d("timestamp", "finish at: " + finishAt);

                    // While paused, only nowPlaying is set, and resumeAnimation plays the time-up
                    // clip later. The completion of that clip shows the time-up dialog.
                    if (!isPaused) {
                        playAudioLessonTimeUp();
                    } else {
                        nowPlaying = "lesson_time_up";
                    }
                }
            };

            countDownTimerMasteryTest.start();
        }
    }

    /**
     * Clearing the reference lets the next startCountDownTimerMasteryTest create a new timer that
     * runs the full duration again.
     */
    private void stopCountDownTimerMasteryTest() {
        if (countDownTimerMasteryTest != null) {
            countDownTimerMasteryTest.cancel();
            countDownTimerMasteryTest = null;
        }
    }

    private void hideTimeUpDialog() {
        if (timeUpDialog != null && timeUpDialog.isShown()) {
            timeUpDialog.dismiss();
        }
    }

    /**
     * Pauses the lesson animation and shows the pause dialog; while the lesson
     * is still being set up, it only marks the lesson as paused.
     */
    public void pauseLesson() {
        if (!isSettingUp) {
            // Pending auto-advance and teacher-response posts are dropped. resumeAnimation
            // restarts from nowPlaying rather than from these posts.
            myHandler.removeCallbacksAndMessages(null);
            pauseAnimation();
            showPauseDialog();
            hideTimeUpDialog();
            // Clearing this flag lets resumeAnimation play the time-up clip again if the pause
            // came while the time-up dialog was up.
            isStudyRecordBeingSent = false;
        } else {
            // During speech set-up the lesson is only flagged. onSetupFinish then runs the set-up
            // again instead of starting the lesson.
            isPaused = true;
        }
    }

    /**
     * isDialogShown only turns true one second after show, once the dialog animation has finished.
     */
    public boolean isDialogPauseShown() {
        if (dialogFragment != null) {
            return dialogFragment.isDialogShown();
        }

        return false;
    }

    public void showPauseDialog() {
        // The dialog instance is reused. Its own show ignores calls made during its one-second
        // animation window.
        if (dialogFragment != null) {
            if (!dialogFragment.isDialogShown())
                dialogFragment.show(getFragmentManager(), "pausedialog");
        } else {
            dialogFragment = new PauseDialog(this);
            dialogFragment.show(getFragmentManager(), "pausedialog");
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        // The host has to implement FragmentListener. The cast below also requires the host to be
        // MainActivity.
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        mainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // mListener is used again by finish paths such as onFolderDeleted and onOkClicked.
        mListener = null;
    }

    /** Search file.json and Decode file.json (encryption json) if exist.
     *  This method will initialize lessonDataMaster,presentationList
     *  ,comprehensioList,etc...
     **/
    private void retrieveStudyPathData() {
        // jsonFileName is only logged. The files read below are named from the lesson code with a
        // "-decrypted.json" suffix.
        String jsonFileName = newStudyPathManager.getCurrentLessonJson() + ".json";
        String jsonFileDir = newStudyPathManager.getCurrentLessonJson();

        Log.d(getClass().getSimpleName(), "jsonFileName: " + jsonFileName);
        // The step is captured once here and passed to every point calculation.
        CURRENT_STEP = newStudyPathManager.getCurrentStep();

        audioDirectory = NewStudyPathManager.getCurrentLessonDirectory(context);
        Gson gson = new Gson();

        try {
            String filename = newStudyPathManager.getCurrentLessonJson() + "-decrypted.json";
            String baseDir = FileManager.getDownloadUnzipFolder(context) + File.separator + jsonFileDir;

            // A decrypted copy left from an earlier run is read directly. deleteDecryptedJson
            // removes it on exit, so the next run decrypts again.
            if (FileManager.checkFile(baseDir + File.separator + filename)) {
                // decoded/decryption json has been done. proceed reading it (if file exist)
                Log.d("FileManager", filename + " is exists. Proceed reading decrypted json");
                filename = newStudyPathManager.getCurrentLessonJson() + "-decrypted.json";
                String jsonFileString = appUtil.readTextFileFromStorage(FileManager.getDownloadUnzipFolder(context) + File.separator + jsonFileDir, filename);
                lessonDataMaster = gson.fromJson(jsonFileString, LessonDataMaster.class);
            } else {
                Log.d("FileManager", filename + " is NOT exists. Decoding again");
                // decrypted/decode json has not been done yet. decryption must be done first.
                filename = FileManager.getDownloadUnzipFolder(context) + File.separator + newStudyPathManager.getCurrentLessonJson();
                // The key is built from the MD5 of the lesson code with a fixed suffix appended.
                String decryptionKey = AppUtil.generateMd5FromString(newStudyPathManager.getCurrentLessonJson()) + ".5";
                // decodeJson returns "true" or another flag in element 0 and a message in element
                // 1. The message is shown in the error dialog when decoding fails.
                String[] decoder = appUtil.decodeJson(filename, decryptionKey, jsonFileDir);
                Log.d("decodeJson", decoder[0] + " | " + decoder[1]);

                if (decoder[0].equals("true")) {

                    // decoding succeeded, read the decrypted json
                    filename = newStudyPathManager.getCurrentLessonJson() + "-decrypted.json";
                    String jsonFileString = appUtil.readTextFileFromStorage(FileManager.getDownloadUnzipFolder(context) + File.separator + jsonFileDir, filename);
                    lessonDataMaster = gson.fromJson(jsonFileString, LessonDataMaster.class);

                } else {

                    /** The json file could not be decoded, decoder[1] holds the reason */

                    ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(this, "Error", decoder[1]);
                    dialog.setCancelable(false);
                    dialog.show(getFragmentManager(), "dialog");

                    lessonDataMaster = null;
                    return;
                }
            }
        } catch (JsonSyntaxException | IllegalStateException e) {

            Log.e("error", e.toString());

            ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(this, "Error", e.toString());
            dialog.setCancelable(false);
            dialog.show(getFragmentManager(), "dialog");
            lessonDataMaster = null;
            return;
        }

        // this pulls the list from above lessonDataMaster
        presentationList    = lessonDataMaster.presentationsList;
        comprehensionList   = lessonDataMaster.comprehensionList;
        animationGroupList  = lessonDataMaster.animationGroupsList;
        teacherResponseList = lessonDataMaster.teacherResponsesList;
    }

    /**
     * Runtime permissions exist from API 23; LOLLIPOP_MR1 is API 22.
     */
    private boolean needsRuntimePermissions() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Collects permissions that are neither granted nor yet marked as asked in shared preferences.
     */
    private ArrayList<String> findUnAskedPermissions(ArrayList<String> wanted) {
        ArrayList<String> result = new ArrayList<>();

        for (String perm : wanted) {
            if (!hasPermission(perm) && shouldWeAsk(perm)) {
                result.add(perm);
            }
        }

        return result;
    }

    /**
     * Collects permissions that are not granted and were already asked for once.
     */
    private ArrayList<String> findRejectedPermissions(ArrayList<String> wanted) {
        ArrayList<String> result = new ArrayList<>();
        for (String perm : wanted) {
            if (!hasPermission(perm) && !shouldWeAsk(perm)) {
                result.add(perm);
            }
        }

        return result;
    }

    /**
     * Below API 23 permissions are granted at install, so it returns true. A NullPointerException,
     * for example with no context, counts as not granted.
     */
    private boolean hasPermission(String permission) {
        if (needsRuntimePermissions()) {
            try {
                return (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
            } catch (NullPointerException npe) {
                return false;
            }
        }

        return true;
    }

    private boolean shouldWeAsk(String permission) {
        // Defaults to true, so a permission counts as unasked until markAsAsked stores false under
        // its name.
        return (sharedPreferences.getBoolean(permission, true));
    }

    private void initPermissionRequest() {
        /** Requesting permission each required (if permission has not been given).
         *  Each permission requested will have a dialog showing allow/denied.
         */

        ArrayList<String> permissions = new ArrayList<>();
        // The only runtime permission requested is RECORD_AUDIO, for the speech answers.
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissionsToRequest = findUnAskedPermissions(permissions);

        //get the permissions we have asked for before but are not granted..
        //we will store this in a global list to access later..
        permissionsRejected = findRejectedPermissions(permissions);
        // When a request is made, the lesson starts from onRequestPermissionsResult. Each
        // requested permission is marked as asked, so a later call classifies it as rejected.
        if (permissionsToRequest.size() > 0) {
            //we need to ask for permission
            requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), ALL_PERMISSIONS_RESULT);
            for (String permission : permissionsToRequest) {
                markAsAsked(permission);
            }
        } else {
            // With a single permission, this is true only when none was rejected. Example: 0
            // rejected is less than 1, so the playlist runs; with 1 rejected nothing starts.
            if(permissionsRejected.size() < permissions.size()) {
                // from here will run playlist.
                runPlaylist();
            }
            if (permissionsRejected.size() > 0) {
                //we have some rejected permission.
            }
        }
    }

    /**
     * Scans every group, so the last group with a matching id wins. Returns null when no group
     * matches.
     */
    private LessonDataMaster.ViewGroup findViewGroupById(String id) {
        LessonDataMaster.ViewGroup result = null;

        for (int i = 0; i < lessonDataMaster.viewGroupsList.size(); ++i) {
            if (lessonDataMaster.viewGroupsList.get(i).viewGroupId.equals(id)) {
                result = lessonDataMaster.viewGroupsList.get(i);
            }
        }

        return result;
    }

    /** Initialize value to show in top part of this fragment.
     *  title,descripton and fonts */
    private void setActionBarProperties() {
        // Title and subtitle come from the study-path manager, not from the lesson JSON.
        TextView textViewTitle = viewFragment.findViewById(R.id.textViewTitle);
        TextView textViewSubTitle = viewFragment.findViewById(R.id.textViewSubTitle);
        textViewTitle.setText(newStudyPathManager.getCurrentLessonName());
        textViewSubTitle.setText(newStudyPathManager.getCurrentLessonDescription());

        textViewTitle.setTypeface(fonts.fontMedium());
        textViewSubTitle.setTypeface(fonts.fontRegular());
        textViewQuestionText.setTypeface(fonts.fontRegular());
        textViewPoint.setTypeface(fonts.fontRegular());
        textViewMasteryTestDuration.setTypeface(fonts.fontBold());
    }

    /** Find the FlowLesson whose step matches the given step, or null */
    private LessonDataMaster.FlowLesson findFlowIndexBasedOnStep(int step) {
        List<LessonDataMaster.FlowLesson> flowLessons = lessonDataMaster.flowLessonsList;

        for (int i = 0; i < flowLessons.size(); i++) {
            if(flowLessons.get(i).step == step) {
                return flowLessons.get(i);
            }
        }
        return null;
    }

    private void customBackground() {
        // for neo jr plus, change background to neo jr plus
        String plan = DSAPreferences.getUserDetails(context).acl.dsa.certificatePlan;
        if(plan != null && plan.equalsIgnoreCase("neojr_plus")) {
            ((MainActivity) requireActivity()).changeBackground(R.drawable.background_neojr_plus);
        } else {
            ((MainActivity) requireActivity()).changeBackground(R.drawable.background);
        }
    }

    /**
     * Changes the background of the parent of the content view.
     */
    private void changeBackgroundColor(String color) {
        ConstraintLayout constraintLayout = (ConstraintLayout) viewContent.getParent();
        // A non-empty color must be in a form Color.parseColor accepts, or it throws
        // IllegalArgumentException. The content view's image background is removed so that the
        // color shows.
        if(color != null && !color.equalsIgnoreCase("")) {
            /**1. replace the background color with parameter color
             *  2. remove the background image in lesson fragment */
            constraintLayout.setBackgroundColor(Color.parseColor(color));
            viewContent.setBackgroundResource(0);
        } else {
            /**1. Cek apakah background color saat ini adalah yang default?
             *  Contoh: dari oren berbalik ke default
             *
             *  ubah background ke default tadi */
            if (constraintLayout.getBackground() instanceof ColorDrawable) {
                ColorDrawable cd = (ColorDrawable) constraintLayout.getBackground();
                int currentColor = cd.getColor();

                int defaultColor = getResources().getColor(R.color.background);

                if(currentColor != defaultColor) {
                    constraintLayout.setBackgroundColor(defaultColor);
                    viewContent.setBackgroundColor(defaultColor);
                }
            }
        }
    }

    /** Initialize playlist based on this lesson step,
     *  if the current playlist is available, build its flow indexes and run it.
     *  */
    private void runPlaylist() {
        // Every new playlist starts with fresh press counts, attempt counts and timeout counts.
        resetAmountPressAndAttempt();

        // Clearing these makes goToPresentationSequence clicks start again from the first entry in
        // each playlist.
        listTempFlowIndex.clear();
        listTempFlow.clear();

        currentViewGroupId = "";

        LessonDataMaster.FlowLesson FLOW_LESSON = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());

        chosenPlaylistFlowIndexes = new ArrayList<>();

        // A step missing from the lesson stops the test with an error dialog. Pressing OK leaves
        // to home through onOkClicked.
        if (FLOW_LESSON == null) {

            ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(this, "Error", "Step " + newStudyPathManager.getCurrentStep() + " not found in this lesson! Fix the studypath");
            dialog.setCancelable(false);
            dialog.show(getFragmentManager(), "dialog");

        } else {

            /** Check if currentPlaylistPosition of this fragment is below from playlist limit from json */
            if (currentPlaylistPosition < FLOW_LESSON.playlistList.size()) {
                LessonDataMaster.Playlist playlist = FLOW_LESSON.playlistList.get(currentPlaylistPosition);

                currentFlowType = playlist.flowType;
                // Example: a playlist delayTime of 2 becomes 2000 ms.
                currentDelayTime = playlist.delayTime * 1000; /** Time in second goes to millisecond */
                isAutoRecord = playlist.isAutoRecord;
                isSr = playlist.isSr;
                isCompare = playlist.isCompare;
                isRedo = playlist.isRedo;
                isTimerShow = playlist.isTimerShow;
                srAttempts = playlist.srAttempts;
                srDelays = playlist.srDelays;
                srPoints = playlist.srPoints;

                /** if it is sr and srAttempts is set, use it as max attempt,
                 *  otherwise use the default value
                 */
                if(srAttempts != null && isSr && srAttempts > 0) {
                    MAX_ATTEMPT_ANSWER =  srAttempts;
                } else {
                    MAX_ATTEMPT_ANSWER = MAX_ATTEMPT_ANSWER_VALUE;
                }
                Log.d("SR_VALUES", "MAX_ATTEMPTS_ANSWER: " + MAX_ATTEMPT_ANSWER);

                /** Setup flowIndex from json to list */
                List<List<Integer>> myList = new ArrayList<>();
                List<Integer> randomIndexResult = new ArrayList<>();

                // Each entry of flowIndex is one group of indexes, kept by Gson as an untyped
                // object.
                ArrayList<Object> flowIndex = playlist.flowIndex;

                // An empty flowIndex stops here with an error dialog and starts no flow.
                if (flowIndex.size() == 0) {
                    ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(this, "JSON Error", "Flow index of playlist (" + playlist.playlistName + ") is empty");
                    dialog.setCancelable(false);
                    dialog.show(getFragmentManager(), "dialog");
                } else {
                    /** Type to convert json flowindex to integer object */
                    Gson gson1 = new Gson();
                    Type listType = new TypeToken<ArrayList<Integer>>() {
                    }.getType();

                    // Each group is turned back into JSON text and parsed again as an Integer
                    // list, so myList holds plain index groups.
                    for (int i = 0; i < flowIndex.size(); i++) {
                        myList.add((List<Integer>) gson1.fromJson(flowIndex.get(i).toString(), listType));
                    }

                    /** Cek apakah masuk kedalam level shuffler?
                     *
                     * ex..
                     * playlist asdha1 hanya bisa dijalankan jika masuk
                     * kedalam level 0 | 1 | 2 | 4
                     * berarti yang 3 tidak masuk */
                    if (checkShufflerLevel(playlist.shufflerLevel)) {

                        String pType = playlist.type;
                        // Only the first group is used by the sequence type; the random types draw
                        // from all groups through AppUtil.
                        ArrayList<Integer> pFlowIndex = (ArrayList<Integer>) myList.get(0);

                        if (pType.equals("random")) {
                            // Random items must not exceed the number of groups.
                            if (playlist.randomItems > myList.size()) {
                                Toast.makeText(context, "Error: random items is more than array size", Toast.LENGTH_LONG).show();
                                return;
                            } else {

                                chosenPlaylistFlowIndexes = appUtil.getRandomIndexesFromListObjectTwoDimens(playlist.randomItems, myList);
                            }
                        } else if (pType.equals("sequence")) {
                            // sequence items from the first group.
                            for (int i = 0; i < pFlowIndex.size(); i++) {
                                chosenPlaylistFlowIndexes.add(pFlowIndex.get(i));
                            }
                        } else if (pType.equals("randomGroup")) {
                            // randomGroup random items.
                            chosenPlaylistFlowIndexes = appUtil.getRandomGroupIndexesFromListObjectTwoDimens(playlist.randomItems, myList);
                            randomIndexResult = chosenPlaylistFlowIndexes;
                        }

                        Log.d(getClass().getSimpleName(), "chosenPlaylistFlowIndexes: " + chosenPlaylistFlowIndexes.toString());
                        // The base maximum counts random and sequence playlists of the whole step,
                        // once. The sizes of randomGroup playlists are added one playlist at a
                        // time, because they are only known after the draw.
                        if (maxProgress == 0) {
                            maxProgress = calculateMaxProgressBar(2, FLOW_LESSON);
                        }
                        maxProgress += randomIndexResult.size();
                        progressBar.setMax(maxProgress);
                        Log.d("MAX PROGRESS", String.valueOf(progressBar.getMax()));

                        // The playlist's flowType becomes nowPlaying, and the dispatch below only
                        // knows "presentation" and "comprehension".
                        nowPlaying = playlist.flowType;

                        buttonManager.initButton(playlist);

                        // In landscape the button column is hidden when the playlist shows none of
                        // the repeat, record or text buttons.
                        if(lessonDataMaster.screenMode.contains("landscape")) {
                            if (playlist.isRepeatShow || playlist.isRecordShow || playlist.isTextShow) {
                                // ada salah satu yang tampil, maka tampilkan layout button nya (landscape)
                                layoutButton.setVisibility(View.VISIBLE);
                            } else {
                                // ketiganya tidak tampil, maka sembunyikan layout button nya (landscape)
                                layoutButton.setVisibility(View.GONE);

                            }
                        }

                        // Buttons stay disabled until the item's audio or animation has finished.
                        disableAllButton();

                        if (nowPlaying.equals("presentation")) {
                            runFlowPresentation(true);

                        } else if (nowPlaying.equals("comprehension")) {
                            runFlowComprehension(true);

                        }

                    } else {
                        /** Jika tidak masuk ke level yang harus dijalankan,
                         * Lanjut ke playlist selanjutnya (level harus sesuai dengan user) */
                        currentPlaylistPosition++;
                        runPlaylist();
                    }
                }
            } else {

                // All playlists are done: store CP and counters in TinyDB, hide the buttons and
                // stop the countdown. Then the lesson-end clip plays, and its completion sends the
                // record.
                double pointCp = calculateCpPoint();

                TinyDB tinyDB = new TinyDB(context);
                tinyDB.putString("current_lesson", getCurrentLessonIdentifier());
                tinyDB.putCP(pointCp);
                tinyDB.putInt("correct_answer", AMOUNT_OF_CORRECT_ANSWER);
                tinyDB.putInt("phrase_played", AMOUNT_OF_PHRASE_PLAYED);
                tinyDB.putInt("sr_attempt", AMOUNT_OF_PRESS_RECORD);

                int amountOfTotalQuestion = 0;
                int amountOfSrPlaylist = 0;

                // Counts the question total the same way as the skip handler does, with
                // comprehension randomItems for in-level playlists and one per speech playlist.
                for(LessonDataMaster.Playlist myPlaylist : FLOW_LESSON.playlistList) {
                    if (myPlaylist.flowType.equals("comprehension")
                            & checkShufflerLevel(myPlaylist.shufflerLevel)) {
                        amountOfTotalQuestion += myPlaylist.randomItems;
                    }
                    Log.d("SR ", String.valueOf(myPlaylist.isSr));
                    if(myPlaylist.isSr) amountOfSrPlaylist += 1;
                }
                tinyDB.putInt("total_question", amountOfTotalQuestion);
                tinyDB.putInt("sr_total_question", amountOfSrPlaylist);

                Log.d(" SR attmpt ", String.valueOf(AMOUNT_OF_PRESS_RECORD));
                Log.d(" SR sum ", String.valueOf(amountOfSrPlaylist));

                buttonManager.hideAllButton();
                stopCountDownTimerMasteryTest();
                playAudioLessonEnd();
            }
        }
    }

    /**
     * Picks one clip at random from the lesson-end list and plays it from the app assets, not from
     * the lesson folder.
     */
    private void playAudioLessonEnd() {
        Random random = new Random();
        int currentRandomAudioRandom = random.nextInt(Constant.ARRAY_LESSON_END.length);

        //play audio from assets (no directory)
        List<String> audioFiles = new ArrayList<>();
        audioFiles.add(Constant.ARRAY_LESSON_END[currentRandomAudioRandom]);
        //set lesson end state for listener audiomanager
        nowPlaying = "lesson_end";
        //call play manager
        audioManager.setAudioFiles(audioFiles)
                .playFromAssets();
    }

    private void playAudioLessonTimeUp() {
        // Set first so that the completion callback, or a resume after a pause, reaches the
        // lesson_time_up branch.
        nowPlaying = "lesson_time_up";
        //play audio from assets (no directory)
        List<String> audioFiles = new ArrayList<>();
        audioFiles.add("intel_audio/audio_game_time_up.mp3");
        audioManager.setAudioFiles(audioFiles)
                .playFromAssets();
    }

    /**
     * Only mode 2 is handled; any other mode returns 0.
     */
    private int calculateMaxProgressBar(int mode, LessonDataMaster.FlowLesson FLOW_LESSON) {
        if (mode == 2) {
            /** Level two (full control) will keep in mind
             * the check of the level value */
            int maxProgress = 0;
            for (LessonDataMaster.Playlist playlist : FLOW_LESSON.playlistList) {

                // Playlists outside the user's level add nothing to the maximum.
                if (checkShufflerLevel(playlist.shufflerLevel)) {
                    List<List<Integer>> myList = new ArrayList<>();

                    ArrayList<Object> flowIndex = playlist.flowIndex;

                    Gson gson1 = new Gson();
                    Type listType = new TypeToken<ArrayList<Integer>>() {
                    }.getType();

                    for (int i = 0; i < flowIndex.size(); i++) {
                        myList.add((List<Integer>) gson1.fromJson(flowIndex.get(i).toString(), listType));
                    }

                    switch (playlist.type) {
                        case "random":
                            maxProgress += playlist.randomItems;
                            break;
                        case "randomGroup":
                            /** not counted here; its size is added in runPlaylist
                             *  once the random groups are chosen */
                            break;
                        case "sequence":
                            // Sequence playlists count each index in every group. Presentations
                            // count only when in level and marked isProgress, and comprehensions
                            // only when in level. Example: indexes [0,1,2] where presentation 1 is
                            // out of level add 2.
                            for (List<Integer> pCurrentFlowSubtype : myList) {
                                for(Integer index : pCurrentFlowSubtype) {
                                    if (playlist.flowType.equals("presentation")) {
                                        if(checkShufflerLevel(presentationList.get(index).shufflerLevel)
                                        && presentationList.get(index).isProgress) {
                                            maxProgress += 1;
                                        }
                                    } else if (playlist.flowType.equals("comprehension")) {
                                        if(checkShufflerLevel(comprehensionList.get(index).shufflerLevel)) {
                                            maxProgress += 1;
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }

            }

            return maxProgress;
        }

        return 0;
    }

    String getCurrentLessonIdentifier() {
        // Course, unit and lesson name joined without separators.
        return lessonDataMaster.courseName + lessonDataMaster.lessonUnit + lessonDataMaster.lessonName;
    }

    double calculateCpPoint() {
        DSAPreferences prefs  = DSAPreferences.getInstance(context);
        // The stored level must parse as a float, or this throws NumberFormatException.
        String currentLevel = prefs.getCurrentLevel();
        float currentLevelInFloat = Float.parseFloat(currentLevel);

        CPManager cpManager = new CPManager(lessonDataMaster.cpRules , currentLevelInFloat);
        cpManager.setMicClickCount(AMOUNT_OF_PRESS_RECORD);
        cpManager.setPhraseCount(AMOUNT_OF_PHRASE_PLAYED);
        cpManager.setSrAttempts(CURRENT_ATTEMPT_ANSWER_SR_CP);
        cpManager.setMicClickCount(AMOUNT_OF_PRESS_RECORD);
        cpManager.setQuestionsCorrect(AMOUNT_OF_CORRECT_ANSWER);
        cpManager.setQuestionsTotal(CURRENT_ANSWER_ATTEMPT_CP);
        // round to one decimal
        double roundPC =Double.valueOf(String.format(Locale.ROOT,"%.1f", (double) cpManager.countPC()));
        Log.d("LSN PC : ", String.valueOf(roundPC));
        return roundPC;
    }

    /** Menyalakan button replay/text/record jika sudah sesuai */
    private void servingButton() {
        Log.d(getClass().getSimpleName(), "servingButton: currentMediaName: " + currentMediaName + "| AMOUNT_OF_PRESS_REPLAY: " + AMOUNT_OF_PRESS_REPLAY);

        if(this.isThisRepeat) {
            buttonManager.setEnableButton(true, R.id.layout_replay_button);
        }
        if(this.isThisText) {
            // The text button needs at least two replays of the current item. The counter is reset
            // whenever the text is shown or a new item starts.
            if(AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                buttonManager.setEnableButton(true, R.id.layout_text_button);
            }
        }
        if(this.isThisRecord) {
            buttonManager.setEnableButton(true, R.id.layout_record_button);
        }
    }

    @Override
    public void onAnimationFinish(boolean isAutoNext) {
        if (!isPaused) {
            if (currentFlowType.equals("presentation")) {
                showOverlayLayout(false);
            }
            Log.d(getClass().getSimpleName(), "onAnimationFinish: isAutoNext: " + isAutoNext + " | nowPlaying: " + nowPlaying);
            // A presentation advances to the next presentation, or to the next playlist after the
            // last one. With isDelay the buttons are enabled during the wait.
            if (nowPlaying.equals("presentation")) {
                if (isAutoNext) {
                    if (isDelay) {
                        servingButton();
                        myHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                                    currentFlowPosition++;
                                    resetAmountPressAndAttempt();
                                    runFlowPresentation(true);
                                } else {
                                    currentFlowPosition = 0;
                                    currentPlaylistPosition++;
                                    runPlaylist();
                                }
                            }
                        }, currentDelayTime);
                    } else {
                        if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                            currentFlowPosition++;
                            resetAmountPressAndAttempt();
                            runFlowPresentation(true);
                        } else {
                            currentFlowPosition = 0;
                            currentPlaylistPosition++;
                            runPlaylist();
                        }
                    }
                }
            } else if (nowPlaying.equals("comprehension")) {
                if (isAutoNext) {
                    if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                        currentFlowQuestionPosition++;
                        resetAmountPress();
                        runFlowComprehension(true);
                    } else {
                        currentFlowQuestionPosition = 0;
                        if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                            // An item with media advances once its audio completes. Without media
                            // no audio callback will come, so here the input is opened and the
                            // answer countdown started.
                            if (!currentMediaName.equals("")) {
                                currentFlowPosition++;
                                resetAmountPressAndAttempt();
                                runFlowComprehension(true);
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
                                    buttonManager.enableCountdown(true, true, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                                    Date date = GregorianCalendar.getInstance().getTime();
                                    startTime = AppUtil.formatDateToFormattedString(date);
                                }
                            }
                        } else {
                            if (!currentMediaName.equals("")) {
                                currentFlowPosition = 0;
                                currentPlaylistPosition++;
                                runPlaylist();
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
                                    buttonManager.enableCountdown(true, true, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                                    Date date = GregorianCalendar.getInstance().getTime();
                                    startTime = AppUtil.formatDateToFormattedString(date);
                                }
                            }
                        }
                    }
                }
            } else if (nowPlaying.equals("response")) {
                if (isAutoNext) {
                    if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                        currentFlowResponsePosition++;
                        resetAmountPressAndAttempt();
                        runFlowResponse(currentOption);
                    } else {
                        currentFlowResponsePosition = 0;
                        viewGenerateManager.resetView();
                        currentViewGroupId = "";
                        Log.d(getClass().getSimpleName(), "nowPlaying = response");
                        Log.d(getClass().getSimpleName(), "currentFlowQuestionPosition : " + currentFlowQuestionPosition + " | chosenFlowQuestionIndexes.length: " + chosenFlowQuestionIndexes.size());
                        if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                            currentFlowQuestionPosition++;
                            resetAmountPressAndAttempt();
                            runFlowComprehension(false);
                        } else {
                            currentFlowQuestionPosition = 0;
                            if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                                currentFlowPosition++;
                                resetAmountPressAndAttempt();
                                runFlowComprehension(false);
                            } else {
                                currentFlowPosition = 0;
                                currentPlaylistPosition++;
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
                        runFlowResponseIncorrect(currentOption);
                    } else {
                        currentFlowResponsePosition = 0;
                        viewGenerateManager.resetView();
                        currentViewGroupId = "";
                        Log.d(getClass().getSimpleName(), "nowPlaying = response");
                        Log.d(getClass().getSimpleName(), "currentFlowQuestionPosition : " + currentFlowQuestionPosition + " | chosenFlowQuestionIndexes.length: " + chosenFlowQuestionIndexes.size());
                        if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                            currentFlowQuestionPosition++;
                            resetAmountPressAndAttempt();
                            runFlowComprehension(false);
                        } else {
                            currentFlowQuestionPosition = 0;
                            if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                                currentFlowPosition++;
                                resetAmountPressAndAttempt();
                                runFlowComprehension(false);
                            } else {
                                currentFlowPosition = 0;
                                currentPlaylistPosition++;
                                runPlaylist();
                            }
                        }
                    }
                }
            }
        }
    }

    private void runFlowComprehension(final Boolean isNext) {
        // TIMEOUT_SR is chosen for the current attempt before anything else on the question runs.
        setSrDelays();
        //Exit rules
        if(lessonDataMaster.exitRules!=null){
            int currentPoint =  DSAPreferences.getInstance(context).getCurrentPoints();
            for (LessonDataMaster.ExitRules rule : lessonDataMaster.exitRules) {
                if(currentComprehensionNumber == rule.comprehension){
                    Log.d("exitRules","currentPoint: "+currentPoint+" vs required score: "+rule.score);
                    if (currentPoint <= rule.score){
                        // isExitRules makes onStudyRecordResponseSuccess show the failure message
                        // before the result screen.
                        isExitRules = true;
                        durationTimer.cancel();
                        durationHandler.removeCallbacks(durationRunnable);
                        finishAt = GregorianCalendar.getInstance().getTime();
                        Log.d("timestamp","finish at: "+finishAt);
                        stopCountDownTimerMasteryTest();
                        createStudyRecord();
                        dsaStudyRecord.setMasteryTestPoints(currentPoint);
                        newStudyPathManager.setCurrentMasteryTestPoint(currentPoint);
                        sendStudyRecord(dsaStudyRecord);
                        return;
                    }
                }
            }
        }
        // While paused nothing runs; resumeAnimation calls this again.
        if (!isPaused) {
            // Only the first call starts the test countdown, because the method does nothing while
            // a timer exists.
            startCountDownTimerMasteryTest();
            resetFillInTheBlank();
            disableAllButton();
            nowPlaying = "comprehension";
            countdownShowText(false, currentMediaDuration);
            // A comprehension playlist that chose no flows passes straight on to the next
            // playlist.
            if (chosenPlaylistFlowIndexes.size() == 0) {
                currentFlowPosition = 0;
                currentPlaylistPosition++;
                runPlaylist();
            } else {
                Log.d(getClass().getSimpleName(), "runFlowComprehension - currentFlowPosition: " + currentFlowPosition);
                // flowIndex is kept as a field because the continue branch of onAllAudioComplete
                // reads the comprehension through it later.
                flowIndex = chosenPlaylistFlowIndexes.get(currentFlowPosition);
                // An index past the comprehension list shows a toast and stops the lesson at this
                // item.
                if (flowIndex >= comprehensionList.size()) {
                    Toast.makeText(context, "indexOutOfBounds - index: " + flowIndex + " of size " + comprehensionList.size(), Toast.LENGTH_SHORT).show();
                    return;
                }
                LessonDataMaster.Comprehension comprehension = comprehensionList.get(flowIndex);
                List<LessonDataMaster.FlowQuestion> flowQuestionList = comprehension.flowQuestionList;
                chosenFlowQuestionIndexes = new ArrayList<>();
                //region Do Question
                currentResponses = comprehension.response;
                currentComprehensionType = comprehension.type;
                isShowSrResult = comprehension.isSrResult;
                // Tester accounts see the comprehension id and current level in an info panel.
                if (DSAPreferences.isRoleTester(context)) {
                    String stringId = "Comprehension id: " + flowIndex;
                    String stringLevel = "Current shuffler Level: " + DSAPreferences.getInstance(context).getCurrentLevel();
                    setIdAndSLInfo(stringId, stringLevel);
                }

                // Get correct point
                if (comprehension.point != null) {
                    correctPoint = comprehension.point;
                }

                // Get timer timeout
                if (comprehension.duration != null) {
                    Log.d("timerTimeout", "timerTimeout: " + comprehension.duration);
                    timerTimeoutMillis = comprehension.duration.intValue() * 1000;
                    TIMEOUT_MILLIS = timerTimeoutMillis;
                }
                // The number of correct options is how many selections multipleAnswer and
                // reordering questions allow before grading.
                int numberOfCorrectOptions = 0;
                for (int i = 0; i < comprehension.options.size(); i++) {
                    if (comprehension.options.get(i).isCorrect) {
                        numberOfCorrectOptions += 1;
                    }
                }
                numbersOfQuestionToAnswer = numberOfCorrectOptions;
                clickedViewTagList.clear();
                tempCorrectAnswer = 0;
                //endregion
                // Manage flowQuestion
                int index;
                // Question indexes are rebuilt on every call, so random types draw again when a
                // question is shown again after a replay or a resume.
                for (int i = 0; i < flowQuestionList.size(); i++) {
                    LessonDataMaster.FlowQuestion flowQuestion = flowQuestionList.get(i);
                    String type = flowQuestion.type;
                    int randomItems = flowQuestion.randomItems;
                    if (type.equals("sequence")) {
                        for (int j = 0; j < flowQuestion.flowIndex[0].length; j++) {
                            index = flowQuestion.flowIndex[0][j];
                            chosenFlowQuestionIndexes.add(index);
                        }
                    } else if (type.equals("random")) {
                        ArrayList<Integer> indexList = appUtil.getRandomIndexesFromArray(randomItems, flowQuestion.flowIndex);
                        for (int j = 0; j < indexList.size(); j++) {
                            index = indexList.get(j);
                            chosenFlowQuestionIndexes.add(index);
                        }
                    } else if (type.equals("randomGroup")) {
                        ArrayList<Integer> groupIndexList = appUtil.getRandomGroupIndexesFromArray(randomItems, flowQuestion.flowIndex);
                        for (int j = 0; j < groupIndexList.size(); j++) {
                            index = groupIndexList.get(j);
                            chosenFlowQuestionIndexes.add(index);
                        }
                    }
                }

                // A question position past the list shows nothing.
                if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size()) {
                    int questionFlowIndex = chosenFlowQuestionIndexes.get(currentFlowQuestionPosition);
                    final LessonDataMaster.Question question = comprehension.questions.get(questionFlowIndex);
                    isAllowViewInterruption = AppUtil.checkAllowFlowInterruption(comprehension.type);
                    String backgroundColor = question.backgroundColor;
                    changeBackgroundColor(backgroundColor);
                    // While media plays, the overlay stays up unless the type allows options to be
                    // tapped during playback.
                    if (isAllowViewInterruption) {
                        showOverlayLayout(false);
                    } else {
                        showOverlayLayout(true);
                    }
                    // Typed-answer types get a 90-second countdown, which overrides any
                    // comprehension duration.
                    if (comprehension.type.equals("inputAnswer") || comprehension.type.equals("inputAnswerTypeIn")) {
                        TIMEOUT_MILLIS = 90000;
                    }
                    String viewGroupId = question.viewGroupId;
                    Log.d(getClass().getSimpleName(), "runFlowComprehension - currentViewGroupId: " + currentViewGroupId + " vs " + viewGroupId);
                    // Views are only generated when the question uses a different view group than
                    // the one on screen.
                    if (!currentViewGroupId.equals(viewGroupId)) {
                        currentViewGroupId = viewGroupId;
                        viewGenerateManager = new ViewGeneratorManager(context, viewMaster, viewContent, findViewGroupById(currentViewGroupId), this, lessonDataMaster.screenMode, context.getResources().getDimension(R.dimen.layout_button_vertical_width));
                        viewGenerateManager.generateView();
                    }
                    List<LessonDataMaster.QContent> qContentList = question.QContentList;
                    List<View> viewList = new ArrayList<>();
                    List<String> srTextList = new ArrayList<>();
                    List<String[]> animationsList = new ArrayList<>();
                    List<boolean[]> isAutoNextList = new ArrayList<>();
                    boolean isMute = false;
                    String media = question.media;
                    currentMediaName = media;

                    // media audio
                    isAutoNextMedia = question.isAutoNext;
                    if (media.equals("")) {
                        isAutoNextMedia = false;
                    }
                    isDelay = question.isDelay;
                    // button repeat
                    if (question.isThisRepeat) {
                        isThisRepeat = true;
                        currentFlowPositionThatHasRepeat = currentFlowQuestionPosition;
                    } else {
                        isThisRepeat = false;
                    }
                    // waiting for an answer on the last question
                    if (chosenFlowQuestionIndexes.size() - 1 == currentFlowQuestionPosition) {
                        isWaitingAnswer = true;
                    } else {
                        isWaitingAnswer = false;
                    }
                    // text button
                    if (question.isThisText) {
                        isThisText = true;
                        currentText = question.text.trim();
                        textViewQuestionText.setText(question.text);
                    } else {
                        isThisText = false;
                        currentText = "";
                    }
                    // Speech numbers and the correct text are kept for updateVocab and
                    // checkSpeechComprehension.
                    currentSrNumber = comprehension.srNumber;
                    contentCorrect = comprehension.contentCorrect;
                    // record button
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


                    // Options chosen through the flowOption rules are made clickable. Each tap
                    // arrives in onViewClicked with its Option.
                    List<Integer> chosenArrayOptions = getChosenArrayOptions(comprehension);
                    for (int i = 0; i < chosenArrayOptions.size(); i++) {
                        viewGenerateManager.setContentClick(comprehension.options.get(chosenArrayOptions.get(i)));
                    }
                    for (int i = 0; i < qContentList.size(); i++) {
                        LessonDataMaster.QContent qContent = qContentList.get(i);

                        String viewId = qContent.viewId;
                        String contentName = qContent.content;
                        String type = qContent.type;
                        String[] animations = qContent.animations;
                        boolean[] isAuto = qContent.isAutoNext;
                        // manageContentView returns true when a view plays its own media, for
                        // example a video, and the question audio is then muted.
                        if (viewGenerateManager.manageContentView(viewId, type, contentName, media))
                            isMute = true;

                        viewList.add(viewGenerateManager.getGeneratedView(viewId));
                        srTextList.add(contentName);
                        Log.d(getClass().getSimpleName(), "contentNames: " + contentName);
                        animationsList.add(animations);
                        isAutoNextList.add(isAuto);
                    }
                    // Animations start before the audio. onAnimationFinish and onAllAudioComplete
                    // then decide the next step.
                    animationManager.setAnimation(viewList, srTextList, animationsList, isAutoNextList).call();
                    // Answer buffers are reset every time the question is shown.
                    initComprehensionInfo(comprehension);
                    // With no media no audio callback comes, and onAnimationFinish opens the input
                    // instead.
                    if (!media.equals("")) {
                        List<String> audioFiles = new ArrayList<>();
                        audioFiles.add(audioDirectory + "/" + media);
                        audioManager.setAudioFiles(audioFiles).setMute(isMute).play();
                    }
                }
            }
        }
    }

    /**
     * Collects option indexes from each in-level flowOption entry. sequence takes the first row in
     * order; random and randomGroup draw through AppUtil.
     */
    private List<Integer> getChosenArrayOptions(LessonDataMaster.Comprehension comprehension) {
        List<Integer> chosenArrayOptions = new ArrayList<>();
        int index;
        for (int i = 0; i < comprehension.flowOptionList.size(); i++) {
            float[] shufflerLevel = comprehension.flowOptionList.get(i).shufflerLevel;
            int randomItems = comprehension.flowOptionList.get(i).randomItems;

            if (checkShufflerLevel(shufflerLevel)) {
                String type = comprehension.flowOptionList.get(i).type;
                if (type.equals("sequence")) {
                    // An empty flowIndex in a sequence entry is caught and logged, and that entry
                    // adds nothing.
                    try {
                        for (int j = 0; j < comprehension.flowOptionList.get(i).flowIndex[0].length; j++) {
                            index = comprehension.flowOptionList.get(i).flowIndex[0][j];
                            chosenArrayOptions.add(index);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        Log.e(getClass().getSimpleName(), "runFlowComprehension: " + e.getCause() + " " + e.getMessage());
                    }
                } else if (type.equals("random")) {
                    ArrayList<Integer> indexList = appUtil.getRandomIndexesFromArray(randomItems, comprehension.flowOptionList.get(i).flowIndex);
                    for (int j = 0; j < indexList.size(); j++) {
                        index = indexList.get(j);
                        chosenArrayOptions.add(index);
                    }
                } else if (type.equals("randomGroup")) {
                    ArrayList<Integer> groupIndexList = appUtil.getRandomGroupIndexesFromArray(randomItems, comprehension.flowOptionList.get(i).flowIndex);
                    for (int j = 0; j < groupIndexList.size(); j++) {
                        index = groupIndexList.get(j);
                        chosenArrayOptions.add(index);
                    }
                }
            }
        }
        return chosenArrayOptions;
    }

    //LIVE COMPREHENSION
    private void initComprehensionInfo(LessonDataMaster.Comprehension comprehension) {

        userResponse = new UserResponse();
        userAnswers = new ArrayList<>();
        userIds = new ArrayList<>();
        correctAnswers = new ArrayList<>();
        dcOptions = new ArrayList<>();
        // Comprehension metadata is built on the first attempt only. Retries add their responses
        // to the same object, and dataCollection replaces the stored entry.
        if (comprehensionInformation == null || CURRENT_ANSWER_ATTEMPT == 0) {
            String comprehensionCode = comprehension.comprehensionCode;
            String type = comprehension.type;
            String comprehensionId = String.valueOf(comprehension.comprehensionId);
            float[] shufflerLevel = new float[]{comprehension.shufflerLevel[0], comprehension.shufflerLevel[1]};
            List<String> questionText = comprehension.getQuestionText();
            List<String> questionAudio = comprehension.getQuestionAudio();
            comprehensionInformation = new ComprehensionInformation(comprehensionCode, type, comprehensionId, shufflerLevel, questionText, questionAudio);
        }

        // For every question, view group and view, each option placed on that view becomes a
        // DataCollectionOption whose value is the text shown there.
        for (LessonDataMaster.Question question : comprehension.questions) {
            for (LessonDataMaster.ViewGroup viewGroup : lessonDataMaster.viewGroupsList) {
                if (viewGroup.viewGroupId.equalsIgnoreCase(question.viewGroupId)) {
                    for (LessonDataMaster.View view : viewGroup.viewList) {
                        for (LessonDataMaster.Option option : comprehension.options) {
                            String getCorrectAnswer = null;
                            DataCollectionOption dcOption;
                            Integer duplicateCorrectAnswerIndex = null;
                            if (option.viewId.equalsIgnoreCase(view.viewId)) {
                                // An option id seen before, for example in an earlier question,
                                // reuses its entry. The index of its old value in correctAnswers
                                // is found before setValue changes that value.
                                DataCollectionOption checkDuplicateOption = checkDuplicateOptions(option.optionId);
                                if (checkDuplicateOption == null) {
                                    dcOption = new DataCollectionOption(option.optionId, view.viewId, "");
                                    if (option.isCorrect) {
                                        getCorrectAnswer = view.viewId;
                                    }
                                } else {
                                    dcOption = checkDuplicateOption;
                                    duplicateCorrectAnswerIndex = getDuplicateCorrectAnswerIndex(checkDuplicateOption.getValue());
                                }

                                for (LessonDataMaster.QContent qContent : question.QContentList) {
                                    if (option.viewId.equalsIgnoreCase(qContent.viewId)) {
                                        // A content with both text and type sets the option's
                                        // value. A correct option records that text, or the view
                                        // id when no such content exists.
                                        if (!qContent.content.isEmpty() && !qContent.type.isEmpty()) {
                                            dcOption.setValue(qContent.content, qContent.type);
                                            if (option.isCorrect) {
                                                getCorrectAnswer = qContent.content;
                                            }
                                        }
                                    }
                                }
                                if (checkDuplicateOption == null) {
                                    dcOptions.add(dcOption);
                                    if (getCorrectAnswer != null) {
                                        correctAnswers.add(getCorrectAnswer);
                                    }
                                } else {
                                    // Example: option 5 shows "cat" in question 1 and "dog" in
                                    // question 2. The first pass stores cat in correctAnswers[0],
                                    // and the second replaces it with dog.
                                    if (getCorrectAnswer != null) {
                                        if (duplicateCorrectAnswerIndex != null) {
                                            correctAnswers.set(duplicateCorrectAnswerIndex, getCorrectAnswer);
                                        }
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
     * Linear search by option id; null when the id is new.
     */
    private DataCollectionOption checkDuplicateOptions(int optionId) {
        for (DataCollectionOption dcOption : dcOptions) {
            if (dcOption.getId() == optionId) {
                return dcOption;
            }
        }
        return null;
    }

    /**
     * Case-insensitive search for the first matching correct answer; null when there is none.
     */
    private Integer getDuplicateCorrectAnswerIndex(String value) {
        for (int i = 0; i < correctAnswers.size(); i++) {
            if (correctAnswers.get(i).equalsIgnoreCase(value)) {
                return i;
            }
        }
        return null;
    }

    // Flow PRESENTATION
    private void runFlowPresentation(Boolean progress) {

        if (!isPaused) {
            disableAllButton();

            this.nowPlaying = "presentation";
            // A presentation playlist with no chosen flows moves on to the next playlist.
            if (chosenPlaylistFlowIndexes.size() != 0) {
                int presentationIndex = chosenPlaylistFlowIndexes.get(currentFlowPosition);
                if (presentationIndex < presentationList.size()) {
                    LessonDataMaster.Presentation presentation = presentationList.get(presentationIndex);
                    String backgroundColor = presentation.backgroundColor;

                    changeBackgroundColor(backgroundColor);

                    if(DSAPreferences.isRoleTester(context)){
                        String SLInfo = "Current shuffler Level: " + DSAPreferences.getInstance(context).getCurrentLevel();
                        setIdAndSLInfo("Presentation id: " + presentationIndex, SLInfo);
                    }

                    // rebuild the views when the view group changes
                    if (!currentViewGroupId.equals(presentation.viewGroupId)) {
                        currentViewGroupId = presentation.viewGroupId;
                        //view generator
                        LessonDataMaster.ViewGroup viewGroup = findViewGroupById(currentViewGroupId);
                        if (viewGroup != null) {
                            viewGenerateManager = new ViewGeneratorManager(
                                    context,
                                    viewMaster,
                                    viewContent,
                                    viewGroup,
                                    this,
                                    lessonDataMaster.screenMode,
                                    getResources().getDimension(R.dimen.layout_button_vertical_width)

                            );

                            viewGenerateManager.generateView();
                        } else {
                            ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(
                                    this,
                                    "JSON Error",
                                    "View group id [" + currentViewGroupId + "] not found"
                            );
                            errorDialogFragment.setCancelable(false);

                            errorDialogFragment.show(getFragmentManager(), "dialog");
                        }
                    }


                    List<LessonDataMaster.PContent> pContentList = presentation.PContentList;

                    List<View> viewList = new ArrayList<>();
                    List<String> contentList = new ArrayList<>();
                    List<String[]> animationList = new ArrayList<>();
                    List<boolean[]> autoNextList = new ArrayList<>();
                    String media = presentation.media;
                    currentMediaName = media;

                    // Auto-advance needs media, because it is triggered by the end of the audio.
                    isAutoNextMedia = presentation.isAutoNext;
                    if(currentMediaName.equals("")) isAutoNextMedia = false;

                    isDelay = presentation.isDelay;
                    isShowSrResult = presentation.isSrResult;

                    // Keys for the teacher responses played after a speech attempt on this
                    // presentation.
                    presentationCorrectResponse = presentation.correctResponse;
                    presentationInCorrectResponse = presentation.incorrectResponse;

                    if (presentation.isThisRepeat) {
                        isThisRepeat = true;
                        currentFlowPositionThatHasRepeat = currentFlowPosition;
                    } else {
                        isThisRepeat = false;
                    }

                    if (presentation.isThisText) {
                        isThisText = true;
                        currentText = presentation.text.trim();
                        textViewQuestionText.setText(presentation.text);
                    } else {
                        isThisText = false;
                        currentText = "";
                    }

                    currentSrNumber = presentation.srNumber;

                    if (presentation.isThisRecord) {
                        isThisRecord = true;
                    } else {
                        isThisRecord = false;
                    }

                    if (presentation.isProgress) {
                        isProgress = true;
                        if (progress) progressBar.setProgress(progressBar.getProgress() + 1);
                        Log.d("PROGRESS BAR", "Current Progress: " + progressBar.getProgress());
                    } else {
                        isProgress = false;
                    }

                    boolean isAvailableVideo = false;

                    for (int i = 0; i < pContentList.size(); i++) {
                        LessonDataMaster.PContent pContent = pContentList.get(i);
                        String viewId = pContent.viewId;
                        String content = pContent.content;
                        String type = pContent.type;

                        // DEBUG
                        Log.d(getClass().getSimpleName(), "pContent.viewId: " + viewId + " - content: " + content);

                        //set media and media type id
                        if (viewGenerateManager.manageContentView(viewId, type, content, media)) {
                            isAvailableVideo = true;
                            currentVideoViewId = viewId;
                        }

                        String[] animations = pContent.animations;
                        boolean[] autoNext = pContent.isAutoNext;

                        viewList.add(viewGenerateManager.getGeneratedView(viewId));
                        contentList.add(content);
                        animationList.add(animations);
                        autoNextList.add(autoNext);

                        //set click
                        if (!pContent.clickActionList.isEmpty()) {
                            viewGenerateManager.setContentClick(pContent.viewId, pContent.clickActionList);
                        }
                    }

                    animationManager.setAnimation(viewList, contentList, animationList, autoNextList).call();

                    if (!media.equals("")) {

                        List<String> mediaNameList = new ArrayList<>();
                        mediaNameList.add(audioDirectory + "/" + media);

                        // Pending delayed steps are dropped first, so an earlier auto-advance
                        // cannot fire during this presentation.
                        myHandler.removeCallbacksAndMessages(null);
                        audioManager.setAudioFiles(mediaNameList).setMute(isAvailableVideo).play();

                    }
                } else {
                    // An out-of-range presentation index only shows a toast, and the lesson waits
                    // at this point.
                    Toast.makeText(context, "indexOutOfBounds - index: " + presentationIndex + " of size " + presentationList.size(), Toast.LENGTH_SHORT).show();
                }

            } else {
                currentFlowPosition = 0;
                currentPlaylistPosition++;

                runPlaylist();
            }
        }
    }

    /**
     * Stops animation and audio, and cancels a recording in progress.
     */
    private void cancelAnim() {
        // cancel anim
        animationManager.pause();
        audioManager.stop();
        if (isRecording) {
            cancelRecord();
        }
    }

    /**
     * Used by the move-next control. For each group in the playlist's flowIndex, the group's
     * position is passed to the point-only helper.
     */
    private void runAllPlaylist(int playlistIndex) {
        Log.d("buttonSkip", "runAllPlaylist: " + playlistIndex);
        LessonDataMaster.FlowLesson flowLesson = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());

        for (int i = 0; i < flowLesson.playlistList.get(playlistIndex).flowIndex.size(); i++) {
            if (flowLesson.playlistList.get(playlistIndex).flowType.equalsIgnoreCase("presentation")) {
                runPresentationPointOnly(i);
            } else if (flowLesson.playlistList.get(playlistIndex).flowType.equalsIgnoreCase("comprehension")) {
                runComprehensionPointOnly(i);
            }

        }

    }

    /**
     * Point-only run: no animation or audio, only the presentation point calculation and a refresh
     * of the point drawer.
     */
    private void runPresentationPointOnly(int currentPresentation) {
        tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", false);
        Log.d("SkipButton", "currentPresentation: " + currentPresentation);

        if (!isPaused) {
            disableAllButton();
            int point = 0;

            this.nowPlaying = "presentation";

            if(DSAPreferences.isRoleTester(context)){
                String SLInfo = "Current shuffler Level: " + DSAPreferences.getInstance(context).getCurrentLevel();
                setIdAndSLInfo("Presentation id: " + currentPresentation, SLInfo);
            }

            // calculate point
            point = AppUtil.calculatePointSystem(context, "type_pointsytem_presentation_sentence", CURRENT_STEP, AMOUNT_OF_PRESS_RECORD);

            setPointInDrawer();

            Log.d("SkipButton", "Presentation Point: " + point);
        }
    }

    /**
     * Point-only run of a comprehension at the given position in comprehensionList: it updates the
     * correct totals and computes points as if the answer had been correct.
     */
    private void runComprehensionPointOnly(int currentComprehension) {
        tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", false);
        if (!isPaused) {
            Log.d("SkipButton", "currentComprehension: " + currentComprehension);
            this.nowPlaying = "comprehension";

            LessonDataMaster.Comprehension comprehension = comprehensionList.get(currentComprehension);
            currentResponses = comprehension.response;
            currentComprehensionType = comprehension.type;
            isShowSrResult = comprehension.isSrResult;

            if(DSAPreferences.isRoleTester(context)){
                String SLInfo = "Current shuffler Level: " + DSAPreferences.getInstance(context).getCurrentLevel();
                setIdAndSLInfo("Comprehension id: " + currentComprehension, SLInfo);
            }

            int point = 0;


            if (comprehension.point != null) {
                correctPoint = comprehension.point;
            }

            // calculate point
            if (correctPoint != null) {
                // SR or Quiz
                totalAnswerCorrect++;

                point = AppUtil.calculatePointSystemMasteryTest(
                        context,
                        "type_pointsytem_quiz_correct_mastery_test",
                        CURRENT_STEP,
                        CURRENT_ANSWER_ATTEMPT,
                        correctPoint
                );
            } else if (srPoints != null && isSr && srPoints.length > 0) {
                // SR or Quiz
                totalSrCorrect++;

                point = AppUtil.calculateSRPointFromJson(
                        context,
                        CURRENT_ANSWER_ATTEMPT,
                        MAX_ATTEMPT_ANSWER,
                        srPoints
                );

            } else {
                totalAnswerCorrect++;

                point = AppUtil.calculatePointSystemMasteryTest(
                        context,
                        "type_pointsytem_quiz_correct_mastery_test",
                        CURRENT_STEP,
                        CURRENT_ANSWER_ATTEMPT,
                        correctPoint
                );
            }


        }
    }

    // Flow COMPREHENSION
    private void goToNextFlowAfterResponse() {
        currentFlowResponsePosition = 0;
        viewGenerateManager.resetView();
        currentViewGroupId = "";
        AMOUNT_OF_PRESS_REPLAY = 0;

        if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
            currentFlowQuestionPosition++;
            runFlowComprehension(false);
        } else {
            currentFlowQuestionPosition = 0;

            if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                currentFlowPosition++;
                resetAmountPressAndAttempt();

                runFlowComprehension(true);
            } else {
                currentFlowPosition = 0;
                currentPlaylistPosition++;

                runPlaylist();
            }
        }
    }

    /**
     * Plays the responses that follow an answer. option is the answered option; null means using
     * the correctResponseId of each comprehension response.
     */
    private void runFlowResponse(LessonDataMaster.Option option) {
        if (!isPaused) {
            Log.d(getClass().getSimpleName(), "runFlowResponse()");
            nowPlaying = "response";
            currentOption = option;

            countdownShowText(false, currentMediaDuration);
            disableAllButton();

            // an option without any response goes straight to the next flow
            if (option != null && option.flowResponseList == null) {
                goToNextFlowAfterResponse();
            } else {
                flowResponseIndexes = new ArrayList<>();
                if (option != null) {
                    for (LessonDataMaster.FlowResponse flowResponse : option.flowResponseList) {
                        // random, randomGroup or sequence
                        String type = flowResponse.type;
                        // number of items to pick
                        int randomItems = flowResponse.randomItems;

                        // Response groups follow the same selection types as flows: sequence reads
                        // the first row in order, random and randomGroup draw through AppUtil.
                        if (flowResponse.flowIndex.length > 0) {
                            switch (type) {
                                case "sequence":
                                    // indexes in order
                                    for (int i = 0; i < flowResponse.flowIndex[0].length; i++) {
                                        flowResponseIndexes.add(flowResponse.flowIndex[0][i]);
                                    }
                                    break;
                                case "random":
                                    // random indexes
                                    ArrayList<Integer> randomFlowIndexes = appUtil.getRandomIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    flowResponseIndexes.addAll(randomFlowIndexes);
                                    break;
                                case "randomGroup":
                                    // random indexes by group
                                    ArrayList<Integer> randomFlowIndexesGroup = appUtil.getRandomGroupIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    flowResponseIndexes.addAll(randomFlowIndexesGroup);
                                    break;
                            }
                        }
                    }
                } else {
                    for(LessonDataMaster.Response response : currentResponses) {
                        flowResponseIndexes.add(response.correctResponseId);
                    }
                }

                // With no responses chosen, the flow moves on at once.
                if (flowResponseIndexes.size() == 0) {
                    goToNextFlowAfterResponse();
                } else {
                    int comprehensionIndex = chosenPlaylistFlowIndexes.get(currentFlowPosition);
                    if (comprehensionIndex < comprehensionList.size()) {
                        LessonDataMaster.Comprehension comprehension = comprehensionList.get(comprehensionIndex);

                        int responseIndex = flowResponseIndexes.get(currentFlowResponsePosition);

                        List<View> viewList = new ArrayList<>();
                        List<String> contentList = new ArrayList<>();
                        List<String[]> animationList = new ArrayList<>();
                        List<boolean[]> autoNextList = new ArrayList<>();

                        List<LessonDataMaster.ResponseContent> responseContentList = comprehension.response.get(responseIndex).responseContentList;

                        String responseViewGroupId = comprehension.response.get(responseIndex).viewGroupId;
                        String media = comprehension.response.get(responseIndex).media;

                        isAutoNextMedia = comprehension.response.get(responseIndex).isAutoNext;
                        boolean isAudioMuted = false;

                        // A response with no view group of its own stays in the current group.
                        if (responseViewGroupId.isEmpty()) {
                            responseViewGroupId = currentViewGroupId;
                        }

                        if(media.equals("")) isAutoNextMedia = false;
                        isDelay = comprehension.response.get(responseIndex).isDelay;

                        if(comprehension.response.get(responseIndex).isThisText) {
                            Log.d(getClass().getSimpleName(), "currentFlowPositionThatHasRepeat=" + currentFlowPositionThatHasRepeat + " | currentFlowResponsePosition=" + currentFlowResponsePosition);

                            isThisText = true;

                            currentText = comprehension.response.get(responseIndex).text.trim();
                            textViewQuestionText.setText(currentText);
                        } else{
                            isThisText = false;
                            currentText = "";
                        }

                        if (comprehension.response.get(responseIndex).isThisRepeat) {
                            isThisRepeat = true;
                            currentFlowPositionThatHasRepeat = currentFlowResponsePosition;
                        } else {
                            isThisRepeat = false;
                        }

                        String backgroundColorResponseInstruction = comprehension.response.get(responseIndex).backgroundColor;
                        changeBackgroundColor(backgroundColorResponseInstruction);

                        // rebuild the views when the view group changes
                        if (!currentViewGroupId.equals(responseViewGroupId)) {
                            currentViewGroupId = responseViewGroupId;

                            //view generator
                            viewGenerateManager = new ViewGeneratorManager(
                                    context,
                                    viewMaster,
                                    viewContent,
                                    findViewGroupById(currentViewGroupId),
                                    this,
                                    lessonDataMaster.screenMode,
                                    getResources().getDimension(R.dimen.layout_button_vertical_width)

                            );
                            viewGenerateManager.generateView();
                        }

                        for (int i = 0; i < responseContentList.size(); i++) {
                            LessonDataMaster.ResponseContent responseContent = responseContentList.get(i);
                            String viewId = responseContent.viewId;
                            String content = responseContent.content;
                            String type = responseContent.type;

                            //for input text only
                            if (type.equals("textInput")) {
                                viewGenerateManager.setInputAnswerCorrect(viewId, content);
                            } else if (viewGenerateManager.manageContentView(viewId, type, content, media)) {
                                isAudioMuted = true;
                            }

                            String[] animations = responseContent.animations;
                            boolean[] autoNext = responseContent.isAutoNext;

                            viewList.add(viewGenerateManager.getGeneratedView(viewId));
                            contentList.add(content);
                            animationList.add(animations);
                            autoNextList.add(autoNext);
                        }

                        // show overlay layout
                        showOverlayLayout(true);

                        animationManager.setAnimation(viewList, contentList, animationList, autoNextList).call();

                        if (!media.equals("")) {
                            List<String> mediaNameList = new ArrayList<>();
                            mediaNameList.add(audioDirectory + "/" + media);

                            audioManager.setAudioFiles(mediaNameList).setMute(isAudioMuted).play();
                        }
                    } else {
                        Toast.makeText(context, "indexOutOfBounds - index: " + comprehensionIndex + " of size " + comprehensionList.size(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Plays the responses of the first correct option after the attempts are used up. The attempt
     * count resets because the question is closed.
     */
    private void runFlowResponseCorrect() {
        if (!isPaused) {
            Log.d(getClass().getSimpleName(), "runFlowResponseCorrect()");
            nowPlaying = "response";
            CURRENT_ANSWER_ATTEMPT = 0;
            countdownShowText(false, currentMediaDuration);
            disableAllButton();

            final int indexChosenComprehension = chosenPlaylistFlowIndexes.get(currentFlowPosition);

            if (indexChosenComprehension >= comprehensionList.size()) {
                Toast.makeText(context, "indexOutOfBounds" + " - index: " + indexChosenComprehension + " of size " + comprehensionList.size(), Toast.LENGTH_SHORT).show();
                return;
            }

            LessonDataMaster.Comprehension comprehension = comprehensionList.get(indexChosenComprehension);
            List<LessonDataMaster.Option> optionList = comprehension.options;

            flowResponseIndexes = new ArrayList<>();

            for (LessonDataMaster.Option option : optionList) {
                if (option.isCorrect) {
                    currentOption = option;
                    List<LessonDataMaster.FlowResponse> flowResponseList = option.flowResponseList;
                    for (LessonDataMaster.FlowResponse flowResponse : flowResponseList) {
                        String randomType = flowResponse.type;
                        int randomItems = flowResponse.randomItems;

                        if (flowResponse.flowIndex.length > 0) {
                            switch (randomType) {
                                case "random":
                                    ArrayList<Integer> list = appUtil.getRandomIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    flowResponseIndexes.addAll(list);
                                    break;
                                case "randomGroup":
                                    ArrayList<Integer> list2 = appUtil.getRandomGroupIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    flowResponseIndexes.addAll(list2);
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

            // When the position is past the chosen responses, goNextAfterResponse moves on without
            // playing anything.
            if (currentFlowResponsePosition >= flowResponseIndexes.size()) {
                Log.d(getClass().getSimpleName(), "indexOutOfBounds on response" + " - index: " + currentFlowResponsePosition + " of size " + flowResponseIndexes.size());

                goNextAfterResponse();
            } else {
                final int indexValue = flowResponseIndexes.get(currentFlowResponsePosition);

                List<View> viewsToAnimate = new ArrayList<>();
                List<String> contents = new ArrayList<>();
                List<String[]> animations = new ArrayList<>();
                List<boolean[]> isAutoNexts = new ArrayList<>();
                List<LessonDataMaster.ResponseContent> responses = comprehension.response.get(indexValue).responseContentList;
                String viewGroupId = comprehension.response.get(indexValue).viewGroupId;
                String media = comprehension.response.get(indexValue).media;
                isAutoNextMedia = comprehension.response.get(indexValue).isAutoNext;
                if (media.equals("")) {
                    isAutoNextMedia = false;
                }
                isDelay = comprehension.response.get(indexValue).isDelay;

                if (comprehension.response.get(indexValue).isThisText) {
                    Log.d(getClass().getSimpleName(), "currentFlowPositionThatHasRepeat=" + currentFlowPositionThatHasRepeat + " | currentFlowResponsePosition=" + currentFlowResponsePosition);
                    isThisText = true;
                    currentText = comprehension.response.get(indexValue).text.trim();
                    textViewQuestionText.setText(currentText);
                } else {
                    isThisText = false;
                    currentText = "";
                }

                if (comprehension.response.get(indexValue).isThisRepeat) {
                    isThisRepeat = true;

                    currentFlowPositionThatHasRepeat = currentFlowResponsePosition;
                } else {
                    isThisRepeat = false;
                }

                boolean isPoint = comprehension.response.get(indexValue).isPoint;
                if (!media.equals("")) {
                    // A response point is given only on the first play of a response with media
                    // and isPoint set, not on replays.
                    if (AMOUNT_OF_PRESS_REPLAY == 0 && isPoint) {
                        AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", CURRENT_STEP, 0);
                        setPointInDrawer();
                    }
                }

                String backgroundColor = comprehension.response.get(indexValue).backgroundColor;
                changeBackgroundColor(backgroundColor);

                if (!currentViewGroupId.equals(viewGroupId)) {
                    currentViewGroupId = viewGroupId;
                    viewGenerateManager = new ViewGeneratorManager(
                            context,
                            viewMaster,
                            viewContent,
                            findViewGroupById(currentViewGroupId),
                            this,
                            lessonDataMaster.screenMode,
                            getResources().getDimension(R.dimen.layout_button_vertical_width));
                    viewGenerateManager.generateView();
                }

                boolean isMuted = false;

                for (int i = 0; i < responses.size(); i++) {
                    LessonDataMaster.ResponseContent responseContent = responses.get(i);
                    String viewId = responseContent.viewId;
                    String content = responseContent.content;
                    String type = responseContent.type;

                    if (type.equals("textInput")) {
                        viewGenerateManager.setInputAnswerCorrect(viewId, content);
                    } else {
                        // if any view plays its own built-in audio, the media audio is muted.
                        if (viewGenerateManager.manageContentView(viewId, type, content, media)) {
                            isMuted = true;
                        }
                    }

                    String[] animation = responseContent.animations;
                    boolean[] isAutoNext = responseContent.isAutoNext;
                    viewsToAnimate.add(viewGenerateManager.getGeneratedView(viewId));
                    contents.add(content);
                    animations.add(animation);
                    isAutoNexts.add(isAutoNext);
                }

                showOverlayLayout(true);
                animationManager.setAnimation(viewsToAnimate, contents, animations, isAutoNexts).call();

                if (!media.equals("")) {
                    List<String> audioPaths = new ArrayList<>();
                    audioPaths.add(audioDirectory + "/" + media);
                    audioManager.setAudioFiles(audioPaths).setMute(isMuted).play();
                }
            }
        }
    }

    /**
     * Plays the responses for a wrong answer. Single-answer types use the option that was tapped;
     * every other type uses the first incorrect option of the comprehension.
     */
    private void runFlowResponseIncorrect(LessonDataMaster.Option optionSrAnswer) {
        final int indexChosenComprehension = chosenPlaylistFlowIndexes.get(currentFlowPosition);
        LessonDataMaster.Comprehension comprehension = comprehensionList.get(indexChosenComprehension);
        Log.d(getClass().getSimpleName(), "comprehension.type: " + comprehension.type);

        if (comprehension.type.equals("singleAnswer") || comprehension.type.equals("srAnswerAndSingleAnswer")) {
            if (!isPaused) {
                Log.d(getClass().getSimpleName(), "runFlowResponseIncorrect()");
                nowPlaying = "response_incorrect";
                currentOption = optionSrAnswer;
                countdownShowText(false, currentMediaDuration);
                disableAllButton();
                flowResponseIndexes = new ArrayList<>();

                // A null option, as passed from the speech paths, falls back to the comprehension
                // responses' correctResponseId.
                if (currentOption != null) {
                    List<LessonDataMaster.FlowResponse> flowResponseList = currentOption.flowResponseList;

                    for (LessonDataMaster.FlowResponse flowResponse : flowResponseList) {
                        String randomType = flowResponse.type;
                        int randomItems = flowResponse.randomItems;

                        if (flowResponse.flowIndex.length > 0) {
                            switch (randomType) {
                                case "random":
                                    ArrayList<Integer> list = appUtil.getRandomIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    flowResponseIndexes.addAll(list);
                                    break;
                                case "randomGroup":
                                    ArrayList<Integer> list2 = appUtil.getRandomGroupIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    flowResponseIndexes.addAll(list2);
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
                    for (LessonDataMaster.Response response : currentResponses) {
                        flowResponseIndexes.add(response.correctResponseId);
                    }
                }

                if (indexChosenComprehension >= comprehensionList.size()) {
                    Toast.makeText(context, "indexOutOfBounds" + " - index: " + indexChosenComprehension + " of size " + comprehensionList.size(), Toast.LENGTH_SHORT).show();

                } else {
                    // Past the last response, the completion handler runs at once so that the
                    // question is asked again.
                    if (currentFlowResponsePosition >= flowResponseIndexes.size()) {
                        Log.d(getClass().getSimpleName(), "indexOutOfBounds on response" + " - index: " + currentFlowResponsePosition + " of size " + flowResponseIndexes.size());
                        onAllAudioComplete(currentOption);
                    } else {
                        final int indexValue = flowResponseIndexes.get(currentFlowResponsePosition);
                        List<View> viewsToAnimate = new ArrayList<>();
                        List<String> contents = new ArrayList<>();
                        List<String[]> animations = new ArrayList<>();
                        List<boolean[]> isAutoNexts = new ArrayList<>();
                        List<LessonDataMaster.ResponseContent> responses = comprehension.response.get(indexValue).responseContentList;
                        String viewGroupId = comprehension.response.get(indexValue).viewGroupId;
                        String media = comprehension.response.get(indexValue).media;
                        isAutoNextMedia = comprehension.response.get(indexValue).isAutoNext;
                        if (media.equals("")) {
                            isAutoNextMedia = false;
                        }
                        isDelay = comprehension.response.get(indexValue).isDelay;

                        if (comprehension.response.get(indexValue).isThisText) {
                            isThisText = true;
                            currentText = comprehension.response.get(indexValue).text.trim();
                            textViewQuestionText.setText(currentText);
                        } else {
                            isThisText = false;
                            currentText = "";
                        }

                        if (comprehension.response.get(indexValue).isThisRepeat) {
                            isThisRepeat = true;

                            currentFlowPositionThatHasRepeat = currentFlowResponsePosition;
                        } else {
                            isThisRepeat = false;
                        }

                        boolean isPoint = comprehension.response.get(indexValue).isPoint;
                        if (!media.equals("")) {
                            if (AMOUNT_OF_PRESS_REPLAY == 0 && isPoint) {
                                AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", CURRENT_STEP, 0);
                                setPointInDrawer();
                            }
                        }

                        String backgroundColor = comprehension.response.get(indexValue).backgroundColor;
                        changeBackgroundColor(backgroundColor);

                        if (!currentViewGroupId.equals(viewGroupId)) {
                            currentViewGroupId = viewGroupId;
                            // getResources needs an attached fragment, so the 75 dp fallback is
                            // used when the fragment is no longer added.
                            float vbw = ViewUtil.getPxFromDp(75);
                            if (isAdded()) {
                                vbw = context.getResources().getDimension(R.dimen.layout_button_vertical_width);
                            }
                            viewGenerateManager = new ViewGeneratorManager(
                                    context,
                                    viewMaster,
                                    viewContent,
                                    findViewGroupById(currentViewGroupId),
                                    this,
                                    lessonDataMaster.screenMode,
                                    vbw);
                            viewGenerateManager.generateView();
                        }

                        boolean isMuted = false;
                        for (int i = 0; i < responses.size(); i++) {
                            LessonDataMaster.ResponseContent responseContent = responses.get(i);
                            String viewId = responseContent.viewId;
                            String content = responseContent.content;
                            String type = responseContent.type;

                            if (type.equals("textInput")) {
                                viewGenerateManager.setInputAnswerCorrect(viewId, content);
                            } else {
                                // if any view plays its own built-in audio, the media audio is muted.
                                if (viewGenerateManager.manageContentView(viewId, type, content, media)) {
                                    isMuted = true;
                                }
                            }

                            String[] animation = responseContent.animations;
                            boolean[] isAutoNext = responseContent.isAutoNext;
                            viewsToAnimate.add(viewGenerateManager.getGeneratedView(viewId));
                            contents.add(content);
                            animations.add(animation);
                            isAutoNexts.add(isAutoNext);
                        }

                        showOverlayLayout(true);
                        animationManager.setAnimation(viewsToAnimate, contents, animations, isAutoNexts).call();

                        if (!media.equals("")) {
                            List<String> audioPaths = new ArrayList<>();
                            audioPaths.add(audioDirectory + "/" + media);
                            audioManager.setAudioFiles(audioPaths).setMute(isMuted).play();
                        }
                    }
                }
            }
        } else {
            if (!isPaused) {
                Log.d(getClass().getSimpleName(), "runFlowResponseIncorrect()");
                nowPlaying = "response_incorrect";
                countdownShowText(false, currentMediaDuration);
                disableAllButton();
                List<LessonDataMaster.Option> optionList = comprehension.options;

                flowResponseIndexes = new ArrayList<>();

                // The first incorrect option of the comprehension supplies the responses, whatever
                // option the user picked.
                for (LessonDataMaster.Option option : optionList) {
                    if (!option.isCorrect) {
                        currentOption = option;
                        List<LessonDataMaster.FlowResponse> flowResponseList = option.flowResponseList;
                        for (LessonDataMaster.FlowResponse flowResponse : flowResponseList) {
                            String randomType = flowResponse.type;
                            int randomItems = flowResponse.randomItems;

                            switch (randomType) {
                                case "random":
                                    ArrayList<Integer> list = appUtil.getRandomIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    for (int i = 0; i < list.size(); i++) {
                                        flowResponseIndexes.add(list.get(i));
                                    }
                                    break;
                                case "randomGroup":
                                    ArrayList<Integer> list2 = appUtil.getRandomGroupIndexesFromArray(randomItems, flowResponse.flowIndex);
                                    for (int i = 0; i < list2.size(); i++) {
                                        flowResponseIndexes.add(list2.get(i));
                                    }
                                    break;
                                case "sequence":
                                    for (int i = 0; i < flowResponse.flowIndex[0].length; i++) {
                                        flowResponseIndexes.add(flowResponse.flowIndex[0][i]);
                                    }
                                    break;
                            }
                        }

                        break;
                    }
                }

                if (indexChosenComprehension >= comprehensionList.size()) {
                    Toast.makeText(context, "indexOutOfBounds" + " - index: " + indexChosenComprehension + " of size " + comprehensionList.size(), Toast.LENGTH_SHORT).show();

                } else {
                    if (currentFlowResponsePosition >= flowResponseIndexes.size()) {
                        Log.d(getClass().getSimpleName(), "indexOutOfBounds on response" + " - index: " + currentFlowResponsePosition + " of size " + flowResponseIndexes.size());
                        onAllAudioComplete(currentOption);
                    } else {
                        final int indexValue = flowResponseIndexes.get(currentFlowResponsePosition);
                        List<View> viewsToAnimate = new ArrayList<>();
                        List<String> contents = new ArrayList<>();
                        List<String[]> animations = new ArrayList<>();
                        List<boolean[]> isAutoNexts = new ArrayList<>();
                        List<LessonDataMaster.ResponseContent> responses = comprehension.response.get(indexValue).responseContentList;
                        String viewGroupId = comprehension.response.get(indexValue).viewGroupId;
                        String media = comprehension.response.get(indexValue).media;
                        isAutoNextMedia = comprehension.response.get(indexValue).isAutoNext;
                        if (media.equals("")) {
                            isAutoNextMedia = false;
                        }
                        isDelay = comprehension.response.get(indexValue).isDelay;

                        if (comprehension.response.get(indexValue).isThisText) {
                            Log.d(getClass().getSimpleName(), "currentFlowPositionThatHasRepeat=" + currentFlowPositionThatHasRepeat + " | currentFlowResponsePosition=" + currentFlowResponsePosition);
                            isThisText = true;
                            currentText = comprehension.response.get(indexValue).text.trim();
                            textViewQuestionText.setText(currentText);
                        } else {
                            isThisText = false;
                            currentText = "";
                        }

                        if (comprehension.response.get(indexValue).isThisRepeat) {
                            isThisRepeat = true;

                            currentFlowPositionThatHasRepeat = currentFlowResponsePosition;
                        } else {
                            isThisRepeat = false;
                        }

                        boolean isPoint = comprehension.response.get(indexValue).isPoint;
                        if (!media.equals("")) {
                            if (AMOUNT_OF_PRESS_REPLAY == 0 && isPoint) {
                                AppUtil.calculatePointSystem(context, "type_pointsytem_response_sentence", CURRENT_STEP, 0);
                                setPointInDrawer();
                            }
                        }

                        String backgroundColor = comprehension.response.get(indexValue).backgroundColor;
                        changeBackgroundColor(backgroundColor);

                        if (!currentViewGroupId.equals(viewGroupId)) {
                            currentViewGroupId = viewGroupId;
                            viewGenerateManager = new ViewGeneratorManager(
                                    context,
                                    viewMaster,
                                    viewContent,
                                    findViewGroupById(currentViewGroupId),
                                    this,
                                    lessonDataMaster.screenMode,
                                    getResources().getDimension(R.dimen.layout_button_vertical_width));
                            viewGenerateManager.generateView();
                        }

                        boolean isMuted = false;
                        for (int i = 0; i < responses.size(); i++) {
                            LessonDataMaster.ResponseContent responseContent = responses.get(i);
                            String viewId = responseContent.viewId;
                            String content = responseContent.content;
                            String type = responseContent.type;

                            if (type.equals("textInput")) {
                                viewGenerateManager.setInputAnswerCorrect(viewId, content);
                            } else {
                                // if any view plays its own built-in audio, the media audio is muted.
                                if (viewGenerateManager.manageContentView(viewId, type, content, media)) {
                                    isMuted = true;
                                }
                            }

                            String[] animation = responseContent.animations;
                            boolean[] isAutoNext = responseContent.isAutoNext;
                            viewsToAnimate.add(viewGenerateManager.getGeneratedView(viewId));
                            contents.add(content);
                            animations.add(animation);
                            isAutoNexts.add(isAutoNext);
                        }

                        animationManager.setAnimation(viewsToAnimate, contents, animations, isAutoNexts).call();

                        if (!media.equals("")) {
                            List<String> audioPaths = new ArrayList<>();
                            audioPaths.add(audioDirectory + "/" + media);
                            audioManager.setAudioFiles(audioPaths).setMute(isMuted).play();
                        }
                    }
                }
            }
        }
    }

    /**
     * TIMEOUT_SR comes from the playlist's srDelays entry for the current attempt, in seconds.
     * Example: srDelays [4.5, 3] on attempt 0 gives 4500 ms.
     */
    private void setSrDelays() {
        if (isSr && srDelays != null) {
            Log.d("SR_DELAYS", "TIMEOUT_SR: " + srDelays.length);
        }
        if (srDelays != null && srDelays.length > 0) {
            try {
                Float f = srDelays[CURRENT_ANSWER_ATTEMPT];
                f *= 1000;
                TIMEOUT_SR = Long.valueOf((long) f.floatValue()).intValue();
            } catch (IndexOutOfBoundsException e) {
                Log.e("SR", "Index out of bounds" + ": " + e.getCause() + e.getMessage());
            }
        } else {
            // Playlists without srDelays use the 5-second default.
            TIMEOUT_SR = 5000;
        }

        Log.d("SR_VALUES", "TIMEOUT_SR: " + TIMEOUT_SR);
    }

    /**
     * Saves the time left on the answer countdown, for a comprehension only. A
     * NullPointerException while the countdown view does not exist yet is caught and logged.
     */
    private void pauseCountdown() {
        if (nowPlaying.equals("comprehension")) {
            try {
                counterLeft = buttonManager.pauseCountdown(R.id.donut_progress_replay);
            } catch (NullPointerException e) {
                Log.d(getClass().getSimpleName(), "pauseAnimation: attempt to pause, donutProgress not exist yet.");
            }
        }
    }

    /**
     * Continues the saved countdown. With no time saved, the comprehension is shown again from the
     * start.
     */
    private void resumeCountdown() {
        if (nowPlaying.equals("comprehension")) {
            if (counterLeft > 0) {
                buttonManager.resumeCountdown(R.id.donut_progress_replay, TIMEOUT_MILLIS, counterLeft);
                counterLeft = 0;
            } else {
                runFlowComprehension(false);
            }
        }
    }

    /**
     * Freezes everything: overlay and button cover, animation, audio, generated views and the
     * countdown. A recording is cancelled.
     */
    private void pauseAnimation() {
        if (!isPaused) {
            isPaused = true;
            showOverlayLayout(true);
            buttonManager.disableClickAllButton();
            showOverlayLayoutButton(true);
            animationManager.pause();
            audioManager.pause();
            viewGenerateManager.pauseContentView();

            if (nowPlaying.equals("comprehension")) {
                try {
                    counterLeft = buttonManager.pauseCountdown(R.id.donut_progress_replay);
                } catch (NullPointerException e) {
                    Log.d(getClass().getSimpleName(), "pauseAnimation: attempt to pause, donutProgress not exist yet.");
                }
            }

            // if recording, stop it.
            if (isRecording) {
                cancelRecord();
            }
        }
    }

    /**
     * Restarts according to nowPlaying. Presentations and responses replay the current item from
     * the start, a comprehension resumes its countdown or reruns, and teacher responses are posted
     * again.
     */
    private void resumeAnimation() {
        if (!isPaused) return;

        Log.e(this.getClass().getSimpleName(), "resumeAnimation: " + nowPlaying);
        isPaused = false;

        switch (nowPlaying) {
            case "comprehension":
                if (counterLeft > 0) {
                    buttonManager.resumeCountdown(R.id.donut_progress_replay, TIMEOUT_MILLIS, counterLeft);
                    counterLeft = 0;
                } else {
                    runFlowComprehension(false);
                }
                break;
            case "presentation":
                runFlowPresentation(false);
                break;
            case "teacher_response":
                myHandler.post(findTeacherResponse);
                break;
            case "lesson_time_up":
                // Once a record is being sent, the time-up clip is not replayed.
                if (!isStudyRecordBeingSent) {
                    playAudioLessonTimeUp();
                }
                break;
            case "lesson_end":
                playAudioLessonEnd();
                break;
            case "audio_effect":
                myHandler.post(findTeacherResponse);
                // A pause during the answer effect resumes with the teacher response that was due
                // to follow it.
                break;
            case "continue":
                isWaitingAnswer = false;
                findTeacherResponseIndex("continue");
                break;
            // The no-interaction prompt resumes where it paused instead of starting again.
            case "no_interaction":
                audioManager.resume();
                break;
            case "response":
                runFlowResponse(currentOption);
                break;
            case "response_incorrect":
                runFlowResponseIncorrect(currentOption);
                break;
            default:
                Log.e(this.getClass().getSimpleName(), "resumeAnimation: " + nowPlaying);
                break;
        }
    }

    private void disableAllButton() {
        buttonManager.setEnableButton(false, R.id.layout_replay_button, R.id.layout_record_button, R.id.layout_text_button);
    }

    @Override
    public void onButtonClicked(int buttonId) {
        switch (buttonId) {
            case R.id.imagebutton_replay:
                totalRepeat++;
                if (isRecording) {
                    cancelRecord();
                    isButtonRecordPressed = false;
                }

                Log.d(getClass().getSimpleName(), "buttonClick Replay: nowPlaying: " + nowPlaying);

                myHandler.removeCallbacksAndMessages(null);

                // Replaying a comprehension clears partial selections and stops the countdown
                // before the question is shown again.
                if (nowPlaying.equals("comprehension")) {

                    AMOUNT_OF_PRESS_REPLAY++;
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT++;
                    numbersOfQuestionToAnswer = 0;
                    tempCorrectAnswer = 0;


                    clickedViewTagList.clear();

                    buttonManager.enableCountdown(
                            false, false,
                            R.id.donut_progress_replay, TIMEOUT_MILLIS);

                    runFlowComprehension(false);
                } else if (nowPlaying.equals("presentation") || nowPlaying.equals("audio_original")) {
                    AMOUNT_OF_PRESS_REPLAY++;
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT++;

                    // audio_original means a compare playback has finished, so the record button
                    // gets its normal look and click handler back before the replay.
                    if (nowPlaying.equals("audio_original")) {
                        resetButtonRecord();
                    }
                    disableAllButton();
                    countdownShowText(false, currentMediaDuration);
                    runFlowPresentation(false);
                } else if (nowPlaying.equals("response")) {
                    AMOUNT_OF_PRESS_REPLAY++;
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT++;
                    // Replaying a response runs a point rule for the repeat and jumps back to the
                    // response that allows repeats.
                    int mScore = AppUtil.calculatePointSystem(context, "type_action_pointsytem_repeat_response", CURRENT_STEP, AMOUNT_OF_PRESS_REPLAY);

                    disableAllButton();
                    setPointInDrawer();
                    startAnimationPoint(mScore);

                    currentFlowResponsePosition = currentFlowPositionThatHasRepeat;
                    runFlowResponse(currentOption);
                } else if (nowPlaying.equals("response_incorrect")) {
                    AMOUNT_OF_PRESS_REPLAY++;
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT++;
                    int mScore = AppUtil.calculatePointSystem(context, "type_action_pointsytem_repeat_response", CURRENT_STEP, AMOUNT_OF_PRESS_REPLAY);

                    disableAllButton();
                    setPointInDrawer();
                    startAnimationPoint(mScore);

                    currentFlowResponsePosition = currentFlowPositionThatHasRepeat;
                    runFlowResponseIncorrect(currentOption);
                }
                break;
            case R.id.imagebutton_text:
                if (isRecording) {
                    cancelRecord();
                    isButtonRecordPressed = false;
                }

                Log.d(getClass().getSimpleName(), "buttonClick Replay: nowPlaying: " + nowPlaying);

                myHandler.removeCallbacksAndMessages(null);

                // The text button scores under the response or non-response rule, each with its
                // own press counter.
                if (nowPlaying.equals("response") || nowPlaying.equals("response_incorrect")) {
                    AMOUNT_OF_PRESS_TEXT_RESPONSE++;
                    int mScore = AppUtil.calculatePointSystem(context, "type_action_pointsytem_text_response", CURRENT_STEP, AMOUNT_OF_PRESS_TEXT_RESPONSE);

                    setPointInDrawer();
                    startAnimationPoint(mScore);
                } else {
                    AMOUNT_OF_PRESS_TEXT++;
                    int mScore = AppUtil.calculatePointSystem(context, "type_action_pointsytem_text", CURRENT_STEP, AMOUNT_OF_PRESS_TEXT);

                    setPointInDrawer();
                    startAnimationPoint(mScore);
                }

                if (nowPlaying.equals("comprehension")) {
                    buttonManager.enableCountdown(
                            false, false,
                            R.id.donut_progress_replay, TIMEOUT_MILLIS);

                    // Showing the text resets the two-replay requirement, so the next text press
                    // needs two more replays.
                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    runFlowComprehension(false);
                    countdownShowText(true, currentMediaDuration);

                } else if (nowPlaying.equals("presentation")) {

                    myHandler.removeCallbacksAndMessages(null);

                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    runFlowPresentation(false);
                    countdownShowText(true, currentMediaDuration);
                } else if (nowPlaying.equals("response")) {
                    myHandler.removeCallbacksAndMessages(null);

                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    runFlowResponse(currentOption);
                    countdownShowText(true, currentMediaDuration);
                } else if (nowPlaying.equals("response_incorrect")) {
                    myHandler.removeCallbacksAndMessages(null);

                    AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
                    runFlowResponseIncorrect(currentOption);
                    countdownShowText(true, currentMediaDuration);
                }
                break;
            case R.id.imagebutton_record:
                //show informational pop up
                tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", false);
                buttonManager.showPopUpOnButtonOnRecord(true);
                tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onButtonLongClicked(int buttonId) {
        if (buttonId == R.id.imagebutton_record) {
            if (isRecording) return;

            isButtonRecordReleased = false;

            buttonManager.showPopUpOnButtonOnRecord(false);

            if (nowPlaying.equals("presentation")) {
                myHandler.removeCallbacksAndMessages(null);

                Log.d("TEST_MIC : ", AMOUNT_OF_PRESS_RECORD + "");
                // Presentation record presses are counted here; detected speech is counted again
                // in onSpeechDetected.
                AMOUNT_OF_PRESS_RECORD++;
                Log.d("TEST_MIC : ", AMOUNT_OF_PRESS_RECORD + "");

                if (!isCompare) {
                    isButtonRecordPressed = true;
                }

                updateVocab();
            } else if (nowPlaying.equals("comprehension")) {
                // In a comprehension the answer countdown is frozen while the user speaks.
                pauseCountdown();
                updateVocab();
            }
        }
    }

    @Override
    public void onButtonLongClickedRelease(int buttonId) {
        if (buttonId == R.id.imagebutton_record) {
            Log.d("onButtonLongRelease", "onButtonLongClickedRelease | isRecording: " + isRecording);

            // Releasing stops an active recognizer, which then delivers its result. A release
            // before it starts is handled in startMicAudio.
            isButtonRecordReleased = true;

            if (isRecording) {
                speechRecognizerManager.getRecognizer().stopRapidSphinx();
            }
        }
    }

    /**
     * Resets the fill in the blank pairs when any option has been clicked
     * and clears the clicked options.
     */
    void resetFillInTheBlank() {
        // Only runs when a fill-in option has been clicked, because viewGenerateManager may not
        // exist before the first view is generated.
        if (!numberOfOptionClicked.isEmpty()) {
            viewGenerateManager.resetPairFillInTheBlank();

            numberOfOptionClicked.clear();
        }
    }

    @Override
    public void onTimerFinish() {
        buttonManager.enableCountdown(
                false, false,
                R.id.donut_progress_replay, TIMEOUT_MILLIS);

        counterLeft = 0;

        // Example with MAX_TIMEOUT_ATTEMPT 1: the first expiry raises the count to 1 and plays a
        // no-interaction prompt; the second finds 1 == 1, resets the count and plays the continue
        // response.
        if (CURRENT_TIMEOUT_ATTEMPT == MAX_TIMEOUT_ATTEMPT) {
            if (timerTimeoutMillis == null)
                TIMEOUT_MILLIS = 15000;

            CURRENT_TIMEOUT_ATTEMPT = 0;
            isWaitingAnswer = false;
            // finishTime is recorded because the continue path stores a timed-out response.
            finishTime = AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime());

            findTeacherResponseIndex("continue");
        } else {
            CURRENT_TIMEOUT_ATTEMPT = CURRENT_TIMEOUT_ATTEMPT + 1;

            if (CURRENT_TIMEOUT_ATTEMPT == 1) {
                if (timerTimeoutMillis == null)
                    TIMEOUT_MILLIS = 15000;
            } else if (CURRENT_TIMEOUT_ATTEMPT == 2) {
                if (timerTimeoutMillis == null)
                    TIMEOUT_MILLIS = 15000;
            }

            findNoInteractionIndex();
        }
    }

    /**
     * Plays the teacher responses with the given trType from the current playlist, for the given
     * option. Matching entries add indexes by sequence, random or randomGroup rules.
     */
    private void findTeacherResponseIndex(String trType, LessonDataMaster.Option option) {
        List<Integer> indexItem = new ArrayList<>();

        LessonDataMaster.FlowLesson flow = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
        LessonDataMaster.Playlist playlist = flow.playlistList.get(currentPlaylistPosition);
        for (int i = 0; i < playlist.trResponseList.size(); i++) {
            if (playlist.trResponseList.get(i).trType.equals(trType)) {
                String audioEffectType = playlist.trResponseList.get(i).type;
                if (audioEffectType.equals("random")) {
                    int amountOfAudio = playlist.trResponseList.get(i).randomItems;
                    final ArrayList<Integer> indexItemTemp = appUtil.getRandomIndexesFromArray(amountOfAudio, playlist.trResponseList.get(i).trIndex);

                    for (int k = 0; k < indexItemTemp.size(); k++) {
                        indexItem.add(indexItemTemp.get(k));
                    }
                } else if (audioEffectType.equals("sequence")) {
                    for (int j = 0; j < playlist.trResponseList.get(i).trIndex[0].length; j++) {
                        indexItem.add(playlist.trResponseList.get(i).trIndex[0][j]);
                    }
                } else if (audioEffectType.equals("randomGroup")) {
                    int amountOfAudio = playlist.trResponseList.get(i).randomItems;
                    final ArrayList<Integer> indexItemTemp = appUtil.getRandomGroupIndexesFromArray(amountOfAudio, playlist.trResponseList.get(i).trIndex);

                    for (int k = 0; k < indexItemTemp.size(); k++) {
                        indexItem.add(indexItemTemp.get(k));
                    }
                }
            }
        }

        List<String> audioFilesResponse = new ArrayList<>();
        List<Boolean> isDelayList = new ArrayList<>();

        for (int i = 0; i < indexItem.size(); i++) {
            LessonDataMaster.TeacherResponse teacherResponse = teacherResponseList.get(indexItem.get(i));
            audioFilesResponse.add((audioDirectory + "/" + teacherResponse.media));
            isDelayList.add(teacherResponse.isDelay);
        }

        // With no matching audio, the completion handler runs at once, so the flow continues as if
        // the clips had played.
        if (audioFilesResponse.size() == 0) {
            Log.d(this.getClass().getSimpleName(), "Teacher response is not found | audioFiles size " + audioFilesResponse.size());
            nowPlaying = "teacher_response";
            onAllAudioComplete(option);
            return;
        }

        nowPlaying = "teacher_response";
        // The option is handed to the audio manager along with the clips, and each clip carries
        // its own delay flag.
        audioManager.setOption(option);
        audioManager.setDelayTime(currentDelayTime);
        audioManager.setIsDelay(isDelayList);
        audioManager.setAudioFiles(audioFilesResponse).setMute(false).play();
    }

    /**
     * Plays the responses given after a timeout or after the final failed attempt, with nowPlaying
     * "continue".
     */
    private void findTeacherResponseIndex(String trType) {
        showOverlayLayout(true);

        List<Integer> indexItem = new ArrayList<>();

        LessonDataMaster.FlowLesson flow = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
        LessonDataMaster.Playlist playlist = flow.playlistList.get(currentPlaylistPosition);

        for (int i = 0; i < playlist.trResponseList.size(); i++) {
            if (playlist.trResponseList.get(i).trType.equals(trType)) {
                String audioEffectType = playlist.trResponseList.get(i).type;
                if (audioEffectType.equals("random")) {
                    int amountOfAudio = playlist.trResponseList.get(i).randomItems;
                    final ArrayList<Integer> indexItemTemp = appUtil.getRandomIndexesFromArray(amountOfAudio, playlist.trResponseList.get(i).trIndex);

                    for (int k = 0; k < indexItemTemp.size(); k++) {
                        indexItem.add(indexItemTemp.get(k));
                    }
                } else if (audioEffectType.equals("sequence")) {
                    for (int j = 0; j < playlist.trResponseList.get(i).trIndex[0].length; j++) {
                        indexItem.add(playlist.trResponseList.get(i).trIndex[0][j]);
                    }
                } else if (audioEffectType.equals("randomGroup")) {
                    int amountOfAudio = playlist.trResponseList.get(i).randomItems;
                    final ArrayList<Integer> indexItemTemp = appUtil.getRandomGroupIndexesFromArray(amountOfAudio, playlist.trResponseList.get(i).trIndex);

                    for (int k = 0; k < indexItemTemp.size(); k++) {
                        indexItem.add(indexItemTemp.get(k));
                    }
                }
            }
        }

        List<String> audioFiles = new ArrayList<>();
        List<Boolean> isDelayList = new ArrayList<>();

        for (int i = 0; i < indexItem.size(); i++) {
            LessonDataMaster.TeacherResponse teacherResponse = teacherResponseList.get(indexItem.get(i));
            audioFiles.add((audioDirectory + "/" + teacherResponse.media));
            isDelayList.add(teacherResponse.isDelay);
        }

        // last playlist of the last flow: finish without playing the continue audio
        if (currentFlowPosition >= chosenPlaylistFlowIndexes.size() - 1 && currentPlaylistPosition + 1 >= flow.playlistList.size()) {
            nowPlaying = "continue";
            onAllAudioComplete(null);
            return;
        }

        if (indexItem.size() == 0 || audioFiles.size() == 0) {
            Log.d(this.getClass().getSimpleName(), "Continue audio is not found | audioFiles size " + audioFiles.size());
            nowPlaying = "continue";
            onAllAudioComplete(null);
            return;
        }

        nowPlaying = "continue";

        audioManager.setDelayTime(currentDelayTime);
        audioManager.setIsDelay(isDelayList);
        audioManager.setAudioFiles(audioFiles).play();
    }

    /**
     * Picks one of three no-interaction prompt types at random and plays its teacher responses.
     */
    private void findNoInteractionIndex() {
        showOverlayLayout(true);

        List<String> noInteractionTypeList = new ArrayList<>(
                Arrays.asList("noInteractionOne", "noInteractionTwo", "noInteractionThree")
        );

        String noInteractionType = noInteractionTypeList.get(new Random().nextInt(noInteractionTypeList.size()));

        // The two-replay requirement for the text button starts again after a prompt.
        AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
        List<Integer> indexItem = new ArrayList<>();

        LessonDataMaster.FlowLesson flow = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
        LessonDataMaster.Playlist playlist = flow.playlistList.get(currentPlaylistPosition);
        for (int i = 0; i < playlist.trResponseList.size(); i++) {
            if (playlist.trResponseList.get(i).trType.equals(noInteractionType)) {
                String audioEffectType = playlist.trResponseList.get(i).type;
                if (audioEffectType.equals("random")) {
                    int amountOfAudio = playlist.trResponseList.get(i).randomItems;
                    final ArrayList<Integer> indexItemTemp = appUtil.getRandomIndexesFromArray(amountOfAudio, playlist.trResponseList.get(i).trIndex);

                    for (int k = 0; k < indexItemTemp.size(); k++) {
                        indexItem.add(indexItemTemp.get(k));
                    }
                } else if (audioEffectType.equals("sequence")) {
                    for (int j = 0; j < playlist.trResponseList.get(i).trIndex[0].length; j++) {
                        indexItem.add(playlist.trResponseList.get(i).trIndex[0][j]);
                    }
                } else if (audioEffectType.equals("randomGroup")) {
                    int amountOfAudio = playlist.trResponseList.get(i).randomItems;
                    final ArrayList<Integer> indexItemTemp = appUtil.getRandomGroupIndexesFromArray(amountOfAudio, playlist.trResponseList.get(i).trIndex);

                    for (int k = 0; k < indexItemTemp.size(); k++) {
                        indexItem.add(indexItemTemp.get(k));
                    }
                }
            }
        }

        List<String> audioFiles = new ArrayList<>();
        List<Boolean> isDelayList = new ArrayList<>();

        for (int i = 0; i < indexItem.size(); i++) {
            LessonDataMaster.TeacherResponse teacherResponse = teacherResponseList.get(indexItem.get(i));
            audioFiles.add((audioDirectory + "/" + teacherResponse.media));
            isDelayList.add(teacherResponse.isDelay);
        }

        // With no prompt audio, the completion handler runs at once, and the question is asked
        // again.
        if (audioFiles.size() == 0) {
            Log.d(this.getClass().getSimpleName(), "No interaction audio is not found | audioFiles size " + audioFiles.size());
            nowPlaying = "no_interaction";
            onAllAudioComplete(null);
            return;
        }

        nowPlaying = "no_interaction";
        audioManager.setIsDelay (isDelayList);
        audioManager.setAudioFiles(audioFiles).play();

    }

    @Override
    public void onViewClicked(View view, LessonDataMaster.Option option) {
        String currentLevel = DSAPreferences.getInstance(context).getCurrentLevel();
        float currentShufflerLvl = Float.parseFloat(currentLevel);

        Log.d("XXXMT", "onViewClicked - chosenPLFlowIndex: " + chosenPlaylistFlowIndexes.size());

        int comprehensionIndexInList = chosenPlaylistFlowIndexes.get(currentFlowPosition);
        LessonDataMaster.Comprehension selectedCompre = comprehensionList.get(comprehensionIndexInList);

        // Single-answer taps only mark the option when the overlay is down; other types always
        // mark it.
        if(!selectedCompre.type.equalsIgnoreCase("singleAnswer") || !isOverlayLayoutShown) {
            viewGenerateManager.setContentClickAction(option);
        }

        int multipleCorrectAnswer = 0;

        // Types that allow interruption stop media and recording as soon as an option is tapped.
        if(isAllowViewInterruption) {
            animationManager.pause();
            audioManager.stop();
            if(isRecording) {
                cancelRecord();
            }
        }

        for(LessonDataMaster.Option optionList: selectedCompre.options) {
            if(optionList.isCorrect) {
                multipleCorrectAnswer++;
            }
        }

        if(view instanceof DSAImageView) {
            ((DSAImageView) view).playGifDrawable(2);
        }

        DataCollectionOption dcOptionUtil = null;

        // Finds the collected option data for the tapped option by its id; the last match wins.
        for(DataCollectionOption dataCollectionOption: dcOptions) {
            if(option.optionId == dataCollectionOption.getId()) {
                dcOptionUtil = dataCollectionOption;
            }
        }

        finishTime = AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime());
        userResponse.setDuration(buttonManager.getAnswerDuration());

        switch (selectedCompre.type) {
            case "singleAnswer":

                // One tap ends a single-answer question. The overlay set here makes later taps do
                // nothing.
                if(!isOverlayLayoutShown) {
                    showOverlayLayout(true);
                    new CustomAnim(context).bounceAnim(view);

                    buttonManager.enableCountdown(false, false, R.id.donut_progress_replay, TIMEOUT_MILLIS);

                    disableAllButton();

                    userAnswers.add(dcOptionUtil.getValue());
                    userIds.add(dcOptionUtil.getId());

                    // With no correct text on the comprehension, the first collected correct
                    // answer is shown as the expected answer.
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
                // Example with two blanks: tapping A and then B fills both, and grading runs;
                // tapping A twice removes it again, and the overlay drops so the user can pick
                // again.
                int correctAnswerCount = fobNumberOfCorrectAnswer(selectedCompre);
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

                String contentCorrect = selectedCompre.contentCorrect;

                if(numberOfOptionClicked.get(option) > 1) {
                    viewGenerateManager.clearContentClick(option);
                    numberOfOptionClicked.remove(option);
                    showOverlayLayout(false);
                }

                if(numberOfOptionClicked.size() == correctAnswerCount) {
                    showOverlayLayout(true);

                    buttonManager.setVisibilityButton(true,
                            R.id.layout_replay_button,
                            R.id.layout_record_button,
                            R.id.layout_text_button);

                    // The countdown is stopped and its time saved, because grading goes through a
                    // confirmation view built from layout_dialog_confirm.
                    buttonManager.enableCountdown(false, R.id.donut_progress_replay);

                    String textFillInTheBlank = viewGenerateManager.getTextFillInTheBlank();
                    counterLeft = buttonManager.pauseCountdown(R.id.donut_progress_replay);

                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    View dialogConfirm = layoutInflater.inflate(R.layout.layout_dialog_confirm, viewMaster, false);

                    boolean isCorrect = false;

                    if (textFillInTheBlank != null) {
                        isCorrect = (Boolean) comprehensionListener.onCompleteFillOnTheBlank(dialogConfirm, textFillInTheBlank, contentCorrect).second;
                    }

                    userResponse.setUserAnswerTextOnScreen(textFillInTheBlank);
                    postAnsweringComprehension(isCorrect, option);
                }

                break;
            case "multipleAnswer":
                new CustomAnim(context).bounceAnim(view);

                // A second tap on a selected view removes that selection and gives back one pick.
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
                    // New picks are taken only while picks remain, so extra taps once the limit is
                    // reached are ignored.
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
                    // Correct only when the number of correct picks equals the number of correct
                    // options. Example: 2 correct options, one correct and one wrong pick give 1,
                    // which is wrong.
                    if (multipleCorrectAnswer == tempCorrectAnswer) {
                        isCorrect = true;
                    }

                    postAnsweringComprehension(isCorrect, option);
                    tempCorrectAnswer = 0;
                }

                break;
            case "reorderingAnswer":
                new CustomAnim(context).bounceAnim(view);

                // Each tapped word is disabled. Only correct options add their text to the order
                // that is compared.
                if(numbersOfQuestionToAnswer > 0) {
                    numbersOfQuestionToAnswer--;
                    view.setClickable(false);

                    if (option.isCorrect) {
                        String viewTag = "";

                        // A reordering option has to be a FancyButton, because its text is the
                        // word compared with correctOrder.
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
                    // List.equals compares in order, so the correct words have to be tapped in the
                    // exact correctOrder sequence.
                    if (selectedCompre.correctOrder.equals(tempKeywordsReordering)) {
                        isCorrect=true;
                    }

                    postAnsweringComprehension(isCorrect, option);
                    tempKeywordsReordering.clear();
                }

                break;
            case "srAnswerAndSingleAnswer":
                // Tapping an option during a speech attempt cancels the recording and resumes the
                // countdown before grading.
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

                // Only letters and digits of the correct text are kept before comparison.
                String contentCorrectTrimmed = selectedCompre.contentCorrect.replaceAll("[^A-Za-z0-9]", "").trim();

                if(numberOfOptionClicked.get(option) > 1) {
                    viewGenerateManager.clearContentClick(option);
                    numberOfOptionClicked.remove(option);
                    showOverlayLayout(false);
                }

                // Here grading starts when the number of clicked options equals the number of
                // correct options.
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
                // A typed answer is graded as soon as it is submitted.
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

                // Punctuation other than single quotes and all whitespace are removed from both
                // sides, then compared exactly. Example: "It's" and "fine." give "It'sfine", which
                // matches "It's fine.".
                stringAnswer=AppUtil.removePunctuationButSingleQuote(stringAnswer).replaceAll("\\s","");
                String mContentCorrectTrimmed = AppUtil.removePunctuationButSingleQuote(selectedCompre.contentCorrect).replaceAll("\\s","");

                Log.d("inputAnswer", "stringAnswer: " + stringAnswer + " vs mContentCorrectTrimmed: " + mContentCorrectTrimmed);

                if (stringAnswer.equals(mContentCorrectTrimmed)) {
                    isAnswerCorrect = true;
                    changeEditTextColor(true, layoutInputAnswer, questionOnScreen);
                    // The shuffler level is set here from the typed result, and
                    // postAnsweringComprehension below adjusts it once more.
                    newShufflerLvl = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName, lessonDataMaster.lessonName, currentShufflerLvl, false, true);
                } else {
                    isAnswerCorrect = false;
                    changeEditTextColor(false, layoutInputAnswer, questionOnScreen);
                    newShufflerLvl = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName, lessonDataMaster.lessonName, currentShufflerLvl, false, false);
                }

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
                correctAnswers.clear();
                dcOptions.clear();

                // Words where the on-screen text differs from contentCorrect are the blanks; their
                // correct words become the expected answers. Both texts are split on whitespace
                // and matched position by position.
                for(int i=0; i< questionTextOnScreen.length; i++) {
                    String[] stringCorrectArray = this.contentCorrect.split("\\s");

                    if(!(questionTextOnScreen[i].equals(stringCorrectArray[i]))) {
                        String correctAnswer = AppUtil.removePunctuation(stringCorrectArray[i]);
                        correctAnswers.add(correctAnswer);
                    }
                }

                userAnswers = viewGenerateManager.getTextUserAnswerInput();
                userResponse.setUserAnswerTextOnScreen(stringBuilder.toString());

                postAnsweringComprehension(isAnswerCorrect, option);

                break;
        }
    }

    /**
     * After each word whose position has an entry in the view manager's punctuation pair map, that
     * punctuation is inserted as its own element. Example: ["a","b"] with {0: ","} gives ["a",
     * ",", "b"].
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
     * Counts the words containing "___" in the first content of each question that has blanks,
     * summed over all questions. Example: "I ___ to ___ school" gives 2.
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
        // The stored level must parse as a float, or this throws NumberFormatException.
        String currentLevel = DSAPreferences.getInstance(context).getCurrentLevel();
        return Float.parseFloat(currentLevel);
    }

    private void setCurrentShufflerLvl(float level) {
        // Stored with one decimal using a dot. Example: 2.26 becomes "2.3".
        String stringLevel=String.format(Locale.ROOT, "%.1f", level);
        DSAPreferences.getInstance(context).setCurrentLevel(stringLevel);
    }

    /**
     * Shared grading step for tap and typed answers: it adjusts the level, progress, points and
     * data collection, then schedules the teacher response.
     */
    private void postAnsweringComprehension(boolean isCorrect, LessonDataMaster.Option option) {
        int chosenPlaylistFlowPosition = chosenPlaylistFlowIndexes.get(currentFlowPosition);
        LessonDataMaster.Comprehension currentComprehension = comprehensionList.get(chosenPlaylistFlowPosition);
        int point = 0;
        // A wrong answer keeps the question waiting, so the completion of the teacher response
        // plays the incorrect responses or the reveal.
        isWaitingAnswer = !isCorrect;

        AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
        currentComprehensionNumber++;

        float shufflerLvl = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName,
                                                         lessonDataMaster.lessonName,
                                                         getCurrentShufflerLvl(),
                                                         false,
                                                         isCorrect);
        setCurrentShufflerLvl(shufflerLvl);

        // Speech playlists count attempts in the SR total, all others in the answer total.
        if (isSr) {
            totalSrAttempt++;
        } else {
            totalAnswerAttempt++;
        }

        String key = "";
        if (isCorrect) {
            progressBar.setProgress(progressBar.getProgress()+1);
            Log.d("PROGRESS BAR", "Current Progress: " +progressBar.getProgress());
            key = currentComprehension.correctResponse;
            isWaitingAnswer = false;
            // Typed answers score through the type-in rule using the words gained since the last
            // attempt.
            if (currentComprehension.type.equals("inputAnswer")) {
                point = AppUtil.calculatePointSystemTypeIn(
                        context,
                        true,
                        CURRENT_STEP,
                        CURRENT_ANSWER_ATTEMPT,
                        wordsCorrect-pastWordsCorrect);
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
                if (pastWordsCorrect > 0) {
                    wordsCorrect = wordsCorrect - pastWordsCorrect;
                }
                pastWordsCorrect += wordsCorrect;
                // show the earned point
                setPointInDrawer();
                startAnimationPoint(point);
            }

            // On the last allowed attempt the answer is revealed and progress still moves.
            // Example: MAX 1, a first wrong answer gives 0 + 1 == 1, so the key becomes
            // "correctAnswerIs".
            if (CURRENT_ANSWER_ATTEMPT + 1 == MAX_ATTEMPT_ANSWER) {
                pastWordsCorrect = 0;
                progressBar.setProgress(progressBar.getProgress()+1);
                Log.d("PROGRESS BAR", "Current Progress: " +progressBar.getProgress());
                key = "correctAnswerIs";
            }
        }
        // The attempt count goes up before dataCollection, so the first answer is stored as
        // attempt 1.
        incrementAnswerAttempt(isCorrect);
        dataCollection(isCorrect ? 1 : 0);
        String finalKey = key;
        // The teacher response is posted one second after the answer effect starts, and kept so
        // that a resume can post it again.
        findTeacherResponse = new Runnable() {
            @Override
            public void run() {
                findTeacherResponseIndex(finalKey, option);
            }
        };
        myHandler.postDelayed(findTeacherResponse, 1000);
        playAudioEffect(isCorrect);
    }

    /**
     * isCorrect is 1 for correct, 0 for incorrect and 2 for a timeout recorded from the continue
     * path.
     */
    private void dataCollection(int isCorrect){
        userResponse.setUserAnswers(userAnswers);
        userResponse.setUserAnswerIds(userIds);
        userResponse.setStartTime(startTime);
        userResponse.setFinishTime(finishTime);
        userResponse.setCorrect(isCorrect);
        userResponse.setAttempt(CURRENT_ANSWER_ATTEMPT);
        userResponse.setCorrect_answers(correctAnswers);
        if (!this.contentCorrect.isEmpty()) {
            userResponse.setCorrectAnswerTextOnScreen(this.contentCorrect);
        }
        comprehensionInformation.addUserResponses(userResponse);
        comprehensionInformation.setDataCollectionOptions(dcOptions);
        comprehensionInformation.setQuestionTextOnScreen(viewGenerateManager.getQuestionTextOnScreen());

        // Attempts 0 and 1 add a new entry; later attempts replace the last entry, so one
        // comprehension keeps one entry.
        if (CURRENT_ANSWER_ATTEMPT <= 1) {
            dataCollection.addComprehensionInformation(comprehensionInformation);
        } else {
            dataCollection.replaceLastComprehensionInfo(comprehensionInformation);
        }

        Log.d("datacollection", "data: " +new Gson().toJson(dataCollection));
    }

    /**
     * Colors the typed answer fields green or red word by word and locks the correct ones.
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
                String[] answerWordsSplit = getInputAnswer.split("\\s+");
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
                        // Words beyond the expected count are always colored incorrect.
                        replaceText += answerWordsSplit[i].replaceAll(Pattern.quote(answerWordsSplit[i]), Matcher.quoteReplacement("<font color='"+colorIncorrect+"'>"+answerWordsSplit[i]+"&nbsp;</font>"));
                    }
                    edt.setText(Html.fromHtml(replaceText), TextView.BufferType.SPANNABLE);
                }
            } else {
                // With several rows, a field's word index is its position plus the children of the
                // rows before it. Example: with rows of 2 and 3 children, the second row's first
                // field is index 2.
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
                                if (answerWords[index].equals(currentEdt.getText().toString())) {
                                    currentEdt.setTextColor(ContextCompat.getColor(context, R.color.correct_color));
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

    /**
     * Counts correct answers for CP and raises both the per-item and the test-wide attempt
     * counters.
     */
    void incrementAnswerAttempt(boolean isCorrect){
        if (isCorrect)
            AMOUNT_OF_CORRECT_ANSWER++;
        CURRENT_ANSWER_ATTEMPT++;
        CURRENT_ANSWER_ATTEMPT_CP++;
    }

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
                for (Object value : values) {
                    if (value instanceof Number) {
                        newFlowPosition[j] = ((Number) value).intValue();
                    }
                    j++;
                }

                // A sequence is recognised by equal contents, and its stored index moves forward,
                // wrapping at the end.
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
                // The first value is taken as the playlist position; runPlaylist handles a
                // position out of range as the lesson end.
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
                        // The cast requires each number to be held as a Double, the type Gson uses
                        // for numbers in untyped fields.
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
        AMOUNT_OF_PHRASE_PLAYED += 1;
    }

    @Override
    public void onAllAudioComplete(LessonDataMaster.Option option) {
        if (!isPaused) {
            Log.d(this.getClass().getSimpleName(), "nowPlaying: " + nowPlaying + " | isWaiting: " + isWaitingAnswer + " | CURRENT_ANSWER_ATTEMPT: " + CURRENT_ANSWER_ATTEMPT);
            if (isWaitingAnswer) {
                showOverlayLayout(false);
                if (isThisRepeat) {
                    buttonManager.setEnableButton(true, R.id.layout_replay_button);
                }
                if (isThisText && AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                    buttonManager.setEnableButton(true, R.id.layout_text_button);
                }
                if (isThisRecord) {
                    buttonManager.setEnableButton(true, R.id.layout_record_button);
                }
                // After the answer's teacher response: a presentation replays itself. A
                // comprehension whose attempts are used up plays the correct responses; otherwise
                // the incorrect ones play for the tapped option.
                if (nowPlaying.equals("teacher_response")) {
                    if (currentFlowType.equals("presentation")) {
                        isWaitingAnswer = false;
                        countdownShowText(false, currentMediaDuration);
                        runFlowPresentation(false);
                    } else {
                        if (CURRENT_ANSWER_ATTEMPT >= MAX_ATTEMPT_ANSWER) {
                            isWaitingAnswer = false;
                            AMOUNT_OF_PRESS_REPLAY = 0;
                            runFlowResponseCorrect();
                        } else {
                            runFlowResponseIncorrect(option);
                        }
                    }
                } else if (nowPlaying.equals("response_incorrect")) {
                    if (isThisRepeat) {
                        buttonManager.setEnableButton(true, R.id.layout_replay_button);
                    }
                    if (isThisText && AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                        buttonManager.setEnableButton(true, R.id.layout_text_button);
                    }
                    if (isDelay) {
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                                    currentFlowResponsePosition++;
                                    resetAmountPressAndAttempt();
                                    runFlowResponseIncorrect(currentOption);
                                } else {
                                    currentFlowResponsePosition = 0;
                                    if (!(currentComprehensionType.equals("inputAnswer")) && !(currentComprehensionType.equals("fillOnTheBlank"))) {
                                        viewGenerateManager.resetView();
                                        currentViewGroupId = "";
                                    }
                                    AMOUNT_OF_PRESS_REPLAY = 0;
                                    viewGenerateManager.clearContentClick(option);
                                    currentFlowQuestionPosition = 0;
                                    runFlowComprehension(false);
                                }
                            }
                        }, currentDelayTime);
                    } else {
                        if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                            currentFlowResponsePosition++;
                            resetAmountPressAndAttempt();
                            runFlowResponseIncorrect(currentOption);
                        } else {
                            currentFlowResponsePosition = 0;
                            if (!(currentComprehensionType.equals("inputAnswer")) && !(currentComprehensionType.equals("fillOnTheBlank"))) {
                                viewGenerateManager.resetView();
                                currentViewGroupId = "";
                            }
                            AMOUNT_OF_PRESS_REPLAY = 0;
                            viewGenerateManager.clearContentClick(option);
                            currentFlowQuestionPosition = 0;
                            runFlowComprehension(false);
                        }
                    }
                } else if (nowPlaying.equals("comprehension")) {
                    if (isTimerShow) {
                        if (isSr) {
                            buttonManager.enableCountdown(true, true, R.id.donut_progress_record, TIMEOUT_SR);
                        } else {
                            buttonManager.enableCountdown(true, true, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                        }
                        startTime = AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime());
                    } else {
                        if (isSr) {
                            buttonManager.enableCountdown(true, false, R.id.donut_progress_record, TIMEOUT_SR);
                        } else {
                            buttonManager.enableCountdown(true, false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                        }
                    }
                } else if (nowPlaying.equals("no_interaction")) {
                    if (currentComprehensionType.equals("fillOnTheBlank")) {
                        viewGenerateManager.resetView();
                        currentViewGroupId = "";
                    }
                    currentFlowQuestionPosition = 0;
                    runFlowComprehension(false);
                }
            } else {
                if (nowPlaying.equals("presentation")) {
                    showOverlayLayout(false);
                    if (isThisRepeat) {
                        buttonManager.setEnableButton(true, R.id.layout_replay_button);
                    }
                    if (isThisText && AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                        buttonManager.setEnableButton(true, R.id.layout_text_button);
                    }
                    if (isThisRecord) {
                        buttonManager.setEnableButton(true, R.id.layout_record_button);
                    }
                    if (isAutoRecord && isThisRecord) {
                    }
                    // An auto-advancing presentation either waits five seconds for an automatic
                    // speech check or moves on after its delay.
                    if (isAutoNextMedia) {
                        if (isAutoRecord && isThisRecord) {
                            myHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkSpeechNoInteraction();
                                }
                            }, 5000);
                        } else {
                            int localDelay = 0;
                            if (isDelay) {
                                localDelay = currentDelayTime;
                            }
                            prepareNextPresentation(localDelay);
                        }
                    }
                } else if (nowPlaying.equals("comprehension")) {
                    buttonManager.enableCountdown(false, false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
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
                        //Next - Comprehension
                        int localDelay = 0;
                        if (isDelay) {
                            localDelay = currentDelayTime;
                        }
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                                    currentFlowQuestionPosition++;
                                    resetAmountPress();
                                    runFlowComprehension(true);
                                } else {
                                    currentFlowQuestionPosition = 0;
                                    if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                                        currentFlowPosition++;
                                        resetAmountPressAndAttempt();
                                        runFlowComprehension(true);
                                    } else {
                                        currentFlowPosition = 0;
                                        currentPlaylistPosition++;
                                        runPlaylist();
                                    }
                                }
                            }
                        }, localDelay);
                    }
                } else if (nowPlaying.equals("teacher_response")) {
                    if (!(currentFlowType.equals("presentation"))) {
                        AMOUNT_OF_PRESS_REPLAY = 0;
                        runFlowResponse(option);
                    } else {
                        if (isCompare) {
                            playAudioCompare();
                        } else {
                            if (isAutoNextMedia) {
                                countdownShowText(false, currentMediaDuration);
                                if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                                    currentFlowPosition++;
                                    resetAmountPressAndAttempt();
                                    runFlowPresentation(true);
                                } else {
                                    currentFlowPosition = 0;
                                    currentPlaylistPosition++;
                                    runPlaylist();
                                }
                            }
                        }
                    }
                } else if (nowPlaying.equals("continue")) {
                    // A timed-out comprehension is stored with code 2 and the countdown length in
                    // seconds. Example: 15000 ms gives 15.
                    initComprehensionInfo(comprehensionList.get(flowIndex));
                    userResponse.setDuration(TimeUnit.MILLISECONDS.toSeconds(TIMEOUT_MILLIS));
                    dataCollection(2);
                    if (isAutoNextMedia) {
                        countdownShowText(false, currentMediaDuration);
                        if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                            if (currentFlowType.equals("presentation")) {
                                currentFlowPosition++;
                                resetAmountPressAndAttempt();
                                currentViewGroupId = "";
                                runFlowPresentation(true);

                            } else if (currentFlowType.equals("comprehension")) {
                                viewGenerateManager.resetView();
                                currentViewGroupId = "";
                                currentComprehensionNumber++;
                                if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                                    currentFlowQuestionPosition++;
                                    resetAmountPress();
                                    runFlowComprehension(true);
                                } else {
                                    currentFlowQuestionPosition = 0;
                                    if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                                        currentFlowPosition++;
                                        resetAmountPressAndAttempt();
                                        runFlowComprehension(true);
                                    } else {
                                        currentFlowPosition = 0;
                                        currentPlaylistPosition++;
                                        runPlaylist();
                                    }
                                }
                            }
                        } else {
                            currentFlowQuestionPosition = 0;
                            currentFlowPosition = 0;
                            currentPlaylistPosition++;
                            runPlaylist();
                        }
                    }
                } else if (nowPlaying.equals("response")) {
                    if (isThisRepeat) {
                        buttonManager.setEnableButton(true, R.id.layout_replay_button);
                    }
                    if (isThisText && AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                        buttonManager.setEnableButton(true, R.id.layout_text_button);
                    }
                    if (isAutoNextMedia) {
                        int localDelay = 0;
                        if (isDelay) {
                            localDelay = currentDelayTime;
                        }
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Post actions of a presentation take priority over the normal
                                // advance.
                                boolean isAdditionalActionsAvailable = checkAdditionalActions();

                                if (!isAdditionalActionsAvailable) {
                                    if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
                                        currentFlowResponsePosition++;
                                        resetAmountPressAndAttempt();
                                        runFlowResponse(currentOption);
                                    } else {
                                        currentFlowResponsePosition = 0;
                                        viewGenerateManager.resetView();
                                        currentViewGroupId = "";
                                        AMOUNT_OF_PRESS_REPLAY = 0;
                                        Log.d(this.getClass().getSimpleName(), "nowPlaying = response");
                                        Log.d(this.getClass().getSimpleName(), "currentFlowQuestionPosition : " + currentFlowQuestionPosition + " | chosenFlowQuestionIndexes.length: " + chosenFlowQuestionIndexes.size());
                                        if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                                            currentFlowQuestionPosition++;
                                            resetAmountPressAndAttempt();
                                            runFlowComprehension(false);
                                        } else {
                                            currentFlowQuestionPosition = 0;
                                            if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                                                currentFlowPosition++;
                                                resetAmountPressAndAttempt();
                                                runFlowComprehension(true);
                                            } else {
                                                currentFlowPosition = 0;
                                                currentPlaylistPosition++;
                                                runPlaylist();
                                            }
                                        }
                                    }
                                }
                            }

                        }, localDelay);
                    }
                } else if (nowPlaying.equals("audio_original")) {
                    // Compare playback has finished. The record button becomes a compare button
                    // whose own click replays the comparison; resetButtonRecord restores the
                    // normal handler.
                    setImageButtonRes(R.id.layout_record_button, R.drawable.selector_btn_compare_neo);
                    buttonManager.setEnableButton(true, R.id.layout_replay_button, R.id.layout_record_button);

                    ConstraintLayout customButton = layoutButton.findViewById(R.id.layout_record_button);
                    ImageButton ibCustom = customButton.findViewById(R.id.imagebutton_record);
                    ibCustom.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            myHandler.removeCallbacksAndMessages(null);
                            AMOUNT_OF_PRESS_COMPARE++;
                            playAudioCompare();
                        }
                    });

                    if (isAutoNextMedia) {
                        if (isDelay) {
                            myHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    countdownShowText(false, currentMediaDuration);
                                    resetButtonRecord();
                                    if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                                        currentFlowPosition++;
                                        resetAmountPressAndAttempt();
                                        runFlowPresentation(true);
                                    } else {
                                        currentFlowPosition = 0;
                                        currentPlaylistPosition++;
                                        runPlaylist();
                                    }
                                }
                            }, currentDelayTime);
                        } else {
                            countdownShowText(false, currentMediaDuration);
                            resetButtonRecord();
                            if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                                currentFlowPosition++;
                                resetAmountPressAndAttempt();
                                runFlowPresentation(true);
                            } else {
                                currentFlowPosition = 0;
                                currentPlaylistPosition++;
                                runPlaylist();
                            }
                        }
                    } else {
                        if (isDelay) {
                            myHandler.postDelayed(() -> {
                                countdownShowText(false, currentMediaDuration);
                                resetButtonRecord();
                                showOverlayLayout(false);
                            }, currentDelayTime);
                        } else {
                            countdownShowText(false, currentMediaDuration);
                            resetButtonRecord();
                            showOverlayLayout(false);
                        }
                    }
                } else if (nowPlaying.equals("lesson_end")) {
                    // Lesson end: stop the seconds timer, record the finish time, then build and
                    // send the study record with the current points.
                    durationTimer.cancel();
                    durationHandler.removeCallbacks(durationRunnable);
                    Log.d("TIMERXXXTOTAL", duration + "");
                    finishAt = GregorianCalendar.getInstance().getTime();
                    Log.d("timestamp", "finish at: " + finishAt);

                    createStudyRecord();
                    int masteryPoints = DSAPreferences.getInstance(context).getCurrentPoints();
                    dsaStudyRecord.setMasteryTestPoints(masteryPoints);
                    newStudyPathManager.setCurrentMasteryTestPoint(masteryPoints);

                    sendStudyRecord(dsaStudyRecord);
                } else if (nowPlaying.equals("lesson_time_up")) {
                    FragmentManager fragmentManager = getChildFragmentManager();
                    String buttonPositiveTitle = getString(R.string.button_ok);

                    // Time up: the record is only sent when OK is pressed on the dialog.
                    timeUpDialog = CustomAlertDialog.newInstance(context, "",
                            getString(R.string.mastery_test_time_up))
                            .setButton(buttonPositiveTitle, "",
                                    new CustomAlertDialogListener() {
                                        @Override
                                        public void onPositivePressed() {
                                            createStudyRecord();
                                            int masteryPoints = DSAPreferences.getInstance(context).getCurrentPoints();
                                            dsaStudyRecord.setMasteryTestPoints(masteryPoints);
                                            newStudyPathManager.setCurrentMasteryTestPoint(masteryPoints);

                                            sendStudyRecord(dsaStudyRecord);
                                        }

                                        @Override
                                        public void onNegativePressed() {
                                        }
                                    });
                    timeUpDialog.show(fragmentManager, "custom_alert_dialog");
                }
            }
        }
    }

  /**
   * Stores the pause or resume time twice: once formatted for the collected data, once in GMT for
   * the duration calculation.
   */
  private void addActionToTimeInformation(String actionName) {
    switch (actionName) {
      case "pause":
        dataCollection.getTimeInformation().pauseList.add(AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime()));
        String pauseTimeToCalculate = timeInformationSdf.format(GregorianCalendar.getInstance().getTime());
        tempPausedList.add(pauseTimeToCalculate);
        break;
      case "resume":
        dataCollection.getTimeInformation().resumeList.add(AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime()));
        String resumeTimeToCalculate = timeInformationSdf.format(GregorianCalendar.getInstance().getTime());
        tempResumedList.add(resumeTimeToCalculate);
        break;
    }
  }

  private void sendStudyRecord(DsaStudyRecord dsaStudyRecord) {
    TinyDB tiny = new TinyDB(context);
    // The record is cached in TinyDB and in a field, so that the retry dialog can send it again.
    tiny.putObject("studyRecord", dsaStudyRecord);
    dsaStudyRecordToBeSent = dsaStudyRecord;
    sendStudyRecord();
  }

  private void sendStudyRecord() {
    lessonTypeValidation("sendStudyRecord");
    String studyRecordJson = new Gson().toJson(dsaStudyRecordToBeSent);
    Log.d("sendStudyRecord", studyRecordJson);
    // Menu users, tester accounts and regular users each use their own send endpoint.
    if (isUserTypeMenu) {
      network.sendStudyRecordPro(dsaStudyRecordToBeSent, context);
    } else {
      if (DSAPreferences.isRoleTester(context)) {
        network.sendStudyRecordTester(dsaStudyRecordToBeSent, context);
      } else {
        network.sendStudyRecord(dsaStudyRecordToBeSent, context);
      }
    }

    // The progress dialog stays up until the study-record callback dismisses it.
    isStudyRecordBeingSent = true;
    mProgressDialog.setMessage(getString(R.string.message_send_study_record));
    mProgressDialog.show();
  }

  private void lessonTypeValidation(String tag) {
    // Only warns; the record is sent even with an empty lesson type.
    if (dsaStudyRecordToBeSent.getLessonType().equals("")) {
      Toast.makeText(context, "Lesson type is empty!", Toast.LENGTH_SHORT).show();
      Log.d("LessonMTFragment", "Lesson type is empty. TAG: " + tag);
    }
  }

  private void createStudyRecord() {
    // Duration runs from start to finish, with the pause and resume times passed along so that
    // AppUtil can account for pauses.
    long durationInterval = appUtil.calculateDurationInterval(timeInformationSdf, tempPausedList, tempResumedList, startingAt, finishAt);
    dataCollection.getTimeInformation().setDuration(durationInterval);
    dataCollection.getTimeInformation().setDurationInterval(durationInterval);
    dataCollection.getTimeInformation().setStart(AppUtil.formatDateToFormattedString(startingAt));
    dataCollection.getTimeInformation().setFinish(AppUtil.formatDateToFormattedString(finishAt));
    Log.d("D_C", "createStudyRecord - dataCollection: " + new Gson().toJson(dataCollection));
    Log.d("DsaStudyRecord", "createStudyRecord started");
    // Prefer the server start time; fall back to the local start time
    String startTime = !startStudyTimeServer.isEmpty() ? startStudyTimeServer
          : AppUtil.formatDateToFormattedString(startingAt);
    String encode = appUtil.encodeJson(newStudyPathManager.getCurrentLessonJson() + "_" + startTime, new Gson().toJson(dataCollection));
    dsaStudyRecord =
          new DsaStudyRecord(DSAPreferences.getUsername(context), lessonDataMaster.productId,
                newStudyPathManager.getCurrentFlowIndex(), newStudyPathManager.getCurrentStudyPathId(),
                AppUtil.getUnitFromLessonCode(newStudyPathManager.getCurrentLessonJson()),
                newStudyPathManager.getCurrentLessonName(), newStudyPathManager.getCurrentLessonName(),
                newStudyPathManager.getCurrentLessonDescription(), newStudyPathManager.getCurrentLessonJson(),
                newStudyPathManager.getCurrentLessonTypeModel(), newStudyPathManager.getCurrentLessonType(),
                newStudyPathManager.getCurrentStep(), newStudyPathManager.getCurrentShufflerLevel().floatValue(),
                totalAnswerCorrect, totalAnswerCorrect, totalAnswerAttempt, totalAnswerAttempt, totalSrCorrect, totalSrCorrect,
                totalSrAttempt, totalSrAttempt, totalRepeat, totalMic, AMOUNT_OF_PHRASE_PLAYED,
                AppUtil.formatDateToFormattedString(startingAt), AppUtil.formatDateToFormattedString(finishAt),
                durationInterval, encode);
    tinyDb.putObject("studyRecord", dsaStudyRecord);
    Log.d("DsaStudyRecord", "DsaStudyRecord: "
          + "\nuserId: " + DSAPreferences.getUsername(context)
          + "\nproductId: " + lessonDataMaster.productId
          + "\nflowId: " + newStudyPathManager.getCurrentFlowIndex()
          + "\nstudyPathIndex: " + newStudyPathManager.getCurrentStudyPathId()
          + "\ncurrentLessonName: " + newStudyPathManager.getCurrentLessonName()
          + "\ncurrentStep: " + newStudyPathManager.getCurrentStep()
          + "\nlessonType: " + newStudyPathManager.getCurrentLessonTypeModel()
          + "\nshufflerLevel: " + getCurrentShufflerLvl()
          + "\ntotalAnswerCorrect: " + totalAnswerCorrect
          + "\ntotalAnswerAttempt: " + totalAnswerAttempt
          + "\ntotalSrCorrect: " + totalSrCorrect
          + "\nAMOUNT_OF_PRESS_REPLAY: " + AMOUNT_OF_PRESS_REPLAY
          + "\nAMOUNT_OF_PRESS_RECORD: " + AMOUNT_OF_PRESS_RECORD
          + "\nAMOUNT_OF_PHRASE_PLAYED: " + AMOUNT_OF_PHRASE_PLAYED
          + "\nstartingAt: " + AppUtil.formatDateToFormattedString(startingAt)
          + "\nfinishAt: " + AppUtil.formatDateToFormattedString(finishAt)
          + "\nduration: " + duration);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  /**
   * Moves to the next presentation after the given delay unless a post action takes over.
   */
  private void prepareNextPresentation(int millis) {
    myHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (checkAdditionalActions()) {
          return;
        }

        if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
          currentFlowPosition++;
          resetAmountPressAndAttempt();
          runFlowPresentation(true);
        } else {
          currentFlowPosition = 0;
          resetAmountPressAndAttempt();
          currentPlaylistPosition++;
          runPlaylist();
        }
      }
    }, millis);
  }

  /**
   * Runs the first post action of the current presentation and returns true, so the caller does
   * not advance. Comprehension flows return false.
   */
  private boolean checkAdditionalActions() {
    if (!chosenPlaylistFlowIndexes.isEmpty()) {
      countdownShowText(false, currentMediaDuration);
      int chosenFlowIndex = chosenPlaylistFlowIndexes.get(currentFlowPosition);
      // Post actions belong to presentations; a comprehension flow's indexes are not theirs.
      if (!currentFlowType.equalsIgnoreCase("presentation")) {
        return false;
      }
      LessonDataMaster.Presentation presentation = presentationList.get(chosenFlowIndex);

      if (!presentation.getPostActionList().isEmpty()) {
        // Only the first post action is run
        for (LessonDataMaster.AdditionalActions action : presentation.getPostActionList()) {
          doActions(action.actionValues);
          break;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public void onAudioStart(int duration) {
    // Stores the clip length and keeps the buttons disabled while audio plays.
    currentMediaDuration = duration;
    disableAllButton();
  }

  @Override
  public void onAudioFailed(String showMessage) {
    Toast.makeText(context, showMessage, Toast.LENGTH_LONG).show();
    // Clears the stored checksum for this lesson, deletes its zip and unzipped folder, then leaves
    // to home.
    tinyDb.putString(newStudyPathManager.getCurrentLessonJson() + "-sha1", "");

    String downloadZip = FileManager.getDownloadZippedFolder(context) + "/" + newStudyPathManager.getCurrentLessonJson() + ".zip";
    FileManager fileManager = new FileManager(context);
    String unzipFolderDir = fileManager.getDownloadUnzipFolder();
    FileManager.deleteFile(downloadZip);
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

      @Override
      public void onDeleteFolderFailed() {
        onFolderDeleted();
      }
    }, fileManager.getDownloadZippedFolder() + "/" + newStudyPathManager.getCurrentLessonJson() + ".zip", unzipFolderDir);
  }

  /**
   * Reached on both success and failure of the folder delete.
   */
  private void onFolderDeleted() {
    mProgressDialog.dismiss();

    durationTimer.cancel();
    durationHandler.removeCallbacks(durationRunnable);
    Log.d("TIMERXXXTOTAL", duration + "");
    stopCountDownTimerMasteryTest();
    mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, true);
  }

  /**
   * Both bounds are inclusive. The floats go through their String form into BigDecimal so that
   * they compare exactly. Example: level "2.3" with range [2.3, 3.0] is in range.
   */
  private boolean checkShufflerLevel(float[] level) {
    String CURRENT_LEVEL = DSAPreferences.getInstance(context).getCurrentLevel();
    float minRange = level[0];
    float maxRange = level[1];
    Log.d(getClass().getSimpleName(), "checkShufflerLevel: currentLevel: " + CURRENT_LEVEL + " | range: " + minRange + " - " + maxRange);
    BigDecimal currentLevelBig = new BigDecimal(CURRENT_LEVEL);
    BigDecimal minRangeBig = new BigDecimal(String.valueOf(minRange));
    BigDecimal maxRangeBig = new BigDecimal(String.valueOf(maxRange));
    return currentLevelBig.compareTo(minRangeBig) >= 0 && currentLevelBig.compareTo(maxRangeBig) <= 0;
  }

  /**
   * Plays the correct or incorrect effect through its own MediaPlayer, released when done.
   * nowPlaying stays audio_effect until the teacher response replaces it.
   */
  private void playAudioEffect(boolean isCorrect) {
    nowPlaying = "audio_effect";
    int audioFile = isCorrect ? R.raw.effect_correct : R.raw.effect_incorrect;
    MediaPlayer mediaPlayer = MediaPlayer.create(context, audioFile);
    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.release();
      }
    });
    mediaPlayer.start();
  }

  private void countdownShowText(boolean show, int timeoutTextMillis) {
    if (timeoutTextMillis == 0) {
      timeoutTextMillis = 3 * 1000;
    }
    timeoutTextMillis += 1000;
    Log.d(getClass().getSimpleName(), "mTimeoutTextMillis: " + timeoutTextMillis);
    if (countDownTimerText != null) {
      countDownTimerText.cancel();
    }
    // The text shows for a fixed 3-second timer and is hidden in onFinish; passing false hides it
    // at once.
    countDownTimerText = new CountDownTimer(3000, 1000) {
      @Override
      public void onTick(long l) {
      }

      @Override
      public void onFinish() {
        textViewQuestionText.setVisibility(View.INVISIBLE);
      }
    };
    if (show) {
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

    // The handle arrow flips to match whether the drawer is open or closed.
    mDrawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {
      @Override
      public void onDrawerOpened() {
        ImageView handleArrow = ((RelativeLayout) mDrawer.getHandle()).findViewById(R.id.arrow);
        handleArrow.setImageResource(R.drawable.btn_right_arrow_two);
      }
    });
    mDrawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
      @Override
      public void onDrawerClosed() {
        ImageView handleArrow = ((RelativeLayout) mDrawer.getHandle()).findViewById(R.id.arrow);
        handleArrow.setImageResource(R.drawable.btn_left_arrow_two);
      }
    });
    // The drawer starts hidden; setPointInDrawer still keeps its label up to date.
    mDrawer.setVisibility(View.GONE);
  }

  private void setPointInDrawer() {
    textViewSlidePoint = ((LinearLayout) mDrawer.getContent()).findViewById(R.id.textview_slide_point);
    textViewSlidePoint.setText("Points: " + DSAPreferences.getInstance(context).getCurrentPoints());
  }

  /**
   * Called when the recognizer starts: shows the recording state and ripple animation.
   */
  private void startMicAudio() {
    showOverlayLayout(true);
    isRecording = true;
    CURRENT_ATTEMPT_ANSWER_SR_CP++;
    setImageButtonRes(R.id.layout_record_button, R.drawable.btn_record_neo_recording);
    scaleRecordButtonAnim();

    // If the button was released before the recognizer was ready, recording stops at once and an
    // empty result is delivered.
    if (isButtonRecordReleased) {
      if (isStartRecognizer)
        speechRecognizerManager.getRecognizer().stopRapidSphinx();

      onResultRecognizer("", new ArrayList<>(), new ArrayList<>(), false);
    }
    isStartRecognizer = false;
  }

  private void setImageButtonRes(int layoutId, int srcDrawable) {
    ImageButton imageButton = null;
    // An unknown layout id leaves imageButton null, and nothing changes.
    switch (layoutId) {
      case R.id.layout_replay_button:
        ConstraintLayout replayLayout = layoutButton.findViewById(R.id.layout_replay_button);
        imageButton = replayLayout.findViewById(R.id.imagebutton_replay);
        break;
      case R.id.layout_record_button:
        ConstraintLayout recordLayout = layoutButton.findViewById(R.id.layout_record_button);
        imageButton = recordLayout.findViewById(R.id.imagebutton_record);
        break;
      case R.id.layout_text_button:
        ConstraintLayout textLayout = layoutButton.findViewById(R.id.layout_text_button);
        imageButton = textLayout.findViewById(R.id.imagebutton_text);
        break;
    }
    if (imageButton != null)
      imageButton.setImageResource(srcDrawable);
  }

  private void scaleRecordButtonAnim() {
    ConstraintLayout recordLayout = layoutButton.findViewById(R.id.layout_record_button);
    final ImageButton imageButtonRecord = recordLayout.findViewById(R.id.imagebutton_record);
    new CustomAnim(context).buttonRecordAnim(imageButtonRecord);
    startAnimationRecord();
  }

  private void startAnimationRecord() {
    Animation alphaScaleAnimation = AnimationUtils.loadAnimation(context, R.anim.alpha_scale_set);
    Animation alphaScaleAnimationDeep = AnimationUtils.loadAnimation(context, R.anim.alpha_scale_set);
    ConstraintLayout recordLayout = layoutButton.findViewById(R.id.layout_record_button);
    final View recordBackground1 = recordLayout.findViewById(R.id.soundRipple2);
    final View recordBackground2 = recordLayout.findViewById(R.id.soundRipple3);
    recordBackground1.startAnimation(alphaScaleAnimation);
    // The second ripple starts 200 ms after the first; removeCallbacksAndMessages on myHandler
    // also cancels that start.
    myHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        recordBackground2.startAnimation(alphaScaleAnimationDeep);
        recordBackground2.setVisibility(View.VISIBLE);
      }
    }, 200);
    recordBackground1.setVisibility(View.VISIBLE);
  }

  private void stopAnimationRecord() {
    // Clearing every callback on myHandler also drops pending lesson steps, not only the ripple.
    myHandler.removeCallbacksAndMessages(null);
    ConstraintLayout recordLayout = layoutButton.findViewById(R.id.layout_record_button);
    final View recordBackground1 = recordLayout.findViewById(R.id.soundRipple2);
    final View recordBackground2 = recordLayout.findViewById(R.id.soundRipple3);
    recordBackground1.setVisibility(View.INVISIBLE);
    recordBackground1.clearAnimation();
    recordBackground2.setVisibility(View.INVISIBLE);
    recordBackground2.clearAnimation();
  }

  @Override
  public void onStartRecognizer() {
    isStartRecognizer = true;
    startMicAudio();
  }

  @Override
  public void onTimeoutRecognizer() {
    // A timeout is treated like a result with no speech.
    onResultRecognizer("", null, null, false);
  }

  @Override
  public void onPartialResultRecognizer(String text) {
    if (!text.equals("")) {
      isPartialResult = true;
    }
  }

  @Override
  public void onResultRecognizer(String result, List<String> hypotheses, List<Double> scores, boolean isSpeechDetected) {
    Log.d(getClass().getSimpleName(), "onResultRecognizer - isRecording: " + isRecording);
    // Results arriving after a cancelled recording are ignored.
    if (isRecording) {
      if (SoundPoolManager.getInstance() != null) {
        SoundPoolManager.getInstance().release();
      }
      setImageButtonRes(R.id.layout_record_button, R.drawable.selector_btn_record_neo);
      ConstraintLayout recordLayout = layoutButton.findViewById(R.id.layout_record_button);
      final ImageButton imageButtonRecord = recordLayout.findViewById(R.id.imagebutton_record);
      new CustomAnim(context).buttonUnRecordAnim(imageButtonRecord);
      stopAnimationRecord();

      if (isSpeechDetected) {
        if (isPartialResult) {
          isPartialResult = false;
        }
        buttonManager.setEnableButton(false, R.id.layout_record_button);
        // Detected speech is graded as a presentation attempt or a comprehension answer according
        // to nowPlaying.
        if (nowPlaying.equals("presentation"))
          checkSpeech(result, hypotheses, scores);
        else if (nowPlaying.equals("comprehension")) {
          checkSpeechComprehension(result, contentCorrect, hypotheses, scores);
        }
      } else {
        Log.d("onResultRecognizer", "SpeechNotDetected: " + currentFlowType);
        // No speech: the completion handler runs again for the current flow type, which opens the
        // input again.
        switch (currentFlowType) {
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
    public void onSpeechDetected() {
        // Detected speech counts as a record press, a speech attempt for CP and a mic use.
        AMOUNT_OF_PRESS_RECORD++;
        CURRENT_ATTEMPT_ANSWER_SR_CP++;
        totalMic++;
    }

    public void cancelRecord() {
        isRecording = false;
        setImageButtonRes(R.id.layout_record_button, R.drawable.selector_btn_record_neo);
        stopAnimationRecord();
        ConstraintLayout constraintMic = layoutButton.findViewById(R.id.layout_record_button);
        ImageButton imageButton = constraintMic.findViewById(R.id.imagebutton_record);
        CustomAnim customAnim = new CustomAnim(context);
        customAnim.buttonUnRecordAnim(imageButton);
        buttonManager.setEnableButton(false, R.id.layout_record_button);
        // Pauses the recognizer instead of stopping it, so no result is delivered.
        speechRecognizerManager.getRecognizer().pauseRapidSphinx();
    }

    @Override
    public void onSetupStart() {
        isSettingUp = true;
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(getString(R.string.message_prepare_lesson));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    public void onSetupFinish(String[] result) {
        isSettingUp = false;
        mProgressDialog.dismiss();
        // A pause during set-up runs the set-up again instead of starting the lesson.
        if (isPaused) {
            speechRecognizerManager.setup(ConnectionBuilder.URL_DICT_CHECKSUM, DSAPreferences.getToken(context));
        } else {
            // After set-up succeeds, newer devices ask for the microphone before the playlist
            // starts. Older devices call the server start after 1.5 s.
            if (result[0].equals("true")) {
                if (needsRuntimePermissions()) {
                    initPermissionRequest();
                } else {
                    Handler handlerStartLesson = new Handler();
                    handlerStartLesson.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            network.startLesson(context);
                        }
                    }, 1500);

                }
            } else {
                ErrorDialogFragment errorDialogFragment =
                        ErrorDialogFragment.newInstance(this, "PocketSphinx", result[1]);
                errorDialogFragment.setCancelable(false);
                errorDialogFragment.show(getFragmentManager(), "dialog");
            }
        }
    }

    @Override
    public void onUpdateVocabFinish() {
        // The recognizer starts with a sound cue and TIMEOUT_SR as its listening limit.
        speechRecognizerManager.startSpeechRecognizer(R.raw.micss, TIMEOUT_SR, false);
    }

    private void updateVocab() {
        // Builds the vocabulary from the on-screen text, or from the correct text in a
        // comprehension.
        String vocab = AppUtil.processStringSrNumberUpdateVocab(currentText, currentSrNumber);
        if (nowPlaying.equals("comprehension")) {
            vocab = AppUtil.processStringSrNumberUpdateVocab(contentCorrect, currentSrNumber);
        }
        speechRecognizerManager.updateVocabulary(new String[]{vocab}, new String[0]);
    }

    private void checkSpeechNoInteraction() {
        // Called five seconds after an auto-record presentation. Example: counts 0 and 1 each play
        // the incorrect prompt and add one; at 2 the count resets and the lesson pauses.
        if (CURRENT_TIMEOUT_ATTEMPT == 2) {
            CURRENT_TIMEOUT_ATTEMPT = 0;
            isWaitingAnswer = false;
            isButtonRecordPressed = false;
            pauseLesson();
        } else {
            CURRENT_TIMEOUT_ATTEMPT++;
            isWaitingAnswer = true;
            findTeacherResponseIndex(presentationInCorrectResponse, null);
        }
    }

    private void checkSpeech(String result, List<String> words, List<Double> scores) {
        // Presentation speech grading. A case-insensitive exact match or a pass of the tolerance
        // check counts as correct.
        if (isSr) {
            totalSrAttempt++;
            List<String> unk = speechRecognizerManager.getRecognizer().getDynamicDictionary().getUnsupportedWords();
            String correctAnswer = AppUtil.processStringSrNumberCorrectAnswer(currentText, currentSrNumber, unk);
            SpeechResult speechResult =
                    AppUtil.getSpeechResultScores(context, result, correctAnswer, currentText, currentSrNumber, words, scores, unk);
            String text = speechResult.getHtmlResult();
            if (isShowSrResult) {
                textViewQuestionText.setVisibility(View.VISIBLE);
            }
            textViewQuestionText.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
            int countBlack = 0;
            if (text.contains("<font color='black'>")) {
                countBlack++;
            }
            @SuppressWarnings("UnusedAssignment") int countGreen = 0;
            if (text.contains("<font color='red'>")) {
                countGreen++;
            }
            Log.d("RESULT", result);
            Log.d("TEXT", AppUtil.removePunctuation(currentText));
            if (result.equalsIgnoreCase(correctAnswer) ||
                    appUtil.calculateSrTolerance(speechResult.getTotalWordsCount(),
                            speechResult.getBadAnswerCount(),
                            speechResult.getFairAnswerCount(),
                            speechResult.getGoodAnswerCount(),
                            newStudyPathManager.getSrToleranceId())) {
                totalSrCorrect++;
                //calculate point
                int point;

                if (correctPoint != null) {
                    point = AppUtil.calculatePointSystemMasteryTest(context, "type_pointsytem_quiz_correct_mastery_test",
                            CURRENT_STEP, CURRENT_ANSWER_ATTEMPT, correctPoint);
                } else {
                    if (srPoints != null && isSr && srPoints.length > 0) {
                        point = AppUtil.calculateSRPointFromJson(context, CURRENT_ANSWER_ATTEMPT,
                                MAX_ATTEMPT_ANSWER, srPoints);
                    } else {
                        point = AppUtil.calculatePointSystemMasteryTest(context, "type_pointsytem_quiz_correct_mastery_test",
                                CURRENT_STEP, CURRENT_ANSWER_ATTEMPT, correctPoint);
                    }
                }

                setPointInDrawer();
                startAnimationPoint(point);
                Log.d("point", "point: " + point);
                isWaitingAnswer = false;
                isButtonRecordPressed = false;
                findTeacherResponseIndex(presentationCorrectResponse, null);

            } else {
                // Example with MAX 3: wrong attempts at 0 and 1 retry with the incorrect prompt;
                // at 2, 3 < 3 fails, so the continue response plays.
                if (CURRENT_ANSWER_ATTEMPT + 1 < MAX_ATTEMPT_ANSWER) {
                    CURRENT_ANSWER_ATTEMPT++;
                    isWaitingAnswer = true;
                    findTeacherResponseIndex(presentationInCorrectResponse, null);
                } else {
                    isWaitingAnswer = false;
                    findTeacherResponseIndex("continue");
                    isButtonRecordPressed = false;
                }
            }
        } else {
            // Without speech grading, the recording is only compared with the original media.
            if (isCompare) {
                playAudioCompare();
            }
        }

    }

    private void doActions(List<ActionValue> actions) {
        for (ActionValue action : actions) {
            // The counters reset before every action.
            resetAmountPressAndAttempt();
            switch (action.type) {
                case "goToPlaylist":
                    currentFlowPosition = 0;
                    currentPlaylistPosition = ((Number) action.values[0]).intValue();
                    runPlaylist();
                    break;
                case "goToNextPlaylist":
                    currentFlowPosition = 0;
                    currentPlaylistPosition++;
                    runPlaylist();
                    break;
                // Scans the playlists from the first one and runs the first comprehension playlist
                // in the user's level.
                case "autoJumpComprehensions":
                    currentFlowPosition = 0;
                    FlowLesson flowLesson =
                            findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
                    Playlist checkHead = flowLesson.playlistList.get(currentFlowPosition);

                    for (int i = currentFlowPosition; i < flowLesson.playlistList.size(); i++) {
                        Playlist tmp = flowLesson.playlistList.get(i);
                        boolean isComprehensionFlow = tmp.flowType.equals("comprehension");

                        if (isComprehensionFlow & checkShufflerLevel(tmp.shufflerLevel)) {
                            currentPlaylistPosition = i;
                            runPlaylist();
                            break;
                        }
                    }
                    break;
                case "finishLesson":
                    flowLesson = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
                    currentFlowPosition = 0;
                    // A position past the last playlist makes runPlaylist take the lesson-end
                    // branch. Example: 4 playlists give position 5.
                    currentPlaylistPosition = flowLesson.playlistList.size() + 1;
                    runPlaylist();
                    break;
                case "goToPresentation":
                    Log.d(getClass().getSimpleName(), "goToPresentation: " + ((Number) action.values[0]).intValue());
                    try {
                        resetAmountPressAndAttempt();
                        currentFlowPosition = ((Number) action.values[0]).intValue();
                        runFlowPresentation(true);
                    } catch (RuntimeException exc) {
                        Log.e("Cannot parse " + action.id, exc.getMessage());
                    }
                    break;
            }
        }
    }

    /**
     * Speech grading for a comprehension, stored with the expected and spoken text as the answer
     * pair.
     */
    private void checkSpeechComprehension(String result, String correctAnswer, List<String> words, List<Double> scores) {
        totalSrAttempt++;
        float d = Float.parseFloat(DSAPreferences.getInstance(context).getCurrentLevel());

        int index = chosenPlaylistFlowIndexes.get(currentFlowPosition);
        Comprehension comprehension = comprehensionList.get(index);
        initComprehensionInfo(comprehension);

        correctAnswers.add(correctAnswer);
        userAnswers.add(result);

        finishTime = AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime());
        userResponse.setDuration(buttonManager.getAnswerDuration());

        if (isSr) {
            String strippedCorrect = AppUtil.processStringSrNumber(correctAnswer, currentSrNumber);
            SpeechResult speechResult =
                    AppUtil.getSpeechResultScores(result, strippedCorrect, correctAnswer, currentSrNumber, words, scores);
            String text = speechResult.getHtmlResult();
            if (isShowSrResult) {
                textViewQuestionText.setVisibility(View.VISIBLE);
            }
            textViewQuestionText.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
            userResponse.setUserAnswerTextOnScreen(speechResult.getUserAnswerTextOnScreen());

            int dataCollectionType = 0;
            String correctIncorrectResponse;
            Option correctOption = null;
            float s;

            if (result.equalsIgnoreCase(strippedCorrect) ||
                    appUtil.calculateSrTolerance(speechResult.getTotalWordsCount(),
                            speechResult.getBadAnswerCount(),
                            speechResult.getFairAnswerCount(),
                            speechResult.getGoodAnswerCount(),
                            newStudyPathManager.getSrToleranceId())) {

                totalSrCorrect++;
                currentComprehensionNumber++;
                isWaitingAnswer = false;
                dataCollectionType = 1;

                playAudioEffect(true);
                progressBar.setProgress(progressBar.getProgress() + 1);

                // srAnswer types use the comprehension's own response keys; mixed types use
                // "SRCorrect" and "SRIncorrect".
                if (comprehension.type.equalsIgnoreCase("srAnswer")) {
                    correctIncorrectResponse = comprehension.correctResponse;
                } else {
                    correctIncorrectResponse = "SRCorrect";
                }

                isWaitingAnswer = false;
                //calculate point
                int point;
                if (correctPoint != null) {
                    point = AppUtil.calculatePointSystemMasteryTest(context, "type_pointsytem_quiz_correct_mastery_test",
                            CURRENT_STEP, CURRENT_ANSWER_ATTEMPT, correctPoint);
                } else {
                    if (srPoints != null && isSr && srPoints.length > 0) {
                        point = AppUtil.calculateSRPointFromJson(context, CURRENT_ANSWER_ATTEMPT,
                                MAX_ATTEMPT_ANSWER, srPoints);
                    } else {
                        point = AppUtil.calculatePointSystemMasteryTest(context, "type_pointsytem_quiz_correct_mastery_test",
                                CURRENT_STEP, CURRENT_ANSWER_ATTEMPT, correctPoint);
                    }
                }

                setPointInDrawer();
                startAnimationPoint(point);

                incrementAnswerAttempt(true);
                s = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName,
                        lessonDataMaster.lessonName, d, true, true);
                setCurrentShufflerLvl(s);
            } else {
                playAudioEffect(false);
                isWaitingAnswer = true;

                if (comprehension.type.equalsIgnoreCase("srAnswer")) {
                    correctIncorrectResponse = comprehension.incorrectResponse;
                } else {
                    correctIncorrectResponse = "SRIncorrect";
                }

                // The attempt count rises before the check. Example with MAX 2: the first miss
                // gives 1 < 2 and a retry; the second gives 2 >= 2 and the answer is revealed.
                incrementAnswerAttempt(false);

                if (CURRENT_ANSWER_ATTEMPT >= MAX_ATTEMPT_ANSWER) {
                    progressBar.setProgress(progressBar.getProgress() + 1);
                    correctIncorrectResponse = "correctAnswerIsSR";
                    isWaitingAnswer = false;
                    currentComprehensionNumber++;
                }

                s = AppUtil.calculateShufflerLvl(lessonDataMaster.courseName,
                        lessonDataMaster.lessonName, d, true, false);
                setCurrentShufflerLvl(s);

            }
            // The level saved by setCurrentShufflerLvl is written again here in the same
            // one-decimal format.
            String val = String.format(Locale.ROOT, "%.1f", s);
            Log.d("to_save1", val);
            DSAPreferences.getInstance(context).setCurrentLevel(val);

            // The last correct option is passed on to the teacher response.
            for (int x = 0; x < comprehension.options.size(); x++) {
                if (comprehension.options.get(x).isCorrect) {
                    correctOption = comprehension.options.get(x);
                }
            }

            dataCollection(dataCollectionType);

            final String finalCorrectIncorrectResponse = correctIncorrectResponse;
            final Option finalCorrectOption = correctOption;
            findTeacherResponse = new Runnable() {
                @Override
                public void run() {
                    findTeacherResponseIndex(finalCorrectIncorrectResponse, finalCorrectOption);
                }
            };
            myHandler.postDelayed(findTeacherResponse, 1_000L);
        } else {
            if (isCompare) {
                playAudioCompare();
            }
        }
    }

    private void markAsAsked(String permissionName) {
        // false marks the permission as asked, so shouldWeAsk returns false for it.
        sharedPreferences.edit().putBoolean(permissionName, false).apply();
    }

    private void clearMarkAsAsked(String permissionName) {
        sharedPreferences.edit().putBoolean(permissionName, true).apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ALL_PERMISSIONS_RESULT) {
            boolean refresh = false;
            boolean rejected = false;
            for (String perms : permissionsToRequest) {
                if (hasPermission(perms)) {
                    refresh = true;
                } else {
                    rejected = true;
                    permissionsRejected.add(perms);
                }
            }

            if (permissionsRejected.size() > 0) {
                rejected = true;
            }

            if (refresh) {
                runPlaylist();
            }

            if (rejected) {
                showPostRequestDialog();
            }
        }
    }

    /**
     * YES only clears the asked flags and makes no new request.
     */
    private void showPostRequestDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(permissionsRejected.size() +
                " permission(s) were rejected. Allow to Ask Again?");

        alertDialogBuilder.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        for (String permissionName : permissionsRejected) {
                            clearMarkAsAsked(permissionName);
                        }
                    }
                });

        alertDialogBuilder.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog alertDialogFull = alertDialogBuilder.create();
        alertDialogFull.show();
    }

    /**
     * Plays the user's recording on a background thread, then, on the UI thread, plays the
     * original media with nowPlaying "audio_original".
     */
    private void playAudioCompare() {
        showOverlayLayout(true);

        isCompare = true;
        setImageButtonRes(R.id.layout_record_button, R.drawable.btn_earphone_neo);
        buttonManager.setEnableButton(false, R.id.layout_replay_button, R.id.layout_record_button);
        //Play back the recording, then the original media
        compareThread = new Thread(new Runnable() {
            public void run() {
                final RapidRecorder rapidRecorder =
                        speechRecognizerManager.getRecognizer().getRapidRecorder();
                try {
                    rapidRecorder.play(null);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing further is scheduled if the recorder still reports playing at
                        // that moment.
                        if (!rapidRecorder.isPlaying()) {
                            //Give delay 1.5 seconds
                            Handler handlerStartLesson = new Handler();
                            handlerStartLesson.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isWaitingAnswer = false;
                                    nowPlaying = "audio_original";
                                    List<String> filePaths = new ArrayList<>();
                                    filePaths.add(audioDirectory + "/" + currentMediaName);
                                    boolean isVideo = false;
                                    Log.d(getClass().getSimpleName(), "playing audio original - currentMediaName: " + currentMediaName
                                            + " | currentVideoViewId: " + currentVideoViewId);
                                    // A video original is loaded again into its view and the audio
                                    // muted, because the video carries the sound.
                                    if (currentMediaName.contains(".mp4")) {
                                        isVideo = true;
                                        if (!currentVideoViewId.equals("")) {
                                            viewGenerateManager.manageContentView(currentVideoViewId, "video",
                                                    currentMediaName, currentMediaName);
                                        }
                                    }
                                    setImageButtonRes(R.id.layout_record_button, R.drawable.btn_compare_neo);
                                    audioManager.
                                            setAudioFiles(filePaths).
                                            setMute(isVideo).
                                            play();
                                }
                            }, 1_500);
                        }
                    }
                });
            }
        });
        compareThread.start();

    }

    /**
     * Gives the record and replay buttons their normal icons back and restores the record click
     * handler replaced after a comparison.
     */
    private void resetButtonRecord() {
        setImageButtonRes(R.id.layout_record_button, R.drawable.selector_btn_record_neo);
        setImageButtonRes(R.id.layout_replay_button, R.drawable.selector_btn_repeat_neo);

        View recordTarget = layoutButton.findViewById(R.id.layout_record_button);
        setRecordButtonClick((ConstraintLayout)recordTarget);
    }

    private void setRecordButtonClick(View view){
        if(view.findViewById(R.id.imagebutton_record)!=null){
            View recordButton = view.findViewById(R.id.imagebutton_record);
            buttonManager.setButtonClick(recordButton);
        }
    }

    /**
     * Per-item reset, including attempts and timeouts. The countdown falls back to 15000 only when
     * no comprehension duration is set.
     */
    private void resetAmountPressAndAttempt() {
        counterLeft = 0f;
        AMOUNT_OF_PRESS_REPLAY = 0;
        AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
        AMOUNT_OF_PRESS_COMPARE = 0;
        AMOUNT_OF_PRESS_RECORD = 0;
        AMOUNT_OF_PRESS_TEXT = 0;
        CURRENT_ANSWER_ATTEMPT = 0;
        CURRENT_TIMEOUT_ATTEMPT = 0;

        if (timerTimeoutMillis == null) {
            TIMEOUT_MILLIS = 15000;
        }
    }

    /**
     * Per-question reset. It sets 15000 even when a duration is set; runFlowComprehension applies
     * the comprehension duration again the next time it runs.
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

    private void showOverlayLayout(boolean show) {
        isOverlayLayoutShown = show;
        overlayLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void showOverlayLayoutButton(boolean show) {
        overlayLayoutButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void resumeDialogCallback() {
        addActionToTimeInformation("resume");
        startDurationTimer();
        myHandler.removeCallbacksAndMessages(null);
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resumeAnimation();
                buttonManager.enableClickAllButton();
                showOverlayLayoutButton(false);
                showOverlayLayout(false);
            }
        }, 1000);
    }

    @Override
    public void exitDialogCallback() {
        FragmentManager fm = getFragmentManager();
        exitReminderDialog = CustomAlertDialog.newInstance(context,
                getString(R.string.title_exit_lesson), getString(R.string.message_exit_lesson))
                .setButton(getString(R.string.button_yes), getString(R.string.button_no),
                        new CustomAlertDialogListener() {
                            @Override
                            public void onPositivePressed() {
                                if (dialogFragment != null) {
                                    dialogFragment.dismiss();
                                }

                                stopCountDownTimerMasteryTest();
                                deleteDecryptedJson();

                                if(isUserTypeMenu){
                                    startActivity(new Intent(requireContext(), ProMenuActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                                    requireActivity().finish();
                                }else{
                                    mListener.onFragmentFinish(LessonMasteryTestFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, true);
                                }

                            }

                            @Override
                            public void onNegativePressed() {

                            }
                        });

        if (fm != null) {
            exitReminderDialog.show(fm, "custom_alert_dialog");
        }
    }

    @Override
    public void onShowPauseDialog() {
        durationTimer.cancel();

        addActionToTimeInformation("pause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(getClass().getSimpleName(), "onDestroy");

        // Stops audio and both timers and lets the screen turn off again.
        audioManager.stop();
        durationTimer.cancel();
        stopCountDownTimerMasteryTest();
        mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();

        // During a rotation nothing is reported. Otherwise the host is told of the pause unless
        // the pause dialog exists and is not dismissing.
        if (!isRotate) {
            if (dialogFragment != null) {
                if (dialogFragment.isOnDismissing) {
                    dialogFragment.setShowDialog(false);
                    dialogFragment.setAnimationFinished(true);
                    mListener.onFragmentPause();
                }
            } else {
                mListener.onFragmentPause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes only when no pause dialog is showing; otherwise the dialog's resume button
        // resumes.
        if (dialogFragment == null) {
            resumeAnimation();
        } else {
            Log.d(getClass().getSimpleName(), "dialogFragment is not null");

            if (!dialogFragment.isDialogShown()) {
                resumeAnimation();
            }
        }
    }

    /**
     * Compares letters and digits only, ignoring case; returns -1 when the word is not in the
     * lesson's SR list.
     */
    private int findUsedSrDatabaseIndex(String word) {
        String[] srWords = lessonDataMaster.srDatabase;
        String tempText;

        tempText = AppUtil.removePunctuation(word)
                .replaceAll("[^A-Za-z0-9]", "")
                .trim();

        Log.d("findUsedSrDatabaseIndex", "finding: " + tempText);
        for (int i = 0; i < srWords.length; i++) {
            Log.d("findUsedSrDatabaseIndex", "srWord index: " + i + " | text: " + srWords[i]);
            String srWord = srWords[i]
                    .replaceAll("[^A-Za-z0-9]", "")
                    .trim();
            if (srWord.equalsIgnoreCase(tempText)) {
                Log.d("findUsedSrDatabaseIndex", "text: "
                        + tempText + " | found in index sr: " + i);
                return i;
            }
        }


        return -1;
    }

    /**
     * Advances through the responses, then through questions, comprehensions and playlists, like
     * goToNextFlowAfterResponse.
     */
    private void goNextAfterResponse() {
        if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
            currentFlowResponsePosition++;
            runFlowResponse(currentOption);
        } else {
            currentFlowResponsePosition = 0;
            viewGenerateManager.resetView();
            currentViewGroupId = "";
            AMOUNT_OF_PRESS_REPLAY = 0;

            Log.d(getClass().getSimpleName(), "nowPlaying = response");
            Log.d(getClass().getSimpleName(), "currentFlowQuestionPosition : " + currentFlowQuestionPosition
                    + " | chosenFlowQuestionIndexes.length: " + chosenFlowQuestionIndexes.size());
            if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                currentFlowQuestionPosition++;
                resetAmountPress();
                runFlowComprehension(false);
            } else {
                currentFlowQuestionPosition = 0;
                if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                    currentFlowPosition++;
                    resetAmountPressAndAttempt();
                    runFlowComprehension(true);
                } else {
                    currentFlowPosition = 0;
                    currentPlaylistPosition++;
                    runPlaylist();
                }
            }
        }
    }

    private Runnable getDurationRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                duration++;

                Log.d("TIMERXXX", ""+duration);
            }
        };
    }

    /**
     * The first tick runs at once, then every second, on the Timer's own thread.
     */
    private void startDurationTimer() {
        durationTimer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                duration++;
                Log.d("TimerTask", "durationTimer: " + duration);
            }
        };
        durationTimer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    /**
     * The dialog cannot be cancelled, and retry sends the cached record again.
     */
    public void showFailedSendStudyRecordDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.title_error))
                .setMessage(message)
                .setPositiveButton(getString(R.string.button_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendStudyRecord();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onStudyRecordResponseSuccess(NewDsaStudyRecordResponse newDsaStudyRecordResponse) {
        Log.d("nextFragment", "newDsaStudyRecordResponse: " + new Gson().toJson(newDsaStudyRecordResponse));
        mProgressDialog.dismiss();
        DSAPreferences.setDsaStudyRecordResponse(context, newDsaStudyRecordResponse);

        if(isUserTypeMenu){
            mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_MT_RESULT, true);
        }else{
            if (isExitRules) {
                FragmentManager fm = getChildFragmentManager();
                CustomAlertDialog.newInstance(context,
                        "Mastery Test Failed", "Your Mastery Test has ended because of the number of incorrect answers. Please study the review lessons. Then try the test again.")
                        .setButton("OK", "", new CustomAlertDialogListener() {
                            @Override
                            public void onPositivePressed() {
                                mListener.onFragmentFinish(LessonMasteryTestFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_MT_RESULT, true);
                            }

                            @Override
                            public void onNegativePressed() {

                            }
                        })
                        .show(fm, "custom_alert_dialog");
            } else {
                mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_MT_RESULT, true);
            }
        }

        // A pause dialog still open is closed after navigation.
        if (isDialogPauseShown()) {
            dialogFragment.dismiss();
        }
    }

    @Override
    public void onStudyRecordResponseFailed(String message) {
        Log.d(getClass().getSimpleName(), "sendStudyRecord failed");
        mProgressDialog.dismiss();
        showFailedSendStudyRecordDialog(context, getString(R.string.message_connection_problem));
    }

    @Override
    public void onStartLessonStart() {
        mProgressDialog.setMessage(getString(R.string.loading_text));
        mProgressDialog.show();
    }

    @Override
    public void onStartLessonSuccess(StartLesson startLesson) {
        mProgressDialog.dismiss();
        startStudyTimeServer = startLesson.getStartStudyTime();
        runPlaylist();
    }

    @Override
    public void onStartLessonFailed(String message) {
        mProgressDialog.dismiss();
        FragmentManager fm = getChildFragmentManager();
        CustomAlertDialog.newInstance(context,
                "", message)
                .setButton(getString(R.string.button_ok), "", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {

                    }

                    @Override
                    public void onNegativePressed() {

                    }
                })
                .show(fm, "start_lesson_dialog");
    }

    private void startAnimationPoint(int pos) {
    }

    /**
     * Removes the decrypted copy so that the next run of this lesson decrypts again.
     */
    private void deleteDecryptedJson() {
        String decryptedFileName = newStudyPathManager.getCurrentLessonJson() + "-decrypted.json";
        FileManager.deleteFile(
                FileManager.getDownloadUnzipFolder(context)
                        + File.separator
                        + newStudyPathManager.getCurrentLessonJson()
                        + File.separator
                        + decryptedFileName);
    }

    /**
     * Fills the tester info panel when the layout has one.
     */
    private void setIdAndSLInfo(String idTextParam, String slTextParam) {
        RelativeLayout contentInfo = viewFragment.findViewById(R.id.layout_textview_info);

        if (contentInfo != null) {
            contentInfo.setVisibility(View.VISIBLE);

            TextView idText = contentInfo.findViewById(R.id.textViewInfoLeft);
            TextView slText = contentInfo.findViewById(R.id.textViewInfoRight);

            idText.setText(idTextParam);
            slText.setText(slTextParam);
        }
    }

    @Override
    public void onUpdateVocabStart() {

    }

    @Override
    public void onViewGeneratedOnce() {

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

    @Override
    public void onButtonPopulated() {

    }

    @Override
    public void onOkClicked(ErrorDialogFragment dialogFragment) {
        stopCountDownTimerMasteryTest();
        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
    }

    @Override
    public void onCancelClicked(ErrorDialogFragment dialogFragment) {

    }

    @Override
    public void onErrorRecognizer() {

    }

    @Override
    public void onTimerCancel() {

    }

    @Override
    public void onRepeatedLessonFailed(String message) {

    }

    @Override
    public void onRepeatedLessonSuccess() {

    }

    // CLASS PAUSE DIALOG
    public static class PauseDialog extends DialogFragment {
        /**
         * isShow turns true one second after show and false one second after dismiss.
         * isOnDismissing marks a dismiss in progress for onPause.
         */
        public boolean isShow;
        public boolean isAnimationFinished;
        public boolean isOnDismissing;
        PauseDialogListener listener;
        Context context;
        Fonts fonts;

        /**
         * The no-argument form is used when the system recreates the dialog, and a listener-less
         * dialog closes itself in onAttach.
         */
        public PauseDialog() {
            isShow = false;
            isAnimationFinished = true;
            isOnDismissing = false;
        }

        public PauseDialog(PauseDialogListener listener) {
            this.listener = listener;
            isShow = false;
            isAnimationFinished = true;
            isOnDismissing = false;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            this.context = context;

            if (listener == null) {
                dismiss();
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The window animation style is set after the dialog's window exists.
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
            // Back press acts like the resume button, and only outside the animation window.
            Dialog dialog = new Dialog(context, getTheme()) {
                @Override
                public void onBackPressed() {
                    if (isAnimationFinished) {
                        if (listener == null) {
                            dismiss();
                        } else {
                            listener.resumeDialogCallback();
                            dismiss();
                        }
                    }
                }
            };
            ColorDrawable cd = new ColorDrawable(ContextCompat.getColor(context,
                    R.color.dyned_pause_dialog_bg));
            // An alpha of 150 out of 255 leaves the lesson partly visible behind the dialog.
            cd.setAlpha(150);
            dialog.getWindow().setBackgroundDrawable(cd);
            return dialog;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.pause_layout, container, false);
            fonts = new Fonts(context);

            ImageButton buttonResume = view.findViewById(R.id.buttonResume);
            ImageButton buttonExit = view.findViewById(R.id.buttonExit);
            buttonResume.setOnClickListener(onButtonDialogResumeClicked);
            buttonExit.setOnClickListener(onButtonDialogExitClicked);

            TextView resumeText = view.findViewById(R.id.textViewResumePause);
            TextView exitText = view.findViewById(R.id.textViewExitPause);
            resumeText.setTypeface(fonts.fontRegular());
            exitText.setTypeface(fonts.fontRegular());

            return view;
        }

        private View.OnClickListener onButtonDialogResumeClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAnimationFinished) {
                    if (listener == null) {
                        dismiss();
                    } else {
                        listener.resumeDialogCallback();
                        dismiss();
                    }
                }
            }
        };

        private View.OnClickListener onButtonDialogExitClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    dismiss();
                } else {
                    listener.exitDialogCallback();
                }
            }
        };

        @Override
        public void show(FragmentManager manager, String tag) {
            // Calls during the animation window are ignored. A real show notifies the listener,
            // which stops the seconds timer and logs the pause.
            if (isAnimationFinished) {
                super.show(manager, tag);

                isOnDismissing = false;
                listener.onShowPauseDialog();

                isAnimationFinished = false;
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    isAnimationFinished = true;
                    isShow = true;
                }, 1000);
            }
        }

        @Override
        public void onDismiss(@NonNull DialogInterface dialog) {
            // A dismiss during the animation window skips super.onDismiss.
            if (isAnimationFinished) {
                super.onDismiss(dialog);

                isOnDismissing = true;
                isAnimationFinished = false;
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    isAnimationFinished = true;
                    isShow = false;
                }, 1000);
            }
        }

        public boolean isDialogShown() {
            return isShow;
        }

        public void setAnimationFinished(boolean isAnimationFinished) {
            this.isAnimationFinished = isAnimationFinished;
        }

        public void setShowDialog(boolean isShow) {
            this.isShow = isShow;
        }
    }

}
