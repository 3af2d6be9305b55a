package com.belnenex.nsa.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.MyLessonsNeoJRActivity;
import com.belnenex.nsa.MyLessonsTeacherActivity;
import com.belnenex.nsa.ProMenuActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.SignInActivity;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.StartLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.model.QuestionWeight;
import com.belnenex.nsa.model.StartLesson;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.SpeechRecognizerListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LessonFragment extends Fragment implements AnimationListener, ButtonListener, ViewListener, AudioListener,
        SpeechRecognizerListener, PauseDialogListener, StartLessonListener, StudyRecordResponseListener,
        ErrorDialogFragment.OnDialogFragmentClickListener {

    private ButtonManager buttonManager;
    private FragmentListener mListener;
    private NewStudyPathManager newStudyPathManager;
    private AppUtil appUtil;
    private ViewGeneratorManager viewGenerateManager = null;
    private AudioManager audioManager;

    LessonDataMaster lessonDataMaster;
    private final ArrayList<Object> tempListOfQW = new ArrayList<>();
    private final ArrayList<Integer> qwLastPlayed = new ArrayList<>();
    List<LessonDataMaster.Presentation> presentationList;
    List<LessonDataMaster.Comprehension> comprehensionList;
    List<Integer> chosenPlaylistFlowIndexes, chosenFlowQuestionIndexes;
    List<Integer> flowResponseIndexes = new ArrayList<>();

    private int currentFlowPosition = 0, currentPlaylistPosition = 0, currentFlowQuestionPosition = 0, currentFlowResponsePosition = 0;

    LessonDataMaster.Option currentOption;
    private Handler myHandler;
    private int randomItems = 0;
    private String type = "";
    private String currentViewGroupId = "";
    private String startStudyTimeServer = "";
    private boolean isLikedLesson = false;
    private boolean isUsingQW = true;
    private boolean isNeoJR = false;
    private boolean isTeacher = false;
    private boolean isUserTypeMenu = false;
    private boolean isRotate;

    private View viewFragment;
    private Bundle teacherBundle;
    private CustomAlertDialog exitReminderDialog;
    private PauseDialog dialogFragment;
    private Context context;
    private MainActivity mainActivity;
    private ProgressDialog mProgressDialog;

    public Timer durationTimer;
    public TimerTask timerTask;

    public int AMOUNT_OF_PRESS_REPLAY = 0, duration = -1;

    @Override
    public void resumeDialogCallback() {
        mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        addActionToTimeInformation("resume");
        // A cancelled Timer cannot be rescheduled, so each resume creates a new one.
        // onShowPauseDialog cancels it again.
        startDurationTimer();
        // Clears every pending runnable on this handler, not just an earlier resume. The 1000 ms
        // delay matches the dialog's close animation.
        myHandler.removeCallbacksAndMessages(null);
        myHandler.postDelayed(new Runnable() {
            public void run() {
                resumeAnimation();
                buttonManager.enableClickAllButton();
                showOverlayLayout(false);
                showOverlayLayoutButton(false);
            }
        }, 1000);
    }

    @Override
    public void exitDialogCallback() {
        // Trial users leave straight to sign-in without the exit confirmation, and the decrypted
        // lesson file is not deleted.
        if (DSAPreferences.isStudyTrial(context)) {
            startActivity(new Intent(context, SignInActivity.class));
            mListener.onActivityFinish();
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        exitReminderDialog = CustomAlertDialog.newInstance(context, getString(R.string.title_exit_lesson),
                getString(R.string.message_exit_lesson))
                .setButton(getString(R.string.button_yes), getString(R.string.button_no), new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        if (dialogFragment != null) dialogFragment.dismiss();
                        // Removes the decrypted lesson copy before any navigation, on every
                        // confirmed exit path.
                        deleteDecryptedJson();
                        if (isLikedLesson) {
                            // isGoToTeacher() is not a plain check. When it returns true it has
                            // already started the teacher screen and finished the activity.
                            if (!isGoToTeacher()) {
                                // Liked lessons outside teacher mode finish with result 7. Every
                                // other non-menu exit finishes with 0.
                                mListener.onFragmentFinish(LessonFragment.this, 7, false);
                                return;
                            }
                            if (isNeoJR) {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("my_lessons_return", true);
                                startActivity(new Intent(context, MyLessonsNeoJRActivity.class)
                                        .putExtras(bundle)
                                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                                requireActivity().finish();
                            }
                        } else if (isUserTypeMenu) {
                            startActivity(new Intent(requireContext(), ProMenuActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                            requireActivity().finish();
                        } else
                            mListener.onFragmentFinish(LessonFragment.this, 0, false);
                    }

                    @Override
                    public void onNegativePressed() {}
                });

        if (fragmentManager != null)
            exitReminderDialog.show(fragmentManager, "custom_alert_dialog");
    }

    @Override
    public void onShowPauseDialog() {
        // Stops duration counting while paused. The matching restart is in resumeDialogCallback.
        durationTimer.cancel();
        addActionToTimeInformation("pause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(this.getClass().getSimpleName(), "onDestroy");
        audioManager.stop();
        // Clears the keep-screen-on flag that resumeDialogCallback sets.
        mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing for a rotation is not reported to the listener.
        if (!isRotate) {
            if (dialogFragment!=null) {
                // When the pause dialog exists, the pause is reported only while it is closing.
                // The flags are forced so the next show() is not blocked by an unfinished
                // animation, and isDialogShown() reads false.
                if (dialogFragment.isOnDismissing) {
                    dialogFragment.setShowDialog(false);
                    dialogFragment.setAnimationFinished(true);
                    mListener.onFragmentPause();
                }
            } else
                mListener.onFragmentPause();
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        // Animation resumes unless the pause dialog is actually showing.
        if(dialogFragment == null)
            resumeAnimation();
        else {
            Log.d(this.getClass().getSimpleName(), "dialogFragment is not null");
            if (!dialogFragment.isDialogShown())
                resumeAnimation();
        }
    }

    /*
     * Finds the srDatabase index whose text matches the given string, ignoring punctuation and case.
     * */
    private int findUsedSrDatabaseIndex(String whatToSearch) {
        String[] srWords = lessonDataMaster.srDatabase;
        // Both sides are reduced to ASCII letters and digits, which drops spaces too. "Hello,
        // world!" and "hello world" both become helloworld and match. The first match wins, and -1
        // means no match.
        String word = AppUtil.removePunctuation(whatToSearch).replaceAll("[^A-Za-z0-9]", "").trim();

        Log.d("findUsedSrDatabaseIndex", "finding: " + word);
        for (int i = 0; i < srWords.length; i++) {
            Log.d("findUsedSrDatabaseIndex", "srWord index: " + i + " | text: " + srWords[i]);
            String presentationWord = srWords[i].replaceAll("[^A-Za-z0-9]", "").trim();
            if (presentationWord.equalsIgnoreCase(word)) {
                Log.d("findUsedSrDatabaseIndex", "text: " + word + " | found in index sr: " + i);
                return i;
            }
        }

        return -1;
    }

    @Override
    public void onOkClicked(ErrorDialogFragment errorDialogFragment) {
        Log.d("onOkClicked", "Tag: " + errorDialogFragment.getStringTag());
        // An empty tag finishes the fragment. The "no step found" tag retries the playlist
        // instead, and every other tag finishes.
        if(!errorDialogFragment.getStringTag().equals("")){
            switch (errorDialogFragment.getStringTag()){
                case "error_dialog_tag_no_step_found":
                    runPlaylist();
                    break;
                default:
                    mListener.onFragmentFinish(this, 0, false);
                    break;
            }
        } else
            mListener.onFragmentFinish(this, 0, false);
    }

    @Override
    public void onCancelClicked(ErrorDialogFragment errorDialogFragment) {}

    @Override
    public void onStartLessonStart() {
        mProgressDialog.setMessage(getString(R.string.loading_text));
        mProgressDialog.show();
    }

    @Override
    public void onStartLessonSuccess(StartLesson startLesson) {
        mProgressDialog.dismiss();
        // The server start time must be stored before runPlaylist starts the first step.
        startStudyTimeServer = startLesson.getStartStudyTime();

        runPlaylist();
    }

    @Override
    public void onStartLessonFailed(String message) {
        mProgressDialog.dismiss();
        // Both buttons only close the message. Nothing retries the start request.
        CustomAlertDialog.newInstance(context, "", message)
                .setButton(getString(R.string.button_ok), "", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {}

                    @Override
                    public void onNegativePressed() {}
                })
                .show(getChildFragmentManager(), "start_lesson_dialog");
    }

    private void deleteDecryptedJson() {
        // For a lesson json "L1", the file is <unzip folder>/L1/L1-decrypted.json.
        String lessonJsonDecrypted = newStudyPathManager.getCurrentLessonJson() + "-decrypted.json";
        FileManager.deleteFile(FileManager.getDownloadUnzipFolder(context)
                + File.separator + newStudyPathManager.getCurrentLessonJson()
                + File.separator + lessonJsonDecrypted);
    }

    private void setIdAndSLInfo(String lesson_code, String lesson_level, String user_id) {
        RelativeLayout layoutSLInfo = (RelativeLayout) viewFragment.findViewById(R.id.layout_textview_info);
        // The info bar is optional. Layouts without it are left as they are.
        if(layoutSLInfo != null) {
            layoutSLInfo.setVisibility(View.VISIBLE);
            TextView textViewLessonCode = (TextView) layoutSLInfo.findViewById(R.id.textViewInfoLeft);
            TextView textViewLessonLevel = (TextView) layoutSLInfo.findViewById(R.id.textViewInfoCenter);
            TextView textViewUserId = (TextView) layoutSLInfo.findViewById(R.id.textViewInfoRight);

            textViewLessonCode.setText(lesson_code);
            textViewLessonLevel.setText(lesson_level);
            textViewUserId.setText(user_id);
        }
    }

    /**
     * Advances a four-level cursor: response, then question, then flow, then playlist item. When a
     * level runs out it goes back to 0 and the next level moves on, so the playlist only advances
     * after every question of every flow is done.
     */
    private void goNextAfterResponse() {
        // Positions are 0-based, so with 3 responses the cursor moves on while it is at 0 or 1 and
        // rolls over once it reaches 2.
        if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
            currentFlowResponsePosition++;
            runFlowResponse(currentOption, false);
        } else {
            currentFlowResponsePosition = 0;
            viewGenerateManager.resetView();
            currentViewGroupId = "";
            AMOUNT_OF_PRESS_REPLAY = 0;
            Log.d(getClass().getSimpleName(), "nowPlaying = response");

            Log.d(getClass().getSimpleName(), "currentFlowQuestionPosition : " + currentFlowQuestionPosition
                    + " | " + "chosenFlowQuestionIndexes.length: " + chosenFlowQuestionIndexes.size());
            if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                currentFlowQuestionPosition++;
                resetAmountPress();
                runFlowComprehension();
            } else {
                currentFlowQuestionPosition = 0;

                int max;
                // In random mode the number of flows played is randomItems rather than the list
                // size. For example, randomItems 3 gives max 2, so three flows play before the
                // playlist moves on.
                if (type.equals("random")) {
                    max = randomItems-1;
                    // Indexes are regenerated only when another flow will follow, so the last
                    // random flow keeps its indexes for collectReportData.
                    if (currentFlowPosition < max) {
                        generateCurrentIndex();
                        generateIndexWithPriority();
                    }
                } else
                    max = chosenPlaylistFlowIndexes.size() - 1;

                if (currentFlowPosition < max) {
                    currentFlowPosition++;
                    resetAmountPressAndAttempt();
                    runFlowComprehension();
                } else {
                    // Final step of this playlist item: collect report data and move on
                    collectReportData();
                    currentFlowPosition = 0;
                    currentPlaylistPosition++;
                    runPlaylist();
                }
            }
        }
    }

    private String[] getVocabFromSRAction() {
        Log.d("LessonFragment", "getVocabFromSRAction()");

        List<String> sortedVocabList = new ArrayList<>();
        // In random mode the current step is always read from index 0 of
        // chosenPlaylistFlowIndexes. Otherwise it is read at currentFlowPosition.
        int indexStepPlaylist = type.equals("random") ? chosenPlaylistFlowIndexes.get(0) : chosenPlaylistFlowIndexes.get(currentFlowPosition);

        LessonDataMaster.Presentation presentation = presentationList.get(indexStepPlaylist);
        // Only entries of type "srAction" are collected. An entry whose values[0] is missing or
        // not a String throws, is logged by id and is skipped, so the result can be shorter than
        // the action list.
        if (!presentation.getSRActionList().isEmpty())
            for (LessonDataMaster.AdditionalActions a : presentation.getSRActionList()) {
                try {
                    String toCheck = (String) a.values[0];
                    if (a.type.equals("srAction")) {
                        toCheck = AppUtil.processStringSrNumberUpdateVocab(toCheck, a.srNumber);
                        Log.d("LessonFragment", "getVocabFromSRAction - toCheck: " + toCheck);
                        sortedVocabList.add(toCheck);
                    }
                } catch (RuntimeException e) {
                    Log.e(this.getClass().getSimpleName(), "Can not parse String in sr action: " + a.id);
                }
            }

        return sortedVocabList.toArray(new String[sortedVocabList.size()]);
    }

    private void startDurationTimer() {
        durationTimer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                duration++;
                Log.d("TimerTask", "durationTimer: "+ duration);
            }
        };
        // The first run happens immediately, so duration goes from its starting -1 to 0 at once
        // and then rises by 1 each second.
        durationTimer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    private Runnable getDurationRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                duration++;
                Log.d("TIMERXXX", duration+"");
            }
        };
    }

    /**
     * On first use every comprehension is inserted at once. Otherwise each comprehension id is
     * inserted one by one. The stored list is then appended to tempListOfQW, so calling this twice
     * duplicates its entries.
     */
    private void setQW() {
        ArrayList<Object> listOfQwFromPrefs = DSAPreferences.getListOfQW(context, getQuestionKey());
        if (comprehensionList != null) {
            if (listOfQwFromPrefs.size() == 0) {
                appUtil.insertAllQW(context, getQuestionKey(), comprehensionList);
            } else {
                for (int i = 0; i < comprehensionList.size(); i++)
                    appUtil.insertQW(context, getQuestionKey(), comprehensionList.get(i).comprehensionId, 3, 0L);
            }
        }

        ArrayList<Object> listOfQwFromPrefsTemp = DSAPreferences.getListOfQW(context, getQuestionKey());
        tempListOfQW.addAll(listOfQwFromPrefsTemp);
    }

    /**
     * Writes back only the weights whose index appears in qwLastPlayed. The stored list position
     * is taken from that index, so each stored index must be a valid position in the saved list.
     */
    private void saveQW() {
        if (isUsingQW) {
            ArrayList<Object> listOfQwFromPrefs = DSAPreferences.getListOfQW(context, getQuestionKey());
            if (!tempListOfQW.isEmpty()) {
                for (int i = 0; i < tempListOfQW.size(); i++) {
                    QuestionWeight qw = (QuestionWeight) tempListOfQW.get(i);
                    if (!qwLastPlayed.isEmpty())
                        for (int j = 0; j < qwLastPlayed.size(); j++) {
                            if (qw.getIndex() == qwLastPlayed.get(j)) {
                                listOfQwFromPrefs.set(qwLastPlayed.get(j), qw);
                            }
                        }
                }
            }
            DSAPreferences.setListOfQW(context, getQuestionKey(), listOfQwFromPrefs);
        }
    }

    /**
     * Adds the page key to the shared teacherBundle before launching, so the bundle is changed in
     * place.
     */
    private boolean isGoToTeacher() {
        if (isTeacher) {
            teacherBundle.putString("page", "teacher_my_lessons_screen");
            startActivity(new Intent(context, MyLessonsTeacherActivity.class)
                    .putExtras(teacherBundle)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            requireActivity().finish();
            return true;
        } else return false;
    }

    @Override
    public void onTimerCancel() {  }

    @Override
    public void onErrorRecognizer() {

    }

    @Override
    public void onButtonPopulated() {

    }

    @Override
    public void onViewGeneratedOnce() {

    }

    @Override
    public void onUpdateVocabStart() {

    }

    @Override
    public void onAnimationStart() {

    }

    @Override
    public void onAnimationCancel() {

    }

    @Override
    public void onAnimationRepeat() {

    }

    public static class PauseDialog extends DialogFragment {
        Fonts fonts;
        Context context;
        public boolean isShow = false, isAnimationFinished = true, isOnDismissing = false;
        PauseDialogListener listener;

        /**
         * The framework recreates dialog fragments through the no-arg constructor. That leaves
         * listener null, which onAttach handles by dismissing.
         */
        public PauseDialog() {   }
        public PauseDialog(PauseDialogListener resumeDialogListener) {
            this.listener = resumeDialogListener;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Without a listener neither resume nor exit can be delivered, so the dialog is closed
            // right away.
            if (listener == null) dismiss();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            getDialog().getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Light);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Back acts like Resume and is ignored while an animation is running.
            Dialog dialog = new Dialog(getContext(), getTheme()) {
                public void onBackPressed() {
                    if (isAnimationFinished) {
                        if (listener == null) dismiss();
                        else {
                            listener.resumeDialogCallback();
                            dismiss();
                        }
                    }
                }
            };
            Drawable color = new ColorDrawable(ContextCompat.getColor(this.getContext(), R.color.dyned_pause_dialog_bg));
            // An alpha of 150 out of 255 leaves the background about 59% opaque.
            color.setAlpha(150);
            dialog.getWindow().setBackgroundDrawable(color);
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.pause_layout, container, false);

            context = view.getContext();
            fonts = new Fonts(context);

            ImageButton bResume = view.findViewById(R.id.buttonResume);
            ImageButton bExit = view.findViewById(R.id.buttonExit);
            bResume.setOnClickListener(onButtonDialogResumeClicked);
            bExit.setOnClickListener(onButtonDialogExitClicked);

            TextView textViewPause = view.findViewById(R.id.textViewResumePause);
            TextView textViewExit = view.findViewById(R.id.textViewExitPause);

            textViewPause.setTypeface(fonts.fontRegular());
            textViewExit.setTypeface(fonts.fontRegular());

            return view;
        }

        @Override
        public void show(@NonNull FragmentManager manager, @Nullable String tag) {
            // Calls made during the 1000 ms open or close animation are ignored. isShow only
            // becomes true after the animation, so isDialogShown() stays false while the dialog is
            // opening.
            if (isAnimationFinished) {
                super.show(manager, tag);
                isOnDismissing = false;
                listener.onShowPauseDialog();
                isAnimationFinished = false;
                new Handler().postDelayed(() -> {
                    isAnimationFinished = true;
                    isShow = true;
                }, 1000);
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // A dismiss that arrives during an animation is dropped without calling super, so the
            // dialog stays up.
            if (isAnimationFinished) {
                super.onDismiss(dialog);
                isOnDismissing = true;
                isAnimationFinished = false;
                new Handler().postDelayed(() -> {
                    isAnimationFinished = true;
                    isShow = false;
                }, 1000);
            }
        }

        /**
         * Exit is not gated on the animation flag, unlike Resume.
         */
        private View.OnClickListener onButtonDialogExitClicked = v -> {
            if (listener == null) dismiss();
            else listener.exitDialogCallback();
        };
        private View.OnClickListener onButtonDialogResumeClicked = v -> {
            if (isAnimationFinished) {
                if (listener == null) dismiss();
                else {
                    listener.resumeDialogCallback();
                    dismiss();
                }
            }
        };

        public boolean isDialogShown() {
            return isShow;
        }

        public void setAnimationFinished(boolean animationFinished) {
            this.isAnimationFinished = animationFinished;
        }

        public void setShowDialog(boolean showDialog) {
            this.isShow = showDialog;
        }
    }
}
