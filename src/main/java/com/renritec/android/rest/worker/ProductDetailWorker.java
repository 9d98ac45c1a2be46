/*
 * Fetches product details, by barcode through /scan or by master id through /searchDetail, in one
 * of three location modes, and stores the results. loadProductDetail builds the URL from the type
 * and mode extras, sends a GET and parses the body under "productDetails". It copies the status
 * into the returned Bundle, turning a success with no items into a failure with its own code and
 * message. It then always calls saveProductDetail, which in one batch deletes every 'detail'
 * product row and every offers row before inserting the parsed items and offers.
 */
package com.renritec.android.rest.worker;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;

import com.renritec.android.R;
import com.renritec.android.rest.data.provider.OffersTable;
import com.renritec.android.rest.data.provider.ProductDetailsDao;
import com.renritec.android.rest.location.LocationHandler;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.model.LocalOffer;
import com.renritec.android.rest.model.ProductSearchItem;
import com.renritec.android.rest.network.NetworkConnection;
import com.renritec.android.rest.network.NetworkConnection.Method;
import com.renritec.android.rest.network.NetworkResponse;
import com.renritec.android.rest.parser.ResultsParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * This class performs all the required tasks to process /scan and /searchDetail
 *
 * @see {@link ProductDetailsDao}, {@link ProductSearchItem}, {@link LocalOffer} {@link ResultsParser}
 */
public final class ProductDetailWorker extends BaseWorker
{
    /**
     * Connects, executes and processes the response for /scan and /searchDetail
     *
     * @param context : The context
     * @param searchParams : request parameters as IntentExtra
     * @return {@link Bundle}
     * @throws OperationApplicationException
     * @throws RemoteException
     * @throws JSONException
     */
    public static Bundle loadProductDetail(Context context, Bundle searchParams)
            throws OperationApplicationException, RemoteException, JSONException
    {
        Bundle status = new Bundle();
        // Left null when searchParams is null, the type matches neither value, or the mode is not
        // 11, 12 or 13, including an absent mode, which getByte reads as 0.
        String locationURL = null;

        if (searchParams != null)
        {
            // A null type throws NullPointerException at the comparisons below; unmatched text
            // leaves the URL null.
            String productSearchType       = searchParams.getString("productdetailtype");
            String productSearchText       = searchParams.getString("productdetailtext");
            byte downloadMode = searchParams.getByte("productdetaildownloadmode");

            // Compared ignoring case, so "ProductDetailBarcode" also selects /scan.
            if(productSearchType.equalsIgnoreCase("productdetailbarcode"))
            {
                int locIndex;
                // Each case builds its own template; placeholders are found with indexOf and
                // replaced over their exact length (8 for "upc_code" and "zip_code", 7 for
                // "lat_val" and "lon_val"), so templates and lengths must change together.
                StringBuilder sb = null;
                switch(downloadMode)
                {
                    // latitude / longitude mode
                    case 11:
                        sb = new StringBuilder
                                (
                                        "https://api.shop.example/scan?upccode=upc_code&lat=lat_val&lon=lon_val"
                                );
                        // Index 0 is sent as lat and index 1 as lon, each in the double's default
                        // string form.
                        double[] latLonArray = LocationHandler.loadLatLon(context);

                        locIndex = sb.indexOf("upc_code");
                        // The search text goes in without URL encoding; a null text makes replace
                        // throw NullPointerException.
                        sb.replace(locIndex, (locIndex + 8), productSearchText);
                        locIndex = sb.indexOf("lat_val");
                        sb.replace(locIndex, (locIndex + 7), latLonArray[0] + "");
                        locIndex = sb.indexOf("lon_val");
                        sb.replace(locIndex, (locIndex + 7), latLonArray[1] + "");
                        locationURL = sb.toString();
                        break;

                    // zip code mode
                    case 12:
                        sb = new StringBuilder
                                (
                                        "https://api.shop.example/scan?upccode=upc_code&zipcode=zip_code"
                                );
                        // The zip is read from the private preferences file named by
                        // R.string.preferences_name; an unset zip gives an empty "zipcode=" value.
                        SharedPreferences settings = context.getSharedPreferences(context.getResources()
                                        .getString(R.string.preferences_name),
                                Context.MODE_PRIVATE);
                        String zipCode = settings.getString("user_entered_zip", "");

                        locIndex = sb.indexOf("upc_code");
                        sb.replace(locIndex, (locIndex + 8), productSearchText);
                        locIndex = sb.indexOf("zip_code");
                        sb.replace(locIndex, (locIndex + 8), zipCode);
                        locationURL = sb.toString();
                        break;

                    // without location mode
                    case 13:
                        sb = new StringBuilder
                                (
                                        "https://api.shop.example/scan?upccode=upc_code"
                                );
                        locIndex = sb.indexOf("upc_code");
                        sb.replace(locIndex, (locIndex + 8), productSearchText);
                        locationURL = sb.toString();
                        break;

                    default:
                        break;
                }
            }
            else if(productSearchType.equalsIgnoreCase("productdetailsearch"))
            {
                int locIndex;
                StringBuilder sb = null;
                switch(downloadMode)
                {
                    // latitude / longitude mode
                    case 11:
                        // Same steps as the barcode branch, with "master_id" (9 characters) in
                        // place of "upc_code".
                        sb = new StringBuilder
                                (
                                        "https://api.shop.example/searchDetail?masterId=master_id&lat=lat_val&lon=lon_val"
                                );
                        double[] latLonArray = LocationHandler.loadLatLon(context);

                        locIndex = sb.indexOf("master_id");
                        sb.replace(locIndex, (locIndex + 9), productSearchText);
                        locIndex = sb.indexOf("lat_val");
                        sb.replace(locIndex, (locIndex + 7), latLonArray[0] + "");
                        locIndex = sb.indexOf("lon_val");
                        sb.replace(locIndex, (locIndex + 7), latLonArray[1] + "");
                        locationURL = sb.toString();
                        break;

                    // zip code mode
                    case 12:
                        sb = new StringBuilder
                                (
                                        "https://api.shop.example/searchDetail?masterId=master_id&zipcode=zip_code"
                                );
                        // Same zip lookup as the barcode branch; an unset zip gives an empty
                        // value.
                        SharedPreferences settings = context.getSharedPreferences(context.getResources()
                                        .getString(R.string.preferences_name),
                                Context.MODE_PRIVATE);
                        String zipCode = settings.getString("user_entered_zip", "");

                        locIndex = sb.indexOf("master_id");
                        sb.replace(locIndex, (locIndex + 9), productSearchText);
                        locIndex = sb.indexOf("zip_code");
                        sb.replace(locIndex, (locIndex + 8), zipCode);
                        locationURL = sb.toString();
                        break;

                    // without location mode
                    case 13:
                        sb = new StringBuilder
                                (
                                        "https://api.shop.example/searchDetail?masterId=master_id"
                                );
                        locIndex = sb.indexOf("master_id");
                        sb.replace(locIndex, (locIndex + 9), productSearchText);
                        locationURL = sb.toString();
                        break;

                    default:
                        break;
                }
            }
        }

        // Get list of headers
        ArrayList<Header> headerList = buildHeaders(context);

        // Make a connection, get the response and perform parsing
        NetworkResponse response = NetworkConnection.request(locationURL, Method.GET, null, headerList, false, context);
        // The whole response body is written to the log at info level.
        Logger.info("ProductDetailWorker", response.body);
        // "productDetails" selects which part of the body the parser reads; SearchWorker calls the
        // same parser with "searchResults".
        HashMap<String, Object> resultsMap = ResultsParser.parse(response.body, "productDetails");

        status.putString("response_status", (String)resultsMap.get("response_status"));
        status.putString("error_code", (String)resultsMap.get("error_code"));
        status.putString("error_msg", (String)resultsMap.get("error_msg"));

        // A null response_status throws NullPointerException here; only the exact text "Success"
        // gets the empty-list check.
        if(((String)resultsMap.get("response_status")).equals("Success"))
        {
            ArrayList<ProductSearchItem> resultsList = (ArrayList<ProductSearchItem>)resultsMap.get("search_list");

            // A success with a null or empty search_list is turned into a failure below,
            // overwriting the three status keys set above.
            if(resultsList != null && resultsList.size() > 0)
            {
                //do nothing as results are there
            }
            else
            {
                //check whether upccode download was made or not
                String downloadType = searchParams.getString("productdetailtype");
                // Barcode lookups get code 500U with the scanned text appended to the resource
                // message; every other type gets 501U and the plain search message.
                if(downloadType.equalsIgnoreCase("productdetailbarcode"))
                {
                    String barcode = searchParams.getString("productdetailtext");
                    status.putString("response_status", "Failure");
                    status.putString("error_code", "500U");
                    status.putString("error_msg", 
                                    context.getResources().getString(R.string.response_barcode_error_msg) + barcode);
                }
                else
                {
                    status.putString("response_status", "Failure");
                    status.putString("error_code", "501U");
                    status.putString("error_msg",
                            context.getResources().getString(R.string.response_search_error_msg));
                }
            }
        }

        // Save product detail to database
        saveProductDetail(resultsMap, context);

        return status;
    }

    /**
     * @param resultsMap : {@link HashMap} for search results with necessary values as leaf nodes. e.g. {@link ProductSearchItem}, {@link LocalOffer}
     * @param context : The context
     * @throws OperationApplicationException
     * @throws RemoteException
     */
    private static void saveProductDetail(HashMap<String, Object> resultsMap, Context context) throws OperationApplicationException, RemoteException
    {
        int searchItemsListSize = 0;
        int offerListSize = 0;
        // Unchecked casts: a missing list reads as null and counts as size 0.
        ArrayList<ProductSearchItem> searchItemsList = (ArrayList<ProductSearchItem>)resultsMap.get("search_list");
        ArrayList<LocalOffer> offerList = (ArrayList<LocalOffer>)resultsMap.get("offer_list");
        searchItemsListSize = (null == searchItemsList) ? 0 : searchItemsList.size();
        offerListSize = (null == offerList) ? 0 : offerList.size();

        // Both deletes are queued first and applyBatch runs operations in order, so the inserts
        // after them survive; the offers delete has no selection and removes every offers row,
        // including the OFFERS_PRIORITY='z' rows that LocalOffersWorker replaces.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // delete all 'detail' searches from db
        operations.add(ContentProviderOperation
                .newDelete(ProductDetailsDao.CONTENT_URI)
                .withSelection("PRODUCT_TYPE='detail'", null)
                .build());

        // delete all information from offers table
        operations.add(ContentProviderOperation
                .newDelete(OffersTable.CONTENT_URI)
                .withSelection(null, null)
                .build());

        // insert values
        for(int i = 0; i < searchItemsListSize; i++)
        {
            // Each item is tagged "detail", the same type the first delete removes, so each call
            // replaces the previous detail set rather than adding to it; rows of type "search" in
            // the same table are left alone.
            ProductDetailsDao.addInsertOperation(ProductDetailsDao.CONTENT_URI,
                    operations, searchItemsList.get(i), "detail");
        }

        // Offers are inserted without a type tag; after the full delete above, they are the only
        // offers rows this batch leaves.
        for(int i = 0; i < offerListSize; i++)
            OffersTable.addInsertOperation(OffersTable.CONTENT_URI, operations, offerList.get(i));

        // perform the insert operations to database
        context.getContentResolver().applyBatch("com.renritec.android.rest.data.provider.DatabaseProvider", operations);
    }
}
