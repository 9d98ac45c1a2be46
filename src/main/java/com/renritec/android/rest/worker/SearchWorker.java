/*
 * Runs a paged /search request and stores its product results. loadSearchResults fills each URL
 * placeholder from the extras, defaulting empty ones, and records in the static firstPage flag
 * whether page 1 was requested. It then parses the reply and echoes the server's paging values.
 * saveSearchResults reads that flag to decide whether to clear earlier 'search' rows before
 * inserting, so the two must run in that order with no other load between them. After saving, the
 * parsed map and its list are cleared.
 */
package com.renritec.android.rest.worker;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.renritec.android.rest.data.provider.ProductDetailsDao;
import com.renritec.android.rest.model.ProductSearchItem;
import com.renritec.android.rest.network.NetworkConnection;
import com.renritec.android.rest.network.NetworkConnection.Method;
import com.renritec.android.rest.network.NetworkResponse;
import com.renritec.android.rest.parser.ResultsParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * This class performs all the required tasks to process /search
 */
public final class SearchWorker extends BaseWorker
{
    /**
     * Written only by loadSearchResults and read only by saveSearchResults; as a static field it
     * holds the value from the most recent load in this process.
     */
    private static boolean firstPage = true;

    /**
     * Connects, executes and processes the response for /search.
     *
     * @param context : The context
     * @param searchParams : request parameters as IntentExtra
     * @return {@link Bundle}
     * @throws OperationApplicationException
     * @throws RemoteException
     * @throws UnsupportedEncodingException
     * @throws JSONException
     */
    public static Bundle loadSearchResults(Context context, Bundle searchParams)
            throws OperationApplicationException, RemoteException, UnsupportedEncodingException, JSONException
    {
        Bundle status = new Bundle();

        // Generate the URL

        String searchText = searchParams.getString("searchtext");
        // searchText must be non-null, since URLEncoder.encode throws on null; spaces become "+",
        // e.g. "usb cable" becomes "usb+cable". The other values below are inserted unencoded.
        String encodedSearchText = URLEncoder.encode(searchText, "UTF-8");

        // Placeholders are found with indexOf from index 0 and replaced over lengths 11, 8, 11,
        // 12, 11, 13, 12 and 10 in template order. The encoded text must therefore not contain a
        // later placeholder name such as page_num, which encoding leaves unchanged.
        StringBuilder sb = new StringBuilder
        (
                "https://api.shop.example/search?searchtext=search_text&page=page_num&numResults=num_Results&newsResults=news_Results&extResults=ext_Results&offset=search_offset&start=search_start&end=search_end"
        );

        int searchTextIndex = sb.indexOf("search_text");
        sb.replace(searchTextIndex, (searchTextIndex + 11), encodedSearchText);

        int pageIndex = sb.indexOf("page_num");
        String page = searchParams.getString("page");
        // An empty or missing page sends "1".
        sb.replace(pageIndex, (pageIndex + 8), (TextUtils.isEmpty(page)) ? "1" : page);

        // True when the page sent is page 1, including an empty page parameter.
        firstPage = TextUtils.isEmpty(page) || page.equals("1");

        int numResultsIndex = sb.indexOf("num_Results");
        String numResults = searchParams.getString("numResults");
        // Missing count and position values are sent as "0".
        sb.replace(numResultsIndex,
                (numResultsIndex + 11),
                TextUtils.isEmpty(numResults) ? "0" : numResults);

        int newsResultsIndex = sb.indexOf("news_Results");
        String newsResults = searchParams.getString("newsResults");
        sb.replace(newsResultsIndex,
                (newsResultsIndex + 12),
                TextUtils.isEmpty(newsResults) ? "0" : newsResults);

        int extResultsIndex = sb.indexOf("ext_Results");
        String extResults = searchParams.getString("extResults");
        sb.replace(extResultsIndex,
                (extResultsIndex + 11),
                TextUtils.isEmpty(extResults) ? "0" : extResults);

        int offsetIndex = sb.indexOf("search_offset");
        String offset = searchParams.getString("offset");
        sb.replace(offsetIndex,
                (offsetIndex + 13),
                TextUtils.isEmpty(offset) ? "0" : offset);

        int startIndex = sb.indexOf("search_start");
        String start = searchParams.getString("start");
        sb.replace(startIndex,
                (startIndex + 12),
                TextUtils.isEmpty(start) ? "0" : start);

        int endIndex = sb.indexOf("search_end");
        String end = searchParams.getString("end");
        sb.replace(endIndex,
                (endIndex + 10),
                TextUtils.isEmpty(end) ? "0" : end);

        String url = sb.toString();

        // Get list of headers
        ArrayList<Header> headerList = buildHeaders(context);

        // Perform the connection, fetch response and parse
        NetworkResponse response = NetworkConnection.request(url, Method.GET, null, headerList, false, context);
        // "searchResults" selects which part of the body the parser reads.
        HashMap<String, Object> resultsMap = ResultsParser.parse(response.body, "searchResults");

        // Must be non-null, since equals is called on it below; only the exact text "Success"
        // copies the paging values.
        String response_status = (String)resultsMap.get("response_status");
        status.putString("response_status", response_status);
        status.putString("error_code", (String) resultsMap.get("error_code"));
        status.putString("error_msg", (String) resultsMap.get("error_msg"));

        // Bundle other information
        if(response_status.equals("Success"))
        {
            // These are stored under the same keys the request reads, so the returned Bundle, with
            // "searchtext" added, can serve as the extras for the next page.
            status.putString("end", (String) resultsMap.get("end"));
            status.putString("extResults", (String) resultsMap.get("extResults"));
            status.putString("newsResults", (String) resultsMap.get("newsResults"));
            status.putString("numResults", (String) resultsMap.get("numResults"));
            status.putString("offset", (String) resultsMap.get("offset"));
            status.putString("page", (String) resultsMap.get("page"));
            status.putString("start", (String) resultsMap.get("start"));
        }

        // Save search results to database
        saveSearchResults(resultsMap, context);

        return status;
    }

    /**
     * @param resultsMap : {@link HashMap} for search results with necessary values as leaf nodes. e.g. {@link ProductSearchItem}
     * @param context : The context
     * @throws OperationApplicationException
     * @throws RemoteException
     */
    private static void saveSearchResults(HashMap<String, Object> resultsMap, Context context) throws OperationApplicationException, RemoteException
    {
        // Runs for every status; with no list in the map the size is 0, so on page 1 only the
        // delete runs and earlier search rows are cleared.
        int size = 0;
        ArrayList<ProductSearchItem> searchItems = (ArrayList<ProductSearchItem>)resultsMap.get("search_list");
        size = (searchItems != null) ? searchItems.size() : 0;

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // delete the existing results from db
        if(firstPage)
        {
            // Later pages skip this delete, so their rows are added to those of earlier pages. A
            // page of "2" keeps page 1's rows, and so does "01", because only an empty value or
            // the exact "1" counts as the first page.
            operations.add(ContentProviderOperation
                    .newDelete(ProductDetailsDao.CONTENT_URI)
                    .withSelection("PRODUCT_TYPE='search'", null)
                    .build());
        }

        // insert new search results
        for(int i = 0; i < size; i++)
            ProductDetailsDao.addInsertOperation(ProductDetailsDao.CONTENT_URI,
                    operations, searchItems.get(i), "search");

        // The delete precedes the inserts in the list, and applyBatch runs operations in order.
        context.getContentResolver().applyBatch("com.renritec.android.rest.data.provider.DatabaseProvider", operations);

        // Empties the caller's map after the save; loadSearchResults reads nothing from it
        // afterwards, and any later read would find it empty.
        resultsMap.clear();
        // Cleared separately because clearing the map removes only its entry, not the list's
        // contents.
        if(null != searchItems) searchItems.clear();
    }
}
