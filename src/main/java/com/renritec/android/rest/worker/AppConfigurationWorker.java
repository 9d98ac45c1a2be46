/*
 * Fetches the app configuration from the URL in the string resources, parses it into title/value
 * properties and writes them to shared preferences as numbered key pairs plus a count, so a reader
 * can loop from 0 to app_property_count. Headers come from BaseWorker.buildHeaders. The returned
 * Bundle is always empty; success or failure shows only in the log.
 */
package com.renritec.android.rest.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.renritec.android.R;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.model.AppProperty;
import com.renritec.android.rest.network.NetworkConnection;
import com.renritec.android.rest.network.NetworkConnection.Method;
import com.renritec.android.rest.parser.AppConfigParser;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;

public final class AppConfigurationWorker extends BaseWorker{	

	public static Bundle fetchAppConfiguration(Context context) throws JSONException{
		int index;
		Bundle result = new Bundle();
		String serverPath = context.getResources().getString(R.string.get_app_configuration_url);	
		ArrayList<Header> headers = buildHeaders(context);
		// The GET reply body goes straight to the parser; no status code is checked here.
		String responseString = NetworkConnection.request(serverPath, Method.GET, null, headers, false, context).body;
		ArrayList<AppProperty> appProperties= AppConfigParser.parse(responseString);
		// A null or empty list leaves the stored properties untouched.
		if(appProperties != null && appProperties.size() > 0){
			int numberOfFetchedAppProperties;
			SharedPreferences preferences = context.getSharedPreferences(context.getResources().getString(R.string.preferences_name), Context.MODE_PRIVATE);
			SharedPreferences.Editor customEditor = preferences.edit();
			// Each property at position i is stored under the suffix i; for example, three
			// properties fill app_property_title0 to app_property_title2 and the matching value
			// keys.
			for(index =0 , numberOfFetchedAppProperties = appProperties.size()
					; index < numberOfFetchedAppProperties; index++){
				customEditor.remove("app_property_title"+index).commit();
				customEditor.remove("app_property_value"+index).commit();
				customEditor.putString("app_property_title"+index, appProperties.get(index).title);
				customEditor.putString("app_property_value"+index, appProperties.get(index).value);				
			}	
			// The count is written after the pairs, and the single commit below persists all the
			// puts together.
			customEditor.remove("app_property_count").commit();
			customEditor.putInt("app_property_count",appProperties.size());
			customEditor.commit();
			Logger.info("AppConfigurationWorker", "Response from server: Successful ");
		}
		else{
			Logger.info("AppConfigurationWorker", "Response from server: Failure ");
		}
		return result;
	}
}
