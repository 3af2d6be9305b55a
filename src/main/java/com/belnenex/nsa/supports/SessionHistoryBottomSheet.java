/*
 * Opens the same session-history sheet as RoundedBottomSheetDialog under its own type, with no
 * behavior of its own.
 */
package com.belnenex.nsa.supports;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.belnenex.nsa.model.MainProgress;

public class SessionHistoryBottomSheet extends RoundedBottomSheetDialog {

    /**
     * Separate from the parent's private context field. The parent keeps its own copy for building
     * the view.
     */
    private Context context;

    public SessionHistoryBottomSheet(Context context, MainProgress.Data.Live live) {
        super(context, live);
        this.context = context;
    }

    /** The system recreates a shown sheet through this constructor; RoundedBottomSheetDialog closes such a copy at once. */
    public SessionHistoryBottomSheet() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Delegates fully, so the parent builds the label and the list.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
