package com.renritec.android.rest.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.renritec.android.R;
import com.renritec.android.rest.data.requestmanager.RequestListener;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.stubs.server.StandInServer;
import com.renritec.android.test.AppServices;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToIntFunction;

import org.robolectric.RuntimeEnvironment;

/**
 * A request as a screen makes it: RequestManager.requestX(bundle) with a listener registered, the
 * started WorkerService run, the main looper idled until the listener has the result. Each test
 * has its own subscriber secret, so that the stand-in server keeps its user apart from other runs.
 */
final class WorkerCalls implements RequestListener {

    static final String ERROR = "com.renritec.android.rest.renritec.extras.error";

    final Context context = RuntimeEnvironment.getApplication();
    final String secret = UUID.randomUUID().toString().replace("-", "");
    private final Map<Integer, Bundle> results = new HashMap<Integer, Bundle>();
    private final Map<Integer, Integer> codes = new HashMap<Integer, Integer>();
    private final RequestManager manager;
    int lastCode;

    WorkerCalls() throws Exception {
        // the server may have been another test run's, which has ended since
        StandInServer.ensureRunning();
        // The manager is a singleton bound to the first application; each test has a new one.
        Field instance = RequestManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = RequestManager.getInstance(context);
        manager.addListener(this);
        // as in a new process, no device id is kept from another test's registration
        SubscriberRegistrationWorker.cachedDeviceId = null;
        prefs().edit().putString("USER_SECRET_ID", secret).commit();
    }

    SharedPreferences prefs() {
        return context.getSharedPreferences(context.getString(R.string.preferences_name), Context.MODE_PRIVATE);
    }

    @Override
    public void onResult(int requestId, int resultCode, Bundle resultData) {
        codes.put(requestId, resultCode);
        results.put(requestId, resultData);
    }

    /** The call as a device the server does not know (no subscriber secret) makes it. */
    Bundle unregistered(ToIntFunction<RequestManager> request) throws Exception {
        prefs().edit().remove("USER_SECRET_ID").commit();
        try {
            return call(request);
        } finally {
            prefs().edit().putString("USER_SECRET_ID", secret).commit();
        }
    }

    /** The result bundle; its code (0, or -1 with ERROR) is left in lastCode. */
    Bundle call(ToIntFunction<RequestManager> request) throws Exception {
        final int id = request.applyAsInt(manager);
        AppServices.runStartedServices();
        AppServices.idleMainLooperUntil(() -> results.containsKey(id), 20000);
        lastCode = codes.remove(id);
        return results.remove(id);
    }

    static Bundle bundle(Object... keysAndValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof Byte) {
                b.putByte(key, (Byte) value);
            } else if (value instanceof Integer) {
                b.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                b.putBoolean(key, (Boolean) value);
            } else {
                b.putString(key, (String) value);
            }
        }
        return b;
    }

    /** One column of the rows selected, in the order given. */
    List<String> column(Uri uri, String column, String selection, String order) {
        List<String> values = new ArrayList<String>();
        Cursor c = context.getContentResolver().query(uri, new String[] {column}, selection, null, order);
        try {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return values;
    }

    void fault(String path, String kind) throws Exception {
        StandInServer.fault(secret, path, kind);
    }

    /** Ends this test's server switches. */
    void close() throws Exception {
        StandInServer.fault(secret, "", "");
    }
}
