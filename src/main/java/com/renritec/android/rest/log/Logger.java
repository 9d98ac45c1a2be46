package com.renritec.android.rest.log;

import android.util.Log;

/**
 * The app's log calls, written to android.util.Log under the caller's tag. The logX names
 * (logDebug, logInfo, logError, logException) and log are the same calls as debug, info and
 * error under other names.
 */
public final class Logger {

    /** The app's version name, set by SplashActivity from R.string.version_name. */
    public static String version;

    /** Set by SplashActivity from the "crashlyticsdebug" app property. */
    public static boolean crashlyticsEnabled;

    private Logger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void info(String tag, String message, Throwable throwable) {
        Log.i(tag, message, throwable);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void log(String tag, String message) {
        info(tag, message);
    }

    public static void log(String tag, String message, Throwable throwable) {
        info(tag, message, throwable);
    }

    public static void logDebug(String tag, String message) {
        debug(tag, message);
    }

    public static void logInfo(String tag, String message) {
        info(tag, message);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }

    public static void logException(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }
}
