/*
 * Routes location results to LocalDealsFragment. Every update removes location updates, and a
 * Location goes to locationUpdated on the UI thread. A String hides the progress indicator and
 * then, on the UI thread, runs checkBusinessLogicToGetZipcode when a user-entered zip code is
 * stored, or shows dialog 35 otherwise.
 */
package com.renritec.android.rest.ui;

import android.location.Location;
import android.text.TextUtils;

import com.renritec.android.rest.util.DialogUtils;

import java.util.Observable;
import java.util.Observer;

final class LocalDealsObserver implements Observer {

	final LocalDealsFragment fragment;

	LocalDealsObserver(LocalDealsFragment localDealsFragment) {
		fragment = localDealsFragment;
	}

	@Override
	public void update(Observable observable, final Object data) {

		fragment.removeLocationUpdate();
		if (data instanceof Location) {
			fragment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fragment.locationUpdated(
							(Location) data);

				}
			});
		} else if (data instanceof String) {
			DialogUtils.hideProgress(fragment.handler);
			fragment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String zipCode = fragment.preferences.getString(
							"user_entered_zip", "");
					// A missing preference and an empty one both lead to the dialog, because the
					// default is the empty string.
					if (!TextUtils.isEmpty(zipCode)) {
						fragment.checkBusinessLogicToGetZipcode();
					} else {
						fragment.showDialog(35);
					}
				}
			});
		}
	}

}
