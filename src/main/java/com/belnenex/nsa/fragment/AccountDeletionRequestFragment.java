/*
 * Lets the user request deletion of their account. The form is prefilled with the stored profile's
 * name and email and a fixed subject, and the confirm button follows the privacy-policy checkbox.
 * Confirming calls the app's DownloadManager, which is built with this fragment as its
 * AccountDeletionRequestListener. The start, success and failure callbacks below then show a
 * progress dialog, offer an OK that sends the user home, or offer retry or going back. The buttons
 * and dialogs rely on the host being a MainActivity that implements FragmentListener.
 */
package com.belnenex.nsa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.WebViewActivity;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.AccountDeletionRequestListener;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.model.UserProfile;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;

public class AccountDeletionRequestFragment extends Fragment implements AccountDeletionRequestListener {

    private Context context;
    private FragmentListener fragmentListener;
    private MainActivity mainActivity;
    private View layout;
    private DownloadManager network;

    private TextView textViewTitle;
    private TextView textViewName;
    private TextView textViewEmail;
    private TextView textViewSubject;
    private EditText editTextName;
    private EditText editTextEmail;
    private EditText editTextSubject;
    private CheckBox checkbox;
    private TextView textViewPrivacyPolicy;
    private Button buttonConfirm;
    private Button buttonCancel;

    private ProgressDialog progressDialog;

    private Fonts fonts;

    /**
     * Tag of the fragment shown before this one. It is only stored and logged here, and stays
     * empty until addPreviousFragmentTag is called.
     */
    String previousFragment = "";

    public void addPreviousFragmentTag(final String previousFragmentTag) {
        Log.d("PREVIOUS", "previousFragmentTag: "+previousFragmentTag);
        this.previousFragment = previousFragmentTag;
    }


    public AccountDeletionRequestFragment() {
        // Passing the layout id lets Fragment inflate the view itself, which is why views are
        // looked up in onViewCreated rather than onCreateView.
        super(R.layout.fragment_account_deletion_request);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Both fields stay null if the host does not implement FragmentListener, and the cast
        // assumes any such host is a MainActivity. The cancel button and the result dialogs use
        // these fields without checks.
        if (context instanceof FragmentListener) {
            fragmentListener = (FragmentListener) context;
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Given this fragment, which implements AccountDeletionRequestListener.
        network = new DownloadManager(this);

        // Created once per fragment instance, so it outlives any single view; onDestroyView
        // dismisses it.
        progressDialog = new ProgressDialog(context);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        textViewTitle = view.findViewById(R.id.text_view_title);
        textViewName = view.findViewById(R.id.text_view_name);
        textViewEmail = view.findViewById(R.id.text_view_email);
        textViewSubject = view.findViewById(R.id.text_view_subject);

        editTextName = view.findViewById(R.id.edit_text_name);
        editTextEmail = view.findViewById(R.id.edit_text_email);
        editTextSubject = view.findViewById(R.id.edit_text_subject);
        checkbox = view.findViewById(R.id.checkbox);
        textViewPrivacyPolicy = view.findViewById(R.id.text_view_privacy_policy);
        buttonConfirm = view.findViewById(R.id.button_confirm);
        buttonCancel = view.findViewById(R.id.button_cancel);

        // init runs last because it reads and styles every view found above.
        init();
    }

    private void init() {
        // get user profile
        UserProfile userProfile = DSAPreferences.getUserProfile(context);

        // set text to view
        editTextName.setText(userProfile.getData().getName());
        editTextEmail.setText(userProfile.getData().getEmail());
        // The subject comes from a string resource, not from the profile.
        editTextSubject.setText(R.string.deletion_title);

         // setup fonts
         fonts = new Fonts(context);
         textViewTitle.setTypeface(fonts.fontBold());
         textViewName.setTypeface(fonts.fontRegular());
         textViewEmail.setTypeface(fonts.fontRegular());
         textViewSubject.setTypeface(fonts.fontRegular());
         editTextName.setTypeface(fonts.fontRegular());
         editTextEmail.setTypeface(fonts.fontRegular());
         editTextSubject.setTypeface(fonts.fontRegular());
         textViewPrivacyPolicy.setTypeface(fonts.fontRegular());
         buttonConfirm.setTypeface(fonts.fontRegular());
         buttonCancel.setTypeface(fonts.fontRegular());

         // init eula
         initEula();

        // button confirm click listener
        buttonConfirm.setOnClickListener(v -> {
            // Only the context is passed, so the request does not carry the field values shown in
            // this form.
            network.accountDeletionRequest(context);
        });

        // button cancel click listener
        buttonCancel.setOnClickListener(v -> {
            // Cancel behaves like the host activity's back action.
            mainActivity.onBackPressed();
        });
    }

    private void initEula() {
        // Turns the privacy_policy phrase inside the text view into a link that opens
        // ConnectionBuilder's privacy-policy URL in WebViewActivity.
        AppUtil.makeLinks(textViewPrivacyPolicy, new Pair<>(getString(R.string.privacy_policy), openEulaAndPrivacyPolicy(ConnectionBuilder.getPrivacyPolicyURL(context))));

        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The confirm button follows the checkbox on every change, so unticking disables
                // it again.
                buttonConfirm.setEnabled(b);
            }
        });
    }

    /**
     * Builds a click handler for the given URL. The "type" extra is always "eula", even for the
     * privacy-policy link.
     */
    private View.OnClickListener openEulaAndPrivacyPolicy(final String url) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context.getApplicationContext(), WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("type", "eula");
                startActivity(intent);
            }
        };
    }

    @Override
    public void onAccountDeletionStart() {
        // Shown when the request starts; both result callbacks dismiss it.
        progressDialog.setMessage(getString(R.string.message_load_please_wait));
        progressDialog.show();
    }

    @Override
    public void onDestroyView() {
        // Dismissed before the view goes away, so the dialog window is not left on a closing
        // screen. A result that arrives later finds no view and returns early.
        progressDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onAccountDeletionSuccess(String message) {
        // The request can finish after the view is destroyed, and in that case nothing is shown.
        if (getView() == null) {
            return;
        }
        Log.d("Act", "onNegativePressed - requireActivity: "+requireActivity());
        progressDialog.dismiss();

        // The child fragment manager ties the dialog's lifetime to this fragment.
        FragmentManager fragmentManager = getChildFragmentManager();

        String positiveText = getString(R.string.button_ok);
        String negativeText = "";

        // The dialog has an empty title and only a labelled positive button, and its negative
        // handler does nothing.
        CustomAlertDialog.newInstance(context, "", message)
                .setButton(positiveText, negativeText, new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        // Closes this fragment and asks the host to go home, passing false as the
                        // last argument.
                        fragmentListener.onFragmentFinish(AccountDeletionRequestFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
                    }

                    @Override
                    public void onNegativePressed() {
                    }
                })
                .show(fragmentManager, "custom_alert_dialog");
    }

    @Override
    public void onAccountDeletionFailed(String message) {
        if (getView() == null) {
            return;
        }
        progressDialog.dismiss();

        FragmentManager fragmentManager = getChildFragmentManager();

        // Retry resends the same request, which triggers onAccountDeletionStart again. Cancel
        // leaves the screen through back navigation.
        String positiveText = getString(R.string.button_retry);
        String negativeText = getString(R.string.button_cancel);

        CustomAlertDialog customAlertDialogDeleteAccount = CustomAlertDialog.newInstance(context, "Error", message)
                .setButton(positiveText, negativeText, new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        network.accountDeletionRequest(context);
                    }

                    @Override
                    public void onNegativePressed() {
                        mainActivity.onBackPressed();
                    }
                });
                customAlertDialogDeleteAccount.show(fragmentManager, "custom_alert_dialog");
    }
}
