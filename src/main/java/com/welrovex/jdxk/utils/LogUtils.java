package com.welrovex.jdxk.utils;

import android.util.Log;

/**
 * Tagged logging at a given level; hands on to AppLogger, which picks the outputs.
 */
public class LogUtils {

    public static void log(String tag, String msg) {
        AppLogger.logWithTag(tag, msg);
    }

    public static void debug(String tag, String msg) {
        AppLogger.logToOutputs(tag, Log.DEBUG, msg);
    }

    public static void info(String tag, String msg) {
        AppLogger.logToOutputs(tag, Log.INFO, msg);
    }

    public static void error(String tag, String msg) {
        AppLogger.logToOutputs(tag, Log.ERROR, msg);
    }
}
