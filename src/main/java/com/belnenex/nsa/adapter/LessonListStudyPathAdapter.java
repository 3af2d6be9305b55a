/*
 * Shows a study path's units as groups and their lessons as children, reading all data from a
 * StudyPathManager built for the given file name. Group counts and headers come from the manager's
 * unit list, and child counts from each unit's studyPaths. Child rows and getChild come from
 * getLessonList for the unit index. Rows are inflated fresh on every call and every id is zero, so
 * positions are the only row identity.
 */
package com.belnenex.nsa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.belnenex.nsa.R;
import com.belnenex.nsa.manager.StudyPathManager;
import com.belnenex.nsa.model.StudyPathDataMaster;

import java.util.List;

public class LessonListStudyPathAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private StudyPathManager studyPathManager;
    private String mStudypathFileName;

    private List<StudyPathDataMaster.Content> groupList;
    private List<StudyPathDataMaster.StudyPath> childList;

    public LessonListStudyPathAdapter(Context context, String studypathFileName) {
        mContext = context;
        mStudypathFileName = studypathFileName;
        // Created once for this file name; every later count and row queries this one instance.
        studyPathManager = new StudyPathManager(context, mStudypathFileName);
    }

    @Override
    public int getGroupCount() {
        return studyPathManager.getUnitList().size();
    }

    @Override
    public int getChildrenCount(int i) {
        // The count comes from the unit's studyPaths, but rows come from getLessonList(i), so the
        // two must have the same length for each unit.
        return studyPathManager.getUnitList().get(i).studyPaths.size();
    }

    @Override
    public StudyPathDataMaster.Content getGroup(int i) {
        return studyPathManager.getUnitList().get(i);
    }

    @Override
    public StudyPathDataMaster.StudyPath getChild(int i, int i1) {
        return this.studyPathManager.getLessonList(i).get(i1);
    }

    @Override
    public long getGroupId(int i) {
        return 0;
    }

    @Override
    public long getChildId(int i, int i1) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
        View rowView;
        LayoutInflater inflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(R.layout.content_group_lesson_list, viewGroup, false);
        TextView lessonUnit = rowView.findViewById(R.id.textview_lesson_unit);
        // The unit value is appended to a fixed prefix; for example, unit 4 shows as "Unit 4".
        lessonUnit.setText("Unit " + String.valueOf(studyPathManager.getUnitList().get(i).unit));

        return rowView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean b, View convertView, ViewGroup viewGroup) {
        View rowView;
        LayoutInflater inflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(R.layout.content_child_lesson_list, viewGroup, false);
        TextView title = rowView.findViewById(R.id.textview_lesson_title);
        TextView subTitle = rowView.findViewById(R.id.textview_lesson_subtitle);
        StudyPathDataMaster.StudyPath lesson = this.studyPathManager.getLessonList(groupPosition).get(childPosition);
        // The title joins titleName and lessonName with one space, and the subtitle adds the "Step
        // " prefix, so step 2 shows "Step 2".
        title.setText(lesson.titleName + " " + lesson.lessonName);
        subTitle.setText("Step " + lesson.step);
        return rowView;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

}
