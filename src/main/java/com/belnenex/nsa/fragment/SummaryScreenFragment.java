/*
 * Shows the end-of-lesson summary. It first sends the stored study record. The reply either leads
 * straight to a mastery-test or exit-test result screen, or builds the summary views in code and
 * plays a timed sequence: score wave, confetti, rocket progress, points countdown and smiley,
 * after which the screen unlocks. One DownloadManager drives every network step and reports back
 * through the listener interfaces this fragment implements; where a callback serves several
 * requests, the branch depends on the operation the manager says is in flight. The server reply
 * sits in a field that view building, dialogs and buttons all read, so it must be set before
 * initView runs. Optional rating and save dialogs come between the score display and the
 * animation, and their exits end in startSummaryAnim, except the path to the full-list screen.
 * Navigation leaves through FragmentListener.onFragmentFinish with a target code.
 */
package com.belnenex.nsa.fragment;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieOnCompositionLoadedListener;
import com.bugsnag.android.Bugsnag;
import com.github.jinatonic.confetti.ConfettiManager;
import com.github.jinatonic.confetti.ConfettiSource;
import com.github.jinatonic.confetti.ConfettoGenerator;
import com.github.jinatonic.confetti.Utils;
import com.github.jinatonic.confetti.confetto.BitmapConfetto;
import com.github.jinatonic.confetti.confetto.Confetto;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.SignInActivity;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.libs.LandscapeProgress;
import com.belnenex.nsa.libs.RateLessonDialog;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.DownloadListener;
import com.belnenex.nsa.listener.ExtractListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.MainProgressListener;
import com.belnenex.nsa.listener.MasteryTestListener;
import com.belnenex.nsa.listener.MyLessonsDataListener;
import com.belnenex.nsa.listener.MyLessonsGetListener;
import com.belnenex.nsa.listener.MyLessonsSavedListener;
import com.belnenex.nsa.listener.RateLessonDialogListener;
import com.belnenex.nsa.listener.RepeatedLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.StudyPathManager;
import com.belnenex.nsa.model.DsaFlowDataMaster;
import com.belnenex.nsa.model.DsaNextStudy;
import com.belnenex.nsa.model.DsaStudyRecord;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.model.MasteryTestModel;
import com.belnenex.nsa.model.MyLessonsData;
import com.belnenex.nsa.model.MyLessonsGetResponse;
import com.belnenex.nsa.model.MyLessonsSaved;
import com.belnenex.nsa.model.MyLessonsSavedResponse;
import com.belnenex.nsa.model.NewDsaStudyRecordResponse;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.TinyDB;
import com.belnenex.nsa.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Implements every listener the DownloadManager and FileManager report to. Building them with this
 * fragment routes all start, progress, result and failure callbacks back here, and those callbacks
 * close the spinner, bar dialog and overlay the request methods opened.
 */
public class SummaryScreenFragment extends Fragment implements DownloadListener, ExtractListener, StudyRecordResponseListener, MasteryTestListener, RepeatedLessonListener, MainProgressListener, MyLessonsSavedListener, MyLessonsGetListener, MyLessonsDataListener, ErrorDialogFragment.OnDialogFragmentClickListener {
    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    /**
     * Host callback used for all navigation out of the summary; set in onAttach and cleared in
     * onDetach.
     */
    private FragmentListener mListener;
    /**
     * Host context captured in onAttach; onCreate already uses it, which relies on the fragment
     * lifecycle calling onAttach first.
     */
    private Context context;
    /**
     * Spinner shared by the study record, checksum, extract, repeat, mastery test and My Lessons
     * steps; each start sets its own message and shows it, and the matching result callback
     * dismisses it.
     */
    public ProgressDialog mProgressDialog;
    /**
     * Horizontal bar dialog used for zip downloads; onDownloadProgress feeds it byte counts and
     * the percentage, and onDownloadFinish, onDownloadCancel or onDownloadFailure closes it.
     */
    public ProgressDialog mProgressDialogDownload;
    private DownloadManager downloadManager;
    private FileManager fileManager;
    private StudyPathManager studyPathManager;
    private NewStudyPathManager newStudyPathManager;
    /**
     * Record loaded from TinyDB in onCreate and passed as is to sendStudyRecord; its lesson type
     * is also compared in onStudyRecordResponseSuccess to detect a submitted review mastery test.
     */
    private DsaStudyRecord dsaStudyRecord;
    /**
     * Server reply to the study record; assigned in onStudyRecordResponseSuccess before initView,
     * then read by initView, the rating and save dialogs, lessonTypeValidation,
     * onGetMyLessonsSuccess and the repeat and next buttons.
     */
    private NewDsaStudyRecordResponse newDsaStudyRecordResponse;
    private Fonts fonts;
    private TinyDB tinyDB;
    private AppUtil appUtil;
    private MainActivity mainActivity;
    private RelativeLayout rootSummaryLayout;
    private RelativeLayout neoHeader;
    private ImageView btnClose;
    private TextView neoScore, neoPoints, neoInfo, neoMessage, btnReport;
    private LottieAnimationView lottieScore, lottieSmiley;
    private LandscapeProgress landscapeProgress;
    private FrameLayout confettiContainer;
    private ImageButton btnRepeat, btnNext;
    /**
     * lottieDuration is the full-length basis in milliseconds; currentDuration is its share for
     * the lesson percentage, e.g. 2999 * 80 / 100 = 2399 with long division. It sets how long
     * confetti emits, how fast the score counts down and when the second animation stage starts.
     */
    private long lottieDuration = 2999, currentDuration;
    /**
     * Figures copied from the response summary in onStudyRecordResponseSuccess; scoreBeforeAnim
     * and remainingBefore are the live counters that the score and points countdowns decrement
     * tick by tick.
     */
    private int lottieFrame, percentage, scoreBeforeAnim, pointsAfterLesson,
            remainToTest, pointToTest, remainingBefore, actualPointsCapped;
    /**
     * Set before the first confetti burst and again as pieces enter, so a second call to
     * startSummaryAnim fires no new burst.
     */
    private boolean alreadyShotConfetti;
    private DsaNextStudy.NowPlaying nowPlaying;
    private String textSummaryMessage;
    private View overlayLayout;
    /**
     * isConfettiEnd turns true when the confetti manager reports its end; isNextToMT is copied
     * from the summary and handed to the progress view.
     */
    private boolean isConfettiEnd,
            isAlwaysDownloadContent = true, isNextToMT;
    private DsaUserData.UserDetails userDetails;
    /**
     * Star bitmaps at three sizes, rebuilt by each startCustomConfetti call and sampled at random
     * for every confetto.
     */
    private ArrayList<Bitmap> allPossibleConfetti;
    private DsaNextStudy.AdditionalProperty additionalProperty;
    private ViewUtil viewUtil;
    private Animation animShow, animHide;
    private MyLessonsSaved myLessonsSaved;
    /**
     * Set when onCreate requests portrait from landscape; onViewCreated consumes and resets it to
     * skip sending the study record on that pass.
     */
    private boolean isOrientationChange = false;
    private String previousFragment = "";

    /**
     * Stores the caller's fragment tag, overwriting any earlier value; the field starts as an
     * empty string.
     */
    public void addPreviousFragmentTag(String tag){
        previousFragment = tag;
    }

    /**
     * Packs both strings into the argument bundle, which the framework keeps across recreation;
     * onCreate reads them back when arguments exist.
     */
    public static SummaryScreenFragment newInstance(String param1, String param2) {
        SummaryScreenFragment fragment = new SummaryScreenFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor, which the framework needs to recreate the fragment; arguments go
     * through newInstance instead.
     */
    public SummaryScreenFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts Bugsnag with the host context captured in onAttach before any report metadata is
        // added further down.
        Bugsnag.start(context);

        // Any result posted under this key, with this fragment as lifecycle owner, makes it
        // refetch My Lessons in edit mode; onGetMyLessonsSuccess then opens the second save dialog
        // with the refreshed count.
        getParentFragmentManager().setFragmentResultListener("key_request_fragment", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                result.getString("key_bundle_fragment");

                downloadManager.getMyLessonsData(context, "edit");
            }
        });

        fonts = new Fonts(context);
        tinyDB = new TinyDB(context);
        appUtil = new AppUtil();

        // Not cancelable, so the user cannot dismiss the spinner while a request runs; the
        // matching callback is what closes it.
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);

        mProgressDialogDownload = new ProgressDialog(context);
        mProgressDialogDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialogDownload.setCancelable(false);

        // The study record to submit is read back from TinyDB under the studyRecord key, not from
        // the fragment arguments.
        dsaStudyRecord = (DsaStudyRecord) tinyDB.getObject("studyRecord", DsaStudyRecord.class);
        userDetails = DSAPreferences.getUserDetails(context);
        Log.d("loadDsaStudyRecord", new Gson().toJson(dsaStudyRecord));

        // Arguments are absent when the empty constructor was used directly; both strings then
        // stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Started in landscape, the fragment requests portrait and returns early, so the file,
        // download and study path managers are not built on this pass; isOrientationChange then
        // makes onViewCreated skip the network call.
        int currentOrientation = mainActivity.getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isOrientationChange = true;
            return;
        }

        fileManager = new FileManager(context, this);
        // The same instance fills all eight listener slots, so download, checksum, study record,
        // mastery test, repeat, progress and My Lessons results all come back to this fragment.
        downloadManager = new DownloadManager(this, this, this, this, this, this, this, this);
        newStudyPathManager = new NewStudyPathManager(context);
        // Each stored report entry becomes Bugsnag metadata in the Report section keyed by its
        // index, e.g. two entries become keys 0 and 1; an empty list adds nothing. sendReport
        // later notifies with this metadata attached.
        ArrayList reportData = DSAPreferences.getReportData(context, "reportData");
        Log.d("XXXLOG", "onCreate - reportData: " + reportData);
        if (reportData.size() > 0) {
            for (int i = 0; i < reportData.size(); i++) {
                Bugsnag.addMetadata("Report", String.valueOf(i), reportData.get(i));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the root container comes from XML; every summary view is created in code by
        // initView once the study record response arrives.
        View view = inflater.inflate(R.layout.fragment_summary_screen, container, false);

        rootSummaryLayout = view.findViewById(R.id.rootSummaryLayout);

        viewUtil = new ViewUtil();
        // Changes the host activity background according to the user's certificate plan, using
        // userDetails loaded in onCreate.
        customBackground();

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Skips sending on the pass that followed the portrait request in onCreate, and resets the
        // flag so the next view creation proceeds normally.
        if (isOrientationChange) {
            isOrientationChange = false;
            return;
        }

        // The study record is sent only for signed-in users; otherwise no request starts and the
        // summary views are never built.
        if (tinyDB.getBoolean("isSignedIn")) {
            sendStudyRecord();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        // The host must implement FragmentListener or attaching fails at once with a
        // RuntimeException; it must also be a MainActivity, since the cast below is unchecked.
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

        // Drops the host reference on detach; navigation calls after this point have no listener
        // to reach.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("SummaryScreenFragment", "onResume");
    }

    public void goToSignIn() {
        // Opens sign-in, then asks the host to finish the current activity so the summary is not
        // left on the back stack.
        startActivity(new Intent(context, SignInActivity.class));
        mListener.onActivityFinish();
    }

    public void goToHome() {
        // Hands navigation to the host with the home target and true as the flag; onOkClicked uses
        // the same target with false.
        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, true);
    }

    private void downloadZip() {
        // Downloads <lessonJson>.zip into the zipped folder, e.g. lesson json L1 gives L1.zip;
        // progress and result arrive in onDownloadProgress and onDownloadFinish, which extracts it
        // on status 200.
        downloadManager.startDownloadRetrofit(
                context,
                newStudyPathManager.getCurrentLessonJson() + ".zip",
                fileManager.getDownloadZippedFolder(),
                newStudyPathManager.getCurrentLessonJson()
        );
    }

    private void sendStudyRecord() {
        // Tester accounts use a separate tester call; either way the result arrives in
        // onStudyRecordResponseSuccess or onStudyRecordResponseFailed, both of which dismiss the
        // spinner shown below.
        if (DSAPreferences.isRoleTester(context)) {
            downloadManager.sendStudyRecordTester(dsaStudyRecord, context);
        } else {
            downloadManager.sendStudyRecord(dsaStudyRecord, context);
        }
        mProgressDialog.setMessage(getString(R.string.message_send_study_record));
        mProgressDialog.show();
    }

    private void sendLessonRepeated() {
        // Shows the touch-blocking overlay and spinner before asking the server;
        // onRepeatedLessonSuccess and onRepeatedLessonFailed both hide them again.
        overlayLayout.setVisibility(View.VISIBLE);
        mProgressDialog.setMessage(getString(R.string.message_fetch_data));
        mProgressDialog.show();
        downloadManager.sendRepeatLesson(context);
    }

    private void lessonTypeValidation(String tag) {
        // Only an empty lesson type is reported, as a toast and a log line carrying the caller's
        // tag; the calling flow continues either way.
        if (newDsaStudyRecordResponse.getData().getNowPlaying().getLessonType().equals("")) {
            Toast.makeText(context,"Lesson type is empty!",Toast.LENGTH_SHORT).show();
            Log.d("DebriefingFragmentNeo","Lesson type is empty. TAG: " + tag);
        }
    }

    /**
     * With two or more actions, the second becomes the positive button and the first the negative;
     * further actions are ignored. A single action goes to CustomAlertDialog with only a positive
     * button. A null or empty list gives a plain OK dialog that triggers no action.
     */
    private void showAlertDialog(String title, String message, List<DsaNextStudy.Action> actions) {
        if (actions != null && !actions.isEmpty()) {
            if (actions.size() > 1) {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(actions.get(1).buttonName, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs the chosen action before dismissing, so a home action
                                // starts navigation while the dialog is still open.
                                actionType(actions.get(1));
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(actions.get(0).buttonName, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                actionType(actions.get(0));
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                // The single-action dialog appears only when a fragment manager is available; with
                // none, nothing is shown and no action runs.
                FragmentManager fm = getFragmentManager();
                CustomAlertDialog alertDialog = CustomAlertDialog.newInstance(context, title, message)
                        .setButton(actions.get(0).buttonName, "", new CustomAlertDialogListener() {
                            @Override
                            public void onPositivePressed() {
                                actionType(actions.get(0));
                            }

                            @Override
                            public void onNegativePressed() {

                            }
                        });
                if (fm != null) {
                    alertDialog.show(fm, "custom_alert_dialog");
                }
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

    private void actionType(DsaNextStudy.Action action){
        String actionType = action.actionType;
        // Handles the url type, which opens the link with a view intent, and home; any other
        // action type matches no case and does nothing.
        switch (actionType) {
            case "url":
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.url));
                startActivity(browserIntent);
                break;
            case "home":
                goToHome();
                break;
        }
    }

    /**
     * Rate Lesson
     */
    private void showRateLessonDialog() {
        FragmentManager fm = getFragmentManager();
        // Dislike and like send MyLessonsSaved(1, 0) and (2, 0) and leave starting the animation
        // to onSavedSuccess or the failure dialog; love first asks whether to save; close starts
        // the animation directly. With no fragment manager the dialog is not shown.
        RateLessonDialog rateLessonDialog = RateLessonDialog.newInstance(context.getResources().getString(R.string.ask_lesson_step))
                .setEmoticonRate(new RateLessonDialogListener() {
                    @Override
                    public void onDislikePressed() {
                        myLessonsSaved = new MyLessonsSaved(1, 0);
                        downloadManager.saveMyLessons(myLessonsSaved, context);
                    }

                    @Override
                    public void onLikePressed() {
                        myLessonsSaved = new MyLessonsSaved(2, 0);
                        downloadManager.saveMyLessons(myLessonsSaved, context);
                    }

                    @Override
                    public void onLovePressed() {
                        // Passes the saved count and limit from the study record response, so the
                        // save can be refused when the list is full.
                        showFirstSaveLessonDialog(newDsaStudyRecordResponse.getData().getAdditionalProperty().getTotalMyLesson(),
                                newDsaStudyRecordResponse.getData().getAdditionalProperty().getMaxMyLesson(),
                                "Yes", "No");
                    }

                    @Override
                    public void onClosePressed() {
                        startSummaryAnim();
                    }
                });
        if (fm != null) {
            rateLessonDialog.show(fm, "rate_lesson_dialog");
        }
    }

    /**
     * Builds the info line from the saved count and limit, and the question from the current
     * lesson's description, name and step. Yes sends MyLessonsSaved(3, 1) while the count is below
     * the limit, e.g. 9 of 10 saves but 10 of 10 opens showMyLessonFull; No resumes the summary
     * animation.
     */
    private void showFirstSaveLessonDialog(int totalSaved, int maxTotalSaved, String positiveButton, String negativeButton) {
        String info = context.getResources().getString(R.string.info_saved,
                String.valueOf(totalSaved), String.valueOf(maxTotalSaved));
        String ask = context.getResources().getString(R.string.ask_loved,
                newStudyPathManager.getCurrentLessonDescription(), newStudyPathManager.getCurrentLessonName(), String.valueOf(newStudyPathManager.getCurrentStep()));
        FragmentManager fm = getFragmentManager();
        CustomAlertDialog alertDialog = CustomAlertDialog.newInstance(context, info, ask)
                .setButton(positiveButton, negativeButton, new CustomAlertDialogListener() {
                    @Override
                    public void onNegativePressed() {
                        startSummaryAnim();
                    }

                    @Override
                    public void onPositivePressed() {
                        if (totalSaved < maxTotalSaved) {
                            myLessonsSaved = new MyLessonsSaved(3, 1);
                            downloadManager.saveMyLessons(myLessonsSaved, context);
                        } else {
                            showMyLessonFull();
                        }
                    }
                });
        if (fm != null) {
            alertDialog.show(fm, "custom_alert_dialog");
        }
    }

    /**
     * Same save rule as the first dialog, shown without a title; its count comes from a fresh My
     * Lessons fetch rather than from the study record response.
     */
    private void showSecondSaveLessonDialog(int totalSaved, int maxTotalSaved, String positiveButton, String negativeButton) {
        String ask = context.getResources().getString(R.string.ask_saved,
                newStudyPathManager.getCurrentLessonDescription(), newStudyPathManager.getCurrentLessonName(), String.valueOf(newStudyPathManager.getCurrentStep()));
        FragmentManager fm = getFragmentManager();
        CustomAlertDialog alertDialog = CustomAlertDialog.newInstance(context, "", ask)
                .setButton(positiveButton, negativeButton, new CustomAlertDialogListener() {
                    @Override
                    public void onNegativePressed() {
                        startSummaryAnim();
                    }

                    @Override
                    public void onPositivePressed() {
                        if (totalSaved < maxTotalSaved) {
                            myLessonsSaved = new MyLessonsSaved(3, 1);
                            downloadManager.saveMyLessons(myLessonsSaved, context);
                        } else {
                            showMyLessonFull();
                        }
                    }
                });
        if (fm != null) {
            alertDialog.show(fm, "custom_alert_dialog");
        }
    }

    /**
     * Offered when the list is full: OK leaves for the My Lessons screen with true as the flag,
     * and cancel resumes the summary animation instead.
     */
    private void showMyLessonFull() {
        FragmentManager fm = getFragmentManager();
        String info = context.getResources().getString(R.string.info_full);
        String ask = context.getResources().getString(R.string.info_delete);
        String ok = context.getResources().getString(R.string.button_ok);
        String cancel = context.getResources().getString(R.string.button_cancel);
        CustomAlertDialog alertDialog = CustomAlertDialog.newInstance(context, info, ask)
                .setButton(ok, cancel, new CustomAlertDialogListener() {
                    @Override
                    public void onNegativePressed() {
                        startSummaryAnim();
                    }

                    @Override
                    public void onPositivePressed() {
                        mListener.onFragmentFinish(SummaryScreenFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_MY_LESSONS, true);
                    }
                });
        if (fm != null) {
            alertDialog.show(fm, "custom_alert_dialog");
        }
    }

    /**
     * Reached from onCheckSumFinish when the study path file matches and exists. Rebuilds
     * StudyPathManager for the stored path, points it at the stored content and path indexes,
     * using the mastery-test variant when one is current, then starts a zip checksum for that
     * lesson.
     */
    private void checkTheNextLesson() {
        Log.d("checkTheNextLesson", "checkTheNextLesson started");
        // Get current studyPathName
        String studyPathName = StudyPathManager.getCurrentStudyPath(context);
        studyPathManager = new StudyPathManager(context, studyPathName);
        Log.d("checkTheNextLesson", "studyPathName: " + studyPathName);

        int currentContentIndex = StudyPathManager.getCurrentContentIndex(context);
        int currentStudyPathIndex = StudyPathManager.getCurrentStudyPathIndex(context);

        boolean isMasteryTestNow = DSAPreferences.getIsMasteryTestNow(context);
        if (isMasteryTestNow) {
            DsaFlowDataMaster.MasteryTest masteryTest = DSAPreferences.getCurrentMasteryTest(context);
            studyPathManager.setCurrentLessonMT(masteryTest, currentContentIndex, currentStudyPathIndex);
        } else {
            studyPathManager.setCurrentLesson(currentContentIndex, currentStudyPathIndex);

            Log.d("setCurrentLesson", "checkDsaFlow - contentIndex: "
                    + currentContentIndex
                    + ", studyPathIndex: " + currentStudyPathIndex);
        }
        downloadManager.startZipChecksum(
                context,
                studyPathManager.getCurrentLessonJson()
        );
    }

    private void goToNextLesson() {
        // Hands off to the lesson entry screen; called from onCheckSumFinish when the zip matches
        // and its folder exists, and from onExtractFinish on code 0.
        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
    }

    /**
     * Creates every summary view in code and adds them to the root in a fixed order; each later
     * view draws above the earlier ones, which puts confetti above the score views and the
     * clickable overlay above everything. Sizes are screen percentages from ViewUtil, and
     * managePosition sets the positions afterwards.
     */
    private void initView(int actualPointsCapped, boolean isNextToMT, int remainToTest, int pointToTest, DsaNextStudy.NowPlaying nowPlaying) {
        animShow = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        animHide = AnimationUtils.loadAnimation(context, R.anim.fade_out);

        TypedValue outValue = new TypedValue();

        /**
         * Header
         */
        neoHeader = new RelativeLayout(context);
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) viewUtil.getWidthPercent(12));
        headerParams.setMargins(0, (int) viewUtil.getHeightPercent(3), 0, 0);
        headerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        neoHeader.setLayoutParams(headerParams);
        neoHeader.setGravity(Gravity.CENTER);

        ImageView logoNeo = new ImageView(context);
        int logoHeight = (int) viewUtil.getWidthPercent(10);
        RelativeLayout.LayoutParams logoLogoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, logoHeight);
        // outValue has not been resolved yet at this point, so its resourceId is still 0, which
        // setBackgroundResource treats as no background.
        logoNeo.setBackgroundResource(outValue.resourceId);
        logoNeo.setLayoutParams(logoLogoParams);
        logoNeo.setImageResource(R.drawable.logo_neo);
        logoNeo.setPadding(ViewUtil.dpToPx(context,2), ViewUtil.dpToPx(context,10), ViewUtil.dpToPx(context,2), ViewUtil.dpToPx(context,10));
        neoHeader.addView(logoNeo);

        rootSummaryLayout.addView(neoHeader);

        /**
         * LottieWave
         */
        lottieScore = new LottieAnimationView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) viewUtil.getHeightPercent(20));
        lottieScore.setLayoutParams(layoutParams);
        lottieScore.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The wave is loaded but not played here; onStudyRecordResponseSuccess seeks it to a frame
        // set by the percentage and startSummaryAnim resumes it.
        lottieScore.setAnimation("wave.json");
        rootSummaryLayout.addView(lottieScore);

        /**
         * LottieSmiley
         */
        lottieSmiley = new LottieAnimationView(context);
        ViewGroup.LayoutParams layoutParamsSmiley = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) viewUtil.getHeightPercent(20));
        lottieSmiley.setLayoutParams(layoutParamsSmiley);
        lottieSmiley.setScaleType(ImageView.ScaleType.FIT_CENTER);
        lottieSmiley.setAnimation("smiley.json");
        // Hidden until smileyAnim shows it; managePosition places it at the wave's Y so the two
        // overlap.
        lottieSmiley.setVisibility(View.INVISIBLE);
        rootSummaryLayout.addView(lottieSmiley);

        /**
         * Score
         */
        neoScore = new TextView(context);
        ViewGroup.LayoutParams textViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        neoScore.setLayoutParams(textViewParams);
        neoScore.setGravity(Gravity.CENTER);
        neoScore.setTypeface(fonts.fontBold());
        // Starts at 0; onStudyRecordResponseSuccess sets the lesson points and startSummaryAnim
        // counts them down.
        neoScore.setText("0");
        neoScore.setTextColor(context.getResources().getColor(R.color.white1));
        neoScore.setTextSize(28);
        rootSummaryLayout.addView(neoScore);

        /**
         * Points
         */
        neoPoints = new TextView(context);
        ViewGroup.LayoutParams textViewParamsPoints = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        neoPoints.setLayoutParams(textViewParamsPoints);
        neoPoints.setGravity(Gravity.CENTER);
        neoPoints.setTypeface(fonts.fontBold());
        neoPoints.setText("0");
        neoPoints.setTextColor(context.getResources().getColor(R.color.neo_yellow));
        neoPoints.setTextSize(26);
        rootSummaryLayout.addView(neoPoints);

        /**
         * Info
         */
        String info = newDsaStudyRecordResponse.getData().getAdditionalProperty().getLabel().getInfo();
        neoInfo = new TextView(context);
        ViewGroup.LayoutParams textViewParamsInfo = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        neoInfo.setLayoutParams(textViewParamsInfo);
        neoInfo.setGravity(Gravity.CENTER);
        neoInfo.setTypeface(fonts.fontBold());
        neoInfo.setText(info);
        neoInfo.setTextColor(context.getResources().getColor(R.color.white1));
        neoInfo.setTextSize(16);
        rootSummaryLayout.addView(neoInfo);

        /**
         * LandscapeProgress
         */
        String rocketAnimation = "rocket.json";
        // One plan value picks a different rocket animation; missing user details or a null plan
        // fall back to the default rocket.
        if (userDetails != null && userDetails.acl.dsa.certificatePlan != null) {
            if (userDetails.acl.dsa.certificatePlan.equalsIgnoreCase("neojr_plus")) {
                rocketAnimation = "neo_jr_rocket.json";
            } else {
                rocketAnimation = "rocket.json";
            }
        } else {
            rocketAnimation = "rocket.json";
        }

        // The progress view gets the capped points, next-to-test flag, point totals and
        // now-playing entry so it can place and move the rocket.
        landscapeProgress = new LandscapeProgress(context, actualPointsCapped, isNextToMT, remainToTest, pointToTest, nowPlaying, rocketAnimation);
        LinearLayout.LayoutParams layoutParamsProgress = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        landscapeProgress.setLayoutParams(layoutParamsProgress);
        rootSummaryLayout.addView(landscapeProgress);

        /**
         * Message
         */
        neoMessage = new TextView(context);
        ViewGroup.LayoutParams textViewParamsMessage = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        neoMessage.setLayoutParams(textViewParamsMessage);
        neoMessage.setGravity(Gravity.CENTER);
        neoMessage.setTypeface(fonts.fontBold());
        neoMessage.setText("");
        neoMessage.setTextColor(context.getResources().getColor(R.color.white1));
        neoMessage.setTextSize(20);
        // Hidden until onFinishedSmileyAnim fades it in, which happens only when the response
        // carries a non-empty message.
        neoMessage.setVisibility(View.INVISIBLE);
        rootSummaryLayout.addView(neoMessage);

        /**
         * Confetti Container
         */
        confettiContainer = new FrameLayout(context);
        // Full-size layer handed to the confetti manager as its parent; its width also sets the
        // confetti bound.
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        confettiContainer.setLayoutParams(frameLayoutParams);
        rootSummaryLayout.addView(confettiContainer);

        /**
         * Button Repeat
         */
        btnRepeat = new ImageButton(context);
        RelativeLayout.LayoutParams btnRepeatParams = new RelativeLayout.LayoutParams((int) viewUtil.getHeightPercent(12.5f), (int) viewUtil.getHeightPercent(12.5f));
        btnRepeat.setLayoutParams(btnRepeatParams);
        btnRepeat.setScaleType(ImageView.ScaleType.FIT_CENTER);
        btnRepeat.setBackgroundColor(Color.TRANSPARENT);
        btnRepeat.setImageResource(R.drawable.selector_btn_repeat_summary_neo);
        rootSummaryLayout.addView(btnRepeat);

        /**
         * Button Next
         */
        btnNext = new ImageButton(context);
        RelativeLayout.LayoutParams btnNextParams = new RelativeLayout.LayoutParams((int) viewUtil.getHeightPercent(12.5f), (int) viewUtil.getHeightPercent(12.5f));
        btnNext.setLayoutParams(btnNextParams);
        btnNext.setScaleType(ImageView.ScaleType.FIT_CENTER);
        btnNext.setBackgroundColor(Color.TRANSPARENT);
        btnNext.setImageResource(R.drawable.selector_btn_next_neo);
        rootSummaryLayout.addView(btnNext);

        /**
         * Button Close
         */
        btnClose = new ImageView(context);
        int btnWidth = (int) viewUtil.getWidthPercent(8);
        int padding = (int) viewUtil.getWidthPercent(1);
        RelativeLayout.LayoutParams btnCloseParamsParams = new RelativeLayout.LayoutParams(btnWidth, btnWidth);
        btnCloseParamsParams.setMargins((int) viewUtil.getWidthPercent(7), (int) viewUtil.getHeightPercent(3), 0, 0);
        // Resolves the theme's borderless selectable background into outValue for the close
        // button's touch feedback.
        context.getTheme().resolveAttribute(zendesk.support.R.attr.selectableItemBackgroundBorderless, outValue, true);
        btnClose.setBackgroundResource(outValue.resourceId);
        btnClose.setLayoutParams(btnCloseParamsParams);
        btnClose.setPadding(padding, padding, padding, padding);
        btnClose.setImageResource(R.mipmap.ic_close_white);
        rootSummaryLayout.addView(btnClose);

        /**
         * Button Report
         */
        btnReport = new TextView(context);
        ViewGroup.LayoutParams btnReportParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnReport.setLayoutParams(btnReportParams);
        btnReport.setGravity(Gravity.CENTER);
        btnReport.setTypeface(fonts.fontBold());
        btnReport.setText("Report");
        btnReport.setTextColor(context.getResources().getColor(R.color.white1));
        btnReport.setTextSize(16);
        rootSummaryLayout.addView(btnReport);

        /**
         * Overlay
         */
        overlayLayout = new View(context);
        ViewGroup.LayoutParams viewGrayParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        overlayLayout.setLayoutParams(viewGrayParams);
        // Clickable with no background, so it swallows taps on the buttons below without being
        // seen; it stays up until the smiley stage ends or a request fails.
        overlayLayout.setClickable(true);
        rootSummaryLayout.addView(overlayLayout);
    }

    private void managePosition() {
        // Positions depend on measured sizes, so they are computed in the first global layout pass
        // instead of in initView; every view is placed by absolute X and Y inside the root.
        rootSummaryLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.d("COMPOSITION", "onGlobalLayout - rootSummaryLayout width: " + rootSummaryLayout.getWidth() + " vs params: " + rootSummaryLayout.getLayoutParams().width);
                Log.d("COMPOSITION", "onGlobalLayout - width: " + lottieScore.getWidth() + " vs params: " + lottieScore.getLayoutParams().width);

                // Here you can get the size
                float neoHeaderX = rootSummaryLayout.getX();
                // The header sits a third of its own height below the root's top.
                float neoHeaderY = rootSummaryLayout.getY() + neoHeader.getHeight() / 3f;
                float lottieScoreX = rootSummaryLayout.getWidth() / 2f - lottieScore.getWidth() / 2f;
                // The wave starts one and a half header heights below the header's top; e.g.
                // header 120 and header Y 40 give 120 + 60 + 40 = 220.
                float lottieScoreY = neoHeader.getHeight() + neoHeader.getHeight() / 2f + neoHeaderY;
                float lottieSmileyX = rootSummaryLayout.getWidth() / 2f - lottieSmiley.getWidth() / 2f;
                float neoScoreX = rootSummaryLayout.getWidth() / 2f - neoScore.getWidth() / 2f;
                // The score text is centred vertically on the middle of the wave.
                float neoScoreY = lottieScore.getHeight() / 2f + lottieScoreY - neoScore.getHeight() / 2f;
                float landscapeProgressX = rootSummaryLayout.getX();
                float landscapeProgressY = lottieScore.getHeight() + lottieScoreY;
                float btnRepeatX = btnRepeat.getWidth() / 2f;
                // Repeat sits half its width from the left and Next one and a half widths from the
                // right, both with their bottom a quarter height above the root's bottom; e.g. 200
                // px buttons in a 1080 x 1920 root land at (100, 1670) and (780, 1670).
                float btnRepeatY = rootSummaryLayout.getHeight() - (btnRepeat.getHeight() + btnRepeat.getHeight() / 4f);
                float btnNextX = rootSummaryLayout.getWidth() - (btnNext.getWidth() + btnNext.getWidth() / 2f);
                float btnNextY = rootSummaryLayout.getHeight() - (btnNext.getHeight() + btnNext.getHeight() / 4f);
                // Report is set one and a half widths from the right edge and half its height
                // below the header line.
                float btnReportX = rootSummaryLayout.getWidth() - (btnReport.getWidth() + btnReport.getWidth() / 2f);
                float btnReportY = btnReport.getHeight() / 2f + neoHeaderY;

                neoHeader.setX(neoHeaderX);
                neoHeader.setY(neoHeaderY);
                btnReport.setX(btnReportX);
                btnReport.setY(btnReportY);
                lottieScore.setX(lottieScoreX);
                lottieScore.setY(lottieScoreY);
                lottieSmiley.setX(lottieSmileyX);
                lottieSmiley.setY(lottieScoreY);
                neoScore.setX(neoScoreX);
                neoScore.setY(neoScoreY);
                btnRepeat.setX(btnRepeatX);
                btnRepeat.setY(btnRepeatY);
                btnNext.setX(btnNextX);
                btnNext.setY(btnNextY);
                landscapeProgress.setX(landscapeProgressX);
                landscapeProgress.setY(landscapeProgressY);

                float neoPointsX = rootSummaryLayout.getWidth() / 2f - neoPoints.getWidth() / 2f;
                // Points get their bottom edge on the progress view's bottom, because setY below
                // subtracts their height; info follows 10 dp lower, bottom-aligned the same way,
                // and the message starts three info heights below that line.
                float neoPointsY = landscapeProgressY + landscapeProgress.getHeight();
                float neoInfoX = rootSummaryLayout.getWidth() / 2f - neoInfo.getWidth() / 2f;
                float neoInfoY = neoPointsY + neoPoints.getHeight() + ViewUtil.dpToPx(context, 10);
                float neoMessageX = rootSummaryLayout.getWidth() / 2f - neoMessage.getWidth() / 2f;
                float neoMessageY = neoInfoY + neoInfo.getHeight() * 3;

                neoPoints.setX(neoPointsX);
                neoPoints.setY(neoPointsY - neoPoints.getHeight());
                neoInfo.setX(neoInfoX);
                neoInfo.setY(neoInfoY - neoInfo.getHeight());
                neoMessage.setX(neoMessageX);
                neoMessage.setY(neoMessageY);

                Log.d("VALUES", "onGlobalLayout - neoPoints: " + neoPoints.getWidth() + " vs param: " + neoPoints.getLayoutParams().width);

                // Position only once
                rootSummaryLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Decodes the same star drawable three times and scales it to the medium, small and big
     * confetti sizes without filtering; the list order is medium, small, big.
     */
    private ArrayList<Bitmap> createCustomBitmap() {
        // Get the custom sizes of the bitmap.
        int customSize1 = context.getResources().getDimensionPixelSize(R.dimen.medium_confetti_size);
        Bitmap customBitmap1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_star_blue);
        customBitmap1 = Bitmap.createScaledBitmap(customBitmap1, customSize1, customSize1, false);

        int customSize2 = context.getResources().getDimensionPixelSize(R.dimen.small_confetti_size);
        Bitmap customBitmap2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_star_blue);
        customBitmap2 = Bitmap.createScaledBitmap(customBitmap2, customSize2, customSize2, false);

        int customSize3 = context.getResources().getDimensionPixelSize(R.dimen.big_confetti_size);
        Bitmap customBitmap3 = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_star_blue);
        customBitmap3 = Bitmap.createScaledBitmap(customBitmap3, customSize3, customSize3, false);

        return new ArrayList<>(Arrays.asList(customBitmap1, customBitmap2, customBitmap3));
    }

    private void startCustomConfetti(float startX, float startY, float velocityX, float velocityY, final ViewGroup parentContainer, int percentage, long currentDuration) {
        // The source is a single point, so each confetto starts from the same spot.
        ConfettiSource confettiSource = new ConfettiSource((int) startX, (int) startY);
        allPossibleConfetti = createCustomBitmap();
        final int numConfetti = allPossibleConfetti.size();
        ConfettoGenerator confettoGenerator = new ConfettoGenerator() {
            @Override
            public Confetto generateConfetto(Random random) {
                // Each confetto is one of the three star sizes, picked uniformly at random.
                Bitmap bitmap = allPossibleConfetti.get(random.nextInt(numConfetti));
                return new BitmapConfetto(bitmap);
            }
        };

        /**
         * TODO: edit the emission rate
         */
        final ConfettiManager confettiManager =
                new ConfettiManager(context, confettoGenerator, confettiSource, parentContainer)
                        .setEmissionDuration(currentDuration)
                        .setEmissionRate(8)
                        .setVelocityX(velocityX)
                        .setVelocityY(velocityY)
                        .setAccelerationX(velocityX)
                        .setAccelerationY(velocityY)
                        .enableFadeOut(Utils.getDefaultAlphaInterpolator())
                        .setInitialRotation(0, 360)
                        .setRotationalAcceleration(180f, 180f)
                        .setTargetRotationalVelocity(180)
                        .setBound(new Rect(0, 0, parentContainer.getWidth(), (int) startY + (int) velocityY))
                        .animate();

        // The manager built above emits at rate 8 for the given duration, uses the velocities as
        // accelerations too, and clips pieces to a box from the container's top-left down to
        // startY plus velocityY. This listener recentres each entering piece and records when the
        // burst ends.
        confettiManager.setConfettiAnimationListener(new ConfettiManager.ConfettiAnimationListener() {
            @Override
            public void onAnimationStart(ConfettiManager confettiManager) {

            }

            @Override
            public void onAnimationEnd(ConfettiManager confettiManager) {
                isConfettiEnd = true;
            }

            @Override
            public void onConfettoEnter(Confetto confetto) {
                alreadyShotConfetti = true;
                fixedConfettiImplosion(confetto, confettiManager, startX, startY);
            }

            @Override
            public void onConfettoExit(Confetto confetto) {

            }
        });
    }

    private void fixedConfettiImplosion(Confetto confetto, ConfettiManager confettiManager, float startX, float startY) {
        // Shifts the start by half the piece's size so its centre, not its corner coordinate, sits
        // on the source; e.g. a 40 px star at source (540, 600) starts at (520, 580).
        confetto.setInitialX(startX - confetto.getWidth() / 2f);
        confetto.setInitialY(startY - confetto.getHeight() / 2f);
    }

    private void smileyAnim(String textMessage, DsaNextStudy.AdditionalProperty additionalProperty) {
        // Plays the smiley, then continues in onFinishedSmileyAnim when it ends; with system
        // animations off the end event is not awaited and the next stage runs at once.
        lottieSmiley.setVisibility(View.VISIBLE);
        lottieSmiley.playAnimation();

        if (appUtil.isSystemAnimationsEnabled(context)) {
            lottieSmiley.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    onFinishedSmileyAnim();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            onFinishedSmileyAnim();
        }
    }

    /**
     * Last stage of the sequence: fades the message in if one was given, shows the server alert
     * when it is flagged, then hides the overlay so the buttons take taps again.
     */
    private void onFinishedSmileyAnim() {
        /**
         * Show Message
         */
        if (!textSummaryMessage.equalsIgnoreCase("")) {
            showNeoMessage();
        }

        /**
         * Show Alert
         */
        List<DsaNextStudy.Action> actionList = additionalProperty.getAlert().getAction();
        // No dialog appears unless the alert is flagged; its action list then decides the dialog
        // form in showAlertDialog.
        if (additionalProperty.getAlert().isShow()) {
            showAlertDialog(additionalProperty.getAlert().getTitle(), additionalProperty.getAlert().getMessage(), actionList);
        }

        // Hiding the overlay last re-enables taps only after the message and alert steps have run.
        overlayLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Counts the remaining points from remainToTest down to remainToTest minus actualPointsCapped,
     * floored at 0, starting after one second and stepping every 50 ms by a twentieth of the
     * capped points, at least 1. E.g. 500 remaining and 130 capped: target 370, step 6, so 500,
     * 494 ... 374, then 368 for one tick before snapping to 370.
     */
    private void pointsAnim(int remainToTest, int pointsAfterLesson, int actualPointsCapped, boolean isNextToMT, DsaNextStudy.NowPlaying nowPlaying) {
        remainingBefore = remainToTest;
        neoPoints.setText(String.format("%,d", remainToTest));
        final Handler timerHandler = new Handler();

        int remainingDifference = remainToTest - actualPointsCapped;
        int remainingAfter = 0;
        remainingAfter = remainingDifference <= 0 ? 0 : remainingDifference;

        long subtractAmount = actualPointsCapped / 20;
        final long finalSubtractAmount = subtractAmount <= 0 ? 1 : subtractAmount;

        // With nothing left to the test no countdown runs and the text keeps the starting value.
        if (remainToTest > 0) {
            int finalRemainingAfter = remainingAfter;
            timerHandler.postDelayed(new Runnable() {
                public void run() {
                    Log.d("XXXVALUE", "run - remainingBefore: " + remainingBefore + " vs remainingAfter: " + finalRemainingAfter);
                    // Checks run before each decrement: reaching the target or passing below it
                    // ends on the target, and a value at or below 0 ends on 0; otherwise it
                    // subtracts, clamps at 0 and reposts itself.
                    if (remainingBefore == finalRemainingAfter) {
                        Log.d("XXXVALUE", "run - remainingBefore equal remainingBefore: " + remainingBefore);
                        neoPoints.setText(String.format("%,d", remainingBefore));
                        timerHandler.removeCallbacks(this);
                    } else if (remainingBefore < finalRemainingAfter) {
                        Log.d("XXXVALUE", "run - remainingBefore less than remainingBefore: " + remainingBefore);
                        remainingBefore = finalRemainingAfter;
                        neoPoints.setText(String.format("%,d", remainingBefore));
                        timerHandler.removeCallbacks(this);
                    } else if (remainingBefore <= 0) {
                        Log.d("XXXVALUE", "run - remainingBefore less than remainingBefore: " + remainingBefore);
                        remainingBefore = 0;
                        neoPoints.setText(String.format("%,d", remainingBefore));
                        timerHandler.removeCallbacks(this);
                    } else {
                        Log.d("XXXVALUE", "run - remainingBefore greater than remainingBefore: " + remainingBefore);
                        SummaryScreenFragment.this.remainingBefore -= finalSubtractAmount;

                        if (remainingBefore <= 0) {
                            remainingBefore = 0;
                        }

                        neoPoints.setText(String.format("%,d", remainingBefore));
                        timerHandler.postDelayed(this, 50);
                    }
                }
            }, 1000);
        }
    }

    private void showNeoMessage() {
        // Uses the fade-in animation loaded in initView, so initView must have run first.
        neoMessage.setVisibility(View.VISIBLE);
        neoMessage.startAnimation(animShow);
    }

    private void customBackground() {
        // Same plan test as the rocket choice: one plan value selects its own background, and any
        // other plan, a null plan or missing user details select the default.
        if (userDetails != null && userDetails.acl.dsa.certificatePlan != null) {
            if (userDetails.acl.dsa.certificatePlan.equalsIgnoreCase("neojr_plus")) {
                ((MainActivity) requireActivity()).changeBackground(R.drawable.background_neojr_plus);
            } else {
                ((MainActivity) requireActivity()).changeBackground(R.drawable.background);
            }
        } else {
            ((MainActivity) requireActivity()).changeBackground(R.drawable.background);
        }
    }

    private void deleteDecryptedJson() {
        // Builds the path unzip/<lessonJson>/<lessonJson>-decrypted.json, e.g. lesson json L1
        // gives .../L1/L1-decrypted.json.
        String decryptedJsonName = newStudyPathManager.getCurrentLessonJson() + "-decrypted.json";
        FileManager.deleteFile(FileManager.getDownloadUnzipFolder(context)
                + File.separator
                + newStudyPathManager.getCurrentLessonJson()
                + File.separator
                + decryptedJsonName);
    }

    /**
     * Retry resends the same stored record; cancel goes home without sending it. With no fragment
     * manager the dialog is not shown.
     */
    public void showFailedSendStudyRecordDialog(Context context, String message) {
        String title = getString(R.string.title_error);
        FragmentManager fm = getFragmentManager();
        CustomAlertDialog alertDialog = CustomAlertDialog.newInstance(context, title, message)
                .setButton(getString(R.string.button_retry), getString(R.string.button_cancel), new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        sendStudyRecord();
                    }

                    @Override
                    public void onNegativePressed() {
                        goToHome();
                    }
                });
        if (fm != null) {
            alertDialog.show(fm, "custom_alert_dialog");
        }
    }

    public void showFailedLessonRepeated(Context context, String message) {
        // Retry is the only button and the dialog cannot be cancelled, so each failure shows it
        // again until the repeat request succeeds.
        new AlertDialog.Builder(context)
                .setTitle(getString(R.string.title_error))
                .setMessage(message)
                .setPositiveButton(getString(R.string.button_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendLessonRepeated();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void sendReport() {
        // Sends a handled error event to Bugsnag; the report metadata added in onCreate travels
        // with it.
        Bugsnag.notify(new RuntimeException("Report Lesson!"));
    }

    /**
     * Confirms right after the notify call, without waiting for the event to be delivered.
     */
    private void showReportSuccess() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Success");
        builder.setMessage("Report sent.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);

        builder.show();
    }

    /**
     * Listener Callbacks
     */
    @Override
    public void onDownloadFinish(String[] result) {
        // Overlay and bar dialog are cleared first, for every download result.
        overlayLayout.setVisibility(View.INVISIBLE);
        mProgressDialogDownload.dismiss();
        // The manager's whatToDownload says which request finished; any value other than the two
        // cases below does nothing more.
        String whatToDownload = downloadManager.getWhatToDownload();
        switch (whatToDownload) {
            case "download_lesson_zip":
                // result[0] is parsed as the status; 200 extracts the zip, and any other status
                // shows result[0] and result[1] in a toast.
                if (Integer.parseInt(result[0]) == 200) {
                    // Extraction runs asynchronously; onExtractStart and onExtractFinish report
                    // back.
                    fileManager.extractZipAsync(
                            fileManager.getDownloadZippedFolder() + "/" + newStudyPathManager.getCurrentLessonJson() + ".zip",
                            fileManager.getDownloadUnzipFolder()
                    );
                } else {
                    Toast.makeText(context, "Error: " + result[0] + " - " + result[1], Toast.LENGTH_LONG).show();
                }
                break;
            case "download_study_path":
                // A finished study path download rebuilds StudyPathManager from the stored current
                // path name.
                studyPathManager = new StudyPathManager(context, StudyPathManager.getCurrentStudyPath(context));
                break;
        }
    }

    @Override
    public void onDownloadStart() {
        mProgressDialogDownload.setMessage(getString(R.string.message_download));
        mProgressDialogDownload.show();
    }

    @Override
    public void onDownloadCancel() {
        overlayLayout.setVisibility(View.INVISIBLE);
        mProgressDialogDownload.dismiss();
    }

    @Override
    public void onDownloadFailure(int statusCode, String message) {
        overlayLayout.setVisibility(View.INVISIBLE);
        mProgressDialogDownload.dismiss();
        Toast.makeText(context, "Error: " + message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDownloadProgress(long bytesWritten, long totalSize, int percentage) {
        Log.d(getClass().getSimpleName(), "progress download: " + percentage);
        // Shows bytes written over total size in readable units next to the percentage bar.
        mProgressDialogDownload.setProgressNumberFormat(AppUtil.bytesToStr(bytesWritten) + "/" + AppUtil.bytesToStr(totalSize));
        mProgressDialogDownload.setProgress(percentage);
    }

    @Override
    public void onCheckSumStart() {
        mProgressDialog.setMessage(context.getString(R.string.message_load));
        mProgressDialog.show();
    }

    @Override
    public void onCheckSumFinish(boolean isMatch) {
        mProgressDialog.dismiss();
        // Next is re-enabled for every checksum outcome, after the Next handler has put the
        // overlay up.
        btnNext.setEnabled(true);
        String whatToCheckSum = downloadManager.getWhatToCheckSum();
        switch (whatToCheckSum) {
            case "checksum_lesson_zip":
                Log.d("ChecksumZip", "onCheckSumFinish: Zip");
                // Only a matching zip whose unzipped folder exists goes straight to the lesson; a
                // mismatch or a missing folder downloads the zip again.
                if (isMatch) {
                    boolean lessonFolderCheck = FileManager.dirChecker(
                            FileManager.getDownloadUnzipFolder(context) + File.separator + newStudyPathManager.getCurrentLessonJson());
                    if (lessonFolderCheck) {
                        goToNextLesson();
                    } else {
                        downloadZip();
                    }
                } else {
                    downloadZip();
                }
                break;
            case "checksum_study_path":
                Log.d("ChecksumStudyPath", "onCheckSumFinish: StudyPath");
                // A matching study path whose file exists continues to checkTheNextLesson; a
                // mismatch downloads the study path again.
                if (isMatch) {
                    String actualPath = FileManager.getDownloadFolder(context) + File.separator + StudyPathManager.getCurrentStudyPath(context);
                    boolean check = FileManager.checkFile(actualPath);
                    if (check) {
                        checkTheNextLesson();
                    } else {
                        // When the checksum matches but the file is missing, the stored value
                        // under the path name is cleared and nothing further happens here.
                        tinyDB.putString(StudyPathManager.getCurrentStudyPath(context), "");
                    }
                } else {
                    // With the certificate menu in use, the path name comes from temporary
                    // certificate data instead of the stored current path.
                    if (DSAPreferences.useCertMenu(context)) {
                        downloadManager.downloadStudyPath(context, downloadManager.getCurrentUrlDownloadStudyPath(), DSAPreferences.getTempCertData(context).getCurrentStudyPath());
                    } else {
                        downloadManager.downloadStudyPath(context, downloadManager.getCurrentUrlDownloadStudyPath(), StudyPathManager.getCurrentStudyPath(context));
                    }
                }
                break;
        }
    }

    @Override
    public void onCheckSumFailed(String result) {
        // Shows the manager's message as given and releases the overlay; no retry is started.
        overlayLayout.setVisibility(View.INVISIBLE);
        mProgressDialog.dismiss();
        Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onExtractFinish(String[] result) {
        Log.d(getClass().getSimpleName(), "onExtractFinish - result: " + result[0]);
        mProgressDialog.dismiss();
        // result[0] is an extract code: 0 goes to the lesson, 2 and -1 show result[1] in a toast,
        // and any other code only closes the spinner.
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
        mProgressDialog.setMessage(getString(R.string.message_extract));
        mProgressDialog.show();
    }

    @Override
    public void onMainProgressStart() {
        // Only updates the message; the dialog is shown by whichever step opened it.
        mProgressDialog.setMessage(context.getString(R.string.fetching_data));
    }

    @Override
    public void onMainProgressSuccess(MainProgress mainProgress) {
        mProgressDialog.dismiss();

        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        Log.d("DsaStudyProgress", gson.toJson(mainProgress));
        /**
         * Show Alert
         */
        if (mainProgress.getData().getAlert() != null && mainProgress.getData().getAlert().isShow()) {
            // Shown only when an alert exists and is flagged; its one button goes home.
            new AlertDialog.Builder(context)
                    .setTitle(mainProgress.getData().getAlert().getTitle())
                    .setMessage(mainProgress.getData().getAlert().getMessage())
                    .setPositiveButton(context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goToHome();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    public void onMainProgressFailed(String message) {
        // Unlocks Next and the screen without showing any message.
        btnNext.setEnabled(true);
        overlayLayout.setVisibility(View.INVISIBLE);
        mProgressDialog.dismiss();
    }

    @Override
    public void onMasteryTestStart() {
        mProgressDialog.setMessage(context.getString(R.string.fetching_data));
        mProgressDialog.show();
    }

    @Override
    public void onMasteryTestSuccess(MasteryTestModel masteryTestModel) {
        mProgressDialog.dismiss();
        // Mastery test data loaded: hands off to the mastery test result screen.
        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_MT_RESULT, true);
    }

    @Override
    public void onMasteryTestFailed(String message) {
        overlayLayout.setVisibility(View.INVISIBLE);
        mProgressDialog.dismiss();
        // This fragment receives the dialog's clicks; OK goes home and cancel does nothing.
        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(this,
                context.getString(R.string.failed_get_lesson),
                context.getString(R.string.connection_failed),
                "error_dialog_tag_internal_server_error");
        dialog.setCancelable(false);
        dialog.show(mainActivity.getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onRepeatedLessonSuccess() {
        mProgressDialog.dismiss();
        overlayLayout.setVisibility(View.INVISIBLE);
        // Marks the next run as a repeat and restores the shuffler level from the stored current
        // level, which must be a numeric string for parseFloat.
        newStudyPathManager.setCurrentLessonType("repeat_lesson");
        Float currentSl = Float.parseFloat(DSAPreferences.getInstance(context).getCurrentLevel());
        newStudyPathManager.setCurrentShufflerLevel(currentSl);
        Log.d("XXXINFO", "onRepeatedLessonSuccess CURRENT SL: " + currentSl + "\nnewSPM: " + newStudyPathManager.getCurrentShufflerLevel());
        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
    }

    @Override
    public void onRepeatedLessonFailed(String message) {
        mProgressDialog.dismiss();
        overlayLayout.setVisibility(View.INVISIBLE);
        // The server message is appended to the localized prefix before the retry dialog opens.
        String messageRepeatedLessonFailed = getString(R.string.message_repeat_lesson_failed) + message;
        showFailedLessonRepeated(context, messageRepeatedLessonFailed);
    }

    /**
     * Routes the response: one stored review case and three lesson-type cases leave for a result
     * screen before any summary view exists. Otherwise the response is stored, the views are built
     * and positioned, the buttons are wired, and the sequence waits for the wave composition to
     * load.
     */
    @Override
    public void onStudyRecordResponseSuccess(NewDsaStudyRecordResponse newDsaStudyRecordResponse) {
        mProgressDialog.dismiss();
        if (DSAPreferences.isRoleTester(context)) {
            Toast.makeText(context, "Send Study Record Success", Toast.LENGTH_SHORT).show();
        }
        final String lessonType = newDsaStudyRecordResponse.getData().getNowPlaying().getLessonType();
        // Review copy stored by an earlier call, or null once it has been cleared.
        NewDsaStudyRecordResponse responseRev = DSAPreferences.getDsaStudyRecordResponseRevMT(context);

        Log.d("DsaStudyRecord", "Study Record Response: " + new Gson().toJson(newDsaStudyRecordResponse));
        Log.d("DsaStudyRecord", "responseRev: " + new Gson().toJson(responseRev));
        // A stored review whose summary points equal 1 comes first: the new response is saved, the
        // review copy cleared, and the mastery test result opens with a trailing false flag.
        if (responseRev != null && responseRev.getData().getAdditionalProperty().getSummary().getPoints() == 1) {
            DSAPreferences.setDsaStudyRecordResponse(context, newDsaStudyRecordResponse);
            DSAPreferences.setDsaStudyRecordResponseRevMT(context, null);
            mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_MT_RESULT, true, false);
            return;
        }

        // A review mastery test reply is stored twice, as the review copy checked above on a later
        // call and as the current response.
        if (lessonType.equalsIgnoreCase("review_mastery_test")) {
            DSAPreferences.setDsaStudyRecordResponseRevMT(context, newDsaStudyRecordResponse);
            DSAPreferences.setDsaStudyRecordResponse(context, newDsaStudyRecordResponse);
            mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_MT_RESULT, true);
            return;
        } else if (lessonType.equalsIgnoreCase("review_exit_test_unlocked") || lessonType.equalsIgnoreCase("review_exit_test") || lessonType.equalsIgnoreCase("pending_exit_test")) {
            DSAPreferences.setDsaStudyRecordResponse(context, newDsaStudyRecordResponse);
            mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_CT_RESULT, true, false);
            return;
        } else if ((lessonType.equalsIgnoreCase("mastery_test") || lessonType.equalsIgnoreCase("masterytest")) && dsaStudyRecord.getLessonType().equalsIgnoreCase("review_mastery_test")) {
            Log.d("VOLUNTARY", "voluntary review mt = true - 2");
            DSAPreferences.setDsaStudyRecordResponse(context, newDsaStudyRecordResponse);
            mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_MT_RESULT, true, false);
            return;
        }

        // Must be stored before initView, which reads the info label from this field, and before
        // the buttons and dialogs that read it later.
        this.newDsaStudyRecordResponse = newDsaStudyRecordResponse;
        Log.d("XXXINFO", "Next Study: " + new Gson().toJson(newDsaStudyRecordResponse.getData().getNowPlaying()));

        percentage = newDsaStudyRecordResponse.getData().getAdditionalProperty().getSummary().getPercentage();
        pointsAfterLesson = newDsaStudyRecordResponse.getData().getAdditionalProperty().getSummary().getPoints();
        isNextToMT = newDsaStudyRecordResponse.getData().getAdditionalProperty().getSummary().getIsNextToMT();
        remainToTest = newDsaStudyRecordResponse.getData().getAdditionalProperty().getSummary().getPointsRemainToTest();
        pointToTest = newDsaStudyRecordResponse.getData().getAdditionalProperty().getSummary().getTotalPointsToTest();
        actualPointsCapped = newDsaStudyRecordResponse.getData().getAdditionalProperty().getSummary().getActualPointsCapped();

        // Adds this lesson's points to the locally kept running total.
        DSAPreferences.getInstance(context).addTotalPointsAfterStudy(pointsAfterLesson);

        Log.d("XXXLESSON", "onStudyRecordResponseSuccess - points: " + pointsAfterLesson + " vs percentage: " + percentage + ", remainToTest: " + remainToTest);

        nowPlaying = newDsaStudyRecordResponse.getData().getNowPlaying();

        // initView creates the views and managePosition waits for their first layout, so every
        // view field used below exists from here on.
        initView(actualPointsCapped, isNextToMT, remainToTest, pointToTest, nowPlaying);
        managePosition();

        // The report button stays visible only for tester accounts.
        if (!DSAPreferences.isRoleTester(context)) {
            btnReport.setVisibility(View.GONE);
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close removes the decrypted lesson JSON, then trial users go to sign-in and
                // everyone else goes home.
                deleteDecryptedJson();
                if (DSAPreferences.isStudyTrial(context)) {
                    goToSignIn();
                } else {
                    goToHome();
                }
            }
        });

        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReport();
                // Disabled and greyed after one tap, so each summary sends at most one report.
                btnReport.setEnabled(false);
                btnReport.setTextColor(getResources().getColor(R.color.grey_overlay));
                showReportSuccess();
            }
        });

        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayLayout.setVisibility(View.VISIBLE);
                // If the server already set the next lesson to a repeat, entry opens directly;
                // otherwise the server is asked first and onRepeatedLessonSuccess navigates.
                if (newDsaStudyRecordResponse.getData().getNowPlaying().getLessonType().equals("repeat_lesson")) {
                    newStudyPathManager.setCurrentLessonType("repeat_lesson");
                    mListener.onFragmentFinish(SummaryScreenFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
                } else {
                    sendLessonRepeated();
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayLayout.setVisibility(View.VISIBLE);
                // lessonType is the final copy taken from the response's now-playing entry at the
                // top of this method.
                lessonTypeValidation("buttonNextLesson");
                if (lessonType.equalsIgnoreCase("mastery_test") || lessonType.equalsIgnoreCase("masterytest")) {
                    DSAPreferences.setDsaStudyRecordResponse(context, newDsaStudyRecordResponse);
                    mListener.onFragmentFinish(SummaryScreenFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_MT_RESULT, true);
                } else if (lessonType.equalsIgnoreCase("review_exit_test_unlocked")
                        || lessonType.equalsIgnoreCase("pending_exit_test")) {
                    DSAPreferences.setDsaStudyRecordResponse(context, newDsaStudyRecordResponse);
                    mListener.onFragmentFinish(SummaryScreenFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_CT_RESULT, true);
                } else {
                    // Other lesson types build a manager for the next lesson from the response's
                    // now-playing entry, carrying the certification level and mastery test trial
                    // and point over from the current manager, then verify its zip;
                    // onCheckSumFinish continues from there.
                    newStudyPathManager = new NewStudyPathManager(
                            context,
                            newDsaStudyRecordResponse.getData().getNowPlaying(),
                            newStudyPathManager.getCurrentCertificationLevel(),
                            newStudyPathManager.getCurrentMasteryTestTrial(),
                            newStudyPathManager.getCurrentMasteryTestPoint()
                    );
                    downloadManager.startZipChecksum(
                            context,
                            newStudyPathManager.getCurrentLessonJson()
                    );
                }
            }
        });

        // The score starts at the full lesson points and counts down; points show the remaining
        // total to the test with thousands separators, e.g. 12,500.
        neoScore.setText(String.valueOf(pointsAfterLesson));
        neoPoints.setText(String.format("%,d", remainToTest));
        scoreBeforeAnim = pointsAfterLesson;

        Log.d("XXXLESSON", "onStudyRecordResponseSuccess - percentage: " + percentage + " lottieDur: " + lottieScore.getDuration());

        // Zero percent gives 0 ms, so the second stage starts at once and the score countdown
        // falls back to its 50 ms floor.
        currentDuration = lottieDuration * percentage / 100;

        additionalProperty = newDsaStudyRecordResponse.getData().getAdditionalProperty();
        textSummaryMessage = additionalProperty.getLabel().getMessage();
        // An empty message leaves the text blank, and onFinishedSmileyAnim then skips showing it.
        if (!textSummaryMessage.equalsIgnoreCase("")) {
            neoMessage.setText(textSummaryMessage);
        }

        lottieScore.addLottieOnCompositionLoadedListener(new LottieOnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                // Seeks the wave so the frames left to play match the percentage; e.g. max frame
                // 120 at 80 percent gives 120 - 96 = 24, leaving 96 frames for the resume.
                lottieFrame = (int) lottieScore.getMaxFrame() - (int) lottieScore.getMaxFrame() * percentage / 100;
                lottieScore.setFrame(lottieFrame);
                Log.d("LottieAnimn", "After - lottieScore.frame = " + lottieScore.getFrame() + " - maxFrame: " + lottieScore.getMaxFrame());

                Log.d("Summary", "currentLessonType: " + newStudyPathManager.getCurrentLessonType());
                // When the server asks for a vote the rating dialog runs first and its outcome
                // starts the animation; otherwise the animation starts after 3 seconds.
                if (newDsaStudyRecordResponse.getData().getAdditionalProperty().getMyLessonVoteShow() == 1) {
                    showRateLessonDialog();
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startSummaryAnim();
                        }
                    }, 3000);
                }
            }
        });

        // Replaces the manager with one built from the response's additional property; its repeat
        // and next flags decide whether the two buttons can be tapped, and the Next handler reads
        // this replacement when tapped.
        newStudyPathManager = new NewStudyPathManager(context, newDsaStudyRecordResponse.getData().getAdditionalProperty());
        btnRepeat.setEnabled(newStudyPathManager.isRepeat());
        btnNext.setEnabled(newStudyPathManager.isNextLesson());
    }

    /**
     * Second half of the summary, called from the rating and save paths or after a 3 s delay. It
     * resumes the wave, fires confetti once and counts the score down. After currentDuration it
     * starts the rocket and the points countdown, then shows the smiley 3 s later.
     */
    private void startSummaryAnim() {
        // At 0 percent the wave already sits on its last frame and is not resumed.
        if (lottieScore.getFrame() < lottieScore.getMaxFrame()) {
            lottieScore.resumeAnimation();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                /**
                 * Make score view invisible
                 */
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The score hides one second into the second stage, after its countdown
                        // has had currentDuration to run.
                        neoScore.setVisibility(View.INVISIBLE);
                    }
                }, 1000);

                landscapeProgress.updateRocket();
                landscapeProgress.rocketProgressAnim();
                pointsAnim(remainToTest, pointsAfterLesson, actualPointsCapped, isNextToMT, nowPlaying);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        smileyAnim(textSummaryMessage, additionalProperty);
                    }
                }, 3000);
            }
        }, currentDuration);

        if (!alreadyShotConfetti) {
            alreadyShotConfetti = true;
            float startX, startY, velocityX, velocityY;
            float rocketX = landscapeProgress.getXOfRocket();
            float rocketY = landscapeProgress.getYOfRocket();

            startX = lottieScore.getX() + (lottieScore.getMeasuredWidth() / 2F);
            // Confetti starts at the wave's horizontal centre, a ninth of its height above its
            // bottom edge.
            startY = (lottieScore.getY() + lottieScore.getMeasuredHeight()) - (lottieScore.getMeasuredHeight() / 9f);

            // velocityX ends as rocket centre X minus startX, so pieces drift toward the rocket
            // sideways; velocityY is the rocket centre's absolute Y, not a difference. E.g. startX
            // 540 and rocket centre 300 give velocityX -240.
            velocityX = rocketX + (landscapeProgress.rocketView.getMeasuredWidth() / 2F);
            velocityX = startX - velocityX;
            velocityX = velocityX * -1;
            velocityY = rocketY + (landscapeProgress.rocketView.getMeasuredHeight() / 2F);

            long confettiDuration = currentDuration;

            // Above 50 percent the burst lasts 70 percent of currentDuration, e.g. 2399 ms becomes
            // 1679 ms; otherwise it lasts the full currentDuration.
            if (percentage > 50) {
                confettiDuration = confettiDuration * 70 / 100;
                startCustomConfetti(startX, startY, velocityX, velocityY, confettiContainer, percentage, confettiDuration);
            } else {
                startCustomConfetti(startX, startY, velocityX, velocityY, confettiContainer, percentage, confettiDuration);
            }
        }

        final Handler timerHandler = new Handler();

        /**
         * Score decrement value
         */
        long durationPoint;
        // The 50 ms floor keeps durationPoint / 50 at least 1, so the division below never divides
        // by zero.
        if (currentDuration < 50) {
            durationPoint = 50;
        } else {
            durationPoint = currentDuration;
        }

        Log.d("CURRENTDURATION", "run - durationPoint: " + durationPoint + ", current: " + currentDuration + " lottieScore: " + lottieDuration);

        // The step per 50 ms tick is the points over the number of ticks in the wave time, at
        // least 1; e.g. 120 points over 2399 ms: 2399 / 50 = 47 ticks, 120 / 47 = 2 per tick.
        long subtractAmount = pointsAfterLesson / (durationPoint / 50);
        subtractAmount = subtractAmount <= 1 ? 1 : subtractAmount;

        long finalSubtractAmount = subtractAmount;
        timerHandler.postDelayed(new Runnable() {
            public void run() {
                // Zero ends the countdown; a value pushed below zero by the last step is reset to
                // 0 and shown before stopping, so negatives never appear. E.g. 7 with step 3 shows
                // 4, 1, then 0.
                if (scoreBeforeAnim == 0) {
                    neoScore.setText(String.format("%,d", scoreBeforeAnim));
                    timerHandler.removeCallbacks(this);
                } else if (scoreBeforeAnim < 0) {
                    scoreBeforeAnim = 0;
                    neoScore.setText(String.format("%,d", scoreBeforeAnim));
                    timerHandler.removeCallbacks(this);
                } else {
                    scoreBeforeAnim -= finalSubtractAmount;
                    if (scoreBeforeAnim >= 0) {
                        neoScore.setText(String.format("%,d", scoreBeforeAnim));
                    }
                    timerHandler.postDelayed(this, 50);
                }
            }
        }, 0);
    }

    @Override
    public void onStudyRecordResponseFailed(String message) {
        mProgressDialog.dismiss();
        // Appends the server message and offers retry or home.
        String messageStudyRecordSendFailed = getString(R.string.message_study_record_failed) + message;
        showFailedSendStudyRecordDialog(context, messageStudyRecordSendFailed);
    }

    @Override
    public void onOkClicked(ErrorDialogFragment dialog) {
        // Leaves for home with false as the final flag, unlike goToHome, which passes true.
        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
    }

    @Override
    public void onCancelClicked(ErrorDialogFragment dialog) {

    }

    @Override
    public void onSavedStart() {
        mProgressDialog.setMessage(getString(R.string.message_send_data));
        mProgressDialog.show();
    }

    @Override
    public void onSavedSuccess(MyLessonsSavedResponse ktStudyPathModel) {
        mProgressDialog.dismiss();
        // A saved rating or lesson resumes the summary animation.
        startSummaryAnim();
    }

    @Override
    public void onSavedFailed(String message) {
        mProgressDialog.dismiss();
        FragmentManager fm = getFragmentManager();
        CustomAlertDialog alertDialog = CustomAlertDialog.newInstance(context, "Error", message)
                .setButton("Retry", "Cancel", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        // Retry resends the save request last built and kept in the field; cancel
                        // resumes the animation.
                        downloadManager.saveMyLessons(myLessonsSaved, context);
                    }

                    @Override
                    public void onNegativePressed() {
                        startSummaryAnim();
                    }
                });
        if (fm != null) {
            alertDialog.show(fm, "custom_alert_dialog");
        }
    }

    @Override
    public void onGetStart() {


    }

    @Override
    public void onGetSuccess(MyLessonsGetResponse myLessonsGetResponse) {


    }

    @Override
    public void onGetFailed(String message) {

    }

    @Override
    public void onGetMyLessonsStart() {
        mProgressDialog.setMessage(getString(R.string.message_fetch_data));
        mProgressDialog.show();
    }

    @Override
    public void onGetMyLessonsSuccess(MyLessonsData myLessonsData) {
        mProgressDialog.dismiss();
        String ok = context.getResources().getString(R.string.button_ok);
        String cancel = context.getResources().getString(R.string.button_cancel);
        // Uses the fetched list size as the saved count, with the limit still taken from the study
        // record response.
        showSecondSaveLessonDialog(myLessonsData.getData().getMyLessons().size(),
                newDsaStudyRecordResponse.getData().getAdditionalProperty().getMaxMyLesson(),
                ok,
                cancel);
    }

    @Override
    public void onGetMyLessonsFailed(String message) {
        mProgressDialog.dismiss();
        FragmentManager fm = getFragmentManager();
        CustomAlertDialog alertDialog = CustomAlertDialog.newInstance(context, "Error", message)
                .setButton("Retry", "Cancel", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        // Retry refetches in edit mode; cancel resumes the summary animation
                        // instead.
                        downloadManager.getMyLessonsData(context, "edit");
                    }

                    @Override
                    public void onNegativePressed() {
                        startSummaryAnim();
                    }
                });
        if (fm != null) {
            alertDialog.show(fm, "custom_alert_dialog");
        }
    }
}
