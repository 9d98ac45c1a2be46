/*
 * Sets up app-wide services when the process starts and hands out Google Analytics trackers.
 * onCreate stores the instance in a static field, starts Crashlytics through Fabric and opens a
 * Flurry session with the key from resources. getTracker builds each tracker once, from the XML
 * config for APP_TRACKER, names it from app resources and caches it in the static map.
 */
package com.renritec.android.rest.util;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.renritec.android.R;
import com.renritec.android.rest.log.Logger;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

public class MainApplication extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    public static MainApplication instance;
    public static HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        Fabric.with(this, new Crashlytics());
        Logger.debug("FlurryHelper", "initFlurry");
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.init(this, getResources().getString(R.string.flurry_key));
        FlurryAgent.onStartSession(this);
    }

    /**
    * Gets the {@link Tracker} for the given name, creating it on first use.
    * @return tracker
    */
    public final synchronized Tracker getTracker(TrackerName trackerId) 
    {
	    Logger.debug("UiApplication", "getTracker() tracker id = " + trackerId);
	    // Being synchronized, concurrent first calls create only one tracker. A null tracker is
	    // cached too, and that name then keeps returning null.
	    if (!trackers.containsKey(trackerId)) {
	    	// This reads the static instance, so onCreate must have run first.
	    	Context context = MainApplication.instance;
	    	Resources resources = context.getResources();

	        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
	        
	        // With dry run off, hits are actually sent.
	        analytics.setDryRun(false);
	        analytics.getLogger().setLogLevel(0);
	        
	        Tracker tracker = null;
	        if (trackerId == TrackerName.APP_TRACKER)
	        {
	            tracker = analytics.newTracker(R.xml.tracker_config);
	        }
	        if (null != tracker)
	        {
	        	tracker.setAppName(resources.getString(R.string.app_name));
	        	tracker.setAppVersion(resources.getString(R.string.client_version));
	        	tracker.setScreenName(resources.getString(R.string.app_name));
	        	tracker.enableAdvertisingIdCollection(true);
	        }
	        trackers.put(trackerId, tracker);
	    }
	    return trackers.get(trackerId);
    }

}
