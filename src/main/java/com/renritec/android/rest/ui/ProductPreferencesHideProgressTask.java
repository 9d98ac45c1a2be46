/*
 * Hides every one of the fragment's spinners; the fragment posts it to the UI thread before
 * opening the vendor screen and on a configuration change.
 */
package com.renritec.android.rest.ui;

import android.view.View;

final class ProductPreferencesHideProgressTask implements Runnable {
    final ProductPreferencesFragment fragment;

    ProductPreferencesHideProgressTask(ProductPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        for (int i = 0; i < this.fragment.progressBars.length; i++) {
            this.fragment.progressBars[i].setVisibility(View.INVISIBLE);
        }
    }
}
