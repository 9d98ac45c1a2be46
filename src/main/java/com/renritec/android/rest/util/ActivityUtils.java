package com.renritec.android.rest.util;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.renritec.android.R;

/**
 * Google Analytics hits through the app's tracker (MainApplication): screen views and events.
 * An event from a string resource uses that text as category and action, as the screens' own
 * tracker calls do. logEvent, trackEvent, reportEvent and sendGoogleAnalytics are one call, and
 * so are logShare and recordShare.
 */
public final class ActivityUtils {

    private static Tracker tracker;

    private ActivityUtils() {
    }

    /** Gets the app tracker ready for trackScreen. */
    public static void init(Activity activity) {
        tracker();
    }

    private static Tracker tracker() {
        if (tracker == null) {
            tracker = MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER);
        }
        return tracker;
    }

    public static void trackScreen(String screenName) {
        Tracker appTracker = tracker();
        appTracker.setScreenName(screenName);
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /** A screen view named after the activity. */
    public static void startTracking(Activity activity) {
        trackScreen(activity.getClass().getSimpleName());
    }

    public static void onActivityCreated(Activity activity) {
        startTracking(activity);
    }

    public static void onScreenShown(Activity activity) {
        startTracking(activity);
    }

    private static void sendEvent(String category, String action, String label) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category)
                .setAction(action);
        if (label != null) {
            builder.setLabel(label);
        }
        tracker().send(builder.build());
    }

    public static void logEvent(Context context, int eventNameResId) {
        String name = context.getString(eventNameResId);
        sendEvent(name, name, null);
    }

    public static void trackEvent(Context context, int eventNameResId) {
        logEvent(context, eventNameResId);
    }

    public static void reportEvent(Context context, int eventNameResId) {
        logEvent(context, eventNameResId);
    }

    public static void sendGoogleAnalytics(Context context, int eventNameResId) {
        logEvent(context, eventNameResId);
    }

    public static void onNewUserRegistration(Context context) {
        logEvent(context, R.string.analytics_event_register_new_user);
    }

    public static void recordKeywordAlert(Context context, String keyword) {
        String name = context.getString(R.string.analytics_event_deal_alert_clicked);
        sendEvent(name, name, keyword);
    }

    public static void logSearch(Context context, String searchText) {
        sendEvent("Search", "search", searchText);
    }

    public static void logDealView(Context context, String title) {
        sendEvent("Deal", "view", title);
    }

    /** A share of title; channel is "sms" or "email". */
    public static void logShare(Context context, String title, String channel) {
        sendEvent("Share", channel, title);
    }

    public static void recordShare(Context context, String title, String channel) {
        logShare(context, title, channel);
    }
}
