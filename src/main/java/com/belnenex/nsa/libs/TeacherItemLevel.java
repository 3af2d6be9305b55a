/*
 * Builds a collapsible level row in code. A header shows a level label and an arrow icon, and
 * below it sits a RecyclerView of units that starts hidden. Tapping the header shows or hides the
 * list and turns the arrow. A layout listener that runs once places the list under the header
 * after the first layout. populateUnitList fills the list with units that report selection to the
 * given listener.
 */
package com.belnenex.nsa.libs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.nsa.R;
import com.belnenex.nsa.adapter.MyLessonsTeacherUnitsAdapter;
import com.belnenex.nsa.model.MyLessonsTeacherLevel;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.ViewUtil;

import java.util.List;

public class TeacherItemLevel extends RelativeLayout {

    private Context context;
    private AppCompatTextView textLevel;
    private RecyclerView recyclerViewUnits;

    public TeacherItemLevel(Context context) {
        super(context);
        this.context = context;
        // The row spans its parent's width and wraps its height, so it can be added straight into
        // a vertical list without extra layout params.
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        init();
    }

    private void init() {
        final RelativeLayout level = new RelativeLayout(context);

        level.setBackground(context.getResources().getDrawable(R.drawable.bg_teacher_level_item));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // The header is inset 15 dp on both sides and 8 dp above and below. ViewUtil.dpToPx turns
        // these into pixels for the current screen density.
        params.setMargins(ViewUtil.dpToPx(context, 15), ViewUtil.dpToPx(context, 8), ViewUtil.dpToPx(context, 15), ViewUtil.dpToPx(context, 8));
        level.setLayoutParams(params);
        level.setPadding(ViewUtil.dpToPx(context, 15), ViewUtil.dpToPx(context, 15), ViewUtil.dpToPx(context, 15), ViewUtil.dpToPx(context, 15));

        textLevel = new AppCompatTextView(context);
        // This is only a default label. setText replaces it.
        textLevel.setText(context.getString(R.string.my_lessons_neo_jr_plan));
        textLevel.setTextSize(18);
        textLevel.setTextColor(context.getResources().getColor(R.color.white1));
        textLevel.setTypeface(new Fonts(context).fontMedium());

        final ImageView view = new ImageView(context);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                ViewUtil.dpToPx(context, 15),
                ViewUtil.dpToPx(context, 15)
        );
        // The arrow is pinned to the end edge and centred vertically, so it does not overlap the
        // label placed at the start.
        imageParams.addRule(ALIGN_PARENT_END);
        imageParams.addRule(CENTER_VERTICAL);
        view.setLayoutParams(imageParams);
        view.setImageResource(R.drawable.ic_back);
        // 270 degrees is the collapsed state, and the click handler switches between 270 and 90.
        view.setRotation(270);

        level.addView(textLevel);
        level.addView(view);

        recyclerViewUnits = new RecyclerView(context);
        recyclerViewUnits.setBackground(context.getResources().getDrawable(R.drawable.bg_teacher_level_item));
        // The list starts hidden, and the header click is the only thing that shows it.
        recyclerViewUnits.setVisibility(GONE);
        // Place the unit list directly below the level header once its size is known
        level.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The list takes the header's measured width, which is only known after layout.
                // That is why this is done in a layout listener instead of in init.
                RelativeLayout.LayoutParams params = new LayoutParams(level.getMeasuredWidth(), LayoutParams.WRAP_CONTENT);
                params.setMargins(ViewUtil.dpToPx(context, 0), ViewUtil.dpToPx(context, 10), ViewUtil.dpToPx(context, 0), ViewUtil.dpToPx(context, 60));
                recyclerViewUnits.setLayoutParams(params);
                recyclerViewUnits.setX(level.getX());
                // The list is placed just below the header by position, not by a layout rule. For
                // example, a header at Y 16 px that is 100 px tall puts the list at Y 116 px.
                recyclerViewUnits.setY(level.getY() + level.getMeasuredHeight());
                // The listener removes itself, so this placement happens only once and later
                // layouts do not move the list.
                level.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Each tap flips between collapsed and expanded, and the arrow rotation always matches the
        // list's visibility.
        level.setOnClickListener(v -> {
            if (recyclerViewUnits.getVisibility() == View.VISIBLE) {
                recyclerViewUnits.setVisibility(GONE);
                view.setRotation(270);
            } else {
                recyclerViewUnits.setVisibility(View.VISIBLE);
                view.setRotation(90);
            }
        });

        addView(level);
        // The header is added before the list, so the list draws on top of it where they overlap.
        addView(recyclerViewUnits);
    }

    /**
     * Each call creates a new adapter and layout manager, replacing whatever list was shown
     * before. The list can be filled whether it is collapsed or expanded.
     */
    public void populateUnitList(List<MyLessonsTeacherLevel.Data.Unit> unitList, MyLessonsTeacherUnitsAdapter.UnitSelectedListener listener) {
        MyLessonsTeacherUnitsAdapter adapter = new MyLessonsTeacherUnitsAdapter(context, unitList, listener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerViewUnits.setLayoutManager(layoutManager);
        recyclerViewUnits.setAdapter(adapter);
    }

    public void setText(String value) {
        textLevel.setText(value);
    }
}
