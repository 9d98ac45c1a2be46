/*
 * Dismisses the delete-account confirmation dialog when No is pressed, so no request is sent and
 * no local data is cleared.
 */
package com.renritec.android.rest.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class DeleteAccountCancelListener implements OnClickListener {

    final MoreFragment fragment;

    DeleteAccountCancelListener(MoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
