package com.renritec.android.rest.ui;

/**
 * Hides the progress bar of the category whose image URL finished loading. URLs are compared
 * ignoring case.
 */
final class ProductPreferencesImageLoadedTask implements Runnable {
    final ProductPreferencesFragment fragment;
    final String responseUrl;

    ProductPreferencesImageLoadedTask(ProductPreferencesFragment fragment, String str) {
        this.fragment = fragment;
        this.responseUrl = str;
    }

    @Override
    public final void run() {
        // Bounded by progressBars, so categoryImageUrls must be at least as long.
        for (int i = 0; i < this.fragment.progressBars.length; i++) {
            if (this.responseUrl.equalsIgnoreCase(this.fragment.categoryImageUrls[i])) {
                this.fragment.progressBars[i].setVisibility(4);
            }
        }
    }
}
