/*
 * Shows a non-cancelable two-button dialog about microphone permission, built from the
 * layout_permission_microphone layout. Callers create it with newInstance, which stores the title,
 * message and application context in static fields shared by every instance. They then call
 * setButton to supply the button texts and an optional listener, and then call show. onAttach may
 * replace that listener with the application object; onViewCreated looks up the views, styles them
 * in setCosmetic and wires the clicks in initListener. The shown flag is set by show and cleared
 * in onDismiss, so the same instance is not added twice.
 */
package com.belnenex.nsa.libs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.PermissionMicrophoneListener;
import com.belnenex.nsa.util.Fonts;

public class PermissionMicrophoneDialog extends DialogFragment {
    /**
     * Static, so every instance reads the context, title and message written by the most recent
     * newInstance or onAttach call rather than values held per dialog.
     */
    private static Context mContext;
    private static String textTitle = "";
    private static String textMessage = "";
    /**
     * True from a successful show until onDismiss; it stops this fragment from being added to a
     * FragmentManager twice.
     */
    private boolean shown = false;
    private AppCompatTextView title, message, agreeButton, disagreeButton;
    /**
     * Both texts start empty, so the buttons show blank text if the public setButton is not called
     * before the view is built.
     */
    private CharSequence agreeButtonText = "";
    private CharSequence disagreeButtonText = "";
    private PermissionMicrophoneListener permissionMicrophoneListener;


    /**
     * Creates a new instance of this dialog
     *
     * @param mContext     current {@link Context}
     * @param textTitle    {@link String} title of this dialog
     * @param textMessage  {@link String} message of this dialog
     * @return
     *      {@link PermissionMicrophoneDialog} the new dialog
     */
    public static PermissionMicrophoneDialog newInstance (Context mContext, String textTitle, String textMessage) {
        PermissionMicrophoneDialog f = new PermissionMicrophoneDialog();
        Bundle args = new Bundle();
        // Keeping the application context rather than the passed one means the static field holds
        // no reference to an activity; it is later used for fonts, colors and the window
        // background.
        PermissionMicrophoneDialog.mContext = mContext.getApplicationContext();
        PermissionMicrophoneDialog.textTitle = textTitle;
        PermissionMicrophoneDialog.textMessage = textMessage;
        // The title is also put in the arguments bundle under "title"; the message is held only in
        // the static field.
        args.putString("title", textTitle);
        f.setArguments(args);

        return f;
    }

    public PermissionMicrophoneDialog() {

    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to run before the dialog's content is set, which is why the title bar
        // is removed here and not in onViewCreated.
        if ((getDialog() != null) && (getDialog().getWindow() != null)) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return inflater.inflate(R.layout.layout_permission_microphone, container, false);
    }


    @Override
    public void onViewCreated (View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With cancelling off, back presses and outside taps do not close the dialog, so only the
        // two buttons dismiss it.
        setCancelable(false);

        if ((getDialog() != null) && (getDialog().getWindow() != null)) {
            getDialog().getWindow().setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_custom_alert_dialog));
        }

        title = view.findViewById(R.id.text_view_title);
        message = view.findViewById(R.id.text_view_message);
        agreeButton = view.findViewById(R.id.text_view_agree);
        disagreeButton = view.findViewById(R.id.text_view_disagree);

        // setCosmetic and initListener read the view fields assigned just above, so the lookups
        // must come first.
        setCosmetic();
        initListener();
    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        mContext = context.getApplicationContext();

        // <debug>
        Log.d("Xnull", "onAttach - context: " + mContext);
        // </debug>

        Context applicationContext = mContext.getApplicationContext();
        // The listener is replaced only when the application object implements the interface;
        // otherwise any listener passed to setButton stays in place.
        if (applicationContext instanceof PermissionMicrophoneListener) {
            permissionMicrophoneListener = (PermissionMicrophoneListener) applicationContext;
        }

        // <debug>
        Log.d("Xnull", "onAttach - customDialogListener: " + permissionMicrophoneListener);
        // </debug>
    }

    @Override
    public void show (FragmentManager fragmentManager, String tag) {
        // A second call while shown is true does nothing, so repeated calls cannot stack two
        // copies.
        if (shown) {
            return;
        }

        try {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(this, tag);
            // commitAllowingStateLoss lets the dialog be added even after the host has saved its
            // state, where a plain commit would throw.
            fragmentTransaction.commitAllowingStateLoss();

            // Set only after the commit returns; if the transaction throws IllegalStateException,
            // shown stays false and a later show can try again.
            shown = true;

        } catch (IllegalStateException e) {
            // <debug>
            Log.d("PermissionMicrophone", "Exception: ", e);
            // </debug>
        }
    }

    @Override
    public void onDismiss (@NonNull DialogInterface dialog) {
        // Cleared before the superclass handles the dismissal, so the same instance can be shown
        // again.
        shown = false;
        super.onDismiss(dialog);
    }

    /**
     * Setting up cosmetics
     */
    private void setCosmetic () {
        Fonts mFont = new Fonts(mContext);

        // Title and message are made visible only when their text is non-empty; otherwise they
        // keep the visibility from the inflated layout.
        if (!textTitle.equals("")) {
            title.setVisibility(View.VISIBLE);
        }

        if (!textMessage.equals("")) {
            message.setVisibility(View.VISIBLE);
        }

        title.setTypeface(mFont.fontBold());
        message.setTypeface(mFont.fontRegular());
        agreeButton.setTypeface(mFont.fontBold());
        disagreeButton.setTypeface(mFont.fontBold());
        title.setTextColor(mContext.getResources().getColor(R.color.black1));
        message.setTextColor(mContext.getResources().getColor(R.color.black1));
        agreeButton.setTextColor(mContext.getResources().getColor(R.color.neo_dark_blue));
        disagreeButton.setTextColor(mContext.getResources().getColor(R.color.neo_dark_blue));

        // The one-argument setTextSize is in sp units.
        title.setTextSize(17);
        message.setTextSize(16);
        agreeButton.setTextSize(17);
        disagreeButton.setTextSize(17);

        title.setText(textTitle);
        message.setText(textMessage);

        // The private no-argument setButton applies the texts stored by the public overload.
        setButton();
    }

    /**
     * Initializing listener
     */
    private void initListener () {
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Each button notifies the listener if one is set and then dismisses, which runs
                // onDismiss and clears shown.
                if (permissionMicrophoneListener != null) permissionMicrophoneListener.onAgreeButtonClicked();
                dismiss();
            }
        });

        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                if (permissionMicrophoneListener != null) permissionMicrophoneListener.onDisagreeButtonClicked();
                dismiss();
            }
        });
    }

    /**
     * Setting up text, background and visibility for each button
     */
    private void setButton () {
        disagreeButton.setText(disagreeButtonText);
        disagreeButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_negative_btn_rounded, null));
        disagreeButton.setVisibility(View.VISIBLE);

        agreeButton.setText(agreeButtonText);
        agreeButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_positive_btn_rounded, null));
        agreeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Verifying if the dialog is being shown or not
     *
     * @return
     *      true: Dialog is being shown
     *      false: not shown
     */
    public boolean isShown () {
        return shown;
    }

    /**
     * Setting showing value for the dialog
     *
     * @param shown     boolean value
     */
    public void setShown (boolean shown) {
        // Overrides the guard used by show; setting it to true makes show do nothing until
        // onDismiss runs.
        this.shown = shown;
    }

    /**
     * Set text and instance listener of the button
     *
     * @param agreeButtonText         {@link CharSequence} positive button text
     * @param disagreeButtonText      {@link CharSequence} negative button text
     * @param permissionMicrophoneListener {@link PermissionMicrophoneListener} listener instance
     *
     * @return
     *      {@link PermissionMicrophoneDialog} this class
     */
    public PermissionMicrophoneDialog setButton (CharSequence agreeButtonText,
                                                 CharSequence disagreeButtonText,
                                                 PermissionMicrophoneListener permissionMicrophoneListener) {

        // The values are only stored here and reach the views when onViewCreated calls the private
        // setButton, so this must be called before the view is created; returning this allows
        // chaining after newInstance.
        this.agreeButtonText = agreeButtonText;
        this.disagreeButtonText = disagreeButtonText;
        this.permissionMicrophoneListener = permissionMicrophoneListener;

        return this;
    }
}
