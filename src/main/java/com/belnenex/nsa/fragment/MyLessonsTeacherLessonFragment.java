/*
 * Shows a unit's teacher lessons as a three-column grid of thumbnail tiles and opens the lesson
 * the user taps. Loading starts in onViewCreated, and the result arrives in the
 * onGetMyLessonsTeacherLesson callbacks, which build the grid or show a no-data panel. Tapping a
 * tile stores that lesson's details in NewStudyPathManager and starts a zip checksum. The checksum
 * result leads to a download, then an extraction, or straight to MainActivity. The list field and
 * idSelected are the state that links a tap to the later download, checksum and extract callbacks,
 * so the list must be loaded before any tile can be tapped.
 */
package com.belnenex.nsa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.gridlayout.widget.GridLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.MyLessonsTeacherActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.DownloadListener;
import com.belnenex.nsa.listener.ExtractListener;
import com.belnenex.nsa.listener.MyLessonsTeacherFragmentListener;
import com.belnenex.nsa.listener.MyLessonsTeacherLessonListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.model.MyLessonsTeacherLesson;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.ViewUtil;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * Implements the three listener interfaces so the managers built in onCreate can report back here,
 * because the fragment passes itself into their constructors.
 */
public class MyLessonsTeacherLessonFragment extends Fragment implements
    MyLessonsTeacherLessonListener, DownloadListener, ExtractListener {

  private AppCompatTextView textViewMyLesson, textViewLevelAndUnit, textViewNoData;
  private LinearLayout layoutNoData;
  private RelativeLayout layoutContainer;
  private NestedScrollView scrollView;
  private GridLayout gridLayout;
  private ImageButton buttonBack;
  private Button buttonRetry;
  private Animation animShow, animHide;
  private View layout;

  /**
   * Stays null until the success callback. Tile taps and the checksum, download, extract and entry
   * steps all index into its data with idSelected.
   */
  private MyLessonsTeacherLesson myLessonsTeacherLesson;
  private DownloadManager downloadManager;
  private FileManager fileManager;
  private NewStudyPathManager newStudyPathManager;

  /**
   * progressDialog is reused for the fetch, checksum and extract phases. downloadProgressDialog is
   * a horizontal bar that shows byte counts during a download.
   */
  private ProgressDialog progressDialog, downloadProgressDialog;

  private MyLessonsTeacherFragmentListener mListener;
  /**
   * levelAndUnit, code and unit come from the fragment arguments and are passed on unchanged to
   * MainActivity in goToEntry.
   */
  private String levelAndUnit, code, previousFragment;
  /**
   * idSelected is written by a tile tap and read by every later callback in the open-lesson chain,
   * so it must point at the tapped lesson until that chain ends.
   */
  private int unit, idSelected;

  public void addPreviousFragmentTag(String tag) {
    previousFragment = tag;
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    if (context instanceof MyLessonsTeacherFragmentListener) {
      mListener = (MyLessonsTeacherFragmentListener) context;
    } else {
      throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments the fields keep their defaults, so the fetch runs with a null code and
    // unit 0.
    if (getArguments() != null) {
      levelAndUnit = getArguments().getString("level_and_unit");
      code = getArguments().getString("code");
      unit = getArguments().getInt("unit");
    }

    animShow = AnimationUtils.loadAnimation(requireContext(), R.anim.fade_in);
    animHide = AnimationUtils.loadAnimation(requireContext(), R.anim.fade_out);
    // The managers and dialogs need a Context and are created once here, before any view exists,
    // so onViewCreated and every callback can use them.
    downloadManager = new DownloadManager(this, this);
    newStudyPathManager = new NewStudyPathManager(requireContext());
    fileManager = new FileManager(requireContext(), this);

    progressDialog = new ProgressDialog(requireContext());
    // Non-cancelable dialogs keep the user from dismissing them while a fetch, checksum, download
    // or extract is running.
    progressDialog.setCancelable(false);
    downloadProgressDialog = new ProgressDialog(requireContext());
    downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    downloadProgressDialog.setCancelable(false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    layout = inflater.inflate(R.layout.fragment_my_lessons_teacher_lesson, container, false);

    textViewMyLesson = layout.findViewById(R.id.textViewMyLesson);
    textViewLevelAndUnit = layout.findViewById(R.id.textViewLevelAndUnit);
    layoutContainer = layout.findViewById(R.id.layoutContainer);
    layoutNoData = layout.findViewById(R.id.layoutNoData);
    textViewNoData = layout.findViewById(R.id.textNoData);
    buttonBack = layout.findViewById(R.id.buttonBack);
    buttonRetry = layout.findViewById(R.id.buttonRetry);

    return layout;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    textViewMyLesson.setText(requireContext().getResources().getString(R.string.my_lessons_neo_jr_level_page));
    textViewMyLesson.setTypeface(new Fonts(requireContext()).fontMedium());
    textViewMyLesson.setTextSize(16);
    textViewMyLesson.setTextColor(requireContext().getResources().getColor(R.color.white1));

    textViewLevelAndUnit.setText(levelAndUnit);
    textViewLevelAndUnit.setTypeface(new Fonts(requireContext()).fontMedium());
    textViewLevelAndUnit.setTextSize(16);
    textViewLevelAndUnit.setTextColor(requireContext().getResources().getColor(R.color.white1));

    textViewNoData.setText(requireContext().getText(R.string.my_lessons_neo_jr_no_data));
    textViewNoData.setTypeface(new Fonts(requireContext()).fontMedium());
    textViewNoData.setTextSize(22);
    textViewNoData.setTextColor(requireContext().getResources().getColor(R.color.white1));

    buttonRetry.setText(requireContext().getText(R.string.my_lessons_neo_jr_button_retry));
    buttonRetry.setTypeface(new Fonts(requireContext()).fontBold());
    buttonRetry.setTextSize(22);
    buttonRetry.setTextColor(requireContext().getResources().getColor(R.color.white1));

    // Back asks the host to return to the level screen.
    buttonBack.setOnClickListener(v -> mListener.onFragmentFinish(this, MyLessonsTeacherActivity.FRAGMENT_FINISH_GOTO_LEVEL, false));
    // Retry hides the error panel and the button before fetching again, and the start callback
    // shows the progress dialog again.
    buttonRetry.setOnClickListener(v -> {
      buttonRetry.setVisibility(View.GONE);
      layoutNoData.setVisibility(View.GONE);
      downloadManager.getMyLessonsTeacherLesson(requireContext(), code, unit);
    });
    // Runs each time a view is created, so a recreated view always reloads the list.
    downloadManager.getMyLessonsTeacherLesson(requireContext(), code, unit);
  }

  @Override
  public void onDownloadFinish(String[] response) {
    downloadProgressDialog.dismiss();
    if(Integer.parseInt(response[0]) == HttpURLConnection.HTTP_OK) {
      extractZip();
    } else {
      Toast.makeText(requireContext(), requireContext().getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onDownloadStart() {
    downloadProgressDialog.setMessage(getString(R.string.message_download));
    downloadProgressDialog.show();
  }

  @Override
  public void onDownloadCancel() {
    downloadProgressDialog.dismiss();
  }

  @Override
  public void onDownloadFailure(int failure, String reason) {
    downloadProgressDialog.dismiss();
    Log.d("onDownloadFailure", "failure: " + failure + " | reason: " + reason);
    Toast.makeText(requireContext(), requireContext().getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
  }

  @Override
  public void onDownloadProgress(long progress, long total, int percent) {
    // The label shows downloaded and total bytes. The percent goes straight into the dialog, whose
    // default maximum is 100.
    downloadProgressDialog.setProgressNumberFormat(AppUtil.bytesToStr(progress) + "/" + AppUtil.bytesToStr(total));
    downloadProgressDialog.setProgress(percent);
  }

  @Override
  public void onCheckSumStart() {
    progressDialog.setMessage(getString(R.string.message_load));
    progressDialog.show();
  }

  @Override
  public void onCheckSumFinish(boolean success) {
    progressDialog.dismiss();
    if(!success) {
      Log.d("T_T_T", requireContext() + "");
      downloadZip();
    }else {
      String folderPath = FileManager.getDownloadUnzipFolder(requireContext()) + File.separator + myLessonsTeacherLesson.getData().get(idSelected).getLessonCode();
      if (FileManager.dirChecker(folderPath)) {
        goToEntry();
      } else {
        downloadZip();
      }
    }
  }

  @Override
  public void onCheckSumFailed(String error) {
    progressDialog.dismiss();
    FragmentManager manager = getFragmentManager();
    if (manager == null) return;
    CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(requireContext(), "Error", error).setButton("Retry", "Cancel", new CustomAlertDialogListener() {
      @Override
      public void onPositivePressed() {
        downloadManager.startZipChecksum(requireContext(), myLessonsTeacherLesson.getData().get(idSelected).getLessonCode());
      }
      @Override
      public void onNegativePressed() {

      }
    });
    if(manager != null) {
      customAlertDialog.show(manager, "custom_alert_dialog");
    }
  }

  @Override
  public void onExtractFinish(String[] result) {
    String LOG_TAG = getClass().getSimpleName();
    Log.d(LOG_TAG, "onExtractFinish - result: " + result[0]);
    progressDialog.dismiss();

    if(Integer.parseInt(result[0]) == 0) {
      if (mListener != null) {
        goToEntry();
      }
    } else if(Integer.parseInt(result[0]) == 2) {
      Toast.makeText(requireContext(), "Error extracting content.", Toast.LENGTH_LONG).show();
      Log.d("onExtractFinish", "result: " + result[1]);
    } else if(Integer.parseInt(result[0]) == -1){
      Toast.makeText(requireContext(), "Error extracting content.", Toast.LENGTH_LONG).show();
      Log.d("onExtractFinish", "result: " + result[1]);
    }
  }

  @Override
  public void onExtractStart() {
    progressDialog.setMessage(getString(R.string.message_extract));
    progressDialog.show();
  }

  @Override
  public void onDestroyView() {
    progressDialog.dismiss();
    super.onDestroyView();
  }

  @Override
  public void onGetMyLessonsTeacherLessonStart() {
    progressDialog.setMessage(requireContext().getString(R.string.fetching_data));
    progressDialog.show();
  }

  @Override
  public void onGetMyLessonsTeacherLessonSuccess(MyLessonsTeacherLesson data) {
    if (getView() == null) {
      return;
    }
    textViewMyLesson.setVisibility(View.VISIBLE);
    textViewLevelAndUnit.setVisibility(View.VISIBLE);
    buttonBack.setVisibility(View.VISIBLE);
    mListener.onFragmentViewCreated();
    myLessonsTeacherLesson = data;
    if(data == null) {
      showLayoutNoData(requireContext().getText(R.string.my_lessons_neo_jr_no_data));
    } else {
      generateGridUnit(data.getData().size());
    }
    progressDialog.dismiss();
  }

  @Override
  public void onGetMyLessonsTeacherLessonFailed(String error) {
    if (getView() == null) {
      return;
    }
    progressDialog.dismiss();
    textViewMyLesson.setVisibility(View.VISIBLE);
    buttonBack.setVisibility(View.VISIBLE);
    showLayoutNoData(requireContext().getText(R.string.my_lessons_neo_jr_load_failed));
    buttonRetry.setVisibility(View.VISIBLE);
  }

  /**
   * Removes any earlier grid and its scroll view first, so a retry replaces the grid instead of
   * stacking a second one. Rows are the size divided by three, rounded up: 7 lessons give ceil(7 /
   * 3.0) = 3 rows, and 0 lessons give 0 rows and no tiles.
   */
  private void generateGridUnit(int size) {
    int columnCount = 3;
    if(gridLayout != null) {
      gridLayout.removeAllViews();
      layoutContainer.removeView(scrollView);
    }

    int rowCount = (int) Math.ceil(size / (double) columnCount);

    gridLayout = new GridLayout(requireContext());
    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    gridLayout.setLayoutParams(layoutParams);
    gridLayout.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
    gridLayout.setColumnCount(columnCount);
    gridLayout.setRowCount(rowCount);

    populateItemLists(rowCount, columnCount);
    ViewGroup.LayoutParams layoutParams1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    scrollView = new NestedScrollView(requireContext());
    // Bottom padding of 15 dp keeps the last row clear of the container edge.
    scrollView.setPadding(0, 0, 0, ViewUtil.dpToPx(requireContext(), 15));
    scrollView.setLayoutParams(layoutParams1);
    scrollView.setClipToPadding(true);
    scrollView.setVerticalFadingEdgeEnabled(true);
    scrollView.addView(gridLayout);

    layoutContainer.addView(scrollView);
  }

  /**
   * Each square tile is one third of the screen width, for example 1080 px gives 360 px tiles.
   * Cells fill left to right, and the column wraps at columnCount, so with three columns items 0
   * to 2 go in row 0 and item 3 starts row 1 at column 0.
   */
  private void populateItemLists(int rowCount, int columnCount) {
    int widthScreen = requireContext().getResources().getDisplayMetrics().widthPixels;
    int padding = 20, rowIndex = 0, columnIndex = 0;

    int size = widthScreen/3;

    if(!myLessonsTeacherLesson.getData().isEmpty()) {
      for (int i = 0; i < myLessonsTeacherLesson.getData().size(); i++) {

        if (columnIndex == columnCount) {
          rowIndex++;
          columnIndex = 0;
        }

        // Children are added in this stacking order: thumbnail, spinner, overlay, text panel and
        // info button last, so the info button sits on top.
        final FrameLayout mItem = new FrameLayout(requireContext());
        mItem.setPadding(padding, padding, padding, padding);

        ImageView imgInfo = new ImageView(requireContext());
        imgInfo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        imgInfo.setImageResource(R.drawable.ic_mylesson_info);
        imgInfo.setPadding(padding, padding, padding, padding);
        // The text panel and overlay start visible. The info toggle reads the panel's visibility
        // to decide whether to hide or show both.
        imgInfo.setVisibility(View.INVISIBLE);

        final ProgressBar progressBar = new ProgressBar(requireContext(), null, android.R.attr.progressBarStyle);
        progressBar.getIndeterminateDrawable().setColorFilter(requireContext().getResources().getColor(R.color.neo_light_blue), PorterDuff.Mode.MULTIPLY);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(layoutParams);
        progressBar.setVisibility(View.VISIBLE);

        ImageView image = new ImageView(requireContext());
        image.setBackground(requireContext().getResources().getDrawable(R.drawable.bg_teacher_lesson_item));
        String url = myLessonsTeacherLesson.getData().get(i).getThumbnail();
        // Loads the thumbnail with corners rounded by 36 px. The listener hides the spinner on
        // success or failure, and returning false lets Glide still set the image or the
        // broken-image fallback.
        Glide
            .with(this)
            .load(url)
          .apply(RequestOptions.bitmapTransform(new RoundedCorners(36)))
            .listener(new RequestListener<Drawable>() {
              @Override
              public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
              }

              @Override
              public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
              }
            })
            .error(R.drawable.ic_broken_image)
            .into(image);

        final RelativeLayout layout = generateDetailInfo(
            myLessonsTeacherLesson.getData().get(i).getLessonName(),
            myLessonsTeacherLesson.getData().get(i).getLessonDescription()
        );

        // Explicit row and column specs put each tile in the cell computed above, instead of
        // relying on the order in which tiles are added.
        GridLayout.LayoutParams iLayoutParams = new GridLayout.LayoutParams();
        iLayoutParams.width = size;
        iLayoutParams.height = size;
        iLayoutParams.setGravity(Gravity.CENTER);
        iLayoutParams.columnSpec = GridLayout.spec(columnIndex);
        iLayoutParams.rowSpec = GridLayout.spec(rowIndex);
        mItem.setLayoutParams(iLayoutParams);

        final ImageView overLay = new ImageView(requireContext());
        overLay.setBackground(requireContext().getResources().getDrawable(R.drawable.bg_teacher_lesson_item));

        mItem.addView(image);
        mItem.addView(progressBar);
        mItem.addView(overLay);
        mItem.addView(layout);
        mItem.addView(imgInfo);

        imgInfo.setOnClickListener(view -> {
              if (layout.getVisibility() == View.VISIBLE) {
                hideLayoutInfo(layout, overLay);
              } else {
                showLayoutInfo(layout, overLay);
              }
            }
        );

        // An effectively final copy of i, so the click lambda can capture it.
        int selectedIndex = i;
        // Stores the tapped lesson's flow, code, name, description, type and step, with an empty
        // mode, in the study path manager, then starts the checksum that drives the rest of the
        // open-lesson chain.
        mItem.setOnClickListener(view -> {
          idSelected = selectedIndex;
          String lessonCode = myLessonsTeacherLesson.getData().get(idSelected).getLessonCode();
          String lessonName = myLessonsTeacherLesson.getData().get(idSelected).getLessonName();
          String lessonDescription = myLessonsTeacherLesson.getData().get(idSelected).getLessonDescription();
          String lessonType = myLessonsTeacherLesson.getData().get(idSelected).getLessonType();
          int flowId = myLessonsTeacherLesson.getData().get(idSelected).getFlowId();
          int stepNo = myLessonsTeacherLesson.getData().get(idSelected).getStepNo();

          newStudyPathManager.setCurrentFlowIndex(flowId);
          newStudyPathManager.setCurrentLessonJson(lessonCode);
          newStudyPathManager.setCurrentLessonName(lessonName);
          newStudyPathManager.setCurrentLessonDescription(lessonDescription);
          newStudyPathManager.setCurrentLessonType(lessonType);
          newStudyPathManager.setCurrentStep(stepNo);
          newStudyPathManager.setCurrentLessonMode("");

          downloadManager.startZipChecksum(requireContext(), lessonCode);
        });

        // Widths are only known after layout, so the info button is placed at the tile's right
        // edge here. For a 360 px tile and an 80 px button, x = 360 - 20 - 80 = 260. The listener
        // removes itself, so this runs once.
        mItem.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          public void onGlobalLayout() {
            int margin = 20;
            imgInfo.setX((mItem.getWidth() - margin) - imgInfo.getWidth());

            Log.d("MyLessons", "onGlobalLayout - info width: " + imgInfo.getWidth() + " | params: " + imgInfo.getLayoutParams().width + " | measure: " + imgInfo.getMeasuredWidth());
            Log.d("MyLessons", "onGlobalLayout - mItem width: " + mItem.getWidth() + " | params: " + mItem.getLayoutParams().width + " | measure: " + mItem.getMeasuredWidth());

            mItem.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          }
        });

        gridLayout.addView(mItem);

        columnIndex++;
      }
    }
  }

  /**
   * Builds the panel for a tile, with the name ending at the vertical centre and the description
   * starting there, both centred horizontally. Text auto-sizes between 1 and 16 sp in 1 sp steps
   * to fit its one or two lines.
   */
  private RelativeLayout generateDetailInfo(String level, String description) {
    RelativeLayout mLayout = new RelativeLayout(requireContext());
    int padding = 20;
    mLayout.setPadding(padding, padding, padding, padding);

    final AppCompatTextView textViewName = new AppCompatTextView(requireContext());
    final AppCompatTextView textViewDescription = new AppCompatTextView(requireContext());

    textViewName.setText(level);
    textViewName.setMaxLines(1);
    textViewName.setTextSize(16);
    textViewName.setTextColor(getResources().getColor(R.color.black1));
    textViewName.setTypeface(new Fonts(requireContext()).fontBold());
    textViewName.setGravity(Gravity.CENTER);
    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
        textViewName, 1, 16, 1, TypedValue.COMPLEX_UNIT_SP
    );

    textViewDescription.setText(description);
    textViewDescription.setMaxLines(2);
    textViewDescription.setTextSize(16);
    textViewDescription.setTextColor(getResources().getColor(R.color.black1));
    textViewDescription.setTypeface(new Fonts(requireContext()).fontMedium());
    textViewDescription.setGravity(Gravity.CENTER);
    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
        textViewDescription, 1, 16, 1, TypedValue.COMPLEX_UNIT_SP
    );

    mLayout.addView(textViewName);
    mLayout.addView(textViewDescription);

    mLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      public void onGlobalLayout() {
        // For example, a panel 300 px high with a 40 px name puts the name at y = 110 and the
        // description at y = 150. The listener removes itself after this first pass.
        textViewName.setX((mLayout.getWidth()/2f) - (textViewName.getWidth()/2f));
        textViewName.setY((mLayout.getHeight()/2f) - textViewName.getHeight());
        textViewDescription.setX((mLayout.getWidth()/2f) - (textViewDescription.getWidth()/2f));
        textViewDescription.setY((mLayout.getHeight()/2f));

        mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
    });
    return mLayout;
  }

  private void extractZip() {
    // Unzips the selected lesson's zip, found in the zipped folder as the lesson code plus ".zip",
    // into the unzip folder. Progress and results come back through the extract callbacks, since
    // the FileManager was built with this fragment as its listener.
    String outputFolder = fileManager.getDownloadUnzipFolder();
    Log.d("MyLessonsLessonFragment", "extractZip: " + myLessonsTeacherLesson.getData().get(idSelected).getLessonCode());
    fileManager.extractZipAsync(fileManager.getDownloadZippedFolder() + "/" + myLessonsTeacherLesson.getData().get(idSelected).getLessonCode() + ".zip", outputFolder);
  }

  private void downloadZip() {
    // Saves the download as the lesson code plus ".zip" in the zipped folder, the same path
    // extractZip later reads.
    String lessonCode = myLessonsTeacherLesson.getData().get(idSelected).getLessonCode();
    downloadManager.startDownloadRetrofit(requireContext(), lessonCode + ".zip", fileManager.getDownloadZippedFolder(),
        myLessonsTeacherLesson.getData().get(idSelected).getLessonCode());
  }

  private void goToEntry() {
    // Passes the lesson's sr id as a string, a liked-lesson flag set to true and this screen's own
    // arguments. The host activity is then finished, so Back does not return to this grid.
    Bundle bundle = new Bundle();
    bundle.putString("key_sr_id", String.valueOf(myLessonsTeacherLesson.getData().get(idSelected).getSrId()));
    bundle.putBoolean("key_is_liked_lesson", true);
    bundle.putString("level_and_unit", levelAndUnit);
    bundle.putString("code", code);
    bundle.putInt("unit", unit);
    startActivity(new Intent(requireContext(), MainActivity.class)
        .putExtras(bundle)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    );
      requireActivity().finish();
  }

  /**
   * Visibility is set before each fade starts. The two shared Animation instances are reused by
   * every tile.
   */
  private void showLayoutInfo(View... views) {
    for (View v : views) {
      v.setVisibility(View.VISIBLE);
      v.startAnimation(animShow);
    }
  }

  private void hideLayoutInfo(View... views) {
    for (View v : views) {
      v.setVisibility(View.INVISIBLE);
      v.startAnimation(animHide);
    }
  }

  private void showLayoutNoData(CharSequence text) {
    // Shows the panel and sets its message. Callers decide separately whether the retry button is
    // shown.
    layoutNoData.setVisibility(View.VISIBLE);
    textViewNoData.setText(text);
    textViewNoData.setVisibility(View.VISIBLE);
  }
}
