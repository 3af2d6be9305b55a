/*
 * Loads the lesson list for the course code and unit saved in DSAPreferences, shows it as a
 * two-column grid of icons, and shows the selected lesson's name, step and thumbnail. Launching a
 * lesson runs a chain of manager callbacks. A checksum comes first, then a download of the lesson
 * zip if needed, then extraction, and finally MainActivity is started. The field idSelected is the
 * shared cursor into the response's data list that every stage reads, so it must point at a valid
 * entry before "go" is pressed. A single ProgressDialog serves every stage: each start callback
 * resets its message and shows it, and the finish or failure callbacks dismiss it.
 */
package com.belnenex.nsa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.gridlayout.widget.GridLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.MyLessonsNeoJRActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.libs.MyLessonsIcon;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.DownloadListener;
import com.belnenex.nsa.listener.ExtractListener;
import com.belnenex.nsa.listener.MyLessonsLessonListener;
import com.belnenex.nsa.listener.MyLessonsNeoJRFragmentListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.model.MyLessonsLesson;
import com.belnenex.nsa.supports.CGRect;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Registers itself as the listener for both managers, so list, checksum, download and extract
 * results all arrive through the callback methods below.
 */
public class MyLessonsLessonFragment extends Fragment implements MyLessonsLessonListener, DownloadListener, ExtractListener {
    /**
     * One dialog shared by the fetch, checksum, download and extract stages. It is not cancelable,
     * so only a callback can close it.
     */
    private ProgressDialog progressDialog;
    private Animation animShow, animHide;
    /**
     * Set in onAttach. Back navigation is reported to it, and onExtractFinish only launches the
     * lesson while it is non-null.
     */
    private MyLessonsNeoJRFragmentListener mListener;

    private View layout;
    private ImageView thumbnail;
    private ProgressBar thumbnailProgressBar;
    private NestedScrollView scrollView;
    private ImageButton buttonBack;
    private AppCompatTextView textViewLesson, textViewLessonUnit, textViewLessonName, textViewLessonStep, textViewGo, textViewNoData;
    private ImageView imageGo, imageInfo;
    private Button buttonRetry;
    private GridLayout gridLayout;
    private RelativeLayout containerGridLesson;
    private ConstraintLayout layoutGridLesson, layoutInfo;
    private LinearLayout layoutNoData;

    /**
     * The latest list response. Every index read elsewhere uses idSelected against its data list,
     * so it must stay in step with the icons built from it.
     */
    private MyLessonsLesson myLessonsLesson;

    /**
     * Icons in the same order as the data list, so position j in both refers to the same lesson.
     */
    private ArrayList<MyLessonsIcon> myLessonsIconList;
    private DownloadManager downloadManager;
    private FileManager fileManager;

    /**
     * Index of the highlighted lesson. populateItemLists resets it to 0 each time the grid is
     * rebuilt.
     */
    private int idSelected;
    private String previousFragment;
    private NewStudyPathManager newStudyPathManager;

    public void addPreviousFragmentTag(String tag) {
        previousFragment = tag;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails at attach time if the host does not implement the listener, rather than failing
        // later on a null mListener.
        if (context instanceof MyLessonsNeoJRFragmentListener) {
            mListener = (MyLessonsNeoJRFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The managers and the dialog are created here, not in onCreateView, so they survive view
        // recreation and keep this instance as their listener.
        Context context = requireContext();
        animShow = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        animHide = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        newStudyPathManager = new NewStudyPathManager(context);
        fileManager = new FileManager(context, this);
        downloadManager = new DownloadManager(this, this);

        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_my_lessons_lesson, container, false);

        textViewLesson = layout.findViewById(R.id.textViewLesson);
        textViewLessonName = layout.findViewById(R.id.textViewLessonName);
        textViewLessonUnit = layout.findViewById(R.id.textViewLessonUnit);
        textViewLessonStep = layout.findViewById(R.id.textViewLessonStep);
        textViewGo = layout.findViewById(R.id.textViewGo);
        buttonBack = layout.findViewById(R.id.buttonBack);
        layoutGridLesson = layout.findViewById(R.id.layoutGridLesson);
        layoutInfo = layout.findViewById(R.id.layoutInfo);
        containerGridLesson = layout.findViewById(R.id.containerGridLesson);
        thumbnail = layout.findViewById(R.id.thumbnail);
        imageInfo = layout.findViewById(R.id.imageInfo);
        imageGo = layout.findViewById(R.id.imageGo);
        thumbnailProgressBar = layout.findViewById(R.id.thumbnailProgressBar);
        layoutNoData = layout.findViewById(R.id.layoutNoData);
        textViewNoData = layout.findViewById(R.id.textNoData);
        buttonRetry = layout.findViewById(R.id.buttonRetry);

        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = requireContext();
        // A fetch is issued each time the view is created. The outcome arrives through
        // onGetMyLessonsLessonStart, then Success or Failed.
        downloadManager.getMyLessonsLesson(context, DSAPreferences.getMyLessonsCode(context), DSAPreferences.getMyLessonsUnit(context));

        textViewLesson.setText(context.getResources().getString(R.string.my_lessons_neo_jr_lesson_page));
        textViewLesson.setTypeface(new Fonts(context).fontMedium());
        textViewLesson.setTextSize(16);
        textViewLesson.setTextColor(context.getResources().getColor(R.color.white1));
        textViewLessonName.setTypeface(new Fonts(context).fontMedium());
        textViewLessonName.setTextSize(16);
        textViewLessonName.setTextColor(context.getResources().getColor(R.color.black1));
        // Lets the text shrink uniformly from 16sp down to 1sp in 1sp steps to fit its bounds
        // instead of overflowing.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textViewLessonName, 1, 16, 1, TypedValue.COMPLEX_UNIT_SP);
        textViewLessonUnit.setTypeface(new Fonts(context).fontMedium());
        textViewLessonUnit.setTextSize(16);
        textViewLessonUnit.setTextColor(context.getResources().getColor(R.color.black1));
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textViewLessonUnit, 1, 16, 1, TypedValue.COMPLEX_UNIT_SP);
        textViewLessonStep.setTypeface(new Fonts(context).fontMedium());
        textViewLessonStep.setTextSize(16);
        textViewLessonStep.setTextColor(context.getResources().getColor(R.color.black1));
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textViewLessonStep, 1, 16, 1, TypedValue.COMPLEX_UNIT_SP);
        textViewGo.setText(context.getResources().getString(R.string.my_lessons_neo_jr_go));
        textViewGo.setTypeface(new Fonts(context).fontBold());
        textViewGo.setTextSize(18);
        textViewGo.setTextColor(context.getResources().getColor(R.color.white1));
        textViewNoData.setText(context.getText(R.string.my_lessons_neo_jr_no_data));
        textViewNoData.setTypeface(new Fonts(context).fontMedium());
        textViewNoData.setTextSize(20);
        textViewNoData.setTextColor(context.getResources().getColor(R.color.white1));
        buttonRetry.setText(context.getText(R.string.my_lessons_neo_jr_button_retry));
        buttonRetry.setTypeface(new Fonts(context).fontBold());
        buttonRetry.setTextSize(16);
        buttonRetry.setTextColor(context.getResources().getColor(R.color.white1));

        // Asks the host to return to the unit screen.
        buttonBack.setOnClickListener(v -> mListener.onFragmentFinish(this, MyLessonsNeoJRActivity.FRAGMENT_FINISH_GOTO_UNIT, false));
        imageInfo.setOnClickListener(v -> {
            // Fades the panel in only if it is hidden, so repeated taps do not restart the
            // animation.
            if (layoutInfo.getVisibility() == View.INVISIBLE) {
                layoutInfo.startAnimation(animShow);
                layoutInfo.setVisibility(View.VISIBLE);
            }
        });
        // A click listener that does nothing makes the panel consume taps, so touches on it do not
        // reach the views beneath.
        layoutInfo.setOnClickListener(v -> {});
        imageGo.setOnClickListener(v -> {
            // Reads the lesson at idSelected. Its lesson code is stored as the current lesson JSON
            // and also names the zip that is checked below.
            String json = myLessonsLesson.getDataList().get(idSelected).getLessonCode();
            String lessonName = myLessonsLesson.getDataList().get(idSelected).getLessonName();
            String lessonDescription = myLessonsLesson.getDataList().get(idSelected).getLessonDescription();
            String lessonType = myLessonsLesson.getDataList().get(idSelected).getLessonType();
            int flowId = myLessonsLesson.getDataList().get(idSelected).getFlowId();
            int step = myLessonsLesson.getDataList().get(idSelected).getStepNo();

            // Records the chosen lesson in NewStudyPathManager before any download starts.
            newStudyPathManager.setCurrentFlowIndex(flowId);
            newStudyPathManager.setCurrentLessonJson(json);
            newStudyPathManager.setCurrentLessonName(lessonName);
            newStudyPathManager.setCurrentLessonDescription(lessonDescription);
            newStudyPathManager.setCurrentLessonType(lessonType);
            newStudyPathManager.setCurrentStep(step);
            newStudyPathManager.setCurrentLessonMode("");

            // Starts the launch chain. The result comes back in onCheckSumStart, then
            // onCheckSumFinish or onCheckSumFailed.
            downloadManager.startZipChecksum(requireContext(), json);
        });

        buttonRetry.setOnClickListener(v -> {
            // Hides the failure panel before re-fetching. The fetch start callback shows the
            // dialog again.
            buttonRetry.setVisibility(View.GONE);
            layoutNoData.setVisibility(View.GONE);
            downloadManager.getMyLessonsLesson(requireContext(), DSAPreferences.getMyLessonsCode(requireContext()), DSAPreferences.getMyLessonsUnit(requireContext()));
        });
    }

    @Override
    public void onGetMyLessonsLessonStart() {
        progressDialog.setMessage(requireContext().getResources().getString(R.string.fetching_data));
        progressDialog.show();
    }

    @Override
    public void onGetMyLessonsLessonSuccess(MyLessonsLesson res) {
        // Stored before the null check, so a null or empty response still replaces any earlier
        // data.
        myLessonsLesson = res;
        Log.d("MyLessons", "onGetMyLessonsLessonSuccess - myLessonsLesson: " + new Gson().toJson(myLessonsLesson));
        textViewLesson.setVisibility(View.VISIBLE);
        buttonBack.setVisibility(View.VISIBLE);
        // The grid panel is shown first. For an empty result, showLayoutNoData hides it again.
        layoutGridLesson.setVisibility(View.VISIBLE);
        if (res == null || res.getDataList() == null || res.getDataList().isEmpty()) {
            showLayoutNoData(requireContext().getText(R.string.my_lessons_neo_jr_no_data));
        } else {
            generateGridUnit(res.getDataList().size());
        }
        // Dismissed only after the grid has been built.
        progressDialog.dismiss();
    }

    @Override
    public void onGetMyLessonsLessonFailed(String message) {
        progressDialog.dismiss();
        textViewLesson.setVisibility(View.VISIBLE);
        buttonBack.setVisibility(View.VISIBLE);
        // The message differs from the empty case, and only this path shows the retry button.
        showLayoutNoData(requireContext().getText(R.string.my_lessons_neo_jr_load_failed));
        buttonRetry.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the grid from scratch. On a second success, the old grid is emptied and the old
     * scroll view is removed from the container, so only one scroll view is ever attached.
     */
    private void generateGridUnit(int lessonCount) {
        if (gridLayout != null) {
            gridLayout.removeAllViews();
            containerGridLesson.removeView(scrollView);
        }
        final int numberOfColumns = 2;
        // The row count rounds up. For example, 5 lessons / 2 columns = 2.5, which gives 3 rows
        // with one icon in the last row.
        final int numberOfRows = (int) Math.ceil((double) lessonCount / numberOfColumns);
        gridLayout = new GridLayout(requireContext());
        ViewGroup.LayoutParams gridLayoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gridLayout.setLayoutParams(gridLayoutParam);
        gridLayout.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        gridLayout.setColumnCount(numberOfColumns);
        gridLayout.setRowCount(numberOfRows);

        // Icons are added before the grid is wrapped in the scroll view and attached.
        populateItemLists(numberOfRows, numberOfColumns);

        scrollView = new NestedScrollView(requireContext());
        ViewGroup.LayoutParams scrollViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Leaves 15dp below the grid. With clip-to-padding on, content is not drawn into that gap.
        scrollView.setPadding(0, 0, 0, ViewUtil.dpToPx(requireContext(), 15));
        scrollView.setLayoutParams(scrollViewParams);
        scrollView.setClipToPadding(true);
        scrollView.setVerticalFadingEdgeEnabled(true);
        scrollView.addView(gridLayout);
        containerGridLesson.addView(scrollView);
    }

    /**
     * Creates one icon per lesson in list order. With two columns, GridLayout places them left to
     * right, row by row.
     */
    private void populateItemLists(int numberOfRows, int numberOfColumns) {
        Context context = requireContext();
        // Integer division runs before conversion to float. A 1080px-wide screen gives 360, and
        // 1081px also gives 360. Each icon is a square of that size.
        float buttonSize = context.getResources().getDisplayMetrics().widthPixels / 3;
        idSelected = 0;
        if (!myLessonsLesson.getDataList().isEmpty()) {
            myLessonsIconList = new ArrayList<>();
            int counter = 0;
            for (int i = 0; i < myLessonsLesson.getDataList().size(); i++) {
                if (counter == numberOfColumns) counter = 0;
                // The label shown is the lesson's own index, not its position in the list.
                int lessonNumber = myLessonsLesson.getDataList().get(i).getLessonIndex();
                String badge = myLessonsLesson.getDataList().get(i).getIcon();
                String badgeActive = myLessonsLesson.getDataList().get(i).getIconActive();
                String thumbnail = myLessonsLesson.getDataList().get(i).getThumbnail();
                MyLessonsIcon myIcon = new MyLessonsIcon(context, new CGRect(0, 0, buttonSize, buttonSize));
                // A final copy of the loop index, so each click listener captures its own
                // position.
                final int finalI = i;
                myIcon.setImageIcon(badge);
                myIcon.setPadding(
                        ViewUtil.dpToPx(context, 22),
                        ViewUtil.dpToPx(context, 12),
                        ViewUtil.dpToPx(context, 22),
                        ViewUtil.dpToPx(context, 12)
                );
                myIcon.setTextIcon(String.valueOf(lessonNumber));
                // The first lesson starts highlighted. updateThumbnail reads idSelected, which is
                // 0 at this point.
                if (i == 0) {
                    myIcon.setImageIcon(badgeActive);
                    updateThumbnail(thumbnail);
                }
                myIcon.setOnClickListener(view -> {
                    // Resets every icon to its inactive badge. This relies on the icon list and
                    // data list having the same order and length.
                    if (!myLessonsIconList.isEmpty()) {
                        for (int j = 0; j < myLessonsIconList.size(); j++) {
                            myLessonsIconList.get(j).setImageIcon(myLessonsLesson.getDataList().get(j).getIcon());
                        }
                    }
                    // Must be set before updateThumbnail, which reads its text from idSelected
                    // rather than from the url argument.
                    idSelected = finalI;
                    myIcon.setImageIcon(badgeActive);
                    updateThumbnail(thumbnail);
                });
                myLessonsIconList.add(myIcon);
                gridLayout.addView(myIcon);
                counter++;
            }
        }
    }

    /**
     * Only the image comes from the url parameter. The texts come from the entry at idSelected, so
     * callers set idSelected first.
     */
    private void updateThumbnail(String url) {
        // The description goes into the name view, and the lesson name goes into the unit view.
        textViewLessonName.setText(myLessonsLesson.getDataList().get(idSelected).getLessonDescription());
        textViewLessonUnit.setText(myLessonsLesson.getDataList().get(idSelected).getLessonName());
        textViewLessonStep.setText(requireContext().getString(R.string.my_lessons_neo_jr_step, String.valueOf(myLessonsLesson.getDataList().get(idSelected).getStepNo())));
        // The spinner hides on both success and failure. Returning false lets Glide go on to set
        // the image or the error drawable.
        thumbnailProgressBar.setVisibility(View.VISIBLE);
        Glide.with(requireContext())
                .load(url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        thumbnailProgressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        thumbnailProgressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .error(R.drawable.ic_broken_image)
                .into(thumbnail);
    }

    // Download module

    private void extractZip() {
        // Reads the zip that downloadZip saves. For lesson code <code>, the archive is <zipped
        // folder>/<code>.zip, and it is extracted into the shared unzip folder. The result arrives
        // in onExtractStart and onExtractFinish.
        String unzippedDir = fileManager.getDownloadUnzipFolder();
        Log.d("MyLessonsLessonFragment", "extractZip: " + myLessonsLesson.getDataList().get(idSelected).getLessonCode());
        fileManager.extractZipAsync(fileManager.getDownloadZippedFolder() + "/" + myLessonsLesson.getDataList().get(idSelected).getLessonCode() + ".zip", unzippedDir);
    }

    private void downloadZip() {
        // Saves <code>.zip into the zipped folder, so the file name matches the path that
        // extractZip later opens.
        downloadManager.startDownloadRetrofit(requireContext(), myLessonsLesson.getDataList().get(idSelected).getLessonCode() + ".zip", fileManager.getDownloadZippedFolder(), myLessonsLesson.getDataList().get(idSelected).getLessonCode());
    }

    /**
     * Passes the lesson's sr id as a string and marks it as a liked lesson. SINGLE_TOP lets an
     * existing MainActivity at the top of the stack receive the intent instead of a new instance
     * being created. The host activity is then finished.
     */
    private void goToEntry() {
        Intent intent = new Intent(requireContext(), MainActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("key_sr_id", String.valueOf(myLessonsLesson.getDataList().get(idSelected).getSrId()));
        bundle.putBoolean("key_is_liked_lesson", true);

        intent.putExtras(bundle).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        requireActivity().finish();
    }

    /**
     * Shared by the empty-result and failure paths. It replaces the grid panel with the message
     * panel.
     */
    private void showLayoutNoData(CharSequence text) {
        layoutGridLesson.setVisibility(View.GONE);
        layoutNoData.setVisibility(View.VISIBLE);
        textViewNoData.setText(text);
        textViewNoData.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDownloadFinish(String[] res) {
        // res[0] is a numeric status string, and only 200 continues to extraction. Anything else
        // shows a connection toast. On success the download dialog stays up, because extraction
        // reuses it.
        if (Integer.parseInt(res[0]) == 200) {
            extractZip();
        } else {
            progressDialog.dismiss();
            Toast.makeText(requireContext(), requireContext().getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDownloadStart() {
        // Replaces the checksum message. The dialog stays open through extraction.
        progressDialog.setMessage(getString(R.string.message_download));
        progressDialog.show();
    }

    @Override
    public void onDownloadCancel() {
        progressDialog.dismiss();
    }

    @Override
    public void onDownloadProgress(long progress, long total, int percentage) {}

    @Override
    public void onDownloadFailure(int requestCode, String errorMessage) {
        // Both download failure paths end the same way, with the dialog closed and a connection
        // toast.
        progressDialog.dismiss();
        Toast.makeText(requireContext(), requireContext().getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCheckSumStart() {
        // The first stage of the launch chain, started from the go button or from the retry button
        // in the error dialog.
        progressDialog.setMessage(getString(R.string.message_load));
        progressDialog.show();
    }

    @Override
    public void onCheckSumFinish(boolean isMatch) {
        progressDialog.dismiss();
        if (!isMatch) {
            Log.d("T_T_T", requireContext() + "");
            downloadZip();
        } else {
            if (FileManager.dirChecker(FileManager.getDownloadUnzipFolder(requireContext()) + File.separator + myLessonsLesson.getDataList().get(idSelected).getLessonCode())) {
                goToEntry();
            } else {
                downloadZip();
            }
        }
    }

    @Override
    public void onCheckSumFailed(String errorMessage) {
        progressDialog.dismiss();
        FragmentManager fragManager = getFragmentManager();
        if (fragManager == null) return;
        CustomAlertDialog dialog = CustomAlertDialog.newInstance(requireContext(), "Error", errorMessage).setButton("Retry", "Cancel", new CustomAlertDialogListener() {
            @Override
            public void onPositivePressed() {
                downloadManager.startZipChecksum(requireContext(), myLessonsLesson.getDataList().get(idSelected).getLessonCode());
            }

            @Override
            public void onNegativePressed() {}
        });
        if (fragManager != null) {
            dialog.show(fragManager, "custom_alert_dialog");
        }
    }

    @Override
    public void onExtractFinish(String[] res) {
        Log.d(getClass().getSimpleName(), "onExtractFinish - result: " + res[0]);
        progressDialog.dismiss();
        if (Integer.parseInt(res[0]) == 0) { //Success
            if (mListener != null) {
                goToEntry();
            }
        } else if (Integer.parseInt(res[0]) == 2) {
            Toast.makeText(requireContext(), "Error extracting content.", Toast.LENGTH_LONG).show();
            Log.d("onExtractFinish", "result: " + res[1]);
        } else if (Integer.parseInt(res[0]) == -1) {
            Toast.makeText(requireContext(), "Error extracting content.", Toast.LENGTH_LONG).show();
            Log.d("onExtractFinish", "result: " + res[1]);
        }
    }

    @Override
    public void onExtractStart() {
        // Replaces the download message on the same dialog, which onDownloadFinish left open.
        progressDialog.setMessage(getString(R.string.message_extract));
        progressDialog.show();
    }
}
