/*
 * Builds a full-screen results layout entirely in code and then drives its animations and sounds.
 * The layout holds a logo, a close icon, repeat and next buttons, a Lottie wave circle with a
 * score counter, a star burst, a rocket, a dimmed heart layer and a top overlay. The constructor
 * reads the screen size. init creates every view, registers it in viewMap, positions the views in
 * map order and attaches them to a container, which addToRoot then places in a caller's layout.
 * Positions computed during layout are kept in fields for the rocket methods, and completion is
 * reported through SummaryNeoJRListener.
 */
package com.belnenex.nsa.manager;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.airbnb.lottie.LottieAnimationView;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.ViewUtil;
import com.belnenex.nsa.viewmodel.Rocket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance owns one container. Every view field stays null until init runs, so init must come
 * before addToRoot or any animation method.
 */
public class SummaryNeoJRViewManager {
    public static final String TAG = "Summary";
    /**
     * These keys index viewMap. POINT, STARS and LOVE are also the target strings passed to
     * onAnimationFinished.
     */
    public static final String CLOSE_BUTTON = "close_button";
    public static final String REPEAT_BUTTON = "repeat_button";
    public static final String NEXT_BUTTON = "next_button";
    public static final String NEO_JR_ICON = "neo_icon";
    public static final String LOVE = "love";
    public static final String STARS = "stars";
    public static final String ROCKET = "rocket";
    public static final String POINT = "point";
    public static final String WAVE_CIRCLE = "wave_circle";
    public static final String OVERLAY_LAYOUT = "overlay_layout";
    /**
     * ObjectAnimator resolves this property name to the view's setTranslationY when the rocket is
     * launched.
     */
    public static final String TRANSLATION_Y = "translationY";
    /**
     * Screen size in pixels from the display metrics, read once. The container size and the button
     * and rocket x positions are derived from it.
     */
    private final int widthScreen;
    private final int heightScreen;
    //Context
    private final Context context;
    /**
     * init's insertion order fixes the order in which adjustPosition visits the views. Some cases
     * read positions that earlier cases store.
     */
    private final LinkedHashMap<String, View> viewMap;
    //Interface
    private final SummaryNeoJRListener listener;
    public ImageButton buttonRepeat;
    public ImageButton buttonNext;
    public ImageView buttonClose;
    private ImageView neoIcon;
    private Rocket rocket;
    private LottieAnimationView waveCircle;
    private LottieAnimationView stars;
    private LottieAnimationView love;
    private AppCompatTextView points;
    private RelativeLayout container;
    private RelativeLayout overlayLayout;
    private RelativeLayout loveContainer;
    //Adjust position
    private final ViewUtil viewUtil;
    /**
     * neoIconYPosition is the logo's y, one third of its height. The close icon reuses it, so both
     * share a top edge.
     */
    private float neoIconYPosition;
    /**
     * Shared y of the repeat and next buttons. The rocket's resting y is measured up from it.
     */
    private float buttonCircleYPosition;

    /**
     * Top of the wave circle. The stars, the points and the rocket's ceiling are all placed from
     * it.
     */
    private float waveCircleYPosition;
    /**
     * Resting y of the rocket (0%). rocketMaxYPosition is its highest y (100%), and a smaller y is
     * higher on screen.
     */
    private float rocketYPosition;
    private float rocketMaxYPosition;
    //Audios
    private AudioManager audioManager;

    /**
     * Score currently shown. setPointsScore sets it, and the increasePoints runnable advances it
     * tick by tick.
     */
    private int previousPointsScore;

    /**
     * Only stores collaborators and reads the screen size; no view exists until init.
     */
    public SummaryNeoJRViewManager(Context context, SummaryNeoJRListener listener) {
        this.context = context;
        this.listener = listener;
        this.widthScreen = context.getResources().getDisplayMetrics().widthPixels;
        this.heightScreen = context.getResources().getDisplayMetrics().heightPixels;
        viewMap = new LinkedHashMap<>();
        viewUtil = new ViewUtil();
    }

    public void init() {
        // Called before any view is built. onViewGenerated follows, through adjustPosition and
        // addAllView, once every view is attached.
        listener.onGenerateView();

        container = new RelativeLayout(context);
        // This one LayoutParams instance, sized to the full screen, is shared by container,
        // overlayLayout and loveContainer.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthScreen, heightScreen);
        container.setLayoutParams(layoutParams);

        overlayLayout = new RelativeLayout(context);
        overlayLayout.setLayoutParams(layoutParams);

        loveContainer = new RelativeLayout(context);
        loveContainer.setLayoutParams(layoutParams);
        // The half-transparent black dims everything behind the heart animation while
        // loveContainer is visible.
        loveContainer.setBackgroundColor(context.getResources().getColor(R.color.black_50));


        //buttonClose
        buttonClose = new ImageView(context);
        // The ViewUtil percent results are floats cast to int, so fractions of a pixel are
        // dropped.
        int buttonCloseSize = (int) viewUtil.getWidthPercent(6);
        RelativeLayout.LayoutParams buttonCloseLayoutParams = new RelativeLayout.LayoutParams(buttonCloseSize, buttonCloseSize);
        buttonClose.setLayoutParams(buttonCloseLayoutParams);
        buttonClose.setImageResource(R.drawable.ic_close);

        //Buttons
        int buttonSize = (int) viewUtil.getWidthPercent(20);
        buttonRepeat = new ImageButton(context);
        RelativeLayout.LayoutParams buttonRepeatLayoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        buttonRepeat.setLayoutParams(buttonRepeatLayoutParams);
        buttonRepeat.setScaleType(ImageView.ScaleType.FIT_CENTER);
        buttonRepeat.setBackgroundColor(Color.TRANSPARENT);
        buttonRepeat.setImageResource(R.drawable.selector_btn_repeat_summary_neo);

        buttonNext = new ImageButton(context);
        RelativeLayout.LayoutParams buttonNextLayoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        buttonNext.setLayoutParams(buttonNextLayoutParams);
        buttonNext.setScaleType(ImageView.ScaleType.FIT_CENTER);
        buttonNext.setBackgroundColor(Color.TRANSPARENT);
        buttonNext.setImageResource(R.drawable.selector_btn_next_neo);

        //NeoJr Icon
        neoIcon = new ImageView(context);
        int neoJrIconHeight = (int) viewUtil.getWidthPercent(10);
        // The logo spans the full width and has a fixed height. FIT_CENTER on an ImageView scales
        // the drawable to fit that strip.
        RelativeLayout.LayoutParams neoIconLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, neoJrIconHeight);
        neoIcon.setLayoutParams(neoIconLayoutParams);
        neoIcon.setImageResource(R.drawable.ic_neo_jr_logo);

        //Wave Circle
        waveCircle = new LottieAnimationView(context);
        int waveCircleHeight = (int) viewUtil.getHeightPercent(20);
        ViewGroup.LayoutParams waveCircleLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, waveCircleHeight);
        waveCircle.setLayoutParams(waveCircleLayoutParams);
        waveCircle.setScaleType(ImageView.ScaleType.FIT_CENTER);
        waveCircle.setAnimation("wave.json");

        //Stars
        stars = new LottieAnimationView(context);
        int starsHeight = (int) viewUtil.getHeightPercent(60);
        ViewGroup.LayoutParams starsLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, starsHeight);
        stars.setLayoutParams(starsLayoutParams);
        stars.setScaleType(ImageView.ScaleType.FIT_CENTER);
        stars.setAnimation("star_animation.json");

        //Love
        love = new LottieAnimationView(context);
        int loveHeight = (int) viewUtil.getHeightPercent(120);
        ViewGroup.LayoutParams loveLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, loveHeight);
        love.setLayoutParams(loveLayoutParams);
        love.setScaleType(ImageView.ScaleType.FIT_CENTER);
        love.setAnimation("love_animation.json");
        // The heart goes into loveContainer, not into container directly. The LOVE entry and all
        // show and hide calls use loveContainer.
        loveContainer.addView(love);

        //Rocket
        rocket = new Rocket(context);
        rocket.setRocketSize(16);

        //Points
        points = new AppCompatTextView(context);
        // points reuses the wave circle's LayoutParams object, so it gets the same width and
        // height. Gravity CENTER then puts the text in the middle of the circle.
        points.setLayoutParams(waveCircleLayoutParams);
        points.setText("0");
        points.setTextColor(context.getResources().getColor(R.color.white1));
        points.setTextSize(28);
        points.setTypeface(new Fonts(context).fontBold());
        points.setGravity(Gravity.CENTER);

        //MAP
        viewMap.put(NEO_JR_ICON, neoIcon);
        viewMap.put(CLOSE_BUTTON, buttonClose);
        viewMap.put(WAVE_CIRCLE, waveCircle);
        viewMap.put(POINT, points);
        viewMap.put(STARS, stars);
        viewMap.put(REPEAT_BUTTON, buttonRepeat);
        viewMap.put(NEXT_BUTTON, buttonNext);
        viewMap.put(ROCKET, rocket);
        viewMap.put(LOVE, loveContainer);
        viewMap.put(OVERLAY_LAYOUT, overlayLayout);

        adjustPosition();
    }

    /**
     * container is created in init, so this must follow init.
     */
    public void addToRoot(RelativeLayout rootView) {
        rootView.addView(container);
    }

    /**
     * Sets absolute x and y on each view through setX and setY, then attaches all views. A case
     * that sets only y leaves x at 0.
     */
    private void adjustPosition() {
        if (viewMap != null) {

            for (Map.Entry<String, View> entry : viewMap.entrySet()) {
                switch (entry.getKey()) {
                    case CLOSE_BUTTON: {
                        View view = viewMap.get(CLOSE_BUTTON);
                        if (view != null) {
                            // Insets the close icon from the left edge by half its own width.
                            float xPos = view.getLayoutParams().width / 2f;
                            float yPos = neoIconYPosition;
                            view.setX(xPos);
                            view.setY(yPos);
                        }
                        break;
                    }

                    case NEO_JR_ICON: {
                        View view = viewMap.get(NEO_JR_ICON);
                        if (view != null) {
                            // For example, a logo 108 px tall gives y = 36.
                            neoIconYPosition = neoIcon.getLayoutParams().height / 3f;
                            float xPos = 0;
                            float yPos = neoIconYPosition;
                            view.setX(xPos);
                            view.setY(yPos);
                        }
                        break;
                    }

                    case REPEAT_BUTTON: {
                        View view = viewMap.get(REPEAT_BUTTON);
                        if (view != null) {
                            // Centres the button in the left half of the screen. For a width of
                            // 1080 and a 216 px button: 270 − 108 = 162.
                            float xPos = (widthScreen / 2f / 2f) - view.getLayoutParams().width / 2f;
                            // Leaves a gap of viewUtil.getHeightPercent(5) between the button's
                            // bottom edge and the screen bottom.
                            buttonCircleYPosition = heightScreen - viewUtil.getHeightPercent(5) - view.getLayoutParams().height;
                            float yPos = buttonCircleYPosition;
                            view.setX(xPos);
                            view.setY(yPos);
                        }
                        break;
                    }

                    case NEXT_BUTTON: {
                        View view = viewMap.get(NEXT_BUTTON);
                        if (view != null) {
                            // Centres the button in the right half. For a width of 1080 and a 216
                            // px button: 540 + 270 − 108 = 702.
                            float xPos = (widthScreen / 2f)
                                    + ((widthScreen / 2f) / 2f)
                                    - (view.getLayoutParams().width / 2f);
                            float yPos = buttonCircleYPosition;
                            view.setX(xPos);
                            view.setY(yPos);
                        }
                        break;
                    }

                    case WAVE_CIRCLE: {
                        View view = viewMap.get(WAVE_CIRCLE);
                        if (view != null) {
                            // Two logo heights down. For a 108 px logo this gives 216, below the
                            // logo's bottom edge at 36 + 108 = 144.
                            waveCircleYPosition = neoIcon.getLayoutParams().height * 2f;
                            view.setY(waveCircleYPosition);
                        }
                        break;
                    }

                    case STARS: {
                        View view = viewMap.get(STARS);
                        if (view != null) {

                            Log.d(TAG, "adjustPosition - wave height: " + waveCircle.getLayoutParams().height + " | stars height: " + view.getLayoutParams().height);


                            // Centres the stars vertically on the wave circle. Because the stars
                            // view is taller, this y is above the circle's top.
                            view.setY(waveCircleYPosition + ((waveCircle.getLayoutParams().height / 2f) - (view.getLayoutParams().height / 2f)));

                        }
                        break;
                    }

                    case LOVE: {
                        View view = viewMap.get(LOVE);
                        if (view != null) {
                            // The heart layer starts hidden. spinLove shows it, and the end of its
                            // sound hides it again.
                            view.setVisibility(View.GONE);
                        }
                        break;
                    }

                    case ROCKET: {
                        View view = viewMap.get(ROCKET);
                        if (view != null) {
                            float rocketXPosition = (widthScreen / 2f) - view.getLayoutParams().width / 2f;
                            // The rocket rests viewUtil.getHeightPercent(2) above the top of the
                            // buttons.
                            rocketYPosition = buttonCircleYPosition - (view.getLayoutParams().height + viewUtil.getHeightPercent(2));
                            // The ceiling lies a fifth of the rocket's height below the wave
                            // circle's bottom. For example, wave y 216, wave height 384 and rocket
                            // height 200 give 216 + 384 + 40 = 640.
                            rocketMaxYPosition = waveCircleYPosition + waveCircle.getLayoutParams().height + view.getLayoutParams().height / 5f;
                            view.setX(rocketXPosition);
                            view.setY(rocketYPosition);
                        }
                        break;
                    }

                    case POINT: {
                        View view = viewMap.get(POINT);
                        if (view != null) {

                            Log.d(TAG, "adjustPosition - wave height: " + waveCircle.getLayoutParams().height + " | point height: " + view.getLayoutParams().height);

                            // points shares the wave's LayoutParams, so the two heights are equal
                            // and this resolves to waveCircleYPosition.
                            view.setY(waveCircleYPosition + ((waveCircle.getLayoutParams().height / 2f) - (view.getLayoutParams().height / 2f)));
                        }
                        break;
                    }

                    case OVERLAY_LAYOUT: {
                        View view = viewMap.get(OVERLAY_LAYOUT);
                        if (view != null) {
                            view.setX(0);
                            view.setY(0);
                        }
                        break;
                    }
                }

            }

            // Views are attached only after every position is set.
            addAllView();
        }
    }

    /**
     * Children added later are drawn above earlier ones. The heart layer therefore covers the
     * buttons and rocket, and overlayLayout covers everything.
     */
    private void addAllView() {
        container.addView(neoIcon);
        container.addView(buttonClose);
        container.addView(waveCircle);
        container.addView(stars);
        container.addView(points);
        container.addView(buttonRepeat);
        container.addView(buttonNext);
        container.addView(rocket);
        container.addView(loveContainer);
        container.addView(overlayLayout);

        listener.onViewGenerated();
    }

    /**
     * A visible, clickable overlay on top takes the taps, so views beneath it get none. GONE
     * removes it from layout and touch handling entirely.
     */
    public void setEnableOverlay(boolean enable) {
        if (enable) {
            overlayLayout.setVisibility(View.VISIBLE);
            overlayLayout.setClickable(true);
        } else {
            overlayLayout.setVisibility(View.GONE);
            overlayLayout.setClickable(false);
        }
    }

    public void raiseWaterWaveLevel(float percentage) {
        // The percentage is passed to Lottie as the playback speed unchanged. A negative speed
        // plays toward lower frames, which setWaterWaveLevel maps to higher water.
        waveCircle.setSpeed(percentage);
        // Playback continues from the current frame inside the range clamped by setWaterWaveLevel.
        waveCircle.resumeAnimation();
    }

    public void launchRocket(float percentage) {
        // Uses the same interpolation as setRocketAltitude. With rest 1400, ceiling 640 and 25%:
        // 1400 − 0.25 × 760 = 1210.
        float rocketDestination = rocketYPosition - ((percentage / 100f) * (rocketYPosition - rocketMaxYPosition));

        // The rise lasts as long as waveCircle reports for its animation, so the rocket and the
        // water move together.
        int duration = (int) waveCircle.getDuration();
        ObjectAnimator launchRocket = ObjectAnimator.ofFloat(rocket, TRANSLATION_Y, rocketDestination);
        launchRocket.setDuration(duration);
        launchRocket.start();

        // The launch sound starts with the rise, and no completion is reported for it.
        playAudioRocketElevated();
    }

    // Counts the displayed score up to the new score in steps of at least 1 every 50 ms
    public void increasePoints(int score) {
        // A Handler built without arguments binds to the calling thread's Looper. The runnable
        // updates a TextView, so call this from the UI thread.
        final Handler handler = new Handler();

        // Spreads the gain over about 50 ticks. From 0 to 500 this gives steps of 10, so about 2.5
        // s at 50 ms each.
        double steps = (double) (score - previousPointsScore) / 50.0;
        double inc = 0;
        final int pointsEarned = (int) (score - previousPointsScore);
        // Gains under 50, and any drop in score, fall back to steps of 1.
        if (steps < 1) {
            inc = 1;
        } else {
            inc = steps;
        }

        final double increment = inc;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The exact target is reached, so the final value is shown with locale digit
                // grouping.
                if (previousPointsScore == (int) score) {
                    String newFormat = String.format("%,d", previousPointsScore);
                    points.setText(newFormat);

                    // A gain of at least 150 triggers the star burst, which reports STARS when its
                    // sound ends. Smaller gains report POINT at once.
                    if (pointsEarned >= 150) {
                        splashStars();
                    } else {
                        listener.onAnimationFinished(POINT);
                    }
                    // Returning without reposting ends the loop; removeCallbacks also drops any
                    // pending copy.
                    handler.removeCallbacks(this);
                    return;
                } else {
                    // A rounded step can pass the target. From 0 to 130, steps of 3 reach 132, and
                    // the next tick clamps the display back to 130. A score below the start is
                    // clamped here on the first tick.
                    if (previousPointsScore > score) {
                        previousPointsScore = (int) score;
                        String newFormat = String.format("%,d", previousPointsScore);
                        points.setText(newFormat);

                        if (pointsEarned >= 150) {
                            splashStars();
                        } else {
                            listener.onAnimationFinished(POINT);
                        }
                        handler.removeCallbacks(this);
                        return;
                    } else
                        previousPointsScore += (int) Math.round(increment);
                        String newFormat = String.format("%,d", previousPointsScore);
                        points.setText(newFormat);
                }

                // Runs again after 50 ms until one of the branches above returns.
                handler.postDelayed(this, 50);

            }
        }, 0);
    }

    /**
     * Stars become visible here and are not hidden again. Their completion is tied to the sparkle
     * sound, not to the Lottie animation.
     */
    public void splashStars() {
        stars.setVisibility(View.VISIBLE);
        stars.playAnimation();

        playAudioStarSparkle();
    }

    /**
     * Shows the dimmed layer over everything except the overlay. playAudioLoveSpinning hides it
     * when its sound ends.
     */
    public void spinLove() {
        loveContainer.setVisibility(View.VISIBLE);
        love.playAnimation();

        playAudioLoveSpinning();
    }

    public void setWaterWaveLevel(float minWaterLevel, float maxWaterLevel) {
        // Levels are inverted into frames: 0% maps to the last frame and 100% to frame 0. With a
        // max frame of 120 and a minimum level of 20, the frame is 120 − 24 = 96.
        int minWaterWaveFrame = (int) (waveCircle.getMaxFrame() - (waveCircle.getMaxFrame() * minWaterLevel / 100f));
        int maxWaterWaveFrame = (int) (waveCircle.getMaxFrame() - (waveCircle.getMaxFrame() * maxWaterLevel / 100f));

        Log.d(TAG, "setWaterWaveLevelStart - param minWaterLevel: " + minWaterLevel + " | minWaterWaveFrame: " + minWaterWaveFrame + " | param maxWaterLevel: " + maxWaterLevel + " | maxWaterWaveFrame: " + maxWaterWaveFrame);

        // Because a higher level gives a lower frame, the maximum level's frame is the lower
        // bound. With levels 20 and 60, the range is 48 to 96 and playback starts at 96.
        waveCircle.setMinAndMaxFrame(maxWaterWaveFrame, minWaterWaveFrame);
        waveCircle.setFrame(minWaterWaveFrame);
    }

    public void setRocketAltitude(float destination) {
        // Places the rocket instantly at the given percentage between its rest and its ceiling,
        // using launchRocket's formula.
        rocket.setY(rocketYPosition - ((destination / 100f) * (rocketYPosition - rocketMaxYPosition)));
    }

    /**
     * Sets the baseline for the next increasePoints call. The text is shown without the grouping
     * separators the counter uses.
     */
    public void setPointsScore(int score) {
        previousPointsScore = score;
        points.setText(String.valueOf(score));
    }

    //AUDIO
    private void playAudioRocketElevated() {
        // Each sound method plays one asset through a new AudioManager with the same "regular"
        // argument.
        List<String> audioList = new ArrayList<>();
        audioList.add("sound_rocket_elevated.wav");

        // Only the rocket sound ignores every callback, so its end is never reported.
        audioManager = new AudioManager(context, new AudioListener() {
            @Override
            public void onAudioStart(int duration) {

            }

            @Override
            public void onAudioComplete() {
            }

            @Override
            public void onAudioFailed(String message) {

            }

            @Override
            public void onAllAudioComplete(LessonDataMaster.Option option) {

            }
        }, "regular");
        audioManager.setAudioFiles(audioList).playFromAssets();
    }

    private void playAudioStarSparkle() {
        List<String> audioList = new ArrayList<>();
        audioList.add("sound_star_sparkle.mp3");

        audioManager = new AudioManager(context, new AudioListener() {
            @Override
            public void onAudioStart(int duration) {

            }

            @Override
            public void onAudioComplete() {
            }

            @Override
            public void onAudioFailed(String message) {

            }

            @Override
            public void onAllAudioComplete(LessonDataMaster.Option option) {
                // The star burst counts as finished when the sparkle sound completes.
                listener.onAnimationFinished(STARS);
            }
        }, "regular");
        audioManager.setAudioFiles(audioList).playFromAssets();
    }

    public void playAudioLoveSpinning() {
        List<String> audioList = new ArrayList<>();
        audioList.add("sound_love_spinning.mp3");

        audioManager = new AudioManager(context, new AudioListener() {
            @Override
            public void onAudioStart(int duration) {

            }

            @Override
            public void onAudioComplete() {
            }

            @Override
            public void onAudioFailed(String message) {

            }

            @Override
            public void onAllAudioComplete(LessonDataMaster.Option option) {
                // Hides the dimmed heart layer before reporting, so the screen is clear when the
                // listener reacts.
                loveContainer.setVisibility(View.GONE);
                listener.onAnimationFinished(LOVE);
            }
        }, "regular");
        audioManager.setAudioFiles(audioList).playFromAssets();
    }

    /**
     * This is the only sound that reports through onAudioComplete rather than onAnimationFinished.
     */
    public void playAudioTryAgain() {
        List<String> audioList = new ArrayList<>();
        audioList.add("a049e01_001410.mp3");

        audioManager = new AudioManager(context, new AudioListener() {
            @Override
            public void onAudioStart(int duration) {

            }

            @Override
            public void onAudioComplete() {
            }

            @Override
            public void onAudioFailed(String message) {

            }

            @Override
            public void onAllAudioComplete(LessonDataMaster.Option option) {
                listener.onAudioComplete();
            }
        }, "regular");
        audioManager.setAudioFiles(audioList).playFromAssets();
    }

    /**
     * onGenerateView fires before views are built and onViewGenerated after they are attached.
     * onAnimationFinished receives POINT, STARS or LOVE, and onAudioComplete follows the try-again
     * sound.
     */
    public interface SummaryNeoJRListener {
        void onGenerateView();

        void onViewGenerated();

        void onAudioComplete();

        void onAnimationFinished(String target);
    }
}
