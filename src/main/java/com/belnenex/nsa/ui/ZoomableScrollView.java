package com.belnenex.nsa.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * Container that scrolls its single child on both axes and, once made zoomable, scales it with a
 * pinch. The child keeps its own size, or its minimum size when that is larger, so it may be
 * bigger than this view.
 */
public class ZoomableScrollView extends FrameLayout {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    private final OverScroller scroller;
    private final ScaleGestureDetector scaleDetector;
    private final int touchSlop;
    private boolean zoomable = false;
    private float scale = 1f;
    private float lastX, lastY;
    private String customTag;
    private int customId;

    public ZoomableScrollView(Context context) {
        super(context);
        scroller = new OverScroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setScale(scale * detector.getScaleFactor());
                return true;
            }
        });
    }

    /**
     * Turning zoom off also resets the scale.
     */
    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        if (!zoomable) setScale(1f);
    }

    /**
     * The viewId of the content, kept here too because the content carries the tag itself.
     */
    public void setCustomTag(String customTag) {
        this.customTag = customTag;
    }

    public void setCustomId(int customId) {
        this.customId = customId;
    }

    /**
     * How far the scaled content reaches past the right edge, 0 when it fits.
     */
    public int getMaxScrollAmountHorizontal() {
        if (getChildCount() == 0) return 0;
        return Math.max(0, (int) (getChildAt(0).getWidth() * scale) - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    /**
     * How far the scaled content reaches past the bottom edge, 0 when it fits.
     */
    public int getMaxScrollAmountVertical() {
        if (getChildCount() == 0) return 0;
        return Math.max(0, (int) (getChildAt(0).getHeight() * scale) - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    public void smoothScrollBy(int dx, int dy) {
        smoothScrollBy(dx, dy, 250);
    }

    /**
     * Scrolls by dx, dy over durationMs, stopping at the content's edges.
     */
    public void smoothScrollBy(int dx, int dy, int durationMs) {
        int targetX = clamp(getScrollX() + dx, getMaxScrollAmountHorizontal());
        int targetY = clamp(getScrollY() + dy, getMaxScrollAmountVertical());
        scroller.forceFinished(true);
        scroller.startScroll(getScrollX(), getScrollY(), targetX - getScrollX(), targetY - getScrollY(), durationMs);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        child.measure(contentSpec(lp.width, child.getMinimumWidth(), parentWidthMeasureSpec),
                contentSpec(lp.height, child.getMinimumHeight(), parentHeightMeasureSpec));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a pinch, which this view handles itself.
                if (zoomable) {
                    scaleDetector.onTouchEvent(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop) {
                    lastX = ev.getX();
                    lastY = ev.getY();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (zoomable) scaleDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Drag on with the finger that stays down.
                int remaining = ev.getActionIndex() == 0 ? 1 : 0;
                lastX = ev.getX(remaining);
                lastY = ev.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    scrollTo(clamp(getScrollX() + (int) (lastX - ev.getX()), getMaxScrollAmountHorizontal()),
                            clamp(getScrollY() + (int) (lastY - ev.getY()), getMaxScrollAmountVertical()));
                    lastX = ev.getX();
                    lastY = ev.getY();
                }
                break;
        }
        return true;
    }

    private void setScale(float newScale) {
        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, newScale));
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            child.setPivotX(0);
            child.setPivotY(0);
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
        scrollTo(clamp(getScrollX(), getMaxScrollAmountHorizontal()), clamp(getScrollY(), getMaxScrollAmountVertical()));
    }

    /**
     * A fixed size grows to the minimum size; other sizes are measured without a limit.
     */
    private int contentSpec(int size, int minimum, int parentSpec) {
        if (size >= 0) return MeasureSpec.makeMeasureSpec(Math.max(size, minimum), MeasureSpec.EXACTLY);
        return MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(parentSpec), MeasureSpec.UNSPECIFIED);
    }

    private int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }
}
