package com.belnenex.nsa.ui;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.belnenex.nsa.util.Fonts;

/**
 * Label used by the lesson screens. Only the one-argument constructor applies the regular font;
 * instances inflated from XML keep the font the layout gives them.
 */
public class DSATextView extends AppCompatTextView {
    Fonts fonts;

    public DSATextView(Context context) {
        super(context);
        fonts = new Fonts(context);
        setTypeface(fonts.fontRegular());
    }

    public DSATextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DSATextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Stretches the words of every line but the last to both edges. Before API 26 the text keeps
     * its alignment.
     */
    public void setJustify(boolean justify) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setJustificationMode(justify ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE);
        }
    }
}
