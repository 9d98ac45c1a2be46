/*
 * Logs the user out locally when Yes is pressed on dialog 30. It resets the history-sending
 * preferences, deletes the history rows, zeroes the launch counter, removes the login keys and
 * redraws the screen. No network request is made.
 */
package com.renritec.android.rest.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences.Editor;

import com.renritec.android.rest.data.provider.HistoryContract;
import com.renritec.android.rest.log.Logger;

final class LogoutConfirmListener implements OnClickListener {

    final MoreFragment fragment;

    LogoutConfirmListener(MoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {

        Logger.debug("MoreFragment", "Logout pressed()");

        Logger.debug("MoreFragment", "deleteHistoryData()");
        // Turns off SEND_ALL_HISTORY_ONCE and zeroes the history counter; the content resolver
        // delete that follows, with null selection and args, removes every row under
        // HistoryContract.CONTENT_URI.
        Editor ed = fragment.prefs.edit();
        ed.putBoolean("SEND_ALL_HISTORY_ONCE", false);
        ed.putInt("SHOWN_JANRAIN_COUNTER_FOR_HISTORY", 0);
        ed.commit();

        /* delete history data from database */
        fragment
                .getActivity()
                .getContentResolver()
                .delete(HistoryContract.CONTENT_URI, null, null);

        fragment.prefs.edit().putInt("app_launch_count_login_screen", 0)
                .commit();
        // updateUiIfLoggedOut removes the login id, the existing-user flag, the preference-shown
        // flag and the verified email, so later checks see no login.
        fragment.updateUiIfLoggedOut();

        // Repeats the same preference reset and full history delete after the UI update.
        Logger.debug("MoreFragment", "deleteHistoryData()");
        Editor ed2 = fragment.prefs.edit();
        ed2.putBoolean("SEND_ALL_HISTORY_ONCE", false);
        ed2.putInt("SHOWN_JANRAIN_COUNTER_FOR_HISTORY", 0);
        ed2.commit();

        /* delete history data from database */
        fragment
                .getActivity()
                .getContentResolver()
                .delete(HistoryContract.CONTENT_URI, null, null);
        dialog.dismiss();

    }
}
