/*
 * Converts percentages, dp and sp values into pixel sizes and offsets, finds views by tag or id
 * across several containers, and reads system bar and action bar heights. Instance methods size
 * things from stored layout state: orientation, tablet flag, a measured content view and the width
 * of a button strip. They read that content view's measured size, so they only give useful numbers
 * once it has been laid out, and they return 0 before that. The static helpers use either the
 * system display metrics or a given Context.
 */
package com.belnenex.nsa.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.makeramen.roundedimageview.RoundedImageView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import zendesk.support.R;

public class ViewUtil {
    /**
     * Shared counter for generateViewId, starting at 1 so the first id handed out is 1.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Selects the branch used by getWidthPercent, getXPercent and getWidthScreen; stays false with
     * the no-argument constructor.
     */
    boolean isLandscape = false;
    boolean isTablet = false;
    View viewContent;
    /**
     * Pixel width of a button strip that is taken off the screen width in landscape.
     */
    float layoutButtonWidth = 0;

    /**
     * Leaves viewContent null, so only the portrait phone branches of the width methods work
     * without a NullPointerException.
     */
    public ViewUtil( ) {
    }
    //Constructors
    public  ViewUtil (boolean isLandscape, View viewContent, float layoutButtonWidth) {
        this.isLandscape = isLandscape;
        this.viewContent = viewContent;
        this.layoutButtonWidth = layoutButtonWidth;
    }
    public  ViewUtil (boolean isLandscape , boolean isTablet , View viewContent, float layoutButtonWidth) {
        this.isLandscape = isLandscape;
        this.isTablet = isTablet;
        this.viewContent = viewContent;
        this.layoutButtonWidth = layoutButtonWidth;
    }
    public static int getPhoneRatioWidth() {
        // The cast applies to the quotient before multiplying, so the fraction is dropped first; a
        // 2340 px height gives 120 * 9 = 1080.
        return (int) (Resources.getSystem().getDisplayMetrics().heightPixels / (19.5f))*9;
    }
    public float getWidthPercent(float percent) {
        if (isLandscape) {
            int viewContentWidth = viewContent.getMeasuredWidth();
            int wScreen = Resources.getSystem().getDisplayMetrics().widthPixels;
            Log.d("viewContent", "viewContent width: " + viewContentWidth);

            // When content plus buttons fit, the whole screen width is the base, otherwise the
            // button width is taken off. With screen 2000 and buttons 200, content 1700 gives 50%
            // of 2000 = 1000, while content 1900 gives 50% of 1800 = 900.
            if (viewContentWidth + layoutButtonWidth <= wScreen ) {
                return wScreen * (percent / 100);
            } else {
                return (wScreen - layoutButtonWidth) * (percent / 100);
            }
        } else {
            if (isTablet) {
                // On a portrait tablet the percentage is of the content view's measured width
                // rather than the screen.
                return viewContent.getMeasuredWidth() * (percent / 100);
            } else {
                return Resources.getSystem().getDisplayMetrics().widthPixels * (percent / 100);
            }
        }
    }
    public float getHeightPercent(float percent) {
        // Uses the full system display height in pixels, with no view involved.
        return Resources.getSystem().getDisplayMetrics().heightPixels * (percent / 100);
    }
    public float getHeightPercentViewContent(float percent, View viewContent) {
        return viewContent.getMeasuredHeight() * (percent / 100);
    }
    /**
     * Same calculation as getWidthPercent, giving an x position as a percentage of the same base
     * width.
     */
    public float getXPercent(float percent) {
        if (isLandscape) {
            int viewContentWidth = viewContent.getMeasuredWidth();
            int wScreen = Resources.getSystem().getDisplayMetrics().widthPixels;
            Log.d("viewContent", "viewContent width: " + viewContentWidth);

            if (viewContentWidth + layoutButtonWidth <= wScreen ) {
                return wScreen * (percent / 100);
            } else {
                return (wScreen - layoutButtonWidth) * (percent / 100);
            }
        } else {
            if (isTablet) {
                return viewContent.getMeasuredWidth() * (percent / 100);
            } else {
                return Resources.getSystem().getDisplayMetrics().widthPixels * (percent / 100);
            }
        }
    }
    public float getYPercent(float percent) {
        return Resources.getSystem().getDisplayMetrics().heightPixels * (percent / 100);
    }
    public float getYPercentViewContent(float percent, View viewContent) {
        return viewContent.getMeasuredHeight() * (percent / 100);
    }
    public float getXPercentOfContainer(float percent, View container) {
        return container.getMeasuredWidth() * (percent / 100);
    }
    public float getYPercentOfContainer(float percent, View container) {
        return container.getMeasuredHeight() * (percent / 100);
    }
    public float getWidthPercentOfContainer(float percent, View container) {
        return container.getMeasuredWidth() * (percent / 100);
    }
    public float getHeightPercentOfContainer(float percent, View container) {
        return container.getMeasuredHeight() * (percent / 100);
    }
    public float getXPercentOfParent(View child, View parent) {
        int parentWidth = (parent.getMeasuredWidth());
        int childWidth = (child.getMeasuredWidth());
        // Offset that centres the child horizontally; parent 1080 and child 300 give 390. Integer
        // division drops a half pixel, and a child wider than its parent gives a negative value.
        int xCoord = (parentWidth - childWidth ) / 2;
        Log.d("ViewUtil", "parentWidth: " + parentWidth + " | childWidth(): " + childWidth);
        return xCoord;
    }
    public float getYPercentOfParent(View child, View parent) {
        int parentHeight = (parent.getMeasuredHeight());
        int childHeight = (child.getMeasuredHeight());
        // Vertical counterpart of the centring offset; parent 1920 and child 401 give 759.
        int yCoord = (parentHeight - childHeight ) / 2;
        Log.d("ViewUtil", "getMeasuredWidth: " + parent.getMeasuredWidth() + " | getWidth(): " + parent.getWidth());
        return yCoord;
    }
    public float getWidthScreen() {
        if (isLandscape) {
            int viewContentWidth = viewContent.getMeasuredWidth();
            int wScreen = Resources.getSystem().getDisplayMetrics().widthPixels;
            Log.d("getWidthScreen()", "viewContent.width = " + viewContentWidth);

            // Here the branches run the other way from getWidthPercent: when content and buttons
            // fit, the button width is subtracted, and when they overflow, the full screen width
            // is returned.
            if (viewContentWidth + layoutButtonWidth <= wScreen ) {
                Log.d("viewContent", "getWidthScreen=" + (wScreen - layoutButtonWidth));
                return wScreen - layoutButtonWidth;
            } else {
                Log.d("viewContent", "getWidthScreen=" + (wScreen));
                return  wScreen;
            }
        } else {
            // In portrait the content view's measured width is returned whatever isTablet holds.
            return viewContent.getMeasuredWidth();
        }

    }
    public static int getDisplayWidthPixels() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getHeightScreen() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
    public static int generateViewId() {
        // Upper bound of the id range; the counter wraps back to 1 after it, so 0 is never
        // returned.
        int max_idView = 16777215;
        // Compare-and-set retry loop: if another thread moved the counter between the get and the
        // set, the read is retried, so concurrent callers never get the same value until a wrap.
        for (;;) {
            final int result=  sNextGeneratedId.get();
            int newValue = result+1;
            if (newValue > max_idView) {
                newValue =  1;
            }
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
    public static int getPxFromDp(float dp) {
        // Uses system metrics, not a Context, and truncates; at density 1.5, 11 dp gives 16.5 and
        // returns 16.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
    }
    public static View findViewOnScreenByTag(String tag, View... viewContainers) {
        View viewSearchOut = null;
        // Every container is searched and a later match overwrites an earlier one, so the last
        // container holding the tag wins; the result is null when none does or no containers are
        // passed.
        for (View viewContainer : viewContainers) {
            Log.d("AppUtil", "finding: " + tag + " in " + viewContainers.toString());
            if (viewContainer.findViewWithTag(tag) != null) {
                viewSearchOut = viewContainer.findViewWithTag(tag);
            }
        }
        return viewSearchOut;
    }
    public static HashMap<String, View> findViewOnScreenByTagAdvanced(String tag, View... viewContainers) {
        View viewSearchOut = null;
        // Unlike findViewOnScreenByTag, this stops at the first container holding the tag and
        // returns it under "parent" with the found view under "child"; it returns null when there
        // is no match.
        for (View viewContainer : viewContainers) {
            Log.d("AppUtil", "finding: " + tag + " in " + viewContainers.toString());
            if (viewContainer.findViewWithTag(tag) != null) {
                viewSearchOut = viewContainer.findViewWithTag(tag);
                HashMap<String, View> resultMap = new HashMap<String, View>();
                resultMap.put("child" , viewSearchOut); //child View
                resultMap.put("parent" ,viewContainer);// Parent View
                return resultMap;
            }
        }
        return null;
    }
    public static View findViewOnScreenById(int viewId, View... viewContainers) {
        View viewSearchOut = null;
        // Same last-match-wins search as the tag version, keyed by view id.
        for (View viewContainer : viewContainers) {
            Log.d("AppUtil", "finding: " + viewId + " in " + viewContainers.toString());
            if (viewContainer.findViewById(viewId) !=null) {
                viewSearchOut = viewContainer.findViewById(viewId);
            }

        }
        return viewSearchOut;
    }

    public static void setBorderWidthRoundedImageView(RoundedImageView roundedImageView, Drawable imageDraw, float borderWidth) {
        // The border is set before the drawable is assigned, so the image is set with the new
        // border width in place.
        roundedImageView.setBorderWidth(borderWidth);
        roundedImageView.setImageDrawable(imageDraw);

    }
    public static void setBorderColorRoundedImageView(RoundedImageView roundedImageView, Drawable imageDraw, int color) {
        roundedImageView.setBorderColor(color);
        roundedImageView.setImageDrawable(imageDraw);
    }

    public static int dpToPx(Context context, float dp) {
        // Uses the given Context's metrics and truncates toward zero, like getPxFromDp.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int spToPx(Context context, float sp) {
        // Same conversion for scaled pixels, so the result follows the user's font scale through
        // the context metrics.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static void setCursorColor(EditText editText, int color) {
        // Reaches private TextView and editor fields by reflection; if any field is missing or
        // inaccessible, the exception is printed and swallowed, and the cursor keeps its old look.
        try {
            // Get the cursor resource id
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            int drawableResId = field.getInt(editText);

            // Get the editor
            field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(editText);

            // Get the drawable and set a color filter
            Drawable drawable = ContextCompat.getDrawable(editText.getContext(), drawableResId);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            // The editor field takes an array of drawables, and both slots get the same tinted
            // drawable.
            Drawable[] drawables = {drawable, drawable};

            // Set the drawables
            field = editor.getClass().getDeclaredField("mCursorDrawable");
            field.setAccessible(true);
            field.set(editor, drawables);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    public static int getActionBarHeight(Context context) {
        TypedValue typedValue = new TypedValue();
        int actionBarHeight = 0;
        // The height stays 0 when the theme does not resolve actionBarSize from the imported R.
        if (context.getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    public static int getScreenHeightWithoutNavbar(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
            // Real metrics cover the whole display including system decorations, which is why the
            // bar heights are subtracted afterwards.
            display.getRealMetrics(metrics);
        // Example: real height 2340, status bar 63 and navigation bar 126 give 2151.
        return metrics.heightPixels - getStatusBarHeight(context) - getNavigationBarHeight(context);
    }

    private static int getStatusBarHeight(Context context) {
        int result = 0;
        // getIdentifier returns 0 when the framework dimension is absent, so the result then stays
        // 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private static int getNavigationBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if(resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        } else {
            // Falls back to the landscape navigation bar dimension only when the portrait one
            // cannot be found; if neither exists, the result is 0.
            resourceId = context.getResources().getIdentifier("navigation_bar_height_landscape", "dimen", "android");
            if(resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }
}
