/*
 * Full-width row that shows a level's finish planet, either as a Lottie animation loaded from the
 * planet_lottie assets or as a fallback static drawable. The constructor fixes the row height from
 * ViewUtil.getHeightPercent(15) and adds one horizontally centred LottieAnimationView. Once that
 * view is measured, scaleIconUp enlarges it to fill the row height. Callers pick the content with
 * setLevel and then drive it with playAnimation and resetAnimation.
 */
package com.belnenex.nsa.libs;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.belnenex.nsa.R;
import com.belnenex.nsa.util.ViewUtil;

public class PlanetFinish extends RelativeLayout {
    private Context context;
    private LottieAnimationView lottieImage;
    private ViewUtil viewUtil;

    public PlanetFinish(Context context) {
        super(context);
        this.context = context;
        viewUtil = new ViewUtil();
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) viewUtil.getHeightPercent(15)));
        init();
    }

    private void init() {
        lottieImage = new LottieAnimationView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lottieImage.setLayoutParams(layoutParams);
        lottieImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setGravity(Gravity.CENTER_HORIZONTAL);
        addView(lottieImage);

        scaleIconUp();
    }

    private void scaleIconUp() {
        // The child's measured size is unknown until layout, so the scaling waits for a global
        // layout pass.
        lottieImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int layoutHeight = getLayoutParams().height;
                int height = lottieImage.getMeasuredHeight();
                int width = lottieImage.getMeasuredWidth();
                // Scales in proportion only when the row is taller than the measured content; for
                // example, a 300 px row and a 80x100 measured view give scaleTo 3 and a new size
                // of 240x300. Height 0 is excluded so the division cannot be by zero.
                if (layoutHeight > height && height != 0) {
                    float scaleTo = ((float) layoutHeight / (float) height);
                    ViewGroup.LayoutParams layoutParams = lottieImage.getLayoutParams();
                    layoutParams.width = (int) (scaleTo * width);
                    layoutParams.height = (int) (scaleTo * height);
                    lottieImage.setLayoutParams(layoutParams);
                    // CENTER_CROP makes the content fill the enlarged bounds after resizing.
                    lottieImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                // The listener stays registered while the measured height is still 0 and is
                // removed after the first pass with a real height, so the scaling runs once.
                if (height > 0) lottieImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void setAnimation(String s) {
        // Asset names are relative to the planet_lottie folder in the app's assets.
        lottieImage.setAnimation("planet_lottie/" + s);
    }

    public void setLevel(String level) {
        // The level is lowercased before matching, so it must equal a key exactly apart from case,
        // spaces and punctuation included; for example, "A1: P1" becomes "a1: p1".
        switch (level.toLowerCase()) {
            case "pre a1":
                setAnimation("planet pre A1.json");
                break;

            case "a1":
                setAnimation("planet A1.json");
                break;

            case "a1+":
                setAnimation("planet A1 plus.json");
                break;

            case "a2":
                setAnimation("planet A2.json");
                break;

            case "a2+":
                setAnimation("planet A2 plus.json");
                break;

            case "b1":
                setAnimation("planet B1.json");
                break;

            case "b1+":
                setAnimation("planet B1 plus.json");
                break;

            case "b2":
                setAnimation("planet B2.json");
                break;

            case "b2+":
                setAnimation("planet B2 plus.json");
                break;

            case "c1":
                setAnimation("planet C1.json");
                break;

            case "c1-bridge":
                setAnimation("planet C1 bridge.json");
                break;

            case "a1: p1":
                setAnimation("Planet A1 Part 1.json");
                break;

            case "a1: p2":
                setAnimation("Planet A1 Part 2.json");
                break;

            case "a1+: p1":
                setAnimation("Planet A1+ Part 1.json");
                break;

            case "a1+: p2":
                setAnimation("Planet A1+ Part 2.json");
                break;

            case "pre-a1: p1":
                setAnimation("Planet Pre-A1 Part 1.json");
                break;

            case "pre-a1: p2":
                setAnimation("Planet Pre-A1 Part 2.json");
                break;

            case "neobiz 601":
                setAnimation("Planet Neobiz 601.json");
                break;

            case "neobiz 602":
                setAnimation("Planet Neobiz 602.json");
                break;

            case "neogen 501":
                setAnimation("Planet Neogen 501.json");
                break;

            default:
                // Unknown levels get a static drawable and no animation asset is loaded for them.
                lottieImage.setImageResource(R.drawable.ic_planet_pt);
                break;

        }
    }

    /**
     * Plays the planet animation
     */
    public void playAnimation() {
        lottieImage.playAnimation();
    }

    /**
     * Stops the animation and rewinds it to the first frame
     */
    public void resetAnimation() {
        // Cancelling stops playback and setFrame(0) rewinds, so the view shows the animation's
        // first frame.
        lottieImage.cancelAnimation();
        lottieImage.setFrame(0);
    }
}
