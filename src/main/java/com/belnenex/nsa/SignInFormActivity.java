/*
 * Runs the sign-in screen and carries the user through a chain of callbacks to the right next
 * screen. Input comes either from the form (email, password, server) or from three intent extras
 * (email, token, country), which skip the form. The chain runs DownloadManager.signIn, then
 * onApiSuccess, then checkRole, then onCheckRoleSuccess. From there it goes to the super admin
 * dialog, the teacher screen, or checkStepProgress, whose callbacks end in checkUserDetails or a
 * required-step screen. showProgressBar and hideProgressBar lock and unlock the form around each
 * request, and userDetails is shared between the role check and the final routing.
 */
package com.belnenex.nsa;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.belnenex.nsa.adapter.SpinnerServerAdapter;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.BasicApiListener;
import com.belnenex.nsa.listener.CheckRoleListener;
import com.belnenex.nsa.listener.CheckStepProgressListener;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.model.CheckStepProgress;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.Constant;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.TinyDB;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import mehdi.sakout.fancybuttons.FancyButton;

public class SignInFormActivity extends AppCompatActivity implements BasicApiListener, CheckRoleListener, CheckStepProgressListener {

    private Fonts fonts;
    private EditText editTextEmail, editTextPassword;
    private DownloadManager downloadManager;
    private TinyDB tinyDB;
    /**
     * Set by onCheckRoleSuccess and read by checkUserDetails; on recreation it is read back from
     * preferences so a restored super admin dialog can still route.
     */
    private DsaUserData.UserDetails userDetails;
    private Spinner spinnerServer;
    /**
     * email, token and country come from intent extras; when all three are non-null, both onCreate
     * and onActivityResult take the deep-link path. signIn later overwrites email with the trimmed
     * field text.
     */
    private String email, token, country, password;
    private CheckBox checkBox;
    private TextView textViewEula;
    private FancyButton btnSignIn;
    private LinearLayout progressView;
    private TextView textViewForgot, textViewSignUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_form);
        fonts = new Fonts(this);
        // The activity is passed as all three arguments; it implements the three listener
        // interfaces whose methods below continue the flow.
        downloadManager = new DownloadManager(this, this, this);
        tinyDB = new TinyDB(this);
        // A recreated screen reads back the user details onCheckRoleSuccess stored, as a restored
        // super admin dialog goes on with them.
        if (savedInstanceState != null) userDetails = DSAPreferences.getUserDetails(this);

        TextView textViewTitleSignIn = findViewById(R.id.textViewTitleSignIn);
        TextView textViewEmail = findViewById(R.id.textViewEmail);
        TextView textViewPassword = findViewById(R.id.textViewPassword);
        TextView textViewServer = findViewById(R.id.textViewServer);
        editTextEmail = findViewById(R.id.editTextEmail);
        editTextPassword = findViewById(R.id.editTextPassword);
        spinnerServer = findViewById(R.id.serverChooser);
        checkBox = findViewById(R.id.checkbox);
        textViewEula = findViewById(R.id.textView_eula);
        btnSignIn = findViewById(R.id.buttonSignIn);
        textViewForgot = findViewById(R.id.textViewForgotPassword);
        textViewSignUp = findViewById(R.id.textViewSignUp);
        progressView = findViewById(R.id.progress_view);

        textViewTitleSignIn.setTypeface(fonts.fontMedium());
        textViewEmail.setTypeface(fonts.fontRegular());
        textViewPassword.setTypeface(fonts.fontRegular());
        editTextEmail.setTypeface(fonts.fontRegular());
        editTextPassword.setTypeface(fonts.fontRegular());
        textViewForgot.setTypeface(fonts.fontRegular());
        textViewSignUp.setTypeface(fonts.fontRegular());
        textViewServer.setTypeface(fonts.fontRegular());
        btnSignIn.setCustomTextFont(fonts.fontPathBold());
        textViewEula.setTypeface(fonts.fontRegular());

        // Only the EULA checkbox listener set in initEula enables this button, so the form cannot
        // be submitted until the checkbox is ticked.
        btnSignIn.setEnabled(false);
        initSpinnerServer();
        initEula();

        if (ConnectionBuilder.Internal) {
            Log.d("XXXSERVER", "Server Chooser Disabled");
            spinnerServer.setEnabled(false);
            spinnerServer.setClickable(false);
        }

        email = getIntent().getStringExtra("email");
        token = getIntent().getStringExtra("token");
        country = getIntent().getStringExtra("country");

        // the token itself is a credential, so only its presence is logged
        Log.d("deeplink", "email: " + email + "\ntoken: " + (token != null ? "***" : null) + "\ncountry: " + country);

        // Progress is shown before the deep link is handled, so the form is locked while the role
        // check runs.
        boolean bypassSignInPage = false;
        if (email != null && token != null && country != null){
            showProgressBar();
            bypassSignInPage = true;
        }

        // With all three extras present, processDeepLink stores them and jumps straight to
        // onApiSuccess, with no password sign-in request.
        if (bypassSignInPage){
            if (email != null && token != null && country != null){ // if incoming intent (from outside of app)
                processDeepLink();
            } else {
                signIn();
            }
        }

        // This runs on the deep-link path too, after processDeepLink saved the extra's email as
        // the username, so the field then shows that email.
        editTextEmail.setText(DSAPreferences.getUsername(this));
        // On ACTION_UP, a touch counts as a tap on the eye icon when its x lies within the right
        // drawable's width from the right edge. For example, width 600 with a 48 px icon toggles
        // for x >= 552. Returning false lets the EditText still handle the touch for focus and
        // cursor.
        editTextPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getX() >= (editTextPassword.getWidth() - editTextPassword.getCompoundDrawables()[2].getBounds().width())) {
                        if (editTextPassword.getTransformationMethod() instanceof PasswordTransformationMethod) {
                            editTextPassword.setTransformationMethod(null);
                            Drawable drawable = ContextCompat.getDrawable(v.getContext(), R.drawable.ic_visibility_off);
                            editTextPassword.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                        } else {
                            editTextPassword.setTransformationMethod(new PasswordTransformationMethod());
                            Drawable drawable = ContextCompat.getDrawable(v.getContext(), R.drawable.ic_visibility_on);
                            editTextPassword.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                        }
                    }
                }
                return false;
            }
        });

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email is checked before password, so only one error is shown at a time.
                if (editTextEmail.getText().toString().isEmpty()) {
                    editTextEmail.setError(getApplicationContext().getText(R.string.validation_message));
                } else if (editTextPassword.getText().toString().isEmpty()) {
                    editTextPassword.setError(getApplicationContext().getText(R.string.validation_message));
                } else {
                    signIn();
                }
            }
        });

        textViewForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ForgotPasswordActivity.class));
            }
        });

        textViewSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), SignUpFormActivity.class));
            }
        });
    }

    /**
     * Fills the server spinner from R.array.serverItems and picks a default. The preference is
     * then set from AppUtil.initServerSelection(), not from the spinner; signIn later overwrites
     * it with the spinner position.
     */
    private void initSpinnerServer() {
        SpinnerServerAdapter spinnerServerAdapter = new SpinnerServerAdapter(this,
                zendesk.support.R.layout.support_simple_spinner_dropdown_item,
                Arrays.asList(getResources().getStringArray(R.array.serverItems)));
        spinnerServerAdapter.setDropDownViewResource(zendesk.support.R.layout.support_simple_spinner_dropdown_item);
        spinnerServer.setAdapter(spinnerServerAdapter);

        // set default server
        String lang = Locale.getDefault().getLanguage();
        // Locale.getLanguage returns a lowercase ISO code such as "zh", so equalsIgnoreCase is
        // what lets it match "ZH".
        if (lang.equalsIgnoreCase("ZH") || lang.equalsIgnoreCase("CN")){
            int index = getCNPosition();
            spinnerServer.setSelection(index);
        }

        DSAPreferences.setServerSelection(this, AppUtil.initServerSelection());
    }

    /**
     * Linear search for the entry equal, ignoring case, to R.string.china. For items [A, China, B]
     * it returns 1; if there is no match it returns 0, the first entry.
     */
    private int getCNPosition() {
        List<String> listServer = Arrays.asList(getResources().getStringArray(R.array.serverItems));
        for (int i = 0; i<listServer.size();i++){
            if (listServer.get(i).equalsIgnoreCase(getString(R.string.china))){
                return i;
            }
        }
        return 0;
    }

    /**
     * Turns the EULA and privacy policy phrases in textViewEula into links through
     * AppUtil.makeLinks, each paired with a click listener. It also ties the sign-in button's
     * enabled state to the checkbox.
     */
    private void initEula() {
        AppUtil.makeLinks(
                textViewEula,
                new Pair<>(getString(R.string.eula), openEulaAndPrivacyPolicy(ConnectionBuilder.getEulaURL(getApplicationContext()))),
                new Pair<>(getString(R.string.privacy_policy), openEulaAndPrivacyPolicy(ConnectionBuilder.getPrivacyPolicyURL(getApplicationContext())))
        );
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    btnSignIn.setEnabled(true);
                } else {
                    btnSignIn.setEnabled(false);
                }
            }
        });
    }

    /**
     * The URL is captured when initEula runs; both links open WebViewActivity with type "eula",
     * and only the url extra differs.
     */
    private View.OnClickListener openEulaAndPrivacyPolicy(final String webUrl) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignInFormActivity.this, WebViewActivity.class);
                intent.putExtra("url", webUrl);
                intent.putExtra("type", "eula");
                startActivity(intent);
            }
        };
    }

    /**
     * The email is trimmed but the password is not, so leading or trailing spaces stay part of the
     * password. The spinner position is stored as the server selection before the request is made.
     */
    private void signIn() {
        showProgressBar();
        AppUtil.hideSoftKeyboard(this);

        DsaUserData form = new DsaUserData();
        email = editTextEmail.getText().toString().trim();
        password = editTextPassword.getText().toString();

        form.setUsername(email);
        form.setPassword(password);

        DSAPreferences.setServerSelection(this, spinnerServer.getSelectedItemPosition());

        // sign in
        downloadManager.signIn(form, getApplicationContext());
    }

    /**
     * The sign-up link is left visible and usable while the form is locked; only the button and
     * the forgot link are hidden.
     */
    private void showProgressBar() {
        editTextEmail.setEnabled(false);
        editTextPassword.setEnabled(false);
        progressView.setVisibility(View.VISIBLE);
        btnSignIn.setVisibility(View.INVISIBLE);
        textViewForgot.setVisibility(View.INVISIBLE);
        spinnerServer.setEnabled(false);
    }

    private void hideProgressBar() {
        editTextEmail.setEnabled(true);
        editTextPassword.setEnabled(true);
        progressView.setVisibility(View.INVISIBLE);
        btnSignIn.setVisibility(View.VISIBLE);
        textViewForgot.setVisibility(View.VISIBLE);
        spinnerServer.setEnabled(true);
    }

    /**
     * Routes the signed-in user: certificatePlan "neojr_plus" wins first and opens the NeoKids
     * splash. Otherwise type "menu" opens ProMenuActivity, and anything else, including a null
     * type, opens MainActivity.
     */
    private void checkUserDetails() {
        if (userDetails.acl.dsa.certificatePlan.equalsIgnoreCase("neojr_plus")) {
            goToSplashNeoKidsActivity();
        } else {
            if (userDetails.acl.dsa.type != null && userDetails.acl.dsa.type.equalsIgnoreCase("menu")) {
                goToProMenuActivity();
            } else {
                goToMainActivity();
            }
        }
    }

    /**
     * Each goTo method finishes this activity, so Back from the next screen does not return to the
     * sign-in form.
     */
    private void goToProMenuActivity() {
        startActivity(new Intent(this.getApplicationContext(), ProMenuActivity.class));
        finish();
    }

    private void goToTeacherActivity() {
        startActivity(new Intent(this.getApplicationContext(), MyLessonsTeacherActivity.class));
        finish();
    }

    private void goToSplashNeoKidsActivity() {
        startActivity(new Intent(this.getApplicationContext(), SplashScreenNeoKidsActivity.class));
        finish();
    }

    private void goToMainActivity() {
        startActivity(new Intent(this.getApplicationContext(), MainActivity.class));
        finish();
    }

    /**
     * Reached both after the network sign-in and directly from processDeepLink; it marks the user
     * signed in before the role check starts.
     */
    @Override
    public void onApiSuccess() {
        tinyDB.putBoolean("isSignedIn", true);
        downloadManager.checkRole(this);
    }

    /**
     * Unlocks the form first so the user can retry. The dialog cannot be cancelled, so it closes
     * only through OK.
     */
    @Override
    public void onApiFailure(String error) {
        hideProgressBar();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(error);
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setCancelable(false);
        dialogBuilder.show();
        Log.e("SignInFormActivity", "onApiFailure: " + error);
    }

    @Override
    public void onCheckRoleSuccess(DsaUserData.UserDetails userDetails) {
        this.userDetails = userDetails;
        // Access needs non-empty roles and a non-empty access list whose first value is non-zero.
        // For example, access [0, 1] is denied because only index 0 is checked.
        if ((userDetails != null) && (userDetails.acl.dsa != null) &&
                userDetails.acl.dsa.roles != null && !userDetails.acl.dsa.roles.isEmpty() &&
                !(userDetails.acl.dsa.access.isEmpty()) && !(userDetails.acl.dsa.access.get(0) == 0)) {
            DSAPreferences.setUserDetails(this, userDetails);
            // The first role is saved before isSuperAdmin is consulted; only roles.get(0) is used
            // anywhere below.
            DSAPreferences.setRole(this, userDetails.acl.dsa.roles.get(0));
            if (DSAPreferences.isSuperAdmin(this)) {
                // The dialog is not cancelable, so the flow goes on only once a username is
                // submitted and dialogOnSubmit runs.
                SuperAdminDialog dialog = new SuperAdminDialog(this, this::dialogOnSubmit);
                dialog.setCancelable(false);
                dialog.show(getSupportFragmentManager(), "dialogSuperAdmin");
            } else {
                // Teachers skip the step-progress check and go straight to their lessons screen.
                if (userDetails.acl.dsa.roles.get(0).equalsIgnoreCase("teacher")) {
                    goToTeacherActivity();
                } else {
                    downloadManager.checkStepProgress(this);
                }
            }
        } else {
            // On denial, OK clears the signed-in flag, logs out and unlocks the form. The
            // userDetails field keeps the rejected value.
            FragmentManager fm = getSupportFragmentManager();
            String message = getString(R.string.info_no_access);
            String positive = getString(R.string.button_ok);
            String negative = "";
            CustomAlertDialog alertdFragment = CustomAlertDialog.newInstance(this, "Information", message)
                    .setButton(positive, negative, new CustomAlertDialogListener() {
                        @Override
                        public void onPositivePressed() {
                            tinyDB.putBoolean("isSignedIn", false);
                            DSAPreferences.logout(getApplicationContext());
                            hideProgressBar();
                        }

                        @Override
                        public void onNegativePressed() {
                        }
                    });
            if (fm != null) alertdFragment.show(fm, "custom_alert_dialog");
        }
    }

    /** What the super admin dialog's submit goes on with, also when the dialog was restored. */
    private void dialogOnSubmit() {
        // The admin path sets the API version and routes directly, without calling
        // checkStepProgress.
        Constant.VersionAPI = "admin";
        checkUserDetails();
    }

    @Override
    public void onCheckRoleFailed(String e) {
        // The error dialog is shown first, then preferences are logged out.
        onApiFailure(e);
        DSAPreferences.logout(this);
    }

    /**
     * Asks a super admin for a username, saves it as the stored username and then calls the
     * callback.
     */
    public static class SuperAdminDialog extends DialogFragment {

        public interface DialogCallback {
            void dialogOnSubmit();
        }

        private EditText etUsername;
        private FancyButton buttonSignIn;
        private Context context;
        private DialogCallback dialogCallback;

        /**
         * The framework uses this empty constructor when it recreates the dialog; context and
         * callback are then filled in by onAttach.
         */
        public SuperAdminDialog() {
        }

        SuperAdminDialog(Context context, DialogCallback callback) {
            this.context = context;
            this.dialogCallback = callback;
        }

        /** A restored dialog takes the activity it is attached to as context and callback. */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            this.context = context;
            // When the dialog is attached to another activity, the constructor's callback is kept;
            // a recreated instance would then have none.
            if (context instanceof SignInFormActivity) {
                dialogCallback = ((SignInFormActivity) context)::dialogOnSubmit;
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.alert_super_admin, container, false);
            buttonSignIn = view.findViewById(R.id.buttonChange);
            etUsername = view.findViewById(R.id.etUsername);
            buttonSignIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty field is ignored and the dialog stays open. The dialog is dismissed
                    // before the callback, which navigates away and finishes the activity.
                    if (!etUsername.getText().toString().equals("")) {
                        DSAPreferences.setUsername(context, etUsername.getText().toString());
                        dismiss();
                        dialogCallback.dialogOnSubmit();
                    }
                }
            });
            return view;
        }
    }

    /**
     * Stores the token, username and server from the intent in preferences, then continues as if
     * the sign-in request had succeeded.
     */
    private void processDeepLink() {
        DSAPreferences.setToken(this, token);
        DSAPreferences.setUsername(this, email);
        DSAPreferences.setServer(this, country);

        onApiSuccess(); //call this to go to other activity
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any returning result, whatever requestCode or resultCode, and repeats the same
        // deep-link-or-form choice as onCreate.
        if (email != null && token != null && country != null) { // incoming intent from outside (link)
            processDeepLink();
        } else {
            signIn();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to SignInActivity and finishes this screen, instead of the default back
        // behaviour.
        startActivity(new Intent(this, SignInActivity.class));
        finish();
    }

    @Override
    public void onCheckStepProgressSuccess(CheckStepProgress data) {
        Log.d("CheckStep", "onCheckStepProgressSuccess: " + new Gson().toJson(data));
        hideProgressBar();
        // An empty step list means nothing is pending and the user is routed normally. Otherwise
        // LogoutService is started and only the first step is acted on.
        if (data.getData().size() == 0) {
            checkUserDetails();
        } else {
            startService(new Intent(getBaseContext(), LogoutService.class));
            // Only "password" and "avatar" steps lead anywhere. For any other step name the
            // progress is hidden and the user stays on this screen.
            if (data.getData().get(0).getStepName().equalsIgnoreCase("password")) {
                startActivity(new Intent(getApplicationContext(), PasswordRequiredActivity.class)
                        .putExtra("action", data.getData().get(0).getAction())
                        .putExtra("stepIndex", 0)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            } else if (data.getData().get(0).getStepName().equalsIgnoreCase("avatar")) {
                startActivity(new Intent(getApplicationContext(), AvatarRequiredActivity.class)
                        .putExtra("action", data.getData().get(0).getAction())
                        .putExtra("stepIndex", 0)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            }
        }
    }

    @Override
    public void onCheckStepProgressFailed(String error) {
        hideProgressBar();
        FragmentManager fm = getSupportFragmentManager();
        // The error text becomes the dialog message. Retry reruns checkStepProgress, but the form
        // was already unlocked and is not locked again.
        String message = error;
        String positive = "Retry";
        String negative = "";
        CustomAlertDialog alertdFragment = CustomAlertDialog.newInstance(this, "Error", message)
                .setButton(positive, negative, new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        downloadManager.checkStepProgress(getApplicationContext());
                    }

                    @Override
                    public void onNegativePressed() {
                    }
                });
        if (fm != null) alertdFragment.show(fm, "custom_alert_dialog");

    }

    @Override
    public void onCheckStepProgressSkipped() {
        // A skipped step check goes straight to routing, just like an empty step list.
        hideProgressBar();
        checkUserDetails();
    }

    @Override
    public void onCheckStepProgressStart() {

    }

}
