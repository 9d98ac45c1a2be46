/*
 * Builds the request headers shared by all workers from stored preferences, the device type and
 * resource strings, and keeps a static map of extra headers that subclasses fill with putHeader
 * and pass to NetworkConnection.request. The map and platformId are static, so they are shared by
 * every worker. Workers call clearHeaders before adding their own entries, so entries from an
 * earlier request are not sent again.
 */
package com.renritec.android.rest.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.renritec.android.R;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpHead;

public class BaseWorker {
	/**
	 * Overwritten by each buildHeaders call with the latest platform string.
	 */
	static public String platformId;
	protected static HashMap<String, String> extraHeaders =  new HashMap<String, String>();	
	public static ArrayList<Header> buildHeaders(Context context){
		final String PARAMETER_SEPARATOR = " ";
		String secretId;	
		SharedPreferences preferences = AppPreferences.getPreferences(context);
		secretId = preferences.getString("USER_SECRET_ID", "");
		StringBuilder platformIdBuilder;
		String platformType = "Android Phone";
		// Tablet when the device is a tablet, or when it is not a tablet model but uses the tablet
		// layout; otherwise phone.
		if(DeviceUtils.isTablet(context))
			platformType = "Android Tablet";
		else if(!DeviceUtils.isTabletModel() && DeviceUtils.isTabletLayout(context))
			platformType = "Android Tablet";
		String appVersion = context.getResources().getString(R.string.version_name);
		String OSVersion = Build.VERSION.RELEASE;		
		platformIdBuilder = new StringBuilder();
		// The three parts are joined with single spaces; for example, app version 2.0 and OS 4.4
		// on a phone give "2.0 4.4 Android Phone".
		platformIdBuilder.append(appVersion).append(PARAMETER_SEPARATOR)
		.append(OSVersion).append(PARAMETER_SEPARATOR).append(platformType);	
		String platform = platformIdBuilder.toString();
		BaseWorker.platformId = platform;
		String CLIENT_VER = context.getResources().getString(R.string.client_version);	
		ArrayList<Header> headers = new ArrayList<Header>();
		// The HttpHead serves only as a header container; getAllHeaders below returns the added
		// headers in insertion order.
		HttpHead head = new HttpHead();
		// Missing ids default to "", so the header is left out when nothing is stored.
		if (!TextUtils.isEmpty(secretId))
			head.addHeader("secretId", secretId);
		head.addHeader("Platform-Id", platform);
		head.addHeader("App-Ver", appVersion);
		head.addHeader("client-ver", CLIENT_VER);
		head.addHeader("App-Id", context.getString(R.string.app_id));
		
		// The loginId header is added only when a login id is stored.
		String loginID=preferences.getString("JANRAIN_LOGIN_ID", null);
		Logger.info("BaseWorker", "loginId"+loginID);
		if(loginID!=null){
		 head.addHeader("loginId",loginID);
		}	
		Header[] processedHeaders = head.getAllHeaders();	
		for(int i = 0; i<processedHeaders.length; i++){
			headers.add(processedHeaders[i]);
		}
		return (headers);
	}
	
	/**
	 * Adds an http header to the managed HashMap.
	 * @param key header key
	 * @param value header value
	 */
	public static void putHeader (String key, String value) {
		BaseWorker.extraHeaders.put(key, value);
	}
	
	/**
	 * Clears any custom http headers added.
	 */
	public static void clearHeaders () {
		BaseWorker.extraHeaders.clear();
	}
}
