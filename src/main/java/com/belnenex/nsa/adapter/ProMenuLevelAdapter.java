/*
 * Draws a list of planet images, one per certificate level, and marks the current level and the
 * goal level with Lottie animations. onBindViewHolder picks each image through
 * AppUtil.getPlanetImageRes using the level name. It starts or stops two animation views from the
 * level's isCurrentLevel and isGoalLevel flags. A tap on the planet sends the level's code, name,
 * allowed flag and alert to OnLevelClickListener, which decides what to do with a locked level.
 */
package com.belnenex.nsa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.belnenex.nsa.R;
import com.belnenex.nsa.model.ProMenuLevel;
import com.belnenex.nsa.util.AppUtil;

import java.util.List;

public class ProMenuLevelAdapter extends RecyclerView.Adapter<ProMenuLevelAdapter.ViewHolder> {
    private final Context context;
    /**
     * Held by reference and only read; positions bound here index into this list.
     */
    private final List<ProMenuLevel.Data.Certificate.Level> levels;
    private final OnLevelClickListener onLevelClickListener;

    public ProMenuLevelAdapter(Context context, List<ProMenuLevel.Data.Certificate.Level> levels,
                                OnLevelClickListener onLevelClickListener) {
        this.context = context;
        this.levels = levels;
        this.onLevelClickListener = onLevelClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_pro_menu_item_planet_level, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String levelName = levels.get(position).getLevelName();
        holder.imageView.setImageResource(AppUtil.getPlanetImageRes(levelName));
        // The listener gets the level's allowed flag as isEnabled plus its alert, so it can act on
        // a locked level instead of the adapter blocking the tap.
        holder.imageView.setOnClickListener(v -> onLevelClickListener
                .onLevelClick(levels.get(position).getLevelCode(), levels.get(position).getLevelName(),
                        levels.get(position).isAllowed(), levels.get(position).getAlert()));

        // A level can be both the goal and the current one, in which case both animations play at
        // once.
        if (levels.get(position).isGoalLevel()) {
            holder.lottieAnimationFlagFinish.setVisibility(View.VISIBLE);
            holder.lottieAnimationFlagFinish.playAnimation();
        } else {
            holder.lottieAnimationFlagFinish.cancelAnimation();
            holder.lottieAnimationFlagFinish.setVisibility(View.GONE);
        }

        if (levels.get(position).isCurrentLevel()) {
            holder.lottieAnimation.setVisibility(View.VISIBLE);
            holder.lottieAnimation.playAnimation();
        } else {
            holder.lottieAnimation.cancelAnimation();
            holder.lottieAnimation.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return levels.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        LottieAnimationView lottieAnimation;
        LottieAnimationView lottieAnimationFlagFinish;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image_planet);
            lottieAnimation = itemView.findViewById(R.id.lottie_animation);
            lottieAnimationFlagFinish = itemView.findViewById(R.id.lottie_animation_flag_finish);
        }
    }

    public interface OnLevelClickListener {
        /**
         * Receives the tapped level's code and name, whether it is allowed, and its alert object.
         */
        void onLevelClick(String levelCode, String levelName, boolean isEnabled,
                          ProMenuLevel.Data.Alert alert);
    }
}
