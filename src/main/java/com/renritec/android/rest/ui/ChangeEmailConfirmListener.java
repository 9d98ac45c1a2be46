/*
 * Handles Yes on the change-email dialog (dialog 38) by starting the change-email screen from the
 * fragment's host activity and then closing the dialog.
 */
package com.renritec.android.rest.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;

import com.renritec.android.rest.ui.phone.ChangeEmailActivity;

final class ChangeEmailConfirmListener implements OnClickListener{
    
    final MoreFragment fragment;

    ChangeEmailConfirmListener(MoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // The Intent uses the host activity as context, but the fragment starts it.
        Intent intent = new Intent(fragment.getSherlockActivity(), ChangeEmailActivity.class);
        fragment.startActivity(intent);
        dialog.dismiss();
        
    }

}
