/*
 * Shows a three-column grid of review lessons and launches a tapped lesson by checking,
 * downloading and extracting its zip. The host must be MainActivity, implementing
 * FragmentListener. onAttach stores the context that onCreate uses to build the managers,
 * onViewCreated requests the review data, and the success callback builds the header, grid and
 * listeners in that order. DownloadManager and FileManager report back through the listener
 * methods at the bottom, which branch on DownloadManager's current download or checksum tag to
 * pick the next step. The fields dataList and indexSelected tie a tapped cell to the callbacks
 * that arrive later. Users whose type is "menu" use the pro-menu request and return to
 * ProMenuActivity instead of the home screen.
 */
package com.belnenex.nsa.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.gridlayout.widget.GridLayout;

import com.bumptech.glide.Glide;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.ProMenuActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.CertificationTestReviewListener;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.DownloadListener;
import com.belnenex.nsa.listener.ExtractListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.StudyPathManager;
import com.belnenex.nsa.model.CertificationTestReview;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.PermissionRequestUtil;
import com.belnenex.nsa.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for its own DownloadManager and FileManager, so every progress, checksum,
 * extract and review callback below is driven by requests this fragment started.
 */
public class ReviewListFragment extends Fragment implements DownloadListener, ExtractListener, CertificationTestReviewListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private View view;
    private Context context;
    private FragmentListener mListener;
    private Fonts fonts;
    /**
     * The value "summary" hides the back button. createHeader reads this value only once the
     * review data arrives, so the tag must be set before then.
     */
    private String previousFragment = "";
    /**
     * Set only for "menu" users when arguments were passed. The same bundle is later sent as
     * extras to ProMenuActivity with an added "page" entry.
     */
    private Bundle proMenuBundle;
    DsaUserData.UserDetails userDetails;
    /**
     * Level code sent with the pro-menu review request, read from the "pro_menu_level_code"
     * argument.
     */
    private String levelCode;

    private RelativeLayout relativeLayout, neoHeader;
    private GridLayout gridLayout;
    /**
     * Per-lesson view lists filled by populateItemLists. imageGreyOut gets three entries per
     * lesson (overlay, checkmark, info overlay), so its positions do not match lesson indexes.
     */
    private ArrayList<FrameLayout> mItems = new ArrayList<>();
    private ArrayList<RelativeLayout> imageDetailInfo = new ArrayList<>();
    private ArrayList<View> imageItem = new ArrayList<>(), imageClicked = new ArrayList<>(), imageGreyOut = new ArrayList<>();
    private ArrayList<View> imageInfo = new ArrayList<>();
    private ArrayList<View> imageDelete = new ArrayList<>();
    private ViewUtil viewUtil;

    private ImageView previousButton;
    private AppCompatTextView editButton;

    private Animation animShow, animHide;
    private CustomAlertDialog customAlertDialog, retryRequestDialog, checksumFailedDialog;

    private NewStudyPathManager newStudyPathManager;
    private DownloadManager downloadManager;
    private ProgressDialog progressDialog;
    private String dsaFlowUrl = "";
    private CertificationTestReview certificationTestReview;
    private CustomAlertDialog certTestReviewFailedDialog;

    /**
     * Position in dataList of the lesson last tapped. downloadZip, extractZip, the lesson-zip
     * checksum branch and the checksum retry all read it.
     */
    private int indexSelected;
    private FileManager fileManager;
    private MainActivity mainActivity;
    private List<CertificationTestReview.Data.Lessons> dataList;
    private DisplayMetrics displayMetrics;
    /**
     * Filled by initPermissionRequest. The rejected count is also shown in the retry dialog text.
     */
    public ArrayList<String> permissionsToRequest;
    public ArrayList<String> permissionsRejected;
    private PermissionRequestUtil permissionRequestUtil;

    public ReviewListFragment() {
        // Required empty public constructor
    }

    /**
     * Only stores the tag. It takes effect if it is called before createHeader runs in the review
     * success callback.
     */
    public void addPreviousFragmentTag(String tag){
        Log.d("PREVIOUS", "previousFragmentTag: " + tag);
        previousFragment = tag;
    }

    /**
     * Stores both strings in the fragment arguments bundle. onCreate reads them back, together
     * with any pro-menu level code placed in the same bundle.
     */
    public static ReviewListFragment newInstance(String param1, String param2) {
        ReviewListFragment fragment = new ReviewListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(context);
        // A non-cancelable dialog keeps the user from dismissing it while a fetch, checksum,
        // download or extract is running.
        progressDialog.setCancelable(false);
        userDetails = DSAPreferences.getUserDetails(context);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            // Pro-menu mode needs both arguments and a user type of "menu", compared ignoring
            // case. Otherwise proMenuBundle and levelCode stay null.
            if(userDetails != null && userDetails.acl.dsa.type != null && userDetails.acl.dsa.type.equalsIgnoreCase("menu")) {
                proMenuBundle = getArguments();
                levelCode = proMenuBundle.getString("pro_menu_level_code");
            }
        }

        // The grid's cell size comes from the display width, so a landscape start is switched to
        // portrait on the host activity.
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        fileManager = new FileManager(context, this);
        permissionRequestUtil = new PermissionRequestUtil(context);
        newStudyPathManager = new NewStudyPathManager(context);
        // The fragment is passed for both arguments, so the review, download and checksum
        // callbacks all arrive back in this class.
        downloadManager = new DownloadManager(this, this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_review_list, container, false);
        relativeLayout = view.findViewById(R.id.layoutReviewList);
        viewUtil = new ViewUtil();

        animShow = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        animHide = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        // Picks the host background from the user's certificate plan.
        customBackground();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(userDetails.acl.dsa.type != null && userDetails.acl.dsa.type.equalsIgnoreCase("menu")) {
            downloadManager.getProMenuCTPageReview(context, levelCode);
        } else {
            downloadManager.getCertTestReview(context);
        }


    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        fonts = new Fonts(context);
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Builds three views in relativeLayout: a back button on the left, a centred title, and an
     * edit button on the right that starts invisible. All sizes and margins are percentages taken
     * from viewUtil.
     */
    private void createHeader() {
        //Previous Button
        previousButton = new ImageView(context);
        int prevDim = (int) viewUtil.getWidthPercent(8);
        int prevPad = (int) viewUtil.getWidthPercent(1);
        RelativeLayout.LayoutParams prevIb = new RelativeLayout.LayoutParams(prevDim, prevDim);
        prevIb.setMargins((int) viewUtil.getWidthPercent(7), (int) viewUtil.getHeightPercent(3), 0, 0);
        TypedValue outValue = new TypedValue();
        // Resolves the borderless ripple attribute once. outValue is reused as the background for
        // the title and the edit button.
        context.getTheme().resolveAttribute(zendesk.support.R.attr.selectableItemBackgroundBorderless, outValue, true);
        previousButton.setBackgroundResource(outValue.resourceId);
        previousButton.setLayoutParams(prevIb);
        previousButton.setPadding(prevPad, prevPad, prevPad, prevPad);
        previousButton.setImageResource(R.drawable.ic_back);
        // INVISIBLE rather than GONE, so the button still takes its space and the title layout
        // does not shift.
        if(previousFragment.equals("summary")) {
            previousButton.setVisibility(View.INVISIBLE);
        }
        relativeLayout.addView(previousButton);

        //Title
        {
            neoHeader = new RelativeLayout(context);
            RelativeLayout.LayoutParams neoIb = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            neoIb.setMargins(0, (int) viewUtil.getHeightPercent(3), 0, 0);
            neoIb.addRule(RelativeLayout.CENTER_HORIZONTAL);
            neoHeader.setLayoutParams(neoIb);

            TextView neo = new TextView(context);
            RelativeLayout.LayoutParams neoRl = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            neoRl.addRule(RelativeLayout.ALIGN_BASELINE);
            neo.setText("Review Lessons");
            neo.setTextColor(context.getResources().getColor(R.color.white1));
            neo.setTypeface(fonts.fontMedium());
            neo.setTextSize(24);
            neo.setBackgroundResource(outValue.resourceId);
            neo.setLayoutParams(neoRl);

            neoHeader.addView(neo);
            relativeLayout.addView(neoHeader);
        }

        //Edit button
        editButton = new AppCompatTextView(context);
        int editHeight = (int) viewUtil.getWidthPercent(8);
        int extraPadding = (int) viewUtil.getWidthPercent(1.8f);
        RelativeLayout.LayoutParams editRL = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, editHeight);
        editRL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        editRL.setMargins(0, (int) viewUtil.getHeightPercent(3), (int) viewUtil.getWidthPercent(7), 0);
        editButton.setTypeface(fonts.fontRegular());
        editButton.setTextColor(context.getResources().getColor(R.color.white1));
        editButton.setText("Edit");
        editButton.setTextSize(20);
        editButton.setBackgroundResource(outValue.resourceId);
        editButton.setPadding(extraPadding, 0, extraPadding, 0);
        editButton.setGravity(Gravity.CENTER);
        editButton.setLayoutParams(editRL);
        editButton.setVisibility(View.INVISIBLE);
        relativeLayout.addView(editButton);
    }

    /**
     * Removes any earlier grid first, so a second successful fetch replaces the cells instead of
     * stacking a new grid on the old one.
     */
    private void generateGridContent() {
        if(gridLayout != null) {
            gridLayout.removeAllViews();
            relativeLayout.removeView(gridLayout);
        }
        gridLayout = new GridLayout(context);
        ViewGroup.LayoutParams gridLp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gridLayout.setLayoutParams(gridLp);
        gridLayout.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        gridLayout.setColumnCount(3);
        gridLayout.setRowCount(4);
        // The cells are placed by explicit row and column specs computed in populateItemLists.
        populateItemLists(4, 3);

        relativeLayout.addView(gridLayout);
        // Must run after the grid is added, because its layout listener moves the grid relative to
        // the header.
        manageLayout();
    }

    /**
     * Places lesson i at row i/3 and column i%3 by counting col up and wrapping it at columnCount.
     * For example, lesson 4 reaches col 3 after lesson 2, resets to column 0 on row 1, then moves
     * to column 1. An empty or null lesson list leaves the grid with no cells.
     */
    private void populateItemLists(int rowCount, int columnCount) {
        int col = 0;
        int row = 0;

        //get window size
        displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // Each cell is a square one third of the screen width. For example, 1080 px wide gives 360
        // x 360 px cells, before the 20 px inner padding.
        int widthPerCell = width / 3;

        imageItem.clear();
        imageGreyOut.clear();
        imageDelete.clear();

        // Kept in a field so the click handlers and later callbacks can look up a lesson by index.
        dataList = certificationTestReview.getData().getLessons();
        if(dataList!=null && dataList.size()>0) {
            for (int i = 0; i < dataList.size(); i++) {
                if (col == columnCount) {
                    col = 0;
                    row++;
                }

                FrameLayout mItem = new FrameLayout(context);
                mItem.setPadding(20, 20, 20, 20);
                //init detailInfo rl
                RelativeLayout imgDetailInfo = generateDetailInfo(dataList.get(i).getLessonName(), dataList.get(i).getLessonDescription(), "Step "+dataList.get(i).getStepNo());
                imgDetailInfo.setVisibility(View.INVISIBLE);
                imageDetailInfo.add(imgDetailInfo);

                ImageView imgItem = new ImageView(context);
                String urlPath = dataList.get(i).getThumbnail();
                Log.d("ReviewLessonList", "populateItemLists - urlPath: " + urlPath);
                // Glide loads the thumbnail asynchronously and ties the request to this fragment's
                // lifecycle.
                Glide.with(this).load(urlPath).into(imgItem);
                imgItem.setBackgroundColor(context.getResources().getColor(R.color.white1));
                imageItem.add(imgItem);

                // A transparent view placed above the thumbnail and overlays. It receives taps on
                // the cell, while the delete and info icons are added after it and so sit on top
                // of it.
                ImageView imgClick = new ImageView(context);
                imgClick.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                imageClicked.add(imgClick);

                ImageView imgGreyOut = new ImageView(context);
                imgGreyOut.setBackgroundColor(context.getResources().getColor(R.color.white_70));
                imgGreyOut.setVisibility(View.INVISIBLE);
                imageGreyOut.add(imgGreyOut);

                ImageView imgCheckmark = new ImageView(context);
                imgCheckmark.setVisibility(View.INVISIBLE);
                ViewGroup.LayoutParams vgl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                imgCheckmark.setLayoutParams(vgl);
                imgCheckmark.setImageResource(R.drawable.check_mark_big);
                imgCheckmark.setPadding(20, 20, 20, 20);
                imageGreyOut.add(imgCheckmark);

                ImageView imgInfoLessonGreyOut = new ImageView(context);
                imgInfoLessonGreyOut.setBackgroundColor(context.getResources().getColor(R.color.white_30));
                imgInfoLessonGreyOut.setVisibility(View.INVISIBLE);
                imageGreyOut.add(imgInfoLessonGreyOut);

                ImageView imgDelete = new ImageView(context);
                ViewGroup.LayoutParams delLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                imgDelete.setLayoutParams(delLp);
                imgDelete.setImageResource(R.drawable.ic_mylesson_delete);
                imgDelete.setPadding(20, 20, 20, 20);
                imgDelete.setVisibility(View.INVISIBLE);
                imageDelete.add(imgDelete);

                ImageView imgInfo = new ImageView(context);
                ViewGroup.LayoutParams infoLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                imgInfo.setLayoutParams(infoLp);
                imgInfo.setImageResource(R.drawable.ic_mylesson_info);
                imgInfo.setPadding(20, 20, 20, 20);
                imageInfo.add(imgInfo);

                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                lp.width = widthPerCell;
                lp.height = widthPerCell;
                lp.setGravity(Gravity.CENTER);
                lp.columnSpec = GridLayout.spec(col);
                lp.rowSpec = GridLayout.spec(row);

                // FrameLayout draws later children on top, so this order sets the stacking:
                // thumbnail, played overlay, checkmark, info overlay, detail panel, tap catcher,
                // then the delete and info icons.
                mItem.setLayoutParams(lp);
                mItem.addView(imgItem);
                mItem.addView(imgGreyOut);
                mItem.addView(imgCheckmark);
                mItem.addView(imgInfoLessonGreyOut);
                mItem.addView(imgDetailInfo);
                mItem.addView(imgClick);
                mItem.addView(imgDelete);
                mItem.addView(imgInfo);

                mItems.add(mItem);

                // A non-empty played date marks the lesson as done by showing the white overlay
                // and the centred checkmark.
                if(!dataList.get(i).getDatePlayed().equals("")) {
                    imgGreyOut.setVisibility(View.VISIBLE);
                    imgCheckmark.setVisibility(View.VISIBLE);
                    imgGreyOut.setClickable(true);
                }

                ImageView finalImgInfo = imgInfo;
                ImageView finalImgDelete = imgDelete;

                // Copies the loop index into a local variable, which the anonymous listeners below
                // capture.
                int id = i;

                ViewTreeObserver vto = mItem.getViewTreeObserver();
                // The icons can only be placed after measurement gives real sizes. Delete goes
                // top-right, info bottom-right, and the checkmark at the centre. For example, a
                // 360 px cell and a 100 px checkmark give x = 180 - 50 = 130. The listener removes
                // itself, so this placement runs once.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        finalImgDelete.setX(mItem.getWidth() - (finalImgDelete.getWidth() + viewUtil.getWidthPercent(0.8f)));
                        finalImgDelete.setY(imgItem.getY() + viewUtil.getHeightPercent(0.2f));

                        finalImgInfo.setX(mItem.getWidth() - (finalImgInfo.getWidth() + viewUtil.getHeightPercent(0.8f)));
                        finalImgInfo.setY(mItem.getHeight() - (finalImgInfo.getHeight() + viewUtil.getHeightPercent(0.8f)));

                        imgCheckmark.setX((mItem.getWidth()/2f) - (imgCheckmark.getWidth()/2f));
                        imgCheckmark.setY((imgItem.getHeight()/2f) - (imgCheckmark.getHeight()/2f));

                        Log.d("ReviewLessonList", "onGlobalLayout - mItem: " + mItem.getWidth() +" vs param: "+ mItem.getLayoutParams().width);
                        Log.d("ReviewLessonList", "onGlobalLayout - imgDelete: " + finalImgDelete.getWidth()+ " vs param: "+ finalImgDelete.getLayoutParams().width);
                        Log.d("ReviewLessonList", "onGlobalLayout - imgInfo: " + finalImgInfo.getWidth()+ " vs param: "+ finalImgInfo.getLayoutParams().width);


                        mItem.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    }
                });

                gridLayout.addView(mItem);

                // Records the tapped lesson as indexSelected.
                imgDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        indexSelected = id;
                        ArrayList<Integer> selectedItem = new ArrayList<>();
                        selectedItem.add(dataList.get(id).getSrId());
                    }
                });

                imgClick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String lessonCode = "";
                        String lessonName = "";
                        String lessonDescription = "";
                        String lessonType = "";
                        int stepNo = 0;
                        // A cell starts a lesson only while its delete icon is hidden. Delete
                        // icons start hidden, so a tap launches the lesson.
                        if (finalImgDelete.getVisibility() == View.INVISIBLE) {
                            lessonCode = dataList.get(id).getLessonCode();
                            lessonName = dataList.get(id).getLessonName();
                            lessonDescription = dataList.get(id).getLessonDescription();
                            lessonType = dataList.get(id).getLessonType();
                            stepNo = dataList.get(id).getStepNo();
                            indexSelected = id;
                            // Resets the flow index and stores the lesson's code, name,
                            // description, step and type on the study path manager before the
                            // checksum chain can finish the fragment.
                            newStudyPathManager.setCurrentFlowIndex(0);
                            newStudyPathManager.setCurrentLessonJson(lessonCode);
                            newStudyPathManager.setCurrentLessonName(lessonName);
                            newStudyPathManager.setCurrentLessonDescription(lessonDescription);
                            newStudyPathManager.setCurrentStep(stepNo);
                            newStudyPathManager.setCurrentLessonType(lessonType);
                            // Starts the lesson-zip check. Its result arrives in onCheckSumFinish
                            // under "checksum_lesson_zip", which then finishes the fragment or
                            // downloads the zip.
                            downloadManager.startZipChecksum(context, lessonCode);
                        }
                    }
                });

                // Toggles the detail panel and its 30% white overlay together with the fade
                // animations. Each tap flips the state based on the panel's current visibility.
                imgInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (imgDetailInfo.getVisibility() == View.INVISIBLE) {
                            imgDetailInfo.startAnimation(animShow);
                            imgDetailInfo.setVisibility(View.VISIBLE);
                            imgInfoLessonGreyOut.startAnimation(animShow);
                            imgInfoLessonGreyOut.setVisibility(View.VISIBLE);
                            imgDetailInfo.setClickable(true);
                        } else {
                            imgDetailInfo.startAnimation(animHide);
                            imgDetailInfo.setVisibility(View.INVISIBLE);
                            imgInfoLessonGreyOut.startAnimation(animHide);
                            imgInfoLessonGreyOut.setVisibility(View.INVISIBLE);
                            imgDetailInfo.setClickable(false);
                        }
                    }
                });

                // Moved to the end of the loop, so the wrap check at the top sees the column just
                // filled.
                col++;

            }
        }
    }

    /**
     * Builds the info panel with three single-line labels: name, description and step text. The
     * step label is created but kept invisible. Auto-sizing lets each label shrink from 16 sp down
     * to 1 sp in 1 sp steps to fit the cell.
     */
    private RelativeLayout generateDetailInfo(String sName, String sDesc, String sCname) {
        RelativeLayout detailInfo = new RelativeLayout(context);
        detailInfo.setPadding(20, 20, 20, 20);

        AppCompatTextView tvLessonName = new AppCompatTextView(context);
        AppCompatTextView tvLessonDesc = new AppCompatTextView(context);
        AppCompatTextView tvClusterName = new AppCompatTextView(context);

        tvLessonName.setText(sName);
        tvLessonName.setMaxLines(1);
        tvLessonName.setTextSize(16);
        tvLessonName.setTextColor(getResources().getColor(R.color.neo_dark_blue));
        tvLessonName.setTypeface(fonts.fontMedium());
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvLessonName, 1, 16, 1, TypedValue.COMPLEX_UNIT_SP);

        tvLessonDesc.setText(sDesc);
        tvLessonDesc.setMaxLines(1);
        tvLessonDesc.setTextSize(16);
        tvLessonDesc.setTextColor(getResources().getColor(R.color.neo_dark_blue));
        tvLessonDesc.setTypeface(fonts.fontMedium());
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvLessonDesc, 1, 16, 1, TypedValue.COMPLEX_UNIT_SP);

        tvClusterName.setText(sCname);
        tvClusterName.setMaxLines(1);
        tvClusterName.setTextSize(16);
        tvClusterName.setTextColor(getResources().getColor(R.color.neo_dark_blue));
        tvClusterName.setTypeface(fonts.fontMedium());
        tvClusterName.setVisibility(View.INVISIBLE);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvClusterName, 1, 16, 1, TypedValue.COMPLEX_UNIT_SP);

        detailInfo.setBackgroundColor(context.getResources().getColor(R.color.white_80));
        detailInfo.addView(tvLessonName);
        detailInfo.addView(tvLessonDesc);
        detailInfo.addView(tvClusterName);

        ViewTreeObserver vto = detailInfo.getViewTreeObserver();
        // Stacks the labels around the panel's vertical centre once it is measured. For example, a
        // 300 px panel and a 40 px name label give description y = 150 - 20 = 130 and name y = 90,
        // and the step label starts at 130 plus the description's height. The description is
        // centred using the name label's height.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tvLessonDesc.setY((detailInfo.getHeight()/2f) - (tvLessonName.getHeight()/2f));
                tvLessonName.setY(tvLessonDesc.getY() - tvLessonName.getHeight());
                tvClusterName.setY(tvLessonDesc.getY() + tvLessonDesc.getHeight());

                detailInfo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return detailInfo;
    }

    /**
     * Once relativeLayout has been laid out, moves the grid to two header heights below the
     * header's top. For example, a header at y = 50 with height 60 puts the grid at y = 170. The
     * listener removes itself, so this runs once per call.
     */
    private void manageLayout() {
        ViewTreeObserver vto = relativeLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                gridLayout.setY(neoHeader.getY() + (neoHeader.getHeight() * 2));

                relativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Must run after createHeader, because both buttons are created there.
     */
    private void initListener() {
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Menu" users go back to the pro-menu level screen. SINGLE_TOP reuses an existing
                // top ProMenuActivity, and the host activity is finished. Other users ask the host
                // to go home.
                if (userDetails != null && userDetails.acl.dsa.type != null && userDetails.acl.dsa.type.equalsIgnoreCase("menu")) {
                    proMenuBundle.putString("page", "pro_menu_level_screen");
                    startActivity(new Intent(requireContext(), ProMenuActivity.class).putExtras(proMenuBundle).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    requireActivity().finish();
                } else {
                    mListener.onFragmentFinish(ReviewListFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
                }
            }
        });
    }

    /**
     * Each dialog is checked for null because it is created only when its error path first runs.
     */
    private void dismissAnyDialog() {
        if(retryRequestDialog!=null && retryRequestDialog.isVisible()) {
            retryRequestDialog.dismiss();
        }
        if(checksumFailedDialog!=null && checksumFailedDialog.isVisible()) {
            checksumFailedDialog.dismiss();
        }
    }


    @Override
    public void onDownloadProgress(long progress, long total, int percentage) {
    }

    /**
     * Downloads "<lessonCode>.zip" into the download folder. For example, code "L12" gives
     * "L12.zip". The result comes back in onDownloadFinish under "download_lesson_zip".
     */
    private void downloadZip() {
        downloadManager.startDownloadRetrofit(context, dataList.get(indexSelected).getLessonCode() + ".zip", fileManager.getDownloadFolder(), dataList.get(indexSelected).getLessonCode());
    }

    /**
     * When needsRuntimePermissions() is true, the checksum starts only if RECORD_AUDIO is already granted.
     * Otherwise the checksum starts right away.
     */
    public void startLesson() {
        if(permissionRequestUtil.needsRuntimePermissions()) {
            // When initPermissionRequest returns false it has already shown a prompt or the retry
            // dialog, and this call starts no checksum.
            if(initPermissionRequest()){
                Log.d("startLesson", "needsRuntimePermissions");
                downloadManager.startZipChecksum(context, dataList.get(indexSelected).getLessonCode());            }
        } else {
                Log.d("startLesson", "else");
                downloadManager.startZipChecksum(context, dataList.get(indexSelected).getLessonCode());
        }
    }

    /**
     * Returns true only when RECORD_AUDIO is neither un-asked nor rejected. Un-asked permissions
     * are checked first and trigger the system prompt. Only when nothing is un-asked does a
     * rejection show the app's retry dialog.
     */
    private boolean initPermissionRequest(){
        // Check the status of app WITHOUT invoking the prompt.
        // Then ask permission from the user. Allow or Deny?
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissionsToRequest = permissionRequestUtil.findUnAskedPermissions(permissions);
        permissionsRejected = permissionRequestUtil.findRejectedPermissions(permissions);

        //this will show prompt to allow or deny permission
        //but this will not get invoked when permission has been rejected.
        if(permissionsToRequest.size() > 0){
            requestPermissions(permissionsToRequest.toArray(new String [permissionsToRequest.size()]), PermissionRequestUtil.ALL_PERMISSIONS_RESULT);

            // Marks each requested permission as asked, so a later call sees it as rejected, not
            // un-asked, if the user denies it.
            for(String x: permissionsToRequest) {
                permissionRequestUtil.markAsAsked(x);
            }
            // Static flag on MainActivity, set on both paths that interrupt the flow for
            // permissions.
            MainActivity.isRequestPermissionNow = true;
            return false;

        } //when not allowed or not granted, a popup should show
        else if(permissionsRejected.size() > 0) {
            showRetryRequestDialog();

            MainActivity.isRequestPermissionNow = true;
            return false;
        } else {
            //return true to continue with the app flow.
            return true;
        }
    }

    /**
     * The message counts the rejected permissions. For example, one rejection reads "App cannot
     * run if 1 permission(s) were rejected". YES clears the asked marks, so the next
     * initPermissionRequest call treats them as un-asked and shows the system prompt again.
     */
    private void showRetryRequestDialog() {
        FragmentManager fm = getFragmentManager();
        String msg = "App cannot run if " + permissionsRejected.size() + " permission(s) were rejected. Allow permission?";
        retryRequestDialog = CustomAlertDialog.newInstance(context, "Error", msg)
                .setButton("YES", "NO", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        for(String x: permissionsRejected) {
                            permissionRequestUtil.clearMarkAsAsked(x);
                        }
                        initPermissionRequest();
                    }

                    @Override
                    public void onNegativePressed() {

                    }
                });
        // The dialog is shown only while a fragment manager is available.
        if(fm!=null) {
            retryRequestDialog.show(fm, "custom_alert_dialog");
        }
    }

    /**
     * Unzips "<download folder>/<lessonCode>.zip" into the unzip folder in the background.
     * onExtractStart and onExtractFinish report the progress.
     */
    private void extractZip() {
        String dUnzip = fileManager.getDownloadUnzipFolder();
        Log.d("MyLessonFragment", "extractZip: "+ dataList.get(indexSelected).getLessonCode());
        fileManager.extractZipAsync(fileManager.getDownloadFolder() +"/"+ dataList.get(indexSelected).getLessonCode()+".zip", dUnzip);
    }

    private void customBackground() {
        String certificatePlan = userDetails.acl.dsa.certificatePlan;
        // Compares the plan "neojr_plus" ignoring case. Every other value, including null, falls
        // back to the default background.
        if (certificatePlan != null && certificatePlan.equalsIgnoreCase("neojr_plus")) {
            ((MainActivity) requireActivity()).changeBackground(R.drawable.background_neojr_plus);
        } else {
            ((MainActivity) requireActivity()).changeBackground(R.drawable.background);
        }
    }

    @Override
    public void onDownloadFinish(String[] result) {
        progressDialog.dismiss();
        Log.d("progressDialog",downloadManager.getWhatToDownload());
        switch (downloadManager.getWhatToDownload()) {
            case "download_lesson_zip":
                if (Integer.parseInt(result[0]) == 200) {
                    extractZip();
                } else {
                    Toast.makeText(context, context.getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
                }
                break;
            case "download_study_path":
                startLesson();
                break;
            // After a new DSA flow is saved, the rule checksum runs next, continuing the
            // flow-then-rule chain.
            case "download_dsa_flow":
                    if(DSAPreferences.isRoleTester(context)) {
                        Toast.makeText(context, "DSA Flow has been updated. \nPlease use it in CERT Level Plan.", Toast.LENGTH_LONG).show();
                    }
                    downloadManager.startDsaRuleChecksum(context);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDownloadStart() {
        // One shared progress dialog is reused by every stage, and each start callback only swaps
        // its message.
        progressDialog.setMessage(getString(R.string.message_download));
        progressDialog.show();
    }

    @Override
    public void onDownloadCancel() {
        progressDialog.dismiss();
    }

    @Override
    public void onDownloadFailure(int status, String message) {
        progressDialog.dismiss();
        Toast.makeText(context, context.getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCheckSumStart() {
        progressDialog.setMessage(getString(R.string.message_load));
        progressDialog.show();
    }

    @Override
    public void onCheckSumFinish(boolean validCheckSum) {
        progressDialog.dismiss();
        Log.d("progressDialog",downloadManager.getWhatToCheckSum());
        switch (downloadManager.getWhatToCheckSum()) {
            case "checksum_lesson_zip":
                if (!validCheckSum) {
                    Log.d("T_T_T", ""+context);
                    downloadZip();
                } else {
                    String zip = dataList.get(indexSelected).getLessonCode();
                    if(FileManager.dirChecker(FileManager.getDownloadUnzipFolder(context)
                            + File.separator + zip)) {
                        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
                    } else {
                        downloadZip();
                    }
                }
                break;
            case "checksum_study_path":
                if (!validCheckSum) {
                    downloadManager.downloadStudyPath(context, downloadManager.getCurrentUrlDownloadStudyPath(), StudyPathManager.getCurrentStudyPath(context));
                } else {
                    if(FileManager.checkFile(FileManager.getDownloadFolder(context) + File.separator + StudyPathManager.getCurrentStudyPath(context))) {
                        startLesson();
                    }
                }
                break;
            case "checksum_dsa_flow":
                if (!validCheckSum) {
                    dsaFlowUrl = downloadManager.getCurrentUrlDownloadDsaFlow();
                    downloadManager.startDownloadDsaFlow(dsaFlowUrl, context);
                } else {
                    downloadManager.startDsaRuleChecksum(context);
                }
                break;
            case "checksum_dsa_rule":
                    if (!validCheckSum) {
                        String ruleUrl = downloadManager.getCurrentUrlDownloadDsaRule();
                        downloadManager.startDownloadDsaRule(ruleUrl, context);
                    }
                break;
        }
    }

    @Override
    public void onCheckSumFailed(String message) {
        progressDialog.dismiss();
        FragmentManager fm = getFragmentManager();
        checksumFailedDialog = CustomAlertDialog.newInstance(context, "Error", message)
                .setButton("Retry", "Cancel", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        downloadManager.startZipChecksum(context, dataList.get(indexSelected).getLessonCode());
                    }

                    @Override
                    public void onNegativePressed() {

                    }
                });
        if(fm!=null) {
            checksumFailedDialog.show(fm, "custom_alert_dialog");
        }
    }

    @Override
    public void onExtractFinish(String[] result) {
        Log.d(getClass().getSimpleName(), "onExtractFinish - result: " + result[0]);
        progressDialog.dismiss();
        if (Integer.parseInt(result[0]) == 0) {
            if(mListener == null) {
                Log.d("ReviewListFragment", "mListener is null");
            } else {
                Log.d("ReviewListFragment", "mListener is NOT null");
                mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
            }
        } else if (Integer.parseInt(result[0]) == 2) {
            Toast.makeText(context, "Error extracting content.", Toast.LENGTH_LONG).show();
            Log.d("onExtractFinish", "result: " + result[1]);
        } else if (Integer.parseInt(result[0]) == -1) {
            Toast.makeText(context, "Error extracting content.", Toast.LENGTH_LONG).show();
            Log.d("onExtractFinish", "result: " + result[1]);
        }
    }

    @Override
    public void onExtractStart() {
        progressDialog.setMessage(getString(R.string.message_extract));
        progressDialog.show();
    }


    @Override
    public void onCertificationTestReviewStart() {
        progressDialog.setMessage(getString(R.string.message_fetch_data));
        progressDialog.show();
    }

    @Override
    public void onCertificationTestReviewSuccess(CertificationTestReview certificationTestReview) {
        progressDialog.dismiss();
        this.certificationTestReview = certificationTestReview;
        createHeader();
        generateGridContent();
        initListener();
    }

    @Override
    public void onCertificationTestReviewFailed(String message) {
        progressDialog.dismiss();
        FragmentManager fm = getFragmentManager();
        certTestReviewFailedDialog = CustomAlertDialog.newInstance(context, "Error", message)
                .setButton("Retry", "", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        if (userDetails.acl.dsa.type != null && userDetails.acl.dsa.type.equalsIgnoreCase("menu")) {
                            downloadManager.getProMenuCTPageReview(context, levelCode);
                        } else {
                            downloadManager.getCertTestReview(context);
                        }
                    }

                    @Override
                    public void onNegativePressed() {

                    }
                });
        if(fm!=null) {
            certTestReviewFailedDialog.show(fm, "custom_alert_dialog");
        }
    }

    /**
     * Draws a 3 px border in the named colour. Any name other than blue, red, green or yellow gets
     * the black1 default.
     */
    private void showFrame(View v, String color){
        int colorInt = context.getResources().getColor(R.color.black1);
        switch (color) {
            case "blue":
                colorInt = context.getResources().getColor(R.color.blue_dyned);
                break;
            case "red":
                colorInt = context.getResources().getColor(R.color.red);
                break;
            case "green":
                colorInt = context.getResources().getColor(R.color.green_dyned);
                break;
            case "yellow":
                colorInt = context.getResources().getColor(R.color.neo_yellow3);
                break;
        }
        GradientDrawable gd = new GradientDrawable();
        gd.setStroke(3, colorInt);
        v.setBackground(gd);
    }
}
