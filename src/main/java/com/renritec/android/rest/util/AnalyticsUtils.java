/*
 * Stateless wrappers over FlurryAgent.logEvent. A resource-id event first resolves its name
 * through context.getString, so the logged name is the localized text, and then goes to Flurry
 * with a parameter map. Searches, deal views and shares skip the resource lookup and use fixed
 * names with small maps built per call. Nothing is shared between calls, so they can come in any
 * order.
 */
package com.renritec.android.rest.util;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

/**
 * Events for Flurry: a name (an analytics_* string, or a fixed name for searches, deal views and
 * shares) and its parameters. trackEvent, sendEvent, logEventWithParams and trackScreen are the
 * same call as logEvent.
 */
public final class AnalyticsUtils {

    private AnalyticsUtils() {
    }

    public static void logEvent(Context context, int eventNameResId,
            HashMap<String, String> params) {
        FlurryAgent.logEvent(context.getString(eventNameResId), params);
    }

    public static void logEvent(Context context, int eventNameResId) {
        // An empty map stands in for "no parameters", so every resource-id event takes the same
        // path through the three-argument logEvent.
        logEvent(context, eventNameResId, new HashMap<String, String>());
    }

    public static void trackEvent(Context context, int eventNameResId,
            HashMap<String, String> params) {
        logEvent(context, eventNameResId, params);
    }

    public static void trackEvent(Context context, int eventNameResId) {
        logEvent(context, eventNameResId);
    }

    public static void sendEvent(Context context, int eventNameResId) {
        logEvent(context, eventNameResId);
    }

    public static void logEventWithParams(Context context, int eventNameResId,
            HashMap<String, String> params) {
        logEvent(context, eventNameResId, params);
    }

    /**
     * A screen is logged as an ordinary named event, not as a separate screen hit, so screen and
     * event names share one namespace.
     */
    public static void trackScreen(Context context, int screenNameResId) {
        logEvent(context, screenNameResId);
    }

    public static void logSearch(Context context, String searchText) {
        HashMap<String, String> params = new HashMap<String, String>();
        // The search text goes under the key "term"; a new map per call keeps one search's term
        // out of the next.
        params.put("term", searchText);
        FlurryAgent.logEvent("Search", params);
    }

    public static void trackSearch(Context context, String searchText) {
        logSearch(context, searchText);
    }

    public static void trackDealView(Context context, String title) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("title", title);
        FlurryAgent.logEvent("Deal View", params);
    }

    /** A share of title; channel is "sms" or "email". */
    public static void logShare(Context context, String title, String channel) {
        HashMap<String, String> params = new HashMap<String, String>();
        // For example, logShare(ctx, "TV", "sms") logs "Share" with title=TV and channel=sms.
        params.put("title", title);
        params.put("channel", channel);
        FlurryAgent.logEvent("Share", params);
    }

    public static void trackShare(Context context, String title, String channel) {
        logShare(context, title, channel);
    }
}
