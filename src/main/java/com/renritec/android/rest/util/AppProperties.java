/*
 * Looks up an app setting by name. Every call reloads all stored title and value pairs from the
 * app's private SharedPreferences into a shared map and rebuilds a fixed map of defaults. It
 * returns the stored value, or the default when the stored one is missing or empty.
 */
package com.renritec.android.rest.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.renritec.android.R;

import java.util.HashMap;

public final class AppProperties {

	static HashMap<String, String> properties = new HashMap<String, String>();
	static HashMap<String, String> defaults = new HashMap<String, String>();

	public static String getProperty(String name, Context context) {

		properties.clear();

		SharedPreferences pref = context.getSharedPreferences(context.getResources().getString(R.string.preferences_name),
				Context.MODE_PRIVATE);
		// Pairs sit under numbered keys 0 to count - 1. A missing count means no pairs, and a slot
		// without a title is skipped.
		final int numProps = pref.getInt("app_property_count", 0);
		for (int i=0;i<numProps;i++) {
			String title = pref.getString("app_property_title"+i, null);
			if (title != null) {
				String value = pref.getString("app_property_value"+i, null);
				properties.put(title, value);
			}
		}

		defaults.clear();
		defaults.put("adDealList", "false");
		defaults.put("adLocalList", "false");
		defaults.put("adSearchList", "false");
		defaults.put("adStoreList", "false");
		defaults.put("adCouponList", "false");
		defaults.put("expressPref", "false");
		defaults.put("lateGPS", "false");
		defaults.put("crashlyticsdebug", "false");
		defaults.put("googleMissingUPC", "false");
		defaults.put("FoodBlogURL", "https://www.recipes.example");
		defaults.put("splashURL", "");

		// A name with neither a stored value nor a default yields null.
		return (TextUtils.isEmpty(properties.get(name)) ? defaults.get(name) : properties.get(name));
	}

}
