package com.belnenex.nsa.fragment;
import android.content.Context;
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

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.AnimationManager;
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.ButtonManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.ViewGeneratorManager;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.ui.MultiDirectionSlidingDrawer;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.CustomAnim;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import com.belnenex.nsa.util.SpeechRecognizerManager;
import com.belnenex.nsa.util.ViewUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one comprehension: builds its views, plays audio and animations, and drives the record
 * button with the speech recognizer and the pause dialog.
 */
public class ComprehensionRunnerFragment extends Fragment implements
		AnimationListener, ButtonListener, ViewListener,
		AudioListener, SpeechRecognizerListener, PauseDialogListener,
		ErrorDialogFragment.OnDialogFragmentClickListener {

	LessonDataMaster lessonDataMaster;
	LessonDataMaster.Comprehension comprehension;
	int comprehensionId;

	private Context context;

	private LinearLayout layoutButton;

	private AnimationManager animationManager;
	private AudioManager audioManager;
	private ButtonManager buttonManager;
	private Handler myHandler;

	private MultiDirectionSlidingDrawer mDrawer;

	private NewStudyPathManager newStudyPathManager;

	private Fonts fonts;

	private PauseDialog dialogFragment;

	private TextView gameCountdownTimerText;
	private TextView textViewPoint;
	private TextView textViewQuestionText;
	private View view;
	private RelativeLayout viewContent;
	private RelativeLayout viewMaster;
	private ViewGeneratorManager viewGenerateManager = null;
	private String nowPlaying = "";
	/**
	 * Starts empty, so the first buildFlowResponse call generates views unless the requested id is
	 * also empty.
	 */
	private String currentViewGroupId = "";
	private String currentText = "";
	private String currentTextResponse = "";
	private String contentCorrect = "";
	private String audioDirectory = "";
	private boolean isRecording = false;
	private boolean isButtonRecordReleased = false;
	private boolean isStartRecognizer = false;
	private boolean useGramPerIndex = false;
	/**
	 * Index into srDelays for the current answer attempt.
	 */
	public int CURRENT_ANSWER_ATTEMPT = 0;
	private ArrayList<List<Integer>> arrayListFlowIndexTwoDimens = new ArrayList<>();
	private float[] srDelays = null;
	private int CURRENT_STEP = 0;
	/**
	 * Speech recognizer timeout in milliseconds.
	 */
	private int TIMEOUT_SR = 5000;
	private SpeechRecognizerManager speechRecognizerManager;

	// generates the view group when it changes (or reuses the current one), then shows the response contents,
	// runs their animations and plays the media
	private void buildFlowResponse(String currentViewGroupId,
			final List<LessonDataMaster.ResponseContent> responseContentList, final boolean[] isMuteAudio,
			final List<View> views, final List<String> contentNames, final List<String[]> animList,
			final List<boolean[]> isAutoNextAnimationList, final String mediaName, String backgroundColor) {
		// A new view group id rebuilds the generator, and the contents are applied only in
		// onViewGeneratedOnce, after the views exist. The same id reuses the current generator and
		// applies the contents at once.
		if (!this.currentViewGroupId.equals(currentViewGroupId)) {
			this.currentViewGroupId = currentViewGroupId;
			viewGenerateManager = new ViewGeneratorManager(context, viewMaster, viewContent,
					findViewGroupById(this.currentViewGroupId), this, lessonDataMaster.screenMode,
					getResources().getDimension(R.dimen.layout_button_vertical_width));
			viewGenerateManager.setViewListener(new ViewListener() {
				@Override
				public void onViewGenerated() {
					// move the question text below the lowest generated view
					ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) viewContent
							.getLayoutParams();
					// Example: a child at y=120 with measured height 300 gives a bottom of 420.
					// The question text moves to y=420 only if that is above zero and below the
					// screen height.
					float maxBottom = 0.0F;
					for (int i = 0; i < viewContent.getChildCount(); i++) {
						float y = viewContent.getChildAt(i).getY();
						int measuredHeight = viewContent.getChildAt(i).getMeasuredHeight();
						RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) viewContent
								.getChildAt(i).getLayoutParams();
						float bottom = y + measuredHeight;
						if (bottom > maxBottom) {
							maxBottom = bottom;
						}
					}
					if (maxBottom > 0.0F && maxBottom < ViewUtil.getHeightScreen()) {
						textViewQuestionText.setY(maxBottom);
					}
				}

				@Override
				public void onViewGeneratedOnce() {
					for (int i = 0; i < responseContentList.size(); i++) {
						LessonDataMaster.ResponseContent responseContent = responseContentList.get(i);
						String viewId = responseContent.viewId;
						String content = responseContent.content;
						String type = responseContent.type;
						if (type.equals("textInput")) {
							viewGenerateManager.setInputAnswerCorrect(viewId, content);
						} else if (viewGenerateManager.manageContentView(viewId, type, content, mediaName, true,
								currentText, currentTextResponse)) {
							// isMuteAudio is a one-element array so this listener can set it. When
							// manageContentView returns true, the media audio below is played
							// muted.
							isMuteAudio[0] = true;
						}
						String[] animations = responseContent.animations;
						boolean[] isAutoNext = responseContent.isAutoNext;
						// The four lists are filled in step, so index i in each refers to the same
						// response content, as setAnimation receives them.
						views.add(viewGenerateManager.getGeneratedView(viewId));
						contentNames.add(content);
						animList.add(animations);
						isAutoNextAnimationList.add(isAutoNext);
					}
					animationManager.setAnimation(views, contentNames, animList, isAutoNextAnimationList).call();
					if (!mediaName.equals("")) {
						List<String> audioFiles = new ArrayList<>();
						audioFiles.add(audioDirectory + File.separator + mediaName);
						audioManager.setAudioFiles(audioFiles).setMute(isMuteAudio[0]).play();
					}
				}

				@Override
				public void onViewClicked(View clickedView, LessonDataMaster.ClickAction action) {
				}

				@Override
				public void onViewClicked(View clickedView, LessonDataMaster.Option option) {
				}
			});
			viewGenerateManager.setBackgroundColor(backgroundColor);
			viewGenerateManager.generateView();
			return;
		}
		for (int i = 0; i < responseContentList.size(); i++) {
			LessonDataMaster.ResponseContent responseContent = responseContentList.get(i);
			String viewId = responseContent.viewId;
			String content = responseContent.content;
			String type = responseContent.type;
			if (type.equals("textInput")) {
				viewGenerateManager.setInputAnswerCorrect(viewId, content);
			} else if (viewGenerateManager.manageContentView(viewId, type, content, mediaName, true, currentText,
					currentTextResponse)) {
				isMuteAudio[0] = true;
			}
			String[] animations = responseContent.animations;
			boolean[] isAutoNext = responseContent.isAutoNext;
			views.add(viewGenerateManager.getGeneratedView(viewId));
			contentNames.add(content);
			animList.add(animations);
			isAutoNextAnimationList.add(isAutoNext);
		}
		showOverlayLayout(true);
		animationManager.setAnimation(views, contentNames, animList, isAutoNextAnimationList).call();
		if (!mediaName.equals("")) {
			List<String> audioFiles = new ArrayList<>();
			audioFiles.add(audioDirectory + File.separator + mediaName);
			audioManager.setAudioFiles(audioFiles).setMute(isMuteAudio[0]).play();
		}
	}

	/**
	 * One PauseDialog instance is reused. It is shown only if not already showing, so repeated
	 * calls don't stack dialogs.
	 */
	public void showPauseDialog() {
		if (dialogFragment != null) {
			if (!dialogFragment.isDialogShown())
				dialogFragment.show(getFragmentManager(), "pausedialog");
			return;
		}
		dialogFragment = new PauseDialog(this);
		dialogFragment.show(getFragmentManager(), "pausedialog");
	}

	/**
	 * Resets the record button image and animations, disables the button, hides the overlay and
	 * pauses the recognizer.
	 */
	public void cancelRecord() {
		isRecording = false;
		setImageButtonRes(R.id.layout_record_button,
				R.drawable.selector_btn_record_neo);
		stopAnimationRecord();
		RelativeLayout layout = (RelativeLayout) layoutButton
				.findViewById(R.id.layout_record_button);
		ImageButton imageRecord = (ImageButton) layout
				.findViewById(R.id.imagebutton_record);
		CustomAnim customAnim = new CustomAnim(context);
		customAnim.buttonUnRecordAnim(imageRecord);

		buttonManager.setEnableButton(false, R.id.layout_record_button);
		showOverlayLayout(false);
		speechRecognizerManager.getRecognizer().pauseRapidSphinx();
	}

	private void startMicAudio() {

		showOverlayLayout(true);
		isRecording = true;
		setImageButtonRes(R.id.layout_record_button,
				R.drawable.btn_record_neo_recording);
		scaleRecordButtonAnim();

		newStudyPathManager.getCurrentLessonJson();

		if (useGramPerIndex) {
			int usedIndex = findUsedSrDatabaseIndex(contentCorrect);
			if (usedIndex != -1) {
				newStudyPathManager.getCurrentLessonJson();
			}
		}

		// The SR timeout comes from srDelays, indexed by answer attempt, in seconds. For example,
		// 2.5 gives 2500 ms, with fractional milliseconds truncated. An attempt past the end of
		// the array is caught and keeps the previous TIMEOUT_SR. A null or empty array resets it
		// to 5000.
		if (srDelays != null && srDelays.length > 0) {
			try {
				float delaySR;
				delaySR = srDelays[CURRENT_ANSWER_ATTEMPT];
				TIMEOUT_SR = Long.valueOf((long) (delaySR * 1000)).intValue();
			} catch (IndexOutOfBoundsException ex) {
				Log.e("SR", "Index out of bounds: " + ex.getCause() + ex.getMessage());
			}
		} else {
			TIMEOUT_SR = 5000;
		}

		Log.d("SR_VALUES", "TIMEOUT_SR: " + TIMEOUT_SR + " CURRENT_TEXT: " + currentText);
		// If the record button was already released, the recognizer is stopped if it had started,
		// and an empty result is reported.
		if (isButtonRecordReleased) {
			if (isStartRecognizer)
				speechRecognizerManager.getRecognizer().stopRapidSphinx();

			onResultRecognizer("", new ArrayList<String>(), new ArrayList<Double>(), false);
		}
		isStartRecognizer = false;
	}

	private void scaleRecordButtonAnim() {
		RelativeLayout layout = (RelativeLayout) layoutButton
				.findViewById(R.id.layout_record_button);
		ImageButton imageRecord = (ImageButton) layout
				.findViewById(R.id.imagebutton_record);
		CustomAnim customAnim = new CustomAnim(context);
		customAnim.buttonRecordAnim(imageRecord);
		startAnimationRecord();
	}

	private void startAnimationRecord() {
		Animation anim1 = AnimationUtils.loadAnimation(context,
				R.anim.alpha_scale_set);
		final Animation anim2 = AnimationUtils.loadAnimation(context,
				R.anim.alpha_scale_set);

		RelativeLayout layout = (RelativeLayout) layoutButton
				.findViewById(R.id.layout_record_button);
		final View soundRipple2 = layout.findViewById(R.id.soundRipple2);
		final View soundRipple3 = layout.findViewById(R.id.soundRipple3);

		soundRipple2.startAnimation(anim1);
		// The second ripple starts 200 ms after the first, so the two pulses are staggered.
		myHandler.postDelayed(new Runnable() {
			public void run() {
				soundRipple3.startAnimation(anim2);
				soundRipple3.setVisibility(View.VISIBLE);
			}
		}, 200);
		soundRipple2.setVisibility(View.VISIBLE);
	}

	private void setImageButtonRes(int button_id, int image_id) {
		RelativeLayout parent_view;
		ImageButton imageButton;

		// Ids other than the record, replay and text buttons change nothing.
		switch (button_id) {
			case R.id.layout_record_button:
				parent_view = (RelativeLayout) layoutButton
						.findViewById(R.id.layout_record_button);
				imageButton = parent_view.findViewById(R.id.imagebutton_record);
				imageButton.setImageResource(image_id);
				break;

			case R.id.layout_replay_button:
				parent_view = (RelativeLayout) layoutButton
						.findViewById(R.id.layout_replay_button);
				imageButton = parent_view.findViewById(R.id.imagebutton_replay);
				imageButton.setImageResource(image_id);

				break;

			case R.id.layout_text_button:
				parent_view = (RelativeLayout) layoutButton
						.findViewById(R.id.layout_text_button);
				imageButton = parent_view.findViewById(R.id.imagebutton_text);

				imageButton.setImageResource(image_id);
				break;
		}
	}

	private void stopAnimationRecord() {
		// Removes every pending callback on myHandler, not only the delayed ripple from
		// startAnimationRecord.
		myHandler.removeCallbacksAndMessages(null);
		RelativeLayout layout = (RelativeLayout) layoutButton
				.findViewById(R.id.layout_record_button);
		View soundRipple2 = layout.findViewById(R.id.soundRipple2);
		View soundRipple3 = layout.findViewById(R.id.soundRipple3);

		soundRipple2.setVisibility(View.INVISIBLE);
		soundRipple2.clearAnimation();

		soundRipple3.setVisibility(View.INVISIBLE);
		soundRipple3.clearAnimation();
	}

	private void setTextProperties() {

		TextView tvTitle = view.findViewById(R.id.tvTitle);
		TextView tvSubTitle = view.findViewById(R.id.tvSubTitle);

		AppCompatTextView compInfoTitle = view.findViewById(R.id.compInfoTitle);
		AppCompatTextView tvCompIdInfo = view.findViewById(R.id.tvCompIdInfo);
		AppCompatTextView tvCompCodeInfo = view.findViewById(R.id.tvCompCodeInfo);
		AppCompatTextView tvViewGroupInfo = view.findViewById(R.id.tvViewGroupInfo);
		AppCompatTextView tvSLInfo = view.findViewById(R.id.tvSLInfo);
		AppCompatTextView tvTypeInfo = view.findViewById(R.id.tvTypeInfo);

		AppCompatTextView colon1 = view.findViewById(R.id.colon1);
		AppCompatTextView colon2 = view.findViewById(R.id.colon2);
		AppCompatTextView colon3 = view.findViewById(R.id.colon3);
		AppCompatTextView colon4 = view.findViewById(R.id.colon4);
		AppCompatTextView colon5 = view.findViewById(R.id.colon5);

		AppCompatTextView tvComprehensionId = view.findViewById(R.id.tvComprehensionId);
		AppCompatTextView tvComprehensionCode = view.findViewById(R.id.tvComprehensionCode);
		AppCompatTextView tvSL = view.findViewById(R.id.tvSL);
		AppCompatTextView tvViewGroup = view.findViewById(R.id.tvViewGroup);
		AppCompatTextView tvType = view.findViewById(R.id.tvType);

		tvTitle.setText(newStudyPathManager.getCurrentLessonName());
		tvSubTitle.setText(newStudyPathManager.getCurrentLessonDescription());

		tvComprehensionId.setText(String.valueOf(comprehension.comprehensionId));
		tvComprehensionCode.setText(comprehension.comprehensionCode);
		tvSL.setText(getSLRangeInfo());
		tvType.setText(comprehension.type);

		// Shows the first non-empty view group id among the questions. If all are empty, the text
		// is left unchanged.
		for (int i=0; i<comprehension.questions.size(); i++) {
			String viewGroupId = comprehension.questions.get(i).viewGroupId;
			if (!viewGroupId.equalsIgnoreCase("")) {
				tvViewGroup.setText(viewGroupId);
				break;
			}
		}

		tvTitle.setTypeface(fonts.fontMedium());
		tvSubTitle.setTypeface(fonts.fontRegular());

		compInfoTitle.setTypeface(fonts.fontBold());
		tvCompIdInfo.setTypeface(fonts.fontBold());
		tvCompCodeInfo.setTypeface(fonts.fontBold());
		tvSLInfo.setTypeface(fonts.fontBold());
		tvViewGroupInfo.setTypeface(fonts.fontBold());
		tvTypeInfo.setTypeface(fonts.fontBold());

		colon1.setTypeface(fonts.fontBold());
		colon2.setTypeface(fonts.fontBold());
		colon3.setTypeface(fonts.fontBold());
		colon4.setTypeface(fonts.fontBold());
		colon5.setTypeface(fonts.fontBold());

		tvComprehensionId.setTypeface(fonts.fontRegular());
		tvComprehensionCode.setTypeface(fonts.fontRegular());
		tvSL.setTypeface(fonts.fontRegular());
		tvViewGroup.setTypeface(fonts.fontRegular());
		tvType.setTypeface(fonts.fontRegular());

		textViewQuestionText.setTypeface(fonts.fontRegular());
		textViewPoint.setTypeface(fonts.fontRegular());
		gameCountdownTimerText.setTypeface(fonts.fontBold());
	}

	/**
	 * Expects shufflerLevel to have at least two entries. For example, {1.0, 3.5} gives "1.0 ~
	 * 3.5".
	 */
	private String getSLRangeInfo() {
		String point;
		float[] shufflerLevel = comprehension.shufflerLevel;
		String slStart = String.valueOf(shufflerLevel[0]);
		String slEnd = String.valueOf(shufflerLevel[1]);
		point = slStart + " ~ " + slEnd;
		return point;
	}

	/**
	 * Picks the playlist for CURRENT_STEP whose flow index contains comprehensionId. Only the
	 * first flow lesson with a matching step is searched, and only its playlists of flowType
	 * "comprehension". Each flowIndex entry is parsed as a JSON list of ints and filtered to ids
	 * present in comprehensionList. For example, [[4,9],[12]] with known ids {4,12} becomes
	 * [[4],[12]], and comprehensionId 12 selects that playlist.
	 */
	private LessonDataMaster.Playlist getPlaylist() {
		LessonDataMaster.Playlist playlist = null;

		// get current step in game
		for (int i=0; i<lessonDataMaster.flowLessonsList.size(); i++) {
			if (lessonDataMaster.flowLessonsList.get(i).step == CURRENT_STEP) {
				boolean breakPlaylist = false;
				for (int j = 0; j < lessonDataMaster.flowLessonsList.get(i).playlistList.size(); j++) {
					LessonDataMaster.Playlist item = lessonDataMaster.flowLessonsList.get(i).playlistList.get(j);

					if (item.flowType.equalsIgnoreCase("comprehension")) {
						// collect the ids of all comprehensions of the lesson
						List<Integer> comprehensionIds = new ArrayList<>();
						for (int index = 0; index < lessonDataMaster.comprehensionList.size(); index++) {
							comprehensionIds.add(lessonDataMaster.comprehensionList.get(index).comprehensionId);
						}

						Gson gson = new Gson();
						Type type = new TypeToken<ArrayList<Integer>>(){}.getType();

						// Rebuilt for every comprehension playlist examined, so after the loop it
						// holds the groups of the last playlist checked, not necessarily the
						// selected one.
						if (arrayListFlowIndexTwoDimens.size() > 0)
							arrayListFlowIndexTwoDimens.clear();
						List<Integer> flowIndexList;
						List<Integer> flowIndexListResult;
						for (int index2 = 0; index2 < item.flowIndex.size(); index2++) {
							String str = item.flowIndex.get(index2).toString();
							flowIndexList = gson.fromJson(str, type);
							flowIndexListResult = new ArrayList<>();
							for (int index3 = 0; index3 < flowIndexList.size(); index3++) {
								for (Integer id : comprehensionIds) {
									if (flowIndexList.get(index3).equals(id)) {
										flowIndexListResult.add(flowIndexList.get(index3));
									}
								}
							}

							// Groups left empty after filtering are dropped, so every stored group
							// has at least one element and get(0) below is in range.
							if (!flowIndexListResult.isEmpty()) {
								arrayListFlowIndexTwoDimens.add(flowIndexListResult);
							}
						}
						Log.d("CompRunner", "getPlaylistId - playlist_id: "+item.playlistId+" | flow_index: "+new Gson().toJson(arrayListFlowIndexTwoDimens));

						boolean foundFlowIndex = false;
						for (int index4 = 0; index4 < arrayListFlowIndexTwoDimens.size(); index4++) {

							if (arrayListFlowIndexTwoDimens.get(index4).size() > 1) {
								for (int index5 = 0; index5 < arrayListFlowIndexTwoDimens.get(index4).size(); index5++) {
									Log.d("CompRunner", "getPlaylistId - flowIndexList2D A | flow_index: "+arrayListFlowIndexTwoDimens.get(index4).get(index5)+" vs comprehensionId: "+comprehensionId);
									// The Integer element is unboxed against the int field, so
									// this compares values.
									if (arrayListFlowIndexTwoDimens.get(index4).get(index5) == comprehensionId) {
										playlist = item;
										foundFlowIndex = true;
										break;
									}
								}
							} else {
								Log.d("CompRunner", "getPlaylistId - flowIndexList2D B | flow_index: "+arrayListFlowIndexTwoDimens.get(index4).get(0)+" vs comprehensionId: "+comprehensionId);
								if (arrayListFlowIndexTwoDimens.get(index4).get(0) == comprehensionId) {
									playlist = item;
									foundFlowIndex = true;
								}
							}

							if (foundFlowIndex) {
								breakPlaylist = true;
								Log.d("CompRunner", "getPlaylistId - playlistSelected: "+playlist.playlistId);
								break;
							}
						}
					}

					if (breakPlaylist)
						break;
				}
				// Stops after the first flow lesson with this step, whether or not a playlist
				// matched.
				break;
			}
		}

		// With no match, a default playlist is built with repeat and timer shown and a delay of 3.
		// Record is shown only from step 3 onward.
		if (playlist == null) {
			Log.d("CompRunner", "getPlaylistId - playlist is null, use custom playlist");
			playlist = new LessonDataMaster().new Playlist();
			playlist.isRepeatShow = true;
			playlist.isTimerShow = true;
			playlist.delayTime = 3;

			boolean isShow = CURRENT_STEP >= 3;
			playlist.isRecordShow = isShow;
		}

		return playlist;
	}

	/**
	 * Both the target and each srDatabase entry keep only ASCII letters and digits and are
	 * compared ignoring case. For example, "Hello, world!" matches "hello world". Returns the
	 * first matching index, or -1.
	 */
	private int findUsedSrDatabaseIndex(String findStr) {
		String[] arrDatabase = lessonDataMaster.srDatabase;
		findStr = AppUtil.removePunctuation(findStr);
		findStr = findStr.replaceAll("[^A-Za-z0-9]", "").trim();

		Log.d("findUsedSrDatabaseIndex", "finding: " + findStr);

		for (int i = 0; i < arrDatabase.length; i++) {
			String srWord = arrDatabase[i];
			Log.d("findUsedSrDatabaseIndex", "srWord index: " + i + " | text: " + srWord);
			srWord = srWord.replaceAll("[^A-Za-z0-9]", "").trim();
			if (srWord.equalsIgnoreCase(findStr)) {
				Log.d("findUsedSrDatabaseIndex", "text: " + findStr + " | found in index sr: " + i);
				return i;
			}
		}
		return -1;
	}

	private void initSlidingDrawer() {
		setPointInDrawer();

		// The handle arrow flips direction to match the drawer state.
		mDrawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				RelativeLayout handleRelative = (RelativeLayout) mDrawer
						.getHandle();
				ImageView arrow = handleRelative.findViewById(R.id.arrow);
				arrow.setImageResource(R.drawable.btn_right_arrow_two);
			}
		});

		mDrawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {
				RelativeLayout handleRelative = (RelativeLayout) mDrawer
						.getHandle();
				ImageView arrow = handleRelative.findViewById(R.id.arrow);
				arrow.setImageResource(R.drawable.btn_left_arrow_two);
			}
		});

		// The drawer stays visible only for the tester role.
		if (!DSAPreferences.isRoleTester(context))
			mDrawer.setVisibility(View.GONE);
	}

	/**
	 * Prefers the lesson's own "comprehensionGameTimeUp" responses and falls back to the bundled
	 * asset audio.
	 */
	private void playAudioLessonGameTimeUp() {
		nowPlaying = "lesson_game_time_up";
		List<Integer> trIndex = findResponseIndex("comprehensionGameTimeUp");
		if (trIndex.size() > 0) {
			playAudioResponseFromTrIndex(trIndex);
		} else {
			List<String> audioName = new ArrayList<>();
			audioName.add("intel_audio/audio_game_time_up.mp3");
			audioManager.setAudioFiles(audioName).playFromAssets();
		}
	}
}
