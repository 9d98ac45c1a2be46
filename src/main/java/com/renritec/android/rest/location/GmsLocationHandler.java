/*
 * Gets one low-power fix through the Google Play services fused location API and reports the
 * result to observers. register checks that Play services are available, builds and connects the
 * client, and returns the check's code. When the client connects, onConnected asks for updates and
 * starts a timer that runs a GmsTimeoutTask after timeoutMillis. A fix is stored through
 * LocationHandler's static helpers and then sent to observers as the Location. A failed connection
 * sends "invalid" and the timer sends "timeout". After a fix the timer keeps running, so unless
 * stopTimeoutListener is called, observers also get "timeout" later.
 */
package com.renritec.android.rest.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import com.renritec.android.rest.log.Logger;

import java.util.Observable;
import java.util.Timer;

@SuppressWarnings("deprecation")
public final class GmsLocationHandler extends Observable implements
		ConnectionCallbacks,
OnConnectionFailedListener,
LocationListener {

	/**
	 * Holds a value only while a fresh request is waiting. stopTimeoutListener clears it, so a
	 * second call to that method does nothing.
	 */
	private Timer timeoutTimer;

	private String TAG = "LocationHandlerGCM";

	private GoogleApiClient apiClient;

	private long fixStartTime = 0L;

	/**
	 * Static, so every instance shares the context from the latest register call and uses it when
	 * saving fixes.
	 */
	private static Context appContext;

	private LocationRequest locationRequest;

	/**
	 * Delay before the timeout task runs: 20000 ms, which is 20 s. register sets it again each
	 * time.
	 */
	private long timeoutMillis = 20000L;

	private boolean useLastLocation = false;


	public final void onLocationChanged(Location location){
		Logger.debug(TAG,"onLocationChanged()");
		Logger.debug(TAG,"GotGPSFix::onLocationChanged::"+location.getLatitude()+"::"+location.getLongitude());
		Logger.debug(TAG,"Location obtained from Provider::"+location.getProvider());
		// Integer division gives whole seconds, so 4500 ms logs 4.
		Logger.debug(TAG,"Total time to get a fix :: "+((System.currentTimeMillis() - fixStartTime)/1000));
		updateLocation(location);
	}

	/**
	 * Stores a non-null fix before notifying, so observers can read it back with
	 * LocationHandler.loadLocation. A null fix is reported as "invalid".
	 */
	private void updateLocation(Location location){
		Logger.debug(TAG,"updateLocation : location -> "+location);
		if(location!=null){
			LocationHandler.saveGpsTimeStamp(appContext, System.currentTimeMillis());
			LocationHandler.saveLocation(appContext, location);
			// notifyObservers reaches observers only after setChanged, so every notification here
			// calls it first.
			setChanged();
			notifyObservers(location);
		}
		else{
			setChanged();
			notifyObservers("invalid");
		}
	}

	// Re-declared so the timeout task in this package can mark a change.
	@Override
	protected synchronized void setChanged() {
		super.setChanged();
	}

	/**
	 * Returns the availability code. On any code but SUCCESS no client is built and no callbacks
	 * follow, so the caller must act on the code itself.
	 */
	public final int register(Context context){
		Logger.debug(TAG,"register()");
		appContext = context;
		useLastLocation = false;
		int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if(availability == ConnectionResult.SUCCESS){
			apiClient = new GoogleApiClient.Builder(context)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(LocationServices.API)
			.build();
			// connect returns before the client is connected, and the request built below is first
			// used in onConnected.
			apiClient.connect();
			locationRequest = LocationRequest.create();
			Logger.debug(TAG, "want low accuracy");
			locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
			timeoutMillis = 20000;
		}
		return availability;
	}

	public final void unregister(){
		Logger.debug(TAG,"unregister() Location Client");
		// Does nothing when the client was never built or is not connected, so it can be called
		// before register or more than once.
		if(apiClient!=null && apiClient.isConnected()){
			Logger.debug(TAG,"unregister() Location Client : remove locationUpdates and disconnect the client.");
			LocationServices.FusedLocationApi.removeLocationUpdates(
					apiClient, this);
			apiClient.disconnect();
		}
	}

	public final void stopTimeoutListener(){
		Logger.debug(TAG,"stopTimeoutListner");
		if(timeoutTimer!=null){
			// Cancelling stops a timeout that has not yet run.
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	/*
	 * Implementation of Callbacks
	 */

	public final void onConnectionFailed(ConnectionResult connectionResult) {
		Logger.debug(TAG,"onConnectionFailed");
		fixStartTime = System.currentTimeMillis();
		setChanged();
		notifyObservers("invalid");
	}

	public final void onConnected(Bundle connectionHint) {
		Logger.debug(TAG,"onConnected");
		if(useLastLocation){
			useLastLocation = false;
			Logger.debug(TAG, "last Location Request");
			Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
			if (location != null) {
				Logger.debug(TAG,"GotGPSFix:onConnected::"+location.getLatitude()
						+"::"+location.getLongitude());
				updateLocation(location);
			} else{
				setChanged();
				notifyObservers(location);
			}
		}
		else{
			Logger.debug(TAG, "Request for Fresh Location.");
			// Updates keep arriving until unregister removes this listener.
			LocationServices.FusedLocationApi.requestLocationUpdates(
					apiClient, locationRequest, this);
			// Start the timeout for the fresh location request.
			Logger.debug(TAG,"startTimeoutListner()");
			timeoutTimer = new Timer();
			timeoutTimer.schedule(new GmsTimeoutTask( this, this), timeoutMillis);
		}
	}

	public final void onConnectionSuspended(int cause) {
		Logger.debug(TAG,"onDisconnected");
		LocationServices.FusedLocationApi.removeLocationUpdates(
				apiClient, this);
	}
}
