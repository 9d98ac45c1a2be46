/* Stand-in for the Facebook SDK's Settings (no install-attribution service here): the install ping goes nowhere. */
package com.facebook;

import android.content.Context;

public final class Settings {

    private Settings() {
    }

    public static void publishInstallAsync(Context context, String applicationId) {
    }
}
