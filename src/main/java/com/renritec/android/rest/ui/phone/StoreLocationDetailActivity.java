/*
 * Only inflates the store detail layout and filters keys. Returning true for the first search
 * press and for a long menu press stops them here, while back and every other key reach the
 * default handling.
 */
package com.renritec.android.rest.ui.phone;

import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.android.R;

/**
 * Host of StoreLocationDetailFragment, started by the MIME type
 * vnd.android.cursor.item/vnd.techdeals.store_location_detail_activity with the store's extras.
 */
public class StoreLocationDetailActivity extends SherlockFragmentActivity {
	private static final String TAG = StoreLocationDetailActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_location_detail);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
				|| (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())) {
			// eat it
			return true;
		}
		// A repeated search event or a short menu press also ends here.
		return super.onKeyDown(keyCode, event);
	}

}
