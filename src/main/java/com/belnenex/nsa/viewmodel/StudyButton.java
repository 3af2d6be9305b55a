/*
 * Wraps a study button and two pulse views in a RelativeLayout, sized from percentages of the
 * screen. initContent sets the sizes, text and enabled state, and adds the children. Once a layout
 * pass finishes, it centres the button. For the neojr_plus plan, an enabled button gets two
 * pulsing animations behind it. setPulseBackground gives the pulses their look, and
 * start/stopButtonAnimation show or hide them.
 */
package com.belnenex.nsa.viewmodel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.belnenex.nsa.R;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.ViewUtil;

public class StudyButton extends RelativeLayout {

  private final Context context;
  private final AppCompatButton button;
  /**
   * Drawn behind the button because they are added before it; they stay invisible until
   * startButtonAnimation.
   */
  private final View pulse, pulse2;
  private final ViewUtil viewUtil;

  public StudyButton(Context context) {
    super(context);
    this.context = context;
    button = new AppCompatButton(context);
    pulse = new View(context);
    pulse2 = new View(context);
    viewUtil = new ViewUtil();
  }

  /**
   * plan must be non-null because it is compared directly; additionalProperty supplies the title
   * and enabled state.
   */
  public void initContent(MainProgress.Data.AdditionalProperty additionalProperty, String plan, boolean isDiary) {
    int buttonHeight;
    int buttonWidth;
    int layoutWidth;
    // The diary layout gets a fixed button height of 7.5% and a narrower box; otherwise the height
    // is -2, which is LayoutParams.WRAP_CONTENT, so the text decides it.
    if (isDiary){
      buttonHeight = (int) viewUtil.getHeightPercent(7.5f);
      buttonWidth = (int) viewUtil.getWidthPercent(35);
      layoutWidth = (int) viewUtil.getWidthPercent(45);
    } else {
      buttonHeight = -2;
      buttonWidth = (int) viewUtil.getWidthPercent(55);
      layoutWidth = (int) viewUtil.getWidthPercent(65);
    }
    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
        layoutWidth, (int) viewUtil.getHeightPercent(11));
    setLayoutParams(layoutParams);
    // Hides the pulses first, so they stay invisible unless the plan check below restarts them.
    stopButtonAnimation();
    button.setText(additionalProperty.getButtonTitle().toUpperCase());
    button.setTextColor(ContextCompat.getColorStateList(context, R.color.selector_text_color_study));
    button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    button.setTypeface(new Fonts(context).fontBold());
    button.setMaxLines(2);
    button.setBackgroundResource(R.drawable.selector_btn_study);
    button.setPadding(
        ViewUtil.dpToPx(context, 22),
        ViewUtil.dpToPx(context, 18),
        ViewUtil.dpToPx(context, 22),
        ViewUtil.dpToPx(context, 18));
    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(button, 1, 16, 1, TypedValue.COMPLEX_UNIT_SP);

    layoutParams = new ViewGroup.LayoutParams(
        buttonWidth, buttonHeight);
    button.setLayoutParams(layoutParams);
    button.setEnabled(additionalProperty.isButtonEnable());

    //pulse
    layoutParams = new ViewGroup.LayoutParams(
        getLayoutParams().width, getLayoutParams().height);
    pulse.setLayoutParams(layoutParams);
    pulse2.setLayoutParams(layoutParams);

    getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // The x position uses the fixed params width, while y needs the measured height because
        // the height may be WRAP_CONTENT; running this after layout means getWidth and getHeight
        // are real values, not zero.
        button.setX((getWidth() / 2f) - (button.getLayoutParams().width / 2f));
        button.setY((getHeight() / 2f) - (button.getHeight() / 2f));
        // Removed after the first pass so later layouts don't keep repositioning the button.
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
    });
    addView(pulse);
    addView(pulse2);
    // Added last so the button sits above both pulses.
    addView(button);
    if(plan.equalsIgnoreCase("neojr_plus") && additionalProperty.isButtonEnable())
      startButtonAnimation();
  }

  public AppCompatButton getButton() {
    return button;
  }

  public void setPulseBackground(Drawable drawable) {
    pulse.setBackground(drawable);
    pulse2.setBackground(drawable);
  }

  public void startButtonAnimation() {
    // Two separate animation resources let the pulses run out of step.
    Animation animation = AnimationUtils.loadAnimation(context, R.anim.pulsate);
    Animation animation2 = AnimationUtils.loadAnimation(context, R.anim.pulsate2);

    pulse.startAnimation(animation);
    pulse.setVisibility(VISIBLE);
    pulse2.startAnimation(animation2);
    pulse2.setVisibility(VISIBLE);
  }

  public void stopButtonAnimation() {
    pulse.clearAnimation();
    pulse.setVisibility(INVISIBLE);
    pulse2.clearAnimation();
    pulse2.setVisibility(INVISIBLE);
  }

  /**
   * Returns the params width set in initContent, a pixel value, not the measured width.
   */
  public float getButtonWidth(){
    return button.getLayoutParams().width;
  }

}
