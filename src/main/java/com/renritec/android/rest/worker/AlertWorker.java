package com.renritec.android.rest.worker;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.renritec.android.rest.log.JsonValues;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.data.provider.ShoppingAlertListDao;
import com.renritec.android.rest.model.ShoppingAlert;
import com.renritec.android.rest.network.NetworkConnection;
import com.renritec.android.rest.network.NetworkConnection.Method;
import com.renritec.android.rest.network.NetworkResponse;
import com.renritec.android.rest.parser.AlertParser;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * Sends alert create, update, delete and list requests, then mirrors successful results into the
 * local alert table.
 */
public final class AlertWorker extends BaseWorker{	

	/**
	 * Static because deleteAlerts reads it instead of taking the mode as a parameter; doWork must
	 * set it before calling deleteAlerts.
	 */
	private static byte workerMode;

	/**
	 * Completes alert data management requests and updates the local data.
	 * 
	 * @param context
	 * @param data
	 * @return
	 * @throws URISyntaxException
	 * @throws JSONException
	 * @throws UnsupportedEncodingException
	 * @throws RemoteException
	 * @throws OperationApplicationException
	 */
	public static Bundle doWork(Context context, Bundle data) throws OperationApplicationException, RemoteException, UnsupportedEncodingException, URISyntaxException, JSONException{		
		Bundle result = new Bundle();
		// Set the server url based on the type of work for this worker.
		workerMode = data.getByte("alertworkermode");
		String link = null;
		// Only chooses the URL. Modes 2, 6 and 4 fall through when their id is missing, but
		// workerMode keeps its value, so the second switch still runs the original mode's request.
		switch(workerMode){
		case 1://Create dealAlert
			link = "https://api.dealhub.example/alert";			
			break;
		case 2://Delete dealAlert
			// TODO: Refactor with parentheses to reduce line number.
			if(data.getString("alert_id")!=null) {
				// The id goes into the path as given; deleteAlerts later splits the same value on
				// commas.
				link = "https://api.dealhub.example/alert/"+data.getString("alert_id");
				break;
			}
			// Without an alert id, falls through to the next modes.
		case 6://Expire Alerts
			// TODO: Refactor with parentheses to reduce line number.
			if(data.getString("deal_id")!=null) {
				String dealId = data.getString("deal_id");
				String hash = data.getString("hash_val");
				// The hash parameter is added only when it is non-empty.
				if (!TextUtils.isEmpty(hash)) {
					link = "https://api.dealhub.example/unregister/expprefs?id="+dealId+"&hash="+hash;			
				} else
					link = "https://api.dealhub.example/unregister/expprefs?id="+dealId;			
				break;
			}
			// Without a deal id, falls through to deleting all alerts.
		case 3://Delete All deal alerts
			link = "https://api.dealhub.example/alert/All";
			break;
		case 4://DealAlert Update
			// TODO: Refactor with parentheses to reduce line number.
			if(data.getString("alert_id")!=null) {
				// Encoded as UTF-8 for the path, unlike the delete path above.
				link = "https://api.dealhub.example/alert/"+URLEncoder.encode(data.getString("alert_id"),"UTF-8");
				break;
			}
			// Without an alert id, falls through to the list url.
		case 5://DealAlert GetAll
			link = "https://api.dealhub.example/alert";			
			break;
		default:
			throw new URISyntaxException("Worker mode not set.",
					"Dealhub: The caller for this method has not set the"
							+ "worker mode.");
		}
		//set other variable to hold needed data based on work type of worker.
		NetworkResponse httpResponse;
		HashMap<String, Object> resultMap;
		//Build request. Always required.
		ArrayList<Header> headers = buildHeaders(context);
		//execute the request.
		switch(workerMode){
		case 1: //create
			String json = data.getString("alertworkerjsondata");
			// The create body is the JSON string passed under alertworkerjsondata.
			httpResponse = NetworkConnection.request(link, Method.POST, null, headers, true, json, false, context);
			resultMap = AlertParser.parse(httpResponse.body);
			break;
		case 2:// Delete one
			httpResponse = NetworkConnection.request(link, Method.DELETE, null, headers, false, context);
			resultMap = AlertParser.parse(httpResponse.body);
			deleteAlerts(resultMap, data, context);
			break;
		case 6:// Delete via Expire alerts
			httpResponse = NetworkConnection.request(link, Method.DELETE, null, headers, false, context);
			resultMap = AlertParser.parse(httpResponse.body);
			deleteAlerts(resultMap, data, context);
			break;
		case 3://Delete All
			httpResponse = NetworkConnection.request(link, Method.DELETE, null, headers, false, context);
			resultMap = AlertParser.parse(httpResponse.body);
			deleteAlerts(resultMap, data, context);
			break;
		case 4: //Update
			StringBuilder alertInfoBuilder = new StringBuilder();
			// Builds a form-style body; the flags and category go in unencoded. Price
			// must be present, since it is cleaned before use, for example " $1,299.99 " becomes
			// "1299.99".
			alertInfoBuilder.append("keyword=").append(JsonValues.encodeValue(data.getString("keyword"), false))
			.append("&emailOn=").append(data.getString("emailOn"))
			.append("&pushOn=").append(data.getString("pushOn"))
			.append("&localDealsOn=").append(data.getString("localDealsOn"))
			.append("&price=").append(data.getString("price").replace("$", "").replaceAll(",","").trim())
			.append("&category=").append(data.getString("category"))
			.append("&imageURL=").append(JsonValues.encodeValue(data.getString("imageURL"), false))
			.append("&alertType=").append(JsonValues.encodeValue(data.getString("alertType"), false))
			.append("&manuPartNumber=").append(JsonValues.encodeValue(data.getString("manuPartNumber"), false))
			.append("&upc=").append(JsonValues.encodeValue(data.getString("upc"), false));
			String query = alertInfoBuilder.toString();

			httpResponse = NetworkConnection.request(link, Method.PUT, null, headers, true, query, false, context);
			resultMap = AlertParser.parse(httpResponse.body);

			// The local row changes only when the server reports "Success", compared without
			// regard to case.
			if(resultMap.get("response_status")!=null && 
					((String)resultMap.get("response_status")).equalsIgnoreCase("Success")){
				//Update local db
				ContentValues values = new ContentValues();
				values.put("SHOPPING_ALERT_LIST_KEYWORD", data.getString("keyword"));
				values.put("SHOPPING_ALERT_LIST_CATEGORY", data.getString("category"));
				// The local copy keeps the price as passed, with any dollar sign and commas, not
				// the cleaned value sent to the server.
				values.put("SHOPPING_ALERT_LIST_PRICE", data.getString("price"));
				values.put("SHOPPING_ALERT_LIST_EMAIL_ON_STATUS", data.getString("emailOn"));
				values.put("SHOPPING_ALERT_LIST_PUSH_ON_STATUS", data.getString("pushOn"));
				values.put("SHOPPING_ALERT_LIST_ALERT_TYPE", data.getString("alertType"));
				values.put("SHOPPING_ALERT_LIST_IMAGE_URL", data.getString("imageURL"));
				values.put("SHOPPING_ALERT_LIST_LOCALDEALS_ON_STATUS", data.getString("localDealsOn"));
				values.put("SHOPPING_ALERT_LIST_UPC",data.getString("upc"));
				values.put("SHOPPING_ALERT_LIST_MANU_PART_NUMBER",data.getString("manuPartNumber"));
				String ID = data.getString("alert_id");
				ArrayList<ContentProviderOperation> updateOp = new ArrayList<ContentProviderOperation>();
				String where = "SHOPPING_ALERT_LIST_ALERT_ID = ?";
				// Without an alert id the batch stays empty and applyBatch changes nothing.
				if(ID != null)
					updateOp.add(ContentProviderOperation.newUpdate(ShoppingAlertListDao.CONTENT_URI).withSelection(where, new String[]{ID}).withValues(values).build());
				context.getContentResolver().applyBatch("com.renritec.android.rest.data.provider.DatabaseProvider", updateOp);
			}
			break;
		case 5:
			httpResponse = NetworkConnection.request(link, Method.GET, null, headers, true, null, false, context);
			resultMap = AlertParser.parseList(httpResponse.body);
			ArrayList<ShoppingAlert> alerts = (ArrayList<ShoppingAlert>)resultMap.get("shopping_alert_list");
			// A reply without a list (a failure) leaves the local table as it is.
			if(alerts != null)
				replaceAlertList(alerts, context);
			break;
		default:
			throw new URISyntaxException("Worker mode not set.",
					"Dealhub: The caller for this method has not set the"
							+ "worker mode.");
		}
		// Every branch that gets here has assigned httpResponse and resultMap.
		Logger.debug("DealAlertWorker", httpResponse.body );
		//Add results to result bundle.
		//Required fields.
		result.putString("response_status", (String)resultMap.get("response_status"));
		result.putString("error_code", (String)resultMap.get("error_code"));
		result.putString("error_msg",(String)resultMap.get("error_msg"));
		return result;
	}

	/**
	 * Deletes every local alert, then inserts the given list, all in one batch; null counts as an
	 * empty list.
	 */
	private static void replaceAlertList(ArrayList<ShoppingAlert> alerts, Context context) throws OperationApplicationException, RemoteException{
		int size = alerts != null ? alerts.size() : 0 ;
		ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
		//delete 
		batchOperations.add(ContentProviderOperation
				.newDelete(ShoppingAlertListDao.CONTENT_URI)
				.build());
		//insert
		for(int i = 0; i < size; i++){
			ShoppingAlertListDao.addInsertOperation(
					ShoppingAlertListDao.CONTENT_URI, batchOperations, alerts.get(i));		
		}
		//apply
		context.getContentResolver().applyBatch("com.renritec.android.rest.data.provider.DatabaseProvider", batchOperations);	
	}

	/**
	 * Changes local rows only after a "Success" status. Mode 3 clears the table, mode 2 deletes
	 * the listed ids, and any other mode applies an empty batch.
	 */
	private static void deleteAlerts(HashMap<String,Object> resultMap, Bundle data, Context context) throws OperationApplicationException, RemoteException{
		String response = null;		
		response = (String) resultMap.get("response_status");
		if(response!=null && 
				response.equalsIgnoreCase("Success")){
			//Update local db
			ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
			if(workerMode==3){
				batchOperations.add(ContentProviderOperation
						.newDelete(ShoppingAlertListDao.CONTENT_URI)
						.build());
			}else if(workerMode==2){
				String ID = data.getString("alert_id");
				if(ID != null){
					// For example, "12, 15" becomes ids "12" and "15" with the selection "IN
					// (?,?)", so each id is bound as a separate argument.
					String[] ids = ID.split(",");
					StringBuilder placeholders = new StringBuilder();
					for(int i = 0; i < ids.length; i++){
						ids[i] = ids[i].trim();
						if(i > 0)
							placeholders.append(",");
						placeholders.append("?");
					}
					batchOperations.add(ContentProviderOperation
							.newDelete(ShoppingAlertListDao.CONTENT_URI)
							.withSelection("SHOPPING_ALERT_LIST_ALERT_ID IN ("+placeholders+")", ids).build());
				}
			}
			context.getContentResolver().applyBatch("com.renritec.android.rest.data.provider.DatabaseProvider", batchOperations);
		}
	}
}
