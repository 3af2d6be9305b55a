package com.belnenex.nsa.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.belnenex.nsa.R;

/**
 * Drawer inflated from XML with two children named by the handle and content attributes. A tap
 * on the handle opens or closes it. The direction attribute is the way the content comes out:
 * topToBottom (0), bottomToTop (1), leftToRight (2) or rightToLeft (3). Closed, only the handle
 * shows, at the edge the content comes from; open, the content fills the drawer but for the
 * handle and topOffset at the far end. bottomOffset pushes the closed handle past its edge.
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {
    private static final int DIRECTION_TOP_TO_BOTTOM = 0;
    private static final int DIRECTION_BOTTOM_TO_TOP = 1;
    private static final int DIRECTION_LEFT_TO_RIGHT = 2;
    private static final int DIRECTION_RIGHT_TO_LEFT = 3;
    private static final long ANIMATION_DURATION = 250;

    private final int handleId;
    private final int contentId;
    private final int direction;
    private final boolean vertical;
    private final boolean invert;
    private final int topOffset;
    private final int bottomOffset;
    private final boolean allowSingleTap;
    private final boolean animateOnClick;

    private View handle;
    private View content;
    private boolean expanded = false;
    private OnDrawerOpenListener onDrawerOpenListener;
    private OnDrawerCloseListener onDrawerCloseListener;

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiDirectionSlidingDrawer, defStyle, 0);
        direction = a.getInt(R.styleable.MultiDirectionSlidingDrawer_direction, DIRECTION_BOTTOM_TO_TOP);
        topOffset = (int) a.getDimension(R.styleable.MultiDirectionSlidingDrawer_topOffset, 0f);
        bottomOffset = (int) a.getDimension(R.styleable.MultiDirectionSlidingDrawer_bottomOffset, 0f);
        allowSingleTap = a.getBoolean(R.styleable.MultiDirectionSlidingDrawer_allowSingleTap, true);
        animateOnClick = a.getBoolean(R.styleable.MultiDirectionSlidingDrawer_animateOnClick, true);
        handleId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_handle, 0);
        contentId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_content, 0);
        a.recycle();

        if (handleId == 0) throw new IllegalArgumentException("The handle attribute is required and must refer to a valid child.");
        if (contentId == 0) throw new IllegalArgumentException("The content attribute is required and must refer to a valid child.");
        vertical = direction == DIRECTION_TOP_TO_BOTTOM || direction == DIRECTION_BOTTOM_TO_TOP;
        // Inverted drawers keep their closed handle at the start edge (top or left).
        invert = direction == DIRECTION_TOP_TO_BOTTOM || direction == DIRECTION_LEFT_TO_RIGHT;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        handle = findViewById(handleId);
        if (handle == null) throw new IllegalArgumentException("The handle attribute must refer to an existing child.");
        content = findViewById(contentId);
        if (content == null) throw new IllegalArgumentException("The content attribute must refer to an existing child.");

        content.setVisibility(GONE);
        handle.setOnClickListener(v -> {
            if (allowSingleTap) toggle();
        });
    }

    public View getHandle() {
        return handle;
    }

    public View getContent() {
        return content;
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener onDrawerOpenListener) {
        this.onDrawerOpenListener = onDrawerOpenListener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener onDrawerCloseListener) {
        this.onDrawerCloseListener = onDrawerCloseListener;
    }

    private void toggle() {
        if (expanded) close();
        else open();
    }

    private void open() {
        expanded = true;
        content.setVisibility(VISIBLE);
        requestLayout();
        if (animateOnClick) {
            // The content slides in from the edge it comes out of.
            float distance = invert ? -contentSize() : contentSize();
            if (vertical) content.setTranslationY(distance);
            else content.setTranslationX(distance);
            content.animate().translationX(0).translationY(0).setDuration(ANIMATION_DURATION).start();
        }
        if (onDrawerOpenListener != null) onDrawerOpenListener.onDrawerOpened();
    }

    private void close() {
        expanded = false;
        if (animateOnClick) {
            float distance = invert ? -contentSize() : contentSize();
            content.animate().translationX(vertical ? 0 : distance).translationY(vertical ? distance : 0)
                    .setDuration(ANIMATION_DURATION).withEndAction(this::hideContent).start();
        } else {
            hideContent();
        }
        if (onDrawerCloseListener != null) onDrawerCloseListener.onDrawerClosed();
    }

    private void hideContent() {
        if (expanded) return;
        content.setVisibility(GONE);
        content.setTranslationX(0);
        content.setTranslationY(0);
        requestLayout();
    }

    private int contentSize() {
        return vertical ? content.getMeasuredHeight() : content.getMeasuredWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);
        if (vertical) {
            int height = heightSize - handle.getMeasuredHeight() - topOffset;
            content.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
        } else {
            int width = widthSize - handle.getMeasuredWidth() - topOffset;
            content.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int handleWidth = handle.getMeasuredWidth();
        int handleHeight = handle.getMeasuredHeight();
        int contentWidth = content.getMeasuredWidth();
        int contentHeight = content.getMeasuredHeight();

        if (vertical) {
            int handleLeft = (width - handleWidth) / 2;
            int handleTop;
            if (invert) {
                handleTop = expanded ? contentHeight : -bottomOffset;
                content.layout(0, 0, contentWidth, contentHeight);
            } else {
                handleTop = expanded ? topOffset : height - handleHeight + bottomOffset;
                content.layout(0, topOffset + handleHeight, contentWidth, topOffset + handleHeight + contentHeight);
            }
            handle.layout(handleLeft, handleTop, handleLeft + handleWidth, handleTop + handleHeight);
        } else {
            int handleTop = (height - handleHeight) / 2;
            int handleLeft;
            if (invert) {
                handleLeft = expanded ? contentWidth : -bottomOffset;
                content.layout(0, 0, contentWidth, contentHeight);
            } else {
                handleLeft = expanded ? topOffset : width - handleWidth + bottomOffset;
                content.layout(topOffset + handleWidth, 0, topOffset + handleWidth + contentWidth, contentHeight);
            }
            handle.layout(handleLeft, handleTop, handleLeft + handleWidth, handleTop + handleHeight);
        }
    }

    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    public interface OnDrawerCloseListener {
        void onDrawerClosed();
    }
}
