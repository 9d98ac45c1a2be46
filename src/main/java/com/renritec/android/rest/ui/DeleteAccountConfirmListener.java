/*
 * Starts the server-side account deletion when the user confirms, or shows the offline dialog
 * instead. The reply is handled later by the fragment's result tasks.
 */
package com.renritec.android.rest.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;

import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.rest.util.NetworkUtils;

/**
 * Yes on the delete-account dialog. Sends mode 2 through requestJanrainSync as code 17. Local data
 * is cleared only when the response reports "Success".
 */
final class DeleteAccountConfirmListener implements OnClickListener {

    final MoreFragment fragment;

    DeleteAccountConfirmListener(MoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(fragment.getActivity());
        if (isNetworkAvailable) {
            DialogUtils
                    .showProgress(com.renritec.android.R.string.progress_bar_please_wait,
                            fragment.handler, fragment.getActivity());

            // The static request code is set before the call because the response tasks branch on
            // it. The listener is registered before the request starts, and the returned id is
            // kept so that onResult acts only on this reply.
            Bundle params = new Bundle();
            params.putByte("janrainworkermode", (byte) 2);
            MoreFragment.requestCode = 17;
            fragment.requestManager.addListener(fragment);
            fragment.requestId = fragment.requestManager.requestJanrainSync(params);

        } else {
            // Offline path: dialog 1 shows this title and message, no request is sent and nothing
            // local is cleared.
            fragment.errorMessage = fragment
                    .getResources()
                    .getString(
                            com.renritec.android.R.string.network_not_available_msg);
            fragment.errorTitle = fragment
                    .getResources()
                    .getString(
                            com.renritec.android.R.string.network_not_available_title);
            fragment.showMessageDialog(1);
        }
        // The confirmation dialog closes on both paths, after the progress or error dialog has
        // been opened.
        dialog.dismiss();
    }

}
