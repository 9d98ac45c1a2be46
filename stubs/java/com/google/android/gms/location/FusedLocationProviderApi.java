/* Stand-in for Google Play services' FusedLocationProviderApi (no Play services here): hands on to the device's LocationManager, on its best enabled provider. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> listeners =
            new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The freshest last known fix among the enabled providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = locationManager(client);
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * Asks the best enabled provider for every fix (low power priority prefers a low-power one) and
     * hands each to the listener on the main thread. With no provider enabled no fix comes, as
     * with the fused provider.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        LocationManager lm = locationManager(client);
        Criteria criteria = new Criteria();
        if (request.getPriority() == LocationRequest.PRIORITY_LOW_POWER) {
            criteria.setPowerRequirement(Criteria.POWER_LOW);
        }
        String provider = lm.getBestProvider(criteria, true);
        if (provider == null) {
            return;
        }
        android.location.LocationListener forward = new android.location.LocationListener() {
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };
        android.location.LocationListener previous;
        synchronized (listeners) {
            previous = listeners.put(listener, forward);
        }
        if (previous != null) {
            lm.removeUpdates(previous);
        }
        lm.requestLocationUpdates(provider, 0, 0, forward, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward;
        synchronized (listeners) {
            forward = listeners.remove(listener);
        }
        if (forward != null) {
            locationManager(client).removeUpdates(forward);
        }
    }
}
