/*
 * Holds a search-result row view for SearchDealsAdapter, passing it unchanged to
 * BaseResultViewHolder.
 */
package com.renritec.android.rest.ui;

import android.view.View;

final class SearchResultViewHolder extends com.renritec.android.rest.model.BaseResultViewHolder {

	public SearchResultViewHolder(View view) {
		super(view);
	}

}
