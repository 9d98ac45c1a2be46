package com.renritec.android.rest.parser;

import com.renritec.android.rest.model.CategoryItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the deals category feed: its "categories" list of title and link pairs.
 */
public final class CategoryParser {

	/**
	 * Returns null when the reply has no categories list. Title and link are required, as
	 * CategoryWorker uses both.
	 */
	public static ArrayList<CategoryItem> parse(String body) throws JSONException {
		JSONArray categories = new JSONObject(body).optJSONArray("categories");
		if (categories == null)
			return null;
		ArrayList<CategoryItem> items = new ArrayList<CategoryItem>();
		for (int i = 0; i < categories.length(); i++) {
			JSONObject item = categories.getJSONObject(i);
			CategoryItem category = new CategoryItem();
			category.title = item.getString("title");
			category.link = item.getString("link");
			items.add(category);
		}
		return items;
	}
}
