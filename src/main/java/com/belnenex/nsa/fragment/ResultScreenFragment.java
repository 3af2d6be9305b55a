/*
 * Shows the outcome of a mastery test as passed, failed or open, or a review summary, and then
 * sends the user to the next step. onAttach keeps the host activity. onCreate either forces
 * portrait and skips setup, or builds the managers. onCreateView binds and styles the views, and
 * onViewCreated runs validation(), which picks a request from the previousFragment tag and the
 * user type. The manager callbacks (onMasteryTestSuccess and the rest) fill the layout through the
 * setUp methods. The buttons then start a lesson through the checksum, download, extract and entry
 * chain, fetch the next study, or leave for ProMenuActivity. addPreviousFragmentTag must be called
 * before the view is created, because validation() reads the tag.
 */
package com.belnenex.nsa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.Gson;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.ProMenuActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.DeleteFolderListener;
import com.belnenex.nsa.listener.DownloadListener;
import com.belnenex.nsa.listener.ExtractListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.GetNextStudyListener;
import com.belnenex.nsa.listener.MasteryTestListener;
import com.belnenex.nsa.listener.RepeatedLessonListener;
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.model.DsaNextStudy;
import com.belnenex.nsa.model.DsaStudyProgress;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.model.MasteryTestModel;
import com.belnenex.nsa.model.NewDsaStudyRecordResponse;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/**
 * Passes itself as the listener to DownloadManager and FileManager, so every network, checksum,
 * extraction and folder-deletion result comes back through the callback methods at the end of the
 * class.
 */
public class ResultScreenFragment extends Fragment implements DownloadListener, ExtractListener, MasteryTestListener, RepeatedLessonListener, GetNextStudyListener, DeleteFolderListener {

    /**
     * Compared case-insensitively against "home", "summary", "summary_neo_jr" and "lesson_mt". The
     * empty default matches none of them, so validation() sends no request for a non-menu user.
     */
    private String previousFragment = "";

    /**
     * Set only when onCreate finds the device in landscape. While it is set, the managers, fonts
     * and views stay unset on this instance, so onCreateView returns the bare layout and
     * onViewCreated skips validation and listeners.
     */
    private boolean isOrientationChange = false;

    private ImageButton btnRepeat, btnNext;
    private TextView tvScreenTitle;
    private TextView subtitleFailed;
    private TextView titleFailed;
    private TextView titleSuccess;
    private TextView subtitleSuccess;
    private TextView subtitleSequence;
    private TextView tvMTSequence;
    public TextView textViewPercentageMt, textViewMtInfoTitle, textViewMtInfoSubtitle;
    public TextView textViewReviewTitle, textViewReviewSubtitle;
    private TextView titleReview;
    private ImageView buttonClose;
    private LottieAnimationView imageIcon;
    private LottieAnimationView fireworks;

    private ImageView imagePadlock;
    /**
     * The labels change with the outcome, but the click handlers decide what to do from
     * previousFragment, masteryTestStatus and masteryTestData, not from the visible text.
     */
    private AppCompatButton btnTop, btnBot;
    private AppCompatTextView tvPercentage;
    /**
     * Each setUp method makes only its own group visible (success, failed, sequence or
     * repeat/next). Any group that no setUp method shows keeps its visibility from the layout.
     */
    private LinearLayout layoutSuccess, layoutFailed, layoutRepeatNext, layoutMTReview, layoutSequence;

    private LinearLayout repeatContainer, nextContainer;
    public LinearLayout linearLayoutMtInfo, linearLayoutReview;

    private ConstraintLayout layoutPlanet, layoutMessage, layoutBot;


    /**
     * Cast from the context in onAttach. onCreate reads it for the orientation check, so onAttach
     * must already have run.
     */
    private MainActivity mainActivity;
    private Context context;
    private Fonts fonts;
    private ViewUtil viewUtil;
    private FileManager fileManager;
    private DownloadManager downloadManager;
    /**
     * Replaced whenever a different lesson is targeted. Its getCurrentLessonJson() names the
     * checksum target, the zip file and the extracted folder, so it must point at the intended
     * lesson before startLesson() or downloadZip() runs.
     */
    private NewStudyPathManager newStudyPathManager;
    /**
     * Read from DSAPreferences in the summary and lesson_mt paths and possibly null. The
     * failed-test branch of onMasteryTestSuccess clears the stored copy afterwards.
     */
    private NewDsaStudyRecordResponse studyRecordResponse;
    public DsaUserData.UserDetails userDetails;
    public DsaNextStudy.NowPlaying nowPlaying;
    private MainProgress mainProgress;
    public DsaStudyProgress.Study study;
    public DsaStudyProgress dsaStudyProgress;

    /**
     * mProgressDialog is rebuilt by each start callback and dismissed by the matching finish or
     * failure callback. progressDialog is created once in onCreate and serves only the
     * folder-deletion callbacks.
     */
    private ProgressDialog mProgressDialog, progressDialog;
    private AudioManager audioManager;

    /**
     * Argument keys for newInstance. The whole argument bundle is also kept as proMenuBundle.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Assigned only in the home branch of validation(), from the first mastery test entry whose
     * status is "open" or "failed". Elsewhere it stays null, which is why the click handlers call
     * equalsIgnoreCase on the literal rather than on this field.
     */
    private String masteryTestStatus;
    /**
     * Null until onMasteryTestSuccess stores the response data. The btnTop and btnBot handlers
     * dereference it, so they depend on that response having arrived.
     */
    public MasteryTestModel.Data masteryTestData;

    /**
     * True when the stored user's acl dsa type equals "menu", ignoring case. It switches requests,
     * labels and navigation to the pro-menu variants.
     */
    private boolean isUserTypeMenu = false;

    /**
     * The fragment's own argument bundle. validation() and the retry dialog read
     * "pro_menu_level_code" and "pro_menu_unit_id" from it. The close and HOME handlers put a
     * "page" entry into it before forwarding it as intent extras.
     */
    Bundle proMenuBundle;

    private FragmentListener mListener;

    public ResultScreenFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the tag naming the screen that opened this one. It must be called before
     * onViewCreated, since validation() branches on it.
     */
    public void addPreviousFragmentTag(String tag){
        this.previousFragment = tag;
    }

    /**
     * Puts both strings into a new argument bundle. onCreate copies them back out and also keeps
     * the bundle itself for the pro-menu keys.
     */
    public static ResultScreenFragment newInstance(String param1, String param2) {
        ResultScreenFragment fragment = new ResultScreenFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Relies on onAttach having set mainActivity and context, which the fragment lifecycle
     * guarantees. In landscape it only requests portrait and sets isOrientationChange, leaving
     * every helper below uncreated on this instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            proMenuBundle = getArguments();
        }

        if (mainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isOrientationChange = true;
        }else {
            // Only the folder-deletion callbacks use this dialog; the other progress states use
            // mProgressDialog.
            progressDialog = new ProgressDialog(context);
            fonts = new Fonts(context);
            fileManager = new FileManager(context,this);
            // The same fragment fills all four listener slots, so its callbacks receive download,
            // checksum, mastery test, repeat and next-study results.
            downloadManager = new DownloadManager(this,this,this,this) ;
            // This first instance is built from context alone. It is what onMasteryTestSuccess and
            // onRepeatedLessonSuccess write into until a click handler replaces it with one tied
            // to a lesson.
            newStudyPathManager = new NewStudyPathManager(context);
            userDetails = DSAPreferences.getUserDetails(context);

            // A null type leaves isUserTypeMenu false, so the user follows the regular study path.
            if (userDetails.acl.dsa.type != null) {
                if (userDetails.acl.dsa.type.equalsIgnoreCase("menu")) isUserTypeMenu = true;
            }
        }
    }

    /**
     * In the orientation-change case it returns the inflated layout untouched, because the helpers
     * those steps need were never created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_result_screen, container, false);
        if (isOrientationChange) {
            return rootView;
        }
        // viewUtil must exist before bindView, because formingElements() sizes the buttons and
        // icons through getWidthPercent.
        viewUtil = new ViewUtil();
        setAudio();
        bindView(rootView);
        customBackground();
        return rootView;
    }

    /**
     * Validation runs here rather than in onCreateView so that every view and the button listeners
     * are bound before any network callback can draw into them.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isOrientationChange) {
            isOrientationChange = false;
        } else {
            // validation() comes before initListener(), but the requests it starts only answer
            // through callbacks. Buttons tapped before onMasteryTestSuccess still find
            // masteryTestData null.
            validation();
            initListener();
        }
    }

    /**
     * Loads the single pass sound "mt_passed.mp3" under the "mastery_test" category. Its audio
     * callbacks do nothing, and setUpMasteryTestSuccess is its only player, through
     * playFromAssets().
     */
    private void setAudio() {
        List<String> audioName = new ArrayList<>();
        audioName.add("mt_passed.mp3");
        audioManager = new AudioManager(context, new AudioListener() {
            @Override
            public void onAudioStart(int index) {

            }

            @Override
            public void onAllAudioComplete(LessonDataMaster.Option option) {

            }

            @Override
            public void onAudioFailed(String errorMsg) {

            }

            @Override
            public void onAudioComplete() {

            }
        }, "mastery_test");
        audioManager.setAudioFiles(audioName);
    }

    /**
     * Chooses the first request from the user type and previousFragment. Pro-menu users fetch by
     * level code and unit id. Home looks for an open or failed test in the cached main progress.
     * Summary either draws the stored review result or fetches the test. lesson_mt fetches the
     * test after loading the stored study record.
     */
    private void validation(){
        if (isUserTypeMenu) {
            // getString returns null for a missing key and getInt returns 0, so a bundle without
            // these keys still sends a request with those values.
            String levelCode = proMenuBundle.getString("pro_menu_level_code");
            int unitId = proMenuBundle.getInt("pro_menu_unit_id");
            downloadManager.getProMenuMTPage(context, levelCode, unitId);
        } else {
            if (previousFragment.equalsIgnoreCase("home")) {
                mainProgress = DSAPreferences.getLastMainProgress(context);
                // Stops at the first entry whose status is "open" or "failed". If no entry
                // matches, masteryTestStatus stays null and no request is sent.
                for (int i = 0; i < mainProgress.getData().getStudy().getMasteryTest().size(); i++) {
                    if (mainProgress.getData().getStudy().getMasteryTest().get(i).getStatus().equalsIgnoreCase("open")
                            || mainProgress.getData().getStudy().getMasteryTest().get(i).getStatus().equalsIgnoreCase("failed")) {
                        masteryTestStatus = mainProgress.getData().getStudy().getMasteryTest().get(i).getStatus();
                        Log.d("ResultScreen", "onMasteryTestSuccess - masteryTestStatus: " + masteryTestStatus);
                        downloadManager.getMasteryTest(context);
                        break;
                    }
                }
            } else if (isFromSummary()) {
                studyRecordResponse = DSAPreferences.getDsaStudyRecordResponse(context);
                if (studyRecordResponse != null) {
                    // A "review_mastery_test" lesson type is drawn straight from the stored
                    // response's summary points, label message and allow-repeat and allow-next
                    // flags, with no network request.
                    if (studyRecordResponse.getData().getNowPlaying().getLessonType().equalsIgnoreCase("review_mastery_test")) {
                        setUpReviewSummary(studyRecordResponse.getData().getAdditionalProperty().getSummary().getPoints(),
                                studyRecordResponse.getData().getAdditionalProperty().getLabel().getMessage(),
                                studyRecordResponse.getData().getAdditionalProperty().isAllowRepeat(),
                                studyRecordResponse.getData().getAdditionalProperty().isAllowNext());
                    } else {
                        downloadManager.getMasteryTest(context);
                    }
                } else {
                    // With no stored record the screen falls back to fetching the mastery test.
                    downloadManager.getMasteryTest(context);
                }
            } else if (previousFragment.equalsIgnoreCase("lesson_mt")) {
                // Loaded here so the btnTop handler can read the lesson type after a passed test
                // without another lookup.
                studyRecordResponse = DSAPreferences.getDsaStudyRecordResponse(context);
                downloadManager.getMasteryTest(context);
            }
        }
    }

    /**
     * Throws if the host does not implement FragmentListener. The later cast also needs the host
     * to be MainActivity, or it throws ClassCastException.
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
        this.mainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no navigation callback reaches a detached host. Callbacks that arrive after
        // this and call mListener directly would hit a null field.
        mListener = null;
    }

    /**
     * formingElements() must stay last, because it styles and sizes the views assigned here.
     */
    private void bindView(View view){
        layoutPlanet = view.findViewById(R.id.layoutPlanet);
        layoutMessage = view.findViewById(R.id.layoutMessage);
        layoutBot = view.findViewById(R.id.layoutBot);
        layoutFailed = view.findViewById(R.id.layoutFailed);
        layoutSuccess = view.findViewById(R.id.layoutSuccess);
        layoutRepeatNext = view.findViewById(R.id.layoutRepeatNext);
        layoutMTReview = view.findViewById(R.id.layoutMTReview);
        layoutSequence = view.findViewById(R.id.layoutSequence);

        repeatContainer = view.findViewById(R.id.repeatContainer);
        nextContainer = view.findViewById(R.id.nextContainer);

        btnTop = view.findViewById(R.id.btnTop);
        btnBot = view.findViewById(R.id.btnBot);
        btnRepeat = view.findViewById(R.id.btnRepeat);
        btnNext = view.findViewById(R.id.btnNext);
        buttonClose = view.findViewById(R.id.buttonClose);
        imageIcon = view.findViewById(R.id.imageIcon);
        imagePadlock = view.findViewById(R.id.imagePadlock);

        tvScreenTitle = view.findViewById(R.id.tvScreenTitle);
        subtitleFailed = view.findViewById(R.id.subtitleFailed);
        titleFailed = view.findViewById(R.id.titleFailed);
        titleSuccess = view.findViewById(R.id.titleSuccess);
        subtitleSuccess = view.findViewById(R.id.subtitleSuccess);
        tvMTSequence = view.findViewById(R.id.tvMTSequence);
        subtitleSequence = view.findViewById(R.id.subtitleSequence);
        tvPercentage = view.findViewById(R.id.tvPercentage);
        titleReview = view.findViewById(R.id.titleReview);
        fireworks = view.findViewById(R.id.fireworks);

        formingElements();
    }

    /**
     * Sets fonts, gives both action buttons 55% of the width returned by viewUtil.getWidthPercent,
     * makes the planet icon a 30% square and the percentage label a 20% square, then centers the
     * icon and padlock after the first layout pass.
     */
    private void formingElements(){
        tvScreenTitle.setTypeface(fonts.fontMedium());
        titleFailed.setTypeface(fonts.fontRegular());
        subtitleFailed.setTypeface(fonts.fontRegular());
        titleSuccess.setTypeface(fonts.fontMedium());
        subtitleSuccess.setTypeface(fonts.fontRegular());
        tvMTSequence.setTypeface(fonts.fontRegular());
        tvPercentage.setTypeface(fonts.fontMedium());
        titleReview.setTypeface(fonts.fontRegular());
        subtitleSequence.setTypeface(fonts.fontRegular());


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) viewUtil.getWidthPercent(55), LinearLayout.LayoutParams.WRAP_CONTENT);
        // A raw pixel value, not converted from dp like the padding below.
        params.bottomMargin = 20;

        btnTop.setBackgroundResource(R.drawable.selector_btn_mastery_test);
        btnTop.setTypeface(fonts.fontBold());
        btnTop.setTextColor(ContextCompat.getColorStateList(context, R.color.selector_text_color_study));
        btnTop.setPadding(ViewUtil.dpToPx(context, 22), ViewUtil.dpToPx(context, 18), ViewUtil.dpToPx(context, 22), ViewUtil.dpToPx(context, 18));
        btnTop.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        btnTop.setMaxLines(1);
        btnTop.setLayoutParams(params);

        // With maxLines 1, the label shrinks in 1 sp steps from 16 sp down to 1 sp until it fits
        // on one line, so a long label is never wrapped.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(btnTop, 1, 16,
                1, TypedValue.COMPLEX_UNIT_SP);



        // A separate params object without the bottom margin, so the lower button gets no extra
        // spacing below it.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams((int) viewUtil.getWidthPercent(55), LinearLayout.LayoutParams.WRAP_CONTENT);


        btnBot.setBackgroundResource(R.drawable.selector_btn_study);
        btnBot.setTypeface(fonts.fontBold());
        btnBot.setTextColor(ContextCompat.getColorStateList(context, R.color.selector_text_color_study));
        btnBot.setPadding(ViewUtil.dpToPx(context, 22), ViewUtil.dpToPx(context, 18), ViewUtil.dpToPx(context, 22), ViewUtil.dpToPx(context, 18));
        btnBot.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        btnBot.setMaxLines(1);
        btnBot.setLayoutParams(params1);

        ConstraintLayout.LayoutParams planetParams = new ConstraintLayout.LayoutParams( (int) viewUtil.getWidthPercent(30), (int) viewUtil.getWidthPercent(30));

        imageIcon.setLayoutParams(planetParams);
        imageIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The percentage text shrinks from 28 sp down to 16 sp to fit the 20% square set just
        // below.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvPercentage, 16, 28,
                1, TypedValue.COMPLEX_UNIT_SP);

        ConstraintLayout.LayoutParams percParams = new ConstraintLayout.LayoutParams((int) viewUtil.getWidthPercent(20), (int) viewUtil.getWidthPercent(20));
        tvPercentage.setLayoutParams(percParams);

        // center the icon and padlock horizontally once the layout is measured
        layoutPlanet.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Uses measured widths, so it must run after layout. For example, a planet layout
                // 1000 px wide and an icon 300 px wide give x = 500 - 150 = 350. The listener
                // removes itself so later layout passes do not move the icons again.
                imageIcon.setX((layoutPlanet.getWidth()/2f) - (imageIcon.getWidth()/2f));
                imagePadlock.setX((layoutPlanet.getWidth()/2f) - (imagePadlock.getWidth()/2f));
                layoutPlanet.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Centers the percentage label over the icon's center, using the icon's current x and y at
     * that layout pass and the layout-param sizes, not the measured sizes.
     */
    private void setPercentagePosition(){
        layoutPlanet.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // For example, icon x 350, icon width param 300 and label width param 200 give 350
                // + 150 - 100 = 400. The y line works the same way with heights.
                tvPercentage.setX((imageIcon.getX() + ((float) imageIcon.getLayoutParams().width /2f))-((float) tvPercentage.getLayoutParams().width /2f)); //the default of anchor is started in left
                tvPercentage.setY((imageIcon.getY() + ((float) imageIcon.getLayoutParams().height /2f))-((float) tvPercentage.getLayoutParams().height /2f));
                layoutPlanet.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Pins both buttons near the bottom of layoutMTReview after it is measured. With a 1000 px
     * layout and 100 px buttons, btnTop sits at y 700 and btnBot at 1000 - 100 - 50 = 850, leaving
     * a 50 px gap between them and half a button height below.
     */
    private void setButtonPosition(){
        layoutMTReview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                btnTop.setY(layoutMTReview.getHeight() - (btnTop.getHeight() * 3));
                btnBot.setY(layoutMTReview.getHeight() - btnBot.getHeight() - (btnBot.getHeight() / 2f));
                layoutMTReview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }


    /**
     * Draws the pass result, plays fireworks and the pass sound, and then deletes the "unzipped"
     * and "zipped" folders under the download folder. Those deletions report back through the
     * onDeleteFolder callbacks.
     */
    private void setUpMasteryTestSuccess(String message, String percentage, String title, String description, boolean isEnabledFirstBtn, boolean isEnabledSecondBtn){
        tvScreenTitle.setText(message);
        tvPercentage.setText(percentage);
        titleSuccess.setText(title);
        subtitleSuccess.setText(description);
        // Pro-menu users get a single enabled-or-disabled HOME button. INVISIBLE rather than GONE
        // keeps btnTop's space, so setButtonPosition still lays both slots out.
        if (isUserTypeMenu) {
            btnTop.setVisibility(View.INVISIBLE);
            btnBot.setText("HOME");
            btnBot.setEnabled(isEnabledSecondBtn);
        } else {
            btnTop.setText("NEXT LESSON");
            btnTop.setEnabled(isEnabledFirstBtn);
            btnBot.setText("REVIEW LESSON");
            btnBot.setEnabled(isEnabledSecondBtn);
        }

        tvScreenTitle.setVisibility(View.VISIBLE);
        tvPercentage.setVisibility(View.VISIBLE);
        layoutSuccess.setVisibility(View.VISIBLE);
        layoutMTReview.setVisibility(View.VISIBLE);
        imageIcon.setVisibility(View.VISIBLE);
        fireworks.setVisibility(View.VISIBLE);

        setButtonPosition();
        setPercentagePosition();

        fireworks.playAnimation();
        audioManager.playFromAssets();

        String downloadFolder = FileManager.getDownloadFolder(context);
        fileManager.deleteFolder(this,"unzipped",downloadFolder);
        fileManager.deleteFolder(this,"zipped",downloadFolder);
    }

    /**
     * Same layout as the pass screen but with the failed icon and text group, no fireworks and no
     * sound. btnTop offers another mastery test attempt.
     */
    private void setUpMasteryTestFailed(String message, String percentage, String title, String description, boolean isEnabledFirstBtn, boolean isEnabledSecondBtn){
        tvScreenTitle.setText(message);
        tvPercentage.setText(percentage);
        imageIcon.setImageResource(R.drawable.ic_mt_failed_big);
        titleFailed.setText(title);
        subtitleFailed.setText(description);
        btnTop.setText("MASTERY TEST");
        btnBot.setText("REVIEW LESSON");
        btnTop.setEnabled(isEnabledFirstBtn);
        btnBot.setEnabled(isEnabledSecondBtn);

        tvScreenTitle.setVisibility(View.VISIBLE);
        tvPercentage.setVisibility(View.VISIBLE);
        layoutFailed.setVisibility(View.VISIBLE);
        layoutMTReview.setVisibility(View.VISIBLE);
        imageIcon.setVisibility(View.VISIBLE);

        setButtonPosition();
        setPercentagePosition();
    }

    /**
     * Draws the unlocked state with the "MT Unlocked.json" animation. The sequence text and result
     * subtitle appear only when non-empty, and both must be non-null, because equalsIgnoreCase is
     * called on them. No percentage is shown here, so setPercentagePosition is not called.
     */
    private void setUpMasteryTestOpen(String message, String description, String resultDescription, boolean isEnabledFirstBtn, boolean isEnabledSecondBtn){
        tvScreenTitle.setText(message);
        setAnimation("MT Unlocked.json");
        imageIcon.playAnimation();
        if (!description.equalsIgnoreCase("")) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(description);

            // Each suffix is superscripted at its first occurrence directly after a digit only.
            // Example: in "Your 2nd try", "nd" is at index 6, so the span
            // covers characters 6 and 7, drawn at 75% size.
            int indexOfFirst = indexOfOrdinalSuffix(description, "st");
            int indexOfSecond = indexOfOrdinalSuffix(description, "nd");
            int indexOfThird = indexOfOrdinalSuffix(description, "rd");
            int indexOfFourth = indexOfOrdinalSuffix(description, "th");
            // Each found suffix gets two spans over the same two characters: SuperscriptSpan
            // raises them and RelativeSizeSpan shrinks them. EXCLUSIVE_EXCLUSIVE keeps text
            // inserted at either edge outside the styling.
            if (indexOfFirst > -1) {
                SuperscriptSpan superscriptSpan = new SuperscriptSpan();
                spannableStringBuilder.setSpan(superscriptSpan, indexOfFirst, indexOfFirst + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(new RelativeSizeSpan(0.75f), indexOfFirst, indexOfFirst + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (indexOfSecond > -1) {
                SuperscriptSpan superscriptSpan = new SuperscriptSpan();
                spannableStringBuilder.setSpan(superscriptSpan, indexOfSecond, indexOfSecond + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(new RelativeSizeSpan(0.75f), indexOfSecond, indexOfSecond + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (indexOfThird > -1) {
                SuperscriptSpan superscriptSpan = new SuperscriptSpan();
                spannableStringBuilder.setSpan(superscriptSpan, indexOfThird, indexOfThird + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(new RelativeSizeSpan(0.75f), indexOfThird, indexOfThird + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (indexOfFourth > -1) {
                SuperscriptSpan superscriptSpan = new SuperscriptSpan();
                spannableStringBuilder.setSpan(superscriptSpan, indexOfFourth, indexOfFourth + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(new RelativeSizeSpan(0.75f), indexOfFourth, indexOfFourth + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Setting the builder itself, not its toString(), keeps the spans on the displayed
            // text.
            tvMTSequence.setText(spannableStringBuilder);
            tvMTSequence.setVisibility(View.VISIBLE);
        }

        if (!resultDescription.equalsIgnoreCase("")){
            subtitleSequence.setText(resultDescription);
            subtitleSequence.setVisibility(View.VISIBLE);
        }

        btnTop.setText("MASTERY TEST");
        btnBot.setText("REVIEW LESSON");
        btnTop.setEnabled(isEnabledFirstBtn);
        btnBot.setEnabled(isEnabledSecondBtn);

        layoutSequence.setVisibility(View.VISIBLE);
        tvScreenTitle.setVisibility(View.VISIBLE);
        layoutMTReview.setVisibility(View.VISIBLE);
        imageIcon.setVisibility(View.VISIBLE);
        setButtonPosition();
    }

    /**
     * Shows the points as a bare integer, with nothing appended, next to the failed icon. It
     * drives btnRepeat and btnNext rather than btnTop and btnBot, so setButtonPosition is not
     * needed here.
     */
    private void setUpReviewSummary(int percentage, String description, boolean isEnabledFirstBtn, boolean isEnabledSecondBtn){
        tvPercentage.setText(String.valueOf(percentage));
        titleReview.setText(description);
        btnRepeat.setEnabled(isEnabledFirstBtn);
        btnNext.setEnabled(isEnabledSecondBtn);
        imageIcon.setImageResource(R.drawable.ic_mt_failed_big);

        tvPercentage.setVisibility(View.VISIBLE);
        titleReview.setVisibility(View.VISIBLE);
        layoutRepeatNext.setVisibility(View.VISIBLE);
        imageIcon.setVisibility(View.VISIBLE);

        setPercentagePosition();
    }

    /**
     * Binds the close button and the four action buttons. Each handler re-derives the situation
     * from previousFragment, masteryTestStatus, the stored study record and masteryTestData.
     */
    private void initListener(){
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DSAPreferences.getUserDetails(context);
                // Pro-menu users go back to ProMenuActivity's lesson screen with the original
                // arguments plus the "page" entry. SINGLE_TOP reuses an instance already at the
                // top, and the current activity is finished.
                if (isUserTypeMenu) {
                    proMenuBundle.putString("page", "pro_menu_lesson_screen");
                    startActivity(new Intent(requireContext(), ProMenuActivity.class)
                            .putExtras(proMenuBundle)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    requireActivity().finish();
                } else {
                    mListener.onFragmentFinish(ResultScreenFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
                }
            }
        });

        btnTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // && binds tighter than ||, so this reads as (home and open) or (summary and not a
                // review_mastery_test lesson). Either case starts the mastery test lesson named in
                // masteryTestData.
                if (previousFragment.equalsIgnoreCase("home") && "open".equalsIgnoreCase(masteryTestStatus) ||
                        (isFromSummary() && (studyRecordResponse == null || !studyRecordResponse.getData().getNowPlaying().getLessonType().equalsIgnoreCase("review_mastery_test")))) {
                    newStudyPathManager = new NewStudyPathManager(context, masteryTestData.getLessonMt());
                    startLesson();
                } else if (previousFragment.equalsIgnoreCase("home") && "passed".equalsIgnoreCase(masteryTestStatus)) {
                    if (mainProgress.getData().getCertificate().getStatus().equalsIgnoreCase("unlocked") ||
                            mainProgress.getData().getCertificate().getStatus().equalsIgnoreCase("pending")) {
                        mListener.onFragmentFinish(ResultScreenFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_CT_RESULT, true);
                    } else {
                        downloadManager.getNextStudy(context);
                    }
                } else if (previousFragment.equalsIgnoreCase("lesson_mt") && masteryTestData.getAdditionalProperty().isMtPassed()) {
                    if (studyRecordResponse.getData().getNowPlaying().getLessonType().equalsIgnoreCase("pending_exit_test") ||
                            studyRecordResponse.getData().getNowPlaying().getLessonType().equalsIgnoreCase("review_exit_test_unlocked")) {
                        mListener.onFragmentFinish(ResultScreenFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_CT_RESULT, true);
                    } else {
                        downloadManager.getNextStudy(context);
                    }
                } else if (isUserTypeMenu) {
                    newStudyPathManager = new NewStudyPathManager(context, masteryTestData.getLessonMt());
                    startLesson();
                }
            }
        });

        btnBot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A pro-menu user who passed returns to the level screen. Otherwise this button
                // opens the review lesson from masteryTestData.
                if (isUserTypeMenu) {
                    if (masteryTestData.getStatus().equalsIgnoreCase("passed")) {
                        proMenuBundle.putString("page", "pro_menu_level_screen");
                        startActivity(new Intent(requireContext(), ProMenuActivity.class)
                                .putExtras(proMenuBundle)
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        requireActivity().finish();
                    } else {
                        newStudyPathManager = new NewStudyPathManager(context, masteryTestData.getLessonReview());
                        startLesson();
                    }
                } else {
                    // Opens the review lesson when the test came from home as open or failed, from
                    // a summary that is not a review_mastery_test, or from a lesson that was not
                    // passed.
                    if ((previousFragment.equalsIgnoreCase("home") && ("open".equalsIgnoreCase(masteryTestStatus) || "failed".equalsIgnoreCase(masteryTestStatus))) ||
                            (isFromSummary() && (studyRecordResponse == null || !studyRecordResponse.getData().getNowPlaying().getLessonType().equalsIgnoreCase("review_mastery_test")))
                            || (previousFragment.equalsIgnoreCase("lesson_mt") && !masteryTestData.getAdditionalProperty().isMtPassed())) {
                        // This inner check only writes a log line and does not change what happens
                        // next.
                        if ((previousFragment.equalsIgnoreCase("home") && "open".equalsIgnoreCase(masteryTestStatus)) || (isFromSummary() && studyRecordResponse != null && studyRecordResponse.getData().getNowPlaying().getLessonType().equalsIgnoreCase("masterytest"))) {
                            Log.d("VOLUNTARY", "voluntary review mt = true");
                        }
                        newStudyPathManager = new NewStudyPathManager(context, masteryTestData.getLessonReview());
                        startLesson();

                    } else if ((previousFragment.equalsIgnoreCase("home") && "passed".equalsIgnoreCase(masteryTestStatus)) || isFromSummary() && masteryTestData.getAdditionalProperty().isMtPassed()) {

                    }
                }


            }
        });

        // Acts only for a home visit with a failed test or a summary of a review_mastery_test
        // lesson. If the current lesson is already "repeat_lesson", it goes straight to the lesson
        // entry. Otherwise it disables itself so the repeat request cannot be sent twice;
        // onRepeatedLessonFailed re-enables it, and onRepeatedLessonSuccess navigates.
        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((previousFragment.equalsIgnoreCase("home") && "failed".equalsIgnoreCase(masteryTestStatus)) ||
                        (isFromSummary() && studyRecordResponse != null && studyRecordResponse.getData().getNowPlaying().getLessonType().equalsIgnoreCase("review_mastery_test"))) {
                    if (studyRecordResponse.getData().getNowPlaying().getLessonType().equals("repeat_lesson")) {
                        newStudyPathManager.setCurrentLessonType("repeat_lesson");
                        mListener.onFragmentFinish(ResultScreenFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
                    } else {
                        btnRepeat.setEnabled(false);
                        downloadManager.sendRepeatLesson(context);
                    }
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((previousFragment.equalsIgnoreCase("home") && "failed".equalsIgnoreCase(masteryTestStatus)) ||
                        (isFromSummary() && studyRecordResponse != null && studyRecordResponse.getData().getNowPlaying().getLessonType().equalsIgnoreCase("review_mastery_test"))) {
                    // A "masterytest" lesson type fetches the test again through
                    // onMasteryTestSuccess, instead of starting a lesson download.
                    if (studyRecordResponse.getData().getNowPlaying().getLessonType().equals("masterytest")) {
                        downloadManager.getMasteryTest(context);
                    } else {
                        studyRecordResponse = DSAPreferences.getDsaStudyRecordResponse(context);

                        // This first manager only carries the certification level, test trial and
                        // test point out of the additional property, and the next line reads them
                        // while building the manager for the now-playing lesson.
                        newStudyPathManager = new NewStudyPathManager(context, studyRecordResponse.getData().getAdditionalProperty());

                        newStudyPathManager = new NewStudyPathManager(context, studyRecordResponse.getData().getNowPlaying(), newStudyPathManager.getCurrentCertificationLevel(), newStudyPathManager.getCurrentMasteryTestTrial(), newStudyPathManager.getCurrentMasteryTestPoint());
                        downloadManager.startZipChecksum(context, newStudyPathManager.getCurrentLessonJson());
                    }
                }
            }
        });
    }

    /**
     * Starts the lesson chain: onCheckSumFinish goes to the entry screen when the extracted folder
     * exists, or else downloads. onDownloadFinish extracts on HTTP 200, and onExtractFinish goes
     * to the entry screen on result 0.
     */
    private void startLesson() {
        downloadManager.startZipChecksum(context, newStudyPathManager.getCurrentLessonJson());
    }

    private void downloadZip() {
        // The lesson JSON name doubles as the zip file name (plus ".zip") and as the tag passed
        // with the download.
        downloadManager.startDownloadRetrofit(context, newStudyPathManager.getCurrentLessonJson() + ".zip", fileManager.getDownloadZippedFolder(), newStudyPathManager.getCurrentLessonJson());
    }

    private void extractZip() {
        String path = fileManager.getDownloadUnzipFolder();

        // The path must match the one downloadZip wrote: the zipped folder, a slash, and the
        // lesson name plus ".zip". It is extracted into the unzip folder that onCheckSumFinish
        // checks.
        fileManager.extractZipAsync(fileManager.getDownloadZippedFolder()+"/"+newStudyPathManager.getCurrentLessonJson() + ".zip", path);
    }

    public void goToHome() {
        mListener.onFragmentFinish(ResultScreenFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, true);
    }

    /**
     * A non-cancelable dialog whose only button repeats the request validation() made: the
     * pro-menu page with the bundle's level code and unit id, or the regular mastery test.
     */
    public void showFailedGetMTDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.failed_get_lesson))
                .setMessage(message)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (isUserTypeMenu) {
                            downloadManager.getProMenuMTPage(context, proMenuBundle.getString("pro_menu_level_code"), proMenuBundle.getInt("pro_menu_unit_id"));
                        } else {
                            downloadManager.getMasteryTest(context);
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * With two or more actions, index 1 is the positive button and index 0 the negative one; any
     * further actions are ignored. With one action it is the only button. A null or empty list
     * shows a plain OK.
     */
    private void showAlertDialog(String title, String message, List<DsaNextStudy.Action> actions) {
        if (actions != null && !actions.isEmpty()) {
            if (actions.size() > 1) {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(actions.get(1).buttonName, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Each button runs its action before dismissing, so a "url" action
                                // opens its intent while the dialog is closing.
                                actionType(actions.get(1));
                                dialogInterface.dismiss();
                            }
                        })
                        .setNegativeButton(actions.get(0).buttonName, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                actionType(actions.get(0));
                                dialogInterface.dismiss();

                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(actions.get(0).buttonName, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                actionType(actions.get(0));
                                dialogInterface.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        } else {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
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
     * Handles only the "home" and "url" types; any other value does nothing. Switching on a String
     * throws NullPointerException when actionType is null.
     */
    private void actionType(DsaNextStudy.Action action) {
        switch (action.actionType) {
            case "home":
                goToHome();
                break;
            case "url":
                // Opens the action's url with a generic VIEW intent, leaving the choice of app to
                // the system.
                startActivity(new Intent("android.intent.action.VIEW").setData(Uri.parse(action.url)));
                break;
        }
    }

    /**
     * A non-cancelable retry dialog. Retry repeats getNextStudy, and a later success continues
     * into the lesson download chain.
     */
    public void showFailedGetNextStudy(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.failed_get_lesson))
                .setMessage(message)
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
     * Looks up the Lottie JSON under the "planet_lottie" assets folder, for example
     * "planet_lottie/MT Unlocked.json".
     */
    private void setAnimation(String json) {
        imageIcon.setAnimation("planet_lottie/" + json);
    }

    public void playAnimation() {
        imageIcon.playAnimation();
    }

    /**
     * Stops playback and rewinds to frame 0, so a later playAnimation starts from the beginning.
     */
    public void resetAnimation() {
        imageIcon.cancelAnimation();
        imageIcon.setFrame(0);
    }

    /**
     * Both summary tags count as coming from a summary.
     */
    private boolean isFromSummary() {
        return previousFragment.equalsIgnoreCase("summary") || previousFragment.equalsIgnoreCase("summary_neo_jr");
    }

    /**
     * Returns the index of the suffix itself, not of the digit before it, or -1. In "Take the 3rd
     * test" the match starts at the "3" at index 9, so "rd" is reported at 10. Only the first
     * digit-suffix pair counts, so "month" alone never matches. The suffix is inserted into the
     * regex unescaped, so callers pass plain letters.
     */
    static int indexOfOrdinalSuffix(String text, String suffix) {
        Matcher matcher = Pattern.compile("\\d(" + suffix + ")").matcher(text);
        return matcher.find() ? matcher.start(1) : -1;
    }

    /**
     * The "neojr_plus" plan, ignoring case, gets its own background. Any other plan, and a null
     * plan, gets the default background.
     */
    private void customBackground() {
        String plan = userDetails.acl.dsa.certificatePlan;
        if (plan != null) {
            if (plan.equalsIgnoreCase("neojr_plus")) {
                ((MainActivity) requireActivity()).changeBackground(R.drawable.background_neojr_plus);
            } else {
                ((MainActivity) requireActivity()).changeBackground(R.drawable.background);
            }
        } else {
            ((MainActivity) requireActivity()).changeBackground(R.drawable.background);
        }
    }

    /**
     * Draws a 3-pixel outline in red, blue, yellow or green by name. Any other name keeps the
     * black1 default, and a null name throws because of the String switch. Only a stroke is set,
     * so the drawable has no fill.
     */
    private void showFrame(View frame, String strokeColor) {
        int parsedStrokeColor = context.getResources().getColor(R.color.black1);

        switch (strokeColor) {
            case "red":
                parsedStrokeColor = context.getResources().getColor(R.color.red);
                break;
            case "blue":
                parsedStrokeColor = context.getResources().getColor(R.color.blue_dyned);
                break;
            case "yellow":
                parsedStrokeColor = context.getResources().getColor(R.color.neo_yellow);
                break;
            case "green":
                parsedStrokeColor = context.getResources().getColor(R.color.green_dyned);
                break;
        }

        GradientDrawable gd = new GradientDrawable();
        int strokeWidth = 3; // 3px not dp
        gd.setStroke(strokeWidth, parsedStrokeColor);
        frame.setBackground(gd);
    }

    /**
     * Forwards the uri to the host only while it is attached, when mListener is non-null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * result[0] is read as the HTTP status, and Integer.parseInt throws on a non-numeric value.
     * Only "download_lesson_zip" is handled; for any other tag the dialog is simply dismissed.
     */
    @Override
    public void onDownloadFinish(String[] result) {
        mProgressDialog.dismiss();

        switch (downloadManager.getWhatToDownload()) {
            case "download_lesson_zip":
                if (Integer.parseInt(result[0]) == HttpsURLConnection.HTTP_OK) {
                    extractZip();
                } else {
                    Toast.makeText(context, context.getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * A fresh horizontal, non-cancelable dialog that onDownloadProgress updates and that the
     * finish, cancel and failure callbacks dismiss.
     */
    @Override
    public void onDownloadStart() {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(getString(R.string.message_download));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    public void onDownloadCancel() {
        mProgressDialog.dismiss();
    }

    @Override
    public void onDownloadFailure(int code, String message) {
        mProgressDialog.dismiss();
        Toast.makeText(context, "Error: " + message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDownloadProgress(long current, long max, int progress) {
        Log.d(getClass().getSimpleName(), "progress download: " + progress);

        // Shows the bytes received and the total in AppUtil's text form, while the bar takes the
        // progress value as given.
        mProgressDialog.setProgressNumberFormat(AppUtil.bytesToStr(current) + "/" + AppUtil.bytesToStr(max));
        mProgressDialog.setProgress(progress);
    }

    /**
     * A spinner while the lesson zip is verified. It is dismissed by onCheckSumFinish or
     * onCheckSumFailed.
     */
    @Override
    public void onCheckSumStart() {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(context.getString(R.string.message_load));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Only a passing checksum together with an existing extracted folder skips the download. A
     * passing checksum with the folder missing still downloads again, as does a failing checksum.
     */
    @Override
    public void onCheckSumFinish(boolean checksumResult) {
        mProgressDialog.dismiss();

        switch (downloadManager.getWhatToCheckSum()) {
            case "checksum_lesson_zip":
                if (checksumResult) {
                    if (FileManager.dirChecker(FileManager.getDownloadUnzipFolder(context) + File.separator + newStudyPathManager.getCurrentLessonJson())) {
                        mListener.onFragmentFinish(ResultScreenFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
                    } else {
                        downloadZip();
                    }
                } else {
                    downloadZip();
                }
                break;
        }
    }

    /**
     * Shows the message with no retry, so the user has to tap the button again.
     */
    @Override
    public void onCheckSumFailed(String message) {
        mProgressDialog.dismiss();
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

    }

    /**
     * Result code 0 goes to the lesson entry. Codes 2 and -1 show the same toast and log the
     * detail in result[1]. Any other code only dismisses the dialog.
     */
    @Override
    public void onExtractFinish(String[] result) {
        Log.d(getClass().getSimpleName(), "onExtractFinish - result: " + result[0]);
        mProgressDialog.dismiss();
        if (Integer.parseInt(result[0]) == 0) {
            mListener.onFragmentFinish(ResultScreenFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);

        } else if (Integer.parseInt(result[0]) == 2) {
            Toast.makeText(context, "Error extracting content.", Toast.LENGTH_LONG).show();
            Log.d("onExtractFinish", "result: " + result[1]);
        } else if (Integer.parseInt(result[0]) == -1) {
            Toast.makeText(context, "Error extracting content.", Toast.LENGTH_LONG).show();
            Log.d("onExtractFinish", "result: " + result[1]);
        }
    }

    @Override
    public void onExtractStart() {
        Log.d(getClass().getSimpleName(), "onExtractStart");
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(getString(R.string.message_extract));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * A spinner while the mastery test data is fetched. It is dismissed by onMasteryTestSuccess or
     * onMasteryTestFailed.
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
     * Stores the response for the click handlers and records its points on the current path
     * manager. It then picks a layout: pro-menu users and summary visits go by the server status,
     * home visits by the cached masteryTestStatus, and lesson_mt visits by the isMtPassed flag.
     */
    @Override
    public void onMasteryTestSuccess(MasteryTestModel response) {
        mProgressDialog.dismiss();
        buttonClose.setVisibility(View.VISIBLE);
        masteryTestData = response.getData();
        Gson gson = new Gson();
        Log.d("getMasteryTestSuccess", "MasteryTestModel: " + gson.toJson(response));
        // Writes into whichever manager is current, which on a first load is the context-only one
        // from onCreate.
        newStudyPathManager.setCurrentMasteryTestPoint(response.getData().getResult().getPoints());

        if (isUserTypeMenu) {
            if (response.getData().getStatus().equalsIgnoreCase("failed")) {
                Log.d("ResultScreen", "onMasteryTestSuccess - mastery test is open but < 24 hrs");
                setUpMasteryTestFailed(response.getData().getTitle(),
                        response.getData().getResult().getPercentage(),
                        response.getData().getResult().getTitle(),
                        response.getData().getResult().getDescription(),
                        response.getData().getAdditionalProperty().isButtonMT(),
                        response.getData().getAdditionalProperty().isButtonReview());
            } else if (response.getData().getStatus().equalsIgnoreCase("passed")) {
                // For pro-menu passes the button flags are fixed: the hidden top button is
                // disabled and HOME is enabled, regardless of the additional property.
                setUpMasteryTestSuccess(response.getData().getTitle(),
                        response.getData().getResult().getPercentage(),
                        response.getData().getResult().getTitle(),
                        response.getData().getResult().getDescription(),
                        false,
                        true);
            } else {
                Log.d("ResultScreen", "onMasteryTestSuccess - from Summary masteryTest Open");
                setUpMasteryTestOpen(response.getData().getTitle(),
                        response.getData().getHistory().getDescription(),
                        response.getData().getResult().getDescription(),
                        response.getData().getAdditionalProperty().isButtonMT(),
                        response.getData().getAdditionalProperty().isButtonReview());
            }
        } else {
            if (previousFragment.equalsIgnoreCase("home")) {
                if (masteryTestStatus.equalsIgnoreCase("open")) {
                    Log.d("ResultScreen", "onMasteryTestSuccess - from Home masteryTest Open");
                    setUpMasteryTestOpen(response.getData().getTitle(),
                            response.getData().getHistory().getDescription(),
                            response.getData().getResult().getDescription(),
                            response.getData().getAdditionalProperty().isButtonMT(),
                            response.getData().getAdditionalProperty().isButtonReview());
                } else {
                    // A home status other than "open" or "failed" draws nothing. validation()
                    // assigns only those two values, and no other home path sends this request.
                    if (masteryTestStatus.equalsIgnoreCase("failed")) {
                        setUpMasteryTestFailed(response.getData().getTitle(),
                                response.getData().getResult().getPercentage(),
                                response.getData().getResult().getTitle(),
                                response.getData().getResult().getDescription(),
                                response.getData().getAdditionalProperty().isButtonMT(),
                                response.getData().getAdditionalProperty().isButtonReview());
                    }
                }
            } else {
                if (previousFragment.equalsIgnoreCase("lesson_mt")) {
                    if (!masteryTestData.getAdditionalProperty().isMtPassed()) {
                        setUpMasteryTestFailed(response.getData().getTitle(),
                                response.getData().getResult().getPercentage(),
                                response.getData().getResult().getTitle(),
                                response.getData().getResult().getDescription(),
                                response.getData().getAdditionalProperty().isButtonMT(),
                                response.getData().getAdditionalProperty().isButtonReview());

                        // After a failed attempt from the lesson flow, the stored study record may
                        // carry an alert flagged to show. Its title, message and actions go to
                        // showAlertDialog.
                        studyRecordResponse = DSAPreferences.getDsaStudyRecordResponse(context);
                        if (studyRecordResponse != null) {
                            if (studyRecordResponse.getData().getAdditionalProperty().getAlert().isShow()) {
                                showAlertDialog(studyRecordResponse.getData().getAdditionalProperty().getAlert().getTitle(),
                                        studyRecordResponse.getData().getAdditionalProperty().getAlert().getMessage(),
                                        studyRecordResponse.getData().getAdditionalProperty().getAlert().getAction());
                            }
                        }

                        // Clears the stored record, so a later summary visit finds null and
                        // fetches the mastery test instead of reusing this record.
                        DSAPreferences.setDsaStudyRecordResponse(context, null);
                    } else {
                        // A pass from the lesson flow enables the top button from isMtPassed and
                        // disables the review button.
                        setUpMasteryTestSuccess(response.getData().getTitle(),
                                response.getData().getResult().getPercentage(),
                                response.getData().getResult().getTitle(),
                                response.getData().getResult().getDescription(),
                                response.getData().getAdditionalProperty().isMtPassed(),
                                false);
                    }

                } else if (isFromSummary()) {
                    if (response.getData().getStatus().equalsIgnoreCase("failed")) {
                        Log.d("ResultScreen", "onMasteryTestSuccess - mastery test is open but < 24 hrs");
                        setUpMasteryTestFailed(response.getData().getTitle(),
                                response.getData().getResult().getPercentage(),
                                response.getData().getResult().getTitle(),
                                response.getData().getResult().getDescription(),
                                response.getData().getAdditionalProperty().isButtonMT(),
                                response.getData().getAdditionalProperty().isButtonReview());
                    } else {
                        Log.d("ResultScreen", "onMasteryTestSuccess - from Summary masteryTest Open");
                        setUpMasteryTestOpen(response.getData().getTitle(),
                                response.getData().getHistory().getDescription(),
                                response.getData().getResult().getDescription(),
                                response.getData().getAdditionalProperty().isButtonMT(),
                                response.getData().getAdditionalProperty().isButtonReview());
                    }
                }
            }
        }
    }

    /**
     * Ignores the server's message and shows the generic connection-failed text with a retry.
     */
    @Override
    public void onMasteryTestFailed(String message) {
        mProgressDialog.dismiss();
        showFailedGetMTDialog(context, context.getString(R.string.connection_failed));
    }

    @Override
    public void onRepeatedLessonSuccess() {
        newStudyPathManager.setCurrentLessonType("repeat_lesson");

        // The current level is stored as a string, and Float.parseFloat throws on null or
        // non-numeric text before any navigation happens.
        Float newSL = Float.parseFloat(DSAPreferences.getInstance(context).getCurrentLevel());
        newStudyPathManager.setCurrentShufflerLevel(newSL);

        Log.d("XXXINFO", "onRepeatedLessonSuccess CURRENT SL: " + newSL + "\n" +
                "newSPM: " + (newStudyPathManager.getCurrentShufflerLevel()));

        mListener.onFragmentFinish(ResultScreenFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
    }

    /**
     * Re-enables the button the repeat handler disabled, so the user can try again.
     */
    @Override
    public void onRepeatedLessonFailed(String message) {
        btnRepeat.setEnabled(true);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onGetNextStudyStart() {
        // Reuses mProgressDialog instead of creating one, so it relies on an earlier start
        // callback having already built that dialog.
        mProgressDialog.setMessage(context.getString(R.string.fetching_data));
        mProgressDialog.show();
    }

    @Override
    public void onGetNextStudySuccess(DsaNextStudy response) {
        mProgressDialog.dismiss();
        Gson gson = new Gson();
        Log.d("RESULT", "onGetNextStudySuccess - nextStudy: " + gson.toJson(response));

        // Replaces the path manager with the next lesson's now-playing data and begins the
        // checksum, download and extract chain for it.
        newStudyPathManager = new NewStudyPathManager(context, response.getData().getNowPlaying());
        downloadManager.startZipChecksum(context, newStudyPathManager.getCurrentLessonJson());
    }

    @Override
    public void onGetNextStudyFailed(String message) {
        mProgressDialog.dismiss();
        showFailedGetNextStudy(context, message);
    }

    @Override
    public void onDeleteFolderStart() {
        // The two folder deletions in setUpMasteryTestSuccess each report through this shared
        // dialog. Its message is set before every show.
        progressDialog.setMessage(getString(R.string.message_load_please_wait));
        progressDialog.show();
    }

    @Override
    public void onDeleteFolderFinish() {
        progressDialog.dismiss();
    }

    @Override
    public void onDeleteFolderFailed() {
        progressDialog.dismiss();
    }
}
