/*
 * Lets the user change their password through three text fields, checks them locally, and only
 * then sends a ChangePassword request through DownloadManager, which receives this fragment as its
 * ChangePasswordListener. The start, success and failure callbacks show or dismiss a blocking
 * progress dialog and open a result dialog. Setup relies on lifecycle order: onAttach stores the
 * context, listener and activity, onCreate builds the dialog, fonts and manager from that context,
 * and onCreateView binds views, styles them, sets the background and wires listeners. Each field
 * has a touch handler that toggles masking when its right-hand icon is tapped, and the back button
 * hides the keyboard before asking the host to return to the profile screen.
 */
package com.belnenex.nsa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.ChangePasswordListener;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.model.ChangePassword;
import com.belnenex.nsa.model.ChangePasswordResponse;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;

public class ChangePasswordFragment extends Fragment implements ChangePasswordListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private Context context;
    private FragmentListener mListener;
    private Fonts fonts;

    private ImageButton buttonBack;
    private AppCompatEditText etOldPassword, etNewPassword, etConfirmPassword;
    private TextView tvTitle;
    private TextView tvCurrentPassword, tvNewPassword, tvConfirmPassword;
    private Button buttonChangePassword;
    private String previousFragment = "";

    private MainActivity mainActivity;
    private DownloadManager downloadManager;
    private ProgressDialog progressDialog;

    public void addPreviousFragmentTag(String tag) {
        Log.d("PREVIOUS", "previousFragmentTag: " + tag);
        this.previousFragment = tag;
    }

    public ChangePasswordFragment() {
    }

    public static ChangePasswordFragment newInstance(String param1, String param2) {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // context was set in onAttach, which runs before onCreate; the dialog cannot be cancelled,
        // so only the result callbacks close it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        fonts = new Fonts(context);
        // Passing this fragment makes it the receiver of the request's start, success and failure
        // callbacks.
        downloadManager = new DownloadManager(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        // Views are bound before initListener and setCosmetic, which use these fields; setCosmetic
        // also needs fonts from onCreate.
        bindView(view);
        customBackground();
        initListener();
        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // The cast requires a MainActivity host; hideSoftKeyboard uses it to reach the input
        // method service.
        mainActivity = (MainActivity) context;

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void bindView(View view) {
        buttonBack = view.findViewById(R.id.buttonBack);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvCurrentPassword = view.findViewById(R.id.tvCurrentPassword);
        tvNewPassword = view.findViewById(R.id.tvNewPassword);
        tvConfirmPassword = view.findViewById(R.id.tvConfirmPassword);
        etOldPassword = view.findViewById(R.id.etOldPassword);
        etNewPassword = view.findViewById(R.id.etNewPassword);
        etConfirmPassword = view.findViewById(R.id.etConfirmPassword);
        buttonChangePassword = view.findViewById(R.id.buttonChangePassword);

        setCosmetic();
    }

    private void setCosmetic(){
        tvTitle.setTypeface(fonts.fontBold());
        tvCurrentPassword.setTypeface(fonts.fontLight());
        tvNewPassword.setTypeface(fonts.fontLight());
        tvConfirmPassword.setTypeface(fonts.fontLight());
        etOldPassword.setTypeface(fonts.fontLight());
        etNewPassword.setTypeface(fonts.fontLight());
        etConfirmPassword.setTypeface(fonts.fontLight());
        buttonChangePassword.setTypeface(fonts.fontMedium());

        // These later calls replace the light face set above, so the three labels end up in the
        // regular face.
        tvCurrentPassword.setTypeface(fonts.fontRegular());
        tvNewPassword.setTypeface(fonts.fontRegular());
        tvConfirmPassword.setTypeface(fonts.fontRegular());

        tvCurrentPassword.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
        tvNewPassword.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
        tvConfirmPassword.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));

        tvTitle.setTextSize(18);
        tvTitle.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
    }

    private void initListener() {
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard();
                // The keyboard is hidden first so it does not stay open over the profile screen.
                mListener.onFragmentFinish(ChangePasswordFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_PROFILE, false);
            }
        });

        buttonChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the fields' text at click time, so whatever is typed when the button is
                // pressed is validated.
                passwordValidation(etOldPassword.getText().toString(),
                        etNewPassword.getText().toString(),
                        etConfirmPassword.getText().toString());
            }
        });

        etOldPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // A release counts as a tap on the right-hand icon (compound drawable index 2)
                    // when its local X lies within the icon's width of the field's right edge. For
                    // example, with width = 1000 and a 48 px icon, X ≥ 952 toggles. The field must
                    // have a right drawable, or this throws.
                    if (motionEvent.getX() >= (etOldPassword.getWidth() - etOldPassword.getCompoundDrawables()[2].getBounds().width())) {
                        // A masked field becomes plain text with the visibility_off icon; an
                        // unmasked one is masked again with the visibility_on icon.
                        if (etOldPassword.getTransformationMethod() instanceof PasswordTransformationMethod) {
                            etOldPassword.setTransformationMethod(null);
                            Drawable imgIcon = ContextCompat.getDrawable(view.getContext(), R.drawable.ic_visibility_off);
                            etOldPassword.setCompoundDrawablesWithIntrinsicBounds(null, null, imgIcon, null);
                        } else {
                            etOldPassword.setTransformationMethod(new PasswordTransformationMethod());
                            Drawable imgIcon = ContextCompat.getDrawable(view.getContext(), R.drawable.ic_visibility_on);
                            etOldPassword.setCompoundDrawablesWithIntrinsicBounds(null, null, imgIcon, null);
                        }
                    }
                }
                // Returning false lets the field still handle the touch, so focus and cursor
                // placement work as usual.
                return false;
            }
        });

        etNewPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Same icon hit test as the current-password field, using this field's width
                    // and right drawable.
                    if (motionEvent.getX() >= (etNewPassword.getWidth() - etNewPassword.getCompoundDrawables()[2].getBounds().width())) {
                        if (etNewPassword.getTransformationMethod() instanceof PasswordTransformationMethod) {
                            etNewPassword.setTransformationMethod(null);
                            Drawable imgIcon = ContextCompat.getDrawable(view.getContext(), R.drawable.ic_visibility_off);
                            etNewPassword.setCompoundDrawablesWithIntrinsicBounds(null, null, imgIcon, null);
                        } else {
                            etNewPassword.setTransformationMethod(new PasswordTransformationMethod());
                            Drawable imgIcon = ContextCompat.getDrawable(view.getContext(), R.drawable.ic_visibility_on);
                            etNewPassword.setCompoundDrawablesWithIntrinsicBounds(null, null, imgIcon, null);
                        }
                    }
                }
                return false;
            }
        });

        etConfirmPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Same icon hit test and toggle as the other two fields, applied to the
                    // confirmation field.
                    if (motionEvent.getX() >= (etConfirmPassword.getWidth() - etConfirmPassword.getCompoundDrawables()[2].getBounds().width())) {
                        if (etConfirmPassword.getTransformationMethod() instanceof PasswordTransformationMethod) {
                            etConfirmPassword.setTransformationMethod(null);
                            Drawable imgIcon = ContextCompat.getDrawable(view.getContext(), R.drawable.ic_visibility_off);
                            etConfirmPassword.setCompoundDrawablesWithIntrinsicBounds(null, null, imgIcon, null);
                        } else {
                            etConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());
                            Drawable imgIcon = ContextCompat.getDrawable(view.getContext(), R.drawable.ic_visibility_on);
                            etConfirmPassword.setCompoundDrawablesWithIntrinsicBounds(null, null, imgIcon, null);
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Rules run in order and the first failure wins, so at most one field is flagged except when
     * all three are empty. For example, new "1234567" fails the length rule even if the
     * confirmation matches, and new "Password1" with confirmation "password1" fails the match
     * rule. Text of only spaces counts as filled.
     */
    private void passwordValidation(String oldPassword, String newPassword, String confirmPassword) {
        // When only some fields are empty, just the first empty one in order is flagged; with old
        // filled and the other two empty, only the new field shows an error.
        if (oldPassword.equalsIgnoreCase("") && newPassword.equalsIgnoreCase("") && confirmPassword.equalsIgnoreCase("")) {
            etOldPassword.setError("This field cannot be empty");
            etNewPassword.setError("This field cannot be empty");
            etConfirmPassword.setError("This field cannot be empty");
        }
        else if (oldPassword.equalsIgnoreCase("")) {
            etOldPassword.setError("This field cannot be empty");
        }
        else if (newPassword.equalsIgnoreCase("")) {
            etNewPassword.setError("This field cannot be empty");
        }
        else if (confirmPassword.equalsIgnoreCase("")) {
            etConfirmPassword.setError("This field cannot be empty");
        }
        else if (newPassword.length() < 8) {
            etNewPassword.setError("Password length must be at least 8 characters");
        }
        else if (newPassword.equals(confirmPassword)) {
            Log.d("ChangePassword", "passwordValidation: ");
            hideSoftKeyboard();
            ChangePassword changePassword = new ChangePassword(oldPassword, newPassword, confirmPassword);
            // The outcome arrives later through onChangePasswordStart, onChangePasswordSuccess or
            // onChangePasswordFailed.
            downloadManager.changePassword(context, changePassword);
        }
        else {
            etConfirmPassword.setError("The confirmation and new password didn't match");
        }
    }

    /**
     * getView() is used for the window token, so this is called only from click handlers while the
     * view exists.
     */
    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) mainActivity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                getView().getWindowToken(), 0);
    }

    private void customBackground() {
        String certificatePlan = DSAPreferences.getUserDetails(context).acl.dsa.certificatePlan;
        // The plan is matched case-insensitively; null or any other plan gives the default
        // background.
        if (certificatePlan != null && certificatePlan.equalsIgnoreCase("neojr_plus")) {
            ((MainActivity) requireActivity()).changeBackground(R.drawable.background_neojr_plus);
        }
        else {
            ((MainActivity) requireActivity()).changeBackground(R.drawable.background);
        }
    }

    @Override
    public void onChangePasswordStart() {
        // Shows the blocking, non-cancellable dialog while the request runs.
        progressDialog.setMessage(getString(R.string.message_update));
        progressDialog.show();
    }

    @Override
    public void onChangePasswordSuccess(ChangePasswordResponse response) {
        // On success the dialog is closed and all three fields are cleared, with focus moved back
        // to the current-password field.
        progressDialog.dismiss();
        etOldPassword.requestFocus();
        etOldPassword.setText("");
        etNewPassword.setText("");
        etConfirmPassword.setText("");
        FragmentManager manager = getFragmentManager();
        // Empty title with the response message; both button callbacks do nothing here.
        CustomAlertDialog custom_dialog = CustomAlertDialog.newInstance(context, "", response.getMessage())
                .setButton(context.getString(R.string.button_ok), "", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {

                    }

                    @Override
                    public void onNegativePressed() {

                    }
                });

        // Without a fragment manager no dialog appears, but the fields have already been cleared.
        if (manager != null) {
            custom_dialog.show(manager, "custom_alert_dialog");
        }
    }

    @Override
    public void onChangePasswordFailed(String message) {
        // On failure the typed text is kept so the user can correct it; the error dialog shows the
        // given message.
        progressDialog.dismiss();
        FragmentManager manager = getFragmentManager();
        String text = context.getResources().getString(R.string.button_ok);
        CustomAlertDialog custom_dialog = CustomAlertDialog.newInstance(
                context,
                "Error",
                message)
                .setButton(text, "", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                    }

                    @Override
                    public void onNegativePressed() {

                    }
                });
        if (manager != null) {
            custom_dialog.show(manager, "custom_alert_dialog");
        }
    }
}
