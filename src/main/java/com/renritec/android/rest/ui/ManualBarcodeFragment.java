/*
 * Lets the user type a barcode number and opens the product detail for a valid code. The trimmed
 * text reaches searchBarcode from either the keyboard's search action or the search icon.
 * searchBarcode checks the length and DeviceUtils.isValidUpc, then either starts
 * ProductDetailActivity or fills alertTitle and alertMessage for showInvalidInputDialog. The home
 * menu item returns to HomeTabActivity, and onDestroy releases the inflated views.
 */
package com.renritec.android.rest.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.renritec.android.R;
import com.renritec.android.rest.util.DeviceUtils;
import com.renritec.android.rest.ui.phone.ProductDetailActivity;

public class ManualBarcodeFragment extends SherlockFragment {
	/**
	 * Set by searchBarcode just before showInvalidInputDialog reads them, so they hold the latest
	 * error's texts.
	 */
	String alertTitle;
	String alertMessage;
	/**
	 * Kept for onDestroy to find the view to release; stays null if onCreateView never ran.
	 */
	private ViewGroup rootView;

	/**
	 * Opens the product detail for the entered barcode, or shows an error dialog.
	 */
	private void searchBarcode(String text) {
		Resources res = getResources();
		// Only lengths 12 and 13 pass this test. Example: an 8-digit entry gets the length error
		// dialog at once, while a 12-digit one goes on to isValidUpc.
		if (text == null || text.length() <= 11 || text.length() >= 14) {
			alertTitle = res.getString(R.string.invalid_barcode_title);
			alertMessage = res.getString(R.string.invalid_upc_msg);
			showInvalidInputDialog();

		} else {
			boolean validUPC = DeviceUtils.isValidUpc(text);

			if (validUPC) {
				Intent productDetailIntent = new Intent(getActivity(), ProductDetailActivity.class);
				// The text travels with type productdetailbarcode, marking it as a barcode lookup
				// for the detail screen.
				productDetailIntent.putExtra("productdetailtext", text);
				productDetailIntent.putExtra("productdetailtype", "productdetailbarcode");
				startActivity(productDetailIntent);
			} else {
				alertTitle = res.getString(R.string.invalid_upc_title);
				alertMessage = res.getString(R.string.invalid_barcode_msg);
				showInvalidInputDialog();
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Enables the options menu so onOptionsItemSelected receives the home item.
		setHasOptionsMenu(true);
		
		// Inflated with no parent, so the layout params are set by hand to fill the container.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_manual_barcode_screen, null);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootView = root;
		final Resources res = getResources();
		String title = res.getString(R.string.manual_barcode_screen_title);
		DeviceUtils.setTitle(title, getSherlockActivity());
		
		final EditText searchEditText = (EditText) root.findViewById(R.id.editText_search_text);
		
		searchEditText.setHint(res.getString(R.string.hint_text_manual_scan_barcode));
		
		// Number input class, so the keyboard offers digits.
		searchEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action is consumed; other editor actions return false and get
				// default handling.
				boolean handled = false;
				// When pressing search from the keyboard, we submit
				// the query
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String query = searchEditText.getText().toString().trim();
					// Both submit paths call toggleKeyboard before searching, so the error dialog
					// or detail screen opens after the keyboard call.
					DeviceUtils.toggleKeyboard(getActivity(), searchEditText);
					// Perform the search
					searchBarcode(query);
					handled = true;
				}
				return handled;
			}
		});

		LinearLayout searchSubmitButton = (LinearLayout) root.findViewById(R.id.search_ic_container);
		searchSubmitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String query = searchEditText.getText().toString().trim();
				DeviceUtils.toggleKeyboard(getActivity(), searchEditText);
				searchBarcode(query);
			}
		});
		
		DeviceUtils.toggleKeyboard(getActivity(),searchEditText);

		return root;
	}
	

	/**
	 * Builds a cancelable dialog from the current alertTitle and alertMessage; its OK button only
	 * dismisses it.
	 */
	final void showInvalidInputDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// Swallow the search key on the dialog
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
					return true;
				}
				return false;
			}
		});
		
		builder.setIcon(R.drawable.icon).setTitle(alertTitle).setMessage(alertMessage)
				.setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	@Override
    /**
     * Returns to the home screen when the home button is pressed
     */
    public boolean onOptionsItemSelected(MenuItem item) { 
        switch (item.getItemId()) { 
        case android.R.id.home:
            // CLEAR_TOP removes the activities above an existing HomeTabActivity in the task
            // instead of stacking another one on top.
            Intent homeScreen= new Intent(getActivity(),HomeTabActivity.class);
            homeScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeScreen);
            break;
        } 
        return super.onOptionsItemSelected(item); 
    }
	
	@Override
    public void onDestroy(){
        super.onDestroy();

        if(rootView != null) {
        	View mainView = rootView.findViewById(R.id.root_view_manual_barcode_screen);
        	DeviceUtils.releaseView(mainView);
            System.gc();
        }
    }

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
