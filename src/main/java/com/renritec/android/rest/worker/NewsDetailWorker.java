/*
 * Fetches one news item from /newsdetails by the id in the "deals_newsId" extra. It returns a
 * Bundle with the parsed status and, on success, each detail field copied flat under its own key.
 * Nothing is stored; the result lives only in the returned Bundle.
 */
package com.renritec.android.rest.worker;

import android.content.Context;
import android.os.Bundle;

import com.renritec.android.rest.network.NetworkConnection;
import com.renritec.android.rest.network.NetworkConnection.Method;
import com.renritec.android.rest.network.NetworkResponse;
import com.renritec.android.rest.parser.NewsDetailsParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * This class takes care of making connection to /newsdetails and processing the result.
 */
public final class NewsDetailWorker extends BaseWorker
{
    /**
     * @param context : The context
     * @param params : contains the news id
     * @return {@link Bundle}
     * @throws JSONException
     */
    public static Bundle loadNewsDetails(Context context, Bundle params) throws JSONException
    {
        // Generate the URL
        StringBuilder sb = new StringBuilder
        (
                "https://api.shop.example/newsdetails?newsId=deal_news_id"
        );
        Bundle status = new Bundle();
        // params must be non-null and hold the id; a null id makes the replace below throw
        // NullPointerException. The id is inserted as given, without URL encoding.
        String newsID = params.getString("deals_newsId");
        int startIndex = sb.indexOf("deal_news_id");

        // 12 is the length of "deal_news_id".
        sb.replace(startIndex, (startIndex + 12), newsID);

        String url = sb.toString();

        // Get List of headers
        ArrayList<Header> headerList = buildHeaders(context);

        // Perform request and parse the response
        NetworkResponse response = NetworkConnection.request(url, Method.GET, null, headerList, false, context);
        HashMap<String, Object> resultsMap = NewsDetailsParser.parse(response.body);

        // Must be non-null, since equals is called on it below.
        String response_status = (String)resultsMap.get("response_status");
        status.putString("response_status", response_status);
        status.putString("error_code", (String) resultsMap.get("error_code"));
        status.putString("error_msg", (String) resultsMap.get("error_msg"));
        
        // The comparison is case-sensitive, so only the exact text "Success" copies the details;
        // any other status returns just the three status keys.
        if(response_status.equals("Success"))
        {
            // The parsed fields arrive as a nested Bundle; each is copied under the same key, and
            // a key it lacks is stored as null because getString returns null.
            Bundle newsDetails = (Bundle) resultsMap.get("NewsDetails");

            status.putString("brand", newsDetails.getString("brand"));
            status.putString("category", newsDetails.getString("category"));
            status.putString("content", newsDetails.getString("content"));
            status.putString("expirationDate", newsDetails.getString("expirationDate"));
            status.putString("guid", newsDetails.getString("guid"));
            status.putString("link", newsDetails.getString("link"));
            status.putString("manupartnum", newsDetails.getString("manupartnum"));
            status.putString("newsId", newsDetails.getString("newsId"));
            status.putString("picture", newsDetails.getString("picture"));
            status.putString("pubDate", newsDetails.getString("pubDate"));
            status.putString("salePrice", newsDetails.getString("salePrice"));
            status.putString("shipping", newsDetails.getString("shipping"));
            status.putString("shortTitle", newsDetails.getString("shortTitle"));
            status.putString("title", newsDetails.getString("title"));
            status.putString("upcBarCode", newsDetails.getString("upcBarCode"));
            status.putString("vendor", newsDetails.getString("vendor"));
        }

        return status;
    }
}
