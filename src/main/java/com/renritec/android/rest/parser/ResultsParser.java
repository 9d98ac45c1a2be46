/*
 * Turns the search and product lookup replies into the status map plus a list of
 * ProductSearchItem. The kind argument picks the extra entries: productDetails adds offers through
 * LocalOffersParser.parseOffers, searchResults adds paging values, and any other kind, null
 * included, adds neither.
 */
package com.renritec.android.rest.parser;

import com.renritec.android.rest.model.ProductSearchItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the /search reply ("searchResults") and the /scan and /searchDetail replies
 * ("productDetails").
 */
public final class ResultsParser {

	/**
	 * Both kinds add search_list, the products (absent when the reply has no list).
	 * productDetails adds offer_list, the product's offers (absent likewise); searchResults adds
	 * the paging values end, extResults, newsResults, numResults, offset, page and start (Strings).
	 * The returned map may be changed by the caller.
	 */
	public static HashMap<String, Object> parse(String body, String kind) throws JSONException {
		JSONObject json = new JSONObject(body);
		// A reply without response_status throws JSONException before the products are read.
		HashMap<String, Object> result = ResponseParser.parse(json);
		JSONArray products = json.optJSONArray("search_list");
		if (products != null) {
			ArrayList<ProductSearchItem> searchList = new ArrayList<ProductSearchItem>();
			for (int i = 0; i < products.length(); i++)
				searchList.add(parseProduct(products.getJSONObject(i)));
			result.put("search_list", searchList);
		}
		// The literal is the receiver of equals, so a null kind is simply no match rather than a
		// NullPointerException.
		if ("productDetails".equals(kind)) {
			JSONArray offers = json.optJSONArray("offer_list");
			if (offers != null)
				result.put("offer_list", LocalOffersParser.parseOffers(offers));
		} else if ("searchResults".equals(kind)) {
			// Each paging key is stored even when the reply lacks it, with a null value, so after
			// a searchResults parse the map holds all seven keys. Numbers become text, so a
			// numResults of 40 becomes "40".
			String[] pagingKeys = {"end", "extResults", "newsResults", "numResults", "offset", "page", "start"};
			for (int i = 0; i < pagingKeys.length; i++)
				result.put(pagingKeys[i], ResponseParser.optString(json, pagingKeys[i]));
		}
		return result;
	}

	/**
	 * Maps one product entry; every field but flagged is text and is null when absent.
	 */
	private static ProductSearchItem parseProduct(JSONObject item) {
		ProductSearchItem product = new ProductSearchItem();
		product.thumbnailUrl = ResponseParser.optString(item, "thumbnailUrl");
		product.imageUrl = ResponseParser.optString(item, "imageUrl");
		product.title = ResponseParser.optString(item, "title");
		product.manufacturerPartNumber = ResponseParser.optString(item, "manufacturerPartNumber");
		// upc and manufacturerPartNumber stay text, so a code sent as the string "0123" keeps its
		// leading zero.
		product.upc = ResponseParser.optString(item, "upc");
		product.description = ResponseParser.optString(item, "description");
		product.price = ResponseParser.optString(item, "price");
		product.sellersCount = ResponseParser.optString(item, "sellersCount");
		product.brand = ResponseParser.optString(item, "brand");
		product.itemId = ResponseParser.optString(item, "itemId");
		// flagged is false when the entry leaves it out.
		product.flagged = item.optBoolean("flagged", false);
		product.localOfferId = ResponseParser.optString(item, "localOfferId");
		product.newsId = ResponseParser.optString(item, "newsId");
		product.adType = ResponseParser.optString(item, "adType");
		product.shortTitle = ResponseParser.optString(item, "shortTitle");
		product.shipping = ResponseParser.optString(item, "shipping");
		product.expiration = ResponseParser.optString(item, "expiration");
		product.bottomBarUrl = ResponseParser.optString(item, "bottomBarUrl");
		product.bottomBarText = ResponseParser.optString(item, "bottomBarText");
		product.providerName = ResponseParser.optString(item, "providerName");
		product.publishDate = ResponseParser.optString(item, "publishDate");
		product.categoryName = ResponseParser.optString(item, "categoryName");
		product.shareUrl = ResponseParser.optString(item, "shareUrl");
		return product;
	}
}
