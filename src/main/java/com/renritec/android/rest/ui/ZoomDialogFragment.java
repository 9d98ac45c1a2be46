package com.renritec.android.rest.ui;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.renritec.android.R;
import com.renritec.android.rest.model.ProductSearchItem;
import com.renritec.android.rest.util.BitmapLoader;

/**
 * Dialog that enlarges either a product's title or its image.
 */
public final class ZoomDialogFragment extends SherlockDialogFragment{
	
	/**
	 * Read in onCreate from the fragment's arguments, which newInstance sets, so a dialog the
	 * system recreates shows what it showed before.
	 */
	private ProductSearchItem zoomItem;
	private int zoomType;
	
	
	/**
	 * This Method creates a new Instance of the Zoomdialog.
	 * Pass your Item which you want to zoom in and the kind of the item (see ProductDetailFragment)
	 * @param productSearchItem Item which you want to zoom in
	 * @param zoomType the Kind of the item (see ProductDetailFragment)
	 * @return A Zoomdialog Fragment ready to show.
	 * 
	 */
	public static ZoomDialogFragment newInstance(ProductSearchItem productSearchItem, int zoomType){
		Bundle arguments = new Bundle();
		arguments.putInt("zoomType", zoomType);
		arguments.putString("title", productSearchItem.title);
		arguments.putString("imageUrl", productSearchItem.imageUrl);
		ZoomDialogFragment fragment = new ZoomDialogFragment();
		fragment.setArguments(arguments);
		return fragment;
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		zoomType = getArguments().getInt("zoomType");
		zoomItem = new ProductSearchItem();
		zoomItem.title = getArguments().getString("title");
		zoomItem.imageUrl = getArguments().getString("imageUrl");
		
		// Removes the title bar; a theme of 0 keeps the default theme.
		setStyle(SherlockDialogFragment.STYLE_NO_TITLE,0);
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Cancelling also dismisses the dialog explicitly.
		dialog.dismiss();
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View layout = inflater.inflate(R.layout.fragment_zoom_in_dialog, container, false);
		
		// A zoomType other than DIALOG_TYPE_PRODUCT_TITLE or DIALOG_TYPE_PRODUCT_IMAGE shows neither
		// view, only the close button.
		if(zoomType==ProductDetailFragment.DIALOG_TYPE_PRODUCT_TITLE){

			TextView tv = (TextView)layout.findViewById(R.id.textView_zoom_title);
			tv.setVisibility(TextView.VISIBLE);
			tv.setText(zoomItem.title);
			
		}else if(zoomType==ProductDetailFragment.DIALOG_TYPE_PRODUCT_IMAGE){
		
			ImageView imageView = (ImageView) layout.findViewById(R.id.imageView_zoom_image);
			imageView.setVisibility(View.VISIBLE);
			
			// With a null or empty URL the image view is still made visible, but nothing is loaded
			// into it.
			if (!TextUtils.isEmpty(zoomItem.imageUrl)) {
				
				// use image loader to load image
				BitmapLoader imageLoader = new BitmapLoader(getActivity());
				imageLoader.setPlaceholder(BitmapFactory.decodeResource(getSherlockActivity().getResources(),
									R.drawable.tab_background_trans));
				
				// The enlarged target size comes from integer resources, separate from the list
				// thumbnail sizes.
				imageLoader.load(zoomItem.imageUrl, imageView, getActivity().getResources().getInteger(R.integer.image_width_enlarge_image), getActivity().getResources().getInteger(R.integer.image_height_enlarge_image));
			}
		}
		
		// The close icon dismisses the dialog in every zoom mode.
		ImageView close = (ImageView)layout.findViewById(R.id.imageView_clsoe_dialog);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				
			}
		});
		
		
		return layout;
	}
	
}
