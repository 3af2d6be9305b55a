/*
 * Shows a lesson's steps in a RecyclerView as text rows built from the pro_menu_step string,
 * filled with each step's id and mode. Enabled steps are blue and clickable and get a borderless
 * ripple background; disabled ones are grey and inert. A tap is reported with the row's position
 * to the OnStepClickListener given at construction. The last row hides its bottom stripe.
 */
package com.belnenex.nsa.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.nsa.R;
import com.belnenex.nsa.model.ProMenuLesson;
import com.belnenex.nsa.util.Fonts;

import java.util.List;

public class StepItemAdapter extends RecyclerView.Adapter<StepItemAdapter.StepItemViewHolder> {

    private final Context context;
    private final List<ProMenuLesson.Data.Lesson.Step> steps;
    private final OnStepClickListener listener;

    public StepItemAdapter(final Context context, final List<ProMenuLesson.Data.Lesson.Step> steps, final OnStepClickListener listener) {
        this.context = context;
        this.steps = steps;
        this.listener = listener;
    }

    @Override
    public StepItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_text_step, parent, false);
        return new StepItemViewHolder(context, v);
    }

    @Override
    public void onBindViewHolder(StepItemViewHolder holder, final int position) {

        // The id is turned into text with String.valueOf before both values are filled into the
        // pro_menu_step format resource.
        String text = context.getString(R.string.pro_menu_step, String.valueOf(steps.get(position).getId()), steps.get(position).getMode());
        holder.textStep.setText(text);

        // hide the bottom stripe on the last item
        if (steps.size() - 1 == position) {
            holder.stripe.setVisibility(View.INVISIBLE);
        } else {
            // This is restored on purpose because holders are reused: a holder that last showed
            // the final row would otherwise keep its stripe hidden.
            holder.stripe.setVisibility(View.VISIBLE);
        }

        // Clickability and focus are set in both branches for the same reuse reason.
        if (!steps.get(position).isEnabled()) {
            holder.textStep.setTextColor(context.getResources().getColor(R.color.grey1));
            holder.layoutItemStep.setClickable(false);
            holder.layoutItemStep.setFocusable(false);
        } else {
            holder.textStep.setTextColor(context.getResources().getColor(R.color.blue_button_bottom_sheet));
            TypedValue outValue = new TypedValue();
            // Resolves the selectableItemBackgroundBorderless attribute, from the zendesk support
            // resources, against the current theme. Passing true resolves references, so
            // resourceId names the drawable used as the background below.
            context.getTheme().resolveAttribute(zendesk.support.R.attr.selectableItemBackgroundBorderless, outValue, true);

            holder.layoutItemStep.setClickable(true);
            holder.layoutItemStep.setFocusable(true);
            holder.layoutItemStep.setBackgroundResource(outValue.resourceId);

            // The lambda captures the position at bind time, so the listener receives the index
            // this row was bound with.
            holder.layoutItemStep.setOnClickListener(view -> listener.onStepClick(position));
        }

    }

    @Override
    public int getItemCount() {
        return steps.size();
    }

    /**
     * Font and text size are set once when the holder is created, since they are the same for
     * every step.
     */
    static class StepItemViewHolder extends RecyclerView.ViewHolder {

        final TextView textStep;
        final View stripe;
        final RelativeLayout layoutItemStep;

        public StepItemViewHolder(final Context context, View itemView) {
            super(itemView);
            layoutItemStep = itemView.findViewById(R.id.layout_item_step);
            textStep = itemView.findViewById(R.id.text_step_item);
            stripe = itemView.findViewById(R.id.bottom_stripe_button);

            // set typeface of text
            Fonts fonts = new Fonts(context);
            textStep.setTypeface(fonts.fontMedium());

            // set sp of text
            textStep.setTextSize(14.0f);
        }
    }

    /**
     * Receives the adapter position of a tapped enabled step, which is also its index in the steps
     * list.
     */
    public interface OnStepClickListener {
        void onStepClick(int step);
    }

}
