/*
 * Runs the home screen: it animates a progress arc, fills a wheel with six images, and starts a
 * lesson from a menu of nested dialogs. Each dialog reports the user's choice through a listener
 * interface that HomeFragment implements, which updates the StudyPathManager and calls
 * startLesson. Starting a lesson first checks runtime permissions, then asks DownloadManager to
 * verify the current lesson's zip by checksum. A mismatch leads to a download and then a
 * FileManager extraction, and success hands control to the host activity through onFragmentFinish.
 * One ProgressDialog field is reused across these stages, and parsed lesson lists are cached in
 * static fields that are shared by every DialogLessonListSorted.
 */
package com.belnenex.nsa.fragment;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.gson.Gson;
import com.lukedeighton.wheelview.WheelView;
import com.lukedeighton.wheelview.adapter.WheelAdapter;
import com.lukedeighton.wheelview.transformer.SimpleItemTransformer;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.adapter.LessonListSortedAdapter;
import com.belnenex.nsa.adapter.LessonListStudyPathAdapter;
import com.belnenex.nsa.adapter.StudyPathListJctAdapter;
import com.belnenex.nsa.listener.DialogLessonJctListener;
import com.belnenex.nsa.listener.DialogLessonListSortedListener;
import com.belnenex.nsa.listener.DialogLessonListStudyPathListener;
import com.belnenex.nsa.listener.DialogLessonSortedChildClickListener;
import com.belnenex.nsa.listener.DialogResumeListener;
import com.belnenex.nsa.listener.DialogStudyPathListListener;
import com.belnenex.nsa.listener.DownloadListener;
import com.belnenex.nsa.listener.ExtractListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.SlidingMenuListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.StudyPathManager;
import com.belnenex.nsa.model.DsaFlowDataMaster;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.model.StudyPathDataMaster;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.PermissionRequestUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

public class HomeFragment extends Fragment implements DownloadListener, ExtractListener, DialogResumeListener, DialogLessonListStudyPathListener,
        DialogLessonListSortedListener, DialogStudyPathListListener.onClick, DialogLessonJctListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    String currentGram = "";
    private String mParam1;
    private String mParam2;
    private String previousFragment = "";
    private FragmentListener mListener;
    private FancyButton btnMenu;
    private ArcProgress arcProgress;
    private DownloadManager downloadManager;
    private FileManager fileManager;
    private StudyPathManager studyPathManager;
    private SlidingMenuListener slidingMenuListener;
    /**
     * Shared by the checksum, download and extract stages. Each start callback assigns a new
     * dialog, and the matching finish, cancel or failure callback dismisses it. Progress and
     * finish callbacks therefore rely on a start callback having run first; otherwise this field
     * is still null.
     */
    ProgressDialog mProgressDialog;

    /**
     * Set to true and never changed in this class, so the resume button opens DialogResume instead
     * of starting the current lesson directly.
     */
    private boolean isTestingMode = true;
    private boolean isAlwaysDownloadContent = false;

    /**
     * Process-wide cache of parsed lessons, with one inner list per unit, filled by
     * DialogLessonListSorted.FindUnitAsync. While it is null, opening that dialog parses the
     * assets again. Its outer index follows the key order of hashMapUnit.
     */
    static List<List<LessonDataMaster>> listLessonDataMaster;
    /**
     * Maps each unit number to the asset file names of that unit, in insertion order. It is filled
     * in the same step as listLessonDataMaster, so both are null or both are set.
     */
    static LinkedHashMap<String, ArrayList<String>> hashMapUnit;

    // Android 6 - runtime permission
    public ArrayList<String> permissionsToRequest;
    /**
     * Permissions asked before but not granted. onRequestPermissionsResult appends newly denied
     * ones, and the retry dialog reads both its size and its entries.
     */
    public ArrayList<String> permissionsRejected;

    private PermissionRequestUtil permissionRequestUtil;

    /**
     * Request code passed when the app-details settings screen is opened after a permission has
     * been denied for good.
     */
    private static final int REQUEST_PERMISSION_SETTING = 1;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * The tag takes effect only if it is set before onCreate runs, because onCreate is the only
     * place that reads it. An empty tag means there is nothing to remove.
     */
    public void addPreviousFragmentTag(String tag) {
        previousFragment = tag;
    }

    /**
     * Reads the factory arguments, keeps the screen in portrait, removes the tagged previous
     * fragment and builds the managers. The managers are created here, before any view exists, so
     * startLesson and the dialogs always find them set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Portrait is requested only when the current orientation is landscape. A portrait start
        // leaves the requested orientation as it is.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            //  the next line will lock it
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //remove previous fragment
        if (!previousFragment.equals("")) {
            // findFragmentByTag returns null when no fragment carries the tag, so previousFragment
            // must name a fragment that this manager still holds.
            getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(previousFragment)).commit();
        }
        // FileManager and DownloadManager receive this fragment as their listener, which is how
        // the extract, checksum and download callbacks below reach it.
        fileManager = new FileManager(getActivity().getApplicationContext(), this);
        downloadManager = new DownloadManager(this);
        studyPathManager = new StudyPathManager(getActivity().getApplicationContext());
        permissionRequestUtil = new PermissionRequestUtil(this.getActivity());
    }

    /**
     * Binds the menu, resume and edit-goal buttons and keeps the arc for animateProgress. The
     * wheel adapter is built from the container's context, so this fragment must be inflated into
     * a non-null container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        btnMenu = v.findViewById(R.id.btnMenuHome);
        btnMenu.setOnClickListener(onButtonMenuClicked);

        FancyButton buttonResume = v.findViewById(R.id.btnResumeHome);
        buttonResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When false, the click goes straight to startLesson for whatever lesson the
                // StudyPathManager currently holds.
                if (isTestingMode) {
                    // The dialog gets this fragment as its listener, so its item choice comes back
                    // through onDialogResumeItemClick.
                    DialogResume dialogResume = new DialogResume(HomeFragment.this, studyPathManager);
                    dialogResume.show(getFragmentManager(), "resumeDialog");
                } else {
                    startLesson();
                }
            }
        });

        ImageView buttonEditGoal = v.findViewById(R.id.buttonEditGoal);
        buttonEditGoal.setOnClickListener(onButtonEditGoalPressed);

        arcProgress = v.findViewById(R.id.arc_progress);

        WheelView wheelView = v.findViewById(R.id.wheelview);
        // SimpleItemTransformer sets how each item is drawn as the wheel turns; the items come
        // from DotCircleAdapter.
        wheelView.setAdapter(new DotCircleAdapter(container.getContext()));
        wheelView.setWheelItemTransformer(new SimpleItemTransformer());

        return v;
    }

    /**
     * Fades out and hides the menu button, then asks the host to toggle the sliding menu.
     * slidingMenuListener is set in onAttach, so this listener depends on the fragment being
     * attached.
     */
    private View.OnClickListener onButtonMenuClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            btnMenu.setAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out));
            btnMenu.setVisibility(View.GONE);
            slidingMenuListener.onSlidingMenuToggled();
        }
    };

    /**
     * Shows the screen size in density-independent pixels. For example, a 1080 by 1920 pixel
     * screen at density 3.0 reports Width: 360.0 and Height: 640.0.
     */
    private View.OnClickListener onButtonEditGoalPressed = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
            float density = dm.density;
            String msg = "Width: " + dm.widthPixels/density + "\nHeight: " + dm.heightPixels/density;
            Toast.makeText(view.getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Forwards a Uri to the host activity. It does nothing after onDetach has cleared mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host must implement FragmentListener, or a RuntimeException is thrown. It must also
     * implement SlidingMenuListener, or the unchecked cast throws ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        slidingMenuListener = (SlidingMenuListener) context;
    }

    @Override
    public void onDetach() {
        // Only mListener is cleared here; slidingMenuListener keeps its reference to the detached
        // activity.
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // arcProgress is assigned in onCreateView, which the framework calls before onViewCreated,
        // so the animator always has a target.
        animateProgress();
    }

    private void animateProgress() {
        // ObjectAnimator drives the view's "progress" property from 0 to 55 over 3000 ms.
        // DecelerateInterpolator makes the arc fill quickly at first and slow down near 55.
        PropertyValuesHolder animation2 =PropertyValuesHolder.ofInt("progress",0,55);

        ObjectAnimator an = ObjectAnimator.ofPropertyValuesHolder(arcProgress
                , animation2);

        an.setDuration(3000);
        an.setInterpolator(new DecelerateInterpolator());
        an.start();
    }

    private void downloadZip() {
        // The zip address is the current lesson's JSON name with ".zip" appended; for example, a
        // lesson named lesson_a gives lesson_a.zip. The zip is saved into the FileManager download
        // folder, and the outcome arrives through the DownloadListener callbacks below.
        String urlZip = studyPathManager.getCurrentLessonJson() + ".zip";
        downloadManager.startDownloadRetrofit(getContext() ,urlZip, fileManager.getDownloadFolder(), studyPathManager.getCurrentLessonJson());
    }

    /**
     * Runs once the permissions are in place. It asks DownloadManager to verify the current
     * lesson's zip, and onCheckSumFinish then decides whether a download is needed.
     */
    private void run() {
        String extractFolder = fileManager.getDownloadUnzipFolder() + File.separator + studyPathManager.getCurrentLessonJson();
        downloadManager.startZipChecksum(getContext(), studyPathManager.getCurrentLessonJson());
    }

    @Override
    public void onDownloadFinish(String[] results) {
        // The bar is dismissed before extractZip so that onExtractStart can place its own spinner
        // in the shared field.
        mProgressDialog.dismiss();
        int httpCode = Integer.parseInt(results[0]);
        // Only 200 goes on to extraction. Any other status, such as 404, shows "Error: 404 - "
        // followed by the message and stops the flow.
        if (httpCode != 200) {
            Toast.makeText(getActivity(), "Error: " + results[0] + " - " + results[1], Toast.LENGTH_LONG).show();
        } else {
            extractZip();
        }
    }

    @Override
    public void onDownloadStart() {
        // The horizontal bar is non-cancelable, so the user cannot back out while
        // onDownloadProgress fills it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Downloading file..");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    public void onDownloadCancel() {
        mProgressDialog.dismiss();
    }

    @Override
    public void onDownloadFailure(int httpCode, String message) {
        mProgressDialog.dismiss();
        Toast.makeText(getActivity(), "Error: " + message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDownloadProgress(int progress) {
        Log.d(getClass().getSimpleName(), "progress download: "+progress);
        // ProgressDialog's default maximum is 100, so the value is shown as a percentage of the
        // bar.
        mProgressDialog.setProgress(progress);
    }

    @Override
    public void onCheckSumStart() {
        // The spinner is non-cancelable while DownloadManager compares the stored zip with its
        // expected checksum.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getActivity().getString(R.string.checking_sum));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * A mismatch fetches the zip again through downloadZip. A match skips both download and
     * extraction and tells the host to open the lesson entry screen.
     */
    @Override
    public void onCheckSumFinish(boolean isMatched) {
        mProgressDialog.dismiss();
        if (!isMatched) {
            downloadZip();
        } else {
            mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
        }
    }

    @Override
    public void onCheckSumFailed(String error) {
        // A failed check shows the error and does not fall back to downloading, so the lesson does
        // not start.
        mProgressDialog.dismiss();
        Toast.makeText(getActivity(), "Error: " + error, Toast.LENGTH_LONG).show();
    }

    /**
     * Expects the zip at download folder/<lesson>.zip and unpacks it into the root of the unzip
     * folder, not into a per-lesson subfolder. FileManager reports the result through
     * onExtractStart and onExtractFinish.
     */
    private void extractZip() {
        String extractFolder = fileManager.getDownloadUnzipFolder();
        String zipUrl = fileManager.getDownloadFolder() + "/" + studyPathManager.getCurrentLessonJson() + ".zip";

        fileManager.extractZipAsync(zipUrl, extractFolder);
    }

    @Override
    public void onExtractFinish(String[] result) {
        Log.d(getClass().getSimpleName(), "onExtractFinish - result: "+result[0]);

        mProgressDialog.dismiss();
        // 0 means success and sends the host to the lesson entry screen. Both 2 and -1 show
        // result[1] in a long toast. Any other code only closes the spinner.
        if (Integer.parseInt(result[0]) == 0) {
            mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
        } else if (Integer.parseInt(result[0]) == 2) {
            String msg = "Error extracting content: " + result[1];
            Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        } else if (Integer.parseInt(result[0]) == -1) {
            String msg = "Error extracting content: " + result[1];
            Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onExtractStart() {
        Log.d(getClass().getSimpleName(), "onExtractStart");
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Extracting..");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    public void onDialogLessonJctClicked(int studyPathIndex, int unitIndex, String studyPathName) {
        // Replaces the manager with one bound to the chosen study path and also records that path
        // through the static setter. Later dialogs and startLesson then work against the new path.
        studyPathManager = new StudyPathManager(getContext(), studyPathName);
        StudyPathManager.setCurrentStudyPath(getContext(), studyPathName);
        // The two indexes are passed on exactly as received.
        studyPathManager.setCurrentLesson(studyPathIndex, unitIndex);
        startLesson();
    }

    @Override
    public void onDialogResumeItemClick(int position) {
        switch (position) {
            case 0:
                startLesson();
                break;
            case 1:
                // Start Over clears the stored progress through resetLesson before startLesson
                // reads the current lesson.
                studyPathManager.resetLesson();
                startLesson();
                break;
            case 2:
                // Each picker dialog gets this fragment as its listener, so its selection returns
                // through one of the onDialog... callbacks here.
                DialogLessonListStudyPath dialogLessonListStudyPath = new DialogLessonListStudyPath(this);
                dialogLessonListStudyPath.show(getFragmentManager(), "dialogLessonListStudyPath");
                break;
            case 3:
                DialogLessonListSorted dialogLessonListSorted = new DialogLessonListSorted(this, getActivity());
                dialogLessonListSorted.show(getFragmentManager(), "dialogLessonListSorted");
                break;
            case 4:
                DialogStudyPathList dialogStudyPathList = new DialogStudyPathList(this);
                dialogStudyPathList.show(getFragmentManager(), "dialogStudyPathList");
                break;
            case 5:
                DialogStudyPathDsaFlow dialogStudyPathDsaFlow = new DialogStudyPathDsaFlow(this);
                dialogStudyPathDsaFlow.show(getFragmentManager(), "dialogStudyPathList");
                break;
        }
    }

    @Override
    public void onDialogListItemClick(int unitIndex, int lessonIndex) {
        // The group and child positions from DialogLessonListStudyPath become the unit and lesson
        // indexes.
        studyPathManager.setCurrentLesson(unitIndex, lessonIndex);
        startLesson();
    }

    @Override
    public void onDialogListItemSortedClick(String jsonFileName, int step) {
        Toast.makeText(getActivity(), jsonFileName + " step: " + step, Toast.LENGTH_LONG).show();
        // A lesson picked from the sorted list must also exist in the current study path.
        // Otherwise the current lesson is left unchanged and only a toast is shown.
        if (findLessonInStudyPath(jsonFileName, step)) {
            startLesson();
        } else {
            Toast.makeText(getActivity(), "Lesson not found in StudyPath", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStudyPathListClick(String studyPath, String name, int unitIndex, int lessonIndex) {

    }

    /**
     * On devices with runtime permissions, run() is called here only when every permission is
     * already granted. In all other cases the flow continues from onRequestPermissionsResult or
     * from the retry dialog.
     */
    public void startLesson() {
        // runtime permissions are only needed on devices that support them
        if (permissionRequestUtil.needsRuntimePermissions()) {
            if (initPermissionRequest()) {
                run();
            }
        } else {
            run();
        }
    }

    /**
     * Scans the current study path unit by unit and lesson by lesson, and moves the current lesson
     * to the first entry whose lessonJson and step both match. It returns whether such an entry
     * was found.
     */
    private boolean findLessonInStudyPath(String jsonFileName, int step) {
        Log.d(getClass().getSimpleName(), "findLessonInStudyPath: jsonFileName: " + jsonFileName + " | step: " + step);
        StudyPathDataMaster studyPathDataMaster = studyPathManager.getStudyPathDataMaster();
        boolean isFound = false;
        for (int unitIndex = 0; unitIndex < studyPathDataMaster.contents.size(); unitIndex++) {
            if (!isFound) {
                for (int lessonIndex = 0; lessonIndex < studyPathDataMaster.contents.get(unitIndex).studyPaths.size(); lessonIndex++) {
                    StudyPathDataMaster.StudyPath studyPath = studyPathDataMaster.contents.get(unitIndex).studyPaths.get(lessonIndex);
                    // Removes the extension from the last dot on; for example, "lesson_a.json"
                    // becomes "lesson_a". A name without a dot makes lastIndexOf return -1, and
                    // substring then throws StringIndexOutOfBoundsException.
                    String lessonJson = jsonFileName.substring(0, jsonFileName.lastIndexOf("."));
                    if (studyPath.lessonJson.equals(lessonJson) && studyPath.step == step) {
                        studyPathManager.setCurrentLesson(unitIndex, lessonIndex);
                        Log.d(getClass().getSimpleName(), "findLessonInStudyPath: found in unit: " + unitIndex + " | index: " + lessonIndex);
                        isFound = true;
                        // The break leaves only the lesson loop. The outer loop keeps counting,
                        // but isFound skips its body, so the first match in unit order is the one
                        // kept.
                        break;
                    }
                }
            }
        }
        return isFound;
    }

    /**
     * Feeds the home wheel with six fixed images chosen only by position.
     */
    private class DotCircleAdapter implements WheelAdapter {
        private Context mcontext;

        DotCircleAdapter(Context context) {
            mcontext = context;
        }

        @Override
        public int getCount() {
            // The count of 6 matches switch cases 0 to 5. Any other index would give a null
            // drawable.
            return 6;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public Drawable getDrawable(int i) {
            Drawable drawable = null;
            switch (i) {
                case 0:
                    drawable = ContextCompat.getDrawable(mcontext, R.mipmap.a1);
                    break;
                case 1:
                    drawable = ContextCompat.getDrawable(mcontext, R.mipmap.a2);
                    break;
                case 2:
                    drawable = ContextCompat.getDrawable(mcontext, R.mipmap.b1);
                    break;
                case 3:
                    drawable = ContextCompat.getDrawable(mcontext, R.mipmap.b2);
                    break;
                case 4:
                    drawable = ContextCompat.getDrawable(mcontext, R.mipmap.c1);
                    break;
                case 5:
                    drawable = ContextCompat.getDrawable(mcontext, R.mipmap.c2);
                    break;
            }
            return drawable;
        }
    }

    /**
     * Works out which of the two required permissions still need asking. It returns true only when
     * nothing needs asking and nothing was refused, which is the only case where startLesson goes
     * on to run().
     */
    private boolean initPermissionRequest() {
        final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
        final String PERMISSION_RECORD_AUDIO = "android.permission.RECORD_AUDIO";

        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(PERMISSION_WRITE_EXTERNAL_STORAGE);
        permissions.add(PERMISSION_RECORD_AUDIO);

        // PermissionRequestUtil keeps track of which permissions were already asked; permissions
        // not yet asked are the ones that can be requested now.
        permissionsToRequest = permissionRequestUtil.findUnAskedPermissions(permissions);
        //get the permissions we have asked for before but are not granted..
        //we will store this in a global list to access later.
        permissionsRejected = permissionRequestUtil.findRejectedPermissions(permissions);

        // The request is asynchronous, and the system answers through onRequestPermissionsResult
        // with ALL_PERMISSIONS_RESULT.
        if (permissionsToRequest.size() > 0) {         //we need to ask for permissions
            //we have not asked for these permissions before
            requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), PermissionRequestUtil.ALL_PERMISSIONS_RESULT);

            //remember that these permissions have been asked
            for (String perm : permissionsToRequest) {
                // Marking each permission as asked means a later call will list it under rejected,
                // not unasked, if it stays denied.
                permissionRequestUtil.markAsAsked(perm);
            }

            // Returns false because the answer has not arrived yet; run() is then triggered from
            // onRequestPermissionsResult.
            return false;
        } else if (permissionsRejected.size() > 0) {
            //we have none to request but some previously rejected..tell user that.
            showRetryRequestDialog();
            // Returns false because nothing is left to request and at least one permission is
            // still refused, so the retry dialog decides what happens next.
            return false;
        }
        return true;
    }

    /**
     * Handles the answer to the request from initPermissionRequest. It continues the lesson only
     * when every requested permission was granted, sends the user to settings after a permanent
     * denial, and otherwise offers a retry.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PermissionRequestUtil.ALL_PERMISSIONS_RESULT: {
                //we have asked for all permissions.
                boolean needRetry = false;
                // Rechecks each permission that was just requested, so a permission the user
                // granted is not counted as refused even if the system answer was delayed.
                for (String perm : permissionsToRequest) {
                    if (!permissionRequestUtil.hasPermission(perm)) {
                        //add the rejected permission
                        //we did not get this permission. Mark that we need to retry..
                        permissionsRejected.add(perm);
                        needRetry = true;
                    }
                }
                //only when ALL permissions have been granted then only we will proceed
                if (needRetry || permissionsRejected.size() > 0) {
                    //something was not given. determine which it was
                    //by running over all permissions and if the permission
                    //  is still denied then we have to show a toast to tell the
                    //  user why this permission.
                    boolean needToShowSettings = false;
                    // Goes over the permissions in the system's answer. If a permission is still
                    // denied and shouldShowRequestPermissionRationale is false, the user chose not
                    // to be asked again, and another request would get no prompt.
                    for (String perm : permissions) {
                        if (!permissionRequestUtil.hasPermission(perm) && !shouldShowRequestPermissionRationale(perm)) {
                            //user has denied this permission with dont ask again ::
                            needToShowSettings = true;
                        }
                    }

                    if (needToShowSettings) {
                        //user has denied atleast one of the permission
                        //with dont ask again so we cannot retry after this.
                        //just tell the user to go to settings and manually allow permissions
                        Toast.makeText(getActivity().getApplicationContext(), "Please allow all Permissions in Settings", Toast.LENGTH_SHORT).show();
                        // Opens this app's details page in system settings, built from a URI of
                        // the form package:<this app's package name>.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                    } else {
                        //let's show a dialog to explain why we need these
                        //i.e. ask again.
                        showRetryRequestDialog();
                    }
                } else {
                    //all good, we have all the permissions in could ask for
                    //so proceed as usual..
                    run();
                }
                // Other request codes fall through and are ignored.
                break;
            }
        }
    }

    private void showPostRequestDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(permissionsRejected.size() + " permission(s) were rejected. Allow to Ask Again?");
        alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //ok to ask again
                for (String perm : permissionsRejected) {
                    permissionRequestUtil.clearMarkAsAsked(perm);
                }
            }
        });
        alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Asks whether the refused permissions should be requested again. YES clears their asked marks
     * and runs initPermissionRequest, which then sees them as unasked and requests them. NO only
     * closes the dialog.
     */
    private void showRetryRequestDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage("App cannot run if " + permissionsRejected.size() + " permission(s) were rejected. Allow permission?");
        alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //retry the rejected permission
                for (String perm : permissionsRejected) {
                    permissionRequestUtil.clearMarkAsAsked(perm);
                }
                // The returned flag is not used here. When a request is made, the lesson continues
                // from onRequestPermissionsResult.
                initPermissionRequest();
            }
        });
        alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        // Tapping outside the dialog does not close it, so the user has to choose YES or NO.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Shows the first-level start menu. It holds its listener and manager in fields given through
     * the constructor, not in the fragment arguments.
     */
    public static class DialogResume extends DialogFragment {
        DialogResumeListener listener = null;
        StudyPathManager studyPathManager = null;

        @SuppressLint("ValidFragment")
        public DialogResume(DialogResumeListener listener, StudyPathManager studyPathManager) {
            this.listener = listener;
            this.studyPathManager = studyPathManager;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            //set custom title
            LayoutInflater inflater = getActivity().getLayoutInflater();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            View layoutTitle = inflater.inflate(R.layout.layout_resume_header, null);
            alertDialogBuilder.setCustomTitle(layoutTitle);

            //set items list
            String currentUnitName = studyPathManager.getCurrentTitleName();
            String currentLessonName = studyPathManager.getCurrentLessonName();
            int currentStep = studyPathManager.getCurrentStep();
            // For example, with unit name U1, lesson name L2 and step 3, this produces "Resume (U1
            // L2 Step: 3)".
            String resumeMmessage = "Resume (" + currentUnitName + " " + currentLessonName + " Step: " + currentStep + ")";

            // The item order must stay aligned with the position cases in onDialogResumeItemClick,
            // because only the index is passed back.
            CharSequence[] loadStudyPathTitles = {resumeMmessage, "Start Over", "Study Path...", "Lesson List...", "Study Path List - JCT", "Study Path List - DSA Flow"};

            alertDialogBuilder.setItems(loadStudyPathTitles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // The dialog is dismissed before the listener is notified, so any dialog the
                    // listener opens appears alone.
                    listener.onDialogResumeItemClick(i);
                }
            });

            return alertDialogBuilder.create();
        }
    }

    /**
     * Lists the lessons of one study path, grouped by unit, from the JSON file named in
     * jsonFilename. The default is "fe_studypath", and the second constructor replaces it.
     */
    public static class DialogLessonListStudyPath extends DialogFragment {
        private DialogLessonListStudyPathListener listener;
        private String jsonFilename = "fe_studypath";

        @SuppressLint("ValidFragment")
        public DialogLessonListStudyPath(DialogLessonListStudyPathListener listener) {
            this.listener = listener;
        }

        @SuppressLint("ValidFragment")
        public DialogLessonListStudyPath(DialogLessonListStudyPathListener listener, String jsonFilename) {
            this.listener = listener;
            this.jsonFilename = jsonFilename;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            Window window = dialog.getWindow();
            // The window feature has to be requested before content is set, and DialogFragment
            // sets the content after onCreateDialog returns.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.layout_list_lesson_studypath, container, false);
            ExpandableListView expListView = view.findViewById(R.id.expandablelistview_lesson);
            final LessonListStudyPathAdapter listAdapter = new LessonListStudyPathAdapter(getActivity(), jsonFilename);
            expListView.setAdapter(listAdapter);

            expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                    // Shows the chosen lesson's lessonJson before notifying the listener.
                    Toast.makeText(getActivity().getApplicationContext(), "" + listAdapter.getChild(groupPosition, childPosition).lessonJson, Toast.LENGTH_LONG).show();
                    // The group and child positions are passed as the unit and lesson indexes, so
                    // the adapter's grouping must follow the study path's unit and lesson order.
                    listener.onDialogListItemClick(groupPosition, childPosition);
                    dismiss();
                    // Returning false leaves the click unconsumed by this listener.
                    return false;
                }
            });

            return view;
        }
    }

    /**
     * Fetches the JCT study path list and shows it in a RecyclerView. Clicks go to the adapter,
     * which gets both the dialog and the outer listener.
     */
    public static class DialogStudyPathList extends DialogFragment implements DialogStudyPathListListener {
        private DialogStudyPathListListener.onClick clickListener;
        private DownloadManager downloadManager;
        private RecyclerView recyclerView;
        private ProgressBar progressBar;

        @SuppressLint("ValidFragment")
        public DialogStudyPathList(DialogStudyPathListListener.onClick clickListener) {
            this.clickListener = clickListener;
            // The manager reports back through this dialog's onRequestListFinish and
            // onRequestListFailure.
            downloadManager = new DownloadManager(this);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            Window window = dialog.getWindow();
            window.requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.layout_list_studypath_jct, container, false);
            recyclerView = view.findViewById(R.id.recycler_view);
            progressBar = view.findViewById(R.id.progress_bar);

            downloadManager.getStudyPathListFromJct(getContext());
            // Back and outside taps are blocked until the list arrives, and onRequestListFinish
            // turns them on again.
            setCancelable(false);

            return view;
        }

        @Override
        public void onRequestListFinish(StudyPathDataMaster.StudyPathListJct studyPathListJct) {
            // The list is built only if the dialog is still showing when the request finishes.
            if (this.getDialog().isShowing()) {
                progressBar.setVisibility(View.GONE);

                StudyPathListJctAdapter adapter = new StudyPathListJctAdapter(studyPathListJct.studyPathList, this.getDialog(), clickListener);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.getDialog().getContext());
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);
                // A vertical divider is added between rows.
                recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

                setCancelable(true);
            }
        }

        @Override
        public void onRequestListFailure(String error) {
            Toast.makeText(this.getDialog().getContext(), error, Toast.LENGTH_SHORT).show();
            // Any failure closes the whole dialog after showing the error.
            this.getDialog().dismiss();
        }
    }

    /**
     * Verifies or downloads the DSA Flow data through DownloadManager, then reads DSAFlow.json
     * from the download folder and forwards a chosen flow item's studyPath to the listener.
     */
    public static class DialogStudyPathDsaFlow extends DialogFragment implements DownloadListener {
        private DialogStudyPathListListener.onClick onClickListener;
        private DownloadManager downloadManager;
        private AppUtil appUtil;
        private ProgressBar progressBar;
        private ExpandableListView expandableListView;

        public DialogStudyPathDsaFlow(DialogStudyPathListListener.onClick clickListener) {
            downloadManager = new DownloadManager(this);
            appUtil = new AppUtil();
            onClickListener = clickListener;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            Window window = dialog.getWindow();
            window.requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.layout_list_lesson_sorted, container, false);
            TextView header = view.findViewById(R.id.title);
            header.setText("DSA Flow - Studypath List");

            expandableListView = view.findViewById(R.id.expandablelistview_lesson_sorted);
            progressBar = view.findViewById(R.id.progressListLesson);

            // The dialog stays non-cancelable until onDownloadFinish runs; onDownloadFailure
            // closes it instead.
            downloadManager.startDsaFlowChecksum(getContext());
            setCancelable(false);

            return view;
        }

        @Override
        public void onDownloadFinish(String[] results) {
            if (this.getDialog().isShowing()) {
                progressBar.setVisibility(View.GONE);

                // The file is read from disk in this callback, after the manager has finished, and
                // Gson maps it onto DsaFlowDataMaster.
                String json = appUtil.readTextFileFromStorage(FileManager.getDownloadFolder(getContext()), "DSAFlow.json");
                final DsaFlowDataMaster dsaFlowDataMaster = new Gson().fromJson(json, DsaFlowDataMaster.class);

                expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                        // The group position selects the DSA flow entry and the child position
                        // selects the item within its flowList. Only the studyPath string is
                        // passed, with an empty name and zero indexes.
                        onClickListener.onStudyPathListClick(
                                dsaFlowDataMaster.dsaFlowList.get(groupPosition).flowList.get(childPosition).studyPath,
                                "", 0, 0);
                        dismiss();
                        // Returning true marks the child click as handled.
                        return true;
                    }
                });

                setCancelable(true);
            }
        }

        /**
         * The start, progress, cancel and checksum callbacks are left empty, because this dialog
         * reacts only to the finished or failed result.
         */
        @Override
        public void onDownloadStart() {

        }

        @Override
        public void onDownloadFailure(int httpCode, String error) {
            Toast.makeText(this.getDialog().getContext(), error, Toast.LENGTH_SHORT).show();
            this.getDialog().dismiss();
        }

        @Override
        public void onDownloadProgress(int progress) {

        }

        @Override
        public void onDownloadCancel() {

        }

        @Override
        public void onCheckSumStart() {

        }

        @Override
        public void onCheckSumFinish(boolean isMatched) {

        }

        @Override
        public void onCheckSumFailed(String error) {

        }
    }

    /**
     * Lists lesson files from the app assets, grouped by unit number. It parses the assets on a
     * background task the first time and reuses the static cache in HomeFragment after that.
     */
    @SuppressLint("ValidFragment")
    public static class DialogLessonListSorted extends DialogFragment implements DialogLessonSortedChildClickListener {
        private DialogLessonListSortedListener listener;
        LessonListSortedAdapter lessonListSortedAdapter;
        ProgressBar progressBar;
        Context context;

        public DialogLessonListSorted(DialogLessonListSortedListener listener, Context context) {
            this.listener = listener;
            this.context = context;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            Window window = dialog.getWindow();
            window.requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.layout_list_lesson_sorted, container, false);
            progressBar = view.findViewById(R.id.progressListLesson);
            ExpandableListView expListView = view.findViewById(R.id.expandablelistview_lesson_sorted);
            lessonListSortedAdapter = new LessonListSortedAdapter(getActivity(), this);
            expListView.setAdapter(lessonListSortedAdapter);

            // The static cache fields are checked here, not the task's own fields of the same
            // names. Both are set together in onPostExecute.
            if (listLessonDataMaster == null && hashMapUnit == null) {
                new FindUnitAsync().execute("");
            } else {
                // With a cache already present, the list is filled right away and no background
                // work is started.
                lessonListSortedAdapter.populateData(listLessonDataMaster, hashMapUnit);
                progressBar.setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public void onDialogListItemChildClick(LessonDataMaster lesson, String jsonFileName, int step) {
            // The JSON file name and step are passed on to findLessonInStudyPath in the fragment,
            // and this dialog then closes.
            listener.onDialogListItemSortedClick(jsonFileName, step);
            getDialog().dismiss();
        }

        /**
         * Reads every matching JSON asset on a background thread and parses it into
         * LessonDataMaster. It then hands the grouped result to the adapter on the main thread and
         * publishes it to the static cache.
         */
        class FindUnitAsync extends AsyncTask<String, String, String> {
            private Gson gson;
            private AppUtil appUtil;
            /**
             * These fields hide HomeFragment's static fields of the same names, so the static
             * cache stays unset until onPostExecute copies them across.
             */
            LinkedHashMap<String, ArrayList<String>> hashMapUnit;
            List<List<LessonDataMaster>> listLessonDataMaster;

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the main thread before doInBackground, so the parsers exist
                // by the time the work starts.
                gson = new Gson();
                appUtil = new AppUtil();
            }

            @Override
            protected String doInBackground(String... strings) {
                AssetManager assetManager = context.getAssets();
                // If listing the assets fails, the empty array leaves both the map and the list
                // empty, and the dialog shows no lessons.
                String[] list = new String[0];
                try {
                    list = assetManager.list("");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                hashMapUnit = new LinkedHashMap<>();
                listLessonDataMaster = new ArrayList<>();

                // Only JSON assets whose names contain this filter are collected.
                String assetUnitFilter = "027_feu";
                String unitNumber = "";
                String lastUnitNumber = "";
                ArrayList<String> items = new ArrayList<>();
                for (String asset : list) {
                    if (asset.endsWith(".json")) {
                        if (asset.contains(assetUnitFilter)) {
                            Log.d(getClass().getSimpleName(), "asset name found: "+asset);
                            // The offset of 7 is the length of the filter. For example,
                            // "027_feu05_lesson.json" gives start 7 and end 9, the last
                            // underscore, so the unit number is "05". A name with no underscore
                            // after the filter makes end smaller than start, and substring then
                            // throws.
                            int start = asset.indexOf(assetUnitFilter) + 7;
                            int end = asset.lastIndexOf("_");
                            unitNumber = asset.substring(start, end);
                            Log.d(getClass().getSimpleName(),"asset unit number: "+unitNumber);

                            // Consecutive assets with the same unit number share one list. If a
                            // unit number appears again after a different unit, a new list
                            // replaces the map entry, and the key keeps its original position.
                            if (!lastUnitNumber.equals(unitNumber)) {
                                items = new ArrayList<>();
                                items.add(asset);
                                hashMapUnit.put(unitNumber, items);
                                lastUnitNumber = unitNumber;
                            } else {
                                items.add(asset);
                                hashMapUnit.put(unitNumber, items);
                            }
                        }
                    }
                }

                List<LessonDataMaster> listLesson = null;
                for (String key : hashMapUnit.keySet()) {
                    listLesson = new ArrayList<>();

                    // Each file of a unit is read from the assets and parsed in turn, so each
                    // inner list has the same order as the file names in the map.
                    for (int i=0; i < hashMapUnit.get(key).size(); i++) {
                        Log.d(getClass().getSimpleName(), "asset key: "+key+" | value: "+hashMapUnit.get(key).get(i));
                        String json = appUtil.readTextFileFromAssets(context, hashMapUnit.get(key).get(i));
                        listLesson.add(gson.fromJson(json, LessonDataMaster.class));
                    }
                    // The list of lists is built in the map's key order, which is what lets the
                    // adapter pair each unit key with its lessons by index.
                    listLessonDataMaster.add(listLesson);
                }

                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                // The adapter is filled first, then the result is stored in the shared static
                // fields so later dialogs skip parsing.
                lessonListSortedAdapter.populateData(listLessonDataMaster, hashMapUnit);
                HomeFragment.listLessonDataMaster = listLessonDataMaster;
                HomeFragment.hashMapUnit = hashMapUnit;
                progressBar.setVisibility(View.GONE);
            }
        }
    }

}
