package com.belnenex.nsa.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnenex.nsa.R;
import com.belnenex.nsa.util.Constant;

/**
 * Lays its tags out left to right and starts a new row when the next tag does not fit the width.
 * Each tag view takes the id and the viewId tag of the view it stands for, so lookups by viewId
 * and click handlers reach it.
 */
public class TagView extends ViewGroup {
    private int lineMargin;
    private int tagMargin;

    public TagView(Context context) {
        super(context);
        lineMargin = dipToPx(Constant.DEFAULT_LINE_MARGIN);
        tagMargin = dipToPx(Constant.DEFAULT_TAG_MARGIN);
    }

    /**
     * Vertical space between rows, in dp.
     */
    public void setLineMargin(int lineMargin) {
        this.lineMargin = dipToPx(lineMargin);
        requestLayout();
    }

    /**
     * Horizontal space between tags of a row, in dp.
     */
    public void setTagMargin(int tagMargin) {
        this.tagMargin = dipToPx(tagMargin);
        requestLayout();
    }

    /**
     * Inflates tagview_item_button for the tag: its text goes into tv_tag_item_contain, and the
     * item gets a white rounded background with the tag's border. Text without a color is black.
     */
    public void addTag(Tag tag) {
        ButtonAttr attr = tag.getButtonAttr();
        View tagLayout = LayoutInflater.from(getContext()).inflate(R.layout.tagview_item_button, this, false);
        TextView tagText = tagLayout.findViewById(R.id.tv_tag_item_contain);

        tagText.setText(attr.getText());
        tagText.setTextColor(attr.getTextColor() != null ? Color.parseColor(attr.getTextColor()) : Color.BLACK);
        tagText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        tagText.setPadding(dipToPx(Constant.DEFAULT_TAG_TEXT_PADDING_LEFT), dipToPx(Constant.DEFAULT_TAG_TEXT_PADDING_TOP),
                dipToPx(Constant.DEFAULT_TAG_TEXT_PADDING_RIGHT), dipToPx(Constant.DEFAULT_TAG_TEXT_PADDING_BOTTOM));

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(attr.getCornerRadius());
        if (attr.getBorderColor() != null)
            background.setStroke(attr.getBorderWidth(), Color.parseColor(attr.getBorderColor()));
        tagLayout.setBackground(background);

        tagLayout.setId(tag.getId());
        tagLayout.setTag(attr.getTag());
        addView(tagLayout);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int childWidthSpec = widthMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth), MeasureSpec.AT_MOST);

        int rowWidth = 0, rowHeight = 0, widest = 0, totalHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int childWidth = child.getMeasuredWidth();
            if (rowWidth > 0 && rowWidth + tagMargin + childWidth > maxWidth) {
                totalHeight += rowHeight + lineMargin;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += (rowWidth > 0 ? tagMargin : 0) + childWidth;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            widest = Math.max(widest, rowWidth);
        }
        totalHeight += rowHeight;

        setMeasuredDimension(resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + childWidth > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + lineMargin;
                rowHeight = 0;
            }
            child.layout(x, y, x + childWidth, y + childHeight);
            x += childWidth + tagMargin;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }

    private int dipToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
