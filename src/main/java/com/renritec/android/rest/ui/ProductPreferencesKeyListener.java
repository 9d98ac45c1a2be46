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
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes the key so the dialog does not act on it. Other keys fall
        // through.
        return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
                || (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress());
    }
}
