/*
 * Expandable list view that reports the full height of its rows when measured and swallows an
 * IllegalArgumentException raised while detaching.
 */
package com.belnenex.nsa.ui;

import android.content.Context;
import android.widget.ExpandableListView;

public class CustomExpandableListView extends ExpandableListView {

    public CustomExpandableListView(Context context) {
        super(context);
    }

    /**
     * AT_MOST makes ListView add up the heights of its rows, capped at the very large bound.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Let the list grow to show all of its items
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(999999, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {

        }
    }
}
