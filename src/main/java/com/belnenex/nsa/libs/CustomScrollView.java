/*
 * A ScrollView whose single real child is an inner FrameLayout. The single-argument addView puts
 * views into that frame, so many views can be stacked inside one scroll container. Touch scrolling
 * stays off until setEnabledScrolling(true); while it is off, both touch methods return false.
 * removeAllViews empties the frame, detaches it and attaches it again through generateBaseView.
 */
package com.belnenex.nsa.libs;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    private FrameLayout frameLayout;
    private Context context;
    private boolean enabledScrolling = false;

    public CustomScrollView(Context context) {
        super(context);

        this.context = context;

        frameLayout = new FrameLayout(context);
        generateBaseView();
    }

    private void generateBaseView() {
        setClipChildren(false);
        setClipToPadding(false);
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        setVerticalScrollBarEnabled(false);
        // super.addView skips the override below, which would otherwise add the frame into itself.
        super.addView(frameLayout);
    }

    public void setEnabledScrolling(boolean value) {
        enabledScrolling = value;
    }

    public boolean isEnabledScrolling() {
        return enabledScrolling;
    }

    @Override
    public void addView(View child) {
        // Only this one-argument overload is redirected; the other addView overloads still go to
        // ScrollView itself.
        frameLayout.addView(child);
    }

    @Override
    public void removeAllViews() {
        frameLayout.removeAllViews();
        frameLayout.invalidate();

        // The same FrameLayout instance is removed here and then re-added by generateBaseView with
        // fresh layout params.
        removeView(frameLayout);
        invalidate();

        generateBaseView();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isEnabledScrolling()) {
            return super.onInterceptTouchEvent(ev);
        } else {
            // While scrolling is off, touches are neither intercepted nor consumed, so they go to
            // the children and the parent; scrolling from code still works.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isEnabledScrolling()) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }
}
