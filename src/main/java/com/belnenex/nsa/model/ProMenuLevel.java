/*
 * Holds the level menu. The certificate block carries the plan code, the download flag and the
 * plan's levels, each level with its own alert and flags. There is also a menu-wide alert, the
 * button block in AdditionalProperty and the tolerance-entry flag. Data, Certificate and Level are
 * nested, so each one must be null-checked before the next is read. Every getter returns the
 * parsed field unchanged, so absent keys read as null, false or 0.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the level menu: the plan's levels, an alert, the button state and the tolerance
 * entry.
 */
public class ProMenuLevel {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("certificate")
        private Certificate certificate;

        @SerializedName("alert")
        private Alert alert;

        @SerializedName("additional_property")
        private AdditionalProperty additionalProperty;

        /**
         * Uses the small SrTolerance type below, which has only button_visible, not the full
         * tolerance list of SrToleranceResponse.
         */
        @SerializedName("sr_tolerances")
        private SrTolerance srTolerances;

        public Certificate getCertificate() {
            return certificate;
        }

        public Alert getAlert() {
            return alert;
        }

        public AdditionalProperty getAdditionalProperty() {
            return additionalProperty;
        }

        public SrTolerance getSrTolerances() {
            return srTolerances;
        }

        public static class Certificate {

            @SerializedName("plan_code")
            private String planCode;

            @SerializedName("levels")
            private List<Level> levels;

            @SerializedName("download")
            private boolean download;

            public String getPlanCode() {
                return planCode;
            }

            public List<Level> getLevels() {
                return levels;
            }

            /**
             * Primitive, so a response without the download key reads as false.
             */
            public boolean getDownload() {
                return download;
            }

            public static class Level {

                @SerializedName("level_name")
                private String levelName;

                @SerializedName("level_code")
                private String levelCode;

                @SerializedName("is_allowed")
                private boolean isAllowed;

                /**
                 * Alert here resolves to Data.Alert, the same type as the menu-wide alert, so each
                 * level can carry its own alert in the home screen's shape.
                 */
                @SerializedName("alert")
                private Alert alert;

                /**
                 * The goal and current flags are separate booleans, so one level can have both
                 * set, and a level without these keys has both false.
                 */
                @SerializedName("is_goal_level")
                private boolean isGoalLevel;

                @SerializedName("is_current_level")
                private boolean isCurrentLevel;

                public String getLevelName() {
                    return levelName;
                }

                public String getLevelCode() {
                    return levelCode;
                }

                public boolean isAllowed() {
                    return isAllowed;
                }

                public Alert getAlert() {
                    return alert;
                }

                public boolean isGoalLevel() {
                    return isGoalLevel;
                }

                public boolean isCurrentLevel() {
                    return isCurrentLevel;
                }
            }
        }

        /**
         * The home screen's alert shape: is_show, title, message, is_webview and action.
         */
        public static class Alert extends MainProgress.Data.Alert {
        }

        public static class AdditionalProperty {

            @SerializedName("button_visible")
            private boolean buttonVisible;

            /**
             * Public and without a getter, unlike the other fields, so callers read this field
             * directly.
             */
            @SerializedName("message")
            public String message;

            @SerializedName("button_title")
            private String buttonTitle;

            @SerializedName("button_enable")
            private boolean buttonEnable;

            @SerializedName("is_webview")
            private boolean isWebView;

            @SerializedName("url")
            private String url;

            /**
             * The key is url_prefix here, while Notification names its matching key prefix_url.
             * Each model must keep its own spelling to match the server's JSON.
             */
            @SerializedName("url_prefix")
            private String urlPrefix;

            public boolean isButtonVisible() {
                return buttonVisible;
            }

            public String getButtonTitle() {
                return buttonTitle;
            }

            public boolean isButtonEnable() {
                return buttonEnable;
            }

            public boolean isWebView() {
                return isWebView;
            }

            public String getUrl() {
                return url;
            }

            public String getUrlPrefix() {
                return urlPrefix;
            }
        }

        /**
         * Whether the tolerance entry is shown. The home screen's progress uses this type too.
         */
        public static class SrTolerance {

            /**
             * A primitive boolean, so a response without this key reads as false.
             */
            @SerializedName("button_visible")
            private boolean buttonVisible;

            public boolean isButtonVisible() {
                return buttonVisible;
            }
        }
    }
}
