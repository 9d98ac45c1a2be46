/*
 * Handles the single OK button of the fragment's plain message dialogs. For dialog 15, the
 * invalid-miles warning, it also puts the stored miles back into the text field.
 */
package com.renritec.android.rest.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;

final class DialogOkListener implements OnClickListener {

    final MoreFragment fragment;
    final int dialogId;

    DialogOkListener(MoreFragment fragment, int dialogId) {
        this.fragment = fragment;
        this.dialogId = dialogId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        if (dialogId == 15) {
            Resources resources = fragment.getResources();
            // Uses the default-miles string resource when no miles value has been stored, so the
            // rejected entry does not stay in the field.
            String defaultMiles = resources
                    .getString(com.renritec.android.R.string.localdeals_default_miles);
            String storedMiles = fragment.prefs
                    .getString("local_deals_miles",
                            defaultMiles);
            fragment.milesEditText.setText(storedMiles);
        }
        dialog.dismiss();
    }
}
