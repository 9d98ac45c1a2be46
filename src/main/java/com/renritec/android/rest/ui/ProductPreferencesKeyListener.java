package com.renritec.android.rest.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class ProductPreferencesKeyListener implements DialogInterface.OnKeyListener {
    final ProductPreferencesFragment fragment;

    ProductPreferencesKeyListener(ProductPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    // Consumes the search key and a long press of the menu key on the dialog
    @Override
    public final boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
        // Returning true consumes the key so the dialog does not act on it. Other keys fall
        // through.
        return (keyCode == 84 && event.getRepeatCount() == 0) || (keyCode == 82 && event.isLongPress());
    }
}
