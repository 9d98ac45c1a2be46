package com.renritec.android.rest.worker;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;

import com.renritec.android.rest.data.provider.ShoppingAlertCategoryDao;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.network.NetworkConnection;
import com.renritec.android.rest.network.NetworkConnection.Method;
import com.renritec.android.rest.network.NetworkResponse;
import com.renritec.android.rest.parser.AlertParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * Downloads the categories a shopping alert can be filed under into the alert category table,
 * which the category picker lists and the alert list joins by id. On success it sets the
 * TIME_STAMP_CATEGORY_DOWNLOADED preference that the alert, history and more screens check
 * before asking for this download.
 */
public final class AlertCategoryWorker extends BaseWorker
{
    /**
     * @param context : The context
     * @return {@link Bundle} with response_status, error_code and error_msg
     * @throws OperationApplicationException
     * @throws RemoteException
     * @throws JSONException
     */
    public static Bundle fetchAlertCategories(Context context)
            throws OperationApplicationException, RemoteException, JSONException
    {
        Bundle status = new Bundle();
        ArrayList<Header> headerList = buildHeaders(context);

        NetworkResponse response = NetworkConnection.request("https://api.dealhub.example/alerts/categories",
                Method.GET, null, headerList, false, context);
        HashMap<String, Object> resultsMap = AlertParser.parseCategories(response.body);

        String response_status = (String) resultsMap.get("response_status");
        status.putString("response_status", response_status);
        status.putString("error_code", (String) resultsMap.get("error_code"));
        status.putString("error_msg", (String) resultsMap.get("error_msg"));

        // A failure keeps the categories stored before and leaves the flag unset, so the screens
        // ask again next time.
        if (response_status.equalsIgnoreCase("Success"))
        {
            saveCategories((ArrayList<String[]>) resultsMap.get("alert_category_list"), context);
            AppPreferences.getPreferences(context).edit()
                    .putBoolean("TIME_STAMP_CATEGORY_DOWNLOADED", true).commit();
        }
        return status;
    }

    /**
     * Replaces all stored categories with the given {id, name} pairs in one batch; null counts as
     * an empty list.
     */
    private static void saveCategories(ArrayList<String[]> categories, Context context)
            throws OperationApplicationException, RemoteException
    {
        int size = (categories != null) ? categories.size() : 0;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        operations.add(ContentProviderOperation.newDelete(ShoppingAlertCategoryDao.CONTENT_URI).build());
        for (int i = 0; i < size; i++)
        {
            operations.add(ContentProviderOperation.newInsert(ShoppingAlertCategoryDao.CONTENT_URI)
                    .withValue(ShoppingAlertCategoryDao.SHOPPING_ALERT_CATEGORY_ID, categories.get(i)[0])
                    .withValue(ShoppingAlertCategoryDao.SHOPPING_ALERT_CATEGORY_NAME, categories.get(i)[1])
                    .build());
        }
        context.getContentResolver().applyBatch("com.renritec.android.rest.data.provider.DatabaseProvider", operations);
    }
}
