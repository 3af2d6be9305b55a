/*
 * Dialog that shows a title, a column of centered message lines and an OK button. Title and lines
 * travel through the fragment arguments, which onCreateDialog reads back, and isShown follows show
 * and onDismiss.
 */
package com.belnenex.nsa.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.belnenex.nsa.util.Fonts;

public class InfoDialog extends BaseDialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private String title;
    private String[] message;
    /**
     * Replaced in onAttach, so a dialog rebuilt through the no-argument constructor still has a
     * context in onCreateDialog.
     */
    private Context context;
    private Fonts fonts;
    /**
     * True from the moment show is called, before the dialog appears, until onDismiss runs.
     */
    private boolean isShown = false;
    private DialogInterface.OnClickListener onClick;

    /**
     * Used by the framework to recreate the fragment; fields stay unset until onAttach and
     * onCreateDialog fill them.
     */
    public InfoDialog() {
    }

    /**
     * onClick replaces the default OK handler. The dialog still closes, since AlertDialog buttons
     * dismiss by default. Title and message are also kept in the arguments, so a recreated dialog
     * shows them again; onClick is not, so a recreated dialog's OK only dismisses.
     */
    public InfoDialog(Context context, String title, DialogInterface.OnClickListener onClick, String... message) {
        this.title = title;
        this.message = message;
        this.context = context;
        this.onClick = onClick;
        fonts = new Fonts(context);
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putStringArray(ARG_MESSAGE, message);
        setArguments(args);
    }

    public InfoDialog(Context context, String title, String... message) {
        // No custom handler, so OK falls back to the default dismiss listener.
        this.onClick = null;
        this.title = title;
        this.message = message;
        this.context = context;
        fonts = new Fonts(context);
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putStringArray(ARG_MESSAGE, message);
        setArguments(args);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        title = requireArguments().getString(ARG_TITLE);
        message = requireArguments().getStringArray(ARG_MESSAGE);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        for (String s : message) {
            TextView textView = new TextView(context);
            textView.setText(s);
            // Size is in sp, the default unit of setTextSize(float).
            textView.setTextSize(16);
            textView.setPadding(0, 5, 0, 5);
            // Black text whatever the dialog theme is.
            textView.setTextColor(ContextCompat.getColor(context, android.R.color.black));
            textView.setGravity(Gravity.CENTER);
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Empty strings are skipped, so the lines "A", "", "B" show as two rows; a null line
            // does not equal "" and is added as an empty row.
            if (!"".equals(s))
                linearLayout.addView(textView);
        }

        builder.setPositiveButton(
                "OK",
                this.onClick != null ? this.onClick : new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Default handler used when no onClick was given.
                        dialog.dismiss();
                    }
                }
        );

        builder.setView(linearLayout);

        return builder.create();
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        // Set before super.show, so isShown is already true while the fragment transaction is
        // still pending.
        isShown = true;
        super.show(manager, tag);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared on every dismissal, whether by OK, back or a touch outside.
        isShown = false;
        super.onDismiss(dialog);
    }

    public boolean isShown() {
        return isShown;
    }

}
