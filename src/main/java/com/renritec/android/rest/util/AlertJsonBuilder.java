package com.renritec.android.rest.util;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.renritec.android.rest.log.JsonValues;
import com.renritec.android.rest.ui.VendorPreferenceFragment;

public final class AlertJsonBuilder {

	/** What POST /history keeps of a history row, and the row's columns (TBL_HISTORY, _id first) they come from. */
	private static final String[] HISTORY_KEYS = {"historyType", "scanCode", "title", "price", "imageUrl", "creationDate"};
	private static final int[] HISTORY_COLUMNS = {21, 20, 4, 19, 5, 3};

	/**
	 * Builds JSON by concatenation. emailOn, pushOn, price, category and localDealsOn go in
	 * unquoted, so they must already be JSON literals. A null or empty array yields {"Alert":[]}.
	 */
	public static String toJson(Bundle[] alerts) {
		
		StringBuilder builder = new StringBuilder("{\"Alert\":[");
		
		int length = 0;
		if (alerts != null && alerts.length > 0) {
			length = alerts.length;
		}
		
		//Loop through alerts
		for (int i = 0; i < length; i++) {
			
			if (i > 0) {
				builder.append(",");
			}
			
			// Switch the alert to e-mail only
			if (VendorPreferenceFragment.forceEmailAlerts) {
				// This writes into the caller's bundles as well as the output.
				alerts[i].putString("pushOn", "0");
				alerts[i].putString("emailOn", "1");
			}
			
			String keyword = alerts[i].getString("keyword");
			
			if (!TextUtils.isEmpty(keyword) && keyword.contains("\"")) {
				// Quotes are removed from the keyword; the rest is escaped below.
				keyword = keyword.replace("\"", "");
			}
			
			builder.append("{\"emailOn\":" + alerts[i].getString("emailOn"))
			.append(",\"pushOn\":" + alerts[i].getString("pushOn"))
			.append(",\"price\":" + (alerts[i].getString("price").replace("$", "").replaceAll(",", "").trim()))
			.append(",\"alertType\":" + JsonValues.encodeValue(alerts[i].getString("alertType"), true))
			.append(",\"category\":" + alerts[i].getString("category"))
			.append(",\"manuPartNumber\":" + JsonValues.encodeValue(alerts[i].getString("manuPartNumber"), true))
			.append(",\"upc\":" + JsonValues.encodeValue(alerts[i].getString("upc"), true))
			.append(",\"imageURL\":" + JsonValues.encodeValue(alerts[i].getString("imageURL"), true))
			.append(",\"keyword\":" + JsonValues.encodeValue(keyword, true))
			.append(",\"localDealsOn\":" + alerts[i].getString("localDealsOn"))
			.append("}");
			
		}
		
		// The flag is cleared after every call, even for empty input, so it affects one build
		// only.
		VendorPreferenceFragment.forceEmailAlerts = false;
		
		return builder.append("]}").toString();
	}

	/**
	 * Builds {"History":[...]} from the cursor's rows, in their order, each value a JSON literal
	 * (null for a column without a value). No rows yield {"History":[]}.
	 */
	public static String historyToJson(Cursor cursor) {
		StringBuilder builder = new StringBuilder("{\"History\":[");
		while (cursor.moveToNext()) {
			builder.append(cursor.isFirst() ? "{" : ",{");
			for (int i = 0; i < HISTORY_KEYS.length; i++) {
				builder.append(i > 0 ? ",\"" : "\"").append(HISTORY_KEYS[i]).append("\":")
				.append(JsonValues.encodeValue(cursor.getString(HISTORY_COLUMNS[i]), true));
			}
			builder.append("}");
		}
		return builder.append("]}").toString();
	}
}
