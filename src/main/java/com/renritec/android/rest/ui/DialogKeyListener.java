/*
 * Filters keys on the fragment's message dialogs: it swallows the first Search press and a long
 * Menu press, and passes every other key on.
 */
package com.renritec.android.rest.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.view.KeyEvent;

final class DialogKeyListener implements OnKeyListener {

    final MoreFragment fragment;

    DialogKeyListener(MoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // && binds tighter than ||, so the test reads as (Search with repeat count 0) or (Menu
        // long press). A repeated Search press falls through and returns false.
        if ((keyCode == KeyEvent.KEYCODE_SEARCH
                && event.getRepeatCount() == 0) || keyCode == KeyEvent.KEYCODE_MENU
                && event.isLongPress()) {
            return true; // Pretend we processed it
        }
        return false; // Any other keys are still processed as normal
    }

}
