/*
 * Builds a collapsed coaching-progress label: a 55dp icon sits over the left edge of a rounded
 * white panel that shows the fixed title "Coaching Sessions" and a "done/needed" session count.
 * The constructor runs init, which creates the child views and texts from the live data, and then
 * generateLayout, which picks the icon, sizes and styles everything and attaches the children.
 * generateLayout depends on the views init creates, so the order must stay.
 */
package com.belnenex.nsa.libs;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import com.belnenex.nsa.R;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.ViewUtil;

public class CoachLabelCollapsed extends RelativeLayout {

    private ViewUtil viewUtil;
    private Fonts fonts;

    private Context context;
    private ImageView coachIcon;
    private LinearLayout coachLabel;
    private int resId;
    private AppCompatTextView title, subtitle;
    private RelativeLayout.LayoutParams labelParams, coachIconParam;
    private String titleMsg, subtitleMsg;
    private MainProgress.Data.Live live;

    public CoachLabelCollapsed(Context context, MainProgress.Data.Live live) {
        super(context);
        this.context = context;
        this.live = live;
        init();
        generateLayout();
    }


    private void init() {

        viewUtil = new ViewUtil();
        fonts = new Fonts(context);

        coachIcon = new ImageView(context);
        coachLabel = new LinearLayout(context);
        title = new AppCompatTextView(context);
        subtitle = new AppCompatTextView(context);

        titleMsg = "Coaching Sessions";
        // The count is built once at construction, for example 3 sessions done of 10 gives "3/10",
        // and later changes to live do not update it.
        subtitleMsg = live.getSessionUntilToday()+"/"+live.getSessionToPass();

    }

    private void generateLayout() {

        // The equality test runs first, so 0 of 0 and 10 of 10 both get the star; 1 to 9 of 10 get
        // ic_artboard_17; 0 of 10, negatives or 12 of 10 get ic_coaching_disabled.
        if (live.getSessionUntilToday() == live.getSessionToPass())
            resId = R.drawable.ic_astronaut_star;
        else if (live.getSessionUntilToday() > 0 && live.getSessionUntilToday() < live.getSessionToPass())
            resId = R.drawable.ic_artboard_17;
        else
            resId = R.drawable.ic_coaching_disabled;

        coachIconParam = new RelativeLayout.LayoutParams(viewUtil.dpToPx(context, 55), viewUtil.dpToPx(context, 55));
        coachIconParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        coachIcon.setLayoutParams(coachIconParam);
        coachIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setGravity(Gravity.CENTER_VERTICAL);
        coachIcon.setImageResource(resId);

        labelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The left margin is half the icon width, so the panel starts under the icon's middle; if
        // dpToPx returned 110, the margin would be 55.
        labelParams.setMargins(coachIconParam.width/2, 0, viewUtil.dpToPx(context, 3), 0);
        labelParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        coachLabel.setLayoutParams(labelParams);
        coachLabel.setOrientation(LinearLayout.VERTICAL);
        coachLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        coachLabel.setBackgroundResource(R.drawable.dyned_white_label_rounded);
        // The left padding is another half icon width, so margin plus padding equals the full icon
        // width and the text starts just past the icon's right edge.
        coachLabel.setPadding(coachIconParam.width/2, viewUtil.dpToPx(context, 5), 0, viewUtil.dpToPx(context, 5));

        // layout header and text
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.6f);
        // The height is 0 with weights 0.6 and 0.4, so the title gets 60% of the panel's height
        // and the subtitle gets 40%.
        title.setLayoutParams(titleParams);
        title.setGravity(Gravity.BOTTOM);
        title.setText(titleMsg);
        title.setMaxLines(1);
        title.setTextSize(16);
        title.setTextColor(getResources().getColor(R.color.black1));
        title.setTypeface(fonts.ceraMedium());
        // Lets the single-line title shrink from 16 down to 1 in steps of 1; the unit 2 is
        // TypedValue.COMPLEX_UNIT_SP, so long titles fit the width.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(title, 1, 16, 1, 2);
        coachLabel.addView(title);

        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.4f);
        subtitle.setLayoutParams(subtitleParams);
        subtitle.setGravity(Gravity.TOP);
        subtitle.setText(subtitleMsg);
        subtitle.setTypeface(fonts.ceraMedium());
        subtitle.setTextColor(getResources().getColor(R.color.black1));
        subtitle.setTextSize(12);
        coachLabel.addView(subtitle);

        // compile
        setGravity(Gravity.CENTER_VERTICAL);
        // The icon is added after the label, so it draws on top where the two overlap.
        addView(coachLabel);
        addView(coachIcon);

        // With clipping off, children that reach past this layout's bounds or into its padding
        // still draw.
        setClipChildren(false);
        setClipToPadding(false);

    }

}
