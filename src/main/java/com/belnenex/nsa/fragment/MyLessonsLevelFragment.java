/*
 * Loads the list of lesson levels and shows it, or shows a message panel when there is nothing to
 * show or the load fails. The fragment creates a DownloadManager with itself as the listener,
 * starts the fetch once its views exist, and updates a blocking progress dialog, the list and the
 * message panel through its start, success and failure methods. Choosing a level saves that
 * level's code in preferences and asks the host activity to move on to the unit step. The host
 * activity must implement MyLessonsNeoJRFragmentListener.
 */
package com.belnenex.nsa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.MyLessonsNeoJRActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.adapter.MyLessonsNeoJRLevelAdapter;
import com.belnenex.nsa.listener.MyLessonsLevelListener;
import com.belnenex.nsa.listener.MyLessonsNeoJRFragmentListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.model.MyLessonsLevel;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;

public class MyLessonsLevelFragment extends Fragment implements MyLessonsLevelListener {
    private MyLessonsNeoJRFragmentListener mListener;
    private DownloadManager downloadManager;
    private ProgressDialog progressDialog;
    private View layout;
    private String previousFragment;
    private AppCompatTextView textViewLevel;
    private ImageButton buttonBack;
    private RecyclerView recyclerViewLevel;
    private LinearLayout layoutNoData;
    private AppCompatTextView textViewNoData;
    private Button buttonRetry;

    public void addPreviousFragmentTag(String previousFragment) {
        this.previousFragment = previousFragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate, so the listener is set before any fetch can finish. A
        // host without the interface fails at once instead of later, when a level is tapped.
        if (context instanceof MyLessonsNeoJRFragmentListener) {
            mListener = (MyLessonsNeoJRFragmentListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per fragment instance, not per view, and given this fragment as the listener
        // that receives its start, success and failure calls.
        downloadManager = new DownloadManager(this);
        progressDialog = new ProgressDialog(requireContext());
        // The dialog cannot be dismissed by the user. Only the success and failure handlers close
        // it, so the screen stays blocked until the fetch ends.
        progressDialog.setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_my_lessons_level, container, false);
        textViewLevel = layout.findViewById(R.id.textViewLevel);
        buttonBack = layout.findViewById(R.id.buttonBack);
        recyclerViewLevel = layout.findViewById(R.id.recyclerViewLevel);
        layoutNoData = layout.findViewById(R.id.layoutNoData);
        textViewNoData = layout.findViewById(R.id.textNoData);
        buttonRetry = layout.findViewById(R.id.buttonRetry);

        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fetch starts only after onCreateView has bound the view fields, because the result
        // handlers write to those views.
        downloadManager.getMyLessonsLevel(requireContext());

        textViewLevel.setText(requireContext().getText(R.string.my_lessons_neo_jr_level_page));
        textViewLevel.setTypeface(new Fonts(requireContext()).fontMedium());
        textViewLevel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textViewLevel.setTextColor(requireContext().getResources().getColor(R.color.white1));

        textViewNoData.setText(requireContext().getText(R.string.my_lessons_neo_jr_no_data));
        textViewNoData.setTypeface(new Fonts(requireContext()).fontMedium());
        textViewNoData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        textViewNoData.setTextColor(requireContext().getResources().getColor(R.color.white1));

        buttonRetry.setText(requireContext().getText(R.string.my_lessons_neo_jr_button_retry));
        buttonRetry.setTypeface(new Fonts(requireContext()).fontBold());
        buttonRetry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        buttonRetry.setTextColor(requireContext().getResources().getColor(R.color.white1));

        // Back opens MainActivity and finishes the whole host activity. It does not pop the
        // fragment back stack.
        buttonBack.setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), MainActivity.class);
            startActivity(intent);
            requireActivity().finish();
        });

        // The panel and button are hidden before fetching again. The failure handler shows both
        // again if this attempt also fails.
        buttonRetry.setOnClickListener(v -> {
            buttonRetry.setVisibility(View.GONE);
            layoutNoData.setVisibility(View.GONE);
            downloadManager.getMyLessonsLevel(requireContext());
        });
    }

    @Override
    public void onGetMyLessonsLevelStart() {
        progressDialog.setMessage(requireContext().getResources().getString(R.string.fetching_data));
        progressDialog.show();
    }

    @Override
    public void onGetMyLessonsLevelSuccess(MyLessonsLevel myLessonsLevel) {
        // The title and back button are shown on every outcome: here on success, and in
        // onGetMyLessonsLevelFailed on failure.
        textViewLevel.setVisibility(View.VISIBLE);
        buttonBack.setVisibility(View.VISIBLE);

        // A null result and an empty data list are treated the same way. Both show the no-data
        // message without a retry button, because only a failed fetch offers a retry.
        if (myLessonsLevel == null || myLessonsLevel.getData().isEmpty()) {
            showLayoutNoData(requireContext().getText(R.string.my_lessons_neo_jr_no_data));
        } else {
            // The tap callback receives the chosen level's code. It saves the code to preferences
            // before notifying the host, so the unit screen opened next can read it.
            MyLessonsNeoJRLevelAdapter adapter = new MyLessonsNeoJRLevelAdapter(requireContext(), myLessonsLevel, myLessonsLevelCode -> {
                DSAPreferences.setMyLessonsCode(requireContext(), myLessonsLevelCode);

                mListener.onFragmentFinish(MyLessonsLevelFragment.this, MyLessonsNeoJRActivity.FRAGMENT_FINISH_GOTO_UNIT, true);
            });

            LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
            recyclerViewLevel.setLayoutManager(layoutManager);
            recyclerViewLevel.setAdapter(adapter);
        }
        // The dialog is dismissed in both branches, after the list or the panel is ready.
        progressDialog.dismiss();
    }

    @Override
    public void onGetMyLessonsLevelFailed(String errorMessage) {
        // A failure shows the load-failed text in place of the default no-data text, and it also
        // makes the retry button visible.
        progressDialog.dismiss();
        textViewLevel.setVisibility(View.VISIBLE);
        buttonBack.setVisibility(View.VISIBLE);

        showLayoutNoData(requireContext().getText(R.string.my_lessons_neo_jr_load_failed));
        buttonRetry.setVisibility(View.VISIBLE);
    }

    /**
     * Shared by the empty and failure cases. The message replaces the text set in onViewCreated.
     * The retry button's visibility is left to the caller.
     */
    private void showLayoutNoData(CharSequence message) {
        layoutNoData.setVisibility(View.VISIBLE);
        textViewNoData.setText(message);
        textViewNoData.setVisibility(View.VISIBLE);
    }
}
