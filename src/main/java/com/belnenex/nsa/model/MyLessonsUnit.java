package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the units of one my-lessons level. The rows have the unit shape of the level menu,
 * so that type is reused.
 */
public class MyLessonsUnit {

    @SerializedName("data")
    private List<ProMenuUnit.Data.Unit> dataList;

    public List<ProMenuUnit.Data.Unit> getDataList() {
        return dataList;
    }
}
