package com.renritec.android.rest.parser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the replies of the account calls: e-mail change, user register and delete, alert and
 * newsletter subscriptions and the alert status.
 */
public final class UserParser {

	public static HashMap<String, Object> parseResponse(String body) throws JSONException {
		return ResponseParser.parse(body);
	}

	/**
	 * Adds user_login_id (String) and is_existing_user (Boolean, false when absent).
	 */
	public static HashMap<String, Object> parseRegister(String body) throws JSONException {
		JSONObject json = new JSONObject(body);
		HashMap<String, Object> result = ResponseParser.parse(json);
		result.put("user_login_id", ResponseParser.optString(json, "user_login_id"));
		result.put("is_existing_user", Boolean.valueOf(json.optBoolean("is_existing_user", false)));
		return result;
	}

	public static HashMap<String, Object> parseDelete(String body) throws JSONException {
		return ResponseParser.parse(body);
	}

	/**
	 * Adds alert_status (Boolean, false when absent).
	 */
	public static HashMap<String, Object> parseAlertStatus(String body) throws JSONException {
		JSONObject json = new JSONObject(body);
		HashMap<String, Object> result = ResponseParser.parse(json);
		result.put("alert_status", Boolean.valueOf(json.optBoolean("alert_status", false)));
		return result;
	}
}
