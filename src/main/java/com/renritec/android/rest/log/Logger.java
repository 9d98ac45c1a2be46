package com.renritec.android.rest.log;

import android.util.Log;

/**
 * The app's log calls, written to android.util.Log under the caller's tag.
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
}
