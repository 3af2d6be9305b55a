/*
 * Lists study path names as RecyclerView rows inside a dialog. Tapping a row closes that dialog
 * and passes the tapped name to the listener. The list, dialog and listener are fixed at
 * construction, and the item count follows the list size.
 */
package com.belnenex.nsa.adapter;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.DialogStudyPathListListener;
import com.belnenex.nsa.model.StudyPathDataMaster;

import java.util.List;

public class StudyPathListJctAdapter extends
        RecyclerView.Adapter<StudyPathListJctAdapter.ViewHolder> {
    private List<StudyPathDataMaster.StudyPathChecksumInfo> studyPathList;
    private Dialog dialog;
    private DialogStudyPathListListener.onClick listener;

    public StudyPathListJctAdapter(List<StudyPathDataMaster.StudyPathChecksumInfo> list, Dialog dialog, DialogStudyPathListListener.onClick listener){
        studyPathList = list;
        this.dialog = dialog;
        this.listener = listener;
    }

    class ViewHolder extends RecyclerView.ViewHolder{

        private TextView textView;

        ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text_view);
        }
    }

    @Override
    public StudyPathListJctAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listItem= LayoutInflater.from(parent.getContext())
                .inflate(R.layout.content_child_studypath, parent, false);
        return new StudyPathListJctAdapter.ViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position){
        // Marking the holder as not recyclable keeps each bound row, with its text and click
        // listener, from being reused for another position.
        holder.setIsRecyclable(false);
        holder.textView.setText(studyPathList.get(position).studyPathName);
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs. The listener receives the
                // row's displayed text as the name, with fixed values for the other three
                // arguments.
                dialog.dismiss();
                listener.onStudyPathListClick(holder.textView.getText().toString(), "", 0, 0);
            }
        });
    }

    @Override
    public int getItemCount() {
        return studyPathList.size();
    }
}
