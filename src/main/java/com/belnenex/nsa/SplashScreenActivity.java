/*
 * Decides where the app goes at launch. onCreate drops a duplicate launcher instance, keeps the
 * intent's data URI, binds the views and helpers, then checkAgreement applies the language and
 * either runs initialization or shows the agreement popup. The popup and the decline confirmation
 * reopen each other until the user agrees, which runs initialization, or confirms the decline,
 * which finishes. initialization records device details, then either handles a deep link or, after
 * the Lottie animation, routes by the stored token and user details. Each route starts another
 * activity and finishes this one.
 */
package com.belnenex.nsa;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.airbnb.lottie.LottieAnimationView;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.libs.PopupAgreement;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.util.App;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;

import java.util.Locale;

public class SplashScreenActivity extends AppCompatActivity {

    AppUtil appUtil;
    LottieAnimationView lottieView;
    ProgressBar progressBar;
    DownloadManager downloadManager;
    /**
     * Deep-link URI from the launching intent. It is null for a normal launch, which selects the
     * animation path in initialization.
     */
    Uri data;
    /**
     * Filled by processDeepLink. region is set only by the seamless action and is forwarded under
     * the "country" extra.
     */
    String email = null, token = null, country = null, region = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Only MAIN/LAUNCHER intents are dropped here. A non-root instance started by any other
        // intent, such as a deep link, carries on through the normal flow.
        if (!isTaskRoot()) {
            // Android launched another instance of the root activity into an existing task
            //   so just finish()ing here should suffice
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        // Read before checkAgreement because initialization uses it later, possibly only after the
        // agreement dialog has been accepted.
        data = getIntent().getData();

        progressBar = findViewById(R.id.progressBar);
        lottieView = findViewById(R.id.lottieView);
        downloadManager = new DownloadManager();
        appUtil = new AppUtil();

        // Runs last because initialization uses progressBar, lottieView and appUtil, which must
        // already be set.
        checkAgreement();

    }

    /**
     * Runs only after agreement: error reporting first, then the asset copy and device details,
     * and routing last.
     */
    private void initialization() {
        // Bugsnag initialization
        App app = (App) getApplication();
        app.startBugsnag();

        // copy all assets download to download folder
        FileManager.copyAssetFolder(getAssets(), "trial_assets", new FileManager(this.getApplicationContext()).getDownloadFolder());

        // The static fields hold the device values for this process. The same values are also
        // persisted through the DSAPreferences instance below.
        DSAPreferences.NS_Device_Brand = Build.BRAND;
        DSAPreferences.NS_Device_Model = Build.MODEL;
        DSAPreferences.NS_Device_OS = "Android";
        DSAPreferences.NS_DeviceOS_Version = Build.VERSION.RELEASE;

        // Stays empty if the package lookup fails, and that value is what gets stored as the
        // application version.
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("App Version", "Error Package Name");
        }

        DSAPreferences.NS_Application_Version = version;

        // Save client's device information

        DSAPreferences.getInstance(SplashScreenActivity.this.getApplicationContext()).setNSDeviceBrand(Build.BRAND);
        DSAPreferences.getInstance(SplashScreenActivity.this.getApplicationContext()).setNSDeviceModel(Build.MODEL);
        DSAPreferences.getInstance(SplashScreenActivity.this.getApplicationContext()).setNSDeviceOS("Android");
        DSAPreferences.getInstance(SplashScreenActivity.this.getApplicationContext()).setNSDeviceOSVersion(Build.VERSION.RELEASE);
        DSAPreferences.getInstance(SplashScreenActivity.this.getApplicationContext()).setNSApplicationVersion(version);

        // Reads the values back from the stored preferences, not from the static fields.
        Log.d("XXXHeader", "Brand :" + DSAPreferences.getInstance(SplashScreenActivity.this.getApplicationContext()).getNSDeviceBrand(SplashScreenActivity.this.getApplicationContext()));
        Log.d("XXXHeader", "Model :" + DSAPreferences.getInstance(SplashScreenActivity.this.getApplicationContext()).getNSDeviceModel(SplashScreenActivity.this.getApplicationContext()));
        Log.d("XXXHeader", "OS :" + DSAPreferences.getInstance(SplashScreenActivity.this.getApplicationContext()).getNSDeviceOS(SplashScreenActivity.this.getApplicationContext()));
        Log.d("XXXHeader", "OS Version :" + DSAPreferences.getInstance(SplashScreenActivity.this.getApplicationContext()).getNSDeviceOSVersion(SplashScreenActivity.this.getApplicationContext()));
        Log.d("XXXHeader", "AppVersion :" + DSAPreferences.getInstance(SplashScreenActivity.this.getApplicationContext()).getNSApplicationVersion(SplashScreenActivity.this.getApplicationContext()));

        // A deep link skips the animation and the token check entirely.
        if (data != null) {
            // extract data from deep link
            processDeepLink();

        } else {
            lottieView.playAnimation();

            // With system animations off, routing runs at once instead of waiting for
            // onAnimationEnd. Both branches apply the same token test.
            if (appUtil.isSystemAnimationsEnabled(getApplicationContext())) {
                lottieView.addAnimatorListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Any non-empty stored token leads to checkCertificate. An empty one leads
                        // to the sign-in screen.
                        if (!DSAPreferences.getToken(getApplicationContext()).equals("")) {
                            checkCertificate();
                        } else {
                            goToSignInActivity();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            } else {
                if (!DSAPreferences.getToken(getApplicationContext()).equals("")) {
                    checkCertificate();
                } else {
                    goToSignInActivity();
                }

            }
        }
    }

    private void checkAgreement() {
        // Set before any dialog is built, so that getString in the agreement dialogs resolves in
        // the chosen language.
        setAppLanguage();
        if (DSAPreferences.isAgree(getApplicationContext())) {
            initialization();
        } else {
            showPopupAgreementDialog();
        }
    }

    /**
     * A stored language wins unless it is null or empty; otherwise the system language is used.
     * For example, stored "id" on an "en" system gives Locale("id"), and nothing stored gives
     * Locale("en"). The locale becomes the process default and is applied to this activity's
     * resources.
     */
    private void setAppLanguage() {
        String systemLanguage = Locale.getDefault().getLanguage();
        String selectedLanguage = DSAPreferences.getAppLanguage(getApplicationContext()) != null && !DSAPreferences.getAppLanguage(getApplicationContext()).equalsIgnoreCase("") ? DSAPreferences.getAppLanguage(getApplicationContext()) : systemLanguage;
        Locale locale = new Locale(selectedLanguage);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getResources().updateConfiguration(config, null);
    }

    /**
     * Agreeing stores the flag and continues into initialization. Declining opens the confirmation
     * dialog. Nothing is shown if no fragment manager is returned.
     */
    private void showPopupAgreementDialog() {

        FragmentManager fm = getSupportFragmentManager();

        String title = getString(R.string.title_popup_agreement);
        String message = getString(R.string.message_popup_agreement);
        String clickableMessage = getString(R.string.message_clickable_popup_agreement);
        String positiveButton = getString(R.string.button_i_agree);
        String negativeButton = getString(R.string.button_decline);

        PopupAgreement dialog = PopupAgreement.newInstance(getApplicationContext(), title, message, clickableMessage);

        dialog.setButton(positiveButton, negativeButton, new PopupAgreement.PopupAgreementListener() {

            @Override
            public void onPositivePressed() {
                DSAPreferences.setIsAgree(getApplicationContext(), true);
                initialization();
            }

            @Override
            public void onNegativePressed() {
                showConfirmDeclineDialog();
            }

        });

        if (fm != null) {
            dialog.show(fm, "custom_alert_dialog");
        }
    }

    /**
     * OK stores the declined state and finishes the activity. Cancel reopens the agreement popup,
     * so the two dialogs alternate until one of them ends the loop.
     */
    private void showConfirmDeclineDialog() {

        FragmentManager fm = getSupportFragmentManager();

        String title = "";
        String message = getString(R.string.message_confirm_decline);
        String positiveButton = getString(R.string.button_ok);
        String negativeButton = getString(R.string.cancel);

        CustomAlertDialog dialog = CustomAlertDialog.newInstance(this, title, message);

        dialog.setButton(positiveButton, negativeButton, new CustomAlertDialogListener() {

            @Override
            public void onPositivePressed() {
                DSAPreferences.setIsAgree(getApplicationContext(), false);
                finish();
            }

            @Override
            public void onNegativePressed() {
                showPopupAgreementDialog();
            }

        });

        if (fm != null) {
            dialog.show(fm, "custom_alert_dialog");
        }
    }

    /**
     * Routes on the stored user details. Missing details, or no roles, log the user out and go to
     * sign-in. A first role of "teacher" (any case) goes to the teacher screen. Otherwise a
     * "neojr_plus" certificate plan goes to the NeoKids splash, a "menu" type goes to the pro
     * menu, and anything else goes to main. Only the first role is examined.
     */
    private void checkCertificate() {
        DsaUserData.UserDetails userDetails = DSAPreferences.getUserDetails(getApplicationContext());

        if (userDetails == null || userDetails.acl.dsa.roles == null || userDetails.acl.dsa.roles.isEmpty()) {
            DSAPreferences.logout(SplashScreenActivity.this);
            goToSignInActivity();
        } else {
            if (userDetails.acl.dsa.roles.get(0).equalsIgnoreCase("teacher")) {
                goToTeacherActivity();
            } else {
                if (userDetails.acl.dsa.certificatePlan == null || !userDetails.acl.dsa.certificatePlan.equalsIgnoreCase("neojr_plus")) {
                    if (userDetails.acl.dsa.type != null && userDetails.acl.dsa.type.equalsIgnoreCase("menu")){
                        goToProMenuActivity();
                    }else{
                        goToMainActivity();
                    }
                } else {
                    goToSplashScreenNeoKidsActivity();
                }
            }
        }
    }


    private void processDeepLink() {
        String uri = data.toString();
        // The action is the text between the last "/" and the last "?". For example,
        // ".../login?email=a" gives "login". With no "?", actionEnd is -1, which is below
        // actionStart, so the action is empty and falls to the error case.
        int actionStart = uri.lastIndexOf("/") + 1;
        int actionEnd = uri.lastIndexOf("?");
        String action = actionEnd >= actionStart ? uri.substring(actionStart, actionEnd) : "";
        Intent intent;

        Log.d("deeplink", "action: " + action);

        switch (action) {
            case "login":
                email = data.getQueryParameter("email");
                token = data.getQueryParameter("token");
                country = data.getQueryParameter("country");
                Log.d("deeplink", "processDeepLink - email: " + email + " | country: " + country);

                intent = new Intent(this, SignInFormActivity.class);
                intent.putExtra("email", email);
                intent.putExtra("token", token);
                intent.putExtra("country", country);

                // Clearing the task makes the sign-in form the new root, so Back does not return
                // to this splash.
                startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
                break;

            case "seamless":
                // decrypt token
                email = data.getQueryParameter("email");
                // The seamless token arrives encrypted and is decrypted before it is forwarded. If
                // decryption fails, the form receives an empty token.
                token = getToken(data.getQueryParameter("token"));
                region = data.getQueryParameter("region");
                Log.d("deeplink", "processDeepLink - email: " + email + " | region: " + region);

                intent = new Intent(this, SignInFormActivity.class);
                intent.putExtra("email", email);
                intent.putExtra("token", token);
                // Sent under the same "country" key as the login action, so the form reads one set
                // of extras for both actions.
                intent.putExtra("country", region);
                startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
                break;


            default:
                // Any other action gets a non-cancelable dialog whose only button finishes the
                // activity, so the user cannot go further from a bad link.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_error);
                builder.setMessage(R.string.message_link_error);
                builder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        finish();
                    }
                });
                builder.setCancelable(false);
                builder.show();

                break;
        }

    }

    /**
     * Reads PEM text from the asset "seamless.txt", builds a private key from it, and RSA-decrypts
     * the argument. Any exception is logged and leaves the result empty.
     */
    private String getToken(String encrypted){
        AppUtil appUtil = new AppUtil();
        String decrypted = "";
        String pemString;
        pemString = appUtil.readTextFileFromAssets(getApplicationContext(), "seamless.txt");
        try {
            decrypted = appUtil.rsaDecrypt(encrypted, appUtil.getPrivateKey(pemString));
            Log.d("Seamless", "Token decrypted");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Seamless", "Error: "+e.getMessage());
        }
        return decrypted;
    }

    /**
     * Each goTo method hides the progress bar, starts its target with no extras or flags, and
     * finishes this activity.
     */
    private void goToTeacherActivity() {
        progressBar.setVisibility(View.INVISIBLE);

        Intent intent = new Intent(getApplicationContext(), MyLessonsTeacherActivity.class);
        startActivity(intent);
        finish();
    }

    private void goToProMenuActivity() {
        progressBar.setVisibility(View.INVISIBLE);

        Intent intent = new Intent(getApplicationContext(), ProMenuActivity.class);
        startActivity(intent);
        finish();
    }

    private void goToMainActivity() {
        progressBar.setVisibility(View.INVISIBLE);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Reached both when no token is stored and when the stored user details fail the role check.
     */
    private void goToSignInActivity() {
        progressBar.setVisibility(View.INVISIBLE);

        Intent intent = new Intent(getApplicationContext(), SignInActivity.class);
        startActivity(intent);
        finish();
    }

    private void goToSignInFormActivity() {
        progressBar.setVisibility(View.INVISIBLE);

        Intent intent = new Intent(getApplicationContext(), SignInFormActivity.class);
        startActivity(intent);
        finish();
    }

    private void goToSplashScreenNeoKidsActivity() {
        progressBar.setVisibility(View.INVISIBLE);

        Intent intent = new Intent(getApplicationContext(), SplashScreenNeoKidsActivity.class);
        startActivity(intent);
        finish();
    }
}
