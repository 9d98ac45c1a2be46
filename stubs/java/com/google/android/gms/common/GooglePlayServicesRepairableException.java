/* Stand-in for Google Play services' GooglePlayServicesRepairableException (no Play services here; never thrown, as the stand-ins are always present). */
package com.google.android.gms.common;

public final class GooglePlayServicesRepairableException extends Exception {

    public GooglePlayServicesRepairableException(String msg) {
        super(msg);
    }
}
