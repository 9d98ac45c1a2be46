package com.renritec.android.rest.ui;

import android.view.View;

/**
 * Hides every progress bar. INVISIBLE keeps each bar's space in the layout.
 */
final class ProductPreferencesFragment$1 implements Runnable {
    final ProductPreferencesFragment fragment;

    ProductPreferencesFragment$1(ProductPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        for (int i = 0; i < this.fragment.progressBars.length; i++) {
            this.fragment.progressBars[i].setVisibility(View.INVISIBLE);
        }
    }
}
