/*
 * Gives worker services one way to report a request's outcome. Every helper funnels into
 * sendResult, which finds the ResultReceiver in the intent and sends result code 0 for success or
 * -1 for failure. Connection failures add error extra 1, parse failures add error extra 2, and a
 * plain failure adds no error extra.
 */
package com.renritec.android.rest.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

/**
 * Base class for worker services. Results are reported back through the
 * {@link ResultReceiver} passed in the intent's extras, using
 * {@link #sendSuccess}, {@link #sendFailure}, {@link #sendConnectionFailure}
 * or {@link #sendParseFailure}.
 */
public abstract class BaseWorkerService extends MultiThreadService {

    public static final String logTag = BaseWorkerService.class.getSimpleName();

    public BaseWorkerService(int threadCount) {
		super(threadCount);
	}

	/**
	 * The worker's own result bundle is passed on, so sendResult adds the request id key directly
	 * to it.
	 */
	protected static void sendSuccess(Intent intent, Bundle result) {
        sendResult(intent, result, 0);
    }

    protected static void sendFailure(Intent intent) {
        sendResult(intent, null, -1);
    }

    protected static void sendConnectionFailure(Intent intent) {
        Bundle extras = new Bundle();
        extras.putInt("com.renritec.android.rest.renritec.extras.error", 1);
        sendResult(intent, extras, -1);
    }

    protected static void sendParseFailure(Intent intent) {
        Bundle extras = new Bundle();
        extras.putInt("com.renritec.android.rest.renritec.extras.error", 2);
        sendResult(intent, extras, -1);
    }

    private static void sendResult(Intent intent, Bundle extras, int result) {
        Log.d(logTag, "sendResult : "+(result==0? "Success":"Failure"));
        ResultReceiver receiver = intent.getParcelableExtra("com.renritec.android.extras.receiver");
        if (receiver != null) {
            // sendFailure passes null, so a fresh bundle is made to carry the request id. When
            // there is no receiver, nothing is sent, but the outcome is still logged.
            Bundle b = (extras == null) ? new Bundle() : extras;
            // The caller's request id is echoed back, or -1 if the intent had none. For example,
            // sendParseFailure on request 7 sends code -1 with error 2 and requestId 7.
            b.putInt("com.renritec.android.rest.renritec.extras.requestId", intent.getIntExtra("com.renritec.android.extras.requestId", -1));
            receiver.send(result, b);
        }
    }
}
