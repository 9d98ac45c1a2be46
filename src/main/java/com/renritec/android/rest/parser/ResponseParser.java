package com.renritec.android.rest.parser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the status fields every server reply carries: response_status ("Success" or "Failure"),
 * error_code and error_msg. The other parsers start from this map and add their own entries.
 */
public final class ResponseParser {

	public static HashMap<String, Object> parse(String body) throws JSONException {
		return parse(new JSONObject(body));
	}

	/**
	 * A reply without response_status is malformed and throws; error_code and error_msg are null
	 * when the reply leaves them out.
	 */
	static HashMap<String, Object> parse(JSONObject json) throws JSONException {
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("response_status", json.getString("response_status"));
		result.put("error_code", optString(json, "error_code"));
		result.put("error_msg", optString(json, "error_msg"));
		return result;
	}

	/**
	 * The value as text, numbers included, or null when the key is absent or JSON null.
	 */
	static String optString(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}
}
