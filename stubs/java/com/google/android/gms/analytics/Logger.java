/* Stand-in for Google Play services' analytics Logger (no analytics service here): nothing is logged. */
package com.google.android.gms.analytics;

public interface Logger {

    void setLogLevel(int level);
}
