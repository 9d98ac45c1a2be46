/* Stand-in for Fabric (no crash-report service here): starts no kit and records nothing. */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
