/*
 * Plays a looping Lottie rocket animation. The animation file depends on the certificate plan
 * stored in the user's saved details, and the view is sized as a square from a percentage of
 * height.
 */
package com.belnenex.nsa.viewmodel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.ViewUtil;

public class Rocket extends LottieAnimationView {

  ViewUtil viewUtil = new ViewUtil();

  public Rocket(Context context) {
    super(context);

    // A null plan or any plan other than neojr_plus, in any letter case, gets the default rocket
    // file.
    String plan = DSAPreferences.getUserDetails(context).acl.dsa.certificatePlan;
    if (plan != null && plan.equalsIgnoreCase("neojr_plus"))
      setAnimation("neo_jr_rocket.json");
    else
      setAnimation("rocket.json");
  }

  public void setRocketSize(float size) {
    // Both sides use the height percentage, so the view is square; for example size 20 gives 20%
    // of height for width and height alike.
    setLayoutParams(new ViewGroup.LayoutParams((int) viewUtil.getHeightPercent(size), (int) viewUtil.getHeightPercent(size)));
    setScaleType(ImageView.ScaleType.FIT_CENTER);
  }

  public void playRocketAnimation() {
    // Repeats forever until stopped elsewhere.
    setRepeatCount(ValueAnimator.INFINITE);
    playAnimation();
  }
}
