/*
 * Shows lessons as cards with a thumbnail, title, description, progress ring and completion tick,
 * and reports taps by row position. onBindViewHolder starts a spinning CircularProgressDrawable
 * and hands it to Glide as the placeholder while the thumbnail loads, with a broken-image drawable
 * shown if loading fails. It then sets the text, fonts and colours, the donut progress and the
 * tick visibility from the Lesson at that position. Taps report only the position, so the listener
 * must index into the same lessons list.
 */
package com.belnenex.nsa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.belnenex.nsa.R;
import com.belnenex.nsa.model.ProMenuLesson;
import com.belnenex.nsa.util.Fonts;

import java.util.List;

public class ProMenuLessonAdapter extends RecyclerView.Adapter<ProMenuLessonAdapter.ViewHolder> {
    private final Context context;
    /**
     * Held by reference and only read; every index the adapter or listener uses refers to this
     * list.
     */
    private final List<ProMenuLesson.Data.Lesson> lessons;
    private final OnLessonClickListener onLessonClickListener;

    public ProMenuLessonAdapter(Context context, List<ProMenuLesson.Data.Lesson> lessons,
                                 OnLessonClickListener onLessonClickListener) {
        this.context = context;
        this.lessons = lessons;
        this.onLessonClickListener = onLessonClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_pro_menu_item_lesson,
                parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A new spinner is made on every bind, because the placeholder is shown only until the
        // load for this row finishes or fails.
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
        circularProgressDrawable.setStrokeWidth(8f);
        // Stroke width and centre radius are in pixels, so the spinner's size does not scale with
        // screen density.
        circularProgressDrawable.setCenterRadius(40f);
        circularProgressDrawable.setColorSchemeColors(context.getResources().getColor(R.color.colorPrimary),
                context.getResources().getColor(R.color.dyned_chart_light_blue),
                context.getResources().getColor(R.color.colorAccent));
        // The drawable must be started, or it would show as a still arc instead of spinning while
        // the image loads.
        circularProgressDrawable.start();

        Glide
                .with(context)
                .load(lessons.get(position).getThumbnail())
                .placeholder(circularProgressDrawable)
                .error(R.drawable.ic_broken_image)
                .centerCrop()
                .into(holder.imageView);

        holder.textViewTitle.setText(lessons.get(position).getLessonName());
        holder.textViewDescription.setText(lessons.get(position).getLessonDescription());

        // Fonts and colours are applied on every bind rather than in the holder, so each recycled
        // holder is restyled each time.
        holder.textViewTitle.setTypeface(new Fonts(context).fontBold());
        holder.textViewDescription.setTypeface(new Fonts(context).fontLight());

        holder.textViewTitle.setTextColor(context.getResources().getColor(R.color.white1));
        holder.textViewDescription.setTextColor(context.getResources().getColor(R.color.white1));

        // The donut is set straight from the lesson's percentage value.
        holder.donutProgress.setProgress(lessons.get(position).getPercentage());

        // INVISIBLE rather than GONE keeps the tick's space reserved, so incomplete lessons lay
        // out the same as completed ones.
        holder.imageChecked.setVisibility(lessons.get(position).isCompleted() ?
                View.VISIBLE : View.INVISIBLE);

        // Only the bound position is reported; the listener reads the lesson from the list itself.
        holder.layoutItemLesson.setOnClickListener(v -> onLessonClickListener.onLessonClick(position));
    }

    @Override
    public int getItemCount() {
        return lessons.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout layoutItemLesson;
        ImageView imageView;
        ImageView imageChecked;
        DonutProgress donutProgress;
        AppCompatTextView textViewTitle;
        AppCompatTextView textViewDescription;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            layoutItemLesson = itemView.findViewById(R.id.layout_item_lesson);
            imageView = itemView.findViewById(R.id.img_pro_menu_item_unit);
            imageChecked = itemView.findViewById(R.id.img_checked);
            donutProgress = itemView.findViewById(R.id.donut_progress);
            textViewTitle = itemView.findViewById(R.id.text_pro_menu_title);
            textViewDescription = itemView.findViewById(R.id.text_pro_menu_description);
        }
    }

    public interface OnLessonClickListener {
        /**
         * Receives the row index of the tapped lesson.
         */
        void onLessonClick(int position);
    }
}
