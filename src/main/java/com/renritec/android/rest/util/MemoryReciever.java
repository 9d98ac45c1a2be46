/*
 * Keeps a static flag in step with the device's storage broadcasts: the low-storage action sets
 * lowStorage and the storage-ok action clears it.
 */
package com.renritec.android.rest.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renritec.android.rest.log.Logger;

public class MemoryReciever extends BroadcastReceiver {
	
	/**
	 * True while the device reports low storage
	 */
	public static boolean lowStorage = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		Logger.debug("MemoryReciever", "MemoryReciever: onRecieve - action = " + action);
		// Any other action is only logged and leaves the flag as it was.
		if (action.equals(Intent.ACTION_DEVICE_STORAGE_LOW)) {
			Logger.debug("MemoryReciever", "onRecieve - DEVICE STORAGE LOW ");
			
			lowStorage = true;
			return;
			
		} else if (action.equals(Intent.ACTION_DEVICE_STORAGE_OK)) {
			Logger.debug("MemoryReciever", "onRecieve - Device storage OK");
			
			lowStorage = false;
			return;
		}
	}
	
}
