package com.belnenex.nsa.fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.belnenex.nsa.MainActivity;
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
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.model.DataCollection;
import com.belnenex.nsa.model.DsaNextStudy;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.model.StudyPathLessonInformation;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.ui.MultiDirectionSlidingDrawer;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.SpeechRecognizerManager;
import com.belnenex.nsa.util.TinyDB;
import com.belnenex.nsa.util.ViewUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import mehdi.sakout.fancybuttons.FancyButton;

public class LessonFragment extends Fragment implements AnimationListener, ButtonListener, ViewListener, AudioListener
        , SpeechRecognizerListener, PauseDialogListener, StartLessonListener, StudyRecordResponseListener, ErrorDialogFragment.OnDialogFragmentClickListener {

    LessonDataMaster lessonDataMaster;
    private RelativeLayout viewMaster, viewContent;
    private DownloadManager network;
    private MultiDirectionSlidingDrawer mDrawer;
    private View viewFragment;
    private String mParam1;
    private String mParam2;
    private AudioManager audioManager;
    private MainActivity mainActivity;
    private Context context;
    private Handler myHandler, compareHandler;
    private ProgressDialog mProgressDialog;
    private ProgressBar progressBar;
    private Fonts fonts;
    List<LessonDataMaster.AnimationGroup> animationGroupList;
    private TextView textViewQuestionText, textViewPoint, gameCountdownTimerText;
    private AnimationManager animationManager;
    private ButtonManager buttonManager;
    private int currentFlowPosition = 0, currentPlaylistPosition = 0, currentFlowQuestionPosition = 0, randomItems = 0;
    private LinearLayout layoutButton;
    private View overlayLayout, overlayLayoutButton;
    private SharedPreferences sharedPreferences;
    private String nowPlaying = "", flowType = "", type = "", currentViewGroupId = "";
    private boolean isWaitingAnswer = false, isPaused = false, isSettingUp = false, isSr = false, isLikedLesson = false, isUsingQW = true, isNeoJR = false, isTeacher = false, isUserTypeMenu = false;
    List<Integer> chosenFlowQuestionIndexes;
    List<Integer> chosenPlaylistFlowIndexes;
    DataCollection dataCollection;
    private NewStudyPathManager newStudyPathManager;
    private Bundle teacherBundle;
    private PauseDialog dialogFragment;
    private boolean isRotate;
    private TinyDB tinyDb;

    public int TIMEOUT_MILLIS = 15000; // 15 seconds
    private CountDownTimer gameCountdownTimer;
    private int CURRENT_STEP;

    public int duration = -1;
    public Handler durationHandler = new Handler();
    public Runnable durationRunnable;
    public Timer durationTimer;

    private ArrayList<Integer> indexPresentationPlayed = new ArrayList<>();
    private ArrayList<Integer> indexComprehensionPlayed = new ArrayList<>();

    private ArrayList<Integer> presentationPlayedList = new ArrayList<>();

    private Date startingAt, finishAt;
    SimpleDateFormat timeInformationSdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    private AppUtil appUtil;
    private String CURRENT_LEVEL;
    private SpeechRecognizerManager speechRecognizerManager;
    public int AMOUNT_OF_PHRASE_PLAYED, AMOUNT_OF_CORRECT_ANSWER;
    private int AMOUNT_OF_PRESS_RECORD;
    ComprehensionListenerImpl comprehensionListener;
    String lessonModel;
    private int flowIndex;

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
                                totalQuestion += playlist.flowIndex.get(k).size();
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
}
