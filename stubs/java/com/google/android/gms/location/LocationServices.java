/* Stand-in for Google Play services' LocationServices (no Play services here): its fused location API hands on to the device's LocationManager. */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api<Void> API = new Api<Void>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
