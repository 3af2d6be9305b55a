/*
 * Wraps one image view in a frame sized to the given rectangle. It shows one of three drawables
 * picked from the live session counts, using the same rule as the collapsed coaching label. The
 * constructor sizes itself and stores its arguments before initView builds the child, which reads
 * them.
 */
package com.belnenex.nsa.libs;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.belnenex.nsa.R;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.supports.CGRect;

public class CoachingView extends FrameLayout {

    private Context context;
    private CGRect frame;
    private LottieAnimationView coach;
    private boolean clickable;
    private MainProgress.Data.Live live;

    public CoachingView(Context context, CGRect frame, MainProgress.Data.Live live, boolean clickable) {
        super(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(frame.getWidth().intValue(), frame.getHeight().intValue());
        setLayoutParams(params);
        this.context = context;
        this.frame = frame;
        this.live = live;
        this.clickable = clickable;

        initView();
    }

    private void initView() {

        int resId;
        // Only a true flag changes anything; false leaves the view's enabled state as it was.
        if (clickable) {
            setEnabled(true);
        }
        // Equal counts give the star, counts strictly between 0 and the target give
        // ic_artboard_17, and anything else gives ic_coaching_disabled.
        if (live.getSessionUntilToday() == live.getSessionToPass())
            resId = R.drawable.ic_astronaut_star;
        else if (live.getSessionUntilToday() > 0 && live.getSessionUntilToday() < live.getSessionToPass())
            resId = R.drawable.ic_artboard_17;
        else
            resId = R.drawable.ic_coaching_disabled;

        coach = new LottieAnimationView(context);
        // The child takes the same size as the frame, with the float width and height cut to whole
        // pixels by intValue.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(frame.getWidth().intValue(), frame.getHeight().intValue());
        coach.setLayoutParams(params);
        coach.setAdjustViewBounds(true);
        // FIT_CENTER keeps the drawable's aspect ratio inside the frame.
        coach.setScaleType(ImageView.ScaleType.FIT_CENTER);
        coach.setImageResource(resId);
        this.addView(coach);

    }
}
