/*
 * Grades a fill-in-the-blank answer and prepares the dialog shown after it. Every character other
 * than a letter, digit or apostrophe is stripped from both strings before an exact comparison. The
 * boolean is paired with a bottom-anchored dialog that cannot be cancelled, and the caller is left
 * to show it. When the dialog closes, the ButtonManager makes the replay, record and text button
 * layouts visible again.
 */
package com.belnenex.nsa.impl;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.ComprehensionListener;
import com.belnenex.nsa.manager.ButtonManager;

public class ComprehensionListenerImplMT implements ComprehensionListener {

    private float timerLeft;
    private Context context;
    private View parentView;
    private ButtonManager btnManager;

    public ComprehensionListenerImplMT(Context mContext, View parentView, ButtonManager btnManager) {
        this.context = mContext;
        this.parentView = parentView;
        this.btnManager = btnManager;
    }

    @Override
    public Pair<Dialog, Boolean> onCompleteFillOnTheBlank(View view, String inputValue, String rightValue) {
        boolean isRight = false;

        // Spaces and punctuation are removed, so "Don't stop." becomes "Don'tstop"; letter case is
        // left as it is.
        inputValue = inputValue.replaceAll("[^A-Za-z0-9']", "").trim();
        rightValue = rightValue.replaceAll("[^A-Za-z0-9']", "").trim();

        // Exact, case-sensitive match: "Don'tstop" and "don'tstop" count as different answers.
        if (inputValue.equals(rightValue)) {
            isRight = true;
        }

        return new Pair<Dialog, Boolean>(setupDialogFillOnTheBlank(view), isRight);
    }

    private void doPause() {
        this.timerLeft = btnManager.pauseCountdown(R.id.donut_progress_replay);
    }

    private void doResume() {
        btnManager.resumeCountdown(R.id.donut_progress_replay, 10000, timerLeft);
        this.timerLeft = 0;
    }

    private Dialog setupDialogFillOnTheBlank(View view) {

        // With no view supplied, the default confirm layout is inflated against parentView, which
        // must be a RelativeLayout because of the cast.
        if (view == null) {
            LayoutInflater li = LayoutInflater.from(context);
            view = li.inflate(R.layout.layout_dialog_confirm, ((RelativeLayout) parentView), false);
        }

        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(1);
        dialog.setContentView(view);

        // Full screen width and 14% of the screen height; a screen height of 1600 px gives a
        // dialog height of 224 px.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;

        DisplayMetrics displayMetricsHeight = context.getResources().getDisplayMetrics();
        int height = (int) (displayMetricsHeight.heightPixels * 0.14);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogTransition;
        dialog.getWindow().getAttributes().width = width;
        dialog.getWindow().getAttributes().height = height;
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        dialog.getWindow().getAttributes().dimAmount = 0.4f;
        // Non-cancelable, so neither Back nor a tap outside closes it; code elsewhere must dismiss
        // it.
        dialog.setCancelable(false);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // This runs on any dismissal, so the three button layouts always come back once
                // the dialog is gone.
                btnManager.setVisibilityButton(true, R.id.layout_replay_button, R.id.layout_record_button, R.id.layout_text_button);
            }
        });

        return dialog;
    }
}
