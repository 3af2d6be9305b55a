/*
 * Shows the status screen of a certification test and routes the user onward from it. Once the
 * view exists, validation() picks a request from the user type and from the tag set by
 * addPreviousFragmentTag, so that tag must be set before onCreateView runs. DownloadManager then
 * calls back into this fragment, and onCertificationSuccess chooses one setUp method from the
 * reply and the stored progress. A separate chain of checksum, download and extract ends by
 * handing the lesson entry to the host through FragmentListener. The start and finish callbacks
 * share one mProgressDialog field: most start callbacks create a new dialog, and finish or failure
 * callbacks dismiss it.
 */
package com.belnenex.nsa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.Gson;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.ProMenuActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.WebViewActivity;
import com.belnenex.nsa.listener.CertificationTestListener;
import com.belnenex.nsa.listener.DownloadListener;
import com.belnenex.nsa.listener.ExtractListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.GetNextStudyListener;
import com.belnenex.nsa.listener.RepeatedLessonListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.model.CertificationTest;
import com.belnenex.nsa.model.DsaNextStudy;
import com.belnenex.nsa.model.DsaStudyProgress;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.model.NewDsaStudyRecordResponse;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.ViewUtil;

import java.io.File;
import java.util.List;

/**
 * Acts as the listener for every manager it builds: it is passed four times to DownloadManager and
 * once to FileManager, so their progress, checksum, extraction, certification and next-study
 * events all come back to the methods below.
 */
public class CTResultScreenFragment extends Fragment implements DownloadListener, ExtractListener, CertificationTestListener,
        RepeatedLessonListener, GetNextStudyListener {

    /**
     * Argument keys written by newInstance and read back in onCreate from the same bundle.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Host activity, set in onAttach and cleared in onDetach; used to go home, to the review list,
     * to the lesson entry, and to finish the activity.
     */
    private FragmentListener mListener;
    private String mParam1;
    private String mParam2;
    private Fonts fonts;
    private FileManager fileManager;
    private NewStudyPathManager newStudyPathManager;
    /**
     * Read in onCreate; its acl.dsa.type decides whether isUserTypeMenu is set.
     */
    public DsaUserData.UserDetails userDetails;
    private ProgressDialog mProgressDialog;
    private DownloadManager downloadManager;
    /**
     * Saved in onAttach, which runs before onCreate, so the helpers built in onCreate receive the
     * attached context.
     */
    private Context context ;
    public DsaNextStudy.NowPlaying nowPlaying;
    public DsaStudyProgress.Study study;
    private ViewUtil viewUtil;
    private LottieAnimationView imageIcon;
    private ImageView imagePadlock, buttonClose;
    private ConstraintLayout layoutMessage, layoutPlanet, layoutBot;
    private LinearLayout nextContainer, repeatContainer;
    private LinearLayout layoutSequence, layoutSuccess, layoutMTReview, layoutFailed, layoutRepeatNext;
    public LinearLayout linearLayoutReview, linearLayoutMtInfo;
    private AppCompatButton btnTop, btnBot;
    private ImageButton btnRepeat, btnNext;
    private TextView tvScreenTitle, tvPercentage;
    private TextView titleSuccess, subtitleSuccess, titleFailed, subtitleFailed, tvMTSequence, subtitleSequence, titleReview;
    /**
     * Selects the screen in onCertificationSuccess; it comes from the stored main progress for the
     * home origin, or from the reply's additionalProperty for menu users.
     */
    private String certificationTestStatus;
    public CertificationTest.Data certificationTestData;
    /**
     * Set from each reply in onCertificationSuccess; btnTop's handler reads its URL, URL prefix
     * and web-view flag.
     */
    private CertificationTest.Data.AdditionalProperty additionalProperty;
    private MainProgress mainProgress;
    /**
     * Stored study record, loaded for the summary and mt_result origins; its now-playing lesson
     * type steers both validation and onCertificationSuccess.
     */
    private NewDsaStudyRecordResponse studyRecordResponse;
    public DsaStudyProgress dsaStudyProgress;
    public TextView textViewMtInfoTitle, textViewMtInfoSubtitle, textViewReviewTitle, textViewReviewSubtitle;
    public TextView textViewPercentageMt;
    /**
     * Empty by default, which matches none of the tags checked in validation, so a non-menu user
     * with no tag triggers no request.
     */
    private String previousFragment = "";
    /**
     * Copied from the stored certificate for the home origin; with a locked status it shows the
     * open sequence screen instead of the locked one.
     */
    private boolean isPreviousCT = false;
    /**
     * Set once in onCreate; when true, validation, the close button and the retry dialog all take
     * the menu path.
     */
    private boolean isUserTypeMenu = false;
    /**
     * The fragment's own arguments, kept so the menu level code can be reread for retries and the
     * bundle can be forwarded to ProMenuActivity on close; it stays null when no arguments were
     * set.
     */
    Bundle proMenuBundle;

    /**
     * Must be called before the view is created, since validation() and onCertificationSuccess
     * compare this tag case-insensitively against home, summary, summary_neo_jr, mt_result and
     * review_list.
     */
    public void addPreviousFragmentTag(String fromFragment) {
        this.previousFragment = fromFragment;
    }

    /**
     * The whole arguments bundle set here is later kept as proMenuBundle, which is where the menu
     * path looks up pro_menu_level_code.
     */
    public static CTResultScreenFragment newInstance(String param1, String param2) {
        CTResultScreenFragment fragment = new CTResultScreenFragment();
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
            proMenuBundle = getArguments();
        }
        // The context saved in onAttach is the one given to these helpers, and the helpers are
        // kept for the fragment's lifetime.
        fonts = new Fonts(context);
        fileManager = new FileManager(context, this);
        // The fragment is every listener DownloadManager takes, so the manager's callbacks land in
        // the listener methods further down.
        downloadManager = new DownloadManager(this, this, this, this);
        newStudyPathManager = new NewStudyPathManager(context);
        userDetails = DSAPreferences.getUserDetails(context);
        // A null type leaves isUserTypeMenu false; only a case-insensitive match of menu turns it
        // on.
        if (userDetails.acl.dsa.type != null) {
            if (userDetails.acl.dsa.type.equalsIgnoreCase("menu")) {
                isUserTypeMenu = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindView must run first, because formingElements, the setUp methods and every later
        // callback write to the fields it fills; validation then starts the request whose reply
        // draws the screen.
        View view = inflater.inflate(R.layout.fragment_result_screen, container, false);
        viewUtil = new ViewUtil();
        bindView(view);
        customBackground();
        validation();
        initListener();
        return view;
    }

    /**
     * Menu users fetch the menu page for their level code. Other users choose by origin tag: home,
     * mt_result and review_list fetch the certification test, and the summary tags may draw from
     * the stored record instead.
     */
    private void validation() {
        DSAPreferences.getUserDetails(context);
        if (isUserTypeMenu) {
            // The same key is read again by Retry in showFailedGetCTDialog, so both requests use
            // the same level.
            String lastCodeRevManual = proMenuBundle.getString("pro_menu_level_code");
            downloadManager.getProMenuCTPage(context, lastCodeRevManual);
        } else {
            // Loaded for every non-menu origin, but only the home branch below reads from it.
            mainProgress = DSAPreferences.getLastMainProgress(context);
            if (previousFragment.equalsIgnoreCase("home")) {
                downloadManager.getCertificationTest(context);
                // For home, the status and isPreviousCT come from the stored main progress, not
                // from the reply; onCertificationSuccess relies on them being set here.
                certificationTestStatus = mainProgress.getData().getCertificate().getStatus();
                isPreviousCT = mainProgress.getData().getCertificate().isCTPrevious();
            } else if (isFromSummary()) {
                // A stored review_exit_test record is drawn at once by setUpCTReview with no
                // network call. A missing record, or any other lesson type, falls back to fetching
                // the certification test.
                studyRecordResponse = DSAPreferences.getDsaStudyRecordResponse(context);
                if (studyRecordResponse != null) {
                    if (studyRecordResponse.getData().getNowPlaying().getLessonType().equalsIgnoreCase("review_exit_test")) {
                        setUpCTReview(studyRecordResponse.getData().getAdditionalProperty().getSummary().getPoints(),
                                studyRecordResponse.getData().getAdditionalProperty().getLabel().getMessage(),
                                studyRecordResponse.getData().getAdditionalProperty().isAllowRepeat(),
                                studyRecordResponse.getData().getAdditionalProperty().isAllowNext());
                    } else {
                        downloadManager.getCertificationTest(context);
                    }
                } else {
                    downloadManager.getCertificationTest(context);
                }
            } else if (previousFragment.equalsIgnoreCase("mt_result")) {
                // Loaded so that onCertificationSuccess can check for a pending_exit_test lesson
                // once the reply arrives.
                studyRecordResponse = DSAPreferences.getDsaStudyRecordResponse(context);
                downloadManager.getCertificationTest(context);
            } else if (previousFragment.equalsIgnoreCase("review_list")) {
                downloadManager.getCertificationTest(context);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Throws when the host does not implement FragmentListener, so mListener is non-null from
        // attach until detach.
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
     * Passes a URI to the host while attached; after onDetach it does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Fills every view field by id and then styles them, so formingElements can rely on all of
     * these lookups having run.
     */
    private void bindView(View view) {
        layoutPlanet = view.findViewById(R.id.layoutPlanet);
        layoutMessage = view.findViewById(R.id.layoutMessage);
        layoutBot = view.findViewById(R.id.layoutBot);
        layoutFailed = view.findViewById(R.id.layoutFailed);
        layoutSuccess = view.findViewById(R.id.layoutSuccess);
        layoutRepeatNext = view.findViewById(R.id.layoutRepeatNext);
        layoutSequence = view.findViewById(R.id.layoutSequence);
        layoutMTReview = view.findViewById(R.id.layoutMTReview);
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
        formingElements();
    }

    /**
     * Sizes follow getWidthPercent: both buttons are getWidthPercent(55f) wide, the icon is a
     * square of getWidthPercent(30f), and the percentage text is a square of getWidthPercent(20f).
     * setPercentagePosition later centres that square over the icon.
     */
    private void formingElements() {
        tvScreenTitle.setTypeface(fonts.fontMedium());
        titleFailed.setTypeface(fonts.fontRegular());
        subtitleFailed.setTypeface(fonts.fontRegular());
        titleSuccess.setTypeface(fonts.fontMedium());
        subtitleSuccess.setTypeface(fonts.fontRegular());
        tvMTSequence.setTypeface(fonts.fontRegular());
        tvPercentage.setTypeface(fonts.fontMedium());
        titleReview.setTypeface(fonts.fontRegular());
        subtitleSequence.setTypeface(fonts.fontRegular());

        LinearLayout.LayoutParams layoutParamsTop = new LinearLayout.LayoutParams((int) viewUtil.getWidthPercent(55f), LinearLayout.LayoutParams.WRAP_CONTENT);
        // A LayoutParams margin is in raw pixels, so this gap is 20 px on every screen density,
        // while the padding below is converted from dp.
        layoutParamsTop.bottomMargin = 20;
        btnTop.setBackgroundResource(R.drawable.selector_btn_mastery_test);
        btnTop.setTypeface(fonts.fontBold());
        btnTop.setTextColor(ContextCompat.getColorStateList(context, R.color.selector_text_color_study));
        btnTop.setPadding(ViewUtil.dpToPx(context, 22f), ViewUtil.dpToPx(context, 18f),
                ViewUtil.dpToPx(context, 22f), ViewUtil.dpToPx(context, 18f));
        btnTop.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        btnTop.setMaxLines(1);
        btnTop.setLayoutParams(layoutParamsTop);
        // btnTop's single-line label shrinks in 1 sp steps, from 16 sp down to 1 sp, until it
        // fits.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(btnTop, 1, 16, 1,
                TypedValue.COMPLEX_UNIT_SP);

        LinearLayout.LayoutParams layoutParamsBot = new LinearLayout.LayoutParams((int) viewUtil.getWidthPercent(55f), LinearLayout.LayoutParams.WRAP_CONTENT);
        btnBot.setBackgroundResource(R.drawable.selector_btn_study);
        btnBot.setTypeface(fonts.fontBold());
        btnBot.setTextColor(ContextCompat.getColorStateList(context, R.color.selector_text_color_study));
        btnBot.setPadding(ViewUtil.dpToPx(context, 22f), ViewUtil.dpToPx(context, 18f),
                ViewUtil.dpToPx(context, 22f), ViewUtil.dpToPx(context, 18f));
        btnBot.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        btnBot.setMaxLines(1);
        btnBot.setLayoutParams(layoutParamsBot);

        ConstraintLayout.LayoutParams layoutParamsComet = new ConstraintLayout.LayoutParams((int) viewUtil.getWidthPercent(30f), (int) viewUtil.getWidthPercent(30f));
        imageIcon.setLayoutParams(layoutParamsComet);
        imageIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The percentage text scales between 16 and 28 sp in 1 sp steps to fit its square box.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvPercentage, 16, 28, 1, TypedValue.COMPLEX_UNIT_SP);
        ConstraintLayout.LayoutParams layoutParamsPercentage = new ConstraintLayout.LayoutParams((int) viewUtil.getWidthPercent(20f), (int) viewUtil.getWidthPercent(20f));
        tvPercentage.setLayoutParams(layoutParamsPercentage);

        // Runs after the first layout, once widths are known, to centre the icon and the padlock
        // horizontally in layoutPlanet, then removes itself so later layouts leave them alone. A
        // 1000-pixel planet and a 300-pixel icon give x = 500 - 150 = 350.
        layoutPlanet.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                imageIcon.setX((layoutPlanet.getWidth() / 2f) - (imageIcon.getWidth() / 2f));
                imagePadlock.setX((layoutPlanet.getWidth() / 2f) - (imagePadlock.getWidth() / 2f));
                layoutPlanet.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

    }

    /**
     * Centres tvPercentage on the icon after the next layout pass, using the layout-param sizes
     * from formingElements rather than measured sizes. With the icon at x 350 and 300 wide, and a
     * 200 box, x = 350 + 150 - 100 = 400; y is found the same way.
     */
    private void setPercentagePosition() {
        layoutPlanet.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tvPercentage.setX(imageIcon.getX()
                        + (imageIcon.getLayoutParams().width / 2f)
                        - (tvPercentage.getLayoutParams().width / 2f));
                tvPercentage.setY(imageIcon.getY()
                        + (imageIcon.getLayoutParams().height / 2f)
                        - (tvPercentage.getLayoutParams().height / 2f));
                layoutPlanet.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Places both buttons from the bottom of layoutMTReview after its next layout: btnTop sits
     * three button heights up and btnBot one and a half. With a 1200-pixel layout and 100-pixel
     * buttons, btnTop y = 900 and btnBot y = 1050, leaving half a button of space between them and
     * below btnBot.
     */
    private void setButtonPosition() {
        layoutMTReview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // top
                btnTop.setY(layoutMTReview.getHeight()
                        - (btnTop.getHeight() * 3));
                // bot
                btnBot.setY(layoutMTReview.getHeight()
                        - (btnBot.getHeight())
                        - (btnBot.getHeight() / 2f));
                layoutMTReview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * The locked, pending and open setups differ only in their icon. Each fills the success title
     * and subtitle, enables the two buttons from the reply's flags, shows the percentage, and
     * queues both placement passes, which must run after the views are visible so the layout has
     * sizes.
     */
    private void setUpCTLocked(String screenTitle, String percentage,
                               String title, String subtitle, boolean buttonCT, boolean buttonReview) {
        tvScreenTitle.setText(screenTitle);
        tvPercentage.setText(percentage);
        imageIcon.setImageResource(R.drawable.ic_ct_locked);
        titleSuccess.setText(title);
        subtitleSuccess.setText(subtitle);
        btnTop.setText("CERTIFICATION TEST");
        btnBot.setText("REVIEW LESSON");
        btnTop.setEnabled(buttonCT);
        btnBot.setEnabled(buttonReview);
        tvScreenTitle.setVisibility(View.VISIBLE);
        tvPercentage.setVisibility(View.VISIBLE);
        layoutSuccess.setVisibility(View.VISIBLE);
        layoutMTReview.setVisibility(View.VISIBLE);
        imageIcon.setVisibility(View.VISIBLE);
        setButtonPosition();
        setPercentagePosition();
    }

    /**
     * Same steps as setUpCTLocked, but with the pending icon.
     */
    private void setUpCTPending(String screenTitle, String percentage,
                                String title, String subtitle, boolean buttonCT, boolean buttonReview) {
        tvScreenTitle.setText(screenTitle);
        tvPercentage.setText(percentage);
        imageIcon.setImageResource(R.drawable.ic_ct_pending);
        titleSuccess.setText(title);
        subtitleSuccess.setText(subtitle);
        btnTop.setText("CERTIFICATION TEST");
        btnBot.setText("REVIEW LESSON");
        btnTop.setEnabled(buttonCT);
        btnBot.setEnabled(buttonReview);
        tvScreenTitle.setVisibility(View.VISIBLE);
        tvPercentage.setVisibility(View.VISIBLE);
        layoutSuccess.setVisibility(View.VISIBLE);
        layoutMTReview.setVisibility(View.VISIBLE);
        imageIcon.setVisibility(View.VISIBLE);
        setButtonPosition();
        setPercentagePosition();
    }

    /**
     * Like the locked screen, but the title and subtitle go into the failed layout instead of the
     * success layout.
     */
    private void setUpCTFailed(String screenTitle, String percentage, String title, String subtitle, boolean buttonCT, boolean buttonReview) {
        imageIcon.setImageResource(R.drawable.ic_ct_failed);
        tvScreenTitle.setText(screenTitle);
        tvPercentage.setText(percentage);
        titleFailed.setText(title);
        subtitleFailed.setText(subtitle);
        btnTop.setText("CERTIFICATION TEST");
        btnBot.setText("REVIEW LESSON");
        btnTop.setEnabled(buttonCT);
        btnBot.setEnabled(buttonReview);
        tvScreenTitle.setVisibility(View.VISIBLE);
        tvPercentage.setVisibility(View.VISIBLE);
        layoutFailed.setVisibility(View.VISIBLE);
        layoutMTReview.setVisibility(View.VISIBLE);
        imageIcon.setVisibility(View.VISIBLE);
        setButtonPosition();
        setPercentagePosition();
    }

    /**
     * Same steps as setUpCTLocked, but with the open icon.
     */
    private void setUpCTOpen(String screenTitle, String percentage, String title, String subtitle, boolean buttonCT, boolean buttonReview) {
        tvScreenTitle.setText(screenTitle);
        tvPercentage.setText(percentage);
        imageIcon.setImageResource(R.drawable.ic_ct_open);
        titleSuccess.setText(title);
        subtitleSuccess.setText(subtitle);
        btnTop.setText("CERTIFICATION TEST");
        btnBot.setText("REVIEW LESSON");
        btnTop.setEnabled(buttonCT);
        btnBot.setEnabled(buttonReview);
        tvScreenTitle.setVisibility(View.VISIBLE);
        tvPercentage.setVisibility(View.VISIBLE);
        layoutSuccess.setVisibility(View.VISIBLE);
        layoutMTReview.setVisibility(View.VISIBLE);
        imageIcon.setVisibility(View.VISIBLE);
        setButtonPosition();
        setPercentagePosition();
    }

    /**
     * Plays an animation instead of showing a static icon, and shows sequence text where the other
     * screens show a percentage. tvPercentage is not touched and setPercentagePosition is not
     * queued, while the buttons are still positioned.
     */
    private void setUpCTOpenWithSequence(String screenTitle, String sequence, String title,
                                         boolean buttonCT, boolean buttonReview) {
        tvScreenTitle.setText(screenTitle);
        // The file is loaded from the planet_lottie asset folder through setAnimation and starts
        // playing at once.
        setAnimation("CT Unlocked.json");
        imageIcon.playAnimation();

        // An empty sequence skips the spans and leaves tvMTSequence's visibility as it was.
        if (!sequence.equalsIgnoreCase("")) {
            SpannableStringBuilder spanText = new SpannableStringBuilder(sequence);
            // Only the first occurrence of each two-letter suffix directly after a digit is raised.
            // For "2nd", indexNd = 1, so characters 1 to 2 become superscript at 75%
            // size.
            int indexSt = ResultScreenFragment.indexOfOrdinalSuffix(sequence, "st");
            int indexNd = ResultScreenFragment.indexOfOrdinalSuffix(sequence, "nd");
            int indexRd = ResultScreenFragment.indexOfOrdinalSuffix(sequence, "rd");
            int indexTh = ResultScreenFragment.indexOfOrdinalSuffix(sequence, "th");
            // The four checks are independent, so a text holding several ordinals, such as 1st and
            // 3rd, has each of those suffixes raised.
            if (indexSt > -1) {
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps each span from spreading to text inserted at its
                // edges.
                spanText.setSpan(new SuperscriptSpan(), indexSt, indexSt + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanText.setSpan(new RelativeSizeSpan(0.75f), indexSt, indexSt + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (indexNd > -1) {
                spanText.setSpan(new SuperscriptSpan(), indexNd, indexNd + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanText.setSpan(new RelativeSizeSpan(0.75f), indexNd, indexNd + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (indexRd > -1) {
                spanText.setSpan(new SuperscriptSpan(), indexRd, indexRd + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanText.setSpan(new RelativeSizeSpan(0.75f), indexRd, indexRd + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (indexTh > -1) {
                spanText.setSpan(new SuperscriptSpan(), indexTh, indexTh + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanText.setSpan(new RelativeSizeSpan(0.75f), indexTh, indexTh + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tvMTSequence.setText(spanText);
            tvMTSequence.setVisibility(View.VISIBLE);
        }

        // An empty title likewise leaves subtitleSequence's visibility unchanged.
        if (!title.equalsIgnoreCase("")) {
            subtitleSequence.setText(title);
            subtitleSequence.setVisibility(View.VISIBLE);
        }
        btnTop.setText("CERTIFICATION TEST");
        btnBot.setText("REVIEW LESSON");
        btnTop.setEnabled(buttonCT);
        btnBot.setEnabled(buttonReview);
        tvScreenTitle.setVisibility(View.VISIBLE);
        layoutSequence.setVisibility(View.VISIBLE);
        layoutMTReview.setVisibility(View.VISIBLE);
        imageIcon.setVisibility(View.VISIBLE);
        setButtonPosition();
    }

    /**
     * Called only from validation for a stored review_exit_test record. It shows the score as a
     * bare integer, so 45 appears as 45 with no percent sign added here, and it shows the repeat
     * and next buttons rather than the two main buttons. No screen title is set.
     */
    private void setUpCTReview(int percentage, String title, boolean repeat, boolean next) {
        imageIcon.setImageResource(R.drawable.ic_ct_failed);
        tvPercentage.setText(String.valueOf(percentage));
        titleReview.setText(title);
        btnRepeat.setEnabled(repeat);
        btnNext.setEnabled(next);
        tvPercentage.setVisibility(View.VISIBLE);
        titleReview.setVisibility(View.VISIBLE);
        layoutRepeatNext.setVisibility(View.VISIBLE);
        imageIcon.setVisibility(View.VISIBLE);
        setPercentagePosition();
    }

    /**
     * A failed-style screen for the review status. Its parameters put title and subtitle before
     * percentage, unlike the other setups, so the caller's history description lands in
     * titleFailed and the result description in subtitleFailed.
     */
    private void setUpCTReviewFromHome(String screenTitle, String title, String subtitle, String percentage, boolean buttonCT, boolean buttonReview) {
        tvScreenTitle.setText(screenTitle);
        tvPercentage.setText(percentage);
        imageIcon.setImageResource(R.drawable.ic_ct_failed);
        titleFailed.setText(title);
        subtitleFailed.setText(subtitle);
        btnTop.setText("CERTIFICATION TEST");
        btnBot.setText("REVIEW LESSON");
        btnTop.setEnabled(buttonCT);
        btnBot.setEnabled(buttonReview);
        tvScreenTitle.setVisibility(View.VISIBLE);
        tvPercentage.setVisibility(View.VISIBLE);
        layoutFailed.setVisibility(View.VISIBLE);
        layoutMTReview.setVisibility(View.VISIBLE);
        imageIcon.setVisibility(View.VISIBLE);
        setButtonPosition();
        setPercentagePosition();
    }

    private void initListener() {
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Menu users go back to ProMenuActivity's unit screen with the original arguments
                // plus a page key; SINGLE_TOP reuses that activity if it is already on top, and
                // the current activity is finished. Other users go home through the host.
                if (isUserTypeMenu) {
                    proMenuBundle.putString("page", "pro_menu_unit_screen");
                    startActivity(new Intent(requireContext(), ProMenuActivity.class).putExtras(proMenuBundle).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    requireActivity().finish();
                } else {
                    mListener.onFragmentFinish(CTResultScreenFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
                }
            }
        });

        btnTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing while the reply's URL is empty. Otherwise String.replace swaps
                // every occurrence of the prefix for the stored token, so a/PFX/b with prefix PFX
                // becomes a/<token>/b.
                if (!additionalProperty.getUrl().equals("")) {
                    String url = additionalProperty.getUrl();
                    String newUrl = url.replace(additionalProperty.getUrlPrefix(), DSAPreferences.getToken(getContext()));
                    // The web view gets the token-substituted URL too, unless the prefix is empty.
                    if (additionalProperty.isWebView()) {
                        startActivity(new Intent(context, WebViewActivity.class).putExtra("url", additionalProperty.getUrlPrefix().equals("") ? url : newUrl));
                    } else {
                        // Outside the web view the same prefix rule applies, and the URL is handed
                        // to whatever app handles ACTION_VIEW.
                        if (additionalProperty.getUrlPrefix().equals("")) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } else {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl)));
                        }
                    }
                    // The host is told to finish once the URL has been opened, whichever way it
                    // was opened.
                    mListener.onActivityFinish();
                }
            }
        });

        btnBot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes to the review list, the same place btnNext leads.
                mListener.onFragmentFinish(CTResultScreenFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_REVIEW_LIST, true);
            }
        });

        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onFragmentFinish(CTResultScreenFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_REVIEW_LIST, true);
            }
        });
    }

    /**
     * Begins the lesson chain; the checksum result arrives in onCheckSumFinish, which either
     * downloads or enters the lesson.
     */
    private void startLesson() {
        downloadManager.startZipChecksum(context, newStudyPathManager.getCurrentLessonJson());
    }

    /**
     * The result of this download arrives in onDownloadFinish, which extracts the file only when
     * the status code is 200.
     */
    private void downloadZip() {
        // download lesson zipped
        downloadManager.startDownloadRetrofit(context,
                newStudyPathManager.getCurrentLessonJson() + ".zip",
                fileManager.getDownloadZippedFolder(), newStudyPathManager.getCurrentLessonJson());
    }

    /**
     * The path must match the one downloadZip writes to: for a lesson json name L1 this is the
     * zipped folder, then /L1.zip, unpacked into the unzip folder. onExtractStart and
     * onExtractFinish report back.
     */
    private void extractZip() {
        String unzipPath = fileManager.getDownloadUnzipFolder();
        String zippedFilePath = fileManager.getDownloadZippedFolder() + "/"
                + newStudyPathManager.getCurrentLessonJson() + ".zip";
        fileManager.extractZipAsync(zippedFilePath, unzipPath);
    }

    /**
     * Reached from Exit in the failed-request dialog and from home actions in showAlertDialog.
     */
    public void goToHome() {
        mListener.onFragmentFinish(CTResultScreenFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, true);
    }

    /**
     * Cannot be cancelled, so the user must choose. Retry repeats the menu-page request for menu
     * users, or the plain certification test fetch for others, and its result comes back through
     * the same callbacks; Exit goes home.
     */
    public void showFailedGetCTDialog(final Context mContext, String errorMessage) {
        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.failed_get_lesson))
                .setMessage(errorMessage)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (isUserTypeMenu) {
                            downloadManager.getProMenuCTPage(mContext, proMenuBundle.getString("pro_menu_level_code"));
                        } else {
                            downloadManager.getCertificationTest(mContext);
                        }
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        goToHome();
                    }
                }).setCancelable(false).show();
    }

    /**
     * With two or more actions, only the first two are used: the second becomes the positive
     * button and the first the negative. A single action gives one button, and null or empty gives
     * an OK that only dismisses.
     */
    private void showAlertDialog(String title, String errorMessage, List<DsaNextStudy.Action> actions) {
        if (actions != null && !actions.isEmpty()) {
            if (actions.size() > 1) {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(errorMessage)
                        .setPositiveButton(actions.get(1).buttonName, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                actionType(actions.get(1));
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(actions.get(0).buttonName, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                actionType(actions.get(0));
                                dialog.dismiss();
                            }
                        }).setCancelable(false).show();
            } else {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(errorMessage)
                        .setPositiveButton(actions.get(0).buttonName, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                actionType(actions.get(0));
                                dialog.dismiss();
                            }
                        }).setCancelable(false).show();
            }
        } else {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(errorMessage)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).setCancelable(false).show();
        }
    }

    /**
     * Only home and url are handled; any other action type does nothing beyond the dialog closing.
     */
    private void actionType(DsaNextStudy.Action action) {
        switch (action.actionType) {
            case "home":
                goToHome();
                break;
            case "url":
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(action.url));
                startActivity(intent);
                break;
        }
    }

    /**
     * Offers only Retry and cannot be cancelled, so the dialog stays until a new next-study
     * request is started.
     */
    public void showFailedGetNextStudy(final Context mContext, String errorMessage) {
        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.failed_get_lesson))
                .setMessage(errorMessage)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        downloadManager.getNextStudy(mContext);
                    }
                }).setCancelable(false).show();
    }

    /**
     * Names are resolved inside the planet_lottie asset folder.
     */
    private void setAnimation(String fileName) {
        imageIcon.setAnimation("planet_lottie/" + fileName);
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
     * Both summary tags are handled the same way in validation and in onCertificationSuccess.
     */
    private boolean isFromSummary() {
        return previousFragment.equalsIgnoreCase("summary") ||
                previousFragment.equalsIgnoreCase("summary_neo_jr");
    }

    /**
     * Casts the host to MainActivity, so this fragment has to be shown inside it. Only a
     * neojr_plus plan gets its own background; a null plan or any other value uses the default.
     */
    private void customBackground() {
        String certificationPlan = DSAPreferences.getUserDetails(context).acl.dsa.certificatePlan;
        if (certificationPlan != null) {
            if (certificationPlan.equalsIgnoreCase("neojr_plus")) {
                ((MainActivity) requireActivity()).changeBackground(R.drawable.background_neojr_plus);
            } else
                ((MainActivity) requireActivity()).changeBackground(R.drawable.background);
        } else {
            ((MainActivity) requireActivity()).changeBackground(R.drawable.background);
        }
    }

    /**
     * Draws a 3-pixel border in the named colour on an otherwise empty drawable; a name not listed
     * keeps black1.
     */
    private void showFrame(View view, String frameColor) {
        int borderColor = context.getResources().getColor(R.color.black1);

        switch (frameColor) {
            case "yellow":
                borderColor = context.getResources().getColor(R.color.neo_yellow);
                break;
            case "blue":
                borderColor = context.getResources().getColor(R.color.blue_dyned);
                break;
            case "red":
                borderColor = context.getResources().getColor(R.color.red);
                break;
            case "green":
                borderColor = context.getResources().getColor(R.color.green_dyned);
                break;
        }
        GradientDrawable gd = new GradientDrawable();
        gd.setStroke(3, borderColor);
        view.setBackground(gd);
    }


    /**
     * result[0] holds the HTTP status as text. Anything but 200 shows a connection toast and stops
     * the chain, and 200 moves on to extraction; other download kinds only close the dialog.
     */
    @Override
    public void onDownloadFinish(String[] result) {
        mProgressDialog.dismiss();
        switch (downloadManager.getWhatToDownload()) {
            case "download_lesson_zip":
                if (Integer.parseInt(result[0]) != 200) {
                    Toast.makeText(context, context.getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
                } else {
                    // extract zip function
                    extractZip();
                }
                break;
        }
    }

    @Override
    public void onDownloadStart() {
        // Replaces any earlier dialog in the shared field, so the finish, cancel and failure
        // callbacks dismiss this one.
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
    public void onDownloadFailure(final int statusCode, String message) {
        mProgressDialog.dismiss();
        Toast.makeText(context, "Error: " + message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDownloadProgress(long bytesWritten, long totalSize, int progress) {
        Log.d(getClass().getSimpleName(), "progress download: " + progress);
        String progressString = AppUtil.bytesToStr(bytesWritten) + "/" + AppUtil.bytesToStr(totalSize);
        // The bar shows text such as bytesToStr(written)/bytesToStr(total) in place of the default
        // numbers under it.
        mProgressDialog.setProgressNumberFormat(progressString);
        mProgressDialog.setProgress(progress);
    }

    @Override
    public void onCheckSumStart() {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(context.getString(R.string.message_load));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * A failed checksum always downloads again. A passing checksum still downloads unless the
     * unzipped lesson folder exists, and only then is the lesson entered.
     */
    @Override
    public void onCheckSumFinish(boolean isChecksumSuccess) {
        mProgressDialog.dismiss();
        switch (downloadManager.getWhatToCheckSum()) {
            case "checksum_lesson_zip":
                if (!isChecksumSuccess) {
                    downloadZip(); //download new lesson zip
                } else {
                    //check if has been extracted or downloaded
                    if (FileManager.dirChecker(FileManager.getDownloadUnzipFolder(context)
                            + File.separator + newStudyPathManager.getCurrentLessonJson())) {
                        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
                    } else { //lesson has not been extracted
                        downloadZip();
                    }
                }
                break;
        }
    }

    @Override
    public void onCheckSumFailed(String message) {
        mProgressDialog.dismiss();
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * data[0] is a numeric code: 0 enters the lesson, while 2 and -1 show the same toast and log
     * data[1]. Any other code just closes the dialog.
     */
    @Override
    public void onExtractFinish(String[] data) {
        Log.d(getClass().getSimpleName(), "onExtractFinish - result: " + data[0]);
        mProgressDialog.dismiss();
        if (Integer.parseInt(data[0]) == 0) {
            mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
        } else if (Integer.parseInt(data[0]) == 2) {
            Toast.makeText(context, "Error extracting content.", Toast.LENGTH_LONG).show();
            Log.d("onExtractFinish", "result: " + data[1]);
        } else if (Integer.parseInt(data[0]) == -1) {
            Toast.makeText(context, "Error extracting content.", Toast.LENGTH_LONG).show();
            Log.d("onExtractFinish", "result: " + data[1]);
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
     * Marks the lesson as a repeat and copies the stored current level, parsed as a float, into
     * the path manager before entering the lesson; a stored 3.5 becomes 3.5f, and parseFloat
     * throws on text that is not a number.
     */
    @Override
    public void onRepeatedLessonSuccess() {
        newStudyPathManager.setCurrentLessonType("repeat_lesson");
        Float currentLevel = Float.parseFloat(DSAPreferences.getInstance(context).getCurrentLevel());
        newStudyPathManager.setCurrentShufflerLevel(currentLevel);
        Log.d("XXXINFO", "onRepeatedLessonSuccess CURRENT SL: " + currentLevel +
                "\nnewSPM: " + newStudyPathManager.getCurrentShufflerLevel());
        // starting lesson
        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
    }

    @Override
    public void onRepeatedLessonFailed(String message) {

    }

    /**
     * Unlike the other start callbacks, this one reuses the dialog left from an earlier step and
     * only changes its message.
     */
    @Override
    public void onGetNextStudyStart() {
        mProgressDialog.setMessage(context.getString(R.string.fetching_data));
        mProgressDialog.show();
    }

    /**
     * Rebuilds the path manager from the reply's now-playing lesson, so the checksum and any later
     * download and extraction use that lesson's json name.
     */
    @Override
    public void onGetNextStudySuccess(DsaNextStudy dyNEDNextLesson) {
        mProgressDialog.dismiss();
        // starting lesson
        newStudyPathManager = new NewStudyPathManager(context, dyNEDNextLesson.getData().getNowPlaying());
        downloadManager.startZipChecksum(context, newStudyPathManager.getCurrentLessonJson());
    }

    @Override
    public void onGetNextStudyFailed(String message) {
        mProgressDialog.dismiss();
        showFailedGetNextStudy(context, message);
    }

    @Override
    public void onCertificationStart() {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(context.getString(R.string.fetching_data));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Each reply replaces certificationTestData and additionalProperty, which btnTop reads, before
     * any screen is drawn. For home and menu origins the status picks the screen: unlocked gives
     * the open sequence, failed the failed screen, review the failed-style review screen, pending
     * the pending screen, and locked gives either the open sequence or the locked screen depending
     * on isPreviousCT. A status that matches none of these draws only the close button.
     */
    @Override
    public void onCertificationSuccess(CertificationTest certificationTest) {
        mProgressDialog.dismiss();
        // The close button appears only once a reply has arrived.
        buttonClose.setVisibility(View.VISIBLE);

        certificationTestData = certificationTest.getData();
        additionalProperty = certificationTestData.getAdditionalProperty();
        Log.d("onCertificationSuccess", "CertificationTestModel: " + new Gson().toJson(certificationTest));
        certificationTestData.getLessonReview().getLessonType();

        if (previousFragment.equalsIgnoreCase("home") || isUserTypeMenu) {

            if (isUserTypeMenu) {
                // For menu users the status always comes from the reply; home users keep the
                // status read in validation.
                certificationTestStatus = additionalProperty.getStatus();
            }

            if (certificationTestStatus.equalsIgnoreCase("unlocked")) {

                Log.d("onCertificationSuccess", "onCertificationSuccess - from Home CT Open");
                setUpCTOpenWithSequence(
                        certificationTest.getData().getTitle(),
                        certificationTest.getData().getHistory().getDescription(),
                        certificationTest.getData().getResult().getDescription(),
                        certificationTest.getData().getAdditionalProperty().isButtonCT(),
                        certificationTest.getData().getAdditionalProperty().isButtonReview()
                );

            } else if (certificationTestStatus.equalsIgnoreCase("failed")) {

                setUpCTFailed(
                        certificationTest.getData().getTitle(),
                        certificationTest.getData().getResult().getPercentage(),
                        certificationTest.getData().getResult().getTitle(),
                        certificationTest.getData().getResult().getDescription(),
                        certificationTest.getData().getAdditionalProperty().isButtonCT(),
                        certificationTest.getData().getAdditionalProperty().isButtonReview()
                );

            } else if (certificationTestStatus.equalsIgnoreCase("review")) {

                setUpCTReviewFromHome(
                        certificationTest.getData().getTitle(),
                        certificationTest.getData().getHistory().getDescription(),
                        certificationTest.getData().getResult().getDescription(),
                        certificationTest.getData().getResult().getPercentage(),
                        certificationTest.getData().getAdditionalProperty().isButtonCT(),
                        certificationTest.getData().getAdditionalProperty().isButtonReview()
                );

            } else if (certificationTestStatus.equalsIgnoreCase("pending")) {
                setUpCTPending(
                        certificationTest.getData().getTitle(),
                        certificationTest.getData().getResult().getPercentage(),
                        certificationTest.getData().getResult().getTitle(),
                        certificationTest.getData().getResult().getDescription(),
                        certificationTest.getData().getAdditionalProperty().isButtonCT(),
                        certificationTest.getData().getAdditionalProperty().isButtonReview()
                );
            } else if (certificationTestStatus.equalsIgnoreCase("locked")) {
                if (isPreviousCT) {
                    setUpCTOpenWithSequence(
                            certificationTest.getData().getTitle(),
                            certificationTest.getData().getHistory().getDescription(),
                            certificationTest.getData().getResult().getDescription(),
                            certificationTest.getData().getAdditionalProperty().isButtonCT(),
                            certificationTest.getData().getAdditionalProperty().isButtonReview()
                    );
                } else {
                    setUpCTLocked(certificationTest.getData().getTitle(),
                            certificationTest.getData().getResult().getPercentage(),
                            certificationTest.getData().getResult().getTitle(),
                            certificationTest.getData().getResult().getDescription(),
                            certificationTest.getData().getAdditionalProperty().isButtonCT(),
                            certificationTest.getData().getAdditionalProperty().isButtonReview()
                    );
                }
            }
        } else if (isFromSummary() || previousFragment.equalsIgnoreCase("mt_result")) {
            // For "summary", "summary_neo_jr" and "mt_result", the lesson type in the stored study
            // record picks the screen, not the reply's status. A missing record shows the open
            // sequence screen.
            if (studyRecordResponse != null && studyRecordResponse.getData().getNowPlaying().getLessonType().equalsIgnoreCase("pending_exit_test")) {
                setUpCTPending(
                        certificationTest.getData().getTitle(),
                        certificationTest.getData().getResult().getPercentage(),
                        certificationTest.getData().getResult().getTitle(),
                        certificationTest.getData().getResult().getDescription(),
                        certificationTest.getData().getAdditionalProperty().isButtonCT(),
                        certificationTest.getData().getAdditionalProperty().isButtonReview()
                );
            } else {
                setUpCTOpenWithSequence(certificationTest.getData().getTitle(),
                        certificationTest.getData().getHistory().getDescription(),
                        certificationTest.getData().getResult().getDescription(),
                        certificationTest.getData().getAdditionalProperty().isButtonCT(),
                        certificationTest.getData().getAdditionalProperty().isButtonReview());
            }
        } else if (previousFragment.equalsIgnoreCase("review_list")) {
            // A review_list origin always gets the open sequence screen, whatever status the reply
            // holds.
            setUpCTOpenWithSequence(certificationTest.getData().getTitle(),
                    certificationTest.getData().getHistory().getDescription(),
                    certificationTest.getData().getResult().getDescription(),
                    certificationTest.getData().getAdditionalProperty().isButtonCT(),
                    certificationTest.getData().getAdditionalProperty().isButtonReview());
        }
    }

    /**
     * Shows the retry dialog; its Retry runs the same request again, and the result comes back
     * here or to onCertificationSuccess.
     */
    @Override
    public void onCertificationFailed(String message) {
        mProgressDialog.dismiss();
        showFailedGetCTDialog(context, message);
    }
}
