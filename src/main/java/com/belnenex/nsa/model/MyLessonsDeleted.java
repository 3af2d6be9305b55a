/*
 * Holds a list of integer ids under the JSON key sr_id; the constructor and setter store the given
 * list reference without copying it.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyLessonsDeleted {

    @SerializedName("sr_id")
    List<Integer> srId;

    public MyLessonsDeleted(List<Integer> srId) {
        this.srId = srId;
    }

    public List<Integer> getSrId() {
        return srId;
    }

    public void setSrId(List<Integer> srId) {
        this.srId = srId;
    }
}
