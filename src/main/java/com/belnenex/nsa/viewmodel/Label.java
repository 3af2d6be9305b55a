/*
 * Builds a rounded two-line label with a title over a subtitle, styled for one of three named
 * types. setLabelType sets the container's size, gravity and background, then creates both text
 * views and adds them. Their heights come from the container height, and their gravity, padding,
 * colour and font depend on the type. setTitle and setSubtitle write into those views, so
 * setLabelType has to run first or they hit null fields.
 */
package com.belnenex.nsa.viewmodel;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import com.belnenex.nsa.R;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.ViewUtil;

/**
 * Vertical LinearLayout whose two text children exist only after setLabelType.
 */
public class Label extends LinearLayout {

  /**
   * Type keys compared in setLabelType; any other string falls through to default styling.
   */
  public static final String TYPE_COACHING = "coaching";
  public static final String TYPE_ROCKET = "rocket";
  public static final String TYPE_PLANET = "planet";

  private final Context context;
  private final Fonts fonts;
  /**
   * Null until setLabelType creates them.
   */
  private AppCompatTextView title, subtitle;

  public Label(Context context) {
    super(context);
    this.context = context;
    fonts = new Fonts(context);
  }

  public void setLabelType(String type) {
    ViewUtil viewUtil = new ViewUtil();
    ViewGroup.LayoutParams layoutParams;
    //create layout
    setOrientation(VERTICAL);
    setBackgroundResource(R.drawable.dyned_white_label_rounded);
    setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    // Every type is 50 dp tall and differs in width; any type but coaching or planet, including
    // rocket, takes the default branch with 38% width and a green background.
    switch (type) {
      case TYPE_COACHING:
        layoutParams = new ViewGroup.LayoutParams(
            (int) viewUtil.getWidthPercent(35), ViewUtil.dpToPx(context, 50));
        break;
      case TYPE_PLANET:
        layoutParams = new ViewGroup.LayoutParams(
            (int) viewUtil.getWidthPercent(40), ViewUtil.dpToPx(context, 50));
        // Overrides the START gravity set above so planet labels hug the right edge.
        setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        break;
      default:
        layoutParams = new ViewGroup.LayoutParams(
            (int) viewUtil.getWidthPercent(38), ViewUtil.dpToPx(context, 50));
        setBackgroundResource(R.drawable.dyned_green_label_rounded);
    }
    setLayoutParams(layoutParams);

    //calc height
    double heightTop = (layoutParams.height - 15) * 0.6; //title
    double heightBottom = (layoutParams.height - 15) * 0.4; //subTitle
    Log.d("Label", "titleHeight: " + heightTop + ", subtitleHeight: " + heightBottom);

    //create title
    title = new AppCompatTextView(context);
    layoutParams = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        (int) heightTop);
    title.setLayoutParams(layoutParams);
    // Starting size only; the auto-size call below shrinks the single line between 1 and 16 sp to
    // fit the fixed height instead of clipping.
    title.setTextSize(16);
    title.setMaxLines(1);
    title.setTextColor(getResources().getColor(R.color.black1));
    title.setTypeface(fonts.fontMedium());
    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(title, 1, 16, 1, TypedValue.COMPLEX_UNIT_SP);
    // Black medium text is the base; rocket swaps it for bold white, and an unknown type keeps the
    // base with no gravity or padding change.
    switch (type) {
      case TYPE_COACHING:
        title.setGravity(Gravity.BOTTOM);
        title.setPadding(ViewUtil.dpToPx(context, 25), 0, ViewUtil.dpToPx(context, 3), 0);
        break;
      case TYPE_ROCKET:
        title.setGravity(Gravity.BOTTOM);
        title.setTypeface(fonts.fontBold());
        title.setTextColor(getResources().getColor(R.color.white1));
        title.setPadding(ViewUtil.dpToPx(context, 10), 0, 0, 0);
        break;
      case TYPE_PLANET:
        title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.END);
        title.setPadding(0, 0, ViewUtil.dpToPx(context, 30), 0);
        break;
    }
    addView(title);

    //create subtitle
    subtitle = new AppCompatTextView(context);
    layoutParams = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        (int) heightBottom);
    subtitle.setLayoutParams(layoutParams);
    subtitle.setTextSize(12);
    subtitle.setMaxLines(1);
    subtitle.setTypeface(fonts.fontLight());
    // Caps the subtitle at its 12 sp start size, so it never grows past that.
    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(subtitle, 1, 12, 1, TypedValue.COMPLEX_UNIT_SP);
    // Unlike the title, the subtitle has no base colour, so each type sets its own; an unknown
    // type leaves the default text colour.
    switch (type) {
      case TYPE_COACHING:
        subtitle.setGravity(Gravity.TOP);
        subtitle.setPadding(ViewUtil.dpToPx(context, 25), 0, 0, 0);
        subtitle.setTextColor(getResources().getColor(R.color.black1));
        break;
      case TYPE_ROCKET:
        subtitle.setGravity(Gravity.TOP);
        subtitle.setPadding(ViewUtil.dpToPx(context, 10), 0, 0, 0);
        subtitle.setTextColor(getResources().getColor(R.color.white1));
        break;
      case TYPE_PLANET:
        subtitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.END);
        subtitle.setPadding(0, 0, ViewUtil.dpToPx(context, 30), 0);
        subtitle.setTextColor(getResources().getColor(R.color.black1));
        break;
    }
    addView(subtitle);
  }

  public void setTitle(String txtTitle) {
    title.setText(txtTitle);
  }

  public void setSubtitle(String txtSubtitle) {
    subtitle.setText(txtSubtitle);
  }
}
