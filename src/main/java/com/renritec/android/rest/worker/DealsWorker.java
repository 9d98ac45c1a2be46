/*
 * Downloads the deals of one category and replaces that category's rows in the deal table.
 * fetchDeals reads the link that CategoryWorker stored under category_link plus the bundle id; if
 * no link is stored, the request goes to the bare host. The reply is parsed with the bundle id,
 * and replaceDeals then rewrites the table. The returned Bundle holds only response_status.
 */
package com.renritec.android.rest.worker;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;

import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.data.provider.DealTable;
import com.renritec.android.rest.model.Deal;
import com.renritec.android.rest.network.NetworkConnection;
import com.renritec.android.rest.network.NetworkConnection.Method;
import com.renritec.android.rest.network.NetworkResponse;
import com.renritec.android.rest.parser.DealsParser;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;

public final class DealsWorker extends BaseWorker{	

	public static Bundle fetchDeals(Context context, Bundle data) throws OperationApplicationException, RemoteException, JSONException{		
		Bundle result = new Bundle();
		// The bundle id is the category's position, the same suffix used by the category_title and
		// category_link keys.
		int bundleId = data.getInt("com.renritec.android.deals.bundleId");		
		SharedPreferences preferences = AppPreferences.getPreferences(context);
		String link = "https://www.dealhub.example/" + preferences.getString("category_link"+bundleId, "");
		//fetch data from server.		
		String responseString;
		NetworkResponse response;
		ArrayList<Header> headers = buildHeaders(context);
		//get from server and parse 
		Logger.info("DealsWorker", "Server request " + link);
		response = NetworkConnection.request(link, Method.GET, null, headers, false, context);
		responseString = response.body;
		// The bundle id is passed so each parsed deal is tied to its category.
		ArrayList<Deal> dealList = DealsParser.parse(responseString, bundleId);
		// A non-null list counts as Success even when it is empty; an empty list then deletes the
		// category's deals and inserts none.
		if(dealList != null)
			result.putString("response_status", "Success");
		else
			result.putString("response_status", "Failure");
		// A null parse (a failure) leaves the category's stored deals as they are.
		if(dealList != null)
			replaceDeals(dealList, bundleId, context);
		return result;
	}

	/**
	 * Deletes the prior deals of the category and inserts the given deals.
	 * @param deals
	 * @param bundleId
	 * @param context
	 * @throws OperationApplicationException
	 * @throws RemoteException
	 */
	private static void replaceDeals(ArrayList<Deal> deals, int bundleId, Context context) throws OperationApplicationException, RemoteException{
		// A null list gives size 0, so only the delete runs.
		int size = deals != null ? deals.size() : 0 ;
		// The delete goes in first and the inserts follow, all in one applyBatch, so the old rows
		// are removed before the new ones are added; for example, bundleId 3 deletes rows whose
		// DEAL_CATEGORY_ID is "3".
		ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
		//Delete previous content
		batchOperations.add(ContentProviderOperation
				.newDelete(DealTable.CONTENT_URI)
				.withSelection("DEAL_CATEGORY_ID=?", new String[]{bundleId+""}).build());
		//insert new 
		for(int i = 0; i < size; i++){
			// Each deal's insert operation is appended to the same batch list.
			DealTable.addInsertOperation(
					DealTable.CONTENT_URI, batchOperations, deals.get(i));		
		}
		//Apply 
		context.getContentResolver().applyBatch("com.renritec.android.rest.data.provider.DatabaseProvider", batchOperations);
		
	}
}
