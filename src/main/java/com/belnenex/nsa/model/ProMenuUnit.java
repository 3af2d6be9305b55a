package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the units of one level, with the state of the certification-test button.
 */
public class ProMenuUnit {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("units")
        private List<Unit> units;

        @SerializedName("additional_property")
        private AdditionalProperty additionalProperty;

        public List<Unit> getUnits() {
            return units;
        }

        public AdditionalProperty getAdditionalProperty() {
            return additionalProperty;
        }

        /**
         * The lesson menu's button block (button_visible, button_enable, button_title and the rest),
         * with its boxed Boolean getters.
         */
        public static class AdditionalProperty extends ProMenuLesson.Data.AdditionalProperty {
        }

        /**
         * One unit of a level. MyLessonsUnit lists its units with this type too.
         */
        public static class Unit {

            @SerializedName("id")
            private int id;

            @SerializedName("name")
            private String name;

            @SerializedName("icon")
            private String icon;

            @SerializedName("percentage")
            private int percentage;

            @SerializedName("is_completed")
            private boolean isCompleted;

            public int getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getIcon() {
                return icon;
            }

            public int getPercentage() {
                return percentage;
            }

            public boolean isCompleted() {
                return isCompleted;
            }
        }
    }
}
