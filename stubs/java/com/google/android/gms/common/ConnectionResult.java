/* Stand-in for Google Play services' ConnectionResult (no Play services here): the result code the code compares. */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
