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

	static InputStream stream = null;
	static JSONObject json = null;
	static String responseText = "";
	
	public static JSONObject shortenUrl(String urlString, String fullUrl) {
		// Each call starts clean, so a failed call returns null, not the previous call's reply.
		stream = null;
		json = null;
		responseText = "";

		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPostRequest = new HttpPost(urlString);

			StringEntity se;
			// The URL is quoted so that it cannot break out of the JSON string.
			se = new StringEntity("{\"longUrl\":" + JSONObject.quote(fullUrl) + "}");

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
			// The body is decoded as ISO-8859-1 and rebuilt line by line, with each line ending in
			// "\n".
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					stream, "iso-8859-1"), 8);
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
		try {
			json = new JSONObject(responseText);
		} catch (JSONException e) {
			Logger.error("URLShortenerFactory","Error parsing data " + e.toString());
		}

		return json;
	}
}
