/*
 * Holds the teacher's levels as a list. Each entry has a name, a code and its own list of units,
 * and each unit has a string id and a name. The getters only return what Gson parsed. A missing
 * key gives null.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the teacher's levels, each with its units.
 */
public class MyLessonsTeacherLevel {

    @SerializedName("data")
    private List<Data> data;

    public List<Data> getData() {
        return data;
    }

    public static class Data {

        @SerializedName("name")
        private String name;

        @SerializedName("code")
        private String code;

        /**
         * The units sit inside each level entry, so a level sent without a units key has a null
         * list, not an empty one.
         */
        @SerializedName("units")
        private List<Unit> units;

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public List<Unit> getUnits() {
            return units;
        }

        public static class Unit {

            /**
             * A string here, as the unit listener takes it.
             */
            @SerializedName("id")
            private String id;

            @SerializedName("name")
            private String name;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        }
    }
}
