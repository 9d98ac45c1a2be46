/*
 * Posted to the UI thread when the loader reports a finished URL, it hides each spinner whose
 * index holds that URL in categoryImageUrls, compared case-insensitively; both arrays must keep
 * equal length.
 */
package com.renritec.android.rest.ui;

import android.view.View;

final class ProductPreferencesImageLoadedTask implements Runnable {
    final ProductPreferencesFragment fragment;
    final String responseUrl;

    ProductPreferencesImageLoadedTask(ProductPreferencesFragment fragment, String responseUrl) {
        this.fragment = fragment;
        this.responseUrl = responseUrl;
    }

    @Override
    public final void run() {
        for (int i = 0; i < this.fragment.progressBars.length; i++) {
            if (this.responseUrl.equalsIgnoreCase(this.fragment.categoryImageUrls[i])) {
                this.fragment.progressBars[i].setVisibility(View.INVISIBLE);
            }
        }
    }
}
