package com.renritec.android.rest.network;

/**
 * The answer of one server call: the response body as text, never null.
 */
public final class NetworkResponse {

    public String body;

    public NetworkResponse(String body) {
        this.body = body;
    }
}
