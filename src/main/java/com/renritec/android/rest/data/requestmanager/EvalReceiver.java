package com.renritec.android.rest.data.requestmanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

// Forwards results from the worker service to the request manager
class EvalReceiver extends ResultReceiver {

	final RequestManager manager;

	/**
	 * Results arrive on the thread of the given handler.
	 */
	EvalReceiver(final RequestManager requestManager, Handler handler) {
		super(handler);

		manager = requestManager;
	}

	/**
	 * Passes each result straight to the manager, which removes the pending request and notifies
	 * its listeners.
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		manager.dispatchResult(resultCode, resultData);
	}
}
