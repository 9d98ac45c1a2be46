/* Stand-in for Google Play services' GooglePlayServicesNotAvailableException (no Play services here; never thrown, as the stand-ins are always present). */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException(String msg) {
        super(msg);
    }
}
