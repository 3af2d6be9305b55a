/*
 * A RelativeLayout that holds two plain coloured views, a background bar and a foreground bar,
 * each 11 px wide and 0 px high at first. Callers make a bar visible by giving it a height through
 * setHeightProgress. The foreground bar is added second, so it draws over the background bar
 * wherever the two overlap.
 */
package com.belnenex.nsa.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belnenex.nsa.R;

public class StudyProgressBar extends RelativeLayout {

    /**
     * Selectors for setHeightProgress; any other value is ignored.
     */
    public static final int BACKGROUND = 0;
    public static final int FOREGROUND = 1;

    private View backgroundProgressBar;
    private View foregroundProgressBar;

    public StudyProgressBar(Context context) {
        super(context);

        backgroundProgressBar = new View(context);
        foregroundProgressBar = new View(context);

        // Each bar gets its own copy of these params, 11 px wide and 0 high, so a height set for one
        // bar leaves the other as it is.
        ViewGroup.LayoutParams barMarginParams = new ViewGroup.LayoutParams(11, 0);
        // Lets the whole bar size itself to its children, so its height follows the taller of the
        // two bars.
        RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        backgroundProgressBar.setBackgroundColor(getResources().getColor(R.color.background_progress));
        foregroundProgressBar.setBackgroundColor(getResources().getColor(R.color.foreground_progress));

        backgroundProgressBar.setLayoutParams(barMarginParams);
        foregroundProgressBar.setLayoutParams(new ViewGroup.LayoutParams(barMarginParams));
        this.setLayoutParams(barParams);
        addView(backgroundProgressBar);
        addView(foregroundProgressBar);
    }

    /**
     * Sets the height in pixels of the chosen bar's layout params, for example
     * setHeightProgress(FOREGROUND, 40) makes the foreground bar 40 px high. This method does not
     * request a layout, so the new height shows once a layout pass runs.
     */
    public void setHeightProgress(int progress, int value) {
        switch (progress) {
            case BACKGROUND:
                backgroundProgressBar.getLayoutParams().height = value;
                break;
            case FOREGROUND:
                foregroundProgressBar.getLayoutParams().height = value;
                break;
            default:
                break;
        }
    }

    public View getForegroundProgressBar() {
        return foregroundProgressBar;
    }

    /**
     * Replaces only the field, not the child view added in the constructor, so later FOREGROUND
     * calls act on the view passed here.
     */
    public void setForegroundProgressBar(View foregroundProgressBar) {
        this.foregroundProgressBar = foregroundProgressBar;
    }
}
