package com.renritec.android.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** What the tests need of the device beyond Robolectric: run started services, wait for results. */
public final class AppServices {

    private static int startId;

    private AppServices() {
    }

    /** Under Robolectric startService() only records the intent: run each recorded one. Returns how many. */
    public static int runStartedServices() throws ClassNotFoundException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int n = 0;
        for (Intent intent; (intent = app.getNextStartedService()) != null; n++) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
        }
        return n;
    }

    /** The main looper is paused: posts from worker threads run only while the test idles it. */
    public static void idleMainLooperUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no result within " + timeoutMillis + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the services the app starts, and the main looper, until done holds (requests that chain). */
    public static void settle(BooleanSupplier done, long timeoutMillis) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        do {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no result within " + timeoutMillis + " ms");
            }
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (!done.getAsBoolean());
    }
}
