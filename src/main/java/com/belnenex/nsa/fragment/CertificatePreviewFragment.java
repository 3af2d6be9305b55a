/*
 * Shows one passed certificate. onCreateView sets its level as the heading, loads its thumbnail
 * with Glide while a spinner runs, and wires two buttons. Download goes straight to
 * DownloadManager when storage access is not needed or already held; otherwise it asks through
 * EasyPermissions, and the grant callback, reached through onRequestPermissionsResult, starts the
 * download. Share sends the certificate URL as plain text through the system chooser. The context
 * and entry from the constructor are read by every step, so that constructor must be used.
 */
package com.belnenex.nsa.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.CertificatesFragmentListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.util.Fonts;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Child of CertificatesFragment previewing one passed certificate, with download and share. The
 * host's own back button returns to the list.
 */
public class CertificatePreviewFragment extends Fragment implements EasyPermissions.PermissionCallbacks {

    /**
     * Request code sent with the storage permission request made from the download button.
     */
    public static final int PERMISSION_REQ_CODE = 123;

    /**
     * The one permission checked before the request and checked again in onPermissionsGranted.
     */
    private final String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Context context;
    private MainProgress.Data.Certificate.Passed passed;
    private String previousFragment = "";

    public CertificatePreviewFragment() {
    }

    /**
     * The host is the certificates screen; it keeps the navigation, so it is not needed here.
     */
    public CertificatePreviewFragment(Context context, MainProgress.Data.Certificate.Passed passed, CertificatesFragmentListener host) {
        this.context = context;
        this.passed = passed;
    }

    public void addPreviousFragmentTag(String previousFragment) {
        this.previousFragment = previousFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_certificate_preview, container, false);
        Fonts fonts = new Fonts(context);
        AppCompatTextView textCertificate = view.findViewById(R.id.textCertificate);
        ImageView imagePreview = view.findViewById(R.id.imagePreview);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        Button buttonDownload = view.findViewById(R.id.buttonDownload);
        AppCompatTextView buttonShare = view.findViewById(R.id.buttonShare);

        textCertificate.setTypeface(fonts.fontBold());
        // With no unit given, setTextSize treats 22 as sp.
        textCertificate.setTextSize(22);
        textCertificate.setTextColor(context.getResources().getColor(R.color.white1));
        textCertificate.setText(passed.getLevel());

        // Both callbacks only hide the spinner and return false, so Glide still completes the
        // request on its own: the image goes into imagePreview on success, and the spinner
        // disappears on failure as well.
        Glide.with(context)
                .load(passed.getThumbnail())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // INVISIBLE, not GONE, so the spinner keeps its space and the layout does
                        // not shift when the load ends.
                        progressBar.setVisibility(View.INVISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progressBar.setVisibility(View.INVISIBLE);
                        return false;
                    }
                })
                .into(imagePreview);

        buttonDownload.setTypeface(fonts.fontMedium());
        buttonShare.setTypeface(fonts.fontMedium());

        // From API 33 on, the download needs no storage permission.
        buttonDownload.setOnClickListener(v -> {
            // The API check comes first, so on API 33 and above the permission state is never
            // consulted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || EasyPermissions.hasPermissions(context, perms)) {
                downloadPdf();
            } else {
                EasyPermissions.requestPermissions(this, getString(R.string.need_storage_permission), PERMISSION_REQ_CODE, perms);
            }
        });
        buttonShare.setOnClickListener(v -> shareUrl());
        return view;
    }

    private void downloadPdf() {
        // The toast is shown as soon as this call returns, whatever DownloadManager then does with
        // the request.
        new DownloadManager().downloadCertificate(context, passed);
        Toast.makeText(context, getString(R.string.message_download_cert), Toast.LENGTH_SHORT).show();
    }

    private void shareUrl() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The subject is the R.string.text_certificate format filled with the level; the body
        // carries only the certificate URL.
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.text_certificate, passed.getLevel()));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, passed.getUrl());
        // createChooser makes the system show the app picker each time instead of using a
        // remembered default app.
        startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.text_share_via)));
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // The whole permission set is checked again instead of trusting the granted list, so the
        // download starts only once every permission in perms is held.
        if (EasyPermissions.hasPermissions(context, this.perms)) {
            downloadPdf();
        }
    }

    /**
     * A denial starts nothing; the user can tap download again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result is what makes EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
