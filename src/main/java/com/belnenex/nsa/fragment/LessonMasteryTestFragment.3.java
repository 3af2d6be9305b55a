package com.belnenex.nsa.fragment;
import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.RepeatedLessonListener;
import com.belnenex.nsa.listener.StartLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.CPManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.Constant;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.TinyDB;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class LessonMasteryTestFragment extends Fragment implements AnimationListener, ButtonListener, ViewListener,
                                                AudioListener, SpeechRecognizerListener, PauseDialogListener,
                                                StartLessonListener, ErrorDialogFragment.OnDialogFragmentClickListener, StudyRecordResponseListener,
                                                RepeatedLessonListener {
    LessonDataMaster lessonDataMaster;

    List<LessonDataMaster.Presentation> presentationList;

    List<LessonDataMaster.Comprehension> comprehensionList;
    List<LessonDataMaster.AnimationGroup> animationGroupList;
    List<LessonDataMaster.TeacherResponse> teacherResponseList;

    List<Integer> chosenPlaylistFlowIndexes;

    private View viewFragment;
    private RelativeLayout viewContent;
    private LinearLayout layoutButton;

    private TextView textViewQuestionText;
    private TextView textViewPoint;

    private Context context;

    private ProgressBar progressBar;

    private AudioManager audioManager;
    private NewStudyPathManager newStudyPathManager;
    private AppUtil appUtil;

    private ButtonManager buttonManager;

    private SharedPreferences sharedPreferences;
    private ArrayList<String> permissionsToRequest;
    private ArrayList<String> permissionsRejected;

    private TextView textViewMasteryTestDuration;

    private Fonts fonts;

    private int flowIndex;

    private int currentPlaylistPosition = 0;
    private int currentDelayTime = 0;
    private String nowPlaying = "";
    private String currentViewGroupId = "";

    /** only this var that will improve anytime. currentMediaName will be always same
     * as long as not changing to other animation */
    private String currentMediaName = "";
    private String audioDirectory = "";
    private String currentFlowType = "";
    private boolean isThisRepeat = false;
    private boolean isThisText = false;
    private boolean isThisRecord = false;
    private boolean isAutoRecord = false;
    private boolean isSr = false;
    private boolean isCompare = false;

    private boolean isRedo = false;
    private boolean isTimerShow = false;

    /** keeping track of button replay event. */
    public int AMOUNT_OF_PRESS_REPLAY = 0;
    /** once this value reaches 2 the text button can be enabled */
    public int AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;

    /** For mastery test attempt answer current iteration (used for CP) */
    public int CURRENT_ANSWER_ATTEMPT_CP = 0;
    public int CURRENT_ATTEMPT_ANSWER_SR_CP = 0;

    /** keeping track of button record event. */
    private int AMOUNT_OF_PRESS_RECORD = 0;

    /** Current step of the study path */
    private int CURRENT_STEP = 0;

    /** Max attempt answer for random group (question) */
    private int MAX_ATTEMPT_ANSWER_VALUE = 1;
    /** Max attempt answer for random group (question) (biasanya dipake dibagian sr) */
    private int MAX_ATTEMPT_ANSWER = 1;

    private String CURRENT_LEVEL = "0";

    /** dibikin karena sulit mengubah list jusi nested 2 level
     *  dijadikan perantara menyimpan value sebelum masuk ke dalam list dengan 1 level */
    List<int[]> listTempFlow = new ArrayList<>();
    List<Integer> listTempFlowIndex = new ArrayList<>();

    private int maxProgress = 0;

    private Integer srAttempts = null;
    private float[] srDelays = null;
    private float[] srPoints = null;

    public int AMOUNT_OF_PHRASE_PLAYED = 0;
    public int AMOUNT_OF_CORRECT_ANSWER = 0;

    /** Search file.json and Decode file.json (encryption json) if exist.
     *  This method will initialize lessonDataMaster,presentationList
     *  ,comprehensioList,etc...
     **/
    private void retrieveStudyPathData() {
        String jsonFileName = newStudyPathManager.getCurrentLessonJson() + ".json";
        String jsonFileDir = newStudyPathManager.getCurrentLessonJson();

        Log.d(getClass().getSimpleName(), "jsonFileName: " + jsonFileName);
        CURRENT_STEP = newStudyPathManager.getCurrentStep();

        audioDirectory = NewStudyPathManager.getCurrentLessonDirectory(context);
        Gson gson = new Gson();

        try {
            String filename = newStudyPathManager.getCurrentLessonJson() + "-decrypted.json";
            String baseDir = FileManager.getDownloadUnzipFolder(context) + File.separator + jsonFileDir;

            // A decrypted copy left by an earlier run is read directly, so the costly decode only
            // happens the first time a lesson is opened.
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
                // The key is derived from the lesson's json name, so each lesson has its own key
                // and the name must stay the same between packing and reading.
                String decryptionKey = AppUtil.generateMd5FromString(newStudyPathManager.getCurrentLessonJson()) + ".5";
                String[] decoder = appUtil.decodeJson(filename, decryptionKey, jsonFileDir);
                Log.d("decodeJson", decoder[0] + " | " + decoder[1]);

                // decodeJson reports success as the string "true" in decoder[0]; any other value
                // counts as failure, with the message in decoder[1].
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

                    // On failure lessonDataMaster is cleared and the presentation, comprehension,
                    // animation group and teacher response lists keep their previous values, so
                    // callers must check lessonDataMaster before using them.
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

    private boolean canMakeSmores() {
        // Runtime permissions exist from API 23 (after LOLLIPOP_MR1); on older devices permissions
        // are granted at install.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    private ArrayList<String> findUnAskedPermissions(ArrayList<String> wanted) {
        ArrayList<String> result = new ArrayList<>();

        for (String perm : wanted) {
            // A permission is still to be asked if it is not granted and its stored flag is true
            // or absent.
            if (!hasPermission(perm) && shouldWeAsk(perm)) {
                result.add(perm);
            }
        }

        return result;
    }

    private ArrayList<String> findRejectedPermissions(ArrayList<String> wanted) {
        ArrayList<String> result = new ArrayList<>();
        for (String perm : wanted) {
            // Permissions that are not granted and already marked as asked count as rejected.
            if (!hasPermission(perm) && !shouldWeAsk(perm)) {
                result.add(perm);
            }
        }

        return result;
    }

    private boolean hasPermission(String permission) {
        if (canMakeSmores()) {
            try {
                return (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
            } catch (NullPointerException npe) {
                return false;
            }
        }

        // Below API 23 every permission is reported as granted.
        return true;
    }

    private boolean shouldWeAsk(String permission) {
        // A permission with no stored flag defaults to true, meaning it has not been asked yet.
        return (sharedPreferences.getBoolean(permission, true));
    }

    private void initPermissionRequest() {
        /** Requesting permission each required (if permission has not been given).
         *  Each permission requested will have a dialog showing allow/denied.
         */

        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissionsToRequest = findUnAskedPermissions(permissions);

        //get the permissions we have asked for before but are not granted..
        //we will store this in a global list to access later..
        permissionsRejected = findRejectedPermissions(permissions);
        if (permissionsToRequest.size() > 0) {
            //we need to ask for permission
            requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 104);
            for (String permission : permissionsToRequest) {
                // Marked right after requesting, so a later check places an ungranted permission
                // in the rejected list instead of asking again.
                markAsAsked(permission);
            }
        } else {
            // With only RECORD_AUDIO in the list, this holds only when nothing is rejected; since
            // nothing is pending either, the permission is granted, and only then does the
            // playlist start.
            if(permissionsRejected.size() < permissions.size()) {
                // from here will run playlist.
                runPlaylist();
            }
            if (permissionsRejected.size() > 0) {
                //we have some rejected permission.
            }
        }
    }

    private LessonDataMaster.ViewGroup findViewGroupById(String id) {
        LessonDataMaster.ViewGroup result = null;

        // The loop does not stop at the first match, so the last view group with a matching id is
        // returned; null if none match.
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
    private LessonDataMaster.FlowLesson findFlowIndexBasedOnStep(int CURRENT_STEP) {
        List<LessonDataMaster.FlowLesson> FLOW_LESSON_LIST = lessonDataMaster.flowLessonsList;

        // Returns the first FlowLesson with a matching step; null if none match, which runPlaylist
        // reports as an error.
        for (int i = 0; i < FLOW_LESSON_LIST.size(); i++) {
            if(FLOW_LESSON_LIST.get(i).step == CURRENT_STEP) {
                return FLOW_LESSON_LIST.get(i);
            }
        }
        return null;
    }

    private void customBackground() {
        // for neo jr plus, change background to neo jr plus
        String plan = DSAPreferences.getUserDetails(context).acl.dsa.certificatePlan;
        // A null plan falls back to the default background.
        if(plan != null && plan.equalsIgnoreCase("neojr_plus")) {
            ((MainActivity) requireActivity()).changeBackground(R.drawable.background_neojr_plus);
        } else {
            ((MainActivity) requireActivity()).changeBackground(R.drawable.background);
        }
    }

    private void changeBackgroundColor(String color) {
        ConstraintLayout constraintLayout = (ConstraintLayout) viewContent.getParent();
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
        resetAmountPressAndAttempt();

        // The temporary flow lists and view group id are cleared so nothing from the previous
        // playlist carries into this one.
        listTempFlowIndex.clear();
        listTempFlow.clear();

        currentViewGroupId = "";

        LessonDataMaster.FlowLesson FLOW_LESSON = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());

        chosenPlaylistFlowIndexes = new ArrayList<>();

        if (FLOW_LESSON == null) {

            ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(this, "Error", "Step " + newStudyPathManager.getCurrentStep() + " not found in this lesson! Fix the studypath");
            dialog.setCancelable(false);
            dialog.show(getFragmentManager(), "dialog");

        } else {

            /** Check if currentPlaylistPosition of this fragment is below from playlist limit from json */
            if (currentPlaylistPosition < FLOW_LESSON.playlistList.size()) {
                LessonDataMaster.Playlist playlist = FLOW_LESSON.playlistList.get(currentPlaylistPosition);

                currentFlowType = playlist.flowType;
                // delayTime in the json is in whole seconds, for example 3 becomes 3000 ms.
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

                ArrayList<Object> flowIndex = playlist.flowIndex;

                if (flowIndex.size() == 0) {
                    ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(this, "JSON Error", "Flow index of playlist (" + playlist.playlistName + ") is empty");
                    dialog.setCancelable(false);
                    dialog.show(getFragmentManager(), "dialog");
                } else {
                    /** Type to convert json flowindex to integer object */
                    Gson gson1 = new Gson();
                    Type listType = new TypeToken<ArrayList<Integer>>() {
                    }.getType();

                    // Each group is turned back into text with toString and parsed again as a list
                    // of integers, because the json loads flowIndex as untyped objects.
                    for (int i = 0; i < flowIndex.size(); i++) {
                        myList.add((List<Integer>) gson1.fromJson(flowIndex.get(i).toString(), listType));
                    }

                    /** Cek apakah masuk kedalam level shuffler?
                     *
                     * ex..
                     * playlist asdha1 hanya bisa dijalankan jika masuk
                     * kedalam level 0 | 1 | 2 | 4
                     * berarti yang 3 tidak masuk */
                    if (checkShufflerLevel(playlist.shufflerLevel, CURRENT_LEVEL)) {

                        String pType = playlist.type;
                        // Only the first group is used by a "sequence" playlist; "random" and
                        // "randomGroup" pick from all groups.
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
                            // Only "randomGroup" fills randomIndexResult; for other types it stays
                            // empty and adds nothing below.
                            randomIndexResult = chosenPlaylistFlowIndexes;
                        }

                        Log.d(getClass().getSimpleName(), "chosenPlaylistFlowIndexes: " + chosenPlaylistFlowIndexes.toString());
                        // The fixed part of the total is computed once per fragment; if it comes
                        // out 0 it is recomputed on the next playlist.
                        if (maxProgress == 0) {
                            maxProgress = calculateMaxProgressBar(2, FLOW_LESSON);
                        }
                        // randomGroup sizes are known only after the groups are drawn, so each one
                        // is added as its playlist starts. Example: fixed part 10 plus two
                        // randomGroup playlists of 3 gives a max of 16.
                        maxProgress += randomIndexResult.size();
                        progressBar.setMax(maxProgress);
                        Log.d("MAX PROGRESS", String.valueOf(progressBar.getMax()));

                        nowPlaying = playlist.flowType;

                        buttonManager.initButton(playlist);

                        // Button layout visibility is only managed in landscape screen modes; in
                        // other modes it stays as it was.
                        if(lessonDataMaster.screenMode.contains("landscape")) {
                            if (playlist.isRepeatShow || playlist.isRecordShow || playlist.isTextShow) {
                                // ada salah satu yang tampil, maka tampilkan layout button nya (landscape)
                                layoutButton.setVisibility(View.VISIBLE);
                            } else {
                                // ketiganya tidak tampil, maka sembunyikan layout button nya (landscape)
                                layoutButton.setVisibility(View.GONE);

                            }
                        }

                        // Buttons start disabled so the user cannot act while the first media of
                        // the flow plays; servingButton enables them later.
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
                        // Skipped playlists recurse once per playlist, so the call depth grows
                        // with the number of consecutive playlists that do not match the level.
                        runPlaylist();
                    }
                }
            } else {

                double pointCp = calculateCpPoint();

                TinyDB tinyDB = new TinyDB(context);
                tinyDB.putString("current_lesson", getCurrentLessonIdentifier());
                tinyDB.putCP(pointCp);
                tinyDB.putInt("correct_answer", AMOUNT_OF_CORRECT_ANSWER);
                tinyDB.putInt("phrase_played", AMOUNT_OF_PHRASE_PLAYED);
                tinyDB.putInt("sr_attempt", AMOUNT_OF_PRESS_RECORD);

                int amountOfTotalQuestion = 0;
                int amountOfSrPlaylist = 0;

                for(LessonDataMaster.Playlist myPlaylist : FLOW_LESSON.playlistList) {
                    // The single & evaluates checkShufflerLevel for every playlist. Only
                    // comprehension playlists at the user's level add their randomItems, for
                    // example 5 and 4 give 9 questions.
                    if (myPlaylist.flowType.equals("comprehension")
                            & checkShufflerLevel(myPlaylist.shufflerLevel)) {
                        amountOfTotalQuestion += myPlaylist.randomItems;
                    }
                    Log.d("SR ", String.valueOf(myPlaylist.isSr));
                    // SR playlists are counted whatever their shuffler level.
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

    private void playAudioLessonEnd() {
        Random random = new Random();
        // nextInt throws if ARRAY_LESSON_END is empty; otherwise the index is always in range.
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
        // Set before playback so the audio listener knows the time-up clip is playing.
        nowPlaying = "lesson_time_up";
        //play audio from assets (no directory)
        List<String> audioFiles = new ArrayList<>();
        audioFiles.add("intel_audio/audio_game_time_up.mp3");
        audioManager.setAudioFiles(audioFiles)
                .playFromAssets();
    }

    private int calculateMaxProgressBar(int mode, LessonDataMaster.FlowLesson FLOW_LESSON) {
        // Only mode 2 is handled; any other mode gives a total of 0.
        if (mode == 2) {
            /** Level two (full control) will keep in mind
             * the check of the level value */
            int maxProgress = 0;
            for (LessonDataMaster.Playlist playlist : FLOW_LESSON.playlistList) {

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
                            // Unlike runPlaylist, a sequence here counts indexes from every group.
                            // Presentations count only when they match the level and have
                            // isProgress set; comprehensions count when they match the level.
                            for (List<Integer> pCurrentFlowSubtype : myList) {
                                for(Integer index : pCurrentFlowSubtype) {
                                    if (playlist.flowType.equals("presentation")) {
                                        // Indexes from the json must be valid positions in
                                        // presentationList or comprehensionList, or get throws
                                        // IndexOutOfBoundsException.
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
        // The three fields are joined with no separator, for example "C" + "1" + "L" gives "C1L".
        return lessonDataMaster.courseName + lessonDataMaster.lessonUnit + lessonDataMaster.lessonName;
    }

    double calculateCpPoint() {
        DSAPreferences prefs  = DSAPreferences.getInstance(context);
        String currentLevel = prefs.getCurrentLevel();
        // The stored level must be numeric text; Float.parseFloat throws NumberFormatException
        // otherwise.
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
            // The text button needs at least two replays, for example one replay leaves it
            // disabled.
            if(AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT >= 2) {
                buttonManager.setEnableButton(true, R.id.layout_text_button);
            }
        }
        if(this.isThisRecord) {
            buttonManager.setEnableButton(true, R.id.layout_record_button);
        }
    }

}
