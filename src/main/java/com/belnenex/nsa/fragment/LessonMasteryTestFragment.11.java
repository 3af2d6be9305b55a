package com.belnenex.nsa.fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.DeleteFolderListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.RepeatedLessonListener;
import com.belnenex.nsa.listener.StartLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.SoundPoolManager;
import com.belnenex.nsa.model.DataCollection;
import com.belnenex.nsa.model.DsaStudyRecord;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.ui.MultiDirectionSlidingDrawer;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.CustomAnim;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.SpeechRecognizerManager;
import com.belnenex.nsa.util.TinyDB;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

public class LessonMasteryTestFragment extends Fragment implements AnimationListener,
        ButtonListener,
        ViewListener,
        AudioListener,
        SpeechRecognizerListener,
        PauseDialogListener,
        StartLessonListener,
        ErrorDialogFragment.OnDialogFragmentClickListener,
        StudyRecordResponseListener,
        RepeatedLessonListener {
  private int currentFlowPosition = 0;
  private int currentPlaylistPosition = 0;
  private int currentMediaDuration = 0;
  private Handler myHandler;
  private CountDownTimer countDownTimerText;
  private TextView textViewQuestionText;
  private String nowPlaying = "";
  private String contentCorrect = "";
  private String currentFlowType = "";
  private String startStudyTimeServer = "";
  private boolean isRecording = false;
  private boolean isButtonRecordReleased = false;
  private boolean isStartRecognizer = false;
  public boolean isStudyRecordBeingSent = false;
  private boolean isUserTypeMenu = false;
  public int AMOUNT_OF_PRESS_REPLAY = 0;
  public int CURRENT_ATTEMPT_ANSWER_SR_CP = 0;
  private int AMOUNT_OF_PRESS_RECORD = 0;
  public int duration = -1;
  public Handler durationHandler = new Handler();
  public Runnable durationRunnable;
  public Timer durationTimer;
  private ProgressDialog mProgressDialog;
  private LinearLayout layoutButton;
  private MultiDirectionSlidingDrawer mDrawer;
  private SpeechRecognizerManager speechRecognizerManager;
  List<LessonDataMaster.Presentation> presentationList;
  List<Integer> chosenPlaylistFlowIndexes;
  LessonDataMaster lessonDataMaster;
  private ButtonManager buttonManager;
  private FragmentListener mListener;
  private DataCollection dataCollection;
  private TextView textViewSlidePoint;
  private NewStudyPathManager newStudyPathManager;
  private DownloadManager network;
  private Date startingAt;
  private Date finishAt;
  private TinyDB tinyDb;
  private int totalAnswerCorrect = 0;
  private int totalAnswerAttempt = 0;
  private int totalSrCorrect = 0;
  private int totalSrAttempt = 0;
  private int totalRepeat = 0;
  private int totalMic = 0;
  private DsaStudyRecord dsaStudyRecord;
  private DsaStudyRecord dsaStudyRecordToBeSent;
  private boolean isPartialResult = false;
  public int AMOUNT_OF_PHRASE_PLAYED = 0;

  SimpleDateFormat timeInformationSdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
  final ArrayList<String> tempPausedList = new ArrayList<>();
  final ArrayList<String> tempResumedList = new ArrayList<>();
  private Context context;
  private AppUtil appUtil;

  private void addActionToTimeInformation(String actionName) {
    // Names other than "pause" and "resume" record nothing.
    switch (actionName) {
      case "pause":
        dataCollection.getTimeInformation().pauseList.add(AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime()));
        // Each stamp is stored twice: the AppUtil form goes into the collected data, and the
        // timeInformationSdf form goes into the temp lists that createStudyRecord reads with that
        // same format, so both must stay in one format.
        String pauseTimeToCalculate = timeInformationSdf.format(GregorianCalendar.getInstance().getTime());
        tempPausedList.add(pauseTimeToCalculate);
        break;
      case "resume":
        dataCollection.getTimeInformation().resumeList.add(AppUtil.formatDateToFormattedString(GregorianCalendar.getInstance().getTime()));
        String resumeTimeToCalculate = timeInformationSdf.format(GregorianCalendar.getInstance().getTime());
        tempResumedList.add(resumeTimeToCalculate);
        break;
    }
  }

  private void sendStudyRecord(DsaStudyRecord dsaStudyRecord) {
    TinyDB tiny = new TinyDB(context);
    // The record is saved under "studyRecord" and kept in the field before sending, so the
    // no-argument overload can send the same record again.
    tiny.putObject("studyRecord", dsaStudyRecord);
    dsaStudyRecordToBeSent = dsaStudyRecord;
    sendStudyRecord();
  }

  private void sendStudyRecord() {
    // An empty lesson type only raises a warning, and sending still goes ahead; the lesson type
    // must not be null, or equals throws.
    lessonTypeValidation("sendStudyRecord");
    String sp = new Gson().toJson(dsaStudyRecordToBeSent);
    Log.d("sendStudyRecord", sp);
    // Menu users take the Pro endpoint; for everyone else the tester role decides between the
    // tester and the regular endpoint.
    if (isUserTypeMenu) {
      network.sendStudyRecordPro(dsaStudyRecordToBeSent, context);
    } else {
      if (DSAPreferences.isRoleTester(context)) {
        network.sendStudyRecordTester(dsaStudyRecordToBeSent, context);
      } else {
        network.sendStudyRecord(dsaStudyRecordToBeSent, context);
      }
    }

    // The flag and dialog are set after the send is issued and stay until the response listener
    // handles them.
    isStudyRecordBeingSent = true;
    mProgressDialog.setMessage(getString(R.string.message_send_study_record));
    mProgressDialog.show();
  }

  private void lessonTypeValidation(String tag) {
    if (dsaStudyRecordToBeSent.getLessonType().equals("")) {
      Toast.makeText(context, "Lesson type is empty!", Toast.LENGTH_SHORT).show();
      Log.d("LessonMTFragment", "Lesson type is empty. TAG: " + tag);
    }
  }

  private void createStudyRecord() {
    // The pause and resume lists are parsed with timeInformationSdf, so they must hold strings in
    // that format.
    long durationInterval = appUtil.calculateDurationInterval(timeInformationSdf, tempPausedList, tempResumedList, startingAt, finishAt);
    // The same interval is stored as both duration and durationInterval.
    dataCollection.getTimeInformation().setDuration(durationInterval);
    dataCollection.getTimeInformation().setDurationInterval(durationInterval);
    dataCollection.getTimeInformation().setStart(AppUtil.formatDateToFormattedString(startingAt));
    dataCollection.getTimeInformation().setFinish(AppUtil.formatDateToFormattedString(finishAt));
    Log.d("D_C", "createStudyRecord - dataCollection: " + new Gson().toJson(dataCollection));
    Log.d("DsaStudyRecord", "createStudyRecord started");
    // Prefer the server start time; fall back to the local start time
    String startTime = !startStudyTimeServer.isEmpty() ? startStudyTimeServer
          : AppUtil.formatDateToFormattedString(startingAt);
    // The first argument joins the lesson code and the start time with "_", so the result depends
    // on which start time was chosen above.
    String encode = appUtil.encodeJson(newStudyPathManager.getCurrentLessonJson() + "_" + startTime, new Gson().toJson(dataCollection));
    // Each answer and speech total is passed twice, in matching pairs.
    dsaStudyRecord =
          new DsaStudyRecord(DSAPreferences.getUsername(context), lessonDataMaster.productId,
                newStudyPathManager.getCurrentFlowIndex(), newStudyPathManager.getCurrentStudyPathId(),
                AppUtil.getUnitFromLessonCode(newStudyPathManager.getCurrentLessonJson()),
                newStudyPathManager.getCurrentLessonName(), newStudyPathManager.getCurrentLessonName(),
                newStudyPathManager.getCurrentLessonDescription(), newStudyPathManager.getCurrentLessonJson(),
                newStudyPathManager.getCurrentLessonTypeModel(), newStudyPathManager.getCurrentLessonType(),
                newStudyPathManager.getCurrentStep(), newStudyPathManager.getCurrentShufflerLevel().floatValue(),
                totalAnswerCorrect, totalAnswerCorrect, totalAnswerAttempt, totalAnswerAttempt, totalSrCorrect, totalSrCorrect,
                totalSrAttempt, totalSrAttempt, totalRepeat, totalMic, AMOUNT_OF_PHRASE_PLAYED,
                AppUtil.formatDateToFormattedString(startingAt), AppUtil.formatDateToFormattedString(finishAt),
                durationInterval, encode);
    tinyDb.putObject("studyRecord", dsaStudyRecord);
    Log.d("DsaStudyRecord", "DsaStudyRecord: "
          + "\nuserId: " + DSAPreferences.getUsername(context)
          + "\nproductId: " + lessonDataMaster.productId
          + "\nflowId: " + newStudyPathManager.getCurrentFlowIndex()
          + "\nstudyPathIndex: " + newStudyPathManager.getCurrentStudyPathId()
          + "\ncurrentLessonName: " + newStudyPathManager.getCurrentLessonName()
          + "\ncurrentStep: " + newStudyPathManager.getCurrentStep()
          + "\nlessonType: " + newStudyPathManager.getCurrentLessonTypeModel()
          + "\nshufflerLevel: " + getCurrentShufflerLvl()
          + "\ntotalAnswerCorrect: " + totalAnswerCorrect
          + "\ntotalAnswerAttempt: " + totalAnswerAttempt
          + "\ntotalSrCorrect: " + totalSrCorrect
          + "\nAMOUNT_OF_PRESS_REPLAY: " + AMOUNT_OF_PRESS_REPLAY
          + "\nAMOUNT_OF_PRESS_RECORD: " + AMOUNT_OF_PRESS_RECORD
          + "\nAMOUNT_OF_PHRASE_PLAYED: " + AMOUNT_OF_PHRASE_PLAYED
          + "\nstartingAt: " + AppUtil.formatDateToFormattedString(startingAt)
          + "\nfinishAt: " + AppUtil.formatDateToFormattedString(finishAt)
          + "\nduration: " + duration);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  private void prepareNextPresentation(int millis) {
    myHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // A presentation with post actions hands control to them, and the flow position is not
        // advanced here.
        if (checkAdditionalActions()) {
          return;
        }

        // Example with three chosen flows: positions 0, 1 and 2 advance in turn; after 2 the
        // position wraps to 0 and the next playlist runs. With an empty list, size() - 1 is -1, so
        // it goes straight to the next playlist.
        if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1) {
          currentFlowPosition++;
          resetAmountPressAndAttempt();
          runFlowPresentation(true);
        } else {
          currentFlowPosition = 0;
          resetAmountPressAndAttempt();
          currentPlaylistPosition++;
          runPlaylist();
        }
      }
    }, millis);
  }

  private boolean checkAdditionalActions() {
    // An empty index list skips this check, so the caller moves on to the next playlist.
    if (!chosenPlaylistFlowIndexes.isEmpty()) {
      countdownShowText(false, currentMediaDuration);
      // The flow position is mapped through the chosen indexes into presentationList; it is not an
      // index into presentationList itself.
      int chosenFlowIndex = chosenPlaylistFlowIndexes.get(currentFlowPosition);
      LessonDataMaster.Presentation presentation = presentationList.get(chosenFlowIndex);

      if (!presentation.getPostActionList().isEmpty()) {
        // Only the first post action is run
        for (LessonDataMaster.AdditionalActions action : presentation.getPostActionList()) {
          doActions(action.actionValues);
          break;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public void onAudioStart(int duration) {
    // Stored so the question text can later be hidden against this media length; buttons stay
    // disabled while audio plays.
    currentMediaDuration = duration;
    disableAllButton();
  }

  @Override
  public void onAudioFailed(String showMessage) {
    Toast.makeText(context, showMessage, Toast.LENGTH_LONG).show();
    // Blanking the stored "<lesson>-sha1" value and deleting the zip and the unzipped folder mean
    // the lesson's files are fetched again on the next attempt.
    tinyDb.putString(newStudyPathManager.getCurrentLessonJson() + "-sha1", "");

    String downloadZip = FileManager.getDownloadZippedFolder(context) + "/" + newStudyPathManager.getCurrentLessonJson() + ".zip";
    FileManager fileManagerszop = new FileManager(context);
    String unzipFolderDir = fileManagerszop.getDownloadUnzipFolder();
    FileManager.deleteFile(downloadZip);
    fileManagerszop.deleteFolder(new DeleteFolderListener() {
      @Override
      public void onDeleteFolderStart() {
        mProgressDialog.setMessage(getString(R.string.message_load_please_wait));
        mProgressDialog.show();
      }

      // Success and failure both end in onFolderDeleted, so the fragment finishes either way.
      @Override
      public void onDeleteFolderFinish() {
        onFolderDeleted();
      }

      @Override
      public void onDeleteFolderFailed() {
        onFolderDeleted();
      }
    }, fileManagerszop.getDownloadZippedFolder() + "/" + newStudyPathManager.getCurrentLessonJson() + ".zip", unzipFolderDir);
  }

  private void onFolderDeleted() {
    mProgressDialog.dismiss();

    // Timers are stopped before finishing so no tick runs after the listener has been told;
    // durationTimer must already exist here.
    durationTimer.cancel();
    durationHandler.removeCallbacks(durationRunnable);
    Log.d("TIMERXXXTOTAL", duration + "");
    stopCountDownTimerMasteryTest();
    mListener.onFragmentFinish(this, 0, true);
  }

  private boolean checkShufflerLevel(float[] level) {
    String CURRENT_LEVEL = DSAPreferences.getInstance(context).getCurrentLevel();
    // level needs at least two elements: index 0 is the lower bound and index 1 the upper.
    float minRange = level[0];
    float maxRange = level[1];
    Log.d(getClass().getSimpleName(), "checkShufflerLevel: currentLevel: " + CURRENT_LEVEL + " | range: " + minRange + " - " + maxRange);
    // A level that is not a decimal string makes BigDecimal throw NumberFormatException.
    BigDecimal currentLevelBig = new BigDecimal(CURRENT_LEVEL);
    // Going through String.valueOf keeps the float's short decimal form, so 0.1f compares as 0.1
    // instead of 0.100000001490116…; both bounds are inclusive, e.g. range {1.0, 2.5} accepts
    // "2.5".
    BigDecimal minRangeBig = new BigDecimal(String.valueOf(minRange));
    BigDecimal maxRangeBig = new BigDecimal(String.valueOf(maxRange));
    return currentLevelBig.compareTo(minRangeBig) >= 0 && currentLevelBig.compareTo(maxRangeBig) <= 0;
  }

  private boolean checkShufflerLevel(float[] level, String currentLevel) {
    float minRange = level[0];
    float maxRange = level[1];
    Log.d(getClass().getSimpleName(), "checkShufflerLevel: currentLevel: " + currentLevel + " | range: " + minRange + " - " + maxRange);
    BigDecimal currentLevelBig = new BigDecimal(currentLevel);
    BigDecimal minRangeBig = new BigDecimal(String.valueOf(minRange));
    BigDecimal maxRangeBig = new BigDecimal(String.valueOf(maxRange));
    return currentLevelBig.compareTo(minRangeBig) >= 0 && currentLevelBig.compareTo(maxRangeBig) <= 0;
  }

  private void playAudioEffect(boolean isCorrect) {
    nowPlaying = "audio_effect";
    int audioFile = isCorrect ? R.raw.effect_correct : R.raw.effect_incorrect;
    MediaPlayer mediaPlayer = MediaPlayer.create(context, audioFile);
    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mediaPlayer) {
        // Releasing on completion frees each effect's player once it has finished.
        mediaPlayer.release();
      }
    });
  }

  private void countdownShowText(boolean show, int timeoutTextMillis) {
    if (timeoutTextMillis == 0) {
      timeoutTextMillis = 3 * 1000;
    }
    timeoutTextMillis += 1000;
    Log.d(getClass().getSimpleName(), "mTimeoutTextMillis: " + timeoutTextMillis);
    countDownTimerText = new CountDownTimer(3000, 1000) {
      @Override
      public void onTick(long l) {
      }

      @Override
      public void onFinish() {
        textViewQuestionText.setVisibility(View.INVISIBLE);
      }
    };
    // show restarts a timer that hides the text after 3000 ms; false hides it at once and cancels
    // the new timer.
    if (show) {
      textViewQuestionText.setVisibility(View.VISIBLE);
      countDownTimerText.cancel();
      countDownTimerText.start();
    } else {
      textViewQuestionText.setVisibility(View.INVISIBLE);
      countDownTimerText.cancel();
    }
  }

  private void initSlidingDrawer() {
    setPointInDrawer();

    mDrawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {
      @Override
      public void onDrawerOpened() {
        ImageView handleArrow = ((RelativeLayout) mDrawer.getHandle()).findViewById(R.id.arrow);
        handleArrow.setImageResource(R.drawable.btn_right_arrow_two);
      }
    });
    mDrawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
      @Override
      public void onDrawerClosed() {
        ImageView handleArrow = ((RelativeLayout) mDrawer.getHandle()).findViewById(R.id.arrow);
        handleArrow.setImageResource(R.drawable.btn_left_arrow_two);
      }
    });
    // The drawer starts hidden, and the handle arrow shows the direction that will close or open
    // it.
    mDrawer.setVisibility(View.GONE);
  }

  private void setPointInDrawer() {
    textViewSlidePoint = ((LinearLayout) mDrawer.getContent()).findViewById(R.id.textview_slide_point);
    textViewSlidePoint.setText("Points: " + DSAPreferences.getInstance(context).getCurrentPoints());
  }

  private void startMicAudio() {
    showOverlayLayout(true);
    isRecording = true;
    // Each recording start counts as one attempt.
    CURRENT_ATTEMPT_ANSWER_SR_CP++;
    setImageButtonRes(R.id.layout_record_button, R.drawable.btn_record_neo_recording);
    scaleRecordButtonAnim();

    // The record button was let go before the recognizer reported a start, so any running
    // recognizer is stopped and an empty, not-detected result is handed in at once; isRecording is
    // already true, so that result is handled.
    if (isButtonRecordReleased) {
      if (isStartRecognizer)
        speechRecognizerManager.getRecognizer().stopRapidSphinx();

      onResultRecognizer("", new ArrayList<>(), new ArrayList<>(), false);
    }
    // The flag is reset so the next press does not see a recognizer start that has already been
    // handled.
    isStartRecognizer = false;
  }

  private void setImageButtonRes(int layoutId, int srcDrawable) {
    ImageButton imageButton = null;
    switch (layoutId) {
      case R.id.layout_replay_button:
        ConstraintLayout replayLayout = layoutButton.findViewById(R.id.layout_replay_button);
        imageButton = replayLayout.findViewById(R.id.imagebutton_replay);
        break;
      case R.id.layout_record_button:
        ConstraintLayout recordLayout = layoutButton.findViewById(R.id.layout_record_button);
        imageButton = recordLayout.findViewById(R.id.imagebutton_record);
        break;
      case R.id.layout_text_button:
        ConstraintLayout textLayout = layoutButton.findViewById(R.id.layout_text_button);
        imageButton = textLayout.findViewById(R.id.imagebutton_text);
        break;
    }
    // A layout id not listed above leaves every button unchanged.
    if (imageButton != null)
      imageButton.setImageResource(srcDrawable);
  }

  private void scaleRecordButtonAnim() {
    ConstraintLayout recordLayout = layoutButton.findViewById(R.id.layout_record_button);
    final ImageButton imageButtonRecord = recordLayout.findViewById(R.id.imagebutton_record);
    new CustomAnim(context).buttonRecordAnim(imageButtonRecord);
    startAnimationRecord();
  }

  private void startAnimationRecord() {
    Animation alphaScaleAnimation = AnimationUtils.loadAnimation(context, R.anim.alpha_scale_set);
    // Each ripple gets its own Animation instance, because both run at once on different views.
    Animation alphaScaleAnimationDeep = AnimationUtils.loadAnimation(context, R.anim.alpha_scale_set);
    ConstraintLayout recordLayout = layoutButton.findViewById(R.id.layout_record_button);
    final View recordBackground1 = recordLayout.findViewById(R.id.soundRipple2);
    final View recordBackground2 = recordLayout.findViewById(R.id.soundRipple3);
    recordBackground1.startAnimation(alphaScaleAnimation);
    // The second ripple starts 200 ms after the first for a staggered effect.
    myHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        recordBackground2.startAnimation(alphaScaleAnimationDeep);
        recordBackground2.setVisibility(View.VISIBLE);
      }
    }, 200);
    recordBackground1.setVisibility(View.VISIBLE);
  }

  private void stopAnimationRecord() {
    // This clears every pending callback on myHandler, not only the delayed ripple; a queued
    // prepareNextPresentation step is dropped too, so stopping the animation also halts an advance
    // that is waiting.
    myHandler.removeCallbacksAndMessages(null);
    ConstraintLayout recordLayout = layoutButton.findViewById(R.id.layout_record_button);
    final View recordBackground1 = recordLayout.findViewById(R.id.soundRipple2);
    final View recordBackground2 = recordLayout.findViewById(R.id.soundRipple3);
    recordBackground1.setVisibility(View.INVISIBLE);
    recordBackground1.clearAnimation();
    recordBackground2.setVisibility(View.INVISIBLE);
    recordBackground2.clearAnimation();
  }

  @Override
  public void onStartRecognizer() {
    isStartRecognizer = true;
    startMicAudio();
  }

  @Override
  public void onTimeoutRecognizer() {
    // Null lists are safe here because the not-detected branch never reads them.
    onResultRecognizer("", null, null, false);
  }

  @Override
  public void onPartialResultRecognizer(String text) {
    // Only non-empty partial text sets the flag; a detected final result clears it.
    if (!text.equals("")) {
      isPartialResult = true;
    }
  }

  @Override
  public void onResultRecognizer(String result, List<String> hypotheses, List<Double> scores, boolean isSpeechDetected) {
    Log.d(getClass().getSimpleName(), "onResultRecognizer - isRecording: " + isRecording);
    // The isRecording guard makes each recording yield one result: a timeout and a late recognizer
    // result can both arrive, and only the first one passes because the flag is cleared at the
    // end.
    if (isRecording) {
      if (SoundPoolManager.getInstance() != null) {
        SoundPoolManager.getInstance().release();
      }
      setImageButtonRes(R.id.layout_record_button, R.drawable.selector_btn_record_neo);
      ConstraintLayout recordLayout = layoutButton.findViewById(R.id.layout_record_button);
      final ImageButton imageButtonRecord = recordLayout.findViewById(R.id.imagebutton_record);
      new CustomAnim(context).buttonUnRecordAnim(imageButtonRecord);
      stopAnimationRecord();

      if (isSpeechDetected) {
        if (isPartialResult) {
          isPartialResult = false;
        }
        // The record button stays disabled while the spoken answer is checked.
        buttonManager.setEnableButton(false, R.id.layout_record_button);
        // nowPlaying, not the flow type, decides which checker runs.
        if (nowPlaying.equals("presentation"))
          checkSpeech(result, hypotheses, scores);
        else if (nowPlaying.equals("comprehension")) {
          checkSpeechComprehension(result, contentCorrect, hypotheses, scores);
        }
      } else {
        Log.d("onResultRecognizer", "SpeechNotDetected: " + currentFlowType);
        // With no speech, the current flow type's audio-complete path runs again; other flow types
        // only end the recording.
        switch (currentFlowType) {
          case "presentation":
            nowPlaying = "presentation";
            onAllAudioComplete(null);
            break;
          case "comprehension":
            nowPlaying = "comprehension";
            onAllAudioComplete(null);
            break;
        }
      }

      isRecording = false;
    }
  }
}
