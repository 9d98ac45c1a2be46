/*
 * Runs on the fragment's handler after a request returns without the -1 failure code, and reads
 * response_status from the stored bundle. On Success it branches on requestCode to chain the next
 * request, save express preferences, clear local data after a deletion or store the alert status.
 * On Failure it continues the chain, keeps the stored alert flag or shows the server's message.
 * For a logged-in user, the final block stores the toggle state in enable_ALERT after any status.
 */
package com.renritec.android.rest.ui;

import android.content.SharedPreferences.Editor;
import android.os.Bundle;

import com.renritec.android.rest.data.provider.HistoryContract;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.rest.util.NetworkUtils;

final class ResponseSuccessTask implements Runnable {

    final MoreFragment fragment;

    ResponseSuccessTask(MoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        DialogUtils.dismissProgress(this.fragment.handler);
        // Precondition: responseBundle is non-null. onResult sets it to the result bundle just
        // before posting this task.
        String responseStatus = fragment.responseBundle
                .getString("response_status");
        // The match ignores case, so SUCCESS and success take the same path. Any other status, or
        // none, skips both branches.
        if ((responseStatus != null)
                && responseStatus.equalsIgnoreCase("Success")) {
            // Once the alert categories are downloaded, a logged-in user's alert status is fetched
            // next.
            if (fragment.requestCode == 9) {
                String janrainID = fragment.prefs.getString(
                        "JANRAIN_LOGIN_ID", null);
                if (null != janrainID) {
                    fragment.requestAlertStatus();
                }
            } else if (fragment.requestCode == 16) {
                String janrainID = fragment.prefs.getString(
                        "JANRAIN_LOGIN_ID", null);
                if (null != janrainID) {
                    // Makes the coming code-23 response chain into the express preferences request.
                    fragment.alertSyncPending = true;
                    fragment.requestAlertStatus();
                }
            } else if (fragment.requestCode == 26) {
                // Vendors, categories and the email setting are copied as strings into
                // VENDOR_IDS_SELECTED, PRODUCT_IDS_SELECTED and EMAIL_SELECTED.
                String vendorIdsSelected = fragment.responseBundle
                        .getString("vendors");
                String productIdsSelected = fragment.responseBundle
                        .getString("categories");
                String email_selected = fragment.responseBundle
                        .getString("emailOn");
                Editor editor = fragment.prefs
                        .edit();
                editor.putString("PRODUCT_IDS_SELECTED",
                        productIdsSelected);
                editor.putString("VENDOR_IDS_SELECTED",
                        vendorIdsSelected);
                editor.putString("EMAIL_SELECTED",
                        email_selected);
                editor.commit();
                // Then the pending action is finished. Its updateUiIfLoggedIn checks the toggle,
                // so the final block below stores enable_ALERT as true.
                fragment.continueAfterLogin();

            } else if (fragment.requestCode == 17) {
                /* after deleting account */
                Logger.debug("MoreFragment", "deleteHistoryData()");
                // Same local cleanup as LogoutConfirmListener: the history flags are reset, all
                // history rows deleted, the launch counter zeroed and the login keys removed by
                // updateUiIfLoggedOut.
                Editor ed1 = fragment.prefs.edit();
                ed1.putBoolean("SEND_ALL_HISTORY_ONCE", false);
                ed1.putInt("SHOWN_JANRAIN_COUNTER_FOR_HISTORY", 0);
                ed1.commit();

                /* delete history data from database */
                fragment
                        .getActivity()
                        .getContentResolver()
                        .delete(HistoryContract.CONTENT_URI,
                                null, null);

                fragment.prefs.edit().putInt("app_launch_count_login_screen", 0).commit();
                // Because this removes the login id, the final block below skips the enable_ALERT
                // write.
                fragment.updateUiIfLoggedOut();

                Logger.debug("MoreFragment", "deleteHistoryData()");
                Editor ed2 = fragment.prefs.edit();
                ed2.putBoolean("SEND_ALL_HISTORY_ONCE", false);
                ed2.putInt("SHOWN_JANRAIN_COUNTER_FOR_HISTORY", 0);
                ed2.commit();

                /* delete history data from database */
                fragment
                        .getActivity()
                        .getContentResolver()
                        .delete(HistoryContract.CONTENT_URI,
                                null, null);

            } else if (fragment.requestCode == 23) {

                // A missing alert_status key reads as false.
                boolean enable_ALERT = fragment.responseBundle
                        .getBoolean("alert_status");

                // With a sync pending, the express preferences are read (mode 2, code 26). A progress
                // dialog is opened only if none is showing.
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
                // Stores the server's value and redraws the toggle from it. The pending flag is
                // cleared whether or not the express request went out.
                Editor editor = fragment.prefs
                        .edit();
                editor.putBoolean("enable_ALERT", enable_ALERT);
                editor.commit();
                fragment.updateAlertToggle();

                fragment.alertSyncPending = false;

            }
        } else if ((responseStatus != null)
                && responseStatus.equalsIgnoreCase("Failure")) {
            // A Failure status for the category download still moves on to the status check for a
            // logged-in user.
            if (fragment.requestCode == 9) {
                String janrainID = fragment.prefs.getString(
                        "JANRAIN_LOGIN_ID", null);
                if (null != janrainID) {
                    fragment.requestAlertStatus();
                }
            } else if (fragment.requestCode == 23) {
                // A failed status check keeps the stored value, but a pending sync still reads the
                // express preferences.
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

                Editor editor = fragment.prefs
                        .edit();
                editor.putBoolean("enable_ALERT", enable_ALERT);
                editor.commit();
                fragment.updateAlertToggle();
                fragment.alertSyncPending = false;
            } else {
                // Other codes show the server's error_msg, or the generic response error when it
                // is absent, under the error title. Codes 18 and 19 then set the toggle back, as
                // in ResponseFailureTask.
                fragment.errorTitle = fragment.getResources().getString(
                        com.renritec.android.R.string.dialog_error_title);
                fragment.errorMessage = fragment.responseBundle
                        .getString("error_msg", fragment.getResources().getString(
                                com.renritec.android.R.string.toast_response_error));
                fragment.showMessageDialog(1);
                if (MoreFragment.requestCode == 18) {
                    fragment.alertsToggle.setChecked(false);
                } else if (MoreFragment.requestCode == 19) {
                    fragment.alertsToggle.setChecked(true);
                }
            }
        }
        // Runs after every branch. For a logged-in user the current toggle state is stored; for
        // example, a successful switch-on (18) leaves it checked, so enable_ALERT becomes true.
        String janrainID = fragment.prefs.getString(
                "JANRAIN_LOGIN_ID", null);
        if (null != janrainID) {
            Editor editor = fragment.prefs.edit();
            editor.putBoolean("enable_ALERT",
                    fragment.alertsToggle.isChecked());
            editor.commit();
        }

    }
}
