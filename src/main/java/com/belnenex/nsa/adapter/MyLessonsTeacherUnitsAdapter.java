/*
 * Lists a teacher's units as tappable rows with a divider between them. onBindViewHolder sets the
 * unit name and the theme's selectable background for touch feedback, and hides the bottom divider
 * on the last row only. A tap reports the unit's id together with the position captured when the
 * row was bound.
 */
package com.belnenex.nsa.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.nsa.R;
import com.belnenex.nsa.model.MyLessonsTeacherLevel;
import com.belnenex.nsa.util.Fonts;

import java.util.List;

public class MyLessonsTeacherUnitsAdapter extends RecyclerView.Adapter<MyLessonsTeacherUnitsAdapter.ViewHolder> {
    private final Context context;
    /**
     * The list is held by reference and only read, so the caller owns it and must notify the
     * adapter after changing it.
     */
    private final List<MyLessonsTeacherLevel.Data.Unit> units;
    private final UnitSelectedListener unitSelectedListener;

    public MyLessonsTeacherUnitsAdapter(Context context, List<MyLessonsTeacherLevel.Data.Unit> units,
                                        UnitSelectedListener unitSelectedListener) {
        this.context = context;
        this.units = units;
        this.unitSelectedListener = unitSelectedListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_teacher_item_unit, parent, false);
        // The context is passed to the holder so it can load the font and colour once when the
        // holder is created.
        return new ViewHolder(context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The divider shows on every row except the last, so a single unit shows none; e.g. with 3
        // units only position 2 hides it.
        holder.bottomLine.setVisibility(position == units.size() - 1 ? View.GONE : View.VISIBLE);

        holder.textViewUnit.setText(units.get(position).getName());

        // Resolving the attribute from the current theme gives the platform's pressed-state
        // background for that theme; resolveRefs true follows references to the final resource id.
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        holder.itemUnit.setBackgroundResource(outValue.resourceId);

        // The lambda captures the bound position and reads the unit at click time, so it reports
        // the id of whatever sits at that index in the list.
        holder.itemUnit.setOnClickListener(v -> unitSelectedListener.onItemSelected(units.get(position).getId(), position));
    }

    @Override
    public int getItemCount() {
        return units.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ConstraintLayout itemUnit;
        private final AppCompatTextView textViewUnit;
        private final View bottomLine;

        public ViewHolder(Context context, @NonNull View itemView) {
            super(itemView);

            itemUnit = itemView.findViewById(R.id.itemUnit);
            textViewUnit = itemView.findViewById(R.id.textViewUnit);
            bottomLine = itemView.findViewById(R.id.bottomLine);

            textViewUnit.setTypeface(new Fonts(context).fontMedium());
            textViewUnit.setTextSize(16);
            textViewUnit.setTextColor(context.getResources().getColor(R.color.white1));
        }
    }

    public interface UnitSelectedListener {
        /**
         * Receives the tapped unit's id and its row position.
         */
        void onItemSelected(String unitID, int position);
    }
}
