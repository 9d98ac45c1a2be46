package com.renritec.android.rest.parser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the /hints reply: the status fields plus search_hint_list, the hint texts in the
 * server's order (absent when the reply has no list).
 */
public final class SearchHintsParser {

	public static HashMap<String, Object> parse(String body) throws JSONException {
		JSONObject json = new JSONObject(body);
		HashMap<String, Object> result = ResponseParser.parse(json);
		JSONArray hints = json.optJSONArray("search_hint_list");
		if (hints != null) {
			ArrayList<String> hintList = new ArrayList<String>();
			for (int i = 0; i < hints.length(); i++)
				hintList.add(hints.getString(i));
			result.put("search_hint_list", hintList);
		}
		return result;
	}
}
