/*
 * Shows a teacher's levels as a vertical list, where each level carries its own unit list, and
 * lets the user pick a unit or sign out. onViewCreated starts a download through a
 * DownloadManager, which reports back through the three onGetMyLessonsTeacherLevel callbacks. The
 * start callback shows a blocking progress dialog, and the success and failure callbacks hide it.
 * On success the level model is kept in a field and rebuilt into a one-column GridLayout inside a
 * NestedScrollView added to layoutContainer. On empty data or failure a no-data panel is shown
 * instead, with a retry button after failure. Choosing a unit hands the level name, level code and
 * unit id to the host activity and asks it to open the lesson screen.
 */
package com.belnenex.nsa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.gridlayout.widget.GridLayout;

import com.belnenex.nsa.MyLessonsTeacherActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.SignInFormActivity;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.libs.TeacherItemLevel;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.MyLessonsTeacherFragmentListener;
import com.belnenex.nsa.listener.MyLessonsTeacherLevelListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.model.MyLessonsTeacherLevel;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;

import java.util.List;

public class MyLessonsTeacherLevelFragment extends Fragment implements MyLessonsTeacherLevelListener {

    /**
     * Created in onCreate with this fragment as its listener, so results come back through the
     * callbacks below.
     */
    private DownloadManager downloadManager;

    private View layout;
    private RelativeLayout layoutContainer;
    private LinearLayout layoutNoData;
    private NestedScrollView scrollView;

    private AppCompatTextView textViewNoData;
    private Button buttonRetry;
    private ImageView imageSignOut;
    private ImageView imageViewLevel;

    /**
     * Replaced on every successful load. It is kept, along with scrollView, so generateLevelItem
     * can take the previous list out of layoutContainer first.
     */
    private GridLayout gridLayout;

    /**
     * Set in onAttach from the host activity; it receives the chosen level and unit and the
     * request to leave this screen.
     */
    private MyLessonsTeacherFragmentListener mListener;
    /**
     * Holds the last model received in onGetMyLessonsTeacherLevelSuccess. The unit click handlers
     * read it when they are tapped, not when they are built.
     */
    private MyLessonsTeacherLevel myLessonsTeacherLevel;
    private ProgressDialog progressDialog;

    private String previousFragment;

    public void addPreviousFragmentTag(String tag) {
        this.previousFragment = tag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other host fails here with a RuntimeException,
        // before onCreate runs.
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
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        downloadManager = new DownloadManager(this);

        // Non-cancelable so a back press cannot hide it while a request runs. It is built once and
        // reused for every fetch, including retries.
        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setCancelable(false);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only looks up views here; text, styling, click listeners and the first fetch follow in
        // onViewCreated.
        layout = inflater.inflate(R.layout.fragment_my_lessons_teacher_level, container, false);

        imageViewLevel = layout.findViewById(R.id.imageViewLevel);
        layoutContainer = layout.findViewById(R.id.layoutContainer);
        layoutNoData = layout.findViewById(R.id.layoutNoData);
        imageSignOut = layout.findViewById(R.id.imageSignOut);
        textViewNoData = layout.findViewById(R.id.textNoData);
        buttonRetry = layout.findViewById(R.id.buttonRetry);

        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textViewNoData.setText(requireContext().getText(R.string.my_lessons_neo_jr_no_data));
        textViewNoData.setTypeface(new Fonts(requireContext()).fontMedium());
        textViewNoData.setTextSize(22);
        textViewNoData.setTextColor(requireContext().getResources().getColor(R.color.white1));

        buttonRetry.setText(requireContext().getText(R.string.my_lessons_neo_jr_button_retry));
        buttonRetry.setTypeface(new Fonts(requireContext()).fontBold());
        buttonRetry.setTextSize(22);
        buttonRetry.setTextColor(requireContext().getResources().getColor(R.color.white1));

        // Sign-out asks for confirmation through CustomAlertDialog, and only the positive button
        // acts.
        imageSignOut.setOnClickListener(v -> {
            CustomAlertDialogListener customAlertDialogListener = new CustomAlertDialogListener() {
                @Override
                public void onPositivePressed() {
                    // Clears the stored session, opens the sign-in screen, then finishes the host
                    // activity so the back button cannot return to this signed-in screen.
                    DSAPreferences.logout(requireContext());
                    startActivity(new Intent(requireContext(), SignInFormActivity.class));
                    requireActivity().finish();
                }

                @Override
                public void onNegativePressed() {

                }
            };

            String positive = requireContext().getString(R.string.button_ok);
            String negative = requireContext().getString(R.string.button_cancel);
            // getFragmentManager can return null when the fragment is not attached. In that case
            // the dialog is built but never shown.
            FragmentManager fm = getFragmentManager();

            CustomAlertDialog alert = CustomAlertDialog.newInstance(
                    requireContext(),
                    "",
                    requireContext().getResources().getString(R.string.sign_out_confirmation)
            ).setButton(
                    positive,
                    negative,
                    customAlertDialogListener
            );
            if (fm != null) {
                alert.show(fm, "custom_alert_dialog");
            }
        });

        // Hides the retry button and no-data panel before asking again, so only the progress
        // dialog and then the new result are visible.
        buttonRetry.setOnClickListener(v -> {
            buttonRetry.setVisibility(View.GONE);
            layoutNoData.setVisibility(View.GONE);
            downloadManager.getMyLessonsTeacherLevel(requireContext());
        });

        // The first fetch starts after every listener is wired, so a result on any path finds the
        // views already configured.
        downloadManager.getMyLessonsTeacherLevel(requireContext());
    }

    @Override
    public void onDestroyView() {
        // The dialog belongs to the activity window and would stay up after this view is gone.
        // Dismissing it here also covers results that the callbacks below drop.
        progressDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onGetMyLessonsTeacherLevelStart() {
        progressDialog.setMessage(requireContext().getString(R.string.fetching_data));
        progressDialog.show();
    }

    @Override
    public void onGetMyLessonsTeacherLevelSuccess(MyLessonsTeacherLevel myLessonsTeacherLevel) {
        // A result can arrive after the view has been destroyed, when the view fields are stale
        // and requireContext may throw, so that result is dropped. onDestroyView has already
        // dismissed the dialog.
        if (getView() == null) {
            return;
        }
        imageViewLevel.setVisibility(View.VISIBLE);
        imageSignOut.setVisibility(View.VISIBLE);
        // The host is told the screen has content on success only; the failure path does not call
        // this.
        mListener.onFragmentViewCreated();

        // Stored before generateLevelItem, because populateItemLists and its click handlers read
        // the field rather than the parameter.
        this.myLessonsTeacherLevel = myLessonsTeacherLevel;

        if (myLessonsTeacherLevel.getData().isEmpty()) {
            showLayoutNoData(requireContext().getText(R.string.my_lessons_neo_jr_no_data));
        } else {
            generateLevelItem();
        }

        progressDialog.dismiss();
    }

    @Override
    public void onGetMyLessonsTeacherLevelFailed(String message) {
        if (getView() == null) {
            return;
        }
        progressDialog.dismiss();

        imageViewLevel.setVisibility(View.VISIBLE);
        imageSignOut.setVisibility(View.VISIBLE);

        // The header icons stay visible on failure so sign-out can still be reached. The retry
        // button appears only on this path, not for an empty result.
        showLayoutNoData(requireContext().getText(R.string.my_lessons_neo_jr_load_failed));
        buttonRetry.setVisibility(View.VISIBLE);
    }

    private void generateLevelItem() {
        // There is no previous grid on the first load. On later loads, for example after a retry,
        // the old list is cleared and its scroll view detached so two lists are never stacked in
        // layoutContainer.
        if(gridLayout != null) {
            gridLayout.removeAllViews();
            layoutContainer.removeView(scrollView);
        }

        // One column and one row per level: for example, 3 levels give a 3 by 1 grid filled top to
        // bottom.
        int row = myLessonsTeacherLevel.getData().size();

        gridLayout = new GridLayout(requireContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gridLayout.setLayoutParams(layoutParams);
        gridLayout.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        gridLayout.setColumnCount(1);
        gridLayout.setRowCount(row);

        populateItemLists();

        // A new NestedScrollView wraps the grid on each load so a long level list scrolls within
        // layoutContainer. It is kept in a field so the next load can remove it.
        scrollView = new NestedScrollView(requireContext());
        ViewGroup.LayoutParams scrollViewLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollViewLayoutParams);
        scrollView.setClipToPadding(true);
        scrollView.setVerticalFadingEdgeEnabled(true);
        scrollView.addView(gridLayout);

        layoutContainer.addView(scrollView);
    }

    private void populateItemLists() {
        List<MyLessonsTeacherLevel.Data> levelList = myLessonsTeacherLevel.getData();
        if (!levelList.isEmpty()) {
            // Each level becomes one TeacherItemLevel row holding its name and its unit list.
            // finalI copies the loop index because the lambda can only capture an effectively
            // final variable.
            for (int i = 0; i < myLessonsTeacherLevel.getData().size(); i++) {
                TeacherItemLevel item = new TeacherItemLevel(requireContext());
                item.setText(myLessonsTeacherLevel.getData().get(i).getName());
                int finalI = i;
                item.populateUnitList(myLessonsTeacherLevel.getData().get(i).getUnits(), (unitId, index) -> {
                    // Builds a label such as "Level 1 – Unit 2" from the level name, a spaced en
                    // dash, and the unit at the reported index within that level's units.
                    String levelAndUnit = myLessonsTeacherLevel.getData().get(finalI).getName() + " – " + myLessonsTeacherLevel.getData().get(finalI).getUnits().get(index).getName();

                    // The label, level code and unit id go to the host before onFragmentFinish, so
                    // the host holds all three when it switches screens. unitId must be a decimal
                    // integer string, or Integer.parseInt throws NumberFormatException.
                    mListener.onFragmentPassingLevelAndUnit(levelAndUnit);
                    mListener.onFragmentPassingCode(myLessonsTeacherLevel.getData().get(finalI).getCode());
                    mListener.onFragmentPassingUnit(Integer.parseInt(unitId));

                    mListener.onFragmentFinish(this, MyLessonsTeacherActivity.FRAGMENT_FINISH_GOTO_LESSON, true);
                });

                gridLayout.addView(item);
            }
        }
    }

    /**
     * Shows the panel and its text with the given message. It leaves the retry button alone;
     * callers show or hide it themselves.
     */
    private void showLayoutNoData(CharSequence message) {
        layoutNoData.setVisibility(View.VISIBLE);
        textViewNoData.setText(message);
        textViewNoData.setVisibility(View.VISIBLE);
    }
}
