/*
 * Shows one passed certificate's level and thumbnail and lets the user share its URL or download
 * it as a PDF. The certificate travels as JSON in the fragment arguments and is rebuilt in
 * onCreate. onCreateView and onViewCreated then fill the views, start the thumbnail load and wire
 * the buttons. A spinner dialog opened in onCreate stays up until that load succeeds or fails.
 * Downloads go through DownloadManager, which calls back through the DownloadCertificateListener
 * methods to drive a horizontal progress dialog and a result dialog. Below Android 13 the storage
 * permission is first checked or requested through EasyPermissions, whose answer comes back
 * through onRequestPermissionsResult.
 */
package com.belnenex.nsa.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.DownloadCertificateListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.Constant;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Previews one passed certificate and lets the user download or share it. The two-argument
 * constructor also keeps passed in the arguments, read back in onCreate, and context comes from
 * onAttach, so a copy the FragmentManager recreates shows the same certificate.
 */
public class MyCertificatesPreviewFragment extends Fragment implements EasyPermissions.PermissionCallbacks, DownloadCertificateListener{

    /**
     * Keys for the two strings stored by newInstance; onCreate reads them back into mParam1 and
     * mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Key for the certificate, stored as a JSON string so it can live in a Bundle.
     */
    private static final String ARG_PASSED = "passed";
    /**
     * Shared by the runtime permission request and the app settings dialog, so both are tagged
     * with the same code.
     */
    public static final int PERMISSION_REQ_CODE = 123;

    /**
     * Root view kept from onCreateView because showSnackBar anchors its snackbar to it.
     */
    private View layout;
    private FragmentListener mListener;

    private String mParam1;
    private String mParam2;

    private AppCompatTextView textTitle;
    private ImageView previousButton;
    private AppCompatTextView textCertificate;
    private ImageView imagePreview;
    private Button buttonDownload;
    private AppCompatTextView buttonShare;
    private ProgressBar progressBar;

    // Permission variable to request for permission(s).
    private String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private String previousFragment = "";
    private Context context;
    private Fonts fonts;
    private FileManager fileManager;
    private DownloadManager downloadManager;
    /**
     * Must be non-null before onCreateView runs, since that method and onViewCreated read its
     * fields without a check.
     */
    private MainProgress.Data.Certificate.Passed passed;

    /**
     * Spinner shown from onCreate; only the two thumbnail load callbacks in onViewCreated dismiss
     * it.
     */
    private ProgressDialog progressDialog;
    /**
     * Progress dialog for the certificate download; it is shown only when
     * onDownloadCertificateStart fires.
     */
    private ProgressDialog progressDialogDownloadCertificate;

    //Empty constructor
    public MyCertificatesPreviewFragment() {
    }

    //Constructor initiation with parameters
    public MyCertificatesPreviewFragment(Context context, MainProgress.Data.Certificate.Passed passed) {
        // The context and fonts set here are replaced again in onAttach with the host's context.
        this.context = context;
        this.passed = passed;
        fonts = new Fonts(this.context);
        Bundle args = new Bundle();
        // Serialized with Gson so onCreate can rebuild the certificate from the arguments alone.
        args.putString(ARG_PASSED, new Gson().toJson(passed));
        setArguments(args);
    }

    //Method for storing previous fragment tag
    public void addPreviousFragmentTag(String previousFragment) {
        this.previousFragment = previousFragment;
    }

    /**
     * Stores only the two string parameters and no ARG_PASSED entry, so the certificate can come
     * only from the two-argument constructor.
     */
    public static MyCertificatesPreviewFragment newInstance(String param1, String param2) {
        MyCertificatesPreviewFragment fragment = new MyCertificatesPreviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        fonts = new Fonts(context);
        // The host activity must implement FragmentListener; otherwise attaching fails at once
        // with a RuntimeException.
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            // Rebuilds the certificate from JSON on every onCreate, replacing any object set by
            // the constructor with an equal copy.
            passed = new Gson().fromJson(getArguments().getString(ARG_PASSED), MainProgress.Data.Certificate.Passed.class);
        }

        // Registers this fragment as the receiver of the download callbacks below.
        downloadManager = new DownloadManager(MyCertificatesPreviewFragment.this);
        // These use the context passed to onAttach.
        fileManager = new FileManager(context);

        // Shown at once and not cancellable by the user, so it blocks the screen until the
        // thumbnail load reports back.
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(requireContext().getString(R.string.fetching_data));
        progressDialog.show();

        // Horizontal style so the byte counter and the percentage set by the download callbacks
        // are visible.
        progressDialogDownloadCertificate = new ProgressDialog(context);
        progressDialogDownloadCertificate.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialogDownloadCertificate.setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.fragment_my_certificates_preview, container, false);
        textTitle = layout.findViewById(R.id.textTitle);
        previousButton = layout.findViewById(R.id.previousButton);
        textCertificate = layout.findViewById(R.id.textCertificate);
        imagePreview = layout.findViewById(R.id.imagePreview);
        buttonDownload = layout.findViewById(R.id.buttonDownload);
        buttonShare = layout.findViewById(R.id.buttonShare);
        progressBar = layout.findViewById(R.id.progressBar);
        // Sets a shared static to the file name plus ".pdf", so a file name of "level3" gives
        // "level3.pdf" for other code to read.
        Constant.CERTIFICATE = passed.getFileName() + ".pdf";

        // Chooses the activity background before the view is returned.
        customBackground();
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textTitle.setTypeface(fonts.fontMedium());
        textCertificate.setTypeface(fonts.fontBold());

        // setTextSize with a plain number uses sp units, so the title is 14sp and the level 22sp.
        textTitle.setTextSize(14);
        textCertificate.setTextSize(22);

        textTitle.setTextColor(context.getResources().getColor(R.color.white1));
        textCertificate.setTextColor(context.getResources().getColor(R.color.white1));

        textCertificate.setText(passed.getLevel());

        Log.d("CPF", "onViewCreated - thumbnail: " + passed.getThumbnail());
        // Both listener methods hide the bar and close the spinner, so the screen unblocks on
        // success and on failure alike. Returning false lets Glide still put the image, or its
        // error handling, into imagePreview.
        Glide.with(context)
                .load(passed.getThumbnail())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.INVISIBLE);
                        progressDialog.dismiss();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progressBar.setVisibility(View.INVISIBLE);
                        progressDialog.dismiss();
                        return false;
                    }
                })
                .into(imagePreview);

        buttonDownload.setTypeface(fonts.fontMedium());
        buttonDownload.setTextSize(16);
        buttonDownload.setTextColor(context.getResources().getColor(R.color.white1));

        buttonShare.setTypeface(fonts.fontMedium());
        buttonShare.setTextSize(16);
        buttonShare.setTextColor(context.getResources().getColor(R.color.dyned_space_button_enabled));

        initListener();
    }

    /**
     * Listener for buttons in current fragment
     */
    private void initListener() {

        //Button back listener
        previousButton.setOnClickListener(v-> mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_MY_CERTIFICATES, false));

        //Button download listener
        buttonDownload.setOnClickListener(v -> {
            // On Android 13 and above the download starts directly; older versions pass through
            // the storage permission check first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                downloadPdf();
            } else {
                requestPermissions();
            }
        });

        //Button share listener
        buttonShare.setOnClickListener(v -> shareUrl());
    }

    /**
     * Method to share pdf url certificate
     */
    private void shareUrl(){
        // Shares only the certificate URL as plain text, not the file, with a subject built from
        // the level.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareText = passed.getUrl();
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.text_certificate, passed.getLevel()));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        // Wrapping the intent in a chooser lets the user pick the target app each time.
        startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.text_share_via)));
    }

    /**
     * Called from the download button, the granted-permission callback and the failure dialog's
     * Retry. The snackbar is shown as soon as the download is started, before it finishes;
     * progress and the result arrive later through the listener methods.
     */
    private void downloadPdf(){
        Log.d("DownloadPdf","fileName: " + passed.getFileName() + "\n fileUrl: " + passed.getUrl() + "\n destination: " + fileManager.getDownloadsFolder());
        downloadManager.downloadCertificate(context, passed);
        showSnackBar();
    }

    /**
     * Method to show snackbar
     */
    private void showSnackBar(){
        // Empty text and indefinite length, so only the custom view's OK button closes it.
        Snackbar snackbar = Snackbar.make(layout, "", Snackbar.LENGTH_INDEFINITE);

        // Inflated with no parent and then added as the first child of the snackbar layout, on top
        // of the empty default content.
        View snackbarView = getLayoutInflater().inflate(R.layout.layout_custom_snackbar, null);
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        // A transparent background and zero padding leave only the custom view's own look visible.
        snackbarLayout.setBackgroundColor(Color.TRANSPARENT);
        snackbarLayout.setPadding(0,0,0,0);

        AppCompatTextView textViewTitle = snackbarView.findViewById(R.id.text_view_title);
        AppCompatTextView textViewSubtitle = snackbarView.findViewById(R.id.text_view_subtitle);
        Button buttonOk = snackbarView.findViewById(R.id.button_ok);

        textViewTitle.setTypeface(fonts.fontMedium());
        textViewSubtitle.setTypeface(fonts.fontRegular());
        buttonOk.setTypeface(fonts.fontBold());

        textViewTitle.setMaxLines(1);
        textViewSubtitle.setMaxLines(1);

        // Auto-size from 1 to 14sp in 1sp steps, together with one line each, shrinks long text
        // instead of wrapping it.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textViewTitle, 1, 14, 1, TypedValue.COMPLEX_UNIT_SP);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textViewSubtitle, 1, 14, 1, TypedValue.COMPLEX_UNIT_SP);

        buttonOk.setOnClickListener(v -> snackbar.dismiss());

        snackbarLayout.addView(snackbarView, 0);

        // The cast assumes the snackbar's parent uses FrameLayout params; gravity TOP moves it
        // from the bottom to the top.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarLayout.getLayoutParams();
        params.gravity=Gravity.TOP;

        // Calculate ActionBar height
        TypedValue tv = new TypedValue();
        // Stays 0 when the theme lacks the attribute, and the snackbar then sits at the very top.
        int actionBarHeight = 0;
        // Converts the theme's action bar size to pixels, so 56dp at density 3.0 gives 168px of
        // top margin and the snackbar appears below the bar.
        if (getActivity().getTheme().resolveAttribute(zendesk.support.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        // Set layout params
        params.setMargins(0, actionBarHeight,0, 0);
        snackbarLayout.setLayoutParams(params);
        // Fade mode replaces the default slide animation, which would come from the bottom edge.
        snackbar.setAnimationMode(Snackbar.ANIMATION_MODE_FADE);
        snackbar.show();
    }

    /**
     * Permission for download.
     */
    private void requestPermissions() {
        // Check if needed permissions were granted or not. If yes continue to download certificate & vice versa.
        if (EasyPermissions.hasPermissions(context, perms)) {
            // Already granted, so the download starts with no prompt.
            downloadPdf();
        } else {
            // Request for Permission(s).
            EasyPermissions.requestPermissions(this, getString(R.string.need_storage_permission), PERMISSION_REQ_CODE, perms);
        }
    }

    private void customBackground(){
        // The plan comes from the stored user details. The case-insensitive test means
        // "NEOJR_PLUS" also matches, while null or any other plan gets the default background.
        String certificatePlan = DSAPreferences.getUserDetails(context).acl.dsa.certificatePlan;

        if (certificatePlan != null && certificatePlan.equalsIgnoreCase("neojr_plus")) {
            ((MainActivity) requireActivity()).changeBackground(R.drawable.background_neojr_plus);
        } else {
            ((MainActivity) requireActivity()).changeBackground(R.drawable.background);
        }
    }

    /**
     * EXTERNAL LISTENER
     */
    //When download is started
    @Override
    public void onDownloadCertificateStart() {
        // Resets the bar and the byte counter to zero each time, so a retry does not show the last
        // attempt's figures.
        progressDialogDownloadCertificate.setMessage(getString(R.string.message_download));
        progressDialogDownloadCertificate.show();
        progressDialogDownloadCertificate.setProgress(0);
        progressDialogDownloadCertificate.setProgressNumberFormat(AppUtil.bytesToStr(0L) + "/" +  AppUtil.bytesToStr(0L));
    }

    @Override
    public void onDownloadCertificateProgress(long downloadedBytes, long totalBytes, int progress) {
        // The counter shows downloaded over total bytes as AppUtil formats them. The dialog's max
        // stays at its default of 100, so progress reads as a percentage.
        progressDialogDownloadCertificate.setProgressNumberFormat(AppUtil.bytesToStr(downloadedBytes) + "/" + AppUtil.bytesToStr(totalBytes));
        progressDialogDownloadCertificate.setProgress(progress);
    }

    @Override
    public void onDownloadCertificateCancel() {
        // Cancelling only closes the dialog; no message is shown.
        progressDialogDownloadCertificate.dismiss();
    }

    @Override
    public void onDestroyView() {
        // Closes the download dialog before the view goes away, so its window does not outlive the
        // screen.
        progressDialogDownloadCertificate.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onDownloadCertificateFinish(String[] arguments) {
        // Download callbacks can arrive after the view is destroyed; returning early then avoids
        // touching a screen that no longer exists.
        if (getView() == null) {
            return;
        }
        progressDialogDownloadCertificate.dismiss();

        // May be null once the fragment is detached, so the dialog is shown only when a manager
        // exists.
        FragmentManager manager = getFragmentManager();
        CustomAlertDialog dialog = CustomAlertDialog.newInstance(context, "", getString(R.string.text_download_success))
                .setButton(getString(R.string.button_ok), "", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {

                    }

                    @Override
                    public void onNegativePressed() {

                    }
                });
        if (manager != null) {
            dialog.show(manager, "custom_alert_dialog");
        }
    }

    @Override
    public void onDownloadCertificateFailure(String title, String text) {
        if (getView() == null) {
            return;
        }
        progressDialogDownloadCertificate.dismiss();

        FragmentManager manager = getFragmentManager();
        // The failure's title is shown as the dialog message under the heading "Error".
        CustomAlertDialog dialog = CustomAlertDialog.newInstance(context, "Error", title)
                .setButton("Retry", "", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        // Retry runs the whole download step again, including a fresh snackbar.
                        downloadPdf();
                    }

                    @Override
                    public void onNegativePressed() {

                    }
                });
        if (manager != null) {
            dialog.show(manager, "custom_alert_dialog");
        }
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Checks the full permission set again, since this callback can report only some of the
        // requested permissions.
        if (EasyPermissions.hasPermissions(context, this.perms)) {
            downloadPdf();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // If user denies permission and select "Never ask again" option from permission popUp dialog then AppSettingDialog will open.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle(getString(2131952090))
                    .setRationale(getString(2131952000))
                    .setPositiveButton("Settings")
                    .setNegativeButton("Cancel")
                    .setRequestCode(PERMISSION_REQ_CODE)
                    .build()
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the result on to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied above.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
