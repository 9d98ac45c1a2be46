package com.renritec.android.rest.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import com.renritec.android.rest.log.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a long URL as JSON to the given endpoint and parses the reply. Errors are logged or
 * printed rather than thrown to the caller.
 */
public final class UrlShortener {

	public static JSONObject shortenUrl(String serviceUrl, String fullUrl) {
		// Local to each call, so a failed or concurrent call never sees another call's reply.
		InputStream stream = null;
		JSONObject json = null;
		String responseText = "";

		// Shut down after the body is read, which also releases the connection when reading fails.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httpPostRequest = new HttpPost(serviceUrl);

			StringEntity se;
			// The URL is quoted so that it cannot break out of the JSON string.
			se = new StringEntity("{\"longUrl\":" + JSONObject.quote(fullUrl) + "}", "UTF-8");

			httpPostRequest.setEntity(se);
			httpPostRequest.setHeader("Content-Type", "application/json");
			HttpResponse httpresponse;
			httpresponse = httpClient.execute(httpPostRequest);
			HttpEntity httpentity = httpresponse.getEntity();
			stream = httpentity.getContent();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// The body is decoded as UTF-8, as JSON is sent, and rebuilt line by line, with each
			// line ending in "\n".
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					stream, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			stream.close();
			responseText = sb.toString();
		} catch (Exception e) {
			Logger.error("URLShortenerFactory","Error in parsing " + e.toString());
		}
		httpClient.getConnectionManager().shutdown();
		try {
			json = new JSONObject(responseText);
		} catch (JSONException e) {
			Logger.error("URLShortenerFactory","Error parsing data " + e.toString());
		}

		return json;
	}
}
