/*
 * Saves or reads express preferences, depending on the byte mode in the data Bundle. Mode 1 POSTs
 * categories, vendors and the notification flags as extra headers; mode 2 GETs the saved
 * preferences and copies vendors, categories and emailOn into the result. Any other mode returns
 * an empty Bundle without a request. Both modes put response_status, error_code and error_msg.
 */
package com.renritec.android.rest.worker;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.renritec.android.rest.network.NetworkConnection;
import com.renritec.android.rest.network.NetworkConnection.Method;
import com.renritec.android.rest.network.NetworkResponse;
import com.renritec.android.rest.parser.ExpressPreferencesParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

public final class ExpressPreferencesWorker extends BaseWorker{

	static String cachedValue = null;

	/**
	 * The field is static, so each call overwrites the mode set by the previous one.
	 */
	private static byte workerMode;

	public static Bundle handleExpressPreferences(Context context, Bundle data)
	throws JSONException {
		String link = null;
		// Default values.
		NetworkResponse httpResponse = null;
		HashMap<String, Object> resultMap = null;
		Bundle result = new Bundle();
		ArrayList<Header> headers = buildHeaders(context);
		// The extra headers are cleared before either mode runs, so mode 2 sends an empty
		// extra-header map.
		clearHeaders();
		//build request and execute
		workerMode = data.getByte("expresspreferencesworkermode");
		if (workerMode == 1) {
			link = "https://api.dealhub.example/register/expprefs";

			String category = data.getString("categories");
			String vendor = data.getString("vendors");
			String emailOn = data.getString("emailOn");
			String pushOn = data.getString("pushOn");

			// Missing or empty lists are replaced with "-1"; for example, an empty vendors string
			// sends the header vendors: -1.
			if (TextUtils.isEmpty(category)) category = "-1";
			if (TextUtils.isEmpty(vendor)) vendor = "-1";
			
			putHeader("categories", category);
			putHeader("vendors", vendor);
			// The flags are sent as given, without defaults.
			putHeader("emailOn", emailOn);
			putHeader("pushOn", pushOn);
			
			//Execute Request.
			httpResponse = NetworkConnection.request(link, Method.POST, BaseWorker.extraHeaders, headers, true, null, false, context);
			//parse response
			resultMap = ExpressPreferencesParser.parse(httpResponse.body);
			
			result.putString("response_status", (String)resultMap.get("response_status"));
			result.putString("error_code", (String)resultMap.get("error_code"));
			result.putString("error_msg",(String)resultMap.get("error_msg"));
			
		} else if (workerMode == 2) {
			link = "https://api.dealhub.example/register/getExpprefs";
			
			//Execute Request.
			httpResponse = NetworkConnection.request(link, Method.GET, BaseWorker.extraHeaders, headers, true, null, false, context);
			//parse response
			resultMap = ExpressPreferencesParser.parseGet(httpResponse.body);
			// parseGet returns the preference fields in a nested Bundle stored under
			// EXPRESSPREFERENCES.
			Bundle resultBundle = (Bundle)resultMap.get("EXPRESSPREFERENCES");
			
			result.putString("response_status", (String)resultMap.get("response_status"));
			result.putString("error_code", (String)resultMap.get("error_code"));
			result.putString("error_msg",(String)resultMap.get("error_msg"));
			String vendors = (String)resultBundle.get("vendors");
			String categories = (String)resultBundle.get("categories");
			String notifyEmailOn = (String)resultBundle.get("emailOn");
			
			// Only vendors, categories and emailOn are copied to the result; pushOn is not
			// returned in this mode.
			result.putString("vendors",vendors);
			result.putString("categories",categories);
			result.putString("emailOn",notifyEmailOn);
		}
		return result;
	}
}
