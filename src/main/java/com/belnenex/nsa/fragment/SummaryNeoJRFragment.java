/*
 * Runs the summary screen shown after a lesson. onCreate reads the saved study record from TinyDB
 * and builds the managers. When onViewGenerated fires, the record is sent through DownloadManager
 * if the user is signed in. The server response either sends the user straight to a mastery-test
 * or exit-test result screen, or drives the points, water-level and rocket animations and enables
 * the repeat and next buttons. After the animation or audio ends, an info-box dialog or a
 * five-second countdown leads either to a repeat request or to the checksum, download and extract
 * chain for the next lesson. The listener callbacks share dsaStudyRecordResponse,
 * newStudyPathManager, isForceRepeat, the countdown timer and two reused progress dialogs.
 */
package com.belnenex.nsa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bugsnag.android.Bugsnag;
import com.google.gson.Gson;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.SignInActivity;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.DownloadListener;
import com.belnenex.nsa.listener.ExtractListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.MasteryTestListener;
import com.belnenex.nsa.listener.RepeatedLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.StudyPathManager;
import com.belnenex.nsa.manager.SummaryNeoJRViewManager;
import com.belnenex.nsa.model.DsaNextStudy;
import com.belnenex.nsa.model.DsaStudyRecord;
import com.belnenex.nsa.model.MasteryTestModel;
import com.belnenex.nsa.model.NewDsaStudyRecordResponse;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.TinyDB;

import java.io.File;
import java.util.List;

/**
 * Implements every listener its managers call back on, so the view manager, FileManager and
 * DownloadManager all report into this single instance.
 */
public class SummaryNeoJRFragment extends Fragment
        implements SummaryNeoJRViewManager.SummaryNeoJRListener,
        ExtractListener,
        DownloadListener, MasteryTestListener, StudyRecordResponseListener, RepeatedLessonListener, ErrorDialogFragment.OnDialogFragmentClickListener{
    private SummaryNeoJRViewManager summaryNeoJRViewManager;
    private RelativeLayout rootView;
    private FragmentListener fragmentListener;
    private MainActivity mainActivity;
    /**
     * Set in onCreate when the screen starts in landscape. The next onViewGenerated clears it and
     * returns early, so that pass sends no study record and wires no buttons.
     */
    private boolean isOrientationChange = false;
    private DownloadManager downloadManager;
    private FileManager fileManager;
    private NewStudyPathManager newStudyPathManager;
    /**
     * progressDialog is the spinner used for checksum, extract, study record, mastery test and
     * repeat requests. progressDownloadDialog is the horizontal bar fed by onDownloadProgress.
     */
    private ProgressDialog progressDownloadDialog,progressDialog;
    /**
     * Assigned only in the summary branch of onStudyRecordResponseSuccess. getNextStudy,
     * repeatLesson, checkInfoBoxDialog and onAnimationFinished read it after that point.
     */
    private NewDsaStudyRecordResponse dsaStudyRecordResponse;
    /**
     * Read from TinyDB under "studyRecord" in onCreate, but only when the screen is not in
     * landscape. sendStudyRecord sends it, and its lesson type is compared in the response
     * handler.
     */
    private DsaStudyRecord dsaStudyRecord;
    private TinyDB tinyDB;
    private String previousFragment;
    /**
     * Holds the most recent auto-advance timer. startCountDownAutoNextLesson replaces it on each
     * call, and onDestroyView and stopCountDownAutoNextLesson cancel it.
     */
    private CountDownTimer countDownAutoNextLesson;
    /**
     * True when the latest response disallows next. The end of an animation then plays try-again
     * audio, and the countdown calls repeatLesson instead of getNextStudy.
     */
    private boolean isForceRepeat = false;
    /**
     * Holds the info-box dialog built by showAlertDialog, shown under the tag
     * "custom_alert_dialog".
     */
    private CustomAlertDialog customAlertDialog;
    public void addPreviousFragmentTag(String tag){
        this.previousFragment = tag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // mainActivity is cast only when the host implements FragmentListener. onCreate
        // dereferences mainActivity, so the host must be a MainActivity that also implements
        // FragmentListener.
        if (context instanceof FragmentListener) {
            fragmentListener = (FragmentListener) context;
            mainActivity = (MainActivity) context;

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentListener = null;
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops a pending onFinish from running getNextStudy or repeatLesson after
        // the view is gone. Those methods use requireContext and the view manager.
        if (countDownAutoNextLesson != null) {
            countDownAutoNextLesson.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bugsnag is started on every onCreate of this fragment, before any report can be sent
        // from it.
        Bugsnag.start(requireContext());
        tinyDB = new TinyDB(requireContext());
        fileManager = new FileManager(requireContext(),this);
        progressDialog = new ProgressDialog(requireContext());
        progressDownloadDialog = new ProgressDialog(requireContext());
        newStudyPathManager = new NewStudyPathManager(requireContext());
        summaryNeoJRViewManager = new SummaryNeoJRViewManager(requireContext(),this);
        // The same fragment is passed for each of the four listener parameters, so download,
        // mastery-test, study-record and repeat results all come back here.
        downloadManager = new DownloadManager(this,this,this, this);
        // Force portrait; the fragment is recreated after the rotation
        if (mainActivity.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isOrientationChange = true;
            return;
        }
        // Only reached when the screen is not in landscape. After the early return above,
        // dsaStudyRecord stays null in this instance.
        dsaStudyRecord = (DsaStudyRecord) tinyDB.getObject("studyRecord",DsaStudyRecord.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_summary_neo_jr, container, false);
        rootView = view.findViewById(R.id.rootView);
        // init only starts the view manager. The screen's logic waits for the onViewGenerated
        // callback.
        summaryNeoJRViewManager.init();
        customBackground();
        return view;
    }

    /**
     * Fires before the manager builds any view, so there is nothing to wire yet; the screen's
     * work starts in onViewGenerated.
     */
    @Override
    public void onGenerateView() {
        Log.d("Summary", "onGenerateView - building the summary views");
    }

    @Override
    public void onViewGenerated() {
        // Consumes the flag set in onCreate, so only the first onViewGenerated after a forced
        // rotation is skipped.
        if (isOrientationChange) {
            isOrientationChange = false;
            return;
        }

        /*
          send the study record if the user is signed in
         */
        if (tinyDB.getBoolean("isSignedIn")) {
            sendStudyRecord();
        }

        // The overlay stays on until a failure callback or startCountDownAutoNextLesson turns it
        // off.
        summaryNeoJRViewManager.setEnableOverlay(true);
        // Each button stops the countdown first, so a pending auto-advance cannot fire after the
        // user has made a choice.
        summaryNeoJRViewManager.buttonClose.setOnClickListener(view -> {
            stopCountDownAutoNextLesson();
            if (DSAPreferences.isStudyTrial(requireContext())){
                // close button study trial go to sign in screen
                goToSignIn();
            }else{
                goToHome();
            }

        });
        summaryNeoJRViewManager.buttonRepeat.setOnClickListener(view -> {
            // Repeat and next turn the overlay back on while their request or checksum is in
            // progress.
            summaryNeoJRViewManager.setEnableOverlay(true);
            stopCountDownAutoNextLesson();
            repeatLesson();
        });
        summaryNeoJRViewManager.buttonNext.setOnClickListener(view -> {
            summaryNeoJRViewManager.setEnableOverlay(true);
            stopCountDownAutoNextLesson();
            getNextStudy();
        });
    }

    @Override
    public void onAudioComplete() {
        // after play audio check info box
        checkInfoBoxDialog();
    }

    @Override
    public void onAnimationFinished(String param) {
        // Animation Complete
        // stars > Spin Love Animation
        // point > Spin Love Animation
        // else next action check checkInfoBoxDialog
        if (param.equalsIgnoreCase("stars") || param.equalsIgnoreCase("point")) {
            if (dsaStudyRecordResponse != null) {
                if (dsaStudyRecordResponse.getData().additionalProperty.isShowAnimation()) {
                    summaryNeoJRViewManager.spinLove();
                    return;
                }
            }
        }

        // For a forced repeat, only the try-again audio plays here. The info-box check is not
        // reached on this path.
        if (isForceRepeat) {
            summaryNeoJRViewManager.playAudioTryAgain();
            return;
        }

        // after animation finished check info box
        checkInfoBoxDialog();
    }

    @Override
    public void onExtractFinish(String[] response) {
        // The spinner is dismissed for every status code, including codes not handled below.
        progressDialog.dismiss();
        // response[0] is parsed as an integer status, and a non-numeric value throws
        // NumberFormatException. Status 0 goes on to the next lesson, and 2 or -1 shows
        // response[1] in a toast. Any other code only closes the dialog.
        if (Integer.parseInt(response[0]) == 0) {
            // if extracting is successful
            goToNextLesson();
        } else if (Integer.parseInt(response[0]) == 2) {
            Toast.makeText(requireContext(),"Error extracting content: " + response[1], Toast.LENGTH_LONG).show();
        } else if (Integer.parseInt(response[0]) == -1) {
        Toast.makeText(requireContext(),"Error extracting content: " + response[1], Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onExtractStart() {
        showProgressDialog(getString(R.string.message_extract));
    }

    @Override
    public void onDownloadFinish(String[] response) {

        // The overlay and the download dialog are cleared before branching, whatever the outcome.
        summaryNeoJRViewManager.setEnableOverlay(false);
        progressDownloadDialog.dismiss();

        // getWhatToDownload names which request just finished. Only the two cases below are
        // handled, and any other value does nothing.
        switch (downloadManager.getWhatToDownload()) {
            case "download_lesson_zip":
                if (Integer.parseInt(response[0]) == 200) {
                    // The path matches the one used in downloadZip. For a lesson json named "L1",
                    // the file "L1.zip" is read from the zipped folder and unpacked into the unzip
                    // folder, and the result arrives in onExtractFinish.
                    fileManager.extractZipAsync(fileManager.getDownloadZippedFolder() + "/" + newStudyPathManager.getCurrentLessonJson() + ".zip", fileManager.getDownloadUnzipFolder());
                } else {
                    // Any status other than 200 shows the code and message, and nothing is
                    // extracted.
                    Toast.makeText(requireContext(), "Error: " + response[0] + " - " + response[1], Toast.LENGTH_LONG).show();
                }
                break;
            case "download_study_path":
                // Rebuilds the path manager from the current study path after a study path
                // download.
                newStudyPathManager = new NewStudyPathManager(requireContext(), StudyPathManager.getCurrentStudyPath(requireContext()));
                break;
        }
    }

    @Override
    public void onDownloadStart() {
        showProgressDownloadDialog(getString(R.string.message_download));
    }



    @Override
    public void onDownloadCancel() {
        summaryNeoJRViewManager.setEnableOverlay(false);
        progressDownloadDialog.dismiss();
    }

    @Override
    public void onDownloadFailure(int errorCode, String errorMessage) {
        summaryNeoJRViewManager.setEnableOverlay(false);
        progressDownloadDialog.dismiss();
        Toast.makeText(requireContext(), "Error: " + errorMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDownloadProgress(long sizeCurrent, long sizeFinal, int progress) {
        // The label shows bytes so far over total bytes, both formatted by AppUtil.bytesToStr,
        // while the bar takes the percentage.
        progressDownloadDialog.setProgressNumberFormat(AppUtil.bytesToStr(sizeCurrent) + "/" + AppUtil.bytesToStr(sizeFinal));
        progressDownloadDialog.setProgress(progress);
    }

    @Override
    public void onCheckSumStart() {
        showProgressDialog(getString(R.string.message_load));
    }

    @Override
    public void onCheckSumFinish(boolean isMatch) {

        progressDialog.dismiss();
        // getWhatToCheckSum names which checksum just finished.
        switch (downloadManager.getWhatToCheckSum()) {
            case "checksum_lesson_zip":

                Log.d("ChecksumZip", "onCheckSumFinish: Zip");
                // A zip mismatch triggers a fresh download.
                if (!isMatch) {
                    downloadZip();
                } else {
                    // A matching zip still needs its unzipped folder, named after the lesson json.
                    // If the folder is missing, the zip is downloaded again, and onDownloadFinish
                    // then extracts it.
                    if (FileManager.dirChecker(FileManager.getDownloadUnzipFolder(requireContext()) + File.separator + newStudyPathManager.getCurrentLessonJson())) {
                        goToNextLesson();
                    } else {
                        downloadZip();
                    }
                }
                break;
            case "checksum_study_path":
                Log.d("ChecksumStudyPath", "onCheckSumFinish: StudyPath");
                // On a mismatch, the study path is downloaded again. The file name comes from the
                // temporary certificate data when the certificate menu is in use, and from
                // StudyPathManager otherwise.
                if (!isMatch) {
                    if (DSAPreferences.useCertMenu(requireContext())) {
                        downloadManager.downloadStudyPath(requireContext(), downloadManager.getCurrentUrlDownloadStudyPath(), DSAPreferences.getTempCertData(requireContext()).getCurrentStudyPath());
                    } else {
                        downloadManager.downloadStudyPath(requireContext(), downloadManager.getCurrentUrlDownloadStudyPath(), StudyPathManager.getCurrentStudyPath(requireContext()));
                    }
                } else {
                    // When the checksum matches but the study path file is missing locally, the
                    // value stored under that path's key is set to an empty string.
                    if (!FileManager.checkFile(FileManager.getDownloadFolder(requireContext()) + File.separator + StudyPathManager.getCurrentStudyPath(requireContext()))) {
                        tinyDB.putString(StudyPathManager.getCurrentStudyPath(requireContext()), "");
                    }
                }
                break;
        }
    }

    @Override
    public void onCheckSumFailed(String toast) {
        summaryNeoJRViewManager.setEnableOverlay(false);
        progressDialog.dismiss();
        Toast.makeText(requireContext(), toast, Toast.LENGTH_SHORT).show();
    }

    //Mastery Test Start
    @Override
    public void onMasteryTestStart() {
        // Shows the spinner until onMasteryTestSuccess or onMasteryTestFailed dismisses it.
        showProgressDialog(getString(R.string.fetching_data));
    }

    @Override
    public void onMasteryTestSuccess(MasteryTestModel data) {
        progressDialog.dismiss();
        fragmentListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_MT_RESULT, true);
    }

    @Override
    public void onMasteryTestFailed(String message) {
        summaryNeoJRViewManager.setEnableOverlay(false);
        progressDialog.dismiss();
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        // The dialog reports back to this fragment, and its OK button leads to onOkClicked and
        // home. Making it non-cancelable leaves OK or cancel as the only way out.
        ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(
                this,
                getString(R.string.failed_get_lesson),
                getString(R.string.connection_failed),
                "error_dialog_tag_internal_server_error");

        errorDialogFragment.setCancelable(false);
        errorDialogFragment.show(fragmentManager, "dialog");
    }
    //Mastery Test End

    //Repeat Start
    @Override
    public void onRepeatedLessonSuccess() {
        summaryNeoJRViewManager.setEnableOverlay(false);
        progressDialog.dismiss();
        // Marks the manager so the entry screen treats the next lesson as a repeat.
        newStudyPathManager.setCurrentLessonType("repeat_lesson");

        // set SPM level lesson
        Float currentLevel = Float.parseFloat(DSAPreferences.getInstance(requireContext()).getCurrentLevel());
        newStudyPathManager.setCurrentShufflerLevel(currentLevel);

        Log.d("XXXINFO", "onRepeatedLessonSuccess CURRENT SL: " + currentLevel
                + "\nnewSPM: " + newStudyPathManager.getCurrentShufflerLevel());

        fragmentListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
    }

    @Override
    public void onRepeatedLessonFailed(String what) {
        summaryNeoJRViewManager.setEnableOverlay(false);
        progressDialog.dismiss();

        // Offers retry only. Each retry calls sendRepeatLesson again, which ends in this callback
        // or in onRepeatedLessonSuccess.
        CustomAlertDialog alertDialog = CustomAlertDialog.newInstance(
                requireContext(),
                getString(R.string.title_error),
                what).setButton(getString(R.string.button_retry), "", new CustomAlertDialogListener() {
            @Override
            public void onPositivePressed() {
                sendRepeatLesson();
            }

            @Override
            public void onNegativePressed() {

            }
        });
        alertDialog.show(getChildFragmentManager(), alertDialog.getTag());

    }

    private void sendReport(){
        // Sends a handled RuntimeException to Bugsnag as the report. No lesson data is attached to
        // it.
        Bugsnag.notify(new RuntimeException("Lesson Reported!"));
    }

    private void showReportSuccess (){
        // Shows fixed success text. Both button handlers are empty.
        CustomAlertDialog alertDialog = CustomAlertDialog.newInstance(
                requireContext(),
                "Success",
                "Report sent.").setButton(getString(R.string.button_ok), "", new CustomAlertDialogListener() {
            @Override
            public void onPositivePressed() {

            }

            @Override
            public void onNegativePressed() {


            }
        });
        alertDialog.show(getChildFragmentManager(), alertDialog.getTag());

    }
    //Repeat End

    @Override
    public void onStudyRecordResponseSuccess(NewDsaStudyRecordResponse response) {

        // The spinner from sendStudyRecord is closed before the response is examined.
        progressDialog.dismiss();
        if (DSAPreferences.isRoleTester(requireContext())) {
            Toast.makeText(requireContext(), "Send Study Record Success", Toast.LENGTH_SHORT).show();
        }

        // type lesson check
        String lessonType = response.getData().getNowPlaying().getLessonType();
        // A review-mastery-test response saved by an earlier pass of this handler, or null if none
        // is stored.
        NewDsaStudyRecordResponse responseRev = DSAPreferences.getDsaStudyRecordResponseRevMT(requireContext());

        Log.d("DsaStudyRecord", "Study Record Response: " + new Gson().toJson(response));
        Log.d("DsaStudyRecord", "responseRev: " + new Gson().toJson(responseRev));
        // This check runs before the lesson type is examined. A stored review response with
        // summary points equal to 1 stores the new response, clears the stored review, and goes to
        // the mastery-test result with the extra false flag.
        if (responseRev != null && responseRev.getData().getAdditionalProperty().getSummary().getPoints() == 1) {
            DSAPreferences.setDsaStudyRecordResponse(requireContext(), response);
            DSAPreferences.setDsaStudyRecordResponseRevMT(requireContext(), null);

            fragmentListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_MT_RESULT, true, false);
            return;
        }

        // A review mastery test is stored twice: as the review response that the check above reads
        // on a later pass, and as the current response.
        if (lessonType.equalsIgnoreCase("review_mastery_test")) {
            // if review mastery test go to quiz
            DSAPreferences.setDsaStudyRecordResponseRevMT(requireContext(), response);
            DSAPreferences.setDsaStudyRecordResponse(requireContext(), response);
            fragmentListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_MT_RESULT, true);
        } else if (lessonType.equalsIgnoreCase("review_exit_test_unlocked")
        || lessonType.equalsIgnoreCase("review_exit_test")
                || (lessonType.equalsIgnoreCase("pending_exit_test"))) {
            // if lesson type is an exit test review or pending exit test go to lesson complete
            DSAPreferences.setDsaStudyRecordResponse(requireContext(), response);
            fragmentListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_CT_RESULT, true, false);
        } else {
            // A plain mastery test still goes to the mastery-test result when the record just sent
            // was a review mastery test. Otherwise control falls through to the summary animation.
            if ((lessonType.equalsIgnoreCase("mastery_test") || lessonType.equalsIgnoreCase("masterytest")) && dsaStudyRecord.getLessonType().equalsIgnoreCase("review_mastery_test")) { // if original mastery test go to quiz
                Log.d("VOLUNTARY", "voluntary review mt = true - 2");
                DSAPreferences.setDsaStudyRecordResponse(requireContext(), response);
                fragmentListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_MT_RESULT, true, false);
            } else {
                // Only this branch sets dsaStudyRecordResponse and the buttons' enabled state.
                dsaStudyRecordResponse = response;
                DsaNextStudy.AdditionalProperty additionalProperty = dsaStudyRecordResponse.getData().getAdditionalProperty();
                DsaNextStudy.Summary summary = dsaStudyRecordResponse.getData().getAdditionalProperty().getSummary();

                // point
                float pointActualCapped = summary.getActualPointsCapped();
                float pointUntilToday = summary.getTotalPointUntilToday();
                float pointToPass = summary.getTotalPointToPass();
                float pointPercentage = summary.getPercentage();

                // calculate min max point
                float minWaterLevel = pointUntilToday - pointActualCapped;
                float maxWaterLevel = (pointUntilToday / pointToPass) * 100;
                float waterLevelAmount = maxWaterLevel;

                int score = (int) minWaterLevel;

                Log.d("Summary", "SUMMARY - RESPONSE: " + new Gson().toJson(response));
                Log.d("Summary", "SUMMARY POINT INFO - " +
                        "minWaterLevel: " + (minWaterLevel / pointToPass) * 100 +
                        " | maxWaterLevel: " + waterLevelAmount +
                        " | pointActualCapped: " + pointActualCapped +
                        " | pointUntilToday: " + pointUntilToday +
                        " | pointToPass: " + pointToPass +
                        " | point score: " + score +
                        " | point score finish: " + pointUntilToday
                );

                summaryNeoJRViewManager.addToRoot(rootView);
                // The water level is set from 0 to the pass percentage, and the rocket starts at
                // altitude 0, before the delayed animations run.
                summaryNeoJRViewManager.setWaterWaveLevel(0, waterLevelAmount);
                summaryNeoJRViewManager.setRocketAltitude(0);
                summaryNeoJRViewManager.setPointsScore(score);

                // A zero delay still queues the lambda on the current thread's looper. It runs
                // after this callback returns, once addToRoot and the initial values have been
                // applied.
                new Handler().postDelayed(() -> {
                    // With the numbers above, the water rises by -(60 / 200) = -0.3, and the
                    // points counter gets 60, the total so far.
                    summaryNeoJRViewManager.raiseWaterWaveLevel(-(pointUntilToday / pointToPass));
                    summaryNeoJRViewManager.launchRocket(pointPercentage);
                    summaryNeoJRViewManager.increasePoints((int) pointUntilToday);
                }, 0);

                isForceRepeat = !additionalProperty.isAllowNext();



                // The path manager is rebuilt from the response's additional property.
                // getNextStudy later carries its certification level and mastery-test values into
                // the next lesson.
                newStudyPathManager = new NewStudyPathManager(requireContext(), additionalProperty);
                // Both buttons follow the server flags. When allowNext is false, only repeat can
                // be used, and the countdown also chooses repeat.
                summaryNeoJRViewManager.buttonRepeat.setEnabled(additionalProperty.isAllowRepeat());
                summaryNeoJRViewManager.buttonNext.setEnabled(additionalProperty.isAllowNext());
            }
        }
    }

    @Override
    public void onStudyRecordResponseFailed(String toast) {
        progressDialog.dismiss();
        // Retry sends the same record again, and cancel leaves for home.
        CustomAlertDialog alertDialog = CustomAlertDialog.newInstance(
                requireContext(),
                getString(R.string.title_error),
                toast).setButton(getString(R.string.button_retry), getString(R.string.button_cancel), new CustomAlertDialogListener() {
            @Override
            public void onNegativePressed() {
                goToHome();
            }

            @Override
            public void onPositivePressed() {
                sendStudyRecord();
            }
        });
        alertDialog.show(getChildFragmentManager(), alertDialog.getTag());
    }

    @Override
    public void onOkClicked(ErrorDialogFragment dialog) {
        // OK on the error dialog goes home, passing false where goToHome passes true.
        fragmentListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_HOME,
                false);
    }

    @Override
    public void onCancelClicked(ErrorDialogFragment dialog) {

    }

    public void goToSignIn() {
        Intent intent = new Intent(requireContext(), SignInActivity.class);
        // SignInActivity is started before the listener finishes the current activity.
        startActivity(intent);
        fragmentListener.onActivityFinish();
    }


    public void goToHome() {
        fragmentListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_HOME,
                true);
    }

    private void goToNextLesson() {
        fragmentListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY,
                true);
    }

    private void getNextStudy() {

        // Reads the now-playing lesson from the last summary response. That field is set only by
        // the summary branch of onStudyRecordResponseSuccess.
        String lessonType = dsaStudyRecordResponse.getData().getNowPlaying().getLessonType();
        Log.d("SNJR", "onViewGenerated - lessonType: " + lessonType);

        // A mastery test, spelled either way and in any case, goes straight to the mastery-test
        // result.
        if (lessonType.equalsIgnoreCase("mastery_test") || lessonType.equalsIgnoreCase("masterytest")) {
            // mastery test goes to quiz
            DSAPreferences.setDsaStudyRecordResponse(requireContext(), dsaStudyRecordResponse);
            fragmentListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_MT_RESULT, true);
        } else if (lessonType.equalsIgnoreCase("review_exit_test_unlocked")
                || (lessonType.equalsIgnoreCase("pending_exit_test"))) {
            DSAPreferences.setDsaStudyRecordResponse(requireContext(), dsaStudyRecordResponse);
            fragmentListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_CT_RESULT, true);
        } else {
            // download next study
            newStudyPathManager = new NewStudyPathManager(requireContext(), dsaStudyRecordResponse.getData().getNowPlaying(), newStudyPathManager.getCurrentCertificationLevel(), newStudyPathManager.getCurrentMasteryTestTrial(), newStudyPathManager.getCurrentMasteryTestPoint());
            // Starts the chain onCheckSumStart and onCheckSumFinish, then downloadZip and
            // onDownloadFinish, then onExtractFinish, and finally goToNextLesson.
            downloadManager.startZipChecksum(requireContext(), newStudyPathManager.getCurrentLessonJson());
        }

    }

    private void repeatLesson() {
        stopCountDownAutoNextLesson();
        // An exact, case-sensitive match. When the server already reports a repeat lesson, the
        // entry screen opens without a request. Otherwise a repeat is requested and handled in
        // onRepeatedLessonSuccess or onRepeatedLessonFailed.
        if (dsaStudyRecordResponse.getData().getNowPlaying().getLessonType().equals("repeat_lesson")) {
            newStudyPathManager.setCurrentLessonType("repeat_lesson");
            fragmentListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
        } else {
            sendRepeatLesson();
        }
    }


    private void sendStudyRecord() {
        showProgressDialog(getString(R.string.message_send_study_record));
        // Tester accounts use the tester send. Either way the result arrives in
        // onStudyRecordResponseSuccess or onStudyRecordResponseFailed.
        if (DSAPreferences.isRoleTester(requireContext())) {
            downloadManager.sendStudyRecordTester(dsaStudyRecord, requireContext());
        } else {
            downloadManager.sendStudyRecord(dsaStudyRecord, requireContext());
        }
    }

    private void sendRepeatLesson() {
        // Turns the overlay on and shows the spinner, because this is also called from the retry
        // button of the failure dialog.
        summaryNeoJRViewManager.setEnableOverlay(true);
        showProgressDialog(getString(R.string.message_fetch_data));
        downloadManager.sendRepeatLesson(requireContext());
    }

    private void downloadZip() {
        // The file is saved as lesson json plus ".zip" in the zipped folder, the same path
        // onDownloadFinish extracts from.
        downloadManager.startDownloadRetrofit(requireContext(), newStudyPathManager.getCurrentLessonJson() + ".zip", fileManager.getDownloadZippedFolder(), newStudyPathManager.getCurrentLessonJson());
    }

    private void showProgressDialog(String message) {
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Both progress dialogs are non-cancelable, so only the callbacks that dismiss them can
        // close them.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void showProgressDownloadDialog(String message) {
        progressDownloadDialog.setMessage(message);
        progressDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDownloadDialog.setCancelable(false);
        progressDownloadDialog.show();
    }

    private void checkInfoBoxDialog() {
        // check response info box show
        DsaNextStudy.AdditionalProperty property = dsaStudyRecordResponse.getData().getAdditionalProperty();
        // A shown info box waits for the user. Its buttons decide, through actionType, whether the
        // countdown starts.
        if (property.getAlert().isShow()) { // check info box if true show dialog
            showAlertDialog(property.getAlert().getTitle(),
                    property.getAlert().getMessage(),
                    dsaStudyRecordResponse.getData().getAdditionalProperty().getAlert().getAction());
        } else { // if false start countdown auto next lesson info box
            startCountDownAutoNextLesson();
        }
    }

    private void startCountDownAutoNextLesson() {
        // Runs for 5000 ms with 1000 ms ticks. The ticks do nothing, so only onFinish matters,
        // after about five seconds.
        countDownAutoNextLesson = new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // isForceRepeat is read when the timer finishes, not when it starts.
                if (isForceRepeat){
                    repeatLesson();
                }else {
                    getNextStudy();
                }
            }
        }.start();

        // Turning the overlay off lets the user press a button while the countdown runs.
        summaryNeoJRViewManager.setEnableOverlay(false);
    }

    public void stopCountDownAutoNextLesson() {
        // Cancels only the timer held in the field. Each start replaces that reference.
        countDownAutoNextLesson.cancel();
    }


    private void showAlertDialog(String title, String body, List<DsaNextStudy.Action> actions) {

        // Button mapping, traced case by case: with two or more actions, positive runs actions[1]
        // and negative runs actions[0], and any further actions are ignored. With one action, a
        // single positive button runs it. With a null or empty list, an OK button restarts the
        // countdown.
        if (actions != null && !actions.isEmpty()) {
            if (actions.size() > 1) {
                customAlertDialog = CustomAlertDialog.newInstance(
                       requireContext(),
                        title,
                       body).setButton(actions.get(1).buttonName, actions.get(0).buttonName, new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        actionType(actions.get(1));
                    }

                    @Override
                    public void onNegativePressed() {
                        actionType(actions.get(0));
                    }
                });
                customAlertDialog.show(getChildFragmentManager(), "custom_alert_dialog");
            } else {
                customAlertDialog = CustomAlertDialog.newInstance(
                        requireContext(),
                        title,
                        body).setButton(actions.get(0).buttonName, "", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        actionType(actions.get(0));
                    }

                    @Override
                    public void onNegativePressed() {

                    }
                });
                customAlertDialog.show(getChildFragmentManager(), "custom_alert_dialog");
            }
        } else {
            customAlertDialog = CustomAlertDialog.newInstance(requireContext(),
                    title,
                    body).setButton(getString(R.string.button_ok), "", new CustomAlertDialogListener() {
                @Override
                public void onPositivePressed() {
                    startCountDownAutoNextLesson();
                }

                @Override
                public void onNegativePressed() {
                }
            });
            customAlertDialog.show(getChildFragmentManager(),"custom_alert_dialog");
        }

    }

    private void actionType(DsaNextStudy.Action action) {
        // A switch on a null actionType throws NullPointerException. "url" opens the link with
        // ACTION_VIEW, and "home" goes home; neither starts the countdown. Any other value starts
        // it.
        switch (action.actionType) {
            case "url":
                startActivity(
                        new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse(action.url)));
                break;
            case "home":
                goToHome();
                break;
            default:
                startCountDownAutoNextLesson();
                break;
        }
    }

    private void customBackground() {
        // The plan string is read from the saved user details.
        String certType = DSAPreferences.getUserDetails(requireContext()).acl.dsa.certificatePlan;

        // Null and any plan other than "neojr_plus", compared case-insensitively, get the default
        // background. Only "neojr_plus" gets its own background.
        if (certType == null) {
            ((MainActivity) requireActivity()).changeBackground(R.drawable.background);
            return;
        } else if (certType.equalsIgnoreCase("neojr_plus")) {
            ((MainActivity) requireActivity()).changeBackground(R.drawable.background_neojr_plus);
            return;
        }
        ((MainActivity) requireActivity()).changeBackground(R.drawable.background);
    }
}
