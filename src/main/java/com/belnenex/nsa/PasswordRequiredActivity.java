/*
 * Collects and checks a new password as one step of a sequence whose steps come from the
 * step-progress check in DownloadManager, then moves on to the next screen. Confirm runs
 * passwordValidation, which hands a valid pair to DownloadManager. The activity implements the
 * change-password and step-progress listener callbacks, which show and dismiss a shared progress
 * dialog and report results in alert dialogs. After a successful change, or when an optional step
 * is closed, the step check runs again and onCheckStepProgressSuccess uses stepIndex to open the
 * avatar screen or, through checkCertificate, one of three other screens. stepIndex is the only
 * state carried between these calls.
 */
package com.belnenex.nsa;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.ChangePasswordListener;
import com.belnenex.nsa.listener.CheckStepProgressListener;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.model.ChangePasswordRequirement;
import com.belnenex.nsa.model.ChangePasswordResponse;
import com.belnenex.nsa.model.CheckStepProgress;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;

import mehdi.sakout.fancybuttons.FancyButton;

public class PasswordRequiredActivity extends AppCompatActivity implements CheckStepProgressListener, ChangePasswordListener {

    private AppCompatTextView tvChangePassword;
    private TextView tvNewPassword;
    private TextView tvConfirmPassword;
    private FancyButton buttonConfirm;
    private ImageView buttonClose;
    private AppCompatEditText etNewPassword;
    private AppCompatEditText etConfirmPassword;
    private ImageView imageIconChangePassword;
    private ProgressDialog progressDialog;

    private Fonts fonts;

    private DownloadManager downloadManager;

    /**
     * stepAction comes from the intent's action extra, and only "optional" in any case shows the
     * close button; stepIndex is this screen's position in the step list returned by the
     * step-progress check, 0 when the extra is absent.
     */
    private String stepAction;
    private int stepIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_required);

        initialize();
        setViewCosmetic();
        initListener();
    }

    private void initialize() {
        fonts = new Fonts(this);
        progressDialog = new ProgressDialog(this);
        downloadManager = new DownloadManager(this, this);

        stepAction = getIntent().getStringExtra("action");
        stepIndex = getIntent().getIntExtra("stepIndex", 0);

        buttonClose = findViewById(R.id.buttonClose);
        imageIconChangePassword = findViewById(R.id.imageIconChangePassword);
        tvChangePassword = findViewById(R.id.tvChangePassword);
        tvNewPassword = findViewById(R.id.tvNewPassword);
        tvConfirmPassword = findViewById(R.id.tvConfirmPassword);
        etNewPassword = findViewById(R.id.etNewPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        buttonConfirm = findViewById(R.id.buttonConfirm);

        // Users whose certificate plan is neojr_plus get a different background; checkCertificate
        // uses the same test to choose their next screen.
        DsaUserData.UserDetails userDetails = DSAPreferences.getUserDetails(getApplicationContext());
        if (userDetails != null && (userDetails.acl.dsa.certificatePlan != null && userDetails.acl.dsa.certificatePlan.equalsIgnoreCase("neojr_plus"))) {
            findViewById(R.id.prBackground).setBackgroundResource(R.drawable.background_neojr_plus);
        }
    }

    private void setViewCosmetic() {
        tvChangePassword.setTypeface(fonts.fontMedium());
        tvNewPassword.setTypeface(fonts.fontLight());
        tvConfirmPassword.setTypeface(fonts.fontLight());
        etNewPassword.setTypeface(fonts.fontRegular());
        etConfirmPassword.setTypeface(fonts.fontRegular());

        buttonConfirm.setCustomTextFont(fonts.fontPathMedium());
        buttonConfirm.setEnabled(true);

        // Otherwise the close button keeps the visibility the layout gives it.
        if (stepAction.equalsIgnoreCase("optional")) {
            buttonClose.setVisibility(View.VISIBLE);
        }
    }

    private void initListener() {
        etNewPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A release counts as a tap on the right-hand drawable, index 2 of
                // getCompoundDrawables, when it lands within that drawable's width of the right
                // edge; for a 600 px field with a 48 px icon that means x of 552 or more.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getX() >= (etNewPassword.getWidth() - etNewPassword.getCompoundDrawables()[2].getBounds().width())) {
                        // The tap toggles between masked and plain text; the icon becomes
                        // ic_visibility_off while the text is shown and ic_visibility_on while it
                        // is masked.
                        if( etNewPassword.getTransformationMethod() instanceof PasswordTransformationMethod ){
                            etNewPassword.setTransformationMethod(null);
                            Drawable drawableRight = ContextCompat.getDrawable(v.getContext(), R.drawable.ic_visibility_off);
                            etNewPassword.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableRight, null);
                        }else {
                            etNewPassword.setTransformationMethod(new PasswordTransformationMethod());
                            Drawable drawableRight = ContextCompat.getDrawable(v.getContext(), R.drawable.ic_visibility_on);
                            etNewPassword.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableRight, null);
                        }
                    }
                }
                // Returning false lets the field still handle the touch itself, so focus and
                // cursor placement work as usual.
                return false;
            }
        });

        // Same show or hide toggle as on the new-password field.
        etConfirmPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getX() >= (etConfirmPassword.getWidth() - etConfirmPassword.getCompoundDrawables()[2].getBounds().width())) {
                        if( etConfirmPassword.getTransformationMethod() instanceof PasswordTransformationMethod ){
                            etConfirmPassword.setTransformationMethod(null);
                            Drawable drawableRight = ContextCompat.getDrawable(v.getContext(), R.drawable.ic_visibility_off);
                            etConfirmPassword.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableRight, null);
                        }else {
                            etConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());
                            Drawable drawableRight = ContextCompat.getDrawable(v.getContext(), R.drawable.ic_visibility_on);
                            etConfirmPassword.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableRight, null);
                        }
                    }
                }
                return false;
            }
        });

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closing moves past this step, because the check result is read at the increased
                // index; from index 1 in a two-step list it reaches 2, which leads to
                // checkCertificate.
                stepIndex++;
                downloadManager.checkStepProgress(getApplicationContext());
            }
        });

        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPassword = etNewPassword.getText().toString();
                String confirmPassword = etConfirmPassword.getText().toString();

                passwordValidation(newPassword,confirmPassword);
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, marking the field at fault, focusing it
     * and raising the keyboard; only a pair that passes all of them is handed to DownloadManager
     * as a ChangePasswordRequirement.
     */
    private void passwordValidation(String newPassword, String confirmPassword) {
        // equalsIgnoreCase("") is true only for an empty string, so these are emptiness tests;
        // when both are empty both fields show the error and focus goes to the new-password field.
        if (newPassword.equalsIgnoreCase("") && confirmPassword.equalsIgnoreCase("")) {
            etNewPassword.setError("This field cannot be empty", null);
            etNewPassword.requestFocus();
            etConfirmPassword.setError("This field cannot be empty", null);
            showSoftKeyboard(etNewPassword);
            return;
        }

        if (newPassword.equalsIgnoreCase("")) {
            etNewPassword.setError("This field cannot be empty", null);
            etNewPassword.requestFocus();
            showSoftKeyboard(etNewPassword);
            return;
        }

        if (confirmPassword.equalsIgnoreCase("")) {
            etConfirmPassword.setError("This field cannot be empty", null);
            etConfirmPassword.requestFocus();
            showSoftKeyboard(etConfirmPassword);
            return;
        }

        // Only the new password's length is checked, and the exact match below holds the
        // confirmation to it; a 7-character password fails here before any match check.
        if (newPassword.length() < 8) {
            etNewPassword.setError("Password length must be at least 8 characters", null);
            etNewPassword.requestFocus();
            showSoftKeyboard(etNewPassword);
            return;
        }

        // The match uses equals, so case counts: "Abcdefgh" against "abcdefgh" fails here.
        if (!newPassword.equals(confirmPassword)) {
            etConfirmPassword.setError("The confirmation and new password didn't match", null);
            etConfirmPassword.requestFocus();
            showSoftKeyboard(etConfirmPassword);
            return;
        }

        ChangePasswordRequirement requirement = new ChangePasswordRequirement(newPassword, confirmPassword);

        downloadManager.changePasswordRequirement(this, requirement);
    }

    /**
     * SHOW_IMPLICIT makes this a non-forced request, so the system may decline to show the
     * keyboard.
     */
    private void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private void goToMainActivity() {
        // Each destination finishes this screen so it does not stay beneath the next one; the main
        // and menu screens are started with SINGLE_TOP so an instance already on top is reused.
        startActivity(new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    private void goToProMenuActivity() {
        startActivity(new Intent(getApplicationContext(), ProMenuActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    private void goToSplashScreenNeoKidsActivity() {
        startActivity(new Intent(getApplicationContext(), SplashScreenNeoKidsActivity.class));
        finish();
    }

    /**
     * Routing at the end of the step sequence: plan neojr_plus takes priority over type menu, and
     * anything else, including missing user details, goes to the main screen.
     */
    private void checkCertificate() {
        DsaUserData.UserDetails userDetails = DSAPreferences.getUserDetails(getApplicationContext());
        if (userDetails != null && (userDetails.acl.dsa.certificatePlan != null && userDetails.acl.dsa.certificatePlan.equalsIgnoreCase("neojr_plus"))) {
            goToSplashScreenNeoKidsActivity();
        } else if (userDetails != null && (userDetails.acl.dsa.type != null && userDetails.acl.dsa.type.equalsIgnoreCase("menu"))) {
            goToProMenuActivity();
        } else {
            goToMainActivity();
        }
    }

    /**
     * Back is consumed with no action, so the back button does not dismiss this screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * One progress dialog serves both the password change and the step check; each start callback
     * shows it with its own message and each end callback dismisses it.
     */
    @Override
    public void onChangePasswordStart() {
        progressDialog.setMessage(getString(R.string.message_update));
        progressDialog.show();
    }

    @Override
    public void onChangePasswordSuccess(ChangePasswordResponse response) {
        progressDialog.dismiss();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only pressing OK continues: it reruns the step check with stepIndex unchanged, and
        // onCheckStepProgressSuccess then picks the next screen.
        CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(this, "", response.getMessage()).setButton(getString(R.string.button_ok),"", new CustomAlertDialogListener() {
            @Override
            public void onPositivePressed() {
                downloadManager.checkStepProgress(getApplicationContext());
            }

            @Override
            public void onNegativePressed() {

            }
        });
        if (fragmentManager != null) {
            customAlertDialog.show(fragmentManager, "custom_alert_dialog");
        }
    }

    @Override
    public void onChangePasswordFailed(String message) {
        progressDialog.dismiss();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A failed change only shows the message, and the user stays on this screen with the
        // entered text to try again.
        CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(this, "Error", message).setButton(getResources().getString(R.string.button_ok),"", new CustomAlertDialogListener() {
            @Override
            public void onPositivePressed() {

            }

            @Override
            public void onNegativePressed() {

            }
        });
        if (fragmentManager != null) {
            customAlertDialog.show(fragmentManager, "custom_alert_dialog");
        }
    }

    @Override
    public void onCheckStepProgressStart() {
        progressDialog.setMessage(getString(R.string.message_check));
        progressDialog.show();
    }

    @Override
    public void onCheckStepProgressSuccess(CheckStepProgress checkStepProgress) {
        progressDialog.dismiss();

        // An empty step list and an index past its end both go to checkCertificate.
        if (checkStepProgress.getData().size() == 0) {
            checkCertificate();
        } else {
            if (stepIndex >= checkStepProgress.getData().size()) {
                checkCertificate();
            } else if(checkStepProgress.getData().get(stepIndex).getStepName().equalsIgnoreCase("avatar")) {
                // The avatar screen gets that step's action and the same stepIndex, and this
                // screen finishes.
                startActivity(new Intent(getApplicationContext(), AvatarRequiredActivity.class).putExtra("action", checkStepProgress.getData().get(stepIndex).getAction()).putExtra("stepIndex", stepIndex).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            } else {
                // A step with no screen to go to ends the sequence, as no steps left does.
                checkCertificate();
            }
        }
    }

    @Override
    public void onCheckStepProgressFailed(String message) {
        progressDialog.dismiss();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Retry repeats the check with the same stepIndex; the negative choice leaves the user on
        // this screen.
        CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(this, "Error", message).setButton("Retry", "", new CustomAlertDialogListener() {
            @Override
            public void onPositivePressed() {
                downloadManager.checkStepProgress(getApplicationContext());
            }

            @Override
            public void onNegativePressed() {

            }
        });
        if (fragmentManager != null) {
            customAlertDialog.show(fragmentManager, "custom_alert_dialog");
        }
    }

    @Override
    public void onCheckStepProgressSkipped() {
        // When the step check is skipped, routing goes straight to checkCertificate.
        progressDialog.dismiss();

        checkCertificate();
    }
}
