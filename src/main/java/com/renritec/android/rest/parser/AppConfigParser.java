package com.renritec.android.rest.parser;

import com.renritec.android.rest.model.AppProperty;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the app configuration reply: its "properties" list of title and value pairs.
 */
public final class AppConfigParser {

	/**
	 * Returns null when the reply has no properties list, as a Failure reply has not.
	 */
	public static ArrayList<AppProperty> parse(String body) throws JSONException {
		JSONArray properties = new JSONObject(body).optJSONArray("properties");
		if (properties == null)
			return null;
		ArrayList<AppProperty> appProperties = new ArrayList<AppProperty>();
		for (int i = 0; i < properties.length(); i++) {
			JSONObject item = properties.getJSONObject(i);
			AppProperty property = new AppProperty();
			property.title = ResponseParser.optString(item, "title");
			property.value = ResponseParser.optString(item, "value");
			appProperties.add(property);
		}
		return appProperties;
	}
}
