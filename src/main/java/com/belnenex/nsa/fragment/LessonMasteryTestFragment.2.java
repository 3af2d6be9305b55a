package com.belnenex.nsa.fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.R;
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
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.ui.MultiDirectionSlidingDrawer;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.SpeechRecognizerManager;
import com.belnenex.nsa.util.TinyDB;
import com.belnenex.nsa.util.ViewUtil;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Fragment that runs a timed mastery test lesson. Besides context and mainActivity set in
 * onAttach, onCreateView dereferences tinyDb, lessonDataMaster, appUtil, newStudyPathManager and
 * speechRecognizerManager, so these must be non-null before the view is created.
 */
public class LessonMasteryTestFragment extends Fragment implements AnimationListener, ButtonListener, ViewListener,
        AudioListener, SpeechRecognizerListener, PauseDialogListener, StartLessonListener, ErrorDialogFragment.OnDialogFragmentClickListener, StudyRecordResponseListener, RepeatedLessonListener {

    List<LessonDataMaster.AnimationGroup> animationGroupList;
    private AnimationManager animationManager;
    private AppUtil appUtil;
    private AudioManager audioManager;
    private ButtonManager buttonManager;
    List<Integer> chosenFlowQuestionIndexes;
    List<Integer> chosenPlaylistFlowIndexes;
    ComprehensionListenerImplMT comprehensionListener;
    private Context context;
    private CountDownTimer countDownTimerMasteryTest;
    private PauseDialog dialogFragment;
    public Runnable durationRunnable;
    public Timer durationTimer;
    private Date finishAt;
    private boolean isRotate;
    private LinearLayout layoutButton;
    LessonDataMaster lessonDataMaster;
    private MultiDirectionSlidingDrawer mDrawer;
    private FragmentListener mListener;
    private ProgressDialog mProgressDialog;
    private MainActivity mainActivity;
    public long masteryTestDuration;
    private Handler myHandler;
    private DownloadManager network;
    private NewStudyPathManager newStudyPathManager;
    private View overlayLayout;
    private View overlayLayoutButton;
    private ProgressBar progressBar;
    private SpeechRecognizerManager speechRecognizerManager;
    private TextView textViewMasteryTestDuration;
    private TextView textViewPoint;
    private TextView textViewQuestionText;
    private CustomAlertDialog timeUpDialog;
    private TinyDB tinyDb;
    private RelativeLayout viewContent;
    private View viewFragment;
    private RelativeLayout viewMaster;
    private int currentComprehensionNumber = 0;
    private int currentFlowPosition = 0;
    private int currentPlaylistPosition = 0;
    private int currentFlowQuestionPosition = 0;
    private String nowPlaying = "";
    private String currentViewGroupId = "";
    private boolean isRecording = false;
    private boolean isWaitingAnswer = false;
    private boolean isPaused = false;
    private boolean isSettingUp = false;
    private boolean isSr = false;
    public boolean isStudyRecordBeingSent = false;
    /**
     * Replay countdown length passed to enableCountdown: 15000 ms, which is 15 s.
     */
    public int TIMEOUT_MILLIS = 15000;
    private int AMOUNT_OF_PRESS_RECORD = 0;
    public int duration = -1;
    public Handler durationHandler = new Handler();
    public int AMOUNT_OF_PHRASE_PLAYED = 0;
    public int AMOUNT_OF_CORRECT_ANSWER = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewFragment = inflater.inflate(R.layout.fragment_presentation, container, false);
        network = new DownloadManager(LessonMasteryTestFragment.this, LessonMasteryTestFragment.this, LessonMasteryTestFragment.this);

        viewMaster = (RelativeLayout) viewFragment.findViewById(R.id.viewMaster);
        viewContent = (RelativeLayout) viewFragment.findViewById(R.id.viewContent);
        layoutButton = (LinearLayout) viewFragment.findViewById(R.id.layout_button);
        overlayLayout = viewFragment.findViewById(R.id.overlay_layout);
        overlayLayoutButton = viewFragment.findViewById(R.id.overlay_layout_button);

        textViewQuestionText = (TextView) viewFragment.findViewById(R.id.textview_question);
        mDrawer = (MultiDirectionSlidingDrawer) viewFragment.findViewById(R.id.slidingDrawer);
        textViewPoint = (TextView) viewFragment.findViewById(R.id.textview_floating_point);
        progressBar = (ProgressBar) viewFragment.findViewById(R.id.lesson_progress);
        textViewMasteryTestDuration = (TextView) viewFragment.findViewById(R.id.countdownTimer);


        // On tablets the content is narrowed to a phone-ratio width.
        if (AppUtil.isTablet(context)) {
            ViewGroup.LayoutParams layoutParams = viewContent.getLayoutParams();
            layoutParams.width = ViewUtil.getPhoneRatioWidth();
            viewContent.setLayoutParams(layoutParams);
        }


        customBackground();
        setActionBarProperties();
        initSlidingDrawer();

        // INITIALIZE MANAGER
        buttonManager = new ButtonManager(context, this, layoutButton);
        // The hold-to-speak pop-up flag is reset to false every time the view is created.
        tinyDb.putBoolean("key_is_hide_pop_up_hold_to_speak", false);

        animationManager = new AnimationManager(
                context, this,
                animationGroupList,
                viewMaster,
                viewContent,
                lessonDataMaster.screenMode,
                getResources().getDimension(R.dimen.layout_button_vertical_width)
        );
        comprehensionListener = new ComprehensionListenerImplMT(context,viewMaster,buttonManager);

        FancyButton btnPause = (FancyButton) viewFragment.findViewById(R.id.btnPause);
        // The pause button starts invisible.
        btnPause.setVisibility(View.INVISIBLE);

        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseLesson();
            }
        });

        FancyButton fancyButtonSkip = (FancyButton) viewFragment.findViewById(R.id.fancyButtonSkip);
        TextView textViewMoveNext = (TextView) viewFragment.findViewById(R.id.btnSkip);

        // The skip controls become visible only when the server is not production and the stored
        // role is non-empty.
        if (!ConnectionBuilder.isServerProd() && !DSAPreferences.getRole(context).equalsIgnoreCase("")) {
            fancyButtonSkip.setVisibility(View.VISIBLE);
            textViewMoveNext.setVisibility(View.VISIBLE);
        }

        fancyButtonSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
                    // Stops the replay countdown so it cannot fire after the question has been
                    // skipped.
                    buttonManager.enableCountdown(false, false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                    currentViewGroupId = "";
                    // The comprehension counter advances on every skip, even when the skip ends
                    // the playlist.
                    currentComprehensionNumber++;
                    // Skipping a question moves to the next question, then to the next flow, then
                    // to the next playlist. Each level resets the position below it to 0.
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

            private void cancelAnim() {
                animationManager.pause();
                audioManager.stop();
                if (isRecording)
                    cancelRecord();
            }
        });

        textViewMoveNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isWaitingAnswer = false;

                cancelAnim();
                myHandler.removeCallbacksAndMessages(null);
                buttonManager.enableCountdown(false, false, R.id.donut_progress_replay, TIMEOUT_MILLIS);
                // Every timer and handler is stopped before the remaining playlists are run and
                // the results are stored.
                durationTimer.cancel();
                durationHandler.removeCallbacks(durationRunnable);
                stopCountDownTimerMasteryTest();
                int currentStep = newStudyPathManager.getCurrentStep();
                LessonDataMaster.FlowLesson getFlow = findFlowIndexBasedOnStep(currentStep);
                // Runs each playlist of the current step's flow by index, from 0 to size - 1.
                for (int i = 0; i < getFlow.playlistList.size(); i++) {
                    runAllPlaylist(i);
                }

                double cp = calculateCpPoint();
                TinyDB md = new TinyDB(context);
                md.putString("current_lesson", getCurrentLessonIdentifier());
                md.putCP(cp);
                md.putInt("correct_answer", AMOUNT_OF_CORRECT_ANSWER);
                md.putInt("phrase_played", AMOUNT_OF_PHRASE_PLAYED);
                md.putInt("sr_attempt", AMOUNT_OF_PRESS_RECORD);

                // count total question of current lesson
                int sumTotalQuestions = 0;
                int sumSrQuestions = 0;
                for (LessonDataMaster.Playlist item : getFlow.playlistList) {
                    // Both operands are evaluated, because & does not short-circuit.
                    if (item.flowType.equals("comprehension")
                            & checkShufflerLevel(item.shufflerLevel)) {
                        // Only comprehension playlists that pass the shuffler check add to the
                        // question total, each adding its randomItems.
                        sumTotalQuestions += item.randomItems;
                    }
                    Log.d("SR ", String.valueOf(item.isSr));
                    // Every playlist marked isSr counts as one SR question, whatever its flowType.
                    if (item.isSr) {
                        sumSrQuestions += 1;
                    }
                }
                md.putInt("total_question", sumTotalQuestions);
                md.putInt("sr_total_question", sumSrQuestions);
                Log.d(" SR attmpt ", String.valueOf(AMOUNT_OF_PRESS_RECORD));
                Log.d(" SR sum ", String.valueOf(sumSrQuestions));

                buttonManager.hideAllButton();

                finishAt = GregorianCalendar.getInstance().getTime();
                Log.d("timestamp", "finish at: " + finishAt);

                playAudioLessonEnd();
            }
        });

        setupLesson();
        return viewFragment;
    }

    private void setupLesson() {
        // display duration mastery test
        displayDuration();

        // A landscape lesson on a portrait screen only requests rotation here. The speech
        // recognizer setup and the lesson start are skipped on this pass.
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
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setMessage(getString(R.string.message_prepare_lesson));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();

                // The progress dialog stays up for 1500 ms, then the lesson starts through the
                // download manager.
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

    private void displayDuration() {

        masteryTestDuration = AppUtil.calculateMasteryTestDuration(lessonDataMaster);

        // Seconds are the total seconds minus whole minutes, e.g. 125000 ms gives 2 minutes and
        // 125 - 120 = 5 seconds, shown as "02:05". Minutes are not capped at 59, so 3900000 ms
        // shows "65:00".
        String hms = String.format(Locale.US, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(masteryTestDuration),
                TimeUnit.MILLISECONDS.toSeconds(masteryTestDuration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(masteryTestDuration)));

        textViewMasteryTestDuration.setText(hms);
        textViewMasteryTestDuration.setVisibility(View.VISIBLE);
    }

    private void startCountDownTimerMasteryTest() {
        // A timer is created only when none exists. Because stopCountDownTimerMasteryTest nulls
        // the field, a later start begins again from the full masteryTestDuration, not from the
        // time that was left.
        if(countDownTimerMasteryTest == null) {
            countDownTimerMasteryTest = new CountDownTimer(masteryTestDuration, 1000) {

                public void onTick(long millisUntilFinished) {
                    // Same mm:ss split as displayDuration, refreshed once per 1000 ms tick.
                    String hms = String.format(Locale.US, "%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                    textViewMasteryTestDuration.setText(hms);
                }

                public void onFinish() {
                    // Time is up: the overlay goes up first, then every pending callback,
                    // countdown, audio and timer is stopped before the finish time is stamped.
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

                    // When the time runs out while paused, the time-up audio is not played;
                    // nowPlaying is set to "lesson_time_up" so the paused state records that the
                    // test has ended.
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
     * Cancelling and nulling lets startCountDownTimerMasteryTest build a fresh timer.
     */
    private void stopCountDownTimerMasteryTest() {
        if (countDownTimerMasteryTest != null) {
            countDownTimerMasteryTest.cancel();
            countDownTimerMasteryTest = null;
        }
    }

    /**
     * Dismisses the time-up dialog only when it exists and is showing.
     */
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
        // While the lesson is still being set up, nothing is cancelled or shown; only isPaused is
        // raised.
        if (!isSettingUp) {
            myHandler.removeCallbacksAndMessages(null);
            pauseAnimation();
            showPauseDialog();
            hideTimeUpDialog();
            // Pausing clears the flag saying a study record is being sent.
            isStudyRecordBeingSent = false;
        } else {
            isPaused = true;
        }
    }

    /**
     * Returns false until a pause dialog has been created.
     */
    public boolean isDialogPauseShown() {
        if (dialogFragment != null) {
            return dialogFragment.isDialogShown();
        }

        return false;
    }

    /**
     * A single PauseDialog instance is reused, and it is not shown again while it is already on
     * screen.
     */
    public void showPauseDialog() {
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

        // The host must implement FragmentListener, otherwise attaching throws. It is then also
        // cast to MainActivity, which throws ClassCastException for any other activity.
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
        // With the listener cleared, onButtonPressed does nothing after detach.
        mListener = null;
    }

}
