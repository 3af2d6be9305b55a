/*
 * Builds and animates a home screen entirely in code. The screen has a vertical progress track
 * with a start planet at the bottom and a finish planet at the top, a rocket riding a foreground
 * bar, one planet per mastery test, point and coach labels, a study button, and a top row with a
 * heart button, a bubble and a countdown. init reads a MainProgress response, creates every view,
 * registers them in viewMap in a fixed order and calls standardMode. standardMode and expandMode
 * set the shared mode field; then adjustPosition places the views, prepareRocketLaunch turns
 * points into target positions, and playAnimation runs the animators. These steps pass coordinates
 * through shared float fields that one step writes and a later one reads, so both the viewMap
 * order and the call order matter. Results go back to the host through ViewManagerListener, and
 * the last response is kept in DSAPreferences so the next init can animate a point gain.
 */
package com.belnenex.nsa.manager;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import com.airbnb.lottie.LottieDrawable;
import com.google.gson.Gson;
import com.belnenex.nsa.R;
import com.belnenex.nsa.libs.CoachIcon;
import com.belnenex.nsa.libs.CoachLabelStandardMode;
import com.belnenex.nsa.libs.CustomScrollView;
import com.belnenex.nsa.libs.PlanetFinish;
import com.belnenex.nsa.libs.PlanetStart;
import com.belnenex.nsa.libs.PlanetView;
import com.belnenex.nsa.libs.PointLabelStandardMode;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.supports.CGRect;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.ViewUtil;
import com.belnenex.nsa.viewmodel.Label;
import com.belnenex.nsa.viewmodel.RetakeCTButton;
import com.belnenex.nsa.viewmodel.Rocket;
import com.belnenex.nsa.viewmodel.StudyButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Holds one built screen at a time. The container, handlers and fade animations are created once
 * in the constructor and reused, while init can be called again to rebuild every view from a fresh
 * response.
 */
public class HomeViewManager {
    /**
     * Callbacks to the hosting screen. onStandardizeView and onExpandView fire at the start of a
     * mode switch, and onAnimationEnd fires when a launch settles, with false after standard mode
     * and true after expand mode. The study, retake, burger, heart and coach label listeners in
     * initListener call their matching methods, and onRefreshHomeScreen is called when the
     * countdown finishes.
     */
    public interface ViewManagerListener {
        void onStandardizeView();
        void onExpandView();
        void onAnimationEnd(boolean isEnabledTracking);
        void onStudyButtonClicked();
        void onRetakeCTButtonClicked();
        void onMasteryTestPlanetClicked();
        void onBurgerMenuClicked();
        void onMyLessonsLoveClicked();
        void onRefreshHomeScreen();
        void onCoachIconClicked();
        void onCoachLabelClicked();
    }
    public static final String TAG = "HomeViewManager";
    private ViewUtil viewUtil;
    /**
     * Insertion order is the order in which adjustPosition visits the views, and later entries
     * read positions written by earlier ones. Reordering the put calls in init therefore changes
     * where views land.
     */
    LinkedHashMap<String, View> viewMap;
    /**
     * Keys into viewMap, matched by the switch cases in adjustPosition; a case only runs for keys
     * that init has put into the map.
     */
    public static final String STUDY_BUTTON = "study_button";
    public static final String RETAKE_CT_BUTTON = "retake_ct_button";
    public static final String BACKGROUND_PROGRESS_BAR = "background_progress_bar";
    public static final String FOREGROUND_PROGRESS_BAR = "foreground_progress_bar";
    public static final String ROCKET = "rocket";
    public static final String PLANET_START = "planet_start";
    public static final String PLANET_FINISH = "planet_finish";
    public static final String POINT_LABEL_STANDARD_MODE = "point_label_standard_mode";
    public static final String POINT_LABEL_EXPAND_MODE = "point_label_expand_mode";
    public static final String COACH_LABEL_STANDARD_MODE = "coach_label_standard_mode";
    public static final String COACH_LABEL_EXPAND_MODE = "coach_label_expand_mode";
    public static final String COACH_ICON = "coach_icon";
    public static final String PREVIOUS_BUTTON = "previous_button";
    public static final String NEO_ICON = "neo_icon";
    public static final String MY_LESSONS_LOVE = "my_lessons_love";
    public static final String MY_LESSONS_LABEL = "my_lessons_label";
    public static final String MY_LESSONS_TEXT_LABEL = "my_lessons_text_label";
    public static final String MY_LESSONS_COUNTDOWN = "my_lessons_countdown";
    public static final String BURGER_MENU = "burger_menu";

    /**
     * Three index-aligned lists with one entry per mastery test, filled together in
     * populateMTPlanetView. Code that reads planetLabel.get(i) or planetScore.get(i) for a planet
     * index relies on all three having the same length and order.
     */
    private ArrayList<Label> planetLabel;
    private ArrayList<TextView> planetScore;
    private ArrayList<PlanetView> planetObj;
    private CustomScrollView customScrollView;
    private RelativeLayout container;
    private ViewManagerListener viewManagerListener;
    private CoachIcon coachIcon;
    /**
     * widthScreen is fixed at construction. heightScreen is the container height for the current
     * mode: standardMode resets it to the screen height, and expandMode enlarges it when there are
     * mastery tests.
     */
    private int widthScreen, heightScreen;
    /**
     * Property names for ObjectAnimator, which animates them through the matching View setters,
     * for example setTranslationY and setScrollY.
     */
    private final String TRANSLATION_Y = "translationY";
    private final String TRANSLATION_X = "translationX";
    private final String SCROLL_Y = "scrollY";
    /**
     * The mode is compared by switch on these constants. adjustMTPlanetPosition switches on the
     * literals "expand" and "standard", so those literals must stay equal to these values.
     */
    private final String STANDARD_MODE = "standard";
    private final String EXPAND_MODE = "expand";
    private String mode = STANDARD_MODE;

    private Label pointLabelExpandMode;
    private PointLabelStandardMode pointLabelStandardMode;
    private Label coachLabelExpandMode;
    private CoachLabelStandardMode coachLabelStandardMode;
    private StudyButton studyButton;
    private RetakeCTButton retakeCTButton;
    private View bgProgressView, fgProgressView;
    private PlanetStart planetStart;
    private PlanetFinish planetFinish;
    private ImageView previousButton, neoIcon, myLessonsLove, burgerMenu;
    private RelativeLayout myLessonsLabel;
    private AppCompatTextView myLessonsTextLabel, myLessonsCountdown;
    private Context context;
    private Animation animShow, animHide;
    /**
     * isInitial is true from reset until resetDefaultStandardMode clears it; while it is true,
     * adjustPosition places views directly and adds them to the container instead of animating
     * them. After init, isAfterStudy is true only when the new response has more points than the
     * stored one. The two AnimRun flags block label toggles while a fade is running.
     */
    private boolean isInitial = true, isAfterStudy = false, isLabelAnimRun = false, isCoachLabelAnimRun = false;

    private Rocket rocket;
    /**
     * Target coordinates shared between steps. adjustPosition writes the button, planet and bar
     * positions, prepareRocketLaunch turns points into the foreground bar height and the rocket
     * target, and adjustMTPlanetPosition and playAnimation read them. fgProgressBarValue is the
     * foreground bar height in pixels; it starts at the base height set in adjustPosition and
     * grows by the point share.
     */
    private float rocketXPosition, rocketYPosition, finishPlanetYPosition, fgProgressYPosition, fgProgressBarValue, bgProgressYPosition,
                pointLabelXPosition, pointLabelYPosition, coachLabelXPosition, coachLabelYPosition, startPlanetYPosition, coachIconXPosition, coachIconYPosition,
                buttonXPosition, buttonYPosition, masteryTestPlanetXPosition, myLessonsLoveYPosition, myLessonsLoveXPosition, myLessonsLabelYPosition, myLessonsLabelXPosition;
    /**
     * Standard-mode timings in milliseconds. prepareRocketLaunch overwrites them after a study
     * session (1,000 for the rocket, 0 for label moves), and resetDefaultStandardMode restores
     * these defaults.
     */
    private long ROCKET_STANDARD_MODE_DURATION = 600, LABEL_MOVED_STANDARD_MODE_DURATION = 350,
                 POINT_LABEL_STANDARD_MODE_DELAY = 1600, COACH_LABEL_STANDARD_MODE_DELAY = 2000;
    /**
     * Point and session counts copied from the response in init and read when positions, labels
     * and the count-up are computed.
     */
    private int pointsToPass, pointsUntilToday, pointsRemainToNextMt, sessionUntilToday, sessionToPass;
    private int previousPointsUntilToday, pointLatestSession;
    /**
     * margin is the extra weight each planet adds to the track: 6,000 points times the number of
     * mastery tests. sumOfMTPoints is the track total including those margins.
     * lastFgProgressHeightTarget and lastYPositionTarget describe the segment where the rocket
     * ends up in expand mode.
     */
    private int margin, accumulatedMTPoints, sumOfMTPoints, lastFgProgressHeightTarget, bgProgressBarValue;
    private float lastYPositionTarget;
    private boolean isShowRetakeCT = false;

    private MainProgress.Data.AdditionalProperty.MyLessons myLessons;
    private MainProgress.Data.Live live;
    private MainProgress.Data.Certificate certificate, previousCertificate;
    private List<MainProgress.Data.Study.MasteryTest> masteryTest;
    /**
     * Only one countdown exists at a time: startMyLessonsCountdown, stopMyLessonsCountdown and
     * reset cancel the running one before it is replaced or dropped.
     */
    private CountDownTimer myLessonsCountdownTimer;

    /**
     * rocketLaunch delays the expand-mode launch, and pointsHandler drives the point count-up
     * after a study session. Both use the no-argument Handler constructor, which binds to the
     * Looper of the constructing thread, so the manager must be built on a thread that has one,
     * normally the main thread.
     */
    private Handler rocketLaunch, pointsHandler;

    private final Fonts fonts;

    /**
     * Sets up the objects that live across init calls: the shared fade-in and fade-out animations,
     * the container that will hold every view, the view map and the two handlers. The views
     * themselves are created in init, so standardMode, expandMode and customViewsBasedOnCertPlan
     * need init to have run first.
     */
    public HomeViewManager(Context context, ViewManagerListener viewManagerListener) {
        planetLabel = new ArrayList<>();
        planetScore = new ArrayList<>();
        planetObj = new ArrayList<>();
        this.context = context;
        this.viewManagerListener = viewManagerListener;
        animShow = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        animHide = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        widthScreen = context.getResources().getDisplayMetrics().widthPixels;
        container = new RelativeLayout(context);
        viewUtil = new ViewUtil();
        viewMap = new LinkedHashMap<>();
        rocketLaunch = new Handler();
        pointsHandler = new Handler();
        fonts = new Fonts(context);
    }

    /**
     * Prepares a fresh build. It clears the three planet lists and removes every child from both
     * the container and the scroll view, so a second init does not attach views twice, and it
     * cancels any running countdown. customScrollView must already be set, which init does just
     * before calling this.
     */
    private void reset() {
        isInitial = true;
        planetLabel.clear();
        planetObj.clear();
        planetScore.clear();
        container.removeAllViews();
        customScrollView.removeAllViews();
        if (myLessonsCountdownTimer != null) {
            myLessonsCountdownTimer.cancel();
            myLessonsCountdownTimer = null;
        }
        Log.d(TAG, "reset - start initial");
    }

    /**
     * Marks the layout as no longer initial, so the next standardMode animates the views instead
     * of placing them and skips addAllView. It also restores the standard-mode timings that an
     * after-study launch changed.
     */
    private void resetDefaultStandardMode() {
        isInitial = false;
        isAfterStudy = false;
        LABEL_MOVED_STANDARD_MODE_DURATION = 350;
        POINT_LABEL_STANDARD_MODE_DELAY = 1600;
        COACH_LABEL_STANDARD_MODE_DELAY = 2000;
        ROCKET_STANDARD_MODE_DURATION = 600;
    }

    /**
     * Initialize view and setup the layout
     *
     * @param customScrollView - view reference for Custom Scroll View
     * @param mainProgressData - data container to make function initialization and finishing view
     *                         decision based on selected plan
     * @param isAfterCurrentSession - value to determine the session is after study session or not
     */
    public void init(CustomScrollView customScrollView, MainProgress mainProgressData, boolean isAfterCurrentSession) {
        this.customScrollView = customScrollView;
        this.isAfterStudy = isAfterCurrentSession;

        // reset must run after the scroll view is stored and before any view is created, because
        // it empties the container that addAllView later fills.
        reset();
        Log.d(TAG, "mainProgress: " + new Gson().toJson(mainProgressData));
        Log.d(TAG, "lastMainProgress: " + new Gson().toJson(DSAPreferences.getLastMainProgress(context)));

        // INITIALIZE THE VALUE FROM RESPONSE TO BE USED
        pointsToPass = mainProgressData.getData().getStudy().getPointsToPass();
        pointsUntilToday = mainProgressData.getData().getStudy().getPointsUntilToday();
        pointsRemainToNextMt = mainProgressData.getData().getStudy().getPointsRemainToNextMt();
        pointLatestSession = mainProgressData.getData().getLive().getPointLatestSession();
        sessionUntilToday = mainProgressData.getData().getLive().getSessionUntilToday();
        sessionToPass = mainProgressData.getData().getLive().getSessionToPass();

        // Kept as fields because prepareRocketLaunch, playAnimation and the helper checks read
        // them long after init returns.
        live = mainProgressData.getData().getLive();
        certificate = mainProgressData.getData().getCertificate();
        masteryTest = mainProgressData.getData().getStudy().getMasteryTest();
        myLessons = mainProgressData.getData().getAdditionalProperty().getMyLessons();

        // isShowRetakeCT later decides whether the retake button is enabled and whether it fades
        // in at the end of either launch.
        isShowRetakeCT = mainProgressData.getData().getCertificate().isCTPrevious();

        // RESET POINT AFTER LESSON IS COMPLETED
        DSAPreferences.getInstance(context).setPointsAfterStudy(0);

        // CALCULATING IS POINT IS INCREASE OR NOT WITH ONE LESSON COMPLETED
        if (isAfterStudy) {
            // GET POINT FROM THE LAST API COMPLETED
            MainProgress lastMainProgressData = DSAPreferences.getLastMainProgress(context);
            previousPointsUntilToday    =   lastMainProgressData.getData().getStudy().getPointsUntilToday();
            previousCertificate         =   lastMainProgressData.getData().getCertificate();

            // CHECK IS POINT INCREASE OR NOT
            isAfterStudy = pointsUntilToday >  previousPointsUntilToday;
        }


        // STORE THE CURRENT RESPONSE FOR THE NEXT COMPLETED SESSION
        DSAPreferences.setLastMainProgress(context, mainProgressData);

        // INCLUDE NEO JUNIOR PLAN OR NOT
        String certPlan = "";

        // Neo jr plan assigned
        DsaUserData.UserDetails userDetails = DSAPreferences.getUserDetails(context);
        if (userDetails != null && userDetails.acl.dsa.certificatePlan != null){
            certPlan = userDetails.acl.dsa.certificatePlan;
        }

        // Resolves the theme's borderless selectable background, which is then set on the icon
        // buttons as their touch feedback.
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.selectableItemBackgroundBorderless, outValue, true);

        // NEO ICON IMAGE VIEW
        neoIcon = new ImageView(context);
        // The logo spans the width, and its height comes from viewUtil.getWidthPercent(15). Its
        // padding is tightened for the "neojr_plus" plan, using the same values as
        // customViewsBasedOnCertPlan.
        int neoIconHeight   = (int) viewUtil.getWidthPercent(15);
        int neoIconPadding  = ViewUtil.dpToPx(context, 14);
        int neoIconPaddingHorizontal = ViewUtil.dpToPx(context, 6);

        neoIcon.setBackgroundResource(outValue.resourceId);
        neoIcon.setImageResource(R.drawable.logo_neo);
        if (certPlan.equalsIgnoreCase("neojr_plus")) {
            neoIcon.setImageResource(R.drawable.ic_neo_jr_logo);

            neoIconPadding  = ViewUtil.dpToPx(context, 10);
            neoIconPaddingHorizontal = ViewUtil.dpToPx(context, 2);
        }
        neoIcon.setPadding(neoIconPaddingHorizontal, neoIconPadding, neoIconPaddingHorizontal, neoIconPadding);
        // Starts GONE; the NEO_ICON case in adjustPosition fades it in only while it is still
        // GONE, so repeated standard passes do not replay the fade.
        neoIcon.setVisibility(View.GONE);
        RelativeLayout.LayoutParams neoIconParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                neoIconHeight);
        neoIcon.setLayoutParams(neoIconParams);

        // MY LESSONS LOVE BUTTON
        myLessonsLove = new ImageView(context);
        // Square button sized from viewUtil.getWidthPercent(8), with its padding from
        // viewUtil.getWidthPercent(1.8F).
        int myLessonsLoveButtonSize = (int) viewUtil.getWidthPercent(8);
        int myLessonsLoveButtonPadding = (int) viewUtil.getWidthPercent(1.8F);

        myLessonsLove.setBackgroundResource(outValue.resourceId);
        myLessonsLove.setPadding(
                myLessonsLoveButtonPadding,
                myLessonsLoveButtonPadding,
                myLessonsLoveButtonPadding,
                myLessonsLoveButtonPadding);
        myLessonsLove.setImageResource(R.drawable.ic_mylesson_love_disabled);
        // The heart image follows isButtonEnable. Whether the heart is shown at all is decided
        // later in prepareRocketLaunch by isButtonVisible.
        if (myLessons.isButtonEnable()) {
            myLessonsLove.setImageResource(R.drawable.ic_mylesson_love_enabled);
        }
        myLessonsLove.setVisibility(View.GONE);
        RelativeLayout.LayoutParams myLessonsLoveParams = new RelativeLayout.LayoutParams(
                myLessonsLoveButtonSize, myLessonsLoveButtonSize);
        myLessonsLove.setLayoutParams(myLessonsLoveParams);

        // MY LESSONS LABEL
        myLessonsLabel = new RelativeLayout(context);
        myLessonsLabel.setBackground(context.getResources().getDrawable(R.drawable.ic_mylesson_bubble));
        myLessonsLabel.setVisibility(View.GONE);
        RelativeLayout.LayoutParams myLessonsLabelParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        myLessonsLabel.setLayoutParams(myLessonsLabelParams);
        // Measured before it is attached, so its measured size can size the text label below and
        // place the bubble in adjustPosition.
        myLessonsLabel.measure(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        // Text view that sits inside the bubble; it is a separate container child, not a child of
        // myLessonsLabel, so adjustPosition positions it on its own.
        myLessonsTextLabel = new AppCompatTextView(context);
        myLessonsTextLabel.setText(context.getString(R.string.my_lessons_title));
        myLessonsTextLabel.setPadding(10, 0, 10, 0);
        myLessonsTextLabel.setMaxLines(1);
        myLessonsTextLabel.setTextSize(14);
        myLessonsTextLabel.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
        myLessonsTextLabel.setTypeface(fonts.fontMedium());
        myLessonsTextLabel.setVisibility(View.GONE);
        // The text view takes the bubble's measured size. The auto-size call below then shrinks
        // the text from 14 sp in 1 sp steps, down to 1 sp, until one line fits in that box.
        ViewGroup.LayoutParams myLessonsTextLabelParams = new ViewGroup.LayoutParams(
                myLessonsLabel.getMeasuredWidth(),
                myLessonsLabel.getMeasuredHeight()
        );
        myLessonsTextLabel.setLayoutParams(myLessonsTextLabelParams);
        // Set the text to auto-size with minimum and maximum text sizes and a step size
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                myLessonsTextLabel,
                1,
                14,
                1,
                TypedValue.COMPLEX_UNIT_SP
        );

        // MY LESSONS COUNTDOWN LABEL
        myLessonsCountdown = new AppCompatTextView(context);
        // Placeholder text for the measurement below and for placement in adjustPosition; the
        // timer's ticks replace it once a countdown starts.
        myLessonsCountdown.setText("23:59:59");
        myLessonsCountdown.setMaxLines(1);
        myLessonsCountdown.setTextSize(16);
        myLessonsCountdown.setTextColor(context.getResources().getColor(R.color.white1));
        myLessonsCountdown.setTypeface(fonts.fontLight());
        myLessonsCountdown.setVisibility(View.GONE);
        myLessonsCountdown.measure(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        // BURGER MENU ICON
        burgerMenu = new ImageView(context);
        float scale = context.getResources().getDisplayMetrics().density;
        int burgerMenuSize  =   (int) ((context.getResources().getDimension(R.dimen.burger_menu_size))*scale + 0.5f);
        int burgerMenuPadding = (int) viewUtil.getWidthPercent(1f);
        burgerMenu.setPadding(
                burgerMenuPadding,
                burgerMenuPadding,
                burgerMenuPadding,
                burgerMenuPadding);
        burgerMenu.setImageResource(R.mipmap.ic_home);
        burgerMenu.setBackgroundResource(outValue.resourceId);
        burgerMenu.setVisibility(View.GONE);
        RelativeLayout.LayoutParams burgerMenuParams = new RelativeLayout.LayoutParams(
                burgerMenuSize, burgerMenuSize);
        burgerMenu.setLayoutParams(burgerMenuParams);

        //STUDY BUTTON
        studyButton = new StudyButton(context);
        // The study button builds its own content from the additional property data, the plan and
        // the retake flag.
        studyButton.initContent(mainProgressData.getData().getAdditionalProperty(), certPlan, isShowRetakeCT);

        // RETAKE CT BUTTON
        List<MainProgress.Data.Certificate.PreviousLevel> previousLevel =
                mainProgressData.getData().getCertificate().getPreviousLevel();
        // Uses the button name of the last entry in the previous-levels list, or an empty name
        // when the list is empty.
        String getRetakeCTButtonName = previousLevel.size() > 0 ?
                previousLevel.get(previousLevel.size() - 1).getButtonName()
                : "";
        retakeCTButton = new RetakeCTButton(context);
        retakeCTButton.initContent(getRetakeCTButtonName);
        // When no retake is offered, the button is disabled here, and both launches skip fading it
        // in because they check the same flag.
        if (!isShowRetakeCT) {
            retakeCTButton.setEnabled(false);
        }

        //BACKGROUND PROGRESS BAR
        bgProgressView = new View(context);
        // Background bar, 11 pixels wide with zero height; adjustPosition sets its height to the
        // gap between the two planets.
        ViewGroup.LayoutParams viewParamsBackground = new ViewGroup.LayoutParams(11, 0);
        bgProgressView.setBackgroundColor(context.getResources().getColor(R.color.background_progress));
        bgProgressView.setLayoutParams(viewParamsBackground);

        //FOREGROUND PROGRESS BAR
        fgProgressView = new View(context);
        // Foreground bar, 12 pixels wide, so it covers the background bar's width; its height
        // grows with the points.
        ViewGroup.LayoutParams viewParamsForeground = new ViewGroup.LayoutParams(12, 0);
        fgProgressView.setBackgroundColor(context.getResources().getColor(R.color.foreground_progress));
        fgProgressView.setLayoutParams(viewParamsForeground);

        //IMAGE VIEW PLANET START
        planetStart = new PlanetStart(context,
                ViewGroup.LayoutParams.MATCH_PARENT, (int) viewUtil.getHeightPercent(11));
        ViewGroup.LayoutParams planetStartParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) viewUtil.getHeightPercent(11));
        planetStart.setLayoutParams(planetStartParams);
        // The start planet shows the level of the first passed certificate, or an empty level when
        // none has passed. It switches to "start_empty_ct_level" whenever the certificate level
        // name is empty, overriding that first choice.
        planetStart.setLevel(mainProgressData.getData().getCertificate().getPassed().size() > 0 ? ((MainProgress.Data.Certificate.Passed) mainProgressData.getData().getCertificate().getPassed().get(0)).getLevel() : "");
        if (mainProgressData.getData().getCertificate().getLevelName().equals("")) {
            planetStart.setLevel("start_empty_ct_level");
        }

        //IMAGE VIEW PLANET FINISH
        planetFinish = new PlanetFinish(context);
        // The finish planet shows the current certificate level name.
        planetFinish.setLevel(mainProgressData.getData().getCertificate().getLevelName());
        //CUSTOM MODE
        pointLabelStandardMode = new PointLabelStandardMode(context);
        pointLabelStandardMode.setContent(mainProgressData.getData());
        coachLabelStandardMode = new CoachLabelStandardMode(context);
        coachLabelStandardMode.setContent(mainProgressData.getData().getLive());

        // Expanded-mode labels. The point label's title and subtitle are filled in
        // prepareRocketLaunch, and the coach label gets its text here.
        pointLabelExpandMode = new Label(context);
        pointLabelExpandMode.setLabelType("rocket");
        coachLabelExpandMode = new Label(context);
        coachLabelExpandMode.setLabelType("coaching");
        coachLabelExpandMode.setTitle(context.getString(R.string.coaching_session));
        // Shows completed over required coaching sessions, for example "3/8" for 3 of 8.
        coachLabelExpandMode.setSubtitle(sessionUntilToday  +   "/"  +   sessionToPass);
        // The coach icon is a 55 dp square built from the live data.
        coachIcon = new CoachIcon(context, new CGRect(0, 0, ViewUtil.dpToPx(context, 55),
                ViewUtil.dpToPx(context, 55)), live, false);

        // IMAGE VIEW ROCKET
        rocket = new Rocket(context);
        // The rocket starts its animation as soon as it is created, so it is already moving when
        // the launch begins.
        rocket.setRocketSize(9.5f);
        rocket.playRocketAnimation();

        // STORE THE VIEW TO THE PROPERTY ORDER FOR LATER CHANGES THE LOCATION
        viewMap.put(STUDY_BUTTON, studyButton);
        viewMap.put(RETAKE_CT_BUTTON, retakeCTButton);
        viewMap.put(PLANET_START, planetStart);
        viewMap.put(PLANET_FINISH, planetFinish);
        viewMap.put(BACKGROUND_PROGRESS_BAR, bgProgressView);
        viewMap.put(FOREGROUND_PROGRESS_BAR, fgProgressView);
        viewMap.put(ROCKET, rocket);
        viewMap.put(POINT_LABEL_STANDARD_MODE, pointLabelStandardMode);
        viewMap.put(COACH_LABEL_STANDARD_MODE, coachLabelStandardMode);
        viewMap.put(POINT_LABEL_EXPAND_MODE, pointLabelExpandMode);
        viewMap.put(COACH_ICON, coachIcon);
        viewMap.put(COACH_LABEL_EXPAND_MODE, coachLabelExpandMode);
        viewMap.put(NEO_ICON, neoIcon);
        viewMap.put(MY_LESSONS_LOVE, myLessonsLove);
        viewMap.put(MY_LESSONS_LABEL, myLessonsLabel);
        viewMap.put(MY_LESSONS_TEXT_LABEL, myLessonsTextLabel);
        viewMap.put(MY_LESSONS_COUNTDOWN, myLessonsCountdown);
        viewMap.put(BURGER_MENU, burgerMenu);

        // standardMode lays out the views and, while isInitial is true, attaches them all. The
        // listeners are set afterwards, once every view they touch exists.
        standardMode();
        initListener();
    }

    /**
     * Attaches every view to the container in a fixed order, which is also the drawing order:
     * later children draw above earlier ones, so the bars and planets sit under the rocket, labels
     * and coach icon. The container is then added to the scroll view, which reset emptied
     * beforehand.
     */
    private void addAllView() {
        Log.d(TAG, "addAllView");
        // Sizes the container to the current heightScreen, which standardMode has just set.
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                widthScreen, heightScreen);
        container.setLayoutParams(containerParams);

        container.addView(neoIcon);
        container.addView(myLessonsLove);
        container.addView(myLessonsLabel);
        container.addView(myLessonsTextLabel);
        container.addView(myLessonsCountdown);
        container.addView(burgerMenu);
        container.addView(studyButton);
        container.addView(retakeCTButton);
        container.addView(bgProgressView);
        container.addView(fgProgressView);
        container.addView(planetStart);
        container.addView(planetFinish);
        // Planets are inserted between the finish planet and the rocket, so the rocket passes in
        // front of them.
        populateMTPlanetView();
        container.addView(rocket);
        container.addView(pointLabelStandardMode);
        container.addView(coachLabelStandardMode);
        container.addView(pointLabelExpandMode);
        container.addView(coachLabelExpandMode);
        container.addView(coachIcon);
        customScrollView.addView(container);
    }

    /**
     * For each mastery test, creates a planet view, a side label and a score text, appends them to
     * the three lists in the same order, and adds them to the container. Planets start parked
     * off-screen until adjustMTPlanetPosition moves them onto the track. Labels of locked tests
     * and all scores start INVISIBLE, and the expand launch reveals them as the rocket passes.
     */
    private void populateMTPlanetView() {
        for (int i = 0; i < masteryTest.size(); i++) {
            // Every planet is a square of viewUtil.getHeightPercent(7) on each side, built with
            // the test's unlock points and model.
            PlanetView planetView = new PlanetView(context, masteryTest.get(i).getPointsToUnlockedMT(), new CGRect(0, 0, viewUtil.getHeightPercent(7), viewUtil.getHeightPercent(7)), masteryTest.get(i), true);
            planetObj.add(planetView);

            Label planetLabel = new Label(context);
            planetLabel.setLabelType("planet");
            planetLabel.setTitle(masteryTest.get(i).getName());
            planetLabel.setSubtitle(masteryTest.get(i).getSubtitle());
            // Status is compared ignoring case here, while isMTUncompleted and the reveal switch
            // in playAnimation compare exact lowercase strings.
            if (masteryTest.get(i).getStatus().equalsIgnoreCase("locked")) {
                planetLabel.setVisibility(View.INVISIBLE);
            }
            this.planetLabel.add(planetLabel);
            Log.d(TAG, "populateMTPlanetView - mt index: " + i + " | status: " + masteryTest.get(i).getStatus());

            // ADD SCORE ON THE PLANET VIEW
            TextView textView = new TextView(context);
            // The score text takes the planet's size and centres its text, so placing it at the
            // planet's position centres the score on the planet.
            textView.setLayoutParams(new ViewGroup.LayoutParams(planetView.getLayoutParams().width,
                    planetView.getLayoutParams().height));
            textView.setText(String.valueOf(masteryTest.get(i).getScore()));
            textView.setTypeface(fonts.fontBold());
            textView.setGravity(Gravity.CENTER);
            textView.setVisibility(View.INVISIBLE);
            this.planetScore.add(textView);

            // PUT LABEL ON THE SAME POSITION
            masteryTestPlanetXPosition = widthScreen / 2f - planetView.getLayoutParams().width / 2f;
            // Parked one screen width to the left, so the planet stays out of sight until
            // adjustMTPlanetPosition sets its X.
            planetView.setX(-widthScreen);
            planetView.setY(startPlanetYPosition);
            // Runs on every layout pass, so the label and score follow the planet while it is
            // animated. The label's right edge sits on the planet's vertical centre line, and both
            // are centred on the planet vertically. Example: a planet at x 500 with width 100 and
            // a label of width 300 put the label at 500 - 300 + 50 = 250.
            planetView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                planetLabel.setX(planetView.getX()  -   planetLabel.getLayoutParams().width
                + (planetView.getLayoutParams().width / 2f));
                planetLabel.setY(planetView.getY()+ (planetView.getLayoutParams().height / 2f)
                        -  (planetLabel.getLayoutParams().height / 2f));

                // TEXT - PUT THE LABEL AT THE CENTER OF THE PLANET VIEW
                textView.setX(planetView.getX() + (planetView.getLayoutParams().width / 2f)
                        - (textView.getLayoutParams().width / 2f));
                textView.setY(planetView.getY()+ (planetView.getLayoutParams().height / 2f)
                        -  (textView.getLayoutParams().height / 2f));
            });
            // Added as label, planet, score, so the score draws on top of the planet.
            container.addView(planetLabel);
            container.addView(planetView);
            container.addView(textView);

            //LISTENER
            planetView.setOnClickListener(view -> {
                if (!isLabelAnimRun)
                switch (planetLabel.getVisibility()) {
                    case View.VISIBLE:
                        planetLabel.setVisibility(View.INVISIBLE);
                        planetLabel.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
                        planetLabel.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                isLabelAnimRun = true;
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                isLabelAnimRun = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        break;

                    case View.INVISIBLE:
                    case View.GONE:
                        planetLabel.setVisibility(View.VISIBLE);
                        planetLabel.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
                        planetLabel.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                isLabelAnimRun = true;
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                isLabelAnimRun = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                }
            });
        }
    }

    /**
     * Wires taps to the host listener and to mode switches. Study and retake taps also call
     * resetDefaultStandardMode, so the next layout animates instead of rebuilding.
     */
    private void initListener() {
        studyButton.getButton().setOnClickListener(view -> {
            viewManagerListener.onStudyButtonClicked();
            resetDefaultStandardMode();
        });

        retakeCTButton.getButton().setOnClickListener(view -> {
            viewManagerListener.onRetakeCTButtonClicked();
            resetDefaultStandardMode();
        });

        // The heart and burger taps only notify the host. adjustPosition turns their clickability
        // off in expand mode and back on in standard mode.
        burgerMenu.setOnClickListener(v -> {
            viewManagerListener.onBurgerMenuClicked();
        });

        myLessonsLove.setOnClickListener(v -> {
            viewManagerListener.onMyLessonsLoveClicked();
        });

        // Tapping the bubble hides it and its text with the shared fade-out; a later standard pass
        // shows them again only through prepareRocketLaunch.
        myLessonsLabel.setOnClickListener(v -> {
            myLessonsLabel.setVisibility(View.INVISIBLE);
            myLessonsLabel.startAnimation(animHide);

            myLessonsTextLabel.setVisibility(View.INVISIBLE);
            myLessonsTextLabel.startAnimation(animHide);
        });

        // Tapping the compact point label first disables it, so a second tap during the switch
        // cannot start another expandMode, then switches to expand mode. The expanded label stays
        // disabled until its launch finishes.
        pointLabelStandardMode.setOnClickListener(v -> {
            customViewEnable(v, false);
            expandMode();
        } );

        // Tapping the expanded point label returns to the compact layout; because isInitial is
        // false by then, standardMode animates back and does not re-add views.
        pointLabelExpandMode.setOnClickListener(v -> {
            standardMode();
        } );

        // The coach label reports taps only after at least one completed coaching session.
        coachLabelExpandMode.setOnClickListener(v -> {
            // DON'T RESPONSE WHEN COMES TO 0 COMPLETED COACH SESSION
            if (sessionUntilToday > 0) {
                viewManagerListener.onCoachLabelClicked();
            }
        } );

        // Mirrors the planet label toggle for the expanded coach label. It also enables the label
        // only while it is shown, and isCoachLabelAnimRun ignores taps during a fade.
        coachIcon.setOnClickListener(v -> {
            if (!isCoachLabelAnimRun)
                switch (coachLabelExpandMode.getVisibility()) {
                    case View.VISIBLE:
                        coachLabelExpandMode.setEnabled(false);
                        coachLabelExpandMode.setVisibility(View.INVISIBLE);
                        coachLabelExpandMode.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
                        coachLabelExpandMode.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                isCoachLabelAnimRun = true;
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                isCoachLabelAnimRun = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        break;

                    case View.INVISIBLE:
                    case View.GONE:
                        coachLabelExpandMode.setEnabled(true);
                        coachLabelExpandMode.setVisibility(View.VISIBLE);
                        coachLabelExpandMode.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
                        coachLabelExpandMode.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                isCoachLabelAnimRun = true;
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                isCoachLabelAnimRun = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                }
        } );
    }

    /**
     * Movement for all the view to place in initial location
     */
    public void standardMode() {
        Log.d(TAG, "standardMode started");
        viewManagerListener.onStandardizeView();
        mode = STANDARD_MODE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Android 15+ - screen height without the navigation bar
            heightScreen = ViewUtil.getScreenHeightWithoutNavbar(context);
        } else {
            heightScreen = ViewUtil.getHeightScreen();
        }
        // On the first build the container is not attached yet, so its size is set directly and
        // nothing is animated.
        if (isInitial) {
            ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(widthScreen, heightScreen);
            container.setLayoutParams(containerParams);
        } else {
            // Shrinks from the expanded measured height to heightScreen. The 350 ms delay means
            // the 300 ms moves started in adjustPosition finish first.
            ValueAnimator progressBar = ValueAnimator.ofInt(container.getMeasuredHeight(), heightScreen);
            progressBar.addUpdateListener(animation -> {
                Integer value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams lp = container.getLayoutParams();
                lp.height = value;
                container.setLayoutParams(lp);
            });
            progressBar.setDuration(300);
            progressBar.setStartDelay(350);
            progressBar.start();

            // Drives setScrollY through the "scrollY" property, taking the scroll position to the
            // view's getTop value.
            ObjectAnimator scrollAnimator = ObjectAnimator.ofInt(customScrollView, SCROLL_Y, customScrollView.getTop());
            scrollAnimator.setDuration(300);
            scrollAnimator.start();
        }

        adjustPosition();
    }

    /**
     * Extend the view
     */
    public void expandMode() {
        Log.d(TAG, "expandMode started");
        viewManagerListener.onExpandView();
        mode = EXPAND_MODE;

        // reset to the default durations and delays
        resetDefaultStandardMode();

        if (masteryTest.size() > 0) {
            float defaultResizePercent = 1.2f;
            int totalViewSize = (int) (viewUtil.getHeightPercent(7) * masteryTest.size());

            float behindProgressBarSize = pointsToPass / 60000f;
            float percentMargin = (behindProgressBarSize > defaultResizePercent ? behindProgressBarSize : defaultResizePercent);
            heightScreen = (int) ((context.getResources().getDisplayMetrics().heightPixels) * percentMargin) + totalViewSize;

            // Grows over 400 ms with no delay, so the expand-mode moves in adjustPosition run
            // while the container is growing.
            ValueAnimator progressBar = ValueAnimator.ofInt(container.getMeasuredHeight(), heightScreen);
            progressBar.addUpdateListener(animation -> {
                Integer value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams lp = container.getLayoutParams();
                lp.height = value;
                container.setLayoutParams(lp);
                // Each frame scrolls to the container's new height, following the bottom of the
                // growing track where the start planet and rocket sit.
                customScrollView.scrollTo(0, container.getLayoutParams().height);
            });
            progressBar.setDuration(400);
            progressBar.setStartDelay(0);
            progressBar.start();
        }
        adjustPosition();
    }

    /**
     * Walks viewMap in insertion order and, for each key, computes and applies that view's
     * position for the current mode. Standard mode places views directly while isInitial is true
     * and otherwise animates translationY over 300 ms; it then attaches all views on the first
     * build, moves or hides the planets and starts the standard launch. Expand mode always
     * animates, hides the top row, and starts the expand launch. Labels are parked at x =
     * widthScreen, off the right edge, until playAnimation slides them in.
     */
    private void adjustPosition() {
        switch (mode) {
            case STANDARD_MODE:
                Log.d(TAG, "adjustPosition - STANDARD_MODE");
                if (viewMap != null) {
                    for (Map.Entry<String, View> o : viewMap.entrySet()) {
                        Log.d(TAG, "next view: " + o.getKey());
                        switch (o.getKey()) {
                            case STUDY_BUTTON:
                                View studyButton = viewMap.get(STUDY_BUTTON);
                                if (studyButton != null) {
                                    // The button is hidden here and faded back in when the rocket
                                    // arrives in playAnimation.
                                    studyButton.setVisibility(View.INVISIBLE);
                                    // MEASURE THE VIEW TO RETRIEVE HEIGHT AND WIDTH
                                    studyButton.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    ((StudyButton) studyButton).setPulseBackground(context.getResources().getDrawable(R.drawable.bg_study_button_pulse_dark));

                                    // The button sits 37 dp above the container bottom. measure
                                    // runs first, so getMeasuredHeight is current here and for the
                                    // retake button and expand-mode finish planet that read it.
                                    buttonYPosition = heightScreen - (studyButton.getMeasuredHeight() + ViewUtil.dpToPx(context, 37));
                                    buttonXPosition = (widthScreen / 2 - (studyButton.getLayoutParams().width / 2f));

                                    // ADJUST THE PLACEMENT
                                    studyButton.setX(buttonXPosition);
                                    studyButton.setY(buttonYPosition);
                                }
                                break;

                            case RETAKE_CT_BUTTON:
                                View retakeCTButton = viewMap.get(RETAKE_CT_BUTTON);
                                if (retakeCTButton != null) {
                                    retakeCTButton.setVisibility(View.INVISIBLE);
                                    // Centres the retake button vertically on the study button.
                                    // Its X is set only on the first build: halfway between the
                                    // left edge and the study button's left edge, minus half the
                                    // retake width. Example: width 1,080 and a 400 px study button
                                    // give (540 - 200) / 2 = 170, minus half the retake width.
                                    float newYPosition = this.studyButton.getY() + (this.studyButton.getMeasuredHeight()/2f)
                                            - (retakeCTButton.getLayoutParams().height / 2f);

                                    if (isInitial) {
                                        float newXPosition = (((widthScreen / 2f)
                                                - (this.studyButton.getButtonWidth() / 2f)) / 2f)
                                                - (retakeCTButton.getLayoutParams().width / 2f);
                                        retakeCTButton.setX(newXPosition);
                                    }
                                    retakeCTButton.setY(newYPosition);
                                }
                                break;

                            case BACKGROUND_PROGRESS_BAR:
                                View prevStandardScreenBackground = viewMap.get(BACKGROUND_PROGRESS_BAR);
                                if (prevStandardScreenBackground != null) {
                                    // The background bar spans from the finish planet's bottom to
                                    // the start planet's top. Example: a 300 px finish planet at y
                                    // 200 and a start planet at y 1,500 give a bar at y 500 that
                                    // is 1,000 px tall.
                                    bgProgressYPosition = finishPlanetYPosition + (planetFinish.getLayoutParams().height);
                                    bgProgressBarValue = (int) (startPlanetYPosition - bgProgressYPosition);
                                    ViewGroup.LayoutParams prevStandardBackgroundParams = prevStandardScreenBackground.getLayoutParams();
                                    prevStandardBackgroundParams.height = bgProgressBarValue;
                                    prevStandardScreenBackground.setLayoutParams(prevStandardBackgroundParams);

                                    prevStandardScreenBackground.setX(widthScreen / 2 - (prevStandardScreenBackground.getLayoutParams().width / 2f));
                                    if (isInitial) {
                                        prevStandardScreenBackground.setY(bgProgressYPosition);
                                    } else {
                                        ObjectAnimator simpleAnimatorBackground = ObjectAnimator.ofFloat(prevStandardScreenBackground, TRANSLATION_Y, bgProgressYPosition);
                                        simpleAnimatorBackground.setDuration(300);
                                        simpleAnimatorBackground.setStartDelay(0);
                                        simpleAnimatorBackground.start();
                                    }
                                }
                                break;

                            case FOREGROUND_PROGRESS_BAR:
                                View prevStandardScreenForeground = viewMap.get(FOREGROUND_PROGRESS_BAR);
                                if (prevStandardScreenForeground != null) {
                                    // The foreground bar's base height is the rocket height
                                    // divided by 1.42, and the bar grows up from the start planet.
                                    // bgProgressBarValue is then reduced to the gap between the
                                    // base bar's top and the background top, which is the range
                                    // prepareRocketLaunch spreads points over. Example: start
                                    // 1,500, base 100 and background top 500 give fgY 1,400 and a
                                    // range of 900, so full points bring the bar top to 500.
                                    fgProgressBarValue = (int) (rocket.getLayoutParams().height / 1.42f);
                                    ViewGroup.LayoutParams prevStandardForegroundParams = prevStandardScreenForeground.getLayoutParams();
                                    prevStandardForegroundParams.height = (int) fgProgressBarValue;
                                    prevStandardScreenForeground.setLayoutParams(prevStandardForegroundParams);

                                    fgProgressYPosition = startPlanetYPosition - prevStandardScreenForeground.getLayoutParams().height;
                                    bgProgressBarValue = (int) (fgProgressYPosition - bgProgressYPosition);

                                    prevStandardScreenForeground.setX(widthScreen / 2 - (prevStandardScreenForeground.getLayoutParams().width / 2f));
                                    if (isInitial) {
                                        prevStandardScreenForeground.setY(fgProgressYPosition);
                                    } else {
                                        ObjectAnimator simpleAnimatorForeground = ObjectAnimator.ofFloat(prevStandardScreenForeground, TRANSLATION_Y, fgProgressYPosition);
                                        simpleAnimatorForeground.setDuration(300);
                                        simpleAnimatorForeground.setStartDelay(0);
                                        simpleAnimatorForeground.start();
                                    }
                                }
                                break;

                            case ROCKET:
                                View prevStandardScreenRocket = viewMap.get(ROCKET);
                                if (prevStandardScreenRocket != null) {
                                    // Centred horizontally, with its top an eighth of its height
                                    // above the foreground bar's top, so its lower part overlaps
                                    // the bar top.
                                    rocketXPosition = widthScreen / 2 - (rocket.getLayoutParams().width / 2f);
                                    rocketYPosition = (int) fgProgressYPosition - (rocket.getLayoutParams().height / 8f);
                                    prevStandardScreenRocket.setX(rocketXPosition);
                                    if (isInitial) {
                                        prevStandardScreenRocket.setY(rocketYPosition);
                                    } else {
                                        ObjectAnimator simpleAnimatorRocket = ObjectAnimator.ofFloat(prevStandardScreenRocket, TRANSLATION_Y, rocketYPosition);
                                        simpleAnimatorRocket.setDuration(300);
                                        simpleAnimatorRocket.setStartDelay(0);
                                        simpleAnimatorRocket.start();
                                    }
                                }
                                break;

                            case PLANET_START:
                                View prevStandardScreenPlanetStart = viewMap.get(PLANET_START);
                                if (prevStandardScreenPlanetStart != null) {
                                    // The start planet's top sits 15 dp plus its own height above
                                    // the study button, at x 0 across the full width.
                                    startPlanetYPosition = buttonYPosition - (prevStandardScreenPlanetStart.getLayoutParams().height
                                            + ViewUtil.dpToPx(context, 15));
                                    prevStandardScreenPlanetStart.setX(0);
                                    if (isInitial) {
                                        prevStandardScreenPlanetStart.setY(startPlanetYPosition);
                                    } else {
                                        ObjectAnimator simpleAnimatorPlanetStart = ObjectAnimator.ofFloat(prevStandardScreenPlanetStart, TRANSLATION_Y, startPlanetYPosition);
                                        simpleAnimatorPlanetStart.setDuration(300);
                                        simpleAnimatorPlanetStart.setStartDelay(0);
                                        simpleAnimatorPlanetStart.start();
                                    }
                                }
                                break;

                            case PLANET_FINISH:
                                View prevStandardScreenPlanetFinish = viewMap.get(PLANET_FINISH);
                                if (prevStandardScreenPlanetFinish != null) {
                                    // The finish planet's top sits at its own height divided by
                                    // 1.5 from the container top; a 300 px planet lands at y 200.
                                    finishPlanetYPosition = prevStandardScreenPlanetFinish.getLayoutParams().height / 1.5f;
                                    prevStandardScreenPlanetFinish.setX(0);
                                    if (isInitial) {
                                        prevStandardScreenPlanetFinish.setY(finishPlanetYPosition);
                                    } else {
                                        ObjectAnimator simpleAnimatorPlanetFinish = ObjectAnimator.ofFloat(prevStandardScreenPlanetFinish, TRANSLATION_Y, finishPlanetYPosition);
                                        simpleAnimatorPlanetFinish.setDuration(300);
                                        simpleAnimatorPlanetFinish.setStartDelay(0);
                                        simpleAnimatorPlanetFinish.start();
                                    }
                                }
                                break;

                            case POINT_LABEL_STANDARD_MODE:
                                View prevStandardScreenPointLabel = viewMap.get(POINT_LABEL_STANDARD_MODE);
                                if (prevStandardScreenPointLabel != null) {
                                    // measure the label size
                                    prevStandardScreenPointLabel.measure(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT
                                    );

                                    // Placed a sixth of the rocket height below the rocket top and
                                    // just right of the rocket, but parked at x = widthScreen;
                                    // playAnimation slides it to pointLabelXPosition. The measure
                                    // call gives the coach label case below this label's height.
                                    pointLabelYPosition = rocketYPosition  + (rocket.getLayoutParams().height / 6f);
                                    pointLabelXPosition = rocketXPosition + (rocket.getLayoutParams().width);
                                    prevStandardScreenPointLabel.setX(widthScreen);
                                    prevStandardScreenPointLabel.setY(pointLabelYPosition);
                                }
                                break;

                            case COACH_LABEL_STANDARD_MODE:
                                View prevStandardScreenCoachLabel = viewMap.get(COACH_LABEL_STANDARD_MODE);
                                if (prevStandardScreenCoachLabel != null) {
                                    // The coach label sits 2 dp below the point label and 10 dp
                                    // further left, and is also parked off-screen.
                                    coachLabelXPosition = pointLabelXPosition - ViewUtil.dpToPx(context, 10);
                                    coachLabelYPosition = pointLabelYPosition + pointLabelStandardMode.getMeasuredHeight() + ViewUtil.dpToPx(context, 2);
                                    prevStandardScreenCoachLabel.setX(widthScreen);
                                    prevStandardScreenCoachLabel.setY(coachLabelYPosition);
                                }
                                break;

                            case POINT_LABEL_EXPAND_MODE:
                                View prevExpandedScreenPointLabel = viewMap.get(POINT_LABEL_EXPAND_MODE);
                                // The expanded point label is measured for later use and parked
                                // off-screen at the compact label's height; the expand launch
                                // moves it.
                                if (prevExpandedScreenPointLabel != null) {
                                    pointLabelExpandMode.measure(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    prevExpandedScreenPointLabel.setX(widthScreen);
                                    prevExpandedScreenPointLabel.setY(pointLabelYPosition);
                                }
                                break;

                            case COACH_ICON:
                                View prevExpandedScreenCoachIcon = viewMap.get(COACH_ICON);
                                // The coach icon and expanded coach label are parked off the right
                                // edge in standard mode, level with the compact coach label.
                                if (prevExpandedScreenCoachIcon != null) {
                                    prevExpandedScreenCoachIcon.measure(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                                    );

                                    prevExpandedScreenCoachIcon.setX(widthScreen);
                                    prevExpandedScreenCoachIcon.setY(coachLabelYPosition);
                                }
                                break;

                            case COACH_LABEL_EXPAND_MODE:
                                View prevExpandedScreenCoachLabel = viewMap.get(COACH_LABEL_EXPAND_MODE);
                                if (prevExpandedScreenCoachLabel != null) {
                                    prevExpandedScreenCoachLabel.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    prevExpandedScreenCoachLabel.setX(widthScreen);
                                    prevExpandedScreenCoachLabel.setY(coachLabelYPosition);
                                }
                                break;

                            case PREVIOUS_BUTTON:
                                View prevStandardScreenPrev = viewMap.get(PREVIOUS_BUTTON);
                                if (prevStandardScreenPrev != null) {
                                    prevStandardScreenPrev.setVisibility(View.GONE);
                                    prevStandardScreenPrev.startAnimation(animHide);
                                }
                                break;

                            case NEO_ICON:
                                View prevStandardScreenNeoIcon = viewMap.get(NEO_ICON);
                                // Fades the logo in only while it is GONE, so repeated standard
                                // passes do not replay the fade.
                                if (prevStandardScreenNeoIcon != null &&
                                        prevStandardScreenNeoIcon.getVisibility() == View.GONE) {
                                    prevStandardScreenNeoIcon.setVisibility(View.VISIBLE);
                                    prevStandardScreenNeoIcon.startAnimation(animShow);
                                }
                                break;

                            case MY_LESSONS_LOVE:
                                View prevStandardScreenMyLessonsLove = viewMap.get(MY_LESSONS_LOVE);
                                if (prevStandardScreenMyLessonsLove != null) {
                                    // The heart's left edge sits 1.5 of its widths in from the
                                    // right edge, and it is centred vertically on the logo row.
                                    // Example: width 1,080 and an 86 px heart give x 951.
                                    myLessonsLoveXPosition = widthScreen - (prevStandardScreenMyLessonsLove.getLayoutParams().width * 1.5f);
                                    myLessonsLoveYPosition = (neoIcon.getLayoutParams().height / 2.0f) - (prevStandardScreenMyLessonsLove.getLayoutParams().height / 2.0f);

                                    prevStandardScreenMyLessonsLove.setX(myLessonsLoveXPosition);
                                    prevStandardScreenMyLessonsLove.setY(myLessonsLoveYPosition);
                                    prevStandardScreenMyLessonsLove.setClickable(true);
                                }
                                break;

                            case MY_LESSONS_LABEL:
                                View prevStandardScreenMyLessonsLabel = viewMap.get(MY_LESSONS_LABEL);
                                if (prevStandardScreenMyLessonsLabel != null) {
                                    // The bubble hangs below the heart: its left edge is its
                                    // measured width / 1.6 to the left of the heart, and its top
                                    // is the heart height / 1.2 below the heart's top.
                                    myLessonsLabelXPosition = myLessonsLoveXPosition - (prevStandardScreenMyLessonsLabel.getMeasuredWidth() / 1.6f);
                                    myLessonsLabelYPosition = myLessonsLoveYPosition + (myLessonsLove.getLayoutParams().height / 1.2f);
                                    prevStandardScreenMyLessonsLabel.setX(myLessonsLabelXPosition);
                                    prevStandardScreenMyLessonsLabel.setY(myLessonsLabelYPosition);
                                    prevStandardScreenMyLessonsLabel.setClickable(true);
                                }
                                break;

                            case MY_LESSONS_TEXT_LABEL:
                                View prevStandardScreenMyLessonsTextLabel = viewMap.get(MY_LESSONS_TEXT_LABEL);
                                if (prevStandardScreenMyLessonsTextLabel != null) {
                                    // Puts the centre of the text at 1/1.9 of the bubble's width
                                    // and 1/1.13 of its height, measured from the bubble's corner.
                                    prevStandardScreenMyLessonsTextLabel.setX(myLessonsLabelXPosition +
                                            (myLessonsLabel.getMeasuredWidth() / 1.9f) -
                                            ( prevStandardScreenMyLessonsTextLabel.getLayoutParams().width / 2.0f));
                                    prevStandardScreenMyLessonsTextLabel.setY(myLessonsLabelYPosition +
                                            (myLessonsLabel.getMeasuredHeight() / 1.13f) -
                                            ( prevStandardScreenMyLessonsTextLabel.getLayoutParams().height / 2.0f));
                                }
                                break;

                            case MY_LESSONS_COUNTDOWN:
                                View prevStandardScreenMyLessonsCountDown = viewMap.get(MY_LESSONS_COUNTDOWN);
                                if (prevStandardScreenMyLessonsCountDown != null) {
                                    // Re-measured each pass so the current text width is used. The
                                    // countdown ends 7 dp left of the heart and is centred on it
                                    // vertically.
                                    prevStandardScreenMyLessonsCountDown.measure(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    prevStandardScreenMyLessonsCountDown.setX(myLessonsLoveXPosition -
                                            (prevStandardScreenMyLessonsCountDown.getMeasuredWidth() + ViewUtil.dpToPx(context, 7)));
                                    prevStandardScreenMyLessonsCountDown.setY(myLessonsLoveYPosition +
                                            (myLessonsLove.getLayoutParams().height / 2.0f) -
                                            ( prevStandardScreenMyLessonsCountDown.getMeasuredHeight() / 2.0f));
                                }
                                break;

                            case BURGER_MENU:
                                View prevStandardScreenBurgerMenu = viewMap.get(BURGER_MENU);
                                if (prevStandardScreenBurgerMenu != null) {
                                    // The burger menu's X is the heart's width / 1.5, and it is
                                    // centred on the logo row like the heart. It fades in and
                                    // becomes clickable only when it is GONE.
                                    prevStandardScreenBurgerMenu.setX(myLessonsLove.getLayoutParams().width / 1.5f);
                                    prevStandardScreenBurgerMenu.setY((neoIcon.getLayoutParams().height / 2.0f) - (prevStandardScreenBurgerMenu.getLayoutParams().height / 2.0f));

                                    if (prevStandardScreenBurgerMenu.getVisibility() == View.GONE) {
                                        prevStandardScreenBurgerMenu.setVisibility(View.VISIBLE);
                                        prevStandardScreenBurgerMenu.startAnimation(animShow);
                                        prevStandardScreenBurgerMenu.setClickable(true);
                                    }
                                }
                                break;
                        }
                    }
                    // ADD ALL VIEW
                    if (isInitial) {
                        addAllView();
                    }
                }

                // Runs after the pass above, so the planets read the new bar and rocket positions.
                adjustMTPlanetPosition();

                // Starts the standard launch, which first computes point-based targets in
                // prepareRocketLaunch.
                playAnimation();
                break;

            case EXPAND_MODE:
                Log.d(TAG, "adjustPosition - EXPAND_MODE");
                // Map the view
                if (viewMap != null) {
                    // Iterate the view
                    for (Map.Entry<String, View> o : viewMap.entrySet()) {
                        Log.d(TAG, "next view: " + o.getKey());
                        switch (o.getKey()) {
                            case STUDY_BUTTON:
                                View studyButton = viewMap.get(STUDY_BUTTON);
                                if (studyButton != null) {
                                    studyButton.setVisibility(View.INVISIBLE);
                                    studyButton.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    // Set the new background drawable
                                    ((StudyButton) studyButton).setPulseBackground(context.getResources().getDrawable(R.drawable.bg_study_button_pulse_light));

                                    // The study button moves near the top of the tall container,
                                    // 1.2 of its heights down, and takes the light pulse
                                    // background.
                                    buttonYPosition = studyButton.getMeasuredHeight() * 1.2f;
                                    studyButton.setX(widthScreen / 2 - (studyButton.getLayoutParams().width / 2f));
                                    studyButton.setY(buttonYPosition);
                                }
                                break;

                            case RETAKE_CT_BUTTON:
                                View retakeCTButton = viewMap.get(RETAKE_CT_BUTTON);
                                if (retakeCTButton != null) {
                                    retakeCTButton.setVisibility(View.INVISIBLE);
                                    // The retake button keeps its X and is centred vertically on
                                    // the study button's new position.
                                    retakeCTButton.setY(buttonYPosition + (this.studyButton.getMeasuredHeight() / 2f)
                                            - (retakeCTButton.getLayoutParams().height / 2f));
                                }
                                break;

                            case BACKGROUND_PROGRESS_BAR:
                                View nextExpandScreenBackground = viewMap.get(BACKGROUND_PROGRESS_BAR);
                                if (nextExpandScreenBackground != null) {
                                    // Unlike the standard pass, bgProgressBarValue here stays the
                                    // full gap from the finish planet's bottom to the start
                                    // planet's top, and the expand-mode calculations spread points
                                    // over that full gap.
                                    bgProgressYPosition = (finishPlanetYPosition + (planetFinish.getLayoutParams().height));
                                    bgProgressBarValue = (int) (startPlanetYPosition - bgProgressYPosition);

                                    ObjectAnimator simpleAnimatorBackground = ObjectAnimator.ofFloat(nextExpandScreenBackground, TRANSLATION_Y, bgProgressYPosition);
                                    simpleAnimatorBackground.setDuration(200);
                                    simpleAnimatorBackground.setStartDelay(0);
                                    simpleAnimatorBackground.start();

                                    // The bar moves over 200 ms while its height animates over 300
                                    // ms from its current value to the new gap.
                                    ValueAnimator progressBarBackground = ValueAnimator.ofInt(nextExpandScreenBackground.getLayoutParams().height, bgProgressBarValue);
                                    progressBarBackground.addUpdateListener(animation -> {
                                        Integer value = (Integer) animation.getAnimatedValue();

                                        ViewGroup.LayoutParams lp = nextExpandScreenBackground.getLayoutParams();
                                        lp.height = value;
                                        nextExpandScreenBackground.setLayoutParams(lp);
                                    });
                                    progressBarBackground.setDuration(300);
                                    progressBarBackground.start();
                                    nextExpandScreenBackground.setX(widthScreen / 2 - (nextExpandScreenBackground.getLayoutParams().width / 2f));
                                }
                                break;

                            case FOREGROUND_PROGRESS_BAR:
                                View nextExpandScreenForeground = viewMap.get(FOREGROUND_PROGRESS_BAR);
                                if (nextExpandScreenForeground != null) {
                                    // Resets the foreground bar to its base height;
                                    // prepareRocketLaunch adds the point share on top of it.
                                    fgProgressBarValue = (int) (rocket.getLayoutParams().height / 1.42f);
                                    ViewGroup.LayoutParams nextExpandParams = nextExpandScreenForeground.getLayoutParams();
                                    nextExpandParams.height = (int) fgProgressBarValue;
                                    nextExpandScreenForeground.setLayoutParams(nextExpandParams);
                                    Log.d(TAG, "adjustPosition EXPAND - defaultFG: " + fgProgressBarValue +
                                            " | rocket: " + rocket.getLayoutParams().height);

                                    fgProgressYPosition = startPlanetYPosition - nextExpandScreenForeground.getLayoutParams().height;

                                    ObjectAnimator simpleAnimatorForeground = ObjectAnimator.ofFloat(
                                            nextExpandScreenForeground, TRANSLATION_Y, fgProgressYPosition);
                                    simpleAnimatorForeground.setDuration(300);
                                    simpleAnimatorForeground.setStartDelay(0);
                                    simpleAnimatorForeground.start();

                                    nextExpandScreenForeground.setX(widthScreen / 2 - (nextExpandScreenForeground.getLayoutParams().width / 2f));
                                }
                                break;

                            case ROCKET:
                                View nextExpandScreenRocket = viewMap.get(ROCKET);
                                if (nextExpandScreenRocket != null) {
                                    rocketXPosition = widthScreen / 2 - (rocket.getLayoutParams().width / 2f);
                                    // Same rocket-to-bar rule as the standard pass: the rocket's
                                    // top is an eighth of its height above the bar top.
                                    rocketYPosition = (int) fgProgressYPosition
                                            - (rocket.getLayoutParams().height / 8f);
                                    nextExpandScreenRocket.setX(rocketXPosition);

                                    ObjectAnimator simpleAnimatorRocket = ObjectAnimator.ofFloat(nextExpandScreenRocket, TRANSLATION_Y, rocketYPosition);
                                    simpleAnimatorRocket.setDuration(300);
                                    simpleAnimatorRocket.setStartDelay(0);
                                    simpleAnimatorRocket.start();
                                }
                                break;

                            case PLANET_START:
                                View nextExpandScreenPlanetStart = viewMap.get(PLANET_START);
                                if (nextExpandScreenPlanetStart != null) {
                                    // The start planet's top moves two of its heights plus 20 dp
                                    // above the bottom of heightScreen, which must already hold
                                    // the expanded value from expandMode.
                                    startPlanetYPosition = heightScreen - ((nextExpandScreenPlanetStart.getLayoutParams().height * 2) + ViewUtil.dpToPx(context, 20));

                                    ObjectAnimator simpleAnimatorPlanetStart = ObjectAnimator.ofFloat(nextExpandScreenPlanetStart, TRANSLATION_Y, startPlanetYPosition);
                                    simpleAnimatorPlanetStart.setDuration(300);
                                    simpleAnimatorPlanetStart.setStartDelay(0);
                                    simpleAnimatorPlanetStart.start();

                                    nextExpandScreenPlanetStart.setX(0);
                                }
                                break;

                            case PLANET_FINISH:
                                View nextExpandScreenPlanetFinish = viewMap.get(PLANET_FINISH);
                                if (nextExpandScreenPlanetFinish != null) {
                                    // The finish planet's top sits 1.5 study button heights below
                                    // the button's new top.
                                    finishPlanetYPosition = buttonYPosition + (this.studyButton.getMeasuredHeight() * 1.5f);

                                    ObjectAnimator simpleAnimatorPlanetFinish = ObjectAnimator.ofFloat(nextExpandScreenPlanetFinish, TRANSLATION_Y, finishPlanetYPosition);
                                    simpleAnimatorPlanetFinish.setDuration(300);
                                    simpleAnimatorPlanetFinish.setStartDelay(0);
                                    simpleAnimatorPlanetFinish.start();

                                    nextExpandScreenPlanetFinish.setX(0);
                                }
                                break;

                            case POINT_LABEL_STANDARD_MODE:
                                View nextExpandScreenPointLabel = viewMap.get(POINT_LABEL_STANDARD_MODE);
                                if (nextExpandScreenPointLabel != null) {
                                    nextExpandScreenPointLabel.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    nextExpandScreenPointLabel.setClickable(false);

                                    // The compact labels slide right by widthScreen through
                                    // translationX and stop responding to taps.
                                    ObjectAnimator nextExpandScreenPointLabelY = ObjectAnimator.ofFloat(nextExpandScreenPointLabel, TRANSLATION_X, widthScreen);
                                    nextExpandScreenPointLabelY.setDuration(300);
                                    nextExpandScreenPointLabelY.setStartDelay(0);
                                    nextExpandScreenPointLabelY.start();
                                }
                                break;

                            case COACH_LABEL_STANDARD_MODE:
                                View nextExpandScreenCoachLabelStandard = viewMap.get(COACH_LABEL_STANDARD_MODE);
                                if (nextExpandScreenCoachLabelStandard != null) {

                                    ObjectAnimator nextExpandScreenCoachLabelStandardY = ObjectAnimator.ofFloat(nextExpandScreenCoachLabelStandard, TRANSLATION_X, widthScreen);
                                    nextExpandScreenCoachLabelStandardY.setDuration(300);
                                    nextExpandScreenCoachLabelStandardY.setStartDelay(0);
                                    nextExpandScreenCoachLabelStandardY.start();
                                }
                                break;

                            case POINT_LABEL_EXPAND_MODE:
                                View nextExpandScreenPointExpand = viewMap.get(POINT_LABEL_EXPAND_MODE);
                                if (nextExpandScreenPointExpand != null) {
                                    nextExpandScreenPointExpand.measure(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    nextExpandScreenPointExpand.setX(widthScreen);
                                    nextExpandScreenPointExpand.setY(pointLabelYPosition);
                                }
                                break;

                            case COACH_ICON:
                                View nextExpandScreenCoachIcon = viewMap.get(COACH_ICON);
                                if (nextExpandScreenCoachIcon != null) {
                                    nextExpandScreenCoachIcon.measure(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    // Sets coachLabelXPosition for the COACH_LABEL_EXPAND_MODE
                                    // entry that follows, half an icon width past the right edge.
                                    coachLabelXPosition = widthScreen +
                                            (nextExpandScreenCoachIcon.getLayoutParams().width / 2f);
                                    nextExpandScreenCoachIcon.setX(widthScreen);
                                    nextExpandScreenCoachIcon.setY(coachLabelYPosition);
                                }
                                break;

                            case COACH_LABEL_EXPAND_MODE:
                                View nextExpandScreenCoachIconExpand = viewMap.get(COACH_LABEL_EXPAND_MODE);
                                if (nextExpandScreenCoachIconExpand != null) {
                                    nextExpandScreenCoachIconExpand.measure(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    nextExpandScreenCoachIconExpand.setX(coachLabelXPosition);
                                    // Vertically centred on the coach icon's current Y.
                                    nextExpandScreenCoachIconExpand.setY((coachIcon.getY() +
                                            (coachIcon.getMeasuredHeight()/2f)) -
                                            (coachLabelExpandMode.getMeasuredHeight()/2f));
                                }
                                break;

                            case PREVIOUS_BUTTON:
                                View nextExpandScreenPrev = viewMap.get(PREVIOUS_BUTTON);
                                if (nextExpandScreenPrev != null) {
                                    nextExpandScreenPrev.setVisibility(View.VISIBLE);
                                    nextExpandScreenPrev.startAnimation(animShow);
                                }
                                break;

                            // The logo and the whole top row fade out in the tall layout, and the
                            // heart and burger stop responding to taps.
                            case NEO_ICON:
                                View nextExpandScreenNeoIcon = viewMap.get(NEO_ICON);
                                if (nextExpandScreenNeoIcon != null) {
                                    nextExpandScreenNeoIcon.setVisibility(View.GONE);
                                    nextExpandScreenNeoIcon.startAnimation(animHide);
                                }
                                break;

                            case MY_LESSONS_LOVE:
                                View nextExpandScreenMyLessonsLove = viewMap.get(MY_LESSONS_LOVE);
                                if (nextExpandScreenMyLessonsLove != null) {
                                    nextExpandScreenMyLessonsLove.setVisibility(View.GONE);
                                    nextExpandScreenMyLessonsLove.startAnimation(animHide);

                                    nextExpandScreenMyLessonsLove.setClickable(false);
                                }
                                break;

                            case MY_LESSONS_LABEL:
                                View nextExpandScreenMyLessonsLabel = viewMap.get(MY_LESSONS_LABEL);
                                if (nextExpandScreenMyLessonsLabel != null) {

                                    // The bubble fades only if it was showing, so a bubble the
                                    // user already dismissed is not faded again.
                                    if (nextExpandScreenMyLessonsLabel.getVisibility() == View.VISIBLE) {
                                        nextExpandScreenMyLessonsLabel.setVisibility(View.GONE);
                                        nextExpandScreenMyLessonsLabel.startAnimation(animHide);
                                    }

                                    nextExpandScreenMyLessonsLabel.setClickable(false);
                                }
                                break;

                            case MY_LESSONS_TEXT_LABEL:
                                View nextExpandScreenMyLessonsTextLabel = viewMap.get(MY_LESSONS_TEXT_LABEL);
                                if (nextExpandScreenMyLessonsTextLabel != null &&
                                        nextExpandScreenMyLessonsTextLabel.getVisibility() == View.VISIBLE) {
                                    nextExpandScreenMyLessonsTextLabel.setVisibility(View.GONE);
                                    nextExpandScreenMyLessonsTextLabel.startAnimation(animHide);
                                }
                                break;

                            case MY_LESSONS_COUNTDOWN:
                                View nextExpandScreenMyLessonsCountDown = viewMap.get(MY_LESSONS_COUNTDOWN);
                                if (nextExpandScreenMyLessonsCountDown != null) {
                                    nextExpandScreenMyLessonsCountDown.setVisibility(View.GONE);
                                    nextExpandScreenMyLessonsCountDown.startAnimation(animHide);
                                }
                                break;

                            case BURGER_MENU:
                                View nextExpandScreenBurgerMenu = viewMap.get(BURGER_MENU);
                                if (nextExpandScreenBurgerMenu != null) {
                                    nextExpandScreenBurgerMenu.setVisibility(View.GONE);
                                    nextExpandScreenBurgerMenu.startAnimation(animHide);
                                    nextExpandScreenBurgerMenu.setClickable(false);
                                }
                                break;
                        }
                    }
                }
                // There is no planet pass here; prepareRocketLaunch calls adjustMTPlanetPosition
                // for expand mode.
                playAnimation();
                break;
        }
    }

    /**
     * Calculate the rocket movement goes to the position on the progress bar
     *
     * Mastery Test planet position depends on the mastery test progress
     */
    private void adjustMTPlanetPosition() {
        switch (mode) {
            case "expand":
                // declare the start planet Y position
                float previousYPosition = startPlanetYPosition;
                margin = (masteryTest.size() * 6000);
                // Default segment end when no planet is uncompleted: the bottom of the finish
                // planet minus the base bar height.
                lastYPositionTarget = finishPlanetYPosition + planetFinish.getLayoutParams().height - (rocket.getLayoutParams().height / 1.42f);
                sumOfMTPoints = pointsToPass + (margin * masteryTest.size());
                accumulatedMTPoints = 0;
                int pointToCompletedMTPlanet = 0;

                boolean isLastLockedObtained = false;
                for (int index = 0; index < planetObj.size(); index++) {
                    PlanetView planetView = planetObj.get(index);
                    pointToCompletedMTPlanet = pointToCompletedMTPlanet + planetView.pointsToUnlocked + margin;
                    float normalizeFinalPointValue = (((float) sumOfMTPoints - pointToCompletedMTPlanet) / sumOfMTPoints);
                    float percent = normalizeFinalPointValue * 100;
                    float position = (percent / 100) * bgProgressBarValue;
                    // yPosition is the bar point plus height / 1.1, and the planet's top is set
                    // one planet height above it.
                    float yPosition = bgProgressYPosition + position + (planetView.getLayoutParams().height / 1.1f);

                    // ADD MARGIN FOR INCREASING THE LEVEL
                    accumulatedMTPoints += planetView.model.getPointsToUnlockedMT() + margin;
                    String mtStatus = planetView.model.getStatus();
                    Log.d(TAG, "adjustMTPlanetPosition - mt status: " + mtStatus + " | last locked planet: " +
                    isLastLockedObtained + " | sum: " + sumOfMTPoints + " | accumulated: " + accumulatedMTPoints);

                    // First Mastery Test that is locked, open or failed
                    if (isMTUncompleted(mtStatus) && !isLastLockedObtained) {
                        // include the start planet for some index
                        if (index > 0) {
                            // previousYPosition holds the last planet's yPosition, which carried a
                            // height / 1.1 offset that is taken off here. For index 0 it is still
                            // the start planet's Y.
                            previousYPosition -= planetView.getLayoutParams().height / 1.1f;
                        }
                        // The first uncompleted planet defines the segment the rocket is in: from
                        // the previous point, less the base bar height, up to this planet.
                        // playAnimation places the rocket inside it. Only the first such planet
                        // sets it, because isLastLockedObtained then blocks this branch.
                        lastFgProgressHeightTarget = (int) ((previousYPosition - (rocket.getLayoutParams().height / 1.42f)) - yPosition);
                        lastYPositionTarget = yPosition;
                        isLastLockedObtained = true;

                        // Case Mastery Test is passed but not covering all the point to unlocked MT
                    } else if (isMTPassed(mtStatus) && planetObj.size() == (index+1) &&
                            sumOfMTPoints > accumulatedMTPoints) {
                        // For a passed last planet, sum > accumulated reduces to pointsToPass
                        // exceeding the total of getPointsToUnlockedMT, since both sides carry
                        // count times margin. The segment then runs from the last planet to the
                        // finish planet's bottom.
                        lastFgProgressHeightTarget = (int) (((int) (yPosition - planetView.getLayoutParams().height) - (rocket.getLayoutParams().height / 1.42f)) - (finishPlanetYPosition + planetFinish.getLayoutParams().height));
                        lastYPositionTarget = finishPlanetYPosition + planetFinish.getLayoutParams().height;
                    }

                    // PUT THE VIEW LOCATION
                    planetView.setX(masteryTestPlanetXPosition);
                    // Each planet moves over 300 ms to its top edge, one planet height above
                    // yPosition.
                    ObjectAnimator translationYForPlanet = ObjectAnimator.ofFloat(planetView, TRANSLATION_Y, yPosition - planetView.getLayoutParams().height);
                    translationYForPlanet.setDuration(300);
                    translationYForPlanet.start();

                    if (planetView.model.getStatus().equals("locked")) {
                        planetView.setLocked();
                    }

                    // Every planet fades in here, but labels and scores wait for the rocket steps
                    // in playAnimation.
                    planetView.setVisibility(View.VISIBLE);
                    planetView.startAnimation(animShow);
                    previousYPosition = yPosition;
                }
                break;

            // In compact mode, planets and scores fade out and hide, as do labels that are
            // showing. Planets and labels are animated together to the rocket's Y.
            case "standard":
                AnimatorSet translation = new AnimatorSet();
                ArrayList<Animator> translationList = new ArrayList<>();
                for (int i = 0; i < planetObj.size(); i++) {
                    // ENABLE YOU TO BRING THE VIEW BEHIND THE ROCKET AND MOVING TOGETHER
                    ObjectAnimator movePlanet = ObjectAnimator.ofFloat(planetObj.get(i), TRANSLATION_Y, rocketYPosition);
                    movePlanet.setDuration(300);

                    // Uses the same index in planetLabel as in planetObj, which relies on the
                    // lists being aligned.
                    ObjectAnimator movePlanetLabel = ObjectAnimator.ofFloat(planetLabel.get(i), TRANSLATION_Y, rocketYPosition);
                    movePlanetLabel.setDuration(300);

                    planetObj.get(i).startAnimation(animHide);
                    planetObj.get(i).setVisibility(View.GONE);

                    planetScore.get(i).startAnimation(animHide);
                    planetScore.get(i).setVisibility(View.GONE);
                    if (planetLabel.get(i).getVisibility() == View.VISIBLE) {
                        planetLabel.get(i).startAnimation(animHide);
                        planetLabel.get(i).setVisibility(View.GONE);
                    }

                    translationList.add(movePlanet);
                    translationList.add(movePlanetLabel);
                }
                translation.playTogether(translationList);
                translation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(@NonNull Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(@NonNull Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(@NonNull Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(@NonNull Animator animator) {

                    }
                });
                translation.start();
                break;
        }
    }

    /**
     * Runs the launch for the current mode. Standard mode moves the rocket, bar and labels to the
     * prepared targets, with an optional point count-up. Expand mode steps the rocket planet by
     * planet, then brings in the point and coach labels. Both end by re-enabling the point label
     * and calling onAnimationEnd.
     */
    private void playAnimation() {
        switch (mode) {
            case STANDARD_MODE: {
                // prepareRocketLaunch must run first: it fills fgProgressYPosition,
                // rocketYPosition and the label Y values read below, and after a study session it
                // changes the timings.
                prepareRocketLaunch();

                // Animation for the rocket moving up
                ObjectAnimator simpleAnimatorRocket = ObjectAnimator.ofFloat(rocket, TRANSLATION_Y, rocketYPosition);
                simpleAnimatorRocket.setDuration(ROCKET_STANDARD_MODE_DURATION);

                // Animation for the foreground progress increase
                ObjectAnimator simpleAnimatorForeground = ObjectAnimator.ofFloat(fgProgressView, TRANSLATION_Y, fgProgressYPosition);
                simpleAnimatorForeground.setDuration(ROCKET_STANDARD_MODE_DURATION);

                // Animation for the point label moving up
                ObjectAnimator simpleAnimatorPointLabel = ObjectAnimator.ofFloat(pointLabelStandardMode, TRANSLATION_Y, pointLabelYPosition);
                simpleAnimatorPointLabel.setDuration(ROCKET_STANDARD_MODE_DURATION);

                // Animation for the coach label moving up
                ObjectAnimator simpleAnimatorCoachLabel = ObjectAnimator.ofFloat(coachLabelStandardMode, TRANSLATION_Y, coachLabelYPosition);
                simpleAnimatorCoachLabel.setDuration(ROCKET_STANDARD_MODE_DURATION);

                // Animation for the foreground progress increase HEIGHT
                ValueAnimator progressBarForeground = ValueAnimator.ofInt(
                        fgProgressView.getLayoutParams().height, (int) fgProgressBarValue);
                progressBarForeground.addUpdateListener(animation -> {
                    Integer value = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams lp = fgProgressView.getLayoutParams();
                    lp.height = value;
                    fgProgressView.setLayoutParams(lp);
                });
                progressBarForeground.setDuration(ROCKET_STANDARD_MODE_DURATION);

                // Each animator waits one duration and then runs for one duration: 600 + 600 ms
                // normally, or 1,000 + 1,000 ms after a study session.
                simpleAnimatorRocket.setStartDelay(ROCKET_STANDARD_MODE_DURATION);
                simpleAnimatorRocket.start();

                simpleAnimatorForeground.setStartDelay(ROCKET_STANDARD_MODE_DURATION);
                simpleAnimatorForeground.start();

                simpleAnimatorPointLabel.setStartDelay(ROCKET_STANDARD_MODE_DURATION);
                simpleAnimatorPointLabel.start();

                simpleAnimatorCoachLabel.setStartDelay(ROCKET_STANDARD_MODE_DURATION);
                simpleAnimatorCoachLabel.start();

                progressBarForeground.setStartDelay(ROCKET_STANDARD_MODE_DURATION);
                progressBarForeground.start();

                // When the rocket arrives, the study button, the retake button if offered, and the
                // finish planet animation appear.
                simpleAnimatorRocket.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(@NonNull Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(@NonNull Animator animator) {
                        studyButton.startAnimation(animShow);
                        studyButton.setVisibility(View.VISIBLE);

                        if (isShowRetakeCT) {
                            retakeCTButton.startAnimation(animShow);
                            retakeCTButton.setVisibility(View.VISIBLE);
                        }

                        startPlanetFinishCloudAnimation();
                    }

                    @Override
                    public void onAnimationCancel(@NonNull Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(@NonNull Animator animator) {

                    }
                });

                // After a point gain, the label counts up from the stored total to today's. The
                // step spreads the gain over ROCKET_STANDARD_MODE_DURATION / 50 ticks of 50 ms,
                // with at least 1 per tick. Example: a gain of 510 with the 1,000 ms duration
                // gives 510 / 20 = 25 per tick; after 21 ticks the value passes the target and is
                // clamped to it. A gain of 10 gives 0, raised to 1, so it takes 10 ticks.
                if (isAfterStudy) {
                    Log.d(TAG, "playAnimation - pointAfter: " + pointsUntilToday + " vs pointsBefore: " + previousPointsUntilToday);

                    final long pointIncrement = (pointsUntilToday - previousPointsUntilToday) /
                            (ROCKET_STANDARD_MODE_DURATION / 50);
                    long pointSafety = (pointIncrement < 1 ? 1 : pointIncrement);

                    // The count-up runs only when the previous certificate was locked; otherwise
                    // the label shows the certification test text at once and the launch is
                    // reported finished.
                    if (previousCertificate.getStatus().equals("locked")) {


                        Runnable runnableCode = new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "playAnimation - run() prevPointsToday: " +
                                        previousPointsUntilToday + " VS pointsToday: " +pointsUntilToday);
                                // Both finishing branches show the final value, switch to the
                                // certification test text when the current certificate is not
                                // locked, re-enable the label and notify the host with false.
                                // previousPointsUntilToday is changed by this loop, so afterwards
                                // it no longer holds the stored total.
                                if (previousPointsUntilToday == pointsUntilToday) {
                                    String formattedNumber = String.format("%,d", previousPointsUntilToday);
                                    pointLabelStandardMode.labelTitle.setText(formattedNumber);
                                    if (!certificate.getStatus().equals("locked")) {
                                        pointLabelStandardMode.labelTitle.setText(context.getString(R.string.certification_test));
                                    }
                                    Log.d(TAG, "run 1 - pointLabelStandardMode - clickable true");
                                    customViewEnable(pointLabelStandardMode, true);
                                    viewManagerListener.onAnimationEnd(false);
                                    pointsHandler.removeCallbacks(this);

                                } else if (previousPointsUntilToday > pointsUntilToday) {
                                    previousPointsUntilToday = pointsUntilToday;
                                    String formattedNumber = String.format("%,d", previousPointsUntilToday);
                                    pointLabelStandardMode.labelTitle.setText(formattedNumber);
                                    if (!certificate.getStatus().equals("locked")) {
                                        pointLabelStandardMode.labelTitle.setText(context.getString(R.string.certification_test));
                                    }
                                    Log.d(TAG, "run 2 - pointLabelStandardMode - clickable true");
                                    customViewEnable(pointLabelStandardMode, true);
                                    viewManagerListener.onAnimationEnd(false);

                                    pointsHandler.removeCallbacks(this);

                                } else {
                                    // Not there yet: add one step and run again in 50 ms on the
                                    // same handler.
                                    previousPointsUntilToday += (int) pointSafety;
                                    String formattedNumber = String.format("%,d", previousPointsUntilToday);
                                    pointLabelStandardMode.labelTitle.setText(formattedNumber);
                                    pointsHandler.postDelayed(this, 50);
                                }
                            }
                        };
                        // Starts on the next loop pass, at the same time as the delayed rocket
                        // animators are waiting.
                        pointsHandler.postDelayed(runnableCode, 0);
                    } else {
                        pointLabelStandardMode.labelTitle.setText(context.getString(R.string.certification_test));
                        customViewEnable(pointLabelStandardMode, true);
                        viewManagerListener.onAnimationEnd(false);
                    }
                }

                // Control on the point label movement
                ObjectAnimator simpleAnimatorPointLabelX = ObjectAnimator.ofFloat(pointLabelStandardMode, TRANSLATION_X, pointLabelXPosition);
                simpleAnimatorPointLabelX.setDuration(LABEL_MOVED_STANDARD_MODE_DURATION);
                simpleAnimatorPointLabelX.setStartDelay(POINT_LABEL_STANDARD_MODE_DELAY);
                simpleAnimatorPointLabelX.start();

                ObjectAnimator simpleAnimatorCoachLabelX = ObjectAnimator.ofFloat(coachLabelStandardMode, TRANSLATION_X, coachLabelXPosition);
                simpleAnimatorCoachLabelX.setDuration(LABEL_MOVED_STANDARD_MODE_DURATION);
                simpleAnimatorCoachLabelX.setStartDelay(COACH_LABEL_STANDARD_MODE_DELAY);
                simpleAnimatorCoachLabelX.start();
                simpleAnimatorCoachLabelX.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(@NonNull Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(@NonNull Animator animation) {
                        // Without a count-up, the coach label's arrival ends the launch. After a
                        // study session, the count-up runnable or the non-locked branch re-enables
                        // the label and notifies the host instead.
                        if (!isAfterStudy) {
                            Log.d(TAG, "end - pointLabelStandardMode - state enable: " + true);
                            customViewEnable(pointLabelStandardMode, true);
                            viewManagerListener.onAnimationEnd(false);
                        }
                    }

                    @Override
                    public void onAnimationCancel(@NonNull Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(@NonNull Animator animation) {

                    }
                });
                break;
            }

            // The whole expand launch is posted 500 ms later on rocketLaunch, after the layout
            // pass has started the bar, planet and container animations.
            case EXPAND_MODE :
                prepareRocketLaunch();

                // DELAY THE ANIMATION
                rocketLaunch.postDelayed(() -> {
                    // not mastery test will be move to the last value
                    AnimatorSet rocketUp = new AnimatorSet();
                    AnimatorSet moveBackgroundProgressBar = new AnimatorSet();
                    AnimatorSet setInHeightBackgroundProgressBar = new AnimatorSet();
                    List<Animator> animatorListToUp = new ArrayList<>();
                    List<Animator> moveBackgroundList = new ArrayList<>();
                    List<Animator> listSetInHeightBackgroundProgressBar = new ArrayList<>();

                    // getTotalLockedMTPlanet counts every uncompleted planet (locked, open or
                    // failed), so the loop below steps through the first size-minus-count indices.
                    // With four planets of which two are uncompleted, it builds steps for indices
                    // 0 and 1.
                    int lastLockedPlanetIndex = getTotalLockedMTPlanet();
                    int lockedPlanetFirstIndex = getFirstLockedMTPlanet();

                    // Heights are tracked so each step animates from the previous height.
                    // heightValNow works out to the bar start each time, up to integer truncation:
                    // start - base + base on the first step, then target + (start - target)
                    // afterwards. Each step's height therefore becomes the start minus that step's
                    // target.
                    int initialHeightAnimRocket = (int) (startPlanetYPosition -
                            (rocket.getLayoutParams().height / 1.42f));
                    float yPositionTarget;
                    int heightToGreat = (int) (rocket.getLayoutParams().height / 1.42f);
                    float heightValNow;
                    int normalizePointValue = 0;
                    if (masteryTest.size() > 0) {
                        Log.d(TAG, "playAnimation - total mt: " + planetObj.size()  +
                                " VS total locked mt: " + lastLockedPlanetIndex);
                        // main animation for up and down of background
                        for (int i = 0; i < planetObj.size() - lastLockedPlanetIndex; i++) {
                            Log.d(TAG, "playAnimation - planetName: " + planetObj.get(i).model.getName());
                            int[] arrHeight = new int[2];
                            // Uses the same weighted running total as adjustMTPlanetPosition, so
                            // each step's target matches the bar point of the planet it reaches.
                            normalizePointValue = normalizePointValue + planetObj.get(i).pointsToUnlocked;
                            normalizePointValue = normalizePointValue + margin;
                            float normalizeFinalPointValue = (((float) sumOfMTPoints - normalizePointValue) / sumOfMTPoints);
                            float percent = normalizeFinalPointValue * 100;
                            float position = (percent / 100) * bgProgressBarValue;

                            // add all - final total Y position to complete all MT Planet
                            yPositionTarget = (position + bgProgressYPosition) - (rocket.getLayoutParams().height / 1.42f);
                            // The rocket's top stays an eighth of its height above the bar top, as
                            // in adjustPosition.
                            ObjectAnimator rocketMove = ObjectAnimator.ofFloat(rocket, TRANSLATION_Y, yPositionTarget - (rocket.getLayoutParams().height / 8f));
                            rocketMove.setDuration(500);
                            rocketMove.setStartDelay(200);
                            animatorListToUp.add(rocketMove);

                            // move the background progress bar to each up with 200 delay
                            ObjectAnimator moveBackgroundProgressObj = ObjectAnimator.ofFloat(fgProgressView, TRANSLATION_Y, yPositionTarget);
                            moveBackgroundProgressObj.setDuration(500);
                            moveBackgroundProgressObj.setStartDelay(200);
                            moveBackgroundList.add(moveBackgroundProgressObj);

                            // calculating the foreground progress bar
                            arrHeight[0] = heightToGreat;
                            heightValNow = initialHeightAnimRocket + heightToGreat;
                            heightToGreat = (int) heightValNow - ((int) yPositionTarget);
                            arrHeight[1] = heightToGreat;

                            // progress update setup to each up animation with 200 delay
                            ValueAnimator progressBarForeground = ValueAnimator.ofInt(arrHeight);
                            progressBarForeground.addUpdateListener(animation -> {
                                Integer value = (Integer) animation.getAnimatedValue();
                                ViewGroup.LayoutParams lp = fgProgressView.getLayoutParams();
                                lp.height = value;
                                fgProgressView.setLayoutParams(lp);
                            });
                            progressBarForeground.setDuration(500);
                            progressBarForeground.setStartDelay(200);

                            // add all update animation that responsible to update height of progress background
                            listSetInHeightBackgroundProgressBar.add(progressBarForeground);
                            // The next step's height starts from this step's target.
                            initialHeightAnimRocket = (int) yPositionTarget;
                        }

                        // The last step lands inside the segment of the first uncompleted planet.
                        // It moves down from lastYPositionTarget by lastFgProgressHeightTarget
                        // times the share still missing, pointsRemainToNextMt /
                        // pointsToUnlockedMT. Example: 10,000 to unlock with 2,500 remaining gives
                        // 0.25, a quarter of the segment below the planet. With no uncompleted
                        // planet, getFirstLockedMTPlanet returns 0, so planet 0's values are used.
                        int[] arrHeight = new int[2];
                        int pointsToUnlockedMT = planetObj.get(lockedPlanetFirstIndex).model.getPointsToUnlockedMT();
                        int currentPoints = pointsToUnlockedMT - pointsRemainToNextMt;
                        float normalizeFinalPointValue = ((float) (pointsToUnlockedMT - currentPoints) / pointsToUnlockedMT);
                        float percent = normalizeFinalPointValue * 100;
                        float position = (percent / 100) * lastFgProgressHeightTarget;
                        yPositionTarget = lastYPositionTarget + position;
                        final float currentYPosition = yPositionTarget;

                        Log.d(TAG, "playAnimation pointsToUnlockedMT: " + pointsToUnlockedMT  + " | currentPoints: " + currentPoints +
                        " | position: " + percent + " | percent: " + position);

                        // place the coach icon and the label relative to the point label
                        coachIconYPosition = pointLabelExpandMode.getMeasuredHeight() + yPositionTarget
                                + ViewUtil.dpToPx(context, 5);
                        coachIconXPosition = pointLabelXPosition - (coachIcon.getLayoutParams().width / 7f);
                        coachLabelXPosition = coachIconXPosition + (coachIcon.getLayoutParams().width / 2f);
                        coachLabelYPosition = coachIconYPosition + (coachIcon.getLayoutParams().height / 2f) -
                                (coachLabelExpandMode.getLayoutParams().height / 2f);

                        // main animation for up and down of background
                        ObjectAnimator rocketMove = ObjectAnimator.ofFloat(rocket, TRANSLATION_Y, yPositionTarget - (rocket.getLayoutParams().height / 8f));
                        rocketMove.setDuration(500);
                        rocketMove.setStartDelay(200);
                        animatorListToUp.add(rocketMove);

                        ObjectAnimator moveBackgroundProgressObj = ObjectAnimator.ofFloat(fgProgressView, TRANSLATION_Y, yPositionTarget);
                        moveBackgroundProgressObj.setDuration(500);
                        moveBackgroundProgressObj.setStartDelay(200);
                        moveBackgroundList.add(moveBackgroundProgressObj);

                        // calculating the foreground progress bar
                        arrHeight[0] = heightToGreat;
                        heightValNow = initialHeightAnimRocket + heightToGreat;
                        heightToGreat = (int) heightValNow - ((int) yPositionTarget);
                        arrHeight[1] = (heightToGreat);

                        // progress update setup to each up animation with 200 delay
                        ValueAnimator progressBarForeground = ValueAnimator.ofInt(arrHeight);
                        progressBarForeground.addUpdateListener(animation -> {
                            Integer value = (Integer) animation.getAnimatedValue();
                            ViewGroup.LayoutParams lp = fgProgressView.getLayoutParams();
                            lp.height = value;
                            fgProgressView.setLayoutParams(lp);
                        });
                        progressBarForeground.setDuration(500);
                        progressBarForeground.setStartDelay(200);

                        // add all update animation that responsible to update height of progress background
                        listSetInHeightBackgroundProgressBar.add(progressBarForeground);

                        // Each step reveals the label of the planet with the same index when it
                        // starts: passed, open and failed labels fade in, and passed or failed
                        // planets also show their score. The final step's index equals the number
                        // of completed steps, so it can reveal the first uncompleted planet's
                        // label, and the bounds check skips an index past the list.
                        for (int i = 0; i < animatorListToUp.size(); i++) {
                            int finalI = i;
                            animatorListToUp.get(i).addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(@NonNull Animator animator) {
                                    if (finalI < planetLabel.size()) {
                                        String status = planetObj.get(finalI).model.getStatus();
                                        Label label = planetLabel.get(finalI);
                                        TextView scoreView = planetScore.get(finalI);
                                        switch (status) {
                                            case "passed":
                                            case "open":
                                            case "failed":
                                                label.setVisibility(View.VISIBLE);
                                                label.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
                                                label.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                                                    @Override
                                                    public void onAnimationStart(Animation animation) {
                                                        isLabelAnimRun = true;
                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animation animation) {
                                                        isLabelAnimRun = false;
                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animation animation) {

                                                    }
                                                });

                                                if (status.equals("passed") || status.equals("failed")) {
                                                    scoreView.setVisibility(View.VISIBLE);
                                                    scoreView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
                                                }
                                                break;
                                        }
                                    }
                                }

                                // getLocalVisibleRect returns false when no part of the rocket is
                                // on screen. The scroll then puts the rocket two thirds of a
                                // screen below the top of the view. Example: rocket Y 2,500 and a
                                // 2,100 px screen scroll to 2,500 - 1,400 = 1,100.
                                @Override
                                public void onAnimationEnd(@NonNull Animator animator) {

                                    // Obtain the visible area rectangle of the view
                                    Rect visibleRect = new Rect();
                                    customScrollView.getHitRect(visibleRect);

                                    // Check if the view is within the visible area
                                    if (rocket.getLocalVisibleRect(visibleRect)) {
                                        // View is visible (fully or partially) within the scrollable container
                                        Log.d(TAG, "rocket is visible");
                                    } else {
                                        Log.d(TAG, "rocket is invisible");
                                        // View is completely out of the visible area of the container
                                        // Scrolling to the view within the container
                                        int heightScreen = context.getResources().getDisplayMetrics().heightPixels;
                                        int yPositionToScroll = (int) rocket.getY() -
                                                ((heightScreen * 2)/3);
                                        customScrollView.smoothScrollTo(0, yPositionToScroll);
                                    }
                                }

                                @Override
                                public void onAnimationCancel(@NonNull Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(@NonNull Animator animator) {

                                }
                            });
                        }

                        // set-up animation play sequentially
                        rocketUp.playSequentially(animatorListToUp);
                        moveBackgroundProgressBar.playSequentially(moveBackgroundList);
                        setInHeightBackgroundProgressBar.playSequentially(listSetInHeightBackgroundProgressBar);

                        rocketUp.start();
                        moveBackgroundProgressBar.start();
                        setInHeightBackgroundProgressBar.start();

                        rocketUp.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(@NonNull Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(@NonNull Animator animation) {
                                Log.d(TAG, "onAnimationEnd - pointsRemainToNextMt: " + pointsRemainToNextMt);
                                // ONLY WHEN POINTS ON REMAIN TO NEXT MT is not ZERO
                                if (pointsRemainToNextMt != 0) {
                                    ObjectAnimator simpleAnimatorPointLabelX = ObjectAnimator.ofFloat(pointLabelExpandMode,
                                            TRANSLATION_X, pointLabelXPosition);
                                    simpleAnimatorPointLabelX.setDuration(300);
                                    simpleAnimatorPointLabelX.start();
                                }

                                ObjectAnimator simpleAnimatorPointLabelY = ObjectAnimator.ofFloat(pointLabelExpandMode,
                                        TRANSLATION_Y, currentYPosition);
                                simpleAnimatorPointLabelY.setDuration(0);
                                simpleAnimatorPointLabelY.start();

                                Log.d(TAG, "onAnimationEnd - pointLabelExpandMode height param: " +
                                        pointLabelExpandMode.getLayoutParams().height + " | measure: " +
                                        pointLabelExpandMode.getMeasuredHeight() + " | height: " +
                                        pointLabelExpandMode.getHeight());

                                // move the coach icon: Y first, then X
                                ObjectAnimator simpleAnimatorCoachIconY = ObjectAnimator.ofFloat(coachIcon, TRANSLATION_Y, coachIconYPosition);
                                simpleAnimatorCoachIconY.setDuration(0);
                                simpleAnimatorCoachIconY.start();
                                ObjectAnimator simpleAnimatorCoachIconX = ObjectAnimator.ofFloat(coachIcon, TRANSLATION_X, coachIconXPosition);
                                simpleAnimatorCoachIconX.setDuration(300);
                                simpleAnimatorCoachIconX.start();

                                // move the coach label: Y first, then X
                                ObjectAnimator simpleAnimatorCoachLabelY = ObjectAnimator.ofFloat(coachLabelExpandMode, TRANSLATION_Y, coachLabelYPosition);
                                simpleAnimatorCoachLabelY.setDuration(0);
                                simpleAnimatorCoachLabelY.start();
                                ObjectAnimator simpleAnimatorCoachLabelX = ObjectAnimator.ofFloat(coachLabelExpandMode, TRANSLATION_X, coachLabelXPosition);
                                simpleAnimatorCoachLabelX.setDuration(300);
                                simpleAnimatorCoachLabelX.start();
                                // The coach label's slide ends the expand launch: the coach icon
                                // and point label are enabled and the host is notified with true.
                                simpleAnimatorCoachLabelX.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(@NonNull Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd(@NonNull Animator animator) {
                                        coachIcon.setEnabled(true);
                                        customViewEnable(pointLabelExpandMode, true);
                                        viewManagerListener.onAnimationEnd(true);
                                    }

                                    @Override
                                    public void onAnimationCancel(@NonNull Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(@NonNull Animator animator) {

                                    }
                                });

                                // The finish planet animation plays only for a passed certificate;
                                // see startPlanetFinishCloudAnimation.
                                startPlanetFinishCloudAnimation();

                                // scroll back to the top when the certificate is not locked
                                if (!certificate.getStatus().equalsIgnoreCase("locked")) {
                                    ObjectAnimator animator = ObjectAnimator.ofInt(customScrollView, "scrollY",
                                            customScrollView.getTop());
                                    animator.setDuration(500);
                                    animator.start();
                                }

                                // Set visible for study button and retake CT (if any)
                                studyButton.setVisibility(View.VISIBLE);
                                studyButton.startAnimation(animShow);

                                if (isShowRetakeCT) {
                                    retakeCTButton.setVisibility(View.VISIBLE);
                                    retakeCTButton.startAnimation(animShow);
                                }
                            }

                            @Override
                            public void onAnimationCancel(@NonNull Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(@NonNull Animator animator) {

                            }
                        });
                    } else {
                        // default movement for the rocket
                        ObjectAnimator simpleAnimatorRocket = ObjectAnimator.ofFloat(rocket, TRANSLATION_Y,
                                fgProgressYPosition - (rocket.getLayoutParams().height / 8f));
                        simpleAnimatorRocket.setDuration(500);
                        simpleAnimatorRocket.setStartDelay(200);
                        animatorListToUp.add(simpleAnimatorRocket);

                        // default movement background progress
                        ObjectAnimator simpleAnimatorProgressBackground = ObjectAnimator.ofFloat(fgProgressView, TRANSLATION_Y, fgProgressYPosition);
                        simpleAnimatorProgressBackground.setDuration(500);
                        simpleAnimatorProgressBackground.setStartDelay(200);
                        moveBackgroundList.add(simpleAnimatorProgressBackground);

                        int[] arrHeight = new int[2];
                        int defaultHeightProgressVal = (int) startPlanetYPosition - (int) fgProgressYPosition;
                        arrHeight[0] = fgProgressView.getLayoutParams().height;
                        arrHeight[1] = defaultHeightProgressVal;
                        // default movement foreground progress with updating height value
                        ValueAnimator progressBarBackground = ValueAnimator.ofInt(arrHeight);
                        progressBarBackground.addUpdateListener(animation -> {
                            Integer value = (Integer) animation.getAnimatedValue();

                            ViewGroup.LayoutParams lp = fgProgressView.getLayoutParams();
                            lp.height = value;
                            fgProgressView.setLayoutParams(lp);
                        });
                        progressBarBackground.setDuration(500);
                        progressBarBackground.setStartDelay(200);
                        listSetInHeightBackgroundProgressBar.add(progressBarBackground);

                        // start the animation start from top to down
                        rocketUp.playSequentially(animatorListToUp);
                        moveBackgroundProgressBar.playSequentially(moveBackgroundList);
                        setInHeightBackgroundProgressBar.playSequentially(listSetInHeightBackgroundProgressBar);
                        rocketUp.start();
                        moveBackgroundProgressBar.start();
                        setInHeightBackgroundProgressBar.start();

                        // setup for the coach icon here
                        rocketUp.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(@NonNull Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(@NonNull Animator animation) {
                                // The point label target is half the scroll view's width plus a
                                // third of the rocket's width; it uses laid-out widths, which
                                // exist once the launch runs.
                                float pointLabelTargetX = customScrollView.getWidth() / 2f + (rocket.getWidth()/3f);

                                ObjectAnimator simpleAnimatorPointLabelY = ObjectAnimator.ofFloat(pointLabelExpandMode,
                                        TRANSLATION_Y, fgProgressYPosition);
                                simpleAnimatorPointLabelY.setDuration(0);
                                simpleAnimatorPointLabelY.start();

                                if (pointsRemainToNextMt != 0) {
                                    ObjectAnimator simpleAnimatorPointLabelX = ObjectAnimator.ofFloat(pointLabelExpandMode,
                                            TRANSLATION_X, pointLabelTargetX);
                                    simpleAnimatorPointLabelX.setDuration(300);
                                    simpleAnimatorPointLabelX.start();
                                }

                                // The coach icon and label follow the same offsets as the
                                // mastery-test branch, measured from the bar top instead of a
                                // segment target.
                                coachIconXPosition = pointLabelTargetX - (coachIcon.getLayoutParams().width / 7f);

                                // move the coach icon: Y first, then X
                                ObjectAnimator simpleAnimatorCoachIconY = ObjectAnimator.ofFloat(coachIcon, TRANSLATION_Y,
                                        fgProgressYPosition + pointLabelExpandMode.getMeasuredHeight()
                                                + ViewUtil.dpToPx(context, 5));
                                simpleAnimatorCoachIconY.setDuration(0);
                                simpleAnimatorCoachIconY.start();
                                ObjectAnimator simpleAnimatorCoachIconX = ObjectAnimator.ofFloat(coachIcon, TRANSLATION_X, coachIconXPosition);
                                simpleAnimatorCoachIconX.setDuration(300);
                                simpleAnimatorCoachIconX.start();

                                // move the coach label: Y first, then X
                                ObjectAnimator simpleAnimatorCoachLabelY = ObjectAnimator.ofFloat(coachLabelExpandMode,
                                        TRANSLATION_Y, fgProgressYPosition + (coachIcon.getLayoutParams().height / 2f) -
                                                (coachLabelExpandMode.getLayoutParams().height / 2f));
                                simpleAnimatorCoachLabelY.setDuration(0);
                                simpleAnimatorCoachLabelY.start();
                                ObjectAnimator simpleAnimatorCoachLabelX = ObjectAnimator.ofFloat(coachLabelExpandMode, TRANSLATION_X,
                                        coachIconXPosition - (coachIcon.getLayoutParams().width / 2f));
                                simpleAnimatorCoachLabelX.setDuration(300);
                                simpleAnimatorCoachLabelX.start();
                                simpleAnimatorCoachLabelX.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(@NonNull Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd(@NonNull Animator animator) {
                                        coachIcon.setEnabled(true);
                                        customViewEnable(pointLabelExpandMode, true);
                                        viewManagerListener.onAnimationEnd(true);
                                    }

                                    @Override
                                    public void onAnimationCancel(@NonNull Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(@NonNull Animator animator) {

                                    }
                                });

                                startPlanetFinishCloudAnimation();

                                // scroll back to the top when the certificate is not locked
                                if (!certificate.getStatus().equalsIgnoreCase("locked")) {
                                    ObjectAnimator animator = ObjectAnimator.ofInt(customScrollView, "scrollY",
                                            customScrollView.getTop());
                                    animator.setDuration(500);
                                    animator.start();
                                }

                                // Set visible for study button and retake CT (if any)
                                studyButton.setVisibility(View.VISIBLE);
                                studyButton.startAnimation(animShow);

                                if (isShowRetakeCT) {
                                    retakeCTButton.setVisibility(View.VISIBLE);
                                    retakeCTButton.startAnimation(animShow);
                                }
                            }

                            @Override
                            public void onAnimationCancel(@NonNull Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(@NonNull Animator animator) {

                            }
                        });
                    }
                }, 500);
                break;
        }
    }

    /**
     * Turns point totals into target positions before a launch and sets the per-mode visibility
     * and enabled state of the labels, coach views and top row.
     */
    private void prepareRocketLaunch() {
        switch (mode) {
            case EXPAND_MODE:
                // Disable the point label
                customViewEnable(pointLabelExpandMode, false);

                // Hide coach label if coach is unavailable
                if (!live.isNeoLive()) {
                    coachLabelExpandMode.setVisibility(View.INVISIBLE);
                    coachLabelExpandMode.setEnabled(false);
                    coachIcon.setVisibility(View.INVISIBLE);
                } else {
                    coachLabelExpandMode.setVisibility(View.VISIBLE);
                    coachLabelExpandMode.setEnabled(true);
                    coachIcon.setVisibility(View.VISIBLE);
                }

                // Point Label
                if (isShowLabelNextPointMT() || isShowLabelNextPointCT()) {
                    String formattedNumber = String.format("%,d", pointsRemainToNextMt);
                    pointLabelExpandMode.setTitle(formattedNumber + " points");

                    if (isShowLabelNextPointMT()) {
                        pointLabelExpandMode.setSubtitle("to next Mastery Test");
                    } else {
                        pointLabelExpandMode.setSubtitle("to unlock Certification Test");
                    }
                }

                // Implement Reposition rocket & Progress Bar depends on Mastery Test
                if (masteryTest.size() > 0) {
                    float rocketHeightTotal = rocket.getLayoutParams().height;
                    float planetStartHeightTotal = planetObj.get(0).getLayoutParams().height;

                    // Progress Bar location
                    // normalize Down Rocket - (50% - 50% = 0)
                    // normalize Down Rocket - (50% - 25px = 0.x%)
                    int progressNormalizeDownRocketHeight = (int) ((((float) pointsUntilToday / pointsToPass) - (rocketHeightTotal -
                            planetStartHeightTotal)) * 100 / 100);
                    fgProgressBarValue = progressNormalizeDownRocketHeight * bgProgressBarValue;
                    fgProgressYPosition = bgProgressYPosition + (bgProgressBarValue - fgProgressBarValue);

                    // re-adjustment of planet and rocket
                    adjustMTPlanetPosition();
                } else {
                    // The bar height is the base from adjustPosition plus the point share of
                    // bgProgressBarValue. Example: base 100, range 1,000 and 30,000 of 40,000
                    // points give 100 + 750 = 850. The pointsToPass check avoids a division by
                    // zero.
                    if (pointsToPass > 0) {
                        float normalizePointValue = ((float) pointsUntilToday / pointsToPass);
                        float percent = normalizePointValue * 100;
                        float position = (percent / 100) * bgProgressBarValue;

                        // foreground progress bar + rocket base value
                        fgProgressBarValue += position;
                    }
                    // With no points, or no pointsToPass, the bar keeps its base height and the
                    // rocket stays at the start.
                    fgProgressYPosition = (startPlanetYPosition - fgProgressBarValue);
                }
                break;

            case STANDARD_MODE:
                // Hide coach label if coach is unavailable
                if (!live.isNeoLive()) {
                    coachLabelStandardMode.setVisibility(View.INVISIBLE);
                }

                // The heart appears only when isButtonVisible is true, and the bubble and text
                // only when the button is also enabled. The countdown appears only when there is
                // remaining lock time, given in seconds since startMyLessonsCountdown multiplies
                // it by 1,000.
                if (myLessons.isButtonVisible()) {
                    myLessonsLove.setVisibility(View.VISIBLE);
                    myLessonsLove.startAnimation(animShow);

                    if (myLessons.isButtonEnable()) {
                        myLessonsTextLabel.setVisibility(View.VISIBLE);
                        myLessonsLabel.setVisibility(View.VISIBLE);
                        myLessonsLabel.startAnimation(animShow);

                        if (myLessons.getRemainingTimeToLockMyLesson() > 0) {
                            myLessonsCountdown.setVisibility(View.VISIBLE);
                            myLessonsCountdown.startAnimation(animShow);
                            startMyLessonsCountdown(myLessons.getRemainingTimeToLockMyLesson());
                        }

                    }
                }

                Log.d(TAG, "prepareRocketLaunch - isAfterStudy: " + isAfterStudy);
                // pre-position
                if (isAfterStudy) {
                    LABEL_MOVED_STANDARD_MODE_DURATION = 0;
                    POINT_LABEL_STANDARD_MODE_DELAY = 0;
                    COACH_LABEL_STANDARD_MODE_DELAY = 0;
                    ROCKET_STANDARD_MODE_DURATION = 1000;

                    // content
                    float normalizePointValue = ((float) previousPointsUntilToday / pointsToPass);
                    float percent = normalizePointValue * 100;
                    float percentNormalized = (percent / 100) * bgProgressBarValue;
                    percentNormalized = fgProgressBarValue + percentNormalized;
                    float percentPositionNormalized = startPlanetYPosition - percentNormalized;

                    // foreground progress bar
                    ViewGroup.LayoutParams lp = fgProgressView.getLayoutParams();
                    // lp is the same params object that getLayoutParams returns, so the height
                    // written through it takes effect when lp is set back.
                    fgProgressView.getLayoutParams().height = (int) percentNormalized;
                    fgProgressView.setLayoutParams(lp);
                    fgProgressView.setY(percentPositionNormalized);

                    // rocket
                    rocket.setY(percentPositionNormalized - (rocket.getLayoutParams().height / 8f));

                    // point label standard mode
                    pointLabelStandardMode.setY(percentPositionNormalized);

                    // The compact coach label follows 2 dp below the point label, as in the layout
                    // pass.
                    coachLabelStandardMode.setY(percentPositionNormalized + pointLabelStandardMode.getMeasuredHeight()
                            + ViewUtil.dpToPx(context, 2));

                    Log.d(TAG, "prepareRocketLaunch - Y position is updated");
                }

                // Today's points are added to the base height the same way, and fgProgressBarValue
                // still holds the base at this point because the block above used a local value.
                // Example: 30,000 of 40,000 with range 900 adds 675, for 775 px.
                if (pointsUntilToday > 0) {
                    float normalizePointValue = ((float) pointsUntilToday / pointsToPass);
                    float percent = normalizePointValue * 100;
                    float position = (percent / 100) * bgProgressBarValue;

                    // foreground progress bar + rocket base value
                    fgProgressBarValue += position;

                    Log.d(TAG, "prepareRocketLaunch - pointToday: " + pointsUntilToday +
                            " | pointPass: " + pointsToPass + " | backgroundVal: " + bgProgressBarValue +
                            " | foregroundVal: " + fgProgressBarValue);
                }

                // The point label shares the bar top, the coach label sits 2 dp below the point
                // label, and the rocket's top is an eighth of its height above the bar top.
                fgProgressYPosition = ((startPlanetYPosition - fgProgressBarValue));
                pointLabelYPosition = fgProgressYPosition;
                coachLabelYPosition = fgProgressYPosition +
                        pointLabelStandardMode.getMeasuredHeight() + ViewUtil.dpToPx(context, 2);
                rocketYPosition = (int) fgProgressYPosition - (rocket.getLayoutParams().height / 8f);

                // Disable the point label
                customViewEnable(pointLabelStandardMode, false);
                Log.d(TAG, "pointLabelStandardMode - clickable false");
                break;
        }
    }

    /**
     * Returns the index of the first locked, open or failed test, or 0 when every test is
     * completed or the list is empty.
     */
    private int getFirstLockedMTPlanet() {
        for (int i = 0; i < masteryTest.size(); i++) {
            if (isMTUncompleted(masteryTest.get(i).getStatus())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Counts the locked, open or failed tests; only the size of the index list is returned.
     */
    private int getTotalLockedMTPlanet() {
        List<Integer> lockedPlanetIndex = new ArrayList<>();
        for (int i = 0; i < masteryTest.size(); i++) {
            if (isMTUncompleted(masteryTest.get(i).getStatus())) {
                lockedPlanetIndex.add(i);
            }
        }
        return lockedPlanetIndex.size();
    }

    /**
     * Treats exactly "locked", "open" and "failed" as uncompleted, compared case-sensitively.
     */
    private boolean isMTUncompleted(String status) {
        // Mastery Test is locked, open or failed
        return status.equals("locked") || status.equals("open") || status.equals("failed");
    }

    private boolean isMTPassed(String status) {
        return status.equals("passed");
    }

    /**
     * Scans tests in order: it stops with false at the first "review" or "failed", and with true
     * at the first "locked". Other statuses, including "open", are passed over. Examples: passed,
     * open, locked gives true; passed, failed, locked gives false; passed, passed gives false.
     */
    private boolean isShowLabelNextPointMT() {
        boolean isLabelNextMTAvailable = false;
        for (int i = 0; i < masteryTest.size(); i++) {
            String masteryTestStatus = masteryTest.get(i).getStatus();

            if (masteryTestStatus.equalsIgnoreCase("review") || masteryTestStatus.equalsIgnoreCase("failed")) {
                break;
            }

            if (masteryTestStatus.equalsIgnoreCase("locked")) {
                isLabelNextMTAvailable = true;
                break;
            }
        }

        return isLabelNextMTAvailable;
    }

    /**
     * True only when the last test is passed and today's points are still below pointsToPass;
     * false for an empty list.
     */
    private boolean isShowLabelNextPointCT() {
        // last mastery test passed but not enough points to pass yet
        return masteryTest.size() > 0 && masteryTest.get(masteryTest.size() - 1).getStatus().equals("passed") &&
                pointsUntilToday < pointsToPass;
    }

    /**
     * Sets clickable and enabled together, so the view neither receives taps nor shows an enabled
     * state.
     */
    private void customViewEnable(View view, boolean state) {
        view.setClickable(state);
        view.setEnabled(state);
    }

    /**
     * duration is in seconds, and the timer ticks every second. Example: 3,725,000 ms left prints
     * 01:02:05. Hours are not wrapped, so 90,000 s prints 25:00:00.
     */
    private void startMyLessonsCountdown(long duration) {
        stopMyLessonsCountdown();  // Stop any existing timer

        myLessonsCountdownTimer = new CountDownTimer(duration * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Update UI on each tick

                Log.d(TAG, "onTick: " + millisUntilFinished);

                // Minutes and seconds are the totals minus the whole hours and whole minutes
                // already counted, which keeps them in 0 to 59.
                myLessonsCountdown.setText(String.format(
                        "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                ));
            }

            @Override
            public void onFinish() {
                myLessonsCountdownTimer.cancel();

                // When the lock time runs out, the host is asked to refresh, which can lead to a
                // new init with fresh data.
                viewManagerListener.onRefreshHomeScreen();
            }
        }.start();
    }

    /**
     * Public so the host can stop the timer, for example when it leaves the screen; it is safe to
     * call when no timer exists.
     */
    public void stopMyLessonsCountdown() {
        if (myLessonsCountdownTimer != null) {
            myLessonsCountdownTimer.cancel();
            myLessonsCountdownTimer = null;
        }
    }

    /**
     * The finish planet animation plays only when the certificate status is "passed", ignoring
     * case.
     */
    private void startPlanetFinishCloudAnimation() {
        if(certificate.getStatus().equalsIgnoreCase("passed")) {
            planetFinish.playAnimation();
        }
    }

    /**
     * Swaps the logo, its padding and the rocket's Lottie animation file for the plan, using the
     * same paddings as init, then loops the rocket animation endlessly. It must be called after
     * init, which creates neoIcon and rocket.
     */
    public void customViewsBasedOnCertPlan(String certPlan) {
        if (certPlan != null && certPlan.equalsIgnoreCase("neojr_plus")) {
            neoIcon.setImageResource(R.drawable.ic_neo_jr_logo);
            neoIcon.setPadding(
                    ViewUtil.dpToPx(context, 2),
                    ViewUtil.dpToPx(context, 10),
                    ViewUtil.dpToPx(context, 2),
                    ViewUtil.dpToPx(context, 10));

            rocket.setAnimation("neo_jr_rocket.json");
        } else {
            neoIcon.setImageResource(R.drawable.logo_neo);
            neoIcon.setPadding(
                    ViewUtil.dpToPx(context, 6),
                    ViewUtil.dpToPx(context, 14),
                    ViewUtil.dpToPx(context, 6),
                    ViewUtil.dpToPx(context, 14));

            rocket.setAnimation("rocket.json");
        }
        rocket.setRepeatCount(LottieDrawable.INFINITE);
        rocket.playAnimation();
    }

    /**
     * Gives a view a 3 px outline in one of four named colours; any other name, matched
     * case-sensitively, falls back to black1. The GradientDrawable has no fill set, so only the
     * stroke is drawn.
     */
    private void addBorderToView(View view, String theColor) {
        int getColorInt = context.getResources().getColor(R.color.black1);
        switch (theColor) {
            case "yellow":
                getColorInt = context.getResources().getColor(R.color.neo_yellow);
                break;

            case "green":
                getColorInt = context.getResources().getColor(R.color.green_dyned);
                break;

            case "red":
                getColorInt = context.getResources().getColor(R.color.red);
                break;

            case "blue":
                getColorInt = context.getResources().getColor(R.color.blue_dyned);
                break;
        }

        Drawable myDrawable = new GradientDrawable();
        GradientDrawable gd = (GradientDrawable)myDrawable;
        gd.setStroke(3, getColorInt);

        view.setBackground(myDrawable);
    }

    /**
     * Adds a full-width view outlined in green to the container. Its height comes from the
     * yPosition argument and its top from foregroundHeight.
     */
    private void addShadowForegroundProgress(int yPosition, float foregroundHeight) {
        View view = new View(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                yPosition
        ));
        view.setY(foregroundHeight);

        addBorderToView(view, "green");

        container.addView(view);
    }
}
