package com.renritec.android.rest.ui;

import android.content.DialogInterface;

/**
 * The OK button only closes the dialog. The screen and its state stay as they are.
 */
final class ProductPreferencesFragment$5 implements android.content.DialogInterface.OnClickListener {
    final ProductPreferencesFragment fragment;

    ProductPreferencesFragment$5(ProductPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
