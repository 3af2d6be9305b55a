/*
 * Shows an agreement page inside a bottom sheet. A tag chooses the child fragment (EULA or privacy
 * policy) and a URL is handed to it. The constructor stores both in the arguments. onCreateView
 * reads them back and calls one of the goTo methods, which swaps that child into the sheet's
 * container. onCreateDialog makes the sheet open expanded with dragging turned off, and the back
 * key dismisses it, as does the close button.
 */
package com.belnenex.nsa.libs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.belnenex.nsa.R;
import com.belnenex.nsa.fragment.AgreementEulaFragment;
import com.belnenex.nsa.fragment.AgreementPrivacyPolicyFragment;

import mehdi.sakout.fancybuttons.FancyButton;

public class AgreementBottomSheetDialog extends BottomSheetDialogFragment {

    private String tag;
    private String url;

    private static final String TAG = AgreementBottomSheetDialog.class.getSimpleName();
    private static final String TAG_FRAGMENT_EULA = "eula";
    private static final String TAG_FRAGMENT_PRIVACY_POLICY = "privacy_policy";
    private static final String ARG_TAG = "tag";
    private static final String ARG_URL = "url";

    /**
     * Holds the child fragment most recently created by a goTo method; it stays null until
     * onCreateView has run one of them.
     */
    public Fragment fragment;

    public AgreementBottomSheetDialog(){
    }

    /** The tag and URL are also kept in the arguments, so a recreated sheet shows the same page. */
    public AgreementBottomSheetDialog(String tag, String url){
        this.tag = tag;
        this.url = url;
        Bundle args = new Bundle();
        args.putString(ARG_TAG, tag);
        args.putString(ARG_URL, url);
        setArguments(args);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.layout_dialog_bottom_sheet_agreement, container,
                false);
        // The values come from the arguments and not the fields, because a recreated sheet is
        // built with the no-arg constructor and its fields are null. requireArguments throws if no
        // arguments were ever set.
        tag = requireArguments().getString(ARG_TAG);
        url = requireArguments().getString(ARG_URL);

        // A tag other than "eula" or "privacy_policy" matches neither case and leaves the
        // container empty; a null tag makes the String switch throw NullPointerException.
        switch (tag){
            case TAG_FRAGMENT_EULA:
                goToAgreementEula();
                break;

            case TAG_FRAGMENT_PRIVACY_POLICY:
                goToAgreementPrivacyPolicy();
                break;
        }

        FancyButton buttonClose = view.findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(v -> {
            dismiss();
        });

        return view;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The sheet's frame and its behavior are looked up only once the dialog is shown, after
        // its content views exist.
        dialog.setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheet = dialog.findViewById(com.belnenex.nsa.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                BottomSheetBehavior.from(bottomSheet).setSkipCollapsed(false);
                // With dragging off, the sheet cannot be swiped away, so it closes only through
                // the close button or the back key.
                BottomSheetBehavior.from(bottomSheet).setDraggable(false);
            }
        });

        dialog.setOnKeyListener((dialog1, keyCode, event) -> {
            // Any back-key event calls dismiss; returning false leaves the event unconsumed, so
            // the dialog's default key handling still runs.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                dismiss();
            }
            return false;
        });

        return dialog;
    }

    public void goToAgreementEula(){
        fragment = new AgreementEulaFragment(url);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // replace removes any child already in agreementContainer before adding this one. The tag
        // allows a later lookup by findFragmentByTag, and commit is applied asynchronously.
        transaction.replace(R.id.agreementContainer, fragment, TAG_FRAGMENT_EULA).commit();
    }

    public void goToAgreementPrivacyPolicy(){
        fragment = new AgreementPrivacyPolicyFragment(url);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.agreementContainer, fragment, TAG_FRAGMENT_PRIVACY_POLICY).commit();
    }

}
