/*
 * Shows the signed-in user's profile (avatar, name, email, phone and certification plan) and lets
 * the user replace the avatar once per fragment instance. onAttach stores the context and host
 * listener, and onCreate uses them to build the progress dialog, fonts and DownloadManager.
 * onCreateView binds and styles the views, and onViewCreated starts the profile fetch. Click
 * handlers are wired only in the fetch-success callback, after userProfile is set. An avatar
 * change runs from a chooser dialog to the camera or gallery, then onActivityResult, a temporary
 * file, a confirmation dialog, DownloadManager.updateAvatar and finally the update callbacks.
 */
package com.belnenex.nsa.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.ProMenuActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.UpdateAvatarListener;
import com.belnenex.nsa.listener.UserProfileListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.model.UserProfile;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implements both listener interfaces so the DownloadManager built in onCreate can report
 * profile-fetch and avatar-upload progress back to this fragment.
 */
public class ProfileFragment extends Fragment implements UserProfileListener, UpdateAvatarListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * a camera result from a gallery result.
     */
    public static final int PICK_FROM_CAMERA = 1;
    public static final int PICK_FROM_FILE = 2;
    private int nextFragment;
    private FragmentListener mListener;
    private String mParam1;
    private String mParam2;
    private Fonts fonts;
    private Context context;
    private ImageButton btnBack;
    private TextView tvTitle, tvTitleName, tvName, tvTitleEmail, tvEmail, tvTitlePhone, tvPhone,
        tvTitleCert, tvCert, tvChangePassword, tvSwitchLanguage, tvDeleteAccount, tvEdit;
    private CardView cvChangePassword, cvName, cvEmail, cvPhone, cvCert, cardView,
        cvSwitchLanguage, cvDeleteAccount;
    private ImageView imageProfile, imageCamera;
    private ProgressDialog progressDialog;
    private DownloadManager downloadManager;
    private UserProfile userProfile;
    private String previousFragment = "";
    private File file;
    private final int cameraPermCode = 123;
    private final int storagePermCode = 456;
    private Bitmap imageBitmap;
    /**
     * Becomes true after a successful upload. From then on, the avatar card and Edit label show a
     * warning instead of the image chooser. A freshly created fragment starts with false again.
     */
    private boolean isAvatarUpdated = false;
    /**
     * Holds the fragment arguments only for users whose type is "menu". The back button reuses
     * this bundle as the extras for ProMenuActivity.
     */
    private Bundle proMenuBundle;
    private DsaUserData.UserDetails userDetails;

    public void addPreviousFragmentTag(String previousFragmentTag) {
        Log.d("PREVIOUS", "previousFragmentTag: " + previousFragmentTag);
        this.previousFragment = previousFragmentTag;
    }

    public ProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Stores both strings in the arguments bundle so that onCreate can read them back, and so that
     * a menu user's bundle carries them on to ProMenuActivity.
     */
    public static ProfileFragment newInstance(String param1, String param2) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on context already being set, which holds because Android calls onAttach before
        // onCreate.
        userDetails = DSAPreferences.getUserDetails(context);
        if (getArguments() != null) {
            // The type check is case-insensitive, so "Menu" and "MENU" also keep the arguments
            // bundle for the back-button route.
            if (userDetails != null && userDetails.acl.dsa.type != null && userDetails.acl.dsa.type.equalsIgnoreCase("menu")) {
                proMenuBundle = getArguments();
            }
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        fonts = new Fonts(context);
        // The fragment is passed as both constructor arguments because it implements both callback
        // interfaces declared on the class.
        downloadManager = new DownloadManager(this, this);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        bindView(view);
        customBackground();
        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fetch starts only after the view hierarchy exists, because the success callback
        // writes straight into the bound views.
        downloadManager.getUserProfile(context);
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // A host that does not implement FragmentListener fails immediately with a
        // RuntimeException. This keeps mListener non-null for the navigation handlers.
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                + " must implement OnFragmentInteractionListener");
        }
    }

    public void onDetach() {
        super.onDetach();
    }

    /**
     * Every field looked up here is used later without null checks. setCosmetic runs last because
     * it styles these views with the fonts created in onCreate.
     */
    private void bindView(View view) {
        btnBack = view.findViewById(R.id.btnBack);
        imageProfile = view.findViewById(R.id.imageProfile);
        imageCamera = view.findViewById(R.id.imageCamera);
        tvEdit = view.findViewById(R.id.tvEdit);
        cvName = view.findViewById(R.id.cvName);
        cardView = view.findViewById(R.id.cardView);
        cvEmail = view.findViewById(R.id.cvEmail);
        cvPhone = view.findViewById(R.id.cvPhone);
        cvCert = view.findViewById(R.id.cvCert);
        cvChangePassword = view.findViewById(R.id.cvChangePassword);
        cvSwitchLanguage = view.findViewById(R.id.cvChangeAppLang);
        cvDeleteAccount = view.findViewById(R.id.cvDeleteAccount);
        tvChangePassword = view.findViewById(R.id.tvChangePassword);
        tvSwitchLanguage = view.findViewById(R.id.tvChangeAppLang);
        tvDeleteAccount = view.findViewById(R.id.tvDeleteAccount);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvTitleName = view.findViewById(R.id.tvTitleName);
        tvName = view.findViewById(R.id.tvName);
        tvTitleEmail = view.findViewById(R.id.tvTitleEmail);
        tvEmail = view.findViewById(R.id.tvEmail);
        tvTitlePhone = view.findViewById(R.id.tvTitlePhone);
        tvPhone = view.findViewById(R.id.tvPhone);
        tvTitleCert = view.findViewById(R.id.tvTitleCert);
        tvCert = view.findViewById(R.id.tvCert);
        setCosmetic();
    }

    private void setCosmetic() {
        tvTitle.setTypeface(fonts.fontBold());
        tvEdit.setTypeface(fonts.fontLight());
        tvTitleName.setTypeface(fonts.fontRegular());
        tvName.setTypeface(fonts.fontBold());
        tvTitleEmail.setTypeface(fonts.fontRegular());
        tvEmail.setTypeface(fonts.fontBold());
        tvTitlePhone.setTypeface(fonts.fontRegular());
        tvPhone.setTypeface(fonts.fontBold());
        tvTitleCert.setTypeface(fonts.fontRegular());
        tvCert.setTypeface(fonts.fontBold());
        tvChangePassword.setTypeface(fonts.fontRegular());
        tvSwitchLanguage.setTypeface(fonts.fontRegular());
        tvDeleteAccount.setTypeface(fonts.fontRegular());
        tvTitle.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
        tvEdit.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
        tvTitleName.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
        tvName.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
        tvTitleEmail.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
        tvEmail.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
        tvTitlePhone.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
        tvPhone.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
        tvTitleCert.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
        tvCert.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
        tvChangePassword.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
        tvSwitchLanguage.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
        tvDeleteAccount.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
        // The single-argument setTextSize interprets 18 as scaled pixels, so the title still
        // follows the user's font-size setting.
        tvTitle.setTextSize(18);
    }

    /**
     * Called only from onGetUserProfileSuccess, so taps do nothing until a profile has loaded. The
     * avatar handlers below can therefore read userProfile without a null check. A repeated
     * success simply replaces each listener.
     */
    private void initListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Menu users leave the host activity: the saved bundle gets
                // page=pro_menu_level_screen, ProMenuActivity is started single-top, and the
                // current activity finishes. All other users are handed to the host listener to go
                // home.
                if (userDetails != null && userDetails.acl.dsa.type != null && userDetails.acl.dsa.type.equalsIgnoreCase("menu")) {
                    proMenuBundle.putString("page", "pro_menu_level_screen");
                    startActivity(new Intent(
                        requireContext(), ProMenuActivity.class)
                        .putExtras(proMenuBundle)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    requireActivity().finish();
                } else {
                    mListener.onFragmentFinish(ProfileFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
                }
            }
        });
        cvChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onFragmentFinish(ProfileFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_CHANGE_PASSWORD, true);
            }
        });
        cvSwitchLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onFragmentFinish(ProfileFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_SWITCH_LANGUAGE, true);
            }
        });
        cvDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onFragmentFinish(ProfileFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_ACCOUNT_DELETION_REQUEST, true);
            }
        });
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card and the Edit label share this logic. After one successful upload, a
                // warning is shown. Otherwise the chooser opens only when the server marks avatars
                // as editable, and nothing happens in any other case.
                if (isAvatarUpdated) {
                    showUnableAvatarUpdateDialog();
                } else if (userProfile.getData().isEditablesAvatars()) {
                    showImageSourceChooserDialog();
                }
            }
        });
        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAvatarUpdated) {
                    showUnableAvatarUpdateDialog();
                } else if (userProfile.getData().isEditablesAvatars()) {
                    showImageSourceChooserDialog();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_FROM_CAMERA) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // ACTION_IMAGE_CAPTURE without an output URI returns a small thumbnail Bitmap
                    // under the "data" extra. If extras are missing, imageBitmap keeps whatever it
                    // held before.
                    Bitmap mPhoto = (Bitmap) extras.get("data");
                    imageBitmap = mPhoto;
                }
            } else if (requestCode == PICK_FROM_FILE) {
                Uri selectedImage = data.getData();
                InputStream imageStream = null;
                try {
                    // A null Uri from the picker makes openInputStream throw NullPointerException.
                    // That case and an IOException both leave imageStream null, so the
                    // toast-and-return path below handles them together.
                    imageStream = context.getContentResolver().openInputStream(selectedImage);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                if (imageStream == null) {
                    Toast.makeText(context, "Unable to open the selected image", Toast.LENGTH_SHORT).show();
                    return;
                }
                // decodeStream returns null for content that is not a decodable image. The null
                // check after the branches stops that case before any file is written.
                final Bitmap yourSelectedImage = BitmapFactory.decodeStream(imageStream);
                try {
                    imageStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                imageBitmap = yourSelectedImage;
            }
            if (imageBitmap == null) {
                return;
            }
            // The bitmap is persisted to a file because updateAvatar takes a File, not a Bitmap. A
            // null file ends the flow silently, with no dialog.
            file = AppUtil.writeBitmapToStorage(imageBitmap, context);
            if (file != null) {
                new AlertDialog.Builder(context).setTitle(getString(R.string.text_confirmation)).setMessage(getString(R.string.profile_pict_message)).setCancelable(false)
                    .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing is uploaded until the user confirms. Cancel only dismisses
                            // the dialog and leaves imageBitmap and file as they are.
                            downloadManager.updateAvatar(context, file);
                        }
                    })
                    .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
            }
        }
    }

    private void showImageSourceChooserDialog() {
        // The position of each entry matters: index 0 is the camera and index 1 is the gallery,
        // matching the checks in the click handler.
        CharSequence[] items = {getString(R.string.profile_from_camera), getString(R.string.profile_from_sd_card)};
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item, items);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.profile_select_image));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    selectTakePictureIntent();
                } else if (item == 1) {
                    selectSDCardPicker();
                }
            }
        });
        builder.show();
    }

    private void showUnableAvatarUpdateDialog() {
        // getFragmentManager returns null once the fragment is detached. In that case the warning
        // is silently skipped rather than crashing.
        FragmentManager fm = getFragmentManager();
        CustomAlertDialog dialog = CustomAlertDialog.newInstance(context, "Error", getString(R.string.update_avatar_warning))
            .setButton(getString(R.string.button_ok), "", new CustomAlertDialogListener() {
                @Override
                public void onPositivePressed() {
                }

                @Override
                public void onNegativePressed() {
                }
            });
        if (fm != null) {
            dialog.show(fm, "custom_alert_dialog");
        }
    }

    private void selectTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no installed app can handle image capture, resolveActivity returns null and the tap
        // does nothing.
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, PICK_FROM_CAMERA);
        }
    }

    private void selectSDCardPicker() {
        // The gallery picker opens only while external storage reports MEDIA_MOUNTED. In any other
        // state, choosing this option does nothing.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent photoPickerIntent = new Intent();
            photoPickerIntent.setType("image/*");
            photoPickerIntent.setAction(Intent.ACTION_PICK);
            startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture:"), PICK_FROM_FILE);
        }
    }

    /**
     * The certNumber parameter is filled from the certification plan at the call site. The camera
     * icon, Edit label and delete-account card are only ever made visible here, so their hidden
     * state comes from the layout.
     */
    private void setUpUserProfile(String avatarUrl, String name, String email, String phoneNumber, String certNumber) {
        Glide.with(this).load(avatarUrl).into(imageProfile);
        tvName.setText(name);
        tvEmail.setText(email);
        tvPhone.setText(phoneNumber);
        tvCert.setText(certNumber);
        if (userProfile.getData().isEditablesAvatars()) {
            imageCamera.setVisibility(View.VISIBLE);
            tvEdit.setVisibility(View.VISIBLE);
        }
        // The delete-account entry appears only when ConnectionBuilder reports that the server is
        // not the CN one.
        if(!ConnectionBuilder.isServerCN(context)) {
            cvDeleteAccount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the stored user details again instead of using the field, and casts the host to
     * MainActivity, so this fragment must live inside MainActivity. For example, a plan of
     * "NEOJR_PLUS" also matches and selects the neojr_plus background.
     */
    private void customBackground() {
        DsaUserData.UserDetails userDetails = DSAPreferences.getUserDetails(context);
        String certificationPlan = userDetails.acl.dsa.certificatePlan;
        if (certificationPlan != null && certificationPlan.equalsIgnoreCase("neojr_plus")) {
            ((MainActivity) requireActivity()).changeBackground(R.drawable.background_neojr_plus);
        } else {
            ((MainActivity) requireActivity()).changeBackground(R.drawable.background);
        }
    }

    @Override
    public void onGetUserProfileStart() {
        // The same non-cancelable dialog serves both the profile fetch and the avatar upload. Only
        // its message changes between them.
        progressDialog.setMessage(getString(R.string.message_fetch_data));
        progressDialog.show();
    }

    @Override
    public void onGetUserProfileSuccess(UserProfile userProfile) {
        progressDialog.dismiss();
        this.userProfile = userProfile;
        // The fresh profile is cached in preferences before the views are filled. The field is set
        // first because setUpUserProfile and the click handlers read it.
        DSAPreferences.setUserProfile(context, userProfile);
        setUpUserProfile(userProfile.getData().getAvatar(), userProfile.getData().getName(), userProfile.getData().getEmail(), userProfile.getData().getPhone(), userProfile.getData().getCertificationPlan());
        initListener();
    }

    @Override
    public void onGetUserProfileFailed(String messages, int code) {
        progressDialog.dismiss();
        FragmentManager fm = getFragmentManager();
        // Retry calls getUserProfile again, so the whole start, success or failure cycle repeats,
        // including the progress dialog.
        CustomAlertDialog dialog = CustomAlertDialog.newInstance(context, "Error", messages)
            .setButton("Retry", "", new CustomAlertDialogListener() {
                @Override
                public void onPositivePressed() {
                    downloadManager.getUserProfile(context);
                }

                @Override
                public void onNegativePressed() {
                }
            });
        if (fm != null) {
            dialog.show(fm, "custom_alert_dialog");
        }
    }

    @Override
    public void onUpdateAvatarStart() {
        progressDialog.setMessage(getString(R.string.message_update));
        progressDialog.show();
    }

    @Override
    public void onUpdateAvatarSuccess() {
        // The bitmap chosen locally is displayed instead of reloading the avatar from the server.
        // The edit controls are hidden and the flag is set, so later taps only show the warning.
        progressDialog.dismiss();
        imageProfile.setImageBitmap(imageBitmap);
        imageCamera.setVisibility(View.INVISIBLE);
        tvEdit.setVisibility(View.INVISIBLE);
        isAvatarUpdated = true;
        Toast.makeText(context, "Profile Update Success", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUpdateAvatarFailure(String message) {
        // isAvatarUpdated stays false on failure, so the user can pick and upload another image.
        progressDialog.dismiss();
        FragmentManager fm = getFragmentManager();
        String buttonText = context.getString(R.string.button_ok);
        CustomAlertDialog dialog = CustomAlertDialog.newInstance(context, "Error", message)
                .setButton(buttonText, "", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                    }

                    @Override
                    public void onNegativePressed() {
                    }
                });
        if (fm != null) {
            dialog.show(fm, "custom_alert_dialog");
        }
    }
}
