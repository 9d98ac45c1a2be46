/*
 * Shows the deals list for one deal category or one store, read through a CursorLoader from the
 * local deals category table. Startup takes the category, store name, link and download mode from
 * saved state or from the launching intent, then dispatchLoad either reloads the cursor at once
 * (nearby) or, for coupons, requests a download from the request manager, first going through a
 * location lookup or zipcode entry when the download mode asks for it. Results come back through
 * onResult and are posted to the handler, where success restarts the loader and failure shows an
 * error dialog whose OK button finishes the activity. Location waits use one of two helpers,
 * chosen by a Play Services availability check, with locationObserver registered on the chosen
 * one. Interstitial ad launch counters are bumped, and an ad may be loaded, in onCreate;
 * handleBackPressed later shows that ad or finishes the activity.
 */
package com.renritec.android.rest.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renritec.android.R;
import com.renritec.android.rest.data.provider.LocalDealsCategoryTable;
import com.renritec.android.rest.data.requestmanager.RequestListener;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.location.GmsLocationHandler;
import com.renritec.android.rest.location.LocationHandler;
import com.renritec.android.rest.location.LocationProviders;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.log.LocalDealsCategory;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.ui.phone.EnterZipcodeActivity;
import com.renritec.android.rest.util.ActivityUtils;
import com.renritec.android.rest.util.AnalyticsUtils;
import com.renritec.android.rest.util.AppProperties;
import com.renritec.android.rest.util.DeviceUtils;
import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.rest.util.IntentLauncher;
import com.renritec.android.rest.util.MainApplication;
import com.renritec.android.rest.util.NetworkUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * This fragment is responsible for showing the local deals list of one category or store.
 * 
 */
public class LocalDealsDetailFragment extends SherlockListFragment implements
        LoaderManager.LoaderCallbacks, RequestListener {

    /**
     * Static, so one value is shared by every instance of this fragment. It is written into the
     * outgoing state bundle under its own literal key.
     */
    private static byte requestType;
    /**
     * Chooses the branch in dispatchLoad, onCreateLoader, onListItemClick and handleBackPressed.
     * It is -1 when the launching intent lacks the extra.
     */
    private int categoryId;

    /**
     * Created once in onActivityCreated, then replaced by a fresh adapter each time loader 9
     * finishes. onLoaderReset clears its cursor.
     */
    private LocalDealsDetailAdapter dealAdapter;

    /**
     * These four keys, plus fromSettingsScreenKey, must match between onSaveInstanceState and the
     * restore branch of onCreate. If only one side is changed, the value is lost when the fragment
     * is recreated.
     */
    private final String savedStateCategoryIdKey = "SAVED_STATE_CATEGORY_ID";
    private final String savedStateStoreNameKey = "SAVED_STATE_STORE_NAME";
    private final String savedStateLinkKey = "SAVED_STATE_LINK";
    private final String savedStateDownloadModeKey = "SAVED_STATE_DOWNLOAD_MODE";

    /**
     * Starts as the intent extra, or -1 when the extra is absent. With the coupons category, 13
     * sends dispatchLoad into the location or zipcode flow. It becomes 11 after a location fix or
     * a fresh stored location, and 12 once a zipcode is known. It goes into the request bundle and
     * is returned to the caller in onPause's result intent.
     */
    byte downloadMode;
    /**
     * Set to 12 in onActivityCreated and passed unchanged to both places that build an adapter.
     */
    private int adapterFlags;
    /**
     * Used for the action bar title, as the second selection argument of the non-coupon loader
     * query, and in the share text.
     */
    String storeName;
    /**
     * Forwarded to the server request under the key "localdealsdetaillink". It is not read
     * anywhere else in this class.
     */
    private String link;
    private final String fromSettingsScreenKey = "is_from_settings_screen";
    /**
     * Set true when the user leaves for the location settings screen from dialog 9. On return,
     * onResume reruns dispatchLoad while the flag is still true and clears it afterwards. During
     * that rerun, continueWithLocationFlow sees the flag and goes to zipcode entry instead of
     * showing dialog 9 a second time.
     */
    boolean fromSettingsScreen = false;
    /**
     * Held so onDestroy can unbind drawables from the inflated layout.
     */
    private ViewGroup rootView;
    /**
     * Restored and saved along with the other launch values. It is read nowhere else in this
     * class.
     */
    private boolean isFromDeals; // Flag represents whether the screen comes
                                 // from deals or local deals

    SharedPreferences preferences;
    /**
     * Used when Play Services reports SUCCESS; locationHelper covers the other case. Registration
     * and removal each repeat the availability check.
     */
    private GmsLocationHandler gmsLocationHelper;
    LocationHandler locationHelper;
    /**
     * Added to the chosen helper while a location fix is awaited, and deleted again in
     * removeLocationUpdates.
     */
    private LocalDealsDetailObserver locationObserver;

    // Request Manager objects
    private RequestManager requestManager;
    /**
     * -1 means no request is outstanding. onResult ignores results whose id differs and resets
     * this to -1 when the ids match.
     */
    private int pendingRequestId = -1;
    /**
     * errorMsg and errorTitle are shared with showDialog(1), which reads them, so callers set both
     * before showing that dialog.
     */
    String errorMsg;
    String errorTitle;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run on the main looper. It
     * is also handed to DialogUtils for showing and dismissing the progress dialog.
     */
    Handler handler;
    /**
     * Written by onResult just before the success runnable is posted; that runnable reads its
     * status and error message.
     */
    Bundle responseBundle;

    // Interstitials Ad
    private InterstitialAd interstitialAd;

    /**
     * Fragments need a public no-argument constructor because the framework recreates them by
     * reflection. State therefore comes from the intent or the saved bundle, not from constructor
     * arguments.
     */
    public LocalDealsDetailFragment() {
        super();

    }

    /**
     * Only loader 9 is handled. Each finish builds a new adapter, installs it, and then swaps in
     * the cursor, so the list shows the newly queried rows.
     */
    @Override
    public void onLoadFinished(Loader loader, Object dealDetailData) {
        // The cast is needed because LoaderCallbacks is implemented raw, so the data arrives as
        // Object.
        Cursor data = (Cursor) dealDetailData;
        int loaderId = loader.getId();
        Log.d("LocalDealsDetailFragment", "onloadFinished");
        if (loaderId == 9) {
            Log.d("LocalDealsDetailFragment", "count is " + data.getCount());
            // Undoes the INVISIBLE set by the failure runnable, and dismisses the progress dialog
            // shown by downloadDeals now that rows are ready.
            getListView().setVisibility(View.VISIBLE);
            DialogUtils.dismissProgressDialog(handler);
            dealAdapter = null;
            dealAdapter = new LocalDealsDetailAdapter(LocalDealsDetailFragment.this,
                    getActivity(), adapterFlags);
            setListAdapter(dealAdapter);
            dealAdapter.swapCursor(data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The handler and request manager are created first because later steps of the load flow
        // depend on both.
        super.onCreate(savedInstanceState);
        handler = new Handler();
        requestManager = RequestManager.getInstance(getActivity());
        // The saved bundle is the only source for fromSettingsScreen, so a return from settings
        // survives recreation. A fresh launch reads the intent instead.
        if (savedInstanceState != null) {
            categoryId = savedInstanceState.getInt(savedStateCategoryIdKey);
            storeName = savedInstanceState.getString(savedStateStoreNameKey);
            link = savedInstanceState.getString(savedStateLinkKey);
            downloadMode = savedInstanceState.getByte(savedStateDownloadModeKey);
            fromSettingsScreen = savedInstanceState.getBoolean(fromSettingsScreenKey);
            // This key is the same literal as the intent extra name, and it must match the one
            // written in onSaveInstanceState.
            isFromDeals = savedInstanceState.getBoolean("com.renritec.android.localdealsdetail.isFromDeals");
        } else {
            Intent intent = getActivity().getIntent();
            // Defaults to -1 when the extra is absent; dispatchLoad then takes neither the nearby
            // branch nor the coupons branch.
            categoryId = intent
                    .getIntExtra("com.renritec.android.localdealsdetail.categoryId", -1);
            storeName = intent.getStringExtra("com.renritec.android.localdealsdetail.storeName");
            link = intent.getStringExtra("com.renritec.android.localdealsdetail.link");
            downloadMode = intent.getByteExtra("com.renritec.android.localdealsdetail.downloadMode",
                    (byte) -1);
            isFromDeals = intent.getBooleanExtra("com.renritec.android.localdealsdetail.isFromDeals", false);
            // A fresh launch has not yet been to the settings screen.
            fromSettingsScreen = false;
        }

        // New helper instances are made on every create, so no location registration carries over
        // from an earlier instance.
        locationHelper = new LocationHandler();
        gmsLocationHelper = new GmsLocationHandler();

        locationObserver = new LocalDealsDetailObserver(this);

        // Create/Open preference load stored zip data
        preferences = getActivity().getSharedPreferences(
                getActivity().getResources().getString(R.string.preferences_name),
                Context.MODE_PRIVATE);

        // Created on every create but loaded only when the category rules below allow it.
        // handleBackPressed checks isLoaded before showing it.
        this.interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitials_ad_unit_id));

        // Set an AdListener
        interstitialAd.setAdListener(new AdListener() {
            // Closing the ad is what finishes the activity after handleBackPressed shows it.
            // The null check covers the ad closing after the fragment has detached.
            @Override
            public void onAdClosed() {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        // One flag is shared by both the nearby and coupons branches. handleBackPressed sets it
        // true once an ad has been shown.
        SharedPreferences prefToInterstitialAd = AppPreferences.getPreferences(getActivity());
        boolean isInterstitialShowedOnce = prefToInterstitialAd.getBoolean(
                "IS_INTERSTITIAL_SHOWED_ONCE", false);

        // Prepare interstitial ad for Local Deal Item Coupon Detail
        if (categoryId == LocalDealsCategory.NEARBY) {

            // Per-category launch counter kept in preferences; handleBackPressed reads it again
            // without changing it.
            int nearbyDetailScreenLaunchCount = prefToInterstitialAd.getInt(
                    "NEARBY_DETAIL_LAUNCH_COUNT", 0);

            // Ads are enabled only when this property equals "true", ignoring case. A missing
            // property (null) counts as disabled.
            String isInterstitialNearby = AppProperties.getProperty("interstitialNearby",
                    getActivity());
            String nearbyInterstitialMultiple = AppProperties.getProperty(
                    "interstitialNearbyMultiple", getActivity());

            int nearbyInterstitialMultipleInt = 0;
            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric
            // text, so a missing multiple also lands in the catch.
            try {
                nearbyInterstitialMultipleInt = Integer.parseInt(nearbyInterstitialMultiple);
            } catch (NumberFormatException nfe) {
                Logger.debug("LocalDealsDetailFragment", "Invalid input " + nearbyInterstitialMultiple);
                // Ad setup is the last step of onCreate, so this return skips only the counter
                // update and the ad load. Back press then fails the same parse and finishes at
                // once.
                return;
            }

            // Increment launch count and write to preferences.
            SharedPreferences.Editor editor = prefToInterstitialAd.edit();
            // The count is bumped before the check below, so it counts launches from 1. It is
            // bumped even when ads are disabled.
            nearbyDetailScreenLaunchCount++;
            editor.putInt("NEARBY_DETAIL_LAUNCH_COUNT", nearbyDetailScreenLaunchCount).commit();

            if (isInterstitialNearby != null && isInterstitialNearby.equalsIgnoreCase("true")) {
                // Before any ad has been shown, the ad loads on every launch. After that, it loads
                // only on multiples. For example, with a multiple of 3, launches 3, 6 and 9 give
                // count % 3 == 0 and load, while 4 and 5 do not.
                if (!isInterstitialShowedOnce
                        || (nearbyDetailScreenLaunchCount % nearbyInterstitialMultipleInt) == 0) {
                    // Create ad request.
                    AdRequest adRequest = new AdRequest.Builder().build();
                    // Begin loading your interstitial.
                    interstitialAd.loadAd(adRequest);
                }
            }
        } else if (categoryId == LocalDealsCategory.COUPONS) {

            // The coupons branch mirrors the nearby branch, using the coupon property names and
            // its own launch counter key.
            int couponDetailScreenLaunchCount = prefToInterstitialAd.getInt(
                    "COUPONS_DETAIL_LAUNCH_COUNT", 0);

            String isInterstitialCoupon = AppProperties.getProperty("interstitialCoupon",
                    getActivity());
            String couponInterstitialMultiple = AppProperties.getProperty(
                    "interstitialCouponMultiple", getActivity());

            int couponInterstitialMultipleInt = 0;
            try {
                couponInterstitialMultipleInt = Integer.parseInt(couponInterstitialMultiple);
            } catch (NumberFormatException nfe) {
                Logger.debug("LocalDealsDetailFragment", "Invalid input " + couponInterstitialMultiple);
                // As in the nearby branch, a bad or missing multiple skips only the counter update
                // and the ad load.
                return;
            }

            // Increment launch count and write to preferences.
            SharedPreferences.Editor editor = prefToInterstitialAd.edit();
            // The same 1-based counting applies here. For example, with a multiple of 2 and the
            // flag set, launches 2 and 4 load an ad.
            couponDetailScreenLaunchCount++;
            editor.putInt("COUPONS_DETAIL_LAUNCH_COUNT", couponDetailScreenLaunchCount).commit();

            if (isInterstitialCoupon != null && isInterstitialCoupon.equalsIgnoreCase("true")) {
                if (!isInterstitialShowedOnce
                        || (couponDetailScreenLaunchCount % couponInterstitialMultipleInt) == 0) {
                    // Create ad request.
                    AdRequest adRequest = new AdRequest.Builder().build();
                    // Begin loading your interstitial.
                    interstitialAd.loadAd(adRequest);
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {

        // Without this call, the action bar would never call onCreateOptionsMenu for this
        // fragment.
        setHasOptionsMenu(true);
        // Inflating with a null parent drops the root's XML layout params, so fill-parent params
        // are set by hand on the next line.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_list_with_spinner, null);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        rootView = layout;

        // Turns the default title off and custom display on before DeviceUtils sets the title
        // below.
        getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Setting home screen title

        String title = storeName;
        // A store name equal to that fixed label, ignoring case, is shown with the shorter title.
        // A null or empty name goes to the else branch unchanged. The share handlers make the same
        // substitution.
        if (!TextUtils.isEmpty(title) && title.equalsIgnoreCase("0.00 Free Grocery Coupons")) {
            DeviceUtils.setActionBarTitle("Free Grocery Coupons", getSherlockActivity());
        } else {
            DeviceUtils.setActionBarTitle(title, getSherlockActivity());
        }

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The list view exists only after onCreateView, so the choice mode, the first adapter and
        // the first load are set up here.
        super.onActivityCreated(savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // These flags are also used for the adapter rebuilt in onLoadFinished.
        adapterFlags = 12;
        // This placeholder adapter has no cursor yet; onLoadFinished replaces it once rows arrive.
        dealAdapter = new LocalDealsDetailAdapter(this, getActivity(), adapterFlags);
        setListAdapter(dealAdapter);
        // The first load for this fragment. onResume calls dispatchLoad again only after a return
        // from settings.
        dispatchLoad();
    }

    @Override
    public void onPause() {
        super.onPause();

        // While the progress dialog is showing, the listener is kept, so a pending result can
        // still arrive in onResult. It is removed only when no dialog shows and a request is
        // pending.
        if (!DialogUtils.isProgressDialogShowing() && pendingRequestId != -1) {
            requestManager.removeListener(this);
        }

        // The download mode is reported back to the launching activity on each pause, so the value
        // at the last pause is the one it receives.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("downloadMode", downloadMode);
        getActivity().setResult(Activity.RESULT_OK, resultIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // After dialog 9 sent the user to location settings, the load decision is made again now
        // that providers may be enabled.
        if (fromSettingsScreen) {
            dispatchLoad();
            fromSettingsScreen = false;
        }
    }

    @Override
    public void onSaveInstanceState(@SuppressWarnings("NullableProblems") Bundle outState) {
        // State is written before calling super, and the keys mirror the restore branch in
        // onCreate.
        outState.putByte("savedStateRequestType", requestType);
        outState.putInt(savedStateCategoryIdKey, categoryId);
        outState.putByte(savedStateDownloadModeKey, downloadMode);
        outState.putString(savedStateStoreNameKey, storeName);
        outState.putString(savedStateLinkKey, link);
        outState.putBoolean(fromSettingsScreenKey, fromSettingsScreen);
        outState.putBoolean("com.renritec.android.localdealsdetail.isFromDeals", isFromDeals);
        super.onSaveInstanceState(outState);
    }

    final void downloadDeals() {
        // With no network, dialog 1 shows the network title and message, and its OK button
        // finishes the activity.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            errorMsg = getResources().getString(R.string.network_not_available_msg);
            errorTitle = getResources().getString(R.string.network_not_available_title);
            showDialog(1);
        } else {

            // The check avoids stacking a second progress dialog when one is already up, for
            // example from a location wait.
            if (!DialogUtils.isProgressDialogShowing()) {
                DialogUtils.showProgressDialog(R.string.progress_bar_downloading_deals_server, handler,
                    getSherlockActivity());
            }

            // If downloadMode is zipcode lookup then set 1 in corresponding
            // shared preferences so that later launches skip the location flow
            if (downloadMode == 12) {
                // With this value stored, a later dispatchLoad in mode 13 goes straight to
                // launchEnterZipcodeScreen instead of trying location again.
                preferences
                        .edit()
                        .putInt("LOCATION_COULD_NOT_DETERMINED_COUNT", 1)
                        .commit();
            }

            Bundle dealsRequestBundle = new Bundle();
            // Fixed bundle id and the current mode and link; onResult later matches the reply by
            // request id, not by these contents.
            dealsRequestBundle.putInt("com.renritec.android.localdeals.bundleId", 5);
            dealsRequestBundle.putByte("localdealsdownloadmode", downloadMode);
            dealsRequestBundle.putString("localdealsdetaillink", link);
            // Making local deals request to server
            requestManager.addListener(this);
            // The returned id is kept so onResult can ignore results from other requests. The
            // listener was added just before, so a fast reply is not missed.
            pendingRequestId = requestManager.requestLocalDeals(dealsRequestBundle);
        }
    }

    @Override
    public final void onResult(int requestId, int responseCode, Bundle resultBundle) {
        // Results for other requests are ignored, and a matching result clears the listener and
        // the pending id before any UI work.
        if (requestId == pendingRequestId) {
            responseBundle = resultBundle;
            requestManager.removeListener(this);
            pendingRequestId = -1;
            // -1 is treated as failure. Any other code posts the success runnable, which still
            // checks the response status string.
            if (responseCode == -1) {
                if (resultBundle != null) {
                    // Maps the error code to a message. 2 gives the parsing text, 1 the connection
                    // text, and anything else, including a missing key (-1), the generic response
                    // text.
                    int error = resultBundle.getInt("com.renritec.android.rest.renritec.extras.error",
                            -1);
                    if (error == 2) {
                        errorMsg = getResources().getString(R.string.toast_parsing_error);
                    } else if (error == 1) {
                        errorMsg = getResources().getString(R.string.toast_server_connection_error);
                    } else {
                        errorMsg = getResources().getString(R.string.toast_response_error);
                    }
                } else {
                    errorMsg = getResources().getString(R.string.toast_response_error);
                }
                // Posted rather than run here, so dialogs and list changes happen on the handler's
                // main-thread looper.
                handler.post(onRequestFailureRunnable);
            } else {
                handler.post(onRequestSuccessRunnable);
            }
        }
    }

    /**
     * Downloads Local Deals detail based on downloadMode, or reloads the list directly
     */
    private void dispatchLoad() {

        // Called from onActivityCreated and again from onResume after a return from settings. When
        // categoryId matches neither branch, nothing is loaded and the empty placeholder adapter
        // stays.
        Logger.debug("LocalDealsDetailFragment", "checkBusinessLogicToDownloadLocalDealsDetail");

        // If category id is for NEARBY then reload list data directly
        if (categoryId == LocalDealsCategory.NEARBY) {
            // The nearby category makes no server request; it requeries the local table directly.
            reloadDealList();
        }
        // If category id is for COUPONS then check downloadMode, if it needs a location lookup
        // then do location lookup, otherwise make the download server request
        else if (categoryId == LocalDealsCategory.COUPONS) {

            // Mode 13 needs a location or zipcode first. Any other mode downloads right away with
            // the stored link and mode.
            if (downloadMode == 13) {
                // A stored "could not determine" flag, or a zipcode already entered, skips
                // location. launchEnterZipcodeScreen then downloads at once in mode 12 when a
                // zipcode is stored.
                if ((preferences.getInt("LOCATION_COULD_NOT_DETERMINED_COUNT",
                        0) == 1)
                        || !TextUtils.isEmpty(preferences.getString(
                                "user_entered_zip", ""))) {
                    launchEnterZipcodeScreen();
                } else {
                    continueWithLocationFlow();
                }
            } else {
                downloadDeals();
            }
        }
    }

    /**
     * Public entry the success runnable uses after a download, so the list requeries the freshly
     * stored rows.
     */
    public final void refreshList() {
        reloadDealList();
    }

    private void reloadDealList() {
        Log.d("LocalDealsDetailFragment", "Inside prepareDealDetailListCursor");
        // Runnables posted to the handler can run after the fragment detaches, and
        // getLoaderManager is used only while attached.
        if (isAdded()) {
            // Destroying first forces a new query. initLoader on a live loader with the same id
            // would reuse it and deliver its old cursor.
            getLoaderManager().destroyLoader(9);
            getLoaderManager()
                    .initLoader(9, null, this);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        String couponPdfUrl;

        // The adapter item is taken as a Cursor, and its columns are read for the clicked row.
        Cursor cursor = (Cursor) getListAdapter().getItem(position);
        if (cursor != null && cursor.getCount() > 0) {

            // Records the clicked position in the adapter; the list also uses single choice mode.
            dealAdapter.setSelectedPosition(position);

            // Get couponWebUrl and couponPdfUrl from Cursor
            String couponWebUrl = cursor
                    .getString(7);
            couponPdfUrl = cursor.getString(15);

            // An empty URL opens nothing, but the analytics event below is still sent.
            if (!TextUtils.isEmpty(couponWebUrl)) {
                String url = couponWebUrl;
                // prepend a scheme if the url has none
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                String pdfUrl = "https://docs.google.com/gview?embedded=true&url=";

                // check if the url contains .pdf, if then append pdfUrl
                if (url.contains(".pdf")) {
                    // Any URL containing ".pdf" anywhere is percent-encoded and appended to the
                    // viewer prefix, so the document opens inside that viewer page.
                    url = pdfUrl + Uri.encode(url);
                }

                // Load couponWebUrl in browser
                try {
                    // Any exception, such as no activity able to view the URI, is logged, and the
                    // click does nothing more.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.error("LocalDealsDetailFragment", "ShowWebBrowser()", e);
                }
            }

            // Get store name for Coupon & Nearby category respectively to
            // make analytics event entries with selected item name
            String storeName = cursor.getString(3);
            // The storeName used below is the local one from column 3, which shadows the field.
            // The nearby branch logs the coupon-entry event, and the coupons branch logs the
            // stores-entry event. Each event is sent twice, once as a parameter map and once to
            // the app tracker with the name as label.
            if (categoryId == LocalDealsCategory.NEARBY) {
                Context activity = getActivity();
                HashMap<String, String> eventParams = new HashMap<>();
                eventParams.put(activity.getResources().getString(
                        R.string.analytics_event_spot_zot_coupon_entry_clicked), storeName);
                AnalyticsUtils.logEventWithParams(activity,
                        R.string.analytics_event_spot_zot_coupon_entry_clicked, eventParams);
                Resources resources = getActivity().getResources();
                MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER)
                        .send(new HitBuilders.EventBuilder()
                                .setCategory(resources.getString(
                                        R.string.analytics_event_spot_zot_coupon_entry_clicked))
                                .setAction(resources.getString(
                                        R.string.analytics_event_spot_zot_coupon_entry_clicked))
                                .setLabel(storeName).build());
            } else if (categoryId == LocalDealsCategory.COUPONS) {
                Context activity = getActivity();
                HashMap<String, String> eventParams = new HashMap<>();
                eventParams.put(activity.getResources().getString(
                        R.string.analytics_event_spot_zot_stores_entry_clicked), storeName);
                AnalyticsUtils.logEventWithParams(activity,
                        R.string.analytics_event_spot_zot_stores_entry_clicked, eventParams);
                Resources resources = getActivity().getResources();
                MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER)
                        .send(new HitBuilders.EventBuilder()
                                .setCategory(resources.getString(
                                        R.string.analytics_event_spot_zot_stores_entry_clicked))
                                .setAction(resources.getString(
                                        R.string.analytics_event_spot_zot_stores_entry_clicked))
                                .setLabel(storeName).build());
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle loaderArgs) {
        Loader<Cursor> loader = null;
        if (loaderId == 9) {
            // The coupons query filters on the fixed category value "5" alone, without the store
            // name. Other categories filter on both their own id and the store name.
            if (categoryId == LocalDealsCategory.COUPONS) {
                loader = new CursorLoader(getActivity(), LocalDealsCategoryTable.CONTENT_URI, null,
                        "LOCAL_DEALS_CATEGORY_ID=?",
                        new String[] {
                            "5"
                        }, null);

            } else {
                loader = new CursorLoader(
                        getActivity(),
                        LocalDealsCategoryTable.CONTENT_URI,
                        null,
                        "LOCAL_DEALS_CATEGORY_ID=? AND LOCAL_DEALS_STORE_NAME=?",
                        new String[] {
                                categoryId + "", storeName
                        }, null);
            }
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Clears the adapter's cursor so the old cursor is released when the loader resets.
        dealAdapter.swapCursor(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the share item, which is handled under R.id.menu_share below.
        inflater.inflate(R.menu.share_menu_items, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items fall through to super, so the returned value comes from super, not
        // from this switch.
        switch (item.getItemId()) {
            case R.id.menu_share: {
                // Offline, sharing is blocked with the same network dialog as downloads, and that
                // dialog finishes the activity on OK.
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    errorMsg = getResources().getString(R.string.network_not_available_msg);
                    errorTitle = getResources().getString(R.string.network_not_available_title);
                    showDialog(1);
                } else {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.setContentView(R.layout.dialog_product_share);
                    dialog.setTitle(getResources().getString(R.string.share_dialog_title));

                    Button closeButton = (Button) dialog.findViewById(R.id.share_close_button);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    ((Button) dialog.findViewById(R.id.open_browser_button)).setVisibility(View.GONE);

                    Button shareTextButton = (Button) dialog
                            .findViewById(R.id.share_text_button);
                    // Tablets hide the text-message option, leaving only email and close.
                    if (DeviceUtils.isTablet()) {
                        shareTextButton.setVisibility(View.GONE);
                    } else {
                        shareTextButton.setVisibility(View.VISIBLE);
                    }

                    shareTextButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Local copy, so the label substitution does not change the field that
                            // the title and loader use.
                            String storeName = LocalDealsDetailFragment.this.storeName;
                            if (!TextUtils.isEmpty(storeName)
                                    && storeName.equalsIgnoreCase("0.00 Free Grocery Coupons")) {
                                storeName = "Free Grocery Coupons";
                            }
                            String encodedStoreName = "";
                            try {
                                // UTF-8 is always supported on the Java platform, so the fallback
                                // to the raw name is not expected to run.
                                encodedStoreName = URLEncoder
                                        .encode(storeName, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                encodedStoreName = storeName;
                                e.printStackTrace();
                            }
                            // The format string gets two arguments: the readable name and its
                            // URL-encoded form.
                            String shareBody = String.format(
                                    getResources().getString(R.string.share_local_detail_coupon_text),
                                    storeName, encodedStoreName);
                            IntentLauncher.shareViaText(getActivity(), shareBody);
                            // Also dismisses any progress dialog still up, before closing the
                            // share dialog.
                            DialogUtils.dismissProgressDialog(handler);
                            dialog.dismiss();
                        }
                    });

                    Button shareMailButton = (Button) dialog.findViewById(R.id.share_email_button);
                    shareMailButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            String storeName = LocalDealsDetailFragment.this.storeName;
                            if (!TextUtils.isEmpty(storeName)
                                    && storeName.equalsIgnoreCase("0.00 Free Grocery Coupons")) {
                                storeName = "Free Grocery Coupons";
                            }
                            String encodedStoreName = "";
                            try {
                                encodedStoreName = URLEncoder
                                        .encode(storeName, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                encodedStoreName = storeName;
                                e.printStackTrace();
                            }
                            // Email sharing also builds a subject line from the readable name, in
                            // addition to the body that text sharing uses.
                            String shareTitle = String.format(
                                    getResources().getString(R.string.share_local_detail_coupon_title), storeName);
                            String shareBody = String.format(
                                    getResources().getString(R.string.share_local_detail_coupon_text),
                                    storeName, encodedStoreName);
                            IntentLauncher.shareViaEmail(getActivity(), shareTitle, shareBody);
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
                break;
            }

            case android.R.id.home: {
                // CLEAR_TOP removes activities above an existing home task instance instead of
                // stacking a new copy on top.
                Intent intent = new Intent(getActivity(), HomeTabActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows dialog based on dialogId
     * 
     * @param dialogId int
     */
    @SuppressWarnings("deprecation")
    final void showDialog(int dialogId) {

        // A fresh builder is made on every call. Each case fills in its content, then the dialog
        // is shown at the end.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // consume SEARCH key presses while the dialog is shown
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Returning true consumes the SEARCH key's first press, with repeat count 0. Other
                // keys, and repeated SEARCH events, pass through.
                return ((keyCode == KeyEvent.KEYCODE_SEARCH) && (keyEvent.getRepeatCount() == 0));
            }
        });
        switch (dialogId) {
            // Permission prompt. Allow records the grant and restarts the location flow. Don't
            // allow stores a flag so later phone runs skip this prompt, then goes to zipcode
            // entry.
            case 8: {
                String message = getResources().getString(
                        R.string.dialog_location_access_permission_message);
                alertDialogBuilder
                        .setIcon(R.drawable.renritec_dialog_logo)
                        .setTitle(" ")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.btn_allow),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // Recorded before continueWithLocationFlow, because that
                                        // method starts by checking isGpsPermissionGranted.
                                        locationHelper.setGpsPermissionGranted(getActivity());
                                        continueWithLocationFlow();
                                    }
                                })
                        .setNegativeButton(R.string.btn_dont_allow,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        preferences
                                                .edit()
                                                .putBoolean(
                                                        "LOCATION_NOT_ALLOWED_BY_USER",
                                                        true).commit();
                                        launchEnterZipcodeScreen();
                                    }
                                });
                break;
            }
            // No GPS or network provider is enabled. OK opens the system location settings; Cancel
            // goes to zipcode entry.
            case 9: {
                alertDialogBuilder
                        .setIcon(R.drawable.renritec_dialog_logo)
                        .setTitle(" ")
                        .setMessage(getResources().getString(R.string.gps_setting_msg))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        startActivity(new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                        // Lets onResume rerun dispatchLoad when the user comes
                                        // back from settings.
                                        fromSettingsScreen = true;
                                    }
                                })
                        .setNegativeButton(R.string.description_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        launchEnterZipcodeScreen();
                                    }
                                });
                break;
            }
            // Shown after requestLocation returned -1. It offers only OK, which goes to zipcode
            // entry.
            case 10: {
                String message = getActivity().getResources().getString(
                        R.string.dialog_no_location_provider_found);
                alertDialogBuilder
                        .setIcon(R.drawable.renritec_dialog_logo)
                        .setTitle(" ")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        launchEnterZipcodeScreen();
                                    }
                                });
                break;
            }
            case 35: {
                String message = "";
                // The message depends on whether the network provider is enabled, so the user gets
                // a hint suited to that case.
                if (LocationProviders.isNetworkProviderEnabled(getActivity())) {
                    message = getActivity().getResources().getString(
                            R.string.dialog_no_location_found);
                } else {
                    message = getActivity().getResources().getString(
                            R.string.dialog_no_location_found_wifi_disable);
                }
                // Depending on message prepared, show in dialog with alertDialogBuilder
                alertDialogBuilder
                        .setIcon(R.drawable.icon)
                        .setTitle(getResources().getString(R.string.dialog_no_location_found_title))
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // If location could not be determined then set 1 in
                                        // corresponding shared preferences
                                        preferences
                                                .edit()
                                                .putInt(
                                                        "LOCATION_COULD_NOT_DETERMINED_COUNT",
                                                        1).commit();
                                        // The flag stored just above makes future mode-13 loads
                                        // skip location and go to zipcode entry.
                                        launchEnterZipcodeScreen();
                                    }
                                });
                break;
            }
            // Generic error dialog. A connection error swaps in the unable-to-connect title, a
            // null message shows as empty text, and OK finishes the activity.
            case 1: {
                if (errorMsg != null
                        && errorMsg.equals(getResources().getString(
                                R.string.toast_server_connection_error))) {
                    errorTitle = getResources().getString(R.string.unable_to_connect_label);
                }
                alertDialogBuilder
                        .setIcon(R.drawable.icon)
                        .setTitle(errorTitle)
                        .setMessage((errorMsg != null) ? errorMsg : "")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        getActivity().finish();
                                    }
                                });
                break;
            }
            default:
                break;
        }
        alertDialogBuilder.show();
    }

    // handle request success call back via runnable object
    final private Runnable onRequestSuccessRunnable = new Runnable() {

        public final void run() {
            // Success requeries the list, and onLoadFinished then dismisses the progress dialog.
            // Failure dismisses it here and shows dialog 1 only when the server sent a message.
            // Any other status, or none, leaves the progress dialog as is.
            String status = responseBundle.getString("response_status");
            if (status != null
                    && status.equalsIgnoreCase("Success")) {
                refreshList();
            } else if (status != null
                    && status.equalsIgnoreCase("Failure")) {
                DialogUtils.dismissProgressDialog(handler);
                errorMsg = responseBundle.getString("error_msg");
                if (!TextUtils.isEmpty(errorMsg)) {
                    errorTitle = getResources().getString(R.string.dialog_error_title);
                    showDialog(1);
                }
            }

        }
    };

    // Deliver request failure scenario to UI using runnable
    final private Runnable onRequestFailureRunnable = new Runnable() {
        public final void run() {
            DialogUtils.dismissProgressDialog(handler);
            // Hides the list so stale rows are not shown behind the error dialog; onLoadFinished
            // makes it visible again.
            getListView().setVisibility(View.INVISIBLE);
            if (!TextUtils.isEmpty(errorMsg)) {
                errorTitle = getResources().getString(R.string.dialog_error_title);
                showDialog(1);
            }
        }
    };

    // handle progress dialog cancel event
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        // Cancelling the progress dialog during a location wait stops the updates, then falls back
        // to zipcode entry, which may download at once if a zipcode is stored.
        public final void onCancel(DialogInterface dialogInterface) {
            Logger.debug("LocalDealsDetailFragment", "ProgressBar : onCancel()");
            removeLocationUpdates();
            launchEnterZipcodeScreen();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending request or location wait kept past onPause ends with the fragment.
        requestManager.removeListener(this);
        removeLocationUpdates();
        if (rootView != null) {
            // Drawables are unbound from the layout's root view, and then a garbage collection is
            // requested.
            DeviceUtils.unbindDrawables(rootView.findViewById(R.id.root_view_deals_screen));
            System.gc();
        }

    }

    /**
     * Called when a location fix arrives; downloads deals for that location
     */
    final void locationUpdated(Location location) {
        // The fix itself is only logged here. The request is told it is location based through
        // mode 11.
        Logger.debug("LocalDealsDetailFragment", "  locationUpdated(): " + location);
        downloadMode = 11;
        downloadDeals();
    }

    /**
     * Forgets the stored zipcode, so the next zipcode lookup asks the user again.
     */
    static void clearZipCode(LocalDealsDetailFragment fragment) {
        // Without a stored zipcode, launchEnterZipcodeScreen opens the entry screen again, and
        // dispatchLoad's stored-zip check no longer skips the location flow.
        fragment.preferences.edit().remove("user_entered_zip").commit();
    }

    /**
     * This method is used to deregister the location update
     */
    @SuppressWarnings("RedundantIfStatement")
    final void removeLocationUpdates() {
        // Uses the same Play Services check as registration in continueWithLocationFlow, so the
        // observer is removed from the helper it was added to.
        Logger.debug("LocalDealsDetailFragment", "removeLocationUpdate()");
        // If Google Play Service available remove entry from gmsLocationHelper
        // else from locationHelper
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
            locationHelper.deleteObserver(locationObserver);
            locationHelper.stopLocationUpdates((LocationManager) getActivity().getSystemService(
                    Context.LOCATION_SERVICE));
        } else {
            gmsLocationHelper.deleteObserver(locationObserver);
            gmsLocationHelper.unregister();
        }
    }

    /**
     * Called when an activity you launched exits.
     * 
     * @param requestCode The integer request code originally supplied to startActivityForResult(),
     *            allowing you to identify who this result came from.
     * @param resultCode The integer result code returned by the child activity through its setResult
     *            ().
     * @param data An Intent, which can return result data to the caller (various data can be
     *            attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("LocalDealsDetailFragment", "onActivityResult()");
        // 21 is the request code passed by launchEnterZipcodeScreen, and 22 is the result code
        // this method accepts. Any other pair is ignored.
        if ((requestCode == 21)
                && (resultCode == 22)) {
            // If a zipcode came back from EnterZipcodeActivity then download deals by zipcode
            if (!TextUtils.isEmpty(data
                    .getStringExtra("user_entered_zip"))) {
                // A returned zipcode switches the download to zipcode mode, and downloadDeals then
                // stores the location-failure flag for later loads.
                downloadMode = 12;
                downloadDeals();
            } else {
                // An empty or missing zipcode ends in error dialog 1, which finishes the activity.
                // Tablets use a different message text.
                errorTitle = getResources().getString(R.string.dialog_error_title);
                errorMsg = getResources().getString(R.string.dialog_no_location_set);
                if (DeviceUtils.isTablet()) {
                    errorMsg = getResources().getString(R.string.dialog_no_zipcode_set);
                }
                showDialog(1);
            }
        }
    }

    /**
     * When permission is missing, phones show prompt 8 unless the user already declined it;
     * tablets go straight to zipcode entry. A fresh stored location downloads at once with mode
     * 11, as a location update does. When the stored location reading is stale and a
     * provider is enabled, updates are requested under a cancelable progress dialog. With no
     * provider enabled, dialog 9 is shown, or after a return from settings the flow goes to
     * zipcode entry.
     */
    final void continueWithLocationFlow() {
        Logger.debug("LocalDealsDetailFragment", "continueWithLocationFlow");
        // Permission is checked first. On phones, a user who declined before goes to zipcode entry
        // without being asked again.
        if (!locationHelper.isGpsPermissionGranted(getActivity())) {
            boolean isLocationNotAllowedByUser = preferences.getBoolean(
                    "LOCATION_NOT_ALLOWED_BY_USER", false);
            if (!DeviceUtils.isTablet()) {
                if (isLocationNotAllowedByUser) {
                    launchEnterZipcodeScreen();
                } else {
                    showDialog(8);
                }
            } else {
                launchEnterZipcodeScreen();
            }

        } else if (locationHelper.isGpsFixStale(getActivity())) {

            // Putting a check whether GPS of network providers are enabled or not, if
            // not, request user to set GPS
            // Otherwise continue on with location casting.
            if (LocationProviders.isGpsOrNetworkEnabled(getActivity())) {
                // The cancelable dialog lets the user give up waiting, which runs cancelListener.
                DialogUtils.showCancelableProgressDialog(getSherlockActivity(), handler, cancelListener);
                Logger.debug("LocalDealsDetailFragment", "requestLocationUpdate()");
                // If Google Play Service available then register with gmsLocationHelper
                // else with locationHelper
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
                    locationHelper.addObserver(locationObserver);

                    // A -1 return means no location request could be made, so the observer is
                    // removed, the dialog dismissed, and dialog 10 shown.
                    if (locationHelper.requestLocation(getActivity()
                            .getApplicationContext(), (LocationManager) getActivity()
                                    .getSystemService(Context.LOCATION_SERVICE)) == -1) {
                        removeLocationUpdates();
                        DialogUtils.dismissProgressDialog(handler);
                        showDialog(10);
                    }
                } else {
                    // With Play Services, registration has no failure return, so the wait ends
                    // through a location update or through cancelling the dialog.
                    gmsLocationHelper.addObserver(locationObserver);
                    gmsLocationHelper.register(getActivity()
                            .getApplicationContext());
                }
            } else {
                // Coming back from settings with providers still off goes to zipcode entry instead
                // of looping back to dialog 9.
                if (fromSettingsScreen) {
                    launchEnterZipcodeScreen();
                } else {
                    showDialog(9);
                }
            }
        } else {
            // A stored location that is not stale is used at once, without waiting for updates.
            downloadMode = 11;
            downloadDeals();
        }
    }

    /**
     * If any error occurs during location lookups then open EnterZipcodeActivity
     */
    final void launchEnterZipcodeScreen() {
        // A stored zipcode skips the screen and downloads in mode 12. Without one, the progress
        // dialog, which may be up from a location wait, is dismissed first, and the screen is
        // started with request code 21 for onActivityResult.
        if (TextUtils.isEmpty(preferences.getString("user_entered_zip",
                ""))) {
            Logger.debug("LocalDealsDetailFragment", "launchEnterZipcodeScreen");
            DialogUtils.dismissProgressDialog(handler);
            startActivityForResult(new Intent(getActivity(), EnterZipcodeActivity.class),
                    21);
        } else {
            downloadMode = 12;
            downloadDeals();
        }
    }

    /**
     * Checks whether interstitial ad is fetched or not. If the ad is there then show it else
     * finish the activity.
     */
    public final void handleBackPressed() {

        // Reads the same keys onCreate used, but does not bump the counter, so the modulo test
        // sees the count from this launch. For example, with a multiple of 4 and count 8, 8 % 4 ==
        // 0 shows the ad.
        SharedPreferences prefToInterstitialAd = AppPreferences.getPreferences(getActivity());
        boolean isInterstitialShowedOnce = prefToInterstitialAd
                .getBoolean("IS_INTERSTITIAL_SHOWED_ONCE", false);

        if (categoryId == LocalDealsCategory.NEARBY) {

            int nearbyDetailScreenLaunchCount = prefToInterstitialAd.getInt(
                    "NEARBY_DETAIL_LAUNCH_COUNT", 0);

            String isInterstitialNearby = AppProperties.getProperty("interstitialNearby",
                    getActivity());
            String nearbyInterstitialMultiple = AppProperties.getProperty(
                    "interstitialNearbyMultiple", getActivity());

            int nearbyInterstitialMultipleInt = 0;
            try {
                // A bad or missing multiple finishes the activity at once, without an ad.
                nearbyInterstitialMultipleInt = Integer.parseInt(nearbyInterstitialMultiple);
            } catch (NumberFormatException nfe) {
                Logger.debug("LocalDealsDetailFragment", "Invalid input " + nearbyInterstitialMultiple);
                if (getActivity() != null) {
                    getActivity().finish();
                }
                return;
            }

            if ((isInterstitialNearby != null && isInterstitialNearby.equalsIgnoreCase("true"))
                    && interstitialAd.isLoaded()
                    && (!isInterstitialShowedOnce || (nearbyDetailScreenLaunchCount % nearbyInterstitialMultipleInt) == 0)) {

                // The activity is not finished here. onAdClosed in onCreate's listener finishes it
                // after the ad is dismissed.
                interstitialAd.show();
                SharedPreferences.Editor edit = prefToInterstitialAd.edit();
                // The flag is shared by both categories, so after the first ad in either one, both
                // fall back to the modulo rule.
                edit.putBoolean("IS_INTERSTITIAL_SHOWED_ONCE", true).commit();
                AnalyticsUtils.logEvent(getActivity(),
                        R.string.analytics_interstitial_ad_nearby);
                ActivityUtils.trackEvent(getActivity(), R.string.analytics_interstitial_ad_nearby);
            } else {
                // An unloaded ad, ads turned off, or a count off the multiple all end here. The
                // null check covers a call after detach.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

        } else if (categoryId == LocalDealsCategory.COUPONS) {

            // Mirrors the nearby branch, using the coupon keys and the coupon analytics event.
            int couponDetailScreenLaunchCount = prefToInterstitialAd.getInt(
                    "COUPONS_DETAIL_LAUNCH_COUNT", 0);
            String isInterstitialCoupon = AppProperties.getProperty("interstitialCoupon",
                    getActivity());
            String couponInterstitialMultiple = AppProperties.getProperty(
                    "interstitialCouponMultiple", getActivity());

            int couponInterstitialMultipleInt = 0;
            try {
                couponInterstitialMultipleInt = Integer.parseInt(couponInterstitialMultiple);
            } catch (NumberFormatException nfe) {
                Logger.debug("LocalDealsDetailFragment", "Invalid input " + couponInterstitialMultiple);
                if (getActivity() != null) {
                    getActivity().finish();
                }
                return;
            }

            if ((isInterstitialCoupon != null && isInterstitialCoupon.equalsIgnoreCase("true"))
                    && interstitialAd.isLoaded()
                    && (!isInterstitialShowedOnce || (couponDetailScreenLaunchCount % couponInterstitialMultipleInt) == 0)) {

                interstitialAd.show();
                SharedPreferences.Editor edit = prefToInterstitialAd.edit();
                edit.putBoolean("IS_INTERSTITIAL_SHOWED_ONCE", true).commit();
                AnalyticsUtils.logEvent(getActivity(),
                        R.string.analytics_interstitial_ad_coupons);
                ActivityUtils.trackEvent(getActivity(), R.string.analytics_interstitial_ad_coupons);
            } else {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

        } else {
            // Other categories have no interstitial and finish directly.
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

}
