/* Stand-in for Google Play services' GooglePlayServicesUtil (the stand-ins here are always present): answers SUCCESS. */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
