package com.renritec.android.rest.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages shown over the current screen.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    /**
     * Shows the string resource msgResId, for the long duration when longDuration is true.
     */
    public static void show(int msgResId, Context context, boolean longDuration) {
        Toast.makeText(context, msgResId,
                longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int msgResId, Context context, boolean longDuration) {
        show(msgResId, context, longDuration);
    }
}
