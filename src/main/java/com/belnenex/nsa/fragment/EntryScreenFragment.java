/*
 * Shows the entry screen for the current lesson and starts it. onCreate reads the user's role and
 * plan, resets the point counters, then decrypts and parses the lesson JSON named by
 * NewStudyPathManager into lessonDataMaster. onCreateView fills the titles, step dots and preview
 * images from that data. Tapping Go runs a chain: checkPermission, the microphone disclosure and
 * EasyPermissions request, an optional noise alert, an optional played-lesson report, and finally
 * goToLesson, which hands control to the host through FragmentListener.onFragmentFinish. When
 * decryption fails, the lesson zip is deleted and re-fetched through the DownloadManager checksum
 * and download callbacks and the FileManager extraction callbacks, which reload the screen by
 * calling initialize and writeLessonInformation again. onPause deletes the decrypted JSON that
 * initialize produced.
 */
package com.belnenex.nsa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bugsnag.android.Bugsnag;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.makeramen.roundedimageview.RoundedImageView;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.MyLessonsTeacherActivity;
import com.belnenex.nsa.ProMenuActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.libs.NoiseAlertDialog;
import com.belnenex.nsa.libs.PermissionMicrophoneDialog;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.DeleteFolderListener;
import com.belnenex.nsa.listener.DialogComprehensionRunnerListener;
import com.belnenex.nsa.listener.DownloadListener;
import com.belnenex.nsa.listener.ExtractListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.GetShufflerLevelListener;
import com.belnenex.nsa.listener.MyLessonsPlayedListener;
import com.belnenex.nsa.listener.PermissionMicrophoneListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.model.CertMenuData;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.model.MyLessonsPlayedResponse;
import com.belnenex.nsa.model.ShufflerLevelData;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.supports.CompRunnerBottomSheetDialog;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.EncryptionUtil;
import com.belnenex.nsa.util.EnglishNumberToWords;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import mehdi.sakout.fancybuttons.FancyButton;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements every callback interface itself and passes itself to the managers and dialogs it
 * creates, so all their results return to this one instance. The host context must implement
 * FragmentListener, which onAttach enforces.
 */
public class EntryScreenFragment extends Fragment implements ErrorDialogFragment.OnDialogFragmentClickListener, GetShufflerLevelListener, ExtractListener, DownloadListener, DialogComprehensionRunnerListener, MyLessonsPlayedListener, EasyPermissions.PermissionCallbacks {

    // region Declare global variables
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * The parsed lesson, set by initialize. It is reset to null when decoding or parsing fails,
     * and setTextViewVisibility and showImagePreviewAndDots then skip their work.
     */
    LessonDataMaster lessonDataMaster;
    /**
     * onDestroy cancels this task, but only while its status is RUNNING.
     */
    private AsyncTask createGram;
    private String mParam1;
    private String mParam2;
    /**
     * Host callback, assigned in onAttach and cleared in onDetach. onExtractFinish checks it for
     * null before reloading the lesson.
     */
    private FragmentListener mListener;
    private TextView textViewTitleName, textViewLessonMode, textViewSrLevel;
    private TextView textViewLessonName, textViewLessonDescription;
    private LinearLayout layoutImageLessons;
    /**
     * Shared by the points dialog and the shuffler dialog. Each dialog replaces it when opened,
     * and each OK handler reads the instance created last.
     */
    private EditText editText;
    private View view;
    ImageButton buttonClose;
    FancyButton buttonCompRunner;
    FancyButton buttonSetPoints;
    FancyButton buttonResetPoints;
    FancyButton buttonSetShufflerLevel;
    FancyButton buttonResetShufflerLevel;
    /**
     * Created anew on each comprehension runner click and dismissed in onComprehensionClick once
     * an item is picked.
     */
    private CompRunnerBottomSheetDialog compRunnerBottomSheetDialog;
    AppCompatButton buttonGo;
    Fonts fonts;
    private Context context;
    private DownloadManager downloadManager;
    private FileManager fileManager;
    /**
     * The spinner is used for extraction, checksum and played-lesson requests. The horizontal
     * dialog below shows byte counts and progress while the zip downloads.
     */
    private ProgressDialog mProgressDialog;
    private ProgressDialog mProgressDialogDownload;
    Gson gson;
    AppUtil appUtil;
    private EncryptionUtil encryptionUtil;
    private boolean isUserTypeMenu;
    private boolean isTeacher;
    private CertMenuData certMenuData;
    private NewStudyPathManager newStudyPathManager;
    /**
     * Tag set by addPreviousFragmentTag. The values "review_list" and "my_lessons" change what
     * initialize copies into the path manager, and "review_list" also changes where close
     * navigates.
     */
    private String previousFragment = "";
    /**
     * Read from the arguments only for non-menu users. When true, startLesson reports the lesson
     * as played with srId before opening it.
     */
    private boolean isLikedLesson = false;
    private String srId = "";
    /**
     * The fragment's own arguments bundle. The close handler adds a "page" key to it and forwards
     * it as extras to the next activity.
     */
    private Bundle bundle;
    private DsaUserData.UserDetails userDetails;
    /**
     * Used both for the runtime microphone request and for the AppSettingsDialog shown after a
     * permanent denial.
     */
    public static final int PERMISSION_REQ_CODE = 123;
    private String[] perms = {android.Manifest.permission.RECORD_AUDIO};
    //endregion

    public EntryScreenFragment() {
        // Required empty public constructor
    }

    /**
     * initialize runs during onCreate and reads this tag, so it must be set before the fragment is
     * created for initialize to see it. The close handler reads it later, at click time.
     */
    public void addPreviousFragmentTag(String previousFragment) {
        this.previousFragment = previousFragment;
    }

    /**
     * Stores the two strings under ARG_PARAM1 and ARG_PARAM2, and onCreate reads them back. The
     * "key_is_liked_lesson" and "key_sr_id" entries that onCreate also reads are not set here.
     * Without them, Bundle returns false and null.
     */
    public static EntryScreenFragment newInstance(String param1, String param2) {
        EntryScreenFragment fragment = new EntryScreenFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context was stored in onAttach, which the fragment lifecycle runs before onCreate, so
        // every context-based constructor here receives the attached host.
        Bugsnag.start(context);
        fonts = new Fonts(context);
        downloadManager = new DownloadManager(this, this);
        fileManager = new FileManager(context, this);

        // Not cancelable, so the user cannot dismiss the spinner while a checksum, extraction or
        // request is still running.
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);

        mProgressDialogDownload = new ProgressDialog(context);
        mProgressDialogDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialogDownload.setCancelable(false);

        gson = new Gson();
        appUtil = new AppUtil();

        userDetails = DSAPreferences.getUserDetails(context);
        // A user is a teacher when the first entry of roles equals "teacher", ignoring case. For
        // example, roles ["Teacher", ...] gives true. A menu user is one whose type equals "menu".
        // Both flags are false when no user details are stored.
        isTeacher = userDetails != null && userDetails.acl.dsa.type != null && userDetails.acl.dsa.roles.get(0).equalsIgnoreCase("teacher");
        isUserTypeMenu = userDetails != null && userDetails.acl.dsa.type != null && userDetails.acl.dsa.type.equalsIgnoreCase("menu");
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            // Kept so the close handler can forward the same arguments to the next activity.
            bundle = getArguments();

            if (!isUserTypeMenu) {
                isLikedLesson = getArguments().getBoolean("key_is_liked_lesson");
                srId = getArguments().getString("key_sr_id");
            }
        }

        // Runs before any view exists, so onCreateView can rely on lessonDataMaster and on the
        // lesson name, step and description that initialize may have written into the path
        // manager.
        initialize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and binds every widget before the helpers below run, because those
        // helpers write directly into these fields.
        view = inflater.inflate(R.layout.fragment_entry_screen, container, false);
        layoutImageLessons = view.findViewById(R.id.layoutImageLessonContainer);
        textViewTitleName = view.findViewById(R.id.textViewTitleName);
        textViewLessonName = view.findViewById(R.id.textViewLessonName);
        textViewLessonDescription = view.findViewById(R.id.textViewLessonDescription);
        textViewLessonMode = view.findViewById(R.id.textViewLessonMode);
        textViewSrLevel = view.findViewById(R.id.textViewSrLevel);
        buttonCompRunner = view.findViewById(R.id.btn_comp_runner);
        buttonSetPoints = view.findViewById(R.id.btn_set_points);
        buttonResetPoints = view.findViewById(R.id.btn_reset_points);
        buttonSetShufflerLevel = view.findViewById(R.id.btn_set_sl);
        buttonResetShufflerLevel = view.findViewById(R.id.btn_reset_sl);
        buttonClose = view.findViewById(R.id.btnCloseEntry);
        buttonGo = view.findViewById(R.id.buttonGo);
        LinearLayout leftTestOption = view.findViewById(R.id.left_test_option);
        LinearLayout rightTestOption = view.findViewById(R.id.right_test_option);

        textViewTitleName.setTypeface(fonts.fontMedium());
        textViewLessonName.setTypeface(fonts.fontRegular());
        textViewLessonDescription.setTypeface(fonts.fontLight());
        textViewLessonMode.setTypeface(fonts.fontMedium());
        textViewSrLevel.setTypeface(fonts.fontRegular());
        buttonGo.setTypeface(fonts.fontBold());
        buttonGo.setEnabled(true);
        // Lets the Go label shrink from 16sp down to 1sp in 1sp steps so that long localized text
        // fits the button.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(buttonGo, 1, 16, 1, TypedValue.COMPLEX_UNIT_SP);

        buttonCompRunner.setOnClickListener(comprehensionRunnerListener);
        buttonSetPoints.setOnClickListener(setPointsClickListener);
        buttonResetPoints.setOnClickListener(resetPointsClickListener);
        buttonSetShufflerLevel.setOnClickListener(setShufflerClickListener);
        buttonResetShufflerLevel.setOnClickListener(resetShufflerClickListener);

        // The order matters. writeLessonInformation ends in setNumberOfSteps(view), so view must
        // already be assigned, and customBackground casts the host to MainActivity.
        initListener();
        customBackground();
        writeLessonInformation();

        // this is for the shuffler and score test settings, so we'll only show these options when we are not in production
        if (!ConnectionBuilder.isServerProd()) {
            leftTestOption.setVisibility(View.VISIBLE);
            rightTestOption.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Wires Go, the long press on Go and close. Go disables itself, and only the flow's decline
     * paths or the completion of the background grammar task enable it again.
     */
    private void initListener() {
        buttonGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled until the flow ends or the user declines the mic disclosure or permission, so double
                // taps can't start the lesson twice.
                buttonGo.setEnabled(false);
                // Decides whether the microphone disclosure is needed, or whether the lesson can
                // start at once.
                checkPermission();
            }
        });

        // With the cert menu active, the long press is consumed by returning true. Otherwise
        // returning false leaves the event to the default long-press handling.
        buttonGo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (DSAPreferences.useCertMenu(context)) {
                    // do nothing
                    DSAPreferences.getCert(context);
                    DSAPreferences.getTempCertData(context).getLessonType().equals("mastery_test");

                    return true;
                } else {
                    return false;
                }
            }
        });

        // Close routes by user type. Teachers go to MyLessonsTeacherActivity and menu users go to
        // ProMenuActivity, each followed by finishing the current activity. Other users return
        // through the host listener.
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // FLAG_ACTIVITY_SINGLE_TOP reuses the target activity if it is already on top. The
                // current activity is finished so that back does not return to this screen.
                if (isTeacher) {
                    bundle.putString("page", "teacher_my_lessons_screen");

                    Intent intent = new Intent(context, MyLessonsTeacherActivity.class)
                            .putExtras(bundle)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    requireActivity().finish();
                } else if (isUserTypeMenu) {
                    // Coming from the review list, the host is asked to return there instead of
                    // opening the menu activity.
                    if (previousFragment.equalsIgnoreCase("review_list")) {
                        mListener.onFragmentFinish(EntryScreenFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_REVIEW_LIST, false);
                    } else {
                        bundle.putString("page", "pro_menu_lesson_screen");

                        Intent intent = new Intent(requireContext(), ProMenuActivity.class)
                                .putExtras(bundle)
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        requireActivity().finish();
                    }
                } else {
                    if (previousFragment.equalsIgnoreCase("review_list")) {
                        mListener.onFragmentFinish(EntryScreenFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_REVIEW_LIST, false);
                    } else {
                        // For ordinary users who did not come from the review list, close behaves
                        // like the system back action in the host.
                        mListener.onActivityBackPressed();
                    }
                }
            }
        });
    }

    /**
     * Shows a message with a single OK button. Both handlers are empty, so pressing OK only
     * dismisses the dialog.
     */
    private void showCustomAlertDialog(String message) {
        FragmentManager fragmentManager = getFragmentManager();

        CustomAlertDialog customAlertDialog = CustomAlertDialog
                .newInstance(context, "", message)
                .setButton("OK", "", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {

                    }

                    @Override
                    public void onNegativePressed() {

                    }
                });

        customAlertDialog.show(fragmentManager, "custom_alert_dialog");
    }

    /**
     * The position goes to the host before the finish request, so the host already knows the
     * chosen comprehension item when it handles FRAGMENT_FINISH_GOTO_COMPREHENSION_RUNNER.
     */
    @Override
    public void onComprehensionClick(int position) {
        compRunnerBottomSheetDialog.dismiss();
        mListener.onFragmentComprehensionRunner(position);
        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_COMPREHENSION_RUNNER, true);
    }

    /**
     * Only switches views to VISIBLE or recolours the runner button and never hides anything, so
     * any other state is whatever the inflated layout provides.
     */
    private void setTextViewVisibility() {
        if (lessonDataMaster != null) {
            // mastery test
            if (lessonDataMaster.flowLessonsList.size() > 1 && !lessonDataMaster.modelLesson.equals("mastery_test")) {
                // For example, a lesson with five flow entries whose model is "exercise" shows the
                // mode label. A single-entry lesson or a mastery test leaves it as inflated.
                textViewLessonMode.setVisibility(View.VISIBLE);
            }
            // ------

            boolean showSrLevelMeter; // for exercise lessons, scan playlist array, check if there is "isRecordShow" set with "true"

            // exercise lesson relies on its playlist, not on the current step
            if (lessonDataMaster.modelLesson.equalsIgnoreCase("exercise")) {
                showSrLevelMeter = false; // default is false

                // Only the first flow entry's playlist is scanned. The loop stops at the first
                // item whose isRecordShow is true.
                for (int playlistIndex=0; playlistIndex<lessonDataMaster.flowLessonsList.get(0).playlistList.size(); playlistIndex++) {
                    // set to true if at least 1 exercise PhysicalRecord is "isRecordShow" = true
                    if (lessonDataMaster.flowLessonsList.get(0).playlistList.get(playlistIndex).isRecordShow) {
                        showSrLevelMeter = true;
                        break;
                    }
                }
            } else {
                showSrLevelMeter = false;
            }

            // set default meter visibility based on current step, must be step 4 or 5
            // for non-exercise type

            // the sr level meter is never shown for neojr_plus
            if ( (userDetails == null) || (userDetails.acl.dsa.certificatePlan == null) || !(userDetails.acl.dsa.certificatePlan.equalsIgnoreCase("neojr_plus") )) {
                if (lessonDataMaster.modelLesson.equalsIgnoreCase("exercise")) {
                    if (showSrLevelMeter) {
                        textViewSrLevel.setVisibility(View.VISIBLE);
                    }
                } else {
                    // For non-exercise lessons the meter depends on the step alone. Step 4 or 5
                    // shows it, and step 3 leaves it as inflated.
                    if (newStudyPathManager.getCurrentStep() == 4 || newStudyPathManager.getCurrentStep() == 5) {
                        textViewSrLevel.setVisibility(View.VISIBLE);
                    }
                }
            }

            // for lessons without comprehension, step 4 or mastery test, disables the comprehension runner button
            if (lessonDataMaster.comprehensionList == null || newStudyPathManager.getCurrentStep() == 4 || lessonDataMaster.modelLesson.equalsIgnoreCase("mastery_test")) {
                // Only greys the button. The click listener repeats the same checks and answers
                // with an explanatory dialog instead of opening the runner.
                buttonCompRunner.setBackgroundColor(getResources().getColor(R.color.dyned_space_button_disabled));
            }

            // study trial uses the default background
            if (DSAPreferences.isStudyTrial(context) && getActivity() != null) {
                ((MainActivity) getActivity()).changeBackground(R.drawable.background);
            }

        } else {
            // Reached when initialize failed and set lessonDataMaster to null. Only a toast is
            // shown, and the views keep their inflated state.
            Toast.makeText(context, "Lesson Data Master is null", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * cancel(true) also interrupts the task's thread if doInBackground is running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("EntryScreenFragment", "onDestroy EntryScreenFragment");
        if (createGram != null) {
            if (createGram.getStatus() == AsyncTask.Status.RUNNING) {
                createGram.cancel(true);
            }
        }
    }

    /**
     * The decrypted JSON is deleted on every pause. The parsed lessonDataMaster stays in memory,
     * so the screen keeps working after resume. The file is written again only when initialize
     * runs again.
     */
    @Override
    public void onPause() {
        Log.d("EntryScreenFragment", "onPause EntryScreenFragment");
        deleteDecryptedJson();
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d("EntryScreenFragment", "onResume EntryScreenFragment");
        super.onResume();
    }

    /**
     * Test-only dialog that sets custom points. The length filter caps input at 9 characters, so
     * the largest value, 999999999, stays below Integer.MAX_VALUE (2147483647) and
     * Integer.parseInt cannot overflow.
     */
    private final View.OnClickListener setPointsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle("Enter Points");
            builder.setOnDismissListener(onDismissListener);

            editText = new EditText(view.getContext());
            editText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(9) });
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_VARIATION_NORMAL);
            editText.setSelectAllOnFocus(true);
            editText.setSingleLine();
            // Pre-fills the current points rather than the custom points, so the field shows the
            // value that is in effect.
            editText.setText(String.valueOf(DSAPreferences.getInstance(view.getContext()).getCurrentPoints()));
            builder.setView(editText);

            // Set up the buttons
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.setPositiveButton(context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String input = editText.getText().toString();
                    // Empty input or a lone minus sign both store -1. For example, "250" stores
                    // 250 and "" stores -1.
                    if (!input.equals("") && !input.equals("-")) {
                        DSAPreferences.getInstance(context).setCustomPoints(Integer.parseInt(input));
                    } else {
                        DSAPreferences.getInstance(context).setCustomPoints(-1);
                    }

                    // Reads the value back from preferences, so the toast shows what was actually
                    // stored.
                    Toast.makeText(context, "Points have been set to: " + DSAPreferences.getInstance(context).getCustomPoints(), Toast.LENGTH_SHORT).show();
                }
            });

            builder.show();

            // Toggles the keyboard once when the dialog opens. The dismiss listener below toggles
            // it again when the dialog closes.
            AppUtil.toggleSoftKeyboard(getActivity());
        }
    };

    // to fix dialog not dismissing keyboard listener
    private final DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Runs on every dismissal, whether through OK, Cancel or back, so each opening toggle
            // is paired with a closing one.
            AppUtil.toggleSoftKeyboard(getActivity());
        }
    };

    private final View.OnClickListener resetPointsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Resets only the current points. The custom points set by the dialog above are left
            // unchanged.
            DSAPreferences.getInstance(context).setCurrentPoint(0);
            Toast.makeText(context, "Points have been reset to: " + DSAPreferences.getInstance(context).getCurrentPoints(), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Test-only dialog that sets the shuffler level as text. The input is capped at three
     * characters, for example "2.5", and is stored without parsing.
     */
    private final View.OnClickListener setShufflerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle("Enter Shuffler Level");
            builder.setOnDismissListener(onDismissListener);

            editText = new EditText(view.getContext());
            editText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(3) });
            // setRawInputType only chooses a numeric keyboard with a decimal key. The text is
            // still accepted as typed.
            editText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_VARIATION_NORMAL);
            editText.setSelectAllOnFocus(true);
            editText.setSingleLine();
            editText.setText(DSAPreferences.getInstance(context).getCurrentLevel());
            builder.setView(editText);

            // Set up the buttons
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.setPositiveButton(context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String input = editText.getText().toString();
                    if (!input.equals("")) {
                        DSAPreferences.getInstance(context).setCurrentLevel(input);
                    } else {
                        // Empty input stores "0". Note that the reset button below stores "0.0"
                        // instead.
                        DSAPreferences.getInstance(context).setCurrentLevel("0");
                    }

                    Toast.makeText(context, "Shuffler Levels have been set to: " + DSAPreferences.getInstance(context).getCurrentLevel(), Toast.LENGTH_SHORT).show();
                }
            });

            builder.show();

            AppUtil.toggleSoftKeyboard(getActivity());
        }
    };

    private final View.OnClickListener resetShufflerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Sets the level silently, with no toast and no reading back.
            DSAPreferences.getInstance(context).setCurrentLevel("0.0");
        }
    };

    // opens the comprehension runner, not available for mastery test or step 4
    private final View.OnClickListener comprehensionRunnerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A null or empty comprehension list gets the "no comprehension" message. Step 4 or a
            // mastery test gets the refusal message. Only the remaining cases open the bottom
            // sheet.
            if (lessonDataMaster.comprehensionList != null && lessonDataMaster.comprehensionList.size() > 0) {
                if (newStudyPathManager.getCurrentStep() != 4 && !lessonDataMaster.modelLesson.equalsIgnoreCase("mastery_test")) {
                    compRunnerBottomSheetDialog = new CompRunnerBottomSheetDialog(context, lessonDataMaster.comprehensionList, EntryScreenFragment.this);

                    // Made non-cancelable, so the sheet closes through onComprehensionClick when
                    // an item is chosen.
                    if (getFragmentManager() != null) {
                        compRunnerBottomSheetDialog.setCancelable(false);
                        compRunnerBottomSheetDialog.show(getFragmentManager(), getTag());
                    }
                } else {
                    showCustomAlertDialog("Cannot perform this feature for Mastery Test or Step 4.");
                }
            } else {
                showCustomAlertDialog("Oops\u2026 We're sorry, this lesson doesn't contain comprehension.");
            }
        }
    };

    /**
     * Prepares the current lesson. It syncs the shuffler level, resets the points, decrypts and
     * parses the lesson JSON, and copies lesson fields into the path manager. On decryption
     * failure it starts a re-download, and on a parse error it shows an error dialog. Both failure
     * paths leave lessonDataMaster null and return early.
     */
    private void initialize() {
        newStudyPathManager = new NewStudyPathManager(context);

        if (!DSAPreferences.isStudyTrial(context)) {
            // For a repeat lesson, the level already stored in preferences is written back
            // unchanged. Every other lesson type takes its level from the path manager. Study
            // trials skip this step.
            if (newStudyPathManager.getCurrentLessonType().equals("repeat_lesson")) {
                DSAPreferences.getInstance(context).setCurrentLevel(DSAPreferences.getInstance(context).getCurrentLevel());
            } else {
                // save shuffler info to DSAPref
                DSAPreferences.getInstance(context).setCurrentLevel(newStudyPathManager.getCurrentShufflerLevel().toString());
            }

            Log.d("XXXINFO", "Shuffler Level Info: SL info DSAPref: " +  DSAPreferences.getInstance(context).getCurrentLevel()
                    + "\nSL info newStudyPathManager: " + newStudyPathManager.getCurrentShufflerLevel().toString());
        }

        // Both counters are zeroed on every load. writeLessonInformation, which runs next, then
        // sets custom points to -1, so after a normal load the custom points are -1.
        DSAPreferences.getInstance(context).setCurrentPoint(0);
        DSAPreferences.getInstance(context).setCustomPoints(0);

        String currentLessonJson = newStudyPathManager.getCurrentLessonJson();
        String jsonFileName = currentLessonJson + ".json";
        Log.d(getClass().getSimpleName(), "currentLessonJson: " +currentLessonJson+ " - jsonFileName: " +jsonFileName);

        try {
            // The lesson's folder is the unzip folder plus the lesson name. The encrypted file
            // inside it is the MD5 of that name with the ".5" suffix.
            String pathJson = FileManager.getDownloadUnzipFolder(context) + File.separator + currentLessonJson;
            String jsonNameEncrypt = AppUtil.generateMd5FromString(currentLessonJson) + ".5";

            // decrypt json file
            String[] resultDecodeJson = appUtil.decodeJson(pathJson, jsonNameEncrypt, currentLessonJson);
            if (resultDecodeJson[0].equals("true")) {
                String decryptedJsonName = currentLessonJson + "-decrypted.json";

                // Reads "<lesson>-decrypted.json" from the same folder. Malformed JSON throws
                // JsonSyntaxException, which the catch below handles.
                lessonDataMaster = gson.fromJson(appUtil.readTextFileFromStorage(FileManager.getDownloadUnzipFolder(context) + File.separator + currentLessonJson, decryptedJsonName), LessonDataMaster.class);

                if (lessonDataMaster.modelLesson.equalsIgnoreCase("mastery_test")) {
                    lessonDataMaster = gson.fromJson(appUtil.readTextFileFromStorage(FileManager.getDownloadUnzipFolder(context) + File.separator + currentLessonJson, decryptedJsonName), LessonDataMaster.class);
                }
            } else {
                // for debugging purpose
                Bugsnag.addMetadata("Lesson", "lesson name", newStudyPathManager.getCurrentLessonName());
                Bugsnag.addMetadata("Lesson", "lesson description", newStudyPathManager.getCurrentLessonDescription());
                Bugsnag.addMetadata("Lesson", "lesson type", newStudyPathManager.getCurrentLessonType());
                Bugsnag.addMetadata("Lesson", "step", newStudyPathManager.getCurrentStep());
                Bugsnag.addMetadata("Lesson", "zip name", currentLessonJson);
                Bugsnag.addMetadata("User", "email", DSAPreferences.getUsername(context));
                Bugsnag.addMetadata("User", "role", DSAPreferences.getRole(context));

                // The reported message combines the decoder's reason, the lesson name and the
                // encrypted file name.
                Bugsnag.notify(new RuntimeException(resultDecodeJson[1] + " | Lesson: " + currentLessonJson + " | Encrypted: " + jsonNameEncrypt));

                String pathZip = FileManager.getDownloadZippedFolder(context)+"/"+currentLessonJson+".zip";
                String pathUnzip = fileManager.getDownloadUnzipFolder();
                String pathDelete = fileManager.getDownloadZippedFolder()+"/"+currentLessonJson+".zip";

                // Deletes the zip and the lesson folders before the re-download, so the checksum
                // and extraction start from nothing. The folder listener ignores every outcome.
                FileManager.deleteFile(pathZip);
                fileManager.deleteFolder(new DeleteFolderListener() {
                    @Override
                    public void onDeleteFolderStart() {
                    }

                    @Override
                    public void onDeleteFolderFinish() {
                    }

                    @Override
                    public void onDeleteFolderFailed() {
                    }
                }, pathDelete, pathUnzip);

                // The dialog is not cancelable, so its only exit is Re-download. That button
                // starts the checksum, which then flows through onCheckSumStart and
                // onCheckSumFinish.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Error");
                builder.setMessage(resultDecodeJson[1]);
                builder.setPositiveButton("Re-download", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        downloadManager.startZipChecksum(context, currentLessonJson);
                    }
                });
                builder.setCancelable(false);
                builder.show();
                // Returning here skips the path-manager updates and the metadata below. With
                // lessonDataMaster null, the view helpers then skip their work.
                lessonDataMaster = null;
                return;
            }

        } catch (JsonSyntaxException | IllegalStateException e) {
            Log.e("error", e.toString());
            // The dialog is not cancelable. Its OK button reaches onOkClicked, which sends the
            // host to the home screen.
            ErrorDialogFragment dialogFragment =
                    ErrorDialogFragment.newInstance(this, "Error", e.toString());
            dialogFragment.setCancelable(false);
            dialogFragment.show(getFragmentManager(), "dialog");
            lessonDataMaster = null;
            return;
        }

        // check when on review list or my lessons
        if (previousFragment.equalsIgnoreCase("review_list") || previousFragment.equalsIgnoreCase("my_lessons")) {
            // The name, description and model in the path manager are replaced with the parsed
            // lesson's own, so writeLessonInformation shows this lesson's data.
            newStudyPathManager.setCurrentLessonName(lessonDataMaster.lessonName);
            newStudyPathManager.setCurrentLessonDescription(lessonDataMaster.lessonDescription);
            newStudyPathManager.setCurrentLessonTypeModel(lessonDataMaster.modelLesson);
        }

        if (previousFragment.equalsIgnoreCase("review_list")) {
            // Sets the step to the flow length. For example, five flow entries gives step 5, which
            // fills every progress dot and meets the step 4 or 5 meter rule.
            newStudyPathManager.setCurrentStep(lessonDataMaster.flowLessonsList.size());
        }

        // for debugging purpose
        Bugsnag.addMetadata("Lesson", "lesson name", newStudyPathManager.getCurrentLessonName());
        Bugsnag.addMetadata("Lesson", "lesson description", newStudyPathManager.getCurrentLessonDescription());
        Bugsnag.addMetadata("Lesson", "step", newStudyPathManager.getCurrentStep());
        Bugsnag.addMetadata("Lesson", "zip name", currentLessonJson);
        Bugsnag.addMetadata("User", "email", DSAPreferences.getUsername(context));
        Bugsnag.addMetadata("User", "role", DSAPreferences.getRole(context));
    }

    /**
     * Also runs after a successful re-download or extraction, through the checksum and extraction
     * callbacks. Custom points are set to -1 here, after initialize has zeroed them.
     */
    private void writeLessonInformation() {
        textViewTitleName.setText(newStudyPathManager.getCurrentTitleName());
        textViewLessonName.setText(newStudyPathManager.getCurrentLessonName());
        textViewLessonDescription.setText(newStudyPathManager.getCurrentLessonDescription());
        textViewLessonMode.setText(newStudyPathManager.getCurrentLessonMode());
        textViewSrLevel.setText(newStudyPathManager.getSrToleranceName());

        DSAPreferences.getInstance(context).setCustomPoints(-1);

        setTextViewVisibility();
        showImagePreviewAndDots();
    }

    /**
     * Adds one rounded image per entry-screen image and then the step dots. Both depend on
     * lessonDataMaster, so nothing is added when it is null.
     */
    private void showImagePreviewAndDots() {
        if (lessonDataMaster != null) {
            List<Drawable> images = getEntryScreenImages();

            for (Drawable image : images) {
                RoundedImageView imageView = new RoundedImageView(context);
                int px5 = ViewUtil.getPxFromDp(5);
                int px10 = ViewUtil.getPxFromDp(5);

                int value = (int) getResources().getDimension(R.dimen.entry_images_lesson_size);
                int oneImageSize = (int) getResources().getDimension(R.dimen.entry_one_images_lesson_size);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(value, value);

                // A single preview uses the larger one-image dimension in place of the shared
                // size.
                if (images.size() == 1) {
                    params = new LinearLayout.LayoutParams(oneImageSize, oneImageSize);
                }

                params.setMargins(px5, 0, px10, 0);
                imageView.mutateBackground(true);
                imageView.setBackgroundColor(Color.WHITE);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setCornerRadius(20.0f);

                if (image.getIntrinsicWidth() >= 500) { // 500 -> Arbitrary number to scale large images
                    // For example, an 800x600 drawable is shown as a 400x300 bitmap, while a
                    // 499-pixel-wide image is used as is.
                    imageView.setImageBitmap(scaleImage(image, 0.5f)); // 0.5f -> Arbitrary factor to shrink image
                } else {
                    imageView.setImageDrawable(image);
                }

                layoutImageLessons.addView(imageView, params);
            }

            // Runs only when the lesson data exists, because the dot count comes from
            // flowLessonsList.
            setNumberOfSteps(view);
        }
    }

    /**
     * Each side is multiplied by the factor and rounded. With 0.5, a 501x333 image becomes
     * 251x167, because Math.round rounds 250.5 and 166.5 up. The false argument skips bilinear
     * filtering.
     */
    private Bitmap scaleImage(Drawable image, float factor) {
        Bitmap bitmapImage = RoundedDrawable.drawableToBitmap(image);

        return Bitmap.createScaledBitmap(
                bitmapImage,
                Math.round(image.getIntrinsicWidth() * factor),
                Math.round(image.getIntrinsicHeight() * factor),
                false
        );
    }

    /**
     * Draws one dot per flow entry and marks the first step dots as enabled. With 5 entries at
     * step 3, dots 0 to 2 are enabled and 3 to 4 disabled. Step 0 disables every dot, and a step
     * of 5 or more enables every dot.
     */
    private void setNumberOfSteps(View viewParent) {
        int numberOfSteps = lessonDataMaster.flowLessonsList.size();
        int step = newStudyPathManager.getCurrentStep();
        ImageView dotImage;

        LinearLayout layoutDot = viewParent.findViewById(R.id.layoutDotContainer);

        int dimens = getResources().getDimensionPixelSize(R.dimen.entry_dot_size);
        int margins = getResources().getDimensionPixelSize(R.dimen.entry_dot_margin);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimens, dimens);
        params.setMargins(margins, 0, margins, 0);

        for (int i = 0; i < numberOfSteps; i++) {
            dotImage = new ImageView(viewParent.getContext());
            dotImage.setLayoutParams(params);

            if (((i < numberOfSteps) & (i < step))) {
                dotImage.setImageResource(R.mipmap.ic_dot_step_enabled);
            } else {
                if (i < numberOfSteps) {
                    dotImage.setImageResource(R.mipmap.ic_dot_step_disabled);
                }
            }
            layoutDot.addView(dotImage);
        }
    }

    /**
     * Builds a single recognition grammar from the lesson's sentences. Each sentence contributes
     * its words and then the whole sentence, and duplicates are removed while keeping first-seen
     * order. The result is written as "<lesson>.gram" in the gram folder.
     */
    private void createGram() {
        List<String> listVal = new ArrayList<>();
        String[] srDatabase = lessonDataMaster.srDatabase;
        if (srDatabase == null || srDatabase.length == 0) {
            // An empty or missing list is replaced by a placeholder sentence, so the grammar is
            // never built from nothing.
            srDatabase = new String[]{"dummy words"};
        }

        for (int i=0; i<srDatabase.length; i++){
            // The normalized text is written back into lessonDataMaster.srDatabase itself, because
            // the local variable refers to the same array.
            srDatabase[i] = srDatabase[i].toLowerCase(Locale.US);
            srDatabase[i] = AppUtil.removePunctuation(srDatabase[i]);

            String[] split = srDatabase[i].split("\\s+");
            String text = "";

            for(int x=0; x<split.length; x++) {
                if(AppUtil.isNumeric(split[x])) {
                    // Numeric tokens are replaced by their English words before being added, so
                    // both the word list and the rebuilt sentence use the spelled-out form.
                    split[x] = EnglishNumberToWords.convert(Long.parseLong(split[x]));

                    listVal.add(split[x]);
                } else {
                    listVal.add(split[x]);
                }

                text += split[x];

                if (x != split.length - 1) {
                    text += " ";
                }
            }

            listVal.add(text);
        }

        // Removes duplicates while keeping order. For example, the words "hello", "hello", "world"
        // plus the sentence "hello hello world" become "hello", "world", "hello hello world".
        LinkedHashSet<String> listSet = new LinkedHashSet<>(listVal);
        listVal.clear();
        listVal.addAll(listSet);

        for (int z=0; z<listVal.size(); z++) {
            Log.d(getClass().getSimpleName(), listVal.get(z));
        }

        String result = appUtil.gramCreator(newStudyPathManager.getCurrentLessonJson(), listVal);
        appUtil.writeGramToStorage(result, newStudyPathManager.getCurrentLessonJson() + ".gram", FileManager.getDownloadGramFolder(context));
    }

    /**
     * Same normalization as createGram, but writes a separate grammar per sentence, named
     * "<lesson>_<index>.gram". Each file holds that sentence's distinct words followed by the
     * sentence itself.
     */
    private void createGramPerArray() {
        String[] srDatabase = lessonDataMaster.srDatabase;

        if (srDatabase == null || srDatabase.length == 0) {
            srDatabase = new String[]{"dummy words"};
        }

        for (int i=0; i<srDatabase.length; i++){
            srDatabase[i] = srDatabase[i].toLowerCase(Locale.US);
            srDatabase[i] = AppUtil.removePunctuation(srDatabase[i]);

            List<String> listVal = new ArrayList<>();
            String[] split = srDatabase[i].split("\\s+");
            String text = "";

            for(int x=0; x<split.length; x++) {
                if(AppUtil.isNumeric(split[x])) {
                    split[x] = EnglishNumberToWords.convert(Long.parseLong(split[x]));

                    listVal.add(split[x]);
                } else {
                    listVal.add(split[x]);
                }

                text += split[x];

                if (x != split.length - 1) {
                    text += " ";
                }
            }

            listVal.add(text);

            LinkedHashSet<String> listSet = new LinkedHashSet<>(listVal);

            listVal.clear();
            listVal.addAll(listSet);

            for (int j=0; j<listVal.size(); j++) {
                Log.d(getClass().getSimpleName(), listVal.get(j));
            }

            String result = appUtil.gramCreator(newStudyPathManager.getCurrentLessonJson(), listVal);
            appUtil.writeGramToStorage(result, newStudyPathManager.getCurrentLessonJson() + "_" +i+ ".gram", FileManager.getDownloadGramFolder(context));
        }
    }

    /**
     * Forwards the URI to the host only while attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Stores the context before onCreate uses it. It throws at once when the host does not
     * implement FragmentListener, so later calls on mListener can assume an attached host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * OK on the parse-error dialog sends the host to the home screen.
     */
    @Override
    public void onOkClicked(ErrorDialogFragment dialog) {
        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
    }

    @Override
    public void onCancelClicked(ErrorDialogFragment dialog) {

    }

    @Override
    public void onGetShufflerLevelStart() {
        Log.d("getShufflerLevel", "started");
    }

    @Override
    public void onGetShufflerLevelSuccess(ShufflerLevelData shufflerLevelData) {
        // The server-provided level replaces whatever level is stored, written as text.
        DSAPreferences.getInstance(context).setCurrentLevel(shufflerLevelData.getData().getShufflerLevel().toString());
        Log.d("getShufflerLevel", "Success: " + DSAPreferences.getInstance(context).getCurrentLevel());
    }

    @Override
    public void onGetShufflerLevelFailed(String error) {
        Log.d("getShufflerLevel", "Failed: " + error);
    }

    /**
     * result[0] is an integer code and result[1] is detail for logging. Code 0 reloads the lesson,
     * codes 2 and -1 show an error toast, and any other code only dismisses the spinner.
     */
    @Override
    public void onExtractFinish(String[] result) {
        Log.d(getClass().getSimpleName(), "onExtractFinish - result: " +result[0]);
        mProgressDialog.dismiss();

        if (Integer.parseInt(result[0]) == 0) {
            // If the fragment has been detached, the reload is skipped, because the screen can no
            // longer hand off to the host.
            if (mListener == null) {
                Log.d("EntryScreenFragment", "mListener is null");
                return;
            } else {
                Log.d("EntryScreenFragment", "mListener is NOT null");
            }

            // The same reload pair used after a successful checksum: parse the lesson again, then
            // refresh the texts and images.
            initialize();
            writeLessonInformation();
        } else if (Integer.parseInt(result[0]) == 2) {
            Toast.makeText(context, "Error extracting content.", Toast.LENGTH_LONG).show();
            Log.d("onExtractFinish", "result: " +result[1]);
        } else if (Integer.parseInt(result[0]) == -1) {
            Toast.makeText(context, "Error extracting content.", Toast.LENGTH_LONG).show();
            Log.d("onExtractFinish", "result: " +result[1]);
        }
    }

    @Override
    public void onExtractStart() {
        Log.d(getClass().getSimpleName(), "onExtractStart");
        mProgressDialog.setMessage(getString(R.string.message_extract));
        mProgressDialog.show();
    }

    @Override
    public void onDownloadFinish(String[] result) {
        mProgressDialogDownload.dismiss();

        // Only an HTTP-style 200 code in result[0] continues to extraction. Any other code shows a
        // connection-failed toast.
        if (Integer.parseInt(result[0]) != 200) {
            Toast.makeText(context, context.getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
        } else {
            extractZip();
        }
    }

    @Override
    public void onDownloadStart() {
        mProgressDialogDownload.setMessage(getString(R.string.message_download));
        mProgressDialogDownload.show();
    }

    @Override
    public void onDownloadProgress(long downloaded, long totalSize, int counter) {
        // counter is passed straight to setProgress. No setMax call appears in this class, so the
        // ProgressDialog keeps its default maximum of 100.
        mProgressDialogDownload.setProgressNumberFormat(AppUtil.bytesToStr(downloaded) + "/" + AppUtil.bytesToStr(totalSize));
        mProgressDialogDownload.setProgress(counter);
    }

    @Override
    public void onDownloadCancel() {
        mProgressDialogDownload.dismiss();
    }

    @Override
    public void onDownloadFailure(int code, String errorMessage) {
        // The toast is skipped when no context has been set. The log line and the dismissal below
        // still run.
        if (context != null) {
            Toast.makeText(context, "Error: " +errorMessage, Toast.LENGTH_LONG).show();
        }
        Log.d(getClass().getSimpleName(), "onDownloadFailure: " + errorMessage);

        if (mProgressDialogDownload.isShowing()) {
            mProgressDialogDownload.dismiss();
        }
    }

    @Override
    public void onCheckSumStart() {
        mProgressDialog.setMessage(context.getString(R.string.message_load));
        mProgressDialog.show();
    }

    /**
     * A failed checksum triggers a download. A passing checksum reloads the lesson only if the
     * lesson folder exists, and otherwise also downloads again.
     */
    @Override
    public void onCheckSumFinish(boolean result) {
        mProgressDialog.dismiss();
        if (!result) {
            downloadZip();
        } else {
            if (FileManager.dirChecker(FileManager.getDownloadUnzipFolder(context) + File.separator + newStudyPathManager.getCurrentLessonJson())) {
                initialize();
                writeLessonInformation();
            } else {
                downloadZip();
            }
        }
    }

    @Override
    public void onCheckSumFailed(String text) {
        mProgressDialog.dismiss();
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    private void downloadZip() {
        Log.d("downloadZip", "downloading zip -> " + newStudyPathManager.getCurrentLessonJson());
        // Fetches "<lesson>.zip" into the zipped folder. Completion returns through
        // onDownloadFinish, which extracts it.
        downloadManager.startDownloadRetrofit(context, newStudyPathManager.getCurrentLessonJson() + ".zip", fileManager.getDownloadZippedFolder(), newStudyPathManager.getCurrentLessonJson());
    }

    private void extractZip() {
        String path = fileManager.getDownloadUnzipFolder();
        Log.d("HomeFragmentNeo", "extractZip: " + newStudyPathManager.getCurrentLessonJson());
        // Extracts the lesson zip into the unzip folder asynchronously. onExtractStart and
        // onExtractFinish report the result.
        fileManager.extractZipAsync(fileManager.getDownloadZippedFolder() + "/" + newStudyPathManager.getCurrentLessonJson() + ".zip", path);
    }

    private void deleteUnzipFolder() {
        String pathUnzip = fileManager.getDownloadUnzipFolder();
        String pathDelete = fileManager.getDownloadFolder() + "/" + newStudyPathManager.getCurrentLessonJson() + ".zip";

        fileManager.deleteDir(pathDelete, pathUnzip);
    }

    @Override
    public void onSetPlayedStart() {
        mProgressDialog.setMessage(getString(R.string.message_fetch_data));
        mProgressDialog.show();
    }

    /**
     * The host receives the liked flag and the SR id before navigation, so it has them when the
     * lesson opens.
     */
    @Override
    public void onSetPlayedSuccess(MyLessonsPlayedResponse response) {
        mProgressDialog.dismiss();

        // pass the liked lesson flag to the listener
        mListener.onFragmentLikedLesson(isLikedLesson, srId);

        goToLesson();
    }

    @Override
    public void onSetPlayedFailed(String text) {
        mProgressDialog.dismiss();
        FragmentManager fragmentManager = getFragmentManager();

        CustomAlertDialog customAlertDialog = CustomAlertDialog
                .newInstance(context, "Error", text)
                .setButton("Retry", "Cancel", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        // Retry sends the same played request again, which re-enters
                        // onSetPlayedStart and then success or failure.
                        downloadManager.setPlayedMyLessons(srId, context);
                    }

                    @Override
                    public void onNegativePressed() {

                    }
                });

        if (fragmentManager != null) {
            customAlertDialog.show(fragmentManager, "custom_alert_dialog");
        }
    }

    /**
     * If the microphone permission is already granted, the disclosure is skipped. Otherwise the
     * disclosure dialog explains the need first. Disagree re-enables Go, and Agree moves on to the
     * system permission request.
     */
    private void showProminentDisclosure() {
        if (EasyPermissions.hasPermissions(context, perms)) {
            // Have permissions, do the thing!
            checkIsShowNoiseAlert();
        } else {
            FragmentManager fragmentManager = getFragmentManager();

            PermissionMicrophoneDialog permissionMicrophoneDialog = PermissionMicrophoneDialog
                .newInstance(context, context.getString(R.string.perm_mic_title), context.getString(R.string.perm_mic_message))
                .setButton(context.getString(R.string.perm_mic_agree), context.getString(R.string.perm_mic_disagree), new PermissionMicrophoneListener() {
                    @Override
                    public void onDisagreeButtonClicked() {
                        buttonGo.setEnabled(true);
                    }

                    @Override
                    public void onAgreeButtonClicked() {
                        requestPermission();
                    }
                });

            if (fragmentManager != null) {
                permissionMicrophoneDialog.show(fragmentManager, "permission_microphone_dialog");
            }
        }
    }

    private void checkPermission() {
        // The microphone flow runs only when the current step records speech. Otherwise the lesson
        // starts directly, with no noise alert.
        if (appUtil.isRecordShow(newStudyPathManager.getCurrentStep(), lessonDataMaster)) {
                showProminentDisclosure();
        } else {
            startLesson();
        }
    }

    private void requestPermission() {
        // Checked again because the permission may have been granted between the disclosure and
        // this call. Request results return through onRequestPermissionsResult.
        if (EasyPermissions.hasPermissions(context, perms)) {
            // Have permissions, do the thing!
            checkIsShowNoiseAlert();
        } else {
            // Request one permission
            EasyPermissions.requestPermissions(this, getString(R.string.need_mic_permission),
                    PERMISSION_REQ_CODE, perms);
        }
    }

    private void showNoiseAlert() {
        FragmentManager fragmentManager = getFragmentManager();

        NoiseAlertDialog noiseAlertDialog = NoiseAlertDialog
                .newInstance()
                .setListener(this::startLesson);

        if (fragmentManager != null) {
            noiseAlertDialog.show(fragmentManager, "custom_alert_dialog");
        }
    }

    private void checkIsShowNoiseAlert() {
        // Users on the neojr_plus plan skip the noise alert. Everyone else sees it before the
        // lesson starts.
        if ( (userDetails != null) && (userDetails.acl.dsa.certificatePlan!= null) && userDetails.acl.dsa.certificatePlan.equalsIgnoreCase("neojr_plus")) {
            startLesson();
        } else {
            showNoiseAlert();
        }
    }

    private void startLesson() {
        // A liked lesson must first be reported as played. onSetPlayedSuccess then calls
        // goToLesson.
        if (isLikedLesson) {
            downloadManager.setPlayedMyLessons(srId, context);
        } else {
            goToLesson();
        }
    }

    private void goToLesson() {
        // mastery test
        if (lessonDataMaster.modelLesson.equals("mastery_test")) {
            // The duration is shown as two-digit minutes. For example, 1,500,000 ms becomes "25"
            // and 300,000 ms becomes "05".
            long masteryTestMs = AppUtil.calculateMasteryTestDuration(lessonDataMaster);
            String masteryTestMinutesString = String.format(Locale.US, "%02d", TimeUnit.MILLISECONDS.toMinutes(masteryTestMs));
            // The confirmation is shown in the child fragment manager. Cancel does nothing, and
            // only Start asks the host to open the mastery test.
            FragmentManager fragmentManager = getChildFragmentManager();
            String title = "";
            String message = getString(R.string.mastery_test_duration, masteryTestMinutesString);
            String positiveButton = getString(R.string.mastery_test_button_start);
            String negativeButton = getString(R.string.mastery_test_button_cancel);

            CustomAlertDialog customAlertDialog = CustomAlertDialog
                    .newInstance(context, title, message)
                    .setButton(positiveButton, negativeButton, new CustomAlertDialogListener() {
                        @Override
                        public void onPositivePressed() {
                            mListener.onFragmentFinish(EntryScreenFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_LESSON_MT, true);
                        }

                        @Override
                        public void onNegativePressed() {

                        }
                    });

            customAlertDialog.show(fragmentManager, "custom_alert_dialog");

            return;
        }

        // Lessons that are not mastery tests hand off to the host immediately, with no
        // confirmation.
        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_LESSON, true);
    }

    private void customBackground() {
        // Only the neojr_plus plan gets its own background. Other plans and missing user details
        // get the default. This requires the host to be MainActivity.
        if (userDetails != null && userDetails.acl.dsa.certificatePlan != null) {
            if (userDetails.acl.dsa.certificatePlan.equalsIgnoreCase("neojr_plus")) {
                ((MainActivity) requireActivity()).changeBackground(R.drawable.background_neojr_plus);
            } else {
                ((MainActivity) requireActivity()).changeBackground(R.drawable.background);
            }
        } else {
            ((MainActivity) requireActivity()).changeBackground(R.drawable.background);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passing the results to EasyPermissions lets it call onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // this.perms is the field. The parameter of the same name holds only the permissions just
        // granted, so the check covers everything the screen needs.
        if (EasyPermissions.hasPermissions(context, this.perms)) {
            // Have permissions, do the thing!
            checkIsShowNoiseAlert();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Any denial re-enables Go; only a permanent denial also opens the settings dialog, which
        // reuses PERMISSION_REQ_CODE.
        buttonGo.setEnabled(true);
        // A permanent denial means the system prompt will no longer appear, so the user is sent to
        // the app settings instead.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setRationale(getString(R.string.need_mic_permission))
                    .setPositiveButton("Settings")
                    .setNegativeButton("Cancel")
                    .setRequestCode(PERMISSION_REQ_CODE)
                    .build()
                    .show();
        }
    }

    /**
     * Returns one drawable per listed entry-screen file. Videos give a frame thumbnail, images are
     * decoded from disk, and unreadable files give a plain white placeholder so the count still
     * matches. A missing list returns an empty immutable list.
     */
    private List<Drawable> getEntryScreenImages() {
        String[] entryScreenImages;
        try {
            // The catch covers a null lessonDataMaster, which is then treated the same as a lesson
            // without images.
            entryScreenImages = lessonDataMaster.entryScreenImg;
        } catch (NullPointerException e) {
            // there are no images in the json
            Log.e("Entry_Screen", "Entry Screen images not found in json");
            // entryScreenImages is null, equivalent to no images detected in a json
            entryScreenImages = null;
        }
        // list to be returned, can be of any size
        List<Drawable> images = new ArrayList<>();

        // dimen size of the image views
        int drawableImageSize = (int) getResources().getDimension(R.dimen.entry_images_lesson_size);
        // folder path
        String imageFolderPath = FileManager.getDownloadUnzipFolder(context) + File.separator + this.newStudyPathManager.getCurrentLessonJson();

        try {
            // if there are no images, throw null pointer
            if (entryScreenImages == null)
                throw new NullPointerException("No entry screen field in json");

            // A single image gets a thumbnail target twice the shared size. For example, a
            // 100-pixel dimension becomes 200.
            if (entryScreenImages.length == 1) {
                drawableImageSize = (int) (drawableImageSize * 2);
            }

            for (String imagePath: lessonDataMaster.entryScreenImg) {
                // create a drawable to file
                try {
                    File thumbnail = new File(imageFolderPath + File.separator + imagePath);

                    // A file name containing ".mp4" anywhere is treated as a video and reduced to
                    // a square thumbnail at the target size.
                    if (imagePath.contains(".mp4") ){
                        Bitmap videoThumbnail = createThumbnailFromVideo(Uri.fromFile(thumbnail), drawableImageSize, drawableImageSize);
                        images.add(new BitmapDrawable(getResources(), videoThumbnail   ));
                    }else {
                        // drawable cant be created
                        if (Drawable.createFromPath(thumbnail.getAbsolutePath()) == null)
                            throw new NullPointerException("Can not extract image");
                        // file exists, add the image
                        images.add(Drawable.createFromPath(thumbnail.getAbsolutePath()));
                    }
                } catch (NullPointerException | IllegalArgumentException e) {
                    // error creating the thumbnail intended
                    // causes of error are: a null value was already caught, this is the second should error occur
                    // or there is a thumbnail, but its not an image
                    Log.e("getEntryScreenImages", "Cannot extract image from file: " + imagePath);
                    // return a blank white drawable
                    images.add(new ColorDrawable(Color.WHITE));
                }
            }
        } catch (NullPointerException e) {
            // causes of error are: entryScreenImages is null, error right below merely logs the message
            images = Collections.emptyList();
            Log.e("getEntryScreenImages", "Error when requesting entry screen images: " + e.getMessage());
        }
        return images;
    }

    /**
     * Grabs one frame with no time argument and releases the retriever in finally, even when
     * setDataSource throws. Release errors are only logged. extractThumbnail then scales and
     * centre-crops the frame to the requested size.
     */
    private Bitmap createThumbnailFromVideo(Uri pathUri, int targetWidth, int targetHeight) {
        MediaMetadataRetriever mMMR = new MediaMetadataRetriever();
        Bitmap bitmap;
        try {
            mMMR.setDataSource(pathUri.getPath());

            bitmap = mMMR.getFrameAtTime();
        } finally {
            try {
                mMMR.release();
            } catch (Exception e) {
                Log.e("createThumbnailFromVideo", "release failed: " + e.getMessage());
            }
        }

        return ThumbnailUtils.extractThumbnail(bitmap, targetWidth, targetHeight);
    }

    private void deleteDecryptedJson() {
        // Rebuilds the same "<lesson>-decrypted.json" path that initialize reads, inside the
        // lesson's unzip folder.
        String decryptedJsonName = this.newStudyPathManager.getCurrentLessonJson() + "-decrypted.json";
        String decryptedJsonPath = FileManager.getDownloadUnzipFolder(context) + File.separator + this.newStudyPathManager.getCurrentLessonJson() + File.separator + decryptedJsonName;
        FileManager.deleteFile(decryptedJsonPath);
        Log.d("FileManager", "Deleting file in EntryScreenFragment: " + decryptedJsonName);
    }

    /**
     * Background version of createGramPerArray. It writes one "<lesson>_<index>.gram" per sentence
     * and, when done, re-enables Go on the main thread.
     */
    class CreateGramPerArrayAsync extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            String[] srDatabase = lessonDataMaster.srDatabase;

            if (srDatabase == null || srDatabase.length == 0) {
                srDatabase = new String[]{"dummy words"};
            }

            for (int i=0; i<srDatabase.length; i++){
                srDatabase[i] = srDatabase[i].toLowerCase(Locale.US);
                srDatabase[i] = AppUtil.removePunctuation(srDatabase[i]);

                List<String> listVal = new ArrayList<>();
                String[] split = srDatabase[i].split("\\s+");
                String text = "";

                for(int x=0; x<split.length; x++) {
                    if(AppUtil.isNumeric(split[x])) {
                        split[x] = EnglishNumberToWords.convert(Long.parseLong(split[x]));

                        listVal.add(split[x]);
                    } else {
                        listVal.add(split[x]);
                    }

                    text += split[x];

                    if (x != split.length - 1) {
                        text += " ";
                    }
                }

                listVal.add(text);

                LinkedHashSet<String> listSet = new LinkedHashSet<>(listVal);

                listVal.clear();
                listVal.addAll(listSet);

                for (int j=0; j<listVal.size(); j++) {
                    Log.d(getClass().getSimpleName(), listVal.get(j));
                }

                String result = appUtil.gramCreator(newStudyPathManager.getCurrentLessonJson(), listVal);
                appUtil.writeGramToStorage(result, newStudyPathManager.getCurrentLessonJson() + "_" +i+ ".gram", FileManager.getDownloadGramFolder(context));
            }
            return null;
        }

        @Override
        protected void onPostExecute(String value) {
            // The Go button is enabled again only after every per-sentence grammar has been
            // written.
            buttonGo.setEnabled(true);
        }
    }

    /**
     * Background builder of the combined grammar. Unlike createGram, it also applies
     * replaceSpecialChar and lists only whole sentences, not their separate words, before removing
     * duplicates in first-seen order. It then chains the per-sentence task.
     */
    private class CreateGramAsync extends AsyncTask<String, String, String> {
        private AsyncTask createGramArray;

        @Override
        protected String doInBackground(String... strings) {
            List<String> listVal = new ArrayList<>();
            String[] srDatabase;
            try {
                // A null lessonDataMaster falls through to the placeholder sentence instead of
                // ending the task.
                srDatabase = lessonDataMaster.srDatabase;
            } catch (NullPointerException e) {
                srDatabase = new String[]{};
            }
            if (srDatabase == null || srDatabase.length == 0) {
                srDatabase = new String[]{"dummy words"};
            }

            for (int i = 0; i < srDatabase.length; i++) {
                srDatabase[i] = srDatabase[i].toLowerCase(Locale.US);
                srDatabase[i] = AppUtil.removePunctuation(srDatabase[i]);
                srDatabase[i] = AppUtil.replaceSpecialChar(srDatabase[i]);

                StringBuilder text = new StringBuilder();

                String[] split = srDatabase[i].split("\\s+");
                for (int x = 0; x < split.length; x++) {
                    if (AppUtil.isNumeric(split[x])) {
                        split[x] = EnglishNumberToWords.convert(Long.parseLong(split[x]));
                    }
                    text.append(split[x]);
                    if (x != split.length - 1)
                        text.append(" ");
                }
                listVal.add(text.toString());
            }

            LinkedHashSet<String> listSet = new LinkedHashSet<>(listVal);
            listVal.clear();
            listVal.addAll(listSet);

            for (int z = 0; z < listVal.size(); z++) {
                Log.d(getClass().getSimpleName(), listVal.get(z));
            }

            String result = appUtil.gramCreator(newStudyPathManager.getCurrentLessonJson(), listVal);
            appUtil.writeGramToStorage(result, newStudyPathManager.getCurrentLessonJson() + ".gram", FileManager.getDownloadGramFolder(context));

            return null;
        }

        @Override
        protected void onPostExecute(String value) {
            // The per-sentence grammars start only after the combined grammar has been written.
            // The handle is kept so onCancelled can stop it.
            createGramArray = new CreateGramPerArrayAsync().execute("");
        }

        @Override
        protected void onCancelled() {
            // Stops the chained per-sentence task if it has been started and is still running,
            // then runs the default cancellation handling.
            if (createGramArray != null) {
                if (createGramArray.getStatus() == AsyncTask.Status.RUNNING) {
                    createGramArray.cancel(true);
                }
            }
            super.onCancelled();
        }
    }
}
