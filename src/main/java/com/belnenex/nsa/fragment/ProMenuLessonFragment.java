/*
 * Shows the lessons of one unit and starts the chosen lesson. On view creation it requests lesson
 * data for the level code and unit id from the arguments. The success callback builds a header
 * that collapses on scroll and a lesson list, and tapping a lesson opens a sheet of its steps.
 * Picking a step stores the lesson in NewStudyPathManager and starts a zip checksum. The checksum,
 * download and extract callbacks then chain until MainActivity is relaunched on the entry page. A
 * single progressDialog field is replaced by each start callback and dismissed by the matching
 * finish callback, so these phases are expected to run one after another.
 */
package com.belnenex.nsa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.adapter.ProMenuLessonAdapter;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.DownloadListener;
import com.belnenex.nsa.listener.ExtractListener;
import com.belnenex.nsa.listener.ProMenuFragmentListener;
import com.belnenex.nsa.listener.ProMenuLessonListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.model.ProMenuLesson;
import com.belnenex.nsa.supports.StepBottomSheetDialog;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.ViewUtil;

import java.io.File;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * The fragment itself is handed to DownloadManager and FileManager as the target of their
 * callbacks, so every network and zip result arrives through the overridden methods below.
 */
public class ProMenuLessonFragment extends Fragment implements ProMenuLessonListener, DownloadListener, ExtractListener {

    public static final String TAG = "ProMenuLessonFragment";

    /**
     * Set in onAttach, before onCreate and onViewCreated use it.
     */
    private Context context;
    private Fonts fonts;
    /**
     * Stays null when the host does not implement ProMenuFragmentListener, and is cleared again in
     * onDetach.
     */
    private ProMenuFragmentListener listener;
    private StepBottomSheetDialog stepBottomSheetDialog;
    /**
     * Shared by the fetch, checksum, download and extract phases; each start callback assigns a
     * new dialog here.
     */
    private ProgressDialog progressDialog;
    private FileManager fileManager;
    private DownloadManager network;
    /**
     * Holds the current lesson state that startLesson writes and the checksum, download and
     * extract steps read back.
     */
    private NewStudyPathManager newStudyPathManager;

    private ShapeableImageView imageViewHeader;
    private ShapeableImageView overlayImageViewHeader;
    private View fakeHeader;
    private View fakeFooter;
    private ConstraintLayout rootViewLesson;
    private NestedScrollView scrollViewLesson;
    private AppCompatTextView textViewUnitName;
    private RecyclerView recyclerViewLesson;

    private FancyButton buttonMasteryTest;
    private ImageButton buttonBack;

    /**
     * Filled in onCreate only when arguments exist; otherwise the strings stay null and unitId
     * stays 0.
     */
    Bundle proMenuBundle;
    String levelCode;
    String levelName;
    int unitId;

    public ProMenuLessonFragment() {
        // Passing the layout id lets the base Fragment inflate the view, which onViewCreated then
        // searches by id.
        super(R.layout.fragment_pro_menu_lesson);
    }

    public static ProMenuLessonFragment newInstance() {
        return new ProMenuLessonFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.fonts = new Fonts(context);
        if (context instanceof ProMenuFragmentListener) {
            this.listener = (ProMenuFragmentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here because context is already set by onAttach, which runs before onCreate.
        this.newStudyPathManager = new NewStudyPathManager(this.context);

        if (getArguments() != null) {
            this.proMenuBundle = getArguments();
            // These keys match the ones navigateToEntry and navigateToMTPage put back into the
            // relaunch Intent.
            levelCode = proMenuBundle.getString("pro_menu_level_code");
            levelName = proMenuBundle.getString("pro_menu_level_name");
            unitId = proMenuBundle.getInt("pro_menu_unit_id");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ConstraintLayout layoutMaster = view.findViewById(R.id.layout_master);

        imageViewHeader = view.findViewById(R.id.header_image);
        overlayImageViewHeader = view.findViewById(R.id.overlay_header_image);
        fakeHeader = view.findViewById(R.id.fakeHeader);
        fakeFooter = view.findViewById(R.id.fakeFooter);
        rootViewLesson = view.findViewById(R.id.root_view_menu_lesson_list);
        scrollViewLesson = view.findViewById(R.id.scroll_view_lesson);
        textViewUnitName = view.findViewById(R.id.text_title_unit_name);
        recyclerViewLesson = view.findViewById(R.id.recycler_view_pro_menu_lesson);

        rootViewLesson = view.findViewById(R.id.root_view_menu_lesson_list);
        buttonMasteryTest = view.findViewById(R.id.button_mt);
        buttonBack = view.findViewById(R.id.image_button_back);

        // On tablets the master layout is narrowed to a phone-ratio width.
        if (AppUtil.isTablet(context)) {
            layoutMaster.getLayoutParams().width = ViewUtil.getPhoneRatioWidth();
        }
        recyclerViewLesson.setLayoutManager(new LinearLayoutManager(context));

        buttonMasteryTest.setCustomTextFont(fonts.fontPathBold());

        fileManager = new FileManager(context, this);
        network = new DownloadManager(this, this);
        // Starts the fetch; onGetProMenuLessonStart, then Success or Failed, follow through the
        // callbacks.
        network.getProMenuLesson(context, levelCode, unitId);

        buttonBack.setOnClickListener(view1 -> {
            if (listener != null) {
                listener.onBackPress();
            }
        });
    }

    /**
     * Loads the header image with a spinner placeholder and sets the unit title. It rounds the
     * header's bottom corners and sizes fakeHeader. It then installs a scroll listener that slides
     * and flattens the header as the content scrolls.
     */
    private void setHeader(String imageUrl, String unitName) {
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
        circularProgressDrawable.setStrokeWidth(8f);
        circularProgressDrawable.setCenterRadius(40f);
        circularProgressDrawable.setColorSchemeColors(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.dyned_chart_light_blue), getResources().getColor(R.color.colorAccent));
        circularProgressDrawable.start();
        Glide.with(context)
                .load(imageUrl)
                .placeholder(circularProgressDrawable)
                .error(R.drawable.ic_broken_image)
                .centerCrop()
                .into(imageViewHeader);

        textViewUnitName.setText(unitName);
        textViewUnitName.setTextSize(18f);
        textViewUnitName.setTypeface(fonts.fontBold());
        textViewUnitName.setTextColor(getResources().getColor(R.color.white1));

        // 32dp bottom radius, shared by the image and its overlay so they stay aligned.
        float baseCornerSize = ViewUtil.dpToPx(context, 32f);
        ShapeAppearanceModel model = new ShapeAppearanceModel().toBuilder()
                .setBottomLeftCornerSize(baseCornerSize)
                .setBottomRightCornerSize(baseCornerSize)
                .build();

        imageViewHeader.setShapeAppearanceModel(model);
        overlayImageViewHeader.setShapeAppearanceModel(model);

        rootViewLesson.setVisibility(View.VISIBLE);

        // How far the header may slide up: the header image height minus the action bar height, so
        // a bar-tall strip stays visible. For example, 600px minus 168px gives 432px.
        int fakeHeaderHeight = Math.round(getResources().getDimension(R.dimen.image_header_height) - ViewUtil.getActionBarHeight(context));

        ConstraintLayout.LayoutParams layoutParamsHeader = (ConstraintLayout.LayoutParams) fakeHeader.getLayoutParams();
        layoutParamsHeader.height = fakeHeaderHeight;
        fakeHeader.setLayoutParams(layoutParamsHeader);

        scrollViewLesson.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(@NonNull NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Within the range, the header moves up by scrollY, and ratio runs from 0 to 1.
                // With fakeHeaderHeight 400 and scrollY 100, ratio is 0.25, the corners shrink to
                // 24dp of 32, and the overlay reaches alpha 0.25.
                if (scrollY <= fakeHeaderHeight) {
                    imageViewHeader.setY(-scrollY);
                    overlayImageViewHeader.setY(-scrollY);

                    float ratio = (float) scrollY / (float) fakeHeaderHeight;

                    imageViewHeader.setShapeAppearanceModel(new ShapeAppearanceModel().toBuilder()
                            .setBottomLeftCornerSize(baseCornerSize - (baseCornerSize * ratio))
                            .setBottomRightCornerSize(baseCornerSize - (baseCornerSize * ratio))
                            .build());
                    overlayImageViewHeader.setShapeAppearanceModel(new ShapeAppearanceModel().toBuilder()
                            .setBottomLeftCornerSize(baseCornerSize - (baseCornerSize * ratio))
                            .setBottomRightCornerSize(baseCornerSize - (baseCornerSize * ratio))
                            .build());

                    overlayImageViewHeader.setAlpha(ratio);
                } else if (scrollY - oldScrollY > 1) {
                    imageViewHeader.setY(-fakeHeaderHeight);
                    overlayImageViewHeader.setY(-fakeHeaderHeight);
                    imageViewHeader.setShapeAppearanceModel(new ShapeAppearanceModel().toBuilder()
                            .setBottomLeftCornerSize(0f)
                            .setBottomRightCornerSize(0f)
                            .build());
                    overlayImageViewHeader.setShapeAppearanceModel(new ShapeAppearanceModel().toBuilder()
                            .setBottomLeftCornerSize(0f)
                            .setBottomRightCornerSize(0f)
                            .build());
                    overlayImageViewHeader.setAlpha(1f);
                }
            }
        });

        // The footer is sized from the same height so that the content can scroll far enough to
        // collapse the header.
        setFooter(fakeHeaderHeight);
    }

    private void setFooter(int fakeHeaderHeight) {
        int bottomMargin = ViewUtil.dpToPx(context, 5f);
        // The listener stays registered and runs on every layout pass. Once the footer has grown,
        // the overflow equals fakeHeaderHeight plus the margin, so later passes leave it alone.
        recyclerViewLesson.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This pads the footer so the content can always scroll at least fakeHeaderHeight,
                // which lets the header collapse fully. For example, with a scroll view height of
                // 1000, a footer bottom of 1100 and fakeHeaderHeight 400, the footer grows by 300
                // plus the 5dp margin. If the content does not overflow the scroll view, the
                // footer is left alone.
                if (fakeFooter.getBottom() > scrollViewLesson.getHeight()) {
                    int calculatedSpace = fakeFooter.getBottom() - scrollViewLesson.getHeight();
                    if (calculatedSpace < fakeHeaderHeight) {
                        int newFakeFooterHeight = fakeFooter.getHeight() + fakeHeaderHeight - (fakeFooter.getBottom() - scrollViewLesson.getHeight());
                        ConstraintLayout.LayoutParams layoutParamsFooter = (ConstraintLayout.LayoutParams) fakeFooter.getLayoutParams();
                        layoutParamsFooter.height = newFakeFooterHeight + bottomMargin;
                        fakeFooter.setLayoutParams(layoutParamsFooter);
                    }
                }
            }
        });
    }

    /**
     * For Get ProMenuLesson
     * __________________________________________________________
     */
    @Override
    public void onGetProMenuLessonStart() {
        // Not cancelable; it is dismissed by the success or failure callback, or in onDestroyView.
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.fetching_data));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onGetProMenuLessonSuccess(ProMenuLesson proMenuLesson) {
        // A null view means the view was destroyed before the response arrived, so there is
        // nothing left to fill.
        if (getView() == null) {
            return;
        }
        listener.onFragmentCreated();
        progressDialog.dismiss();

        setHeader(proMenuLesson.getData().getHeader().getThumbnail(), proMenuLesson.getData().getHeader().getUnitName());
        recyclerViewLesson.setAdapter(new ProMenuLessonAdapter(context,
                proMenuLesson.getData().getLessons(),
                position -> {
                    // Steps are looked up at tap time from the list index the adapter reports.
                    List<ProMenuLesson.Data.Lesson.Step> steps = proMenuLesson.getData().getLessons().get(position).getSteps();
                    // Ignores a second tap while a step sheet is already added, so two sheets
                    // never stack.
                    if (stepBottomSheetDialog != null && stepBottomSheetDialog.isAdded()) {
                        return;
                    }
                    stepBottomSheetDialog = getStepBottomSheetDialog(proMenuLesson, position, steps);

                    if (!(stepBottomSheetDialog.isAdded() && stepBottomSheetDialog.isVisible())) {
                        stepBottomSheetDialog.show(getChildFragmentManager(), getTag());
                    }
                }));

        // Server-side properties decide whether the mastery test button is shown, whether it is
        // enabled, and its title.
        ProMenuLesson.Data.AdditionalProperty ap = proMenuLesson.getData().getAdditionalProperty();
        buttonMasteryTest.setVisibility(ap.getButtonVisible() ? View.VISIBLE : View.GONE);
        buttonMasteryTest.setEnabled(ap.getButtonEnable());
        buttonMasteryTest.setText(ap.getButtonTitle());
        buttonMasteryTest.setOnClickListener(view -> {
            // An empty lesson JSON for the mastery test shows an alert instead of navigating,
            // using the server message or a fixed text when that message is empty.
            if (ap.getMasteryTest().getLessonJson().isEmpty()) {
                String message = ap.getMessage();

                FragmentManager fragmentManager = getChildFragmentManager();

                CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(
                        context,
                        "",
                        message.isEmpty() ? "Lesson JSON is empty" : message
                );

                String positiveText = getString(R.string.button_ok);
                customAlertDialog.setButton(positiveText, "", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {

                    }

                    @Override
                    public void onNegativePressed() {

                    }
                });
                customAlertDialog.show(fragmentManager, "custom_alert_dialog");
            } else {
                navigateToMTPage();
            }
        });
    }

    /**
     * Builds the sheet for the lesson at position. A step tap resolves that step's id and mode by
     * stepPosition and passes them to startLesson with the lesson.
     */
    private StepBottomSheetDialog getStepBottomSheetDialog(ProMenuLesson proMenuLesson, int position, List<ProMenuLesson.Data.Lesson.Step> steps) {
        ProMenuLesson.Data.Lesson lesson = proMenuLesson.getData().getLessons().get(position);
        StepBottomSheetDialog dialog = new StepBottomSheetDialog(context
                , lesson.getLessonDescription()
                , steps
                , stepPosition -> startLesson(
                lesson,
                proMenuLesson.getData().getLessons().get(position).getSteps().get(stepPosition).getId(),
                proMenuLesson.getData().getLessons().get(position).getSteps().get(stepPosition).getMode()
        ));
        // Made non-cancelable, so it closes only through its own handling.
        dialog.setCancelable(false);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Dismisses whichever progress dialog is current so it does not outlive the view's window.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onGetProMenuLessonFailed(String error) {
        if (getView() == null) {
            return;
        }
        // The spinner from onGetProMenuLessonStart is closed before the error alert is shown.
        progressDialog.dismiss();
        FragmentManager fragmentManager = getChildFragmentManager();
        String positiveText = getString(R.string.button_ok);
        CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(
                context,
                "Error",
                error
        );
        customAlertDialog.setButton(positiveText, "", new CustomAlertDialogListener() {
            @Override
            public void onPositivePressed() {

            }

            @Override
            public void onNegativePressed() {

            }
        });
        customAlertDialog.show(fragmentManager, "custom_alert_dialog");
    }

    @Override
    public void onDownloadFinish(String[] result) {
        progressDialog.dismiss();

        // result[0] must parse as an integer status. Anything but 200 shows a toast and stops the
        // chain; 200 moves on to extraction.
        if (Integer.parseInt(result[0]) != 200) {
            Toast.makeText(requireContext(), requireContext().getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
            return;
        }

        extractZip();
    }

    @Override
    public void onDownloadStart() {
        progressDialog = new ProgressDialog(context);
        // Horizontal style because onDownloadProgress updates this dialog with a percentage.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.message_download));
        progressDialog.show();
    }

    @Override
    public void onDownloadCancel() {
        progressDialog.dismiss();
    }

    @Override
    public void onDownloadFailure(int code, String message) {
        progressDialog.dismiss();
        Log.d(TAG, "onDownloadFailure - code: " + code + ", message: " + message);
        Toast.makeText(context, context.getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDownloadProgress(long bytesRead, long contentLength, int percentage) {
        // Shows bytes read over the total length, while percentage drives the bar.
        progressDialog.setProgressNumberFormat(AppUtil.bytesToStr(bytesRead) + "/" + AppUtil.bytesToStr(contentLength));
        progressDialog.setProgress(percentage);
    }

    @Override
    public void onCheckSumStart() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.message_load));
        progressDialog.show();
    }

    @Override
    public void onCheckSumFinish(boolean valid) {
        progressDialog.dismiss();

        // A failed checksum means the zip must be fetched again.
        if (!valid) {
            downloadZip();
            return;
        }

        // A valid zip alone is not enough: the unzip folder must also hold a directory named after
        // the current lesson JSON. If it is missing, the zip is downloaded again, and extraction
        // later creates it.
        boolean jsonExists = FileManager.dirChecker(FileManager.getDownloadUnzipFolder(requireContext()) + File.separator + newStudyPathManager.getCurrentLessonJson());
        if (jsonExists) {
            navigateToEntry();
        } else {
            downloadZip();
        }
    }

    @Override
    public void onCheckSumFailed(String message) {
        progressDialog.dismiss();
        // Uses the parent fragment manager, unlike the other alerts, and gives up when the
        // fragment is no longer attached.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) return;
        CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(requireContext(), "Error", message)
                .setButton("Retry", "Cancel", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        // Retry reruns the checksum for the lesson JSON that startLesson stored.
                        network.startZipChecksum(requireContext(), newStudyPathManager.getCurrentLessonJson());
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
     * Writes the lesson into NewStudyPathManager before the checksum starts, because the checksum,
     * download and extract steps read the lesson JSON name back from it. The study path id is
     * reset to 0, and step holds the chosen step's id.
     */
    private void startLesson(ProMenuLesson.Data.Lesson lesson, int step, String mode) {
        newStudyPathManager.setCurrentStudyPathId(0);
        newStudyPathManager.setCurrentFlowIndex(lesson.getFlowId());
        newStudyPathManager.setCurrentLessonType(lesson.getLessonType());
        newStudyPathManager.setCurrentLessonModel(lesson.getLessonMode());
        newStudyPathManager.setCurrentLessonMode(mode);
        newStudyPathManager.setCurrentLessonTypeModel(lesson.getLessonType());
        newStudyPathManager.setCurrentLessonJson(lesson.getLessonJson());
        newStudyPathManager.setCurrentStep(step);
        newStudyPathManager.setCurrentLessonName(lesson.getLessonName());
        newStudyPathManager.setCurrentLessonDescription(lesson.getLessonDescription());
        newStudyPathManager.setCurrentShufflerLevel(lesson.getCurrentShufflerLevel());

        network.startZipChecksum(context, lesson.getLessonJson());
    }

    private void extractZip() {
        String unzipLocation = fileManager.getDownloadUnzipFolder();

        // The zip path must match the name downloadZip saves. For lesson JSON "L1" it is the
        // zipped folder followed by "/L1.zip".
        String zipFile = fileManager.getDownloadZippedFolder() + "/" + newStudyPathManager.getCurrentLessonJson() + ".zip";
        fileManager.extractZipAsync(zipFile, unzipLocation);
    }

    private void downloadZip() {
        // Saves lessonJson + ".zip" into the zipped folder; onDownloadFinish then extracts it.
        network.startDownloadRetrofit(requireContext(), newStudyPathManager.getCurrentLessonJson() + ".zip", fileManager.getDownloadZippedFolder(), newStudyPathManager.getCurrentLessonJson());
    }

    /**
     * Relaunches MainActivity on the entry page with the same level and unit keys read in
     * onCreate, then finishes the current activity.
     */
    private void navigateToEntry() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "pro_menu_entry_screen");
        bundle.putString("pro_menu_level_code", levelCode);
        bundle.putString("pro_menu_level_name", levelName);
        bundle.putInt("pro_menu_unit_id", unitId);

        startActivity(
                new Intent(requireContext(), MainActivity.class)
                        .putExtras(bundle)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        );
        requireActivity().finish();
    }

    /**
     * Same relaunch as navigateToEntry, but for the mastery test page.
     */
    private void navigateToMTPage() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "pro_menu_mt_screen");
        bundle.putString("pro_menu_level_code", levelCode);
        bundle.putString("pro_menu_level_name", levelName);
        bundle.putInt("pro_menu_unit_id", unitId);

        startActivity(
                new Intent(requireContext(), MainActivity.class)
                        .putExtras(bundle)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        );
        requireActivity().finish();
    }

    @Override
    public void onExtractFinish(String[] result) {
        // This local TAG shadows the class constant, so the result logs below use
        // "onExtractFinish" as their tag.
        String TAG = "onExtractFinish";
        Log.d(getClass().getSimpleName(), "onExtractFinish - result: " + result[0]);
        progressDialog.dismiss();

        // Code 0 means success, and navigation happens only while a listener is attached. Codes 2
        // and -1 toast and log the detail in result[1]. Any other code only dismisses the dialog.
        if (Integer.parseInt(result[0]) == 0) {
            if (listener != null) {
                navigateToEntry();
            }
        } else if (Integer.parseInt(result[0]) == 2) {
            Toast.makeText(requireContext(), "Error extracting content.", Toast.LENGTH_LONG).show();
            Log.d(TAG, "result: " + result[1]);
        } else if (Integer.parseInt(result[0]) == -1) {
            Toast.makeText(requireContext(), "Error extracting content.", Toast.LENGTH_LONG).show();
            Log.d(TAG, "result: " + result[1]);
        }
    }

    @Override
    public void onExtractStart() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // A spinner covers extraction until onExtractFinish dismisses it.
        progressDialog.setMessage(getString(R.string.message_extract));
        progressDialog.show();
    }
}
