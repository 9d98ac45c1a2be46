package com.renritec.android.rest.log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Writes one value into a request body: as a JSON literal (a quoted, escaped string, or null)
 * when json is true, as a URL-encoded form value (null gives "") when json is false.
 */
public final class JsonValues {

    private JsonValues() {
    }

    public static String encodeValue(String value, boolean json) {
        if (json) {
            return value == null ? "null" : JSONObject.quote(value);
        }
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
