/*
 * A view sized to a given rect that shows one static coaching image chosen from the live session
 * counts. The constructor sizes the frame, stores its inputs and then calls initView, which picks
 * the drawable and adds a matching-size image view.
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

public class CoachIcon extends FrameLayout {

    private Context context;
    private CGRect frame;
    private MainProgress.Data.Live live;
    private boolean clickable;

    private LottieAnimationView coach;

    public CoachIcon(Context context, CGRect frame, MainProgress.Data.Live live, boolean clickable) {
        super(context);

        // intValue truncates the rect's width and height, so any fractional part is dropped from
        // the pixel size.
        this.setLayoutParams(new ViewGroup.LayoutParams(
                frame.getWidth().intValue(),
                frame.getHeight().intValue()
        ));

        this.context = context;
        this.frame = frame;
        this.live = live;
        this.clickable = clickable;
        initView();
    }

    private void initView() {
        // Enabled state is set only when clickable is true; with false it is left unchanged.
        if(clickable) setEnabled(true);

        int coachIcon = R.drawable.ic_coaching_disabled;
        // Sessions done equal to sessions required gives the star icon; between 1 and required
        // minus 1 gives the progress icon; anything else, such as 0 done or more than required,
        // stays disabled. For example, 3 of 5 gives ic_artboard_17 and 0 of 0 gives the star.
        if (live.getSessionUntilToday() == live.getSessionToPass()) {
            coachIcon = R.drawable.ic_astronaut_star;
        } else if (live.getSessionUntilToday() > 0 && live.getSessionUntilToday() < live.getSessionToPass()) {
            coachIcon = R.drawable.ic_artboard_17;
        }

        coach = new LottieAnimationView(context);
        coach.setLayoutParams(new ViewGroup.LayoutParams(
                frame.getWidth().intValue(),
                frame.getHeight().intValue()
        ));
        coach.setAdjustViewBounds(true);
        coach.setScaleType(ImageView.ScaleType.FIT_CENTER);
        coach.setImageResource(coachIcon);

        this.addView(coach);
    }
}
