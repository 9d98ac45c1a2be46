/* Stand-in for Flurry's FlurryAgent (no analytics service here): records nothing. */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Every method has an empty body; unlike Flurry, nothing is logged or sent.
 */
public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }
}
