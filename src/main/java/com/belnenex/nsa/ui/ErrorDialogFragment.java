package com.belnenex.nsa.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Error alert with OK and Cancel. Both buttons report to the listener with this dialog, whose
 * string tag tells the listener which error it was; the dialog then closes.
 */
public class ErrorDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_TAG = "tag";

    private OnDialogFragmentClickListener listener;

    public ErrorDialogFragment() {
    }

    public static ErrorDialogFragment newInstance(OnDialogFragmentClickListener listener, String title, String message) {
        return newInstance(listener, title, message, "");
    }

    public static ErrorDialogFragment newInstance(OnDialogFragmentClickListener listener, String title, String message, String tag) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_TAG, tag);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    /**
     * The tag given to newInstance, or "" when none was given.
     */
    public String getStringTag() {
        return getArguments() != null ? getArguments().getString(ARG_TAG, "") : "";
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(args.getString(ARG_TITLE));
        builder.setMessage(args.getString(ARG_MESSAGE));
        // A dialog restored by the system has lost its listener, so its buttons only close it.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (listener != null) listener.onOkClicked(ErrorDialogFragment.this);
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            if (listener != null) listener.onCancelClicked(ErrorDialogFragment.this);
        });
        return builder.create();
    }

    public interface OnDialogFragmentClickListener {
        void onOkClicked(ErrorDialogFragment dialogFragment);

        void onCancelClicked(ErrorDialogFragment dialogFragment);
    }
}
