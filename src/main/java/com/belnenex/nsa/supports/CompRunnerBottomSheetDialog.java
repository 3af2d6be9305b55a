/*
 * Presents a bottom sheet that lists comprehension items, with item actions handled through the
 * listener given to it. The caller passes context, items and listener to the constructor.
 * onCreateView inflates the layout, styles the title and close button, and calls initComponent to
 * attach a ComprehensionRunnerAdapter built from those inputs. onCreateDialog makes the sheet open
 * fully expanded each time it is shown. A copy made through the no-argument constructor has none
 * of these inputs and is closed in onCreate.
 */
package com.belnenex.nsa.supports;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.belnenex.nsa.R;
import com.belnenex.nsa.adapter.ComprehensionRunnerAdapter;
import com.belnenex.nsa.listener.DialogComprehensionRunnerListener;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.util.Fonts;

import java.util.List;

public class CompRunnerBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * Passed unchanged to the adapter, which is where item actions are sent.
     */
    private DialogComprehensionRunnerListener comprehensionRunner;
    private Context context;
    private RecyclerView recyclerViewComprehension;
    private List<LessonDataMaster.Comprehension> comprehensionList;
    /**
     * Built once in the constructor from the given context.
     */
    private final Fonts fonts;
    private AppCompatTextView btnClose, dialogTitle;

    public CompRunnerBottomSheetDialog(Context context,
                                       List<LessonDataMaster.Comprehension> comprehensionList,
                                       DialogComprehensionRunnerListener comprehensionRunner) {
        this.context = context;
        this.comprehensionList = comprehensionList;
        this.comprehensionRunner = comprehensionRunner;
        this.fonts = new Fonts(context);
    }

    /** The system recreates a shown dialog through this constructor; such a copy has lost its listener and closes at once. */
    public CompRunnerBottomSheetDialog() {
        this(null, null, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the no-argument path leaves this null. Dismissing with state loss allowed lets the
        // copy close even after its state has been saved.
        if (comprehensionRunner == null) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Init List
     */
    private void initComponent() {
        // Called from onCreateView once recyclerViewComprehension is found. getDialog is non-null
        // here because a dialog fragment builds its dialog before inflating its view.
        ComprehensionRunnerAdapter adapter = new ComprehensionRunnerAdapter(context, comprehensionList, comprehensionRunner);
        LinearLayoutManager lm = new LinearLayoutManager(getDialog().getContext());
        recyclerViewComprehension.setLayoutManager(lm);
        recyclerViewComprehension.setAdapter(adapter);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.layout_list_comprehension_runner, container, false);
        dialogTitle = view.findViewById(R.id.dialogTitle);
        btnClose = view.findViewById(R.id.btnClose);
        recyclerViewComprehension = view.findViewById(R.id.recyclerViewComprehension);

        dialogTitle.setTypeface(fonts.fontBold());
        btnClose.setTypeface(fonts.fontMedium());

        btnClose.setTextColor(getResources().getColor(R.color.dyned_secondary));
        btnClose.setOnClickListener(v -> {
            dismiss();
        });

        // Must come after the findViewById calls above, since initComponent uses
        // recyclerViewComprehension.
        this.initComponent();
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(dialog1 -> {
            // Looks up the sheet container by the Material design_bottom_sheet id. If it is not
            // found the expand step is skipped.
            FrameLayout bottomSheet = dialog.findViewById(zendesk.support.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                final BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                // Expanded on every show so the whole list is visible at once.
                // setSkipCollapsed(false) keeps the collapsed stop, so dragging down can settle
                // there before the sheet hides.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(false);
            }

        });
        return dialog;
    }
}
