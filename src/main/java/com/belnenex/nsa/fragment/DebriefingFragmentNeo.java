/*
 * Shows the end-of-lesson result screen and moves the learner on. Once the view exists it fires
 * confetti and, for a signed-in user, fills the stored study record from NewStudyPathManager and
 * sends it. The reply animates the score ring and sets the points, a message, an optional action
 * alert and whether replay and next are enabled. Next either fetches a mastery test or runs the
 * lesson zip through checksum, download and extraction callbacks, after which the host, through
 * FragmentListener, opens the next entry. A second path walks DSAFlow.json, using DSAPreferences
 * or CertMenuData, to pick a lesson. Every step reads the context stored in onAttach.
 */
package com.belnenex.nsa.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bugsnag.android.Bugsnag;
import com.crashlytics.android.Crashlytics;
import com.github.jinatonic.confetti.ConfettiManager;
import com.github.jinatonic.confetti.ConfettiSource;
import com.github.jinatonic.confetti.ConfettoGenerator;
import com.github.jinatonic.confetti.Utils;
import com.github.jinatonic.confetti.confetto.BitmapConfetto;
import com.github.jinatonic.confetti.confetto.Confetto;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.SignInActivity;
import com.belnenex.nsa.listener.BasicApiListener;
import com.belnenex.nsa.listener.DownloadListener;
import com.belnenex.nsa.listener.ExtractListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.GetStudyProgressListener;
import com.belnenex.nsa.listener.MasteryTestListener;
import com.belnenex.nsa.listener.RepeatedLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.StudyPathManager;
import com.belnenex.nsa.model.CertMenuData;
import com.belnenex.nsa.model.DsaFlowDataMaster;
import com.belnenex.nsa.model.DsaNextStudy;
import com.belnenex.nsa.model.DsaStudyProgress;
import com.belnenex.nsa.model.DsaStudyRecord;
import com.belnenex.nsa.model.MasteryTestModel;
import com.belnenex.nsa.model.NewDsaStudyRecordResponse;
import com.belnenex.nsa.model.ReviewLessonSaved;
import com.belnenex.nsa.model.StudyPathDataMaster;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.TinyDB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * The fragment is the listener for every download, extraction, API and dialog callback. Two
 * DownloadManager instances hand different callback sets back to it, so which method here fires
 * depends on which manager started the work.
 */
public class DebriefingFragmentNeo extends Fragment implements DownloadListener, ExtractListener, BasicApiListener, StudyRecordResponseListener, MasteryTestListener, RepeatedLessonListener, GetStudyProgressListener, ErrorDialogFragment.OnDialogFragmentClickListener {
    /**
     * Bundle keys written by newInstance and read back into mParam1 and mParam2 in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private LinearLayout layoutNextButton;
    private LinearLayout layoutReplayButton;
    private LinearLayout layoutSignInButton;

    /**
     * Spinner dialog shared by study-record sending, checksum, extraction, mastery-test and
     * study-progress work. Each start callback sets its message and shows it, and each finish or
     * failure dismisses it. If two of these overlap, the later message replaces the earlier one on
     * the same dialog.
     */
    public ProgressDialog mProgressDialog;

    private TextView textViewScore;

    private TextView textSummaryInfo;

    /**
     * Assigned only in onStudyRecordResponseSuccess. The replay and next click handlers and
     * lessonTypeValidation all read its now-playing data, so they depend on a study-record reply
     * having arrived first.
     */
    private NewDsaStudyRecordResponse newDsaStudyRecordResponse;


    /**
     * Receives the download, study-progress and mastery-test callbacks. The next-lesson checksum,
     * the zip download, the study path download and the mastery test request all go through this
     * instance.
     */
    private DownloadManager downloadManager;
    TinyDB tinyDB;
    AppUtil appUtil;
    /**
     * Horizontal progress dialog used only while a file downloads. onDownloadStart shows it,
     * onDownloadProgress moves its bar and the finish, cancel and failure callbacks dismiss it.
     */
    public ProgressDialog mProgressDialogDownload;
    /**
     * Read from TinyDB under "studyRecord" in onCreate. configureDsaStudyRecord then overwrites
     * its position and lesson fields before sendStudyRecord posts it, and the retry dialogs resend
     * this same object.
     */
    private DsaStudyRecord dsaStudyRecord;
    /**
     * Tag of a fragment to drop when this one is created. It must be set through
     * addPreviousFragmentTag before onCreate runs, because the check happens there.
     */
    private String previousFragment = "";
    private String mParam1;
    private String mParam2;
    /**
     * Replaced several times: onCreate builds it from the context alone, a study-record reply
     * builds it from the reply's additional property, and the next button builds it from the
     * now-playing entry. Whichever instance is current decides the lesson json that the checksum,
     * download, extraction and cleanup paths use.
     */
    private NewStudyPathManager newStudyPathManager;
    private StudyPathManager studyPathManager;
    private CertMenuData certMenuData;
    private FileManager fileManager;
    private boolean isAlwaysDownloadContent = true;
    /**
     * Set to true when a download is cancelled or fails.
     */
    private boolean isDownloadZipFailed = false;
    /**
     * A second DownloadManager that carries the API, study-record response and repeated-lesson
     * callbacks. It sends the study record and the repeat-lesson request.
     */
    private DownloadManager studyRecordManager;
    /**
     * Assigned in onAttach, which runs before onCreate, so onCreate and every later step can build
     * dialogs, managers and preference reads from it. It is not cleared in onDetach.
     */
    private Context context;
    /**
     * The host activity, cast in onAttach and set to null in onDetach. All navigation away from
     * this screen goes through its onFragmentFinish, onFragmentPassingData and onActivityFinish.
     */
    private FragmentListener mListener;
    /**
     * Keeps the confetti to one burst. The global layout listener fires on every layout pass, but
     * only the first pass, when this is still false, starts the animation.
     */
    private boolean alreadyShotConfetti = false;

    public DebriefingFragmentNeo() {
        // Required empty public constructor
    }

    /**
     * Only takes effect when called before the fragment reaches onCreate, which is where the
     * tagged fragment is removed.
     */
    public void addPreviousFragmentTag(String tag) { this.previousFragment = tag; }

    /**
     * Wraps both strings in the argument bundle, so they survive re-creation of the fragment and
     * are read back in onCreate.
     */
    public static DebriefingFragmentNeo newInstance(String param1, String param2) {
        DebriefingFragmentNeo fragment = new DebriefingFragmentNeo();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Filled by setContinueLesson from the study progress. The exit-test review branch of
     * checkDsaFlow reads its study path and indices, so that branch relies on setContinueLesson
     * having run first.
     */
    private DsaStudyProgress.ExitTest exitTest;
    /**
     * Status labels. setContinueLesson stores the review, pending and locked ones in
     * exitTestStatus.
     */
    private static final String EXIT_TEST_OPEN = "exit_test_open";
    private static final String EXIT_TEST_REVIEW = "exit_test_review";
    private static final String EXIT_TEST_PASSED = "exit_test_passed";
    private static final String EXIT_TEST_FAILED = "exit_test_failed";
    private static final String EXIT_TEST_PENDING = "exit_test_pending";
    private static final String EXIT_TEST_LOCKED = "exit_test_locked";
    /**
     * Static, so the last status written is shared by every instance of this fragment within the
     * process.
     */
    private static String exitTestStatus = "";

    /**
     * Holds the latest study progress delivered to onGetStudyProgressSuccess.
     */
    DsaStudyProgress mDsaStudyProgress;
    private DsaStudyProgress.AccountType accountType;
    private DsaStudyProgress.NSNowPlaying nextStudy;

    Fonts fonts;

    /**
     * Builds the helpers, both progress dialogs and the two managers; loads the study record; and
     * removes the previous fragment if one was named. It also copies the stored report data into
     * Bugsnag metadata. Everything here uses the context from onAttach, so the fragment must
     * already be attached. The lint suppression covers the portrait lock set below.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fonts = new Fonts(context);
        tinyDB = new TinyDB(context);
        appUtil = new AppUtil();
        Crashlytics.setString("Screen", getClass().getSimpleName());

        // Both dialogs are non-cancelable, so they close only when a callback dismisses them. The
        // user cannot back out of a running checksum, download or upload.
        this.mProgressDialog = new ProgressDialog(context);
        this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.mProgressDialog.setCancelable(false);

        this.mProgressDialogDownload = new ProgressDialog(context);
        this.mProgressDialogDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.mProgressDialogDownload.setCancelable(false);

        Log.d("T_TCOUNTER", "" + DSAPreferences.getCounterOfReviewLesson(context));

        // The record has to exist under this key beforehand. configureDsaStudyRecord and
        // sendStudyRecord use it without a null check.
        dsaStudyRecord = (DsaStudyRecord) tinyDB.getObject("studyRecord", DsaStudyRecord.class);
        Log.d("loadDsaStudyRecord", new Gson().toJson(dsaStudyRecord));

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Landscape is switched to portrait. Portrait is left unchanged, and so is any other
        // orientation value.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // An empty tag means nothing to remove. Otherwise the fragment with that tag is removed in
        // its own committed transaction.
        if (!previousFragment.equals("")) {
            getFragmentManager().beginTransaction()
                    .remove(getFragmentManager().findFragmentByTag(previousFragment))
                    .commit();
        }

        fileManager = new FileManager(context, this);
        // The casts pick the constructor overload for each listener set. The first manager reports
        // downloads, study progress and mastery tests; the second reports basic API results,
        // study-record responses and repeated lessons.
        downloadManager = new DownloadManager((DownloadListener) this, (GetStudyProgressListener) this, (MasteryTestListener) this);
        studyRecordManager = new DownloadManager((BasicApiListener) this, (StudyRecordResponseListener) this, (RepeatedLessonListener) this);
        newStudyPathManager = new NewStudyPathManager(context);


        // Each stored entry is added to the Bugsnag "Report" tab, keyed by its position as a
        // string: "0", "1" and so on. That metadata then travels with the report that sendReport
        // raises.
        ArrayList reportData = DSAPreferences.getReportData(context, "reportData");
        Log.d("XXXLOG", "onCreate - reportData: " + reportData);
        if (reportData.size() > 0) {
            for (int i = 0; i < reportData.size(); i++) {
                Bugsnag.addToTab("Report", String.valueOf(i), reportData.get(i));
            }
        }
    }

    private TextView buttonReport;
    private ImageButton buttonReplayLesson, buttonNextLesson;
    private FancyButton buttonSignIn;


    private DecoView arcView;
    /**
     * Inflates the layout, wires the home, report, replay, next and sign-in buttons, and applies
     * the typefaces. The score text starts at "0", and the arc view waits for a study-record reply
     * before anything is drawn on it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debriefing_neo, container, false);
        Log.d("XXXLastReviewId1",":" +DSAPreferences.getCurrentIndexOfSavedReviewLesson(context));

        buttonReplayLesson = view.findViewById(R.id.imagebutton_replay_lesson);
        buttonNextLesson = view.findViewById(R.id.imagebutton_next_lesson);
        buttonReport = view.findViewById(R.id.btnReport);
        textSummaryInfo = view.findViewById(R.id.textview_summary_info);
        buttonSignIn = view.findViewById(R.id.buttonSignIn);

        layoutNextButton = view.findViewById(R.id.layout_next_button);
        layoutReplayButton = view.findViewById(R.id.layout_replay_button);
        layoutSignInButton = view.findViewById(R.id.layout_sign_in_button);

        // The report button shows only for the tester role. For everyone else it is removed from
        // the layout.
        if (!DSAPreferences.isRoleTester(context)) {
            buttonReport.setVisibility(View.GONE);
        }

        view.findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The decrypted lesson json is deleted before leaving the screen. A trial user is
                // sent to sign-in, and everyone else goes home.
                deleteDecryptedJson();
                if (DSAPreferences.isStudyTrial(context))
                    goToSignIn();
                else
                    goToHome();
            }
        });

        buttonReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReport();
                // Disabled right after sending, so each view can raise only one report. The greyed
                // text marks it as used.
                buttonReport.setEnabled(false);
                buttonReport.setTextColor(getResources().getColor(R.color.grey_overlay));
                showDialogSuccess();
            }
        });

        buttonReplayLesson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the server already marked the current lesson as a repeat, the lesson type is
                // set locally and the host reopens the entry at once. Otherwise a repeat request
                // goes to the server, and onRepeatedLessonSuccess or onRepeatedLessonFailed
                // carries on from there.
                if (newDsaStudyRecordResponse.getData().getNowPlaying().getLessonType().equals("repeat_lesson")) {
                    newStudyPathManager.setCurrentLessonType("repeat_lesson");
                    mListener.onFragmentFinish(DebriefingFragmentNeo.this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
                } else {
                    // Disabled while the request is pending so a second tap cannot send it twice.
                    // onRepeatedLessonFailed turns it back on.
                    buttonReplayLesson.setEnabled(false);
                    studyRecordManager.sendRepeatLesson(context);
                }
            }
        });

        buttonNextLesson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a second tap cannot start another checksum or request.
                // onCheckSumFinish and onGetStudyProgressFailed turn it back on.
                buttonNextLesson.setEnabled(false);

                // Only warns when the lesson type is empty. The handler carries on and compares
                // that empty type below.
                lessonTypeValidation("buttonNextLesson");

                // A mastery test is fetched from the server and onMasteryTestSuccess opens its
                // result screen. Any other lesson type goes to the zip checksum.
                if (newDsaStudyRecordResponse.getData().getNowPlaying().getLessonType().equals("masterytest")) {
                    downloadManager.getMasteryTest(context);
                } else {
                    // The constructor arguments are evaluated on the old manager before the field
                    // is replaced, so the certification level, mastery test trial and mastery test
                    // point carry over into the manager for the new now-playing lesson.
                    newStudyPathManager = new NewStudyPathManager(
                            context,
                            newDsaStudyRecordResponse.getData().getNowPlaying(),
                            newStudyPathManager.getCurrentCertificationLevel(),
                            newStudyPathManager.getCurrentMasteryTestTrial(),
                            newStudyPathManager.getCurrentMasteryTestPoint()
                    );

                    // The checksum result arrives in onCheckSumFinish. It either downloads the zip
                    // again or moves straight to the next lesson when the unzipped folder is
                    // already there.
                    downloadManager.startZipChecksum(context, newStudyPathManager.getCurrentLessonJson());
                }
            }
        });

        // Opens the sign-up page in whatever app handles ACTION_VIEW for that link. The button is
        // shown only after setNextStudyTrial runs out of trial lessons.
        buttonSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://signup.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });


        TextView debriefing_text_title = view.findViewById(R.id.textViewTitleResult);
        textViewScore = view.findViewById(R.id.debriefing_text_score);
        TextView debriefing_text_points = view.findViewById(R.id.debriefing_text_points);

        textSummaryInfo.setTypeface(fonts.ceraRegular());
        debriefing_text_title.setTypeface(fonts.ceraBold());
        textViewScore.setTypeface(fonts.ceraBold());
        debriefing_text_points.setTypeface(fonts.ceraRegular());
        textViewScore.setText("0");


        // Left empty here. animateProgressNonSense adds the track and score series once the
        // study-record reply arrives.
        arcView = view.findViewById(R.id.dynamicArcViewDebriefing);

        return view;
    }

    /**
     * Shown as soon as sendReport returns; it does not wait for the report to be delivered. It is
     * not cancelable, so only OK closes it.
     */
    private void showDialogSuccess() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("Success");
        dialog.setMessage("Report sent.");
        dialog.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Confetti is started before any network work. The study record is configured and sent only
     * when TinyDB marks the user as signed in, and configuration must come first because sending
     * posts the record's current fields.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startConfetti(view);

        if (tinyDB.getBoolean("isSignedIn")) {
            configureDsaStudyRecord();
            sendStudyRecord();
        }

    }

    /**
     * Only the message changes here; the dialog is not shown by this callback.
     */
    @Override
    public void onGetStudyProgressStart() {
        this.mProgressDialog.setMessage(context.getString(R.string.fetching_data));
    }

    /**
     * Keeps the progress body. If the server sends an alert flagged to show, a non-cancelable
     * dialog appears whose only button goes home. With no alert, nothing else happens.
     */
    @Override
    public void onGetStudyProgressSuccess(DsaStudyProgress body) {
        this.mProgressDialog.dismiss();
        this.mDsaStudyProgress = body;
        Log.d("DsaStudyProgress", new GsonBuilder().create().toJson(body));

        if (body.getData().getAlert() != null && body.getData().getAlert().isShow()) {
            new AlertDialog.Builder(context)
                    .setTitle(body.getData().getAlert().getTitle())
                    .setMessage(body.getData().getAlert().getMessage())
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goToHome();
                        }
                    }).setCancelable(false).show();
        }
    }

    /**
     * Turns the next button back on so the learner can try again after the fetch fails.
     */
    @Override
    public void onGetStudyProgressFailed(String message) {
        buttonNextLesson.setEnabled(true);
        this.mProgressDialog.dismiss();
    }

    /**
     * The container is zero-sized until layout, so the confetti waits for the first global layout
     * pass when the width and height are real. The listener is never removed; alreadyShotConfetti
     * turns later passes into no-ops.
     */
    private void startConfetti(View view) {
        final ViewGroup viewGroup = view.findViewById(R.id.confettiContainer);
        viewGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!alreadyShotConfetti) {
                    alreadyShotConfetti = true;
                    startCustomConfetti(viewGroup);
                }
            }
        });
    }


    private boolean isConfettiEnd = false;


    /**
     * Builds a star-bitmap confetti emitter at the container origin. On each confetto's entry it
     * moves the spawn point to a random edge and points the shared manager velocity toward the
     * centre.
     */
    private void startCustomConfetti(final ViewGroup container) {
        isConfettiEnd = false;
        Resources res = container.getResources();
        // getWidth() / 2 is integer division done before widening to float. For example, a width
        // of 1081 gives 540, not 540.5.
        final float halfWidth = container.getWidth() / 2;
        final float halfHeight = container.getHeight() / 2;
        // The source at (0, 0) only anchors the manager. Each confetto gets its own start point in
        // randomizeConfettiImplosion.
        ConfettiSource confettiSource = new ConfettiSource(0, 0);

        // One-element arrays let the anonymous listener update values captured as final. They keep
        // the last spawn point and velocity across confetti; the initial velocity is (halfWidth,
        // halfHeight).
        final float[] initialX = {0};
        final float[] velocityX = {halfWidth};
        final float[] initialY = {0};
        final float[] velocityY = {halfHeight};

        int size = res.getDimensionPixelSize(R.dimen.medium_confetti_size);
        final Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.star_confetti_white);
        // Scaled once to the medium confetti size and shared by every confetto the generator
        // creates.
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, size, size, false);

        final ConfettoGenerator confettoGenerator = new ConfettoGenerator() {
            @Override
            public Confetto generateConfetto(Random random) {
                return new BitmapConfetto(scaledBitmap);
            }
        };

        // Emits at 30 per second for 1000 ms, about 30 stars. Each lives 1000 ms, starts at 180
        // degrees of rotation and fades out. The velocity set here is replaced per confetto by the
        // listener.
        final ConfettiManager confettiManager = new ConfettiManager(context, confettoGenerator, confettiSource, container)
                .setEmissionDuration(1000)
                .setEmissionRate(30)
                .setVelocityX(halfWidth)
                .setVelocityY(halfHeight)
                .enableFadeOut(Utils.getDefaultAlphaInterpolator())
                .setInitialRotation(180, 180)
                .setRotationalAcceleration(360, 180)
                .setTargetRotationalVelocity(360)
                .setTTL(1000)
                .animate();

        confettiManager.setConfettiAnimationListener(new ConfettiManager.ConfettiAnimationListener() {
            @Override
            public void onAnimationEnd(ConfettiManager confettiManager) {
                isConfettiEnd = true;
            }

            // Each entering confetto re-randomizes the spawn edge. Setting alreadyShotConfetti
            // again keeps the layout listener from starting a second burst.
            @Override
            public void onConfettoEnter(Confetto confetto) {
                alreadyShotConfetti = true;
                randomizeConfettiImplosion(confetto, confettiManager, halfWidth, halfHeight, container.getWidth(), container.getHeight());
            }

            @Override
            public void onConfettoExit(Confetto confetti) {
            }

            @Override
            public void onAnimationStart(ConfettiManager confettiManager) {
            }

            // Picks a random screen edge and aims the confetti towards the center.
            private void randomizeConfettiImplosion(Confetto confetto, ConfettiManager confettiManager, float centerX, float centerY, int width, int height) {
                // The confetto itself only gets a start point; direction and bounds are set on the
                // shared manager. Each case places the confetto at the last stored spawn point,
                // then picks a new point on the chosen edge. It stores that point and a velocity
                // aiming from it to the centre, and hands the velocity and a bound rectangle to
                // the manager.
                int randomScheme = new Random().nextInt(4);
                int randomPredefinedSpawnPosition;
                Random rand;
                switch (randomScheme) {
                    case 0: // top
                        rand = new Random();
                        randomPredefinedSpawnPosition = rand.nextInt(width);
                        // Top edge. For a 1080 by 1920 container the centre is (540, 960); a new x
                        // of 200 gives velocity (340, 960). If the random x equals the stored one,
                        // the stored point and velocity are reused unchanged.
                        if (initialX[0] != randomPredefinedSpawnPosition) {
                            confetto.setInitialX(initialX[0]);
                            confetto.setInitialY(0);
                            initialX[0] = randomPredefinedSpawnPosition;
                            initialY[0] = 0;
                            velocityX[0] = centerX - initialX[0];
                            velocityY[0] = centerY - initialY[0];
                            confettiManager.setVelocityX(velocityX[0]);
                            confettiManager.setVelocityY(velocityY[0]);
                            // The bound spans one width to the left of the origin through the full
                            // width and height, so confetti drifting left stays alive while
                            // crossing.
                            confettiManager.setBound(new Rect(width * -1, 0, width, height));
                        } else {
                            confetto.setInitialX(initialX[0]);
                            confetto.setInitialY(initialY[0]);
                            confettiManager.setVelocityX(velocityX[0]);
                            confettiManager.setVelocityY(velocityY[0]);
                            confettiManager.setBound(new Rect(width * -1, 0, width, height));
                        }
                        break;
                    case 1: // right
                        // Right edge. The new spawn point is (width, random y), and the horizontal
                        // velocity is the negative centre x. For 1080 by 1920 with y 300, the
                        // velocity is (-540, 660).
                        rand = new Random();
                        randomPredefinedSpawnPosition = rand.nextInt(height);
                        if (initialY[0] != randomPredefinedSpawnPosition) {
                            confetto.setInitialX(initialX[0]);
                            confetto.setInitialY(initialY[0]);
                            initialX[0] = width;
                            initialY[0] = randomPredefinedSpawnPosition;
                            velocityX[0] = -centerX;
                            velocityY[0] = centerY - randomPredefinedSpawnPosition;
                            confettiManager.setVelocityX(velocityX[0]);
                            confettiManager.setVelocityY(velocityY[0]);
                            // The top of the bound is raised by the random y so a confetto started
                            // above the centre is not clipped. For y 300 the bound top is -300.
                            confettiManager.setBound(new Rect(container.getWidth() * -1, -randomPredefinedSpawnPosition, container.getWidth(), container.getHeight()));
                        } else {
                            confetto.setInitialX(initialX[0]);
                            confetto.setInitialY(initialY[0]);
                            confettiManager.setVelocityX(velocityX[0]);
                            confettiManager.setVelocityY(velocityY[0]);
                            confettiManager.setBound(new Rect(container.getWidth() * -1, -randomPredefinedSpawnPosition, container.getWidth(), container.getHeight()));
                        }
                        break;
                    // Bottom edge. The new spawn point is (random x, height) and the vertical
                    // velocity is the negative centre y. For x 900 in 1080 by 1920, the velocity
                    // is (-360, -960).
                    case 2: // bottom
                        rand = new Random();
                        randomPredefinedSpawnPosition = rand.nextInt(width);
                        if (initialX[0] != randomPredefinedSpawnPosition) {
                            confetto.setInitialX(initialX[0]);
                            confetto.setInitialY(initialY[0]);
                            initialX[0] = randomPredefinedSpawnPosition;
                            initialY[0] = height;
                            velocityX[0] = centerX - initialX[0];
                            velocityY[0] = -centerY;
                            confettiManager.setVelocityX(velocityX[0]);
                            confettiManager.setVelocityY(velocityY[0]);
                            // The bound reaches one full height above the origin as well as one
                            // width to the left.
                            confettiManager.setBound(new Rect(width * -1, -height, width, height));
                        } else {
                            confetto.setInitialX(initialX[0]);
                            confetto.setInitialY(initialY[0]);
                            confettiManager.setVelocityX(velocityX[0]);
                            confettiManager.setVelocityY(velocityY[0]);
                            confettiManager.setBound(new Rect(width * -1, -height, width, height));
                        }
                        break;
                    // Left edge. The new spawn point is (0, random y) and the horizontal velocity
                    // is the centre x. For y 1500 in 1080 by 1920, the velocity is (540, -540).
                    case 3: // left
                        rand = new Random();
                        randomPredefinedSpawnPosition = rand.nextInt(height);
                        if (initialY[0] != randomPredefinedSpawnPosition) {
                            confetto.setInitialX(initialX[0]);
                            confetto.setInitialY(initialY[0]);
                            initialX[0] = 0;
                            initialY[0] = randomPredefinedSpawnPosition;
                            velocityX[0] = centerX;
                            velocityY[0] = centerY - randomPredefinedSpawnPosition;
                            confettiManager.setVelocityX(velocityX[0]);
                            confettiManager.setVelocityY(velocityY[0]);
                            confettiManager.setBound(new Rect(container.getWidth() * -1, -randomPredefinedSpawnPosition, container.getWidth(), container.getHeight()));
                        } else {
                            confetto.setInitialX(initialX[0]);
                            confetto.setInitialY(initialY[0]);
                            confettiManager.setVelocityX(velocityX[0]);
                            confettiManager.setVelocityY(velocityY[0]);
                            confettiManager.setBound(new Rect(container.getWidth() * -1, -randomPredefinedSpawnPosition, container.getWidth(), container.getHeight()));
                        }
                        break;
                }
            }
        });
    }

    /**
     * Forwards the uri only when a host is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Stores the context for all later steps and takes the host as FragmentListener. A host that
     * does not implement it makes attach throw a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Drops the host reference after detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The zip name is the current lesson json plus ".zip"; a lesson json of "L1" downloads
     * "L1.zip" into the download folder. The result arrives in onDownloadFinish under the
     * lesson-zip case, which extracts it.
     */
    private void downloadZip() {
        String filename = newStudyPathManager.getCurrentLessonJson() + ".zip";
        downloadManager.startDownloadRetrofit(context, filename, fileManager.getDownloadFolder(), newStudyPathManager.getCurrentLessonJson());
    }


    /**
     * Decides pass or repeat from the stored study record. Replay is allowed unless the lesson is
     * already a repeat or a review test is running.
     */
    private void checkPassingRequirement() {
        int step = dsaStudyRecord.getStepNo();
        int amountOfSteps = dsaStudyRecord.getAmountOfSteps();
        Log.d("DebriefingFragment", "Step:  " + step + " | Amount of steps: " + amountOfSteps);

        boolean isRepeat = tinyDB.getBoolean("repeatLesson");

        // repeatLesson is the TinyDB flag that forceRepeatLesson sets. Once it is set, replay
        // stays disabled and the score check below no longer forces another repeat.
        if (!isRepeat && !DSAPreferences.getIsReviewTestNow(context)) {
            buttonReplayLesson.setEnabled(true);
        } else {
            buttonReplayLesson.setEnabled(false);
        }

        // Steps 2 and 3 of a multi-step lesson with at least one answer attempt are scored on the
        // overall correct-to-question ratio.
        if (step == 2 && amountOfSteps > 1 && dsaStudyRecord.getTotalAnswerAttempt() > 0 ||
                step == 3 && amountOfSteps > 1 && dsaStudyRecord.getTotalAnswerAttempt() > 0
                ) {

            float percentage = 0;
            // A zero question count leaves the percentage at 0 instead of dividing by zero.
            if (dsaStudyRecord.getTotalQuestions() != 0)
                percentage = dsaStudyRecord.getTotalAnswerCorrect() / ((float) dsaStudyRecord.getTotalQuestions());


            Log.d("DebriefingFragment", "answerCorrect: " + dsaStudyRecord.getTotalAnswerCorrect());
            Log.d("DebriefingFragment", "answerAttempt: " + dsaStudyRecord.getTotalAnswerAttempt());
            Log.d("DebriefingFragment", "percentage: " + percentage);
            // Below 80 percent on a first attempt forces a repeat. For example, 7 correct out of
            // 10 gives 0.7, which forces it, while 8 of 10 enables next.
            if (percentage < 0.8 && !isRepeat) {
                forceRepeatLesson(getString(R.string.summary_info));
            } else {
                enableNextLesson();
            }
        } else if (step == 4 && amountOfSteps > 1 ) {
            float percentage = 0;
            if (dsaStudyRecord.getTotalSrQuestions() != 0)
                percentage = dsaStudyRecord.getTotalSrCorrect() / ((float) dsaStudyRecord.getTotalSrQuestions());

            Log.d("DebriefingFragment", "answerCorrect: " + dsaStudyRecord.getTotalSrCorrect());
            Log.d("DebriefingFragment", "answerAttempt: " + dsaStudyRecord.getTotalSrAttempt());
            Log.d("DebriefingFragment", "percentage: " + percentage);
            if (percentage < 0.5 && !isRepeat)
                enableNextLesson();
        } else {
            enableNextLesson();
        }
    }

    /**
     * Marks the step as failed, blocks next, shows the reason and persists the repeat flag for the
     * following check. In cert-menu mode the cert data is marked failed too.
     */
    private void forceRepeatLesson(String summaryText) {
        dsaStudyRecord.setIsStepPassed(0);
        buttonNextLesson.setEnabled(false);
        textSummaryInfo.setText(summaryText);
        tinyDB.putBoolean("repeatLesson", true);

        if (DSAPreferences.useCertMenu(context))
            certMenuData.setStepPassed(false);
    }

    /**
     * Marks the step passed, enables next and clears the summary text. In cert-menu mode the cert
     * data is marked passed as well.
     */
    private void enableNextLesson() {
        dsaStudyRecord.setIsStepPassed(1);
        buttonNextLesson.setEnabled(true);
        textSummaryInfo.setText("");

        if (DSAPreferences.useCertMenu(context))
            certMenuData.setStepPassed(true);
    }

    /**
     * Rebuilds the study path manager from the study path, content index and path index stored in
     * preferences. It selects either the current mastery test or the regular lesson at those
     * indices, then starts the zip checksum for that lesson json.
     */
    private void checkTheNextLesson() {
        Log.d("checkTheNextLesson", "checkTheNextLesson started");
        String studyPathName = StudyPathManager.getCurrentStudyPath(context);
        studyPathManager = new StudyPathManager(context, studyPathName);
        Log.d("checkTheNextLesson", "studyPathName: " + studyPathName);

        int contentIndex = StudyPathManager.getCurrentContentIndex(context);
        int studyPathIndex = StudyPathManager.getCurrentStudyPathIndex(context);

        if (DSAPreferences.getIsMasteryTestNow(context)) {
            DsaFlowDataMaster.MasteryTest masterTest = DSAPreferences.getCurrentMasteryTest(context);
            studyPathManager.setCurrentLessonMT(
                    masterTest,
                    contentIndex,
                    studyPathIndex
            );
        } else {
            studyPathManager.setCurrentLesson(
                    contentIndex,
                    studyPathIndex);
            Log.d("setCurrentLesson", "checkDsaFlow - contentIndex: " + contentIndex + ", studyPathIndex: " + studyPathIndex);
        }

        downloadManager.startZipChecksum(context, studyPathManager.getCurrentLessonJson());
    }

    private void checkTheNextLessonCert() {
        // This local copy hides the field of the same name. It is loaded from the temporary cert
        // data and written back there before the checksum starts.
        CertMenuData certMenuData = DSAPreferences.getTempCertData(context);

        String studyPathName = certMenuData.getCurrentStudyPath();
        Log.d(getClass().getSimpleName(), "checkTheNextLessonCert - Study Path:" + certMenuData.getCurrentStudyPath());
        studyPathManager = new StudyPathManager(context, studyPathName);

        int contentIndex = certMenuData.getCurrentContentIndex();
        int studyPathIndex = certMenuData.getCurrentStudyPathIndex();


        if (certMenuData.getLessonType().equals("review_mastery_test")) {
            Log.d(getClass().getSimpleName(), "checkTheNextLessonCert - In review Test");
            // The review list comes from the current flow and the study path. The saved review
            // index picks an entry, whose unit and path indices become the lesson.
            ArrayList<?> listOfReviewLesson = appUtil.getReviewLesson(context, certMenuData.getCurrentIndexOfFlowOfDsaFlow(), studyPathManager.getStudyPathDataMaster());
            int currentIndexOfSavedReviewLesson = certMenuData.getCurrentIndexOfSavedReviewLesson();
            ReviewLessonSaved rls = (ReviewLessonSaved) listOfReviewLesson.get(currentIndexOfSavedReviewLesson);
            int unitIdx = rls.getUnit_idx();
            int studyPathIdx = rls.getStudy_path_idx();
            studyPathManager.setCurrentLesson(
                    unitIdx,
                    studyPathIdx);

        } else if (certMenuData.getLessonType().equals("mastery_test")) {
            // In mastery test mode the cert data's mastery test is loaded at the stored content
            // and path indices.
            DsaFlowDataMaster.MasteryTest masterTest = certMenuData.getCurrentMasteryTest();
            studyPathManager.setCurrentLessonMT(
                    masterTest,
                    contentIndex,
                    studyPathIndex
            );
        } else {
            studyPathManager.setCurrentLesson(
                    contentIndex,
                    studyPathIndex);
        }
        Log.d(getClass().getSimpleName(), "checkTheNextLessonCert - Run lesson: " + studyPathManager.getCurrentLessonJson());

        DSAPreferences.setTempCertData(context, certMenuData);
        downloadManager.startZipChecksum(context, studyPathManager.getCurrentLessonJson());
    }


    /**
     * The host reopens the lesson entry screen with its third argument true.
     */
    private void goToNextLesson() {
        mListener.onFragmentFinish(DebriefingFragmentNeo.this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
    }

    /**
     * Dispatches on what the download manager was fetching. result[0] is parsed as a status code
     * and result[1] carries the message shown on failure.
     */
    @Override
    public void onDownloadFinish(String[] result) {
        mProgressDialogDownload.dismiss();
        switch (downloadManager.getWhatToDownload()) {
            // A freshly downloaded study path rebuilds the manager from the stored path name and
            // re-runs the flow walk.
            case "download_study_path":
                studyPathManager = new StudyPathManager(context, StudyPathManager.getCurrentStudyPath(context));
                checkDsaFlow();
                break;
            case "download_lesson_zip":
                if (Integer.parseInt(result[0]) != 200) {
                    Toast.makeText(context, "Error: " + result[0] + " - " + result[1], Toast.LENGTH_LONG).show();
                } else {
                    // The path repeats downloadZip's naming, so the extraction opens the file that
                    // was just saved. onExtractFinish moves on when it completes.
                    String filePath = fileManager.getDownloadFolder() + "/" + newStudyPathManager.getCurrentLessonJson() + ".zip";
                    fileManager.extractZipAsync(filePath, fileManager.getDownloadUnzipFolder());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the horizontal download dialog. onDownloadProgress then moves its bar.
     */
    @Override
    public void onDownloadStart() {
        mProgressDialogDownload.setMessage("Downloading file..");
        mProgressDialogDownload.show();
    }

    /**
     * Marks the download as failed and closes its dialog without a message.
     */
    @Override
    public void onDownloadCancel() {
        isDownloadZipFailed = true;
        mProgressDialogDownload.dismiss();
    }

    /**
     * Marks the failure, closes the download dialog and shows the server message in a toast.
     */
    @Override
    public void onDownloadFailure(int statusCode, String message) {
        isDownloadZipFailed = true;
        mProgressDialogDownload.dismiss();
        Toast.makeText(context, "Error: " + message, Toast.LENGTH_LONG).show();
    }

    /**
     * The bar's value comes straight from the download manager.
     */
    @Override
    public void onDownloadProgress(int progress) {
        Log.d(getClass().getSimpleName(), "progress download: " + progress);
        mProgressDialogDownload.setProgress(progress);
    }

    /**
     * Spinner shown while the checksum runs; onCheckSumFinish or onCheckSumFailed closes it.
     */
    @Override
    public void onCheckSumStart() {
        mProgressDialog.setMessage(context.getString(R.string.checking_sum));
        mProgressDialog.show();
    }

    @Override
    public void onCheckSumFinish(boolean isSumEqual) {
        mProgressDialog.dismiss();
        // Next is turned back on in every checksum outcome, so the learner can retry if the
        // follow-up download or extraction fails.
        buttonNextLesson.setEnabled(true);
        switch (downloadManager.getWhatToCheckSum()) {
            case "checksum_lesson_zip":
                Log.d("ChecksumZip", "onCheckSumFinish: Zip");
                // A mismatching zip is downloaded again.
                if (!isSumEqual) {
                    //Download again
                    downloadZip();
                } else {
                    // Even with a matching checksum, a missing unzipped lesson folder forces a
                    // fresh download. Only a folder already present skips straight to the next
                    // lesson.
                    boolean isFileExist = FileManager.dirChecker(FileManager.getDownloadUnzipFolder(context) + File.separator + newStudyPathManager.getCurrentLessonJson());
                    if (isFileExist) {
                        goToNextLesson();
                    } else {
                        //Download again
                        downloadZip();
                    }
                }
                break;
            // Handles the study path checksum that checkDsaFlow requests before a mastery test.
            case "checksum_study_path":
                Log.d("ChecksumStudyPath", "onCheckSumFinish: StudyPath");
                if (isSumEqual) {
                    // A matching checksum with the study path file present goes on to load the
                    // lesson. If the file is missing, its TinyDB entry is cleared and the flow
                    // walk is re-run.
                    boolean isFileExist = FileManager.checkFile(FileManager.getDownloadFolder(context) + File.separator + StudyPathManager.getCurrentStudyPath(context));
                    if (isFileExist) {
                        checkTheNextLesson();
                    } else {
                        tinyDB.putString(StudyPathManager.getCurrentStudyPath(context), "");
                        checkDsaFlow();
                    }
                } else {
                    // On a mismatch the study path is downloaded again. In cert-menu mode the name
                    // comes from the temporary cert data, otherwise from preferences, and the
                    // finished download lands in onDownloadFinish.
                    if (DSAPreferences.useCertMenu(context)) {
                        downloadManager.downloadStudyPath(
                                context,
                                downloadManager.getCurrentUrlDownloadStudyPath(),
                                DSAPreferences.getTempCertData(context).getCurrentStudyPath()
                        );
                    } else {
                        downloadManager.downloadStudyPath(
                                context,
                                downloadManager.getCurrentUrlDownloadStudyPath(),
                                StudyPathManager.getCurrentStudyPath(context)
                        );
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Closes the spinner and shows the checksum error.
     */
    @Override
    public void onCheckSumFailed(String error) {
        mProgressDialog.dismiss();
        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onExtractFinish(String[] result) {
        Log.d(getClass().getSimpleName(), "onExtractFinish - result: " + result[0]);
        mProgressDialog.dismiss();
        // Code 0 continues to the next lesson. Codes 2 and -1 show the extraction error from
        // result[1]. Any other code only closes the spinner.
        if (Integer.parseInt(result[0]) == 0) {
            goToNextLesson();
        } else if (Integer.parseInt(result[0]) == 2) {
            Toast.makeText(context, "Error extracting content: " + result[1], Toast.LENGTH_LONG).show();
        } else if (Integer.parseInt(result[0]) == -1) {
            Toast.makeText(context, "Error extracting content: " + result[1], Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onExtractStart() {
        Log.d(getClass().getSimpleName(), "onExtractStart");
        mProgressDialog.setMessage("Extracting..");
        mProgressDialog.show();
    }

    public void goToHome() {
        // Tells the host to pass false before it finishes this fragment toward the home screen.
        mListener.onFragmentPassingData(false);
        mListener.onFragmentFinish(DebriefingFragmentNeo.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, true);
    }

    /**
     * Starts the sign-in screen and then asks the host to finish its activity.
     */
    public void goToSignIn() {
        startActivity(new Intent(context, SignInActivity.class));
        mListener.onActivityFinish();
    }


    /**
     * Draws a grey full track and a two-colour donut series ranging from 0 to scorePercentage.
     * After 500 ms the series animates over 2000 ms to score, so the fill is score relative to
     * scorePercentage.
     */
    private void animateProgress(int score, int scorePercentage) {
        float widthLevelTrack = 64;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int dpi = metrics.densityDpi;
        // Below 320 dpi the ring is thinner, 40 instead of 64.
        if (dpi < 320) {
            widthLevelTrack = 40;
        }

        int trackColor = ContextCompat.getColor(context, R.color.grey_overlay);

        SeriesItem seriesItemTrack = new SeriesItem.Builder(trackColor)
                .setRange(0, 100, 100)
                .setInitialVisibility(true)
                .setLineWidth(widthLevelTrack)
                .build();
        arcView.addSeries(seriesItemTrack);

        int scoreColor = ContextCompat.getColor(context, R.color.dyned_chart_light_blue2);
        int scoreEndColor = ContextCompat.getColor(context, R.color.dyned_chart_light_blue3);

        final SeriesItem seriesItemDiscreet = new SeriesItem.Builder(scoreEndColor, scoreColor)
                .setRange(0f, scorePercentage, 0f)
                .setInterpolator(new OvershootInterpolator())
                .setLineWidth(widthLevelTrack)
                .setChartStyle(SeriesItem.ChartStyle.STYLE_DONUT)
                .build();
        int seriesIndexScoreDiscreet = arcView.addSeries(seriesItemDiscreet);

        // The zero-duration show event makes both series visible at once. The next event then
        // animates only the score series, picked by its index.
        arcView.addEvent(new DecoEvent.Builder(DecoEvent.EventType.EVENT_SHOW, true).setDuration(0).setDelay(0).build());
        arcView.addEvent(new DecoEvent.Builder(score)
                .setIndex(seriesIndexScoreDiscreet)
                .setDuration(2000)
                .setDelay(500)
                .build());
    }

    /**
     * Draws a grey track and a donut series ranging from 0 to 100, then animates the series to the
     * percentage with deceleration. An 80 fills four fifths of the ring, starting after 500 ms and
     * taking 2000 ms.
     */
    private void animateProgressNonSense(int scorePercentage) {
        float widthLevelTrack = 25;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int dpi = metrics.densityDpi;
        // Below 320 dpi the ring width drops from 25 to 20.
        if (dpi < 320) {
            widthLevelTrack = 20;
        }

        int trackColor = ContextCompat.getColor(context, R.color.grey_overlay);

        SeriesItem seriesItemTrack = new SeriesItem.Builder(trackColor)
                .setRange(0, 100, 100)
                .setInitialVisibility(true)
                .setLineWidth(widthLevelTrack)
                .build();
        arcView.addSeries(seriesItemTrack);

        int scoreColor = ContextCompat.getColor(context, R.color.dyned_chart_light_blue2);
        int scoreEndColor = ContextCompat.getColor(context, R.color.dyned_chart_light_blue3);

        final SeriesItem seriesItemDiscreet = new SeriesItem.Builder(scoreEndColor, scoreColor)
                .setRange(0f, 100, 0f)
                .setInterpolator(new DecelerateInterpolator())
                .setLineWidth(widthLevelTrack)
                .setChartStyle(SeriesItem.ChartStyle.STYLE_DONUT)
                .build();
        int seriesIndexScoreDiscreet = arcView.addSeries(seriesItemDiscreet);

        arcView.addEvent(new DecoEvent.Builder(DecoEvent.EventType.EVENT_SHOW, true).setDuration(0).setDelay(0).build());
        arcView.addEvent(new DecoEvent.Builder(scorePercentage)
                .setIndex(seriesIndexScoreDiscreet)
                .setDuration(2000)
                .setDelay(500)
                .build());
    }

    /**
     * Testers post through a separate tester call; everyone else uses the normal one. The spinner
     * is shown after the call is issued, and both retry dialogs call this method again.
     */
    private void sendStudyRecord() {
        if (DSAPreferences.isRoleTester(context)) {
            studyRecordManager.sendStudyRecordTester(dsaStudyRecord, context);
        } else {
            studyRecordManager.sendStudyRecord(dsaStudyRecord, context);
        }
        this.mProgressDialog.setMessage("Sending study record...");
        this.mProgressDialog.show();
    }

    /**
     * An empty lesson type only raises a toast and a log line tagged with the caller; it does not
     * stop the caller.
     */
    private void lessonTypeValidation(String tag) {
        if (newDsaStudyRecordResponse.getData().getNowPlaying().getLessonType().equals("")) {
            Toast.makeText(context, "Lesson type is empty!", Toast.LENGTH_SHORT).show();
            Log.d("DebriefingFragmentNeo", "Lesson type is empty. TAG: " + tag);
        }
    }

    /**
     * Closes the spinner; testers also get a toast confirming the record was sent.
     */
    @Override
    public void onApiSuccess() {
        Log.d("sendStudyRecord", "sendStudyRecord success");

        this.mProgressDialog.dismiss();
        if (DSAPreferences.isRoleTester(context)) {
            Toast.makeText(context, "Send Study Record Success", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers a non-cancelable retry that resends the same record, then closes the spinner.
     */
    @Override
    public void onApiFailure(String error) {
        Log.d("sendStudyRecord", "sendStudyRecord failed");
        showFailedSendStudyRecordDialog(context, "Send Study Record Failed\n" + error);
        this.mProgressDialog.dismiss();
    }

    /**
     * Restores the learner's position from server study progress. It sets the certification level
     * and mastery test trial count, keeps the exit test and account type, then branches on the
     * exit test status.
     */
    private void setContinueLesson(DsaStudyProgress body) {
        DSAPreferences.setCurrentCertificationLevel(context, body.getData().getCertificationLevel());
        DSAPreferences.mastery_test_trial_count = body.getData().getStudy().getMasterytestTrial();
        exitTest = body.getData().getExitTest();
        accountType = body.getData().getAccountType();

        // Only "review" and "locked" continue; any other status clears both exit-test flags and
        // goes home.
        if (exitTest.getStatus().equals("review") || exitTest.getStatus().equals("locked")) {
            // An expired trial clears both exit-test flags and goes home without restoring
            // anything.
            if (accountType.getIsTrialExpired() == 1) {
                DSAPreferences.setIsReviewExitTestNow(context, false);
                DSAPreferences.setIsPendingExitTestNow(context, false);
                goToHome();
            } else {
                if (exitTest.getStatus().equals("review")) {
                    exitTestStatus = EXIT_TEST_REVIEW;
                    DSAPreferences.setIsReviewExitTestNow(context, true);
                    DSAPreferences.setIsPendingExitTestNow(context, false);
                } else if (exitTest.getStatus().equals("pending")) {
                    exitTestStatus = EXIT_TEST_PENDING;
                    DSAPreferences.setIsReviewExitTestNow(context, false);
                    DSAPreferences.setIsPendingExitTestNow(context, true);
                } else if (exitTest.getStatus().equals("locked")) {
                    DSAPreferences.setIsReviewExitTestNow(context, false);
                    DSAPreferences.setIsPendingExitTestNow(context, false);
                    exitTestStatus = EXIT_TEST_LOCKED;

                    List<DsaStudyProgress.Unit> unitList = body.getData().getStudy().getUnits();
                    DsaStudyProgress.Study study = body.getData().getStudy();
                    if (unitList.size() > 0) {
                        // The last unit in the progress list is taken as the current position. Its
                        // flow id, study path index and points are written to preferences.
                        int index = unitList.size() - 1;
                        int flowId = unitList.get(index).getFlowId();
                        int points = unitList.get(index).getPoints();
                        int studyPathIndex = unitList.get(index).getStudyPathIndex();

                        DSAPreferences.setCurrentIndexOfDsaFlow(context, 0);
                        DSAPreferences.setCurrentIndexOfFlowOfDsaFlow(context, flowId);
                        StudyPathManager.setCurrentStudyPathIndex(context, studyPathIndex);
                        DSAPreferences.getInstance(context).setUnitPoints(points);

                        DSAPreferences.setCurrentIndexOfSavedReviewLesson(context, study.getLastReviewId());
                        DSAPreferences.setCounterOfReviewLesson(context, study.getCountReviewPerPeriod());
                        DSAPreferences.setCurrentReviewIteration(context, study.getCountReviewAttempt());

                        // Sets the mastery test, review test and review lesson flags from the
                        // study's lesson type. "regular" clears all three, and an unknown type
                        // leaves them as they were.
                        switch (body.getData().getStudy().getLessonType()) {
                            case "regular":
                                DSAPreferences.setIsMasteryTestNow(context, false);
                                DSAPreferences.setIsReviewTestNow(context, false);
                                DSAPreferences.setIsReviewLessonNow(context, false);
                                break;
                            case "mastery_test":
                                DSAPreferences.setIsMasteryTestNow(context, true);
                                DSAPreferences.setIsReviewTestNow(context, false);
                                DSAPreferences.setIsReviewLessonNow(context, false);
                                break;
                            case "review_mastery_test":
                                DSAPreferences.setIsMasteryTestNow(context, false);
                                DSAPreferences.setIsReviewTestNow(context, true);
                                DSAPreferences.setIsReviewLessonNow(context, false);
                                break;
                            case "review_lesson":
                                DSAPreferences.setIsMasteryTestNow(context, false);
                                DSAPreferences.setIsReviewTestNow(context, false);
                                DSAPreferences.setIsReviewLessonNow(context, true);
                                break;
                            default:
                                break;
                        }

                        Log.d("currentProgress", "LAST: flowId: " + flowId + " | studyPathIndex: " + studyPathIndex);
                        // setNextLesson2 may step back through earlier units if the last one's
                        // flow id does not exist in the flow file.
                        setNextLesson2(unitList, index);
                    } else {
                        Toast.makeText(context, "No previous study progress", Toast.LENGTH_LONG).show();
                        // With no units the position falls back to the flow matching the
                        // certification level, at path index 0 with 0 points.
                        int ccl = findCertLevelInDsaFlow(body.getData().getCertificationLevel());
                        DSAPreferences.setCurrentIndexOfDsaFlow(context, 0);
                        DSAPreferences.setCurrentIndexOfFlowOfDsaFlow(context, ccl);
                        StudyPathManager.setCurrentStudyPathIndex(context, 0);
                        DSAPreferences.getInstance(context).setUnitPoints(0);
                    }
                }
                checkDsaFlow();
            }
        } else {
            DSAPreferences.setIsReviewExitTestNow(context, false);
            DSAPreferences.setIsPendingExitTestNow(context, false);

            goToHome();
        }
    }

    /**
     * Reads DSAFlow.json from the download folder and returns the index of the first flow in the
     * first DSA flow whose certificationPlanCode matches, ignoring case. For codes ["A", "B",
     * "C"], "b" gives 1. A missing file or no match gives 0.
     */
    private int findCertLevelInDsaFlow(String certificationLevel) {
        boolean isDsaFlowExist = FileManager.checkFile(FileManager.getDownloadFolder(context) + File.separator + "DSAFlow.json");
        if (isDsaFlowExist) {
            Gson gson = new Gson();
            String temp = appUtil.readTextFileFromStorage(FileManager.getDownloadFolder(context), "DSAFlow.json");
            DsaFlowDataMaster.DsaFlow dsaFlow = gson.fromJson(temp, DsaFlowDataMaster.class).dsaFlowList.get(0);
            for (int i = 0; i < dsaFlow.flowList.size(); i++) {
                if (dsaFlow.flowList.get(i).certificationPlanCode.equalsIgnoreCase(certificationLevel))
                    return i;
            }
        } else {
            Log.e("findCertLevelInDsaFlow", "dsaFlow file not found");
        }

        return 0;
    }

    /**
     * Removes <unzip folder>/<lesson>/<lesson>-decrypted.json for the current lesson json. For
     * "L1" that is L1/L1-decrypted.json.
     */
    private void deleteDecryptedJson(){
        String fileName = newStudyPathManager.getCurrentLessonJson() + "-decrypted.json";
        FileManager.deleteFile(FileManager.getDownloadUnzipFolder(context)+File.separator+newStudyPathManager.getCurrentLessonJson() + File.separator + fileName);
    }

    /**
     * Turns the restored position into the next lesson to play. If the stored flow index is beyond
     * the flow list, it retries with the previous unit; once no units are left, every index and
     * the points are reset to 0. It does nothing when DSAFlow.json is absent.
     */
    private void setNextLesson2(List<DsaStudyProgress.Unit> unitList, int index) {

        boolean isDsaFlowExist = FileManager.checkFile(FileManager.getDownloadFolder(context) + File.separator + "DSAFlow.json");
        if (isDsaFlowExist) {
            Gson gson = new Gson();
            DsaFlowDataMaster masterflow = gson.fromJson(appUtil.readTextFileFromStorage(
                    FileManager.getDownloadFolder(context), "DSAFlow.json"),
                    DsaFlowDataMaster.class
            );

            final int indexOfDsaFlow = DSAPreferences.getCurrentIndexOfDsaFlow(context);
            int indexOfFlowOfDsaFlow = DSAPreferences.getCurrentIndexOfFlowOfDsaFlow(context);

            int indexOfPositionStudyPath = StudyPathManager.getCurrentStudyPathIndex(context);
            int indexOfPositionStudyPathFlow = StudyPathManager.getStudyPathFlowIndex(context);

            Log.d("setNextLesson2", "indexOfDsaFlow: " + indexOfDsaFlow);
            Log.d("setNextLesson2", "indexOfFlowOfDsaFlow: " + indexOfFlowOfDsaFlow);
            Log.d("setNextLesson2", "indexOfPositionStudyPath: " + indexOfPositionStudyPath);

            DsaFlowDataMaster.DsaFlow dsaFlow = masterflow.dsaFlowList.get(indexOfDsaFlow);

            int lastIndexOfFlowOfDsa = dsaFlow.flowList.size() - 1;

            if (indexOfFlowOfDsaFlow > lastIndexOfFlowOfDsa) {
                // Steps one unit back and recurses. For example, with 5 flows and a stored flow id
                // of 7, the unit before it is tried, and so on until an id fits or the list is
                // exhausted.
                if (index - 1 >= 0) {
                    DSAPreferences.setCurrentIndexOfDsaFlow(context, 0);
                    DSAPreferences.setCurrentIndexOfFlowOfDsaFlow(context, unitList.get(index - 1).getFlowId());
                    StudyPathManager.setCurrentStudyPathIndex(context, unitList.get(index - 1).getStudyPathIndex());
                    DSAPreferences.getInstance(context).setUnitPoints(unitList.get(index - 1).getPoints());

                    Log.d("currentProgress", "LAST 2: flowId: " + unitList.get(index - 1).getFlowId() + " | studyPathIndex: " + unitList.get(index - 1).getStudyPathIndex());
                    setNextLesson2(unitList, index - 1);
                } else {
                    Log.d("setNextLesson2", "no match index of flow");
                    DSAPreferences.setCurrentIndexOfDsaFlow(context, 0);
                    DSAPreferences.setCurrentIndexOfFlowOfDsaFlow(context, 0);
                    StudyPathManager.setCurrentStudyPathIndex(context, 0);
                    DSAPreferences.getInstance(context).setUnitPoints(0);
                    return;
                }
            } else {
                DsaFlowDataMaster.Flow flow = dsaFlow.flowList.get(indexOfFlowOfDsaFlow);

                // A passed step in a regular lesson advances both the study path position and the
                // flow position by one. Review and mastery states stay at the current position.
                if (DSAPreferences.getDsaStudyProgress(context).getData().getStudy().getIsStepPass() == 1 &&
                        !DSAPreferences.getIsMasteryTestNow(context) && !DSAPreferences.getIsReviewTestNow(context) &&
                        !DSAPreferences.getIsReviewLessonNow(context)) {
                    indexOfPositionStudyPath++;
                    indexOfPositionStudyPathFlow++;
                }

                // Custom flows map the flow position through flowIndex. With [3, 7, 9] and flow
                // position 1, the study path index becomes 7.
                if (flow.type.equalsIgnoreCase("custom")) {
                    indexOfPositionStudyPath = flow.flowIndex.get(indexOfPositionStudyPathFlow);
                }
                Log.d("XXXLastReviewId2",":" +DSAPreferences.getCurrentIndexOfSavedReviewLesson(context));
                // A review lesson moves the saved review index forward by one and counts one more
                // review.
                if(DSAPreferences.getIsReviewLessonNow(context)) {

                    int miUpdateIndex = DSAPreferences.getCurrentIndexOfSavedReviewLesson(context);
                    miUpdateIndex++;

                    DSAPreferences.setCurrentIndexOfSavedReviewLesson(context, miUpdateIndex);
                    DSAPreferences.increaseCounterOfReviewLesson(context);
                }
                // A review test advances the saved index only while fewer than 4 reviews were
                // counted this period. It wraps to 0 after the last entry: with 3 saved reviews,
                // index 2 becomes 0. The counter grows either way.
                if(DSAPreferences.getIsReviewTestNow(context)) {
                    int miUpdateIndex = DSAPreferences.getCurrentIndexOfSavedReviewLesson(context);

                    if (DSAPreferences.getDsaStudyProgress(context).getData().getStudy().getCountReviewPerPeriod() < 4) {
                        if (DSAPreferences.getCurrentIndexOfSavedReviewLesson(context) < DSAPreferences.getListOfReviewLesson(context).size() - 1) {
                            miUpdateIndex++;
                        } else {
                            miUpdateIndex = 0;
                        }
                    }

                    DSAPreferences.setCurrentIndexOfSavedReviewLesson(context, miUpdateIndex);
                    DSAPreferences.increaseCounterOfReviewLesson(context);
                }
                Log.d("XXXLastReviewId3",":" +DSAPreferences.getCurrentIndexOfSavedReviewLesson(context));

                // The chosen path index, the flow's unit id as content index and the flow's study
                // path are written back to preferences, and the manager is rebuilt from them.
                StudyPathManager.setCurrentStudyPathIndex(context, indexOfPositionStudyPath);
                StudyPathManager.setCurrentContentIndex(context, flow.unitId.intValue());
                StudyPathManager.setCurrentStudyPath(context, flow.studyPath);
                studyPathManager = new StudyPathManager(context, StudyPathManager.getCurrentStudyPath(context));

                Log.d("currentProgress", "CONTINUE: flowId: " + flow.unitId + " | studyPathIndex: " + indexOfPositionStudyPath);
            }
        }

    }

    /**
     * Walks DSAFlow.json to pick what to play next, keeping all of its state in DSAPreferences and
     * StudyPathManager statics. The flags are tested in a fixed order: review test, mastery test,
     * review lesson, exit-test review, then regular. Branches that change state call this method
     * again until one starts a lesson, a study path checksum or an end-of-study toast.
     */
    private void checkDsaFlow() {
        Gson gson = new Gson();
        DsaFlowDataMaster masterFlow = gson.fromJson(
                appUtil.readTextFileFromStorage(
                        FileManager.getDownloadFolder(context), "DSAFlow.json"),
                DsaFlowDataMaster.class
        );

        final int indexOfDsaFlow = DSAPreferences.getCurrentIndexOfDsaFlow(context);
        int indexOfFlowOfDsaFlow = DSAPreferences.getCurrentIndexOfFlowOfDsaFlow(context);
        int indexOfPositionStudyPath = StudyPathManager.getCurrentStudyPathIndex(context);
        int indexOfPositionStudyPathFlow = StudyPathManager.getStudyPathFlowIndex(context);

        List<DsaFlowDataMaster.DsaFlow> dsaFlowList = masterFlow.dsaFlowList;

        // The current DSA flow and the flow inside it come from the stored indices. Both must be
        // within their lists.
        DsaFlowDataMaster.DsaFlow dsaFlow = dsaFlowList.get(indexOfDsaFlow);
        DsaFlowDataMaster.Flow flow = dsaFlow.flowList.get(indexOfFlowOfDsaFlow);

        // For non-testers the content index and study path are always re-synced to the flow.
        // Testers keep whatever was stored.
        if(!DSAPreferences.isRoleTester(context)){
            StudyPathManager.setCurrentContentIndex(context, flow.unitId);
            StudyPathManager.setCurrentStudyPath(context, flow.studyPath);
        }

        Log.d("CheckDsaFlow", "indexOfDsaFlow: " + indexOfDsaFlow
                + "\nindexOfFlowOfDsaFlow: " + indexOfFlowOfDsaFlow
                + "\nindexOfPositionStudyPath: " + indexOfPositionStudyPath
        );


        if (DSAPreferences.getIsReviewTestNow(context)) {
            Log.d("checkDsaFlow", "isReviewMasteryTestNow");
            String studyPathName = StudyPathManager.getCurrentStudyPath(context);
            Log.d("checkDsaFlow", "studyPathName: " + studyPathName);
            studyPathManager = new StudyPathManager(context, studyPathName);

            int currentIndexOfReviewLesson = DSAPreferences.getCurrentIndexOfSavedReviewLesson(context);
            int currentReviewIteration = DSAPreferences.getCurrentReviewIteration(context);
            int currentCounterOfReviewLesson = DSAPreferences.getCounterOfReviewLesson(context);
            Log.d("CheckDsaFlow", "currentIndexOfReviewLesson: " + currentIndexOfReviewLesson
                    + "\ncurrentReviewIteration: " + currentReviewIteration
                    + "\ncurrentCounterOfReviewLesson: " + currentCounterOfReviewLesson
            );
            // More than 4 review lessons switches to the mastery test. With a counter of 5 the
            // counter resets, the flags flip and the flow's first mastery test is loaded.
            if (currentCounterOfReviewLesson > 4) {
                //change lesson type to Mastery Test
                Log.d("checkDsaFlow", "Exceeded max review amount. Go to Mastery Test");
                DSAPreferences.resetCounterOfReviewLesson(context);
                DSAPreferences.setIsMasteryTestNow(context, true);
                DSAPreferences.setIsReviewTestNow(context, false);
                indexOfPositionStudyPath = StudyPathManager.getCurrentStudyPathIndex(context);
                int contentIndex = StudyPathManager.getCurrentContentIndex(context);
                DSAPreferences.setCurrentMasteryTest(context, flow.masteryTest.get(0));
                studyPathManager.setCurrentLessonMT(DSAPreferences.getCurrentMasteryTest(context), contentIndex, indexOfPositionStudyPath);
                Log.d("checkDsaFlow", "Running MT lesson: " + DSAPreferences.getCurrentMasteryTest(context).lessonJson);
                checkTheNextLesson();
            } else {
                AppUtil appUtil = new AppUtil();
                ArrayList<?> listOfReviewLesson = appUtil.getReviewLesson(context, DSAPreferences.getCurrentIndexOfFlowOfDsaFlow(context), studyPathManager.getStudyPathDataMaster());
                ReviewLessonSaved rls;
                // An out-of-range saved index falls back to the first review lesson instead of
                // stopping the walk.
                try {
                    rls = (ReviewLessonSaved) listOfReviewLesson.get(currentIndexOfReviewLesson);
                } catch (IndexOutOfBoundsException e) {
                    currentIndexOfReviewLesson = 0;
                    rls = (ReviewLessonSaved) listOfReviewLesson.get(currentIndexOfReviewLesson);
                }
                int unitIdx = rls.getUnit_idx();
                int studyPathIdx = rls.getStudy_path_idx();
                studyPathManager.setCurrentLesson(
                        unitIdx,
                        studyPathIdx
                );
                Log.d("checkDsaFlow", "currentReviewIndex :" + currentIndexOfReviewLesson + " | out of: " + listOfReviewLesson.size());
                Log.d("checkDsaFlow", "unitIdx :" + unitIdx + " | studyPathIdx: " + studyPathIdx);
                Log.d("checkDsaFlow", "Running review MT lesson:" + studyPathManager.getCurrentLessonJson());
                checkTheNextLesson();
            }
        } else if (DSAPreferences.getIsMasteryTestNow(context)) {
            // Always loads the flow's first mastery test, then reads whether it was passed from
            // the stored study progress. A pass returns to regular lessons at the next flow with
            // points and path index reset. A fail switches to review tests with the review counter
            // reset. The walk then runs again.
            Log.d("checkDsaFlow", "isMasteryTestNow");
            String studyPathName = StudyPathManager.getCurrentStudyPath(context);
            Log.d("checkDsaFlow", "studyPathName: " + studyPathName);
            studyPathManager = new StudyPathManager(context, studyPathName);
            DSAPreferences.setCurrentMasteryTest(context, flow.masteryTest.get(0));
            DsaStudyProgress.Study studyFile = DSAPreferences.getDsaStudyProgress(context).getData().getStudy();
            DsaFlowDataMaster.MasteryTest masteryTest = DSAPreferences.getCurrentMasteryTest(context);
            if (studyFile.getIsMtPassed() == 1) {
                Log.d("checkDsaFlow", "MT is passed. Switch to regular lessons and go to next dsa flow.");
                DSAPreferences.setIsMasteryTestNow(context, false);
                DSAPreferences.getInstance(context).setUnitPoints(0);
                StudyPathManager.setCurrentStudyPathIndex(context, 0);
                DSAPreferences.setCurrentIndexOfFlowOfDsaFlow(context, DSAPreferences.getCurrentIndexOfFlowOfDsaFlow(context) + 1);
            } else if (studyFile.getIsMtPassed() == 0) {
                Log.d("checkDsaFlow", "MT is not passed. Switch to review MT lessons.");
                DSAPreferences.resetCounterOfReviewLesson(context);
                DSAPreferences.setIsMasteryTestNow(context, false);
                DSAPreferences.setIsReviewTestNow(context, true);
            }
            checkDsaFlow();
        } else if (DSAPreferences.getIsReviewLessonNow(context)) {
            // Review-lesson state. Until the unit points reach the flow's target, the learner
            // cycles through the content's step-5 lessons.
            Log.d("checkDsaFlow", "isReviewLessonNow");
            String studyPathName = StudyPathManager.getCurrentStudyPath(context);
            Log.d("checkDsaFlow", "studyPathName: " + studyPathName);
            studyPathManager = new StudyPathManager(context, studyPathName);
            int masteryTestPointUnnlock = flow.unitCompletionPointsTarget;
            if (DSAPreferences.getInstance(context).getUnitPoints() < masteryTestPointUnnlock) {
                Log.d("checkDsaFlow", "Point is below MT requirement.");
                int reviewLessonIndex = DSAPreferences.getCurrentIndexOfSavedReviewLesson(context);

                int contentIndex = StudyPathManager.getCurrentContentIndex(context);
                // Candidate review lessons are the step-5 study paths of the current content.
                List<StudyPathDataMaster.StudyPath> studyPathIndexes = studyPathManager.getStudyPathDataMaster().contents.get(contentIndex).getAllStep5Index();
                Log.d("checkDsaFlow", "reviewLessonIndex: " + reviewLessonIndex + ", size studyPathIndexes: " + studyPathIndexes.size());
                // Advances the review index and wraps at the end. With 4 candidates, index 3
                // returns to 0 and index 2 moves to 3.
                if (reviewLessonIndex >= studyPathIndexes.size() - 1) {
                    reviewLessonIndex = 0;
                } else {
                    reviewLessonIndex++;
                }

                DSAPreferences.setCurrentIndexOfSavedReviewLesson(context, reviewLessonIndex);
                StudyPathManager.setCurrentStudyPathIndex(context, studyPathIndexes.get(reviewLessonIndex).studypathId);
                Log.d("checkDsaFlow", "Running review lesson: " + studyPathIndexes.get(reviewLessonIndex).lessonJson);
                Log.d("checkDsaFlow", "reviewLessonIndex: " + reviewLessonIndex + ", studypathId: " + studyPathIndexes.get(reviewLessonIndex).studypathId);
                checkTheNextLesson();
            } else {
                // The points reach the target. The remaining choice is between this flow's mastery
                // test and moving to another flow.
                Log.d("checkDsaFlow", "Point is able to unlock MT.");
                // On the last flow of this DSA flow, an incomplete mastery test is started. The
                // saved review index is moved back one, and the review-lesson flag is cleared in
                // favour of the mastery test.
                if (indexOfFlowOfDsaFlow + 1 >= dsaFlow.flowList.size()) {
                    if (!DSAPreferences.getMasteryTestIsComplete(context, flow.masteryTest.get(0).lessonJson)) {
                        int contentIndex = StudyPathManager.getCurrentContentIndex(context);
                        indexOfPositionStudyPath = StudyPathManager.getCurrentStudyPathIndex(context);
                        int backIdx = DSAPreferences.getCurrentIndexOfSavedReviewLesson(context);
                        backIdx = backIdx - 1;
                        DSAPreferences.setCurrentIndexOfSavedReviewLesson(context, backIdx);
                        DSAPreferences.setCurrentMasteryTest(context, flow.masteryTest.get(0));
                        DSAPreferences.setIsMasteryTestNow(context, true);
                        DSAPreferences.setIsReviewLessonNow(context, false);
                        studyPathManager.setCurrentLessonMT(DSAPreferences.getCurrentMasteryTest(context), contentIndex, indexOfPositionStudyPath);
                        Log.d("checkDsaFlow", "running the mastery test " + flow.masteryTest.get(0).lessonJson);
                        checkTheNextLesson();
                    } else {
                        // A completed last mastery test moves to the next DSA flow, or shows "End
                        // of Study" when there is none.
                        if (indexOfDsaFlow + 1 >= dsaFlowList.size()) {
                            Log.d("checkDsaFlow", "end of indexOfFlowOfDsaFlow");
                            Toast.makeText(context, "End of Study", Toast.LENGTH_SHORT).show();
                        } else {
                            Log.d("checkDsaFlow", "go to the next dsa flow index. rechecking dsa flow");
                            DSAPreferences.setIsReviewLessonNow(context, false);
                            DSAPreferences.setCurrentIndexOfDsaFlow(context, indexOfDsaFlow + 1);
                            DSAPreferences.setCurrentIndexOfFlowOfDsaFlow(context, 0);
                            checkDsaFlow();
                        }
                    }
                } else {
                    DsaFlowDataMaster.Flow nextFlow = dsaFlow.flowList.get(indexOfFlowOfDsaFlow + 1);
                    // Flows sharing the same first mastery test json skip the test and move on. A
                    // different one means this flow's test runs now, after its study path
                    // checksum.
                    if (!nextFlow.masteryTest.get(0).lessonJson.equals(flow.masteryTest.get(0).lessonJson)) {
                        int contentIndex = StudyPathManager.getCurrentContentIndex(context);
                        indexOfPositionStudyPath = StudyPathManager.getCurrentStudyPathIndex(context);
                        int backIdx = DSAPreferences.getCurrentIndexOfSavedReviewLesson(context);
                        backIdx = backIdx - 1;
                        DSAPreferences.setCurrentIndexOfSavedReviewLesson(context, backIdx);
                        DSAPreferences.setCurrentMasteryTest(context, flow.masteryTest.get(0));
                        DSAPreferences.setIsMasteryTestNow(context, true);
                        DSAPreferences.setIsReviewLessonNow(context, false);
                        studyPathManager.setCurrentLessonMT(DSAPreferences.getCurrentMasteryTest(context), contentIndex, indexOfPositionStudyPath);
                        Log.d("checkDsaFlow", "running the mastery test " + flow.masteryTest.get(0).lessonJson);
                        String studyPathFileName = flow.studyPath;
                        // The checksum result arrives in onCheckSumFinish's study-path case, which
                        // then loads the lesson or downloads the path again.
                        downloadManager.checkStudyPathChecksum(context, studyPathFileName);
                    } else {
                        Log.d("checkDsaFlow", "Run the next flow of dsa flow." + nextFlow.studyPath);
                        DSAPreferences.setIsReviewLessonNow(context, false);
                        DSAPreferences.setCurrentIndexOfDsaFlow(context, indexOfDsaFlow);
                        DSAPreferences.setCurrentIndexOfFlowOfDsaFlow(context, indexOfFlowOfDsaFlow + 1);
                        DSAPreferences.getInstance(context).setUnitPoints(0);
                        StudyPathManager.setCurrentStudyPathIndex(context, 0);
                        StudyPathManager.setStudypathFlowIndex(context, indexOfPositionStudyPathFlow = 0);
                        checkDsaFlow();
                    }
                }
            }
        } else if (DSAPreferences.getIsReviewExitTestNow(context)) {
            // Exit-test review plays the exit test's study path from content 0, one index past the
            // last study path recorded by the server. It relies on exitTest having been set by
            // setContinueLesson.
            Log.d("checkDsaFlow", "exit_test_review_lesson");
            StudyPathManager.setCurrentStudyPath(context, exitTest.getStudyPath());

            StudyPathManager.setCurrentContentIndex(context, 0);
            StudyPathManager.setCurrentStudyPathIndex(context, exitTest.getLastStudyPathIndex() + 1);
            studyPathManager = new StudyPathManager(context, exitTest.getStudyPath());
            // The exit test's total index count is published through a static field on
            // DSAPreferences.
            DSAPreferences.exit_test_total_index = exitTest.getTotalStudyPathIndex();

            Log.d("T_T_T", "currentContentIndex : " + StudyPathManager.getCurrentContentIndex(context));
            Log.d("T_T_T", "currentStudyPathIndex : " + StudyPathManager.getCurrentStudyPathIndex(context));
            Log.d("T_T_T", "exit_test_total_index : " + DSAPreferences.exit_test_total_index);

            checkTheNextLesson();
        } else {
            // Regular lessons. The flow length decides when the learner has run past the flow's
            // lessons.
            Log.d("checkDsaFlow", "regularLesson");
            String studyPathName = StudyPathManager.getCurrentStudyPath(context);
            Log.d("checkDsaFlow", "studyPathName: " + studyPathName);
            studyPathManager = new StudyPathManager(context, studyPathName);
            int lengthOfCurrentFlow = 0;

            // A custom flow's length is the size of flowIndex. A sequence flow's length is its
            // endIndex, so a sequence ending at 12 has length 12.
            if (flow.type.equalsIgnoreCase("custom")) {
                lengthOfCurrentFlow = flow.flowIndex.size();
            } else if (flow.type.equalsIgnoreCase("sequence")) {
                int start = AppUtil.getIntValueFromObj(flow.startIndex);
                int end = AppUtil.getIntValueFromObj(flow.endIndex);
                lengthOfCurrentFlow = end;
            }
            int masteryTestPointUnnlock = flow.unitCompletionPointsTarget;
            int unitPoints = DSAPreferences.getInstance(context).getUnitPoints();
            // Unit points at or above the flow's completion target unlock the mastery test. For
            // example, 120 points against a target of 100 takes this branch.
            if (unitPoints >= masteryTestPointUnnlock) {
                Log.d("checkDsaFlow", "point is able to unlock mastery test - unitPoints: " + unitPoints + " | masteryTestPointUnnlock: " + masteryTestPointUnnlock);
                if (indexOfFlowOfDsaFlow + 1 >= dsaFlow.flowList.size()) {
                    Log.d("checkDsaFlow", "Reaching the end of flow of Dsaflow index " + indexOfDsaFlow);
                    if (!DSAPreferences.getMasteryTestIsComplete(context, flow.masteryTest.get(0).lessonJson)) {
                        int contentIndex = StudyPathManager.getCurrentContentIndex(context);
                        indexOfPositionStudyPath = StudyPathManager.getCurrentStudyPathIndex(context);
                        // The stored path index is moved back one before the mastery test starts;
                        // 9 becomes 8.
                        indexOfPositionStudyPath--;
                        DSAPreferences.setCurrentMasteryTest(context, flow.masteryTest.get(0));
                        DSAPreferences.setIsMasteryTestNow(context, true);
                        StudyPathManager.setCurrentStudyPathIndex(context, indexOfPositionStudyPath);
                        studyPathManager.setCurrentLessonMT(DSAPreferences.getCurrentMasteryTest(context), contentIndex, indexOfPositionStudyPath);
                        Log.d("checkDsaFlow", "MT not completed. Running the last mastery test " + flow.masteryTest.get(0).lessonJson);
                        checkTheNextLesson();
                    } else {
                        if (indexOfDsaFlow + 1 >= dsaFlowList.size()) {
                            Log.d("checkDsaFlow", "Reached the end of the lesson");
                            Toast.makeText(context, "Reached the end of the lesson.", Toast.LENGTH_LONG).show();
                        } else {
                            Log.d("checkDsaFlow", "go to the next dsa flow index. rechecking dsa flow");
                            DSAPreferences.setCurrentIndexOfDsaFlow(context, indexOfDsaFlow + 1);
                            DSAPreferences.setCurrentIndexOfFlowOfDsaFlow(context, 0);
                            checkDsaFlow();
                        }
                    }
                } else {
                    DsaFlowDataMaster.Flow nextFlow = dsaFlow.flowList.get(indexOfFlowOfDsaFlow + 1);

                    // Flows sharing a first mastery test json move straight to the next flow with
                    // points and indices reset. A different json starts this flow's mastery test.
                    if (!nextFlow.masteryTest.get(0).lessonJson.equals(flow.masteryTest.get(0).lessonJson)) {
                        int contentIndex = StudyPathManager.getCurrentContentIndex(context);
                        indexOfPositionStudyPath = StudyPathManager.getCurrentStudyPathIndex(context);
                        indexOfPositionStudyPath--;
                        DSAPreferences.setCurrentMasteryTest(context, flow.masteryTest.get(0));
                        DSAPreferences.setIsMasteryTestNow(context, true);
                        StudyPathManager.setCurrentStudyPathIndex(context, indexOfPositionStudyPath);
                        Log.d("checkDsaFlow", "running the mastery test " + flow.masteryTest.get(0).lessonJson);
                        checkTheNextLesson();
                    } else {
                        Log.d("checkDsaFlow", "run the next study path " + nextFlow.studyPath);
                        indexOfPositionStudyPath = AppUtil.getIntValueFromObj(nextFlow.startIndex);
                        DSAPreferences.setCurrentIndexOfDsaFlow(context, indexOfDsaFlow);
                        DSAPreferences.setCurrentIndexOfFlowOfDsaFlow(context, indexOfFlowOfDsaFlow + 1);
                        DSAPreferences.getInstance(context).setUnitPoints(0);
                        StudyPathManager.setCurrentStudyPathIndex(context, 0);
                        StudyPathManager.setStudypathFlowIndex(context, indexOfPositionStudyPathFlow = 0);
                        checkDsaFlow();
                    }
                }
            } else {
                // Points below the target keep the learner on regular lessons, or send them into
                // review once they run past the flow.
                Log.d("checkDsaFlow", "point is NOT able to unlock mastery test - unitPoints: " + unitPoints + " | masteryTestPointUnnlock: " + masteryTestPointUnnlock);
                if (flow.type.equalsIgnoreCase("custom")) {
                    // Custom flows restart from the first lesson once the flow position passes the
                    // flow length, with all review counters cleared.
                    if (indexOfPositionStudyPathFlow > lengthOfCurrentFlow) {
                        Log.d("checkDsaFlow", "go to first lesson");
                        DSAPreferences.setCurrentIndexOfSavedReviewLesson(context, 0);
                        DSAPreferences.resetCounterOfReviewLesson(context);
                        DSAPreferences.setCurrentReviewIteration(context, 0);
                        StudyPathManager.setCurrentStudyPathIndex(context, 0);
                        checkDsaFlow();
                    } else {
                        Log.d("checkDsaFlow", "run the current lesson: " + studyPathManager.getCurrentLessonJson());
                        Log.d("checkDsaFlow", "step: " + studyPathManager.getCurrentJsonStep());
                        checkTheNextLesson();
                    }
                } else {
                    // Sequence flows switch to review lessons once the path index passes the end
                    // index. For an end of 12, path index 13 starts review from saved index 0.
                    if (indexOfPositionStudyPath > lengthOfCurrentFlow) {
                        Log.d("checkDsaFlow", "go to review lesson");
                        DSAPreferences.setIsReviewLessonNow(context, true);

                        DSAPreferences.setCurrentIndexOfSavedReviewLesson(context, 0);
                        DSAPreferences.resetCounterOfReviewLesson(context);
                        DSAPreferences.setCurrentReviewIteration(context, 0);
                        checkDsaFlow();
                    } else {
                        Log.d("checkDsaFlow", "run the current lesson: " + studyPathManager.getCurrentLessonJson());
                        Log.d("checkDsaFlow", "step: " + studyPathManager.getCurrentJsonStep());
                        checkTheNextLesson();
                    }
                }
            }
        }
    }

    /**
     * The same flow walk as checkDsaFlow, but the state lives in the certMenuData field and the
     * lesson type is a string. The field must already hold cert data. Each branch that starts a
     * lesson first saves the cert data with setTempCertData, because checkTheNextLessonCert
     * reloads it from there.
     */
    private void checkDsaFlowCert() {
        Gson gson = new Gson();
        String dsaFlowString = appUtil.readTextFileFromStorage(FileManager.getDownloadFolder(context), "DSAFlow.json");
        DsaFlowDataMaster masterFlow = gson.fromJson(dsaFlowString, DsaFlowDataMaster.class);

        String studyPathName = certMenuData.getCurrentStudyPath();
        Log.d("checkDsaFlowCert", "studyPathName: " + studyPathName);
        studyPathManager = new StudyPathManager(context, studyPathName);

        int indexOfDsaFlow = certMenuData.getCurrentIndexOfDsaFlow();
        int indexOfFlowOfDsaFlow = certMenuData.getCurrentIndexOfFlowOfDsaFlow();
        int indexOfPositionStudyPath = certMenuData.getCurrentStudyPathIndex();
        int indexOfPositionStudyPathFlow = certMenuData.getStudyPathFlowIndex();

        List<DsaFlowDataMaster.DsaFlow> dsaFlowList = masterFlow.dsaFlowList;

        DsaFlowDataMaster.DsaFlow dsaFlow = dsaFlowList.get(indexOfDsaFlow);
        DsaFlowDataMaster.Flow flow = dsaFlow.flowList.get(indexOfFlowOfDsaFlow);

        // The cert data always follows the current flow's content and study path. The mastery test
        // is copied only when the flow lists at least one.
        certMenuData.setCurrentContentIndex(flow.unitId);
        certMenuData.setCurrentStudyPath(flow.studyPath);
        if (flow.masteryTest.size() > 0)
            certMenuData.setCurrentMasteryTest(flow.masteryTest.get(0));

        Log.d("checkDsaFlowCert", "indexOfDsaFlow: " + indexOfDsaFlow
                + "\nindexOfFlowOfDsaFlow: " + indexOfFlowOfDsaFlow
                + "\nindexOfPositionStudyPath: " + indexOfPositionStudyPath
        );


        if (certMenuData.getLessonType().equalsIgnoreCase("review_mastery_test")) {
            Log.d("checkDsaFlowCert", "isReviewMasteryTestNow");
            Log.d("checkDsaFlowCert", "studyPathName: " + studyPathName);

            int currentIndexOfReviewLesson = certMenuData.getCurrentIndexOfSavedReviewLesson();
            int currentReviewIteration = certMenuData.getReviewIteration();
            int currentCounterOfReviewLesson = certMenuData.getCounterOfReviewLesson();
            Log.d("checkDsaFlowCert", "currentIndexOfReviewLesson: " + currentIndexOfReviewLesson
                    + "\ncurrentReviewIteration: " + currentReviewIteration
                    + "\ncurrentCounterOfReviewLesson: " + currentCounterOfReviewLesson
            );
            // A counter of 4 already switches to the mastery test here, and the review iteration
            // is counted up as it does.
            if (currentCounterOfReviewLesson >= 4) {
                //change lesson type to Mastery Test
                Log.d("checkDsaFlowCert", "Exceeded max review amount. Go to Mastery Test");
                certMenuData.resetCounterOfReviewLesson();

                certMenuData.increaseReviewIteration();
                certMenuData.setLessonType("mastery_test");
                indexOfPositionStudyPath = certMenuData.getCurrentStudyPathIndex();
                int contentIndex = certMenuData.getCurrentContentIndex();
                studyPathManager.setCurrentLessonMT(certMenuData.getCurrentMasteryTest(), contentIndex, indexOfPositionStudyPath);
                Log.d("checkDsaFlowCert", "Running MT lesson: " + certMenuData.getCurrentMasteryTest().lessonJson);

                DSAPreferences.setTempCertData(context, certMenuData);
                checkTheNextLessonCert();
            } else {
                AppUtil appUtil = new AppUtil();
                ArrayList<?> listOfReviewLesson = appUtil.getReviewLesson(context, certMenuData.getCurrentIndexOfFlowOfDsaFlow(), studyPathManager.getStudyPathDataMaster());
                ReviewLessonSaved rls;
                // An out-of-range saved review index falls back to the first review entry.
                try {
                    rls = (ReviewLessonSaved) listOfReviewLesson.get(currentIndexOfReviewLesson);
                } catch (IndexOutOfBoundsException e) {
                    currentIndexOfReviewLesson = 0;
                    rls = (ReviewLessonSaved) listOfReviewLesson.get(currentIndexOfReviewLesson);
                }
                int contentIndex = rls.getUnit_idx();
                int studyPathIndex = rls.getStudy_path_idx();
                studyPathManager.setCurrentLesson(
                        contentIndex,
                        studyPathIndex
                );
                Log.d("checkDsaFlowCert", "currentReviewIndex :" + currentIndexOfReviewLesson + " | out of: " + listOfReviewLesson.size());
                Log.d("checkDsaFlowCert", "unitIdx :" + contentIndex + " | studyPathIdx: " + studyPathIndex);
                Log.d("checkDsaFlowCert", "Running review MT lesson:" + studyPathManager.getCurrentLessonJson());
                DSAPreferences.setTempCertData(context, certMenuData);
                checkTheNextLessonCert();
            }
        } else if (certMenuData.getLessonType().equalsIgnoreCase("mastery_test")) {
            Log.d("checkDsaFlow", "isMasteryTestNow");
            certMenuData.setCurrentMasteryTest(flow.masteryTest.get(0));

            DsaFlowDataMaster.MasteryTest masteryTest = certMenuData.getCurrentMasteryTest();
            // The single bar evaluates both checks. A completed or passed mastery test returns to
            // regular lessons at the next flow; a test that is neither complete nor passed
            // switches to review tests.
            if (certMenuData.getMasteryTestIsComplete(masteryTest.lessonJson) | certMenuData.getIsMtPassed()) {
                Log.d("checkDsaFlowCert", "MT is passed. Switch to regular lessons and go to next dsa flow.");

                //Reset Lesson Type
                certMenuData.setLessonType("regular");

                //set flow to next
                certMenuData.setCurrentStudyPathIndex(0);
                //increase index of flow of dsa flow
                certMenuData.setCurrentIndexOfFlowOfDsaFlow(certMenuData.getCurrentIndexOfFlowOfDsaFlow() + 1);

            } else if (!certMenuData.getIsMtPassed()) {
                // Moving to review resets the review counter; the walk then runs again under the
                // new lesson type.
                Log.d("checkDsaFlowCert", "MT is not passed. Switch to review MT lessons.");
                certMenuData.resetCounterOfReviewLesson();
                certMenuData.setLessonType("review_mastery_test");
            }
            checkDsaFlowCert();

        } else if (certMenuData.getLessonType().equalsIgnoreCase("review_lesson")) {
            Log.d("checkDsaFlowCert", "isReviewLessonNow");
            int masteryTestPointUnnlock = flow.unitCompletionPointsTarget;
            if (certMenuData.getTotalPointsUnit() < masteryTestPointUnnlock) {
                Log.d("checkDsaFlowCert", "Point is below MT requirement.");
                int reviewLessonIndex = certMenuData.getCurrentIndexOfSavedReviewLesson();

                int contentIndex = certMenuData.getCurrentContentIndex();
                List<StudyPathDataMaster.StudyPath> studyPathIndexes = studyPathManager.getStudyPathDataMaster().contents.get(contentIndex).getAllStep5Index();
                // Here the saved review index is only wrapped to 0 when it is out of range. Unlike
                // checkDsaFlow, it is not advanced in this method.
                if (reviewLessonIndex >= studyPathIndexes.size()) {
                    reviewLessonIndex = 0;
                }

                certMenuData.setCurrentStudyPathIndex(studyPathIndexes.get(reviewLessonIndex).studypathId);
                Log.d("checkDsaFlowCert", "Running review lesson: " + studyPathIndexes.get(reviewLessonIndex).lessonJson);
                Log.d("checkDsaFlowCert", "review index: " + reviewLessonIndex + " studypathId: " + studyPathIndexes.get(reviewLessonIndex).studypathId);
                DSAPreferences.setTempCertData(context, certMenuData);
                checkTheNextLessonCert();

            } else {
                // With points at the target and a following flow present, a change of mastery test
                // json runs this flow's test. A shared one moves straight to the next flow.
                if (indexOfFlowOfDsaFlow + 1 < dsaFlow.flowList.size()) {
                    DsaFlowDataMaster.Flow nextFlow = dsaFlow.flowList.get(indexOfFlowOfDsaFlow + 1);
                    if (!nextFlow.masteryTest.get(0).lessonJson.equals(flow.masteryTest.get(0).lessonJson)) {
                        int contentIndex = certMenuData.getCurrentContentIndex();
                        indexOfPositionStudyPath = certMenuData.getCurrentStudyPathIndex();
                        certMenuData.setCurrentMasteryTest(flow.masteryTest.get(0));
                        certMenuData.setLessonType("mastery_test");

                        studyPathManager.setCurrentLessonMT(certMenuData.getCurrentMasteryTest(), contentIndex, indexOfPositionStudyPath);
                        Log.d("checkDsaFlowCert", "running the mastery test " + flow.masteryTest.get(0).lessonJson);

                        DSAPreferences.setTempCertData(context, certMenuData);
                        checkTheNextLessonCert();
                    } else {
                        Log.d("checkDsaFlowCert", "Run the next flow of dsa flow." + nextFlow.studyPath);
                        certMenuData.setLessonType("regular");
                        certMenuData.setCurrentIndexOfDsaFlow(indexOfDsaFlow);
                        certMenuData.setCurrentStudyPathIndex(0);
                        certMenuData.setStudyPathFlowIndex(indexOfPositionStudyPathFlow = 0);
                        certMenuData.setCurrentIndexOfFlowOfDsaFlow(indexOfFlowOfDsaFlow + 1);
                        checkDsaFlowCert();
                    }
                } else {
                    // On the last flow, an incomplete mastery test runs; once it is complete, a
                    // "No more study flow." toast is shown.
                    if (!certMenuData.getMasteryTestIsComplete(flow.masteryTest.get(0).lessonJson)) {
                        int contentIndex = certMenuData.getCurrentContentIndex();
                        indexOfPositionStudyPath = certMenuData.getCurrentStudyPathIndex();
                        certMenuData.setCurrentMasteryTest(flow.masteryTest.get(0));
                        certMenuData.setLessonType("mastery_test");

                        studyPathManager.setCurrentLessonMT(certMenuData.getCurrentMasteryTest(), contentIndex, indexOfPositionStudyPath);
                        Log.d("checkDsaFlowCert", "MT not completed. Running the last mastery test " + flow.masteryTest.get(0).lessonJson);
                        DSAPreferences.setTempCertData(context, certMenuData);
                        checkTheNextLessonCert();
                    } else {
                        Log.d("checkDsaFlowCert", "end of indexOfFlowOfDsaFlow");
                        Toast.makeText(context, "No more study flow.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else {
            // Regular lessons for cert data, using the same length rule as checkDsaFlow: flowIndex
            // size for custom flows, endIndex for sequence flows.
            Log.d("checkDsaFlowCert", "regularLesson");
            int lengthOfCurrentFlow = 0;
            if (flow.type.equalsIgnoreCase("custom")) {
                lengthOfCurrentFlow = flow.flowIndex.size();
            } else if (flow.type.equalsIgnoreCase("sequence")) {
                int start = AppUtil.getIntValueFromObj(flow.startIndex);
                int end = AppUtil.getIntValueFromObj(flow.endIndex);
                lengthOfCurrentFlow = end;
            }
            int masteryTestPointUnnlock = flow.unitCompletionPointsTarget;
            int unitPoints = certMenuData.getTotalPointsUnit();
            if (unitPoints >= masteryTestPointUnnlock) {
                Log.d("checkDsaFlowCert", "point is able to unlock mastery test - unitPoints: " + unitPoints + " | masteryTestPointUnnlock: " + masteryTestPointUnnlock);
                if (indexOfFlowOfDsaFlow + 1 >= dsaFlow.flowList.size()) {
                    Log.d("checkDsaFlowCert", "Reaching the end of flow of Dsaflow index " + indexOfDsaFlow);
                    if (!certMenuData.getMasteryTestIsComplete(flow.masteryTest.get(0).lessonJson)) {
                        int contentIndex = certMenuData.getCurrentContentIndex();
                        indexOfPositionStudyPath = certMenuData.getCurrentStudyPathIndex();
                        certMenuData.setCurrentMasteryTest(flow.masteryTest.get(0));
                        certMenuData.setLessonType("mastery_test");
                        studyPathManager.setCurrentLessonMT(certMenuData.getCurrentMasteryTest(), contentIndex, indexOfPositionStudyPath);
                        Log.d("checkDsaFlowCert", "MT not completed. Running the last mastery test " + flow.masteryTest.get(0).lessonJson);
                        DSAPreferences.setTempCertData(context, certMenuData);
                        checkTheNextLessonCert();
                    } else {
                        if (indexOfDsaFlow + 1 >= dsaFlowList.size()) {
                            Log.d("checkDsaFlowCert", "Reached the end of the lesson");
                            Toast.makeText(context, "Reached the end of the lesson.", Toast.LENGTH_LONG).show();
                        } else {
                            Log.d("checkDsaFlowCert", "go to the next dsa flow index. rechecking dsa flow");
                            certMenuData.setCurrentIndexOfDsaFlow(indexOfDsaFlow + 1);
                            certMenuData.setCurrentIndexOfFlowOfDsaFlow(0);
                            certMenuData.setCurrentStudyPathIndex(0);
                            certMenuData.setStudyPathFlowIndex(indexOfPositionStudyPathFlow = 0);
                            // Moving to the next DSA flow also resets the unit point total to 0.
                            certMenuData.setTotalPointsUnit(0);
                            checkDsaFlowCert();
                        }
                    }
                } else {
                    DsaFlowDataMaster.Flow nextFlow = dsaFlow.flowList.get(indexOfFlowOfDsaFlow + 1);

                    if (!nextFlow.masteryTest.get(0).lessonJson.equals(flow.masteryTest.get(0).lessonJson)) {
                        int contentIndex = certMenuData.getCurrentContentIndex();
                        indexOfPositionStudyPath = certMenuData.getCurrentStudyPathIndex();
                        certMenuData.setLessonType("mastery_test");
                        Log.d("checkDsaFlowCert", "running the mastery test " + flow.masteryTest.get(0).lessonJson);
                        DSAPreferences.setTempCertData(context, certMenuData);
                        checkTheNextLessonCert();
                    } else {
                        Log.d("checkDsaFlowCert", "run the next study path " + nextFlow.studyPath);
                        indexOfPositionStudyPath = AppUtil.getIntValueFromObj(nextFlow.startIndex);
                        certMenuData.setCurrentIndexOfDsaFlow(indexOfDsaFlow);
                        certMenuData.setCurrentIndexOfFlowOfDsaFlow(indexOfFlowOfDsaFlow + 1);
                        certMenuData.setCurrentStudyPathIndex(0);
                        certMenuData.setStudyPathFlowIndex(indexOfPositionStudyPathFlow = 0);

                        checkDsaFlowCert();
                    }
                }
            } else {
                Log.d("checkDsaFlowCert", "point is NOT able to unlock mastery test - unitPoints: " + unitPoints + " | masteryTestPointUnnlock: " + masteryTestPointUnnlock);
                if (flow.type.equalsIgnoreCase("custom")) {
                    // Once the flow position passes a custom flow's length, the learner restarts
                    // from the first lesson with all review state reset.
                    if (indexOfPositionStudyPathFlow > lengthOfCurrentFlow) {
                        Log.d("checkDsaFlowCert", "go to first lesson");
                        certMenuData.setCurrentIndexOfSavedReviewLesson(0);
                        certMenuData.resetCounterOfReviewLesson();
                        certMenuData.resetReviewIteration();
                        certMenuData.setCurrentStudyPathIndex(0);
                        checkDsaFlowCert();
                    } else {
                        Log.d("checkDsaFlowCert", "run the current lesson: " + studyPathManager.getCurrentLessonJson());
                        Log.d("checkDsaFlowCert", "step: " + studyPathManager.getCurrentJsonStep());
                        DSAPreferences.setTempCertData(context, certMenuData);
                        checkTheNextLessonCert();
                    }
                } else {
                    // Once the path index passes a sequence flow's end, the lesson type switches
                    // to review lessons starting from saved index 0.
                    if (indexOfPositionStudyPath > lengthOfCurrentFlow) {
                        Log.d("checkDsaFlowCert", "go to review lesson");
                        certMenuData.setLessonType("review_lesson");
                        certMenuData.setCurrentIndexOfSavedReviewLesson(0);
                        certMenuData.resetCounterOfReviewLesson();
                        certMenuData.resetReviewIteration();
                        checkDsaFlowCert();
                    } else {
                        Log.d("checkDsaFlowCert", "run the current lesson: " + studyPathManager.getCurrentLessonJson());
                        Log.d("checkDsaFlowCert", "step: " + studyPathManager.getCurrentJsonStep());
                        DSAPreferences.setTempCertData(context, certMenuData);
                        checkTheNextLessonCert();
                    }
                }
            }
        }
    }

    /**
     * Computes the next position from the saved cert menu data of the current cert level and
     * stores the result as the temporary cert data.
     */
    private void setNextLessonCert() {
        Gson gson = new Gson();
        DsaFlowDataMaster masterflow = gson.fromJson(
                appUtil.readTextFileFromStorage(FileManager.getDownloadFolder(context), "DSAFlow.json"),
                DsaFlowDataMaster.class
        );

        String certLevel = DSAPreferences.getCert(context);
        CertMenuData certMenuData = DSAPreferences.getInstance(context).loadCertMenuData(certLevel);

        final int indexOfDsaFlow = certMenuData.getCurrentIndexOfDsaFlow();
        int indexOfFlowOfDsaFlow = certMenuData.getCurrentIndexOfFlowOfDsaFlow();
        int indexOfPositionStudyPath = certMenuData.getCurrentStudyPathIndex();
        int indexOfPositionStudyPathFlow = certMenuData.getStudyPathFlowIndex();

        // An empty study path means nothing has been played at this level yet, so the flow index
        // comes from the flow matching the cert level.
        if (certMenuData.getCurrentStudyPath().equals("")) {
            indexOfFlowOfDsaFlow = masterflow.findFlowCert(certLevel).flowId;
            Log.d(getClass().getSimpleName(), "setNextLessonCert: indexOfFlowOfDsaFlow: " + indexOfFlowOfDsaFlow);
        }

        Log.d("setNextLessonCert", "indexOfDsaFlow: " + indexOfDsaFlow);
        Log.d("setNextLessonCert", "indexOfFlowOfDsaFlow: " + indexOfFlowOfDsaFlow);
        Log.d("setNextLessonCert", "indexOfPositionStudyPath: " + indexOfPositionStudyPath);

        DsaFlowDataMaster.DsaFlow dsaFlow = masterflow.dsaFlowList.get(indexOfDsaFlow);
        DsaFlowDataMaster.Flow flow = dsaFlow.flowList.get(indexOfFlowOfDsaFlow);

        // Only a passed regular lesson advances the path and flow positions by one.
        if (certMenuData.isStepPassed() && certMenuData.getLessonType().equalsIgnoreCase("regular")) {
            indexOfPositionStudyPath++;
            indexOfPositionStudyPathFlow++;
        }

        // Custom flows map the flow position through flowIndex to the real study path index.
        if (flow.type.equalsIgnoreCase("custom")) {
            indexOfPositionStudyPath = flow.flowIndex.get(indexOfPositionStudyPathFlow);
        }
        // The single bar evaluates both comparisons. Either review type advances the saved review
        // index and the review counter by one.
        if(certMenuData.getLessonType().equalsIgnoreCase("review_mastery_test") | certMenuData.getLessonType().equalsIgnoreCase("review_lesson")) {
            int miUpdateIndex = certMenuData.getCurrentIndexOfSavedReviewLesson();
            miUpdateIndex++;
            certMenuData.setCurrentIndexOfSavedReviewLesson(miUpdateIndex);
            certMenuData.increaseCounterOfReviewLesson();
        }


            certMenuData.setCurrentStudyPathIndex(indexOfPositionStudyPath);
            certMenuData.setStudyPathFlowIndex(indexOfPositionStudyPathFlow);
            certMenuData.setCurrentContentIndex(flow.unitId);
            certMenuData.setCurrentStudyPath(flow.studyPath);
            studyPathManager = new StudyPathManager(context, StudyPathManager.getCurrentStudyPath(context));

            Log.d("setNextLessonCert", "CONTINUE: contentIndex: " + flow.unitId + " | studyPathIndex: " + indexOfPositionStudyPath);

            // The computed position is stored as the temporary cert data, which
            // checkTheNextLessonCert reads.
            DSAPreferences.setTempCertData(context, certMenuData);

    }

    /**
     * Advances a trial learner along the try-out flow file and extracts the next lesson's zip from
     * the download folder, with no checksum or download step. Past the last entry, replay and next
     * are hidden and the sign-up button is shown.
     */
    private void setNextStudyTrial() {
        Gson gson = new Gson();
        DsaFlowDataMaster masterflow = gson.fromJson(
                appUtil.readTextFileFromStorage(
                        FileManager.getDownloadFolder(context),
                        "try_out_flow.json"),
                DsaFlowDataMaster.class
        );

        final int indexOfDsaFlow = DSAPreferences.getCurrentIndexOfDsaFlow(context);
        int indexOfFlowOfDsaFlow = DSAPreferences.getCurrentIndexOfFlowOfDsaFlow(context);
        int indexOfPositionStudyPath = StudyPathManager.getCurrentStudyPathIndex(context);
        int indexOfPositionStudyPathFlow = StudyPathManager.getStudyPathFlowIndex(context);

        int nextStudyPathFlowIndex = indexOfPositionStudyPathFlow + 1;

        DsaFlowDataMaster.DsaFlow dsaFlow = masterflow.dsaFlowList.get(indexOfDsaFlow);
        DsaFlowDataMaster.Flow flow = dsaFlow.flowList.get(indexOfFlowOfDsaFlow);

        List<Integer> listOfFlowIndex = flow.flowIndex;
        Log.d("setNextStudyTrial", "currentStudyPathFlowIndex: " + indexOfPositionStudyPathFlow + "nextStudyPathFlowIndex: " + nextStudyPathFlowIndex);
        // Continues only while the next flow position is inside flowIndex. With 3 entries and a
        // current position of 2, the next position 3 ends the trial.
        if (nextStudyPathFlowIndex < listOfFlowIndex.size()) {
            indexOfPositionStudyPath = listOfFlowIndex.get(nextStudyPathFlowIndex);
            StudyPathManager.setStudypathFlowIndex(context, nextStudyPathFlowIndex);
            StudyPathManager.setCurrentStudyPathIndex(context, indexOfPositionStudyPath);
            StudyPathManager.setCurrentContentIndex(context, flow.unitId);
            StudyPathManager.setCurrentStudyPath(context, flow.studyPath);
            studyPathManager = new StudyPathManager(context, StudyPathManager.getCurrentStudyPath(context));

            int contentIndex = StudyPathManager.getCurrentContentIndex(context);
            int studyPathIndex = StudyPathManager.getCurrentStudyPathIndex(context);
            studyPathManager.setCurrentLesson(contentIndex, studyPathIndex);
            // Extraction reports to onExtractFinish, which opens the lesson on code 0.
            fileManager.extractZipAsync(fileManager.getDownloadFolder() + "/" + studyPathManager.getCurrentLessonJson() + ".zip", fileManager.getDownloadUnzipFolder());
        } else {
            Toast.makeText(context, "Please sign up for more courses!", Toast.LENGTH_SHORT).show();

            layoutReplayButton.setVisibility(View.GONE);
            layoutNextButton.setVisibility(View.GONE);
            layoutSignInButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the flow, study path, lesson type, certification level, mastery test trial, lesson
     * model and mastery test point from the current NewStudyPathManager into the study record
     * before it is sent.
     */
    private void configureDsaStudyRecord() {

        //set flow id
        dsaStudyRecord.setFlowId(newStudyPathManager.getCurrentFlowIndex());
        //set study path ID
        dsaStudyRecord.setStudyPathIndex(newStudyPathManager.getCurrentStudyPathId());
        dsaStudyRecord.setLessonType(newStudyPathManager.getCurrentLessonType());

        dsaStudyRecord.setFlowIdCertLevel(newStudyPathManager.getCurrentCertificationLevel());
        dsaStudyRecord.setMasteryTestTrial(newStudyPathManager.getCurrentMasteryTestTrial());
        dsaStudyRecord.setLessonModel(newStudyPathManager.getCurrentLessonTypeModel());
        dsaStudyRecord.setMasteryTestPoints(newStudyPathManager.getCurrentMasteryTestPoint());
        // Mastery test points are kept only for review mastery tests; any other lesson type zeroes
        // them in both the record and the manager.
        if (!newStudyPathManager.getCurrentLessonType().equalsIgnoreCase("review_mastery_test")) {
            dsaStudyRecord.setMasteryTestPoints(0);
            newStudyPathManager.setCurrentMasteryTestPoint(0);
        }


        // Testers get their custom points as the completion bonus.
        if (DSAPreferences.isRoleTester(context)) {
            Log.d("study", "completion bonus added! : " + DSAPreferences.getInstance(context).getCustomPoints());
            dsaStudyRecord.setPointsCompletionBonus(DSAPreferences.getInstance(context).getCustomPoints());
        }

        Log.d("T_TStudyRecord", new Gson().toJson(dsaStudyRecord));
    }

    /**
     * Adds this lesson's points to the cert menu totals, stores the shuffler level for the current
     * lesson, and copies the cert position and review counters into the study record.
     */
    private void configureDsaStudyRecordCert() {
        // Points are the summary points plus the record's completion bonus. The unit total also
        // adds the custom points. With 40 summary, a bonus of 10 and 5 custom points, the total
        // grows by 50, the unit by 55, and the step is set to 50.
        int points = DSAPreferences.getInstance(context).getSummaryPoints() + dsaStudyRecord.getPointsCompletionBonus();

        certMenuData.addTotalPoints(points);
        certMenuData.addTotalPointsUnit(points + DSAPreferences.getInstance(context).getCustomPoints());
        certMenuData.setTotalPointsStep(points);

        String level = DSAPreferences.getInstance(context).getCurrentLevel();
        // The current level string is parsed as a double; a non-numeric value throws
        // NumberFormatException.
        certMenuData.setShufflerLevel(certMenuData.getCurrentStudyPath(), studyPathManager.getCurrentLessonJson(), Double.parseDouble(level));


        // Copy the current DSA position into the study record
        dsaStudyRecord.setFlowId(certMenuData.getCurrentIndexOfFlowOfDsaFlow());
        dsaStudyRecord.setStudyPathIndex(certMenuData.getCurrentStudyPathIndex());
        dsaStudyRecord.setLastReviewId(certMenuData.getCurrentIndexOfSavedReviewLesson());
        dsaStudyRecord.setCountReviewAttempt(certMenuData.getReviewIteration());
        dsaStudyRecord.setCountReviewPerPeriod(certMenuData.getCounterOfReviewLesson());
        dsaStudyRecord.setLessonType(certMenuData.getLessonType());
    }

    /**
     * Non-cancelable error dialog whose only button resends the same study record.
     */
    public void showFailedSendStudyRecordDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendStudyRecord();
                    }
                }).setCancelable(false).show();
    }

    /**
     * OK on the mastery test error dialog finishes toward home, passing false as the third
     * argument.
     */
    @Override
    public void onOkClicked(ErrorDialogFragment dialog) {
        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
    }

    @Override
    public void onCancelClicked(ErrorDialogFragment dialog) {
    }


    /**
     * Processes the server's reply to the study record and sets up the whole result screen.
     */
    @Override
    public void onStudyRecordResponseSuccess(NewDsaStudyRecordResponse body) {
        Log.d("DsaStudyRecord", "Study Record Response: " + new Gson().toJson(body));
        // Stored first, because the replay and next handlers and lessonTypeValidation read this
        // response.
        newDsaStudyRecordResponse = body;
        Log.d("XXXINFO", "Next Study: " + new Gson().toJson(body.getData().getNowPlaying()));

        // The ring animates to the summary percentage, while the text shows the summary points.
        int percentage = body.getData().getAdditionalProperty().getSummary().getPercentage();
        int points = body.getData().getAdditionalProperty().getSummary().getPoints();
        animateProgressNonSense(percentage);


        textViewScore.setText(String.valueOf(points));

        DsaNextStudy.AdditionalProperty additionalProperty = body.getData().getAdditionalProperty();

        List<DsaNextStudy.Action> actions = additionalProperty.getAlert().getAction();
        String message = additionalProperty.getLabel().getMessage();

        // The reply's additional property replaces the manager. The button states below and any
        // later configureDsaStudyRecord read from this new instance.
        newStudyPathManager = new NewStudyPathManager(
                context,
                body.getData().getAdditionalProperty()
        );

        // An empty label message leaves the summary text as it was.
        if (!message.equalsIgnoreCase(""))
            textSummaryInfo.setText(message);

        // A server alert flagged to show opens with its action buttons; see showAlertDialog.
        if (additionalProperty.getAlert().isShow()) {
            showAlertDialog(
                    additionalProperty.getAlert().getTitle(),
                    additionalProperty.getAlert().getMessage(),
                    actions);
        }


        // The server's verdict, held in the new manager, decides which of replay and next the
        // learner can use.
        buttonReplayLesson.setEnabled(newStudyPathManager.isRepeat());
        buttonNextLesson.setEnabled(newStudyPathManager.isNextLesson());
    }

    /**
     * Any failure offers only a non-cancelable retry of the same upload.
     */
    @Override
    public void onStudyRecordResponseFailed(String message) {
        new AlertDialog.Builder(context)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendStudyRecord();
                    }
                }).setCancelable(false).show();
    }

    @Override
    public void onRepeatedLessonSuccess() {
        newStudyPathManager.setCurrentLessonType("repeat_lesson");
        // The current level string is parsed as a float and stored as the repeat's shuffler level.
        // A non-numeric value throws NumberFormatException before the host navigates.
        Float currentShufflerLevel = Float.parseFloat(DSAPreferences.getInstance(context).getCurrentLevel());
        newStudyPathManager.setCurrentShufflerLevel(currentShufflerLevel);
        Log.d("XXXINFO", "onRepeatedLessonSuccess CURRENT SL: " + currentShufflerLevel + "\n" +
                "newSPM: " + newStudyPathManager.getCurrentShufflerLevel());
        mListener.onFragmentFinish(DebriefingFragmentNeo.this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
    }

    /**
     * Turns replay back on and shows the server message so the learner can try again.
     */
    @Override
    public void onRepeatedLessonFailed(String message) {
        buttonReplayLesson.setEnabled(true);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Raises a handled exception in Bugsnag; the report metadata added in onCreate goes with it.
     */
    private void sendReport() {
        Bugsnag.notify(new RuntimeException("Report Lesson!"));
    }

    /**
     * An action list of two or more uses index 1 as the positive button and index 0 as the
     * negative one; further entries are ignored. A null or empty list gives a plain OK dialog.
     */
    private void showAlertDialog(String title, String message, final List<DsaNextStudy.Action> actions) {
        // Every button runs its action before dismissing the dialog, and a "home" action finishes
        // the fragment through the host.
        if (actions != null && !actions.isEmpty()) {
            if (actions.size() > 1) {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(
                                actions.get(1).buttonName,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        actionType(actions.get(1));
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(
                                actions.get(0).buttonName,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        actionType(actions.get(0));
                                        dialog.dismiss();
                                    }
                                })
                        .setCancelable(false)
                        .show();
            } else {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(actions.get(0).buttonName, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                actionType(actions.get(0));
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        } else {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * "home" goes to the home screen and "url" opens the action's link. Any other action type does
     * nothing here.
     */
    private void actionType(DsaNextStudy.Action actions) {
        switch (actions.actionType) {
            case "home":
                goToHome();
                break;
            case "url":
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(actions.url)));
                break;
        }
    }

    /**
     * Spinner shown while the mastery test is fetched.
     */
    @Override
    public void onMasteryTestStart() {
        this.mProgressDialog.setMessage(context.getString(R.string.fetching_data));
        this.mProgressDialog.show();
    }

    /**
     * The body is not read here. The host opens the mastery test result screen.
     */
    @Override
    public void onMasteryTestSuccess(MasteryTestModel body) {
        this.mProgressDialog.dismiss();
        mListener.onFragmentFinish(DebriefingFragmentNeo.this, MainActivity.FRAGMENT_FINISH_GOTO_MT_RESULT, true);
    }

    /**
     * Shows a non-cancelable error dialog whose OK, through onOkClicked, finishes toward home.
     */
    @Override
    public void onMasteryTestFailed(String error) {
        this.mProgressDialog.dismiss();
        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(
                this,
                context.getString(R.string.failed_get_lesson),
                context.getString(R.string.connection_failed),
                "error_dialog_tag_internal_server_error"
        );
        dialog.setCancelable(false);

        // The dialog is skipped when the activity is gone or finishing, so no fragment transaction
        // is started on a dying host.
        if (getActivity() != null && !getActivity().isFinishing()) {
            dialog.show(getFragmentManager(), "dialog");
        }
    }
}
