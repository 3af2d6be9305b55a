/*
 * Lists level groups as rows, each with a heading and a horizontal set of sub-level icons built at
 * bind time. onBindViewHolder reads the group at the row position from MyLessonsLevel, sets its
 * name as the heading and fills containerSubLevel with one MyLessonsIcon per Level. Each icon is a
 * square one third of the screen wide. A tap on an icon hands that level's code to
 * LevelSelectedListener.
 */
package com.belnenex.nsa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.nsa.R;
import com.belnenex.nsa.libs.MyLessonsIcon;
import com.belnenex.nsa.model.MyLessonsLevel;
import com.belnenex.nsa.supports.CGRect;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.ViewUtil;

import java.util.List;

public class MyLessonsNeoJRLevelAdapter extends RecyclerView.Adapter<MyLessonsNeoJRLevelAdapter.MyLessonsNeoJRLevelViewHolder> {
    private final Context context;
    private final MyLessonsLevel myLessonsLevel;
    private final LevelSelectedListener levelSelectedListener;

    public MyLessonsNeoJRLevelAdapter(Context context, MyLessonsLevel myLessonsLevel,
                                      LevelSelectedListener levelSelectedListener) {
        this.context = context;
        this.myLessonsLevel = myLessonsLevel;
        this.levelSelectedListener = levelSelectedListener;
    }

    @NonNull
    @Override
    public MyLessonsNeoJRLevelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_level_container, parent, false);
        return new MyLessonsNeoJRLevelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyLessonsNeoJRLevelViewHolder holder, int position) {
        // The group's levels list is iterated without a null check, so every group must supply
        // one; an empty list leaves the row with only its heading.
        List<MyLessonsLevel.Data.Level> levelList = myLessonsLevel.getData().get(position).getLevels();
        String levelName = myLessonsLevel.getData().get(position).getName();
        holder.textViewLevel.setText(levelName);
        // The first row gets 15dp of top padding and every later row 45dp, which spaces groups
        // apart without a gap above the first one.
        holder.textViewLevel.setPadding(0, ViewUtil.dpToPx(context, position > 0 ? 45f : 15f),
                0, 0);

        // Integer division happens before the value becomes a float, so a 1080 px wide screen
        // gives exactly 360 and a 1000 px screen gives 333 rather than 333.33.
        float itemWidth = context.getResources().getDisplayMetrics().widthPixels / 3;

        // Recycled rows still hold icons from their last group, so the container is emptied before
        // the new icons are added.
        holder.containerSubLevel.removeAllViews();
        for (int i = 0; i < levelList.size(); i++) {
            String levelCode = levelList.get(i).getCode();
            String subLevelName = levelList.get(i).getName();
            String imageUrl = levelList.get(i).getIcon();

            // Each icon is laid out in a square frame of itemWidth by itemWidth, so three icons
            // span the screen width before padding.
            MyLessonsIcon myLessonsIcon = new MyLessonsIcon(context,
                    new CGRect(0, 0, itemWidth, itemWidth));
            myLessonsIcon.setPadding(ViewUtil.dpToPx(context, 25f), 0, ViewUtil.dpToPx(context, 25f), 0);
            myLessonsIcon.setImageIcon(imageUrl);
            myLessonsIcon.setTextIcon(subLevelName);
            // levelCode is a per-iteration local, so each icon's lambda reports its own level's
            // code.
            myLessonsIcon.setOnClickListener(v -> levelSelectedListener.onItemSelected(levelCode));

            holder.containerSubLevel.addView(myLessonsIcon);
        }
    }

    @Override
    public int getItemCount() {
        // The row count is the number of level groups; getData() must be non-null.
        return myLessonsLevel.getData().size();
    }

    /**
     * Caches the heading and sub-level container and gives the heading its medium font, white1
     * colour and 24sp size once per holder.
     */
    public static class MyLessonsNeoJRLevelViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatTextView textViewLevel;
        private final LinearLayout containerSubLevel;

        public MyLessonsNeoJRLevelViewHolder(@NonNull View itemView) {
            super(itemView);

            textViewLevel = itemView.findViewById(R.id.textViewLevel);
            containerSubLevel = itemView.findViewById(R.id.containerSubLevel);

            textViewLevel.setTypeface(new Fonts(itemView.getContext()).fontMedium());
            textViewLevel.setTextColor(itemView.getContext().getResources()
                    .getColor(R.color.white1));
            textViewLevel.setTextSize(24);
        }
    }

    public interface LevelSelectedListener {
        /**
         * Receives the code of the tapped sub-level.
         */
        void onItemSelected(String unitIDTeacherArea);
    }
}
