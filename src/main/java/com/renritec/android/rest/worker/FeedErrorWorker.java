/*
 * Reports a feed error to the server: the caller's "feed_error_data" string is URL-encoded,
 * spliced into a fixed GET URL in place of its placeholder, and sent with the headers from
 * buildHeaders. The response is not read, and callers get null back.
 */
package com.renritec.android.rest.worker;

import android.content.Context;
import android.os.Bundle;

import com.renritec.android.rest.network.NetworkConnection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;

public final class FeedErrorWorker extends BaseWorker {

    public static Bundle sendFeedError(Context context, Bundle inBundle)
            throws UnsupportedEncodingException {
        Bundle outBundle = null;
        // URLEncoder.encode throws NullPointerException when the bundle has no "feed_error_data".
        // For example, "a b&c" goes into the URL as "a+b%26c".
        String errorData = URLEncoder.encode(
                inBundle.getString("feed_error_data"), "UTF-8");
        String serverRequestUrl = "https://www.dealfinder.example/apperror.php?id=1&data=feed_error_data";
        StringBuilder sb = new StringBuilder(serverRequestUrl);
        int index = sb.indexOf("feed_error_data");
        sb.replace(index, index + "feed_error_data".length(),
                errorData);

        serverRequestUrl = sb.toString();
        ArrayList<Header> headers = buildHeaders(context);
        NetworkConnection.request(serverRequestUrl,
                NetworkConnection.Method.GET, null, headers, false, context);

        return outBundle;
    }
}
