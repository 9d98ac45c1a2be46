/*
 * Turns the JSON text of the history replies into a map keyed by reply field names. Every method
 * first reads the shared status fields through ResponseParser, so a reply lacking response_status
 * throws JSONException. parseHistory then adds the paging values and turns each history_list entry
 * into a HistoryItem whose fields are all text.
 */
package com.renritec.android.rest.parser;

import com.renritec.android.rest.model.HistoryItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the replies of the /history calls.
 */
public final class HistoryParser {

	/**
	 * Delete and post replies carry only the status fields.
	 */
	public static HashMap<String, Object> parseStatus(String body) throws JSONException {
		// Parses the text itself, so malformed JSON or a missing response_status throws
		// JSONException.
		return ResponseParser.parse(body);
	}

	/**
	 * Adds one page of history: history_list (absent when the reply has no list), page, nextPage
	 * (Strings) and next (Boolean, false when absent: no later page).
	 */
	public static HashMap<String, Object> parseHistory(String body) throws JSONException {
		JSONObject json = new JSONObject(body);
		// The status entries come first, and the paging entries and list below are added to the
		// same map.
		HashMap<String, Object> result = ResponseParser.parse(json);
		// Numbers come out as text, so a page of 2 is stored as "2"; a missing or JSON null value
		// is stored as null.
		result.put("page", ResponseParser.optString(json, "page"));
		result.put("nextPage", ResponseParser.optString(json, "nextPage"));
		result.put("next", Boolean.valueOf(json.optBoolean("next", false)));
		JSONArray history = json.optJSONArray("history_list");
		if (history != null) {
			ArrayList<HistoryItem> historyList = new ArrayList<HistoryItem>();
			// Entries are copied in the server's order. An entry that is not a JSON object throws
			// JSONException, so one bad entry fails the whole page.
			for (int i = 0; i < history.length(); i++) {
				JSONObject item = history.getJSONObject(i);
				HistoryItem historyItem = new HistoryItem();
				// Each field is null when the entry leaves it out, so callers must not assume any
				// of them is set.
				historyItem.historyId = ResponseParser.optString(item, "historyId");
				historyItem.newsId = ResponseParser.optString(item, "newsId");
				historyItem.creationDate = ResponseParser.optString(item, "creationDate");
				historyItem.title = ResponseParser.optString(item, "title");
				historyItem.imageUrl = ResponseParser.optString(item, "imageUrl");
				historyItem.salePrice = ResponseParser.optString(item, "salePrice");
				historyItem.shortTitle = ResponseParser.optString(item, "shortTitle");
				historyItem.category = ResponseParser.optString(item, "category");
				historyItem.publishDate = ResponseParser.optString(item, "publishDate");
				historyItem.expiration = ResponseParser.optString(item, "expiration");
				historyItem.shipping = ResponseParser.optString(item, "shipping");
				historyItem.description = ResponseParser.optString(item, "description");
				historyItem.buyUrl = ResponseParser.optString(item, "buyUrl");
				historyItem.manuPartNumber = ResponseParser.optString(item, "manuPartNumber");
				historyItem.upc = ResponseParser.optString(item, "upc");
				historyItem.brand = ResponseParser.optString(item, "brand");
				historyItem.vendor = ResponseParser.optString(item, "vendor");
				historyItem.alertType = ResponseParser.optString(item, "alertType");
				historyItem.price = ResponseParser.optString(item, "price");
				historyItem.scanCode = ResponseParser.optString(item, "scanCode");
				historyItem.historyType = ResponseParser.optString(item, "historyType");
				historyList.add(historyItem);
			}
			result.put("history_list", historyList);
		}
		return result;
	}
}
