/*
 * A screen that fetches mastery-test data when it is created, then shows either a result panel or
 * a mastery-test info panel, and lets the user start the review lesson or the mastery-test lesson.
 * DownloadManager and FileManager report back through the listener callbacks overridden here,
 * which form a chain: a lesson start runs a zip checksum, a failed checksum or missing unzip
 * folder leads to a download, a successful download leads to extraction, and success ends by
 * asking the host to open the lesson entry. Each stage's start callback creates a new progress
 * dialog in the shared mProgressDialog field, and the matching finish or failure callback
 * dismisses it. When the cert menu preference is on, lesson selection and download paths come from
 * CertMenuData loaded in onCreate instead of from preferences. The host context and listener must
 * be set by onAttach before onCreate runs, and masteryTestData must arrive before any button
 * handler or initData reads it.
 */
package com.belnenex.nsa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.DownloadListener;
import com.belnenex.nsa.listener.ExtractListener;
import com.belnenex.nsa.listener.FragmentListener;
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
import com.belnenex.nsa.model.ReviewLessonSaved;
import com.belnenex.nsa.model.StudyPathDataMaster;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * The fragment is the listener for its own managers, so network, checksum and extraction results
 * all arrive on this instance through the overrides below.
 */
public class ReviewFragment extends Fragment implements DownloadListener, ExtractListener, MasteryTestListener {

    /**
     * Bundle keys under which newInstance stores its two strings.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private Fonts fonts;

    /**
     * Host activity, set in onAttach and cleared to null in onDetach; used to tell the host where
     * to navigate next.
     */
    private FragmentListener mListener;

    /**
     * Views are looked up in onCreateView and stay null until then.
     */
    public FancyButton buttonReview, buttonMt, buttonBack;
    public TextView textViewReviewTitle, textViewReviewSubtitle, textViewPercentageMt, textViewMtInfoTitle, textViewMtInfoSubtitle;
    public LinearLayout linearLayoutMtInfo, linearLayoutReview;
    /**
     * Stored by onAttach; Android calls onAttach before onCreate, so onCreate can build its
     * helpers from it.
     */
    private Context context;
    /**
     * One shared dialog field: each start callback replaces it with a new dialog, and the matching
     * finish or failure callback dismisses the current one, so start and finish calls are expected
     * in pairs.
     */
    ProgressDialog mProgressDialog;
    /**
     * Public counters that this class reads only in the debug log in onCreateView.
     */
    public int currentCounterOfReviewLesson, sizeOfReviewLesson, currentIndexReviewLesson, sizeOfRemainingReviewLesson;

    private FileManager fileManager;
    private DownloadManager downloadManager;
    public DsaStudyProgress dsaStudyProgress;
    public DsaStudyProgress.Study study;
    /**
     * Filled in by onMasteryTestSuccess; initData and both lesson buttons read it.
     */
    public MasteryTestModel.Data masteryTestData;
    /**
     * Lesson pointer used by initStudyPathDataMaster when the cert menu is off.
     */
    public DsaNextStudy.NowPlaying nowPlaying;
    private StudyPathManager studyPathManager;
    /**
     * Replaced each time a lesson button is pressed; startLesson, the checksum check and the
     * non-cert download and extract paths all read its current lesson json.
     */
    private NewStudyPathManager newStudyPathManager;
    /**
     * Loaded in onCreate only when the cert menu is on; otherwise it stays null.
     */
    private CertMenuData certMenuData;
    private String certName;
    private NewDsaStudyRecordResponse newDsaStudyRecordResponse;

    /**
     * Tag of a fragment to remove when this one is created; the empty string means there is none.
     */
    private String previousFragment = "";

    /**
     * Has to be called before onCreate for the removal there to happen.
     */
    public void addPreviousFragmentTag(String tag){
        previousFragment = tag;
    }

    public ReviewFragment() {
        // Required empty public constructor
    }

    /**
     * Both strings go into the argument bundle under the two keys above.
     */
    public static ReviewFragment newInstance(String nowPlayingData, String studyData) {
        ReviewFragment fragment = new ReviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, nowPlayingData);
        args.putString(ARG_PARAM2, studyData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fonts = new Fonts(context);
        fileManager = new FileManager(context, this);
        downloadManager = new DownloadManager(this, this);
        Crashlytics.setString("Screen", this.getClass().getSimpleName());
        // In cert mode the cert name is read first and then used to load that cert's menu data.
        if (DSAPreferences.useCertMenu(context)){
            certName = DSAPreferences.getCert(context);
            certMenuData = DSAPreferences.getInstance(context).loadCertMenuData(certName);
        }
        // The fragment found by the stored tag is removed in its own committed transaction.
        if(!previousFragment.equals("")) {
            getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(previousFragment))
                    .commit();
        }
        // Starts the fetch; the outcome comes back through onMasteryTestStart,
        // onMasteryTestSuccess or onMasteryTestFailed.
        downloadManager.getMasteryTest(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_review, container, false);
        linearLayoutMtInfo = view.findViewById(R.id.linearLayoutMtInfo);
        linearLayoutReview = view.findViewById(R.id.linearLayoutReview);

        // Both panels start hidden, and initData later decides which one to reveal.
        linearLayoutMtInfo.setVisibility(View.INVISIBLE);
        linearLayoutReview.setVisibility(View.INVISIBLE);

        textViewReviewTitle = view.findViewById(R.id.textViewReviewTitle);
        textViewReviewSubtitle = view.findViewById(R.id.textViewReviewSubtitle);
        textViewPercentageMt = view.findViewById(R.id.textViewPercentageMt);
        textViewMtInfoTitle = view.findViewById(R.id.textViewMtInfoTitle);
        textViewMtInfoSubtitle = view.findViewById(R.id.textViewMtInfoSubtitle);

        buttonReview = view.findViewById(R.id.buttonReview);
        buttonMt = view.findViewById(R.id.buttonMt);
        buttonBack = view.findViewById(R.id.btn_review_close);

        buttonReview.setCustomTextFont("Cera GR Bold.otf");
        buttonMt.setCustomTextFont("Cera GR Bold.otf");

        textViewReviewTitle.setTypeface(fonts.ceraMedium());
        textViewReviewSubtitle.setTypeface(fonts.ceraLight());
        textViewPercentageMt.setTypeface(fonts.ceraBold());
        textViewMtInfoTitle.setTypeface(fonts.ceraBold());
        textViewMtInfoSubtitle.setTypeface(fonts.ceraLight());

        Log.d("T_TParam", currentCounterOfReviewLesson + "," + sizeOfRemainingReviewLesson + "," + currentIndexReviewLesson + "," + sizeOfReviewLesson);

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going home from here passes false as the last flag, while goToHome passes true.
                mListener.onFragmentFinish(ReviewFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
            }
        });

        buttonReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap only swaps in the info panel; a tap while that panel is visible
                // starts the review lesson.
                if (linearLayoutMtInfo.getVisibility() == View.INVISIBLE){
                    showMtInfo();
                } else {
                    Log.d("NowPlaying", "\nlessonMt: " + new Gson().toJson(masteryTestData.getLessonMt()) + ", \nlessonReview: " + new Gson().toJson(masteryTestData.getLessonReview()));
                    // A fresh manager pointed at the review lesson, whose lesson json startLesson
                    // then checks.
                    newStudyPathManager = new NewStudyPathManager(context, masteryTestData.getLessonReview());
                    startLesson();
                }
            }
        });

        buttonMt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the review button, but with the mastery-test lesson.
                newStudyPathManager = new NewStudyPathManager(context, masteryTestData.getLessonMt());
                startLesson();
            }
        });
        return view;
    }

    /**
     * Shows any stored study-record alert, then fills the panels from masteryTestData.
     */
    public void initData(){
        newDsaStudyRecordResponse = DSAPreferences.getDsaStudyRecordResponse(context);
        Log.d("ReviewFragment", "initData: " + new Gson().toJson(newDsaStudyRecordResponse));
        if (newDsaStudyRecordResponse != null) {
            if (newDsaStudyRecordResponse.getData().getAdditionalProperty().getAlert().isShow()){
                showAlertDialog(newDsaStudyRecordResponse.getData().getAdditionalProperty().getAlert().getTitle()
                        ,newDsaStudyRecordResponse.getData().getAdditionalProperty().getAlert().getMessage()
                        ,newDsaStudyRecordResponse.getData().getAdditionalProperty().getAlert().getAction());
            }
        }
        // The stored response is cleared, so a later call reads null and shows no alert a second
        // time.
        DSAPreferences.setDsaStudyRecordResponse(context, null);
        // When button_mt is set, only the info panel shows the history text. Otherwise the result
        // panel shows the percentage, title and description, and the history text is also put into
        // the hidden info panel so showMtInfo can reveal it later.
        if (masteryTestData.getAdditionalProperty().isButton_mt()){
            textViewMtInfoTitle.setText(masteryTestData.getHistory().getTitle());
            textViewMtInfoSubtitle.setText(masteryTestData.getHistory().getDescription());
            showMtInfo();
        } else {
            textViewPercentageMt.setText(masteryTestData.getResult().getPercentage());
            textViewReviewTitle.setText(masteryTestData.getResult().getTitle());
            textViewReviewSubtitle.setText(masteryTestData.getResult().getDescription());
            linearLayoutReview.setVisibility(View.VISIBLE);
            textViewMtInfoTitle.setText(masteryTestData.getHistory().getTitle());
            textViewMtInfoSubtitle.setText(masteryTestData.getHistory().getDescription());
        }
    }

    /**
     * Builds the manager for the current mode: the cert menu's current study path, or the
     * nowPlaying pointer otherwise.
     */
    public void initStudyPathDataMaster(){
        if (DSAPreferences.useCertMenu(context)){
            studyPathManager = new StudyPathManager(context, certMenuData.getCurrentStudyPath());
        } else {
            newStudyPathManager = new NewStudyPathManager(context, nowPlaying);
        }
    }

    /**
     * Swaps to the info panel and also hides the percentage text.
     */
    public void showMtInfo(){
        linearLayoutMtInfo.setVisibility(View.VISIBLE);
        linearLayoutReview.setVisibility(View.INVISIBLE);
        textViewPercentageMt.setVisibility(View.INVISIBLE);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * A spinner that cannot be cancelled, shown while the mastery test is being fetched.
     */
    @Override
    public void onMasteryTestStart() {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(context.getString(R.string.fetching_data));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Order matters: the data is stored first because the validation, the button states and
     * initData all read it.
     */
    @Override
    public void onMasteryTestSuccess(MasteryTestModel masteryTest) {
        mProgressDialog.dismiss();

        masteryTestData = masteryTest.getData();

        Log.d("getMasteryTestSuccess", "MasteryTestModel: "+ new Gson().toJson(masteryTest));

        lessonTypeValidation(masteryTest, "onMasteryTestSuccess");

        // The server's flags decide which of the two lesson buttons can be pressed.
        buttonMt.setEnabled(masteryTestData.getAdditionalProperty().isButton_mt());
        buttonReview.setEnabled(masteryTestData.getAdditionalProperty().isButton_review());

        initData();
    }

    @Override
    public void onMasteryTestFailed(String message) {
        // The retry dialog calls getMasteryTest again, which starts the same callback cycle over.
        mProgressDialog.dismiss();
        showFailedGetMTDialog(context, context.getString(R.string.connection_failed));
    }

    /**
     * Only warns with a toast and a log when either lesson type is an empty string; the flow
     * continues either way, and a null model is skipped.
     */
    private void lessonTypeValidation(MasteryTestModel data, String TAG){
        if (data != null){
            String lessonReviewTypeData = data.getData().getLessonReview().getLessonType();
            String lessonMtTypeData = data.getData().getLessonMt().getLessonType();
            if (lessonReviewTypeData.equals("") || lessonMtTypeData.equals("")){
                Toast.makeText(context, "Lesson type is empty!", Toast.LENGTH_SHORT).show();
                Log.d("ReviewFragment", "Lesson type is empty. TAG: " + TAG);
            }
        }
    }

    /**
     * Throws if the host does not implement FragmentListener, so every later mListener call
     * assumes such a host.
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

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Only a lesson-zip download is handled. result[0] holds a status code as text: 200 leads to
     * extraction in the current mode, and any other value shows a connection error.
     */
    @Override
    public void onDownloadFinish(String[] result) {
        mProgressDialog.dismiss();
        switch (downloadManager.getWhatToDownload()){
            case "download_lesson_zip":
                if (Integer.parseInt(result[0]) != 200){
                    Toast.makeText(context, context.getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
                } else {
                    if (DSAPreferences.useCertMenu(context)){
                        extractZipCert();
                    } else {
                        extractZip();
                    }
                }
        }
    }

    /**
     * A horizontal bar, unlike the spinners, because onDownloadProgress sets its progress value.
     */
    @Override
    public void onDownloadStart() {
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
    public void onDownloadFailure(int success, String message) {
        mProgressDialog.dismiss();
        Toast.makeText(context, "Error: " + message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDownloadProgress(int count) {
        Log.d(getClass().getSimpleName(), "progress download: " + count);
        mProgressDialog.setProgress(count);
    }

    @Override
    public void onCheckSumStart() {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(context.getString(R.string.checking_sum));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Only a lesson-zip checksum is handled. A failed checksum leads to a download. A passing
     * checksum opens the lesson entry if its unzip folder exists, and downloads again if the
     * folder is missing.
     */
    @Override
    public void onCheckSumFinish(boolean checkSum) {
        mProgressDialog.dismiss();
        switch (downloadManager.getWhatToCheckSum()){
            case "checksum_lesson_zip":
                if (!checkSum){
                    if (DSAPreferences.useCertMenu(context)){
                        downloadZipCert();
                    } else {
                        downloadZip();
                    }
                } else {
                    // In both modes the folder checked is named after newStudyPathManager's
                    // current lesson json.
                    if (FileManager.dirChecker(FileManager.getDownloadUnzipFolder(context) + File.separator + newStudyPathManager.getCurrentLessonJson())){
                        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
                    } else {
                        if (DSAPreferences.useCertMenu(context)){
                            downloadZipCert();
                        } else {
                            downloadZip();
                        }
                    }
                }
        }
    }

    @Override
    public void onCheckSumFailed(String message) {
        mProgressDialog.dismiss();
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Code 0 opens the lesson entry; codes 2 and -1 show an error and log result[1]; any other
     * code only dismisses the dialog.
     */
    @Override
    public void onExtractFinish(String[] result) {
        Log.d(this.getClass().getSimpleName(), "onExtractFinish - result: "+ result[0]);
        mProgressDialog.dismiss();

        int resultCode = Integer.parseInt(result[0]);
        if (resultCode == 0){
            mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
        } else if (resultCode == 2){
            Toast.makeText(context, "Error extracting content.", Toast.LENGTH_LONG).show();
            Log.d("onExtractFinish", "result: "+ result[1]);
        } else if (resultCode == -1){
            Toast.makeText(context, "Error extracting content.", Toast.LENGTH_LONG).show();
            Log.d("onExtractFinish", "result: "+ result[1]);
        }
    }

    @Override
    public void onExtractStart() {
        Log.d(this.getClass().getSimpleName(), "onExtractStart");
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("Extracting..");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Reads DSAFlow.json from the download folder, parses it with Gson and passes its flow list
     * on; a missing file only shows a toast.
     */
    private void checkReviewLesson(){
        AppUtil appUtil = new AppUtil();
        String path = FileManager.getDownloadFolder(context) + File.separator + "DSAFlow.json";
        boolean isExist = FileManager.checkFile(path);
        if (isExist){
            DsaFlowDataMaster dsaFlowDataMaster = new Gson().fromJson(appUtil.readTextFileFromStorage(FileManager.getDownloadFolder(context), "DSAFlow.json"), DsaFlowDataMaster.class);
            collectReviewStudyPaths(dsaFlowDataMaster.dsaFlowList);
        } else {
            Toast.makeText(context, "DSA Flow file not found.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Step one collects the unit ids of every flow whose study path matches the current one and
     * whose first mastery test has the current lesson json. Step two gathers the study paths in
     * those units that have a review lesson and sorts them by review lesson id. For example, units
     * [2] whose study paths carry ids 0, 14 and 9 give entries for index 2 (id 9) and index 1 (id
     * 14), in that order.
     */
    private void collectReviewStudyPaths(List<DsaFlowDataMaster.DsaFlow> listOfFlow){
        // One id is added per matching flow, so a unit can appear more than once if several flows
        // match.
        ArrayList<Integer> listOfUnitIdx = new ArrayList<>();
        if (DSAPreferences.useCertMenu(context)){
            certMenuData.setLessonType("review_mastery_test");
            for (int i = 0; i < listOfFlow.size(); i++) {
                DsaFlowDataMaster.DsaFlow dsaFlow = listOfFlow.get(i);

                for (int j = 0; j < dsaFlow.flowList.size(); j++) {
                    DsaFlowDataMaster.Flow flow = dsaFlow.flowList.get(j);

                    // The current mastery test and study path do not depend on the loop and are
                    // the same on every pass.
                    DsaFlowDataMaster.MasteryTest masteryTest = certMenuData.getCurrentMasteryTest();
                    String currStudyPath = certMenuData.getCurrentStudyPath();

                    if (masteryTest != null){
                        // Only the first mastery-test entry of a flow is compared, and flows
                        // without one are skipped.
                        if (flow.masteryTest.size() > 0){
                            if (currStudyPath.equals(flow.studyPath) && masteryTest.lessonJson.equals(flow.masteryTest.get(0).lessonJson))
                                listOfUnitIdx.add(flow.unitId);
                        }
                    }
                }
            }
            certMenuData.setListOfUnitIdxOfMasteryTest(listOfUnitIdx);
        } else {
            for (int i = 0; i < listOfFlow.size(); i++) {
                DsaFlowDataMaster.DsaFlow dsaFlow = listOfFlow.get(i);

                for (int j = 0; j < dsaFlow.flowList.size(); j++) {
                    DsaFlowDataMaster.Flow flow = dsaFlow.flowList.get(j);

                    DsaFlowDataMaster.MasteryTest masteryTest = DSAPreferences.getCurrentMasteryTest(context);
                    String currStudyPath = StudyPathManager.getCurrentStudyPath(context);

                    if (masteryTest != null){
                        if (flow.masteryTest.size() > 0){
                            if (currStudyPath.equals(flow.studyPath) && masteryTest.lessonJson.equals(flow.masteryTest.get(0).lessonJson))
                                listOfUnitIdx.add(flow.unitId);
                        }
                    }
                }
            }
            DSAPreferences.setListOfUnitIdxOfMasteryTest(context, listOfUnitIdx);
        }

        StudyPathDataMaster studyPathDataMaster = studyPathManager.getStudyPathDataMaster();
        // When no data master is loaded, initStudyPathDataMaster builds the manager for the
        // current mode.
        if (studyPathDataMaster == null){
            initStudyPathDataMaster();
        }

        ArrayList<ReviewLessonSaved> listReviewLessonSaved = new ArrayList<>();
        ArrayList<Object> saveListOfReviewLesson = new ArrayList<>();

        for (int i = 0; i < listOfUnitIdx.size(); i++) {
            int unitIdx = listOfUnitIdx.get(i);
            Log.d("checkReviewLesson", "unit of current mastery test : "
                    + "unit id: " + unitIdx
            );

            // Unit ids at or past the end of the contents list are skipped.
            if (unitIdx < studyPathDataMaster.contents.size()){
                List<StudyPathDataMaster.StudyPath> listSp = studyPathDataMaster.contents.get(listOfUnitIdx.get(i)).studyPaths;
                for (int j = 0; j < listSp.size(); j++) {
                    // A reviewLessonId of 0 marks a study path that has no review lesson.
                    if (listSp.get(j).reviewLessonId != 0){
                        ReviewLessonSaved reviewLessonSaved = new ReviewLessonSaved();
                        reviewLessonSaved.setUnit_idx(unitIdx);
                        reviewLessonSaved.setStudy_path_idx(j);
                        reviewLessonSaved.setReview_lesson_id(listSp.get(j).reviewLessonId);
                        reviewLessonSaved.setReview_lesson_json(listSp.get(j).lessonJson);
                        listReviewLessonSaved.add(reviewLessonSaved);
                    }
                }
            }
        }

        // Sorts by ascending review lesson id; Collections.sort is stable, so entries with equal
        // ids keep their collection order.
        Collections.sort(listReviewLessonSaved, new Comparator<ReviewLessonSaved>() {
            @Override
            public int compare(ReviewLessonSaved obj, ReviewLessonSaved s) {
                if (obj.getReview_lesson_id() == s.getReview_lesson_id()) {
                    return 0;
                } else if (obj.getReview_lesson_id() > s.getReview_lesson_id()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });

        // Copies the entries into a list of Object, the element type the preferences setter takes.
        for (ReviewLessonSaved rls : listReviewLessonSaved) {
            saveListOfReviewLesson.add(rls);
        }

        // Cert mode keeps the list in certMenuData; otherwise it goes to preferences. Either way,
        // a debug log reads it back one second later.
        if (DSAPreferences.useCertMenu(context)){
            certMenuData.setListOfReviewLesson(listReviewLessonSaved);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (ReviewLessonSaved data : certMenuData.getListOfReviewLesson()) {
                        Log.d("checkReviewLesson", "unit_idx: "+ data.getUnit_idx() +
                                " - studypath_idx: "+ data.getStudy_path_idx() +
                                " - reviewLessonId: "+ data.getReview_lesson_id() +
                                " - reviewLessonJson: "+ data.getReview_lesson_json()
                        );
                    }
                }
            }, 1000);
        } else {
            DSAPreferences.setListOfReviewLesson(context, saveListOfReviewLesson);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The list read from preferences is cast through a raw ArrayList to reach the
                    // typed element list.
                    ArrayList<ReviewLessonSaved> listReviewLessonSaved = (ArrayList<ReviewLessonSaved>) (ArrayList) DSAPreferences.getListOfReviewLesson(context);
                    for (ReviewLessonSaved data : listReviewLessonSaved) {
                        Log.d("checkReviewLesson", "unit_idx: "+ data.getUnit_idx() +
                                " - studypath_idx: "+ data.getStudy_path_idx() +
                                " - reviewLessonId: "+ data.getReview_lesson_id() +
                                " - reviewLessonJson: "+ data.getReview_lesson_json()
                        );
                    }
                }
            }, 1000);
        }

        // Saved in both modes; outside cert mode this is whatever onCreate left in certMenuData,
        // which is null when the cert menu was off.
        DSAPreferences.setTempCertData(context, certMenuData);
    }

    /**
     * Only starts the checksum; onCheckSumFinish then decides between downloading and opening the
     * lesson entry.
     */
    private void startLesson() {
        downloadManager.startZipChecksum(context, newStudyPathManager.getCurrentLessonJson());
    }

    /**
     * Marks the lesson type as review_mastery_test, resets the review counter, picks the saved
     * review lesson at the current index, points a temporary manager at its unit and study path,
     * and checksums that lesson's zip.
     */
    private void startLessonCert(){

        String studyPath = certMenuData.getCurrentStudyPath();
        Log.d("startLessonCert", "current study path "+ studyPath);
        StudyPathManager tempSpm = new StudyPathManager(context, studyPath);
        certMenuData.setLessonType("review_mastery_test");
        certMenuData.resetCounterOfReviewLesson();

        certMenuData.getCurrentContentIndex();
        certMenuData.getCurrentStudyPathIndex();

        Log.d(this.getClass().getSimpleName(), "startLessonCert: In review test");

        ArrayList<ReviewLessonSaved> listReviewLessonSaved = certMenuData.getListOfReviewLesson();
        int currReviewLesson = certMenuData.getCurrentIndexOfSavedReviewLesson();

        ReviewLessonSaved rls;
        // An index past the end falls back to the first saved lesson; with an empty list that
        // get(0) throws as well.
        try {
            rls = listReviewLessonSaved.get(currReviewLesson);
        } catch (IndexOutOfBoundsException e) {
            rls = listReviewLessonSaved.get(0);
        }

        tempSpm.setCurrentLesson(rls.getUnit_idx(), rls.getStudy_path_idx());
        downloadManager.startZipChecksum(context, tempSpm.getCurrentLessonJson());
    }

    /**
     * The zip is named after the lesson json plus ".zip" and saved in the download folder, the
     * same name that extractZip later opens.
     */
    private void downloadZip(){
        downloadManager.startDownloadRetrofit(context, newStudyPathManager.getCurrentLessonJson()+".zip",
                fileManager.getDownloadFolder(), newStudyPathManager.getCurrentLessonJson());
    }

    /**
     * For review_mastery_test the zip comes from the saved review lesson at the current index; for
     * any other lesson type it comes from newStudyPathManager.
     */
    private void downloadZipCert(){
        String lessonType = certMenuData.getLessonType();

        if (lessonType.equals("review_mastery_test")){
            int currReviewLesson = certMenuData.getCurrentIndexOfSavedReviewLesson();
            ReviewLessonSaved currentReviewLessonData = certMenuData.getListOfReviewLesson().get(currReviewLesson);
            downloadManager.startDownloadRetrofit(context, currentReviewLessonData.getReview_lesson_json()+".zip",
                    fileManager.getDownloadFolder(), currentReviewLessonData.getReview_lesson_json());
        } else {
            downloadManager.startDownloadRetrofit(context, newStudyPathManager.getCurrentLessonJson()+".zip",
                    fileManager.getDownloadFolder(), newStudyPathManager.getCurrentLessonJson());
        }

    }

    /**
     * Unpacks the zip that downloadZip saved into the unzip folder, which onCheckSumFinish later
     * checks for the lesson directory.
     */
    private void extractZip(){
        String unzipLocation = fileManager.getDownloadUnzipFolder();
        fileManager.extractZipAsync(fileManager.getDownloadFolder() + "/" + newStudyPathManager.getCurrentLessonJson()+".zip", unzipLocation);
    }

    /**
     * Chooses the zip by the same lesson-type rule as downloadZipCert, so it extracts the file
     * that was just downloaded.
     */
    private void extractZipCert(){
        String unzipLocation = fileManager.getDownloadUnzipFolder();

        if (certMenuData.getLessonType().equals("review_mastery_test")){
            String lessonJson = certMenuData.getListOfReviewLesson().get(certMenuData.getCurrentIndexOfSavedReviewLesson()).getReview_lesson_json();
            fileManager.extractZipAsync(fileManager.getDownloadFolder() + File.separator + lessonJson + ".zip", unzipLocation);
        } else {
            fileManager.extractZipAsync(fileManager.getDownloadFolder() + "/" + newStudyPathManager.getCurrentLessonJson()+".zip", unzipLocation);
        }
    }

    /**
     * The dialog cannot be cancelled, so Retry, which asks for the study progress again, is the
     * only way to close it.
     */
    public void showFailedGetStudyProgressDialog(Context context, String message){
        new AlertDialog.Builder(context)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        downloadManager.getStudyProgress(context);
                    }})
                .setCancelable(false)
                .show();
    }

    /**
     * Asks the host to go home, passing true as the last flag.
     */
    public void goToHome(){
        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, true);
    }

    /**
     * The dialog cannot be cancelled; Retry asks for the mastery test again and restarts the fetch
     * callbacks.
     */
    public void showFailedGetMTDialog(Context context, String message){
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.failed_get_lesson))
                .setMessage(message)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        downloadManager.getMasteryTest(context);
                    }})
                .setCancelable(false)
                .show();
    }

    /**
     * With two or more actions, action 1 is the positive button and action 0 the negative one, and
     * any further actions are ignored. A single action gets one positive button, and a null or
     * empty list gets a plain OK that only closes the dialog.
     */
    private void showAlertDialog(String title, String msg, List<DsaNextStudy.Action> action){
        if (action != null && !action.isEmpty()){
            if (action.size() > 1){
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(action.get(1).buttonName, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                actionType(action.get(1));
                                dialog.dismiss();
                            }})
                        .setNegativeButton(action.get(0).buttonName, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                actionType(action.get(0));
                                dialog.dismiss();
                            }})
                        .setCancelable(false)
                        .show();
            } else {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(action.get(0).buttonName, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                actionType(action.get(0));
                                dialog.dismiss();
                            }})
                        .setCancelable(false)
                        .show();
            }
        } else {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }})
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * "home" sends the user home and "url" opens the action's URL with ACTION_VIEW; any other
     * value does nothing.
     */
    private void actionType(DsaNextStudy.Action action){
        String buttonValue = action.actionType;
        switch (buttonValue){
            case "home":
                goToHome();
                break;
            case "url":
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(action.url));
                startActivity(intent);
                break;
        }
    }

}
