/*
 * Downloads the filter-rule JSON with a GET and stores the raw body in the app's named
 * preferences. A fetch time is recorded only when the parsed reply reports success. The stored
 * JSON is replaced on every call whatever the status, and the returned bundle is always empty.
 */
package com.renritec.android.rest.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.renritec.android.R;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.network.NetworkConnection;
import com.renritec.android.rest.network.NetworkResponse;
import com.renritec.android.rest.parser.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

public final class FilterRuleWorker extends BaseWorker {

    static String cachedFilterRules = null;

    public static Bundle fetchFilterRules(Context context) throws JSONException {

        Bundle outBundle = new Bundle();
        String filterRuleUrl = "https://www.dealfinder.example/Filter_Rule.json";

        ArrayList<Header> headers = buildHeaders(context);
        // clearHeaders is called between buildHeaders and the request that passes extraHeaders,
        // and nothing is put back in between.
        clearHeaders();

        NetworkResponse res = NetworkConnection.request(filterRuleUrl,
                NetworkConnection.Method.GET, extraHeaders, headers, true,
                null, false, context);
        Logger.debug("FilterRuleWorker", "Url is : "+filterRuleUrl);
        Logger.info("FilterRuleWorker", "Response is : "+res.body);
        SharedPreferences preferences = context.getSharedPreferences(context
                .getResources().getString(R.string.preferences_name),
                Context.MODE_PRIVATE);

        preferences.edit().remove("FILTER_RULE_JSON_DATA").commit();
        // The body is saved before it is parsed, so a failure reply still overwrites the stored
        // rules. Only TIME_STAMP_FILTER_RULE marks a successful fetch.
        preferences.edit().putString("FILTER_RULE_JSON_DATA", res.body).commit();

        HashMap<String, Object> parsed = ResponseParser.parse(res.body);

        // The status match is case-insensitive, so "success" or "SUCCESS" also sets the timestamp.
        if (parsed.get("response_status")
                .toString().equalsIgnoreCase("Success")) {

            preferences.edit()
                    .putLong("TIME_STAMP_FILTER_RULE",
                            System.currentTimeMillis()).commit();
        }

        return outBundle;
    }
}
