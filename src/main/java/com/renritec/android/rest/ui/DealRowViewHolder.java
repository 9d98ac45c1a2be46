package com.renritec.android.rest.ui;

import android.view.View;

import com.renritec.android.rest.model.BaseViewHolder;

/**
 * This is the viewholder which is used for a row which shows a deal.
 * Assign the corresponding UI components in your XML layout
 *
 */
final class DealRowViewHolder extends BaseViewHolder{

	/**
	 * All view lookups are done in BaseViewHolder; this subclass adds nothing.
	 */
	public DealRowViewHolder(View layout) {
		super(layout);
		

	}
}
