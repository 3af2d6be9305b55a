/*
 * Mastery-test planet sized to the given CGRect, whose image comes from the model's status. The
 * constructor copies the model, score and flags and builds one LottieAnimationView child in
 * initViews. setLocked can then put a lock image centred over it.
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
import com.belnenex.nsa.util.Fonts;

public class PlanetView extends FrameLayout {
    public MainProgress.Data.Study.MasteryTest model;
    public Boolean clickable;
    public int pointsToUnlocked;
    Fonts fonts;
    private Context context;
    private LottieAnimationView planet;
    private int score;
    private CGRect frame;

    public PlanetView(Context context, int pointsToUnlocked, CGRect frame, MainProgress.Data.Study.MasteryTest model, Boolean clickable) {
        super(context);
        // The frame's width and height become pixel sizes for both this view and the planet child.
        setLayoutParams(new ViewGroup.LayoutParams(frame.getWidth().intValue(), frame.getHeight().intValue()));
        this.context = context;
        this.pointsToUnlocked = pointsToUnlocked;
        this.score = model.getScore();
        this.frame = frame;
        this.model = model;
        this.fonts = new Fonts(context);
        this.clickable = clickable;
        initViews();
    }

    private void initViews() {
        // clickable is a Boolean and is unboxed here, so it must not be null; when it is false the
        // enabled state is left unchanged.
        if (clickable) {
            setEnabled(true);
        }

        planet = new LottieAnimationView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(frame.getWidth().intValue(), frame.getHeight().intValue());
        planet.setLayoutParams(layoutParams);
        planet.setAdjustViewBounds(true);
        planet.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // A status other than the four cases leaves the planet without an image, and a null status
        // throws from the switch.
        switch (model.getStatus()) {
            case "failed":
                planet.setImageResource(R.drawable.ic_mt_failed);
                break;

            case "locked":
                planet.setImageResource(R.drawable.ic_mt_locked);
                break;

            case "passed":
                planet.setImageResource(R.drawable.ic_mt_passed);
                break;

            case "open":
                planet.setImageResource(R.drawable.ic_mt_open);
                break;
        }

        addView(planet);
    }


    public void setLocked() {
        ImageView lock = new ImageView(context);
        lock.setAdjustViewBounds(true);
        lock.setImageResource(R.drawable.ic_locked_black);
        lock.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The lock is 75% of the frame and centred with integer math; for example, a 200x160 frame
        // gives a 150x120 lock at x 25, y 20.
        lock.setLayoutParams(new ViewGroup.LayoutParams((int) (frame.getWidth().intValue() * 0.75), (int) (frame.getHeight().intValue() * 0.75)));
        lock.setX((frame.getWidth().intValue() / 2) - (lock.getLayoutParams().width / 2));
        lock.setY((frame.getHeight().intValue() / 2) - (lock.getLayoutParams().height / 2));
        // Each call adds another lock view on top.
        addView(lock);
    }
}
