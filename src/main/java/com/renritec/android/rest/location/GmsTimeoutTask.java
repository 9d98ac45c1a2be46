/*
 * Runs when a fresh fused-location request has waited too long. It stops updates, sends "timeout"
 * to observers and then clears the owner's timer.
 */
package com.renritec.android.rest.location;

import com.renritec.android.rest.log.Logger;

import java.util.TimerTask;

final class GmsTimeoutTask extends TimerTask {
        private GmsLocationHandler owner;

        private GmsLocationHandler handler;

        private String TAG = "LocationHandlerGCM";


        GmsTimeoutTask(GmsLocationHandler owner,GmsLocationHandler handler){
            this.owner = owner;
        	Logger.debug(TAG,"GpsTimeoutListner(contructor)");
            this.handler = handler;
        }

        @Override
        public final void run() {
        	Logger.debug(TAG,"LocationHandler::Gps fix timeout ");
        	handler.unregister();
        	// The handler re-declares setChanged so this package can call it. Without it,
        	// notifyObservers does nothing.
        	handler.setChanged();
        	handler.notifyObservers("timeout");
        	owner.stopTimeoutListener();
        }
}
