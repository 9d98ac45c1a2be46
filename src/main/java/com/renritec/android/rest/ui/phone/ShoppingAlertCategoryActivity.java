/*
 * Shows the shopping alert category layout and consumes the first search press and a long menu
 * press. Every other key, back included, goes to super.
 */
package com.renritec.android.rest.ui.phone;

import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.android.R;

public class ShoppingAlertCategoryActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_alert_category);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A held search key sends repeats with a count above zero, and those are not eaten.
		if(keyCode==KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0){
			//eat it
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU
				&& event.isLongPress()) {

			// eat it
			return true;
		}

		
		return super.onKeyDown(keyCode, event);
	}


}
