/*
 * Lists mastery test lessons as rows of name, description and code, and passes the tapped item to
 * a DialogMTList.OnClickListener. The holder sets left gravity and a bold, medium or light font on
 * the three lines once per created view. Each bind only sets the texts and the click.
 */
package com.belnenex.nsa.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.nsa.R;
import com.belnenex.nsa.fragment.DialogMTList;
import com.belnenex.nsa.model.MtTestResponse;
import com.belnenex.nsa.util.Fonts;

import java.util.List;

public class MtTestListAdapter extends RecyclerView.Adapter<MtTestListAdapter.ViewHolder> {
    private final Context context;
    private final List<MtTestResponse.Data> dataList;
    private final DialogMTList.OnClickListener onClickListener;

    public MtTestListAdapter(Context context, List<MtTestResponse.Data> dataList, DialogMTList.OnClickListener onClickListener) {
        this.context = context;
        this.dataList = dataList;
        this.onClickListener = onClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.content_child_masterytest, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MtTestResponse.Data data = dataList.get(position);

        String lessonName = data.getLessonName();
        String lessonDescription = data.getLessonDesc();
        String lessonCode = data.getLessonCode();

        // The texts are set on every bind, so a recycled holder never shows the previous item's
        // text.
        holder.textViewLessonTitle.setText(lessonName);
        holder.textViewLessonDesc.setText(lessonDescription);
        holder.textViewLessonCode.setText(lessonCode);
        // The click reads dataList again at the position captured in this bind instead of using
        // data. It therefore returns whatever item is at that index when the row is tapped.
        holder.itemView.setOnClickListener(view -> onClickListener.onClick(dataList.get(position)));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * The holder is static, so fonts are loaded from the view's own context instead of the
     * adapter's.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView textViewLessonTitle;
        private final TextView textViewLessonDesc;
        private final TextView textViewLessonCode;

        private ViewHolder(View view) {
            super(view);
            textViewLessonTitle = view.findViewById(R.id.text_view_lesson_name);
            textViewLessonDesc = view.findViewById(R.id.text_view_lesson_desc);
            textViewLessonCode = view.findViewById(R.id.text_view_lesson_code);

            // Gravity.LEFT is absolute, so the text stays on the left in right-to-left layouts
            // too.
            textViewLessonTitle.setGravity(Gravity.LEFT);
            textViewLessonDesc.setGravity(Gravity.LEFT);
            textViewLessonCode.setGravity(Gravity.LEFT);

            textViewLessonTitle.setTypeface(new Fonts(view.getContext()).fontBold());
            textViewLessonDesc.setTypeface(new Fonts(view.getContext()).fontMedium());
            textViewLessonCode.setTypeface(new Fonts(view.getContext()).fontLight());
        }
    }

}
