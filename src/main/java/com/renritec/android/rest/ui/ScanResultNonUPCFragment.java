/*
 * Shows the details of one scanned non-UPC barcode and offers search and share actions for it,
 * with an interstitial ad that can be shown before leaving. onCreate reads the barcode fields from
 * the hosting activity's intent, or from the saved state after recreation, then records an
 * analytics event and may start loading the ad. The launch count and "shown once" flag in shared
 * preferences connect onCreate and showAdOrFinish: onCreate increments the count, and
 * showAdOrFinish reads it again to decide between showing the loaded ad and finishing the
 * activity. Closing the ad also finishes the activity.
 */
package com.renritec.android.rest.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renritec.android.R;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.util.ActivityUtils;
import com.renritec.android.rest.util.AnalyticsUtils;
import com.renritec.android.rest.util.AppProperties;
import com.renritec.android.rest.util.DeviceUtils;
import com.renritec.android.rest.util.IntentLauncher;
import com.renritec.android.rest.util.MainApplication;
import com.renritec.android.rest.util.NetworkUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class ScanResultNonUPCFragment extends SherlockFragment {
	
	/**
	 * Tag passed to Logger for both parse failures and browser launch errors.
	 */
	private final String logTag = "ScanResultNonUPCFragment";
	private ViewGroup rootView ;
	/**
	 * Created and configured in onCreate; showAdOrFinish only shows it if loading has already
	 * completed.
	 */
	private InterstitialAd interstitialAd;   

	/**
	 * Raw scanned text. It is URL-encoded for the search, HTML-escaped for sharing, and set as
	 * plain text on screen.
	 */
	String barcodeValue ;
	private String barcodeFormat, scanDate, scanTime, networkErrorTitle, networkErrorMessage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no saved state this is a fresh launch, so the fields come from the intent extras.
		// After recreation they come from the bundle that onSaveInstanceState wrote under the same
		// keys.
		if(savedInstanceState == null){
			Intent barcodeDataIntent = getActivity().getIntent();
			barcodeFormat = barcodeDataIntent.getStringExtra("SCAN_RESULT_NON_UPC_BARCODE_FORMAT");
			barcodeValue =  barcodeDataIntent.getStringExtra("SCAN_RESULT_NON_UPC_BARCODE_VAL");
			scanDate = barcodeDataIntent.getStringExtra("SCAN_RESULT_NON_UPC_BARCODE_DATE");		
			scanTime = barcodeDataIntent.getStringExtra("SCAN_RESULT_NON_UPC_BARCODE_TIME");	
			
		}
		else{
			barcodeFormat = savedInstanceState.getString("SCAN_RESULT_NON_UPC_BARCODE_FORMAT");
			barcodeValue = savedInstanceState.getString("SCAN_RESULT_NON_UPC_BARCODE_VAL");
			scanTime = savedInstanceState.getString("SCAN_RESULT_NON_UPC_BARCODE_TIME");
			scanDate = savedInstanceState.getString("SCAN_RESULT_NON_UPC_BARCODE_DATE");	
		
		}	
		
		//****************Interstitials ad*****************
		interstitialAd = new InterstitialAd(getActivity());
		interstitialAd.setAdUnitId(getResources().getString(R.string.interstitials_ad_unit_id));
		
		// Finishing on close means that once the ad is dismissed the user leaves this screen
		// rather than returning to it.
		interstitialAd.setAdListener(new AdListener() {
		  @Override
		  public void onAdClosed() {
		    if(getActivity() != null)
		    	getActivity().finish();
		  }
		});
		
		
		SharedPreferences prefs = AppPreferences.getPreferences(getActivity());
		int scanDetailLaunchCount = prefs.getInt("SCAN_DETAIL_LAUNCH_COUNT", 0);

		boolean isInterstitialShowed = prefs.getBoolean("IS_INTERSTITIAL_SHOWED_ONCE", false) ;
		
		String interstitialScanProperty = AppProperties.getProperty("interstitialScan",getActivity());
		String interstitialScanMultipleProperty = AppProperties. getProperty("interstitialScanMultiple",getActivity());
		int interstitialScanMultiple = 0;
		// An invalid multiple skips counting and ad loading, but not the analytics below
		try{
			interstitialScanMultiple = Integer.parseInt(interstitialScanMultipleProperty);
			
			SharedPreferences.Editor edit = prefs.edit();
			 // The count is incremented and committed on every creation, including recreation
			 // after rotation, before the show rule is checked. For example, with a multiple of 3
			 // and the flag already set, a stored count of 5 becomes 6 and 6 % 3 == 0, so an ad is
			 // loaded; a stored 4 becomes 5 and none is loaded.
			 edit.putInt("SCAN_DETAIL_LAUNCH_COUNT", ++scanDetailLaunchCount ).commit();
			 if(interstitialScanProperty != null && 
					 interstitialScanProperty.equalsIgnoreCase("true") ){
				 // Until an ad has been shown once, any launch loads one regardless of the count.
				 if(isInterstitialShowed == false || scanDetailLaunchCount % interstitialScanMultiple == 0){
				  AdRequest adRequest = new AdRequest.Builder().build();
				  interstitialAd.loadAd(adRequest);
				 }
			 }
		}catch (NumberFormatException exception){
			Logger.error(logTag, "Invalid input " + interstitialScanMultipleProperty) ;
		}
	     //****************End of Interstitials ad*****************

			// ********** Analytics : Report action type screen **********
			// create an event
			 Context c = getActivity() ;
			 String label = barcodeValue ;
			 
			 HashMap<String, String> eventMap = new HashMap<String, String>();
			 eventMap.put(c.getResources().getString(R.string.analytics_event_non_upc_screen_barcode), label);
			 AnalyticsUtils.logEvent(c, R.string.analytics_event_non_upc_screen_barcode, eventMap) ;
			
			 Resources r = c.getResources();
			HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
					.setCategory(r.getString(R.string.analytics_event_non_upc_screen_barcode))
					.setAction(r.getString( R.string.analytics_event_non_upc_screen_barcode))
					.setLabel(label);


					// The same event is also sent straight to the application's Google Analytics
					// tracker, with the screen name used as both category and action and the
					// barcode value as the label.
					Tracker tracker = MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER);
					tracker.send(eventBuilder.build());
			// ********** End of Analytics handling **********
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu would never be called and the back and share items
		// would not appear.
		setHasOptionsMenu(true);
		// The view is inflated with no parent, so it gets no layout params from a container; they
		// are set explicitly to fill the parent.
		ViewGroup rootView_ = (ViewGroup) inflater.inflate(R.layout.fragment_non_upc_scan_result, null);
		
		ViewGroup.LayoutParams rootViewLayoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT);
		rootView_.setLayoutParams(rootViewLayoutParam);
		rootView = rootView_ ;	
		
		Resources res = getResources();
		DeviceUtils.setActionBarTitle(res.getString(R.string.label_scan_result), 
				getSherlockActivity());
		
		TextView formatTxt = (TextView) rootView_.findViewById(R.id.textView_format_val);
		// Each detail string is a resource format with one placeholder, rendered as HTML. The type
		// is always the literal "TEXT" for this screen.
		formatTxt.setText(Html.fromHtml(String.format(res.getString(R.string.barcode_format_text), barcodeFormat)));
		
		TextView typeTxt = (TextView) rootView_.findViewById(R.id.textView_type_val);
		typeTxt.setText(Html.fromHtml(String.format(res.getString(R.string.barcode_type_text), "TEXT")));
		
		
		TextView dateTxt = (TextView) rootView_.findViewById(R.id.textView_date_val);
		dateTxt.setText(Html.fromHtml(String.format(res.getString(R.string.barcode_date_text), scanDate)));		
		
		TextView timeTxt = (TextView) rootView_.findViewById(R.id.textView_time_val);
		timeTxt.setText(Html.fromHtml(String.format(res.getString(R.string.barcode_time_text), scanTime)));	
		
		TextView  textView_productCode=(TextView) rootView_.findViewById(R.id.textView_barcode_value);
		textView_productCode.setText(barcodeValue);
		
		Button searchOnGoogleButton = (Button) rootView_.findViewById(R.id.button_google_search);
		searchOnGoogleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uri.encode percent-escapes the value, so "a b&c" becomes q=a%20b%26c and cannot
				// break the query string.
				String url = "https://www.google.com/search?q=" + Uri.encode(barcodeValue);
				if (url != null) {
					if (!url.startsWith("http://") && !url.startsWith("https://"))
						url = "http://" + url;
					
					// If the encoded query contains ".pdf", for example a scanned "file.pdf", the
					// search URL is itself encoded and wrapped in the Google Docs viewer URL.
					if(url.contains(".pdf"))
						url = "https://docs.google.com/gview?embedded=true&url="+Uri.encode(url);
					
					// Catching here means a device with no app that handles ACTION_VIEW logs an
					// error instead of crashing the fragment.
					try{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					}catch(Exception e){
						Logger.error(logTag, "ShowWebBrowser()", e);
					}
			}
		
			}
		});
		return rootView_ ;
	
	}
	
	/**
	 * Writes the four fields under the same keys onCreate reads, so a recreated fragment restores
	 * the same barcode without relying on the intent.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("SCAN_RESULT_NON_UPC_BARCODE_FORMAT", barcodeFormat);
		outState.putString("SCAN_RESULT_NON_UPC_BARCODE_VAL", barcodeValue);
		outState.putString("SCAN_RESULT_NON_UPC_BARCODE_TIME", scanTime);
		outState.putString("SCAN_RESULT_NON_UPC_BARCODE_DATE", scanDate);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
			com.actionbarsherlock.view.MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Both menu resources go into the same menu. Their item ids are handled in
		// onOptionsItemSelected.
		inflater.inflate(R.menu.back_menu_item, menu);
		inflater.inflate(R.menu.share_menu_scan_result, menu);
		

	}
	
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

		// Both cases fall through to the superclass call at the end, so its return value decides
		// whether the selection counts as handled.
		switch(item.getItemId())
		{
		case R.id.menu_back :
			getActivity().finish();
			break;
		case R.id.menu_share_scan_result :
 			// If network not available , show appropriate message 
			if(!NetworkUtils.isNetworkAvailable(getActivity())){
				Resources res = getResources();
			 	 networkErrorMessage = res.getString(R.string.network_not_available_msg) ; 
				 networkErrorTitle = res.getString(R.string.network_not_available_title) ;  
 				 
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				
				builder.setOnKeyListener(new DialogInterface.OnKeyListener(){
					  @Override
					  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					    // The listener consumes the first press of the search key and a long press
					    // of the menu key, so neither acts while this non-cancelable alert is
					    // open. All other keys pass through.
					    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					      return true ; 
					    }
					    if(keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
					      return true ;
					    }
					    return false ;
					  }
					});
				// The title was just loaded from a resource. If it is empty, the dialog shows the
				// logo icon and a one-space title instead of an empty title bar.
				if(TextUtils.isEmpty(networkErrorTitle)){
					builder.setIcon(R.drawable.renritec_dialog_logo).setTitle(" ");
				}else{
					builder.setIcon(R.drawable.icon).setTitle(networkErrorTitle);
				}
				builder.setMessage(networkErrorMessage).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
			 	// Cleared after the dialog is shown, so a later share attempt reloads the title
			 	// from resources.
			 	networkErrorTitle = null;
				break ;
			}
			
			// Create a Dialog objects
			final Dialog dialog = new Dialog(getActivity());
			dialog.setContentView(R.layout.dialog_product_share);
			dialog.setTitle(getResources().getString(R.string.share_dialog_title));
			final Button dialogCloseButton = (Button) dialog.findViewById(R.id.share_close_button);
			dialogCloseButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			
 			Resources res = getResources();

			// The argument order is value, format, type, time, date, and must match the
			// placeholders in the resource. The value is escaped, so it reads as scanned.
			final String shareText = String.format(
					res.getString(R.string.share_barcode_result_text_formatted), 
					TextUtils.htmlEncode(barcodeValue), barcodeFormat, "TEXT",  scanTime, scanDate);
			
			final Spanned spanned = Html.fromHtml(shareText);

			Button printInWebViewButton = (Button) dialog.findViewById(R.id.print_in_webView_button);
			// The print and browser actions in the shared dialog layout do not apply to a text
			// barcode, so they are hidden here.
			printInWebViewButton.setVisibility(View.GONE);
			Button openInBrowserButton = (Button) dialog.findViewById(R.id.open_browser_button);
			openInBrowserButton.setVisibility(View.GONE);

			final Button shareAsTextButton = (Button) dialog.findViewById(R.id.share_text_button);
			
			
			// Plain-text sharing is offered only on non-tablet devices. Email sharing stays
			// available on both.
			if(DeviceUtils.isTablet())
				shareAsTextButton.setVisibility(View.GONE);
			else
				shareAsTextButton.setVisibility(View.VISIBLE);

			shareAsTextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String shareSubject = getResources().getString(R.string.share_barcode_result_sub_text);
					// The HTML share text is sent as plain text: the subject line, a newline, then
					// the rendered text with its markup removed.
					StringBuffer shareTextBuffer = new StringBuffer(shareSubject).append("\n").append(spanned.toString());
					IntentLauncher.shareText(getActivity(),shareTextBuffer.toString());
					dialog.dismiss();
				}
			}); // end of shareAsTextButton

			// ============== Email share button =====================
			final Button shareViaEmailButton = (Button) dialog.findViewById(R.id.share_email_button);
			shareViaEmailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Resources res = getResources();

					String subject = res.getString(R.string.share_barcode_result_sub_text);
					String appUrl = res.getString(R.string.email_share_text);

					String defaultEmailMsgBody = res.getString(R.string.share_using_email_body_text);
					// The body resource takes two placeholders: the HTML share text and an empty
					// second argument. The app text is appended afterwards, and the whole body is
					// rendered from HTML before it goes to the email intent.
					String emailMsgBody = String.format(defaultEmailMsgBody, shareText, "").toString()
							+ appUrl;

					Spanned sp = Html.fromHtml(emailMsgBody);

					IntentLauncher.shareViaEmail(getActivity(), subject, sp);
					dialog.dismiss();
				}
			});
			
			dialog.show();
			
			break ;	
		} // end of switch statement
		
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Callers use this in place of finishing directly. It either shows the preloaded ad, whose
	 * close listener then finishes the activity, or finishes at once. Because the count is not
	 * incremented here, the modulo test gives the same answer it gave when onCreate decided
	 * whether to load.
	 */
	public final void showAdOrFinish() {
		 // **************** Interstitial Ad handling
		// *****************
		SharedPreferences prefs = AppPreferences.getPreferences(getActivity());
		int scanDetailLaunchCount = prefs.getInt("SCAN_DETAIL_LAUNCH_COUNT", 0);
		boolean isInterstitialShowed = prefs.getBoolean(
				"IS_INTERSTITIAL_SHOWED_ONCE", false);

		String interstitialScanProperty = AppProperties.getProperty("interstitialScan",getActivity());
		String interstitialScanMultipleProperty = AppProperties.getProperty("interstitialScanMultiple",getActivity());
		int interstitialScanMultiple = 0;
		// An unparseable multiple finishes at once with no ad, matching onCreate, which skipped
		// loading in that case.
		try{
			interstitialScanMultiple = Integer.parseInt(interstitialScanMultipleProperty);		
		}catch (NumberFormatException exception){
			Logger.error(logTag, "Invalid input " + interstitialScanMultipleProperty) ;
			if (getActivity() != null) 
				getActivity().finish();
			return;
		}

		if (interstitialScanProperty != null
				&& interstitialScanProperty.equalsIgnoreCase("true") ) {
			// If loading has not completed yet, for example on a slow network, the activity
			// finishes without waiting for the ad.
			if (interstitialAd.isLoaded()){
				if(isInterstitialShowed == false
						|| scanDetailLaunchCount % interstitialScanMultiple == 0){
						interstitialAd.show();
						// Setting the flag means that afterwards only every multiple-th launch
						// qualifies.
						prefs.edit().putBoolean(
								"IS_INTERSTITIAL_SHOWED_ONCE", true).commit();
						// ************** Let analytics engine know about interstitial ad
						// action ***************** 
						AnalyticsUtils.logEvent(getActivity(), R.string.analytics_interstitial_ad_scan) ;
						ActivityUtils.reportEvent(getActivity(), R.string.analytics_interstitial_ad_scan) ;
				}else if (getActivity() != null) 
					getActivity().finish();	
				
			}else if (getActivity() != null) 
				getActivity().finish();
				 
		}else if (getActivity() != null) 
			getActivity().finish();		
	
	}
}
