package com.renritec.android.rest.parser;

import android.os.Bundle;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the replies of the express preferences save and get calls.
 */
public final class ExpressPreferencesParser {

	public static HashMap<String, Object> parse(String body) throws JSONException {
		return ResponseParser.parse(body);
	}

	/**
	 * Adds EXPRESSPREFERENCES, a Bundle that is never null: vendors, categories, emailOn and
	 * pushOn as Strings, each only when the reply's EXPRESSPREFERENCES object holds it.
	 */
	public static HashMap<String, Object> parseGet(String body) throws JSONException {
		JSONObject json = new JSONObject(body);
		HashMap<String, Object> result = ResponseParser.parse(json);
		Bundle preferences = new Bundle();
		JSONObject values = json.optJSONObject("EXPRESSPREFERENCES");
		if (values != null) {
			String[] keys = {"vendors", "categories", "emailOn", "pushOn"};
			for (int i = 0; i < keys.length; i++) {
				if (!values.isNull(keys[i]))
					preferences.putString(keys[i], values.optString(keys[i]));
			}
		}
		result.put("EXPRESSPREFERENCES", preferences);
		return result;
	}
}
