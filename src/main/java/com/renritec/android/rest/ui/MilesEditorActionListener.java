/*
 * Checks the local-deals radius typed into the miles field when the keyboard's Done action fires.
 * Whole numbers from 3 to 97 are saved to preferences; any other non-empty entry shows dialog 15.
 */
package com.renritec.android.rest.ui;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.util.DeviceUtils;

final class MilesEditorActionListener implements OnEditorActionListener {

    final MoreFragment fragment;

    MilesEditorActionListener(MoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only IME_ACTION_DONE is consumed; every other editor action returns false and keeps its
        // default handling.
        boolean isConsumed = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {

            // get the text from the edit text
            String miles = fragment.milesEditText.getText().toString().trim();

            // hide the keypad
            DeviceUtils.hideKeyboard(fragment.getActivity(), fragment.milesEditText);

            // an empty value is ignored
            if (!TextUtils.isEmpty(miles)) {
                // only a value from 3 to 97 miles is stored
                int milesInInt = 0;
                try {
                    // Text that is not a number, or does not fit in an int, leaves milesInInt at
                    // 0. That fails the range check below, so dialog 15 is shown.
                    milesInInt = Integer.parseInt(miles);
                } catch (Exception e) {
                    Logger.debug("MoreFragment", "onEditorAction()", e);
                }

                if ((milesInInt >= 3) && (milesInInt <= 97)) {
                    // The trimmed text is stored, not the parsed number. For example, " 05 "
                    // becomes "05", parses to 5 and is saved as "05". "120" parses to 120, which
                    // is above 97, so it is rejected.
                    fragment.prefs
                            .edit()
                            .putString("local_deals_miles", miles)
                            .commit();
                } else {
                    fragment.showMessageDialog(15);
                }
            }
            // Done is consumed even for empty input, which stores nothing and shows no dialog.
            isConsumed = true;
        }
        return isConsumed;
    }
}
