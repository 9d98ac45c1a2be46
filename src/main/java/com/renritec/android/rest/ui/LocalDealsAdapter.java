package com.renritec.android.rest.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renritec.android.R;
import com.renritec.android.rest.util.BitmapLoader;
import com.renritec.android.rest.util.DeviceUtils;

/**
 * Adapter for local deal rows. Rows are inflated in getView and newView returns null, so row views
 * only ever come from getView.
 */
final class LocalDealsAdapter extends SectionCursorAdapter{
	
	/** Objects to maintain View consistency **/
	private int imageWidth;
	private int imageHeight;
	private int selectedPosition =-1;
	final LocalDealsFragment fragment;
	private float density;
	private Activity activity;
	/**
	 * Set in getView and read in bindView, so bindView relies on getView having run for the same
	 * row just before it.
	 */
	private int currentPosition;
	
	/**
	 * Constructor
	 * 
	 * @param fragment
	 *            fragment which shows the local deals
	 * @param context
	 *            activity context
	 * @param cursor
	 *            database cursor
	 * @param flags
	 *            flags for data observers
	 */
	public LocalDealsAdapter(final LocalDealsFragment fragment, Context context,
			Cursor cursor, int flags) {
		super(context, cursor, flags);
		this.fragment = fragment;
		activity = (Activity) context;
		// Each new adapter replaces the fragment's shared BitmapLoader and its placeholder.
		fragment.bitmapLoader = new BitmapLoader(fragment.getActivity());
		fragment.bitmapLoader.setPlaceholder(BitmapFactory.decodeResource(context.getResources(), R.drawable.tab_background_trans));
		
		// get dimensions for thumbnails, using XML layout values (ensures view will be recycled properly)
		imageWidth = context.getResources().getInteger(R.integer.image_width);
		imageHeight = context.getResources().getInteger(R.integer.image_height);
		
		//check if this is a tablet on which we need different image sizes
		final DisplayMetrics metrics = fragment.getResources()
				.getDisplayMetrics();
		density = metrics.density;
		// Tablets and screens denser than 1.5 use the big sizes converted from dp to pixels. For
		// example, a big width of 100 at density 2.0 gives 200 pixels. Other screens keep the
		// small integer values unconverted.
		if (DeviceUtils.isTablet(fragment.getResources())
				|| density > 1.5) {

			imageWidth = context.getResources().getInteger(
					R.integer.image_width_big);
			imageHeight = context.getResources().getInteger(
					R.integer.image_height_big);
			
			imageHeight = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, imageHeight, metrics);
			imageWidth = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, imageWidth, metrics);
		}		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		currentPosition = position;
		View result = convertView;
		
		// inflate a new row only if there is no view to recycle
		if (result == null) {
			LayoutInflater li = activity.getLayoutInflater();	
				
			View addedLayout = li.inflate(R.layout.row_for_local_deals, null);
			Object holder = new LocalDealsViewHolder(addedLayout);
			addedLayout.setTag(holder);
				
			result = addedLayout;
		} else {
			result.getTag();
		}
		
		return super.getView(position, result, parent);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}
	
	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		if (v!=null){
			// The cursor is repositioned from the list position recorded in getView, mapped
			// through getSectionForPosition, not from the cursor's own position.
			cursor.moveToPosition(getSectionForPosition(currentPosition));
			LocalDealsViewHolder holder = (LocalDealsViewHolder) v.getTag();
				
			holder.bindSelection(currentPosition, selectedPosition);
			
			holder.bind(cursor, v);
			holder.imageView.setVisibility(View.VISIBLE);
			
			if (DeviceUtils.isTablet(fragment.getResources())
						|| density > 1.5) {
				
				// Layout params are overridden only on big-image devices. Other devices keep the
				// sizes from the row layout.
				holder.imageView.getLayoutParams().height = imageHeight;
				holder.imageView.getLayoutParams().width = imageWidth;
			}
			
			// get image URL string
			final String imageUrl = cursor.getString(11);
				
			/**
			 * Let the BitmapLoader fill in the image.
			 */
			fragment.bitmapLoader.load(imageUrl, holder.imageView,
					imageWidth, imageHeight);
			
			// Columns are read now, while the cursor is on this row. The click runs later, when
			// the shared cursor may point at another row.
			final String latitude = cursor.getString(16);
			final String longitude = cursor.getString(17);
			final String title = cursor.getString(2);	
			holder.mapButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// For example, latitude "40.1", longitude "-75.2" and title "Shop"
							// give geo:40.1,-75.2?q=40.1%2C-75.2(Shop)&z=16, because Uri.encode
							// turns the comma into %2C.
							String uri = "geo:"+latitude+","+longitude;
							uri += "?q="+Uri.encode(latitude+","+longitude+"("+title
								+")")+"&z=16"; 

							Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
							fragment.startActivity(intent);
							
						}
					});
		}
	}

	@Override
	public String convertToString(Object o) {
		// Any object that is not a String throws ClassCastException.
		return (String) o;
	}

	/**
	 * Sets the variable currently selected position. This will be used to highlight the icon in the right corner if the
	 * row is selected.
	 */
	public void setSelectedPosition(int selectedPosition) {
		// Takes effect the next time rows are bound; the default of -1 matches no row.
		this.selectedPosition = selectedPosition;
	}

}
