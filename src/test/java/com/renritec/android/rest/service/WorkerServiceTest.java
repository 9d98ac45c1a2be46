/*
 * Each test adds a RequestListener to the manager from RequestManager.getInstance and asks for the
 * app configuration. It then runs whatever services that started, using
 * AppServices.runStartedServices, and idles the main looper until its condition on the listener's
 * counters holds or the 10000 limit passes. The checks cover the stored configuration, one start
 * for identical pending requests, and delivery to the other listeners when one removes itself
 * during dispatch.
 */
package com.renritec.android.rest.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.renritec.android.rest.data.requestmanager.RequestListener;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.stubs.server.StandInServer;
import com.renritec.android.test.AppServices;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A request through RequestManager, WorkerService, a worker and its parser, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WorkerServiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.ensureRunning();
    }

    @Test
    public void appConfigurationRequestStoresThePhonesProperties() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // MIN_VALUE marks that no result has arrived yet; the wait below ends as soon as any
        // result code replaces it.
        final int[] resultCode = {Integer.MIN_VALUE};
        RequestManager requestManager = RequestManager.getInstance(context);
        RequestListener listener = new RequestListener() {
            @Override
            public void onResult(int requestId, int code, Bundle resultData) {
                resultCode[0] = code;
            }
        };
        requestManager.addListener(listener);
        requestManager.requestAppConfiguration();
        AppServices.runStartedServices();
        // onResult is dispatched on the main looper, so the looper must be idled for the listener
        // to run at all.
        AppServices.idleMainLooperUntil(() -> resultCode[0] != Integer.MIN_VALUE, 10000);

        SharedPreferences preferences = AppPreferences.getPreferences(context);
        Map<String, String> stored = new HashMap<String, String>();
        // Properties are stored as a count plus numbered title and value keys. They are rebuilt
        // into a map so the checks do not depend on their order.
        for (int i = 0; i < preferences.getInt("app_property_count", 0); i++) {
            stored.put(preferences.getString("app_property_title" + i, null),
                    preferences.getString("app_property_value" + i, null));
        }
        assertEquals(0, resultCode[0]);
        assertEquals("true", stored.get("Location"));
        // "false" is the adDealList value the configuration returned in NetworkConnectionTest for
        // the request sent without the tablet header.
        assertEquals("false", stored.get("adDealList"));
    }

    @Test
    public void anIdenticalPendingRequestIsStartedOnce() throws Exception {
        final int[] results = {0};
        RequestManager requestManager = RequestManager.getInstance(RuntimeEnvironment.getApplication());
        RequestListener listener = new RequestListener() {
            @Override
            public void onResult(int requestId, int code, Bundle resultData) {
                results[0]++;
            }
        };
        requestManager.addListener(listener);
        int requestId = requestManager.requestAppConfiguration();
        // While the first request is still pending, an identical second one returns the same id,
        // and the next line requires that only one service was started.
        assertEquals(requestId, requestManager.requestAppConfiguration());
        assertEquals(1, AppServices.runStartedServices());
        AppServices.idleMainLooperUntil(() -> results[0] == 1, 10000);
    }

    @Test
    public void aListenerThatLeavesOnItsResultLetsTheNextOneHearIt() throws Exception {
        final int[] results = {0};
        final RequestManager requestManager = RequestManager.getInstance(RuntimeEnvironment.getApplication());
        RequestListener leaving = new RequestListener() {
            @Override
            public void onResult(int requestId, int code, Bundle resultData) {
                // The listener removes itself while the result is being dispatched. The manager
                // must still reach the listener added after it, which the wait on the staying
                // listener's count confirms.
                requestManager.removeListener(this);
            }
        };
        RequestListener staying = new RequestListener() {
            @Override
            public void onResult(int requestId, int code, Bundle resultData) {
                results[0]++;
            }
        };
        requestManager.addListener(leaving);
        requestManager.addListener(staying);
        requestManager.requestAppConfiguration();
        AppServices.runStartedServices();
        AppServices.idleMainLooperUntil(() -> results[0] == 1, 10000);
    }
}
