/*
 * Builds a coaching-session badge: a square icon on the left that overlaps a white rounded label
 * holding a title and a "done/required" count. The constructor only creates the child views.
 * setContent works out the text and icon from the live data and then calls generateLayout, which
 * configures the children and adds them. Until setContent is called, the view has no children.
 */
package com.belnenex.nsa.libs;

import android.content.Context;
import android.util.TypedValue;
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

public class CoachLabelStandardMode extends RelativeLayout {

    private final Context context;
    private final ImageView coachIcon;
    private final AppCompatTextView labelTitle, labelSubtitle;
    private final LinearLayout coachLabel;
    private final Fonts fonts;
    private String subtitle, title;
    private int resId;


    public CoachLabelStandardMode(Context context) {
        super(context);

        this.context = context;
        coachIcon = new ImageView(context);
        coachLabel = new LinearLayout(context);
        labelTitle = new AppCompatTextView(context);
        labelSubtitle = new AppCompatTextView(context);

        fonts = new Fonts(context);
    }

    public void setContent(MainProgress.Data.Live live) {
        title = context.getString(R.string.coaching_session);
        // The count is sessions done, a slash, then sessions required, for example "2/6".
        subtitle = live.getSessionUntilToday() + "/" + live.getSessionToPass();
        resId = R.drawable.ic_coaching_disabled;

        // This uses the same rule as CoachIcon: equal counts give the star, a partial count above
        // zero gives the progress icon, and other counts keep the disabled icon.
        if (live.getSessionUntilToday() == live.getSessionToPass()) {
            resId = R.drawable.ic_astronaut_star;
        } else if (live.getSessionUntilToday() > 0 && live.getSessionUntilToday() < live.getSessionToPass()) {
            resId = R.drawable.ic_artboard_17;
        }

        // setContent should be called only once, because generateLayout adds the same child views
        // again and adding a view that already has a parent throws.
        generateLayout();
    }

    private void generateLayout() {
        int iconSize = ViewUtil.dpToPx(context, 55);
        // The label's fixed width comes from ViewUtil's getWidthPercent called with 31.
        int labelWidth = (int) new ViewUtil().getWidthPercent(31.0F);
        // Neither child has a position rule, so both start at the left edge. The label is pushed
        // right by half the icon and its text is padded by another half. With a 55dp icon the
        // label starts at about 27dp and the text starts about 55dp in, just past the icon's right
        // edge.
        int padding = iconSize / 2;

        /*
         * Coach Icon Configuration
         */
        RelativeLayout.LayoutParams coachParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        coachParams.addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
        coachIcon.setLayoutParams(coachParams);
        coachIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.setGravity(Gravity.CENTER_VERTICAL);
        coachIcon.setImageResource(resId);

        /*
         * Coach Label Configuration
         */
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(labelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(padding, 0, ViewUtil.dpToPx(context, 3), 0);
        labelParams.addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
        coachLabel.setLayoutParams(labelParams);
        coachLabel.setOrientation(LinearLayout.VERTICAL);
        coachLabel.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);
        coachLabel.setBackgroundResource(R.drawable.dyned_white_label_rounded);
        coachLabel.setPadding(padding, ViewUtil.dpToPx(context, 5), 0, ViewUtil.dpToPx(context, 5));

        /*
         * Coach Label Title Configuration
         */
        LinearLayout.LayoutParams labelTitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        labelTitleParams.setMargins(ViewUtil.dpToPx(context, 2), 0, ViewUtil.dpToPx(context, 2), 0);
        labelTitle.setLayoutParams(labelTitleParams);
        labelTitle.setGravity(Gravity.BOTTOM);
        labelTitle.setText(title);
        labelTitle.setMaxLines(1);
        labelTitle.setTextSize(14);
        labelTitle.setTextColor(getResources().getColor(R.color.black1));
        labelTitle.setTypeface(fonts.fontMedium());
        // Auto-sizing lets the one-line title shrink from 14sp in 1sp steps, down to 1sp, so it
        // fits the label's fixed width.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(labelTitle, 1, 14, 1, TypedValue.COMPLEX_UNIT_SP);
        coachLabel.addView(labelTitle);

        /*
         * Coach Label Subtitle Configuration
         */
        LinearLayout.LayoutParams labelSubtitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        labelSubtitleParams.setMargins(ViewUtil.dpToPx(context, 2), 0, 0, 0);
        labelSubtitle.setLayoutParams(labelSubtitleParams);
        labelSubtitle.setGravity(Gravity.TOP);
        labelSubtitle.setText(subtitle);
        labelSubtitle.setTypeface(fonts.fontMedium());
        labelSubtitle.setTextColor(getResources().getColor(R.color.black1));
        labelSubtitle.setTextSize(12);
        coachLabel.addView(labelSubtitle);

        this.setGravity(Gravity.CENTER_VERTICAL);
        // The label is added before the icon, so the icon is drawn on top where the two overlap.
        this.addView(coachLabel);
        this.addView(coachIcon);

        // Turning off clipping lets children draw outside this view's bounds and padding without
        // being cut off.
        this.setClipChildren(false);
        this.setClipToPadding(false);
    }
}
