/*
 * Shows a popup that cannot be cancelled, asking the user to accept an agreement. Its title,
 * message and linked text come from static fields that newInstance fills, and its optional
 * positive and negative buttons are set up by setButton before show. show adds the fragment with a
 * commit that tolerates state loss and is guarded by a shown flag, which onDismiss clears. When
 * the view is created it saves a server selection, styles the views, makes the EULA and privacy
 * policy phrases open AgreementBottomSheetDialog, and wires both buttons to the listener before
 * dismissing.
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
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belnenex.nsa.R;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;

public class PopupAgreement extends DialogFragment {

    private TextView positiveButton, negativeButton, titleAlert, messageAlert, clickableMessageAlert;
    /**
     * Set by show once the commit is queued and cleared by onDismiss, so a second show call on the
     * same open instance does nothing.
     */
    private boolean shown = false;
    /**
     * An empty string means that button is not set up by setButton().
     */
    private CharSequence pButtonText = "", nButtonText = "";
    /**
     * These are static, so every instance shares them and the latest newInstance call decides what
     * any open dialog shows. onAttach sets mContext to the application context again, so a popup
     * restored after the process was killed has one.
     */
    private static Context mContext;
    private static String textTitle = "";
    private static String textMessage = "";
    private static String clickableTextMessage = "";
    /**
     * Comes from setButton, but onAttach replaces it when the host context implements the
     * interface.
     */
    private PopupAgreementListener customDialogListener;

    /**
     * Only the title goes into the arguments. setCosmetic reads the static fields, not the
     * arguments, when the view is built.
     */
    public static PopupAgreement newInstance(Context context, String title, String text, String title2) {
        PopupAgreement customDialog = new PopupAgreement();
        Bundle args = new Bundle();
        mContext = context;
        textTitle = title;
        textMessage = text;
        clickableTextMessage = title2;
        args.putString("title", title);
        customDialog.setArguments(args);
        return customDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.layout_popup_agreement, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With this off, the back key and outside taps do not close the popup, so only the two
        // buttons dismiss it.
        setCancelable(false);

        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_custom_alert_dialog));

        // This runs on every view creation, before the EULA and privacy policy URLs are read
        // below.
        DSAPreferences.setServerSelection(mContext, AppUtil.initServerSelection());

        titleAlert = view.findViewById(R.id.titleAlert);
        messageAlert = view.findViewById(R.id.messageAlert);
        clickableMessageAlert = view.findViewById(R.id.clickableMessageAlert);
        negativeButton = view.findViewById(R.id.negativeButton);
        positiveButton = view.findViewById(R.id.positiveButton);

        // This must come after the findViewById calls, because it writes to every view field and
        // then calls setButton().
        setCosmetic();

        // Each pair links a phrase in the clickable text to a listener. The URLs are read once,
        // when the view is created.
        AppUtil.makeLinks(
                clickableMessageAlert
                , new Pair<>(getString(R.string.eula), openEulaAndPrivacyPolicy("eula", ConnectionBuilder.getEulaURL(mContext)))
                , new Pair<>(getString(R.string.privacy_policy), openEulaAndPrivacyPolicy("privacy_policy", ConnectionBuilder.getPrivacyPolicyURL(mContext)))
        );

        initListener();
    }

    /**
     * Builds the click handler for one link. The sheet is shown through the child fragment
     * manager, so it belongs to this popup, and it cannot be cancelled either.
     */
    private View.OnClickListener openEulaAndPrivacyPolicy(String type, String url) {
        return v -> {
            AgreementBottomSheetDialog bottomSheetDialog = new AgreementBottomSheetDialog(type, url);
            bottomSheetDialog.setCancelable(false);
            bottomSheetDialog.show(getChildFragmentManager(), "agreement_bottom_sheet");
        };
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The application context replaces the one passed to newInstance, so later resource
        // lookups do not hold on to an Activity.
        mContext = context.getApplicationContext();
        Log.d("Xnull", "onAttach - context: " + mContext);
        // onAttach runs after setButton when a caller chains setButton before show. A host that
        // implements the interface therefore overrides the listener passed to setButton.
        if (context instanceof PopupAgreementListener) {
            customDialogListener = (PopupAgreementListener) context;
        }
        Log.d("Xnull", "onAttach - customDialogListener: " + customDialogListener);
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // Stops the same instance from being added twice while it is already showing.
        if (shown) return;

        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            // Committing while allowing state loss lets this run after the host has saved its
            // state, at the cost of the transaction being lost if that state is restored.
            ft.commitAllowingStateLoss();
            shown = true;
        } catch (IllegalStateException ignored) {
            // On failure the exception is only logged and shown stays false, so a later show call
            // can try again.
            Log.d("PopupAgreement", "Exception: ", ignored);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The flag is cleared before the superclass handles the dismissal, so a dismissed popup
        // can be shown again.
        shown = false;
        super.onDismiss(dialog);
    }

    private void setCosmetic() {
        Fonts fonts = new Fonts(mContext);
        titleAlert.setTypeface(fonts.fontBold());
        messageAlert.setTypeface(fonts.fontRegular());
        clickableMessageAlert.setTypeface(fonts.fontRegular());
        negativeButton.setTypeface(fonts.fontBold());
        positiveButton.setTypeface(fonts.fontBold());

        titleAlert.setTextColor(mContext.getResources().getColor(R.color.black1));
        messageAlert.setTextColor(mContext.getResources().getColor(R.color.black1));
        clickableMessageAlert.setTextColor(mContext.getResources().getColor(R.color.black1));
        negativeButton.setTextColor(mContext.getResources().getColor(R.color.neo_dark_blue));
        positiveButton.setTextColor(mContext.getResources().getColor(R.color.neo_dark_blue));

        // These values are in scaled pixels, so they follow the user's font size setting.
        titleAlert.setTextSize(17);
        messageAlert.setTextSize(16);
        clickableMessageAlert.setTextSize(16);
        negativeButton.setTextSize(17);
        positiveButton.setTextSize(17);

        titleAlert.setText(textTitle);
        messageAlert.setText(textMessage);
        clickableMessageAlert.setText(clickableTextMessage);

        // Called last, after the texts are set, so the button text can override whatever the
        // layout declares.
        setButton();
    }

    private void initListener() {
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is set through setButton or onAttach. Without one, the click only
                // dismisses.
                if (customDialogListener != null) customDialogListener.onPositivePressed();
                dismiss();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the positive button, the callback runs before dismiss, while the fragment
                // is still attached.
                if (customDialogListener != null) customDialogListener.onNegativePressed();
                dismiss();
            }
        });
    }

    private void setButton() {
        // When only the positive text is set, that one button is shown with the single-button
        // background.
        if (!pButtonText.equals("")) {
            positiveButton.setText(pButtonText);
            positiveButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_single_button_custom_dialog, null));
            positiveButton.setVisibility(View.VISIBLE);
        }
        // A negative text shows both buttons. The positive button is given its text and background
        // again here, so this branch wins over the one above.
        if (!nButtonText.equals("")) {
            positiveButton.setText(pButtonText);
            positiveButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_negative_btn_rounded, null));
            positiveButton.setVisibility(View.VISIBLE);
            negativeButton.setText(nButtonText);
            negativeButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_positive_btn_rounded, null));
            negativeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both callbacks are called from the popup's button clicks, just before dismiss.
     */
    public interface PopupAgreementListener {
        void onPositivePressed();

        void onNegativePressed();
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Lets a caller reset the guard that show checks, for example after removing the fragment by
     * other means.
     */
    public void setShown(boolean shown) {
        this.shown = shown;
    }

    /**
     * Returns this so it can be chained after newInstance. It must be called before show, because
     * the texts are only applied in onViewCreated. An empty text leaves that button's visibility
     * as the layout declares it.
     */
    public PopupAgreement setButton(CharSequence pButtonText, CharSequence nButtonText, PopupAgreementListener listener) {
        this.pButtonText = pButtonText;
        this.nButtonText = nButtonText;
        this.customDialogListener = listener;
        return this;
    }
}
