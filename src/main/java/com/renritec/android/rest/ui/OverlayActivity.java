/*
 * Shows a full-screen overlay that closes when its transparent button is tapped or back is
 * pressed. It sets viewed_overlay_screen in the default shared preferences as soon as it is
 * created. When launched from the More screen it also shows a non-cancelable congratulations
 * dialog on each resume until its OK is pressed. fromMoreScreen and okClicked survive recreation
 * through the saved state. Closing returns result code 30 to a More-screen caller, or otherwise
 * starts HomeTabActivity before finishing.
 */
package com.renritec.android.rest.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.android.R;

/**
 * Overlay screen; when opened from the More screen it shows a
 * congratulations dialog.
 */
public class OverlayActivity extends SherlockFragmentActivity implements View.OnClickListener {
	private final String fromMoreKey = "SAVE_KEY_NAME_IS_FROM_MORE";
	private final String okClickedKey = "SAVE_KEY_NAME_IS_OK_CLICKED";
	/**
	 * Read from the launching intent on first creation, and from saved state on recreation.
	 */
	private boolean fromMoreScreen = false;
	private Button overlayButton;
	private AlertDialog dialog;
	/**
	 * Set when OK is pressed, which stops onResume from showing the dialog again.
	 */
	boolean okClicked=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		setContentView(R.layout.activity_overlay);

		overlayButton = (Button)findViewById(R.id.transparent_button_overlay);
		overlayButton.setOnClickListener(this);
		if (savedInstanceState != null) {
			fromMoreScreen = savedInstanceState.getBoolean(fromMoreKey);
			okClicked = savedInstanceState.getBoolean(okClickedKey);
		} else {
			fromMoreScreen = getIntent().getBooleanExtra("KEY_NAME_IS_FROM_MORE_SCREEN", false);
			okClicked = false;
		}
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(OverlayActivity.this);
		Editor edit = settings.edit();
		edit.putBoolean("viewed_overlay_screen", true);
		// commit writes synchronously, so the flag is stored even if the user leaves at once.
		edit.commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (fromMoreScreen && !okClicked) {
			// Any dialog still showing is dismissed before a new one is built, so two never stack.
			dismissDialog();
			AlertDialog.Builder builder = null;
			// API 11 and later get the Holo dark dialog theme; older versions use the default
			// builder.
			if (Build.VERSION.SDK_INT >= 11) {
				builder = new AlertDialog.Builder(OverlayActivity.this, AlertDialog.THEME_HOLO_DARK);
			} else {
				builder = new AlertDialog.Builder(OverlayActivity.this);
			}
			Resources res = getResources();

			// Swallow the search key and a long press on the menu key
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			        if ((keyCode ==  KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)
			        		|| keyCode ==  KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			            return true;
			        }

			        return false;
			    }
			});
			builder.setIcon(R.drawable.renritec_dialog_logo).setTitle(" ");
			builder.setMessage(res.getString(R.string.congratulations_message));
			// Not cancelable, so back does not close it; only OK does, which also sets okClicked.
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							okClicked = true;
						}
					});
			dialog = builder.create();
			dialog.show();
		}
	}
	
	@Override
	protected void onPause() {
		// onResume builds the dialog again if OK has still not been pressed.
		dismissDialog();
		super.onPause();
	}

	/**
	 * Dismisses the dialog when it is showing
	 */
	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(fromMoreKey, fromMoreScreen);
		outState.putBoolean(okClickedKey, okClicked);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		finishOverlay();
	}

	/**
	 * Reloads the layout after a configuration change
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// setContentView creates a new button, so the click listener must be wired again.
		setContentView(R.layout.activity_overlay);    
		overlayButton = (Button)findViewById(R.id.transparent_button_overlay);
		overlayButton.setOnClickListener(this);
	}
	
	public void onClick(View v) {
		finishOverlay();
	}
	
	private void finishOverlay() {
		if(fromMoreScreen) {
			// setResult comes before finish so the More-screen caller receives code 30.
			setResult(30);
			finish();
		}else{
			startActivity(new Intent(this, HomeTabActivity.class));
			finish();
		}
	}
}
