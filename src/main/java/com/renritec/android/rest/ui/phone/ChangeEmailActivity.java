/*
 * Shows the activity_change_email layout and routes keys: the first back press goes to its
 * fragment, while search presses and long menu presses are swallowed.
 */
package com.renritec.android.rest.ui.phone;

import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.android.R;
import com.renritec.android.rest.ui.ChangeEmailFragment;

public class ChangeEmailActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_email);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeats from a held back key skip this branch and reach the default handling at the end.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			
				ChangeEmailFragment fragment = (ChangeEmailFragment) getSupportFragmentManager()
						.findFragmentById(R.id.fragment_change_email);
				if (fragment != null) {
					fragment.handleBackPressed();
				}

				// True stops the default back handling even when no fragment was found, leaving
				// the outcome to handleBackPressed.
				return true;				
		}else if(keyCode==KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0){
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
