/*
 * Handles the positive button of the fragment's error dialog by dismissing the dialog, leaving the
 * fragment as it is.
 */
package com.renritec.android.rest.ui;

import android.content.DialogInterface;

final class ProductPreferencesOkListener implements android.content.DialogInterface.OnClickListener {
    final ProductPreferencesFragment fragment;

    ProductPreferencesOkListener(ProductPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
