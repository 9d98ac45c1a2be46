/*
 * Sends an email change request: the new address goes in an email header in the shared
 * extra-header map and is POSTed to the register endpoint along with the common headers. The
 * parsed status, error code and error message are copied into the returned Bundle.
 */
package com.renritec.android.rest.worker;

import android.content.Context;
import android.os.Bundle;

import com.renritec.android.rest.network.NetworkConnection;
import com.renritec.android.rest.network.NetworkConnection.Method;
import com.renritec.android.rest.network.NetworkResponse;
import com.renritec.android.rest.parser.UserParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

public final class EmailWorker extends BaseWorker{

	static String cachedValue = null;

	public static Bundle changeEmail(Context context, Bundle bundle) throws JSONException{
		String link = null;
		NetworkResponse httpResponse = null;
		HashMap<String, Object> resultMap = null;
		Bundle result = new Bundle();
		//build request and execute
			//Build request. Always required.
			ArrayList<Header> headers = buildHeaders(context);

			
			link = "https://api.dealhub.example/register/email";				
			// Clearing first means only the email header is sent as an extra header, not entries
			// left by an earlier worker.
			clearHeaders();
			putHeader("email", bundle.getString("change_email"));
			
			//Add request headers if request requires them.
			//Execute Request.
			httpResponse = NetworkConnection.request(link, Method.POST, extraHeaders, headers, true, null, false, context);
			//parse response
			resultMap = UserParser.parseResponse(httpResponse.body);
			//save response
				result.putString("response_status", (String)resultMap.get("response_status"));
				// These values can be null when the reply lacks them; Bundle stores the null.
				result.putString("error_code", (String)resultMap.get("error_code"));
				result.putString("error_msg",(String)resultMap.get("error_msg"));
		
		return result;
	}
}
