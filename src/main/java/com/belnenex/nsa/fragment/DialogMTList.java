/*
 * Shows a modal list of mastery tests fetched over the network and forwards the tapped item to the
 * caller's listener. The constructor keeps the listener and sets up a DownloadManager whose
 * callbacks write to views that are bound only later, in onCreateView. The fetch also starts
 * there, after the views are bound. While it loads the dialog cannot be cancelled. A successful
 * load fills the RecyclerView with an adapter that passes taps to the listener, and a failure
 * shows a toast; both outcomes make the dialog cancelable again.
 */
package com.belnenex.nsa.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.nsa.R;
import com.belnenex.nsa.adapter.MtTestListAdapter;
import com.belnenex.nsa.listener.GenericListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.model.MtTestResponse;
import com.belnenex.nsa.ui.BaseDialogFragment;
import com.belnenex.nsa.util.Fonts;

public class DialogMTList extends BaseDialogFragment<DialogMTList.OnClickListener> {

    /**
     * Passed to MtTestListAdapter, which reports taps through it. It is set only by the
     * two-argument constructor.
     */
    private OnClickListener onClickListener;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView textView;

    private DownloadManager downloadManager;

    public DialogMTList(Context context, OnClickListener onClickListener) {
        this.onClickListener = onClickListener;

        // These callbacks use recyclerView, progressBar and textView, which are null until
        // onCreateView binds them. The fetch that triggers the callbacks is started only after
        // that binding.
        downloadManager = new DownloadManager(new GenericListener<MtTestResponse>() {
            @Override
            public void isLoading(boolean isLoading) {
                // When loading starts, only the text is shown with the load message. When loading
                // ends, both the progress bar and the text are hidden.
                if (isLoading) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(getResources().getString(R.string.message_load));
                    // The font comes from the context given to the constructor, not the dialog's
                    // own context.
                    textView.setTypeface(new Fonts(context).fontRegular());
                } else {
                    progressBar.setVisibility(View.GONE);
                    textView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(MtTestResponse mtTestResponse) {
                populateList(mtTestResponse);
            }

            @Override
            public void onFailure(String mMessage) {
                // On failure a toast appears and the dialog is made cancelable so it can be closed.
                Toast.makeText(getContext(), mMessage, Toast.LENGTH_SHORT).show();
                setCancelable(true);
            }

            private void populateList(MtTestResponse mMtTestResponse) {
                // The list is set up only once data arrives. The layout manager uses the dialog's
                // context, and the adapter gets the listener so row taps reach the caller.
                recyclerView.setHasFixedSize(true);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getDialog().getContext());
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(new MtTestListAdapter(requireContext(), mMtTestResponse.getData(), onClickListener));
                recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
                // This lifts the non-cancelable state set in onCreateView once the list is on
                // screen.
                setCancelable(true);
            }
        });
    }

    /** The system recreates a shown dialog through this constructor; such a copy has lost its listener and closes at once. */
    public DialogMTList() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no listener, taps could not be reported, so the dialog closes.
        // dismissAllowingStateLoss avoids the exception a plain dismiss can throw once state has
        // been saved.
        if (onClickListener == null) {
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Title removal has to be requested before the window gets its content, so it is done here
        // on the freshly created dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout has its own title view, and the text is set in code below.
        View view = inflater.inflate(R.layout.layout_list_studypath_jct, container, false);
        TextView title = view.findViewById(R.id.title);
        title.setText("Mastery Test");
        title.setTypeface(new Fonts(requireContext()).fontBold());
        recyclerView = view.findViewById(R.id.recycler_view);
        progressBar = view.findViewById(R.id.progress_bar);
        textView = view.findViewById(R.id.textViewListLesson);
        // Starts the fetch only after all three views the callbacks use are assigned.
        downloadManager.getMtTestList(requireContext());
        // The dialog stays non-cancelable while the request runs. onSuccess (through populateList)
        // and onFailure re-enable cancelling.
        setCancelable(false);
        return view;
    }

    /**
     * Callback through which the adapter reports the tapped MtTestResponse.Data item to the owner
     * of the dialog.
     */
    public interface OnClickListener {
        void onClick(MtTestResponse.Data data);
    }
}
