package com.renritec.android;

import android.content.Context;

import com.renritec.android.rest.exception.ConnectionException;
import com.renritec.android.rest.network.NetworkConnection;
import com.renritec.android.rest.network.NetworkResponse;
import com.renritec.android.rest.parser.ResponseParser;
import com.renritec.android.rest.util.DeviceUtils;
import com.renritec.android.rest.worker.BaseWorker;

import org.json.JSONException;

/**
 * The push server's record of this device's GCM registration.
 */
public final class RegistrationUtil {

    private RegistrationUtil() {
    }

    /**
     * Asks the push server whether it holds regId for this user (the request carries the app's
     * headers, secretId among them). It blocks, so it runs off the main thread. When the server
     * cannot be reached or its reply cannot be read, the registration is taken as held, so that
     * nothing is undone on missing information.
     */
    public static boolean isRegistered(Context context, String regId) {
        try {
            NetworkResponse response = NetworkConnection.request(
                    "https://api.deals.example/register/pushNotification?regId="
                    + DeviceUtils.encode(regId), NetworkConnection.Method.GET, null,
                    BaseWorker.buildHeaders(context), false, context);
            String status = (String) ResponseParser.parse(response.body).get("response_status");
            return "Success".equalsIgnoreCase(status);
        } catch (ConnectionException e) {
            return true;
        } catch (JSONException e) {
            return true;
        }
    }
}
