/*
 * Shows the splash layout, records per-launch state, and after a fixed delay sends the user to the
 * first real screen. onPostCreate resets launch counters and flags in the app preferences, copies
 * any push-notification extras from the launching intent into them, sets Logger's version and
 * crash-log flag, stores the start time, requests app configuration and posts the delayed launch.
 * The posted runnable runs launchNextActivityAfterSplash, which updates launch counters in a named
 * preference file and picks the next activity. onDestroy undoes what onPostCreate set up: it
 * cancels the pending launch and unregisters the storage receiver.
 */
package com.renritec.android.rest.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.renritec.android.R;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.log.LocalDealsCategory;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.ui.phone.PreferenceScreenHelperActivity;
import com.renritec.android.rest.util.ActivityUtils;
import com.renritec.android.rest.util.AnalyticsUtils;
import com.renritec.android.rest.util.AppProperties;
import com.renritec.android.rest.util.DeviceUtils;
import com.renritec.android.rest.util.MainApplication;
import com.renritec.android.rest.util.MainApplication.TrackerName;
import com.renritec.android.rest.util.MemoryReciever;
import com.renritec.android.rest.util.OverlayHelper;
import com.facebook.Settings;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;

public class SplashActivity extends BaseActivity {

    private static final String TAG = "SplashActivity";

    /**
     * Singleton obtained in onPostCreate; here it is used only to request app configuration.
     */
    private RequestManager requestManager;
    
    /**
     * Registered in onPostCreate for the storage-low and storage-ok broadcasts and unregistered in
     * onDestroy; the two calls must stay paired, or the activity leaks the registration.
     */
    private BroadcastReceiver receiver;

    /**
     * Holds only the delayed launch runnable; onDestroy clears every pending message on it.
     */
    private final Handler handler = new Handler();

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.activity_splash);
	}
	
	
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Logger.info(TAG, "Inside onPostCreate");

        Logger.info(TAG, "Inside oncreate");

        requestManager = RequestManager.getInstance(this);
        
        // A launch URI, if present, is sent to the app tracker as a screen view whose campaign
        // parameters come from the full URI string; a launch without data sends nothing.
        Uri data = getIntent().getData();
        
		if (data != null) {
			MainApplication.instance.getTracker(TrackerName.APP_TRACKER)
					.send(new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(data.toString()).build());
		}
		
		receiver = new MemoryReciever();

		IntentFilter filter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
		filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
		registerReceiver(receiver, filter);
        
        long appStartTime = System.currentTimeMillis();

        // Per-launch state goes into this store, and each edit is committed synchronously before
        // the next one runs.
        final SharedPreferences appPreferences = AppPreferences.getPreferences(SplashActivity.this);
        
        // The detail launch counters and the push flag are reset on every splash creation, so
        // values from an earlier session never carry over; the extras below may set the flag back
        // to true.
        appPreferences.edit().putInt("DEALS_DETAIL_LAUNCH_COUNT", 0)
                .commit();

        appPreferences.edit().putInt("COUPONS_DETAIL_LAUNCH_COUNT", 0)
        .commit();
appPreferences.edit().putInt("NEARBY_DETAIL_LAUNCH_COUNT", 0)
        .commit();
appPreferences.edit().putInt("SCAN_DETAIL_LAUNCH_COUNT", 0)
        .commit();

appPreferences.edit().putBoolean("IS_FROM_GCM", false)
        .commit();

        
        // Each recognized extra is copied under a fixed key and sets IS_FROM_GCM to true. The
        // extras are independent, so a notification with only a product id stores just
        // GCM_PRODUCT_ID and the flag. Stored strings from an earlier launch are not cleared here;
        // they are only overwritten when their extra is present.
        Intent mainIntent = getIntent();
        if (mainIntent != null) {
        	
            // Extra names come from string resources, so the sender and this check must use the
            // same resource values.
            if (mainIntent.hasExtra(getResources().getString(R.string.gcm_alert_title)))
            {
            	// getExtras() is non-null here because hasExtra just returned true.
            	String alertTitle = mainIntent.getExtras().getString(getResources().getString(R.string.gcm_alert_title));
                Logger.info(TAG, "title App = " + alertTitle);
                appPreferences.edit()
                        .putString("GCM_ALERT_TITLE", alertTitle)
                        .commit();
                appPreferences.edit().putBoolean("IS_FROM_GCM", true)
                        .commit();
            }
            if (mainIntent.hasExtra(getResources().getString(R.string.gcm_alert_id))) {
            	String alertId = mainIntent.getExtras().getString(getResources().getString(R.string.gcm_alert_id));
                Logger.info(TAG, "alert_Id = " + alertId);
                appPreferences.edit()
                        .putString("GCM_ALERT_ID", alertId)
                        .commit();
                appPreferences.edit().putBoolean("IS_FROM_GCM", true)
                        .commit();
            }
            if (mainIntent.hasExtra(getResources().getString(
                    R.string.gcm_product_id))) {
            	String productId = mainIntent.getExtras().getString(getResources().getString(R.string.gcm_product_id));
                Logger.info(TAG, "id App = " + productId);
                appPreferences.edit()
                        .putString("GCM_PRODUCT_ID", productId)
                        .commit();
                appPreferences.edit().putBoolean("IS_FROM_GCM", true)
                        .commit();
            }
            if (mainIntent.hasExtra(getResources().getString(
                    R.string.gcm_product_type))) {
            	String productType = mainIntent.getExtras().getString(getResources().getString(
                        R.string.gcm_product_type));
                Logger.info(TAG, "type App = " + productType);
                appPreferences.edit()
                        .putString("GCM_PRODUCT_TYPE", productType)
                        .commit();
                appPreferences.edit().putBoolean("IS_FROM_GCM", true)
                        .commit();
            }
            if (mainIntent.hasExtra(getResources().getString(
                    R.string.gcm_express_val))) {
            	String expressVal = mainIntent.getExtras().getString(getResources().getString(
                        R.string.gcm_express_val));
                Logger.info(TAG, "Express val = " + expressVal);
                appPreferences.edit()
                        .putString("GCM_EXPRESS_VAL", expressVal)
                        .commit();
                appPreferences.edit().putBoolean("IS_FROM_GCM", true)
                        .commit();
            }
            if (mainIntent.hasExtra(getResources().getString(
                    R.string.gcm_hash_val))) {
            	String hashVal = mainIntent.getExtras().getString(getResources().getString(R.string.gcm_hash_val));
                Logger.info(TAG, "Hash val = " + hashVal);
                appPreferences.edit()
                        .putString("GCM_HASH_VAL", hashVal)
                        .commit();
                appPreferences.edit().putBoolean("IS_FROM_GCM", true)
                        .commit();
            }
        }

        // These static Logger settings are set once per splash creation and are shared by the
        // whole process.
        Logger.version = getResources().getString(R.string.version_name);

         String crashlyticsEnabled = AppProperties.getProperty("crashlyticsdebug",SplashActivity.this);

        // Only the property text "true", in any case, enables the flag; a missing property (null)
        // or any other value disables it.
        if(crashlyticsEnabled != null && crashlyticsEnabled.equalsIgnoreCase("true")) {
            Logger.crashlyticsEnabled = true;
        }else {
            Logger.crashlyticsEnabled = false;
        }

        Logger.info(TAG,"crashlytics log enabled boolean is"+Logger.crashlyticsEnabled);

         Logger.info(TAG, "Starting App");
        // The start time was taken before the preference writes above, so it marks entry into
        // onPostCreate rather than this line.
        appPreferences.edit()
                .putLong("app_start_time", appStartTime)
                .commit();

        // The delayed launch below is posted after this call returns, and nothing in this class
        // waits for the call's result before leaving the splash.
        requestManager.requestAppConfiguration();


        // The next screen opens 2500 ms after onPostCreate, unless onDestroy comes first. The
        // Handler is bound to the main thread's looper.
        handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.info(TAG , "Inside launch next activity");
                    launchNextActivityAfterSplash();
                }
            }, 2500);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with reportActivityStop in onStop for analytics activity tracking.
        ActivityUtils.startTracking(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    
    
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, and passes the app id from resources.
        Settings.publishInstallAsync(this, getResources().getString(R.string.facebook_app_id));
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key only logs and cannot close the splash before the
        // delayed launch.
        Logger.info(TAG , "Inside on back pressed");
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
        Logger.info(TAG, "Inside onDestroy");
        // Passing null removes every callback and message on this handler, which here is only the
        // launch runnable.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(receiver);
		// Releases the splash view's resources through DeviceUtils and then requests a garbage
		// collection.
		View view = findViewById(R.id.root_view_splash);
		DeviceUtils.recycleView(view);
		System.gc();
    }

    /**
     * Chooses the first screen, in this order: splash URL page, express preferences page, overlay
     * intro, then the overlay helper or home. Every branch except OverlayHelper.launch finishes the
     * splash.
     */
    private void launchNextActivityAfterSplash() {

        Logger.info(TAG, "launchNextActivityAfterSplash()");

        // Launch counters are read from the named preference file given by the preferences_name
        // resource.
        final SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.preferences_name), Context.MODE_PRIVATE);
        boolean displayRateUsScreen = preferences.getBoolean("display_rate_us_screen", true);

        // While the rate-us screen is enabled (the default when the key is absent), the counter
        // cycles from 1 to 15: a stored 0 becomes 1, and a stored 15 becomes 16 and wraps to 1.
        // Once display_rate_us_screen is false, the counter is left unchanged.
        if(displayRateUsScreen) {
            int rateUsLaunchCount = preferences.getInt("app_launch_count_rate_us", 0);
            rateUsLaunchCount = rateUsLaunchCount + 1;

            if(rateUsLaunchCount > 15) {
                rateUsLaunchCount = 1;
            }
            preferences.edit().putInt("app_launch_count_rate_us", rateUsLaunchCount ).commit();
        }

        String janrainId = preferences.getString("JANRAIN_LOGIN_ID", null);

        // The counter goes up by one only when no login id is stored. It has no upper bound, so it
        // keeps growing on each launch until a login id is saved.
        if(janrainId == null)
            {
            int appLaunchCount = preferences.getInt("app_launch_count_login_screen", 0);
            appLaunchCount = appLaunchCount + 1;
            preferences.edit().putInt("app_launch_count_login_screen", appLaunchCount ).commit();
            }
        
        // This flag and the two static category flags are set on every launch, so the category
        // state starts fresh each session.
        preferences.edit().putBoolean("LAUNCH_USER_SELECTED_CATEGORY", true ).commit();
        LocalDealsCategory.isCategoryChanged=false;
        LocalDealsCategory.isCategoryLoaded = false;
        
        // Only the text "true", in any case, enables the preferences page; a missing property
        // disables it.
        String displayExpressPrefPage = AppProperties.getProperty("expressPref", SplashActivity.this);
        Logger.info(TAG, "launchNextActivityAfterSplash(): displayExpressPrefScreen" + displayExpressPrefPage);
        
        String splashScreenURL = AppProperties.getProperty("splashURL", SplashActivity.this);
        
        // A non-empty splash URL takes priority over every other branch; a null or empty value
        // skips it.
        if(!TextUtils.isEmpty(splashScreenURL)) {
        	
        	Resources resources = SplashActivity.this.getResources();
            
            // The same resource string serves as both event category and action, and is then
            // tracked again as a screen view.
            MainApplication.instance.getTracker(TrackerName.APP_TRACKER)
                .send(new HitBuilders.EventBuilder()
                .setCategory(resources.getString(R.string.analytics_screen_food_splash_displayed))
                .setAction(resources.getString(R.string.analytics_screen_food_splash_displayed))
                .build());
            
            AnalyticsUtils.trackScreen(SplashActivity.this, R.string.analytics_screen_food_splash_displayed);
            
            Intent intent = new Intent(SplashActivity.this, CustomWebViewActivity.class);
            intent.putExtra("IS_FROM_SPLASH_URL_SCREEN", true);
        	intent.putExtra("web_url", splashScreenURL);
        	intent.putExtra("title",getString(R.string.splash_screen_with_url_title));
        	startActivity(intent);
        	finish();
        } else if (!PreferenceScreenHelperActivity.hasViewedPreferences(SplashActivity.this) && displayExpressPrefPage!=null && displayExpressPrefPage.equalsIgnoreCase("true")) {
        	startActivity(new Intent(SplashActivity.this, PreferenceScreenHelperActivity.class));
        	finish();
        } else {
            final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
            // Read from the default shared preferences; a missing key counts as not viewed.
            final boolean viewed = defaultPreferences.getBoolean("viewed_overlay_screen", false);
            if(!viewed){
                startActivity(new Intent(SplashActivity.this, OverlayActivity.class));
                finish();
            } else {
                boolean overlayCompleted = OverlayHelper.isCompleted(SplashActivity.this);
                if (!overlayCompleted) {
                    OverlayHelper.launch(SplashActivity.this);
                } else {
                    startActivity(new Intent(SplashActivity.this, HomeTabActivity.class));
                    finish();
                }
            }

        }
    }
}
