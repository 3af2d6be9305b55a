/*
 * Image view that rounds its image and background to cornerRadius, can show the image as an oval,
 * keeps GIFs animated through a corner transform, and strokes a border over everything in draw.
 * Rounding of a still image is baked into a scaled bitmap when setImageDrawable runs, so
 * scaledWidth, scaledHeight and cornerRadius must be set before the image; setCornerRadius
 * afterwards reshapes only the background and the border. The alpha field is shared by the image,
 * any GIF and the background, which updateBg re-applies.
 */
package com.belnenex.nsa.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import com.makeramen.roundedimageview.RoundedDrawable;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.transforms.CornerRadiusTransform;

public class DSAImageView extends AppCompatImageView {
    int cornerRadius;
    Context context;
    int borderColor;
    int borderWidth;
    /**
     * Target size a still image is resized to, also used by draw as the view size before layout.
     */
    int scaledWidth;
    int scaledHeight;
    Paint paint, borderPaint;
    int fillerColor;
    boolean isOval;
    GifDrawable gifDrawable;
    /**
     * Kept in 0 to 255; updateBg applies it to the background each time it runs.
     */
    int alpha;

    int mMargin;

    public DSAImageView(Context context) {
        super(context);
        init(context);
    }

    public DSAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DSAImageView(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Initialize Color Filler to White
        this.fillerColor = -1;
        this.alpha = 255;
        this.borderWidth = 0;
        this.paint = new Paint();
        this.borderPaint = new Paint();
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        invalidate();
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        updateBg(getBackground());
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        updateBg(getBackground());
        invalidate();
    }

    public void setBorderColor(String borderColor) {
        // A string that Color.parseColor rejects is logged and the border falls back to cyan.
        try {
            this.borderColor = Color.parseColor(borderColor);
        } catch (IllegalArgumentException e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
            this.borderColor = Color.CYAN;
        }
        invalidate();
    }

    public int getScaledWidth() {
        return scaledWidth;
    }

    /**
     * Set this before a non-GIF image: with a width or height of 0 the image is shown unrounded.
     */
    public void setScaledWidth(int scaledWidth) {
        this.scaledWidth = scaledWidth;
    }

    public int getScaledHeight() {
        return scaledHeight;
    }

    public void setScaledHeight(int scaledHeight) {
        this.scaledHeight = scaledHeight;
    }

    public int getFillerColor() {
        return fillerColor;
    }

    public void setFillerColor(int fillerColor) {
        this.fillerColor = fillerColor;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // A GIF is rounded by a transform at draw time, so it keeps animating; other drawables are
        // rasterized instead.
        if (drawable instanceof GifDrawable) {
            gifDrawable = (GifDrawable) drawable;
            transformGifDrawable(gifDrawable);
        } else {
            gifDrawable = null;
            if (drawable != null && getScaledWidth() > 0 && getScaledHeight() > 0) {
                // With a scaled size of 120 by 80, the drawable is rasterized, resized to 120 by
                // 80 without filtering and wrapped with the corner radius; if either size is 0 it
                // passes through unchanged.
                RoundedDrawable roundedDrawable = RoundedDrawable.fromBitmap(Bitmap.createScaledBitmap(RoundedDrawable.drawableToBitmap(drawable), getScaledWidth(), getScaledHeight(), false));
                roundedDrawable.setCornerRadius(this.cornerRadius);
                drawable = RoundedDrawable.fromDrawable(roundedDrawable);
            }
        }
        // Re-applies the current corner radius and alpha to the existing background.
        updateBg(getBackground());
        super.setImageDrawable(drawable);
    }

    private void transformGifDrawable(GifDrawable gifDrawable) {
        gifDrawable.setTransform(new CornerRadiusTransform(cornerRadius));
    }

    public void playGifDrawable(int loops) {
        try{
            // reset restarts the GIF from its first frame; with no GIF set, gifDrawable is null
            // and the exception is only logged.
            gifDrawable.setLoopCount(loops);
            gifDrawable.reset();
        }catch (NullPointerException e){
            Log.e(getClass().getSimpleName(), "Gif Drawable is null in " + getClass().getSimpleName());
        }
    }

    @Override
    public void setBackground(Drawable drawable) {
        // A GradientDrawable gets the corner radius, a ColorDrawable is replaced by a
        // GradientDrawable of the same color, and any other drawable, or null, leaves the current
        // background in place.
        updateBg(drawable);
    }

    private void updateBg(Drawable drawable) {
        if (drawable != null)
            drawable.setAlpha(alpha);
        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setCornerRadius(cornerRadius);
            super.setBackground(drawable);
        } else if (drawable instanceof ColorDrawable) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(((ColorDrawable) drawable).getColor());
            shape.setCornerRadius(cornerRadius);
            super.setBackground(shape);
        }
    }

    public boolean getIsOval() {
        return isOval;
    }

    public void setOval(boolean oval, Drawable drawable) {
        isOval = oval;
        if (oval) {
            Bitmap b = RoundedDrawable.drawableToBitmap(drawable);
            RoundedDrawable rounded = RoundedDrawable.fromBitmap(b);
            rounded.setOval(oval);
            // DST_OVER paints fillerColor behind the image, so transparent pixels turn to the
            // filler color, white by default.
            rounded.setColorFilter(fillerColor, PorterDuff.Mode.DST_OVER);
            // setImageBitmap goes through the setImageDrawable override, so with nonzero scaled
            // sizes the oval bitmap is resized and corner-rounded again.
            setImageBitmap(RoundedDrawable.drawableToBitmap(rounded));
            setBackgroundColor(Color.TRANSPARENT);
        }else{
            // Not oval: the drawable goes through the usual scaling and rounding in
            // setImageDrawable.
            setImageDrawable(drawable);
        }
        invalidate();
    }

    private void setColor(int value) {
        ((GradientDrawable) getDrawable()).setColor(value);
    }

    @Override
    public void setAlpha(int alpha) { // 0 to 255
        this.alpha = alpha;
        // A GIF takes the alpha directly; otherwise ImageView applies it to the image.
        if (gifDrawable != null) {
            gifDrawable.setAlpha(alpha);
        } else {
            super.setAlpha(alpha);
        }
        updateBg(getBackground());
    }

    @Override
    public void setImageAlpha(int alpha) { // 0 to 255
        this.alpha = alpha;
        if (gifDrawable != null) {
            gifDrawable.setAlpha(alpha);
        } else {
            super.setImageAlpha(alpha);
        }
        updateBg(getBackground());
    }

    @Override
    public void draw(Canvas canvas) {
        // The border is drawn after super.draw so it sits on top of the image.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        float right = width - mMargin;
        float bottom = height - mMargin;
        // Before layout the view is 0 by 0, so the scaled size stands in; if that is also unset,
        // nothing more is drawn.
        if (width <= 0 || height <= 0) {
            width = scaledWidth;
            height = scaledHeight;
        }
        if (width <= 0 || height <= 0) {
            return;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.paint.setAntiAlias(true);
        this.paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        // Integer division: a width of 5 gives an offset of 2. The stroke is centered on its path,
        // so insetting by half the width keeps it inside: width 4 on a 100 by 100 view strokes a
        // rect from 2 to 98, covering 0 to 100.
        float borderOffset = borderWidth / 2;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColor);
        borderPaint.setAntiAlias(true);
        if (isOval) {
            canvas.drawOval(new RectF(mMargin, mMargin, right, bottom), paint);
            if (borderWidth > 0) {
                canvas.drawOval(new RectF(mMargin + borderOffset, mMargin + borderOffset, right - borderOffset, bottom - borderOffset), this.borderPaint);

            }
        } else {
            canvas.drawRoundRect(new RectF(mMargin, mMargin, right, bottom), cornerRadius, cornerRadius, this.paint);
            if (borderWidth > 0) {
                // With zero radius a plain rect is drawn, since cornerRadius minus borderOffset
                // would be negative.
                if (cornerRadius == 0) {
                    canvas.drawRect(new RectF(mMargin + borderOffset, mMargin + borderOffset, right - borderOffset, bottom - borderOffset), this.borderPaint);
                } else {
                    // The radius shrinks by the offset so the stroke's midline follows the inset
                    // edge: radius 20 with width 4 gives 18.
                    canvas.drawRoundRect(new RectF(mMargin + borderOffset, mMargin + borderOffset, right - borderOffset, bottom - borderOffset), cornerRadius - borderOffset, cornerRadius - borderOffset, this.borderPaint);
                }
            }
        }

    }
}
