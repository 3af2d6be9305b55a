/*
 * Shows a bottom sheet with a coaching-session count and a list of past sessions, both taken from
 * the given MainProgress.Data.Live. onCreateView builds the count label and a
 * SessionHistoryAdapter over live.getSessions(). onCreateDialog builds the dialog with the style
 * from getTheme and, once it is shown, attaches a sheet callback that dims the background as the
 * sheet is dragged and dismisses the dialog when the sheet is hidden. A copy created without a
 * context is dismissed in onCreate.
 */
package com.belnenex.nsa.supports;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.belnenex.nsa.R;
import com.belnenex.nsa.adapter.SessionHistoryAdapter;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.util.Fonts;

public class RoundedBottomSheetDialog extends BottomSheetDialogFragment {

    private Context context;
    private ListView listHistory;
    private SessionHistoryAdapter sessionHistoryAdapter;
    private MainProgress.Data.Live live;
    private TextView tvSessionInfo;

    public RoundedBottomSheetDialog(Context context, MainProgress.Data.Live live) {
        this.context = context;
        this.live = live;
    }

    /** The system recreates a shown sheet through this constructor; such a copy has lost its context and sessions and closes at once. */
    public RoundedBottomSheetDialog() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (context == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_session_history, container, false);
        // Fonts, like the adapter below, uses the context from the constructor rather than the
        // fragment's own.
        Fonts fonts = new Fonts(context);

        tvSessionInfo = v.findViewById(R.id.tvSessionInfo);
        String sessionInfo = "Coaching Session ";
        // Plural only above one: 3 of 5 reads "Coaching Sessions 3/5", while 1 or 0 keep the
        // singular, as in "Coaching Session 1/5".
        if(live.getSessionUntilToday() > 1) {
            sessionInfo = "Coaching Sessions ";
        }

        tvSessionInfo.setText(sessionInfo + live.getSessionUntilToday() + "/" + live.getSessionToPass());
        tvSessionInfo.setTypeface(fonts.fontMedium());

        sessionHistoryAdapter = new SessionHistoryAdapter(context, live.getSessions());
        listHistory = v.findViewById(R.id.listHistory);

        listHistory.setAdapter(sessionHistoryAdapter);

        return v;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Built directly with the constructor context and the style getTheme returns.
        BottomSheetDialog dialog = new BottomSheetDialog(context, getTheme());
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final BottomSheetBehavior.BottomSheetCallback bottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View view, int newState) {
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            // Dismiss the dialog when the bottom sheet is hidden
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View view, float slideOffset) {
                        // Dim the background according to the slide offset
                        if (!Double.isNaN(slideOffset)) {
                            // Equals 0.5 + slideOffset / 2. Material slide offsets run from -1
                            // (hidden) through 0 (collapsed) to 1 (expanded), giving dims of 0,
                            // 0.5 and 1, and an offset of -0.5 gives 0.25.
                            float dim = 0.5f - (slideOffset * -1) / 2;
                            dialog.getWindow().setDimAmount(dim);
                        }
                    }
                };
                dialog.getBehavior().addBottomSheetCallback(bottomSheetBehaviorCallback);
            }
        });
        return dialog;
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogTheme;
    }
}
