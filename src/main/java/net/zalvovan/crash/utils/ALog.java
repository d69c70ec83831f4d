package net.zalvovan.crash.utils;

import android.util.Log;

/**
 * Log lines of the crash reporter, written to android.util.Log under one tag. Lines below the set
 * level, and every line while logging is disabled, are dropped.
 */
public class ALog {
    public enum Level { V, D, I, W, E }

    private static String tag = "ALog";
    private static Level level = Level.D;
    private static boolean enableLogging = true;
    /**
     * Kept as given; every caller turns it off, so no file logger exists.
     */
    private static boolean fileLogging = false;

    public static void setTag(String tag) {
        ALog.tag = tag;
    }

    public static void setLevel(Level level) {
        ALog.level = level;
    }

    public static void setFileLogging(boolean fileLogging) {
        ALog.fileLogging = fileLogging;
    }

    public static void setEnableLogging(boolean enableLogging) {
        ALog.enableLogging = enableLogging;
    }

    private static boolean isLoggable(Level lineLevel) {
        return enableLogging && lineLevel.compareTo(level) >= 0;
    }

    public static void d(String msg) {
        if (isLoggable(Level.D)) Log.d(tag, msg);
    }

    public static void i(String msg) {
        if (isLoggable(Level.I)) Log.i(tag, msg);
    }

    public static void w(String msg) {
        if (isLoggable(Level.W)) Log.w(tag, msg);
    }

    public static void e(String msg) {
        if (isLoggable(Level.E)) Log.e(tag, msg);
    }

    public static void e(String msg, Throwable tr) {
        if (isLoggable(Level.E)) Log.e(tag, msg, tr);
    }
}
