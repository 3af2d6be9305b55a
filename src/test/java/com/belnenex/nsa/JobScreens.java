package com.belnenex.nsa;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

/** Finds and taps the cells of the My Lessons grid, which the app builds in code without ids. */
final class JobScreens {

    private JobScreens() {
    }

    /** The My Lessons grid cell whose lesson details (shown or not) contain the text, or null. */
    static ViewGroup cell(AppDriver app, String text) {
        for (View root : app.roots()) {
            for (FrameLayout cell : AppDriver.views(root, FrameLayout.class)) {
                if (cell.getParent() instanceof GridLayout && texts(cell).contains(text)) {
                    return cell;
                }
            }
        }
        return null;
    }

    /** Taps a grid cell: its first child that handles clicks. */
    static void tap(AppDriver app, ViewGroup cell) {
        for (int i = 0; i < cell.getChildCount(); i++) {
            if (cell.getChildAt(i).hasOnClickListeners()) {
                cell.getChildAt(i).performClick();
                app.idle();
                return;
            }
        }
        throw new AssertionError("Nothing to tap in the cell");
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        for (TextView text : AppDriver.views(view, TextView.class)) {
            out.append(text.getText()).append('\n');
        }
        return out.toString();
    }
}
