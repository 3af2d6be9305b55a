/*
 * Lets the user pick a profile picture from the camera or a gallery picker, previews it, writes it
 * to storage and uploads it through DownloadManager, then asks for the user's remaining setup
 * steps and opens the next screen. DownloadManager is built with this activity, and its upload and
 * step-check callbacks drive the progress dialog and the routing. Upload stays disabled until
 * onActivityResult has produced both a bitmap and a file. A successful upload, skip or close each
 * trigger a step check. stepIndex, taken from the launching intent, picks which entry of the
 * returned step list comes next.
 */
package com.belnenex.nsa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentManager;

import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.CheckStepProgressListener;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.UpdateAvatarListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.model.CheckStepProgress;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import mehdi.sakout.fancybuttons.FancyButton;

public class AvatarRequiredActivity extends AppCompatActivity implements CheckStepProgressListener, UpdateAvatarListener {
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult to tell a
     * camera result from a picker result.
     */
    public static final int PICK_FROM_CAMERA = 1;
    public static final int PICK_FROM_FILE = 2;

    private LinearLayout layoutBrowse;
    private AppCompatTextView tvTitleUploadPicture, tvBrowse, tvButtonSkip;
    private ImageView buttonClose, imagePictureProfile;
    private FancyButton buttonUpload;

    private DownloadManager downloadManager;
    private ProgressDialog progressDialog;
    private Fonts fonts;

    /**
     * Read from the "action" extra; only "optional" reveals the close and skip controls.
     */
    private String stepAction;
    /**
     * Last image obtained; it stays set across later picks unless a new one replaces it.
     */
    private Bitmap imageBitmap;
    /**
     * Stored copy written by AppUtil.writeBitmapToStorage; this is what the upload button sends.
     */
    private File file;
    /**
     * Position of this screen in the server's step list. Skip and close add one before checking so
     * the check looks at the entry after this one.
     */
    private int stepIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_required);

        initialize();
        setViewCosmetic();
        initListener();
    }

    /**
     * Turns a camera or picker result into a preview and a stored file, then allows upload.
     * Cancelled results change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_FROM_CAMERA) {
                // ACTION_IMAGE_CAPTURE without an output URI returns a small bitmap in the "data"
                // extra.
                Bundle extras = imageReturnedIntent.getExtras();
                if(extras != null){
                    imageBitmap = (Bitmap) extras.get("data");
                }
            } else if (requestCode == PICK_FROM_FILE) {
                Uri selectedImage = imageReturnedIntent.getData();
                InputStream imageStream = null;
                // If opening the stream fails, the error is only logged and the stream stays null.
                try {
                    imageStream = getContentResolver().openInputStream(selectedImage);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                imageBitmap = BitmapFactory.decodeStream(imageStream);
                if (imageStream != null) {
                    try {
                        imageStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reached with null only when no image was ever set. A camera result without extras
            // keeps any earlier bitmap, which is then shown again.
            if (imageBitmap == null) {
                return;
            }

            imagePictureProfile.setImageBitmap(imageBitmap);
            // Replaced on each successful pick, so upload sends the latest image.
            file = AppUtil.writeBitmapToStorage(imageBitmap, this);

            tvBrowse.setText(getString(R.string.button_edit));
            // Upload is enabled only here, after file has been assigned.
            buttonUpload.setEnabled(true);
        }

    }

    private void initialize(){
        progressDialog = new ProgressDialog(this);
        downloadManager = new DownloadManager(this, this);
        fonts = new Fonts(this);
        stepAction = getIntent().getStringExtra("action");
        stepIndex = getIntent().getIntExtra("stepIndex", 0);

        layoutBrowse = findViewById(R.id.layoutBrowse);
        tvTitleUploadPicture = findViewById(R.id.tvTitleUploadPicture);
        tvBrowse = findViewById(R.id.tvBrowse);
        tvButtonSkip = findViewById(R.id.tvButtonSkip);
        buttonClose = findViewById(R.id.buttonClose);
        imagePictureProfile = findViewById(R.id.imagePictureProfile);
        buttonUpload = findViewById(R.id.buttonUpload);
        buttonUpload.setEnabled(false);

        DsaUserData.UserDetails userDetails = DSAPreferences.getUserDetails(getApplicationContext());
        // Only the "neojr_plus" plan, compared ignoring case, swaps the background.
        // checkCertificate applies the same test.
        if (userDetails != null && userDetails.acl.dsa.certificatePlan != null &&
                userDetails.acl.dsa.certificatePlan.equalsIgnoreCase("neojr_plus")) {
            findViewById(R.id.arBackground).setBackgroundResource(R.drawable.background_neojr_plus);
        }
    }

    private void setViewCosmetic(){
        tvTitleUploadPicture.setTypeface(fonts.fontMedium());
        tvBrowse.setTypeface(fonts.fontLight());
        tvButtonSkip.setTypeface(fonts.fontRegular());
        buttonUpload.setCustomTextFont(fonts.fontPathMedium());

        // Any value other than "optional" leaves close and skip as the layout sets them.
        if(stepAction.equalsIgnoreCase("optional")){
            buttonClose.setVisibility(View.VISIBLE);
            tvButtonSkip.setVisibility(View.VISIBLE);
        }
    }

    private void initListener(){
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close and skip behave alike: they move past this step and re-check progress.
                stepIndex = stepIndex + 1;
                downloadManager.checkStepProgress(getApplicationContext());
            }
        });

        layoutBrowse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageSourceChooserDialog();
            }
        });

        buttonUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back through the onUpdateAvatar callbacks.
                downloadManager.uploadPictureProfile(getApplicationContext(), file);
            }
        });

        tvButtonSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stepIndex = stepIndex + 1;
                downloadManager.checkStepProgress(getApplicationContext());
            }
        });
    }

    private void showImageSourceChooserDialog() {
        String[] items = {getString(R.string.profile_from_camera), getString(R.string.profile_from_sd_card)};
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.select_dialog_item, items);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.profile_select_image));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The item index follows the items array: 0 is the camera, 1 is the picker.
                if (item == 0) {
                    selectTakePictureIntent();
                } else if (item == 1) {
                    selectSDCardPicker();
                }
            }
        });

        builder.show();
    }

    private void selectTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // When no app can handle the capture intent, the tap does nothing.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, PICK_FROM_CAMERA);
        }
    }

    private void selectSDCardPicker() {
        String state = Environment.getExternalStorageState();
        // The picker opens only when external storage is mounted; otherwise the tap does nothing.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            startActivityForResult(Intent.createChooser(intent, "Select Picture:"), PICK_FROM_FILE);
        }
    }

    private void goToMainActivity(){
        startActivity(new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    private void goToProMenuActivity() {
        startActivity(new Intent(getApplicationContext(), ProMenuActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    private void goToSplashScreenNeoKidsActivity(){
        startActivity(new Intent(getApplicationContext(), SplashScreenNeoKidsActivity.class));
        finish();
    }

    /**
     * Picks the final destination once no step remains. The plan is checked before the type. For
     * example, plan "NEOJR_PLUS" with type "menu" opens SplashScreenNeoKidsActivity, not
     * ProMenuActivity. A missing user goes to MainActivity.
     */
    private void checkCertificate(){
        DsaUserData.UserDetails userDetails = DSAPreferences.getUserDetails(getApplicationContext());
        if (userDetails != null && userDetails.acl.dsa.certificatePlan != null &&
                userDetails.acl.dsa.certificatePlan.equalsIgnoreCase("neojr_plus")) {
            goToSplashScreenNeoKidsActivity();
        }else if(userDetails != null && userDetails.acl.dsa.type != null &&
                userDetails.acl.dsa.type.equalsIgnoreCase("menu")){
            goToProMenuActivity();
        }else{
            goToMainActivity();
        }
    }

    /**
     * Back is ignored, so this screen is left only through the step flow.
     */
    @Override
    public void onBackPressed(){
    }

    @Override
    public void onUpdateAvatarStart() {
        progressDialog.setMessage(getString(R.string.message_upload));
        progressDialog.show();
    }

    @Override
    public void onUpdateAvatarSuccess() {
        progressDialog.dismiss();
        // stepIndex is not advanced here, unlike skip and close. The check reads the entry at the
        // index this screen was opened with.
        downloadManager.checkStepProgress(getApplicationContext());
    }

    @Override
    public void onUpdateAvatarFailure(String message) {
        progressDialog.dismiss();
        FragmentManager fm = getSupportFragmentManager();
        String buttonLabelOK = getString(R.string.button_ok);
        // Both buttons do nothing, so the user stays here and can pick or upload again.
        CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(this, "Error", message)
                .setButton(buttonLabelOK, "", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() { }

                    @Override
                    public void onNegativePressed() { }
                });
        if (fm != null) {
            customAlertDialog.show(fm, "custom_alert_dialog");
        }
    }

    @Override
    public void onCheckStepProgressStart() {
        progressDialog.setMessage(getString(R.string.message_check));
        progressDialog.show();
    }

    @Override
    public void onCheckStepProgressSuccess(CheckStepProgress getCheckStepProgress) {
        progressDialog.dismiss();

        // Routing example: with 3 steps and stepIndex 3, nothing is left and checkCertificate
        // runs. With stepIndex 1 and that entry named "password", PasswordRequiredActivity opens
        // and receives stepIndex 1 together with the entry's action.
        if (getCheckStepProgress.getData().size() == 0) {
            checkCertificate();
        }else if (stepIndex >= getCheckStepProgress.getData().size()) {
            checkCertificate();
        } else {
            // Only a "password" step is routed. Any other step name at this index ends the
            // sequence, as no steps left does.
            if (getCheckStepProgress.getData().get(stepIndex).getStepName().equalsIgnoreCase("password")) {
                startActivity(new Intent(getApplicationContext(), PasswordRequiredActivity.class)
                        .putExtra("action", getCheckStepProgress.getData().get(stepIndex).getAction())
                        .putExtra("stepIndex", stepIndex)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            } else {
                checkCertificate();
            }
        }
    }

    @Override
    public void onCheckStepProgressFailed(String message) {
        progressDialog.dismiss();
        FragmentManager fm = getSupportFragmentManager();
        CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(this, "Error", message)
                .setButton("Retry", "", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        downloadManager.checkStepProgress(getApplicationContext());
                    }

                    @Override
                    public void onNegativePressed() { }
                });

        if (fm != null) {
            customAlertDialog.show(fm, "custom_alert_dialog");
        }
    }

    @Override
    public void onCheckStepProgressSkipped() {
        progressDialog.dismiss();
        checkCertificate();
    }
}
