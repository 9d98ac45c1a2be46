/*
 * Stand-in for GCM's GCMRegistrar (no push service here): registration issues, without any network,
 * an id made from the sender id and the device, kept in the app's own preferences so that
 * register, unregister and getRegistrationId agree.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE);
    }

    /** GCM needs API level 8 or later, as the real check says. */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
                    + Build.VERSION.SDK_INT + ")");
        }
    }

    /** The manifest entries the real check asks for serve the real push service, which is not here. */
    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        StringBuilder senders = new StringBuilder();
        for (String senderId : senderIds) {
            if (senders.length() > 0) {
                senders.append(',');
            }
            senders.append(senderId);
        }
        String device = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID) + "/" + context.getPackageName();
        String regId;
        try {
            regId = senders + ":" + UUID.nameUUIDFromBytes((senders + "/" + device).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId)
                .putBoolean(PROPERTY_ON_SERVER, false).commit();
    }

    public static void unregister(Context context) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, "")
                .putBoolean(PROPERTY_ON_SERVER, false).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    /** There is no retry receiver to release. */
    public static void onDestroy(Context context) {
    }
}
