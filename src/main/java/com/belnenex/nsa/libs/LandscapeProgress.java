/*
 * Builds a horizontal progress track between a start planet and a finish planet, with a rocket
 * that marks how many points are earned toward the next test. The constructor stores the point
 * counts, reads the last saved main progress, creates every child in init() and leaves all sizing
 * and placement to a one-shot global-layout callback in generate(), because widths are zero until
 * measured. That callback sizes the bars, calls setupPoints() to turn earned points into a pixel
 * offset, places the rocket and sets the finish planet's state. Callers then use updateRocket()
 * followed by rocketProgressAnim() to slide the rocket and the filled bar forward by the newly
 * earned points.
 */
package com.belnenex.nsa.libs;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.Gson;
import com.belnenex.nsa.R;
import com.belnenex.nsa.model.DsaNextStudy;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.ViewUtil;

import java.util.ArrayList;

public class LandscapeProgress extends LinearLayout {

    private Context context;

    private PlanetStart planetStart, planetFinish;
    private View shadowBgProgress, bgProgressView, fgProgressView;
    private LottieAnimationView padlockIcon;
    /**
     * Children in the order they are added to layoutProgress; a RelativeLayout draws later
     * children on top, so the rocket is drawn over the bars and planets.
     */
    private ArrayList<View> views = new ArrayList<>();
    private RelativeLayout layoutProgress;
    private ViewUtil viewUtil;

    /**
     * Pixel widths set in the layout callback: shadowProgress is the gap between the planets,
     * bgProgress is that gap less half the rocket width and is the full length the foreground can
     * cover, and pointsBeforeStudy is the foreground width before any animation.
     */
    private int shadowProgress, bgProgress, pointsBeforeStudy;
    /**
     * Earned share of bgProgress in pixels; written by setupPoints() and updateRocket(), read when
     * placing and animating the rocket.
     */
    private float foregroundValue;
    public float xOfRocket, yOfRocket;

    /**
     * Points added by the current study; subtracted from remainToTest in updateRocket() and in the
     * end-of-animation check.
     */
    private int actualPointsCapped;
    private boolean isNextMT;
    private int remainToTest;
    private int totalPointToTest;
    public LottieAnimationView rocketView;
    private DsaNextStudy.NowPlaying nowPlaying;

    /**
     * Saved progress read once in the constructor; its certificate status sets the finish planet
     * when the next test is not MT.
     */
    private MainProgress lastMainProgress;

    private String rocketName;

    public LandscapeProgress(Context context, int actualPointsCapped, boolean isNextMT, int remainToTest,
                             int pointToTest, DsaNextStudy.NowPlaying nowPlaying, String rocketName) {
        super(context);

        Log.d("LandscapePro", "LandscapeProgress pointToTest: " + pointToTest + ", remainTest: " + remainToTest);

        this.context = context;

        this.actualPointsCapped = actualPointsCapped;
        this.isNextMT = isNextMT;
        this.remainToTest = remainToTest;
        this.totalPointToTest = pointToTest;
        this.nowPlaying = nowPlaying;
        this.rocketName = rocketName;

        this.lastMainProgress = DSAPreferences.getLastMainProgress(context);

        Log.d("MainPro", "setLastMainProgress - MainProgress: " + new Gson().toJson(lastMainProgress));

        // init() must run before generate(), which registers a listener on layoutProgress and
        // rotates rocketView, both created in init().
        init();

        generate();
    }

    private void init() {
        viewUtil = new ViewUtil();

        layoutProgress = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) viewUtil.getHeightPercent(17));
        layoutProgress.setLayoutParams(params);

        addView(layoutProgress);

        shadowBgProgress = new View(context);
        // Bars start with zero width and get their real widths in the layout callback; the
        // foreground bar is one pixel taller than the two background bars.
        ViewGroup.LayoutParams shadowParams = new ViewGroup.LayoutParams(0, 11);
        shadowBgProgress.setBackgroundColor(getResources().getColor(R.color.background_progress));
        shadowBgProgress.setLayoutParams(shadowParams);
        views.add(shadowBgProgress);

        bgProgressView = new View(context);
        ViewGroup.LayoutParams bgParams = new ViewGroup.LayoutParams(0, 11);
        bgProgressView.setBackgroundColor(getResources().getColor(R.color.background_progress));
        bgProgressView.setLayoutParams(bgParams);
        views.add(bgProgressView);

        fgProgressView = new View(context);
        ViewGroup.LayoutParams fgParams = new ViewGroup.LayoutParams(0, 12);
        fgProgressView.setBackgroundColor(getResources().getColor(R.color.foreground_progress));
        fgProgressView.setLayoutParams(fgParams);
        views.add(fgProgressView);

        // Both planets reuse PlanetStart and differ only by the level string; the finish planet
        // starts as mt locked and is changed once points are known.
        planetStart = new PlanetStart(context, (int) viewUtil.getWidthPercent(16), ViewGroup.LayoutParams.MATCH_PARENT);
        LayoutParams startParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        planetStart.setLayoutParams(startParams);
        planetStart.setLevel("general");
        views.add(planetStart);

        planetFinish = new PlanetStart(context, (int) viewUtil.getWidthPercent(16), ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams finishParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        planetFinish.setLayoutParams(finishParams);
        planetFinish.setLevel("mt locked");
        views.add(planetFinish);

        padlockIcon = new LottieAnimationView(context);
        ViewGroup.LayoutParams padlockParams = new ViewGroup.LayoutParams(
                (int) viewUtil.getWidthPercent(10), (int) viewUtil.getWidthPercent(10));
        padlockIcon.setLayoutParams(padlockParams);
        padlockIcon.setImageResource(R.drawable.ic_locked_black);
        views.add(padlockIcon);

        rocketView = new LottieAnimationView(context);
        ViewGroup.LayoutParams rocketParams = new ViewGroup.LayoutParams(
                (int) viewUtil.getHeightPercent(9.5f), (int) viewUtil.getHeightPercent(9.5f));
        rocketView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rocketView.setAnimation(rocketName);
        rocketView.setLayoutParams(rocketParams);
        views.add(rocketView);

        // Adding in list order sets the stacking: bars at the bottom, then planets, padlock and
        // rocket on top.
        for (View view : views) {
            layoutProgress.addView(view);
        }
    }


    private void generate() {

        rocketView.setRotation(90);

        // Positions depend on measured widths, which are zero in the constructor, so all placement
        // waits for the first layout pass; the listener removes itself at the end so later layouts
        // do not reset the bars or rocket.
        layoutProgress.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The start planet is shifted right by half its own width, so its right edge sits
                // at layout x plus 1.5 planet widths, which is where progressStart begins.
                float startPlanetX = layoutProgress.getX() + planetStart.getWidth() / 2.0F;
                float startPlanetY = layoutProgress.getY();
                // The finish planet sits 1.5 of its widths in from the right edge; e.g. layout
                // width 1000 and planet width 160 give x = 760.
                float finishPlanetX = layoutProgress.getWidth() -
                        (planetFinish.getWidth() + planetFinish.getWidth() / 2.0F);
                // Centres the padlock over the finish planet on both axes.
                float padlockX = finishPlanetX + planetFinish.getWidth() / 2.0F - padlockIcon.getWidth() / 2.0F;
                float padlockY = planetFinish.getHeight() / 2.0F - padlockIcon.getHeight() / 2.0F;

                planetStart.setX(startPlanetX);
                planetFinish.setX(finishPlanetX);
                padlockIcon.setX(padlockX);
                padlockIcon.setY(padlockY);

                float progressStart = layoutProgress.getX() + planetStart.getWidth() / 2.0F + planetStart.getWidth();

                // Example: finishPlanetX 760 and progressStart 240 give shadowProgress 520; with a
                // 100 px rocket bgProgress is 470, the full span the foreground can cover.
                shadowProgress = (int) finishPlanetX - (int) progressStart;
                bgProgress = shadowProgress - rocketView.getWidth() / 2;
                shadowBgProgress.getLayoutParams().width = shadowProgress;
                bgProgressView.getLayoutParams().width = bgProgress;

                // setupPoints() reads bgProgress, so it can only run after the widths above are
                // set.
                setupPoints();

                Log.d("TEST", "onGlobalLayout - nowplaying: " + new Gson().toJson(nowPlaying));

                // padlock visibility and finish planet level
                if (!isNextMT) {
                    padlockIcon.setVisibility(View.INVISIBLE);
                    // When the next test is not MT the padlock is always hidden and the
                    // certificate status picks the finish level; any status other than the three
                    // listed leaves the level at mt locked.
                    if (lastMainProgress.getData().getCertificate().getStatus().equalsIgnoreCase("locked")) {
                        planetFinish.setLevel("ct locked");
                    }else if (lastMainProgress.getData().getCertificate().getStatus().equalsIgnoreCase("unlocked")){
                        planetFinish.setLevel("ct unlocked");
                    }else if (lastMainProgress.getData().getCertificate().getStatus().equalsIgnoreCase("pending")){
                        planetFinish.setLevel("ct pending");
                    }
                }

                // With no points left this block runs after the certificate check and replaces its
                // level, so test readiness wins over the saved status.
                if (remainToTest <= 0) {
                    padlockIcon.setVisibility(View.INVISIBLE);
                    if (isNextMT) {
                        planetFinish.setLevel("mt open");
                    } else {
                        Log.d("nowPlaying", "onAnimationEnd - lessonType: " + nowPlaying.getLessonType());
                        // Any lesson type other than pending_exit_test means the exit test is
                        // unlocked.
                        if (!nowPlaying.getLessonType().equalsIgnoreCase("pending_exit_test")) {
                            planetFinish.setLevel("ct unlocked");
                        }else if(nowPlaying.getLessonType().equalsIgnoreCase("pending_exit_test")){
                            planetFinish.setLevel("ct pending");
                        }
                    }
                }

                // The filled bar starts at progressStart, half a rocket width before the
                // background bar, so its width adds that half width to reach the same end point;
                // e.g. foreground 282 and rocket 100 give 332.
                pointsBeforeStudy = (int) foregroundValue + rocketView.getLayoutParams().width / 2;
                fgProgressView.getLayoutParams().width = pointsBeforeStudy;

                // Vertical centre of the start planet less half the bar height, so every bar is
                // centred on the planets.
                float progressYPos = planetStart.getHeight() / 2.0F + startPlanetY -
                        shadowBgProgress.getHeight() / 2.0F;

                // Both background bars are right-aligned to the finish planet, so the shorter one
                // starts half a rocket width after progressStart.
                shadowBgProgress.setX(finishPlanetX - shadowBgProgress.getLayoutParams().width);
                shadowBgProgress.setY(progressYPos);
                bgProgressView.setX(finishPlanetX - bgProgressView.getLayoutParams().width);
                bgProgressView.setY(progressYPos);
                fgProgressView.setX(progressStart);
                fgProgressView.setY(progressYPos);

                // rocket view
                xOfRocket = (bgProgressView.getX() + foregroundValue - rocketView.getLayoutParams().width) + (rocketView.getLayoutParams().width / 7.0F);
                // Centres the rocket vertically on the start planet.
                yOfRocket = startPlanetY + planetStart.getHeight() / 2.0F - rocketView.getHeight() / 2.0F;
                rocketView.setX(xOfRocket);
                rocketView.setY(yOfRocket);

                Log.d("XXXRocket", "onGlobalLayout - rocket X: " + xOfRocket + " vs Y: " + yOfRocket);
                Log.d("XXXRocket", "onGlobalLayout - rocket Xfr: " + rocketView.getX() + " vs Yfr: " + rocketView.getY());

                layoutProgress.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public float getYOfRocket() {
        return yOfRocket;
    }

    public float getXOfRocket() {
        return xOfRocket;
    }

    /**
     * Converts points already earned into a pixel offset along bgProgress: point = total minus
     * remaining, clamped to 0..total, then foreground = point / total * bgProgress, where the
     * *100/100 leaves the ratio unchanged. Example: total 100, remaining 40 and bgProgress 470
     * give 60 / 100 * 470 = 282. It must run after bgProgress is set in the layout callback,
     * otherwise the result is 0.
     */
    public void setupPoints() {
        int total = this.totalPointToTest;
        int point = total - remainToTest;
        point = point <= 0 ? 0 : point > total ? total : point;
        float progressValue = (float) point / total * 100f / 100f;
        foregroundValue = progressValue * bgProgress;


        Log.d("LandscapePro", "setupPoints - total: " + totalPointToTest + ", point remaining: " + remainToTest + ""
                + ", foreground: " + foregroundValue);
    }


    /**
     * Same as setupPoints() but counts actualPointsCapped as already earned: total 100, remaining
     * 40 and capped 15 give point 75 and, with bgProgress 470, foreground 352.5. It only updates
     * foregroundValue; rocketProgressAnim() applies it.
     */
    public void updateRocket() {

        int total = totalPointToTest;
        int point = total - (remainToTest - actualPointsCapped);
        point = point <= 0 ? 0 : point > total ? total : point;
        float progressValue = (float) point / total * 100f / 100f;
        foregroundValue = progressValue * bgProgress;

        Log.d("LandscapePro", "updateRocket - foreground: " + foregroundValue);
    }

    /**
     * Animates from the current layout to the value left by updateRocket(): the rocket slides and
     * the filled bar grows together over one second after a one-second delay, then the finish
     * planet opens if the new points reach the test.
     */
    public void rocketProgressAnim() {

        float translateAnim = bgProgressView.getX() + foregroundValue - rocketView.getLayoutParams().width;

        Log.d("LandscapePro", "rocketProgressAnim - translate: " + translateAnim + ", isNextMT: " + isNextMT + ", foreground: " + foregroundValue);

        // Target width for the filled bar, built the same way as pointsBeforeStudy so the bar end
        // and the rocket stay aligned.
        int pointTrans = (int) foregroundValue + rocketView.getLayoutParams().width / 2;

        // translationX acts as x here because the rocket has no RelativeLayout rules and no
        // padding is set, so its left is 0; the end point adds a sixth of the rocket width to the
        // base.
        ObjectAnimator rocketAnim = ObjectAnimator.ofFloat(rocketView, "translationX", translateAnim + (rocketView.getLayoutParams().width / 6.0F));
        rocketAnim.setDuration(1000);

        ValueAnimator widthAnimator = ValueAnimator.ofInt(fgProgressView.getLayoutParams().width, pointTrans);
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Writes each animated width back through setLayoutParams so the bar is laid out
                // again on every frame.
                int n = (Integer) animator.getAnimatedValue();
                ViewGroup.LayoutParams par = fgProgressView.getLayoutParams();
                par.width = n;
                fgProgressView.setLayoutParams(par);

                Log.d("expandView", "onAnimationUpdate - progressCurrentPts height: "
                        + fgProgressView.getLayoutParams().width);
            }
        });
        widthAnimator.setDuration(1000); // mill

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(rocketAnim, widthAnimator);
        animatorSet.setStartDelay(1000);
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Uses the same remaining-minus-capped count as updateRocket(); for MT the padlock
                // stays unless the current lesson type is a mastery test in either spelling.
                if (remainToTest - actualPointsCapped <= 0) {
                    if (isNextMT) {
                        if (nowPlaying.getLessonType().equalsIgnoreCase("masterytest")
                                || nowPlaying.getLessonType().equalsIgnoreCase("mastery_test")) {
                            padlockIcon.setVisibility(View.INVISIBLE);
                            planetFinish.setLevel("mt open");
                        }
                    } else {
                        Log.d("nowPlaying", "onAnimationEnd - lessonType: " + nowPlaying.getLessonType());
                        if (!nowPlaying.getLessonType().equalsIgnoreCase("pending_exit_test")) {
                            padlockIcon.setVisibility(View.INVISIBLE);
                            planetFinish.setLevel("ct unlocked");
                        }else if(nowPlaying.getLessonType().equalsIgnoreCase("pending_exit_test")){
                            padlockIcon.setVisibility(View.INVISIBLE);
                            planetFinish.setLevel("ct pending");
                        }
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }


    /**
     * Gives a view a 3 px coloured border as its background; an unknown status string keeps the
     * black1 default.
     */
    private void showFrame(View view, String status) {

        int color = context.getResources().getColor(R.color.black1);

        switch (status) {
            case "green":
                color = context.getResources().getColor(R.color.green_dyned);
                break;
            case "yellow":
                color = context.getResources().getColor(R.color.neo_yellow);
                break;
            case "blue":
                color = context.getResources().getColor(R.color.blue_dyned);
                break;
            case "red":
                color = context.getResources().getColor(R.color.red);
                break;
        }

        GradientDrawable frame = new GradientDrawable();
        frame.setStroke(3, color);

        view.setBackground(frame);
    }
}
