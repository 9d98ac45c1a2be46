/*
 * Shows a list of local deals grouped into categories, along with a scrollable panel of category
 * buttons. On creation it re-requests the category list through RequestManager, and the result
 * comes back through onResult and the posted runnables. It then picks a location route: a fresh
 * GPS fix, live location updates, or a zip code. From there it either requests that category's
 * deals, which a CursorLoader then reads from the provider into LocalDealsAdapter, or, for
 * LOCAL_DEALS with a stored link, shows a CustomWebviewFragment. The fields requestId,
 * requestType, responseBundle, dialogMessage and dialogTitle carry state between callbacks,
 * dialogs and runnables. Shared preferences and the static fields of LocalDealsCategory and
 * DealsTabFragment carry the category choice across screens and tabs.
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
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renritec.android.R;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.log.LocalDealsCategory;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.data.provider.LocalDealsCategoryTable;
import com.renritec.android.rest.data.requestmanager.RequestListener;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.location.GmsLocationHandler;
import com.renritec.android.rest.location.LocationHandler;
import com.renritec.android.rest.location.LocationProviders;
import com.renritec.android.rest.ui.phone.EnterZipcodeActivity;
import com.renritec.android.rest.ui.widget.IndexableListView;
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
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Registers itself as the RequestManager listener before each request and unregisters when the
 * matching result arrives, while the loader callbacks refill the list from the local deals table.
 */
public class LocalDealsFragment extends SherlockListFragment implements LoaderCallbacks<Cursor>, RequestListener {

    Handler handler;
    /**
     * Holds the id of the outstanding request, or -1 when none is pending. onResult ignores any
     * result whose id differs and resets this to -1 when it matches.
     */
    private int requestId = -1;
    private ViewGroup rootView;
    private RequestManager requestManager;

    public static boolean refreshPending = false;
    public static boolean backPressed = false;
    private IndexableListView listView;
    private LocalDealsObserver observer;
    private LocalDealsAdapter adapter;
    private RelativeLayout categoryPanelMain;
    /**
     * The three keys below name the values that onSaveInstanceState writes and that onCreate's
     * restore branch reads back.
     */
    private final String keyFromSettingsScreen = "is_from_settings_screen";
    private final String keyCategoryId = "deals_categoryid";
    private final String keyFromDealsScreen = "is_from_deals_screen";
    /**
     * Holds the category handed over by the deals tab; it is kept in the saved instance state so a
     * recreated fragment can hand it to onCreateView again.
     */
    private int dealsCategoryId = 0;
    private boolean fromDealsScreen = false;
    /**
     * Set when loader 7 already exists in onActivityCreated. onLoadFinished then skips hiding the
     * progress dialog for that first delivery and clears the flag afterwards.
     */
    private boolean loaderRestored = false;
    private boolean reloadPending = false;
    SharedPreferences preferences;
    /**
     * Set once in onActivityCreated and passed to every LocalDealsAdapter built later, so adapters
     * rebuilt in onLoadFinished use the same flags as the first one.
     */
    private int adapterFlags;
    /**
     * Set to 1 for the category request and 24 for the deals request; successRunnable branches on
     * it. Because it is static, every instance of this fragment shares one value.
     */
    static byte requestType;
    /**
     * Holds the mode of the last list or webview request. It is passed to the detail screen and
     * compared with the mode that screen returns in onActivityResult.
     */
    byte downloadMode;
    /**
     * Dialog types 1 and 36 display these two fields, so callers fill them before calling
     * showDialog.
     */
    String dialogMessage;
    String dialogTitle;
    /**
     * Indexes categoryButtons and the per-category preference keys ("category_link" + id,
     * "category_downloaded" + id), and is compared with the LocalDealsCategory constants to choose
     * the route.
     */
    int currentCategoryId = 0;
    /**
     * Set when dialog 9 sends the user to the location settings. onResume then reruns the category
     * check and clears it, and checkGPSPermission skips dialog 9 while it is set.
     */
    boolean fromSettingsScreen = false;
    /**
     * onCategoryCheckFinished compares both paths, ignoring case, with the path of an http intent
     * launch.
     */
    private final String couponsPath = "/coupons";
    private final String localCouponsPath = "/coupons/local";
    private LinearLayout webviewContainer;
    /**
     * Tag under which callLocalDealListWithUrl adds the webview fragment and categoryClickListener
     * finds it again to remove it.
     */
    private final String webviewFragmentTag = "CUSTOM_WEBVIEW_FRAGMENT";
    /**
     * onResult stores the response here before posting successRunnable, which reads the status and
     * error message from it on the handler thread.
     */
    Bundle responseBundle;
    /**
     * Width of the button strip minus the display width, in pixels. It is recomputed after the
     * first layout and in updateScrollArrows, and scroll positions past it hide the next arrow.
     */
    int maxScrollX;
    /**
     * Entry i is the button for category i, so currentCategoryId indexes it directly.
     */
    Button[] categoryButtons;
    LinearLayout adContainer = null;
    AdView adView;
    /**
     * Only one of the two location handlers is used, depending on Google Play services
     * availability; removeLocationUpdate makes the same check to stop that handler.
     */
    LocationHandler locationHandler;
    BitmapLoader bitmapLoader;
    private GmsLocationHandler gmsLocationHandler;

    public LocalDealsFragment() {
        super();
    }

    // Called by the location observer once a location fix is available
    final void locationUpdated(final Location location) {
        // Reached only through the observer after checkGPSPermission started location updates. It
        // uses mode 11, so the webview route appends the saved latitude and longitude.
        Logger.debug("LocalDealsFragment", "  locationUpdated(): " + location);
        // An empty link (the default when none is stored) makes even LOCAL_DEALS fall back to the
        // web service request instead of the webview.
        final String categoryLink = getUrlToLoadLocal(currentCategoryId);
        if (currentCategoryId == LocalDealsCategory.LOCAL_DEALS && !TextUtils.isEmpty(categoryLink)) {
            callLocalDealListWithUrl((byte) 11, categoryLink);
        } else {
            callLocalDealListWS((byte) 11);
        }
    }

    /**
     * Builds the handler, both location handlers, the observer, the RequestManager and the
     * preferences. onActivityCreated uses them right away for the category check, so this setup
     * must come first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("LocalDealsFragment", "onCreate()");
        // A fresh start reads the launching intent, and a restore the saved values. Either copies
        // them into the LocalDealsCategory static fields, because onCreateView reads the category
        // from there; an intent without the deals flag leaves a hand-off from the deals tab alone.
        if (savedInstanceState == null) {
            fromSettingsScreen = false;
            dealsCategoryId = getActivity().getIntent().getIntExtra("com.renritec.android.localdeals.isfromdealscategoryid", 0);
            fromDealsScreen = getActivity().getIntent().getBooleanExtra("com.renritec.android.localdeals.isfromdealsscreen", false);
            if (fromDealsScreen) {
                LocalDealsCategory.SAVED_CATEGORY_ID = dealsCategoryId;
                LocalDealsCategory.SAVED_FROM_DEALS = true;
            }
        } else {
            fromSettingsScreen = savedInstanceState.getBoolean(keyFromSettingsScreen);
            dealsCategoryId = savedInstanceState.getInt(keyCategoryId);
            fromDealsScreen = savedInstanceState.getBoolean(keyFromDealsScreen);
            LocalDealsCategory.SAVED_CATEGORY_ID = dealsCategoryId;
            LocalDealsCategory.SAVED_FROM_DEALS = fromDealsScreen;
        }

        // Created here so the runnables posted from onResult and the DialogUtils progress calls
        // run on the thread that created the fragment.
        handler = new Handler();
        locationHandler = new LocationHandler();
        gmsLocationHandler = new GmsLocationHandler();
        // The observer wraps this fragment and is added to whichever location handler starts
        // updates; removeLocationUpdate and onDestroy detach it again.
        observer = new LocalDealsObserver(this);
        requestManager = RequestManager.getInstance(getActivity());
        preferences = getActivity().getSharedPreferences(getActivity().getResources().getString(R.string.preferences_name), Context.MODE_PRIVATE);
    }

    /**
     * Consumes the static hand-off written by onCreate or the deals tab and zeroes it. For
     * example, SAVED_FROM_DEALS true with SAVED_CATEGORY_ID 3 opens category 3, while a later
     * creation reads false and opens STORES.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("LocalDealsFragment", "onCreateView()");
        setHasOptionsMenu(true);
        dealsCategoryId = LocalDealsCategory.SAVED_CATEGORY_ID;
        fromDealsScreen = LocalDealsCategory.SAVED_FROM_DEALS;
        // Clearing the statics means a hand-off is used by exactly one view creation.
        LocalDealsCategory.SAVED_CATEGORY_ID = 0;
        LocalDealsCategory.SAVED_FROM_DEALS = false;
        if (!fromDealsScreen) {
            currentCategoryId = LocalDealsCategory.STORES;
        } else {
            currentCategoryId = dealsCategoryId;
        }
        // The layout is inflated without a parent, so the next line sets fill-parent layout params
        // explicitly.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_local_deal_list, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        // bindViews looks up views inside rootView, so it can only run after inflation.
        bindViews();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug("LocalDealsFragment", "onActivityCreated()");

        // Remember whether a loader already exists for this list.
        final Loader<Cursor> loader = getLoaderManager().getLoader(7);
        // A surviving loader delivers its cursor again without a new request, so no progress
        // dialog of ours is waiting to be hidden on that first delivery.
        if (loader != null) {
            loaderRestored = true;
        }

        listView = (IndexableListView) getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The flags value is kept in a field so the adapter rebuilt on each load gets the same
        // flags.
        adapterFlags = 10;
        // Starts with a null cursor; rows appear only after loader 7 delivers in onLoadFinished.
        adapter = new LocalDealsAdapter(this, getActivity(), null, adapterFlags);
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);

        // Rebuilds the panel from whatever category_count is stored now. With a count of 0 the
        // panel is shown with no buttons.
        removeCategoryPanelViews();
        bindCategoryPanelViews();

        // Clearing the flag sends the check below into its download branch, so the category list
        // is requested again on every activity creation.
        preferences.edit().putBoolean(LocalDealsCategory.CATEGORIES_DOWNLOADED_KEY, false).commit();
        checkBusinessLogicToDownloadLocalDealsCategory();
    }

    /**
     * Replaces the action bar title with a custom logo view and caches the panel, webview and ad
     * containers that later methods show and hide.
     */
    private void bindViews() {
        Logger.debug("LocalDealsFragment", "bindViews()");
        categoryPanelMain = (RelativeLayout) rootView.findViewById(R.id.RelativeLayout_category_panel_main);
        getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSherlockActivity().getSupportActionBar().setCustomView(R.layout.custom_view_logo_text);
        webviewContainer = (LinearLayout) rootView.findViewById(R.id.LinearLayout_webview_container);
        // adListener adds the loaded banner to this container and onPause empties it.
        adContainer = (LinearLayout) rootView.findViewById(R.id.LinearLayout_BottomAd);
    }

    //checking category status
    private void checkBusinessLogicToDownloadLocalDealsCategory() {
        // If categories are not marked downloaded, clears the per-category state and requests the
        // category list (requestType 1), which leads through onResult and successRunnable to
        // onCategoryCheckFinished. Otherwise it rebuilds the panel and picks a location route
        // straight away.
        Logger.debug("LocalDealsFragment", "checkbusinesslogicToDownloadLocalDealsCategory()");
        final boolean categoryDownloaded = preferences.getBoolean(
                LocalDealsCategory.CATEGORIES_DOWNLOADED_KEY, false);

        if (!categoryDownloaded) {
            Logger.debug("LocalDealsFragment", "resetDealsAndCategoryDownload()");
            // Discard any categories downloaded earlier
            getListView().setVisibility(View.INVISIBLE);
            removeCategoryPanelViews();
            final int count = preferences.getInt("category_count", 0);
            // Resets each per-category flag. With a stored count of 3, the keys
            // category_downloaded0, category_downloaded1 and category_downloaded2 become false, so
            // each category is fetched again when selected.
            for (int i = 0; i < count; i++) {
                preferences.edit().putBoolean("category_downloaded" + i, false).commit();
            }
            // While the count is 0, the loops in checkBusinessLogicToDownloadLocalDeals and
            // onLocalDealsDownloaded do nothing, and bindCategoryPanelViews adds no buttons.
            preferences.edit().putInt("category_count", 0).commit();
            Logger.debug("LocalDealsFragment", "callCategoryUpdateWS()");
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                dialogMessage = getResources().getString(R.string.network_not_available_msg);
                dialogTitle = getResources().getString(R.string.network_not_available_title);
                // Without a network, only an OK dialog is shown and no request is made, so the
                // flow stops here until the next check.
                showDialog(1);
            } else {
                // The progress dialog is shown only if one is not already up, so chained steps
                // share a single dialog.
                if (!DialogUtils.isProgressShowing())
                    DialogUtils.showProgress(R.string.progress_bar_downloading_deals_server,
                            handler, getSherlockActivity());
                // requestType must be set before the response arrives, because successRunnable
                // uses it to tell a category result from a deals result.
                requestType = 1;
                requestManager.addListener(this);
                requestId = requestManager.requestCategories();
            }
        }
        else {
            removeCategoryPanelViews();
            bindCategoryPanelViews();
            final int locationCouldNotDetermined = preferences.getInt(
                    "LOCATION_COULD_NOT_DETERMINED_COUNT", 0);
            final String zipCode = preferences.getString("user_entered_zip", "");
            // Takes the GPS route unless the location was earlier marked as undetermined (count 1)
            // or a zip code is already stored; either of those sends it to the zip code route.
            if (locationCouldNotDetermined != 1 && TextUtils.isEmpty(zipCode)) {
                checkGPSPermission();
            }else {
                checkBusinessLogicToGetZipcode();
            }
        }
    }

    /**
     * Hides the panel and its divider and empties the button container; bindCategoryPanelViews
     * undoes this. INVISIBLE keeps the panel's space in the layout.
     */
    private void removeCategoryPanelViews() {
        Logger.debug("LocalDealsFragment", "removeCategoryPanelViews()");
        final RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.RelativeLayout_category_panel_main);
        rl.setVisibility(View.INVISIBLE);
        final LinearLayout llCategoryPanel = (LinearLayout) rootView.findViewById(R.id.Layout_category_panel_container);
        llCategoryPanel.removeAllViews();
        final ImageView imageView = (ImageView) rootView.findViewById(R.id.ImageView_list_divider);
        imageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs after a successful category response. It marks categories as downloaded, lets an http
     * launch link choose the category, rebuilds the panel and then starts the deals request for
     * the chosen route.
     */
    public final void onCategoryCheckFinished() {
        Logger.debug("LocalDealsFragment", "checkingCategoryStatusFinishedDoSomething()");
        preferences.edit().putBoolean(LocalDealsCategory.CATEGORIES_DOWNLOADED_KEY, true).commit();

        if (rootView != null) {
            final Intent intent = getActivity().getIntent();
            // A normal launch has no intent data, so only a link launch can change the category
            // here.
            if (intent != null && intent.getData() != null) {
                final String scheme = intent.getData().getScheme();
                // Only the http scheme is compared, so a link with any other scheme leaves the
                // category unchanged.
                if (scheme.equals("http")) {
                    final String path = intent.getData().getPath();
                    if (path != null) {
                        if (path.equalsIgnoreCase(couponsPath) || path.equalsIgnoreCase(localCouponsPath)) {
                            // Mode 13 is stored in the field and used later by
                            // checkBusinessLogicToDownloadLocalDeals; the routes below pass their
                            // own mode explicitly.
                            downloadMode = 13;
                        }
                        if (path.equalsIgnoreCase(couponsPath)) {
                            currentCategoryId = LocalDealsCategory.STORES;
                        } else if (path.equalsIgnoreCase(localCouponsPath)) {
                            currentCategoryId = LocalDealsCategory.LOCAL_DEALS;
                        }
                    }
                }
            }
            // The panel is rebuilt so the highlighted button matches a category chosen by the
            // link.
            removeCategoryPanelViews();
            bindCategoryPanelViews();
        }

        final String lateGps = AppProperties.getProperty("lateGPS", getActivity());
        // With the lateGPS property "true" and STORES selected, the list is requested at once
        // without waiting for a fix. It uses mode 11 when permission is granted and the fix is
        // fresh, mode 12 when a zip is stored, and mode 13 otherwise.
        if (currentCategoryId == LocalDealsCategory.STORES && lateGps != null && lateGps.equalsIgnoreCase("true")) {
            if (!locationHandler.isGpsPermissionGranted(getActivity()) || locationHandler.isGpsFixStale(getActivity())) {
                final String zipCode = preferences.getString("user_entered_zip", "");
                if (!TextUtils.isEmpty(zipCode)) {
                    callLocalDealListWS((byte) 12);
                }else {
                    callLocalDealListWS((byte) 13);
                }
            }else {
                callLocalDealListWS((byte) 11);
            }
        }else {
            // Otherwise the same location or zip route as the already-downloaded branch of the
            // category check is used.
            final int locationCouldNotDetermined = preferences.getInt("LOCATION_COULD_NOT_DETERMINED_COUNT", 0);
            final String zipCode = preferences.getString("user_entered_zip", "");
            if (locationCouldNotDetermined != 1 && TextUtils.isEmpty(zipCode)) {
                checkGPSPermission();
            } else {
                checkBusinessLogicToGetZipcode();
            }
        }
    }

    /**
     * Handles only the result of the request this fragment issued. It stores the bundle,
     * unregisters and resets the id, then posts the success or error runnable so dialogs and view
     * changes run on the handler's thread.
     */
    @Override
    public final void onResult(int requestId, int resultCode, Bundle data) {
        Logger.debug("LocalDealsFragment", "onRequestFinished()");
        if (requestId == this.requestId) {
            responseBundle = data;
            requestManager.removeListener(this);
            this.requestId = -1;
            // Any result code other than -1 is passed on as received; the response's own status
            // field decides between success and failure in successRunnable.
            if (resultCode != -1) {
                handler.post(successRunnable);
            } else {
                if (data != null) {
                    // The error extra chooses the message: 2 gives the parsing text, 1 the server
                    // connection text, and any other value (or a missing bundle) the general
                    // response error.
                    int error = data.getInt("com.renritec.android.rest.renritec.extras.error", -1);
                    if (error == 2) {
                        dialogMessage = getResources().getString(R.string.toast_parsing_error);
                    } else if (error == 1) {
                        dialogMessage = getResources().getString(R.string.toast_server_connection_error);
                    } else {
                        dialogMessage = getResources().getString(R.string.toast_response_error);
                    }
                } else {
                    dialogMessage = getResources().getString(R.string.toast_response_error);
                }
                handler.post(errorRunnable);
            }
        }
    }

    /**
     * A "Success" status continues the chain by request type: 1 goes to onCategoryCheckFinished
     * and any other type to onLocalDealsDownloaded. "Failure" hides progress and shows the
     * server's error_msg, if present. Any other status, or none, does nothing here.
     */
    private final Runnable successRunnable = new Runnable() {
        @Override
        public final void run() {
            Logger.debug("LocalDealsFragment", "mRunnableHandleOnRequestFinishedSuccessState()");
            final String status = responseBundle.getString("response_status");
            if (status != null && status.equalsIgnoreCase("Success")) {
                if (requestType == 1) {
                    onCategoryCheckFinished();
                } else {
                    onLocalDealsDownloaded();
                }
            } else if (status != null && status.equalsIgnoreCase("Failure")) {
                DialogUtils.hideProgress(handler);
                dialogMessage = responseBundle.getString("error_msg");
                if (!TextUtils.isEmpty(dialogMessage)) {
                    dialogTitle = getResources().getString(R.string.dialog_error_title);
                    // The OK button of dialog 36 switches to the deals tab, so a failed response
                    // moves the user away from this list.
                    showDialog(36);
                }
            }
        }
    };

    /**
     * Hides the progress dialog and the list, then shows the message chosen in onResult with the
     * general error title.
     */
    private final Runnable errorRunnable = new Runnable() {
        @Override
        public final void run() {
            Logger.debug("LocalDealsFragment", "mRunnableHandleOnRequestFinishedErrorState()");
            DialogUtils.hideProgress(handler);
            getListView().setVisibility(View.INVISIBLE);
            if (!TextUtils.isEmpty(dialogMessage)) {
                dialogTitle = getResources().getString(R.string.dialog_error_title);
                showDialog(36);
            }
        }
    };

    //checking gps permission
    final void checkGPSPermission() {
        // Chooses how to get a location. Permission with a fresh fix requests at once with mode
        // 11. Permission with a stale fix and a provider on starts updates that end in
        // locationUpdated. Without a provider it shows dialog 9, and without permission dialog 8.
        // Every path that neither returns nor shows a dialog ends in the zip code route.
        Logger.debug("LocalDealsFragment", "checkGPSPermission()");
        if (locationHandler.isGpsPermissionGranted(getActivity())) {
            if (!locationHandler.isGpsFixStale(getActivity())) {
                final String categoryLink = getUrlToLoadLocal(currentCategoryId);
                // For LOCAL_DEALS with a stored link, the webview is shown instead of calling the
                // web service.
                if (currentCategoryId == LocalDealsCategory.LOCAL_DEALS && !TextUtils.isEmpty(categoryLink)) {
                    callLocalDealListWithUrl((byte) 11, categoryLink);
                    return;
                }
                callLocalDealListWS((byte) 11);
                return;
            }
            if (LocationProviders.isGpsOrNetworkEnabled(getActivity())) {
                // The progress dialog is cancelable here; cancelling it runs cancelListener, which
                // stops the updates and switches to the zip code route.
                DialogUtils.showCancelableProgress(getSherlockActivity(), handler, cancelListener);
                Logger.debug("LocalDealsFragment", "requestLocationUpdate()");
                // Without Google Play services, the platform LocationManager path through
                // LocationHandler is used; otherwise GmsLocationHandler is used.
                // removeLocationUpdate repeats this test to stop the same one.
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
                    locationHandler.addObserver(observer);
                    // A return value of -1 from requestLocation leads to stopping updates, hiding
                    // progress and showing dialog 10, whose OK button goes to the zip code route.
                    if (locationHandler.requestLocation(getActivity().getApplicationContext(),
                            (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)) == -1) {
                        removeLocationUpdate();
                        DialogUtils.hideProgress(handler);
                        showDialog(10);
                    }
                    return;
                }
                gmsLocationHandler.addObserver(observer);
                gmsLocationHandler.register(getActivity().getApplicationContext());
                return;
            }
            // After a return from the location settings with providers still off, dialog 9 is
            // skipped and the code falls through to the zip code route, so the user is not sent to
            // the settings again.
            if (!fromSettingsScreen) {
                showDialog(9);
                return;
            }
        } else {
            final boolean locationNotAllowed = preferences.getBoolean("LOCATION_NOT_ALLOWED_BY_USER", false);
            // Dialog 8 is not shown on the device type DeviceUtils detects or once the user has
            // refused, so those cases fall through to the zip code route.
            if (!DeviceUtils.isKindleDevice() && !locationNotAllowed) {
                showDialog(8);
                return;
            }
        }
        checkBusinessLogicToGetZipcode();
    }

    /**
     * Reuses the cached rows when the current category is already marked downloaded; otherwise it
     * fetches using the mode last stored in the downloadMode field.
     */
    private void checkBusinessLogicToDownloadLocalDeals() {
        Logger.debug("LocalDealsFragment", "checkBusinessLogicToDownloadLocalDeals()");
        final int count = preferences.getInt("category_count", 0);
        // Only the entry equal to currentCategoryId is checked, so this amounts to a range check:
        // with count 4 and category 2 it reads category_downloaded2, and a category of 4 or more
        // always goes to the network.
        for (int i = 0; i < count; i++) {
            if (i == currentCategoryId) {
                final boolean categoryDownloaded
                        = preferences.getBoolean("category_downloaded" + i, false);
                if (categoryDownloaded) {
                    populateViews();
                    return;
                }
            }
        }

        final String categoryLink = getUrlToLoadLocal(currentCategoryId);
        if (currentCategoryId == LocalDealsCategory.LOCAL_DEALS && !TextUtils.isEmpty(categoryLink)) {
            callLocalDealListWithUrl(downloadMode,categoryLink);
        } else {
            callLocalDealListWS(downloadMode);
        }
    }

    //request to get localdeal
    private void callLocalDealListWS(final byte downloadMode) {
        // Requests the current category's deals from the web service. The response arrives in
        // onResult with requestType 24 and leads to onLocalDealsDownloaded, which loads the stored
        // rows.
        Logger.debug("LocalDealsFragment", "callLocalDealListWS()");
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            dialogMessage = getResources().getString(R.string.network_not_available_msg);
            dialogTitle = getResources().getString(R.string.network_not_available_title);
            showDialog(1);
        } else {
            if (!DialogUtils.isProgressShowing())
                DialogUtils.showProgress(R.string.progress_bar_downloading_deals_server,
                        handler, getSherlockActivity());
            else {
                //If progress is already showing, destroy and attach it again
                DialogUtils.clearProgress();
                // Clearing, reattaching and resetting the already visible progress dialog keeps a
                // single dialog bound to the current activity.
                DialogUtils.attachProgress(getActivity());
                DialogUtils.resetProgress();
            }
            final Bundle bundle = new Bundle();
            // The request bundle carries the category id and the download mode under these keys.
            bundle.putInt("com.renritec.android.localdeals.bundleId", currentCategoryId);
            bundle.putByte("localdealsdownloadmode", downloadMode);

            // A requestType of 24 makes successRunnable treat the response as a deals list rather
            // than a category list.
            requestType = 24;
            this.downloadMode = downloadMode;
            // Mode 12 records that the location could not be determined, so later checks go
            // straight to the zip code route instead of the GPS route.
            if (this.downloadMode == 12) {
                SharedPreferences.Editor edit = preferences.edit();
                edit.putInt("LOCATION_COULD_NOT_DETERMINED_COUNT", 1).commit();
            }
            requestManager.addListener(this);
            requestId = requestManager.requestLocalDeals(bundle);
        }
    }

    /**
     * Reads the link stored for one category, for example "category_link1" for category 1, and
     * returns "" when none is stored.
     */
    final String getUrlToLoadLocal(final int categoryId) {
        Logger.debug("LocalDealsFragment", "getUrlToLoadLocal()");
        return preferences.getString("category_link" + categoryId, "");
    }

    final void callLocalDealListWithUrl(final byte downloadMode, String url) {
        // Shows a category as a web page instead of a list. It hides progress and the list,
        // appends the location to the stored link, and places a CustomWebviewFragment in the
        // container. No web service request is made, so onResult is not involved.
        Logger.debug("LocalDealsFragment", "callLocalDealListWithUrl()");
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            dialogMessage = getResources().getString(R.string.network_not_available_msg);
            dialogTitle = getResources().getString(R.string.network_not_available_title);
            showDialog(1);
        } else {
            DialogUtils.hideProgress(handler);
            this.downloadMode = downloadMode;
            // The zip code flag is recorded here just as in callLocalDealListWS, so both routes
            // behave the same afterwards.
            if (this.downloadMode == 12) {
                SharedPreferences.Editor edit = preferences.edit();
                edit.putInt("LOCATION_COULD_NOT_DETERMINED_COUNT", 1).commit();
            }
            Logger.debug("LocalDealsFragment", "prepareRequestUrl()");
            // Mode 11 appends the saved coordinates (latitude 40.5 and longitude -73.9 give
            // "&locn=40.5,-73.9"), mode 12 appends the stored zip code, and any other mode leaves
            // the link unchanged. The parameter begins with '&', so the stored link is expected to
            // already have a query string.
            switch (downloadMode) {
                case 11:
                    final double[] geoGraphicCoordinates = LocationHandler.loadLatLon(getActivity());
                    url += "&locn=" + geoGraphicCoordinates[0] + "," + geoGraphicCoordinates[1];
                    break;
                case 12:
                	// The zip code is read through AppPreferences.getPreferences rather than the
                	// preferences field.
                	url += "&locn=" + AppPreferences.getPreferences(getActivity()).getString("user_entered_zip", "");
                    break;
                default:break;
            }
            final Bundle data = new Bundle();
            data.putString("CustomWebviewFragment#web_url", url);
            getListView().setVisibility(View.GONE);
            webviewContainer.setVisibility(View.VISIBLE);
            final FragmentManager fm = getFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            // replace keeps a single webview fragment under the tag, and categoryClickListener
            // removes that fragment when STORES is selected.
            ft.replace(R.id.LinearLayout_webview_container, Fragment.instantiate(getActivity(),CustomWebviewFragment.class.getName(),data),webviewFragmentTag);
            // Allowing state loss lets this run from a location or dialog callback after state has
            // been saved, at the cost of losing the transaction in that case.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Marks only the current category as downloaded, so selecting it again reloads from the
     * provider without the network, and then restarts the loader.
     */
    public final void onLocalDealsDownloaded() {
        Logger.debug("LocalDealsFragment", "localDealsDownloadedDoSomething()");
        final SharedPreferences.Editor editor = preferences.edit();
        final int count = preferences.getInt("category_count", 0);
        for (int i = 0; i < count; i++) {
            if (i == currentCategoryId) {
                editor.putBoolean("category_downloaded" + i, true);
            }
        }
        editor.commit();
        populateViews();
    }

    final void populateViews() {
        Logger.debug("LocalDealsFragment", "populateViews()");
        // The list is filled through the loader rather than directly, so the query runs away from
        // the UI thread.
        prepareDealListCursor();
    }

    /**
     * Destroys and re-creates loader 7 so onCreateLoader builds a new query for the current
     * category; initLoader alone would reuse an existing loader with the old category. The isAdded
     * check is needed because the loader manager requires an attached fragment.
     */
    private void prepareDealListCursor() {
        Logger.debug("LocalDealsFragment", "prepareDealListCursor()");
        if (isAdded()) {
            getLoaderManager().destroyLoader(7);
            getLoaderManager().initLoader(7, null, this);
        }
    }

    /**
     * Shows the panel and, when categories are stored, builds the buttons, wires the scroll
     * arrows, focuses the selected button after a short delay and saves its title. With a count of
     * 0 the panel is shown empty.
     */
    private void bindCategoryPanelViews() {
        Logger.debug("LocalDealsFragment", "bindCategoryPanelViews()");

        final RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.RelativeLayout_category_panel_main);
        rl.setVisibility(View.VISIBLE);

        final int buttonCount = preferences.getInt("category_count", 0);
        if (buttonCount != 0) {
            categoryButtons = addCategoryButtons(getActivity(), rootView, categoryClickListener, currentCategoryId);
            final ImageView previous = (ImageView) rootView.findViewById(R.id.ImageView_previous);
            final ImageView next = (ImageView) rootView.findViewById(R.id.ImageView_next);
            final HorizontalScrollView horizontalScrollView =
                    (HorizontalScrollView) rootView.findViewById(R.id.ScrollView_category_panel);
            // The strip width is known only after layout, so maxScrollX is computed in a one-shot
            // layout listener that removes itself. For a 900 px strip on a 720 px display it
            // becomes 180.
            horizontalScrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public final void onGlobalLayout() {
                            horizontalScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            maxScrollX = horizontalScrollView.getChildAt(0).getMeasuredWidth() -
                                    getActivity().getWindowManager().getDefaultDisplay().getWidth();
                        }
                    });

            previous.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // arrowScroll moves focus one button in that direction and scrolls it into
                    // view, after which the arrows are re-evaluated.
                    horizontalScrollView.arrowScroll(View.FOCUS_LEFT);
                    updateArrowVisibility(horizontalScrollView, previous, next);
                }
            });

            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    horizontalScrollView.arrowScroll(View.FOCUS_RIGHT);
                    updateArrowVisibility(horizontalScrollView, previous, next);
                }
            });

            // Returning false lets the scroll view handle the touch; the listener only refreshes
            // the arrows.
            horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View v, MotionEvent event) {
                    updateArrowVisibility(horizontalScrollView, previous, next);
                    return false;
                }
            });

            // Runs 100 ms after posting, once the buttons are laid out. Focus is requested while
            // the button is focusable in touch mode, which scrolls it into view, and that mode is
            // then turned off again.
            final Runnable run = new Runnable() {
                @Override
                public final void run() {
                    if (currentCategoryId != -1) {
                        categoryButtons[currentCategoryId].setFocusableInTouchMode(true);
                        categoryButtons[currentCategoryId].requestFocus();
                        categoryButtons[currentCategoryId].setFocusableInTouchMode(false);
                        categoryButtons[currentCategoryId].setFocusable(true);
                    }
                    updateScrollArrows();
                }
            };
            final Handler hnd = new Handler();
            hnd.postDelayed(run, 100);
            final ImageView listDivider = (ImageView) rootView.findViewById(R.id.ImageView_list_divider);
            listDivider.setVisibility(View.VISIBLE);

            // Stores the selected category's title under LAST_CATEGORY_SELECTED_BY_USER whenever
            // the panel is rebuilt.
            if (currentCategoryId != -1) {
                saveLastCategory(currentCategoryId);
            }
        }
    }

    /**
     * Adds one button per category, 0 to category_count-1, titled from "category_title" + index,
     * to the panel in rootView, the deals tab's as well as this one's. Each button's id and tag
     * both hold its index, which the click handler uses as the category id. currentCategoryId
     * indexes the array here, so it must be -1 or lie in 0 to count-1.
     */
    static Button[] addCategoryButtons(final Activity activity, final View rootView,
            final View.OnClickListener categoryClickListener, final int currentCategoryId) {
        // Being static and shared with the deals tab, it reads preferences through AppPreferences
        // rather than a fragment field.
        final SharedPreferences preferences = AppPreferences.getPreferences(activity);
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout llCategoryPanel = (LinearLayout) rootView.findViewById(R.id.Layout_category_panel_container);
        llCategoryPanel.removeAllViews();

        // Each button comes from its own inflated layout: one is inflated before the loop and a
        // fresh one at the end of each pass, so no view is added twice.
        View v = inflater.inflate(R.layout.deals_category_panel_button, null);
        final int buttonCount = preferences.getInt("category_count", 0);
        final Button[] categoryButtons = new Button[buttonCount];
        for (int i = 0; i < buttonCount; i++) {
            categoryButtons[i] = (Button) v.findViewById(R.id.Button_category_panel);
            categoryButtons[i].setId(i);
            categoryButtons[i].setTag(i);
            final String title
                    = preferences.getString("category_title" + i, "");
            // The "My Deals" category, compared without regard to case, is shown only when a login
            // id is stored.
            if (title.equalsIgnoreCase("My Deals")) {
                final String janrainLoginId = preferences.getString("JANRAIN_LOGIN_ID", null);
                if (janrainLoginId == null) {
                    categoryButtons[i].setVisibility(View.GONE);
                } else {
                    categoryButtons[i].setVisibility(View.VISIBLE);
                }
            }
            categoryButtons[i].setText(title);
            // On the device type DeviceUtils detects, the text size comes from an integer resource
            // in sp units.
            if (DeviceUtils.isKindleDevice()) {
                int textSize = activity.getResources().getInteger(R.integer.kindle_category_panel_button_text_size);
                categoryButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }
            categoryButtons[i].setOnClickListener(categoryClickListener);
            // The whole inflated layout is added to the panel, not only the button found inside
            // it.
            llCategoryPanel.addView(v, ViewGroup.LayoutParams.WRAP_CONTENT);
            v = inflater.inflate(R.layout.deals_category_panel_button, null);
        }
        // Select the currently selected category
        if (currentCategoryId != -1) {
            // Highlights the selected button. A category id of -1 highlights nothing; any other id
            // must be below the stored count.
            categoryButtons[currentCategoryId].setBackgroundResource(R.drawable.btn_category_panel_pressed);
        }
        return categoryButtons;
    }

    /**
     * The previous arrow hides at scroll position 0 and the next arrow once the scroll passes
     * maxScrollX. With maxScrollX 180, a scroll of 0 shows only next and a scroll of 181 shows
     * only previous. INVISIBLE keeps both arrows' space.
     */
    private void updateArrowVisibility(HorizontalScrollView scrollView,
            ImageView previous, ImageView next) {
        if (scrollView.getScrollX() == 0) {
            previous.setVisibility(View.INVISIBLE);
        } else {
            previous.setVisibility(View.VISIBLE);
        }
        if (scrollView.getScrollX() > maxScrollX) {
            next.setVisibility(View.INVISIBLE);
        } else {
            next.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Nothing happens unless the network is up and the category actually changes. STORES removes
     * the webview fragment and shows the list. LOCAL_DEALS takes the location or zip code route.
     * Any other category is handed to the deals tab through the static fields of
     * DealsTabFragment. Analytics are sent only on a change.
     */
    private View.OnClickListener categoryClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View view) {
            // With no network the click only shows the network dialog, and the button highlight
            // stays unchanged.
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                dialogMessage = getResources().getString(R.string.network_not_available_msg);
                dialogTitle = getResources().getString(R.string.network_not_available_title);
                showDialog(1);
            } else {
                // Clears every other button's background, then finds the clicked button by its
                // tag, which holds its index, and highlights it.
                resetCategoryBackgrounds(view.getId());
                Button button = findCategoryButton(view.getTag().toString());
                button.setBackgroundResource(R.drawable.btn_category_panel_pressed);
                // Tapping the category already selected only re-highlights it, so no request is
                // repeated.
                if (currentCategoryId != button.getId()) {
                    currentCategoryId = button.getId();

                    if (currentCategoryId == LocalDealsCategory.STORES) {
                        // Removing the webview fragment lets the list show again for STORES.
                        final Fragment fragment = getSherlockActivity().getSupportFragmentManager().
                                findFragmentByTag(webviewFragmentTag);
                        if (fragment != null) {
                            getSherlockActivity().getSupportFragmentManager().beginTransaction().
                                remove(fragment).commitAllowingStateLoss();
                        }
                        // Rebuilds the options menu after the webview fragment is removed.
                        getSherlockActivity().supportInvalidateOptionsMenu();
                        saveLastCategory(currentCategoryId);
                        checkBusinessLogicToDownloadLocalDeals();
                    } else if (currentCategoryId == LocalDealsCategory.LOCAL_DEALS) {
                        saveLastCategory(currentCategoryId);
                        // LOCAL_DEALS follows the same location or zip code decision as the
                        // category check.
                        final int locationCouldNotDetermined = preferences.getInt("LOCATION_COULD_NOT_DETERMINED_COUNT",0);
                        final String zipCode = preferences.getString("user_entered_zip", "");
                        if (locationCouldNotDetermined != 1 && TextUtils.isEmpty(zipCode)) {
                            checkGPSPermission();
                        }else {
                            checkBusinessLogicToGetZipcode();
                        }
                    } else {
                        // Other categories are shown by the deals tab; these statics tell it which
                        // category to open once HomeTabActivity switches tabs.
                        DealsTabFragment.comingFromLocal = true;
                        DealsTabFragment.pendingCategoryId = currentCategoryId;
                        HomeTabActivity.selectDealsTab();
                    }
                    // Only LOCAL_DEALS and STORES produce analytics events; other ids send
                    // nothing.
                    sendSpotZotCategoryClickAnalytics(currentCategoryId);
                }
            }
        }
    };

    //on list item click to get detail
    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // Opens the detail screen through an implicit view intent with a custom MIME type. Cursor
        // columns 2 and 12 supply the store name and the link, and request code 10 makes
        // onActivityResult compare the returned download mode.
        super.onListItemClick(listView, v, position, id);
        Cursor c = (Cursor) this.listView.getAdapter().getItem(position);
        // A null or empty cursor ignores the click.
        if (c != null && c.getCount() > 0) {
            adapter.setSelectedPosition(position);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra("com.renritec.android.localdealsdetail.categoryId", currentCategoryId);
            intent.putExtra("com.renritec.android.localdealsdetail.storeName", c.getString(2));
            intent.putExtra("com.renritec.android.localdealsdetail.link", c.getString(12));
            intent.putExtra("com.renritec.android.localdealsdetail.downloadMode", downloadMode);
            intent.putExtra("com.renritec.android.localdealsdetail.isFromDeals", fromDealsScreen);
            intent.setType("vnd.android.cursor.item/vnd.techdeals.localdealsdetailactivity");
            startActivityForResult(intent, 10);
        }
    }

    /**
     * Stores the category's title, not its id, and stores "" when no title exists for that id.
     */
    final void saveLastCategory(final int id) {
        final String categoryTitle = preferences.getString(
                "category_title" + id, "");
        preferences.edit().putString("LAST_CATEGORY_SELECTED_BY_USER",
                categoryTitle).commit();
    }

    /**
     * Only loader id 7 gets a loader; any other id returns null. GROUP BY is appended to the
     * selection so each store name appears once, and rows are ordered by LOCAL_DEALS_INDEX.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, Bundle args) {
        Loader<Cursor> loader = null;
        // The selection argument is currentCategoryId as read at this moment, which is why
        // prepareDealListCursor re-creates the loader after a category change.
        if (id == 7) {
            loader = new CursorLoader(getActivity(), LocalDealsCategoryTable.CONTENT_URI, null,
                    "LOCAL_DEALS_CATEGORY_ID=? GROUP BY LOCAL_DEALS_STORE_NAME",
                    new String[]{"" + currentCategoryId},
                    "LOCAL_DEALS_INDEX");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, Cursor cursor) {
        Logger.debug("LocalDealsFragment", "onLoadFinished()");
        // For STORES the webview container is hidden so the list replaces any web page still
        // showing.
        if (currentCategoryId == LocalDealsCategory.STORES) {
            getListView().setVisibility(View.VISIBLE);
            webviewContainer.setVisibility(View.GONE);
        }
        // A new adapter is built for each delivered cursor and then swapped in. Fast scroll is
        // enabled only for 15 or more rows, so 14 rows turn it off.
        if (loader.getId() == 7) {
            getListView().setVisibility(View.VISIBLE);
            if (!loaderRestored) {
                DialogUtils.hideProgress(handler);
            }
            adapter = null;
            adapter = new LocalDealsAdapter(this, getActivity(), cursor, adapterFlags);
            listView.setAdapter(adapter);
            adapter.swapCursor(cursor);
            if(cursor.getCount() >= 15){
            	listView.setFastScrollEnabled(true);
            }else{
            	listView.setFastScrollEnabled(false);
            }
        }
        // The restored flag covers only the first delivery after onActivityCreated.
        loaderRestored = false;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaching the cursor keeps the adapter from using a cursor the loader is about to close.
        adapter.swapCursor(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before inflating, so only the share items appear while this fragment
        // is shown.
        super.onCreateOptionsMenu(menu, inflater);
        Logger.debug("LocalDealsFragment", "onCreateOptionsMenu");
        menu.clear();
        inflater.inflate(R.menu.share_menu_items, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home switches to the deals tab with the logged-in or logged-out category, depending on
        // whether a login id is stored. Share opens a dialog offering SMS (hidden on the device
        // type DeviceUtils detects) and email, with the browser button hidden. Either way the
        // superclass result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                DealsTabFragment.comingFromLocal = true;
                String userId = preferences.getString(
                        "JANRAIN_LOGIN_ID", null);
                if (userId != null) {
                    DealsTabFragment.pendingCategoryId = LocalDealsCategory.LOGGED_IN_CATEGORY;
                } else {
                    DealsTabFragment.pendingCategoryId = LocalDealsCategory.LOGGED_OUT_CATEGORY;
                }
                HomeTabActivity.selectDealsTab();
                break;
            case R.id.menu_share:
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    dialogMessage = getResources().getString(R.string.network_not_available_msg);
                    dialogTitle = getResources().getString(R.string.network_not_available_title);
                    showDialog(1);
                } else {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.setContentView(R.layout.dialog_product_share);
                    dialog.setTitle(getResources().getString(R.string.share_dialog_title));
                    final Button closeButton = (Button) dialog.findViewById(R.id.share_close_button);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    final Button openInBrowser = (Button) dialog.findViewById(R.id.open_browser_button);
                    openInBrowser.setVisibility(View.GONE);
                    final Button shareSms = (Button) dialog.findViewById(R.id.share_text_button);
                    if (DeviceUtils.isKindleDevice()) {
                        shareSms.setVisibility(View.GONE);
                    } else {
                        shareSms.setVisibility(View.VISIBLE);
                    }
                    shareSms.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            String shareText = getResources().
                                    getString(R.string.share_local_coupon_using_sms);
                            IntentLauncher.shareBySms(getActivity(), shareText);
                            DialogUtils.hideProgress(handler);
                            dialog.dismiss();
                        }
                    });
                    final Button shareEmail = (Button) dialog.findViewById(R.id.share_email_button);
                    shareEmail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            final Resources res = getResources();
                            final String subject = res.
                                    getString(R.string.share_local_coupon_subject);
                            final String shareText = res.
                                    getString(R.string.share_local_coupon_using_email);
                            IntentLauncher.shareByEmail(getActivity(), subject, shareText);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a non-cancelable alert for the given type. The buttons of types 8, 9, 10 and 35
     * continue the location flow, type 1 only closes, and type 36 sends the user to the deals tab.
     */
    final void showDialog(int type) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        //swallow the search key on a dialog
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the first press of the search key so it cannot act behind the dialog;
                // repeats and all other keys pass through.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        switch (type) {
            case 1:
                builder.setIcon(R.drawable.icon)
                        .setTitle(dialogTitle)
                        .setMessage(dialogMessage)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                break;
            // OK opens the system location settings and sets fromSettingsScreen, so onResume
            // reruns the category check on return; Cancel goes to the zip code route.
            case 9:
                builder.setIcon(R.drawable.renritec_dialog_logo)
                        .setTitle(" ")
                        .setMessage(getResources().getString(R.string.gps_setting_msg))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                                fromSettingsScreen = true;
                            }
                        })
                        .setNegativeButton(R.string.description_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                checkBusinessLogicToGetZipcode();
                            }
                        });
                break;
            // Allow records the permission through locationHandler and reruns checkGPSPermission,
            // which now takes the granted branch. Don't allow stores the refusal so dialog 8 is
            // not offered again, then goes to the zip code route.
            case 8:
                builder.setIcon(R.drawable.renritec_dialog_logo)
                        .setTitle(" ")
                        .setMessage(getResources().getString(R.string.dialog_location_access_permission_message))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.btn_allow), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                locationHandler.setGpsPermissionGranted(getActivity());
                                checkGPSPermission();
                            }
                        })
                        .setNegativeButton(R.string.btn_dont_allow, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                SharedPreferences.Editor edit = preferences.edit();
                                edit.putBoolean("LOCATION_NOT_ALLOWED_BY_USER", true).commit();
                                checkBusinessLogicToGetZipcode();
                            }
                        });
                break;
            // The message depends on whether the network location provider is enabled. OK records
            // the location as undetermined, so later checks skip GPS, and goes to the zip code
            // route.
            case 35:
                String msg = null;
                if (LocationProviders.isNetworkProviderEnabled(getActivity())) {
                    msg = getActivity().getResources().
                            getString(R.string.dialog_no_location_found);
                } else {
                    msg = getActivity().getResources().
                            getString(R.string.dialog_no_location_found_wifi_disable);
                }
                builder.setIcon(R.drawable.icon)
                        .setTitle(getResources().getString(R.string.dialog_no_location_found_title))
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                SharedPreferences.Editor edit = preferences.edit();
                                edit.putInt("LOCATION_COULD_NOT_DETERMINED_COUNT", 1).commit();
                                checkBusinessLogicToGetZipcode();
                            }
                        });
                break;
            // Shown when no location provider could be started; OK goes to the zip code route.
            case 10:
                builder.setIcon(R.drawable.renritec_dialog_logo)
                        .setTitle(" ")
                        .setMessage(getActivity().getResources().
                                getString(R.string.dialog_no_location_provider_found))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                checkBusinessLogicToGetZipcode();
                            }
                        });
                break;
            // When the message is the server connection error text, the title is replaced by the
            // unable-to-connect label.
            case 36:
                if (dialogMessage.equals(getResources().getString(R.string.toast_server_connection_error))) {
                    dialogTitle = getResources().getString(R.string.unable_to_connect_label);
                }
                builder.setIcon(R.drawable.icon)
                        .setTitle(dialogTitle)
                        .setMessage(dialogMessage)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                DealsTabFragment.comingFromLocal = true;
                                String userId = preferences.getString(
                                        "JANRAIN_LOGIN_ID", null);
                                if (userId != null) {
                                    DealsTabFragment.pendingCategoryId = LocalDealsCategory.LOGGED_IN_CATEGORY;
                                } else {
                                    DealsTabFragment.pendingCategoryId = LocalDealsCategory.LOGGED_OUT_CATEGORY;
                                }
                                HomeTabActivity.selectDealsTab();
                            }
                        });
                break;
            default:
                break;
        }
        builder.show();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation changes the display width, so the scroll limit and arrows are recomputed.
        updateScrollArrows();
    }

    /**
     * Recomputes maxScrollX from the current strip and display widths and sets the arrows the same
     * way as updateArrowVisibility, except that hidden arrows use GONE. It does nothing before the
     * view exists.
     */
    final void updateScrollArrows() {
        if (rootView != null) {
            HorizontalScrollView horizontalScrollView =
                    (HorizontalScrollView) rootView.findViewById(R.id.ScrollView_category_panel);
            ImageView previous = (ImageView) rootView.findViewById(R.id.ImageView_previous);
            ImageView next = (ImageView) rootView.findViewById(R.id.ImageView_next);
            maxScrollX = horizontalScrollView.getChildAt(0).getMeasuredWidth() -
                    getActivity().getWindowManager().getDefaultDisplay().getWidth();
            if (horizontalScrollView.getScrollX() == 0) {
                previous.setVisibility(View.GONE);
            } else {
                previous.setVisibility(View.VISIBLE);
            }
            if (horizontalScrollView.getScrollX() > maxScrollX) {
                next.setVisibility(View.GONE);
            } else {
                next.setVisibility(View.VISIBLE);
            }
        }
    }
    
    @Override
    public void onPause() {
        // The banner is paused, removed and destroyed on every pause; onResume builds a new one.
        if (adContainer != null && adView != null) {
            adView.pause();
            adContainer.removeAllViews();
            adView.destroy();
            adView = null;
            adContainer.setVisibility(View.GONE);
        }
        super.onPause();
        Logger.debug("LocalDealsFragment", "onPause()");
        // The listener is removed only when a request is pending and no progress dialog shows; a
        // request behind a visible progress dialog keeps its listener until the result arrives or
        // onDestroy removes it.
        if (!DialogUtils.isProgressShowing() && requestId != -1) {
            requestManager.removeListener(this);
        }
    }

    @Override
    public void onResume() {
        // Sizes the panel on the device type DeviceUtils detects and creates a banner chosen by
        // where the fragment came from and which category is selected. It also reruns the category
        // check after a trip to the location settings.
        Logger.debug("LocalDealsFragment", "onResume()");
        if (DeviceUtils.isKindleDevice()) {
            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            int height = getResources().getInteger(R.integer.kindle_category_panel_height);
            // Converts the panel height from dp to pixels; 48 dp at a density of 2.0 gives 96 px.
            final int px = (int) TypedValue.
                    applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, metrics);
            categoryPanelMain.getLayoutParams().height = px;
        }
        super.onResume();
        // Outside a deals-tab hand-off the coupon list unit is used. After a hand-off, LOCAL_DEALS
        // and STORES each have their own unit, and other categories get no banner. Each is loaded
        // only when its property is "true".
        if (!fromDealsScreen) {
            final String adProperty = AppProperties.getProperty("adCouponList", getActivity());
            if (adProperty != null && adProperty.equalsIgnoreCase("true")) {
                adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdListener(adListener);
                adView.setAdUnitId(getResources().getString(R.string.coupon_list_ad_unit_id));
                loadAd();
            }
        }else if (currentCategoryId == LocalDealsCategory.LOCAL_DEALS) {
            final String adProperty = AppProperties.getProperty("adLocalList", getActivity());
            if (adProperty != null && adProperty.equalsIgnoreCase("true")) {
                adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdListener(adListener);
                adView.setAdUnitId(getResources().getString(R.string.local_list_ad_unit_id));
                loadAd();
            }
        }else if (currentCategoryId == LocalDealsCategory.STORES) {
            final String adProperty = AppProperties.getProperty("adStoreList", getActivity());
            if (adProperty != null && adProperty.equalsIgnoreCase("true")) {
                adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdListener(adListener);
                adView.setAdUnitId(getResources().getString(R.string.store_list_ad_unit_id));
                loadAd();
            }
        }
        // The flag is cleared after the rerun so a later resume does not repeat the check.
        if (fromSettingsScreen) {
            checkBusinessLogicToDownloadLocalDealsCategory();
            fromSettingsScreen = false;
        }
    }

    /**
     * The banner is added to the container only after an ad loads, replacing any earlier child,
     * and the container is hidden when loading fails.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public final void onAdLoaded() {
            try {
                if (adContainer != null) {
                    if (adContainer.getChildCount() != 0) {
                        adContainer.removeAllViews();
                    }
                    adContainer.addView(adView);
                    adContainer.setVisibility(View.VISIBLE);
                }
            }catch(Exception e) {
            	Logger.error("LocalDealsFragment", "Error is"+ e);
            }
        }

        @Override
        public final void onAdFailedToLoad(int reason) {
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Does nothing when no banner was created in onResume.
     */
    private void loadAd() {
        if (adView != null) {
            final AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.debug("LocalDealsFragment", "onSaveInstanceState()");
        outState.putByte("savedStateRequestType", requestType);
        outState.putBoolean(keyFromSettingsScreen, fromSettingsScreen);
        outState.putInt(keyCategoryId, dealsCategoryId);
        outState.putBoolean(keyFromDealsScreen, fromDealsScreen);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed before the rest of the teardown, in addition to the cleanup in
        // onPause.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        Logger.debug("LocalDealsFragment", "onDestroy()");
        // A pending request or location wait kept past onPause ends with the fragment.
        requestManager.removeListener(this);
        removeLocationUpdate();
        // Unbinds the views under root_view_deals_screen through DeviceUtils before requesting
        // garbage collection.
        if (rootView != null) {
            DeviceUtils.unbindViews(rootView.findViewById(R.id.root_view_deals_screen));
            System.gc();
        }
    }

    final void removeLocationUpdate() {
        // Uses the same Google Play services test as checkGPSPermission to pick which handler to
        // detach the observer from and stop.
        Logger.debug("LocalDealsFragment", "removeLocationUpdate()");
        int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (playServicesStatus != ConnectionResult.SUCCESS) {
            locationHandler.deleteObserver(observer);
            //remove the location update
            locationHandler.stopLocationUpdates((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));
        }else {
            gmsLocationHandler.deleteObserver(observer);
            //disconnecting connection to google play services
            gmsLocationHandler.unregister();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("LocalDealsFragment", "onActivityResult()");
        if (requestCode == 21 &&
                resultCode == 22) {
            final String zipCode = data.getStringExtra("user_entered_zip");
            if (!TextUtils.isEmpty(zipCode)) {
                final String categoryLink = getUrlToLoadLocal(currentCategoryId);
                if (currentCategoryId == LocalDealsCategory.LOCAL_DEALS && !TextUtils.isEmpty(categoryLink)) {
                    callLocalDealListWithUrl((byte) 12,categoryLink);
                } else {
                    callLocalDealListWS((byte) 12);
                }
            }else {
                dialogTitle = getResources().getString(R.string.dialog_error_title);
                dialogMessage = getResources().getString(R.string.dialog_no_location_set);
                // On the device type DeviceUtils detects, the message asks for a zip code instead
                // of a location.
                if (DeviceUtils.isKindleDevice()) {
                    dialogMessage = getResources().getString(R.string.dialog_no_zipcode_set);
                }
                showDialog(36);
            }
        }else if (requestCode == 10 &&
                resultCode == Activity.RESULT_OK) {
            final byte downloadMode = data.getByteExtra("downloadMode", (byte) -1);
            if (downloadMode != this.downloadMode) {
                checkBusinessLogicToDownloadLocalDealsCategory();
            }
        }
    }

    public final void checkBusinessLogicToGetZipcode() {
        // With a stored zip code the list is requested in mode 12; otherwise progress is hidden
        // and the zip code screen is started with request code 21, whose result onActivityResult
        // handles.
        Logger.debug("LocalDealsFragment", "Check business logic to get zipcode");
        final String zipCode = preferences.getString("user_entered_zip", "");
        if (!TextUtils.isEmpty(zipCode)) {
            final String categoryLink = getUrlToLoadLocal(currentCategoryId);
            if (currentCategoryId == LocalDealsCategory.LOCAL_DEALS && !TextUtils.isEmpty(categoryLink)) {
                callLocalDealListWithUrl((byte) 12,categoryLink);
            }else {
                callLocalDealListWS((byte) 12);
            }
        }else {
            DialogUtils.hideProgress(handler);
            Intent enterZipcode = new Intent(getActivity(), EnterZipcodeActivity.class);
            startActivityForResult(enterZipcode,
                    21);
        }
    }

    private void sendSpotZotCategoryClickAnalytics(int category) {
        // Sends two events for LOCAL_DEALS or STORES: one through AnalyticsUtils and one through
        // the app tracker, using the same string as both category and action.
        Logger.debug("LocalDealsFragment", "sendSpotZotCategoryClickAnalytics category = " + category);
        if (category == LocalDealsCategory.LOCAL_DEALS) {
            AnalyticsUtils.sendEvent(getActivity(), R.string.analytics_event_spot_zot_coupon_clicked);
            Resources res = getActivity().getResources();
            MainApplication.instance.getTracker(TrackerName.APP_TRACKER).send(
                    new EventBuilder().
                    setCategory(res.
                    		getString(R.string.analytics_event_spot_zot_coupon_clicked)).
                    setAction(res.
                    		getString(R.string.analytics_event_spot_zot_coupon_clicked)).
                    build());
        }else if (category == LocalDealsCategory.STORES) {
            AnalyticsUtils.sendEvent(getActivity(), R.string.analytics_event_spot_zot_stores_clicked);
            Resources res = getActivity().getResources();
            MainApplication.instance.getTracker(TrackerName.APP_TRACKER).send(
                    new EventBuilder().
                    setCategory(res.
                            getString(R.string.analytics_event_spot_zot_stores_clicked)).
                    setAction(res.
                            getString(R.string.analytics_event_spot_zot_stores_clicked)).
                    build());
        }
    }

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
            // Cancelling the location progress dialog stops the updates, so locationUpdated will
            // not run afterwards, and switches to the zip code route.
            Logger.debug("LocalDealsFragment", "ProgressBar : onCancel()");
            removeLocationUpdate();
            checkBusinessLogicToGetZipcode();
        }
    };
    
    /**
     * Resets the background of every button except the one at index id; it does nothing before the
     * buttons exist.
     */
    private void resetCategoryBackgrounds(final int id){
        if (categoryButtons != null) {
            final int length = categoryButtons.length;
            for (int i = 0; i < length; i++) {
                if (i != id) {
                    categoryButtons[i].setBackgroundResource(
                            getResources().getColor(android.R.color.transparent));
                }
            }
        }
    }
    
    /**
     * Compares tags as strings, ignoring case, and returns null when no button matches or none
     * exist. Tags hold indices, so "3" finds the button for category 3.
     */
    private Button findCategoryButton(final String tag){
        if (categoryButtons != null) {
            final int length = categoryButtons.length;
            for (int i = 0; i < length; i++) {
                if (categoryButtons[i].getTag().toString().
                        equalsIgnoreCase(tag)) {
                    return categoryButtons[i];
                }
            }
        }
        return null;
    }
}
