/*
 * Hosts the app's five bottom tabs and routes incoming links and push taps to a tab or a detail
 * screen. Each tab is a fragment registered with TabManager on a TabHost that is backed by a
 * LocalActivityManager. onCreate builds the tabs through initTabs and restores the saved tab tag.
 * It then jumps to the scan tab for an http link whose path is the UPC scan path, and opens a
 * one-off deal or product detail after a push tap. The lifecycle callbacks forward pause and
 * resume to the LocalActivityManager, connect the app-indexing client between onStart and onStop,
 * and report launch and time-spent events to analytics. The static tabHost lets other screens
 * switch to the deals or local coupons tab by index without holding this activity.
 */
package com.renritec.android.rest.ui;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.renritec.android.R;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.ui.phone.DealsDetailActivity;
import com.renritec.android.rest.ui.phone.ProductDetailActivity;
import com.renritec.android.rest.util.ActivityUtils;
import com.renritec.android.rest.util.AnalyticsUtils;
import com.renritec.android.rest.util.AppProperties;
import com.renritec.android.rest.util.DeviceUtils;
import com.renritec.android.rest.util.MainApplication;
import com.facebook.Settings;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.AppIndexApi;
import com.google.android.gms.common.api.GoogleApiClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class HomeTabActivity extends BaseActivity {

	/**
	 * Static so that selectDealsTab and selectLocalCouponsTab can reach it without an instance. It
	 * stays null until initTabs runs, and again once its activity is destroyed.
	 */
	private static TabHost tabHost;
	/**
	 * Created in initTabs, which adds the five tab specs to it and has it update the tab text
	 * colors.
	 */
	private TabManager tabSwitcher;
	/**
	 * Created in onCreate before initTabs, because initTabs dispatches create to it and passes it
	 * to tabHost.setup; onPause and onResume forward the lifecycle to it.
	 */
	private LocalActivityManager localActivityManager;
	/**
	 * Each label is read from resources in initTabs and serves as its tab's tag and title;
	 * onKeyDown also uses searchTabLabel as the search fragment's tag.
	 */
	private String searchTabLabel;
	private String dealsTabLabel;
	private String localCouponsTabLabel;
	private String scanTabLabel;
	private String moreTabLabel;
	/**
	 * Bundle key under which onSaveInstanceState stores the current tab tag that onCreate
	 * restores.
	 */
	private final String tabStateKey = "tab";
	/**
	 * Compared case-insensitively with the path of an incoming http intent URI to decide whether
	 * to open the scan tab.
	 */
	private final String upcScanPath = "/upcbarcodescan";

	/**
	 * Built at the end of onCreate, connected in onStart and disconnected in onStop.
	 */
	private GoogleApiClient appIndexClient;

	/**
	 * The app URI and the web URL are reported by the app-indexing view call in onStart; viewEnd
	 * in onStop names the same homepageUri.
	 */
	static final Uri homepageUri =
			Uri.parse("android-app://com.renritec.android/http/shopapp.example/homepage/");
	static final Uri websiteUri = Uri.parse("https://www.shopapp.example");

	/**
	 * Opens url in an external app through ACTION_VIEW; a null url is ignored, and a failure to
	 * start the activity is logged rather than thrown.
	 */
	private void showWebBrowser(String url) {
		if(url == null) return;
		// prefix a scheme when the url has none
		if(!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://"+url;
		
		String browserUrl = url;
		// PDF files are opened through the Google Docs viewer
		if(url.contains(".pdf"))  browserUrl = "https://docs.google.com/gview?embedded=true&url="+Uri.encode(url);
		try {
			Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(browserUrl));
			startActivity(i);
		} catch (Exception e) {
			Logger.info("HomeTabActivity", "ShowWebBrowser()", e);
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_tabhost);
		
		// The false argument runs the manager in non-single mode, so it can hold more than one
		// embedded activity.
		localActivityManager = new LocalActivityManager(this, false);
		ActivityUtils.init(this);
		
		// initTabs assigns the static tabHost, so the tag restore and the scan-tab jump below
		// depend on it running first.
		initTabs();

		// The saved tag is a tab label from resources, matching the tags createTabSpec gave the
		// tabs.
		if (savedInstanceState != null)
			tabHost.setCurrentTabByTag(savedInstanceState.getString(tabStateKey));

		// Checking the barcode uri for showing the UPC screen
		Intent intent = this.getIntent();
		if (intent != null && intent.getData() != null && intent.getData().getScheme().equals("http")) {
			String path = intent.getData().getPath();
			if (path != null && path.equalsIgnoreCase(upcScanPath)) {
				if (tabHost != null) {
					// Index 2 is the scan tab, whichever of the two scan fragments initTabs put
					// there.
					tabHost.setCurrentTab(2);
				}
			}
		}

		// A push notification's tap (IS_FROM_GCM, stored by the splash) opens the deal or the
		// product it announces once, on top of the tabs. A product alert's push names the type
		// "Product", as the alert types do; any other type is a deal.
		final SharedPreferences appPreferences = AppPreferences.getPreferences(this);
		if (savedInstanceState == null && appPreferences.getBoolean("IS_FROM_GCM", false)) {
			// Clearing and committing the flag before starting the detail makes this one-shot; a
			// recreation with saved state skips the block entirely.
			appPreferences.edit().putBoolean("IS_FROM_GCM", false).commit();
			// A missing product id gives an empty string, so the deal URI then ends in /deals/ and
			// the product search text is empty.
			final String productId = appPreferences.getString("GCM_PRODUCT_ID", "");
			final String alertId = appPreferences.getString("GCM_ALERT_ID", null);
			final Intent detailIntent;
			if ("Product".equalsIgnoreCase(appPreferences.getString("GCM_PRODUCT_TYPE", null))) {
				detailIntent = new Intent(this, ProductDetailActivity.class);
				detailIntent.putExtra("productdetailtype", "productdetailsearch");
				detailIntent.putExtra("productdetailtext", productId);
				detailIntent.putExtra("productalertid", alertId);
			} else {
				detailIntent = new Intent(this, DealsDetailActivity.class);
				// The deal detail receives its id through the intent data path, not through an
				// extra.
				detailIntent.setData(Uri.parse("http://dealsite.example/deals/" + productId));
				detailIntent.putExtra("deal_alert_id", alertId);
				detailIntent.putExtra("deal_express_preference_value", appPreferences.getString("GCM_EXPRESS_VAL", null));
			}
			startActivity(detailIntent);
		}
		
		//analytics Google app launched event
        AnalyticsUtils.logEvent(HomeTabActivity.this, R.string.analytics_event_app_launched);
        // The launch event goes to AnalyticsUtils and, separately, to the app tracker, with the
        // same string as category and action.
        final Resources res = getResources();
        // Get tracker.
        final Tracker mGaTracker = MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER);
        mGaTracker.send(new HitBuilders.EventBuilder()
       .setCategory(res.getString(R.string.analytics_event_app_launched))
       .setAction(res.getString(R.string.analytics_event_app_launched))
       .build());
        

        // Only built here; connecting waits for onStart.
        appIndexClient = new GoogleApiClient.Builder(this).addApi(AppIndex.APP_INDEX_API).build();
	}
	
	@Override
	public void onStart() {

	 super.onStart();

	 appIndexClient.connect();

	 ArrayList<AppIndexApi.AppIndexingLink> appIndexingLinks = new ArrayList<AppIndexApi.AppIndexingLink>();

	 // The home page is reported with an empty list of app-indexing links, so only the two URIs
	 // are sent.
	 AppIndex.AppIndexApi.view(appIndexClient, this, homepageUri, "ShopApp Deals", websiteUri, appIndexingLinks);
	}
	
	@Override

	public void onStop() {

	 super.onStop();

	 // viewEnd is issued before disconnect, in the reverse of onStart's connect-then-view order.
	 AppIndex.AppIndexApi.viewEnd(appIndexClient, this, homepageUri);
	 appIndexClient.disconnect();
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's home item switches to the deals tab, then still falls through to the
		// superclass handler, whose result is returned.
		switch (item.getItemId()) {
		// Handling the home button press to go to the home screen
		case android.R.id.home:
			selectDealsTab();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Creates the bottom tabs and adjusts their appearance.
	 */
	private void initTabs() {
		// Set only when TabWidget lacks setStripEnabled, which selects the reflective field
		// fallback below.
		boolean stripLeftAndRightNotAvail= false;
		final Resources res = getResources();
		dealsTabLabel = res.getString(R.string.label_tab_deals);
		scanTabLabel = res.getString(R.string.label_tab_scan);
		searchTabLabel = res.getString(R.string.label_tab_search);
		moreTabLabel = res.getString(R.string.label_tab_more);
		localCouponsTabLabel = res.getString(R.string.label_tab_local_coupons);

		// Assigns the static field that selectDealsTab, selectLocalCouponsTab and
		// onSaveInstanceState use.
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// The manager is told create before tabHost.setup receives it; null means no saved state
		// for its embedded activities.
		localActivityManager.dispatchCreate(null);
		tabHost.setup(localActivityManager);

		// Autofocus cameras on non-Kindle devices get the camera scan fragment, all others get
		// manual barcode entry; either way the tab sits at index 2 with the scan label.
		boolean canFocus = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);

		tabSwitcher = new TabManager(this, tabHost);
		// Tabs are added in index order 0 to 4; selectDealsTab (0), the UPC link and food blog
		// handler (2) and selectLocalCouponsTab (3) rely on these positions.
		tabSwitcher.addTab(createTabSpec(dealsTabLabel, res.getDrawable(R.drawable.selector_deals_tab)),
						DealsTabFragment.class, 0);
		tabSwitcher.addTab(createTabSpec(searchTabLabel, res.getDrawable(R.drawable.selector_search_tab)),
						SearchDealsFragment.class, 1);

		if (canFocus && !DeviceUtils.isKindleDevice()) {
			tabSwitcher.addTab(createTabSpec(scanTabLabel, res.getDrawable(R.drawable.selector_scan_tab)),
							ScanBarcodeFragment.class, 2);
		} else {
			tabSwitcher.addTab(createTabSpec(scanTabLabel, res.getDrawable(R.drawable.selector_scan_tab)),
					ManualBarcodeFragment.class, 2);
		}
		tabSwitcher.addTab(createTabSpec(localCouponsTabLabel, res.getDrawable(R.drawable.selector_daily_deals_tab)),
						LocalDealsFragment.class, 3);
		tabSwitcher.addTab(createTabSpec(moreTabLabel, res.getDrawable(R.drawable.selector_more_tab)),
						MoreFragment.class, 4);

		TabWidget tabWidget = tabHost.getTabWidget();

		// tab height in dp, converted to pixels with the screen density
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		float deviceDensity = displayMetrics.density;
		
		// Large 160 dpi non-Kindle screens get 98 dp, other devices 60 dp, and Kindle overrides to
		// 72 dp. Example: 60 dp at density 2.0 gives 120 px, while 60 at 1.33 gives 79.8, which
		// the int cast truncates to 79 px.
		int dpTabHeight = DeviceUtils.isLargeScreen(getResources()) && displayMetrics.densityDpi == 160 && !DeviceUtils.isKindleDevice() ? 98 : 60;
		 
		int tabHeight = DeviceUtils.isKindleDevice() ? 72 : dpTabHeight;
		int pixTabHeight = (int) (tabHeight * deviceDensity);
		for (int i = 0; i < tabWidget.getChildCount(); ++i) {
			View v = tabWidget.getChildAt(i);
			// The params can be changed in place because createTabSpec inflated each indicator
			// against the tab widget, so the views carry layout params.
			v.getLayoutParams().height = pixTabHeight;
		}

		tabWidget.setBackgroundResource(android.R.color.black);

		try {
			Class<?> cls = tabWidget.getClass();
			// setStripEnabled is called reflectively so this runs where the method is absent; only
			// NoSuchMethodException triggers the field fallback, and other failures are just
			// logged.
			cls.getMethod("setStripEnabled", new Class[] { boolean.class }).invoke(tabWidget, new Object[] { false });
		} catch (NoSuchMethodException e) {
			Logger.info("HomeTabActivity", "NoSuchMethod", e);
			stripLeftAndRightNotAvail = true;
		} catch (Exception e) {
			Logger.info("HomeTabActivity", "NoSuchMethod", e);
		}

		// Without setStripEnabled, replace the bottom strip drawables
		// of the tab widget through reflection.
		if ( stripLeftAndRightNotAvail ) {
			try {
				// If either field is absent, getDeclaredField throws, the catch logs it and the
				// default strips stay.
				Field leftField = tabWidget.getClass().getDeclaredField("mBottomLeftStrip");
				Field rightField = tabWidget.getClass().getDeclaredField("mBottomRightStrip");

				if (!leftField.isAccessible()) {
					leftField.setAccessible(true);
				}
				if (!rightField.isAccessible()) {
					rightField.setAccessible(true);
				}

				leftField.set(tabWidget, this.getResources().getDrawable(R.drawable.tab_background_trans));
				rightField.set(tabWidget, this.getResources().getDrawable(R.drawable.tab_background_trans));

			} catch (Exception e) {
				Logger.info("HomeTabActivity", "NoSuchMethod setStripAvailable", e);
			}

		}

		// Called after all five tabs have been added.
		tabSwitcher.updateTabTextColors();

		// when enabled, the scan tab opens the food blog in the browser
        if(DeviceUtils.isFoodBlogEnabled(this)){
            // Setting a new click listener on child 2 replaces the one the TabWidget gave it, so
            // this press logs analytics and opens the blog instead of selecting the scan tab.
            View coupButton = tabWidget.getChildAt(2);
            coupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Logger.info("HomeTabActivity", "click on the food coupon tab");
					Resources res = getResources();

					// Get tracker.
					Tracker mGaTracker = MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER);
					mGaTracker.send(new HitBuilders.EventBuilder()
							.setCategory(res.getString(R.string.analytics_screen_food_blog_displayed))
							.setAction(res.getString(R.string.analytics_screen_food_blog_displayed)).build());
	
					//store analytics for the event seen the blog screen
					AnalyticsUtils.logEvent(HomeTabActivity.this, R.string.analytics_screen_food_blog_displayed);
					
					String KEY_HOME_BLOG_URL = "FoodBlogURL";
                	// If the property is missing, this is null and showWebBrowser does nothing.
                	String blogUrl = AppProperties.getProperty(KEY_HOME_BLOG_URL,HomeTabActivity.this);
                	showWebBrowser(blogUrl);
                }
            });
        }
	}

	/**
	 * Builds a tab whose tag and visible title are both the label, with an indicator inflated from
	 * tab_indicator; tabHost must already be assigned.
	 */
	private TabSpec createTabSpec(String tag, Drawable icon) {
		TabSpec newTabSpec = tabHost.newTabSpec(tag);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(tag);
		ImageView iconView = (ImageView) view.findViewById(R.id.icon);
		iconView.setImageDrawable(icon);
		newTabSpec.setIndicator(view);
		return newTabSpec;
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	@Override
	protected void onPause() {
		// Passing isFinishing lets the embedded activity manager also finish its activities when
		// this activity is finishing.
		localActivityManager.dispatchPause(isFinishing());
		super.onPause();
	}

	@Override
	protected void onResume() {
		localActivityManager.dispatchResume();
		// Runs on every resume, reporting the install to the Facebook SDK with the app id from
		// resources.
		Settings.publishInstallAsync(this, getResources().getString(R.string.facebook_app_id));
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The current tag is the tab's label, which onCreate restores with setCurrentTabByTag.
		outState.putString(tabStateKey, tabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press goes to the search fragment while its search is active. If the
		// fragment is absent or of another type, instanceof is false and the key falls through to
		// the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			Fragment searchFragement = this.getSupportFragmentManager().findFragmentByTag(searchTabLabel);
			if (searchFragement instanceof SearchDealsFragment && ((SearchDealsFragment) searchFragement).isSearchActive()) {
				((SearchDealsFragment) searchFragement).onBackPressed();
				return true;
			}
		} else if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
			// Swallow the search key
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress())) {
			// Swallow a long press on the menu key
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onDestroy()
	  {
	    super.onDestroy();
		String mLastTime = "0"; // 0 is the default value of the application Start Time at the first application launch
		long lastApplicationStartTime = AppPreferences.getPreferences(this).getLong("app_start_time", Long.parseLong(mLastTime));
		
		// get the current timestamp
		long currentTime = System.currentTimeMillis();
		// timespent = currentimestamp - starttimestamp
		long timeUsed = currentTime - lastApplicationStartTime;
		
		// time spent in the app, in seconds
		double timeSpent = (double)timeUsed/1000;

		//store analytics for the time spent in app (sec)
		HashMap<String, String> params = new HashMap<String, String>();
		// val holds the same text as the map entry. Example: a start time 90,500 ms before now
		// gives timeUsed 90500, timeSpent 90.5 and the string "90.5".
		String val = ""+timeSpent;
		Resources res = getResources();
		params.put(res.getString(R.string.analytics_event_time_spent_in_app), ""+timeSpent);
		AnalyticsUtils.logEvent(HomeTabActivity.this, R.string.analytics_event_time_spent_in_app, params);
		
		
		// Get tracker.
		Tracker mGaTracker = MainApplication.instance.getTracker(
				MainApplication.TrackerName.APP_TRACKER);
		// The time spent is sent to the app tracker as the event label, with the event name as
		// both category and action.
		mGaTracker.send(new HitBuilders.EventBuilder()
				.setCategory(res.getString(R.string.analytics_event_time_spent_in_app))
				.setAction(res.getString(R.string.analytics_event_time_spent_in_app))
				.setLabel(val)
				.build());

		Logger.info("FlurryHelper", "stopFlurry");
		// Ends the Flurry session tied to this context.
		FlurryAgent.onEndSession(this);
		
    	// The content view found here is both released and compared with the static field below.
    	View mainView = findViewById(android.R.id.tabhost);
      	DeviceUtils.releaseView(mainView);
		// The static tab host is let go with the activity that set it; a newer one keeps its own.
		if (tabHost == mainView) tabHost = null;
      	
        System.gc();
        
    }
	
	/**
	 * Index 0 is the deals tab as added in initTabs; does nothing while no tab host is set.
	 */
	public static void selectDealsTab() {
		if (tabHost != null) {
			tabHost.setCurrentTab(0);
		}
	}

	/**
	 * Index 3 is the local coupons tab as added in initTabs; does nothing while no tab host is
	 * set.
	 */
	public static void selectLocalCouponsTab() {
		if (tabHost != null) {
			tabHost.setCurrentTab(3);
		}
	}

}
