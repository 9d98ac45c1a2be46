/*
 * Turns the subscriber registration reply into the status map plus user_secret_id as text.
 */
package com.renritec.android.rest.parser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the /register/subscriber reply: the status fields plus user_secret_id.
 */
public final class SubscriberParser {

	public static HashMap<String, Object> parse(String body) throws JSONException {
		JSONObject json = new JSONObject(body);
		HashMap<String, Object> result = ResponseParser.parse(json);
		// The key is stored even when absent, with a null value, so callers must check the value,
		// not the key.
		result.put("user_secret_id", ResponseParser.optString(json, "user_secret_id"));
		return result;
	}
}
