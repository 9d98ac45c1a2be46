/*
 * Shows the activity_product_detail layout and keeps its fragment, found once in onCreate, so back
 * presses run the fragment's showInterstitialAndFinish in place of the default back handling;
 * search presses and long menu presses are swallowed.
 */
package com.renritec.android.rest.ui.phone;

import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.android.R;
import com.renritec.android.rest.ui.ProductDetailFragment;

public class ProductDetailActivity extends SherlockFragmentActivity {

	private static final String TAG = ProductDetailActivity.class
			.getSimpleName();

	private ProductDetailFragment productFragment;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.activity_product_detail);

		productFragment = (ProductDetailFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_product_detail);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
				|| (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())) {
			// eat it
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (productFragment != null) {
				productFragment.showInterstitialAndFinish();
			}

			// Every back event is consumed, held-key repeats included; with a null fragment a back
			// press does nothing at all.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
