package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the FancyButtons library (not served by any registry here): only the members this
 * app calls. A LinearLayout that shows its text in one centred inner TextView, on a
 * GradientDrawable that carries the background colour, border and corner radius; while pressed or
 * focused it shows the focus background colour instead.
 * From layout XML it takes android:text, android:textColor and android:textSize.
 */
public class FancyButton extends LinearLayout {

    // obtainStyledAttributes needs the attribute ids in ascending order.
    private static final int[] TEXT_ATTRS = {
            android.R.attr.textSize, android.R.attr.textColor, android.R.attr.text};

    private final TextView textView;

    private int backgroundColor = Color.TRANSPARENT;
    private Integer focusBackgroundColor = null;
    private int borderColor = Color.TRANSPARENT;
    private int borderWidth = 0;
    private int radius = 0;

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, TEXT_ATTRS);
            if (a.hasValue(0)) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(0, 0));
            }
            ColorStateList textColor = a.getColorStateList(1);
            if (textColor != null) {
                textView.setTextColor(textColor);
            }
            CharSequence text = a.getText(2);
            if (text != null) {
                textView.setText(text);
            }
            a.recycle();
        }
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public TextView getTextViewObject() {
        return textView;
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        updateBackground();
    }

    public void setFocusBackgroundColor(int color) {
        focusBackgroundColor = color;
        updateBackground();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        updateBackground();
    }

    /**
     * @param width border width in pixels
     */
    public void setBorderWidth(int width) {
        borderWidth = width;
        updateBackground();
    }

    /**
     * @param radius corner radius in pixels
     */
    public void setRadius(int radius) {
        this.radius = radius;
        updateBackground();
    }

    /**
     * Sets the text's typeface from an asset font: the path as given, else under "fonts/". A font
     * found in neither place leaves the typeface as it was.
     */
    public void setCustomTextFont(String fontPath) {
        Typeface typeface = loadAssetFont(fontPath);
        if (typeface == null) {
            typeface = loadAssetFont("fonts/" + fontPath);
        }
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
    }

    private Typeface loadAssetFont(String path) {
        try {
            return Typeface.createFromAsset(getContext().getAssets(), path);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        if (focusBackgroundColor != null) {
            background.addState(new int[]{android.R.attr.state_pressed}, shape(focusBackgroundColor));
            background.addState(new int[]{android.R.attr.state_focused}, shape(focusBackgroundColor));
        }
        background.addState(new int[]{}, shape(backgroundColor));
        setBackground(background);
    }

    private GradientDrawable shape(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        drawable.setStroke(borderWidth, borderColor);
        return drawable;
    }
}
