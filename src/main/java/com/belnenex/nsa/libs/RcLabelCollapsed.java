/*
 * Builds a horizontal green rounded label with a text column on the left and an icon on the right,
 * both driven by the certificate status. For unlocked, pending, passed, failed and review, the
 * text is "Certification Test" plus the capitalised status. Any other status shows study points
 * earned against points needed. The constructor must call init before generateLayout, because
 * generateLayout styles the views and texts init creates. title and subtitle are public, so
 * callers can change them after construction.
 */
package com.belnenex.nsa.libs;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import com.belnenex.nsa.R;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.ViewUtil;

public class RcLabelCollapsed extends LinearLayout {

    private ViewUtil viewUtil;
    private Fonts fonts;

    private Context context;
    public AppCompatTextView title, subtitle;
    private ImageView icLabel;
    private LinearLayout rcLabel;
    private MainProgress.Data data;
    private String titleMsg, subtitleMsg;
    private int resId;

    /**
     * getStatus() is compared with equals, so data, its certificate and that status must be
     * non-null or a NullPointerException is thrown; the points branch also needs getStudy() to be
     * non-null.
     */
    public RcLabelCollapsed(Context context, MainProgress.Data data) {
        super(context);
        this.context = context;
        this.data = data;
        init();
        generateLayout();
    }

    private void init() {

        viewUtil = new ViewUtil();
        fonts = new Fonts(context);

        icLabel = new ImageView(context);
        rcLabel = new LinearLayout(context);
        title = new AppCompatTextView(context);
        subtitle = new AppCompatTextView(context);

        // Every status outside these five, including "locked", falls to the points branch below.
        if (data.getCertificate().getStatus().equals("unlocked") ||
                data.getCertificate().getStatus().equals("pending") ||
                data.getCertificate().getStatus().equals("passed") ||
                data.getCertificate().getStatus().equals("failed") ||
                data.getCertificate().getStatus().equals("review")) {
            // The guard above allows only the five cases the switch handles, so "unknown" is
            // always overwritten.
            String str = "unknown";
            titleMsg = "Certification Test";
            switch (data.getCertificate().getStatus()) {
                case "unlocked":
                    str = "Unlocked";
                    break;
                case "pending":
                    str = "Pending";
                    break;
                case "passed":
                    str = "Passed";
                    break;
                case "failed":
                    str = "Failed";
                    break;
                case "review":
                    str = "Review";
                    break;
            }
            subtitleMsg = str;
        }
        else {
            // %,d adds locale grouping separators; in an English locale, 12500 and 20000 give the
            // title "12,500" and the subtitle "of 20,000 points".
            String remainingPoints = String.format("%,d", data.getStudy().getPointsUntilToday());
            String msg = String.format("%,d", data.getStudy().getPointsToPass());
            titleMsg = remainingPoints;
            subtitleMsg = "of "+msg+" points";
        }

    }

    private void generateLayout() {

        // unlocked shows ic_unlock, and pending or failed show ic_locked. passed, review and
        // unknown statuses show a hidden ic_expand, while locked shows it visible. INVISIBLE still
        // keeps the icon's weighted slot, so the text column width does not change.
        if (data.getCertificate().getStatus().equals("unlocked")) {
            resId = R.drawable.ic_unlock;
        }
        else if (data.getCertificate().getStatus().equals("pending") ||
                data.getCertificate().getStatus().equals("failed")) {
            resId = R.drawable.ic_locked;
        }
        else if (data.getCertificate().getStatus().equals("passed") ||
                data.getCertificate().getStatus().equals("review")) {
            resId = R.drawable.ic_expand;
            icLabel.setVisibility(INVISIBLE);
        }
        else if (data.getCertificate().getStatus().equals("locked")) {
            resId = R.drawable.ic_expand;
        }
        else {
            resId = R.drawable.ic_expand;
            icLabel.setVisibility(INVISIBLE);
        }

        // Width 0 with weights 2 and 10 splits the spare row width 2:10; for example, 240px leaves
        // 40 for the icon and 200 for the text.
        LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconParam.weight = 2;
        iconParam.rightMargin = viewUtil.dpToPx(context, 5);
        icLabel.setLayoutParams(iconParam);
        icLabel.setScaleType(ImageView.ScaleType.CENTER_CROP);
        icLabel.setImageResource(resId);

        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        labelParams.weight = 10;
        rcLabel.setPadding(viewUtil.dpToPx(context, 3), 0, viewUtil.dpToPx(context, 3), 0);
        rcLabel.setLayoutParams(labelParams);
        rcLabel.setOrientation(LinearLayout.VERTICAL);
        rcLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // This call replaces the padding set just above, so the final padding is 7dp left and 3dp
        // right.
        rcLabel.setPadding(viewUtil.dpToPx(context, 7), 0, viewUtil.dpToPx(context, 3), 0);

        double labelHeight = rcLabel.getHeight() * 0.6;
        double iconHeight = rcLabel.getHeight() * 0.4;

        // layout header and text
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        // Title and subtitle both have weight 1 with height 0, so each gets half the column's
        // height.
        titleParams.weight = 1;
        title.setLayoutParams(titleParams);
        title.setGravity(Gravity.BOTTOM);
        title.setText(titleMsg);
        title.setTypeface(fonts.ceraBold());
        title.setMaxLines(1);
        title.setTextSize(16);
        title.setTextColor(getResources().getColor(R.color.white1));
        // This second setTypeface overrides the bold one above, so the title renders in
        // ceraMedium.
        title.setTypeface(fonts.ceraMedium());
        // The single-line title auto-sizes from 16 down to 1 sp in 1 sp steps, where unit 2 means
        // sp.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(title, 1, 16, 1, 2);
        rcLabel.addView(title);

        // Unlike the title, the subtitle's width wraps its text instead of filling the column.
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        subtitleParams.weight = 1;
        subtitle.setLayoutParams(subtitleParams);
        subtitle.setGravity(Gravity.TOP);
        subtitle.setText(subtitleMsg);
        subtitle.setTextSize(12);
        subtitle.setTypeface(fonts.ceraMedium());
        subtitle.setTextColor(getResources().getColor(R.color.white1));
        rcLabel.addView(subtitle);

        // compile
        setBackgroundResource(R.drawable.dyned_green_label_rounded);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The text column is added before the icon, so the icon sits at the right end of the row.
        addView(rcLabel);
        addView(icLabel);

    }

    /**
     * Replaces the view's background with a GradientDrawable that has only a 3px black stroke set,
     * which outlines the view's bounds.
     */
    private void showFrame(View view) {

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setStroke(3, context.getResources().getColor(R.color.black1));
        view.setBackground(gradientDrawable);
    }

}
