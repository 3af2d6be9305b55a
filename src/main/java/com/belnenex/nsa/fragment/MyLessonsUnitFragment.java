/*
 * Shows the units of the level stored in preferences as a two-column grid of icons and records the
 * unit the user taps. onViewCreated requests the unit list from a DownloadManager using the level
 * code read from DSAPreferences. Results come back through the onGetMyLessonsUnit callbacks, which
 * show and hide a blocking progress dialog. A non-empty result is stored in a field and laid out
 * by generateGridUnit and populateItemLists inside a NestedScrollView added to containerGridUnit.
 * A null or empty result, or a failure, shows the no-data panel, with a retry button after
 * failure. Tapping an icon saves the unit id to preferences and asks the host to open the lesson
 * screen; the back button asks it to return to the level screen.
 */
package com.belnenex.nsa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import com.belnenex.nsa.MyLessonsNeoJRActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.libs.MyLessonsIcon;
import com.belnenex.nsa.listener.MyLessonsNeoJRFragmentListener;
import com.belnenex.nsa.listener.MyLessonsUnitListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.model.MyLessonsUnit;
import com.belnenex.nsa.supports.CGRect;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.ViewUtil;

public class MyLessonsUnitFragment extends Fragment implements MyLessonsUnitListener {

    private DownloadManager downloadManager;

    private View layout;
    private LinearLayout layoutNoData;
    private RelativeLayout containerGridUnit;
    private NestedScrollView scrollView;

    private ImageButton buttonBack;
    private AppCompatTextView textViewUnit;
    private AppCompatTextView textViewNoData;
    private Button buttonRetry;

    /**
     * Set in onAttach from the host; it receives the request to move to the lesson or level
     * screen.
     */
    private MyLessonsNeoJRFragmentListener mListener;
    /**
     * Set in onGetMyLessonsUnitSuccess before the grid is built, since populateItemLists reads the
     * list from this field.
     */
    private MyLessonsUnit myLessonsUnit;
    private ProgressDialog progressDialog;

    /**
     * Kept with scrollView so a later successful load can take the previous grid out of
     * containerGridUnit.
     */
    private GridLayout gridLayout;

    private String previousFragment;

    public void addPreviousFragmentTag(String tag) {
        this.previousFragment = tag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement the listener fail at attach time with a RuntimeException.
        if (context instanceof MyLessonsNeoJRFragmentListener) {
            mListener = (MyLessonsNeoJRFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        downloadManager = new DownloadManager(this);

        // Non-cancelable so the user cannot hide it while a request runs. One instance serves the
        // first fetch and every retry.
        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setCancelable(false);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_my_lessons_unit, container, false);

        textViewUnit = layout.findViewById(R.id.textViewUnit);
        buttonBack = layout.findViewById(R.id.buttonBack);
        containerGridUnit = layout.findViewById(R.id.containerGridUnit);
        layoutNoData = layout.findViewById(R.id.layoutNoData);
        textViewNoData = layout.findViewById(R.id.textNoData);
        buttonRetry = layout.findViewById(R.id.buttonRetry);

        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fetch starts before the header and buttons are styled. The level code comes from
        // preferences, so it must be stored before this screen opens.
        downloadManager.getMyLessonsUnit(requireContext(), DSAPreferences.getMyLessonsCode(requireContext()));

        textViewUnit.setText(requireContext().getResources().getString(R.string.my_lessons_neo_jr_unit_page));
        textViewUnit.setTypeface(new Fonts(requireContext()).fontMedium());
        textViewUnit.setTextSize(16);
        textViewUnit.setTextColor(requireContext().getResources().getColor(R.color.white1));

        textViewNoData.setText(requireContext().getText(R.string.my_lessons_neo_jr_no_data));
        textViewNoData.setTypeface(new Fonts(requireContext()).fontMedium());
        textViewNoData.setTextSize(22);
        textViewNoData.setTextColor(requireContext().getResources().getColor(R.color.white1));

        buttonRetry.setText(requireContext().getText(R.string.my_lessons_neo_jr_button_retry));
        buttonRetry.setTypeface(new Fonts(requireContext()).fontBold());
        buttonRetry.setTextSize(22);
        buttonRetry.setTextColor(requireContext().getResources().getColor(R.color.white1));

        // Passes false to the host along with the level target, where a unit click below passes
        // true.
        buttonBack.setOnClickListener(v -> mListener.onFragmentFinish(this, MyLessonsNeoJRActivity.FRAGMENT_FINISH_GOTO_LEVEL, false));

        buttonRetry.setOnClickListener(v -> {
            buttonRetry.setVisibility(View.GONE);
            layoutNoData.setVisibility(View.GONE);
            // Retry reads the level code from preferences again, so it uses whatever code is
            // stored at the moment of the tap.
            downloadManager.getMyLessonsUnit(requireContext(), DSAPreferences.getMyLessonsCode(requireContext()));
        });
    }

    @Override
    public void onGetMyLessonsUnitStart() {
        progressDialog.setMessage(requireContext().getResources().getString(R.string.fetching_data));
        progressDialog.show();
    }

    @Override
    public void onGetMyLessonsUnitSuccess(MyLessonsUnit myLessonsUnit) {
        this.myLessonsUnit = myLessonsUnit;
        textViewUnit.setVisibility(View.VISIBLE);
        buttonBack.setVisibility(View.VISIBLE);

        // A null model and an empty list are handled the same way: both show the no-data message
        // without a retry button.
        if (myLessonsUnit != null && !myLessonsUnit.getDataList().isEmpty()) {
            generateGridUnit(myLessonsUnit.getDataList().size());
        } else {
            showLayoutNoData(requireContext().getText(R.string.my_lessons_neo_jr_no_data));
        }

        progressDialog.dismiss();
    }

    @Override
    public void onGetMyLessonsUnitFailed(String message) {
        progressDialog.dismiss();

        // The header and back button are shown even on failure so the user can leave the screen.
        // Only this path reveals the retry button.
        textViewUnit.setVisibility(View.VISIBLE);
        buttonBack.setVisibility(View.VISIBLE);

        showLayoutNoData(requireContext().getText(R.string.my_lessons_neo_jr_load_failed));
        buttonRetry.setVisibility(View.VISIBLE);
    }

    private void generateGridUnit(int sizeList) {
        // There is nothing to clear on the first load. On later loads the old grid is emptied and
        // its scroll view detached so grids are not stacked.
        if(gridLayout != null) {
            gridLayout.removeAllViews();
            containerGridUnit.removeView(scrollView);
        }
        int column = 2;
        // Two columns, with rows rounded up: 5 units give ceil(5 / 2.0) = 3 rows, and the last row
        // holds one icon. Without the double cast, integer division would give 2 rows.
        int row = (int) Math.ceil((double) sizeList / column);
        gridLayout = new GridLayout(requireContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gridLayout.setLayoutParams(layoutParams);
        gridLayout.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        gridLayout.setColumnCount(column);
        gridLayout.setRowCount(row);

        populateItemLists(row, column);

        scrollView = new NestedScrollView(requireContext());
        ViewGroup.LayoutParams scrollViewLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollViewLayoutParams);
        scrollView.setClipToPadding(true);
        // The grid scrolls inside a fresh NestedScrollView that fills the container's height.
        scrollView.addView(gridLayout);

        containerGridUnit.addView(scrollView);
    }

    private void populateItemLists(int row, int column) {
        int colCounter = 0;

        Resources resources = requireContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Each icon is a third of the screen width, in whole pixels
        float gridSize = metrics.widthPixels / 3;

        if (!myLessonsUnit.getDataList().isEmpty()) {
            // Items are added in list order. With two columns, GridLayout fills each row left to
            // right, so list positions 0 and 1 share the first row.
            for (int i = 0; i < myLessonsUnit.getDataList().size(); i++) {
                if (colCounter == column) {
                    colCounter = 0;
                }

                String label = myLessonsUnit.getDataList().get(i).getName();
                int unitId = myLessonsUnit.getDataList().get(i).getId();
                String icon = myLessonsUnit.getDataList().get(i).getIcon();

                // Each icon is square. For example, a 1080-pixel-wide screen gives 360 by 360, and
                // a 1081-pixel width also gives 360.
                MyLessonsIcon item = new MyLessonsIcon(
                        requireContext(), new CGRect(0, 0, gridSize, gridSize));
                // Padding is 25 dp left and right and 12 dp top and bottom, converted to pixels
                // for the current screen density.
                item.setPadding(ViewUtil.dpToPx(requireContext(),25),
                                ViewUtil.dpToPx(requireContext(),12),
                                ViewUtil.dpToPx(requireContext(),25),
                                ViewUtil.dpToPx(requireContext(),12));
                item.setImageIcon(icon);
                item.setTextIcon(label);

                // unitId is captured per item, so each icon keeps its own id. The id is written to
                // preferences before the host is asked to open the lesson screen.
                item.setOnClickListener(v -> {
                    DSAPreferences.setMyLessonsUnit(requireContext(), unitId);
                    mListener.onFragmentFinish(this, MyLessonsNeoJRActivity.FRAGMENT_FINISH_GOTO_LESSON, true);
                });

                gridLayout.addView(item);
                colCounter++;
            }
        }
    }
    /**
     * Shows the panel and message only; callers decide whether the retry button appears.
     */
    private void showLayoutNoData(CharSequence message) {
        layoutNoData.setVisibility(View.VISIBLE);
        textViewNoData.setText(message);
        textViewNoData.setVisibility(View.VISIBLE);
    }
}
