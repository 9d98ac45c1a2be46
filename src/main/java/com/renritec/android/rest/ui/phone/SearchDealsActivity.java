/*
 * Hosts the deal search fragment and lets it take the back key while a search is active. The
 * search key and a long menu press are swallowed, and every other key reaches the default
 * handling.
 */
package com.renritec.android.rest.ui.phone;

import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.android.R;
import com.renritec.android.rest.ui.SearchDealsFragment;

public class SearchDealsActivity extends SherlockFragmentActivity {
	private static final String TAG = SearchDealsActivity.class.getSimpleName();

	private SearchDealsFragment searchFragment;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.activity_search_deals);

		// Read after setContentView, because the fragment is declared in the inflated layout.
		searchFragment = (SearchDealsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_search_deals);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
				|| (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())) {
			// eat it
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// While results or hints are shown, back steps out of them (a compare launch
			// finishes); otherwise the activity closes as usual.
			if (searchFragment != null && searchFragment.isSearchActive()) {
				searchFragment.onBackPressed();
				return true;
			}
		}
		// Reached by other keys, by back repeats while the key is held, and by back when no search
		// is active.
		return super.onKeyDown(keyCode, event);
	}

}
