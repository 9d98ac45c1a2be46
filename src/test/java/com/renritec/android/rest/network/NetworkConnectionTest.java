/*
 * Calls NetworkConnection.request over HTTP against the StandInServer, which startServer makes
 * sure is running once for the whole class. The tests cover a GET whose answer depends on a
 * request header, a POST whose JSON body shapes the reply, and two cases that must surface as
 * ConnectionException: a 400 status, and a port where nothing listens. Assertions read the
 * response body as JSON.
 */
package com.renritec.android.rest.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.renritec.android.R;
import com.renritec.android.rest.exception.ConnectionException;
import com.renritec.android.rest.network.NetworkConnection.Method;
import com.renritec.android.stubs.server.StandInServer;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnectionTest {

    private static final String SHORTENER =
            "https://www.googleapis.com/urlshortener/v1/url?fields=id%2ClongUrl&key=YOUR_API_KEY";

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.ensureRunning();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the value of the first entry in the "properties" array whose title matches, or null
     * when none matches. getJSONArray throws if the array is missing.
     */
    private static String property(JSONObject config, String title) throws Exception {
        JSONArray properties = config.getJSONArray("properties");
        for (int i = 0; i < properties.length(); i++) {
            if (properties.getJSONObject(i).getString("title").equals(title)) {
                return properties.getJSONObject(i).getString("value");
            }
        }
        return null;
    }

    @Test
    public void getSendsTheHeaderList() throws Exception {
        String config = context().getString(R.string.get_app_configuration_url);
        ArrayList<Header> headers = new ArrayList<Header>();
        // This header is the only difference between the two requests, so the differing adDealList
        // values show that request sent the header list.
        headers.add(new BasicHeader("Platform-Id", "1.0 15 Android Tablet"));
        JSONObject tablet = new JSONObject(
                NetworkConnection.request(config, Method.GET, null, headers, false, context()).body);
        JSONObject phone = new JSONObject(NetworkConnection.request(config, Method.GET, null,
                new ArrayList<Header>(), false, context()).body);

        assertEquals("Success", tablet.getString("response_status"));
        assertEquals("true", property(tablet, "adDealList"));
        assertEquals("false", property(phone, "adDealList"));
    }

    @Test
    public void postSendsTheBody() throws Exception {
        String longUrl = "https://www.dealsite.example/?post_type=deals&p=42";
        // This overload takes two more arguments before the context: a true flag and the body
        // text. JSONObject.quote escapes the URL into a JSON string literal.
        NetworkResponse response = NetworkConnection.request(SHORTENER, Method.POST, null,
                new ArrayList<Header>(), true, "{\"longUrl\":" + JSONObject.quote(longUrl) + "}", false,
                context());

        JSONObject json = new JSONObject(response.body);
        assertEquals(longUrl, json.getString("longUrl"));
        assertTrue(json.getString("id"), json.getString("id").startsWith("https://goo.gl/"));
    }

    @Test
    public void statusOutside2xxIsAConnectionFailure() {
        try {
            // A body without longUrl is answered with a 400, and request must throw rather than
            // return that error body.
            NetworkConnection.request(SHORTENER, Method.POST, null, new ArrayList<Header>(), true, "{}",
                    false, context());
            fail("400 accepted");
        } catch (ConnectionException e) {
            // The exception message must carry the status code.
            assertTrue(e.getMessage(), e.getMessage().contains("400"));
        }
    }

    /**
     * Passes only if request throws ConnectionException; any other outcome fails the test.
     */
    @Test(expected = ConnectionException.class)
    public void nothingListeningIsAConnectionFailure() {
        // a name of the hosts file (127.0.0.1), on a port where no server listens
        NetworkConnection.request("https://api.shop.example:1/hints?text=tv", Method.GET, null,
                new ArrayList<Header>(), false, context());
    }
}
