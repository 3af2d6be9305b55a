package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the notifications newer than a given index. The entries are also kept in TinyDB,
 * so Data is static.
 */
public class Notification {

    @SerializedName("data")
    private List<Data> data;

    public List<Data> getData() {
        return data;
    }

    /**
     * Same keys as the notification of the study progress.
     */
    public static class Data {

        @SerializedName("index")
        private int index;

        @SerializedName("date")
        private String date;

        @SerializedName("message")
        private String message;

        @SerializedName("url")
        private String url;

        /**
         * The part of url that is replaced by the user's token before it is opened.
         */
        @SerializedName("prefix_url")
        private String prefixUrl;

        public int getIndex() {
            return index;
        }

        public String getDate() {
            return date;
        }

        public String getMessage() {
            return message;
        }

        public String getUrl() {
            return url;
        }

        public String getPrefix_url() {
            return prefixUrl;
        }
    }
}
