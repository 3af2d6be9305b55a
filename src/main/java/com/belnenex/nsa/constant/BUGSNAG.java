/*
 * String constants naming the User, Lesson and Report tabs.
 */
package com.belnenex.nsa.constant;

public class BUGSNAG {

    public static final String TAB_USER = "User";
    public static final String TAB_LESSON = "Lesson";
    public static final String TAB_REPORT = "Report";
}
