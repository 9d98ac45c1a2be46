/*
 * Fetches local deals or stores for one category tab and replaces that tab's rows in the local
 * table. fetchLocalDeals first builds the URL from a template chosen by download mode and
 * category, filling placeholders with location, zip code, radius and link. It then optionally
 * sends an analytics event and appends a food flag. For the LOCAL_DEALS tab it may add device
 * details as request parameters. The reply is parsed, its status fields are copied to the returned
 * bundle, and saveLocalDeals rewrites the tab's rows; getLocalIpAddress supplies the IP parameter.
 */
package com.renritec.android.rest.worker;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.renritec.android.R;
import com.renritec.android.rest.data.provider.LocalDealsCategoryTable;
import com.renritec.android.rest.location.LocationHandler;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.log.LocalDealsCategory;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.model.LocalDealItem;
import com.renritec.android.rest.network.NetworkConnection;
import com.renritec.android.rest.network.NetworkResponse;
import com.renritec.android.rest.parser.LocalDealsParser;
import com.renritec.android.rest.util.AnalyticsUtils;
import com.renritec.android.rest.util.AppProperties;
import com.renritec.android.rest.util.DeviceUtils;
import com.renritec.android.rest.util.MainApplication;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONException;

public final class LocalDealsWorker extends BaseWorker {

    /**
     * "localdealsdownloadmode" selects the location source: 11 uses device latitude and longitude,
     * 12 uses the stored zip code, and 13 sends no location.
     */
    public static Bundle fetchLocalDeals(Context context, Bundle inBundle)
            throws OperationApplicationException, RemoteException,
            GooglePlayServicesNotAvailableException,
            GooglePlayServicesRepairableException, IOException, JSONException {

        Bundle outBundle = new Bundle();
        // Bundle.getInt returns 0 for a missing key. The category decides the template, the later
        // choice of POST versus GET, and which rows are replaced.
        int categoryId = inBundle
                .getInt("com.renritec.android.localdeals.bundleId");
        String serverRequestUrl;

        // getByte returns 0 when the key is unset, which takes the default branch below.
        byte downloadMode = inBundle
                .getByte("localdealsdownloadmode");
        String detailLink = inBundle
                .getString("localdealsdetaillink");
        // The radius comes from the stored preference, or from the string resource default when
        // none is stored.
        String miles = AppPreferences.getPreferences(context).getString(
                "local_deals_miles",
                context.getString(R.string.localdeals_default_miles));
        StringBuilder sb;
        int indexof;

        switch (downloadMode) {

            // location from the device's latitude and longitude
            case 11:

                // Three tabs build a URL: LOCAL_DEALS, STORES and the literal 5. Only tab 5 also
                // carries detailLink.
                if (categoryId == LocalDealsCategory.LOCAL_DEALS) {
                    // Templates hold named placeholders that are swapped in place with indexOf and
                    // replace. Each replace assumes its placeholder is present in the chosen
                    // template.
                    serverRequestUrl = "https://api.dealfinder.example/local/coupons?lat=lat_val&lon=lon_val&radius=radius_val";
                    sb = new StringBuilder(serverRequestUrl);

                } else if (categoryId == LocalDealsCategory.STORES) {
                    serverRequestUrl = "https://api.dealfinder.example/local/stores?lat=lat_val&lon=lon_val&radius=radius_val";
                    sb = new StringBuilder(serverRequestUrl);
                    // STORES ignores the preference and always asks for a 3-mile radius; modes 12
                    // and 13 apply the same override.
                    miles = "3";
                } else if (categoryId == 5) {
                    serverRequestUrl = "https://api.dealfinder.example/local/storecoupons?lat=lat_val&lon=lon_val&link=link_val&radius=radius_val";
                    sb = new StringBuilder(serverRequestUrl);
                    // Each placeholder appears once in its template, so replacement order does not
                    // matter. detailLink is inserted URL-encoded.
                    indexof = sb.indexOf("link_val");
                    // URLEncoder.encode throws NullPointerException when "localdealsdetaillink" is
                    // absent, so tab 5 needs it. For example, "a/b c" goes in as "a%2Fb+c".
                    sb.replace(indexof, indexof + "link_val".length(),
                            URLEncoder.encode(detailLink, "UTF-8"));
                } else {
                    sb = null;
                }

                // Index 0 fills lat_val and index 1 fills lon_val, using Java's default
                // double-to-string form, such as "40.5".
                double[] location = LocationHandler.loadLatLon(context);
                indexof = sb
                        .indexOf("lat_val");
                sb.replace(indexof, indexof
                        + "lat_val".length(),
                        "" + location[0]);
                indexof = sb
                        .indexOf("lon_val");
                sb.replace(indexof, indexof
                        + "lon_val"
                        .length(), "" + location[1]);

                // The radius goes in unencoded: with miles "10", "radius=radius_val" becomes
                // "radius=10".
                indexof = sb.indexOf("radius_val");
                sb.replace(indexof, indexof
                        + "radius_val".length(),
                        miles);

                serverRequestUrl = sb.toString();
                break;

            // location from the zip code the user entered
            case 12:

                // Mode 12 picks the tab template the same way as mode 11, but puts the stored zip
                // code where mode 11 puts coordinates.
                if (categoryId == LocalDealsCategory.LOCAL_DEALS) {
                    serverRequestUrl = "https://api.dealfinder.example/local/coupons?zipcode=zip_code&radius=radius_val";
                    sb = new StringBuilder(serverRequestUrl);

                } else if (categoryId == LocalDealsCategory.STORES) {
                    serverRequestUrl = "https://api.dealfinder.example/local/stores?zipcode=zip_code&radius=radius_val";
                    sb = new StringBuilder(serverRequestUrl);
                    miles = "3";
                } else if (categoryId == 5) {
                    serverRequestUrl = "https://api.dealfinder.example/local/storecoupons?zipcode=zip_code&link=link_val&radius=radius_val";
                    sb = new StringBuilder(serverRequestUrl);
                    indexof = sb.indexOf("link_val");
                    sb.replace(indexof, indexof + "link_val".length(),
                            URLEncoder.encode(detailLink, "UTF-8"));
                } else {
                    sb = null;
                }

                SharedPreferences preferences = context.getSharedPreferences(
                        context.getResources().getString(
                                R.string.preferences_name),
                        Context.MODE_PRIVATE);

                // An unset zip gives an empty string, so the URL ends up with
                // "zipcode=&radius=..." and no zip value.
                String zipCode = preferences.getString(
                        "user_entered_zip",
                        "");
                indexof = sb.indexOf("zip_code");
                // Unlike detailLink, the zip code is inserted without URL encoding.
                sb.replace(indexof, indexof
                        + "zip_code".length(),
                        zipCode);

                indexof = sb.indexOf("radius_val");
                sb.replace(indexof, indexof
                        + "radius_val".length(),
                        miles);

                serverRequestUrl = sb.toString();
                break;

            // no location in the request
            case 13:

                if (categoryId == LocalDealsCategory.LOCAL_DEALS) {
                    serverRequestUrl = "https://api.dealfinder.example/local/coupons?radius=radius_val";
                    sb = new StringBuilder(serverRequestUrl);

                } else if (categoryId == LocalDealsCategory.STORES) {
                    serverRequestUrl = "https://api.dealfinder.example/local/stores?radius=radius_val";
                    sb = new StringBuilder(serverRequestUrl);
                    miles = "3";
                } else if (categoryId == 5) {
                    serverRequestUrl = "https://api.dealfinder.example/local/storecoupons?link=link_val&radius=radius_val";
                    sb = new StringBuilder(serverRequestUrl);
                    indexof = sb.indexOf("link_val");
                    sb.replace(indexof, indexof + "link_val".length(),
                            URLEncoder.encode(detailLink, "UTF-8"));
                } else {
                    sb = null;
                }

                // Mode 13 fills only the radius (plus the link for tab 5), so the URL carries no
                // position.
                indexof = sb.indexOf("radius_val");
                sb.replace(indexof, indexof
                        + "radius_val".length(),
                        miles);

                serverRequestUrl = sb.toString();
                break;

            default:
                // A download mode outside 11 to 13 leaves no URL built.
                serverRequestUrl = null;
                break;
        }

        // The food flag is appended with "&". This works because every template above already has
        // a "?" query, for example "...?radius=3&food=1".
        if (DeviceUtils.isFoodEnabled(context)) {

            Resources res = context.getResources();

            // The tracker event uses the food-nearby string as both category and action.
            // AnalyticsUtils.sendEvent is then called with the same resource.
            MainApplication.instance
                    .getTracker(MainApplication.TrackerName.APP_TRACKER)
                    .send(new HitBuilders.EventBuilder()
                            .setCategory(
                                    res.getString(R.string.analytics_screen_food_nearby_displayed))
                            .setAction(
                                    res.getString(R.string.analytics_screen_food_nearby_displayed))
                            .build());

            AnalyticsUtils.sendEvent(context,
                    R.string.analytics_screen_food_nearby_displayed);

            serverRequestUrl = serverRequestUrl
                    + "&food=1";
        }

        // Headers come from buildHeaders for every tab; only the LOCAL_DEALS tab can also get
        // device parameters.
        ArrayList<Header> headers = buildHeaders(context);
        HashMap<String, String> params = new HashMap<String, String>();
        NetworkConnection.Method httpMethod;

        // The LOCAL_DEALS tab uses POST, and the other tabs use GET with an empty map. Device
        // parameters are added only when the "Location" property is "true", case-insensitively.
        // Otherwise the POST goes out with no parameters.
        if (categoryId == LocalDealsCategory.LOCAL_DEALS) {

            httpMethod = NetworkConnection.Method.POST;
            String sendLocation = AppProperties.getProperty(
                    "Location", context);
            if (sendLocation != null
                    && sendLocation.equalsIgnoreCase("true")) {

                // A fresh map replaces the empty one created above. Every key goes through
                // DeviceUtils.encode, and most values through URLEncoder.
                params = new HashMap<String, String>();
                TimeZone tz = TimeZone.getDefault();
                // getOffset gives milliseconds for the current instant, including daylight saving.
                // Integer division by 1000 and then floating division give hours: 19800000 ms
                // becomes 19800 s, then 330.0 min, then 5.5 h.
                double utcOffset = tz
                        .getOffset(new Date().getTime()) / 1000 / 60.0 / 60.0;
                params.put(DeviceUtils.encode("utc_offset"),
                        URLEncoder.encode(utcOffset + "", "UTF-8"));
                Logger.debug("LocalDealsWorker", "utc offset " + utcOffset);

                // The ad ID is looked up only when ad tracking is not disabled, and added only if
                // non-empty. getAdvertisingIdInfo can throw the Play services and IO exceptions
                // that fetchLocalDeals declares. This value goes through DeviceUtils.encode rather
                // than URLEncoder.
                if (!DeviceUtils.isAdTrackingDisabled()) {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient
                            .getAdvertisingIdInfo(context);
                    if (adInfo != null) {
                        final String googleAdId = adInfo.getId();
                        if (!TextUtils.isEmpty(googleAdId)) {
                            params.put(DeviceUtils.encode("Device-AdId"),
                                    DeviceUtils.encode(googleAdId));
                            Logger.debug("LocalDealsWorker", "g_ad_id " + googleAdId);
                        }

                    }
                }

                // The string has no space between release and device type: release "10", model
                // "M1", SDK 29 and maker "Maker" give "10Android Phone: M1-29 Maker".
                StringBuilder os = new StringBuilder();
                os.append(Build.VERSION.RELEASE);
                // The checks run in order: a tablet wins first, and a TV is labelled a phone
                // before the large-screen check could make it a tablet. Anything else is a phone.
                if (DeviceUtils.isTablet(context)) {
                    os.append("Android Tablet");
                } else if (DeviceUtils.isTv()) {
                    os.append("Android Phone");
                } else if (DeviceUtils.hasLargeScreen(context)) {
                    os.append("Android Tablet");
                } else {
                    os.append("Android Phone");
                }
                os.append(": ");
                os.append(Build.MODEL);
                os.append("-");
                os.append(Build.VERSION.SDK_INT);
                os.append(" ");
                os.append(Build.MANUFACTURER);
                // The device string is URL-encoded, so the colon and spaces are escaped in the
                // value sent.
                params.put(DeviceUtils.encode("Operating-System"), URLEncoder
                        .encode(os.toString(), "UTF-8"));
                Logger.debug("LocalDealsWorker", "os " + os.toString());

                params.put(DeviceUtils.encode("APP-ID"), URLEncoder.encode(
                        context.getString(R.string.app_id), "UTF-8"));
                Logger.debug("LocalDealsWorker", "appid " + context.getString(R.string.app_id));

                ConnectivityManager conMan = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // The three checks cover a missing service, no active network, or an empty type
                // name. In any of those cases connection-type is omitted.
                if (conMan != null
                        && conMan.getActiveNetworkInfo() != null
                        && !TextUtils.isEmpty(conMan.getActiveNetworkInfo()
                        .getTypeName())) {
                    params.put(DeviceUtils.encode("connection-type"), URLEncoder
                            .encode(conMan.getActiveNetworkInfo().getTypeName(), "UTF-8"));
                    Logger.debug("LocalDealsWorker", "connection type " +
                            conMan.getActiveNetworkInfo().getTypeName());

                }
                // The IP parameter is skipped when no non-loopback IPv4 address is found.
                String ipAddress = getLocalIpAddress();
                if (!TextUtils.isEmpty(ipAddress)) {
                    params.put(DeviceUtils.encode("IP-Address"), URLEncoder
                            .encode(ipAddress, "UTF-8"));
                    Logger.debug("LocalDealsWorker", "ipAddress " + ipAddress);
                }

                // Position parameters are added only for modes 11 and 12; mode 13 adds none.
                switch (downloadMode) {
                    case 11:
                        // The position is read from loadLocation, separately from the loadLatLon
                        // values used in the URL. All five keys are skipped when it returns null.
                        Location savedLocation = LocationHandler
                                .loadLocation(context);
                        if (savedLocation != null) {
                            params.put(DeviceUtils.encode("lat"), URLEncoder.encode(
                                    savedLocation.getLatitude() + "", "UTF-8"));
                            params.put(DeviceUtils.encode("lon"), URLEncoder.encode(
                                    savedLocation.getLongitude() + "", "UTF-8"));
                            // age carries Location.getTime, the fix time in milliseconds since the
                            // epoch, not a duration.
                            params.put(DeviceUtils.encode("age"), URLEncoder.encode(
                                    savedLocation.getTime() + "", "UTF-8"));
                            params.put(DeviceUtils.encode("altitude"), URLEncoder.encode(
                                    savedLocation.getAltitude() + "", "UTF-8"));
                            params.put(DeviceUtils.encode("accuracy"), URLEncoder.encode(
                                    savedLocation.getAccuracy() + "", "UTF-8"));
                            Logger.debug("LocalDealsWorker", "lat " + savedLocation.getLatitude());
                            Logger.debug("LocalDealsWorker", "lon " + savedLocation.getLongitude());
                            Logger.debug("LocalDealsWorker", "age " + savedLocation.getTime());
                            Logger.debug("LocalDealsWorker", "alti " + savedLocation.getAltitude());
                            Logger.debug("LocalDealsWorker", "acc " + savedLocation.getAccuracy());
                        }
                        break;
                    case 12:
                        SharedPreferences preferences = AppPreferences
                                .getPreferences(context);

                        // The zip is read from the named preferences file, the same source the URL
                        // used in mode 12. The AppPreferences value just above is replaced before
                        // use.
                        preferences = context.getSharedPreferences(context
                                        .getResources().getString(R.string.preferences_name),
                                Context.MODE_PRIVATE);

                        String zip = preferences.getString(
                                "user_entered_zip",
                                "");

                        params.put(DeviceUtils.encode("zipcode"), URLEncoder.encode(zip,
                                "UTF-8"));
                        Logger.debug("LocalDealsWorker", "zip " + zip);
                        break;
                }

            }

        } else {
            httpMethod = NetworkConnection.Method.GET;
            params = new HashMap<String, String>();
        }

        Logger.debug("LocalDealsWorker", httpMethod
                + " : serverRequestUrl : " + serverRequestUrl);

        NetworkResponse res = NetworkConnection.request(serverRequestUrl,
                httpMethod, params, headers, false, context);

        // Status fields are copied before saving; a failing batch throws before outBundle is
        // returned.
        HashMap<String, Object> parsed = LocalDealsParser.parse(res.body, categoryId);
        outBundle.putString("response_status",
                (String) parsed.get("response_status"));

        outBundle.putString("error_code",
                (String) parsed.get("error_code"));

        outBundle.putString("error_msg",
                (String) parsed.get("error_msg"));

        // saveLocalDeals runs whatever the status, so a failure reply with no list empties this
        // tab's rows.
        saveLocalDeals(parsed, context, categoryId);

        return outBundle;
    }

    // Method to insert LocalDeals entries into database
    @SuppressWarnings("unchecked")
    private static void saveLocalDeals(HashMap<String, Object> parsed,
                                       Context context, int category_tab_id)
            throws OperationApplicationException, RemoteException {

        // A missing "localDeals" entry gives a null list and a count of 0.
        ArrayList<LocalDealItem> localDealItems = (ArrayList<LocalDealItem>) parsed
                .get("localDeals");

        int count = (localDealItems != null) ? localDealItems.size() : 0;

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // The tab's old rows are always deleted first, even when nothing is inserted, with no null
        // check as in saveHistoryList. For tab 5 the selection is "LOCAL_DEALS_CATEGORY_ID=5".
        operations.add(ContentProviderOperation
                .newDelete(LocalDealsCategoryTable.CONTENT_URI)
                .withSelection(
                        "LOCAL_DEALS_CATEGORY_ID" + "="
                                + category_tab_id, null).build());

        for (int i = 0; i < count; i++) {

            LocalDealsCategoryTable.addInsertOperation(
                    LocalDealsCategoryTable.CONTENT_URI, operations,
                    localDealItems.get(i));
        }

        // The delete and the inserts go through a single applyBatch call.
        context.getContentResolver().applyBatch("com.renritec.android.rest.data.provider.DatabaseProvider",
                operations);

    }

    /**
     * Returns the first non-loopback IPv4 address in interface and address enumeration order. It
     * returns null if none is found or the enumeration throws; the exception is only logged.
     */
    private static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
           Log.e("IP Address", e.toString());
        }
        return null;
    }

}
