package com.renritec.android.rest.worker;

import android.content.Context;
import android.os.Bundle;

import com.renritec.android.rest.network.NetworkConnection;
import com.renritec.android.rest.network.NetworkConnection.Method;
import com.renritec.android.rest.network.NetworkResponse;
import com.renritec.android.rest.parser.UserParser;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * Manages alert subscriptions.
 */
public final class SubscriptionWorker extends BaseWorker{

	static String cachedValue = null;

	/**
	 * Held in a static field, so it holds the mode of the most recent call for the whole class.
	 */
	private static byte workerMode;

	/**
	 * Handles all subscription interactions.
	 * 
	 * @param context
	 * @param data
	 * @return Bundle containing operation status
	 * @throws URISyntaxException
	 * @throws JSONException
	 *             TODO: Name the different modes and improve readability.
	 */
	public static Bundle handleSubscription(Context context, Bundle data)
			throws URISyntaxException, JSONException {
		// A missing key reads as 0, which matches no case and ends in the default branch's
		// exception.
		workerMode = data.getByte("janrainworkermode");

		String link = null;
		// Default values.
		NetworkResponse httpResponse = null;
		HashMap<String, Object> resultMap = null;
		Bundle result = new Bundle();
		// Modes 1 to 4 POST to separate endpoints with no body and copy back only status and error
		// fields; mode 5 is a GET that also returns alert_status.
		switch (workerMode) {
		case 1: // Alert subscription.
			link = "https://api.dealhub.example/alerts/subscribe";
			// Build request. Always required.
			ArrayList<Header> headers = buildHeaders(context);
			// Empties the extra-header map shared by all workers; this request passes null for
			// extra headers, so the map is not sent here.
			clearHeaders();
			// Add request headers if request requires them.
			// Execute Request.
			httpResponse = NetworkConnection.request(link, Method.POST, null,
					headers, true, null, false, context);
			// Parse Response.
			resultMap = UserParser
					.parseResponse(httpResponse.body);
			// Add results to result bundle.
			// Required fields.
			result.putString("response_status",
					(String) resultMap.get("response_status"));
			// Absent error entries are stored as null; callers should check response_status first.
			result.putString("error_code", (String) resultMap.get("error_code"));
			result.putString("error_msg", (String) resultMap.get("error_msg"));
			break;
		case 2: // Alert unsubscribe.
			// Set server request Url.
			link = "https://api.dealhub.example/alerts/unsubscribe";
			// Build request. Always required.
			headers = buildHeaders(context);
			clearHeaders();
			// Add request headers if request requires them.
			// Execute Request.
			httpResponse = NetworkConnection.request(link, Method.POST, null,
					headers, true, null, false, context);
			// Parse Response.
			resultMap = UserParser
					.parseResponse(httpResponse.body);
			// Add results to result bundle.
			// Required fields.
			result.putString("response_status",
					(String) resultMap.get("response_status"));
			result.putString("error_code", (String) resultMap.get("error_code"));
			result.putString("error_msg", (String) resultMap.get("error_msg"));
			break;
		case 3: // Newsletter subscribe.
			// Set server request Url.
			link = "https://api.dealhub.example/newsletter/subscribe";
			// Build request. Always required.
			headers = buildHeaders(context);
			clearHeaders();
			// Add request headers if request requires them.
			// Execute Request.
			httpResponse = NetworkConnection.request(link, Method.POST, null,
					headers, true, null, false, context);
			// Parse Response.
			resultMap = UserParser
					.parseResponse(httpResponse.body);
			// Add results to result bundle.
			// Required fields.
			result.putString("response_status",
					(String) resultMap.get("response_status"));
			result.putString("error_code", (String) resultMap.get("error_code"));
			result.putString("error_msg", (String) resultMap.get("error_msg"));
			break;
		case 4: // Newsletter unsubscribe.
			link = "https://api.dealhub.example/newsletter/unsubscribe";
			// Build request. Always required.
			headers = buildHeaders(context);
			clearHeaders();
			// Add request headers if request requires them.
			// Execute Request.
			httpResponse = NetworkConnection.request(link, Method.POST, null,
					headers, true, null, false, context);
			// Parse Response.
			resultMap = UserParser
					.parseResponse(httpResponse.body);
			// Add results to result bundle.
			// Required fields.
			result.putString("response_status",
					(String) resultMap.get("response_status"));
			result.putString("error_code", (String) resultMap.get("error_code"));
			result.putString("error_msg", (String) resultMap.get("error_msg"));
			break;
		// Unlike modes 1 to 4, this branch leaves the shared extra-header map untouched and parses
		// with parseAlertStatus.
		case 5: // Alert status.
			link = "https://api.dealhub.example/alerts/status";
			// Build request. Always required.
			headers = buildHeaders(context);

			// Execute Request.
			httpResponse = NetworkConnection.request(link, Method.GET, null,
					headers, true, null, false, context);
			// Parse Response.
			resultMap = UserParser
					.parseAlertStatus(httpResponse.body);
			// putBoolean takes a primitive, so a missing alert_status entry fails when the null
			// Boolean is unboxed.
			String responseStatus = (String) resultMap.get("response_status");
			// Add results to result bundle.
			// Required fields.
			result.putBoolean("alert_status",
					(Boolean) resultMap.get("alert_status"));
			result.putString("response_status", responseStatus);
			result.putString("error_code", (String) resultMap.get("error_code"));
			result.putString("error_msg", (String) resultMap.get("error_msg"));

			break;
		default:
			// Thrown for any mode outside 1 to 5, including 0 when the key was never put.
			throw new URISyntaxException("Worker mode not set.",
					"Dealhub: The caller for this method has not set the"
							+ "worker mode.");
		}
		return result;
	}
}
