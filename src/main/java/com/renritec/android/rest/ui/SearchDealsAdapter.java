/*
 * Adapts a cursor of search results into list rows, each inflated from row_for_search_result with
 * a SearchResultViewHolder stored in its tag, and loads each row's image URL from cursor column 1
 * through a BitmapLoader sized by the image_width and image_height integers. getView records the
 * position being drawn before delegating to BaseCursorAdapter, and bindView reads that stored
 * position to move the cursor and mark the selected row.
 */
package com.renritec.android.rest.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import com.renritec.android.R;
import com.renritec.android.rest.util.BitmapLoader;

final class SearchDealsAdapter extends BaseCursorAdapter {
	final SearchDealsFragment fragment;
	private Activity activity;
	private int position;
	/**
	 * Stays -1 until setSelectedPosition is called; bindView passes it to the holder together with
	 * the row position.
	 */
	private int selectedPosition = -1;
	private BitmapLoader imageLoader;
	private int imageWidth;
	private int imageHeight;
	
	public SearchDealsAdapter(SearchDealsFragment fragment, Context context,
			int flags) {
		super(context, null, flags);
		this.fragment = fragment;
		this.activity = (Activity) context;
		imageLoader = new BitmapLoader(fragment.getActivity());
		imageLoader.setPlaceholder(BitmapFactory.decodeResource(context.getResources(), R.drawable.tab_background_trans));
		imageWidth = context.getResources().getInteger(R.integer.image_width);
		imageHeight = context.getResources().getInteger(R.integer.image_height);
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Kept in a field because bindView's signature has no position argument.
		this.position = position;
		SearchResultViewHolder holder;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
			R.layout.row_for_search_result, null);
			holder = new SearchResultViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (SearchResultViewHolder) convertView.getTag();
		}		
		return super.getView(position, convertView, parent);
	}	

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (view != null) {		
			// The cursor moves to getSectionForPosition of the stored position, not to the
			// position itself.
			cursor.moveToPosition(getSectionForPosition(position));		
			SearchResultViewHolder holder = (SearchResultViewHolder) view.getTag();
			holder.setSelection(position, selectedPosition);
			holder.bindData(cursor, view);						
			String imageUrl = cursor.getString(1);
							
			imageLoader.load(imageUrl, holder.imageView, imageWidth, imageHeight);
		}
	}

	@Override
	public String convertToString(Object cursor) {
		return "";
	}	
	
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}
	
}
