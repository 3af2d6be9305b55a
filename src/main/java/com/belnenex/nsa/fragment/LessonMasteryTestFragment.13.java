package com.belnenex.nsa.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.ProMenuActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.RepeatedLessonListener;
import com.belnenex.nsa.listener.StartLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.model.NewDsaStudyRecordResponse;
import com.belnenex.nsa.model.StartLesson;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.SpeechRecognizerListener;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LessonMasteryTestFragment extends Fragment implements
        AnimationListener, ButtonListener, ViewListener,
        AudioListener, SpeechRecognizerListener, PauseDialogListener,
        StartLessonListener, ErrorDialogFragment.OnDialogFragmentClickListener,
        StudyRecordResponseListener,
        RepeatedLessonListener {
    private View viewFragment;
    private Context context;
    private AudioManager audioManager;
    private ButtonManager buttonManager;
    private Handler myHandler;
    private ViewGeneratorManager viewGenerateManager = null;
    private MainActivity mainActivity;
    private float counterLeft;
    private FragmentListener mListener;
    private LinearLayout layoutButton;
    private int currentFlowPosition = 0;
    private int currentPlaylistPosition = 0;
    private int currentFlowQuestionPosition = 0;
    private int currentFlowResponsePosition = 0;
    private Integer timerTimeoutMillis = null;
    private String currentViewGroupId = "";
    private String startStudyTimeServer = "";
    private boolean isOverlayLayoutShown = false;
    private View overlayLayout;
    private View overlayLayoutButton;
    LessonDataMaster lessonDataMaster;
    private NewStudyPathManager newStudyPathManager;
    private boolean isRotate;
    private PauseDialog dialogFragment;
    private boolean isExitRules = false;
    private ProgressDialog mProgressDialog;

    List<Integer> chosenPlaylistFlowIndexes;
    List<Integer> chosenFlowQuestionIndexes;
    List<Integer> flowResponseIndexes;
    LessonDataMaster.Option currentOption;
    public Timer durationTimer;
    public TimerTask timerTask;
    private boolean isUserTypeMenu = false;
    private CustomAlertDialog exitReminderDialog;

    public int AMOUNT_OF_PRESS_REPLAY = 0;
    public int AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
    public int AMOUNT_OF_PRESS_TEXT = 0;
    public int AMOUNT_OF_PRESS_TEXT_RESPONSE = 0;
    public int CURRENT_ANSWER_ATTEMPT = 0;
    public int CURRENT_TIMEOUT_ATTEMPT = 0;
    /**
     * Default answer timeout, 15000 ms = 15 s.
     */
    public int TIMEOUT_MILLIS = 15000;
    private int AMOUNT_OF_PRESS_RECORD = 0;
    private int AMOUNT_OF_PRESS_COMPARE = 0;

    /**
     * Starts at -1 so the timer's immediate first tick yields 0.
     */
    public int duration = -1;

    private void resetButtonRecord() {
        setImageButtonRes(R.id.layout_record_button, R.drawable.selector_btn_record_neo);
        setImageButtonRes(R.id.layout_replay_button, R.drawable.selector_btn_repeat_neo);

        View recordTarget = layoutButton.findViewById(R.id.layout_record_button);
        setRecordButtonClick((ConstraintLayout)recordTarget);
    }

    private void setRecordButtonClick(View view){
        if(view.findViewById(R.id.imagebutton_record)!=null){
            View recordButton = view.findViewById(R.id.imagebutton_record);
            buttonManager.setButtonClick(recordButton);
        }
    }

    /**
     * Also clears counterLeft and the attempt counters, but leaves AMOUNT_OF_PRESS_TEXT_RESPONSE
     * untouched. resetAmountPress does the reverse for that field.
     */
    private void resetAmountPressAndAttempt() {
        counterLeft = 0f;
        AMOUNT_OF_PRESS_REPLAY = 0;
        AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
        AMOUNT_OF_PRESS_COMPARE = 0;
        AMOUNT_OF_PRESS_RECORD = 0;
        AMOUNT_OF_PRESS_TEXT = 0;
        CURRENT_ANSWER_ATTEMPT = 0;
        CURRENT_TIMEOUT_ATTEMPT = 0;

        // TIMEOUT_MILLIS returns to 15000 here only when no explicit timerTimeoutMillis is set.
        // resetAmountPress below always restores 15000.
        if (timerTimeoutMillis == null) {
            TIMEOUT_MILLIS = 15000;
        }
    }

    private void resetAmountPress() {
        AMOUNT_OF_PRESS_REPLAY = 0;
        AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;
        AMOUNT_OF_PRESS_COMPARE = 0;
        AMOUNT_OF_PRESS_RECORD = 0;
        AMOUNT_OF_PRESS_TEXT = 0;
        AMOUNT_OF_PRESS_TEXT_RESPONSE = 0;
        TIMEOUT_MILLIS = 15000;
    }

    private void showOverlayLayout(boolean show) {
        isOverlayLayoutShown = show;
        overlayLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void showOverlayLayoutButton(boolean show) {
        overlayLayoutButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The duration timer restarts at once, but animation and buttons come back only after 1000 ms,
     * the same span the pause dialog uses to lock its dismiss. Clearing the handler first drops
     * any earlier delayed runnable so it cannot fire twice.
     */
    @Override
    public void resumeDialogCallback() {
        addActionToTimeInformation("resume");
        startDurationTimer();
        myHandler.removeCallbacksAndMessages(null);
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resumeAnimation();
                buttonManager.enableClickAllButton();
                showOverlayLayoutButton(false);
                showOverlayLayout(false);
            }
        }, 1000);
    }

    @Override
    public void exitDialogCallback() {
        FragmentManager fm = getFragmentManager();
        exitReminderDialog = CustomAlertDialog.newInstance(context,
                getString(R.string.title_exit_lesson), getString(R.string.message_exit_lesson))
                .setButton(getString(R.string.button_yes), getString(R.string.button_no),
                        new CustomAlertDialogListener() {
                            @Override
                            public void onPositivePressed() {
                                if (dialogFragment != null) {
                                    dialogFragment.dismiss();
                                }

                                stopCountDownTimerMasteryTest();
                                deleteDecryptedJson();

                                // Menu users go back to ProMenuActivity and this activity
                                // finishes. Everyone else is handed to the listener with code 0.
                                if(isUserTypeMenu){
                                    startActivity(new Intent(requireContext(), ProMenuActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                                    requireActivity().finish();
                                }else{
                                    mListener.onFragmentFinish(LessonMasteryTestFragment.this, 0, true);
                                }

                            }

                            @Override
                            public void onNegativePressed() {

                            }
                        });

        // Without a fragment manager the confirmation is never shown, so exit does nothing.
        if (fm != null) {
            exitReminderDialog.show(fm, "custom_alert_dialog");
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, which is why startDurationTimer builds a
     * new Timer on every resume.
     */
    @Override
    public void onShowPauseDialog() {
        durationTimer.cancel();

        addActionToTimeInformation("pause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(getClass().getSimpleName(), "onDestroy");

        audioManager.stop();
        mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Skipped during rotation. When a pause dialog exists, the listener is told only if that
        // dialog is mid-dismiss, and its flags are forced so it counts as hidden and idle. With no
        // dialog, the listener is always told.
        if (!isRotate) {
            if (dialogFragment != null) {
                if (dialogFragment.isOnDismissing) {
                    dialogFragment.setShowDialog(false);
                    dialogFragment.setAnimationFinished(true);
                    mListener.onFragmentPause();
                }
            } else {
                mListener.onFragmentPause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // isDialogShown turns true only 1000 ms after show, so a resume inside that window still
        // restarts the animation.
        if (dialogFragment == null) {
            resumeAnimation();
        } else {
            Log.d(getClass().getSimpleName(), "dialogFragment is not null");

            if (!dialogFragment.isDialogShown()) {
                resumeAnimation();
            }
        }
    }

    /**
     * Both sides are reduced to ASCII letters and digits and compared ignoring case, so "Hello!"
     * matches "hello" and "don't" matches "dont". Returns the first matching index, or -1 when
     * nothing matches or the database is empty.
     */
    private int findUsedSrDatabaseIndex(String word) {
        String[] srWords = lessonDataMaster.srDatabase;
        String tempText;

        tempText = AppUtil.removePunctuation(word)
                .replaceAll("[^A-Za-z0-9]", "")
                .trim();

        Log.d("findUsedSrDatabaseIndex", "finding: " + tempText);
        for (int i = 0; i < srWords.length; i++) {
            Log.d("findUsedSrDatabaseIndex", "srWord index: " + i + " | text: " + srWords[i]);
            String srWord = srWords[i]
                    .replaceAll("[^A-Za-z0-9]", "")
                    .trim();
            if (srWord.equalsIgnoreCase(tempText)) {
                Log.d("findUsedSrDatabaseIndex", "text: "
                        + tempText + " | found in index sr: " + i);
                return i;
            }
        }


        return -1;
    }

    /**
     * Advances four nested cursors in order: response, then question, then flow, then playlist.
     * Each inner cursor wraps to 0 when it runs out, and the next outer one then steps forward.
     * For example, with 3 responses, positions 0 and 1 step to the next response, and position 2
     * wraps to 0 and moves to the next question.
     */
    private void goNextAfterResponse() {
        // Comparing with size() - 1 means an empty list behaves like one that has run out: 0 < -1
        // is false, so control falls through to the next level.
        if (currentFlowResponsePosition < flowResponseIndexes.size() - 1) {
            currentFlowResponsePosition++;
            runFlowResponse(currentOption);
        } else {
            currentFlowResponsePosition = 0;
            viewGenerateManager.resetView();
            currentViewGroupId = "";
            AMOUNT_OF_PRESS_REPLAY = 0;

            Log.d(getClass().getSimpleName(), "nowPlaying = response");
            Log.d(getClass().getSimpleName(), "currentFlowQuestionPosition : " + currentFlowQuestionPosition
                    + " | chosenFlowQuestionIndexes.length: " + chosenFlowQuestionIndexes.size());
            // A new question in the same flow clears only the press counters. Answer and timeout
            // attempts carry over until the flow changes at the next level.
            if (currentFlowQuestionPosition < chosenFlowQuestionIndexes.size() - 1) {
                currentFlowQuestionPosition++;
                resetAmountPress();
                runFlowComprehension(false);
            } else {
                currentFlowQuestionPosition = 0;
                if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
                    currentFlowPosition++;
                    resetAmountPressAndAttempt();
                    runFlowComprehension(true);
                } else {
                    currentFlowPosition = 0;
                    currentPlaylistPosition++;
                    runPlaylist();
                }
            }
        }
    }

    private Runnable getDurationRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                duration++;

                Log.d("TIMERXXX", ""+duration);
            }
        };
    }

    /**
     * Counts elapsed seconds on the Timer's background thread, so duration is incremented off the
     * main thread. The first tick runs at once (delay 0), so every start or resume adds one count
     * immediately. From the initial -1, the first tick gives 0.
     */
    private void startDurationTimer() {
        durationTimer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                duration++;
                Log.d("TimerTask", "durationTimer: " + duration);
            }
        };
        durationTimer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    /**
     * Not cancelable, so the only way out is Retry, which sends the record again and reopens this
     * dialog if that fails too.
     */
    public void showFailedSendStudyRecordDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.title_error))
                .setMessage(message)
                .setPositiveButton(getString(R.string.button_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendStudyRecord();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * The response is stored before finishing, so the next screen can read it. Code 5 marks a
     * completed test.
     */
    @Override
    public void onStudyRecordResponseSuccess(NewDsaStudyRecordResponse newDsaStudyRecordResponse) {
        Log.d("nextFragment", "newDsaStudyRecordResponse: " + new Gson().toJson(newDsaStudyRecordResponse));
        mProgressDialog.dismiss();
        DSAPreferences.setDsaStudyRecordResponse(context, newDsaStudyRecordResponse);

        if(isUserTypeMenu){
            mListener.onFragmentFinish(this, 5, true);
        }else{
            // With isExitRules set, finishing waits for the user to acknowledge the failure
            // message.
            if (isExitRules) {
                FragmentManager fm = getChildFragmentManager();
                CustomAlertDialog.newInstance(context,
                        "Mastery Test Failed", "Your Mastery Test has ended because of the number of incorrect answers. Please study the review lessons. Then try the test again.")
                        .setButton("OK", "", new CustomAlertDialogListener() {
                            @Override
                            public void onPositivePressed() {
                                mListener.onFragmentFinish(LessonMasteryTestFragment.this, 5, true);
                            }

                            @Override
                            public void onNegativePressed() {

                            }
                        })
                        .show(fm, "custom_alert_dialog");
            } else {
                mListener.onFragmentFinish(this, 5, true);
            }
        }

        if (isDialogPauseShown()) {
            dialogFragment.dismiss();
        }
    }

    @Override
    public void onStudyRecordResponseFailed(String message) {
        Log.d(getClass().getSimpleName(), "sendStudyRecord failed");
        mProgressDialog.dismiss();
        showFailedSendStudyRecordDialog(context, getString(R.string.message_connection_problem));
    }

    @Override
    public void onStartLessonStart() {
        mProgressDialog.setMessage(getString(R.string.loading_text));
        mProgressDialog.show();
    }

    /**
     * The server's start time is kept before the playlist begins.
     */
    @Override
    public void onStartLessonSuccess(StartLesson startLesson) {
        mProgressDialog.dismiss();
        startStudyTimeServer = startLesson.getStartStudyTime();
        runPlaylist();
    }

    /**
     * Pressing OK only closes the message; the playlist is not started on this path.
     */
    @Override
    public void onStartLessonFailed(String message) {
        mProgressDialog.dismiss();
        FragmentManager fm = getChildFragmentManager();
        CustomAlertDialog.newInstance(context,
                "", message)
                .setButton(getString(R.string.button_ok), "", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {

                    }

                    @Override
                    public void onNegativePressed() {

                    }
                })
                .show(fm, "start_lesson_dialog");
    }

    private void startAnimationPoint(int pos) {
    }

    /**
     * For lesson json "L1" this removes <unzip folder>/L1/L1-decrypted.json.
     */
    private void deleteDecryptedJson() {
        String decryptedFileName = newStudyPathManager.getCurrentLessonJson() + "-decrypted.json";
        FileManager.deleteFile(
                FileManager.getDownloadUnzipFolder(context)
                        + File.separator
                        + newStudyPathManager.getCurrentLessonJson()
                        + File.separator
                        + decryptedFileName);
    }

    /**
     * Does nothing when the info layout is absent from the current view.
     */
    private void setIdAndSLInfo(String idTextParam, String slTextParam) {
        RelativeLayout contentInfo = (RelativeLayout) viewFragment.findViewById(R.id.layout_textview_info);

        if (contentInfo != null) {
            contentInfo.setVisibility(View.VISIBLE);

            TextView idText = (TextView) contentInfo.findViewById(R.id.textViewInfoLeft);
            TextView slText = (TextView) contentInfo.findViewById(R.id.textViewInfoRight);

            idText.setText(idTextParam);
            slText.setText(slTextParam);
        }
    }

    @Override
    public void onUpdateVocabStart() {

    }

    @Override
    public void onViewGeneratedOnce() {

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

    @Override
    public void onButtonPopulated() {

    }

    /**
     * Stops the countdown before leaving with code 0 and false.
     */
    @Override
    public void onOkClicked(ErrorDialogFragment dialogFragment) {
        stopCountDownTimerMasteryTest();
        mListener.onFragmentFinish(this, 0, false);
    }

    @Override
    public void onCancelClicked(ErrorDialogFragment dialogFragment) {

    }

    @Override
    public void onErrorRecognizer() {

    }

    @Override
    public void onTimerCancel() {

    }

    @Override
    public void onRepeatedLessonFailed(String message) {

    }

    @Override
    public void onRepeatedLessonSuccess() {

    }

    // CLASS PAUSE DIALOG
    public static class PauseDialog extends DialogFragment {
        public boolean isShow;
        public boolean isAnimationFinished;
        public boolean isOnDismissing;
        PauseDialogListener listener;
        Context context;
        Fonts fonts;

        /**
         * Used when the framework recreates the fragment; such an instance has no listener.
         */
        public PauseDialog() {
            isShow = false;
            isAnimationFinished = true;
            isOnDismissing = false;
        }

        public PauseDialog(PauseDialogListener listener) {
            this.listener = listener;
            isShow = false;
            isAnimationFinished = true;
            isOnDismissing = false;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            this.context = context;

            // An instance without a listener cannot resume or exit the lesson, so it closes itself
            // as soon as it attaches.
            if (listener == null) {
                dismiss();
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The dialog already exists at this point, so its window animation can be set here.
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
            Dialog dialog = new Dialog(context, getTheme()) {
                @Override
                public void onBackPressed() {
                    if (isAnimationFinished) {
                        if (listener == null) {
                            dismiss();
                        } else {
                            listener.resumeDialogCallback();
                            dismiss();
                        }
                    }
                }
            };
            ColorDrawable cd = new ColorDrawable(ContextCompat.getColor(context,
                    R.color.dyned_pause_dialog_bg));
            // Alpha 150 of 255 gives a backdrop about 59% opaque.
            cd.setAlpha(150);
            dialog.getWindow().setBackgroundDrawable(cd);
            return dialog;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.pause_layout, container, false);
            fonts = new Fonts(context);

            ImageButton buttonResume = (ImageButton) view.findViewById(R.id.buttonResume);
            ImageButton buttonExit = (ImageButton) view.findViewById(R.id.buttonExit);
            buttonResume.setOnClickListener(onButtonDialogResumeClicked);
            buttonExit.setOnClickListener(onButtonDialogExitClicked);

            TextView resumeText = (TextView) view.findViewById(R.id.textViewResumePause);
            TextView exitText = (TextView) view.findViewById(R.id.textViewExitPause);
            resumeText.setTypeface(fonts.fontRegular());
            exitText.setTypeface(fonts.fontRegular());

            return view;
        }

        private View.OnClickListener onButtonDialogResumeClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAnimationFinished) {
                    if (listener == null) {
                        dismiss();
                    } else {
                        listener.resumeDialogCallback();
                        dismiss();
                    }
                }
            }
        };

        private View.OnClickListener onButtonDialogExitClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener the dialog stays open here; the exit confirmation's Yes handler
                // dismisses it.
                if (listener == null) {
                    dismiss();
                } else {
                    listener.exitDialogCallback();
                }
            }
        };

        /**
         * Ignored while a previous show or dismiss is still animating. The listener callback stops
         * the duration timer.
         */
        @Override
        public void show(FragmentManager manager, String tag) {
            if (isAnimationFinished) {
                super.show(manager, tag);

                // Cleared so onPause of the host no longer treats the dialog as closing.
                isOnDismissing = false;
                listener.onShowPauseDialog();

                isAnimationFinished = false;
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    isAnimationFinished = true;
                    isShow = true;
                }, 1000);
            }
        }

        @Override
        public void onDismiss(@NonNull DialogInterface dialog) {
            // While an animation runs, super.onDismiss is skipped and the flags stay as they were.
            if (isAnimationFinished) {
                super.onDismiss(dialog);

                // Read by the host's onPause to decide whether to report the pause.
                isOnDismissing = true;
                isAnimationFinished = false;
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    isAnimationFinished = true;
                    isShow = false;
                }, 1000);
            }
        }

        public boolean isDialogShown() {
            return isShow;
        }

        /**
         * The host calls this to unlock the dialog early when it pauses mid-dismiss.
         */
        public void setAnimationFinished(boolean isAnimationFinished) {
            this.isAnimationFinished = isAnimationFinished;
        }

        public void setShowDialog(boolean isShow) {
            this.isShow = isShow;
        }
    }

}
