/*
 * Backs an expandable list where each group is one lesson and its children are that lesson's
 * steps, fed from a list of lists of study path entries. Group rows take their title and subtitle
 * from the first entry of the group's list. Child rows show each entry's step number. Counts come
 * from the outer and inner list sizes, and ids are plain positions. Views are inflated fresh on
 * every call, and child views use the inflater that getGroupView stores, so a group view must be
 * built before any child view.
 */
package com.belnenex.nsa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.DialogLessonClickedListener;
import com.belnenex.nsa.listener.DialogLessonJctListener;
import com.belnenex.nsa.model.StudyPathDataMaster;
import com.belnenex.nsa.model.StudyPathDataMasterNew;
import com.belnenex.nsa.util.Fonts;

import java.util.ArrayList;
import java.util.List;

public class LessonJctAdapter extends BaseExpandableListAdapter {

    private List<List<StudyPathDataMasterNew.StudyPath>> contents = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    private List<StudyPathDataMaster.Content> unitList = new ArrayList<>();
    private String unitName, studyPathName;
    private int unitId;
    private StudyPathDataMaster studyPathDataMaster;
    private DialogLessonClickedListener dialogLessonClickedListener;
    private DialogLessonJctListener dialogLessonJctListener;

    public LessonJctAdapter(Context context, String unitName, int unitId, List<List<StudyPathDataMasterNew.StudyPath>> contents) {
        this.context = context;
        this.unitName = unitName;
        this.unitId = unitId;
        this.contents = contents;
    }


    @Override
    public int getGroupCount() {
        return contents.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return contents.get(groupPosition).size();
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
        // Ids are positions and hasStableIds is false, so the list does not track rows by id
        // across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder = new ViewHolder();
        final View layout = inflater.inflate(R.layout.content_group_lvl2_lesson_list, parent, false);

        holder.title = layout.findViewById(R.id.textview_lesson_title);
        // This reads entry 0 of the group, so each inner list must hold at least one entry; an
        // empty one throws IndexOutOfBoundsException here. The title is the lesson description and
        // the subtitle is the lesson name.
        holder.title.setText(contents.get(groupPosition).get(0).lessonDescription);
        holder.title.setTypeface(new Fonts(context).fontMedium());
        holder.subTitle = layout.findViewById(R.id.textview_lesson_subtitle);
        holder.subTitle.setText(contents.get(groupPosition).get(0).lessonName);
        holder.subTitle.setTypeface(new Fonts(context).fontMedium());
        return layout;
    }


    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder = new ChildViewHolder();
        // This uses the inflater field set in getGroupView, which stays null until a group view
        // has been made.
        final View layout = inflater.inflate(R.layout.content_child_step_lesson_list, parent, false);
        holder.title = layout.findViewById(R.id.textview_lesson_step);
        // The step number is turned into text, so step 3 shows as "3".
        holder.title.setText(String.valueOf(contents.get(groupPosition).get(childPosition).step));
        holder.title.setTypeface(new Fonts(context).fontMedium());
        return layout;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Builds one step list per study path by passing each entry's lessonJson to contents.getSteps,
     * keeping the input order.
     */
    private List<List<StudyPathDataMaster.StudyPath>> getLessonStepList(List<StudyPathDataMaster.StudyPath> studyPathList, StudyPathDataMaster.Content contents) {
        List<List<StudyPathDataMaster.StudyPath>> mStudyPath = new ArrayList<>();
        for (StudyPathDataMaster.StudyPath studyPath : studyPathList) {
            mStudyPath.add(contents.getSteps(studyPath.lessonJson));
        }
        return mStudyPath;
    }

    private static class ViewHolder {
        TextView title, subTitle;
    }

    private static class ChildViewHolder {
        TextView title;
    }
}
