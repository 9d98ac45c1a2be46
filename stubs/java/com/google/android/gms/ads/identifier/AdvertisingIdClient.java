/* Stand-in for Google Play services' AdvertisingIdClient (no Play services here): the advertising id is a random UUID made on first use and kept in the app's own preferences. */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Unlike Play services, the id is a UUID kept in the app's preferences, no exception is ever
 * thrown, and main-thread calls are allowed.
 */
public final class AdvertisingIdClient {

    private static final String PREFS_NAME = "com.google.android.gms.ads.identifier";
    private static final String KEY_ID = "adid";

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException,
            GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_ID, id).commit();
            }
            return new Info(id);
        }
    }

    public static final class Info {

        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
