/*
 * Shows units as cards with an icon, title, progress ring and completion tick, and reports taps
 * with the unit id. onBindViewHolder sets a spinning CircularProgressDrawable as Glide's
 * placeholder while the unit icon loads, with a broken-image fallback on failure, then fills the
 * title, progress and tick from the Unit at that position. The card layout is shared with the
 * lesson list, so the holder hides the description once and sets the name container's weight sum
 * to 1. A tap sends the unit's integer id to OnUnitClickListener.
 */
package com.belnenex.nsa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.belnenex.nsa.R;
import com.belnenex.nsa.model.ProMenuUnit;
import com.belnenex.nsa.util.Fonts;

import java.util.List;

public class ProMenuUnitAdapter extends RecyclerView.Adapter<ProMenuUnitAdapter.ViewHolder> {
    private final Context context;
    /**
     * Held by reference and only read; the caller must notify the adapter after changing it.
     */
    private final List<ProMenuUnit.Data.Unit> units;
    private final OnUnitClickListener onUnitClickListener;

    public ProMenuUnitAdapter(Context context, List<ProMenuUnit.Data.Unit> units,
                               OnUnitClickListener onUnitClickListener) {
        this.context = context;
        this.units = units;
        this.onUnitClickListener = onUnitClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_pro_menu_item_unit,
                parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A spinner is built per bind as the placeholder for this row's image load, with strokes
        // and radius in pixels.
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
        circularProgressDrawable.setStrokeWidth(8f);
        circularProgressDrawable.setCenterRadius(40f);
        circularProgressDrawable.setColorSchemeColors(context.getResources().getColor(R.color.colorPrimary),
                context.getResources().getColor(R.color.dyned_chart_light_blue),
                context.getResources().getColor(R.color.colorAccent));
        // Without start() the placeholder would show as a still arc instead of spinning.
        circularProgressDrawable.start();

        Glide
                .with(context)
                .load(units.get(position).getIcon())
                .placeholder(circularProgressDrawable)
                .error(R.drawable.ic_broken_image)
                .centerCrop()
                .into(holder.imageView);

        holder.textViewTitle.setText(units.get(position).getName());
        // Font and colour are set on every bind, so a recycled holder is always restyled.
        holder.textViewTitle.setTypeface(new Fonts(context).fontBold());
        holder.textViewTitle.setTextColor(context.getResources().getColor(R.color.white1));

        holder.donutProgress.setProgress(units.get(position).getPercentage());

        // INVISIBLE keeps the tick's space, so completed and incomplete cards keep the same
        // layout.
        holder.imageChecked.setVisibility(units.get(position).isCompleted() ?
                View.VISIBLE : View.INVISIBLE);

        // The lambda reads the unit at the bound position when tapped and reports its integer id,
        // not its row index.
        holder.cardView.setOnClickListener(v ->
                onUnitClickListener.onUnitClick(units.get(position).getId()));
    }

    @Override
    public int getItemCount() {
        return units.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout containerProMenuNameDesc;
        CardView cardView;
        ImageView imageView;
        ImageView imageChecked;
        DonutProgress donutProgress;
        AppCompatTextView textViewTitle;
        AppCompatTextView textViewDescription;

        /**
         * The description view is hidden and the weight sum set once, when the holder is created;
         * binding never sets description text, so every card shows only its title.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            containerProMenuNameDesc = itemView.findViewById(R.id.container_pro_menu_name_desc);
            cardView = itemView.findViewById(R.id.card_pro_menu_item);
            imageView = itemView.findViewById(R.id.img_pro_menu_item_unit);
            imageChecked = itemView.findViewById(R.id.img_checked);
            donutProgress = itemView.findViewById(R.id.donut_progress);
            textViewTitle = itemView.findViewById(R.id.text_pro_menu_title);
            textViewDescription = itemView.findViewById(R.id.text_pro_menu_description);

            // With a weight sum of 1, children with weights share the container as fractions of 1
            // rather than of their own total.
            containerProMenuNameDesc.setWeightSum(1);
            textViewDescription.setVisibility(View.GONE);
        }
    }

    public interface OnUnitClickListener {
        /**
         * Receives the id of the tapped unit.
         */
        void onUnitClick(int unitId);
    }
}
