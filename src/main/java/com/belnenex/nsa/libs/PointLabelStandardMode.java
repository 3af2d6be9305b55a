/*
 * Rounded green label showing either the certification-test state or the study points, with an
 * icon on the right. The constructor only creates the title, subtitle, icon and inner container.
 * setContent picks the title, subtitle and icon from the certificate status and study data, and
 * then generateLayout sizes everything and adds the views. generateLayout adds the same child
 * views each time, so a second setContent call would add views that already have a parent, which
 * Android rejects with an exception.
 */
package com.belnenex.nsa.libs;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import com.belnenex.nsa.R;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.ViewUtil;

public class PointLabelStandardMode extends LinearLayout {
    public AppCompatTextView labelSubtitle;
    public AppCompatTextView labelTitle;
    private final ImageView labelIcon;
    private final LinearLayout container;
    private Context context;
    private String title;
    private String subtitle;
    private int resId;

    public PointLabelStandardMode(Context context) {
        super(context);
        this.context = context;
        labelSubtitle = new AppCompatTextView(context);
        labelTitle = new AppCompatTextView(context);
        labelIcon = new ImageView(context);
        container = new LinearLayout(context);
    }

    public void setContent(MainProgress.Data progress) {
        // isCertificationTest ignores case but the switch below is case-sensitive, so a status
        // such as "Passed" gets the certification title while subtitle stays unset.
        if (isCertificationTest(progress.getCertificate().getStatus())) {
            title = context.getString(R.string.certification_test);
            switch (progress.getCertificate().getStatus()) {
                case "pending":
                    subtitle = "Pending";
                    break;

                case "unlocked":
                    subtitle = "Unlocked";
                    break;

                case "passed":
                    subtitle = "Passed";
                    break;

                case "failed":
                    subtitle = "Failed";
                    break;

                case "review":
                    subtitle = "Review";
                    break;

            }
        } else {
            // Points use the default locale's grouping; for example, 1234 of 5000 gives the title
            // "1,234" and the subtitle "of 5,000 points" in an English locale.
            title = String.format("%,d", progress.getStudy().getPointsUntilToday());
            subtitle = "of " + String.format("%,d", progress.getStudy().getPointsToPass()) + " points";
        }

        // The icon is chosen from the same status on its own: unlocked shows ic_unlock, failed and
        // pending share ic_locked, and locked shows ic_expand.
        switch (progress.getCertificate().getStatus()) {
            case "unlocked":
                resId = R.drawable.ic_unlock;
                break;

            case "locked":
                resId = R.drawable.ic_expand;
                break;

            case "failed":
            case "pending":
                resId = R.drawable.ic_locked;
                break;

            case "passed":
            case "review":
            default:
                resId = R.drawable.ic_expand;
                // INVISIBLE keeps the icon's space, so the text column keeps its width; nothing in
                // this class makes the icon visible again.
                labelIcon.setVisibility(INVISIBLE);
                break;

        }

        generateLayout(context, progress);
    }

    private void generateLayout(Context mContext, MainProgress.Data progress) {
        ViewUtil viewUtil = new ViewUtil();

        // The label's own size is 35% and 6% taken from ViewUtil's width and height helpers.
        LayoutParams params = new LayoutParams((int) viewUtil.getWidthPercent(35), (int) viewUtil.getHeightPercent(6));
        setLayoutParams(params);

        //** SETUP THE LABEL CONTAINER */
        LayoutParams containerParams = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        // Both widths are zero, so the container's weight 8 and the icon's weight 2 split the row
        // 80/20 after the icon's 5 dp right margin.
        containerParams.weight = 8;
        container.setLayoutParams(containerParams);
        container.setOrientation(VERTICAL);
        container.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        container.setPadding(ViewUtil.dpToPx(mContext, 7),
                ViewUtil.dpToPx(mContext, 3),
                ViewUtil.dpToPx(mContext, 3),
                ViewUtil.dpToPx(mContext, 3));

        //** SETUP THE LABEL TITLE */
        LayoutParams titleParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        // Title and subtitle each have zero height and weight 1, so they split the container
        // height evenly, with the title text at the bottom of its half and the subtitle at the top
        // of its half.
        titleParams.weight = 1;
        labelTitle.setLayoutParams(titleParams);
        labelTitle.setGravity(Gravity.BOTTOM);
        labelTitle.setText(title);
        labelTitle.setMaxLines(1);
        labelTitle.setTextSize(16);
        labelTitle.setTextColor(getResources().getColor(R.color.white1));
        labelTitle.setTypeface(new Fonts(mContext).fontMedium());
        // Uniform autosizing lets the title shrink from 16 sp in 1 sp steps, so long point totals
        // stay on the single allowed line.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(labelTitle, 1, 16, 1, TypedValue.COMPLEX_UNIT_SP);

        container.addView(labelTitle);

        //** SETUP THE LABEL SUBTITLE */
        LayoutParams subtitleParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        subtitleParams.weight = 1;
        labelSubtitle.setLayoutParams(subtitleParams);
        labelSubtitle.setGravity(Gravity.TOP);
        labelSubtitle.setText(subtitle);
        labelSubtitle.setTextSize(12);
        labelSubtitle.setTypeface(new Fonts(mContext).fontMedium());
        labelSubtitle.setTextColor(getResources().getColor(R.color.white1));
        // The subtitle can autosize anywhere from 1 sp up to 14 sp, above its 12 sp starting size.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(labelSubtitle, 1, 14, 1, TypedValue.COMPLEX_UNIT_SP);

        container.addView(labelSubtitle);

        //** SETUP THE LINEAR LAYOUT BACKGROUND */
        this.setBackgroundResource(R.drawable.dyned_green_label_rounded);
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);
        // The container is added before the icon, so the text sits on the left and the icon on the
        // right.
        this.addView(container);

        //** SETUP THE LABEL ICON */
        LayoutParams iconParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconParams.weight = 2;
        iconParams.rightMargin = ViewUtil.dpToPx(mContext, 5);
        labelIcon.setLayoutParams(iconParams);
        labelIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        labelIcon.setImageResource(resId);
        this.addView(labelIcon);

        // Levels without a certification test hide the label
        if (progress.getCertificate().getStatus().equalsIgnoreCase("levelWithoutCT")) {
            // This status matches none of the certification cases, so the points texts were built
            // before the whole label is hidden; INVISIBLE still reserves its space.
            setVisibility(INVISIBLE);
        }
    }

    private boolean isCertificationTest(String status) {
        // True for the five statuses that show a certification subtitle; "locked" and
        // "levelWithoutCT" fall through to the points texts.
        return status.equalsIgnoreCase("unlocked") ||
                status.equalsIgnoreCase("pending") ||
                status.equalsIgnoreCase("passed") ||
                status.equalsIgnoreCase("failed") ||
                status.equalsIgnoreCase("review");
    }
}
