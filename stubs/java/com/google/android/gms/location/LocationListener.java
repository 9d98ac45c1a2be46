/* Stand-in for Google Play services' fused location LocationListener (no Play services here): fixes come from the device's LocationManager. */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
