package com.renritec.android.rest.ui;

import android.view.View;

import com.renritec.android.rest.model.BaseRowHolder;

/**
 * This is the viewholder which is used for a row which shows a product.
 * Assign the corresponding UI components in your XML layout
 *
 */
final class ProductRowViewHolder extends BaseRowHolder {

	/**
	 * All view lookups are done in BaseRowHolder; this subclass adds nothing.
	 */
	public ProductRowViewHolder(View layout) {
		super(layout);

	}
}
