package com.belnenex.nsa.util;

import android.util.Log;

/**
 * Log with prefix [kaede]
 */

public class LogUtil {

    public static final String PREFIX = "[kaede]";

    /**
     * Log a verbose message.
     * Value of this logging will be shown in debug mode only.
     */
    public static void v(String tag, String msg) {
        // show debug logs in debug mode only
        if(!Constant.DEBUG){
            return;
        }

        Log.v(tag, PREFIX + msg);
    }

    /**
     * Log a debug message.
     * Value of this logging will be shown in debug mode only.
     */
    public static void d(String tag, String msg) {
        // show debug logs in debug mode only
        if(!Constant.DEBUG){
            return;
        }

        Log.d(tag, PREFIX + msg);
    }

    /**
     * Log an info message.
     */
    public static void i(String tag, String msg) {
        Log.i(tag, PREFIX + msg);
    }

    /**
     * Log a warning message.
     */
    public static void w(String tag, String msg) {
        Log.w(tag, PREFIX + msg);
    }

    /**
     * Log an error message.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, PREFIX + msg);
    }
}
