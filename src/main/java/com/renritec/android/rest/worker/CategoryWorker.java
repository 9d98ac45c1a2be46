/*
 * Fetches the category feed, parses it and stores each category's title and link in shared
 * preferences under numbered keys with a count, and resets the stored etag to an empty string.
 * While storing, it records the positions of four named categories in LocalDealsCategory's static
 * indexes. The returned Bundle holds a success flag and response_status, which is Success only
 * when at least one category was parsed.
 */
package com.renritec.android.rest.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.renritec.android.R;
import com.renritec.android.rest.log.LocalDealsCategory;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.model.CategoryItem;
import com.renritec.android.rest.network.NetworkConnection;
import com.renritec.android.rest.network.NetworkConnection.Method;
import com.renritec.android.rest.parser.CategoryParser;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;

public final class CategoryWorker extends BaseWorker{	

	public static Bundle fetchCategories(Context context) throws JSONException{
		int index;
		Bundle result = new Bundle();
		String serverPath = context.getResources().getString(R.string.category_feed_device);	
		ArrayList<Header> headers = buildHeaders(context);		
		ArrayList<CategoryItem> items;
		// The feed path from the resources is appended to the host name.
		String responseString = NetworkConnection.request("https://www.dealhub.example" + serverPath, Method.GET, null, headers, false, context).body;
		items = CategoryParser.parse(responseString);
		// A null or empty list leaves the stored categories and the indexes as they were and
		// reports failure.
		if(items != null && items.size() > 0){
			int numberOfFetchedCategories;
			SharedPreferences preferences = context.getSharedPreferences(context.getResources().getString(R.string.preferences_name), Context.MODE_PRIVATE);
			SharedPreferences.Editor customEditor = preferences.edit();

			for(index =0 , numberOfFetchedCategories = items.size()
					; index < numberOfFetchedCategories; index++){
				customEditor.remove("category_title"+index).commit();
				customEditor.remove("category_link"+index).commit();
				// Decodes the &amp; entity so titles match the plain names compared below and are
				// stored readable.
				String categoryTitle = items.get(index).title.replaceAll("&amp;", "&");
				// The loop position is stored as a byte; for example, "Nearby" at position 2 sets
				// nearbyIndex to 2. An index whose title is absent from this feed keeps its
				// earlier value.
				if(categoryTitle.equals("Stores"))				
					LocalDealsCategory.storesIndex = (byte)index;
				else if(categoryTitle.equals("Nearby"))
					LocalDealsCategory.nearbyIndex = (byte)index;
				else if(categoryTitle.equals("My Deals")) //Compare with the server category title.
					LocalDealsCategory.myDealsIndex = (byte)index;
				else if(categoryTitle.equals("Online"))//Compare with the server category title.
					LocalDealsCategory.onlineIndex = (byte)index;
				customEditor.putString("category_title"+index, categoryTitle);
				// Links are trimmed because DealsWorker appends them directly to its base URL.
				customEditor.putString("category_link"+index,items.get(index).link.trim());
			}	
			Logger.info("DealsCategoryWorker", "Category Count " + items.size());
			customEditor.remove("category_count").commit();
			// The etag is cleared together with the count, so the next read starts from the new
			// list.
			customEditor.remove("etag").commit();
			customEditor.putInt("category_count",items.size());
			customEditor.putString("etag","");
			customEditor.commit();
			// The flag under successKey and response_status both report the same outcome.
			result.putBoolean(LocalDealsCategory.successKey, true);
			result.putString("response_status", "Success");
		}
		else
		{
			result.putBoolean(LocalDealsCategory.successKey, false);
			result.putString("response_status", "Failure");
		}
		return result;
	}
}
