/*
 * Mirrors the main progress JSON as a tree that callers read from getData() downward: Data splits
 * into the certificate, study, alert, additional_property and live sections, each filled by Gson
 * through its annotated private fields. Gson leaves any absent object or list null and any absent
 * boolean or number false or zero, so callers must tell a missing section apart from an empty one.
 * Alert and its Action type are shared: the top-level alert and the my-lessons alert both use
 * Alert, and Certificate.PreviousLevel extends Action.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the main progress response shown on the home screen. It is also kept in TinyDB,
 * so every nested type is static and has a no-arg constructor.
 */
public class MainProgress {

    /**
     * Null when the answer has no data key, so every chain of calls that starts at getData() must
     * check it before reading a section.
     */
    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * Each section field below is null when its key is absent or JSON null; the sections parse
     * independently, so one missing section does not stop the others from being read.
     */
    public static class Data {

        @SerializedName("certificate")
        private Certificate certificate;

        @SerializedName("study")
        private Study study;

        @SerializedName("alert")
        private Alert alert;

        @SerializedName("additional_property")
        private AdditionalProperty additionalProperty;

        @SerializedName("live")
        private Live live;

        public Certificate getCertificate() {
            return certificate;
        }

        public Study getStudy() {
            return study;
        }

        public Alert getAlert() {
            return alert;
        }

        public AdditionalProperty getAdditionalProperty() {
            return additionalProperty;
        }

        public Live getLive() {
            return live;
        }

        /**
         * State of the study button and of the my-lessons and tolerance entries. An empty url
         * lets the study button ask for the next lesson instead of opening a page.
         */
        public static class AdditionalProperty {

            /**
             * An absent key leaves this null, which is not the same value as the empty string the
             * class comment refers to.
             */
            @SerializedName("url")
            private String url;

            @SerializedName("url_prefix")
            private String urlPrefix;

            /**
             * An absent is_webview parses as false, the same as an explicit false.
             */
            @SerializedName("is_webview")
            private boolean isWebview;

            @SerializedName("button_title")
            private String buttonTitle;

            /**
             * Defaults to false when the key is absent, so a missing button_enable reads as
             * disabled.
             */
            @SerializedName("button_enable")
            private boolean buttonEnable;

            /**
             * Null when my_lessons is absent; the MyLessons flags then cannot be read at all, not
             * merely as false.
             */
            @SerializedName("my_lessons")
            private MyLessons myLessons;

            /**
             * Same shape as the tolerance entry of the menu progress, so that type is reused.
             */
            @SerializedName("sr_tolerances")
            private ProMenuLevel.Data.SrTolerance srTolerances;

            public String getUrl() {
                return url;
            }

            public String getUrlPrefix() {
                return urlPrefix;
            }

            public boolean isWebview() {
                return isWebview;
            }

            public String getButtonTitle() {
                return buttonTitle;
            }

            public boolean isButtonEnable() {
                return buttonEnable;
            }

            public MyLessons getMyLessons() {
                return myLessons;
            }

            public ProMenuLevel.Data.SrTolerance getSrTolerances() {
                return srTolerances;
            }

            /**
             * Its alert reuses the Alert type declared beside AdditionalProperty, so a change to
             * Alert's keys changes both the top-level alert and this one.
             */
            public static class MyLessons {

                @SerializedName("button_enable")
                private boolean buttonEnable;

                @SerializedName("button_visible")
                private boolean buttonVisible;

                /**
                 * Held as a long, so values past the int range still parse; no unit conversion
                 * happens here.
                 */
                @SerializedName("remaining_time_to_lock_mylesson")
                private long remainingTimeToLockMyLesson;

                @SerializedName("is_show_no_lesson_alert")
                private boolean isShowNoLessonAlert;

                @SerializedName("alert")
                private Alert alert;

                public boolean isButtonEnable() {
                    return buttonEnable;
                }

                public boolean isButtonVisible() {
                    return buttonVisible;
                }

                public long getRemainingTimeToLockMyLesson() {
                    return remainingTimeToLockMyLesson;
                }

                public boolean isShowNoLessonAlert() {
                    return isShowNoLessonAlert;
                }

                public Alert getAlert() {
                    return alert;
                }
            }
        }

        /**
         * Alert with its buttons. The same shape serves the my-lessons alert and, through
         * subclasses, the alerts of the menu progress and of the my-lessons list.
         */
        public static class Alert {

            /**
             * False when is_show is absent, so an alert object without that key reads as hidden
             * even if it carries a title and message.
             */
            @SerializedName("is_show")
            private boolean isShow;

            @SerializedName("title")
            private String title;

            @SerializedName("message")
            private String message;

            /**
             * The JSON key is is_webview while the field is isWebView; only the annotation ties
             * them, so renaming the field is harmless but editing the annotation breaks the
             * mapping.
             */
            @SerializedName("is_webview")
            private boolean isWebView;

            /**
             * Null when the action key is absent and an empty list when it is [], so callers that
             * loop over it must handle both.
             */
            @SerializedName("action")
            private List<Action> action;

            public boolean isShow() {
                return isShow;
            }

            public String getTitle() {
                return title;
            }

            public String getMessage() {
                return message;
            }

            public boolean isWebView() {
                return isWebView;
            }

            public List<Action> getAction() {
                return action;
            }

            /**
             * Gson fills inherited fields too, so a PreviousLevel row carries button_name,
             * action_type and url from here along with its own key.
             */
            public static class Action {

                @SerializedName("button_name")
                public String buttonName;

                @SerializedName("action_type")
                public String actionType;

                @SerializedName("url")
                public String url;

                public String getButtonName() {
                    return buttonName;
                }

                public String getActionType() {
                    return actionType;
                }

                public String getUrl() {
                    return url;
                }
            }
        }

        /**
         * A certificate object with no status key yields a null status, which equals none of the
         * values callers compare it with.
         */
        public static class Certificate {

            /**
             * Compared with "locked", "unlocked", "pending", "failed" and "review" by callers.
             */
            @SerializedName("status")
            private String status;

            /**
             * passed and previous_level are separate lists; each is null when its key is absent.
             */
            @SerializedName("passed")
            private List<Passed> passed;

            @SerializedName("is_ct_previous")
            private boolean isCTPrevious;

            @SerializedName("previous_level")
            private List<PreviousLevel> previousLevel;

            @SerializedName("plan_code")
            private String planCode;

            @SerializedName("level_name")
            private String levelName;

            /**
             * Exposed through getDownload rather than an is-prefixed getter; an absent key reads
             * as false.
             */
            @SerializedName("download")
            private boolean download;

            public String getStatus() {
                return status;
            }

            public List<Passed> getPassed() {
                return passed;
            }

            public boolean isCTPrevious() {
                return isCTPrevious;
            }

            public List<PreviousLevel> getPreviousLevel() {
                return previousLevel;
            }

            public String getPlanCode() {
                return planCode;
            }

            public String getLevelName() {
                return levelName;
            }

            public boolean getDownload() {
                return download;
            }

            /**
             * One passed certificate. MyCertificates uses this type for its lists too.
             */
            public static class Passed {

                @SerializedName("url")
                private String url;

                @SerializedName("file_name")
                private String fileName;

                @SerializedName("message")
                private String message;

                @SerializedName("level")
                private String level;

                /**
                 * enabled and show are separate flags that each default to false when absent.
                 */
                @SerializedName("enabled")
                private boolean enabled;

                @SerializedName("show")
                private boolean show;

                @SerializedName("thumbnail")
                private String thumbnail;

                public String getUrl() {
                    return url;
                }

                public String getFileName() {
                    return fileName;
                }

                public String getMessage() {
                    return message;
                }

                public String getLevel() {
                    return level;
                }

                public boolean getEnabled() {
                    return enabled;
                }

                public boolean getShow() {
                    return show;
                }

                public String getThumbnail() {
                    return thumbnail;
                }
            }

            /**
             * A button action for a previous level's test, with the action keys plus is_webview.
             */
            public static class PreviousLevel extends Alert.Action {

                /**
                 * Only this subclass maps is_webview; adding the same key to Action would give one
                 * class two fields with the same JSON name, which Gson rejects when it builds the
                 * adapter.
                 */
                @SerializedName("is_webview")
                private boolean isWebView;

                public boolean isWebView() {
                    return isWebView;
                }
            }
        }

        /**
         * The counters are ints that read as 0 when absent, so for example {"session_to_pass": 8}
         * alone gives getSessionToPass() 8, getSessionUntilToday() 0 and getSessions() null.
         */
        public static class Live {

            @SerializedName("session_until_today")
            private int sessionUntilToday;

            @SerializedName("session_to_pass")
            private int sessionToPass;

            @SerializedName("sessions")
            private List<Sessions> sessions;

            /**
             * is_neo_live reads as false when absent.
             */
            @SerializedName("is_neo_live")
            private boolean isNeoLive;

            @SerializedName("point_latest_session")
            private int pointLatestSession;

            public int getSessionUntilToday() {
                return sessionUntilToday;
            }

            public int getSessionToPass() {
                return sessionToPass;
            }

            public List<Sessions> getSessions() {
                return sessions;
            }

            public boolean isNeoLive() {
                return isNeoLive;
            }

            public int getPointLatestSession() {
                return pointLatestSession;
            }

            /**
             * A session's status is a free string; any value passes through unchanged.
             */
            public static class Sessions {

                @SerializedName("name")
                private String name;

                /**
                 * "booked" or "not_booked" among others.
                 */
                @SerializedName("status")
                private String status;

                /**
                 * Kept as the raw JSON string; no date parsing happens here, so its format is
                 * whatever the server sends.
                 */
                @SerializedName("date")
                private String date;

                @SerializedName("subtitle")
                private String subtitle;

                public String getName() {
                    return name;
                }

                public String getStatus() {
                    return status;
                }

                public String getDate() {
                    return date;
                }

                public String getSubtitle() {
                    return subtitle;
                }
            }
        }

        /**
         * For {"points_until_today": 12} alone, getPointsUntilToday() is 12, getPointsToPass() and
         * getPointsRemainToNextMt() are 0, and getMasteryTest() is null.
         */
        public static class Study {

            @SerializedName("points_until_today")
            private int pointsUntilToday;

            @SerializedName("points_to_pass")
            private int pointsToPass;

            /**
             * The plural key mastery_tests maps to the singular field and getter name; the
             * annotation, not the field name, decides the key.
             */
            @SerializedName("mastery_tests")
            private List<MasteryTest> masteryTest;

            @SerializedName("points_remain_to_next_mt")
            private int pointsRemainToNextMt;

            public int getPointsUntilToday() {
                return pointsUntilToday;
            }

            public int getPointsToPass() {
                return pointsToPass;
            }

            public List<MasteryTest> getMasteryTest() {
                return masteryTest;
            }

            public int getPointsRemainToNextMt() {
                return pointsRemainToNextMt;
            }

            public static class MasteryTest {

                /**
                 * An int, so a fractional score in the JSON makes Gson fail the whole parse with a
                 * syntax exception instead of rounding.
                 */
                @SerializedName("score")
                private int score;

                /**
                 * Compared with "open", "failed" and "locked" by callers.
                 */
                @SerializedName("status")
                private String status;

                /**
                 * Reads as 0 when absent, the same value as a test that needs no more points.
                 */
                @SerializedName("points_to_unlocked_mt")
                private int pointsToUnlockedMT;

                @SerializedName("name")
                private String name;

                @SerializedName("subtitle")
                private String subtitle;

                public int getScore() {
                    return score;
                }

                public String getStatus() {
                    return status;
                }

                public int getPointsToUnlockedMT() {
                    return pointsToUnlockedMT;
                }

                public String getName() {
                    return name;
                }

                public String getSubtitle() {
                    return subtitle;
                }
            }
        }
    }
}
