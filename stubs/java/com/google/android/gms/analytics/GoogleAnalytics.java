/* Stand-in for Google Play services' GoogleAnalytics (no analytics service here): hands out trackers that record nothing. */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

/**
 * Unlike Play services, trackers send nothing, and setDryRun, newTracker's resource and
 * reportActivityStop are ignored.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Logger logger = new Logger() {
        public void setLogLevel(int level) {
        }
    };

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void reportActivityStop(Activity activity) {
    }
}
