/*
 * Shows the user's saved lessons as a three-column grid of tiles, and runs what follows when one
 * is opened or deleted. onViewCreated requests the data from DownloadManager.
 * onGetMyLessonsSuccess then builds the header, the grid and the click listeners, and may show an
 * alert, an empty-list dialog or a lock countdown. A tile tap stores its index in indexSelected
 * and starts a zip checksum, whose result passes through onCheckSumFinish, onDownloadFinish and
 * onExtractFinish until the activity opens the lesson. previousFragment, set through
 * addPreviousFragmentTag before onCreate, picks "home" or "summary" behaviour, and the per-tile
 * view lists share indices with dataList.
 */
package com.belnenex.nsa.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import androidx.core.widget.NestedScrollView;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.gridlayout.widget.GridLayout;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.libs.EmptyLessonsDialog;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.DownloadListener;
import com.belnenex.nsa.listener.EmptyLessonsDialogListener;
import com.belnenex.nsa.listener.ExtractListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.MyLessonsDataListener;
import com.belnenex.nsa.listener.MyLessonsDeletedListener;
import com.belnenex.nsa.listener.MyLessonsGetListener;
import com.belnenex.nsa.listener.MyLessonsPlayedListener;
import com.belnenex.nsa.listener.MyLessonsSavedListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.StudyPathManager;
import com.belnenex.nsa.model.MyLessonsData;
import com.belnenex.nsa.model.MyLessonsDeleted;
import com.belnenex.nsa.model.MyLessonsDeletedResponse;
import com.belnenex.nsa.model.MyLessonsGetResponse;
import com.belnenex.nsa.model.MyLessonsPlayedResponse;
import com.belnenex.nsa.model.MyLessonsSavedResponse;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.PermissionRequestUtil;
import com.belnenex.nsa.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives every progress and result callback from DownloadManager and FileManager, so each
 * network or file step of the lesson flow ends in one of the overridden methods at the bottom of
 * the class.
 */
public class MyLessonsFragment extends Fragment implements MyLessonsSavedListener, MyLessonsDeletedListener,
        MyLessonsGetListener, MyLessonsPlayedListener, MyLessonsDataListener, DownloadListener, ExtractListener {

    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * None of these header and grid views come from the layout file. createHeader builds
     * editButton, previousButton and neoHeader, and generateGridContent builds gridLayout and
     * scrollView. relativeLayout is the inflated root container they are all added to.
     */
    private AppCompatTextView editButton;
    private ImageView previousButton;
    private RelativeLayout relativeLayout, neoHeader;
    private GridLayout gridLayout;
    private NestedScrollView scrollView;

    /**
     * The hosting activity seen through its callback interface; onAttach sets it and throws if the
     * host does not implement FragmentListener.
     */
    private FragmentListener mListener;
    private MainActivity mainActivity;
    /**
     * Holds the last successful response and stays null until onGetMyLessonsSuccess, so
     * createHeader, editMode and showFirstTimeOpen can only run after data has arrived.
     */
    private MyLessonsData myLessonsData;

    /**
     * Counts down the time left before the lesson list locks; it is replaced on each start and
     * cancelled in onDetach.
     */
    private CountDownTimer countDownTimer;
    private EmptyLessonsDialog emptyLessonsDialog;
    /**
     * The dialogs are kept as fields so that dismissAnyDialog can close whichever ones are visible
     * before the time-up dialog appears.
     */
    private CustomAlertDialog onGetFailedDialog;
    private CustomAlertDialog retryRequestDialog;
    private CustomAlertDialog firstTimeOpenDialog;
    private CustomAlertDialog checksumFailedDialog;
    private CustomAlertDialog deletedFailedDialog;
    private Animation animShow, animHide;

    /**
     * Set in populateItemLists to the same list object returned by getMyLessons, so position i
     * here describes tile i in mItems and in every per-tile view list.
     */
    private List<MyLessonsData.Data.MyLessons> dataList;

    /**
     * Kept after a delete tap so that the Retry button in onDeletedFailed can resend exactly the
     * same request.
     */
    private MyLessonsDeleted myLessonsDeleted;
    private MyLessonsDeletedResponse myLessonsDeletedResponse;

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    private View view;
    private ViewUtil viewUtil;
    private Context context;
    private ArrayList<String> lessonListString = new ArrayList<>(), selectedItems = new ArrayList<>();
    /**
     * One FrameLayout tile per lesson, in dataList order; removeItemFromGrid looks a tile up here
     * by indexSelected.
     */
    private ArrayList<FrameLayout> mItems = new ArrayList<>();
    private Fonts fonts;
    private ArrayList<RelativeLayout> imageDetailInfo = new ArrayList<>();
    /**
     * Per-tile view lists filled in step by populateItemLists. imageGreyOut gets three entries per
     * lesson (grey overlay, checkmark, info overlay), so for lesson i its grey overlay sits at
     * 3*i, while the other lists are indexed by i directly.
     */
    private ArrayList<View> imageItem = new ArrayList<>(), imageClicked = new ArrayList<>(),
            imageGreyOut = new ArrayList<>(), imageDelete = new ArrayList<>(),
            imageInfo = new ArrayList<>();
    private DisplayMetrics displayMetrics;
    /**
     * Position in dataList of the tile last tapped or deleted; the asynchronous callbacks read it
     * afterwards to know which lesson they belong to.
     */
    private int indexSelected;
    private DownloadManager downloadManager;
    private final int MAXIMUM_ITEMS = 12;
    private NewStudyPathManager newStudyPathManager;
    private String dsaFlowUrl = "";
    /**
     * isFragmentPaused and isCountDownFinish together defer the time-up dialog until the fragment
     * is resumed; isOrientationChange makes the first view and resume pass after a portrait
     * request do nothing.
     */
    private boolean isEdit = false, isFragmentPaused = false,
            isCountDownFinish = false, isOrientationChange = false;
    private ProgressDialog progressDialog;
    private int nextFragment;
    private PermissionRequestUtil permissionRequestUtil;
    public ArrayList<String> permissionsToRequest, permissionsRejected;
    private FileManager fileManager;
    /**
     * Tag of the screen that opened this one. Only "home" and "summary" change behaviour, and the
     * empty default means neither.
     */
    private String previousFragment = "", itemIdx;

    /**
     * Has effect only when called before onCreate, because onCreate, onViewCreated and
     * createHeader read previousFragment to choose between get and edit behaviour.
     */
    public void addPreviousFragmentTag(String previousFragmentTag) {
        Log.d("PREVIOUS", "previousFragmentTag: " + previousFragmentTag);
        previousFragment = previousFragmentTag;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MyLessonsFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static MyLessonsFragment newInstance(String param1, String param2) {
        // Packs the two strings into the arguments bundle, so that onCreate can read them back
        // after the fragment is recreated.
        MyLessonsFragment fragment = new MyLessonsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public MyLessonsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // context is already set here because onAttach runs before onCreate; the dialog cannot be
        // cancelled by the user, and each callback dismisses it itself.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // In landscape the activity is asked for portrait and the flag is set. None of the
        // managers are built on this pass, and onViewCreated and onResume return early instead of
        // loading data.
        if (context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isOrientationChange = true;
        } else {
            // An empty tag skips both branches and leaves nextFragment at its default of 0.
            if (!previousFragment.equals("")) {
                if (previousFragment.equals("home")) {
                    // remove the home fragment this screen was opened from
                    nextFragment = 0;
                    // Removes from the activity the fragment registered under the "home" tag,
                    // since that is the screen this one was opened from.
                    mainActivity.getSupportFragmentManager().beginTransaction().remove(
                            mainActivity.getSupportFragmentManager()
                                    .findFragmentByTag(previousFragment)).commit();
                } else if (previousFragment.equals("summary")) {
                    nextFragment = 4;
                }
            }

            // The managers exist only when this portrait branch ran; every later call to
            // downloadManager, fileManager or permissionRequestUtil relies on it.
            fileManager = new FileManager(context, this);
            permissionRequestUtil = new PermissionRequestUtil(context);
            newStudyPathManager = new NewStudyPathManager(context);
            // The same instance is passed for every listener slot, so all of DownloadManager's
            // get, save, delete, played, download and checksum events arrive back in this
            // fragment.
            downloadManager = new DownloadManager(this, this,
                    this, this, this, this);
        }
    }

    /**
     * Only inflates the root and loads the fade animations that the tile and icon toggles reuse;
     * the header and grid wait for the data, because they are built from it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_my_lessons, container, false);
        relativeLayout = view.findViewById(R.id.layoutMyLesson);

        viewUtil = new ViewUtil();
        animShow = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        animHide = AnimationUtils.loadAnimation(context, R.anim.fade_out);

        // Runs here because customBackground calls requireActivity, which needs the fragment to be
        // attached.
        customBackground();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Skips the request on the orientation-change pass, since downloadManager was not created
        // in that case.
        if (isOrientationChange) {
            return;
        }

        // Coming from the summary screen asks for "edit" data and anything else asks for "get";
        // the answer arrives in onGetMyLessonsSuccess or onGetMyLessonsFailed.
        String actionType = previousFragment.equalsIgnoreCase("summary") ? "edit" : "get";
        downloadManager.getMyLessonsData(context, actionType);
    }

    /**
     * Stores the context and fonts before onCreate uses them. The FragmentListener check throws a
     * RuntimeException for a host without it, and the later cast to MainActivity throws
     * ClassCastException for any other host class.
     */
    @Override
    public void onAttach(Context context) {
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
        Log.d("MyLessons", "onDetach");
        super.onDetach();
        // Cancelling here stops onFinish from firing, and from trying to show a dialog, after the
        // fragment has left its activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume after the portrait request only clears the flag; later resumes run the
        // normal path below.
        if (isOrientationChange) {
            isOrientationChange = false;
            return;
        }

        isFragmentPaused = false;

        // A countdown that finished while paused left isCountDownFinish set, so the time-up dialog
        // is shown now instead of while the screen was hidden.
        if (isCountDownFinish) {
            isCountDownFinish = false;
            showCountDownFinished();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isFragmentPaused = true;
    }

    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        // Forwards the Uri to the host only when onAttach has stored a listener.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Builds the back button, the centred "MyLessons" title and the Edit/Done button on top of the
     * root layout. Sizes and margins are percentages from ViewUtil, so the header scales with the
     * screen. It reads myLessonsData, so it must follow a successful fetch.
     */
    @SuppressLint({"UseCompatLoadingForDrawables", "DefaultLocale"})
    private void createHeader() {
        previousButton = new ImageView(context);
        int buttonSize = (int) viewUtil.getWidthPercent(8);
        int overlay = (int) viewUtil.getWidthPercent(1);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        params.setMargins((int) viewUtil.getWidthPercent(7), (int) viewUtil.getHeightPercent(3), 0, 0);

        TypedValue outValue = new TypedValue();
        // Resolves the theme's borderless ripple so the back button, title and edit button all
        // show touch feedback without a visible background.
        context.getTheme().resolveAttribute(
                R.attr.selectableItemBackgroundBorderless, outValue, true);
        previousButton.setBackgroundResource(outValue.resourceId);
        previousButton.setLayoutParams(params);
        previousButton.setPadding(overlay, overlay, overlay, overlay);
        previousButton.setImageResource(R.drawable.ic_back);
        // Hidden in summary mode, where the Done button is the way back.
        if (previousFragment.equals("summary"))
            previousButton.setVisibility(View.INVISIBLE);

        relativeLayout.addView(previousButton);

        neoHeader = new RelativeLayout(context);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.setMargins(0, (int) viewUtil.getHeightPercent(3), 0, 0);
        params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        neoHeader.setLayoutParams(params1);

        TextView title = new TextView(context);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.ALIGN_BASELINE);
        title.setText("MyLessons");
        title.setTextColor(context.getResources().getColor(R.color.white1));
        title.setTypeface(fonts.fontMedium());
        title.setTextSize(24);
        title.setBackgroundResource(outValue.resourceId);
        title.setLayoutParams(params2);

        neoHeader.addView(title);

        relativeLayout.addView(neoHeader);

        editButton = new AppCompatTextView(context);
        buttonSize = (int) viewUtil.getWidthPercent(8);
        int buttonWidthPadding = (int) viewUtil.getWidthPercent(1.8F);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, buttonSize);
        params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params3.setMargins(0, (int) viewUtil.getHeightPercent(3),
                (int) viewUtil.getWidthPercent(7), 0);

        editButton.setTypeface(fonts.fontRegular());
        editButton.setTextColor(context.getResources().getColor(R.color.white1));
        String buttonString;

        // From the summary screen the list opens already in edit mode. The background is dimmed
        // and the button reads "Done", so the first click runs the done branch in initListener.
        if (previousFragment.equals("summary")) {
            relativeLayout.setBackgroundColor(
                    context.getResources().getColor(R.color.black_50));
            isEdit = true;
            buttonString = "Done";
        }
        else {
            // With no lessons the button is disabled and drawn at half opacity, because there is
            // nothing to delete.
            if (myLessonsData.getData().getMyLessons().size() == 0) {
                editButton.setEnabled(false);
                editButton.setTextColor(context.getResources().getColor(R.color.white_50));
            }

            buttonString = "Edit";
        }
        editButton.setText(buttonString);
        editButton.setTextSize(20);
        editButton.setBackgroundResource(outValue.resourceId);
        editButton.setPadding(buttonWidthPadding, 0, buttonWidthPadding, 0);
        editButton.setGravity(Gravity.CENTER);
        editButton.setLayoutParams(params3);
        // The server flag decides whether the button is shown at all; INVISIBLE keeps its space in
        // the layout.
        int visibility = myLessonsData.getData().isAllowToEdit() ? View.VISIBLE : View.INVISIBLE;
        editButton.setVisibility(visibility);
        relativeLayout.addView(editButton);
    }

    /**
     * Rebuilds the grid for size lessons. Any earlier grid is emptied and its scroll view removed
     * first, so repeated calls do not stack grids. Rows are ceil(size / 3); for example 7 lessons
     * give ceil(7 / 3.0) = 3 rows, the last holding one tile.
     */
    private void generateGridContent(int size) {
        if (gridLayout != null) {
            gridLayout.removeAllViews();
            relativeLayout.removeView(scrollView);
        }

        int columnSize = 3;
        int rowSize = (int) Math.ceil((double) size / (double) columnSize);

        gridLayout = new GridLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gridLayout.setLayoutParams(params);
        // 0 is GridLayout.ALIGN_BOUNDS, which aligns children by their outer edges rather than
        // their margins.
        gridLayout.setAlignmentMode(0);
        gridLayout.setColumnCount(columnSize);
        gridLayout.setRowCount(rowSize);

        // Tiles are created and added to gridLayout before it is wrapped in the scroll view.
        populateItemLists(rowSize, columnSize);

        scrollView = new NestedScrollView(context);
        ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(params1);
        scrollView.setClipToPadding(true);
        scrollView.addView(gridLayout);

        relativeLayout.addView(scrollView);

        // Position is set after layout, since the header's height is not known until then.
        manageLayout();
    }

    /**
     * Registers a one-time layout listener that pushes the scroll view below the header. The
     * offset is the header's top plus twice its height; with the header at y=60 and 80 px tall it
     * is 60 + 160 = 220. The same value is used as bottom padding so the last row can still scroll
     * into view after the shift.
     */
    private void manageLayout() {
        relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int padding = (int) neoHeader.getY() + neoHeader.getHeight() * 2;

                scrollView.setY(padding);
                scrollView.setPadding(0, 0, 0, padding);

                // Removing the listener makes it run once; otherwise every later layout pass would
                // apply the offset again.
                relativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Needs editButton and previousButton from createHeader, which is why onGetMyLessonsSuccess
     * calls it only after building the header.
     */
    @SuppressLint("SetTextI18n")
    private void initListener() {
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button toggles between modes: outside edit mode it enters editMode,
                // otherwise it resets the label and lets done() decide between going back and
                // hiding the delete icons.
                if (!isEdit) {
                    editMode();
                } else {
                    isEdit = false;
                    editButton.setText("Edit");
                    done();
                }
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning to the summary screen uses the activity's back handling; any other
                // origin asks the host to finish this fragment and go home.
                if (previousFragment.equals("summary")) {
                    mainActivity.onBackPressed();
                } else
                    mListener.onFragmentFinish(MyLessonsFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, true);
            }
        });
    }

    /**
     * Builds one square tile per lesson, each width/3 pixels on a side, placing it at (row, col)
     * and wrapping col back to 0 once it reaches colNumber. With 3 columns, index 3 lands at row
     * 1, col 0 and index 7 at row 2, col 1. The per-tile lists are cleared first so that their
     * indices start at zero again.
     */
    private void populateItemLists(int numberOfRows, int colNumber) {
        displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        int columnSize = width / 3;
        int row = 0;
        int col = 0;
        int index = 0;

        imageItem.clear();
        imageGreyOut.clear();
        imageDelete.clear();
        imageClicked.clear();
        imageInfo.clear();
        imageDetailInfo.clear();
        mItems.clear();
        dataList = myLessonsData.getData().getMyLessons();

        GridLayout.LayoutParams params;

        if (dataList.size()>0){
            for (index = 0; index < dataList.size(); index++){
                if (col == colNumber) {
                    row++;
                    col = 0;
                }

                FrameLayout mItem = new FrameLayout(context);
                mItem.setPadding(20, 20, 20, 20);

                // The detail panel shows name, description and "Step n", and starts hidden until
                // the info icon or edit mode shows it.
                RelativeLayout imgDetailInfo = generateDetailInfo(dataList.get(index).getLessonName(),
                        dataList.get(index).getLessonDescription(),
                        "Step "+dataList.get(index).getStepNo());
                imgDetailInfo.setVisibility(View.INVISIBLE);
                imageDetailInfo.add(imgDetailInfo);

                ImageView imgItem = new ImageView(context);
                String urlPath = dataList.get(index).getThumbnail();
                Log.d("MyLessonsFragment", "populateItemLists - urlPath: " + urlPath);
                // Glide loads the thumbnail URL asynchronously into the tile's base image.
                Glide.with(this).load(urlPath).into(imgItem);
                imgItem.setBackgroundColor(context.getResources().getColor(R.color.white1));
                imageItem.add(imgItem);

                ImageView imgClicked = new ImageView(context);
                imgClicked.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                imageClicked.add(imgClicked);

                ImageView imgGreyOut = new ImageView(context);
                imgGreyOut.setBackgroundColor(context.getResources().getColor(R.color.white_70));
                imgGreyOut.setVisibility(View.INVISIBLE);
                imageGreyOut.add(imgGreyOut);

                ImageView imgCheckmark = new ImageView(context);
                imgCheckmark.setVisibility(View.INVISIBLE);
                imgCheckmark.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                imgCheckmark.setImageResource(R.drawable.check_mark_big);
                imgCheckmark.setPadding(20, 20, 20, 20);
                imageGreyOut.add(imgCheckmark);

                ImageView infoLessonGreyOut = new ImageView(context);
                infoLessonGreyOut.setBackgroundColor(context.getResources().getColor(R.color.white_30));
                infoLessonGreyOut.setVisibility(View.INVISIBLE);
                imageGreyOut.add(infoLessonGreyOut);

                ImageView imgDelete = new ImageView(context);
                imgDelete.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                imgDelete.setImageResource(R.drawable.ic_mylesson_delete);
                imgDelete.setPadding(20, 20, 20, 20);
                imgDelete.setVisibility(View.INVISIBLE);

                imageDelete.add(imgDelete);

                ImageView imgInfo = new ImageView(context);
                imgInfo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                imgInfo.setImageResource(R.drawable.ic_mylesson_info);
                imgInfo.setPadding(20, 20, 20, 20);
                imageInfo.add(imgInfo);

                params = new GridLayout.LayoutParams();
                params.width = columnSize;
                params.height = columnSize;
                params.setGravity(Gravity.CENTER);
                params.columnSpec = GridLayout.spec(col);
                params.rowSpec = GridLayout.spec(row);
                mItem.setLayoutParams(params);

                // Add order sets drawing order, so each later child draws above the earlier ones.
                // imgClicked is added after the overlays and detail panel and, with FrameLayout's
                // default match-parent size, covers the tile to catch taps; only the delete and
                // info icons sit above it.
                mItem.addView(imgItem);
                mItem.addView(imgGreyOut);
                mItem.addView(imgCheckmark);
                mItem.addView(infoLessonGreyOut);
                mItem.addView(imgDetailInfo);
                mItem.addView(imgClicked);
                mItem.addView(imgDelete);
                mItem.addView(imgInfo);

                mItems.add(mItem);

                // A lesson with a non-empty play date is shown as played: greyed out with a
                // centred checkmark.
                if (!dataList.get(index).getDatePlayed().equals("")) {
                    imgGreyOut.setVisibility(View.VISIBLE);
                    imgCheckmark.setVisibility(View.VISIBLE);
                    imgGreyOut.setClickable(true);
                }

                // Positions the icons once the tile has been measured. Delete goes to the
                // top-right, info to the bottom-right and the checkmark to the centre; for a 360
                // px tile and an 80 px icon, delete sits at x = 360 - 80 - margin. The listener
                // removes itself after the first pass.
                ViewTreeObserver viewTreeObserver = mItem.getViewTreeObserver();
                // The loop index is copied into a final local so that each tile's listeners
                // remember their own position in dataList.
                int id = index;
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        imgDelete.setX(mItem.getWidth() - (imgDelete.getWidth() + viewUtil.getWidthPercent(0.8F)));
                        imgDelete.setY(imgItem.getY() + viewUtil.getHeightPercent(0.2F));

                        imgInfo.setX(mItem.getWidth() - (imgInfo.getWidth() + viewUtil.getHeightPercent(0.8F)));
                        imgInfo.setY(mItem.getHeight() - (imgInfo.getHeight() + viewUtil.getHeightPercent(0.8F)));

                        imgCheckmark.setX(mItem.getWidth()/2F - imgCheckmark.getWidth()/2F);
                        imgCheckmark.setY(imgItem.getHeight()/2F - imgCheckmark.getHeight()/2F);

                        Log.d("MyLessonsFragment", "onGlobalLayout - mItem: " + mItem.getWidth() + " vs param: " + mItem.getLayoutParams().width);
                        Log.d("MyLessonsFragment", "onGlobalLayout - imgDelete: " + imgDelete.getWidth() + " vs param: " + imgDelete.getLayoutParams().width);
                        Log.d("MyLessonsFragment", "onGlobalLayout - imgInfo: " + imgInfo.getWidth() + " vs param: " + imgInfo.getLayoutParams().width);
                        mItem.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

                gridLayout.addView(mItem);

                // Deletes a single lesson by its srId. The progress and result come back through
                // onDeletedStart, onDeletedSuccess or onDeletedFailed, which uses indexSelected to
                // remove the right tile.
                imgDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        indexSelected = id;
                        List<Integer> listID = new ArrayList<>();
                        listID.add(dataList.get(id).getSrId());
                        myLessonsDeleted = new MyLessonsDeleted(listID);

                        downloadManager.deleteMyLessons(myLessonsDeleted, context);
                    }
                });

                imgClicked.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opening a lesson is blocked while the delete icon is visible, that is
                        // while edit mode is on.
                        if (imgDelete.getVisibility() == View.INVISIBLE) {
                            String lessonCode = dataList.get(id).getLessonCode();
                            String lessonName =dataList.get(id).getLessonName();
                            String lessonDescription =dataList.get(id).getLessonDescription();
                            String lessonType =dataList.get(id).getLessonType();
                            int flowIndex =dataList.get(id).getFlowId();
                            int step_no =dataList.get(id).getStepNo();

                            indexSelected = id;
                            // The lesson's flow, code, name, description, type and step are stored
                            // in NewStudyPathManager before the checksum starts, so later screens
                            // can read the current lesson from there.
                            newStudyPathManager.setCurrentFlowIndex(flowIndex);
                            newStudyPathManager.setCurrentLessonJson(lessonCode);
                            newStudyPathManager.setCurrentLessonName(lessonName);
                            newStudyPathManager.setCurrentLessonDescription(lessonDescription);
                            newStudyPathManager.setCurrentLessonType(lessonType);
                            newStudyPathManager.setCurrentStep(step_no);
                            newStudyPathManager.setCurrentLessonMode("");

                            // Starts the chain that continues in onCheckSumFinish under
                            // "checksum_lesson_zip".
                            downloadManager.startZipChecksum(context, lessonCode);
                        }
                    }
                });

                imgInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggles the detail panel and its light grey backdrop together, fading
                        // both in or out, and makes the panel clickable only while it is shown.
                        if (imgDetailInfo.getVisibility() == View.INVISIBLE){
                            imgDetailInfo.startAnimation(animShow);
                            imgDetailInfo.setVisibility(View.VISIBLE);

                            infoLessonGreyOut.startAnimation(animShow);
                            infoLessonGreyOut.setVisibility(View.VISIBLE);

                            imgDetailInfo.setClickable(true);
                        } else {
                            imgDetailInfo.startAnimation(animHide);
                            imgDetailInfo.setVisibility(View.INVISIBLE);

                            infoLessonGreyOut.startAnimation(animHide);
                            infoLessonGreyOut.setVisibility(View.INVISIBLE);

                            imgDetailInfo.setClickable(false);
                        }
                    }
                });

                col++;
            }
        }
    }

    /**
     * Builds the white panel with lesson name, description and step, each limited to one line and
     * auto-sized between 1 and 16 sp. The local relativeLayout shadows the field, so the layout
     * listener below refers to this panel and not to the screen root.
     */
    private RelativeLayout generateDetailInfo(String lessonName, String lessonDescription, String totalSteps) {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setPadding(20, 20, 20, 20);

        AppCompatTextView tvLessonName, tvLessonDesc, tvLessonStep;

        tvLessonName = new AppCompatTextView(context);
        tvLessonDesc = new AppCompatTextView(context);
        tvLessonStep = new AppCompatTextView(context);

        tvLessonName.setText(lessonName);
        tvLessonName.setMaxLines(1);
        tvLessonName.setTextSize(16);
        tvLessonName.setTextColor(getResources().getColor(R.color.neo_dark_blue));
        tvLessonName.setTypeface(fonts.fontMedium());
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvLessonName, 1, 16, 1, TypedValue.COMPLEX_UNIT_SP);

        tvLessonDesc.setText(lessonDescription);
        tvLessonDesc.setMaxLines(1);
        tvLessonDesc.setTextSize(16);
        tvLessonDesc.setTextColor(getResources().getColor(R.color.neo_dark_blue));
        tvLessonDesc.setTypeface(fonts.fontMedium());
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvLessonDesc, 1, 16, 1, TypedValue.COMPLEX_UNIT_SP);

        tvLessonStep.setText(totalSteps);
        tvLessonStep.setMaxLines(1);
        tvLessonStep.setTextSize(16);
        tvLessonStep.setTextColor(getResources().getColor(R.color.neo_dark_blue));
        tvLessonStep.setTypeface(fonts.fontMedium());
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvLessonStep, 1, 16, 1, TypedValue.COMPLEX_UNIT_SP);

        relativeLayout.setBackgroundColor(context.getResources().getColor(R.color.white_80));

        relativeLayout.addView(tvLessonName);
        relativeLayout.addView(tvLessonDesc);
        relativeLayout.addView(tvLessonStep);

        relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Stacks the three lines around the panel's vertical middle. In a 300 px panel
                // with a 40 px name line, the description goes to y = 150 - 20 = 130, the name to
                // 130 - 40 = 90, and the step just below the description.
                tvLessonDesc.setY((float)relativeLayout.getHeight()/2F - (float)tvLessonName.getHeight()/2F);
                tvLessonName.setY(tvLessonDesc.getY() - tvLessonName.getHeight());
                tvLessonStep.setY(tvLessonDesc.getY() + tvLessonDesc.getHeight());

                relativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return relativeLayout;
    }

    /**
     * The argument is in seconds and is turned into milliseconds with a one-second tick, so 90
     * becomes a 90000 ms countdown. Any running timer is cancelled first so only one can finish.
     */
    private void startMyLessonsCountDown(long remainingTimeToLockMyLesson) {
        long remainingTime = remainingTimeToLockMyLesson * 1000;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(remainingTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("MyLessonsCD", "onTick: " + millisUntilFinished);
            }

            // The finished state is recorded first. When the fragment is in the foreground the
            // flag is cleared and the dialog shown at once; otherwise onResume picks it up.
            @Override
            public void onFinish() {
                isCountDownFinish = true;
                if (!isFragmentPaused) {
                    isCountDownFinish = false;
                    showCountDownFinished();
                }
            }
        }.start();
    }

    /**
     * Closes any other visible dialog, then shows a one-button time-up notice whose OK sends the
     * user home. Nothing is shown when getFragmentManager returns null, which happens once the
     * fragment is detached.
     */
    private void showCountDownFinished() {
        dismissAnyDialog();
        FragmentManager fragmentManager = getFragmentManager();
        String errorMessage = context.getResources().getString(R.string.info_time_up);
        String positive = context.getResources().getString(R.string.button_ok);
        String negative = "";

        CustomAlertDialog timeIsUpDialog = CustomAlertDialog
                .newInstance(context, "", errorMessage)
                .setButton(positive, negative, new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        mListener.onFragmentFinish(MyLessonsFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
                    }

                    @Override
                    public void onNegativePressed() {
                    }
                });

        if (fragmentManager != null)
            timeIsUpDialog.show(fragmentManager, "custom_alert_dialog");
    }

    /**
     * Each dialog is dismissed only when it exists and is currently visible, so dialogs never
     * created are skipped.
     */
    private void dismissAnyDialog() {
        if (onGetFailedDialog != null && onGetFailedDialog.isVisible()) onGetFailedDialog.dismiss();
        if (retryRequestDialog != null && retryRequestDialog.isVisible()) retryRequestDialog.dismiss();
        if (emptyLessonsDialog != null && emptyLessonsDialog.isVisible()) emptyLessonsDialog.dismiss();
        if (firstTimeOpenDialog != null && firstTimeOpenDialog.isVisible()) firstTimeOpenDialog.dismiss();
        if (deletedFailedDialog != null && deletedFailedDialog.isVisible()) deletedFailedDialog.dismiss();
        if (checksumFailedDialog != null && checksumFailedDialog.isVisible()) checksumFailedDialog.dismiss();
    }

    /**
     * Shown when the fetched list is empty; its OK button asks the host to finish this fragment
     * and go home.
     */
    private void showEmptyLessons() {
        String infoEmptyHomeLesson = context.getResources().getString(R.string.info_empty_home_lessons);
        FragmentManager fragmentManager = getFragmentManager();
        emptyLessonsDialog = EmptyLessonsDialog.newInstance(context, "", infoEmptyHomeLesson)
                .setButton(context.getResources().getString(R.string.button_ok), "", new EmptyLessonsDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        mListener.onFragmentFinish(MyLessonsFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
                    }

                    @Override
                    public void onNegativePressed() {
                    }
                });

        if (fragmentManager != null)
            emptyLessonsDialog.show(fragmentManager, "empty_lessons_dialog");
    }

    /**
     * Takes the title, message and first button label from the response's alert, so the alert
     * needs at least one action or get(0) throws IndexOutOfBoundsException.
     */
    private void showFirstTimeOpen() {
        FragmentManager fragmentManager = getFragmentManager();
        String title = myLessonsData.getData().getAlert().getTitle();
        String errorMessage = myLessonsData.getData().getAlert().getMessage();
        String positive = myLessonsData.getData().getAlert().getActions().get(0).getButtonName();
        String negative = "";
        myLessonsData.getData().getAlert().getActions().get(0).getActionType();
        myLessonsData.getData().getAlert().getActions().get(0).getUrl();

        firstTimeOpenDialog = CustomAlertDialog
                .newInstance(context, title, errorMessage)
                .setButton(positive, negative, new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {

                    }

                    @Override
                    public void onNegativePressed() {
                    }
                });

        if (fragmentManager != null)
            firstTimeOpenDialog.show(fragmentManager, "custom_alert_dialog");
    }

    private void deleteItem(){
        if (selectedItems.size() > 0) {
            for (int index = 0; index < selectedItems.size(); index++){
                Log.d("MyLessons", "deleteItem - index " + selectedItems.get(index) + " has been deleted");
                lessonListString.remove(selectedItems.get(index));
            }

            for (int index = 0; index < lessonListString.size(); index++){
                Log.d("MyLessons", "deleteItem - sisa index: " + lessonListString.get(index));
            }

            selectedItems.clear();
        }
    }

    /**
     * In summary mode Done leaves the screen; otherwise it only leaves edit mode visually.
     */
    private void done(){
        if (previousFragment.equals("summary"))
            mainActivity.onBackPressed();
        else
            hideDeleteIcon();
    }

    /**
     * Reverses editMode for every tile: delete icons fade out, info icons fade back in, and all
     * detail panels are hidden.
     */
    private void hideDeleteIcon() {
        if (mItems.size() > 0) {
            for (int index = 0; index < mItems.size(); index++) {
                imageDelete.get(index).startAnimation(animHide);
                imageDelete.get(index).setVisibility(View.INVISIBLE);

                imageInfo.get(index).startAnimation(animShow);
                imageInfo.get(index).setVisibility(View.VISIBLE);

                imageDetailInfo.get(index).startAnimation(animHide);
                imageDetailInfo.get(index).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows every delete icon and hides every info icon. Detail panels not already open are shown,
     * so each tile's name, description and step are readable while deleting.
     */
    private void editMode(){
        isEdit = true;
        editButton.setText("Done");

        if (myLessonsData.getData().getMyLessons().size()>0){
            for (int index = 0; index < myLessonsData.getData().getMyLessons().size(); index++) {
                imageDelete.get(index).startAnimation(animShow);
                imageDelete.get(index).setVisibility(View.VISIBLE);

                imageInfo.get(index).startAnimation(animHide);
                imageInfo.get(index).setVisibility(View.INVISIBLE);

                if (imageDetailInfo.get(index).getVisibility()==View.INVISIBLE){
                    imageDetailInfo.get(index).startAnimation(animShow);
                    imageDetailInfo.get(index).setVisibility(View.VISIBLE);
                }
            }
        }

    }

    private void showDeleteIcon() {
        if (myLessonsData.getData().getMyLessons().size()>0) {
            for (int index = 0; index < myLessonsData.getData().getMyLessons().size(); index++) {
                imageDelete.get(index).startAnimation(animShow);
                imageDelete.get(index).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only the tile view leaves the grid. dataList and the per-tile lists keep their entries, so
     * the indices of the other tiles stay valid, and its cell stays empty because every tile keeps
     * its fixed row and column spec.
     */
    private void removeItemFromGrid() {
        gridLayout.removeView(mItems.get(indexSelected));
    }

    /**
     * Downloads "<lessonCode>.zip" into the zipped-download folder; the result comes back in
     * onDownloadFinish under "download_lesson_zip".
     */
    private void downloadZip() {
        downloadManager.startDownloadRetrofit(context, dataList.get(indexSelected).getLessonCode() + ".zip",
                fileManager.getDownloadZippedFolder(), dataList.get(indexSelected).getLessonCode());
    }

    /**
     * Where needsRuntimePermissions is true, the checksum starts only once RECORD_AUDIO needs no prompt.
     * Otherwise it starts straight away.
     */
    public void startLesson() {
        // Both start paths checksum the zip of the lesson at indexSelected, so either one
        // continues in the "checksum_lesson_zip" case of onCheckSumFinish.
        if (permissionRequestUtil.needsRuntimePermissions()) {
            if (initPermissionRequest()) {
                Log.d("startLesson", "needsRuntimePermissions");
                downloadManager.startZipChecksum(context, dataList.get(indexSelected).getLessonCode());
            }
        } else {
            Log.d("startLesson", "else");
            downloadManager.startZipChecksum(context, dataList.get(indexSelected).getLessonCode());
        }
    }

    /**
     * Returns true only when RECORD_AUDIO is neither unasked nor rejected. Unasked permissions are
     * requested and marked as asked; rejected ones bring up the retry dialog. Both of these cases
     * set MainActivity.isRequestPermissionNow and return false.
     */
    private boolean initPermissionRequest() {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.RECORD_AUDIO);

        permissionsToRequest = permissionRequestUtil.findUnAskedPermissions(permissions);
        permissionsRejected = permissionRequestUtil.findRejectedPermissions(permissions);

        if (permissionsToRequest.size() > 0) {
            requestPermissions(permissionsToRequest.toArray(
                    new String[permissionsToRequest.size()]),
                    PermissionRequestUtil.ALL_PERMISSIONS_RESULT);

            // Mark all these permissions as asked
            for (String perm : permissionsToRequest) {
                permissionRequestUtil.markAsAsked(perm);
            }

            MainActivity.isRequestPermissionNow = true;
            return false;
        } else {
            if (permissionsRejected.size() > 0) {
                showRetryRequestDialog();
                MainActivity.isRequestPermissionNow = true;
            }
            else
                return true;
        }

        return false;
    }

    /**
     * The message carries the rejected count, so one rejection reads "App cannot run if 1
     * permission(s) were rejected". YES clears the asked mark on each rejected permission so that
     * initPermissionRequest treats them as unasked and requests them again.
     */
    private void showRetryRequestDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        String dialogMessage = "App cannot run if " + permissionsRejected.size()
                + " permission(s) were rejected. Allow permission?";

        retryRequestDialog = CustomAlertDialog
                .newInstance(context, "Error", dialogMessage)
                .setButton("YES", "NO", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        for (String perm : permissionsRejected) {
                            permissionRequestUtil.clearMarkAsAsked(perm);
                        }
                        initPermissionRequest();
                    }

                    @Override
                    public void onNegativePressed() {
                    }
                });

        if (fragmentManager != null)
            retryRequestDialog.show(fragmentManager, "custom_alert_dialog");
    }

    /**
     * Unpacks "<zipped folder>/<lessonCode>.zip" into the unzip folder without blocking the UI;
     * the result is reported through onExtractStart and onExtractFinish.
     */
    private void extractZip(){
        String dirFullPathDestination = fileManager.getDownloadUnzipFolder();
        Log.d("MyLessonFragment", "extractZip: " + dataList.get(indexSelected).getLessonCode());
        String dirFullPathSource = fileManager.getDownloadZippedFolder()
                + "/" + dataList.get(indexSelected).getLessonCode() + ".zip";

        fileManager.extractZipAsync(dirFullPathSource, dirFullPathDestination);
    }

    /**
     * Picks the activity background from the stored user's certificate plan: a case-insensitive
     * match on "neojr_plus" selects the alternate drawable, and a null or other plan selects the
     * default one.
     */
    private void customBackground() {
        String certPlan = DSAPreferences.getUserDetails(context).acl.dsa.certificatePlan;
        if (certPlan != null && certPlan.equalsIgnoreCase("neojr_plus"))
            ((MainActivity)requireActivity()).changeBackground(R.drawable.background_neojr_plus);
        else
            ((MainActivity)requireActivity()).changeBackground(R.drawable.background);
    }

    private void showFrame(View parent, int status){
        int strokeColor = context.getResources().getColor(R.color.black1);

        switch (status){
            case 0:
                strokeColor = context.getResources().getColor(R.color.red);
                break;

            case 1:
                strokeColor = context.getResources().getColor(R.color.blue_dyned);
                break;

            case 2:
                strokeColor = context.getResources().getColor(R.color.neo_light_blue);
                break;

            case 3:
                strokeColor = context.getResources().getColor(R.color.green_dyned);
                break;

            case 4:
                strokeColor = context.getResources().getColor(R.color.neo_yellow3);
                break;
        }
        GradientDrawable gd = new GradientDrawable();
        gd.setStroke(3, strokeColor);
        parent.setBackground(gd);
    }

    /**
     * The saved, get and played callbacks belong to listener interfaces this class implements;
     * their bodies are empty, so those events change nothing here.
     */
    @Override
    public void onSavedStart() {
    }

    @Override
    public void onSavedSuccess(MyLessonsSavedResponse myLessonsSavedResponse) {
    }

    @Override
    public void onSavedFailed(String errorMessage) {
    }

    @Override
    public void onDeletedStart() {
        progressDialog.setMessage(getString(R.string.message_delete));
        progressDialog.show();
    }

    /**
     * Removes the tile at indexSelected after the server confirms the delete. In summary mode the
     * edit button is also set enabled and restored to full white.
     */
    @Override
    public void onDeletedSuccess(MyLessonsDeletedResponse myLessonsDeletedResponse) {
        progressDialog.dismiss();
        this.myLessonsDeletedResponse = myLessonsDeletedResponse;

        if (previousFragment.equals("summary")) {
            editButton.setEnabled(true);
            editButton.setTextColor(context.getResources().getColor(R.color.white1));
        }

        removeItemFromGrid();
    }

    /**
     * The Retry button resends the stored myLessonsDeleted request, so the same lesson is retried
     * even though the failed call has ended.
     */
    @Override
    public void onDeletedFailed(String errorMessage) {
        progressDialog.dismiss();
        FragmentManager fragmentManager = getFragmentManager();

        deletedFailedDialog = CustomAlertDialog
                .newInstance(context, "Error", errorMessage)
                .setButton("Retry", "", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        downloadManager.deleteMyLessons(myLessonsDeleted, context);
                    }

                    @Override
                    public void onNegativePressed() {

                    }
                });

        if (fragmentManager != null)
            deletedFailedDialog.show(fragmentManager, "custom_alert_dialog");
    }

    @Override
    public void onGetStart() {
    }

    @Override
    public void onGetSuccess(MyLessonsGetResponse myLessonsGetResponse) {
    }

    @Override
    public void onGetFailed(String errorMessage) {
    }

    @Override
    public void onSetPlayedStart() {
    }

    @Override
    public void onSetPlayedSuccess(MyLessonsPlayedResponse myLessonsPlayedResponse) {

    }

    @Override
    public void onSetPlayedFailed(String errorMessage) {

    }

    @Override
    public void onDownloadProgress(long downloaded, long filesize, int progress) {

    }

    /**
     * Dispatches on which download DownloadManager last ran. A finished flow moves on to the rule
     * checksum, a finished study path goes back to startLesson, and a lesson zip is extracted only
     * when result[0] parses to 200. Integer.parseInt throws NumberFormatException if result[0] is
     * not a number.
     */
    @Override
    public void onDownloadFinish(String[] result) {
        progressDialog.dismiss();

        Log.d("progressDialog", downloadManager.
                getWhatToDownload());

        switch (downloadManager.getWhatToDownload()) {
            case "download_dsa_flow":
                // The toast appears only for users with the tester role; every user moves on to
                // the rule checksum.
                if (DSAPreferences.isRoleTester(context))
                    Toast.makeText(context, "DSA Flow has been updated. \nPlease use it in CERT Level Plan.", Toast.LENGTH_LONG).show();

                downloadManager.startDsaRuleChecksum(context);
                break;

            case "download_study_path":
                startLesson();
                break;

            case "download_lesson_zip":
                if (Integer.parseInt(result[0]) == 200) {
                    extractZip();
                } else {
                    Toast.makeText(context, context.getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onDownloadStart() {
        progressDialog.setMessage(getString(R.string.message_download));
        progressDialog.show();
    }

    @Override
    public void onDownloadCancel() {
        progressDialog.dismiss();
    }

    /**
     * Any download failure only dismisses the progress dialog and shows a connection toast; no
     * retry starts from here.
     */
    @Override
    public void onDownloadFailure(int code, String message) {
        progressDialog.dismiss();
        Toast.makeText(context, context.getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCheckSumStart() {
        progressDialog.setMessage(getString(R.string.message_load));
        progressDialog.show();
    }

    /**
     * Advances the chain according to which checksum just ran. The usual lesson path is: tile tap,
     * zip checksum, download if the zip does not match or its unzipped folder does not exist,
     * extraction, and then the activity opens the lesson entry.
     */
    @Override
    public void onCheckSumFinish(boolean isMatch) {
        progressDialog.dismiss();

        Log.d("progressDialog", downloadManager.
                getWhatToCheckSum());

        switch (downloadManager.getWhatToCheckSum()) {
            case "checksum_dsa_flow":
                // A matching flow moves on to the rule checksum; a mismatch downloads the flow,
                // and onDownloadFinish then starts the rule checksum.
                if(isMatch)
                    downloadManager.startDsaRuleChecksum(context);
                else {
                    dsaFlowUrl = downloadManager.getCurrentUrlDownloadDsaFlow();
                    downloadManager.startDownloadDsaFlow(dsaFlowUrl, context);
                }
                break;

            case "checksum_dsa_rule":
                if(!isMatch) {
                    String url = downloadManager.getCurrentUrlDownloadDsaRule();
                    downloadManager.startDownloadDsaRule(url, context);
                }
                break;

            case "checksum_study_path":
                // A matching study path starts the lesson only if its file exists in the download
                // folder; a mismatch downloads it, and onDownloadFinish calls startLesson
                // afterwards.
                if (isMatch) {
                    String currentStudyPath = FileManager.getDownloadFolder(context) + File.separator +
                            StudyPathManager.getCurrentStudyPath(context);

                    if(FileManager.checkFile(currentStudyPath))
                        startLesson();
                } else {
                    downloadManager.downloadStudyPath(context, downloadManager.getCurrentUrlDownloadStudyPath(),
                            StudyPathManager.getCurrentStudyPath(context));
                }
                break;

            case "checksum_lesson_zip":
                // The zip is downloaded again when its checksum differs, or when it matches but
                // the lesson's unzipped folder is absent. When both are present the lesson is
                // marked liked by its srId and the host goes straight to the entry screen.
                if (!isMatch) {
                    Log.d("T_T_T", "" + context);
                    downloadZip();
                } else {
                    if (FileManager.dirChecker(FileManager.getDownloadUnzipFolder(context) + File.separator +
                            dataList.get(indexSelected).getLessonCode())) {
                        mListener.onFragmentLikedLesson(true, String.valueOf(dataList.get(indexSelected).getSrId()));

                        mListener.onFragmentFinish(MyLessonsFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
                    } else {
                        downloadZip();
                    }
                }
                break;
        }
    }

    /**
     * Whichever checksum failed, Retry re-runs the zip checksum for the lesson at indexSelected;
     * Cancel only closes the dialog.
     */
    @Override
    public void onCheckSumFailed(String errorMessage) {
        progressDialog.dismiss();
        FragmentManager fragmentManager = getFragmentManager();

        checksumFailedDialog = CustomAlertDialog
                .newInstance(context, "Error", errorMessage)
                .setButton("Retry", "Cancel", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        downloadManager.startZipChecksum(context,
                                dataList.get(indexSelected).getLessonCode());
                    }

                    @Override
                    public void onNegativePressed() {
                    }
                });

        if (fragmentManager != null)
            checksumFailedDialog.show(fragmentManager, "custom_alert_dialog");
    }

    /**
     * result[0] carries the status code and result[1] a detail message. 0 marks the lesson liked
     * and asks the host to open the entry screen, 2 and -1 both show the same error toast, and any
     * other code only closes the progress dialog.
     */
    @Override
    public void onExtractFinish(String[] result) {
        Log.d(this.getClass().getSimpleName(), "onExtractFinish - result: " + result[0]);
        progressDialog.dismiss();

        if (Integer.parseInt(result[0]) == 0) {
            // The host may already have been released at this point, so without a listener the
            // result is only logged.
            if (mListener == null) {
                Log.d("HomeFragment", "mListener is null");
                return;
            }
            else
                Log.d("HomeFragment", "mListener is NOT null");

            mListener.onFragmentLikedLesson(true, String.valueOf(dataList.get(indexSelected).getSrId()));

            mListener.onFragmentFinish(MyLessonsFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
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
    public void onGetMyLessonsStart() {
        progressDialog.setMessage(getString(R.string.message_fetch_data));
        progressDialog.show();
    }

    /**
     * Order matters here. The data is stored first because createHeader reads it, the grid comes
     * next, and initListener runs last because it needs the header buttons. The progress dialog
     * closes only after all of this is done.
     */
    @Override
    public void onGetMyLessonsSuccess(MyLessonsData myLessonsData) {
        Log.d("MyLessonsFragment", "onGetMyLessonsSuccess - MyLessonsData: " + new Gson().toJson(myLessonsData));
        this.myLessonsData = myLessonsData;
        createHeader();
        generateGridContent(myLessonsData.getData().getMyLessons().size());

        // Summary mode goes straight into edit mode and skips the first-time alert, the empty-list
        // dialog and the countdown.
        if (previousFragment.equals("summary")){
            editMode();
        }
        else {
            if (myLessonsData.getData().getMyLessons().size() > 0) {
                // The first-time alert appears only when the list is non-empty, isFirstTime is
                // true, and an alert exists with its show flag set.
                if (myLessonsData.getData().isFirstTime() && myLessonsData.getData().getAlert() != null &&
                        myLessonsData.getData().getAlert().isShow()) {
                    showFirstTimeOpen();
                }
            } else
                showEmptyLessons();

            // if remainingTimeToLockMyLesson bigger than zero then run countdown
            long remainingTimeToLockMyLesson = myLessonsData.getData().getRemainingTimeToLockMyLesson();
            // Zero or a negative value means no lock countdown is started.
            if (remainingTimeToLockMyLesson > 0)
                startMyLessonsCountDown(remainingTimeToLockMyLesson);
        }

        initListener();
        progressDialog.dismiss();
    }

    /**
     * Retry repeats the same "edit" or "get" request that onViewCreated chose, so the success path
     * runs as if the first call had worked.
     */
    @Override
    public void onGetMyLessonsFailed(String errorMessage) {
        progressDialog.dismiss();
        FragmentManager fragmentManager = getFragmentManager();

        onGetFailedDialog = CustomAlertDialog
                .newInstance(context, "Error", errorMessage)
                .setButton("Retry", "", new CustomAlertDialogListener() {
                    @Override
                    public void onPositivePressed() {
                        String actionType = previousFragment.equalsIgnoreCase("summary") ? "edit" : "get";
                        downloadManager.getMyLessonsData(context, actionType);
                    }

                    @Override
                    public void onNegativePressed() {
                    }
                });

        if (fragmentManager != null)
            onGetFailedDialog.show(fragmentManager, "custom_alert_dialog");
    }

}
