/*
 * Builds a /local/inventory request URL for one offer id and one location mode, fetches it, and
 * copies the status fields into a Bundle. It then replaces the stored offers and store locations
 * with the parsed lists. loadLocalOffers picks a URL template by download mode and fills its
 * placeholders with the offer id and the radius from preferences. It adds a latitude/longitude
 * pair, a zip code or nothing, depending on the mode. It then hands the parser's map to
 * saveLocalOffers, which runs whatever status the parser reports and queues its deletes before its
 * inserts in one batch.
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
import com.renritec.android.rest.data.provider.StoreLocationTable;
import com.renritec.android.rest.location.LocationHandler;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.model.LocalOffer;
import com.renritec.android.rest.model.StoreLocation;
import com.renritec.android.rest.network.NetworkConnection;
import com.renritec.android.rest.network.NetworkConnection.Method;
import com.renritec.android.rest.network.NetworkResponse;
import com.renritec.android.rest.parser.LocalOffersParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * This class performs all the required tasks to process /local/inventory
 * 
 * @see {@link OffersTable}, {@link LocalOffer}, {@link LocalOffersParser}
 */
public final class LocalOffersWorker extends BaseWorker
{
    /**
     * Connects, executes and processes the response for /local/inventory.
     * 
     * @param context : The context
     * @param localOffersParams : request parameters as IntentExtra
     * @return {@link Bundle}
     * @throws OperationApplicationException
     * @throws RemoteException
     * @throws JSONException 
     */
    public static Bundle loadLocalOffers(Context context, Bundle localOffersParams)
            throws OperationApplicationException, RemoteException, JSONException
    {
        Bundle status = new Bundle();
        // Stays null when the params Bundle is null or the mode is none of 11, 12 or 13; the
        // request below is still made with it.
        String locationURL = null;

        if (localOffersParams != null)
        {
            String localOfferID = localOffersParams.getString("productdetaillocalofferid");
            // Bundle.getByte returns 0 when the key is absent, which matches no case and so leaves
            // the URL null.
            byte downloadMode = localOffersParams.getByte("productdetaildownloadmode");
            int locIndex;
            // Each placeholder is found with indexOf from index 0 and replaced over its exact
            // length, so a value put in must not contain the text of a placeholder replaced after
            // it, and templates and lengths must change together.
            StringBuilder sb = new StringBuilder
            (
                "https://api.shop.example/local/inventory?productId=local_offer_id&radius=radius_val&lat=lat_val&lon=lon_val"
            );

            SharedPreferences settings = AppPreferences.getPreferences(context);
            // The radius is taken as stored text and inserted unchanged; the resource string is
            // used only when the preference has never been set.
            String miles = settings.getString(
                    "local_deals_miles",
                    context.getString(R.string.localdeals_default_miles));

            switch(downloadMode)
            {
                // latitude / longitude mode
                case 11:
                // Index 0 is written as latitude and index 1 as longitude; a double is appended in
                // its default string form, e.g. 40.5 becomes "40.5".
                double[] latLonArray = LocationHandler.loadLatLon(context);
                locIndex = sb.indexOf("local_offer_id");
                // 14 is the length of "local_offer_id"; a null id makes StringBuilder.replace
                // throw NullPointerException, so a non-null id is a precondition in every mode.
                sb.replace(locIndex, (locIndex + 14), localOfferID);
                locIndex = sb.indexOf("lat_val");
                sb.replace(locIndex, (locIndex + 7), latLonArray[0] + "");
                locIndex = sb.indexOf("lon_val");
                sb.replace(locIndex, (locIndex + 7), latLonArray[1] + "");

                locIndex = sb.indexOf("radius_val");
                sb.replace(locIndex, (locIndex + 10), miles);
                locationURL = sb.toString();
                break;

                // zip code mode
                case 12:
                // Replaces the template built above, so this mode sends zip instead of
                // coordinates.
                sb = new StringBuilder
                    (
                        "https://api.shop.example/local/inventory?productId=local_offer_id&radius=radius_val&zip=zip_code"
                    );
                // An unset zip preference yields an empty value, giving "&zip=" with nothing after
                // it.
                String zipCode = settings.getString("user_entered_zip", "");

                locIndex = sb.indexOf("local_offer_id");
                sb.replace(locIndex, (locIndex + 14), localOfferID);
                locIndex = sb.indexOf("zip_code");
                sb.replace(locIndex, (locIndex + 8), zipCode);
                locIndex = sb.indexOf("radius_val");
                sb.replace(locIndex, (locIndex + 10), miles);
                locationURL = sb.toString();
                break;

                // without location mode
                case 13:
                sb = new StringBuilder
                    (
                        "https://api.shop.example/local/inventory?productId=local_offer_id&radius=radius_val"
                    );
                locIndex = sb.indexOf("local_offer_id");
                sb.replace(locIndex, (locIndex + 14), localOfferID);
                locIndex = sb.indexOf("radius_val");
                sb.replace(locIndex, (locIndex + 10), miles);
                locationURL = sb.toString();
                break;

                default:
                    break;
            }
        }

        ArrayList<Header> headerList = buildHeaders(context);

        NetworkResponse response = NetworkConnection.request(locationURL, Method.GET, null, headerList, false, context);
        // The status entries are cast to String; a value of another type would throw
        // ClassCastException.
        HashMap<String, Object> resultsMap = LocalOffersParser.parse(response.body);
        status.putString("response_status", (String) resultsMap.get("response_status"));
        status.putString("error_code", (String) resultsMap.get("error_code"));
        status.putString("error_msg", (String) resultsMap.get("error_msg"));
        // Runs whatever response_status says, so a reply without offer lists still clears stored
        // rows through the deletes in saveLocalOffers.
        saveLocalOffers(resultsMap, context);

        return status;
    }

    /**
     * @param resultsMap : {@link HashMap} for search results with necessary values as leaf nodes. e.g. {@link LocalOffer}, {@link StoreLocation}
     * @param context : The context
     * @throws OperationApplicationException
     * @throws RemoteException
     */
    private static void saveLocalOffers(HashMap<String, Object> resultsMap, Context context) throws OperationApplicationException, RemoteException
    {
        // Unchecked casts: the lists are expected under "localOffers" and "storeLocation" with
        // these element types; a missing key gives null, counted as size 0.
        ArrayList<LocalOffer> offersList = (ArrayList<LocalOffer>)resultsMap.get("localOffers");
        ArrayList<StoreLocation> storeLocationList = null;
        int offerListSize = (null != offersList) ? offersList.size() : 0;
        int storeListSize = 0;

        storeLocationList = (ArrayList<StoreLocation>)resultsMap.get("storeLocation");
        storeListSize = (null != storeLocationList) ? storeLocationList.size() : 0;

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // Only offer rows with priority 'z' are removed, so offers with other priorities survive;
        // the next delete has no selection and removes every store location row.
        operations.add(ContentProviderOperation.newDelete(OffersTable.CONTENT_URI)
                .withSelection("OFFERS_PRIORITY='z'",null).build());
        operations.add(ContentProviderOperation.newDelete(StoreLocationTable.contentUri).build());

        // Inserts are appended after both deletes, and applyBatch runs operations in list order,
        // so the new rows are not removed by this batch's deletes.
        for(int i = 0; i < offerListSize; i++)
        {
            OffersTable.addInsertOperation(OffersTable.CONTENT_URI, operations, offersList.get(i));
        }

        for(int i = 0; i < storeListSize; i++)
        {
            StoreLocationTable.addInsertOperation(StoreLocationTable.contentUri, operations, storeLocationList.get(i));
        }

        // The authority string must match the one the provider is registered under;
        // OperationApplicationException and RemoteException from the batch propagate to the caller
        // of loadLocalOffers.
        context.getContentResolver().applyBatch("com.renritec.android.rest.data.provider.DatabaseProvider", operations);
    }
}
