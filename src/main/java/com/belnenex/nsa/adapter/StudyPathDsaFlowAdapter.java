/*
 * Lists study-path flows in a RecyclerView shown inside a dialog. Each row's title combines the
 * upper-cased first part of the study path with the course name, and its subtitle shows the unit
 * with any custom unit name. Tapping a row closes the dialog and passes the flow's study path,
 * display unit, unit id and flow id to the listener.
 */
package com.belnenex.nsa.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.DialogStudyPathListListener;
import com.belnenex.nsa.model.DsaFlowDataMaster;
import com.belnenex.nsa.util.Fonts;

import java.util.ArrayList;
import java.util.List;

public class StudyPathDsaFlowAdapter extends RecyclerView.Adapter<StudyPathDsaFlowAdapter.ViewHolder> {
    private List<DsaFlowDataMaster.Flow> flowList = new ArrayList<>();
    private DialogStudyPathListListener.onClick listener;
    private Context context;
    private Dialog dialog;

    public StudyPathDsaFlowAdapter(Context context, ArrayList<DsaFlowDataMaster.Flow> flowList, DialogStudyPathListListener.onClick listener, Dialog dialog) {
        this.context = context;
        this.flowList = flowList;
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public StudyPathDsaFlowAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.content_child_plan, parent, false);
        return new StudyPathDsaFlowAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StudyPathDsaFlowAdapter.ViewHolder holder, int position) {
        // Marks the holder as not recyclable, so RecyclerView does not reuse it for other
        // positions.
        holder.setIsRecyclable(false);

        // Only the part before the first underscore is used, upper-cased: "abc_def" gives "ABC". A
        // path without an underscore is used whole, and a null path throws.
        String[] studyPathName = flowList.get(position).studyPath.split("_");
        String unit = flowList.get(position).unit;
        String unitCustom = flowList.get(position).unit_custom;

        // For unit "Unit 1" and custom name "Intro" this yields "Unit 1 – Intro". A null or empty
        // custom name leaves just "Unit 1".
        String subtitle = unit + (unitCustom != null && !unitCustom.isEmpty() ? " – " + unitCustom : "");
        String title = studyPathName[0].toUpperCase() + " – " + flowList.get(position).coursesName;

        holder.tvTitle.setText(title);
        holder.tvSubtitle.setText(subtitle);

        holder.containerText.setOnClickListener(v -> {
            // The position is read when the click happens, not captured at bind time, so the
            // callback uses the row's current place in the list.
            String title1 = flowList.get(holder.getAdapterPosition()).unit;
            // A non-empty custom unit name replaces the plain unit as the title passed on, while
            // the subtitle shows both.
            if (flowList.get(holder.getAdapterPosition()).unit_custom != null && !flowList.get(holder.getAdapterPosition()).unit_custom.equals("")) {
                title1 = flowList.get(holder.getAdapterPosition()).unit_custom;
            }
            // The dialog is dismissed first, then the chosen flow is reported to the listener.
            dialog.dismiss();
            listener.onStudyPathListClick(flowList.get(holder.getAdapterPosition()).studyPath,
                    title1,
                    flowList.get(holder.getAdapterPosition()).unitId,
                    flowList.get(holder.getAdapterPosition()).flowId
            );
        });
    }

    @Override
    public int getItemCount() {
        return flowList.size();
    }

    /**
     * This is an inner, non-static class so its constructor can reach the adapter's context for
     * the fonts.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView tvTitle;
        private AppCompatTextView tvSubtitle;
        private ConstraintLayout containerText;

        private ViewHolder(View itemView) {
            super(itemView);
            containerText = itemView.findViewById(R.id.container_text);
            tvTitle = itemView.findViewById(R.id.text_view_title);
            tvSubtitle = itemView.findViewById(R.id.text_view_subtitle);
            tvTitle.setTypeface(new Fonts(context).fontBold());
            tvSubtitle.setTypeface(new Fonts(context).fontBold());
        }
    }
}
