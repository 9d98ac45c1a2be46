/*
 * Shows the activity_local_deals_detail layout and keeps its fragment, found once in onCreate, so
 * back presses call the fragment's handleBackPressed in place of the default handling; search and
 * long menu presses are swallowed.
 */
package com.renritec.android.rest.ui.phone;

import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.android.R;
import com.renritec.android.rest.ui.LocalDealsDetailFragment;

public class LocalDealsDetailActivity extends SherlockFragmentActivity {

	private static final String TAG = LocalDealsDetailActivity.class
			.getSimpleName();

	private LocalDealsDetailFragment detailFragment;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.activity_local_deals_detail);

		detailFragment = (LocalDealsDetailFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_local_deals_detail);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
				|| (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())) {
			// eat it
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (detailFragment != null) {
				detailFragment.handleBackPressed();
			}

			// All back events, repeats included, are consumed; when the fragment is null a back
			// press does nothing.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
