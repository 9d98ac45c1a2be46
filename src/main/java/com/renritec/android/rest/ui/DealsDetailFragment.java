/*
 * Shows one deal's details and lets the user buy, compare prices, share, report an error or add or
 * remove a shopping alert. onCreate takes the deal fields from the launching intent or from saved
 * state. bindViews fills the layout from those fields and wires the buttons, and
 * onSaveInstanceState writes the same keys back. Requests go out through RequestManager with a
 * request id and a static request type; onResult matches the id and posts successRunnable or
 * failureRunnable to the main-thread handler, and both branch on that type. A launch counter in
 * shared preferences decides when onCreate loads the full-screen ad and when
 * showInterstitialAndFinish shows it before the activity closes.
 */
package com.renritec.android.rest.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.CursorLoader;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renritec.android.R;
import com.renritec.android.rest.data.provider.ProductDetailsDao;
import com.renritec.android.rest.data.requestmanager.RequestListener;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.ui.phone.CreateAlertActivity;
import com.renritec.android.rest.ui.phone.ProductDetailActivity;
import com.renritec.android.rest.ui.phone.ProductPreferenceActivity;
import com.renritec.android.rest.ui.phone.SearchDealsActivity;
import com.renritec.android.rest.util.ActivityUtils;
import com.renritec.android.rest.util.AnalyticsUtils;
import com.renritec.android.rest.util.AppProperties;
import com.renritec.android.rest.util.BitmapLoader;
import com.renritec.android.rest.util.DeviceUtils;
import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.rest.util.IntentLauncher;
import com.renritec.android.rest.util.MainApplication;
import com.renritec.android.rest.util.MainApplication.TrackerName;
import com.renritec.android.rest.util.NetworkUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.AppIndexApi;
import com.google.android.gms.common.api.GoogleApiClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements RequestListener so that RequestManager can deliver results to onResult, and
 * DownloadListener so that a download URL can be passed to another app through onDownloadStart.
 */
public class DealsDetailFragment extends SherlockFragment implements DownloadListener, RequestListener {
	final String logTag = DealsDetailFragment.class.getSimpleName();

	/**
	 * isBlogDeal compares categoryName against these two labels, ignoring case. A blog deal hides
	 * the shop, image and price sections and shares and reports its guid.
	 */
	private final String blogLabel = "Blog";
	private final String blogPostLabel = "Blog Post";
	private AdView adView;

	/**
	 * Each key names both an intent extra read in onCreate and a saved-state entry written in
	 * onSaveInstanceState. Renaming a key changes both, and the screen that launches this one must
	 * use the same strings.
	 */
	private final String iconUrlKey = "deal_icon_url";
	private final String buyUrlKey = "deal_buy_url";
	private final String shippingInfoKey = "deal_shipping_info";
	private final String categoryNameKey = "deal_category_name";
	private final String descriptionKey = "deal_description";
	private final String publishDateKey = "deal_publish_date";
	private final String titleKey = "deal_title";
	private final String salePriceKey = "deal_sale_price";
	private final String rebateAmountKey = "deal_rebate_amount";
	private final String rebateUrlKey = "deal_rebate_url";
	private final String rebateExpirationKey = "deal_rebate_expiration";
	private final String expirationKey = "deal_expiration";
	private final String manuPartNumberKey = "deal_manu_part_number";
	private final String newsIdKey = "deal_news_id";
	private final String couponCodeKey = "deal_coupon_code"; 
	private final String categoryIdKey = "deal_category_id";
	private final String shortTitleKey = "deal_short_title";
	private final String vendorKey = "deal_vendor";
	private final String itemCategoryIdKey = "deal_item_category_id";
	private final String itemSubCategoryIdKey = "deal_item_sub_category_id";
	private final String originalPriceKey = "deal_original_price";
	private final String alertIdKey = "deal_alert_id";
	private final String expressPreferenceKey = "deal_express_preference_value";
	private final String guidKey = "deal_guid";
	private final String brandKey = "deal_brand";

	/**
	 * The same fixed app URI is passed to both view in onStart and viewEnd in onStop, so the two
	 * calls refer to one indexed page.
	 */
	static final Uri appIndexUrl = Uri.parse("android-app://com.renritec.android/http/dealsite.example/deals/");

	/**
	 * Deal fields are null when the matching extra is absent. A successful type-5 deep-link
	 * response overwrites most of them before bindViews runs again.
	 */
	String iconUrl;
	String buyUrl;
	String shippingInfo;
	String description;
	String publishDate;
	String title;
	String salePrice;
	private String rebateAmount;
	String rebateUrl;
	private String rebateExpiration;
	String expirationDate;
	String categoryName;
	String manufacturerPartNumber;
	String newsId;
	private String couponCode;
	String shortTitle;
	String itemCategoryId;
	String itemSubCategoryId;
	String alertId;
	String expressPreference;
	private String originalPrice;
	String guid;
	String brand;
	/**
	 * Callers set these just before showErrorDialog. That method reads them and then clears
	 * errorTitle, so each dialog must set its own title.
	 */
	String errorMessage;
	String errorTitle;
	/**
	 * -1 means no request is outstanding. onResult ignores results whose id differs and resets
	 * this to -1 once the matching result arrives.
	 */
	int pendingRequestId = -1;
	/**
	 * Static, so every instance of this fragment shares it. The runnables branch on whatever type
	 * was set last, which can come from a different instance.
	 */
	static byte pendingRequestType;
	/**
	 * Holds the bundle from the last matched result, so the runnables that onResult posts can read
	 * it later on the main thread.
	 */
	Bundle responseBundle;
	Button alertButton;

	private ViewGroup rootView;
	private RelativeLayout detailLayout;
	private TextView expiredStatusView;

	/**
	 * The web page counterpart of this deal that is reported to app indexing. It is built in
	 * onCreate and may be replaced in onActivityCreated for a deep link.
	 */
	Uri newsWebUri = null;

	private WebView webView;
	Handler handler;
	RequestManager requestManager;
	private SimpleDateFormat primaryDateFormat;
	private SimpleDateFormat secondaryDateFormat;
	private GoogleApiClient apiClient;
	private InterstitialAd interstitialAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(logTag, "onCreate");

		// A fresh start reads the intent extras. A re-creation reads the saved bundle instead,
		// because onSaveInstanceState stored the current values, which may differ from the intent
		// after a deep-link load or an alert change.
		if (savedInstanceState == null) {

			final Intent intent = getActivity().getIntent();

			iconUrl = intent.getStringExtra(iconUrlKey);

			buyUrl = intent.getStringExtra(buyUrlKey);

			shippingInfo = intent.getStringExtra(shippingInfoKey);

			description = intent.getStringExtra(descriptionKey);

			salePrice = intent.getStringExtra(salePriceKey);

			publishDate = intent.getStringExtra(publishDateKey);

			title = intent.getStringExtra(titleKey);
			rebateAmount = intent.getStringExtra(rebateAmountKey);
			rebateUrl = intent.getStringExtra(rebateUrlKey);
			rebateExpiration = intent.getStringExtra(rebateExpirationKey);
			expirationDate = intent.getStringExtra(expirationKey);
			categoryName = intent.getStringExtra(categoryNameKey);
			manufacturerPartNumber = intent.getStringExtra(manuPartNumberKey);
			newsId = intent.getStringExtra(newsIdKey);

			couponCode = intent.getStringExtra(couponCodeKey); 
			shortTitle = intent.getStringExtra(shortTitleKey);
			itemCategoryId = intent.getStringExtra(itemCategoryIdKey);
			itemSubCategoryId = intent.getStringExtra(itemSubCategoryIdKey);
			originalPrice = intent.getStringExtra(originalPriceKey);
			alertId = intent.getStringExtra(alertIdKey);

			expressPreference = intent.getStringExtra(expressPreferenceKey);
			guid = intent.getStringExtra(guidKey);
			brand = intent.getStringExtra(brandKey);
		} else {
			iconUrl = savedInstanceState.getString(iconUrlKey);

			buyUrl = savedInstanceState.getString(buyUrlKey);

			shippingInfo = savedInstanceState.getString(shippingInfoKey);

			description = savedInstanceState.getString(descriptionKey);

			salePrice = savedInstanceState.getString(salePriceKey);

			publishDate = savedInstanceState.getString(publishDateKey);

			title = savedInstanceState.getString(titleKey);
			rebateAmount = savedInstanceState.getString(rebateAmountKey);
			rebateUrl = savedInstanceState.getString(rebateUrlKey);
			rebateExpiration = savedInstanceState.getString(rebateExpirationKey);
			expirationDate = savedInstanceState.getString(expirationKey);
			categoryName = savedInstanceState.getString(categoryNameKey);
			manufacturerPartNumber = savedInstanceState.getString(manuPartNumberKey);
			newsId = savedInstanceState.getString(newsIdKey);

			couponCode = savedInstanceState.getString(couponCodeKey); 
			shortTitle = savedInstanceState.getString(shortTitleKey);
			itemCategoryId = savedInstanceState.getString(itemCategoryIdKey);
			itemSubCategoryId = savedInstanceState.getString(itemSubCategoryIdKey);
			originalPrice = savedInstanceState.getString(originalPriceKey);

			alertId = savedInstanceState.getString(alertIdKey);

			expressPreference = savedInstanceState.getString(expressPreferenceKey);
			guid = savedInstanceState.getString(guidKey);
			brand = savedInstanceState.getString(brandKey);
		}

		// The handler belongs to the thread that runs onCreate, the main thread. Runnables posted
		// from onResult therefore touch views there.
		handler = new Handler();
		requestManager = RequestManager.getInstance(getActivity());

		final FragmentActivity activity = getActivity();
		// The client is only built here. onStart connects it and onStop disconnects it.
		apiClient = new GoogleApiClient.Builder(activity).addApi(AppIndex.APP_INDEX_API).build();
		// Concatenation puts newsId at the end of the query. For example, "123" gives "...&p=123".
		newsWebUri = Uri.parse("https://www.dealsite.example/?post_type=deals&p=" + newsId);
		interstitialAd = new InterstitialAd(getActivity());
		interstitialAd.setAdUnitId(getResources().getString(R.string.interstitials_ad_unit_id));
		
		// Closing the ad is what ends the activity when showInterstitialAndFinish shows it. The
		// null check covers a fragment that is already detached.
		interstitialAd.setAdListener(new AdListener() {
			
			@Override
			public void onAdClosed() {
				// close the activity
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
		});

		final SharedPreferences settings = AppPreferences.getPreferences(getActivity());
		
		// Counts how many times this screen has been created, across app runs, because it is kept
		// in shared preferences.
		int launchCount = settings.getInt("DEALS_DETAIL_LAUNCH_COUNT", 0);
		
		boolean isShowed = settings.getBoolean("IS_INTERSTITIAL_SHOWED_ONCE", false);
		
		String interstitialDealDetail = AppProperties.getProperty("interstitialDeal", getActivity());
		String interstitialDealDetailMultiple = AppProperties.getProperty("interstitialDealMultiple", getActivity());
		// If the multiple property is not an integer, onCreate returns here before it increments
		// the counter or loads an ad. showInterstitialAndFinish handles the same case by finishing
		// at once.
		int multiple;
		try {
			 multiple = Integer.parseInt(interstitialDealDetailMultiple);
		} catch (NumberFormatException e) {
			Logger.debug(logTag, "Invalid input " + interstitialDealDetailMultiple);
			return;
		}
		
		
		// The count is incremented and saved before the test, so the first visit tests with 1.
		settings.edit().putInt("DEALS_DETAIL_LAUNCH_COUNT", ++launchCount).commit();
		// The ad loads when the property is "true" and either no ad has been shown yet or the new
		// count is a multiple. With multiple 3 and an ad already shown, counts 3, 6 and 9 load
		// one, and counts 4 and 5 do not.
		if (interstitialDealDetail != null && interstitialDealDetail.equalsIgnoreCase("true") && (!isShowed || (launchCount % multiple == 0))) {
			// Begin loading the interstitial.
			AdRequest adRequest = new AdRequest.Builder().build();

			
			interstitialAd.loadAd(adRequest);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this call the fragment's share menu would not be inflated.
		setHasOptionsMenu(true);
		Logger.debug(logTag, "onCreateView");

		// The view is inflated without a parent, so no layout params come from a parent, and
		// match_parent is set by hand.
		final ViewGroup myView = (ViewGroup) inflater.inflate(R.layout.fragment_deals_detail_screen, null);
		myView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootView = myView;

		// bindViews reads the fields set in onCreate, which runs before onCreateView.
		bindViews();

		return myView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final Intent intent = getActivity().getIntent();
		
		// Only http links are handled here. Other launches keep the deal data that came with the
		// intent.
		if (intent != null && intent.getData() != null && intent.getData().getScheme().equals("http")) {
			String path = intent.getData().getPath();
			
			if (path != null && path.contains("/deals/") ) {
				// For example, the path "/deals/12345" splits into "", "deals" and "12345". That
				// is more than two segments, and the last one, "12345", is the news id.
				String[] segments = path.split("/");
				if (segments.length > 2) {
					String linkedNewsId = segments[segments.length - 1];
					newsWebUri = Uri.parse("https://www.dealsite.example/?post_type=deals&p=" + linkedNewsId);
					Log.d(logTag, "NewsID is :" + linkedNewsId);
					// Without a network the screen keeps the intent's fields and shows an error,
					// and no request is sent.
					if(!NetworkUtils.isNetworkAvailable(getActivity())){
						errorMessage = getResources().getString(R.string.network_not_available_msg);
						errorTitle = getResources().getString(R.string.network_not_available_title);
						showErrorDialog();
					}else{
						// Sets type 5 and registers before sending, so that successRunnable later
						// fills the fields from the response and calls bindViews again.
						DialogUtils.showProgress(R.string.progress_bar_please_wait, handler, getSherlockActivity());
						pendingRequestType = 5;
						requestManager.addListener(this);

						Bundle bundle = new Bundle();
						bundle.putString("deals_newsId", linkedNewsId);
						pendingRequestId = requestManager.requestNewsDetails(bundle);
					}
				}
			}
		}
		
	}

	@Override
    public void onStart() {
        super.onStart();
        // connect must come before view, and onStop calls viewEnd before disconnect, so the
        // indexed view spans exactly the visible period.
        apiClient.connect();
        
        String dealsTitle;
        // An empty or missing title falls back to a fixed page name, because view needs a title.
        if (!TextUtils.isEmpty(title)) {
        	dealsTitle = title;
        } else {
        	dealsTitle = "Dealsite Deals";
        }
        
        ArrayList<AppIndexApi.AppIndexingLink> links = new ArrayList<AppIndexApi.AppIndexingLink>();
        // An empty list is passed, so no outbound links are reported.
        AppIndex.AppIndexApi.view(apiClient, getActivity(), appIndexUrl, dealsTitle, newsWebUri, links);
        
        
    }

    @Override
    public void onStop() {
        super.onStop();

        FragmentActivity activity = getActivity();
		AppIndex.AppIndexApi.viewEnd(apiClient, activity, appIndexUrl);

        apiClient.disconnect();
    }
	
	@Override
	public void onPause() {
		Logger.debug(logTag, "onPause");
		// adView is assigned at the end of bindViews, so this and onResume and onDestroy depend on
		// onCreateView having run.
		adView.pause();
		super.onPause();

		// The listener stays registered while a progress dialog is showing, so a result that is
		// still awaited reaches onResult. It is removed only when a request id is pending and no
		// dialog is up.
		if (!DialogUtils.isProgressShowing() && pendingRequestId != -1) {
			requestManager.removeListener(this);
		}

		webView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug(logTag, "onResume");
		
		// A new ad request is built on every resume, so the banner reloads each time the screen
		// returns.
		AdRequest adRequest = new AdRequest.Builder().build();
		
		adView.loadAd(adRequest);
		adView.resume();

		// Shows "add" only when there is no alert id and the express preference is not "true".
		// Either value makes the button read "remove", matching the two delete branches of its
		// click handler.
		if (TextUtils.isEmpty(alertId) && (TextUtils.isEmpty(expressPreference) || !expressPreference.equalsIgnoreCase("true"))) {
			alertButton.setText(getResources().getString(R.string.label_add_shopping_alert));
		} else {
			alertButton.setText(getResources().getString(R.string.label_remove_shopping_alert));
		}

		// Moves focus to the detail layout so that focus does not start inside the web view.
		detailLayout.setFocusable(true);
		detailLayout.requestFocusFromTouch();

		webView.onResume();
	}

	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.debug(logTag, "onSaveInstanceState");

		// Must write exactly the keys that onCreate's saved-state branch reads. A key that is
		// missing here comes back as null after re-creation.
		outState.putString(iconUrlKey, iconUrl);
		outState.putString(buyUrlKey, buyUrl);
		outState.putString(shippingInfoKey, shippingInfo);
		outState.putString(descriptionKey, description);
		outState.putString(salePriceKey, salePrice);
		outState.putString(publishDateKey, publishDate);
		outState.putString(titleKey, title);
		outState.putString(rebateAmountKey, rebateAmount);
		outState.putString(rebateUrlKey, rebateUrl);
		outState.putString(rebateExpirationKey, rebateExpiration);
		outState.putString(expirationKey, expirationDate);
		outState.putString(categoryNameKey, categoryName);
		outState.putString(manuPartNumberKey, manufacturerPartNumber);
		outState.putString(newsIdKey, newsId);

		outState.putString(couponCodeKey, couponCode);
		outState.putString(shortTitleKey, shortTitle);
		outState.putString(itemCategoryIdKey, itemCategoryId);
		outState.putString(itemSubCategoryIdKey, itemSubCategoryId);
		outState.putString(originalPriceKey, originalPrice);
		outState.putString(alertIdKey, alertId);
		outState.putString(expressPreferenceKey, expressPreference);
		outState.putString(guidKey, guid);
		outState.putString(brandKey, brand);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.share_menu_items, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// CLEAR_TOP returns to an existing home activity and closes the screens above it instead
		// of stacking a new one.
		case android.R.id.home:
			// app icon in action bar clicked; go home

			final Intent intentHome = new Intent(getActivity(), HomeTabActivity.class);
			intentHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentHome);
			break;

		case R.id.menu_share:
			// Sharing needs the network because the SMS path shortens the link and the email path
			// sends it.
			if(!NetworkUtils.isNetworkAvailable(getActivity())){
				errorMessage = getResources().getString(R.string.network_not_available_msg);
				errorTitle = getResources().getString(R.string.network_not_available_title);
				showErrorDialog();
			} else{
				final Dialog dialog = new Dialog(getActivity());

				// The dialog cannot be cancelled, so its close button or a share button is the
				// only way to dismiss it.
				dialog.setCancelable(false);
				dialog.setContentView(R.layout.dialog_product_share);
				dialog.setTitle(getResources().getString(R.string.share_dialog_title));

				final Button closeButton = (Button) dialog.findViewById(R.id.share_close_button);
				final String url;
				
				// Without a news id the share link points to the deals listing rather than to a
				// single deal.
				if (TextUtils.isEmpty(newsId)) {
					url = "https://www.dealsite.example?post_type=deals";
				} else {
					url = "https://www.dealsite.example?post_type=deals&p=" + newsId;
				}

				closeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				// Print and open-in-browser are hidden, so this dialog offers only SMS and email.
				final Button printPageButton = (Button) dialog.findViewById(R.id.print_in_webView_button);
				printPageButton.setVisibility(View.GONE);
				final Button openBrowserButton = (Button) dialog.findViewById(R.id.open_browser_button);
				openBrowserButton.setVisibility(View.GONE);

				final Button smsShareButton = (Button) dialog.findViewById(R.id.share_text_button);
				// SMS sharing is hidden on tablets.
				if (DeviceUtils.isTablet()) {
					smsShareButton.setVisibility(View.GONE);
				} else {
					smsShareButton.setVisibility(View.VISIBLE);
				}
				smsShareButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The task receives the full share URL and does the shortening and
						// sending. The dialog closes right away, without waiting for it.
						ShortenUrlTask shortenUrlTask = new ShortenUrlTask(DealsDetailFragment.this, url);
						shortenUrlTask.execute();
						dialog.dismiss();
						AnalyticsUtils.trackShare(getActivity(), title, "sms");
						ActivityUtils.logShare(getActivity(), title, "sms");
					}
				});

				final Button emailShareButton = (Button) dialog.findViewById(R.id.share_email_button);
				emailShareButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final Resources resources = getResources();

						final String openRenriTec = resources.getString(R.string.email_share_text);
						Spanned htmlContet;
						
						
						String emailFormat;
						// Both branches use the same format string and escape the title. Blog
						// deals fill in guid as the link, and other deals fill in the share URL
						// built above.
						if (isBlogDeal()) {
							emailFormat = resources
									.getString(R.string.share_using_email_body_text);
							htmlContet = Html.fromHtml(String.format(emailFormat,
									DeviceUtils.escapeHtml(title), guid) + openRenriTec);
						} else {
							emailFormat = resources
									.getString(R.string.share_using_email_body_text);
							
							String productTitle = DeviceUtils.escapeHtml(title);
							
							htmlContet = Html.fromHtml(String.format(emailFormat,
									productTitle, url) + openRenriTec);
						}
						final String subjectText = shortTitle + " Deal";
						IntentLauncher.sendEmail(getActivity(), subjectText, htmlContet);
						dialog.dismiss();
						AnalyticsUtils.trackShare(getActivity(), title, "email");
						ActivityUtils.logShare(getActivity(), title, "email");
					}
				});

				dialog.show();
			}
			break;

		default:
			break;
		}
		// The menu items are handled above, yet the result still comes from the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		// Destroys the ad first. It then recycles the root view's children and asks for garbage
		// collection so that bitmaps are released early.
		adView.destroy();
		Logger.debug(logTag, "onDestroy");
		super.onDestroy();
		if (rootView != null) {
			View myView = rootView.findViewById(R.id.root_view_deal_deatails_screen);
			DeviceUtils.recycleViews(myView);
			System.gc();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Logger.debug(logTag, "onConfigurationChanged");

		detailLayout.setFocusable(true);
		detailLayout.requestFocusFromTouch();
	}

	/**
	 * Tries the pattern with hours and minutes first, then a pattern with hours only. On each
	 * attempt the date is parsed, formatted and parsed again with the same pattern. If both
	 * attempts fail, it returns null.
	 */
	private Date parseDate(String text) {
		Logger.debug(logTag, "formatDate");

		Date date = null;
		// Locale.US keeps the English weekday, month and AM/PM names parseable whatever the device
		// language is.
		primaryDateFormat = new SimpleDateFormat("EEE MMM d, yyyy hh:mm aaa z", Locale.US);
		secondaryDateFormat = new SimpleDateFormat("EEE MMM d, yyyy hh:mm aaa z", Locale.US);
		try {
			Date parsedDate = primaryDateFormat.parse(text);
			String dateText = secondaryDateFormat.format(parsedDate);
			date = secondaryDateFormat.parse(dateText);
		} catch (ParseException psrE) {
			Logger.debug(logTag, "formatDate(): First time", psrE);
			primaryDateFormat = new SimpleDateFormat("EEE MMM d, yyyy hh aaa z", Locale.US);
			secondaryDateFormat = new SimpleDateFormat("EEE MMM d, yyyy hh aaa z", Locale.US);
			try {
				Date parsedDate = primaryDateFormat.parse(text);
				String dateText = secondaryDateFormat.format(parsedDate);
				date = secondaryDateFormat.parse(dateText);
			} catch (ParseException psrEx) {
				Logger.debug(logTag, "formatDate(): Second time", psrEx);
			}
		}
		return date;
	}

	/**
	 * Called from onCreateView and again after a type-5 response. Each call re-reads the fields,
	 * sets every view again and replaces every click listener. JavaScript is enabled because the
	 * description HTML is rendered in a WebView.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	final void bindViews() {
		Logger.debug(logTag, "bindViews");
		final Resources resources = getResources();

		final TextView shippingChargeTextView = (TextView) rootView.findViewById(R.id.textView_shipping_charge);

		detailLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_deals_detail_screen);

		expiredStatusView = (TextView) rootView.findViewById(R.id.textView_expired_status);

		// The category name can arrive with "&amp;", which is turned into "&" for the action bar
		// title.
		DeviceUtils.setActionBarTitle(TextUtils.isEmpty(categoryName) ? "" : categoryName.replaceAll("&amp;", "&"), getSherlockActivity());
		try {
			// Any exception in this check, including one caused by an unparseable date, is logged,
			// and the expired badge stays hidden.
			if (!TextUtils.isEmpty(expirationDate)) {
				Logger.debug(logTag, "checkDealExiprationStatus");
				Date currentDate = new Date();
				Date expiryDate = parseDate(expirationDate);
				Calendar.getInstance().setTime(currentDate);
				if (currentDate.after(expiryDate)) {
					expiredStatusView.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			Logger.error(logTag, "Exception Message : " + e.getMessage());
		}

		TextView productTitleTextView = (TextView) rootView.findViewById(R.id.textView_product_title);
		if (!TextUtils.isEmpty(title)) {
			productTitleTextView.setText(title);
		} else {
			productTitleTextView.setText("");
		}

		TextView productPriceTextView = (TextView) rootView.findViewById(R.id.textView_product_price);

		// If salePrice is present, the free label wins when isFreePrice says so, then the raw sale
		// price unless it formats to "$0.00". A zero or missing price hides both the price and the
		// plus sign.
		if (!TextUtils.isEmpty(salePrice)) {
			if (DeviceUtils.isFreePrice(originalPrice, salePrice)) {
				productPriceTextView.setVisibility(View.VISIBLE);
				productPriceTextView.setText(resources.getString(R.string.label_free));
			} else if(!DeviceUtils.formatPrice(salePrice).equals("$0.00")){
				productPriceTextView.setVisibility(View.VISIBLE);
				productPriceTextView.setText(salePrice);
			} else{
				productPriceTextView.setVisibility(View.GONE);
				final TextView plusSignTextView = (TextView) rootView.findViewById(R.id.textView_plus_sign);
				plusSignTextView.setVisibility(View.GONE);
			}
		} else {
			productPriceTextView.setVisibility(View.GONE);
			final TextView plusSignTextView = (TextView) rootView.findViewById(R.id.textView_plus_sign);
			plusSignTextView.setVisibility(View.GONE);
		}

		final TextView listPriceTextLabel = (TextView) rootView.findViewById(R.id.TextView_list_price_label);
		final TextView listPriceTextView = (TextView) rootView.findViewById(R.id.TextView_list_price);
		// A discount of 0 hides the list-price pair. Otherwise the label shows originalPrice and
		// the second view shows the percent: for example, 25 fills the format with "25%".
		final int discountPercent = DeviceUtils.getDiscountPercent(originalPrice, salePrice);

		if (discountPercent == 0) {
			listPriceTextView.setVisibility(View.GONE);
			listPriceTextLabel.setVisibility(View.GONE);
		} else {
			listPriceTextLabel.setText(getResources().getString(R.string.list_price_text_label) + " " + originalPrice);
			listPriceTextLabel.setVisibility(View.VISIBLE);
			listPriceTextView.setText(String.format(getResources().getString(R.string.list_price_text), String.valueOf(discountPercent) + "%"));
			listPriceTextView.setVisibility(View.VISIBLE);
		}

		// A non-zero charge is shown with the shipping label in front. "$0.00" becomes the
		// free-shipping label, but only when both ids are present and outside the listed values.
		// Otherwise the shipping text and the plus sign are hidden.
		if (!TextUtils.isEmpty(shippingInfo)) {
			String formattedValue = DeviceUtils.formatPrice(shippingInfo);
			if (formattedValue.equals("$0.00")){
				// free shipping is shown only outside the excluded categories
				if (itemCategoryId != null && itemSubCategoryId != null && !itemCategoryId.equals("2") && !itemCategoryId.equals("0") && !itemCategoryId.equals("10") && !itemSubCategoryId.equals("301") && !itemSubCategoryId.equals("1401") && !itemSubCategoryId.equals("2309")) {
					formattedValue = resources.getString(R.string.label_free_shipping);
				} else{
					shippingChargeTextView.setVisibility(View.GONE);
					final TextView plusSignTextView = (TextView) rootView.findViewById(R.id.textView_plus_sign);
					plusSignTextView.setVisibility(View.GONE);
				}
			} else{
				formattedValue = resources.getString(R.string.label_shipping) + formattedValue;
			}
			shippingChargeTextView.setText(formattedValue);
		}

		webView = (WebView) rootView.findViewById(R.id.webView_deals_detail_body);

		// To don't reuse the already in memory content use this caching policy instead
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setBuiltInZoomControls(true);

		webView.setWebChromeClient(new WebChromeClient() {
		});

		// If both isSmallScreen calls return the same result, this holds only when isSmallScreen
		// and isLargeScreen are both true. In that case the medium text size is used as the
		// default font.
		if (DeviceUtils.isSmallScreen(getActivity()) && (!DeviceUtils.isSmallScreen(getActivity()) || DeviceUtils.isLargeScreen())) {
			int textSize = (int) resources.getDimension(R.dimen.text_size_medium);
			webView.getSettings().setDefaultFontSize(textSize);
		}

		webView.setWebViewClient(new DealsWebViewClient(this));

		// With a null base URL the description is rendered as HTML on its own, so any relative
		// links in it have no base to resolve against.
		webView.loadDataWithBaseURL(null, description, "text/html", "utf-8", null);

		final ImageView productImageView = (ImageView) rootView.findViewById(R.id.imageView_product_image);
		// The image is loaded only for a non-empty URL. The transparent placeholder shows until
		// the big-size bitmap arrives. The click listener below is set either way.
		if (!TextUtils.isEmpty(iconUrl)) {
			final BitmapLoader imageDownloader = new BitmapLoader(getActivity());
			Bitmap defaultCommonSmallBitmap = BitmapFactory.decodeResource(resources, R.drawable.tab_background_trans);
			
			imageDownloader.setPlaceholder(defaultCommonSmallBitmap);
			final int imageWidth = resources.getInteger(R.integer.image_width_big);
			final int imageHeight = resources.getInteger(R.integer.image_height_big);
			imageDownloader.load(iconUrl, productImageView, imageWidth, imageHeight);
		}

		// Does the same as the shop-now button: it records the buy event in both analytics systems
		// and then opens buyUrl. With an empty buyUrl a tap does nothing.
		productImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(buyUrl)) {
					final Context context = getActivity();
					final HashMap<String, String> eventParams = new HashMap<String, String>();
					eventParams.put(context.getResources().getString(R.string.analytics_event_buy_now_clicked), shortTitle);
					AnalyticsUtils.trackEvent(context, R.string.analytics_event_buy_now_clicked, eventParams);
					final Resources activityResources = getActivity().getResources();
					MainApplication.instance.getTracker(TrackerName.APP_TRACKER)
							.send(new HitBuilders.EventBuilder()
							.setCategory(activityResources.getString(R.string.analytics_event_buy_now_clicked))
							.setAction(activityResources.getString(R.string.analytics_event_buy_now_clicked))
							.setLabel(shortTitle).build());
					openWebBrowser(buyUrl);
				}
			}
		});

		final Button shopNowButton = (Button) rootView.findViewById(R.id.button_shop_now);

		shopNowButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(buyUrl)) {
					final Context context = getActivity();
					final HashMap<String, String> eventParams = new HashMap<String, String>();
					eventParams.put(context.getResources().getString(R.string.analytics_event_buy_now_clicked), shortTitle);
					AnalyticsUtils.trackEvent(context, R.string.analytics_event_buy_now_clicked, eventParams);
					final Resources activityResources = getActivity().getResources();
					MainApplication.instance.getTracker(TrackerName.APP_TRACKER)
							.send(new HitBuilders.EventBuilder()
							.setCategory(activityResources.getString(R.string.analytics_event_buy_now_clicked))
							.setAction(activityResources.getString(R.string.analytics_event_buy_now_clicked))
							.setLabel(shortTitle).build());
					openWebBrowser(buyUrl);
				}
			}
		});

		final Button comparePriceButton = (Button) rootView.findViewById(R.id.button_compare_price);

		// The compare button and its separator are made visible only when there is a part number.
		// Otherwise they keep the visibility the layout gives them.
		if (!TextUtils.isEmpty(manufacturerPartNumber)) {
			comparePriceButton.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.separatorSecond).setVisibility(View.VISIBLE);
		}

		comparePriceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.debug(logTag, "callSearchStoreWS");
				// Searches by part number as type 3. The fixed paging values ask for page 1 with
				// zero offsets and counts, and successRunnable then calls openSearchResults.
				if (!NetworkUtils.isNetworkAvailable(getActivity())) {
					errorMessage = getResources().getString(R.string.network_not_available_msg);
					errorTitle = getResources().getString(R.string.network_not_available_title);
					showErrorDialog();
				} else {
					AnalyticsUtils.trackSearch(getActivity(), manufacturerPartNumber);
					ActivityUtils.logSearch(getActivity(), manufacturerPartNumber);

					DialogUtils.showProgress(R.string.progress_bar_please_wait, handler, getSherlockActivity());
					pendingRequestType = 3;
					requestManager.addListener(DealsDetailFragment.this);

					final Bundle bundle = new Bundle();
					bundle.putString("searchtext", manufacturerPartNumber);
					bundle.putString("end", "0");
					bundle.putString("extResults", "0");
					bundle.putString("newsResults", "0");
					bundle.putString("numResults", "0");
					bundle.putString("offset", "0");
					bundle.putString("page", "1");
					bundle.putString("start", "0");
					pendingRequestId = requestManager.requestSearchResults(bundle);
				}

				// This sits outside the network check, so the compare-price event is recorded even
				// when no search is sent.
				final Context context = getActivity();
				final HashMap<String, String> eventParams = new HashMap<String, String>();
				eventParams.put(context.getResources().getString(R.string.analytics_event_compare_price_clicked), shortTitle);
				AnalyticsUtils.trackEvent(context, R.string.analytics_event_compare_price_clicked, eventParams);
				final Resources activityResources = getActivity().getResources();
				MainApplication.instance.getTracker(TrackerName.APP_TRACKER)
						.send(new HitBuilders.EventBuilder()
						.setCategory(activityResources.getString(R.string.analytics_event_compare_price_clicked))
						.setAction(activityResources.getString(R.string.analytics_event_compare_price_clicked))
						.setLabel(shortTitle).build());
			}
		});

		alertButton = (Button) rootView.findViewById(R.id.button_add_shopping_alert);

		alertButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The branches mirror the button label from onResume. An express preference of
				// "true" deletes by deal id and the stored hash value, and an alert id deletes by
				// that id. Both deletions are type 14, after which successRunnable clears both
				// fields.
				if (!TextUtils.isEmpty(expressPreference) && expressPreference.equalsIgnoreCase("true")) {
					Logger.debug(logTag, "callDeleteShoppingListExpressPrefsWS");
					if (!NetworkUtils.isNetworkAvailable(getActivity())) {
						errorMessage = getResources().getString(R.string.network_not_available_msg);
						errorTitle = getResources().getString(R.string.network_not_available_title);
						showErrorDialog();
					} else {
						// A progress dialog is shown only if none is already showing, so repeated
						// taps do not stack dialogs.
						if (!DialogUtils.isProgressShowing()) {
							DialogUtils.showProgress(R.string.progress_bar_please_wait, handler, getSherlockActivity());
						}
						
						String hashValue = AppPreferences.getPreferences(getActivity()).getString("GCM_HASH_VAL", null);
						
						final Bundle bundle = new Bundle();
						pendingRequestType = 14;
						bundle.putString("deal_id", newsId);
						bundle.putString("hash_val", hashValue);
						bundle.putByte("alertworkermode", (byte) 6);
						requestManager.addListener(DealsDetailFragment.this);
						pendingRequestId = requestManager.requestShoppingAlerts(bundle);
					}
				} else if (!TextUtils.isEmpty(alertId)) {
					Logger.debug(logTag, "callDeleteShoppingListWS");
					if (!NetworkUtils.isNetworkAvailable(getActivity())) {
						errorMessage = getResources().getString(R.string.network_not_available_msg);
						errorTitle = getResources().getString(R.string.network_not_available_title);
						showErrorDialog();
					} else {
						if (!DialogUtils.isProgressShowing()) {
							DialogUtils.showProgress(R.string.progress_bar_please_wait, handler, getSherlockActivity());
						}
						final Bundle bundle = new Bundle();
						pendingRequestType = 14;
						bundle.putString("alert_id", alertId);
						bundle.putByte("alertworkermode", (byte) 2);
						requestManager.addListener(DealsDetailFragment.this);
						pendingRequestId = requestManager.requestShoppingAlerts(bundle);
					}
				} else {
					
					final Context context = getActivity();
					final HashMap<String, String> eventParams = new HashMap<String, String>();
					eventParams.put(context.getResources().getString(R.string.analytics_event_wish_list_clicked), shortTitle);
					AnalyticsUtils.trackEvent(context, R.string.analytics_event_wish_list_clicked, eventParams);
					final Resources activityResources = getActivity().getResources();
					MainApplication.instance.getTracker(TrackerName.APP_TRACKER)
							.send(new HitBuilders.EventBuilder()
							.setCategory(activityResources.getString(R.string.analytics_event_wish_list_clicked))
							.setAction(activityResources.getString(R.string.analytics_event_wish_list_clicked))
							.setLabel(shortTitle).build());
					
					// The add flow needs a stored login id. Without one it only checks the network
					// and sends nothing. Existing users, and users who have already seen the
					// preference screen, go straight to requestExpressPreferences.
					SharedPreferences preferences = AppPreferences.getPreferences(getActivity());
					
					String loginId = preferences.getString("JANRAIN_LOGIN_ID" , null);
					
					if (loginId == null) {
						if (!NetworkUtils.isNetworkAvailable(getActivity())) {
							errorMessage = getResources().getString(R.string.network_not_available_msg);
							errorTitle = getResources().getString(R.string.network_not_available_title);
							showErrorDialog();
						}
					} else {
						boolean isExistingUser = preferences.getBoolean("JANRAIN_IS_EXISTING_USER", false);
						boolean isPrefenceShow = preferences.getBoolean("PRODUCT_PREFERENCE_SHOWN", false);
						
						if (isExistingUser || isPrefenceShow) {
							requestExpressPreferences();	
						} else {
							// Request code 29 is matched in onActivityResult, where result code 30
							// continues with requestExpressPreferences.
							startActivityForResult(new Intent(getActivity(), ProductPreferenceActivity.class), 29);
						}
					}
				}
			}
		});

		final TextView reportErrorTextView = (TextView) rootView.findViewById(R.id.textView_report_error);

		reportErrorTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only blog deals pass guid to the report. Other deals pass null alongside the
				// news id.
				if (isBlogDeal()) {
					IntentLauncher.buildReport(getActivity(), newsId, guid);
				} else {
					IntentLauncher.buildReport(getActivity(), newsId, null);
				}
				IntentLauncher.sendReport(getActivity());
			}
		});

		final LinearLayout rabateContainerLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_rebate_info_container);

		// The rebate box needs all three values. If any of them is empty, the whole box is hidden.
		if (TextUtils.isEmpty(rebateAmount) || TextUtils.isEmpty(rebateUrl) || TextUtils.isEmpty(rebateExpiration)) {
			rabateContainerLayout.setVisibility(View.GONE);
		} else {
			rabateContainerLayout.setVisibility(View.VISIBLE);

			TextView amountTextView = (TextView) rootView.findViewById(R.id.textView_rebate_amount);
			amountTextView.setText(rebateAmount);

			TextView expireTextView = (TextView) rootView.findViewById(R.id.textView_rebate_expiration);
			expireTextView.setText(resources.getString(R.string.label_Rebate_Expiration) + rebateExpiration);

			final String rebateLinkString = resources.getString(R.string.label_rebate);

			final TextView rebateLinkTextView = (TextView) rootView.findViewById(R.id.textView_rebate_linkify_text);
			rebateLinkTextView.setText(rebateLinkString);

			// The label text itself is used as the regular expression, so any regex characters in
			// that string would change what matches.
			Pattern rebateLinkPattern = Pattern.compile(rebateLinkString);

			final String scheme = "";

			Linkify.MatchFilter matchFilter = new Linkify.MatchFilter() {

				@Override
				public boolean acceptMatch(CharSequence s, int start, int end) {
					return true;
				}
			};

			// Every match links to rebateUrl whatever text was matched. Together with the empty
			// scheme, the link is exactly rebateUrl.
			Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {

				@Override
				public String transformUrl(Matcher match, String url) {
					return rebateUrl;
				}
			};

			Linkify.addLinks(rebateLinkTextView, rebateLinkPattern, scheme, matchFilter, transformFilter);
		}

		// Blog deals have nothing to buy, so the shop button, the image, the separator and both
		// price containers are hidden.
		if (isBlogDeal()) {
			shopNowButton.setVisibility(View.GONE);
			productImageView.setVisibility(View.GONE);
			View productImageContainerSeparatorView = rootView.findViewById(R.id.separatorFirst);
			LinearLayout listPriceLinearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_list_price_info_container);
			LinearLayout productImageContainerLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_price_info_container);
			productImageContainerSeparatorView.setVisibility(View.GONE);
			listPriceLinearLayout.setVisibility(View.GONE);
			productImageContainerLayout.setVisibility(View.GONE);
		}
		
		adView = (AdView) rootView.findViewById(R.id.adView);

	}

	@Override
	public final void onResult(int requestId, int resultCode, Bundle responseBundle) {
		Logger.debug(logTag, "onRequestFinished");

		if (requestId == pendingRequestId) {

			this.responseBundle = responseBundle;

			requestManager.removeListener(this);
			pendingRequestId = -1;

			if (resultCode != -1) {
				handler.post(successRunnable);
			} else {
				if (responseBundle != null) {
					// The error extra picks the message: 2 gives the parsing-error text, 1 gives
					// the server-connection text, and anything else, including a missing extra,
					// gives the generic response error.
					int errorCode = responseBundle.getInt("com.renritec.android.rest.renritec.extras.error", -1);
					if (errorCode == 2) {
						errorMessage = getResources().getString(R.string.toast_parsing_error);
					} else if (errorCode == 1) {
						errorMessage = getResources().getString(R.string.toast_server_connection_error);
					} else {
						errorMessage = getResources().getString(R.string.toast_response_error);
					}

				} else {
					errorMessage = getResources().getString(R.string.toast_response_error);
				}
				handler.post(failureRunnable);
			}

		}
	}

	/**
	 * Runs on the main thread. It always dismisses the progress dialog first. A "Success" status
	 * branches on pendingRequestType and "Failure" shows an error dialog. A missing or other
	 * status does nothing more.
	 */
	private final Runnable successRunnable = new Runnable() {

		@Override
		public void run() {
			DialogUtils.dismissProgress(handler);
			final String responseStatus = responseBundle.getString("response_status");
			if (responseStatus != null && responseStatus.equalsIgnoreCase("Success")) {
				SharedPreferences preferences = AppPreferences.getPreferences(getActivity());
					
				// With type 16, existing users fetch express preferences directly. Others see the
				// preference screen first, unless it has already been shown.
				if (pendingRequestType == 16) {
					
									
					if (preferences.getBoolean("JANRAIN_IS_EXISTING_USER", false)) {
						requestExpressPreferences();
					} else {
						boolean isPrefenceShow = preferences.getBoolean("PRODUCT_PREFERENCE_SHOWN", false);
						
						if (!isPrefenceShow) {
							startActivityForResult(new Intent(getActivity(), ProductPreferenceActivity.class), 29);
						} else {
							requestExpressPreferences();
						}
					}
				} else if (pendingRequestType == 3) {
					openSearchResults();
				} else if (pendingRequestType == 26) {
					String vendors = responseBundle.getString("vendors");
					String categories = responseBundle.getString("categories");
					String emailOn = responseBundle.getString("emailOn");
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("PRODUCT_IDS_SELECTED", categories);
					editor.putString("VENDOR_IDS_SELECTED", vendors);
					editor.putString("EMAIL_SELECTED", emailOn);
					editor.commit();
					Intent intent = new Intent(getActivity(), CreateAlertActivity.class);
					intent.putExtra("com.renritec.android.rest.ui.alerttype", "Product");
					intent.putExtra("com.renritec.android.rest.ui.keyword", shortTitle);
					intent.putExtra("com.renritec.android.rest.ui.categoryid", itemCategoryId);
					intent.putExtra("com.renritec.android.rest.ui.targetprice", salePrice);
					intent.putExtra("com.renritec.android.rest.ui.imageurl", iconUrl);
					intent.putExtra("com.renritec.android.rest.ui.manupartnum", manufacturerPartNumber);
					intent.putExtra("com.renritec.android.rest.ui.itemCategoryid", itemCategoryId);
					intent.putExtra("com.renritec.android.rest.ui.itemSubCategoryid", itemSubCategoryId);
					intent.putExtra("com.renritec.android.rest.ui.upc", "");
					intent.putExtra("com.renritec.android.rest.ui.dealBrand", brand);
					
					getActivity().startActivity(intent);
				} else if (pendingRequestType == 14) {

					alertId = "";
					expressPreference = "";
					SharedPreferences.Editor editor = preferences.edit();
					editor.remove("GCM_EXPRESS_VAL");
					editor.remove("GCM_ALERT_ID");
					editor.remove("GCM_HASH_VAL");
					editor.commit();
					alertButton.setText(getResources().getString(R.string.label_add_shopping_alert));
				} else if (pendingRequestType == 5) {					
					iconUrl = responseBundle.getString("picture");
					buyUrl = responseBundle.getString("link");
					shippingInfo = responseBundle.getString("shipping");
					description = responseBundle.getString("content");
					salePrice = responseBundle.getString("salePrice");
					publishDate = responseBundle.getString("pubDate");
					title = responseBundle.getString("title");
					expirationDate = responseBundle.getString("expirationDate");
					categoryName = responseBundle.getString("category");
					manufacturerPartNumber = responseBundle.getString("manupartnum");
					newsId = responseBundle.getString("newsId");
					shortTitle = responseBundle.getString("shortTitle");
					guid = responseBundle.getString("guid");
					brand = responseBundle.getString("brand");

					bindViews();
				}
			} else if (responseStatus != null && responseStatus.equalsIgnoreCase("Failure")) {
				errorTitle = getResources().getString(R.string.dialog_error_title);

				if (pendingRequestType == 3) {
					errorMessage = getResources().getString(R.string.dialog_msg_no_search_result);
				} else {
					errorMessage = responseBundle.getString("error_msg", getResources().getString(R.string.toast_response_error));
				}

				showErrorDialog();
			}
		}
	};
	
	/**
	 * Sets type 26. Success saves the preferences and opens the alert screen, and failureRunnable
	 * opens the same screen, so the user reaches it either way once the request is sent. Offline,
	 * only the error dialog appears.
	 */
	final void requestExpressPreferences() {
		Logger.debug(logTag, "userAuthenticatedDoSomething");

		Logger.debug(logTag, "getPreferenceDataFromServer");

		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			errorMessage = getResources().getString(R.string.network_not_available_msg);
			errorTitle = getResources().getString(R.string.network_not_available_title);
			showErrorDialog();
		} else {
			if (!DialogUtils.isProgressShowing()) {
				DialogUtils.showProgress(R.string.progress_bar_downloading_deals_server, handler, getSherlockActivity());
			}
			Bundle bundle = new Bundle();
			bundle.putByte("expresspreferencesworkermode", (byte) 2);
			pendingRequestType = 26;
			requestManager.addListener(this);
			pendingRequestId = requestManager.requestExpressPreferences(bundle);
		}
	}

	/**
	 * errorMessage arrives already set by onResult. For types 3 and 5 the server's error_msg
	 * replaces it when present, and a null result falls back to the network message. For type 26
	 * the alert screen opens and the dialog still follows.
	 */
	private final Runnable failureRunnable = new Runnable() {

		@Override
		public void run() {
			DialogUtils.dismissProgress(handler);
			if (pendingRequestType == 3 || pendingRequestType == 5) {
				errorMessage = responseBundle.getString("error_msg", errorMessage);
				if(errorMessage==null){
					errorMessage = getResources().getString(R.string.network_not_available_msg);
				}
			} else if (pendingRequestType == 26) {
				// open the alert screen even though the request failed
				Intent intent = new Intent(getActivity(), CreateAlertActivity.class);
				intent.putExtra("com.renritec.android.rest.ui.alerttype", "Product");
				intent.putExtra("com.renritec.android.rest.ui.keyword", shortTitle);
				intent.putExtra("com.renritec.android.rest.ui.categoryid", itemCategoryId);
				intent.putExtra("com.renritec.android.rest.ui.targetprice", salePrice);
				intent.putExtra("com.renritec.android.rest.ui.imageurl", iconUrl);
				intent.putExtra("com.renritec.android.rest.ui.manupartnum", manufacturerPartNumber);
				intent.putExtra("com.renritec.android.rest.ui.itemCategoryid", itemCategoryId);
				intent.putExtra("com.renritec.android.rest.ui.itemSubCategoryid", itemSubCategoryId);
				intent.putExtra("com.renritec.android.rest.ui.upc", "");
				intent.putExtra("com.renritec.android.rest.ui.dealBrand", brand);
				getActivity().startActivity(intent);
			}

			// A dialog appears only when errorMessage is non-empty, and it always uses the generic
			// error title.
			if (!TextUtils.isEmpty(errorMessage)) {
				errorTitle = getResources().getString(R.string.dialog_error_title);
				showErrorDialog();
			}
		}
	};

	/**
	 * errorMessage must be set before the call, because it is compared with equals. The first
	 * press of the search key and a long press of the menu key are consumed, so they do not act
	 * while the dialog is up.
	 */
	final void showErrorDialog() {
		AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
		errorDialog.setOnKeyListener(new Dialog.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) || (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())) {
					return true;
				}
				return false;
			}
		});
		// Without a title the app logo is shown with a single-space title. With a title the app
		// icon is used.
		if (TextUtils.isEmpty(errorTitle)) {
			errorDialog.setIcon(R.drawable.renritec_dialog_logo).setTitle(" ");
		} else {
			errorDialog.setIcon(R.drawable.icon).setTitle(errorTitle);
		}
		// The server-connection message always gets the "unable to connect" title, replacing
		// whatever title was set.
		if (errorMessage.equals(getResources().getString(R.string.toast_server_connection_error))) {
			errorTitle = getResources().getString(R.string.unable_to_connect_label);
			errorDialog.setTitle(errorTitle);
		}
		errorDialog.setMessage(errorMessage);
		errorDialog.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
		// Cleared after showing, so the next dialog without a title of its own gets the
		// blank-title style.
		errorTitle = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.debug(logTag, "onActivityResult");
		// Only a return from the preference screen with result 30 continues to the
		// express-preference request. Any other result leaves the alert flow stopped.
		if (requestCode == 29) {
			if (resultCode == 30) {
				requestExpressPreferences();
			}
		}
	}

	/**
	 * loadInBackground is called directly, so the provider query for saved search rows runs on the
	 * calling thread. More than one row opens the result list, and exactly one opens a detail
	 * screen only when its id is "-1".
	 */
	public final void openSearchResults() {
		Logger.debug(logTag, "searchingFinishedDoSomething");

		String productId = null;
		String productText = null;
		final CursorLoader cursorLoader = new CursorLoader(getActivity(), ProductDetailsDao.CONTENT_URI, null,
				"PRODUCT_TYPE='search'", null, null);
		final Cursor cursor = cursorLoader.loadInBackground();

		if (cursor != null) {
			if (cursor.getCount() > 1) {
				final Intent intent = new Intent(getActivity(), SearchDealsActivity.class);
				if (this.responseBundle != null) {

					// Each paging value missing from the response defaults to page "1" or to "0",
					// so the list screen always gets all seven extras.
					String pagestr = responseBundle.getString("page");
					if (TextUtils.isEmpty(pagestr)) {
						pagestr = "1";
					}
					String numResults = responseBundle.getString("numResults");
					if (TextUtils.isEmpty(numResults)) {
						numResults = "0";
					}
					String newsResults = responseBundle.getString("newsResults");
					if (TextUtils.isEmpty(newsResults)) {
						newsResults = "0";
					}
					String extResults = responseBundle.getString("extResults");
					if (TextUtils.isEmpty(extResults)) {
						extResults = "0";
					}
					String offset = responseBundle.getString("offset");
					if (TextUtils.isEmpty(offset)) {
						offset = "0";
					}
					String start = responseBundle.getString("start");
					if (TextUtils.isEmpty(start)) {
						start = "0";
					}
					String end = responseBundle.getString("end");
					if (TextUtils.isEmpty(end)) {
						end = "0";
					}
					intent.putExtra("end", end);
					intent.putExtra("extResults", extResults);
					intent.putExtra("newsResults", newsResults);
					intent.putExtra("numResults", numResults);
					intent.putExtra("offset", offset);
					intent.putExtra("page", pagestr);
					intent.putExtra("start", start);

					intent.putExtra("searchtext", manufacturerPartNumber);
				}
				intent.putExtra("IS_FROM_COMPARE_BUTTON_CLICK", true);
				intent.putExtra("SCREEN_TITLE", shortTitle);
				startActivity(intent);
			} else {
				cursor.moveToFirst();
				// Columns are read by position, so this depends on the column order that the
				// provider returns.
				productId = cursor.getString(14);
				productText = cursor.getString(11);

				Logger.debug(logTag, "showDealsNewsDetailsScreen");
				if (productId.equals("-1")) {
					final Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
					intent.putExtra("productdetailtext", productText);
					intent.putExtra("productdetailtype", "productdetailsearch");
					startActivity(intent);

				}
			}
			// The cursor is closed on both paths, but only when the query returned one.
			cursor.close();
		}
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		Logger.debug(logTag, "onDownloadStart");
		// Passes the download URL to whatever app handles viewing it. No download happens inside
		// this screen.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	final boolean isBlogDeal() {
		// A null category is never a blog deal.
		return categoryName != null && (categoryName.equalsIgnoreCase(blogLabel) || categoryName.equalsIgnoreCase(blogPostLabel));
	}

	final void openWebBrowser(String url) {

		if (url != null) {
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = "http://" + url;
			}
			String newUrl = "";

			// Any URL that contains ".pdf" is opened through an online document viewer instead,
			// with the URL encoded as a query value.
			if (url.contains(".pdf")) {
				newUrl = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
			} else {
				newUrl = url;
			}

			// Failures when starting the intent, such as no app being able to view the URL, are
			// only logged.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl)));
			} catch (Exception e) {
				Logger.debug(logTag, "ShowWebBrowser()", e);
			}
		}
	}

	/**
	 * Reads the counter that onCreate already incremented and saved, and does not increment it
	 * again. Showing also needs the ad to be loaded. If it is shown, the activity finishes only
	 * when the ad closes; otherwise it finishes now.
	 */
	public final void showInterstitialAndFinish() {

		final SharedPreferences settings = AppPreferences.getPreferences(getActivity());
		
		int launchCount = settings.getInt("DEALS_DETAIL_LAUNCH_COUNT", 0);
		
		boolean isShowed = settings.getBoolean("IS_INTERSTITIAL_SHOWED_ONCE", false);
		
		String interstitialDealDetail = AppProperties.getProperty("interstitialDeal", getActivity());
		String interstitialDealDetailMultiple = AppProperties.getProperty("interstitialDealMultiple", getActivity());
				
		int multiple;
		try {
			 multiple = Integer.parseInt(interstitialDealDetailMultiple);
		} catch (NumberFormatException e) {
			Logger.debug(logTag, "Invalid input " + interstitialDealDetailMultiple);
			
			if (getActivity() != null) {
				getActivity().finish();
			}
			return;
		}
				
		// Uses the same rule as onCreate. With multiple 4 and an ad already shown, count 8 shows
		// the loaded ad and count 9 finishes at once.
		if (interstitialDealDetail != null && interstitialDealDetail.equalsIgnoreCase("true") && interstitialAd.isLoaded() && (!isShowed || (launchCount % multiple == 0))) {
			interstitialAd.show();
			
			// After the first showing, ads appear only on counts that are multiples.
			settings.edit().putBoolean("IS_INTERSTITIAL_SHOWED_ONCE", true).commit();
			
			AnalyticsUtils.trackEvent(getActivity(), R.string.analytics_interstitial_ad_deal);
			ActivityUtils.sendGoogleAnalytics(getActivity(), R.string.analytics_interstitial_ad_deal);
		} else {
			if (getActivity() != null) {
				getActivity().finish();
			}
		}
	}

}
