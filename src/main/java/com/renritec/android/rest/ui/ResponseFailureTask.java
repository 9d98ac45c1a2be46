/*
 * Runs on the fragment's handler after a request ends with code -1. It dismisses the progress
 * dialog and then branches on the shared requestCode. The category download (9) moves on to the
 * alert-status check, and alert status (23) may chain into the express preferences request. Other
 * codes show the failure in dialog 1 and set the alert toggle back.
 */
package com.renritec.android.rest.ui;

import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.TextUtils;

import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.rest.util.NetworkUtils;

final class ResponseFailureTask implements Runnable {

    final MoreFragment fragment;

    ResponseFailureTask(MoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Dismissed first, so the isProgressShowing check below finds no dialog and the chained
        // request opens a new one.
        DialogUtils.dismissProgress(this.fragment.handler);
        // A failed alert category download still goes on to the alert-status request for a
        // logged-in user, and it shows no dialog.
        if (fragment.requestCode == 9) {
            String janrainID = fragment.prefs.getString(
                    "JANRAIN_LOGIN_ID", null);
            if (null != janrainID) {
                fragment.requestAlertStatus();
            }
        } else if (fragment.requestCode == 23) {
            // The stored flag is kept as it is. A pending sync still reads the express preferences.
            boolean enable_ALERT = fragment.prefs
                    .getBoolean("enable_ALERT", false);

            if (fragment.alertSyncPending) {
                boolean isNetworkAvailable = NetworkUtils
                        .isNetworkAvailable(fragment.getActivity());
                if (isNetworkAvailable) {
                    if (!DialogUtils.isProgressShowing()) {
                        DialogUtils
                                .showProgress(com.renritec.android.R.string.progress_bar_downloading_deals_server,
                                        fragment.handler, fragment.getSherlockActivity());
                    }

                    Bundle params = new Bundle();
                    params.putByte("expresspreferencesworkermode", (byte) 2);
                    MoreFragment.requestCode = 26;
                    fragment.requestManager.addListener(fragment);
                    fragment.requestId = fragment.requestManager
                            .requestExpressPreferences(params);
                } else {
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
            }

            // Writes back the value read above, then redraws the toggle from it and clears the
            // pending flag, even when the express request has just been sent.
            Editor editor = fragment.prefs
                    .edit();
            editor.putBoolean("enable_ALERT", enable_ALERT);
            editor.commit();
            fragment.updateAlertToggle();
            fragment.alertSyncPending = false;

        } else if (!TextUtils.isEmpty(fragment.errorMessage)
                && fragment.requestCode != 9) {
            // errorMessage was set in onResult before this task was posted, so the dialog shows
            // that text under the generic error title.
            fragment.errorTitle = fragment.getResources().getString(
                    com.renritec.android.R.string.dialog_error_title);
            fragment.showMessageDialog(1);
            // A failed switch-on (18) unchecks the toggle and a failed switch-off (19) checks it
            // again. A failed express preferences fetch (26) still finishes the pending action.
            if (MoreFragment.requestCode == 18) {
                fragment.alertsToggle.setChecked(false);
            } else if (MoreFragment.requestCode == 19) {
                fragment.alertsToggle.setChecked(true);
            } else if (MoreFragment.requestCode == 26) {
                fragment.continueAfterLogin();
            }

            // The toggle as it now stands is stored. For example, after a failed switch-on it is
            // unchecked, so enable_ALERT becomes false.
            Editor editor = fragment.prefs.edit();
            editor.putBoolean("enable_ALERT",
                    fragment.alertsToggle.isChecked());
            editor.commit();
        }

    }
}
