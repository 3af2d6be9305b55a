/*
 * Styles itself as a bold, centred button of up to two lines with a selector background and text
 * colour. Its text auto-sizes between 1 and 16 sp, and it is sized to 25% of the width and 6% of
 * the height measured by ViewUtil.
 */
package com.belnenex.nsa.viewmodel;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.belnenex.nsa.R;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.ViewUtil;

public class RetakeCTButton extends AppCompatButton {

  private Context context;
  private ViewUtil viewUtil;

  public RetakeCTButton(Context context) {
    super(context);
    this.context = context;
    viewUtil = new ViewUtil();
  }

  /**
   * Sets everything at once, so it can be called right after construction; the layout params are
   * replaced on each call.
   */
  public void initContent(String text) {
    setText(text);
    setTextColor(ContextCompat.getColorStateList(context, R.color.selector_text_color_study));
    setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    setTypeface(new Fonts(context).fontBold());
    setMaxLines(2);
    setBackgroundResource(R.drawable.selector_btn_retake_ct);
    setPadding(
        ViewUtil.dpToPx(context, 12),
        ViewUtil.dpToPx(context, 6),
        ViewUtil.dpToPx(context, 12),
        ViewUtil.dpToPx(context, 6));
    // With a fixed box from the percent size below, auto-size shrinks long text instead of
    // overflowing the two lines.
    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 1, 16, 1, TypedValue.COMPLEX_UNIT_SP);

    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
        (int) viewUtil.getWidthPercent(25), (int) viewUtil.getHeightPercent(6));
    setLayoutParams(layoutParams);
  }

  /**
   * Returns this same instance for callers that expect a plain AppCompatButton.
   */
  public AppCompatButton getButton() {
    return this;
  }
}
