package com.renritec.android.rest.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;

/**
 * Base of the app's cursor adapters (search results, deals, history, local deal details). The rows
 * have no sections, so a list position maps to the cursor row of the same index.
 */
abstract class BaseCursorAdapter extends CursorAdapter {

	public BaseCursorAdapter(Context context, Cursor cursor, int flags) {
		super(context, cursor, flags);
	}

	/**
	 * The cursor row shown at a list position; bindView moves the cursor there.
	 */
	public int getSectionForPosition(int position) {
		return position;
	}

	/**
	 * Text of one item, as each adapter defines it.
	 */
	public abstract String convertToString(Object object);
}
