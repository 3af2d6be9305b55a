/*
 * Shows certification plan names as centered bold rows inside a dialog, and a tap switches that
 * dialog into a loading state. The constructor looks up the dialog's list, progress bar and status
 * text, so the dialog must already hold those views. The click handler flips their visibility. It
 * then hands the chosen plan name, the owning flow name and the row position to the listener,
 * which does the fetching.
 */
package com.belnenex.nsa.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.DialogCertLevelListener;
import com.belnenex.nsa.model.DsaFlowDataMaster;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;

import java.util.ArrayList;
import java.util.List;

public class CertLevelPlanAdapter extends RecyclerView.Adapter<CertLevelPlanAdapter.ViewHolder> {
    private Context context;
    private TextView textView;
    private ProgressBar progressBar;
    private DialogCertLevelListener dialogCertLevelListener;
    private List<DsaFlowDataMaster.Flow> flowList = new ArrayList<>();
    private RecyclerView recyclerView;
    private String dsaFlowName;

    public CertLevelPlanAdapter(Context context, List<DsaFlowDataMaster.Flow> flowList, String dsaFlowName, Dialog dialog, DialogCertLevelListener dialogCertLevelListener) {
        this.context = context;
        this.flowList = flowList;
        this.dialogCertLevelListener = dialogCertLevelListener;
        this.dsaFlowName = dsaFlowName;
        // These lookups return views inside the passed dialog. They are kept so that a row tap can
        // change the dialog's own state, not just the row.
        recyclerView = dialog.findViewById(R.id.recycler_view);
        progressBar = dialog.findViewById(R.id.progress_bar);
        textView = dialog.findViewById(R.id.textViewListLesson);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.content_child_studypath, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String flowName = flowList.get(position).certificationPlanName;
        // Holders are not reused across rows, so each holder keeps the click listener that
        // captured its own flowName and position.
        holder.setIsRecyclable(false);
        holder.textView.setText(flowName);
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner and status text are shown and the list hidden before the listener is
                // notified, so the dialog reads as loading while the listener fetches.
                progressBar.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                textView.setText(context.getResources().getString(R.string.fetching_data));
                // The cert-menu flag is cleared in preferences on every plan tap, before control
                // passes to the listener.
                DSAPreferences.setUseCertMenu(v.getContext(), false);
                dialogCertLevelListener.onCertLevelClicked(flowName, dsaFlowName, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return flowList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        private ViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.text_view);
            textView.setGravity(Gravity.CENTER);
            textView.setTypeface(new Fonts(context).fontBold());
        }
    }
}
