/*
 * Lists DSA flows by name as centered bold rows. A tap hands the flow's download URL and name to a
 * DialogDSAFlowListListener. Each bind reads both values from the item at that position and logs
 * the flow name.
 */
package com.belnenex.nsa.adapter;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.DialogDSAFlowListListener;
import com.belnenex.nsa.model.DsaFlowListChecksum;
import com.belnenex.nsa.util.Fonts;

import java.util.List;

public class DSAFlowListAdapter extends RecyclerView.Adapter<DSAFlowListAdapter.ViewHolder> {
    private Context context;
    private List<DsaFlowListChecksum.DsaFlowList> dsaFlowList;
    private DialogDSAFlowListListener dialogDSAFlowListListener;

    public DSAFlowListAdapter(Context context, List<DsaFlowListChecksum.DsaFlowList> dsaFlowList, Dialog dialog, DialogDSAFlowListListener dialogDSAFlowListListener) {
        this.context = context;
        this.dsaFlowList = dsaFlowList;
        this.dialogDSAFlowListListener = dialogDSAFlowListListener;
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
        // Both values come from the same item, so the URL and name passed on a click belong to the
        // same flow.
        String dsaFlowName = dsaFlowList.get(position).getDsaFlowName();
        String downloadUrl = dsaFlowList.get(position).getDownloadUrl();

        // Holders are not reused, so each row keeps the listener built for it, and its captured
        // name and URL stay matched to the row shown.
        holder.setIsRecyclable(false);
        holder.textView.setText(dsaFlowName);
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDSAFlowListListener.onDSAFlowListClicked(downloadUrl, dsaFlowName);
            }
        });
        Log.d("DSAFlow", "onBindViewHolder - DSA Flow: " + dsaFlowName);
    }

    @Override
    public int getItemCount() {
        return dsaFlowList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        /**
         * Gravity and the bold font are set once when the holder is made, since they are the same
         * for every row. Binding only changes the text and the listener.
         */
        private ViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.text_view);
            textView.setGravity(Gravity.CENTER);
            textView.setTypeface(new Fonts(context).fontBold());
        }
    }
}
