/*
 * Builds a two-level lesson list grouped by unit. Each group is a key of an ordered map from unit
 * label to asset file names, and each child row is itself a nested expandable list for one lesson.
 * The map and a parallel list of parsed lessons are set together by populateData, which then
 * refreshes the view; until that call both are null and every count is zero. A click on a nested
 * step reports the lesson, its file name and the chosen step to the listener.
 */
package com.belnenex.nsa.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.DialogLessonSortedChildClickListener;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.ui.CustomExpandableListView;
import com.belnenex.nsa.util.AppUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The type Lesson list sorted adapter.
 */
public class LessonListSortedAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private DialogLessonSortedChildClickListener listener;
    private Gson gson;
    private AppUtil appUtil;

    private List<List<LessonDataMaster>> listLessonDataMaster;
    /**
     * Insertion order matters here: key position i, reached through keySet().toArray(), must line
     * up with inner list i of listLessonDataMaster and with the file order inside it.
     */
    private LinkedHashMap<String, ArrayList<String>> hashMapUnit;

    /**
     * Instantiates a new Lesson list sorted adapter.
     *
     * @param context  the context
     * @param listener the listener
     */
    public LessonListSortedAdapter(Context context, DialogLessonSortedChildClickListener listener) {
        mContext = context;
        gson = new Gson();
        appUtil = new AppUtil();
        this.listener = listener;
    }

    public int getGroupCount() {

        if(hashMapUnit == null){
            return 0;
        }

        return hashMapUnit.keySet().size();
    }

    @Override
    public int getChildrenCount(int i) {

        if(hashMapUnit == null){
            return 0;
        }

        // A map has no index access, so the key set is copied to an array on each call to reach
        // the i-th unit in insertion order.
        String key = (String) hashMapUnit.keySet().toArray()[i];
        return hashMapUnit.get(key).size();
    }

    @Override
    public Object getGroup(int i) {
        return null;
    }

    @Override
    public Object getChild(int i, int i1) {
        return null;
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

    /**
     * Scans the asset root for JSON files whose names contain the marker and groups them by the
     * unit text that follows it. It then parses each file into a LessonDataMaster, keeping the
     * same key and file order.
     */
    private void findUnit() {
        AssetManager mAssetManager =  mContext.getAssets();
        String[] fileList = new String[0];
        try {
            // If the listing fails, the empty array is kept, so both collections end up empty and
            // the counts read zero.
            fileList = mAssetManager.list("");
        } catch (IOException e) {
            e.printStackTrace();
        }

        hashMapUnit = new LinkedHashMap<>();
        listLessonDataMaster = new ArrayList<>();
        String unitPrev = "";
        String unit;
        ArrayList<String> listUnit = new ArrayList<>();

        int i;
        for(String fileName : fileList) {
            if (fileName.endsWith(".json")) {
                if(fileName.contains("027_feu")){
                    Log.d(getClass().getSimpleName(), "asset name found: " + fileName);
                    // The unit is the text between the end of the 7-character marker and the last
                    // underscore; for example, "027_feu12_3.json" gives start 7 and end 9, so the
                    // unit is "12".
                    unit = fileName.substring(fileName.indexOf("027_feu") + 7, fileName.lastIndexOf("_"));
                    Log.d(getClass().getSimpleName(), "asset unit number: " + unit);
                    // Only consecutive names with the same unit share a list. If a unit reappears
                    // after a different one, a new list replaces the earlier one under that key.
                    if(unitPrev.equals(unit) == false){
                        listUnit = new ArrayList<>();
                        listUnit.add(fileName);
                        hashMapUnit.put(unit, listUnit);
                        unitPrev = unit;
                    } else {
                        listUnit.add(fileName);
                        hashMapUnit.put(unit, listUnit);
                    }
                }
            }
        }

        for(String key : hashMapUnit.keySet()){
            List<LessonDataMaster> lessonDataMasterList = new ArrayList<>();
            for(i = 0 ; i < hashMapUnit.get(key).size() ; i++){
                Log.d(getClass().getSimpleName(), "asset key: " + key + " | value: " + hashMapUnit.get(key).get(i));
                // Each file is read as text and parsed in list order, so the lesson at child index
                // j belongs to file name j of the same key.
                lessonDataMasterList.add(gson.fromJson(appUtil.readTextFileFromAssets(mContext, hashMapUnit.get(key).get(i)), LessonDataMaster.class));
            }
            listLessonDataMaster.add(lessonDataMasterList);
        }

    }

    @Override
    public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
        View rowView;
        LayoutInflater inflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(R.layout.content_group_lesson_list, viewGroup, false);
        TextView lessonUnit = rowView.findViewById(R.id.textview_lesson_unit);
        // The header uses the same key-array lookup as getChildrenCount, so it shows the i-th unit
        // label in insertion order, for example "Unit 12".
        lessonUnit.setText("Unit " + hashMapUnit.keySet().toArray()[i]);

        return rowView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean b, View view, ViewGroup viewGroup) {
        CustomExpandableListView childRowView;
        SecondLevelAdapter adapterItem;

        // Each child row is a fresh nested list bound to one lesson, so the inner adapter's rows
        // are that lesson's own content.
        childRowView = new CustomExpandableListView(mContext);
        adapterItem = new SecondLevelAdapter(mContext, listLessonDataMaster.get(groupPosition).get(childPosition));
        childRowView.setAdapter(adapterItem);
        childRowView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition2, int childPosition2, long id) {
                // groupPosition and childPosition come from the outer row and pick the lesson and
                // its file name; childPosition2 picks the step inside that lesson's
                // flowLessonsList.
                String key = (String) hashMapUnit.keySet().toArray()[groupPosition];
                String fileName = hashMapUnit.get(key).get(childPosition);
                listener.onDialogListItemChildClick(listLessonDataMaster.get(groupPosition).get(childPosition), fileName, listLessonDataMaster.get(groupPosition).get(childPosition).flowLessonsList.get(childPosition2).step);
                // Returning false leaves the click unconsumed, so the nested list's default
                // handling still runs.
                return false;
            }
        });

        return childRowView;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    public void populateData(List<List<LessonDataMaster>> listLessonDataMaster,  LinkedHashMap<String, ArrayList<String>> hashMapUnit){
        this.listLessonDataMaster = listLessonDataMaster;
        this.hashMapUnit = hashMapUnit;
        // Both collections are replaced before the refresh, so the next layout pass reads them as
        // a matching pair.
        notifyDataSetChanged();
    }
}
