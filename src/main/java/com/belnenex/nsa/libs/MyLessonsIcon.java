/*
 * Shows a lesson icon as an image sized by the given frame, with a text label and a loading
 * spinner stacked in its centre. Until setImageIcon() is called, the placeholder image and the
 * spinner show and the text is hidden. When Glide finishes loading the URL, whether it succeeds or
 * fails, the spinner is removed and the text set by setTextIcon() becomes visible over the image.
 */
package com.belnenex.nsa.libs;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.belnenex.nsa.R;
import com.belnenex.nsa.supports.CGRect;
import com.belnenex.nsa.util.Fonts;

public class MyLessonsIcon extends FrameLayout{
    private LottieAnimationView imageIcon;
    private AppCompatTextView textIcon;
    private ProgressBar progressBar;
    /**
     * Supplies the image size; it is read only while the child views are built.
     */
    private final CGRect frame;
    private final Context context;

    public MyLessonsIcon(Context context, CGRect frame) {
        super(context);
        this.context = context;
        this.frame = frame;

        generateView();
    }

    private void generateView() {
        imageIcon = new LottieAnimationView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(frame.getWidth().intValue(),
                frame.getHeight().intValue());
        imageIcon.setLayoutParams(params);
        imageIcon.setAdjustViewBounds(true);
        imageIcon.setImageResource(R.drawable.ico_photo);
        imageIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        textIcon = new AppCompatTextView(context);
        textIcon.setTypeface(new Fonts(context).fontMedium());
        textIcon.setTextColor(context.getResources().getColor(R.color.white1));
        textIcon.setTextSize(20);
        // Autosizes the label from 1 to 22 in steps of 1; unit 2 is TypedValue.COMPLEX_UNIT_SP, so
        // the bounds are in sp.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textIcon, 1, 22,
                1, 2);
        LayoutParams params1 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.gravity = Gravity.CENTER;
        textIcon.setLayoutParams(params1);
        textIcon.setVisibility(View.INVISIBLE);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
        // Multiplies the spinner's default drawable by the light blue colour to tint it.
        progressBar.getIndeterminateDrawable().setColorFilter(
                context.getResources().getColor(R.color.neo_light_blue), PorterDuff.Mode.MULTIPLY);
        LayoutParams params2 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(params2);
        progressBar.setVisibility(View.VISIBLE);

        // FrameLayout draws children in the order they are added, so the text and the spinner
        // appear over the image.
        addView(imageIcon);
        addView(textIcon);
        addView(progressBar);
    }

    /**
     * Both callbacks return false so Glide still sets the loaded drawable, or runs its own failure
     * handling, on imageIcon; the listener only swaps the spinner for the text.
     */
    public void setImageIcon(String imgUrl) {
        Glide.with(context)
                .load(imgUrl).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model,
                                        Target<Drawable> target, boolean isFirstResource) {

                textIcon.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model,
                                           Target<Drawable> target,
                                           DataSource dataSource, boolean isFirstResource) {

                textIcon.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                return false;
            }
        }).into(imageIcon);
    }

    /**
     * Text can be set at any time but stays hidden until the image load finishes.
     */
    public void setTextIcon(String text) {
        textIcon.setText(text);
    }
}
