/*
 * Shows the pro menu's list of levels and a side drawer of account actions for the signed-in user.
 * onAttach requires the host to be both a ProMenuFragmentListener and a ProMenuActivity. onCreate
 * builds the shared network helper, dialog and activity-result launcher. Data arrives in a fixed
 * chain: onViewCreated requests the user profile, a successful profile triggers the level request,
 * and a successful level response drives the logo, background, alert dialog, level list, extra
 * button and drawer entries. An optional app version check runs on each resume while the flag set
 * through checkAppVersionFirst is on. Returning from a web view launched through the launcher
 * turns that check off and reloads the levels.
 */
package com.belnenex.nsa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.core.widget.TextViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.ProMenuActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.SignInFormActivity;
import com.belnenex.nsa.WebViewActivity;
import com.belnenex.nsa.adapter.ProMenuLevelAdapter;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.CheckAppVersionListener;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.ProMenuFragmentListener;
import com.belnenex.nsa.listener.ProMenuLevelListener;
import com.belnenex.nsa.listener.UserProfileListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.model.AppVersion;
import com.belnenex.nsa.model.ProMenuLevel;
import com.belnenex.nsa.model.UserProfile;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.ViewUtil;

import java.io.File;
import java.util.List;

import zendesk.support.guide.HelpCenterActivity;

/**
 * The fragment receives the profile and level callbacks itself, so every UI update after a request
 * happens in the callback methods below rather than at the call site.
 */
public class ProMenuLevelFragment extends Fragment implements ProMenuLevelListener, UserProfileListener {

    public static final String TAG = "ProMenuLevelFragment";
    /**
     * This one non-cancelable spinner is shared by the profile and level requests and is dismissed
     * in onDestroyView; version checks use their own dialog instead.
     */
    private ProgressDialog progressDialog;
    /**
     * Set in onAttach, which runs before onCreate and onViewCreated, so later lifecycle code can
     * use it without a null check.
     */
    private Context context;
    private ProMenuFragmentListener listener;
    /**
     * All profile, level, version and APK download requests go through this helper, created once
     * in onCreate.
     */
    private DownloadManager network;
    private RecyclerView recyclerViewLevel;
    private ImageView neoLogo;
    private TextView tvName;
    private ImageView imageProfile;
    private Button buttonAccount, buttonSRLevel, buttonMyRecords, buttonDownloadCert, buttonSignOut, buttonFAQ;
    /**
     * Kept so that a new version check can dismiss a force-update dialog that is still on screen
     * instead of stacking a second one.
     */
    private CustomAlertDialog forceUpdateDialog;
    private FileManager fileManager;
    /**
     * Declared as a boxed Boolean but initialised to false, so the unboxing in onResume has a
     * value to read.
     */
    private Boolean isNeedToCheckUpdate = false;
    private AppUtil appUtil;
    /**
     * The same host object as listener, cast to the concrete activity so navigatePage can finish
     * it directly.
     */
    private ProMenuActivity proMenuActivity;
    /**
     * Created lazily by setUpButton and set back to null when the response hides it; null means
     * the button is not in layoutMaster.
     */
    private AppCompatButton buttonAdditional;
    private AppCompatTextView textAssessmentInfo;
    private ConstraintLayout layoutMaster;
    /**
     * Every web view opened through this launcher reloads the level list when the user returns.
     */
    private ActivityResultLauncher<Intent> launcher;
    private DrawerLayout drawerLayout;
    private ImageView buttonClose;
    private ImageButton imageButtonBurger;
    private AppCompatTextView tvEula, tvICP, tvBelnenex, tvVersion;


    /**
     * Passing the layout id lets the Fragment base class inflate the view, so onViewCreated
     * receives the already inflated hierarchy.
     */
    public ProMenuLevelFragment() {
        super(R.layout.fragment_pro_menu_level);
    }

    public static ProMenuLevelFragment newInstance() {
        return new ProMenuLevelFragment();
    }

    /**
     * Stores the flag that onResume reads; once true, every resume runs a version check until the
     * flag is cleared, which the launcher callback does.
     */
    public void checkAppVersionFirst(boolean isCheck) {
        isNeedToCheckUpdate = isCheck;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must implement ProMenuFragmentListener and also be a ProMenuActivity, because
        // the same object is cast to both types.
        if (context instanceof ProMenuFragmentListener) {
            listener = (ProMenuFragmentListener) context;
            proMenuActivity = (ProMenuActivity) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ProMenuLevelListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh ProgressDialog is passed so the version spinner is separate from the shared one
        // used by the profile and level requests.
        if (isNeedToCheckUpdate) {
            checkAppVersion(new ProgressDialog(context));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is created here, not in onViewCreated, so it exists before the first profile
        // callback can call show on it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        // The fragment itself is passed for both arguments; the profile and level callbacks it
        // delivers are implemented in this class.
        network = new DownloadManager(this, this);
        fileManager = new FileManager(context);
        appUtil = new AppUtil();
        appUtil.initZendesk(context);
        // Registered in onCreate, before the fragment starts, as the Activity Result API requires.
        // The result code is ignored: any return clears the version-check flag and refetches the
        // levels.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    checkAppVersionFirst(false);
                    network.getProMenuLevel(context);
                });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The views are looked up first and bindDrawerComponents runs before initListener, because
        // initListener attaches click handlers to the drawer views it binds.
        imageButtonBurger = view.findViewById(R.id.burger_menu);
        recyclerViewLevel = view.findViewById(R.id.pro_menu_recycler_view);
        textAssessmentInfo = view.findViewById(R.id.text_assessment);
        layoutMaster = view.findViewById(R.id.layout_master);
        neoLogo = view.findViewById(R.id.imageview_neo_logo);
        bindDrawerComponents(view);

        // Uses the stored user details so the right logo shows before any network response; it
        // runs again after the level response updates the plan.
        setNeoLogo();
        // Starts the request chain; the level list is fetched only after this profile request
        // succeeds.
        network.getUserProfile(context);

        initListener();
    }

    /**
     * TO set background
     */
    private void customBackground() {
        // Skipped when the fragment is no longer attached, since the background lives on the host
        // activity; a plan of "neojr_plus" in any letter case selects the alternate drawable.
        if (getActivity() != null) {
            String certificatePlan = DSAPreferences.getUserDetails(context).acl.dsa.certificatePlan;
            if (certificatePlan != null && certificatePlan.equalsIgnoreCase("neojr_plus")) {
                ((ProMenuActivity) getActivity()).changeBackground(R.drawable.background_neojr_plus);
            } else {
                ((ProMenuActivity) getActivity()).changeBackground(R.drawable.background);
            }
        }
    }

    /**
     * To set neo logo
     */
    private void setNeoLogo() {
        // Same plan test as customBackground, but it changes only the logo view inside this
        // fragment, so no activity check is needed.
        String certificatePlan = DSAPreferences.getUserDetails(context).acl.dsa.certificatePlan;
        if (certificatePlan != null && certificatePlan.equalsIgnoreCase("neojr_plus")) {
            neoLogo.setImageResource(R.drawable.ic_neo_jr_logo);
        } else {
            neoLogo.setImageResource(R.drawable.logo_neo);
        }
    }

    /**
     * Function to handle open and close drawer layout
     */
    private void initListener() {
        // Opening the drawer also locks it open, so a swipe can't close it; only buttonClose
        // closes it.
        imageButtonBurger.setOnClickListener(v -> {
            drawerLayout.openDrawer(GravityCompat.START);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
            // Each tap installs a new listener with empty callbacks, replacing the one set by the
            // previous open or close.
            drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

                }

                @Override
                public void onDrawerOpened(@NonNull View drawerView) {

                }

                @Override
                public void onDrawerClosed(@NonNull View drawerView) {

                }

                @Override
                public void onDrawerStateChanged(int newState) {

                }
            });
        });

        // Relocking closed keeps the drawer from being swiped open, matching the initial lock set
        // in setDrawerCosmetic.
        buttonClose.setOnClickListener(v -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

                }

                @Override
                public void onDrawerOpened(@NonNull View drawerView) {

                }

                @Override
                public void onDrawerClosed(@NonNull View drawerView) {

                }

                @Override
                public void onDrawerStateChanged(int newState) {

                }
            });
        });

        // The avatar and the account button open the same page; navigatePage also finishes the
        // host activity.
        imageProfile.setOnClickListener(v -> navigatePage("pro_menu_profile_screen"));
        buttonAccount.setOnClickListener(v -> navigatePage("pro_menu_profile_screen"));
        buttonSRLevel.setOnClickListener(v -> navigatePage("pro_menu_sr_level_screen"));
        buttonDownloadCert.setOnClickListener(v -> navigatePage("pro_menu_cert_download_screen"));
        buttonMyRecords.setOnClickListener(v -> {
            // The session token is concatenated directly onto the end of the server-specific
            // records URL, with no separator added here.
            String programUrl = ConnectionBuilder.getMyRecordsUrl(DSAPreferences.getServer(requireContext())) + DSAPreferences.getToken(requireContext());
            Intent intent = new Intent(requireContext(), WebViewActivity.class);
            intent.putExtra("url", programUrl);
            intent.putExtra("title", getString(R.string.my_records));
            startActivity(intent);
        });
        buttonFAQ.setOnClickListener(v -> {
            // Opens the help center limited to two fixed article category ids.
            HelpCenterActivity.builder()
                    .withArticlesForCategoryIds(
                            Long.valueOf(360000931992L),
                            Long.valueOf(360000932012L)
                    ).show(context);
        });
        buttonSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String positiveButton = context.getString(R.string.button_ok);
                String negativeButton = context.getString(R.string.button_cancel);
                // getFragmentManager can return null when the fragment is detached; the dialog is
                // then built but not shown.
                FragmentManager fragmentManager = getFragmentManager();
                CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(context, "", context.getResources().getString(R.string.sign_out_confirmation))
                        .setButton(positiveButton, negativeButton, new CustomAlertDialogListener() {
                            @Override
                            public void onNegativePressed() {

                            }

                            @Override
                            public void onPositivePressed() {
                                // Only confirming signs out; cancelling just closes the dialog.
                                logoutAccount();
                            }
                        });
                if (fragmentManager != null) {
                    customAlertDialog.show(fragmentManager, "custom_alert_dialog");
                }
            }
        });
    }

    /**
     * Called from onResume and from the retry button of the failure dialog; each call shows its
     * spinner on the dialog it is given.
     */
    public void checkAppVersion(ProgressDialog progressDialog) {
        network.checkAppVersion(context, new CheckAppVersionListener() {
            @Override
            public void onCheckAppVersionStart() {
                // Marks in a static flag on DSAPreferences that a version check has started.
                DSAPreferences.APP_VERSION_CHECKED = true;
                // Closes any force-update dialog left from an earlier check, so a retry can't
                // leave two dialogs on screen.
                if (forceUpdateDialog != null && forceUpdateDialog.isShown()) {
                    forceUpdateDialog.dismiss();
                }

                // The spinner is configured on every start because the same dialog object may come
                // from any caller.
                progressDialog.setMessage(getString(R.string.message_check_app_version));
                progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            public void onCheckAppVersionForceUpdate(AppVersion appVersion) {
                Log.d("XXXVer", "onCheckAppVersionForceUpdate - appVersion: " + new Gson().toJson(appVersion));
                // Each outcome dismisses the spinner only if it is showing, so an outcome without
                // a prior start does not fail.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                showForceUpdateDialog(context, appVersion);
            }

            @Override
            public void onCheckAppVersionDontForceUpdate(AppVersion appVersion) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // delete existing apk
                if (FileManager.checkFile(fileManager.getDownloadFolder() + File.separator + "nsa_new_version.apk")) {
                    FileManager.deleteFile(fileManager.getDownloadFolder() + File.separator + "nsa_new_version.apk");
                }
            }

            @Override
            public void onCheckAppVersionFailure(String toastMessage) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                showFailedAppVersionCheckingDialog(context, toastMessage);
            }
        });
    }

    /**
     * The message is chosen in priority order: an "amazon" device brand first, then a CN server,
     * then whether the Play Store is installed. For example, brand "Amazon" on a CN server still
     * gets the Amazon message.
     */
    public void showForceUpdateDialog(Context context, AppVersion appVersion) {
        if (context != null) {
            DSAPreferences dsaPreferences = DSAPreferences.getInstance(context);
            String deviceBrand = dsaPreferences.getNSDeviceBrand(context);
            String message;

            // Check device brand
            if (deviceBrand.equalsIgnoreCase("amazon")) {
                message = context.getResources().getString(R.string.info_amazon_update, appVersion.getVersionName());
            } else if (ConnectionBuilder.isServerCN(context)) {
                message = context.getResources().getString(R.string.info_update, appVersion.getVersionName());
            } else {
                if (AppUtil.isPlayStoreInstalled(context)) {
                    message = context.getResources().getString(R.string.info_play_store_update, appVersion.getVersionName());
                } else {
                    message = context.getResources().getString(R.string.info_store_update, appVersion.getVersionName());
                }
            }

            // The dialog is assigned to forceUpdateDialog even when no fragment manager is
            // available and it is never shown.
            FragmentManager fragmentManager = getFragmentManager();
            forceUpdateDialog = CustomAlertDialog.newInstance(context, "New Version Available", message)
                    .setButton("Update", "", new CustomAlertDialogListener() {
                        @Override
                        public void onNegativePressed() {

                        }

                        @Override
                        public void onPositivePressed() {
                            // if device brand is amazon
                            if (deviceBrand.equalsIgnoreCase("amazon")) {
                                String packageName = context.getPackageName();
                                try {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("amzn://apps/android?p=" + packageName)));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://www.amazon.com/gp/mas/dl/android?p="
                                                    + packageName)));
                                }

                                listener.onActivityFinish();

                            } else {

                                // On a CN server the update is downloaded directly: the first "zn"
                                // store entry whose name matches "neo" in any case starts the APK
                                // download, and return skips the error dialog.
                                if (ConnectionBuilder.isServerCN(context)) {
                                    List<AppVersion.StoreByCountry> stores = appVersion.getStore().getZn();

                                    for (int i = 0; i < stores.size(); i++) {
                                        String storeName = stores.get(i).getName();
                                        String downloadLink = stores.get(i).getLink();
                                        if (storeName.equalsIgnoreCase("neo")) {
                                            network.startDownloadApk(context, "nsa_new_version.apk", downloadLink, fileManager.getDownloadFolder());
                                            return;
                                        }
                                    }

                                    // Reached only when no "neo" entry exists; unlike the other
                                    // branches, the host activity stays open here.
                                    FragmentManager fragmentManager = getFragmentManager();
                                    CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(context, "Error", "Cannot download the update. Link is not available")
                                            .setButton("Dismiss", "", new CustomAlertDialogListener() {
                                                @Override
                                                public void onNegativePressed() {

                                                }

                                                @Override
                                                public void onPositivePressed() {

                                                }
                                            });
                                    if (fragmentManager != null) {
                                        customAlertDialog.show(fragmentManager, "custom_alert_dialog");
                                    }
                                } else {
                                    // Otherwise the store app link is tried first, with the web
                                    // listing as fallback when no app can handle the market
                                    // scheme.
                                    String packageName = context.getPackageName();
                                    try {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=" + packageName)));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        context.startActivity(new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id="
                                                        + packageName)));
                                    }

                                    // force update
                                    listener.onActivityFinish();
                                }
                            }
                        }
                    });
            // Request to show the DialogFragment
            if (fragmentManager != null) {
                forceUpdateDialog.show(fragmentManager, "custom_alert_dialog");
            }
        }
    }

    public void showFailedAppVersionCheckingDialog(Context context, String errorMessage) {
        // The null check covers the context passed in; the retry button runs a whole new check
        // with a new spinner built from getContext().
        if (context != null) {
            FragmentManager fragmentManager = getFragmentManager();
            String title = getString(R.string.title_error);
            String buttonRetry = getString(R.string.button_retry);
            CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(context, title, errorMessage)
                    .setButton(buttonRetry, "", new CustomAlertDialogListener() {
                        @Override
                        public void onNegativePressed() {
                        }

                        @Override
                        public void onPositivePressed() {
                            checkAppVersion(new ProgressDialog(getContext()));
                        }
                    });
            // Request to show the DialogFragment
            if (fragmentManager != null) {
                customAlertDialog.show(fragmentManager, "custom_alert_dialog");
            }
        }
    }

    @Override
    public void onGetUserProfileStart() {
        // The message is set before each show because the same dialog also serves the level
        // request.
        progressDialog.setMessage(getString(R.string.message_fetch_data));
        progressDialog.show();
    }

    @Override
    public void onGetUserProfileSuccess(UserProfile userProfile) {
        // The profile is saved to preferences before the level request starts, so the level step
        // runs only after a successful profile.
        progressDialog.dismiss();

        String avatarUrl = userProfile.getData().getAvatar();
        String name = userProfile.getData().getName();

        //        Set Profile
        Glide.with(context)
                .load(avatarUrl)
                .into(imageProfile);
        tvName.setText(name);
        DSAPreferences.setUserProfile(context, userProfile);

        network.getProMenuLevel(context);
    }

    @Override
    public void onGetUserProfileFailed(String message, int statusCode) {
        progressDialog.dismiss();
        // A 500 or 404 is treated as unrecoverable: the only button signs out. Any other code, for
        // example 401, offers retry, which refetches the profile, or cancel, which signs out.
        if (statusCode == 500 || statusCode == 404) {
            FragmentManager fragmentManager = getFragmentManager();
            String title = getString(R.string.title_error);
            String buttonText = getString(R.string.button_ok);
            // The status code and server message are appended in parentheses, for example "(404
            // <message>)".
            CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(context, title, "Something wrong, please login again \n(" + statusCode + " " + message + ")")
                    .setButton(buttonText, "", new CustomAlertDialogListener() {
                        @Override
                        public void onNegativePressed() {
                        }

                        @Override
                        public void onPositivePressed() {
                            logoutAccount();
                        }
                    });
            // Request to show the DialogFragment
            if (fragmentManager != null) {
                customAlertDialog.show(fragmentManager, "custom_alert_dialog");
            }
        } else {
            FragmentManager fragmentManager = getFragmentManager();
            String title = getString(R.string.title_error);
            String retryButtonText = getString(R.string.button_retry);
            String cancelButtonText = getString(R.string.button_cancel);
            CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(context, title, message)
                    .setButton(retryButtonText, cancelButtonText, new CustomAlertDialogListener() {
                        @Override
                        public void onNegativePressed() {
                            logoutAccount();
                        }

                        @Override
                        public void onPositivePressed() {
                            network.getUserProfile(context);
                        }
                    });
            // Request to show the DialogFragment
            if (fragmentManager != null) {
                customAlertDialog.show(fragmentManager, "custom_alert_dialog");
            }
        }
    }

    @Override
    public void onGetProMenuLevelStart() {
        progressDialog.setMessage(getString(R.string.fetching_data));
        progressDialog.show();
    }

    @Override
    public void onDestroyView() {
        // Dismissing before the view goes away keeps the shared dialog from staying on screen over
        // a screen that is no longer shown.
        progressDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onGetProMenuLevelSuccess(ProMenuLevel proMenuLevel) {
        // A response can arrive after the view is destroyed; the whole UI update is skipped then.
        if (getView() == null) {
            return;
        }
        Log.d("ProMenuLevelFragment", "onGetProMenuLevelSuccess: " + new Gson().toJson(proMenuLevel));
        // The host is told the fragment is ready before the views are filled in.
        listener.onFragmentCreated();
        progressDialog.dismiss();

        // The plan code is saved first and the background and logo are refreshed afterwards from
        // the stored user details.
        String planCode = proMenuLevel.getData().getCertificate().getPlanCode();

        DSAPreferences.getInstance(context).setPlanCode(planCode);

        appUtil.updateUserDetails(context, planCode);

        customBackground();
        setNeoLogo();

        // Check if there's any alert
        ProMenuLevel.Data.Alert alert = proMenuLevel.getData().getAlert();
        // The server alert is checked on every successful load, including reloads after returning
        // from a web view.
        checkAlertDialog(alert);

        List<ProMenuLevel.Data.Certificate.Level> listLevels = proMenuLevel.getData().getCertificate().getLevels();
        // A level tap either passes its code and name to the host in a bundle and finishes toward
        // the unit screen, or, when navigation is not allowed, shows that level's own alert.
        ProMenuLevelAdapter adapter = new ProMenuLevelAdapter(context, listLevels, (levelCode, levelName, navigate, alert1) -> {
            if (navigate) {
                Bundle bundle = new Bundle();
                bundle.putString("pro_menu_level_code", levelCode);
                bundle.putString("pro_menu_level_name", levelName);
                listener.onPassingBundle(bundle);
                listener.onFragmentFinish(ProMenuLevelFragment.this, ProMenuActivity.FRAGMENT_FINISH_GOTO_UNIT, true);
            } else {
                checkAlertDialog(alert1);
            }
        });

        // set additional button
        ProMenuLevel.Data.AdditionalProperty additionalProperty = proMenuLevel.getData().getAdditionalProperty();
        // Whether the level list is empty decides how setUpButton positions the extra button.
        setUpButton(additionalProperty, listLevels.isEmpty());

        recyclerViewLevel.setLayoutManager(new LinearLayoutManager(context));
        recyclerViewLevel.setAdapter(adapter);

        // Show SR Level if available
        ProMenuLevel.Data.SrTolerance srLevel = proMenuLevel.getData().getSrTolerances();
        // The SR level and certificate download entries in the drawer follow the flags in each
        // response.
        buttonSRLevel.setVisibility(srLevel.isButtonVisible() ? View.VISIBLE : View.GONE);

        // Show Cert Download if available
        boolean isVisible = proMenuLevel.getData().getCertificate().getDownload();
        buttonDownloadCert.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onGetProMenuLevelFailed(String message) {
        if (getView() == null) {
            return;
        }
        progressDialog.dismiss();

        // Uses the child fragment manager. The OK button only closes the dialog; the second
        // button, labelled retry, refetches the levels.
        FragmentManager fragmentManager = getChildFragmentManager();
        String buttonText = getString(R.string.button_ok);
        String buttonRetry = getString(R.string.button_retry);

        CustomAlertDialog.newInstance(context, "Error", message)
                .setButton(buttonText, buttonRetry, new CustomAlertDialogListener() {
                    @Override
                    public void onNegativePressed() {
                        network.getProMenuLevel(context);
                    }

                    @Override
                    public void onPositivePressed() {


                    }
                })
                .show(fragmentManager, "custom_alert_dialog");
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP reuses a MainActivity already at the top of the task; the host is
     * then finished so back does not return to this screen.
     */
    private void navigatePage(String pageId) {
        Bundle bundle = new Bundle();
        bundle.putString("page", pageId);
        startActivity(new Intent(context, MainActivity.class)
                .putExtras(bundle)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));

        proMenuActivity.finish();
    }

    /**
     * Every drawer view is found inside the container layout, and setDrawerCosmetic runs last
     * because it styles these fields.
     */
    private void bindDrawerComponents(View view) {
        ConstraintLayout customerLayout = view.findViewById(R.id.container_layout);
        drawerLayout = customerLayout.findViewById(R.id.drawer_layout);
        tvName = customerLayout.findViewById(R.id.tvName);
        buttonClose = customerLayout.findViewById(R.id.buttonClose);
        buttonAccount = customerLayout.findViewById(R.id.buttonAccount);
        buttonSRLevel = customerLayout.findViewById(R.id.buttonSRLevel);
        buttonMyRecords = customerLayout.findViewById(R.id.buttonMyRecords);
        buttonDownloadCert = customerLayout.findViewById(R.id.buttonDownloadCert);
        buttonFAQ = customerLayout.findViewById(R.id.buttonFAQ);
        buttonSignOut = customerLayout.findViewById(R.id.buttonSignOut);
        imageProfile = customerLayout.findViewById(R.id.imageProfile);
        tvEula = customerLayout.findViewById(R.id.tvEula);
        tvICP = customerLayout.findViewById(R.id.tvICP);
        tvBelnenex = customerLayout.findViewById(R.id.tvBelnenex);
        tvVersion = customerLayout.findViewById(R.id.tvVersion);
        setDrawerCosmetic();

    }

    private void setDrawerCosmetic() {
        Fonts fonts = new Fonts(context);
        // The drawer starts locked closed, so only the burger button opens it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        tvName.setTextSize(17);

        tvName.setTypeface(fonts.fontBold());
        buttonAccount.setTypeface(fonts.fontRegular());
        buttonSRLevel.setTypeface(fonts.fontRegular());
        buttonMyRecords.setTypeface(fonts.fontRegular());
        buttonDownloadCert.setTypeface(fonts.fontRegular());
        buttonFAQ.setTypeface(fonts.fontRegular());
        buttonSignOut.setTypeface(fonts.fontRegular());
        tvEula.setTypeface(fonts.fontLight());
        tvICP.setTypeface(fonts.fontLight());
        tvBelnenex.setTypeface(fonts.fontLight());
        tvVersion.setTypeface(fonts.fontLight());

        tvName.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
        // The displayed version is a fixed string followed by a suffix from ConnectionBuilder.
        String version = "v1.28.4.2026.02.13" + ConnectionBuilder.getBuildSuffix();
        tvEula.setText(R.string.belnenex_eula_and_privacy);
        tvICP.setText(R.string.belnenex_icp);
        tvBelnenex.setText(R.string.belnenex_copyright);
        tvVersion.setText(version);

        // Each pair links a word inside tvEula to a click listener; both URLs are resolved once,
        // here, when the drawer is set up.
        AppUtil.makeLinks(tvEula, new Pair<>(context.getString(R.string.eula), openEulaAndPrivacyPolicy(ConnectionBuilder.getEulaURL(context))), new Pair<>(context.getString(R.string.privacy_policy), openEulaAndPrivacyPolicy(ConnectionBuilder.getPrivacyPolicyURL(context))));
        tvICP.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ConnectionBuilder.getICP_URL()))));

        tvEula.setMaxLines(1);
        tvEula.setTextSize(12);
        tvEula.setTextColor(getResources().getColor(R.color.neo_dark_blue));
        // With one line allowed, autosizing can shrink the text from 12 sp down to 1 sp in 1 sp
        // steps so it fits on a single line.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvEula, 1, 12, 1, TypedValue.COMPLEX_UNIT_SP);


        tvICP.setMaxLines(1);
        tvICP.setTextSize(12);
        tvICP.setTextColor(getResources().getColor(R.color.neo_dark_blue));
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvICP, 1, 12, 1, TypedValue.COMPLEX_UNIT_SP);

        tvBelnenex.setMaxLines(1);
        tvBelnenex.setTextSize(12);
        tvBelnenex.setTextColor(getResources().getColor(R.color.neo_dark_blue));
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvBelnenex, 1, 12, 1, TypedValue.COMPLEX_UNIT_SP);

        tvVersion.setMaxLines(1);
        tvVersion.setTextSize(9);
        tvVersion.setTextColor(getResources().getColor(R.color.neo_dark_blue));
        // The version line uses the same one-line autosizing but starts from 9 sp.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvVersion, 1, 9, 1, TypedValue.COMPLEX_UNIT_SP);

    }

    private void logoutAccount() {
        // Stored session data is cleared before the sign-in screen opens, and the host is finished
        // so back cannot return to this menu.
        DSAPreferences.logout(context);
        startActivity(new Intent(context, SignInFormActivity.class));
        listener.onActivityFinish();
    }

    /**
     * Returns a listener bound to the given URL; both the EULA and the privacy link send "eula" as
     * the type extra.
     */
    private View.OnClickListener openEulaAndPrivacyPolicy(String url) {
        return v -> {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("type", "eula");
            startActivity(intent);
        };
    }

    /**
     * Maps the action list to buttons: one action fills only the positive button; two or more make
     * the first negative and the second positive, and the rest are ignored. For example [Close,
     * Open] gives negative Close and positive Open. An empty list leaves both labels empty.
     */
    private void checkAlertDialog(ProMenuLevel.Data.Alert alert) {
        boolean isShow = alert.isShow();
        boolean isWebView = alert.isWebView();
        String title = alert.getTitle();
        String message = alert.getMessage();
        String negativeName = "";
        String negativeActionType = "";
        String negativeUrl = "";
        String positiveName = "";
        String positiveActionType = "";
        String positiveUrl = "";

        if (!alert.getAction().isEmpty()) {
            if (alert.getAction().size() == 1) {
                positiveName = alert.getAction().get(0).getButtonName();
                positiveActionType = alert.getAction().get(0).getActionType();
                positiveUrl = alert.getAction().get(0).getUrl();
            } else if (alert.getAction().size() > 1) {
                negativeName = alert.getAction().get(0).getButtonName();
                negativeActionType = alert.getAction().get(0).getActionType();
                negativeUrl = alert.getAction().get(0).getUrl();
                positiveName = alert.getAction().get(1).getButtonName();
                positiveActionType = alert.getAction().get(1).getActionType();
                positiveUrl = alert.getAction().get(1).getUrl();
            }
        }

        // Check if there's any alert
        if (isShow) {
            // Effectively final copies are needed because the anonymous listener captures them.
            String finalNActionType = negativeActionType;
            String finalNUrl = negativeUrl;
            String finalPActionType = positiveActionType;
            String finalPUrl = positiveUrl;
            CustomAlertDialog.newInstance(context, title, message)
                    .setButton(positiveName, negativeName, new CustomAlertDialogListener() {
                        @Override
                        public void onNegativePressed() {

                            // Only the "url" action type (any case) opens anything; other types do
                            // nothing here.
                            if (finalNActionType.equalsIgnoreCase("url")) {

                                // The in-app web view goes through the launcher, so returning
                                // reloads the levels; the external viewer opened with ACTION_VIEW
                                // triggers no reload.
                                if (isWebView) {
                                    Intent intent = new Intent(context, WebViewActivity.class)
                                            .putExtra("url", finalNUrl);
                                    launcher.launch(intent);
                                } else {
                                    startActivity(new Intent(Intent.ACTION_VIEW)
                                            .setData(Uri.parse(finalNUrl)));
                                }

                            }

                        }

                        @Override
                        public void onPositivePressed() {

                            if (finalPActionType.equalsIgnoreCase("url")) {

                                if (isWebView) {
                                    Intent intent = new Intent(context, WebViewActivity.class)
                                            .putExtra("url", finalPUrl);
                                    launcher.launch(intent);
                                } else {
                                    startActivity(new Intent(Intent.ACTION_VIEW)
                                            .setData(Uri.parse(finalPUrl)));
                                }
                            }

                        }
                    })
                    .show(getChildFragmentManager(), "custom_alert_dialog");
        }
    }

    /**
     * A hidden response removes an existing button and hides the text, and the field is reset to
     * null so a later visible response rebuilds it. A visible response creates the button once,
     * then every call updates its label, enabled state, horizontal position and click target.
     */
    private void setUpButton(ProMenuLevel.Data.AdditionalProperty property, boolean isLevelsEmpty) {
        if (!property.isButtonVisible()) {
            if (buttonAdditional != null) {
                //When the button not visible, remove additional button / text view
                layoutMaster.removeView(buttonAdditional);
                textAssessmentInfo.setVisibility(View.GONE);
                buttonAdditional = null;
            }
            return;
        }

        // Creation happens only once, so the message and the isLevelsEmpty value captured by the
        // layout listener come from the first visible response.
        if (buttonAdditional == null) {
            //Create new button
            buttonAdditional = new AppCompatButton(context);
            // A generated id is required so the ConstraintSet below can refer to the button.
            buttonAdditional.setId(ViewUtil.generateViewId());
            buttonAdditional.setTextColor(ContextCompat.getColorStateList(context, R.color.selector_text_color_study));
            buttonAdditional.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            buttonAdditional.setTypeface(new Fonts(context).fontBold());
            buttonAdditional.setMaxLines(2);
            buttonAdditional.setBackgroundResource(R.drawable.selector_btn_study);
            buttonAdditional.setPadding(
                    ViewUtil.dpToPx(context, 22),
                    ViewUtil.dpToPx(context, 18),
                    ViewUtil.dpToPx(context, 22),
                    ViewUtil.dpToPx(context, 18)
            );
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(buttonAdditional, 1, 16, 1, TypedValue.COMPLEX_UNIT_SP);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonAdditional.setLayoutParams(lp);
            // Kept hidden until the layout listener has placed it, so it isn't seen at its default
            // position.
            buttonAdditional.setVisibility(View.GONE);
            layoutMaster.addView(buttonAdditional);
            //Set margin
            final float margin = ViewUtil.dpToPx(context, 20);

            //Setup text view
            textAssessmentInfo.setText(property.message);
            textAssessmentInfo.setTypeface(new Fonts(context).fontRegular());

            //Place the button once the layout is measured
            ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // With no levels the text moves up by its own height and the button sits one
                    // margin below it. For example, text at y 800 with height 60 moves to 740, and
                    // the button goes to 740 + 60 + margin.
                    if (isLevelsEmpty) {
                        //Move the assessment text up by its own height
                        textAssessmentInfo.setY(textAssessmentInfo.getY() - textAssessmentInfo.getHeight());
                        //Place button below the text view
                        buttonAdditional.setY(textAssessmentInfo.getY() + textAssessmentInfo.getHeight() + margin);
                        textAssessmentInfo.setVisibility(View.VISIBLE);
                    } else {
                        // With levels present the button is anchored to the bottom of layoutMaster
                        // with a bottom margin instead of being moved by hand.
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(layoutMaster);
                        constraintSet.connect(buttonAdditional.getId(),
                                ConstraintSet.BOTTOM,
                                ConstraintSet.PARENT_ID,
                                ConstraintSet.BOTTOM);
                        constraintSet.setMargin(buttonAdditional.getId(), ConstraintSet.BOTTOM, (int) margin);
                        constraintSet.applyTo(layoutMaster);
                    }
                    buttonAdditional.setVisibility(View.VISIBLE);
                    // The listener removes itself only once the text has a positive y; until then
                    // it runs again on every layout pass.
                    if (textAssessmentInfo.getY() > 0) {
                        ViewTreeObserver obs = textAssessmentInfo.getViewTreeObserver();
                        obs.removeOnGlobalLayoutListener(this);
                    }
                }
            };
            textAssessmentInfo.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
        buttonAdditional.setText(property.getButtonTitle());
        buttonAdditional.setEnabled(property.isButtonEnable());
        buttonAdditional.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centers the button: half the parent width minus half the button width, for example 1080
        // / 2 − 400 / 2 = 340. Before layoutMaster is laid out its width is 0, which gives a
        // negative x.
        buttonAdditional.setX(layoutMaster.getWidth() / 2f - buttonAdditional.getMeasuredWidth() / 2f);
        buttonAdditional.setOnClickListener(v -> {
            boolean isWebview = property.isWebView();
            String url = property.getUrl();
            String urlPrefix = property.getUrlPrefix();
            String token = DSAPreferences.getToken(getContext());

            String tmpUrl;
            // String.replace swaps every occurrence of the prefix for the session token, for
            // example "a/{p}/b" with prefix "{p}" becomes "a/<token>/b"; with an empty prefix the
            // URL is used unchanged.
            if (!urlPrefix.isEmpty()) {
                tmpUrl = url.replace(urlPrefix, token);
            } else {
                tmpUrl = url;
            }

            // The web view path goes through the launcher, so returning reloads the level list;
            // the external viewer does not.
            if (isWebview) {
                Intent intent = new Intent(context, WebViewActivity.class).putExtra("url", tmpUrl);
                launcher.launch(intent);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlPrefix.isEmpty() ? url : tmpUrl)));
            }
        });
    }
}
