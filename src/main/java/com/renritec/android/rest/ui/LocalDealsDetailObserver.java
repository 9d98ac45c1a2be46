/*
 * Receives results from a location source and routes them to LocalDealsDetailFragment. Each update
 * first removes location updates. A Location is handed to locationUpdated on the UI thread. A
 * String result dismisses the progress dialog and then, on the UI thread, either reloads deals
 * when a user-entered zip code is stored or shows dialog 35. Any other data only triggers the
 * removal.
 */
package com.renritec.android.rest.ui;

import android.location.Location;
import android.text.TextUtils;

import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.util.DialogUtils;

import java.util.Observable;
import java.util.Observer;

final class LocalDealsDetailObserver implements Observer
{
    final LocalDealsDetailFragment fragment;

    LocalDealsDetailObserver(
            LocalDealsDetailFragment localDealsDetailFragment)
    {
        this.fragment = localDealsDetailFragment;
    }

    @Override
    public final void update(Observable observable, final Object data)
    {
        Logger.debug("LocalDealsDetailFragment",
                "LocationUpdateListener:update()");
        // Updates are removed on every call, whether or not the data is usable.
        this.fragment.removeLocationUpdates();
        // Fragment calls are posted with runOnUiThread because update may be called from a thread
        // other than the UI thread.
        if ((data instanceof Location))
            this.fragment.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public final void run()
                {
                    fragment.locationUpdated(
                            (Location) data);
                }
            });
        else if ((data instanceof String))
        {
            // The progress dialog's dismissal goes to the fragment's handler, before the UI work
            // is posted.
            DialogUtils.dismissProgressDialog(fragment.handler);
            this.fragment.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public final void run()
                {
                    String zipCode = fragment.preferences
                            .getString("user_entered_zip",
                                    "");
                    // A missing preference reads as the empty string. When a zip code is stored,
                    // clearZipCode runs and then downloadDeals; otherwise the user gets dialog 35.
                    if (!TextUtils.isEmpty(zipCode))
                    {
                        LocalDealsDetailFragment.clearZipCode(fragment);
                        fragment.downloadDeals();
                    } else
                        fragment.showDialog(35);
                }
            });
        }
    }
}
