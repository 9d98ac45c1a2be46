/*
 * Dismisses the change-email confirmation dialog when No is pressed, and changes no stored value
 * or screen state.
 */
package com.renritec.android.rest.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class ChangeEmailCancelListener implements OnClickListener {
    
    final MoreFragment fragment;

    ChangeEmailCancelListener(MoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

}
