package com.renritec.android.rest.parser;

import com.renritec.android.rest.model.Deal;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the deals feed of one category: its "deals" list.
 */
public final class DealsParser {

	/**
	 * Returns null when the reply has no deals list. Every deal is marked with the category it was
	 * downloaded for.
	 */
	public static ArrayList<Deal> parse(String body, int categoryId) throws JSONException {
		JSONArray deals = new JSONObject(body).optJSONArray("deals");
		if (deals == null)
			return null;
		ArrayList<Deal> dealList = new ArrayList<Deal>();
		for (int i = 0; i < deals.length(); i++) {
			JSONObject item = deals.getJSONObject(i);
			Deal deal = new Deal();
			deal.categoryId = categoryId;
			deal.iconUrl = ResponseParser.optString(item, "iconUrl");
			deal.title = ResponseParser.optString(item, "title");
			deal.shortTitle = ResponseParser.optString(item, "shortTitle");
			deal.salePrice = ResponseParser.optString(item, "salePrice");
			deal.shipping = ResponseParser.optString(item, "shipping");
			deal.publishDate = ResponseParser.optString(item, "publishDate");
			deal.expiration = ResponseParser.optString(item, "expiration");
			deal.categoryName = ResponseParser.optString(item, "categoryName");
			deal.description = ResponseParser.optString(item, "description");
			deal.buyUrl = ResponseParser.optString(item, "buyUrl");
			deal.manuPartNumber = ResponseParser.optString(item, "manuPartNumber");
			deal.newsId = ResponseParser.optString(item, "newsId");
			dealList.add(deal);
		}
		return dealList;
	}
}
