/*
 * Shows the lessons of one study path as a single expandable group. The caller passes a list of
 * lesson lists plus an index, and every count and row reads only the inner list at that index. The
 * group header takes its text from that inner list's first entry, and each child row shows one
 * entry's step. Rows are inflated fresh on every call and no item objects are exposed, so rows are
 * identified only by their positions.
 */
package com.belnenex.nsa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.belnenex.nsa.R;
import com.belnenex.nsa.model.StudyPathDataMaster;

import java.util.ArrayList;
import java.util.List;

public class LessonJctAdapter2 extends BaseExpandableListAdapter{
    private LayoutInflater inflater;
    /**
     * Index into the outer list, fixed at construction; every lookup uses it rather than the
     * groupPosition passed in by the list view.
     */
    private int position;
    private List<List<StudyPathDataMaster.StudyPath>> lessonStepList = new ArrayList<>();

    public LessonJctAdapter2(Context context, List<List<StudyPathDataMaster.StudyPath>> list, int position) {
        inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.position = position;
        lessonStepList = list;
    }

    @Override
    public int getGroupCount() {
        // There is always exactly one group, so the index given to the constructor must be a valid
        // position in the outer list for any count or row to work.
        return 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count is the size of the selected inner list; for example, an inner list of 5
        // steps gives child positions 0 to 4.
        return lessonStepList.get(position).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are the raw positions, so a row's id stays stable only as long as the order of the
        // selected inner list does not change.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View rowView;
        ViewHolder viewHolder = new ViewHolder();

        rowView = inflater.inflate(R.layout.content_group_lvl2_lesson_list, parent, false);
        viewHolder.title = (TextView) rowView.findViewById(R.id.textview_lesson_title);
        // The header reads entry 0, so the selected inner list must hold at least one entry; its
        // description becomes the title and its lesson name the subtitle.
        viewHolder.title.setText(lessonStepList.get(position).get(0).lessonDescription);
        viewHolder.subTitle = (TextView) rowView.findViewById(R.id.textview_lesson_subtitle);
        viewHolder.subTitle.setText(lessonStepList.get(position).get(0).lessonName);

        return rowView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View rowView;
        ChildViewHolder viewHolder = new ChildViewHolder();

        rowView = inflater.inflate(R.layout.content_child_step_lesson_list, parent, false);
        viewHolder.title = (TextView) rowView.findViewById(R.id.textview_lesson_step);
        // The step is converted with String.valueOf before display, so a step of 3 shows as "3".
        viewHolder.title.setText(String.valueOf(lessonStepList.get(position).get(childPosition).step));

        return rowView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private static class ViewHolder {
        TextView title;
        TextView subTitle;
    }

    private static class ChildViewHolder {
        TextView title;
    }

}
