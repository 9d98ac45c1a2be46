package com.renritec.android.rest.parser;

import com.renritec.android.rest.model.ShoppingAlert;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the replies of the shopping alert calls.
 */
public final class AlertParser {

	/**
	 * Create, update and delete replies carry only the status fields.
	 */
	public static HashMap<String, Object> parse(String body) throws JSONException {
		return ResponseParser.parse(body);
	}

	/**
	 * Adds shopping_alert_list, the user's alerts (absent when the reply has no list).
	 */
	public static HashMap<String, Object> parseList(String body) throws JSONException {
		JSONObject json = new JSONObject(body);
		HashMap<String, Object> result = ResponseParser.parse(json);
		JSONArray alerts = json.optJSONArray("shopping_alert_list");
		if (alerts != null) {
			ArrayList<ShoppingAlert> alertList = new ArrayList<ShoppingAlert>();
			for (int i = 0; i < alerts.length(); i++) {
				JSONObject item = alerts.getJSONObject(i);
				ShoppingAlert alert = new ShoppingAlert();
				alert.alertId = ResponseParser.optString(item, "alertId");
				alert.keyword = ResponseParser.optString(item, "keyword");
				alert.category = ResponseParser.optString(item, "category");
				alert.price = ResponseParser.optString(item, "price");
				alert.emailOn = ResponseParser.optString(item, "emailOn");
				alert.pushOn = ResponseParser.optString(item, "pushOn");
				alert.alertType = ResponseParser.optString(item, "alertType");
				alert.alertCreateDate = ResponseParser.optString(item, "alertCreateDate");
				alert.imageUrl = ResponseParser.optString(item, "imageUrl");
				alert.localDealsOn = ResponseParser.optString(item, "localDealsOn");
				alert.upc = ResponseParser.optString(item, "upc");
				alert.manuPartNumber = ResponseParser.optString(item, "manuPartNumber");
				alertList.add(alert);
			}
			result.put("shopping_alert_list", alertList);
		}
		return result;
	}

	/**
	 * Adds alert_category_list, the categories an alert can be filed under, each as {id, name}
	 * (absent when the reply has no list).
	 */
	public static HashMap<String, Object> parseCategories(String body) throws JSONException {
		JSONObject json = new JSONObject(body);
		HashMap<String, Object> result = ResponseParser.parse(json);
		JSONArray categories = json.optJSONArray("alert_category_list");
		if (categories != null) {
			ArrayList<String[]> categoryList = new ArrayList<String[]>();
			for (int i = 0; i < categories.length(); i++) {
				JSONObject item = categories.getJSONObject(i);
				categoryList.add(new String[] {item.getString("id"), item.getString("name")});
			}
			result.put("alert_category_list", categoryList);
		}
		return result;
	}
}
