package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the latest app version and the stores that offer it.
 */
public class AppVersion {

    /**
     * Version code of the latest build, compared with the installed one.
     */
    @SerializedName("version")
    private int version;

    @SerializedName("version_name")
    private String versionName;

    @SerializedName("store")
    private Store store;

    public int getVersion() {
        return version;
    }

    public String getVersionName() {
        return versionName;
    }

    public Store getStore() {
        return store;
    }

    public static class Store {

        @SerializedName("zn")
        private List<StoreByCountry> zn;

        public List<StoreByCountry> getZn() {
            return zn;
        }
    }

    public static class StoreByCountry {

        @SerializedName("name")
        private String name;

        @SerializedName("link")
        private String link;

        @SerializedName("image_url")
        private String imageUrl;

        public String getName() {
            return name;
        }

        public String getLink() {
            return link;
        }

        public String getImage_url() {
            return imageUrl;
        }
    }
}
