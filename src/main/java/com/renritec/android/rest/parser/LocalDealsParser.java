/*
 * Turns a local deals reply into the status map plus a list of LocalDealItem, one for each entry
 * of its localDeals array.
 */
package com.renritec.android.rest.parser;

import com.renritec.android.rest.model.LocalDealItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the /local/coupons, /local/stores and /local/storecoupons replies.
 */
public final class LocalDealsParser {

	/**
	 * Adds localDeals (absent when the reply has no list). Every item is marked with the tab it
	 * was downloaded for and with its position in the server's list.
	 */
	public static HashMap<String, Object> parse(String body, int categoryId) throws JSONException {
		JSONObject json = new JSONObject(body);
		// Throws JSONException when response_status is missing, before any deal is read.
		HashMap<String, Object> result = ResponseParser.parse(json);
		JSONArray deals = json.optJSONArray("localDeals");
		if (deals != null) {
			ArrayList<LocalDealItem> localDeals = new ArrayList<LocalDealItem>();
			for (int i = 0; i < deals.length(); i++) {
				// An entry that is not a JSON object throws JSONException, and no list is
				// returned.
				JSONObject item = deals.getJSONObject(i);
				LocalDealItem deal = new LocalDealItem();
				// The caller's categoryId is copied onto every item unchanged; nothing here checks
				// it.
				deal.categoryId = categoryId;
				// index is the zero-based array position, so the third entry of the reply gets
				// index 2.
				deal.index = i;
				// All text fields, coordinates included, are Strings and are null when the entry
				// leaves them out; a numeric latitude such as 40.7 becomes "40.7".
				deal.storeName = ResponseParser.optString(item, "storeName");
				deal.title = ResponseParser.optString(item, "title");
				deal.description = ResponseParser.optString(item, "description");
				deal.discount = ResponseParser.optString(item, "discount");
				deal.expiration = ResponseParser.optString(item, "expiration");
				deal.couponWebUrl = ResponseParser.optString(item, "couponWebUrl");
				deal.imageUrl = ResponseParser.optString(item, "imageUrl");
				deal.address = ResponseParser.optString(item, "address");
				deal.distance = ResponseParser.optString(item, "distance");
				deal.storeLogoUrl = ResponseParser.optString(item, "storeLogoUrl");
				deal.detailLink = ResponseParser.optString(item, "detailLink");
				deal.phone = ResponseParser.optString(item, "phone");
				deal.couponCode = ResponseParser.optString(item, "couponCode");
				deal.couponPdfUrl = ResponseParser.optString(item, "couponPdfUrl");
				deal.latitude = ResponseParser.optString(item, "latitude");
				deal.longitude = ResponseParser.optString(item, "longitude");
				localDeals.add(deal);
			}
			result.put("localDeals", localDeals);
		}
		return result;
	}
}
