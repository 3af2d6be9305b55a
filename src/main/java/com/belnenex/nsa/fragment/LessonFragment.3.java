package com.belnenex.nsa.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.StartLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.model.QuestionWeight;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.SpeechRecognizerListener;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class LessonFragment extends Fragment implements AnimationListener, ButtonListener,
        ViewListener, AudioListener, SpeechRecognizerListener, PauseDialogListener, StartLessonListener,
        StudyRecordResponseListener, ErrorDialogFragment.OnDialogFragmentClickListener {

    private int playlistId;
    private Gson gson;
    private Type typeDataArray;

    private MainActivity mainActivity;

    private AppUtil appUtil;
    private NewStudyPathManager newStudyPathManager;

    // Master Data Variables
    LessonDataMaster lessonDataMaster;
    List<LessonDataMaster.Presentation> presentationList;
    List<LessonDataMaster.Comprehension> comprehensionList;
    List<LessonDataMaster.AnimationGroup> animationGroupList;
    List<LessonDataMaster.TeacherResponse> teacherResponseList;
    private String audioDirectory = "";
    String lessonModel;

    // List indeks data flow
    ArrayList<Object> flowIndexList = new ArrayList<>();
    private final ArrayList<String> masterReport = new ArrayList<>();
    private final ArrayList<String> tempReport = new ArrayList<>();
    private final ArrayList<Integer> indexPlaying = new ArrayList<>();

    // Dipakai untuk mengingat presentation yang lalu
    private ArrayList<Integer> indexPresentationPlayed = new ArrayList<>();

    private ArrayList<Integer> indexComprehensionPlayed = new ArrayList<>();

    // flowIndexList versi dua dimensi
    private ArrayList<List<Integer>> arrayListFlowIndexTwoDimens = new ArrayList<>();

    List<Integer> chosenPlaylistFlowIndexes;

    // User answer state
    private boolean isWaitingAnswer = false;
    private boolean isUsingQW = true;

    private int currentFlowPosition = 0;
    private int currentQw;
    private int currentPlaylistPosition = 0;

    private int randomItems = 0;
    private int temporaryQw;

    private final ArrayList<Integer> qwLastPlayed = new ArrayList<>();

    private ArrayList<Integer> presentationPlayedList = new ArrayList<>();
    private final ArrayList<Integer> presentationLastPlayed = new ArrayList<>();

    private PauseDialog dialogFragment;

    private String flowType = "";

    private String startSL;

    private FragmentListener mListener;

    // Sending Data Variables
    private String CURRENT_LEVEL;

    // Lesson Model Local Variables
    private CountDownTimer gameCountdownTimer;
    private long gameCountdownTimerRemaining;

    private AudioManager audioManager;
    private ButtonManager buttonManager;
    private Date finishAt;
    private Handler myHandler;

    private Fonts fonts;
    private View viewFragment;
    private RelativeLayout viewContent;

    private Context context;
    private TextView textViewPoint;
    private TextView textViewQuestionText;
    private TextView gameCountdownTimerText;
    private int TOTAL_STEP;
    private int CURRENT_STEP;

    /**
     * One dialog instance is reused and not shown again while it is already showing.
     */
    public void showPauseDialog() {
        if (dialogFragment != null) {
            if (!dialogFragment.isDialogShown()) {
                dialogFragment.show(mainActivity.getSupportFragmentManager(), "pausedialog");
            }
        } else {
            dialogFragment = new PauseDialog(this);
            dialogFragment.show(mainActivity.getSupportFragmentManager(), "pausedialog");
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host must implement FragmentListener and also be a MainActivity. Otherwise the cast
     * throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
            mainActivity = (MainActivity) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Reads the cached decrypted lesson if present, otherwise decodes it first. On a decode or
     * parse failure, it shows a non-cancelable error dialog, sets lessonDataMaster to null and
     * returns before the lists and TOTAL_STEP are set. CURRENT_STEP is still updated.
     */
    private void retrieveStudyPathData() {
        Log.d("jsonFileName", "retrieveStudyPathData: " + newStudyPathManager.getCurrentLessonJson() + ".json");
        String jsonFileName = newStudyPathManager.getCurrentLessonJson()+ ".json";
        String jsonFolderPathNoJson= newStudyPathManager.getCurrentLessonJson();
        Log.d(this.getClass().getSimpleName(), "jsonFileName: " + jsonFileName);

        CURRENT_STEP = newStudyPathManager.getCurrentStep();

        audioDirectory = NewStudyPathManager.getCurrentLessonDirectory(context);
        Gson gson = new Gson();
        try {
            String decryptedFileName = newStudyPathManager.getCurrentLessonJson() + "-decrypted.json";

            //check apakah json sudah di decrypt
            if(FileManager.checkFile(FileManager.getDownloadUnzipFolder(context) + File.separator + jsonFolderPathNoJson + File.separator + decryptedFileName)){
                Log.d("FileManager", decryptedFileName +" is exists. Proceed reading decrypted json");
                String filename2 = newStudyPathManager.getCurrentLessonJson() + "-decrypted.json";
                lessonDataMaster = gson.fromJson(appUtil.readTextFileFromStorage(FileManager.getDownloadUnzipFolder(context) + File.separator + jsonFolderPathNoJson, filename2), LessonDataMaster.class);
            }
            else{
                Log.d("FileManager", decryptedFileName +" is NOT exists. Decoding again");
                String pathJsonFolder = FileManager.getDownloadUnzipFolder(context) + File.separator + newStudyPathManager.getCurrentLessonJson();
                String key = AppUtil.generateMd5FromString(newStudyPathManager.getCurrentLessonJson())+".5";
                String[] cJsonRes = appUtil.decodeJson(pathJsonFolder, key, jsonFolderPathNoJson);
                Log.d("decodeJson", cJsonRes[0]+" | "+cJsonRes[1]);
                // The decoder reports success as the string "true" in slot 0 and its message in
                // slot 1.
                if(cJsonRes[0].equals("true")){
                    String filename3 = newStudyPathManager.getCurrentLessonJson() + "-decrypted.json";
                    lessonDataMaster = gson.fromJson(appUtil.readTextFileFromStorage(FileManager.getDownloadUnzipFolder(context) + File.separator + jsonFolderPathNoJson, filename3), LessonDataMaster.class);
                }
                else{
                    ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(this, "Error", cJsonRes[1]);
                    errorDialogFragment.setCancelable(false);
                    errorDialogFragment.show(mainActivity.getSupportFragmentManager(), "dialog");
                    lessonDataMaster=null;
                    return;
                }
            }

        } catch (JsonSyntaxException | IllegalStateException e) {
            Log.e("error", e.toString());
            ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(this, "Error", e.toString());
            errorDialogFragment.setCancelable(false);
            errorDialogFragment.show(mainActivity.getSupportFragmentManager(), "dialog");
            lessonDataMaster = null;
            return;
        }

        presentationList = lessonDataMaster.presentationsList;
        comprehensionList = lessonDataMaster.comprehensionList;
        animationGroupList = lessonDataMaster.animationGroupsList;
        teacherResponseList = lessonDataMaster.teacherResponsesList;
        // The step count equals the number of flow lessons, not the highest step value.
        TOTAL_STEP = lessonDataMaster.flowLessonsList.size();
    }

    /**
     * True from API 23 on, where permissions are granted at runtime.
     */
    private boolean canMakeSmores() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Below API 23, permissions come with install, so this returns true. A null activity is
     * treated as not granted.
     */
    private boolean hasPermission(String permission) {
        if (canMakeSmores()) {
            try {
                if (mainActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            } catch (NullPointerException ignored) {

            }
            return false;
        }
        return true;
    }

    /**
     * Scans the whole list and returns the last matching group, or null if none match.
     */
    private LessonDataMaster.ViewGroup findViewGroupById(String viewGroupId) {
        LessonDataMaster.ViewGroup viewGroup = null;
        for (int i = 0; i < lessonDataMaster.viewGroupsList.size(); i++) {
            if (lessonDataMaster.viewGroupsList.get(i).viewGroupId.equals(viewGroupId)) {
                viewGroup = lessonDataMaster.viewGroupsList.get(i);
            }
        }
        return viewGroup;
    }

    private void setActionBarProperties() {
        TextView textViewTitle = viewFragment.findViewById(R.id.textViewTitle);
        TextView textViewSubTitle = viewFragment.findViewById(R.id.textViewSubTitle);

        textViewTitle.setText(newStudyPathManager.getCurrentLessonName());
        textViewSubTitle.setText(newStudyPathManager.getCurrentLessonDescription());

        textViewTitle.setTypeface(fonts.fontBold());
        textViewSubTitle.setTypeface(fonts.fontRegular());
        textViewQuestionText.setTypeface(fonts.fontRegular());
        textViewPoint.setTypeface(fonts.fontRegular());
        gameCountdownTimerText.setTypeface(fonts.fontBold());
    }

    /**
     * Returns the first flow lesson with this step, or null if none has it.
     */
    private LessonDataMaster.FlowLesson findFlowIndexBasedOnStep(int step) {
        List<LessonDataMaster.FlowLesson> flowLessonsList = lessonDataMaster.flowLessonsList;
        LessonDataMaster.FlowLesson flowLesson = null;
        for (int i = 0; i < flowLessonsList.size(); i++) {
            if (flowLessonsList.get(i).step == step) {
                flowLesson = flowLessonsList.get(i);
                break;
            }
        }
        return flowLesson;
    }

    private void startGameCountdownTimer() {
        // Only the game model is timed, and a running timer is never replaced. This keeps two
        // timers from ticking at once.
        if (!lessonModel.equals("game") || gameCountdownTimer != null) {
            return;
        }

        // Resume from the remaining time left by a paused timer, otherwise start from the lesson's
        // timer in seconds. For example, timer 90 gives 90000 ms, shown as "01:30".
        long timer = (gameCountdownTimerRemaining > 0) ? gameCountdownTimerRemaining : (lessonDataMaster.timer * 1000);

        gameCountdownTimer = new CountDownTimer(timer, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Minutes, then the seconds left over after the whole minutes. For example, 125000
                // ms gives 2 and 125 - 120 = 5, shown as "02:05".
                String timerText = String.format(Locale.US, "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                gameCountdownTimerText.setText(timerText);
                // Saved on every tick so a timer started again after a stop picks up where this
                // one left off.
                gameCountdownTimerRemaining = millisUntilFinished;
            }

            @Override
            public void onFinish() {

                // Show Overlay Layout
                showOverlayLayout(true);

                // Stop Audio
                audioManager.stop();

                // Record Finish Time
                finishAt = GregorianCalendar.getInstance().getTime();

                // Disable User Interaction
                isWaitingAnswer = false;

                // Pause Countdown
                buttonManager.pauseCountdown(R.id.donut_progress_replay);

                // Save Study Record
                createStudyRecord();

                // Cancel Timer
                gameCountdownTimer.cancel();
                // Cleared so the guard in startGameCountdownTimer lets a new timer start later.
                gameCountdownTimer = null;

                // Release Handler Callbacks
                myHandler.removeCallbacksAndMessages(null);

                // Play Audio Game Time Up
                playAudioLessonGameTimeUp();

            }
        }.start();
    }


    /**
     * Keys combine the username and the lesson name, so saved indexes are kept per user and per
     * lesson.
     */
    private String getKeyIndexes(String value) {
        return DSAPreferences.getUsername(context) + newStudyPathManager.getCurrentLessonJson() + value;
    }

    /**
     * Gives the same value as getKeyIndexes("comprehensionQw").
     */
    private String getQuestionKey() {
        return DSAPreferences.getUsername(context) + newStudyPathManager.getCurrentLessonJson() + "comprehensionQw";
    }

    private Boolean generateArrayListIndexTwoDimens() {
        List<Integer> allIndexBasedSL = getAllIndexBasedSL();
        CURRENT_LEVEL = DSAPreferences.getInstance(context).getCurrentLevel();
        float currentLevel = Float.parseFloat(CURRENT_LEVEL);
        // Below level 1.1, or with QW turned off, only the indexes allowed by the SL step are
        // used, in presentation order. From 1.1 with QW, all indexes are used. parseFloat throws
        // if the stored level is not a number.
        if (isUsingQW && currentLevel >= 1.1F) { // mulai 1.1 gunakan QW, di bawah 1.1
            // gunakan step SL dan urutan presentation
            allIndexBasedSL = getAllIndex();
        }

        if (arrayListFlowIndexTwoDimens.size() > 0) arrayListFlowIndexTwoDimens.clear();
        for (int e = 0; e < flowIndexList.size(); e++) {
            // Each flow entry is turned back into a list of integers by parsing its string form.
            List<Integer> listTemp = gson.fromJson(flowIndexList.get(e).toString(), typeDataArray);
            List<Integer> listTemp2 = new ArrayList<>();
            for (int i = 0; i < listTemp.size(); i++) {
                // Keeps the group's own order. An index appearing twice in the allowed list is
                // added twice.
                for (Integer value : allIndexBasedSL) {
                    if (listTemp.get(i).equals(value))
                        listTemp2.add(listTemp.get(i));
                }
            }
            // Groups left with no allowed index are dropped. If every group is dropped, the method
            // returns false and generateCurrentIndex moves on to the next playlist.
            if (!listTemp2.isEmpty()) {
                arrayListFlowIndexTwoDimens.add(listTemp2);
            }
        }
        if (arrayListFlowIndexTwoDimens.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Replaces the first chosen flow index, so chosenPlaylistFlowIndexes must already hold at
     * least one entry.
     */
    private void generateIndexWithPriority() {
        List<Integer> listTemp = appUtil.getIndexesFromListObjectTwoDimens(arrayListFlowIndexTwoDimens, flowType, presentationPlayedList, qwLastPlayed);
        List<Integer> listTemp2 = new ArrayList<>();
        ArrayList<Object> listQw= DSAPreferences.getListOfQW(context,getQuestionKey());
        ArrayList<Object> listTemp3 =new ArrayList<>();
        if (flowType.equals("presentation")) {
            if (!listTemp.isEmpty()) {
                for (Integer value : listTemp) {
                    if (!presentationPlayedList.isEmpty()) {
                        if (!presentationPlayedList.contains(value)) listTemp2.add(value);
                    } else {
                        listTemp2.add(value);
                    }
                }
            }
            // Presentation fallback order: indexes not yet played, then indexes not in the
            // last-played list, then any candidate. This keeps the random pick from ever working
            // on an empty list when candidates exist.
            if (listTemp2.isEmpty()) {
                for (Integer i : listTemp) {
                    if (!presentationLastPlayed.contains(i)) listTemp2.add(i);
                }

                if (listTemp2.isEmpty()) {
                    listTemp2.addAll(listTemp);
                }
            }
            chosenPlaylistFlowIndexes.set(0, appUtil.randomCurrentIndex(listTemp2));
        } else if (flowType.equals("comprehension")) {
            // With no stored QW list, the chosen index is left as it was and only a log line is
            // written.
            if (!listQw.isEmpty()) {
                if (!listTemp.isEmpty()) {
                    for (int i = 0; i < listTemp.size(); i++) {
                        // Flow index values are used as positions into the stored QW list, so each
                        // value must be below that list's size.
                        QuestionWeight qw=(QuestionWeight) listQw.get(listTemp.get(i));
                        if (!qwLastPlayed.isEmpty()) {
                            if(!qwLastPlayed.contains(qw.getIndex())) {
                                listTemp3.add(qw);
                            }
                        }
                        else{
                            listTemp3.add(qw);
                        }
                    }
                }
                // If every candidate was played recently, all candidates are allowed again.
                if (listTemp3.isEmpty()) {
                    for (int i = 0; i < listTemp.size(); i++) {
                        QuestionWeight qw=(QuestionWeight) listQw.get(listTemp.get(i));
                        listTemp3.add(qw);
                    }
                }
                int indexQw=appUtil.selectQW(listTemp3);
                QuestionWeight qw=(QuestionWeight) listQw.get(indexQw);
                // Set before a weight of 0 can swap the pick for the oldest one in exercise mode,
                // so it keeps the weight of the first pick.
                currentQw=qw.getWeight();
                // Weight 3 leaves 2 in temporaryQw. A weight of 0 picks the oldest question in
                // exercise mode, and turns on random items in other modes.
                if(qw.getWeight()==3){ //jika qw bernilai 3, maka nilai berikutnya berubah jadi 2
                    temporaryQw=qw.getWeight()-1;
                }
                else if(qw.getWeight()==0) {
                    if (lessonModel.equalsIgnoreCase("exercise")) {
                        indexQw = appUtil.selectOldestQW(listTemp3);
                    }
                    else{
                        randomItems=1;
                    }
                }
                // Recorded once so later picks prefer other questions.
                if(!qwLastPlayed.contains(indexQw)){
                    qwLastPlayed.add(indexQw);
                }
                chosenPlaylistFlowIndexes.set(0, indexQw);
            }
            else{
                Log.d(getClass().getSimpleName(),"generateIndexWithPriority - QW Object list is empty");
            }
        }
    }

    private void generateCurrentIndex() {
        if (generateArrayListIndexTwoDimens()) {
            chosenPlaylistFlowIndexes = appUtil.getRandomIndexesFromListObjectTwoDimens(1, arrayListFlowIndexTwoDimens);
        } else {
            nextPlaylist();
        }
    }

    /**
     * The report must be collected before the position reset, because it reads flowType and
     * indexPlaying for the playlist that just ended.
     */
    private void nextPlaylist() {

        // collectingReport
        collectReportData();

        // reset position
        currentFlowPosition = 0;
        currentPlaylistPosition++;

        // next flow
        runPlaylist();
    }

    /**
     * indexPlayed is written before indexPlaying is appended to it. Each entry therefore shows the
     * history up to, but not including, this playlist.
     */
    private void collectReportData() {
        // update report
        tempReport.add("startSL" + ": " + startSL);
        tempReport.add("finishSL" + ": " + DSAPreferences.getInstance(context).getCurrentLevel());
        tempReport.add("playlistId" + ": " + playlistId);
        tempReport.add("playlistType" + ": " + flowType);
        if (flowType.equals("presentation")) {
            tempReport.add("indexPlayed" + ": " + indexPresentationPlayed);
            indexPresentationPlayed.addAll(indexPlaying);
        } else if (flowType.equals("comprehension")) {
            tempReport.add("indexPlayed" + ": " + indexComprehensionPlayed);
            indexComprehensionPlayed.addAll(indexPlaying);
        }
        tempReport.add("indexPlaying" + ": " + indexPlaying);
        String result = tempReport.toString();

        // add to master report
        masterReport.add(result);

        // clear data
        tempReport.clear();
        // Per-playlist state is cleared so the next playlist starts a fresh report entry.
        indexPlaying.clear();
    }

    /**
     * Only the one certificate plan value checked here gets its own background. Missing user
     * details fall back to the default.
     */
    private void customBackground() {
        DsaUserData.UserDetails userDetails = DSAPreferences.getUserDetails(context);
        if (userDetails != null && userDetails.acl.dsa.certificatePlan != null) {
            if (userDetails.acl.dsa.certificatePlan.equalsIgnoreCase("neojr_plus")) {
                ((MainActivity) requireActivity()).changeBackground(R.drawable.background_neojr_plus);
            } else {
                ((MainActivity) requireActivity()).changeBackground(R.drawable.background);
            }
        } else ((MainActivity) requireActivity()).changeBackground(R.drawable.background);
    }


    /**
     * viewContent's parent must be a ConstraintLayout. A null or empty code restores the default
     * color, and only when the current background is a plain color that differs from it.
     */
    private void changeBackgroundColor(String colorCode) {

        ConstraintLayout rootLayout = (ConstraintLayout) viewContent.getParent();
        if (colorCode == null || colorCode.equalsIgnoreCase("")) {

            // Get the current background color from the layout
            Drawable background = rootLayout.getBackground();
            if (background instanceof ColorDrawable) {
                int currentColor = ((ColorDrawable) background).getColor();

                // Get the background color defined in colors.xml
                int defaultColor = getResources().getColor(R.color.background);

                // Check if the current background color is different from the default
                // color defined in colors.xml

                if (currentColor != defaultColor) {
                    rootLayout.setBackgroundColor(defaultColor);
                    viewContent.setBackgroundColor(defaultColor);
                }
            }

        } else {
            // parseColor throws IllegalArgumentException for a malformed code. The content
            // background is cleared so the root color shows through.
            rootLayout.setBackgroundColor(Color.parseColor(colorCode));
            viewContent.setBackgroundResource(0);        }
    }
}
