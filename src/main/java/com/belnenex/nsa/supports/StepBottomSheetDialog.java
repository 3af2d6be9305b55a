/*
 * Shows a bottom sheet that lists a lesson's steps under a subtitle, reports the step the user
 * picks through OnStepClickListener, then closes. All inputs are fixed in the constructor.
 * onCreateView only inflates the layout, and onViewCreated finds, styles and wires the views.
 * onCreateDialog clears the sheet container's background once it is shown and, on tablets, caps
 * the sheet's width. A copy made through the no-argument constructor has no listener and is
 * dismissed in onCreate.
 */
package com.belnenex.nsa.supports;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.belnenex.nsa.R;
import com.belnenex.nsa.adapter.StepItemAdapter;
import com.belnenex.nsa.model.ProMenuLesson;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.ViewUtil;

import java.util.List;

public class StepBottomSheetDialog extends BottomSheetDialogFragment {
    private final Fonts fonts;
    private final List<ProMenuLesson.Data.Lesson.Step> steps;
    private final Context context;
    private final String subtitle;
    private final OnStepClickListener listener;

    public StepBottomSheetDialog(Context context, String subtitle,
                                 List<ProMenuLesson.Data.Lesson.Step> steps,
                                 OnStepClickListener listener) {
        this.context = context;
        this.subtitle = subtitle;
        this.steps = steps;
        this.listener = listener;
        fonts = new Fonts(context);
    }

    /** The system recreates a shown dialog through this constructor; such a copy has lost its listener and closes at once. */
    public StepBottomSheetDialog() {
        this(null, null, null, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener == null) {
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_step_bottom_sheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatTextView titleDialog = view.findViewById(R.id.text_title_dialog);
        AppCompatTextView subtitleDialog = view.findViewById(R.id.text_subtitle_dialog);
        RecyclerView recyclerViewSteps = view.findViewById(R.id.recycler_view_steps);
        AppCompatTextView textCancel = view.findViewById(R.id.text_cancel);
        CardView cardCancel = view.findViewById(R.id.card_cancel);

        titleDialog.setTypeface(fonts.fontBold());
        subtitleDialog.setTypeface(fonts.fontMedium());
        textCancel.setTypeface(fonts.fontMedium());

        // Colors are read through the constructor context, not the fragment's own resources.
        titleDialog.setTextColor(context.getResources().getColor(R.color.grey3));
        subtitleDialog.setTextColor(context.getResources().getColor(R.color.grey1));
        textCancel.setTextColor(context.getResources().getColor(R.color.blue_button_bottom_sheet));

        // setTextSize(float) takes scaled pixels, so these sizes follow the user's font-size
        // setting.
        titleDialog.setTextSize(12f);
        subtitleDialog.setTextSize(12f);
        textCancel.setTextSize(14f);

        subtitleDialog.setText(subtitle);

        // The adapter hands back the clicked position. It is passed on as the step index first,
        // and only then does the sheet close.
        StepItemAdapter adapterStep = new StepItemAdapter(context, steps, position -> {
            listener.onStepClick(position);
            dismiss();
        });

        recyclerViewSteps.setLayoutManager(new LinearLayoutManager(context));
        recyclerViewSteps.setAdapter(adapterStep);

        // Cancel only closes the sheet; the listener is not called.
        cardCancel.setOnClickListener(v -> {
            dismiss();
        });
    }

    /**
     * Returns BottomSheetDialog instead of Dialog, a narrower return type that Java allows for an
     * override.
     */
    @Override
    public BottomSheetDialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;

            // Clearing the container's background leaves the inflated layout's own background as
            // the only one drawn.
            View bottomSheet = d.findViewById(zendesk.support.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackground(null);
            }
        });

        // Checked once, when the dialog is built. Phones keep the behavior's default width.
        boolean isTablet = AppUtil.isTablet(context);
        if (isTablet) {
            int maxSheetWidth = ViewUtil.getPhoneRatioWidth();
            dialog.getBehavior().setMaxWidth(maxSheetWidth);
        }

        return dialog;
    }

    /**
     * Implemented by the caller. stepIndex is the adapter position of the step that was picked.
     */
    public interface OnStepClickListener {
        void onStepClick(int stepIndex);
    }
}
