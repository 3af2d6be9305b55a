/*
 * Single-line text field whose one-argument constructor applies a background, fixed padding,
 * wrap-content layout params, a no-suggestion input type and the regular font; the two XML
 * constructors apply none of these.
 */
package com.belnenex.nsa.ui;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;

import com.belnenex.nsa.R;
import com.belnenex.nsa.util.Fonts;

public class DSAEditText extends AppCompatEditText {
    /**
     * Stays null when the view is built through either XML constructor.
     */
    Fonts fonts;

    public DSAEditText(Context context) {
        super(context);
        fonts = new Fonts(context);
        setBackgroundResource(R.drawable.bg_edittext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 0;
        params.rightMargin = 0;
        // setPadding takes raw pixels, so this is 15 px on each side at every screen density.
        setPadding(15, 15, 15, 15);
        setLayoutParams(params);
        setSingleLine(true);
        // Visible-password plus no-suggestions keeps the typed text readable while asking the
        // keyboard not to offer suggestions.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // A visible-password text field gets a monospace font from setInputType, so the font
        // comes after it.
        setTypeface(fonts.fontRegular());
    }

    public DSAEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DSAEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
