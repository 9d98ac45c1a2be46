package com.renritec.android.rest.data.requestmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import com.renritec.android.rest.service.WorkerService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

/**
 * Starts worker-service requests, collapses identical pending requests into one, and fans results
 * out to registered listeners.
 */
public class RequestManager extends RequestManagerBase {

	private static final String tag = RequestManager.class.getSimpleName();
	private static Random random = new Random();
	private Context context;
	private SparseArray<Intent> pendingIntents;
	private ArrayList<WeakReference<RequestListener>> listeners;
	private Handler handler = new Handler();
	/**
	 * Handler() binds to the looper of the thread that builds the singleton. The first getInstance
	 * call must come from a thread with a looper, and results are delivered on that thread.
	 */
	private EvalReceiver receiver = new EvalReceiver(this, handler);

	private RequestManager(Context context) {
		// Keeps the application context, so the long-lived singleton does not keep the caller's
		// Activity alive.
		this.context = context.getApplicationContext();
		pendingIntents = new SparseArray<Intent>();
		listeners = new ArrayList<WeakReference<RequestListener>>();
	}

	/**
	 * Only the first context passed in is used; later calls return the same instance.
	 */
	public static RequestManager getInstance(Context context) {
		if (instance == null)
			instance = new RequestManager(context);
		return instance;
	}

	private static RequestManager instance;

	/**
	 * Registers a listener to the request manager.
	 * */
	public final void addListener(RequestListener listener) {
		// Listeners are held weakly, so a caller must keep its own strong reference or it stops
		// getting results. Null and equal duplicates are ignored.
		synchronized (listeners) {
			if (!listeners.isEmpty()) {
				for (WeakReference<RequestListener> wr : listeners)
					if (wr != null && wr.get() != null && listener != null
							&& wr.get().equals(listener))
						return;
			}
			if (listener != null)
				listeners.add(new WeakReference<RequestListener>(listener));
		}
	}

	/**
	 * Removes only the first equal entry. Cleared references are skipped here and pruned in
	 * dispatchResult.
	 */
	public final void removeListener(RequestListener listener) {
		synchronized (listeners) {
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				RequestListener registered = listeners.get(i).get();
				if (registered != null && registered.equals(listener)) {
					listeners.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Every live listener gets every result and must filter by requestId. Dropping the pending
	 * entry lets a later identical request start fresh instead of reusing this id.
	 */
	protected final void dispatchResult(int resultCode, Bundle resultData) {
		int requestId = resultData
				.getInt("com.renritec.android.rest.renritec.extras.requestId");
		pendingIntents.remove(requestId);
		synchronized (listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				WeakReference<RequestListener> reference = listeners.get(i);
				RequestListener requestListener = reference.get();
				if (requestListener != null) {
					requestListener.onResult(requestId, resultCode, resultData);
					// A listener that removed itself in onResult: the next one shifted into slot i.
					if (i >= listeners.size() || listeners.get(i) != reference)
						i--;
				} else {
					// Step back after removing, so the entry that shifted into slot i is not
					// skipped.
					listeners.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * Registers this device as a subscriber with the server.
	 * 
	 * @return request id
	 */
	public final int requestSubscriberRegistration() {
		return startRequest(16, 1, null);
	}

	public final int requestCategories() {
		return startRequest(0, 1, null);
	}

	public final int requestFilterRules() {
		return startRequest(20, 1, null);
	}

	/**
	 * Asynchronously performs a request to fetch the deals.
	 */
	public final int requestDeals(Bundle data) {
		return startRequest(1, 0, data);
	}

	/**
	 * Asynchronously performs a product search with the given parameters.
	 */
	public final int requestSearchResults(Bundle data) {
		return startRequest(2, 1, data);
	}

	/**
	 * Asynchronously performs a product detail request.
	 */
	public final int requestProductDetail(Bundle data) {
		return startRequest(3, 1, data);
	}

	public final int requestSearchHints(Bundle data) {
		return startRequest(4, 1, data);
	}

	/**
	 * Asynchronously performs a request to fetch the News topic content.
	 */
	public final int requestNewsDetails(Bundle data) {
		return startRequest(5, 1, data);
	}

	/**
	 * Asynchronously performs a request to fetch the local store offers of a product.
	 */
	public final int requestLocalOffers(Bundle data) {
		return startRequest(6, 1, data);
	}

	/**
	 * Asynchronously performs a request to fetch the shopping alert
	 * categories.
	 */
	public final int requestAlertCategories(Bundle data) {
		return startRequest(7, 0, data);

	}

	/**
	 * Asynchronously performs a request to change the user's e-mail address.
	 */
	public final int requestEmailChange(Bundle data) {
		return startRequest(17, 0, data);
	}

	/**
	 * Asynchronously performs a request to fetch the Local deals.
	 */
	public final int requestLocalDeals(Bundle data) {
		return startRequest(8, 1, data);
	}

	/**
	 * Asynchronously performs a request on the shopping alert list.
	 */
	public final int requestShoppingAlerts(Bundle data) {
		return startRequest(11, 1, data);
	}

	public final int requestFeedErrorReport(Bundle data) {
		return startRequest(10, 0, data);
	}

	/**
	 * Asynchronously performs a request on the History list.
	 */
	public final int requestHistory(Bundle data) {
		return startRequest(13, 1, data);
	}

	/**
	 * Asynchronously performs a request on the user's Janrain account.
	 */
	public final int requestJanrainSync(Bundle data) {
		return startRequest(12, 1, data);
	}

	/**
	 * Asynchronously performs a request on the alert and newsletter subscriptions.
	 */
	public final int requestSubscription(Bundle data) {
		return startRequest(15, 0, data);
	}

	/**
	 * Asynchronously performs a request to fetch or save the express preferences.
	 */
	public final int requestExpressPreferences(Bundle data) {
		return startRequest(18, 1, data);
	}

	/**
	 * Asynchronously performs a request to fetch the app configuration.
	 * 
	 * @return request id
	 */
	public final int requestAppConfiguration() {
		return startRequest(21, 0, null);
	}

	/**
	 * Returns the id of an already-pending request when the type, return format and parameter
	 * bundle all match. Otherwise it starts the worker service and returns a new id between 0 and
	 * 999999.
	 */
	private int startRequest(int requestType, int returnFormat, Bundle data) {
		// First check if we already have a started request for the same exact
		// thing
		int i;
		int count = pendingIntents.size();
		int extraValue;
		Bundle extras;
		Intent intent;
		// A null argument becomes an empty bundle. Every stored intent then carries a bundle, so
		// extras below is never null.
		if (data == null)
			data = new Bundle();

		// Loop through pending intents
		for (i = 0; i < count; i++) {
			// then loop through pending intents looking for a match
			intent = pendingIntents.valueAt(i);
			extraValue = intent.getIntExtra("com.renritec.android.extras.workerType", -1);
			if (extraValue == requestType) {
				// means we found an active request of the same type, now
				// check if there is a return format match
				extraValue = intent.getIntExtra("com.renritec.android.extras.ReturnFormat",
						-1);
				if (extraValue == returnFormat) {
					// Means we found a return format match now find if there is
					// a parameter match
					// so... get the bundled parameters.
					extras = intent
							.getBundleExtra("com.renritec.android.extras.BundleData");
					if (sameParams(extras, data)) {
						// Found a match
						return pendingIntents.keyAt(i);
					}
				}

			}
		}

		// no match do a real request
		int requestId = random.nextInt(1000000);
		// The intent carries the receiver, so the service can send its result back through
		// EvalReceiver.
		intent = new Intent(context, WorkerService.class);
		intent.putExtra("com.renritec.android.extras.workerType", requestType);
		intent.putExtra("com.renritec.android.extras.receiver", receiver);
		intent.putExtra("com.renritec.android.extras.requestId", requestId);
		intent.putExtra("com.renritec.android.extras.ReturnFormat", returnFormat);
		intent.putExtra("com.renritec.android.extras.BundleData", data);
		Log.d(tag, "before SkeletonService start service");

		context.startService(intent);

		// The entry is stored only after startService, and it stays pending until dispatchResult
		// removes its id.
		pendingIntents.append(requestId, intent);
		return requestId;
	}

	/**
	 * Parameter bundles match when they hold the same keys with equal values.
	 */
	private static boolean sameParams(Bundle a, Bundle b) {
		if (!a.keySet().equals(b.keySet()))
			return false;
		for (String key : a.keySet()) {
			Object value = a.get(key);
			if (value == null ? b.get(key) != null : !value.equals(b.get(key)))
				return false;
		}
		return true;
	}
}
