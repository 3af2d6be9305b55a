/*
 * Fixed-size frame that shows a level's start icon. The constructor takes the icon's pixel width
 * and height and adds one LottieAnimationView of that size. It shows ic_a1_start until setLevel
 * picks a drawable from the level name. Only static drawables are set here, never a Lottie
 * animation.
 */
package com.belnenex.nsa.libs;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.belnenex.nsa.R;
import com.belnenex.nsa.util.ViewUtil;

public class PlanetStart extends FrameLayout {

    private Context context;
    private LottieAnimationView lottieImage;
    private int width, height, resId;
    private ViewUtil viewUtil;

    public PlanetStart(Context context, int width, int height) {
        super(context);
        this.context = context;
        // width and height are used as-is for the child's layout params, so callers pass pixel
        // sizes.
        this.width = width;
        this.height = height;
        init();
    }

    private void init() {
        lottieImage = new LottieAnimationView(context);
        viewUtil = new ViewUtil();

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
        lottieImage.setLayoutParams(layoutParams);
        lottieImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Default icon shown until setLevel is called.
        lottieImage.setImageResource(R.drawable.ic_a1_start);
        addView(lottieImage);
    }

    private void setIcon(int resId) {
        lottieImage.setImageResource(resId);
    }

    public void setLevel(String level) {
        // Matching uses the lowercased level, and the keys cover levels, parts and test states;
        // for example, "CT Pending" selects ic_ct_pending. The part keys differ in form: "a1: p1"
        // has a colon while "a1+ p1" has none, and callers must pass them exactly that way.
        switch (level.toLowerCase()) {
            case "pre a1":
                setIcon(R.drawable.ic_pre_a1_start);
                break;

            case "a1":
                setIcon(R.drawable.ic_a1_start);
                break;

            case "a1+":
                setIcon(R.drawable.ic_a1plus_start);
                break;

            case "a2":
                setIcon(R.drawable.ic_a2_start);
                break;

            case "a2+":
                setIcon(R.drawable.ic_a2plus_start);
                break;

            case "b1":
                setIcon(R.drawable.ic_b1_start);
                break;

            case "b1+":
                setIcon(R.drawable.ic_b1plus_start);
                break;

            case "b2":
                setIcon(R.drawable.ic_b2_start);
                break;

            case "b2+":
                setIcon(R.drawable.ic_b2plus_start);
                break;

            case "c1":
                setIcon(R.drawable.ic_c1_start);
                break;

            case "c1-bridge":
                setIcon(R.drawable.ic_c1_bridge);
                break;

            case "general":
                setIcon(R.drawable.ic_summary_start);
                break;

            case "start_empty_ct_level":
                setIcon(R.drawable.ic_starter_new);
                break;

            case "starter":
                setIcon(R.drawable.ic_starter_start);
                break;

            case "a1: p1":
                setIcon(R.drawable.ic_a1_p1);
                break;

            case "a1: p2":
                setIcon(R.drawable.ic_a1_p2);
                break;

            case "a1+ p1":
                setIcon(R.drawable.ic_a1plus_p1);
                break;

            case "a1+ p2":
                setIcon(R.drawable.ic_a1plus_p2);
                break;

            case "pre-a1: p1":
                setIcon(R.drawable.ic_pre_a1_p1);
                break;

            case "pre-a1: p2":
                setIcon(R.drawable.ic_pre_a1_p2);
                break;

            case "mt locked":
                setIcon(R.drawable.ic_mt_locked);
                break;

            case "mt open":
                setIcon(R.drawable.ic_mt_open);
                break;

            case "ct locked":
                setIcon(R.drawable.ic_ct_locked);
                break;

            case "ct unlocked":
                setIcon(R.drawable.ic_ct_open);
                break;

            case "ct pending":
                setIcon(R.drawable.ic_ct_pending);
                break;

            case "neobiz 601":
                setIcon(R.drawable.ic_neobiz_601_start);
                break;

            case "neobiz 602":
                setIcon(R.drawable.ic_neobiz_602_start);
                break;

            case "neogen 501":
                setIcon(R.drawable.ic_neogen_501_start);
                break;

            default:
                // Any unmatched name, including an empty string, falls back to ic_starter; a null
                // level throws when toLowerCase is called.
                setIcon(R.drawable.ic_starter);
                break;
        }
    }
}
