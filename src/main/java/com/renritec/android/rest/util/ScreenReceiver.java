package com.renritec.android.rest.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by the scan screen for the screen-off broadcast. resumed is false from the time the
 * screen goes off until the tabs are used again (TabManager sets it back to true).
 */
public class ScreenReceiver extends BroadcastReceiver {

    public static boolean resumed = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            resumed = false;
        }
    }
}
