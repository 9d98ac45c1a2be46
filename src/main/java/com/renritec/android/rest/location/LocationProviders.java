package com.renritec.android.rest.location;

import android.content.Context;
import android.location.LocationManager;

import java.util.List;

/**
 * Helper methods for checking whether location providers are enabled.
 *
 */
public final class LocationProviders {


	/**
	 * Returns true if a valid local location provider (Network is enabled in Settings).
	 *
	 * @param context context for checking provider state
	 * @return true if local location is provided and enable
	 */
	public static boolean isNetworkProviderEnabled (Context context) {
		// Stays false when the device lists no network provider at all.
		boolean result = false;

		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> allProviders = lm.getAllProviders();

		for (String provider : allProviders) {
			if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
				result = lm.isProviderEnabled(provider);
				break;
			}
		}

		return result;
	}


	// Returns true if the GPS or the network provider is enabled.
	public static boolean isGpsOrNetworkEnabled(Context context){
		boolean result = false;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> allProviders = lm.getAllProviders();

		// A disabled match does not end the loop, so an enabled network provider still counts
		// after a disabled GPS provider. The loop stops at the first enabled match.
		for (String provider : allProviders) {
			if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)
					|| provider.equalsIgnoreCase(
					LocationManager.NETWORK_PROVIDER)) {
				result = lm.isProviderEnabled(provider);
				if (result) {
					break;
				}
			}
		}

		return result;
	}

}
