/*
 * Shows the outcome of a mastery test and, when the learner chooses to continue, gets the next
 * lesson ready before handing control back to the host activity. When the view is created, the
 * mastery test result is requested. initUI fills the screen from that result and enables the
 * next-lesson button only on a pass. Pressing that button runs a chain of asynchronous steps:
 * fetch the next study, verify the lesson zip checksum, download the zip if needed, extract it,
 * then finish to the lesson entry screen. Every step reports back through the listener methods of
 * this one instance. The steps share a single mProgressDialog, which most start callbacks replace
 * and the matching finish or failure callback dismisses. The lesson name used at each step comes
 * from newStudyPathManager.
 */
package com.belnenex.nsa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.DownloadListener;
import com.belnenex.nsa.listener.ExtractListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.GetNextStudyListener;
import com.belnenex.nsa.listener.GetStudyProgressListener;
import com.belnenex.nsa.listener.MasteryTestListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.StudyPathManager;
import com.belnenex.nsa.model.CertMenuData;
import com.belnenex.nsa.model.DsaFlowDataMaster;
import com.belnenex.nsa.model.DsaNextStudy;
import com.belnenex.nsa.model.DsaStudyProgress;
import com.belnenex.nsa.model.MasteryTestModel;
import com.belnenex.nsa.model.NewDsaStudyRecordResponse;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;

import java.io.File;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Implements five callback interfaces so that one DownloadManager, given this instance in four
 * listener roles, can route every stage of the lesson pipeline back to the overrides below.
 */
public class MasteryTestResultFragment extends Fragment implements DownloadListener, ExtractListener, GetStudyProgressListener, MasteryTestListener, GetNextStudyListener {
    /**
     * Bundle keys under which newInstance stores its two string arguments.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Starts empty and is overwritten only through addPreviousFragmentTag.
     */
    private String previousFragment = "";

    private FragmentListener mListener;

    /**
     * Captured in onAttach and used by every callback for dialogs, toasts and preferences;
     * onAttach runs before onCreate, so it is already set when onCreate builds the helpers from
     * it.
     */
    private Context context;

    private DownloadManager downloadManager;

    private AppUtil appUtil;

    private TextView textViewMtResultTitle;
    private TextView textViewMtResultSubtitle;
    private TextView textViewPercentageMt;

    private FancyButton buttonReview;
    private FancyButton buttonNextLesson;

    private Fonts fonts;

    private boolean isAlwaysDownloadContent = true;

    /**
     * Assigned from the server response in onGetStudyProgressSuccess.
     */
    private DsaStudyProgress dsaStudyProgress;
    /**
     * Taken from a study progress in setNextLesson; its status decides whether the flow advances
     * or the next button sends the user home.
     */
    private DsaStudyProgress.ExitTest exitTest;

    private CertMenuData certMenuData;
    private String certName;

    /**
     * Loaded from preferences in initUI, which then clears the stored copy.
     */
    private NewDsaStudyRecordResponse newDsaStudyRecordResponse;

    private StudyPathManager studyPathManager;
    private FileManager fileManager;

    /**
     * Shared by all asynchronous stages; the study progress, mastery test, download, checksum and
     * extract start callbacks each replace it with a new non-cancelable dialog, and the finish or
     * failure callbacks dismiss whichever instance is current.
     */
    ProgressDialog mProgressDialog;

    /**
     * Supplies the lesson json name used for the checksum, the unzip folder check, the zip
     * download and the extraction; it is replaced in onGetNextStudySuccess and checkTheNextLesson.
     */
    private NewStudyPathManager newStudyPathManager;

    public void addPreviousFragmentTag(String previousFragment){
        this.previousFragment = previousFragment;
    }

    public MasteryTestResultFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MasteryTestResultFragment.
     */
    public static MasteryTestResultFragment newInstance(String param1, String param2) {
        // Arguments go through setArguments so the framework can restore them if it recreates the
        // fragment.
        MasteryTestResultFragment fragment = new MasteryTestResultFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // context is non-null here because the fragment lifecycle calls onAttach before onCreate.
        fonts = new Fonts(context);

        fileManager = new FileManager(context, this);

        // One manager serves as the source for download, extract, study-progress, mastery-test and
        // next-study callbacks, all delivered to this fragment.
        downloadManager = new DownloadManager(this, this, this, this);

        appUtil = new AppUtil();

        // Tags crash reports with this screen's class name.
        Crashlytics.setString("Screen", this.getClass().getSimpleName());

        // This first manager is built only from stored state; onGetNextStudySuccess replaces it
        // with one built from the server's now-playing data.
        newStudyPathManager = new NewStudyPathManager(context);
        // certMenuData is loaded only in cert-menu mode and stays null otherwise, so the cert-only
        // branches later in this class depend on useCertMenu still being true when they run.
        if (DSAPreferences.useCertMenu(context)) {
            certMenuData = DSAPreferences.getTempCertData(context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mt_result, container, false);

        textViewMtResultTitle = view.findViewById(R.id.textViewMtResultTitle);
        textViewMtResultSubtitle = view.findViewById(R.id.textViewMtResultSubtitle);
        textViewPercentageMt = view.findViewById(R.id.textViewPercentageMt);

        buttonReview = view.findViewById(R.id.buttonReview);
        buttonNextLesson = view.findViewById(R.id.buttonNextLesson);

        FancyButton btn_close = view.findViewById(R.id.btn_mt_result_close);

        buttonReview.setCustomTextFont("Cera GR Bold.otf");
        buttonNextLesson.setCustomTextFont("Cera GR Bold.otf");

        textViewMtResultTitle.setTypeface(fonts.ceraMedium());
        textViewMtResultSubtitle.setTypeface(fonts.ceraLight());
        textViewPercentageMt.setTypeface(fonts.ceraBold());

        // Placeholder shown until initUI writes the server percentage, e.g. stored points of 85
        // show "85%".
        textViewPercentageMt.setText(DSAPreferences.getInstance(context).getCurrentPoints() + "%");

        // Generic congratulation texts, also overwritten by the server result in initUI.
        textViewMtResultTitle.setText(getResources().getString(R.string.congrats));
        textViewMtResultSubtitle.setText(getResources().getString(R.string.congrats_mt));

        // Closing always goes home with a false flag, while goToHome passes true.
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onFragmentFinish(MasteryTestResultFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
            }
        });

        // Starts the next-lesson chain; setNextLesson and setNextLessonCert can replace this
        // listener with one that goes home.
        buttonNextLesson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadManager.getNextStudy(context);
            }
        });

        // Requested on every view creation; onMasteryTestStart shows the spinner and
        // onMasteryTestSuccess fills the screen.
        downloadManager.getMasteryTest(context);

        return view;
    }

    @Override
    public void onGetNextStudyStart() {
        // Does not create a dialog but shows the one left by an earlier start callback such as
        // onMasteryTestStart.
        mProgressDialog.setMessage(context.getString(R.string.fetching_data));
        mProgressDialog.show();
    }

    @Override
    public void onGetNextStudySuccess(DsaNextStudy dsaNextStudy) {
        mProgressDialog.dismiss();
        // From here on, the now-playing data is the source of the lesson name for the folder
        // check, the download and the extraction.
        newStudyPathManager = new NewStudyPathManager(context, dsaNextStudy.getData().getNowPlaying());
        // The checksum comes before any download so a zip already on disk is not fetched again;
        // the outcome arrives in onCheckSumFinish.
        downloadManager.startZipChecksum(context, newStudyPathManager.getCurrentLessonJson());
    }

    @Override
    public void onGetNextStudyFailed(String message) {
        mProgressDialog.dismiss();
        // The dialog's Retry calls getNextStudy again; it cannot be cancelled.
        showFailedGetNextStudy(context, message);
    }

    @Override
    public void onGetStudyProgressStart() {
        // A new spinner that cannot be cancelled, so the screen waits for the success or failure
        // callback.
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(context.getString(R.string.fetching_data));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    public void onGetStudyProgressSuccess(DsaStudyProgress dsaStudyProgress) {
        mProgressDialog.dismiss();
        this.dsaStudyProgress = dsaStudyProgress;
        // The alert is optional; a dialog appears only when it exists and is flagged to show, and
        // its OK sends the user home.
        if(dsaStudyProgress.getData().getAlert() != null){
            if(dsaStudyProgress.getData().getAlert().isShow()){
                new AlertDialog.Builder(context)
                        .setTitle(dsaStudyProgress.getData().getAlert().getTitle())
                        .setMessage(dsaStudyProgress.getData().getAlert().getMessage())
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                goToHome();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
        // Logs the full progress object as JSON.
        Log.d("DsaStudyProgress", new GsonBuilder().create().toJson(dsaStudyProgress));

    }

    @Override
    public void onGetStudyProgressFailed(String message) {
        mProgressDialog.dismiss();
        // Retry in this dialog requests the study progress again.
        showFailedGetStudyProgressDialog(context, message);
    }

    @Override
    public void onMasteryTestStart() {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(context.getString(R.string.fetching_data));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    public void onMasteryTestSuccess(MasteryTestModel masteryTestModel) {
        mProgressDialog.dismiss();
        // Logs the full result as JSON before it is applied to the screen.
        Log.d("onMasteryTestSuccess", "MasteryTestModel: " + new Gson().toJson(masteryTestModel));

        initUI(masteryTestModel);
    }

    /**
     * Review is always disabled; Next lesson is enabled only when the server marks the mastery
     * test as passed.
     */
    private void initUI(MasteryTestModel masteryTestModel){
        buttonReview.setEnabled(false);
        buttonNextLesson.setEnabled(masteryTestModel.getData().getAdditionalProperty().isIs_mt_passed());

        // The percentage text comes straight from the server and replaces the placeholder from
        // stored points.
        textViewPercentageMt.setText(masteryTestModel.getData().getResult().getPercentage());
        textViewMtResultTitle.setText(masteryTestModel.getData().getResult().getTitle());
        textViewMtResultSubtitle.setText(masteryTestModel.getData().getResult().getDescription());

        // A study record response kept in preferences may carry an alert; when that alert is
        // flagged to show, its title, message and action list go to showAlertDialog.
        newDsaStudyRecordResponse = DSAPreferences.getDsaStudyRecordResponse(context);
        Log.d("studyRecord", "newDsaStudyRecordResponse: " + new Gson().toJson(newDsaStudyRecordResponse));
        if(newDsaStudyRecordResponse.getData().getAdditionalProperty().getAlert().isShow()){
            showAlertDialog(
                    newDsaStudyRecordResponse.getData().getAdditionalProperty().getAlert().getTitle(),
                    newDsaStudyRecordResponse.getData().getAdditionalProperty().getAlert().getMessage(),
                    newDsaStudyRecordResponse.getData().getAdditionalProperty().getAlert().getAction()
            );
        }

        // Clears the stored response after its alert has been handled, so this same alert is not
        // raised again from it.
        DSAPreferences.setDsaStudyRecordResponse(context, null);
    }

    @Override
    public void onMasteryTestFailed(String message) {
        mProgressDialog.dismiss();
        // Ignores the server message and always shows the generic connection failure text; Retry
        // calls getMasteryTest again.
        showFailedGetMTDialog(context, context.getString(R.string.connection_failed));
    }


    /**
     * Guarded because mListener is cleared in onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must implement FragmentListener; any other host fails here, at attach time.
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference; the click handlers and callbacks that call mListener directly
        // assume the fragment is still attached.
        mListener = null;
    }

    /**
     * Branches on which download the manager started last; for any other value the dialog is only
     * dismissed.
     */
    @Override
    public void onDownloadFinish(String[] result) {
        mProgressDialog.dismiss();

        String whatToDownload = downloadManager.getWhatToDownload();
        switch (whatToDownload) {
            case "download_lesson_zip":
                // result[0] holds a status code as text and result[1] a message, e.g. "404" gives
                // the toast "Error: 404 - " followed by that message; only 200 goes on to
                // extraction.
                if (Integer.parseInt(result[0]) == 200) {
                    extractZip();
                }
                else {
                    Toast.makeText(context, "Error: "+result[0]+" - "+result[1], Toast.LENGTH_LONG).show();
                }
                break;
            // After a study path download, a StudyPathManager is built for the cert path or the
            // stored path, and the matching start method runs a lesson zip checksum.
            case "download_study_path":
                if (DSAPreferences.useCertMenu(context)) {
                    studyPathManager = new StudyPathManager(context, certMenuData.getCurrentStudyPath());
                    startLessonCert();
                }
                else {
                    studyPathManager = new StudyPathManager(context, StudyPathManager.getCurrentStudyPath(context));
                    startLesson();
                }
                break;
        }
    }

    @Override
    public void onDownloadStart() {
        // Horizontal style so onDownloadProgress can move the bar; a ProgressDialog's maximum
        // defaults to 100.
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("Downloading file..");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    public void onDownloadCancel() {
        mProgressDialog.dismiss();
    }

    @Override
    public void onDownloadFailure(int errorCode, String errorMsg) {
        mProgressDialog.dismiss();
        Toast.makeText(context, "Error: " + errorMsg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDownloadProgress(int index) {
        Log.d(this.getClass().getSimpleName(), "progress download: " + index);
        // index is applied directly as the bar position.
        mProgressDialog.setProgress(index);
    }

    @Override
    public void onCheckSumStart() {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(context.getString(R.string.checking_sum));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    public void onCheckSumFinish(boolean isMatch) {
        // Dismisses the checksum spinner before branching on which checksum the manager ran.
        mProgressDialog.dismiss();

        String whatToCheckSum = downloadManager.getWhatToCheckSum();
        switch (whatToCheckSum) {
            case "checksum_lesson_zip":
                // On a match, if the unzipped folder named after the lesson json already exists,
                // the user goes straight to the entry screen; a missing folder or a mismatched
                // checksum both lead to downloadZip.
                if (isMatch) {
                    String currentZipFile = newStudyPathManager.getCurrentLessonJson();

                    if (FileManager.dirChecker(FileManager.getDownloadUnzipFolder(context) + File.separator + currentZipFile)) {
                        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
                    }
                    else {
                        downloadZip();
                    }
                }
                else {
                    downloadZip();
                }
                break;
            case "checksum_study_path":
                // On a match, a study path file present in the download folder starts the lesson,
                // and a missing file falls back to checkTheNextLesson; on a mismatch the study
                // path is downloaded again, finishing in onDownloadFinish.
                if (isMatch) {
                    if (DSAPreferences.useCertMenu(context)) {
                        String url = FileManager.getDownloadFolder(context)+ File.separator+ certMenuData.getCurrentStudyPath();
                        if (FileManager.checkFile(url)) {
                            startLessonCert();
                        }
                        else {
                            checkTheNextLesson();
                        }
                    }
                    else {
                        String url = FileManager.getDownloadFolder(context)+ File.separator+StudyPathManager.getCurrentStudyPath(context);
                        if (FileManager.checkFile(url)) {
                            startLesson();
                        }
                        else {
                            checkTheNextLesson();
                        }
                    }
                }
                else {
                    if (DSAPreferences.useCertMenu(context)) {
                        downloadManager.downloadStudyPath(context, downloadManager.getCurrentUrlDownloadStudyPath(), certMenuData.getCurrentStudyPath());
                    }
                    else {
                        downloadManager.downloadStudyPath(context, downloadManager.getCurrentUrlDownloadStudyPath(), StudyPathManager.getCurrentStudyPath(context));
                    }
                }
                break;
        }

    }

    @Override
    public void onCheckSumFailed(String message) {
        // On failure the chain stops after a short toast.
        mProgressDialog.dismiss();
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onExtractFinish(String[] result) {
        Log.d(this.getClass().getSimpleName(), "onExtractFinish - result: " + result[0]);
        mProgressDialog.dismiss();

        // Extraction result codes: 0 goes to the next lesson; 2 and -1 toast the message in
        // result[1]; any other code only closes the dialog.
        if (Integer.parseInt(result[0]) == 0) {
            goToNextLesson();
        }
        else if (Integer.parseInt(result[0]) == 2) {
            Toast.makeText(context, "Error extracting content: "+result[1], Toast.LENGTH_LONG).show();
        }
        else if (Integer.parseInt(result[0]) == -1) {
            Toast.makeText(context, "Error extracting content: "+result[1], Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onExtractStart() {
        Log.d(this.getClass().getSimpleName(), "onExtractStart");
        // Spinner style, because the extract callbacks report no progress here.
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("Extracting..");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Resets the review counters and indices to zero and clears the mastery-test flag. If the exit
     * test is open or pending, the next button is repointed to home and the flow does not advance.
     * Otherwise it reads DSAFlow.json and moves to the flow after the last unit's flow in the
     * first flow list.
     */
    private void setNextLesson(DsaStudyProgress dsaStudyProgress){
        DSAPreferences.setCurrentCertificationLevel(context, dsaStudyProgress.getData().getCertificationLevel());
        exitTest = dsaStudyProgress.getData().getExitTest();

        DSAPreferences.setIsMasteryTestNow(context, false);

        DSAPreferences.setCurrentIndexOfDsaFlow(context, 0);
        DSAPreferences.setCurrentIndexOfSavedReviewLesson(context, 0);
        DSAPreferences.setCurrentReviewIteration(context, 0);
        DSAPreferences.resetCounterOfReviewLesson(context);

        if(exitTest.getStatus().equals("open") || exitTest.getStatus().equals("pending")){
            buttonNextLesson.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToHome();
                }
            });
            return;
        }

        DsaStudyProgress.Study lastLessonData = dsaStudyProgress.getData().getStudy();
        // The last unit in the study's unit list supplies the flow id that is advanced.
        DsaStudyProgress.Unit lastLesson = lastLessonData.getUnits().get(lastLessonData.getUnits().size() - 1);

        Gson dsaFlowGson = new Gson();
        String jsonDSAFlowDataMaster = appUtil.readTextFileFromStorage(FileManager.getDownloadFolder(context), "DSAFlow.json");
        DsaFlowDataMaster dsaFlowMaster = dsaFlowGson.fromJson(jsonDSAFlowDataMaster, DsaFlowDataMaster.class);
        List<DsaFlowDataMaster.DsaFlow> dsaFlow = dsaFlowMaster.dsaFlowList;
        DsaFlowDataMaster.DsaFlow currentflow = dsaFlow.get(0);

        // Example: a last unit with flowId 2 targets index 3; with four flows in the list that
        // index exists, but with three it reaches the end-of-lessons branch.
        int currentFlowId = lastLesson.getFlowId() + 1;

        if(currentFlowId < dsaFlow.get(0).flowList.size()){
            DsaFlowDataMaster.Flow nextFlow = currentflow.flowList.get(currentFlowId); // next flow data

            int currentStudyIndex = AppUtil.getIntValueFromObj(nextFlow.startIndex); // get start index of the next flow data

            Log.d("setNextLesson", "setNextLesson: go to next flow_id of dsa_flow");

            // The new flow index, study path, first mastery test and start index are all saved
            // before setCurrentLesson reads the index back from preferences.
            DSAPreferences.setCurrentIndexOfFlowOfDsaFlow(context, currentFlowId); // set new current flow on DsaFlowList object

            StudyPathManager.setCurrentStudyPath(context, nextFlow.studyPath);
            DSAPreferences.setCurrentMasteryTest(context, nextFlow.masteryTest.get(0));
            StudyPathManager.setCurrentStudyPathIndex(context, currentStudyIndex);
            // Uses the studyPathManager field, which is assigned in the study path branch of
            // onDownloadFinish. An out-of-range index is logged to crash reporting, shown as a
            // toast and sends the user home.
            try {
                studyPathManager.setCurrentLesson(nextFlow.unitId, StudyPathManager.getCurrentStudyPathIndex(context));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                Toast.makeText(context, "Study Data Error!", Toast.LENGTH_SHORT).show();
                mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
            }
        }
        else{
            // With no flow left, the next button becomes a back-to-home button.
            Toast.makeText(context, "End of Lessons.", Toast.LENGTH_SHORT).show();
            Log.d(this.getClass().getSimpleName(), "setNextLesson: No next flow remaining for the current DSA Flow.");

            buttonNextLesson.setText("BACK TO HOME");
            buttonNextLesson.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onFragmentFinish(MasteryTestResultFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
                }
            });
        }
    }

    /**
     * Cert-menu counterpart of setNextLesson. It resets the lesson type and review counters, then
     * marks the current flow's first mastery test complete by its lessonJson. It then advances the
     * flow index by one.
     */
    private void setNextLessonCert(){
        Log.d("setNextLessonCert", "started");

        certMenuData.setLessonType("regular");
        certMenuData.resetReviewIteration();
        certMenuData.resetCounterOfReviewLesson();
        certMenuData.setCurrentIndexOfSavedReviewLesson(0);

        Gson dsaFlowGson = new Gson();
        String jsonDSAFlowDataMaster = appUtil.readTextFileFromStorage(FileManager.getDownloadFolder(context), "DSAFlow.json");
        DsaFlowDataMaster dsaFlowMaster = dsaFlowGson.fromJson(jsonDSAFlowDataMaster, DsaFlowDataMaster.class);

        // The flow list and the flow within it are both chosen from indices kept in certMenuData.
        int currentIndex = certMenuData.getCurrentIndexOfDsaFlow();
        int currentFlowId = certMenuData.getCurrentIndexOfFlowOfDsaFlow();

        List<DsaFlowDataMaster.DsaFlow> dsaFlow = dsaFlowMaster.dsaFlowList;
        DsaFlowDataMaster.DsaFlow currentflow = dsaFlow.get(currentIndex);

        DsaFlowDataMaster.Flow previousflow = currentflow.flowList.get(currentFlowId);
        certMenuData.setMasteryTestIsComplete(previousflow.masteryTest.get(0).lessonJson, true);

        Log.d("setNextLessonCert", "lastLessonData - studypath: " + previousflow.studyPath + "\n" + "flowId: " + currentFlowId);

        currentFlowId = currentFlowId + 1;

        if(currentFlowId < dsaFlow.get(0).flowList.size()){

            DsaFlowDataMaster.Flow nextFlow = currentflow.flowList.get(currentFlowId);

            int currentStudyIndex = AppUtil.getIntValueFromObj(nextFlow.startIndex);

            // The next flow counts as part of this certification only when its plan name matches
            // certName, ignoring case; any other plan is treated as the end of the certification.
            if(nextFlow.certificationPlanName.equalsIgnoreCase(certName)){
                Log.d("setNextLessonCert", "setNextLessonCert: go to next flow_id of dsa_flow");

                certMenuData.setCurrentIndexOfFlowOfDsaFlow(currentFlowId);

                // The flow's unit id serves as both the content index and the unit index.
                certMenuData.setCurrentContentIndex(nextFlow.unitId);
                certMenuData.setCurrentUnitIndex(nextFlow.unitId);
                certMenuData.setCurrentStudyPathIndex(currentStudyIndex);
                certMenuData.setCurrentStudyPath(nextFlow.studyPath);
                certMenuData.setCurrentMasteryTest(nextFlow.masteryTest.get(0));

                Log.d("certMenuData", "outputIndex: " + certMenuData.getCurrentUnitIndex());

                studyPathManager.setCurrentLesson(certMenuData.getCurrentUnitIndex(), certMenuData.getCurrentStudyPathIndex());
            } else {
                Toast.makeText(context, "End of certification: " + certName, Toast.LENGTH_SHORT).show();
                Log.d(this.getClass().getSimpleName(), "setNextLessonCert: No next flow remaining for the current "+certName+"certification.");

                buttonNextLesson.setText("BACK TO HOME");
                buttonNextLesson.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onFragmentFinish(MasteryTestResultFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
                    }
                });
            }
        }
        else{
            Toast.makeText(context, "End of certification: " + certName, Toast.LENGTH_SHORT).show();
            Log.d(this.getClass().getSimpleName(), "setNextLessonCert: No next flow remaining for the current "+certName+"certification.");

            buttonNextLesson.setText("BACK TO HOME");
            buttonNextLesson.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onFragmentFinish(MasteryTestResultFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
                }
            });
        }

        // Saved in every branch, so the completion mark and the resets persist even when the
        // certification has ended.
        DSAPreferences.setTempCertData(context, certMenuData);
    }

    private void startLesson() {
        // A local manager built from the stored study path, positioned at the stored content and
        // study path indices, yields the zip name for the checksum; the newStudyPathManager field
        // is not touched.
        String studyPath = StudyPathManager.getCurrentStudyPath(context);
        StudyPathManager studyPathManager = new StudyPathManager(context, studyPath);
        studyPathManager.setCurrentLesson(StudyPathManager.getCurrentContentIndex(context), StudyPathManager.getCurrentStudyPathIndex(context));
        String zipFileName = studyPathManager.getCurrentLessonJson();

        downloadManager.startZipChecksum(context, zipFileName);
    }

    private void startLessonCert() {
        // Same as startLesson, but the path and indices come from certMenuData.
        String studyPath = certMenuData.getCurrentStudyPath();
        StudyPathManager studyPathManager = new StudyPathManager(context, studyPath);
        studyPathManager.setCurrentLesson(certMenuData.getCurrentContentIndex(), certMenuData.getCurrentStudyPathIndex());
        String zipFileName = studyPathManager.getCurrentLessonJson();

        downloadManager.startZipChecksum(context, zipFileName);
    }

    private void checkTheNextLesson() {

        // Rebuilds the manager from stored state only and checks that lesson's zip; the checksum
        // result again lands in onCheckSumFinish.
        newStudyPathManager = new NewStudyPathManager(context);
        String zipFileName = newStudyPathManager.getCurrentLessonJson();
        downloadManager.startZipChecksum(context, zipFileName);

    }

    private void goToNextLesson() {

        // Finishes to the lesson entry screen with a true flag.
        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
    }

    /**
     * Public so dialog handlers and actionType can send the user home; it passes true, unlike the
     * close button.
     */
    public void goToHome() {
        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, true);
    }

    private void downloadZip() {
        // The remote file name is the lesson json plus ".zip", e.g. lesson X becomes "X.zip",
        // saved into the download folder; completion arrives in onDownloadFinish.
        downloadManager.startDownloadRetrofit(context, newStudyPathManager.getCurrentLessonJson() + ".zip", fileManager.getDownloadFolder(), newStudyPathManager.getCurrentLessonJson());
    }

    private void extractZip() {
        // Every branch extracts into the unzip folder; only the source zip differs.
        String pathZipFolder = fileManager.getDownloadUnzipFolder();

        if (DSAPreferences.useCertMenu(context)) {
            fileManager.extractZipAsync(fileManager.getDownloadFolder() + "/" + newStudyPathManager.getCurrentLessonJson() + ".zip", pathZipFolder);
        }
        else {
            // Outside cert mode, while the mastery-test flag is set, the stored mastery test's
            // lessonJson names the zip instead of the current lesson.
            if(DSAPreferences.getIsMasteryTestNow(context)){
                DsaFlowDataMaster.MasteryTest masteryTest = DSAPreferences.getCurrentMasteryTest(context);
                fileManager.extractZipAsync(fileManager.getDownloadFolder() + File.separator + masteryTest.lessonJson + ".zip", pathZipFolder);
            }
            else{
                fileManager.extractZipAsync(fileManager.getDownloadFolder() + "/" + newStudyPathManager.getCurrentLessonJson() + ".zip", pathZipFolder);
            }
        }
    }

    public void showFailedGetStudyProgressDialog(Context context, String errorMessage) {
        // This dialog cannot be cancelled and has only Retry, which requests the study progress
        // again with the given context.
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.failed_get_lesson))
                .setMessage(errorMessage)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        downloadManager.getStudyProgress(context);
                    }
                })
                .setCancelable(false)
                .show();
    }

    public void showFailedGetMTDialog(Context context, String errorMessage) {
        // Same pattern as the study progress dialog: Retry is the only way out and calls
        // getMasteryTest.
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.failed_get_lesson))
                .setMessage(errorMessage)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        downloadManager.getMasteryTest(context);
                    }
                })
                .setCancelable(false)
                .show();
    }

    public void showFailedGetNextStudy(Context context, String errorMessage) {
        // Same pattern again: Retry calls getNextStudy.
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.failed_get_lesson))
                .setMessage(errorMessage)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        downloadManager.getNextStudy(context);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * With two or more actions, index 1 is the positive button and index 0 the negative; later
     * ones are ignored. A null or empty list shows a plain OK.
     */
    private void showAlertDialog(String title, String msg, List<DsaNextStudy.Action> action){
        if (action != null && !action.isEmpty()) {
            if (action.size() > 1) {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(action.get(1).buttonName, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Each button runs its action before closing the dialog.
                                actionType(action.get(1));
                                dialogInterface.dismiss();
                            }
                        })
                        .setNegativeButton(action.get(0).buttonName, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                actionType(action.get(0));
                                dialogInterface.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(action.get(0).buttonName, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                actionType(action.get(0));
                                dialogInterface.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
        else{
            // A plain OK that only closes the dialog.
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * "home" goes through goToHome and "url" starts an ACTION_VIEW intent for the action's url;
     * any other type does nothing, so the dialog simply closes.
     */
    private void actionType(DsaNextStudy.Action action){
        switch (action.actionType){
            case "home":
                goToHome();
                break;
            case "url":
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(action.url))); //opens browser for the given url
                break;
        }
    }

    /**
     * Declares the same callback signature that onButtonPressed calls on FragmentListener.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
