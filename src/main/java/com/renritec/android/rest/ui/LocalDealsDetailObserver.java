package com.renritec.android.rest.ui;

import android.location.Location;
import android.text.TextUtils;

import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.util.DialogUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * Handles one location result for LocalDealsDetailFragment; the fragment work runs on the UI
 * thread.
 */
final class LocalDealsDetailObserver implements Observer
{
    final LocalDealsDetailFragment fragment;

    private LocalDealsDetailObserver(
            LocalDealsDetailFragment localDealsDetailFragment)
    {
        this.fragment = localDealsDetailFragment;
    }

    LocalDealsDetailObserver(
            LocalDealsDetailFragment localDealsDetailFragment, byte ignored)
    {
        this(localDealsDetailFragment);
    }

    @Override
    public final void update(Observable observable, final Object data)
    {
        Logger.debug("LocalDealsDetailFragment",
                "LocationUpdateListener:update()");
        // Updates stop before any handling, so a request yields a single result.
        this.fragment.stopLocationUpdates();
        // A Location updates the fragment. A String means no fix was obtained. Any other data is
        // ignored.
        if ((data instanceof Location))
            this.fragment.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public final void run()
                {
                    LocalDealsDetailFragment.updateLocation(
                            fragment, (Location) data);
                }
            });
        else if ((data instanceof String))
        {
            // The progress dialog is dismissed on the observer's thread, before the UI work is
            // posted.
            DialogUtils.dismissDialog(fragment.progressDialog);
            this.fragment.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public final void run()
                {
                    String mZipCode = fragment.preferences
                            .getString("user_entered_zip",
                                    "");
                    // With a stored zip, the fragment clears the zip and then fetches deals.
                    // Without one, it shows the zip dialog.
                    if (!TextUtils.isEmpty(mZipCode))
                    {
                        LocalDealsDetailFragment.clearZipCode(fragment);
                        fragment.fetchDeals();
                    } else
                        fragment.showZipDialog(35);
                }
            });
        }
    }
}
