package com.renritec.android.rest.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renritec.android.R;

/**
 * Cursor adapter for the search screen's text list: the user's past searches (PAST_SEARCH_TEXT
 * rows) or the server's hints (SEARCH_HINT rows) of TBL_SEARCH_HISTORY. Column 0 is _id, column 1
 * the text shown.
 */
final class PastSearchAdapter extends BaseCursorAdapter {
	final SearchDealsFragment fragment;
	private Activity activity;
	private int selectedPosition = -1;

	public PastSearchAdapter(SearchDealsFragment fragment, Context context,
			int flags) {
		super(context, null, flags);
		this.fragment = fragment;
		this.activity = (Activity) context;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return activity.getLayoutInflater().inflate(R.layout.row_for_past_search, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView textView = (TextView) view.findViewById(android.R.id.text1);
		textView.setText(cursor.getString(1));
		// The row tapped last stays marked until another is tapped.
		view.setSelected(cursor.getPosition() == selectedPosition);
	}

	@Override
	public String convertToString(Object cursor) {
		return ((Cursor) cursor).getString(1);
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}
}
