/*
 * Wraps a header row view by passing it unchanged to BaseHeaderViewHolder, adding nothing.
 */
package com.renritec.android.rest.ui;

import android.view.View;

final class HeaderViewHolder extends com.renritec.android.rest.model.BaseHeaderViewHolder {
	
	public HeaderViewHolder(View v) {
		super(v);
	}

}
