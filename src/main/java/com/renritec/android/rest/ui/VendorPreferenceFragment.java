/*
 * Lets the user pick any of nine vendors and choose between e-mail and push alerts, then sends
 * those choices, together with stored category ids, to the server. Each slot i ties together
 * vendorImageUrls[i], vendorIds[i], categoryImages[i], progressBars[i] and productImages[i], and
 * the visibility of productImages[i] is that slot's selected state. The Done button writes the
 * selection to shared preferences and calls submitPreferences, which either finishes the host
 * activity with a result code or starts a request through RequestManager. onResult then posts
 * successRunnable or failureRunnable to the handler; success opens OverlayActivity, and its result
 * is forwarded to the host in onActivityResult.
 */
package com.renritec.android.rest.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renritec.android.R;
import com.renritec.android.rest.data.requestmanager.RequestListener;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.util.ActivityUtils;
import com.renritec.android.rest.util.AnalyticsUtils;
import com.renritec.android.rest.util.BitmapLoader;
import com.renritec.android.rest.util.DeviceUtils;
import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.rest.util.MainApplication;
import com.renritec.android.rest.util.NetworkUtils;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Plays three listener roles: view clicks go to onClick, request results to onResult, and Observer
 * notifications carrying an image URL to update.
 */
public class VendorPreferenceFragment extends SherlockFragment implements
		View.OnClickListener, RequestListener, Observer {


	/**
	 * Selection markers, one per slot: VISIBLE means the vendor is selected. onResume, onClick and
	 * the Done branch read or flip only this visibility.
	 */
	private ImageView[] productImages;
	private ImageView[] categoryImages;
	private Button doneButton;
	private TextView alertText;
	private ToggleButton emailToggle;
	private RequestManager requestManager;
	private ArrayList<String> selectedVendors;
	private BitmapLoader imageLoader;
	String errorMessage;
	String errorTitle;
	ProgressBar[] progressBars;
	/**
	 * Static, so it is shared by all instances. submitPreferences sets it to 25, and
	 * successRunnable acts only on that value.
	 */
	static byte pendingAction;
	/**
	 * -1 means no request is pending; onResult ignores any result whose id differs from this.
	 */
	private int pendingRequestId = -1;
	Handler handler;
	Bundle responseExtras;
	private SharedPreferences prefs;
	private ViewGroup rootView;
	public static boolean productPrefsVisible=false;
	/**
	 * When true, AlertJsonBuilder turns the next alerts it builds into e-mail-only alerts and
	 * clears the flag. Nothing in the code sets it.
	 */
	public static boolean forceEmailAlerts = false;
	/**
	 * Set only by the skip menu item. Together with productPrefSkipped it decides whether
	 * submitPreferences finishes at once with result 31.
	 */
	private boolean skipRequested = false;
	/**
	 * Restored from skippedKey after recreation; otherwise taken from the launching intent.
	 */
	private boolean productPrefSkipped = false;
	private final String skippedKey = "SAVED_KEY_NAME_PRODUCT_PREF_SKIPPED";
	
	// vendorImageUrls including url asscoiated with image view
	// for progress bar and category image
	String[] vendorImageUrls = {
			"https://www.shop-deals.example/i/categories/vendor_amazon.png",
			"https://www.shop-deals.example/i/categories/vendor_bestbuy.png",
			"https://www.shop-deals.example/i/categories/vendors_dell.png",
			"https://www.shop-deals.example/i/categories/vendors_ebay.png",
			"https://www.shop-deals.example/i/categories/vendors_gap.png",
			"https://www.shop-deals.example/i/categories/vendors_newegg.png",
			"https://www.shop-deals.example/i/categories/vendors_nordstrom.png",
			"https://www.shop-deals.example/i/categories/vendors_sportsauthority.png",
			"https://www.shop-deals.example/i/categories/vendors_walmart.png" };

	/**
	 * Parallel to vendorImageUrls and to the slot order of the layout views, so reordering one
	 * array without the other pairs ids with the wrong images.
	 */
	private String[] vendorIds = { "202", "203", "196", "207", "378", "197", "388",
			"379", "216" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		handler = new Handler();
		requestManager = RequestManager.getInstance(getActivity());
		selectedVendors = new ArrayList<String>();
		// All three arrays hold nine slots. onCreateView fills them, which works because a
		// fragment's onCreate runs before onCreateView.
		productImages = new ImageView[9];
		categoryImages = new ImageView[9];
		progressBars = new ProgressBar[9];
        prefs = AppPreferences.getPreferences(getActivity());
		if(savedInstanceState != null){
			productPrefSkipped = savedInstanceState.getBoolean(skippedKey);
		}else{
			// On first creation the flag comes from the intent extra and defaults to false.
			productPrefSkipped = getActivity().getIntent().getBooleanExtra("KEY_NAME_PRODUCT_PREF_SKIPPED", false); 
		}
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        hideProgressBars();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// Inflated without a parent, so the XML root layout params are dropped; the next line
		// supplies MATCH_PARENT explicitly.
		final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_product_preferences, null);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView = root;
		DeviceUtils.setActionBarTitle(getResources().getString(R.string.product_preferences_title),getSherlockActivity());
		productImages[0] = (ImageView) rootView.findViewById(R.id.imageView_product_preferences_1);
		productImages[1] = (ImageView) rootView.findViewById(R.id.imageView_product_preferences_2);
		productImages[2] = (ImageView) rootView.findViewById(R.id.imageView_product_preferences_3);
		productImages[3] = (ImageView) rootView.findViewById(R.id.imageView_product_preferences_4);
		productImages[4] = (ImageView) rootView.findViewById(R.id.imageView_product_preferences_5);
		productImages[5] = (ImageView) rootView.findViewById(R.id.imageView_product_preferences_6);
		productImages[6] = (ImageView) rootView.findViewById(R.id.imageView_product_preferences_7);
		productImages[7] = (ImageView) rootView.findViewById(R.id.imageView_product_preferences_8);
		productImages[8] = (ImageView) rootView.findViewById(R.id.imageView_product_preferences_9);
		categoryImages[0] = (ImageView) rootView.findViewById(R.id.imageView_category_1);
		categoryImages[1] = (ImageView) rootView.findViewById(R.id.imageView_category_2);
		categoryImages[2] = (ImageView) rootView.findViewById(R.id.imageView_category_3);
		categoryImages[3] = (ImageView) rootView.findViewById(R.id.imageView_category_4);
		categoryImages[4] = (ImageView) rootView.findViewById(R.id.imageView_category_5);
		categoryImages[5] = (ImageView) rootView.findViewById(R.id.imageView_category_6);
		categoryImages[6] = (ImageView) rootView.findViewById(R.id.imageView_category_7);
		categoryImages[7] = (ImageView) rootView.findViewById(R.id.imageView_category_8);
		categoryImages[8] = (ImageView) rootView.findViewById(R.id.imageView_category_9);
		progressBars[0] = (ProgressBar) rootView.findViewById(R.id.progress_bar_1);
		progressBars[1] = (ProgressBar) rootView.findViewById(R.id.progress_bar_2);
		progressBars[2] = (ProgressBar) rootView.findViewById(R.id.progress_bar_3);
		progressBars[3] = (ProgressBar) rootView.findViewById(R.id.progress_bar_4);
		progressBars[4] = (ProgressBar) rootView.findViewById(R.id.progress_bar_5);
		progressBars[5] = (ProgressBar) rootView.findViewById(R.id.progress_bar_6);
		progressBars[6] = (ProgressBar) rootView.findViewById(R.id.progress_bar_7);
		progressBars[7] = (ProgressBar) rootView.findViewById(R.id.progress_bar_8);
		progressBars[8] = (ProgressBar) rootView.findViewById(R.id.progress_bar_9);
		doneButton = (Button) rootView.findViewById(R.id.button_done);
		alertText = (TextView) rootView.findViewById(R.id.textView_alerttext);
		emailToggle = (ToggleButton) rootView.findViewById(R.id.toggle_button_vendor_preferences);

		bindProductClicks();
		bindCategoryClicks();
		// Done shares onClick with the image views and is told apart there by its id.
		doneButton.setOnClickListener(this);
		alertText.setVisibility(View.VISIBLE);
		emailToggle.setVisibility(View.VISIBLE);
		return root;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (rootView != null) {
			DeviceUtils.unbindDrawables(rootView.findViewById(R.id.root_view_product_preferences));
			System.gc();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Done appends to this list on every press, so clearing it here stops entries from piling
		// up across pauses.
		selectedVendors.clear();
		DialogUtils.dismissProgressDialog(handler);
		// The listener is removed only when no progress dialog is showing and a request is
		// pending; pendingRequestId itself is left unchanged.
		if (!DialogUtils.isProgressDialogShowing() && pendingRequestId != -1) {
			requestManager.removeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// highlight the vendors that are already selected
		for (int i = 0; i < vendorIds.length; i++) {
			if (ProductPreferencesFragment.vendorIds.contains(vendorIds[i])) {
				productImages[i].setVisibility(View.VISIBLE);
			} else {
				productImages[i].setVisibility(View.INVISIBLE);
			}
		}
		// set the toggle button selection
		if (ProductPreferencesFragment.emailOn.equalsIgnoreCase("1")) {
			emailToggle.setChecked(false);
		} else {
			emailToggle.setChecked(true);
		}
	}
	
	@Override
    public void onSaveInstanceState(final Bundle outState) {
        // Written before super so the flag is in the bundle that is saved.
        outState.putBoolean(skippedKey, productPrefSkipped);
        super.onSaveInstanceState(outState);
    }
	
	@Override
	public void onActivityResult(int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		
		// 29 is the request code successRunnable uses to start OverlayActivity. Result 31 is
		// passed through, any other result, including a cancel, becomes 30, and the host activity
		// is finished in both cases.
		if (requestCode == 29) {
			if(resultCode == 31){
				getSherlockActivity().setResult(31);
			}else{
				getSherlockActivity().setResult(30);
			}
			getSherlockActivity().finish();
		}
	}

	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// commit() writes synchronously, so the flag is stored before any image loading starts.
		prefs.edit().putBoolean("PRODUCT_PREFERENCE_SHOWN", true).commit();
		// set category images
		imageLoader = new BitmapLoader(getActivity());
		Resources resources = getResources();
		int width = resources.getInteger(R.integer.image_width_product_preferences);
		int height = resources.getInteger(R.integer.image_height_product_preferences);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Converts dp to pixels for the current density; for example, 100 dp at density 1.5 gives
		// 150 px, and the cast truncates fractions.
		int newHeightPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, height, metrics);
		int newWidthPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, width, metrics);
		
		// load images
		for (int i = 0; i < vendorImageUrls.length; i++) {
			// Loads image i into slot i. categoryImages is already filled because onCreateView
			// runs before onActivityCreated.
			imageLoader.load(vendorImageUrls[i], categoryImages[i], newWidthPx ,newHeightPx);
		}
		AnalyticsUtils.trackEvent(getActivity(), R.string.analytics_event_express_prefrences_clicked);
		ActivityUtils.onScreenShown(getActivity());
	}

	// method used to set click binds for every imageview
	private void bindProductClicks() {

		for (int i = 0; i < productImages.length; i++) {
			productImages[i].setOnClickListener(this);
		}
	}

	// method used to set clicks for every category image
	private void bindCategoryClicks() {

		for (int i = 0; i < categoryImages.length; i++) {
			categoryImages[i].setOnClickListener(this);
		}
	}

	// main UI click listener
	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		// Each pair of cases lets a tap on either the marker or the category image toggle the same
		// slot. Any visibility other than INVISIBLE becomes INVISIBLE.
		case R.id.imageView_product_preferences_1:
		case R.id.imageView_category_1:
			if (productImages[0].getVisibility() == View.INVISIBLE) {
				productImages[0].setVisibility(View.VISIBLE);
			} else {
				productImages[0].setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.imageView_product_preferences_2:
		case R.id.imageView_category_2:
			if (productImages[1].getVisibility() == View.INVISIBLE) {
				productImages[1].setVisibility(View.VISIBLE);
			} else {
				productImages[1].setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.imageView_product_preferences_3:
		case R.id.imageView_category_3:
			if (productImages[2].getVisibility() == View.INVISIBLE) {
				productImages[2].setVisibility(View.VISIBLE);
			} else {
				productImages[2].setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.imageView_product_preferences_4:
		case R.id.imageView_category_4:
			if (productImages[3].getVisibility() == View.INVISIBLE) {
				productImages[3].setVisibility(View.VISIBLE);
			} else {
				productImages[3].setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.imageView_product_preferences_5:
		case R.id.imageView_category_5:
			if (productImages[4].getVisibility() == View.INVISIBLE) {
				productImages[4].setVisibility(View.VISIBLE);
			} else {
				productImages[4].setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.imageView_product_preferences_6:
		case R.id.imageView_category_6:
			if (productImages[5].getVisibility() == View.INVISIBLE) {
				productImages[5].setVisibility(View.VISIBLE);
			} else {
				productImages[5].setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.imageView_product_preferences_7:
		case R.id.imageView_category_7:
			if (productImages[6].getVisibility() == View.INVISIBLE) {
				productImages[6].setVisibility(View.VISIBLE);
			} else {
				productImages[6].setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.imageView_product_preferences_8:
		case R.id.imageView_category_8:
			if (productImages[7].getVisibility() == View.INVISIBLE) {
				productImages[7].setVisibility(View.VISIBLE);
			} else {
				productImages[7].setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.imageView_product_preferences_9:
		case R.id.imageView_category_9:
			if (productImages[8].getVisibility() == View.INVISIBLE) {
				productImages[8].setVisibility(View.VISIBLE);
			} else {
				productImages[8].setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.button_done:
			// selected vendor id's are stored in shared preferences here and
			// sent to submit info
			StringBuilder sb = new StringBuilder();
			// For example, with slots 0 and 2 selected the loop builds "202,196," and adds both
			// ids to selectedVendors.
			for (int i = 0; i < productImages.length; i++) {
				if (productImages[i].getVisibility() == View.VISIBLE) {
					selectedVendors.add(vendorIds[i]);
					sb.append(vendorIds[i]).append(",");
				}
			}
			// Drops the trailing comma; when nothing is selected an empty string is stored.
			String vendorIdsSelected = sb.length() > 0 ? 
											sb.substring(0, sb.length()-1) : "";
			prefs.edit().putString("VENDOR_IDS_SELECTED", vendorIdsSelected).commit();
			// set email toggle preference
			if (emailToggle.isChecked()) {
				prefs.edit().putString("EMAIL_SELECTED", "0").commit();
			} else {
				prefs.edit().putString("EMAIL_SELECTED", "1").commit();
			}
			// submitPreferences reads back the VENDOR_IDS_SELECTED value committed just above.
			submitPreferences();
			break;
			
		}
	}
	
    final void hideProgressBars()
    {
        // Posts one runnable per bar, and each runnable hides all nine bars, so the final state is
        // the same as a single pass. Any exception thrown while posting, for example when the
        // fragment has no activity, is logged and the loop goes on.
        for(int i = 0; i < progressBars.length; i++)
        {
            try
            {
                getSherlockActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        for(int i = 0; i < progressBars.length; i++)
                        {
                            progressBars[i].setVisibility(ProgressBar.INVISIBLE);
                        }
                     }
                });
            }

            catch (Exception e)
            {
                Logger.error("VendorPreferenceFragment", "dismissBitmapProgressBarsIfLoading()", e);
            }
        }
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.skip_menu_items, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_skip:
			// The skip path does not write VENDOR_IDS_SELECTED, so a request sent from here
			// carries whatever vendor ids were stored last.
			skipRequested = true;
			submitPreferences();
			break;
		default:
		}
		// Returns the superclass result even after handling skip.
		return super.onOptionsItemSelected(item);
	}

	private final Runnable successRunnable = new Runnable() {
		@Override
		public final void run() {
			DialogUtils.dismissProgressDialog(handler);				
			// onResult stores responseExtras before posting this runnable.
			String responseStatus = responseExtras
					.getString("response_status");

			if (responseStatus != null
					&& responseStatus
							.equalsIgnoreCase("Success")) {
				// Only action 25 is handled; any other value just leaves the dialog dismissed.
				switch (pendingAction) {
				 case 25:
					 hideProgressBars();
	                 // The fragment may have been detached by the time the posted runnable runs.
	                 if(getActivity() != null) {
					 Intent intent = new Intent(getActivity(),OverlayActivity.class);
					 intent.putExtra("KEY_NAME_IS_FROM_MORE_SCREEN", true);
					 // Request code 29 is the one onActivityResult checks.
					 startActivityForResult(intent, 29);
					 }
					break;
				}
			}else if (responseStatus != null
					&& responseStatus
							.equalsIgnoreCase("Failure")) {
				errorTitle = getResources().getString(
						R.string.dialog_error_title);
				errorMessage = responseExtras
						.getString("error_msg", getResources().getString(
								R.string.toast_response_error));

				showErrorDialog();
			}
		}
	};

	private final Runnable failureRunnable = new Runnable() {
		@Override
		public final void run() {
			DialogUtils.dismissProgressDialog(handler);
			// onResult sets errorMessage before posting, and the dialog appears only when that
			// message is non-empty.
			if (!TextUtils.isEmpty(errorMessage)) {
				errorTitle = getResources().getString(
						R.string.dialog_error_title);
				showErrorDialog();
			}
		}
	};

	@Override
	public final void onResult(int requestId, final int resultCode,
			final Bundle responseExtras) {
		// Results for other request ids are ignored before the listener is removed.
		if (requestId != pendingRequestId) {
			return;
		}
		this.responseExtras = responseExtras;
		requestManager.removeListener(this);
		// Resetting the id keeps onPause from removing the listener a second time.
		pendingRequestId = -1;

		// A result code of -1 means the request failed. The error code read from the extras maps 2
		// to the parsing message and 1 to the connection message; anything else, including missing
		// extras (-1), gives the generic message.
		if (resultCode == -1) {

			final int errorCode = responseExtras != null ? responseExtras.getInt(
					"com.renritec.android.rest.renritec.extras.error", -1) : -1;
			if (errorCode == 2) {
				errorMessage = getResources().getString(
						R.string.toast_parsing_error);
			} else if (errorCode == 1) {
				errorMessage = getResources().getString(
						R.string.toast_server_connection_error);
			} else {
				errorMessage = getResources().getString(
						R.string.toast_response_error);
			}

			// Posting to the handler created in onCreate moves dialog work onto the main thread.
			handler.post(failureRunnable);
		} else {

			handler.post(successRunnable);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////
	// submit Info to API
	private void submitPreferences() {
		// Only a skip from the menu combined with an earlier product-preference skip finishes at
		// once, with result 31 and no request.
		if(skipRequested && productPrefSkipped){
			getSherlockActivity().setResult(31);
			getSherlockActivity().finish();
		} else {
			Resources res = getSherlockActivity().getResources();
			MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER)
				.send(new HitBuilders.EventBuilder()
	        	.setCategory(res.getString(R.string.analytics_vender_clicked))
	        	.setAction(res.getString(R.string.analytics_vender_clicked)).build());
			AnalyticsUtils.trackEvent(getSherlockActivity(), R.string.analytics_vender_clicked);
		  // A stored login id is required to send anything; without one the host finishes with
		  // result 30.
		  if (prefs.getString("JANRAIN_LOGIN_ID", null) != null) {
			// The progress dialog is shown before the network check, so the no-network branch
			// dismisses it again.
			DialogUtils.showProgressDialog(R.string.progress_bar_please_wait,handler,getActivity());
			if (NetworkUtils.isNetworkAvailable(getActivity())) {
				String categories = prefs.getString(
						"PRODUCT_IDS_SELECTED", "");
				String vendors = prefs.getString(
						"VENDOR_IDS_SELECTED", "");
				String emailOn = "0";
				String pushOn = "0";
				// Exactly one of emailOn and pushOn is "1": checked means push, unchecked means
				// e-mail. EMAIL_SELECTED is rewritten to match, since the skip path never passes
				// through Done.
				if (emailToggle.isChecked()) {
					emailOn = "0";
					pushOn = "1";
					prefs.edit().putString("EMAIL_SELECTED", "0")
							.commit();
				} else {
					emailOn = "1";
					pushOn = "0";
					prefs.edit().putString("EMAIL_SELECTED", "1")
							.commit();
				}

				Bundle args = new Bundle();
				args.putString("categories", categories);
				args.putString("vendors", vendors);
				args.putString("emailOn", emailOn);
				args.putString("pushOn", pushOn);
				args.putByte("expresspreferencesworkermode",
						(byte) 1);
				 pendingAction = 25;
				 // The listener is registered before the request starts, and the returned id is
				 // kept so onResult can match it.
				 requestManager.addListener(this);
				 pendingRequestId = requestManager.requestExpressPreferences(args);
				} else {
					DialogUtils.dismissProgressDialog(handler);
					errorMessage = getResources().getString(
							R.string.network_not_available_msg);
					errorTitle = getResources().getString(
							R.string.network_not_available_title);
					showErrorDialog();
				}
		  } else{
				getSherlockActivity().setResult(30);
				getSherlockActivity().finish();
			}
	  }
	}

	final void showErrorDialog() {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				getActivity());

		// While the dialog is open, the first press of the search key and long presses of the menu
		// key are swallowed.
		dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean consumed = false;
				if ((keyCode == KeyEvent.KEYCODE_SEARCH && event
						.getRepeatCount() == 0)
						|| (keyCode == KeyEvent.KEYCODE_MENU && event
								.isLongPress())) {
					consumed = true;

				}
				return consumed;
			}
		});

		// An empty title gets the logo icon with a single-space title; otherwise the app icon is
		// shown with errorTitle.
		if (TextUtils.isEmpty(errorTitle))
			dialogBuilder.setIcon(R.drawable.renritec_dialog_logo).setTitle(" ");
		else
			dialogBuilder.setIcon(R.drawable.icon).setTitle(errorTitle);
		// A connection-error message replaces whatever title was chosen with the unable-to-connect
		// label.
		if (errorMessage
				.equals(getResources()
						.getString(R.string.toast_server_connection_error))) {
			errorTitle = getResources()
					.getString(R.string.unable_to_connect_label);
			dialogBuilder.setTitle(errorTitle);
		}
		// Not cancelable, so only the OK button closes the dialog.
		dialogBuilder
				.setMessage(errorMessage)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

							}
						}).show();
		// Only the title is cleared after showing; errorMessage keeps its value until it is next
		// set.
		errorTitle = null;
	}
	

	@Override
	public void update(Observable observable, Object data) {
		// hides the progress bar of the image whose url was reported,
		// on the UI thread
		final String url = (String) data;
	    try
	    {
	        getSherlockActivity().runOnUiThread(new Runnable()
	        {
	            @Override
	            public final void run()
	            {
	                for(int i = 0; i < progressBars.length; i++)
	                {
	                    // The match ignores case; every slot whose URL matches has its bar hidden,
	                    // and a URL that matches no slot changes nothing.
	                    if(url.equalsIgnoreCase(vendorImageUrls[i]))
	                    {
	                        progressBars[i].setVisibility(ProgressBar.INVISIBLE);
	                    }
	                }

	            }
	        });
	    }
	    catch (Exception e)
	    {
	        Logger.error("VendorPreferenceFragment", "matchUrl()", e);
	    }		
	}
}
