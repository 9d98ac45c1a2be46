package com.renritec.android.rest.worker;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;

import com.renritec.android.rest.data.provider.SearchHintDao;
import com.renritec.android.rest.network.NetworkConnection;
import com.renritec.android.rest.network.NetworkConnection.Method;
import com.renritec.android.rest.network.NetworkResponse;
import com.renritec.android.rest.parser.SearchHintsParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * This class performs all the necessary tasks to process /hints
 * 
 * @see {@link SearchHintDao}
 */
public final class SearchHintWorker extends BaseWorker
{
    /**
     * Establishes connection, executes the service and calls parser.
     * 
     * @param context : The context
     * @param searchHintParams : request parameters containing the search text
     * @return {@link Bundle}
     * @throws OperationApplicationException
     * @throws RemoteException
     * @throws UnsupportedEncodingException 
     * @throws JSONException 
     */
    public static Bundle loadSearchHints(Context context, Bundle searchHintParams)
            throws OperationApplicationException, RemoteException, UnsupportedEncodingException, JSONException
    {
        // Holds only the three status strings. The hints go to the database.
        Bundle status = new Bundle();

        // Generate the URL with encoded search text
        String searchText = searchHintParams.getString("searchtext");
        // Form encoding turns spaces into '+', e.g. "tv stand" becomes "tv+stand". A missing
        // searchtext throws NullPointerException.
        String encodedSearchText = URLEncoder.encode(searchText, "UTF-8");
        StringBuilder sb = new StringBuilder
        (
                "https://api.shop.example/hints?text=text_for_hint"
        );
        // 13 is the length of "text_for_hint".
        int searchTextIndex = sb.indexOf("text_for_hint");
        sb.replace(searchTextIndex, (searchTextIndex + 13), encodedSearchText);
        String url = sb.toString();

        // Build the list of headers
        ArrayList<Header> headerList = buildHeaders(context);

        // Make a connection, get the response and perform parsing
        NetworkResponse response = NetworkConnection.request(url, Method.GET, null, headerList, false, context);
        // Hints come back under search_hint_list. They are saved whatever the status, so a failure
        // clears the stored hints.
        HashMap<String, Object> resultsMap = SearchHintsParser.parse(response.body);

        status.putString("response_status", (String)resultsMap.get("response_status"));
        status.putString("error_code", (String) resultsMap.get("error_code"));
        status.putString("error_msg", (String) resultsMap.get("error_msg"));

        // Save search hints to database
        saveSearchHints(resultsMap, context);

        return status;
    }

    /**
     * @param resultsMap : {@link HashMap} for search results with necessary values as leaf nodes. e.g. {@link String}
     * @param context : The context
     * @throws OperationApplicationException
     * @throws RemoteException
     */
    private static void saveSearchHints(HashMap<String, Object> resultsMap, Context context) throws OperationApplicationException, RemoteException
    {
        int size = 0;
        // A missing list counts as size 0, so only the delete runs.
        ArrayList<String> searchHints = (ArrayList<String>)resultsMap.get("search_hint_list");
        size = (searchHints != null) ? searchHints.size() : 0;

        // The delete matches DATA_TYPE through a bound argument. Rows of other data types are
        // kept, and new hints carry the same tag so the next call replaces them.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // delete the existing results from db
        operations.add(ContentProviderOperation
                .newDelete(SearchHintDao.CONTENT_URI)
                .withSelection("DATA_TYPE=?", new String[] {"SEARCH_HINT"})
                .build());

        // insert new search hints
        for(int i = 0; i < size; i++)
            SearchHintDao.addInsertOperation(SearchHintDao.CONTENT_URI,
                    operations, searchHints.get(i), "SEARCH_HINT");

        // Delete and inserts go in one batch.
        context.getContentResolver().applyBatch("com.renritec.android.rest.data.provider.DatabaseProvider", operations);
    }
}
