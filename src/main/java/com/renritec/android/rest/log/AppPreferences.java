package com.renritec.android.rest.log;

import android.content.Context;
import android.content.SharedPreferences;

import com.renritec.android.R;

/**
 * The app's one preferences store, the file named by R.string.preferences_name. AppProperties,
 * SplashActivity and the workers open the same file by that name.
 */
public final class AppPreferences {

    private AppPreferences() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(
                context.getString(R.string.preferences_name), Context.MODE_PRIVATE);
    }
}
