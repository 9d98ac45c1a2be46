/*
 * Handles two account calls selected by the byte "janrainworkermode". Mode 1 registers the
 * signed-in user by sending stored sign-in values as extra request headers in a POST, and mode 2
 * asks the server to delete the account. Both parse the reply and copy status, error code and
 * message into the returned bundle. Only a successful registration writes back to preferences, and
 * any other mode throws URISyntaxException.
 */
package com.renritec.android.rest.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.network.NetworkConnection;
import com.renritec.android.rest.network.NetworkResponse;
import com.renritec.android.rest.parser.UserParser;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

public final class JanrainWorker extends BaseWorker {

    /**
     * Static and overwritten at the start of each call; a missing key reads as 0 and hits the
     * default branch.
     */
    private static byte workerMode;
    static String pendingData = null;

    public static Bundle syncJanrain(Context context, Bundle inBundle)
            throws URISyntaxException, JSONException {
        workerMode = inBundle.getByte("janrainworkermode");
        String registerUrl = "https://api.dealfinder.example/register/user";
        String deleteUrl = "https://api.dealfinder.example/account/delete";
        NetworkConnection.Method httpMethodPost = NetworkConnection.Method.POST;
        NetworkConnection.Method httpMethodDelete = NetworkConnection.Method.DELETE;
        Bundle outBundle = new Bundle();
        switch (workerMode) {

            // register the signed-in user
            case 1:
                ArrayList<Header> headers = buildHeaders(context);
                // Order matters: clearHeaders runs before the putHeader calls that fill
                // extraHeaders for this request.
                clearHeaders();

                SharedPreferences preferences = AppPreferences
                        .getPreferences(context);
                // Missing preferences default to empty strings, so putHeader always receives
                // non-null values, which are empty when nothing is stored.
                String email = preferences.getString(
                        "JANRAIN_VERIFIED_EMAIL",
                        "");
                String userId = preferences.getString(
                        "JANRAIN_IDENTIFIRE",
                        "");
                String loginAccType = preferences.getString(
                        "JANRAIN_PROVIDER_NAME",
                        "");
                String accessToken = preferences.getString(
                        "JANRAIN_TOKEN",
                        "");

                putHeader("email", email);
                putHeader("userId", userId);
                putHeader("loginAcctType", loginAccType);
                putHeader("accesstoken", accessToken);

                // Unlike mode 2, this request passes extraHeaders as well as the built headers.
                NetworkResponse res = NetworkConnection.request(registerUrl,
                        httpMethodPost, extraHeaders, headers, true, null, false,
                        context);

                HashMap<String, Object> parsed = UserParser
                        .parseRegister(res.body);
                String status = (String) parsed
                        .get("response_status");

                outBundle.putString("response_status", status);
                outBundle.putString("error_code",
                        (String) parsed.get("error_code"));
                outBundle.putString("error_msg",
                        (String) parsed.get("error_msg"));

                // Any status other than success, matched case-insensitively, leaves preferences
                // unchanged. On success, the Boolean cast needs "is_existing_user" in the parsed
                // map.
                if (status.equalsIgnoreCase("Success")) {
                    // All three values go through one editor and one commit, and enable_ALERT is
                    // set to true on every successful registration.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("JANRAIN_LOGIN_ID",
                            (String) parsed.get("user_login_id"));
                    editor.putBoolean("JANRAIN_IS_EXISTING_USER",
                            (Boolean) parsed.get("is_existing_user"));
                    editor.putBoolean("enable_ALERT", true);
                    editor.commit();

                }
                break;

            // delete the user's account
            case 2:

                ArrayList<Header> headerList = buildHeaders(context);
                clearHeaders();
                // res, parsed and status are declared in case 1 but are scoped to the whole
                // switch, so case 2 assigns them fresh. This request sends no extra headers.
                res = NetworkConnection.request(deleteUrl, httpMethodDelete,
                        null, headerList, true, null, false, context);

                // Nothing in local preferences is changed here; the caller gets only the parsed
                // status fields.
                parsed = UserParser.parseDelete(res.body);
                status = (String) parsed
                        .get("response_status");

                outBundle.putString("response_status", status);
                outBundle.putString("error_code",
                        (String) parsed.get("error_code"));
                outBundle.putString("error_msg",
                        (String) parsed.get("error_msg"));
                break;
            default:
                throw new URISyntaxException("Worker mode not set.",
                        "DealFinder: The caller for this method has not set the"
                                + "worker mode.");
        }
        return outBundle;
    }
}
