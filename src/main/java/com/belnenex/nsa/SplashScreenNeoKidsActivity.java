package com.belnenex.nsa;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.belnenex.nsa.util.AppUtil;

/**
 * Start screen of the "neojr_plus" plan, reached once the user is known. It plays its animation and
 * then opens MainActivity; with system animations off it goes on at once.
 */
public class SplashScreenNeoKidsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen_neo_kids);

        LottieAnimationView lottieView = findViewById(R.id.lottieView);

        if (new AppUtil().isSystemAnimationsEnabled(getApplicationContext())) {
            lottieView.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    goToMainActivity();
                }
            });
            lottieView.playAnimation();
        } else {
            goToMainActivity();
        }
    }

    private void goToMainActivity() {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }
}
