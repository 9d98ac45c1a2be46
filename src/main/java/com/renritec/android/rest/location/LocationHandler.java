package com.renritec.android.rest.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.renritec.android.R;
import com.renritec.android.rest.log.Logger;

import java.util.Observable;
import java.util.Timer;

/**
 * This class contains code for making a location request and handle the
 * response.
 *
 */
public final class LocationHandler extends Observable implements
		LocationListener {

	private Timer timer;
	private long startTime;
	private static Context appContext;

	/**
	 * Asks the best enabled provider at medium power for updates. Observers then get a Location,
	 * "invalid" or, after 20000 ms, "timeout". Returns 0 when updates were requested and -1 when
	 * no provider is enabled.
	 */
	public final synchronized int requestLocation(Context context, LocationManager lm) {
		int result = 0;
		// Static, so the context from the latest call is the one used when saving fixes.
		appContext = context;
		
		Criteria criteria = new Criteria();
		criteria.setCostAllowed(true); 
		criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
		String provider = lm.getBestProvider(criteria, true);
		
   		startTime = System.currentTimeMillis();
   		
		// Start timer. And if timer fires before timer is removed, then we
		// failed timeout. A timer left from an earlier request is cancelled first.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// Scheduled before the provider check, so observers still get "timeout" after 20 seconds
		// when -1 is returned.
		timer.schedule(new LocationTimeoutTask(this, this, lm), 20000);

		if (provider != null) {
			// Zero minimum time and distance deliver every update until stopLocationUpdates is
			// called. A fix does not cancel the timer.
			lm.requestLocationUpdates(provider, 0, 0, this);
		} else {
			result = -1;
		}
		return result;
	}

	/**
	 * "Unregister" from the Location Services, and cleanup any related state.
	 */
	public final synchronized void stopLocationUpdates(LocationManager lm) {
		lm.removeUpdates(this);
		// The timer is nulled, so a repeated call only removes updates again.
		if (null != timer) {
			timer.cancel();
			timer = null;
		}
	}

	// Re-declared so the timeout task in this package can mark a change.
	@Override
	protected synchronized void setChanged() {
		super.setChanged();
	}

	/**
	 * Called with a new location; saves it and notifies the observers, or
	 * notifies them of an invalid update when no location is given.
	 */
	public final void onLocationChanged(Location location) {
		if(location!=null){
			Logger.debug("LocationHandler","Location update Successfuly time = "+String.valueOf((System.currentTimeMillis()-startTime)));
			Logger.debug("LocationHandler","Lat is = "+String.valueOf(location.getLatitude()));
			Logger.debug("LocationHandler","Lon is = "+String.valueOf(location.getLongitude()));
    		//save the new location
    		saveGpsTimeStamp(appContext, System.currentTimeMillis());
    		// Saved before observers are notified, so an observer reading preferences sees this
    		// fix.
    		saveLocation(appContext, location);
    		setChanged();
    		notifyObservers(location);
		}
		else{
			Logger.debug("LocationHandler","Location update fail time = "+String.valueOf((System.currentTimeMillis()-startTime)));
    		setChanged();
    		notifyObservers("invalid");
		}

	}

	public final void onProviderDisabled(String provider) {
	}

	public final void onProviderEnabled(String provider) {
	}

	public final void onStatusChanged(String provider, int status, Bundle extras) {		
	}

    /**
     * Only ever sets the flag to true; nothing here clears it.
     */
    public static void setGpsPermissionGranted(Context context){
    	getPreferences(context).edit().putBoolean("gpsPermissionFlag", true).commit();
    }

    public static boolean isGpsPermissionGranted(Context context){
    	return getPreferences(context).getBoolean("gpsPermissionFlag", false);
    }

	public static void saveGpsTimeStamp(Context context, long time) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putLong("gpsTimeStamp", time).commit();
	}

	public static void saveLocation(Context context, Location loc) {
        SharedPreferences pref = getPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        // Values are kept as strings and parsed back by loadLocation and loadLatLon.
        edit.putString("lat", "" + loc.getLatitude());
        edit.putString("lon", "" + loc.getLongitude());
        edit.putString("gps_altitude", "" + loc.getAltitude());
        edit.putString("gps_accuracy", "" + loc.getAccuracy());
        edit.putString("gps_age", "" + loc.getTime());
        edit.commit();
	}

	/**
     * Get the last known location if one has been saved in preferences.
     * @return a Location object or a default location
     */
    public static Location loadLocation(Context context) {
        SharedPreferences pref = getPreferences(context);
        Location location = new Location(context.getResources().getString(R.string.app_name));
        // Missing keys default to "0", so with nothing saved the result is latitude 0, longitude 0
        // and time 0.
        String latitude = pref.getString("lat", "0");
        String longitude = pref.getString("lon", "0");
        String altitude = pref.getString("gps_altitude", "0");
        String accuracy = pref.getString("gps_accuracy", "0");
        String age = pref.getString("gps_age", "0");
        location.setLatitude(Double.parseDouble(latitude));
        location.setLongitude(Double.parseDouble(longitude));
        location.setAltitude(Float.parseFloat(altitude));
        location.setAccuracy(Float.parseFloat(accuracy));
        location.setTime(Long.parseLong(age));
        return location;
    }


	/**
	 * Returns the lat-lon for the user. If the last location has been stored to
	 * disk, then the data will be returned; otherwise a default location will
	 * be returned.
	 */
	public static double[] loadLatLon(Context context) {
        SharedPreferences pref = getPreferences(context);
        String latitude = pref.getString("lat", "0");
        String longitude = pref.getString("lon", "0");
        return new double[] { Double.parseDouble(latitude), Double.parseDouble(longitude) };
	}
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(
                context.getResources().getString(R.string.preferences_name),
                Context.MODE_PRIVATE);
    }

    // Returns true if the GPS fix timestamp is longer than 30 minutes
    public static boolean isGpsFixStale(Context context){
    	// 30*60*1000 = 1,800,000 ms. With no saved timestamp the default of 0 always counts as
    	// stale.
    	if(System.currentTimeMillis() - getPreferences(context).getLong("gpsTimeStamp", 0) > 30*60*1000){
    		return true;
    	}
    	else{
    		return false;
    	}
    }
    
}
