/*
 * Shows a form where the user enters a new password and confirms it, with a tap target on each
 * field that toggles masking. The Android lifecycle sets the order: onAttach keeps the context,
 * onCreate reads the arguments and builds Fonts from that context, onCreateView binds the views,
 * and onViewCreated applies typefaces and then attaches listeners. Pressing the confirm button
 * reads both fields and passes them to passwordValidation. It checks its rules in a fixed order
 * and stops at the first failure, which it marks on one field with an error, focus and a soft
 * keyboard request.
 */
package com.belnenex.nsa.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belnenex.nsa.R;
import com.belnenex.nsa.model.ChangePasswordRequirement;
import com.belnenex.nsa.util.Fonts;

import mehdi.sakout.fancybuttons.FancyButton;

public class ChangePasswordRequiredFragment extends Fragment {

    /**
     * Bundle keys: newInstance stores its two strings under them and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    /**
     * Set in onAttach and later used to build Fonts in onCreate and to reach the input method
     * service in showSoftKeyboard.
     */
    private Context context;
    private ImageView buttonClose;
    private ImageView imageIconChangePassword;
    private AppCompatTextView tvChangePassword;
    private TextView tvNewPassword;
    private TextView tvConfirmPassword;
    private AppCompatEditText etNewPassword;
    private AppCompatEditText etConfirmPassword;
    private FancyButton buttonConfirm;
    private Fonts fonts;
    public ChangePasswordRequiredFragment() {
        // Required empty public constructor
    }

    /**
     * Values passed through the arguments Bundle stay with the fragment when the system recreates
     * it, which values passed to a constructor would not.
     */
    public static ChangePasswordRequiredFragment newInstance(String param1, String param2) {
        ChangePasswordRequiredFragment fragment = new ChangePasswordRequiredFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This has to be stored before onCreate runs, because onCreate builds Fonts from it.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, for example when the plain constructor is used instead of
        // newInstance, both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        fonts = new Fonts(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_change_password_required, container, false);

        // These references belong to this inflated view. setViewCosmetic and initListener run
        // afterwards from onViewCreated and rely on them being set here.
        buttonClose 				        = view.findViewById(R.id.buttonClose);
        imageIconChangePassword             = view.findViewById(R.id.imageIconChangePassword);
        tvChangePassword                    = view.findViewById(R.id.tvChangePassword);
        tvNewPassword					    = view.findViewById(R.id.tvNewPassword);
        tvConfirmPassword    	            = view.findViewById(R.id.tvConfirmPassword);
        etNewPassword                       = view.findViewById(R.id.etNewPassword);
        etConfirmPassword                   = view.findViewById(R.id.etConfirmPassword);
        buttonConfirm                       = view.findViewById(R.id.buttonConfirm);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Typefaces are applied before listeners are attached, and both run only after
        // onCreateView has bound every field.
        setViewCosmetic();
        initListener();
    }

    private void setViewCosmetic(){
        tvChangePassword.setTypeface(fonts.fontMedium());
        tvNewPassword.setTypeface(fonts.fontLight());
        tvConfirmPassword.setTypeface(fonts.fontLight());
        etNewPassword.setTypeface(fonts.fontRegular());
        etConfirmPassword.setTypeface(fonts.fontRegular());
        // FancyButton takes a font asset path, unlike the TextViews above, which take a Typeface
        // object.
        buttonConfirm.setCustomTextFont(fonts.fontPathMedium());
        buttonConfirm.setEnabled(true);
    }

    private void initListener(){
        etNewPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The toggle reacts only when the finger lifts, so one tap flips the state once
                // instead of on both press and release.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    // Hit test on the end (index 2) compound drawable, so the field must always
                    // carry one. With a field width of 1000 and a 48 px icon, touches at local
                    // x >= 952 toggle visibility.
                    if (event.getX() >= (etNewPassword.getWidth() - etNewPassword.getCompoundDrawables()[2].getBounds().width())) {
                        // A masked field loses its transformation and shows plain text with the
                        // visibility_off icon. An unmasked field gets a new
                        // PasswordTransformationMethod and the visibility_on icon.
                        if(etNewPassword.getTransformationMethod() instanceof PasswordTransformationMethod){
                            etNewPassword.setTransformationMethod(null);
                            Drawable d = ContextCompat.getDrawable(v.getContext(), R.drawable.ic_visibility_off);
                            // The new icon goes back into the end slot with its intrinsic bounds,
                            // so the next hit test measures it and index 2 stays filled.
                            etNewPassword.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                        }else{
                            etNewPassword.setTransformationMethod(new PasswordTransformationMethod());
                            Drawable d = ContextCompat.getDrawable(v.getContext(), R.drawable.ic_visibility_on);
                            etNewPassword.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                        }
                    }
                }
                // Returning false lets the EditText handle the touch as usual, so caret placement
                // and focus still happen after a toggle.
                return false;
            }
        });
        etConfirmPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    // The same end-icon hit test and toggle as the new-password field, applied to
                    // the confirmation field.
                    if (event.getX() >= (etConfirmPassword.getWidth() - etConfirmPassword.getCompoundDrawables()[2].getBounds().width())) {
                        if(etConfirmPassword.getTransformationMethod() instanceof PasswordTransformationMethod){
                            etConfirmPassword.setTransformationMethod(null);
                            Drawable d = ContextCompat.getDrawable(v.getContext(), R.drawable.ic_visibility_off);
                            etConfirmPassword.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                        }else{
                            etConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());
                            Drawable d = ContextCompat.getDrawable(v.getContext(), R.drawable.ic_visibility_on);
                            etConfirmPassword.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                        }
                    }
                }
                return false;
            }
        });
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are read at the moment of the click and checked as one pair.
                String newPassword = etNewPassword.getText().toString();
                String confirmPassword = etConfirmPassword.getText().toString();
                passwordValidation(newPassword, confirmPassword);
            }
        });
    }

    /**
     * Rules are checked in this order: both empty, new empty, confirmation empty, new shorter than
     * 8, mismatch. Only the first rule that fails is reported. For new "abc" and confirm "abc",
     * both fields are filled and the length is 3, which is below 8, so the error goes on the new
     * field and the match check never runs.
     */
    private void passwordValidation(String newPassword, String confirmPassword){
        // When both fields are empty, both get an error, but focus and the keyboard go to the
        // new-password field.
        if(newPassword.equalsIgnoreCase("") && confirmPassword.equalsIgnoreCase("")){
            etNewPassword.setError("This field cannot be empty", null);
            etNewPassword.requestFocus();
            etConfirmPassword.setError("This field cannot be empty", null);
            showSoftKeyboard(etNewPassword);
        }else{
            if(newPassword.equalsIgnoreCase("")){
                etNewPassword.setError("This field cannot be empty", null);
                etNewPassword.requestFocus();
                showSoftKeyboard(etNewPassword);
            }else{
                if(confirmPassword.equalsIgnoreCase("")){
                    etConfirmPassword.setError("This field cannot be empty", null);
                    etConfirmPassword.requestFocus();
                    showSoftKeyboard(etConfirmPassword);
                }else{
                    // length() counts UTF-16 chars, so "abcdefg" (7) fails and "abcdefgh" (8)
                    // passes.
                    if(newPassword.length() < 8) {
                        etNewPassword.setError("Password length must be at least 8 characters", null);
                        etNewPassword.requestFocus();
                        showSoftKeyboard(etNewPassword);
                    }else{
                        // The comparison is case-sensitive: "Password1" and "password1" count as a
                        // mismatch even though the empty checks above ignore case.
                        if(!newPassword.equals(confirmPassword)){
                            etConfirmPassword.setError("The confirmation and new password didn't match", null);
                            etConfirmPassword.requestFocus();
                            showSoftKeyboard(etConfirmPassword);
                        }else{
                            // Reached only when both fields are filled, the new password has at
                            // least 8 chars and the two values are equal.
                            ChangePasswordRequirement changePasswordRequirement = new ChangePasswordRequirement(newPassword, confirmPassword);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the context stored in onAttach, so it is only valid while the fragment is attached.
     * SHOW_IMPLICIT marks the request as implicit rather than forced.
     */
    private void showSoftKeyboard(View view){
        InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
