package com.renritec.android.rest.data.requestmanager;

import android.os.Bundle;

import java.util.EventListener;

/**
 * Implemented by a client interested in the request result notifications
 */
public interface RequestListener extends EventListener {
	/**
	 * Called for every finished request, so compare requestId to yours.
	 */
	public void onResult(int requestId, int resultCode, Bundle resultData);
}
