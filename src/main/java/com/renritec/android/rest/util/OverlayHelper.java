package com.renritec.android.rest.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.renritec.android.rest.ui.OverlayActivity;

/**
 * The first-run overlay (OverlayActivity), which marks itself viewed with "viewed_overlay_screen"
 * in the default preferences.
 */
public final class OverlayHelper {

    private OverlayHelper() {
    }

    /** True once the overlay has been shown. */
    public static boolean isCompleted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "viewed_overlay_screen", false);
    }

    /** Opens the overlay over activity, which stays open under it. */
    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, OverlayActivity.class));
    }
}
