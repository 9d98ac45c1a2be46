/*
 * Reads the local inventory reply into the status map plus two independent lists: offers, turned
 * into LocalOffer objects by parseOffers, and stores, turned into StoreLocation objects.
 * parseOffers is package-visible and takes an already parsed JSONArray, so ResultsParser reuses
 * the same field mapping for the offers of a product. Every field is copied as text except
 * quality, which is an int.
 */
package com.renritec.android.rest.parser;

import com.renritec.android.rest.model.LocalOffer;
import com.renritec.android.rest.model.StoreLocation;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the /local/inventory reply: the offers of the stores near by and those stores.
 */
public final class LocalOffersParser {

	/**
	 * Adds localOffers and storeLocation, each absent when the reply has no such list.
	 */
	public static HashMap<String, Object> parse(String body) throws JSONException {
		JSONObject json = new JSONObject(body);
		// Reading the status fields first means a reply without response_status throws before
		// either list is read.
		HashMap<String, Object> result = ResponseParser.parse(json);
		JSONArray offers = json.optJSONArray("localOffers");
		// Either list may be present without the other; a missing one leaves its key out of the
		// map rather than storing an empty list.
		if (offers != null)
			result.put("localOffers", parseOffers(offers));
		JSONArray stores = json.optJSONArray("storeLocation");
		if (stores != null) {
			ArrayList<StoreLocation> storeList = new ArrayList<StoreLocation>();
			for (int i = 0; i < stores.length(); i++) {
				// A store entry that is not a JSON object throws JSONException, and the offers
				// already parsed are lost with it.
				JSONObject item = stores.getJSONObject(i);
				StoreLocation store = new StoreLocation();
				store.address = ResponseParser.optString(item, "address");
				store.city = ResponseParser.optString(item, "city");
				store.state = ResponseParser.optString(item, "state");
				store.phone = ResponseParser.optString(item, "phone");
				store.zipcode = ResponseParser.optString(item, "zipcode");
				// available and id are kept as text, so a numeric id such as 17 becomes "17".
				store.available = ResponseParser.optString(item, "available");
				store.id = ResponseParser.optString(item, "id");
				storeList.add(store);
			}
			result.put("storeLocation", storeList);
		}
		return result;
	}

	/**
	 * Reads a list of offers; ResultsParser uses it for the offers of a product lookup too.
	 */
	static ArrayList<LocalOffer> parseOffers(JSONArray offers) throws JSONException {
		// An empty array gives an empty list, not null.
		ArrayList<LocalOffer> offerList = new ArrayList<LocalOffer>();
		for (int i = 0; i < offers.length(); i++) {
			JSONObject item = offers.getJSONObject(i);
			LocalOffer offer = new LocalOffer();
			// Each String field is null when the entry leaves it out or holds JSON null.
			offer.offerId = ResponseParser.optString(item, "offerId");
			offer.sellerName = ResponseParser.optString(item, "sellerName");
			offer.sellerLogoUrl = ResponseParser.optString(item, "sellerLogoUrl");
			offer.sellerRating = ResponseParser.optString(item, "sellerRating");
			offer.sellerReviewCount = ResponseParser.optString(item, "sellerReviewCount");
			offer.price = ResponseParser.optString(item, "price");
			offer.totalPrice = ResponseParser.optString(item, "totalPrice");
			offer.shippingCost = ResponseParser.optString(item, "shippingCost");
			offer.tax = ResponseParser.optString(item, "tax");
			offer.condition = ResponseParser.optString(item, "condition");
			offer.buyUrl = ResponseParser.optString(item, "buyUrl");
			offer.availability = ResponseParser.optString(item, "availability");
			// The deal-prefixed fields are read from the same flat entry, not from a nested
			// object.
			offer.dealNewsId = ResponseParser.optString(item, "dealNewsId");
			offer.dealTitle = ResponseParser.optString(item, "dealTitle");
			offer.dealShortTitle = ResponseParser.optString(item, "dealShortTitle");
			offer.dealManuPartNumber = ResponseParser.optString(item, "dealManuPartNumber");
			offer.dealUpc = ResponseParser.optString(item, "dealUpc");
			offer.dealBuyUrl = ResponseParser.optString(item, "dealBuyUrl");
			offer.dealIconUrl = ResponseParser.optString(item, "dealIconUrl");
			offer.dealShipping = ResponseParser.optString(item, "dealShipping");
			offer.dealListPrice = ResponseParser.optString(item, "dealListPrice");
			offer.dealExpiration = ResponseParser.optString(item, "dealExpiration");
			offer.dealPublishDate = ResponseParser.optString(item, "dealPublishDate");
			offer.dealCategoryName = ResponseParser.optString(item, "dealCategoryName");
			offer.dealVendor = ResponseParser.optString(item, "dealVendor");
			offer.dealSalePrice = ResponseParser.optString(item, "dealSalePrice");
			offer.dealDescription = ResponseParser.optString(item, "dealDescription");
			// quality is the only numeric field. It is 0 when absent or not convertible to a
			// number, and a numeric string such as "3" gives 3.
			offer.quality = item.optInt("quality", 0);
			offer.storeId = ResponseParser.optString(item, "storeId");
			offer.storeIcon = ResponseParser.optString(item, "storeIcon");
			offer.storeName = ResponseParser.optString(item, "storeName");
			offer.priority = ResponseParser.optString(item, "priority");
			offerList.add(offer);
		}
		return offerList;
	}
}
