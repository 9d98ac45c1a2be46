package com.renritec.android.rest.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;

import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.network.NetworkConnection;
import com.renritec.android.rest.network.NetworkConnection.Method;
import com.renritec.android.rest.network.NetworkResponse;
import com.renritec.android.rest.parser.SubscriberParser;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * This class performs the necessary tasks to process the /register/subscriber
 * @see {@link BaseWorker}, SubscriberParser
 */

public final class SubscriberRegistrationWorker extends BaseWorker
{
    static String cachedDeviceId = null;

    /**
     * @param context : The context
     * @return {@link Bundle}
     * @throws JSONException
     */
    public static Bundle registerSubscriber(Context context) throws JSONException
    {
        Bundle status = new Bundle();
        // headerList is taken before clearHeaders and putHeader touch the extra headers, which are
        // passed as a separate argument below.
        ArrayList<Header> headerList = buildHeaders(context);
        clearHeaders();

        final String INVALID_ANDROID_ID = "9774d56d682e549c";
        // ANDROID_ID may be null. That case is handled by the fallback below.
        String device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Fall back to a random id when the Android id is missing, too short or the fixed value above
        if(device_id == null || device_id.equals(INVALID_ANDROID_ID) || device_id.length() < 15)
        {
            // 64 random bits in hex give at most 16 digits, and fewer when leading bits are zero:
            // any value below 2^60 gives 15 or fewer. It is kept in cachedDeviceId, so the calls
            // of one process send the same id.
            if (cachedDeviceId == null)
            {
                SecureRandom random = new SecureRandom();
                cachedDeviceId = new BigInteger(64, random).toString(16);
            }
            device_id = cachedDeviceId;
        }

        putHeader("deviceID", device_id);
        putHeader("platformID", platformId);

        // Make a connection, get the response and perform parsing
        NetworkResponse response = NetworkConnection.request("https://api.shop.example/register/subscriber",
                Method.POST, extraHeaders, headerList, true, null, false, context);
        HashMap<String, Object> registerationResult = SubscriberParser.parse(response.body);
        String response_status = (String) registerationResult.get("response_status"); 
        status.putString("response_status", response_status);
        status.putString("error_code", (String) registerationResult.get("error_code"));
        status.putString("error_msg", (String) registerationResult.get("error_msg"));

        // Ignores case. A null response_status throws NullPointerException.
        if (response_status.equalsIgnoreCase("Success"))
        {
            SharedPreferences settings = AppPreferences.getPreferences(context);

            SharedPreferences.Editor editor = settings.edit();
            // Written only on success, so a failure leaves any earlier USER_SECRET_ID as it was.
            // commit writes before returning.
            editor.putString("USER_SECRET_ID", (String) registerationResult.get("user_secret_id"));
            editor.commit();
        }

        return status;
    }
}
