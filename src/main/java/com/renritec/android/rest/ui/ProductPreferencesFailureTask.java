/*
 * Runs on the fragment's handler after a failed request result. It dismisses the progress dialog
 * and, only when onResult left a non-empty error message, sets the generic error title and shows
 * the error dialog.
 */
package com.renritec.android.rest.ui;

import android.text.TextUtils;

import com.renritec.android.R;
import com.renritec.android.rest.util.DialogUtils;

final class ProductPreferencesFailureTask implements Runnable {
    final ProductPreferencesFragment fragment;

    ProductPreferencesFailureTask(ProductPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        DialogUtils.dismissProgress(this.fragment.handler);
        if (!TextUtils.isEmpty(this.fragment.errorMessage)) {
            this.fragment.errorTitle = this.fragment.getResources().getString(R.string.dialog_error_title);
            this.fragment.showErrorDialog();
        }
    }
}
