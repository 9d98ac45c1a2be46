/*
 * Hosts the non-UPC scan result fragment and hands the back key to it, so the fragment decides
 * when the screen closes. The search key and a long menu press are swallowed.
 */
package com.renritec.android.rest.ui.phone;

import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.android.R;
import com.renritec.android.rest.ui.ScanResultNonUPCFragment;

public class ScanBarcodeResultNonUPCActivity extends SherlockFragmentActivity {
	private static final String TAG = ScanBarcodeResultNonUPCActivity.class.getSimpleName();

	private ScanResultNonUPCFragment scanResultFragment;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.activity_scan_result_non_upc);

		// Looked up after setContentView, because the fragment comes from the inflated layout.
		// findFragmentById gives null when no fragment has that id.
		scanResultFragment = (ScanResultNonUPCFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_scan_result_non_upc);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
				|| (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())) {
			// eat it
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes to the fragment, which shows a due interstitial (the activity then
			// finishes when it closes) or finishes at once.
			if (scanResultFragment != null) {
				scanResultFragment.showAdOrFinish();
			}

			// Back is consumed even when the fragment is null, so super never finishes the
			// activity on back.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
