package com.renritec.android.rest.parser;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the /newsdetails reply: the status fields plus NewsDetails, a Bundle holding every field
 * of the reply's NewsDetails object as a String (absent when the reply has no such object).
 */
public final class NewsDetailsParser {

	public static HashMap<String, Object> parse(String body) throws JSONException {
		JSONObject json = new JSONObject(body);
		HashMap<String, Object> result = ResponseParser.parse(json);
		JSONObject details = json.optJSONObject("NewsDetails");
		if (details != null) {
			Bundle newsDetails = new Bundle();
			Iterator<?> keys = details.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				newsDetails.putString(key, ResponseParser.optString(details, key));
			}
			result.put("NewsDetails", newsDetails);
		}
		return result;
	}
}
