package com.renritec.android.rest.ui.phone;

import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.android.R;
import com.renritec.android.rest.ui.LocalDealsFragment;

public class LocalDealsActivity extends SherlockFragmentActivity {
	
	private static final String TAG = LocalDealsActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_deals);
	}
	
	/** What happens when the back button is pressed **/
	@Override
	public void onBackPressed() {
		// set the boolean which states that the back button was pressed to true
		LocalDealsFragment.backPressed = true;
		// The static flag is set before super, so it is already true when the activity finishes.
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first search press and a menu long press are swallowed; other keys go to super.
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
