/*
 * Shows the end-of-lesson score screen and lets the user repeat the lesson, go home, or move on to
 * the next lesson on the study path. The screen reads the score, CP value, correct answers, total
 * questions and phrases played from stored preferences. Next drives a chain: checkTheNextLesson
 * starts a download through DownloadManager, and onDownloadFinish hands a successful zip to
 * FileManager for extraction. onExtractFinish then reports to the host through FragmentListener.
 * The download, checksum and extract callbacks share one progress dialog, so each dismiss relies
 * on an earlier start callback having created it. isNextLessonSet lets Next and Home together
 * advance the path at most once per instance.
 */
package com.belnenex.nsa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import com.crashlytics.android.Crashlytics;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.DownloadListener;
import com.belnenex.nsa.listener.ExtractListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.StudyPathManager;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.TinyDB;

import java.util.Locale;

public class DebriefingFragment extends Fragment  implements DownloadListener, ExtractListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private FragmentListener mListener;
    private TextView textViewScore;
    private FileManager fileManager;
    private DownloadManager downloadManager;
    private StudyPathManager studyPathManager;
    /**
     * Shared by all the download, checksum and extract callbacks, and replaced by each start
     * callback. The dismiss calls in the finish, cancel and failure callbacks need a start
     * callback to have run first, or this is still null.
     */
    ProgressDialog mProgressDialog;
    private LinearLayout layoutActionDetailContainer;
    private GridLayout layoutChartDetailContainer;
    TinyDB tinyDB;

    private DonutProgress donutProgressSpeechRecognition;
    private DonutProgress donutProgressSentences;
    private DonutProgress donutProgressCorrectAnswer;
    private DonutProgress donutProgressCP;

    /**
     * When true, the next lesson is downloaded again even if its unzipped folder already exists;
     * when false, an existing folder is used directly.
     */
    private boolean isAlwaysDownloadContent = true;

    /**
     * True once Next has advanced the path, so a later press retries the same lesson.
     */
    private boolean isNextLessonSet = false;

    public DebriefingFragment() {
        // Required empty public constructor
    }

    /**
     * Tag of a fragment to remove in onCreate. It only takes effect if addPreviousFragmentTag is
     * called before the fragment is created, and the empty default removes nothing.
     */
    private String previousFragment = "";
    public void addPreviousFragmentTag(String previousFragment) {
        this.previousFragment = previousFragment;
    }

    /**
     * The two values go into the arguments Bundle, which the framework keeps across recreation,
     * and onCreate reads them back.
     */
    public static DebriefingFragment newInstance(String param1, String param2) {
        DebriefingFragment fragment = new DebriefingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        Crashlytics.setString("Screen", this.getClass().getSimpleName());

        // A landscape start forces the activity into portrait, so this layout is only used
        // upright.
        int currentOrientation = getActivity().getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if(!previousFragment.equals("")) {
            getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(previousFragment)).commit();
        }

        // Both managers get this fragment as their listener, so the download and extract callbacks
        // below are called back here.
        fileManager = new FileManager(getActivity().getApplicationContext(), this);
        downloadManager = new DownloadManager(this);
        // The manager is built from the stored current path JSON; Next and Home later advance it
        // with setNextLesson.
        String lessonJson = StudyPathManager.getCurrentStudyPath(getContext());
        studyPathManager = new StudyPathManager(getContext(), lessonJson);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debriefing, container, false);
        // The big score number is the current points held in DSAPreferences, turned into text.
        String score = String.valueOf(DSAPreferences.getInstance(getActivity()).getCurrentPoints());
        ((TextView) view.findViewById(R.id.debriefing_text_score)).setText(score);
        layoutActionDetailContainer = view.findViewById(R.id.layoutActionDetailContainer);
        layoutChartDetailContainer = view.findViewById(R.id.layoutChartDetailContainer);

        view.findViewById(R.id.btnRepeat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Repeat the lesson
                mListener.onFragmentFinish(DebriefingFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
            }
        });
        view.findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the action buttons are visible, Home leaves the screen. While the chart
                // details are shown, it only swaps back to the buttons, acting as a back step.
                if (layoutActionDetailContainer.getVisibility() == View.VISIBLE) {
                    goToHome();
                } else {
                    closeDetailContainer(v.getContext());
                }
            }
        });
        view.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is advanced first, only on the first press, so checkTheNextLesson
                // works on the new current lesson.
                if (!isNextLessonSet) {
                    studyPathManager.setNextLesson();
                    isNextLessonSet = true;
                }
                checkTheNextLesson();
            }
        });

        view.findViewById(R.id.buttonShowDetail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The details open only from the action-button state, so pressing again while the
                // chart is showing does not replay the animations.
                if (layoutActionDetailContainer.getVisibility() == View.VISIBLE) {
                    openDetailContainer(v.getContext());
                }
            }
        });

        donutProgressSentences = view.findViewById(R.id.donut_progress_sentences);
        donutProgressCorrectAnswer = view.findViewById(R.id.donut_progress_correct);
        donutProgressSpeechRecognition = view.findViewById(R.id.donut_progress_sr);
        donutProgressCP = view.findViewById(R.id.donut_progress_cp);
        tinyDB = new TinyDB(this.getActivity());

        // CP is rounded to one decimal through String.format with Locale.ROOT, so the separator is
        // always a dot and parseFloat can read it. For example, 72.456 becomes "72.5" and then
        // 72.5f; a comma locale would give "72,5" and parseFloat would fail on it.
        float cp = Float.parseFloat(String.format(Locale.ROOT, "%.1f", tinyDB.getCP()));
        donutProgressCP.setProgress(cp);

        // The ring's maximum is the total number of questions, so with 7 correct out of 10 it
        // fills 7/10 and reads "of 10" as its suffix.
        donutProgressCorrectAnswer.setMax(tinyDB.getInt("total_question"));
        donutProgressCorrectAnswer.setProgress(tinyDB.getInt("correct_answer"));
        donutProgressCorrectAnswer.setSuffixText("of " + tinyDB.getInt("total_question"), true);

        donutProgressSentences.setProgress(tinyDB.getInt("phrase_played"));
        return view;
    }

    /**
     * Hides the chart grid with a slide-down and fades the action buttons back in;
     * openDetailContainer does the reverse.
     */
    private void closeDetailContainer(Context context){
        layoutChartDetailContainer.setAnimation(AnimationUtils.loadAnimation(context,R.anim.exit_to_bottom));
        layoutChartDetailContainer.setVisibility(View.GONE);
        layoutActionDetailContainer.setAnimation(AnimationUtils.loadAnimation(context,R.anim.fade_in));
        layoutActionDetailContainer.setVisibility(View.VISIBLE);
    }

    private void openDetailContainer(Context context){
        layoutActionDetailContainer.setAnimation(AnimationUtils.loadAnimation(context,R.anim.fade_out));
        layoutActionDetailContainer.setVisibility(View.GONE);
        layoutChartDetailContainer.setAnimation(AnimationUtils.loadAnimation(context,R.anim.enter_from_bottom));
        layoutChartDetailContainer.setVisibility(View.VISIBLE);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host activity must implement FragmentListener, or attaching throws; mListener stays null
     * after onDetach, and the button handlers call it without a null check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
     * The folder checked is the unzip folder plus the current lesson name. A missing folder always
     * downloads; an existing one downloads again only when isAlwaysDownloadContent is set,
     * otherwise it opens the lesson at once. A lesson named abc is fetched as abc.zip into the
     * download folder.
     */
    private void checkTheNextLesson()  {
        if (fileManager.checkDirectory(fileManager.getDownloadUnzipFolder()+"/"+ studyPathManager.getCurrentLessonJson())) {
            if(isAlwaysDownloadContent){
                downloadManager.startDownloadRetrofit(getContext(),studyPathManager.getCurrentLessonJson() + ".zip",fileManager.getDownloadFolder(), studyPathManager.getCurrentLessonJson());
            }else{
                goToNextLesson();
            }
        } else {
            downloadManager.startDownloadRetrofit(getContext(),studyPathManager.getCurrentLessonJson() + ".zip",fileManager.getDownloadFolder(), studyPathManager.getCurrentLessonJson());
        }

    }

    private void goToNextLesson() {
        //Go to the lesson
        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
    }

    @Override
    public void onDownloadFinish(String[] result) {
        // Dismiss the progress dialog
        mProgressDialog.dismiss();

        // result[0] carries a status code as text; only 200 leads to extracting
        // downloadFolder/lesson.zip into the unzip folder, and any other code shows the
        // connection-failed toast.
        if(Integer.parseInt(result[0]) == 200) {
            // Extract the zip file
            fileManager.extractZipAsync(fileManager.getDownloadFolder() + "/" + studyPathManager.getCurrentLessonJson() + ".zip", fileManager.getDownloadUnzipFolder());
        } else {
            Toast.makeText(getActivity(), getContext().getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDownloadStart() {
        // A new horizontal dialog is made for each download so that onDownloadProgress can move
        // its bar. It cannot be cancelled, so it stays until a finish, cancel or failure callback
        // dismisses it.
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setMessage("Downloading file..");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    public void onDownloadCancel() {
        // Dismiss progress dialog
        mProgressDialog.dismiss();
    }

    @Override
    public void onDownloadFailure(int errorCode, String errorMessage) {
        // Dismiss progress dialog
        mProgressDialog.dismiss();

        // Show error toast
        Toast.makeText(getActivity(), "Error: " + errorMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDownloadProgress(int progress) {
        Log.d(this.getClass().getSimpleName(), "progress download: " + progress);
        // Called repeatedly during the download; each call sets the bar to the reported value.
        mProgressDialog.setProgress(progress);
    }

    @Override
    public void onCheckSumStart() {
        // Replaces the shared dialog with a spinner. The checksum finish and failure callbacks do
        // nothing, so this dialog stays until a later callback replaces or dismisses it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getActivity().getString(R.string.checking_sum));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    public void onCheckSumFinish(boolean isCorrect) {
    }

    @Override
    public void onCheckSumFailed(String message) {
    }

    @Override
    public void onExtractFinish(String[] result) {
        // The result is logged before the dialog is dismissed.
        Log.d(this.getClass().getSimpleName(), "onExtractFinish - result: " + result[0]);
        mProgressDialog.dismiss();

        // Code 0 opens the lesson, and codes 2 and -1 show a toast and log the detail in
        // result[1]. Any other code only dismisses the dialog.
        if(Integer.parseInt(result[0]) == 0) {
            // The file has been successfully extracted
            goToNextLesson();
        } else if(Integer.parseInt(result[0]) == 2) {
            Toast.makeText(getActivity().getApplicationContext(), "Error extracting content.", Toast.LENGTH_LONG).show();
            Log.d("onExtractFinish", "result: " + result[1]);
        } else if(Integer.parseInt(result[0]) == -1) {
            Toast.makeText(getActivity().getApplicationContext(), "Error extracting content: ", Toast.LENGTH_LONG).show();
            Log.d("onExtractFinish", "result: " + result[1]);
        }
    }

    @Override
    public void onExtractStart() {
        Log.d(this.getClass().getSimpleName(), "onExtractStart");

        // Show progress dialog
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Extracting..");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * The listener is told first with code 0, then the path is advanced, unless Next already did,
     * so the next lesson is current on return.
     */
    public void goToHome(){
        //Go to home
        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, true);

        if (!isNextLessonSet) {
            studyPathManager.setNextLesson();
            isNextLessonSet = true;
        }
    }
}
