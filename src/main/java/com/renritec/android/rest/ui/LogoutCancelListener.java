/*
 * Dismisses the logout confirmation dialog when No is pressed, leaving the login keys and history
 * data untouched.
 */
package com.renritec.android.rest.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class LogoutCancelListener implements OnClickListener {

    final MoreFragment fragment;

    LogoutCancelListener(MoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
