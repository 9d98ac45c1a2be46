/*
 * Ends a LocationHandler request that got no fix in time. It removes the listener and cancels the
 * timer, then sends "timeout".
 */
package com.renritec.android.rest.location;

import android.location.LocationManager;

import java.util.TimerTask;

final class LocationTimeoutTask extends TimerTask {
	
	private LocationHandler handler;
	private LocationManager lm;
	
	LocationTimeoutTask(LocationHandler owner, LocationHandler handler, LocationManager lm){
		this.handler = handler;
		this.lm = lm;
		
	}
        
	@Override
	public final void run() {
		handler.stopLocationUpdates(lm);
		handler.setChanged();
		handler.notifyObservers("timeout");
	}
}
