package com.renritec.android.rest.ui.phone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockActivity;
import com.renritec.android.R;
import com.renritec.android.rest.data.requestmanager.RequestListener;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.ui.OverlayActivity;
import com.renritec.android.rest.util.ActivityUtils;
import com.renritec.android.rest.util.AnalyticsUtils;
import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.rest.util.MainApplication;
import com.renritec.android.rest.util.NetworkUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * This activity shows the splash layout while the server requests run, which
 * are needed before the preference screen is launched
 * 
 * 
 */
public class PreferenceScreenHelperActivity extends SherlockActivity
		implements RequestListener {

	private Handler handler;
	RequestManager requestManager;
	/**
	 * -1 means no request is in flight. onResult ignores any result whose id does not match.
	 */
	int requestId = -1;
	/**
	 * Which request the next response belongs to, and responseRunnable branches on it. Here it is
	 * set to 22 for the subscriber registration and 25 for the preferences submission. It is
	 * static, so it is shared by every instance.
	 */
	static byte pendingRequestType;
	Bundle responseBundle;
	SharedPreferences preferences;

	/**
	 * Has the user viewed the preference screen yet?
	 * 
	 * @param context
	 * @return true if the preference screen was marked as viewed
	 */
	public static boolean hasViewedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("viewed_preferences_screen", false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.activity_splash);

		// we assume, that the user will hopefully see the preference screen
		// when we hit this point (so he isn't seeing it yet (but will hopefully
		// see it))
		PreferenceManager
				.getDefaultSharedPreferences(PreferenceScreenHelperActivity.this)
				.edit()
				.putBoolean("viewed_preferences_screen", true)
				.commit();

		handler = new Handler();
		requestManager = RequestManager.getInstance(this);

		// Without a network no request is made, requestId stays -1, and the user goes straight to
		// the overlay.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			goToOverlay();
		} else {
			// subscriber registration request
			pendingRequestType = 22;
			// The listener is added before the request is issued, so a result delivered during or
			// after the call reaches onResult.
			requestManager.addListener(PreferenceScreenHelperActivity.this);
			requestId = requestManager.requestSubscriberRegistration();
		}

		// responseRunnable reads preferences. It runs from a post to a Handler created on this
		// thread, so it cannot run before onCreate returns and this is set.
		preferences = getSharedPreferences(
				getResources().getString(R.string.preferences_name),
				Context.MODE_PRIVATE);

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		requestManager.removeListener(this);
	}

	@Override
	public final void onResult(int requestId, int resultCode, Bundle resultBundle) {
		// Results for other request ids are ignored and the listener stays registered.
		if (requestId == this.requestId) {
			// store bundle
			responseBundle = resultBundle;

			// remove this activity from the list of listeners
			requestManager.removeListener(this);
			// set requestId to default value
			this.requestId = -1;

			// decide what to do with the result
			if (resultCode != -1) {
				// Any result code except -1 is handled later through the handler; -1 goes straight
				// to the overlay.
				handler.post(responseRunnable);
			} else {
				// something went wrong with the server, we send the user to the
				// overlay activity and he will see once again the main screen
				goToOverlay();
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Whatever the preference screens (request 29) return, 30 after Done, 31 after both skips
		// or a cancel, the overlay follows, so this splash layout is never left on screen.
		if(requestCode == 29){
			Intent intent = new Intent(PreferenceScreenHelperActivity.this,
					OverlayActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Runnable which handles a server response which was retrieved from the
	 * request manager
	 */
	private final Runnable responseRunnable = new Runnable() {

		// A null status, or one other than Success or Failure (case-insensitive), does nothing.
		@Override
		public void run() {

			// obtain the response status
			String resultStatus = responseBundle
					.getString("response_status");

			// deal with the result
			if (resultStatus != null
					&& resultStatus
							.equalsIgnoreCase("Success")) {

				// Type 16 submits the stored preference lists. The analytics below are sent
				// whether or not the network was available.
				if (pendingRequestType == 16) {
					// submit the complete preference list

					if (!NetworkUtils
							.isNetworkAvailable(PreferenceScreenHelperActivity.this)) {
						goToOverlay();
					} else {
						// Missing selections are sent as empty strings.
						String productIds = preferences
								.getString(
										"PRODUCT_IDS_SELECTED",
										"");
						String vendorIds = preferences
								.getString(
										"VENDOR_IDS_SELECTED",
										"");
						// 1=yes
						String emailOn = "0";
						String pushOn = "0";

						/** What the user wants **/
						String emailSelectedState = preferences
								.getString(
										"EMAIL_SELECTED",
										"0");

						// EMAIL_SELECTED "0" (also the default) means push only, and "1" means
						// email only. Any other value sends both as "0".
						if (emailSelectedState
								.equalsIgnoreCase("0")) {
							emailOn = "0";
							pushOn = "1";
						} else if (emailSelectedState
								.equalsIgnoreCase("1")) {
							emailOn = "1";
							pushOn = "0";
						}

						Bundle bundle = new Bundle();
						bundle.putString("categories",
								productIds);
						bundle.putString("vendors",
								vendorIds);
						bundle.putString("emailOn", emailOn);
						bundle.putString("pushOn", pushOn);
						bundle.putByte(
								"expresspreferencesworkermode",
								(byte) 1);

						// Set before the request so its response is routed to the type 25 branch.
						pendingRequestType = 25;
						requestManager
								.addListener(PreferenceScreenHelperActivity.this);
						requestId = requestManager.requestExpressPreferences(bundle);
					}

					// analytics - user registered
					Resources res = getResources();
					Tracker t = MainApplication.instance
							.getTracker(MainApplication.TrackerName.APP_TRACKER);
					t.send(new HitBuilders.EventBuilder()
							.setCategory(
									res.getString(R.string.analytics_user_registered_after_preferences))
							.setAction(
									res.getString(R.string.analytics_user_registered_after_preferences))
							.build());
					AnalyticsUtils.trackEvent(
							PreferenceScreenHelperActivity.this,
							R.string.analytics_user_registered_after_preferences);
				} else if (pendingRequestType == 22) {
					// launch the preference screen to let the user choose their
					// preferences

					startActivityForResult(
							new Intent(
									PreferenceScreenHelperActivity.this,
									ProductPreferenceActivity.class),
							29);

					// The preference screen is started with request code 29, which
					// onActivityResult answers with the overlay.
					AnalyticsUtils.trackEvent(PreferenceScreenHelperActivity.this,
							R.string.analytics_event_register_new_user);

					ActivityUtils.onNewUserRegistration(PreferenceScreenHelperActivity.this);

				} else if (pendingRequestType == 25) {

					AlertDialog.Builder builder;

					// The themed Builder constructor exists only from API level 11.
					if (Build.VERSION.SDK_INT >= 11) {
						builder = new AlertDialog.Builder(
								PreferenceScreenHelperActivity.this,
								AlertDialog.THEME_HOLO_DARK);
					} else {
						builder = new AlertDialog.Builder(
								PreferenceScreenHelperActivity.this);
					}

					Resources res = getResources();

					// catch search button and long press on menu button
					builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							if ((keyCode == KeyEvent.KEYCODE_SEARCH && event
									.getRepeatCount() == 0)
									|| (keyCode == KeyEvent.KEYCODE_MENU && event
											.isLongPress())) {
								// eat it
								return true;
							}

							return false;
						}
					});

					// A blank-space title keeps the title area, and with it the icon, shown; an
					// empty title would hide both.
					builder.setIcon(R.drawable.renritec_dialog_logo).setTitle(" ");

					builder.setMessage(res
							.getString(R.string.congratulations_message));

					// The dialog cannot be cancelled. OK is the only way out, and it goes to the
					// overlay.
					builder.setCancelable(false).setPositiveButton(
							android.R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									goToOverlay();

								}
							}).show();

				}

			} else if (resultStatus != null
					&& resultStatus.equalsIgnoreCase("Failure")) {
				// something went wrong! the user will see the default
				// overlay layout
				goToOverlay();
			}
		}
	};

	final void goToOverlay() {
		// Dialogs are dismissed before leaving. finish removes this splash from the back stack, so
		// back from the overlay does not return here.
		DialogUtils.dismiss(handler);

		Intent intent = new Intent(PreferenceScreenHelperActivity.this,
				OverlayActivity.class);
		startActivity(intent);
		finish();
	}

}
