/*
 * Lists comprehension entries as rows showing a labelled numeric id and a code, and reports a
 * tapped row's id to a DialogComprehensionRunnerListener. onBindViewHolder copies the id and code
 * out of the item at bind time, so the click sends that id without reading the list again.
 */
package com.belnenex.nsa.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.DialogComprehensionRunnerListener;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.util.Fonts;

import java.util.List;

public class ComprehensionRunnerAdapter extends RecyclerView.Adapter<ComprehensionRunnerAdapter.ViewHolder> {
    private Context context;
    private List<LessonDataMaster.Comprehension> comprehensionList;
    private DialogComprehensionRunnerListener dialogComprehensionRunnerListener;

    public ComprehensionRunnerAdapter(Context context, List<LessonDataMaster.Comprehension> comprehensionList, DialogComprehensionRunnerListener dialogComprehensionRunnerListener) {
        this.context = context;
        this.comprehensionList = comprehensionList;
        this.dialogComprehensionRunnerListener = dialogComprehensionRunnerListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_comprehension, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The values are copied into final locals so the lambda below captures the values of this
        // bind. A later rebind of the holder sets a fresh listener with the new values.
        final int comprehensionId = comprehensionList.get(position).comprehensionId;
        final String comprehensionCode = comprehensionList.get(position).comprehensionCode;

        // The id is shown with a fixed label, so id 12 shows as "Comprehension Id: 12".
        holder.comprehensionId.setText("Comprehension Id: " + comprehensionId);
        holder.comprehensionCode.setText(comprehensionCode);

        holder.item.setOnClickListener(v -> dialogComprehensionRunnerListener.onComprehensionClick(comprehensionId));

    }

    @Override
    public int getItemCount() {
        return comprehensionList.size();
    }

    /**
     * The holder is non-static so it can read the adapter's context when loading fonts.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private final ConstraintLayout item;
        private final AppCompatTextView comprehensionId, comprehensionCode;

        public ViewHolder(View itemView) {
            super(itemView);
            item = itemView.findViewById(R.id.item);
            comprehensionId = itemView.findViewById(R.id.comprehensionId);
            comprehensionCode = itemView.findViewById(R.id.comprehensionCode);

            // The style-based bold is applied first and then replaced by the Fonts bold face,
            // which is the one left on the view.
            comprehensionId.setTypeface(comprehensionId.getTypeface(), Typeface.BOLD);
            comprehensionId.setTypeface(new Fonts(context).fontBold());
            comprehensionCode.setTypeface(new Fonts(context).fontRegular());
        }
    }
}
