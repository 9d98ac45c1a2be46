/*
 * Applies a successful request result on the fragment's handler thread. It dismisses the progress
 * dialog, then reads response_status from the bundle stored by onResult: on Success, and only
 * while the static requestMode is 26, it saves the returned vendors, categories and email flag
 * into the static fields and preferences and marks the matching tiles as selected. On Failure it
 * shows the error dialog, and any other or missing status leaves the screen unchanged.
 */
package com.renritec.android.rest.ui;

import android.content.SharedPreferences;
import android.view.View;

import com.renritec.android.R;
import com.renritec.android.rest.util.DialogUtils;

final class ProductPreferencesSuccessTask implements Runnable {
    final ProductPreferencesFragment fragment;

    ProductPreferencesSuccessTask(ProductPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        DialogUtils.dismissProgress(this.fragment.handler);
        String responseStatus = this.fragment.responseBundle.getString("response_status");
        if (responseStatus != null && responseStatus.equalsIgnoreCase("Success")) {
            if (ProductPreferencesFragment.requestMode == 26) {
                ProductPreferencesFragment.vendorIds = this.fragment.responseBundle.getString("vendors");
                String productIds = this.fragment.responseBundle.getString("categories");
                ProductPreferencesFragment.emailOn = this.fragment.responseBundle.getString("emailOn");
                SharedPreferences.Editor editor = this.fragment.preferences.edit();
                editor.putString("PRODUCT_IDS_SELECTED", productIds);
                editor.putString("VENDOR_IDS_SELECTED", ProductPreferencesFragment.vendorIds);
                editor.putString("EMAIL_SELECTED", ProductPreferencesFragment.emailOn);
                editor.commit();
                for (int i = 0; i < ProductPreferencesFragment.productCategoryIds.length; i++) {
                    // A tile is marked selected when its id occurs anywhere in the returned
                    // categories string, tested with contains; for example "104,2300" selects
                    // indexes 0 and 4.
                    if (productIds.contains(ProductPreferencesFragment.productCategoryIds[i])) {
                        this.fragment.productImages[i].setVisibility(View.VISIBLE);
                    } else {
                        this.fragment.productImages[i].setVisibility(View.INVISIBLE);
                    }
                }
                return;
            }
            return;
        }
        if (responseStatus != null && responseStatus.equalsIgnoreCase("Failure")) {
            this.fragment.errorTitle = this.fragment.getResources().getString(R.string.dialog_error_title);
            // The dialog shows the server's own error text, or the generic one when it sends none.
            this.fragment.errorMessage = this.fragment.responseBundle.getString("error_msg",
                    this.fragment.getResources().getString(R.string.toast_response_error));
            this.fragment.showErrorDialog();
        }
    }
}
