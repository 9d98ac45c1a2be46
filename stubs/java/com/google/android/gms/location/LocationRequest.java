/* Stand-in for Google Play services' LocationRequest (no Play services here): keeps the priority, which picks the LocationManager provider. */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_LOW_POWER = 104;

    // Play services' default, PRIORITY_BALANCED_POWER_ACCURACY.
    private int priority = 102;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getPriority() {
        return priority;
    }
}
