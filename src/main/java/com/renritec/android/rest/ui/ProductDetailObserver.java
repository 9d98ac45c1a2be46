package com.renritec.android.rest.ui;

import android.location.Location;
import android.text.TextUtils;

import com.renritec.android.rest.util.DialogUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * This is the Observer which is notified when the user's location
 * for the ProductDetailFragment was searched.
 * This Observer starts the search request if the location (or an error) was found
 * 
 *
 */
final class ProductDetailObserver implements Observer {

	final ProductDetailFragment detailFragment;

	ProductDetailObserver(ProductDetailFragment detailFragment) {
		this.detailFragment= detailFragment;
	}

	@Override
	public final void update(Observable observable, Object data) {
		// The search is marked finished and the dialog dismissed before the data is inspected.
		// This happens for a Location, an error string, or anything else.
		detailFragment.removeLocationUpdates();
		DialogUtils.dismiss(detailFragment.handler);

		if (data instanceof Location) {
			Location location = (Location) data;

			// A Location is handled directly on the thread that called update.
			detailFragment.locationUpdated(location);
		} else if (data instanceof String) {

			// The String branch may show a dialog, so it is moved onto the UI thread.
			detailFragment.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// A zip code entered earlier is the fallback; a missing key reads as empty and
					// leads to dialog 35.
					String zipCode = detailFragment.preferences.getString("user_entered_zip", "");
					//if we got a zipcode (by entering the zipcode manually)
					//then we start the search:
					if(!TextUtils.isEmpty(zipCode)){
						detailFragment.requestZipcode();						
					}else{
						//this means, we didn't have an option to get the user's location
						//and should instead open a dialog, so the user can enter his location manually
						detailFragment.showDialog(35);
					}
				}
			});			

		}
	}

}
