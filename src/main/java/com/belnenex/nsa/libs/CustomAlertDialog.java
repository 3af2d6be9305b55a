/*
 * Shows a styled modal alert as a DialogFragment. newInstance stores the title and message in the
 * fragment arguments, while setButton stores the button texts and the listener in fields;
 * onViewCreated reads both when the view is built, styles the texts, chooses button backgrounds
 * and attaches click handlers. Each button calls the listener, if any, and then dismisses. show
 * adds the fragment with commitAllowingStateLoss, and a shown flag that onDismiss clears keeps one
 * instance from being added twice.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.util.Fonts;

/**
 * Non-cancelable alert with a title, a message and up to two buttons configured through setButton
 * before showing. A button whose text is empty is hidden; so is an empty title or message.
 */
public class CustomAlertDialog extends DialogFragment {
    /**
     * Argument keys shared by newInstance, which writes them, and setCosmetic, which reads them.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    /**
     * Found in onViewCreated and null before it, so setCosmetic and initListener may only run
     * after those lookups.
     */
    private TextView title, message, positiveButton, negativeButton;
    /**
     * Empty by default, which hides the matching button. They live in fields rather than in the
     * arguments, so an instance the system recreates starts with both buttons hidden and no
     * listener.
     */
    private CharSequence positiveButtonText = "";
    private CharSequence negativeButtonText = "";
    private CustomAlertDialogListener customAlertDialogListener;
    /**
     * True from a successful add until onDismiss; read by show and isShown.
     */
    private boolean shown = false;

    /**
     * The context is only the caller's; the dialog uses its own once attached.
     */
    public static CustomAlertDialog newInstance(Context context, String title, String message) {
        // Title and message go into the arguments, so they survive when the system recreates the
        // fragment.
        CustomAlertDialog frag = new CustomAlertDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        frag.setArguments(args);

        return frag;
    }

    public CustomAlertDialog() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Removes the window's title bar, so only the inflated layout shows.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return inflater.inflate(R.layout.layout_custom_alert_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Back press and outside touches don't close the dialog; only its buttons do.
        setCancelable(false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            // The window's default background is replaced with the dialog's own drawable.
            getDialog().getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_custom_alert_dialog, null));
        }

        title = view.findViewById(R.id.text_view_title);
        message = view.findViewById(R.id.text_view_message);
        positiveButton = view.findViewById(R.id.btn_positive);
        negativeButton = view.findViewById(R.id.btn_negative);

        // setCosmetic runs before initListener; both need the four views found just above.
        setCosmetic();
        initListener();
    }

    /**
     * Adds the dialog unless it is already shown; the flag is cleared again by onDismiss.
     */
    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // A repeat call while the same instance is showing returns here without adding it again.
        if (shown) {
            return;
        }

        try {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(this, tag);
            // commitAllowingStateLoss does not throw when the host has already saved its state; in
            // that case the add may be lost if the host is later restored.
            fragmentTransaction.commitAllowingStateLoss();

            // Set only after the commit succeeds, so a transaction that throws leaves the instance
            // showable again.
            shown = true;
        } catch (IllegalStateException e) {
            // A transaction that still throws is logged, and the dialog is not shown.
            Log.d("CustomAlertDialog", "Exception: ", e);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Cleared before the superclass handling, so the same instance may be shown again once it
        // has closed.
        shown = false;
        super.onDismiss(dialog);
    }

    public boolean isShown() {
        return shown;
    }

    private void setCosmetic() {
        Fonts fonts = new Fonts(requireContext());
        // An instance made with the public constructor has no arguments and shows no texts.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // A missing key gives "" through the default, which then hides that text view.
        String textTitle = args.getString(ARG_TITLE, "");
        String textMessage = args.getString(ARG_MESSAGE, "");

        title.setVisibility(textTitle == null || textTitle.equals("") ? View.GONE : View.VISIBLE);
        message.setVisibility(textMessage == null || textMessage.equals("") ? View.GONE : View.VISIBLE);

        title.setTypeface(fonts.fontBold());
        message.setTypeface(fonts.fontRegular());
        positiveButton.setTypeface(fonts.fontBold());
        negativeButton.setTypeface(fonts.fontBold());

        // Colors, typefaces and sizes are set in code, so they override whatever the layout
        // declares for these views.
        title.setTextColor(getResources().getColor(R.color.black1));
        message.setTextColor(getResources().getColor(R.color.black1));
        positiveButton.setTextColor(getResources().getColor(R.color.neo_dark_blue));
        negativeButton.setTextColor(getResources().getColor(R.color.neo_dark_blue));

        title.setTextSize(17);
        message.setTextSize(16);
        positiveButton.setTextSize(17);
        negativeButton.setTextSize(17);

        title.setText(textTitle);
        message.setText(textMessage);

        // Runs last so the button texts from setButton go onto views that are already styled.
        setButton();
    }

    private void setButton() {
        // A null text counts as empty, so passing null for either text hides that button too.
        boolean hasPositive = positiveButtonText != null && !positiveButtonText.toString().equals("");
        boolean hasNegative = negativeButtonText != null && !negativeButtonText.toString().equals("");

        // A lone positive button uses the single-button background; a pair uses the paired ones.
        positiveButton.setText(positiveButtonText);
        // For example, texts ("OK", "") show only the positive button, on the single-button
        // background; ("Yes", "No") show both, with the positive one on its paired background.
        positiveButton.setBackground(ResourcesCompat.getDrawable(getResources(),
                hasNegative ? R.drawable.bg_positive_btn_rounded : R.drawable.bg_single_button_custom_dialog, null));
        positiveButton.setVisibility(hasPositive ? View.VISIBLE : View.GONE);

        negativeButton.setText(negativeButtonText);
        // The negative button always gets the paired background, even when the positive one is
        // hidden.
        negativeButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_negative_btn_rounded, null));
        negativeButton.setVisibility(hasNegative ? View.VISIBLE : View.GONE);
    }

    private void initListener() {
        positiveButton.setOnClickListener(v -> {
            // The listener runs before dismiss, so it is called while the dialog is still
            // attached.
            if (customAlertDialogListener != null) customAlertDialogListener.onPositivePressed();
            dismiss();
        });

        negativeButton.setOnClickListener(v -> {
            if (customAlertDialogListener != null) customAlertDialogListener.onNegativePressed();
            dismiss();
        });
    }

    /**
     * Must be called before show, since the values are read in onViewCreated. Returns this for
     * chaining.
     */
    public CustomAlertDialog setButton(CharSequence positiveButtonText, CharSequence negativeButtonText, CustomAlertDialogListener customAlertDialogListener) {
        // Values are only stored here; nothing on screen changes for an instance that is already
        // showing.
        this.positiveButtonText = positiveButtonText;
        this.negativeButtonText = negativeButtonText;
        this.customAlertDialogListener = customAlertDialogListener;
        return this;
    }
}
