package com.renritec.android.rest.network;

import android.content.Context;

import com.renritec.android.rest.exception.ConnectionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends one request to the server and returns the body of its answer. A request that cannot be
 * sent, or that gets no 2xx status, throws the unchecked ConnectionException.
 * <p>
 * The map argument is read as the callers fill it: when extraHeaders is true its entries are
 * further http headers (BaseWorker.putHeader); when false they are form parameters, keys and
 * values already URL-encoded, sent as the body of a POST or PUT.
 */
public final class NetworkConnection {

    public enum Method {
        GET, POST, PUT, DELETE
    }

    private NetworkConnection() {
    }

    public static NetworkResponse request(String url, Method method, HashMap<String, String> map,
            ArrayList<Header> headers, boolean extraHeaders, Context context) {
        return request(url, method, map, headers, extraHeaders, null, false, context);
    }

    /**
     * @param body text sent as the request body (JSON or a form string), or null
     * @param unusedFlag every caller passes false; the code gives it no meaning, so it is not read
     */
    public static NetworkResponse request(String url, Method method, HashMap<String, String> map,
            ArrayList<Header> headers, boolean extraHeaders, String body, boolean unusedFlag,
            Context context) {
        if (url == null) {
            throw new ConnectionException("No request url");
        }
        HttpRequestBase request;
        switch (method) {
        case POST:
            request = new HttpPost(url);
            break;
        case PUT:
            request = new HttpPut(url);
            break;
        case DELETE:
            request = new HttpDelete(url);
            break;
        default:
            request = new HttpGet(url);
            break;
        }
        if (headers != null) {
            for (Header header : headers) {
                request.addHeader(header);
            }
        }
        if (map != null && extraHeaders) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        } else if (map != null && !map.isEmpty() && body == null) {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (form.length() > 0)
                    form.append("&");
                form.append(entry.getKey()).append("=").append(entry.getValue());
            }
            body = form.toString();
        }
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            if (body != null && request instanceof HttpEntityEnclosingRequestBase) {
                StringEntity entity = new StringEntity(body, "UTF-8");
                // A JSON object or list goes as JSON, any other text as a form.
                entity.setContentType(body.startsWith("{") || body.startsWith("[")
                        ? "application/json; charset=UTF-8"
                        : "application/x-www-form-urlencoded; charset=UTF-8");
                ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
            }
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            String text = response.getEntity() != null
                    ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
            if (status < 200 || status > 299) {
                throw new ConnectionException("Invalid response from server: "
                        + response.getStatusLine());
            }
            return new NetworkResponse(text);
        } catch (IOException e) {
            throw new ConnectionException(e.toString(), e);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
