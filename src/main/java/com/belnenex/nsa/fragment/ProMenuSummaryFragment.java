/*
 * Shows the end-of-lesson summary screen. On first view creation, if the user is signed in, it
 * uploads the study record stored in TinyDB through DownloadManager behind a spinner. The success
 * callback then does one of two things: it hands off to the host for mastery or exit-test results,
 * or it fills in the score, message and wave, checkmark or rocket animations and enables the
 * repeat and home buttons. Repeat either returns straight to the entry fragment or first asks the
 * server, whose callbacks reset the lesson type and shuffler level. Close and home restart
 * ProMenuActivity with the argument bundle plus a "page" key. The repeat handler reads lessonType
 * and newStudyPathManager, which are assigned only in onStudyRecordResponseSuccess.
 */
package com.belnenex.nsa.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.ProMenuActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.RepeatedLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.model.DsaNextStudy;
import com.belnenex.nsa.model.DsaStudyRecord;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.model.NewDsaStudyRecordResponse;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.TinyDB;
import com.belnenex.nsa.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class ProMenuSummaryFragment extends Fragment
  implements StudyRecordResponseListener, RepeatedLessonListener {

  public static final String TAG = "ProMenuSummaryFragment";

  private ConstraintLayout layoutRocket;
  private ConstraintLayout layoutContent;
  private LinearLayout layoutButtons;
  private AppCompatTextView textScore;
  private AppCompatTextView textMessage;
  private LottieAnimationView lottieStars;
  private LottieAnimationView lottieRocket;
  private LottieAnimationView lottieWave;
  private LottieAnimationView lottieCheckmark;
  private ImageButton buttonClose;
  private ImageButton buttonRepeat;
  private ImageButton buttonHome;

  /**
   * When true, onViewCreated styles the views, clears the flag and returns before wiring the
   * buttons or sending the study record.
   */
  private boolean isOrientationChange = false;
  /**
   * Becomes false when the response allows repeat but not next; while true the message text is
   * hidden and the checkmark animation is scheduled after the wave loads.
   */
  private boolean isShowCheckmark = true;
  private Context context;
  private FragmentListener listener;
  private TinyDB tinyDB;
  private DsaStudyRecord dsaStudyRecord;
  private DsaUserData.UserDetails userDetails;
  private NewStudyPathManager newStudyPathManager;
  private DownloadManager downloadManager;
  /**
   * Arguments reused as extras when restarting ProMenuActivity; navigatePage writes its "page" key
   * into this same bundle.
   */
  private Bundle proMenuBundle;
  /**
   * Non-cancelable spinner shown during the study-record upload and the repeat request; each
   * response callback dismisses it.
   */
  public ProgressDialog progressDialog;
  /**
   * Only the size is read, by playAnimationRecursive, to end the chain after two steps: index 0 is
   * the wave, index 1 the checkmark.
   */
  private final List<String> animations = List.of("wave", "checkmark");
  /**
   * Running value that pointsAnim counts down to zero.
   */
  private int scoreBeforeAnim = 0;
  /**
   * Countdown length in milliseconds, derived from the score percentage in
   * onStudyRecordResponseSuccess.
   */
  private long currentDuration;
  private String lessonType;
  /**
   * Server points clamped to the per-lesson maximum; drives the score text, the countdown and the
   * 150-point stars threshold.
   */
  private int actualPointsCapped;

  public ProMenuSummaryFragment() {
    super(R.layout.fragment_pro_menu_summary);
  }

  public static ProMenuSummaryFragment newInstance() {
    return new ProMenuSummaryFragment();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
    if (context instanceof MainActivity) {
      // The listener is assigned only when the host is MainActivity, cast to FragmentListener.
      listener = (FragmentListener) context;
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Drops the reference so the detached host is not held.
    listener = null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle b = getArguments();
    // navigatePage writes into this bundle; an empty one is used when no arguments were supplied.
    proMenuBundle = b != null ? b : new Bundle();
    // Uses the context stored in onAttach, which the fragment lifecycle runs before onCreate.
    tinyDB = new TinyDB(context);
    progressDialog = new ProgressDialog(context);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setCancelable(false);
    // The record that sendStudyRecord uploads; its lesson type decides where the success callback
    // routes.
    dsaStudyRecord = (DsaStudyRecord) tinyDB.getObject("studyRecord", DsaStudyRecord.class);
    userDetails = DSAPreferences.getUserDetails(context);
    // The fragment is passed in twice; it implements both StudyRecordResponseListener and
    // RepeatedLessonListener, whose callbacks below handle the results.
    downloadManager = new DownloadManager(this, this);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    ConstraintLayout layoutContainer = view.findViewById(R.id.container_layout);
    layoutContent = view.findViewById(R.id.layout_content);
    layoutRocket = view.findViewById(R.id.layout_rocket);
    layoutButtons = view.findViewById(R.id.layout_buttons);
    lottieWave = view.findViewById(R.id.lottie_wave);
    textScore = view.findViewById(R.id.text_view_score);
    textMessage = view.findViewById(R.id.text_view_message);
    lottieCheckmark = view.findViewById(R.id.lottie_checkmark);
    lottieRocket = view.findViewById(R.id.lottie_rocket);
    lottieStars = view.findViewById(R.id.lottie_stars);
    buttonClose = view.findViewById(R.id.image_button_close);
    buttonRepeat = view.findViewById(R.id.image_button_repeat);
    buttonHome = view.findViewById(R.id.image_button_home);

    // Styling sits before the orientation check, so it runs on every view creation.
    textScore.setTypeface(new Fonts(context).fontBold());
    textScore.setTextColor(context.getResources().getColor(R.color.white1));
    textScore.setTextSize(45);

    textMessage.setTypeface(new Fonts(context).fontMedium());
    textMessage.setTextColor(context.getResources().getColor(R.color.white1));
    textMessage.setTextSize(20);
    textMessage.setPadding(
      ViewUtil.dpToPx(context, 10),
      ViewUtil.dpToPx(context, 0),
      ViewUtil.dpToPx(context, 10),
      ViewUtil.dpToPx(context, 30));

    if (isOrientationChange) {
      isOrientationChange = false;
      return;
    }

    // On tablets the container is narrowed to a phone-ratio width.
    if (AppUtil.isTablet(context)) {
      layoutContainer.getLayoutParams().width = ViewUtil.getPhoneRatioWidth();
    }

    buttonClose.setOnClickListener(
      v1 -> {
        navigatePage("pro_menu_lesson_screen");
      });

    buttonRepeat.setOnClickListener(
      v12 -> {
        Log.d(TAG, "onViewCreated – lessonType: " + lessonType);
        // A lesson already of type "repeat_lesson" goes straight back to the entry fragment; any
        // other type first asks the server through sendLessonRepeated, and onRepeatedLessonSuccess
        // finishes the fragment.
        if (lessonType.equals("repeat_lesson")) {
          // Update current lesson type into local preferences manager.
          newStudyPathManager.setCurrentLessonType("repeat_lesson");
          listener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
        } else {
          sendLessonRepeated();
        }
      });

    buttonHome.setOnClickListener(v13 -> navigatePage("pro_menu_level_screen"));

    if (isOrientationChange) {
      isOrientationChange = false;
      return;
    }

    // The record is uploaded only when TinyDB reports a signed-in user; the summary content is
    // filled in only by the success callback.
    if (tinyDB.getBoolean("isSignedIn")) {
      sendStudyRecord();
    }
  }

  private void navigatePage(String page) {
    // The page is written into the shared bundle, so it stays there for later navigation.
    // FLAG_ACTIVITY_SINGLE_TOP reuses a ProMenuActivity already at the top of the stack, and the
    // current activity is then finished.
    proMenuBundle.putString("page", page);
    Intent intent =
      new Intent(requireContext(), ProMenuActivity.class)
        .putExtras(proMenuBundle)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
    requireActivity().finish();
  }

  private void sendStudyRecord() {
    // The result arrives in onStudyRecordResponseSuccess or onStudyRecordResponseFailed, and both
    // dismiss this dialog.
    downloadManager.sendStudyRecordPro(dsaStudyRecord, context);
    progressDialog.setMessage(getString(R.string.message_send_study_record));
    progressDialog.show();
  }

  @Override
  public void onStudyRecordResponseSuccess(NewDsaStudyRecordResponse response) {
    progressDialog.dismiss();

    lessonType = dsaStudyRecord.getLessonType();
    // Routing is case-insensitive: a mastery-test review goes to the mastery result and the three
    // exit-test types go to the certification result, each without showing this summary; any other
    // type falls through to the summary.
    if (lessonType.equalsIgnoreCase("review_mastery_test")) {
      listener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_MT_RESULT, true);
      return;
    }

    if (lessonType.equalsIgnoreCase("review_exit_test_unlocked")
      || lessonType.equalsIgnoreCase("review_exit_test")
      || lessonType.equalsIgnoreCase("pending_exit_test")) {
      listener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_CT_RESULT, true);
      return;
    }

    DsaNextStudy.Summary summary = response.getData().getAdditionalProperty().getSummary();
    DsaNextStudy.AdditionalProperty addProp = response.getData().getAdditionalProperty();

    int maxPoints = summary.getMaxPointsPerLesson();
    // Clamps the server value; for example, 180 actual points with a 150 maximum shows 150.
    actualPointsCapped = Math.min(summary.getActualPointsCapped(), maxPoints);
    boolean allowRepeat = response.getData().getAdditionalProperty().isAllowRepeat();
    boolean allowNext = response.getData().getAdditionalProperty().isAllowNext();

    if (allowRepeat && !allowNext) {
      isShowCheckmark = false;
    }

    // For example, a maximum of 200 and 150 points gives 100 / 200 * 150 = 75.0.
    float percentage = (float) 100 / maxPoints * actualPointsCapped;
    Log.d(TAG, "onStudyRecordResponseSuccess - percentage: " + percentage);
    // The cast truncates the percentage before scaling to a maximum of 2999 ms; 75.0 gives 75 *
    // 2999 / 100 = 2249 ms.
    currentDuration = (int) percentage * 2999L / 100L;
    // The starting wave frame falls as the score rises, in integer arithmetic; a max frame of 120
    // at 75% gives 120 - 120 * 75 / 100 = 30.
    int mcPercentage = (int) lottieWave.getMaxFrame() - ((int) lottieWave.getMaxFrame() * (int) percentage / 100);
    Log.d(
      TAG,
      "onStudyRecordResponseSuccess - point (actual): "
        + actualPointsCapped
        + " | maxPoints: "
        + maxPoints
        + " | percentage: "
        + percentage
        + " | duration: "
        + currentDuration);

    textScore.setText(String.valueOf(actualPointsCapped));
    textMessage.setText(response.getData().getAdditionalProperty().getLabel().getMessage());
    lottieWave.setFrame(mcPercentage);
    // When the composition loads, users on the "neojr_plus" plan get the rocket animation and skip
    // the checkmark; other users get the checkmark after 2 seconds, but only while isShowCheckmark
    // is true.
    lottieWave.addLottieOnCompositionLoadedListener(
      composition -> {
        if (isNeoJR()) {
          playRocketAnim(percentage);
          return;
        }

        if (isShowCheckmark) {
          new Handler().postDelayed(
            this::playCheckmarkAnim,
            2000);
        }
      });
    // Built from the response; the repeat button and onRepeatedLessonSuccess both rely on it.
    newStudyPathManager = new NewStudyPathManager(context, response.getData().getAdditionalProperty());
    textMessage.setVisibility(isShowCheckmark ? View.GONE : View.VISIBLE);
    buttonClose.setVisibility(View.VISIBLE);
    layoutContent.setVisibility(View.VISIBLE);
    layoutButtons.setVisibility(View.VISIBLE);
    // Button availability follows the server flags, not isShowCheckmark.
    buttonRepeat.setEnabled(addProp.isAllowRepeat());
    buttonHome.setEnabled(addProp.isAllowNext());
  }

  @Override
  public void onStudyRecordResponseFailed(String message) {
    progressDialog.dismiss();
    String title = getString(R.string.title_error);

    // Retry uploads the record again; cancel leaves for the lesson screen.
    CustomAlertDialog.newInstance(context, title, message)
      .setButton(
        getString(R.string.button_retry),
        getString(R.string.button_cancel),
        new CustomAlertDialogListener() {

          @Override
          public void onPositivePressed() {
            sendStudyRecord();
          }

          @Override
          public void onNegativePressed() {
            navigatePage("pro_menu_lesson_screen");
          }
        })
      .show(getChildFragmentManager(), "error_alert_dialog");
  }

  @Override
  public void onRepeatedLessonSuccess() {
    progressDialog.dismiss();
    // Marks the next lesson as a repeat and resets the shuffler level to the stored current level,
    // which must be a numeric string for parseFloat to succeed.
    newStudyPathManager.setCurrentLessonType("repeat_lesson");
    // Update shuffler level to current
    Float shufflerLevel = Float.parseFloat(DSAPreferences.getInstance(context).getCurrentLevel());
    newStudyPathManager.setCurrentShufflerLevel(shufflerLevel);
    Log.d(
      "ProMenuSummary",
      "onRepeatedLessonSuccess CURRENT SL: "
        + shufflerLevel
        + "\newSPM: "
        + newStudyPathManager.getCurrentShufflerLevel());

    listener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
  }

  @Override
  public void onRepeatedLessonFailed(String message) {
    progressDialog.dismiss();
    // The server message is appended to the localized failure prefix and shown in a retry dialog.
    showFailedLessonRepeated(
      context, getString(R.string.message_repeat_lesson_failed) + message);
  }

  /**
   * Moves the rocket between endY at 0% and startY at 100% over 2 seconds; at 50% it lands halfway
   * between them. The rocket sound starts alongside the animation, and its completion may trigger
   * the stars.
   */
  private void playRocketAnim(float percentage) {
    layoutRocket.setVisibility(View.VISIBLE);
    float startY = -lottieRocket.getY();
    float endY = layoutRocket.getY() - (lottieRocket.getHeight() * 2);
    ObjectAnimator transAnim =
      ObjectAnimator.ofFloat(lottieRocket, "translationY", endY - (percentage / 100) * (endY - startY));
    transAnim.setDuration(2000);
    transAnim.start();
    playAudioRocketElevated();
  }

  /**
   * Called when the rocket sound finishes, if the capped points are 150 or more.
   */
  public void splashStars() {
    lottieStars.setVisibility(View.VISIBLE);
    lottieStars.playAnimation();
    playAudioStarSparkle();
  }

  /**
   * Hides the score, jumps the wave to its last frame and continues the checkmark animation.
   */
  private void playCheckmarkAnim() {
    textScore.setVisibility(View.INVISIBLE);
    lottieWave.setFrame((int) lottieWave.getMaxFrame());
    lottieCheckmark.resumeAnimation();
  }

  private void playAnimationsSequentially() {
    playAnimationRecursive(0);
  }

  /**
   * Each animation starts the next one from its end listener; step 0 also starts the score
   * countdown, and step 1 hides the score.
   */
  private void playAnimationRecursive(int index) {
    if (index >= animations.size()) {
      return;
    }
    LottieAnimationView lottieAnimationView = index == 0 ? lottieWave : lottieCheckmark;

    lottieAnimationView.resumeAnimation();
    if (index == 0) {
      pointsAnim();
    } else {
      textScore.setVisibility(View.INVISIBLE);
    }
    lottieAnimationView.addAnimatorListener(
      new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          playAnimationRecursive(index + 1);
        }
      });
  }

  /**
   * Counts the score down in 50 ms ticks over currentDuration. For example, 150 points over 2249
   * ms gives 2249 / 50 = 44 ticks and 150 / 44 = 3 points per tick.
   */
  private void pointsAnim() {
    Handler timerHandler = new Handler();
    long pointAnimationInterval = 50;
    long pointAnimationDuration = currentDuration;
    Log.d(TAG, "pointsAnim - currentDuration: " + currentDuration);

    // Minimum duration handling
    if (pointAnimationDuration < pointAnimationInterval) {
      pointAnimationDuration = pointAnimationInterval;
    }

    long pointsSubtraction = actualPointsCapped / (pointAnimationDuration / pointAnimationInterval);

    // Minimum subtraction handling
    if (pointsSubtraction <= 1) {
      pointsSubtraction = 1;
    }

    scoreBeforeAnim = actualPointsCapped;

    // Run score animation
    long finalPointsSubtraction = pointsSubtraction;

    timerHandler.postDelayed(
      new Runnable() {
        @Override
        public void run() {
          // A zero score, including a zero starting score, shows 0 and stops posting.
          if (scoreBeforeAnim == 0) {
            textScore.setText(String.format("%,d", scoreBeforeAnim));
            timerHandler.removeCallbacks(this);
            return; // Stop the animation here
          }

          // An overshoot below zero is shown as 0 on the next tick.
          if (scoreBeforeAnim < 0) {
            // Clamp to zero and stop animation
            scoreBeforeAnim = 0;
            textScore.setText(String.format("%,d", scoreBeforeAnim));
            timerHandler.removeCallbacks(this);
            return;
          }
          scoreBeforeAnim -= (int) finalPointsSubtraction;
          // Negative values are never displayed; the next tick clamps them.
          if (scoreBeforeAnim >= 0) {
            textScore.setText(String.format("%,d", scoreBeforeAnim));
          }
          timerHandler.postDelayed(this, pointAnimationInterval);
        }
      },
      0);
  }

  private void playAudioRocketElevated() {
    List<String> files = new ArrayList<>();
    files.add("sound_rocket_elevated.wav");
    AudioListener audioListener =
      new AudioListener() {
        @Override
        public void onAudioFailed(String message) {}

        @Override
        public void onAudioStart(int index) {}

        @Override
        public void onAudioComplete() {
        }

        @Override
        public void onAllAudioComplete(LessonDataMaster.Option option) {
          // Stars appear only after the rocket sound completes and only for 150 or more capped
          // points.
          if (actualPointsCapped >= 150) {
            splashStars();
          }
        }
      };
    new AudioManager(context, audioListener, "regular").setAudioFiles(files).playFromAssets();
  }

  private void playAudioStarSparkle() {
    List<String> files = new ArrayList<>();
    files.add("sound_star_sparkle.mp3");
    AudioListener audioListener =
      new AudioListener() {
        @Override
        public void onAudioFailed(String message) {}

        @Override
        public void onAudioStart(int index) {}

        @Override
        public void onAudioComplete() {}

        @Override
        public void onAllAudioComplete(LessonDataMaster.Option option) {}
      };
    // Every callback is empty, so the sound plays with no follow-up.
    new AudioManager(context, audioListener, "regular").setAudioFiles(files).playFromAssets();
  }

  private boolean isNeoJR() {
    // Check if user is on NEO JR
    return userDetails.acl.dsa.certificatePlan != null
      && userDetails.acl.dsa.certificatePlan.equalsIgnoreCase("neojr_plus");
  }

  private void sendLessonRepeated() {
    progressDialog.setMessage(getString(R.string.message_fetch_data));
    progressDialog.show();
    // The result arrives in onRepeatedLessonSuccess or onRepeatedLessonFailed, and both dismiss
    // the spinner shown above.
    downloadManager.sendRepeatLesson(context);
  }

  public void showFailedLessonRepeated(Context context, String message) {
    // The dialog cannot be cancelled and has only a retry button, so the only way out is another
    // repeat request.
    new AlertDialog.Builder(context)
      .setTitle(getString(R.string.title_error))
      .setMessage(message)
      .setPositiveButton(
        getString(R.string.button_retry),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            sendLessonRepeated();
          }
        })
      .setCancelable(false)
      .show();
  }
}
