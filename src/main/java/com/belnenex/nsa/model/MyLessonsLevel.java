/*
 * Holds the my-lessons levels as a list of named groups. Each group has its own list of levels,
 * and each level has a code, a name and an icon. Getters return the parsed lists themselves. A
 * missing key gives null, not an empty list.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the my-lessons levels, grouped under named headings.
 */
public class MyLessonsLevel {

    /**
     * An array, not an object, so a response whose data is a JSON object fails to parse into this
     * model.
     */
    @SerializedName("data")
    private List<Data> data;

    public List<Data> getData() {
        return data;
    }

    public static class Data {

        @SerializedName("name")
        private String name;

        @SerializedName("levels")
        private List<Level> levels;

        public String getName() {
            return name;
        }

        public List<Level> getLevels() {
            return levels;
        }

        public static class Level {

            @SerializedName("code")
            private String code;

            @SerializedName("name")
            private String name;

            @SerializedName("icon")
            private String icon;

            public String getCode() {
                return code;
            }

            public String getName() {
                return name;
            }

            public String getIcon() {
                return icon;
            }
        }
    }
}
