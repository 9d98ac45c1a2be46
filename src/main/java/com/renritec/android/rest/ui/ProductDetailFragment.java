/*
 * Shows one product's details and its offers list, first working out how to locate the user before
 * asking the server for the product. onCreate reads the product type, text, alert id and barcode
 * data from the launching intent or from saved state, and onActivityCreated builds the offers
 * adapter and calls checkLocation. Each branch of checkLocation and its dialogs ends in
 * requestProductDetails with a mode byte, either at once, after a location fix, or through a zip
 * code. Every server call registers this fragment with the shared RequestManager, records
 * pendingRequestId and sets the static requestMode, which all instances share; onResult accepts
 * only the matching id and posts successRunnable or failureRunnable to the main-thread handler,
 * and both branch on requestMode. Details are read from a content provider into product and bound
 * to the views, while loader 5 fills the offers list and sizes it so every row shows inside the
 * scroll view.
 */
package com.renritec.android.rest.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renritec.android.R;
import com.renritec.android.rest.data.provider.OffersTable;
import com.renritec.android.rest.data.provider.ProductDetailsDao;
import com.renritec.android.rest.data.requestmanager.RequestListener;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.location.GmsLocationHandler;
import com.renritec.android.rest.location.LocationHandler;
import com.renritec.android.rest.location.LocationProviders;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.model.ProductSearchItem;
import com.renritec.android.rest.ui.phone.CreateAlertActivity;
import com.renritec.android.rest.ui.phone.EnterZipcodeActivity;
import com.renritec.android.rest.ui.phone.ProductPreferenceActivity;
import com.renritec.android.rest.ui.widget.CustomTextView;
import com.renritec.android.rest.util.ActivityUtils;
import com.renritec.android.rest.util.AnalyticsUtils;
import com.renritec.android.rest.util.AppProperties;
import com.renritec.android.rest.util.BitmapLoader;
import com.renritec.android.rest.util.DeviceUtils;
import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.rest.util.HistoryHelper;
import com.renritec.android.rest.util.IntentLauncher;
import com.renritec.android.rest.util.MainApplication;
import com.renritec.android.rest.util.NetworkUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;

/**
 * Acts as its own loader callback for loader id 5 and as the RequestListener that is added to
 * RequestManager before each request and removed when the matching result arrives, or in onPause
 * when no progress dialog is showing.
 */
public class ProductDetailFragment extends SherlockListFragment
    implements LoaderManager.LoaderCallbacks<Cursor>, RequestListener
{

    /**
     * Passed to ZoomDialogFragment.newInstance together with the current product. Taps on the
     * title view use the first value, and taps on the product image or the zoom icon use the
     * second. Both fields are static and not final, so every instance sees the same values.
     */
    static int DIALOG_TYPE_PRODUCT_TITLE = 1;
    static int DIALOG_TYPE_PRODUCT_IMAGE = 2;
    // Kind of the request currently running: 6 details, 7 local offers, 14 alert delete,
    // 16 sign in, 26 express preferences
    static byte requestMode;
    Button alertButton;
    AdView adView;
    /**
     * These values are kept only so they can be forwarded, with productText as the barcode value,
     * to the search screen when a details request fails with error code 500U. They are saved and
     * restored with the instance state so that a recreated screen still has them.
     */
    String barcodeDate, barcodeTime, barcodeFormat;
    /**
     * Holds the last mode passed to requestProductDetails (11, 12 or 13). requestLocalOffers sends
     * this same byte, so the local offers request uses the mode the details were fetched with.
     */
    byte downloadMode;
    /**
     * A productType of "productdetailbarcode" turns on the interstitial ad, the scan history entry
     * and the scan analytics, and "productdetailsearch" logs a search. productText is sent as the
     * request text. A non-empty alertId makes the alert button delete that alert, and the id is
     * emptied after a delete succeeds.
     */
    String productType, productText, alertId;

    /**
     * localOffersMessage is the static text footer added when offers with priority 'z' exist.
     * localOffersFooter is the clickable footer that starts the local offers request. Each is
     * removed before a new one is added, so at most one of each is in the list.
     */
    CustomTextView localOffersMessage;
    View localOffersFooter;

    /**
     * Only one of the two location helpers is used per check. When Play services report SUCCESS,
     * gmsLocationHelper is used; otherwise locationHelper is. removeLocationUpdates runs the same
     * availability test so that it undoes the helper that checkLocation chose.
     */
    LocationHandler locationHelper;
    Handler handler;
    RequestManager requestManager;
    /**
     * errorMessage and errorTitle are the text that dialog 13 shows. responseBundle holds the
     * extras of the last matched result, and the posted runnables read it on the main thread.
     */
    String errorMessage, errorTitle;
    Bundle responseBundle;
    /**
     * Stays null until showProductDetails reads a row. It is set back to null when the details
     * query returns no rows, and the history and analytics steps check for that.
     */
    ProductSearchItem product;
    ScrollView rootScrollView;
    ImageView productImage;
    private ImageView zoomInImage;
    TextView priceView;
    TextView detailsView;
    TextView titleView;
    TextView sellersCountView;
    /**
     * Holds the bottom bar footer that is currently in the list, so addBottomBarFooter can remove
     * it before adding a replacement.
     */
    private View footerView;

    /**
     * The single observer is added to whichever helper checkLocation picks and deleted from it
     * again by removeLocationUpdates.
     */
    private GmsLocationHandler gmsLocationHelper;
    private ProductDetailObserver locationObserver;
    /**
     * Created only when productType is the barcode type. showInterstitialAndFinish touches it only
     * inside that same type check.
     */
    private InterstitialAd interstitialAd;

    OffersAdapter adapter;
    SharedPreferences preferences;

    /**
     * Set in onActivityCreated and passed to the OffersAdapter constructor. Nothing else in this
     * class reads it.
     */
    private int adapterFlags;
    ViewGroup rootView;
    private final String logTag = "ProductDetailFragment";

    /**
     * Set to true when the user leaves for the location settings from dialog 9. onResume then
     * re-runs checkLocation and clears the flag afterwards. During that re-run the flag is still
     * true, so if location is still off, checkLocation goes to requestZipcode instead of showing
     * dialog 9 again.
     */
    boolean fromSettingsScreen = false;
    /**
     * These keys are used only for the saved instance state bundle. The intent extras use
     * different keys (for example "productdetailtype"), while the three barcode values use the
     * same key in both places.
     */
    private final String productDetailTypeKey = "product_detail_type";
    private final String productDetailTextKey = "product_detail_text";

    private final String productAlertIdKey = "product_alert_id";
    private final String fromSettingsKey = "is_from_settings_screen";

    /**
     * A value of -1 means no request is pending. Each request method stores the id returned by
     * RequestManager here, and onResult ignores any result that carries a different id.
     */
    int pendingRequestId  = -1;
    /**
     * When true, the share menu item shows error dialog 13 and keeps the screen open instead of
     * opening the share dialog.
     */
    private boolean hasNoShareInfo = false;
    /**
     * Becomes true once "read more" is tapped. From then on the layout listener keeps the link
     * hidden even though the text has more than three lines.
     */
    boolean descriptionExpanded = false;
    // When true, the error dialog does not close the screen
    boolean keepOpenOnError = false;
    /**
     * Holds the banner ad. It is filled by adListener when an ad loads and emptied and hidden in
     * onPause.
     */
    LinearLayout bottomAdContainer = null;

    /**
     * If the user cancels the progress dialog while waiting for a location fix, location updates
     * are stopped and the screen falls back to the zip code path, so a stuck fix cannot block the
     * details request.
     */
    private DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            Logger.debug(logTag, "ProgressBar : onCancel()");
            removeLocationUpdates();
            requestZipcode();
        }
    };

    public ProductDetailFragment() {
        super();
    }

    /**
     * Starts the details request in mode 11 as soon as any fix arrives. The Location itself is
     * only logged and is not placed in the request parameters.
     */
    void locationUpdated(Location location) {
        Logger.debug(logTag, "  locationUpdated(): " + location);
        requestProductDetails((byte) 11);
    }

    // Callback when the loader has finished loading the data.
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Logger.debug(logTag, "  onLoadFinished()");
        // Only loader 5, the offers loader, has a case here. The scroll-to-top step below still
        // runs for any loader id.
        switch (loader.getId()) {

            case 5:
                adapter.swapCursor(data);
                adapter.changeCursor(data);
                // A ListView nested in a ScrollView does not scroll by itself, so its height is
                // set to the sum of all rows plus the dividers between them, and every row shows.
                // For example, three rows of 100 px with a 2 px divider give 100 + 100 + 100 + 2 ×
                // (3 − 1) = 304 px. Once footers are added, the list adapter wraps the offers
                // adapter, so the count and the measured rows include the footer views.
                final ListView listView = getListView();
                final ListAdapter listAdapter = listView.getAdapter();
                if (listAdapter != null) {
                    int totalHeight = 0;
                    // Rows are measured at most as wide as the list, with unlimited height, so a
                    // row whose text wraps onto several lines reports its full height.
                    final int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
                    for (int i = 0; i < listAdapter.getCount(); i++) {
                            View listItem = listAdapter.getView(i, null, listView);
                            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                            totalHeight += listItem.getMeasuredHeight();
                       }

                    ViewGroup.LayoutParams params = listView.getLayoutParams();
                    params.height = totalHeight+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));

                    listView.setLayoutParams(params);
                    listView.requestLayout();

                }
                break;

        }

        if (rootScrollView != null) {

            // The scroll is posted so that it runs after the layout pass caused by the new list
            // height. Without this, the screen could open scrolled partway down the resized
            // content.
            rootScrollView.post(new Runnable() {
                @Override
                public void run() {
                    rootScrollView.scrollTo(0, 0);
                }
            });
        }

    }

    @Override 
    public void onCreate(Bundle savedInstanceState) {    
      super.onCreate(savedInstanceState); 
      // When the fragment is first created, the values come from the activity's intent extras.
      // After recreation they come from the bundle that onSaveInstanceState wrote. The type check
      // further down dereferences productType, so the launching intent must carry
      // "productdetailtype".
      if (null == savedInstanceState) {
       productType = getActivity().getIntent().getStringExtra("productdetailtype");
       productText = getActivity().getIntent().getStringExtra("productdetailtext");
       alertId = getActivity().getIntent().getStringExtra("productalertid");
        barcodeFormat= getActivity().getIntent().getStringExtra("productdetailformat");
        barcodeDate=getActivity().getIntent().getStringExtra("productdetaildate");
        barcodeTime=getActivity().getIntent().getStringExtra("productdetailtime");
        fromSettingsScreen = false;

      } else {
          productType = savedInstanceState.getString(productDetailTypeKey);
          productText = savedInstanceState.getString(productDetailTextKey);
          alertId = savedInstanceState.getString(productAlertIdKey);
          fromSettingsScreen = savedInstanceState.getBoolean(fromSettingsKey);
          barcodeFormat = savedInstanceState.getString("productdetailformat");
          barcodeDate = savedInstanceState.getString("productdetaildate");
          barcodeTime = savedInstanceState.getString("productdetailtime");
      }

      locationHelper = new LocationHandler();
      gmsLocationHelper = new GmsLocationHandler();
      locationObserver = new ProductDetailObserver(this);
      handler = new Handler();
      // The RequestManager comes from getInstance, and every request in this class goes through it
      // with this fragment added as a listener.
      requestManager = RequestManager.getInstance(getActivity());
      preferences = getActivity().getSharedPreferences(
              getActivity().getResources().getString(R.string.preferences_name),
              Context.MODE_PRIVATE);

        // For barcode scans, an interstitial ad is prepared. Its listener finishes the activity
        // when the ad closes, which makes showing the ad the last step before the screen ends.
        // showInterstitialAndFinish depends on this.
        if (productType.equalsIgnoreCase("productdetailbarcode")) {

            interstitialAd = new InterstitialAd(getActivity());
            interstitialAd.setAdUnitId(getResources().getString(R.string.interstitials_ad_unit_id));
            interstitialAd.setAdListener(new AdListener()
            {
                @Override
                public void onAdClosed() {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });


                // The launch counter and the "shown once" flag live in the app preferences, so
                // they persist across launches of this screen. The on/off switch and the multiple
                // are read from AppProperties.
                SharedPreferences appPreferences = AppPreferences.getPreferences(getActivity());
                int scanDetailLaunchCount = appPreferences.getInt("SCAN_DETAIL_LAUNCH_COUNT", 0);
                boolean isInterstitialAdShowed = appPreferences.getBoolean("IS_INTERSTITIAL_SHOWED_ONCE", false);
                String showInterstitialAd = AppProperties.getProperty("interstitialScan", getActivity());
                String multipleCount = AppProperties.getProperty("interstitialScanMultiple", getActivity());
                int multiplyNumberBy;
                // If the multiple cannot be parsed, including a missing property since parseInt
                // rejects null, onCreate returns early. This launch is then not counted and no ad
                // is loaded.
                try {
                    multiplyNumberBy = Integer.parseInt(multipleCount);
                } catch (NumberFormatException nfe) {
                    Logger.debug(logTag, "Invalid input " + multipleCount);
                    return;
                }
                // The count is incremented and committed before the ad checks, so a launch is
                // counted even when ads are switched off.
                appPreferences.edit().putInt("SCAN_DETAIL_LAUNCH_COUNT", ++scanDetailLaunchCount).commit();
                if (showInterstitialAd != null && showInterstitialAd.equalsIgnoreCase("true")) {
                    // The count tested here is the value after the increment, which is also what
                    // showInterstitialAndFinish later reads from preferences, so both checks agree. With
                    // a multiple of 3 and the ad shown once already, loads happen on launches 3,
                    // 6, 9 and so on.
                    if (!isInterstitialAdShowed || scanDetailLaunchCount % multiplyNumberBy == 0) {
                        AdRequest request = new AdRequest.Builder()
                                .build();
                        interstitialAd.loadAd(request);
                    }


                }
            }

    } 

    @Override 
    public View onCreateView(LayoutInflater inflater,  
      ViewGroup container, Bundle savedInstanceState) { 
      // Enables the share menu, which onCreateOptionsMenu inflates from share_menu_items.
      this.setHasOptionsMenu(true); 

      // The layout is inflated without a parent, so explicit fill-parent layout params are set on
      // the root afterwards.
      ViewGroup productDetailView = (ViewGroup)inflater.inflate( 
        R.layout.fragment_product_details_screen, null); 
      productDetailView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

      rootView = productDetailView;
      rootScrollView = (ScrollView)productDetailView.findViewById(R.id.product_detail_root_view);
      titleView = (TextView) productDetailView.findViewById(R.id.textView_product_title);
      priceView = (TextView) productDetailView.findViewById(R.id.textView_product_price);
      sellersCountView = (TextView) productDetailView.findViewById(R.id.textView_sellers_count);
      detailsView = (TextView) productDetailView.findViewById(R.id.textView_product_details);
      zoomInImage = (ImageView)productDetailView.findViewById(R.id.imageView_product_zoomIn_image);
        // getLineCount is only meaningful after layout, so the link's visibility is decided in a
        // global layout listener. That listener runs after every layout pass and shows the link
        // only while the description has more than three lines and has not been expanded.
        final TextView readMoreView = (TextView) rootView.findViewById(R.id.textView_read_more);
        readMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raising the line limit to 500 shows the full description, and setting
                // descriptionExpanded keeps the layout listener from showing the link again.
                descriptionExpanded = true;
                detailsView.setMaxLines(500);
                readMoreView.setVisibility(View.GONE);
            }
        });
        detailsView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (detailsView.getLineCount() > 3 && !descriptionExpanded) {
                    readMoreView.setVisibility(View.VISIBLE);
                }else{
                    readMoreView.setVisibility(View.GONE);
                }
            }
        });
      productImage = (ImageView) productDetailView.findViewById(R.id.imageView_product_image);
      productImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                showZoomDialog(DIALOG_TYPE_PRODUCT_IMAGE);
            }
        });
      alertButton = (Button)productDetailView.findViewById(R.id.button_add_shopping_alert);
      // With an alertId, a tap deletes that alert (requestMode 14, worker mode 2). Without one,
      // the tap logs analytics and then depends on the login state. Without a stored login id, the
      // tap only shows the offline dialog when the network is down. A signed-in new user who has
      // not yet seen the preference screen is sent there with request code 29. Everyone else syncs
      // express preferences straight away.
      alertButton.setOnClickListener(new View.OnClickListener()
      {
            
            @Override
            public void onClick(View v) {          
                SharedPreferences appPreferences = AppPreferences.getPreferences(getActivity());
                if (! TextUtils.isEmpty(alertId)) {
                    
                    if (NetworkUtils.isNetworkAvailable(getActivity())) {

                        
                        // The progress dialog is shown only when none is already up, so a second
                        // tap does not stack a second dialog.
                        if (!DialogUtils.isProgressShowing()) {
                            DialogUtils.showProgress(R.string.progress_bar_please_wait, 
                            handler, getSherlockActivity());
                        }
                        Bundle params = new Bundle();
                        requestMode = 14;
                        params.putString("alert_id", alertId);
                        params.putByte("alertworkermode", (byte) 2);
                        // The listener is added before the request is issued, and the returned id
                        // is stored, so onResult can match this result.
                        requestManager.addListener(ProductDetailFragment.this);
                        pendingRequestId = requestManager.requestShoppingAlerts(params);

                    } else {
                        errorMessage = getResources().getString(R.string.network_not_available_msg);
                        errorTitle = getResources().getString(R.string.network_not_available_title);
                        showDialog(13);
                    }
                    
                } else {
                    // Both the analytics event and the tracker hit use the product title as their
                    // value. They are sent before the login check, so they are logged even when
                    // the tap ends at the offline dialog.
                    Context activity = getActivity();
                    String title = product.title;
                    HashMap<String, String> map = new HashMap<>();
                    map.put(activity.getResources().getString(R.string.analytics_event_product_detail_wish_list_clicked), title);
                    AnalyticsUtils.logEvent(activity,
                        R.string.analytics_event_product_detail_wish_list_clicked,
                        map);
                    Resources res = getActivity().getResources();
                    MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER)
                            .send(new HitBuilders.EventBuilder()
                            .setCategory(res.getString(R.string.analytics_event_product_detail_wish_list_clicked))
                            .setAction(res.getString(R.string.analytics_event_product_detail_wish_list_clicked))
                            .setLabel(product.title).build());
                    
                    if (appPreferences.getString("JANRAIN_LOGIN_ID", null) == null) {
                        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                            errorMessage = getResources().getString(
                                R.string.network_not_available_msg);
                            errorTitle = getResources().getString(
                                R.string.network_not_available_title);
                            showDialog(13);
                            }
                    } else {
                        if (!appPreferences.getBoolean(
                            "JANRAIN_IS_EXISTING_USER", false) &&
                            !appPreferences.getBoolean(
                            "PRODUCT_PREFERENCE_SHOWN", false)) {
                            // The result comes back through onActivityResult. A result code of 30
                            // for request 29 continues with syncExpressPreferences.
                            Intent preferenceIntent = 
                                new Intent(getActivity(), ProductPreferenceActivity.class);
                            startActivityForResult(preferenceIntent, 29);
                        } else {
                            syncExpressPreferences();
                        }
                    }
                }
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showZoomDialog(DIALOG_TYPE_PRODUCT_TITLE);
            }
        });
        zoomInImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showZoomDialog(DIALOG_TYPE_PRODUCT_IMAGE);
            }
        });
        // The container starts empty. onAdLoaded puts the banner into it.
        bottomAdContainer = (LinearLayout) rootView.findViewById(R.id.LinearLayout_BottomAd);
        return productDetailView;
    }

      @Override 
      public void onActivityCreated(Bundle savedInstanceState) { 
        super.onActivityCreated(savedInstanceState); 
        // Single choice mode lets adapter.setSelectedPosition mark the tapped offer row.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The offers adapter gets the flags 10, and the location check that starts loading
        // is run once the list exists.
        this.adapterFlags = 10;
        adapter = new OffersAdapter(this, 
              getActivity(), adapterFlags);
        checkLocation();
      }

      @Override
      public void onPause() {
          // The banner is destroyed on every pause and a new one is built in onResume. The
          // container is hidden until the new ad loads.
          if (bottomAdContainer != null && adView != null) {
              adView.pause();
              bottomAdContainer.removeAllViews();
              adView.destroy();
              adView = null;
              bottomAdContainer.setVisibility(View.GONE);
          }
          super.onPause();
          // While a progress dialog is up, the fragment stays registered, so a result that arrives
          // during a short pause is still delivered. Otherwise it stops listening for the pending
          // request.
          if (!DialogUtils.isProgressShowing()) {
              if (pendingRequestId != -1) {
                  requestManager.removeListener(this);
              }
          }
      }

      @Override
      public void onResume() {
          super.onResume();
              // A fresh AdView is created on each resume with adListener, which adds it to
              // bottomAdContainer only once an ad has loaded.
              adView = new AdView(getActivity());
              adView.setAdSize(AdSize.BANNER);
              adView.setAdListener(adListener);
              adView.setAdUnitId(getResources().getString(R.string.main_ad_unit_id));

          if (adView != null)
              {
              AdRequest request = new AdRequest.Builder()
                      .build();

              adView.loadAd(request);


              }
              // The root layout is made focusable and takes focus on each resume.
              LinearLayout root = (LinearLayout)rootView.findViewById(R.id.root_view_product_details_screen);
            root.setFocusable(true);
            root.requestFocusFromTouch();
            // The button text follows alertId, so after returning from another screen it reads
            // "remove" when an alert id is held and "add" otherwise.
            if (!TextUtils.isEmpty(alertId)) {               
                alertButton.setText(getResources().getString(R.string.label_remove_shopping_alert));
            } else {
                alertButton.setText(getResources().getString(R.string.label_add_shopping_alert));
            }
            
            if (fromSettingsScreen) {
                checkLocation();
                // reset so that the location check does not run again on every resume
                fromSettingsScreen = false;  
            }
      }

      @Override
      public void onSaveInstanceState(Bundle outState) {
          // These are the same fields that onCreate restores when it receives a saved instance
          // state.
          outState.putString(productDetailTextKey, productText);
          outState.putString(productDetailTypeKey, productType);
          outState.putString(productAlertIdKey, alertId);

          outState.putBoolean(fromSettingsKey, fromSettingsScreen);
          outState.putString("productdetaildate",barcodeDate);
          outState.putString("productdetailtime",barcodeTime);
          outState.putString("productdetailformat",barcodeFormat);
          super.onSaveInstanceState(outState);
      }
    
    @Override 
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { 
      super.onCreateOptionsMenu(menu, inflater); 
      inflater.inflate(R.menu.share_menu_items, menu); 
    } 
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) { 
      switch (item.getItemId())
      {
      case R.id.menu_share:
          // The share dialog's buttons read product directly, so they rely on showProductDetails
          // having loaded a product.
          if (hasNoShareInfo) {
              errorMessage = getResources().getString(R.string.no_info_to_share);
              errorTitle = getResources().getString(R.string.dialog_error_title);
              keepOpenOnError = true;
              showDialog(13);
          } else {
              final Dialog shareDialog = new Dialog(getActivity());
              shareDialog.setContentView(R.layout.dialog_product_share);
              shareDialog.setTitle(getResources().getString(R.string.share_dialog_title));

              final Button closeButton = (Button)shareDialog.findViewById(R.id.share_close_button);
              closeButton.setOnClickListener(new View.OnClickListener(){

                  @Override
                  public void onClick(View v) {
                      shareDialog.dismiss();
                  }});

              Button openBrowserButton = (Button)shareDialog.findViewById(R.id.open_browser_button);
              // The open-browser button is always hidden. Only text and email sharing are offered.
              openBrowserButton.setVisibility(View.GONE);

              Button shareTextButton = (Button)shareDialog.findViewById(R.id.share_text_button);
              // The text share button is hidden on devices for which DeviceUtils.isKindleDevice()
              // returns true.
              if (DeviceUtils.isKindleDevice()) {
                  shareTextButton.setVisibility(View.GONE);
              } else {
                  shareTextButton.setVisibility(View.VISIBLE);
              }

              shareTextButton.setOnClickListener(new View.OnClickListener(){

                  @Override
                  public void onClick(View v) {
                      // The text share uses the product's shareUrl when it is present, and
                      // otherwise falls back to the link from string resources. ShareTask is given
                      // that URL.
                      String smsShareUrl = product.shareUrl;
                      String shortKeyurl = getResources().getString(R.string.renritec_link_to_share_product);
                      String urlToUse = !TextUtils.isEmpty(smsShareUrl) ? smsShareUrl : shortKeyurl;
                      new ShareTask(ProductDetailFragment.this, urlToUse).execute(new String[0]);
                      shareDialog.dismiss();
                      AnalyticsUtils.logShare(getActivity(), product.title, "sms");
                      ActivityUtils.logShare(getActivity(), product.title, "sms");
                  }});

              Button shareEmailButton = (Button)shareDialog.findViewById(R.id.share_email_button);
              shareEmailButton.setOnClickListener(new View.OnClickListener(){

                  @Override
                  public void onClick(View v) {
                      Resources res = getResources();
                      String subject = res.getString(R.string.share_email_sub_text);
                      String shareText = res.getString(R.string.email_share_text);

                      String productName = product.title;
                      String price = product.price;
                      // The email body fills the share_using_email_body_text format with "F from
                      // P", where F is the formatted title and P is the price, followed by the
                      // share URL. email_share_text is then appended, and the whole string is
                      // parsed as HTML. For a price of "$5", for example, the deal text ends in "
                      // from $5".
                      String dealWithPrice = DeviceUtils.formatShareText(productName) + " from " + price;
                      Spanned content = Html.fromHtml(String.format(res.getString(R.string.share_using_email_body_text),
                              dealWithPrice,
                              product.shareUrl) + shareText);
                      IntentLauncher.sendEmail(getActivity(), subject, content);
                      shareDialog.dismiss();
                      AnalyticsUtils.logShare(getActivity(), product.title, "email");
                      ActivityUtils.logShare(getActivity(), product.title, "email");
                  }});
              shareDialog.show();
          }
          break;
          
      // Going home clears the activities above HomeTabActivity. Both handled cases still return
      // the result of the superclass method.
      case android.R.id.home:
          Intent intent = new Intent(getActivity(), HomeTabActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
          break;
      }

      return super.onOptionsItemSelected(item);
    } 

    /**
     * Decides where the location for the details request comes from. If the in-app permission has
     * been granted, a failure count of 1 or a stored zip code leads to the zip code path, a stale
     * fix leads to waiting for a new one, and a fresh fix leads to mode 11 at once. If the
     * permission has not been granted, dialog 8 asks for it, unless the user declined before or
     * the device check matches, in which case the zip code is used.
     */
    public final void checkLocation() {
        
        if (LocationHandler.isGpsPermissionGranted(getActivity())) {              
            // Only a failure count of exactly 1 diverts here. Dialog 35 sets the count to 1.
            if (preferences.getInt("LOCATION_COULD_NOT_DETERMINED_COUNT", 0) == 1 ||
                    ! TextUtils.isEmpty(preferences.getString("user_entered_zip", ""))){
                    
                requestZipcode();
                return;
            }
            
            if (LocationHandler.isGpsFixStale(getActivity())) {

                if (LocationProviders.isGpsOrNetworkEnabled(getActivity())) {

                    // The progress dialog gets progressCancelListener, so cancelling it stops the
                    // location request and falls back to the zip code.
                    DialogUtils.showProgress(getSherlockActivity(), 
                            handler, progressCancelListener);
                    Logger.debug(logTag, "requestLocationUpdate()"); 

                    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
                        
                        gmsLocationHelper.addObserver(locationObserver);
                        gmsLocationHelper.register(getActivity().getApplicationContext());

                    } else {
                        locationHelper.addObserver(locationObserver);
                        // A status of -1 from requestLocation makes this method undo the observer,
                        // dismiss the progress dialog and show dialog 10, whose OK button leads to
                        // the zip code.
                        int locationStatus = locationHelper.requestLocation(getActivity().getApplicationContext(), 
                    	        (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE));
                    	if (locationStatus == -1) {
                    	    removeLocationUpdates();
                    		DialogUtils.dismissProgress(handler);
                    		showDialog(10);
                    	}
                    }
                    
                } else {
                    
                    // The first time location is found off, dialog 9 offers the settings screen.
                    // When checkLocation runs again after returning from settings and location is
                    // still off, the flag is still set, so it goes straight to the zip code.
                    if (!fromSettingsScreen) {
                        showDialog(9);
                    } else {
                        requestZipcode();
                    }
                    
                }


            } else { 
                requestProductDetails((byte) 11);
            }   
            
        } else {
            
            boolean isGpsPermissionDenied = preferences.getBoolean("LOCATION_NOT_ALLOWED_BY_USER", false);
            if (!DeviceUtils.isKindleDevice() && !isGpsPermissionDenied) {
                showDialog(8);
            } else {
                // get the zipcode. 
                requestZipcode();
                
            }
        }
    }
    
    /**
     * A stored zip code leads to mode 12 at once. Without one, the zip entry screen opens with
     * request code 21, and onActivityResult continues from there.
     */
    public final void requestZipcode() {
        String userEnteredZip = AppPreferences.getPreferences(getActivity()).
            getString("user_entered_zip", "");
        if (!TextUtils.isEmpty(userEnteredZip)) {
            requestProductDetails((byte) 12);
        } else {
            Intent intent = new Intent(getActivity(), EnterZipcodeActivity.class);
            startActivityForResult(intent, 21);
        }
    }
    
    void showDialog(int dialogId)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Consumes the first press of the search key (repeat count 0) and passes every other key
        // on, so the search key does not act while one of these dialogs is showing.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });

        switch(dialogId){
        // errorMessage must be set before this case runs, because equals is called on it. When it
        // is the server connection message, which onResult sets for error type 1, the title is
        // replaced with the unable-to-connect label.
        case 13:
            if(errorMessage.equals(getResources().getString(R.string.toast_server_connection_error)))
            {
                errorTitle = getResources().getString(R.string.unable_to_connect_label);
            }
            builder.setIcon(R.drawable.icon)
            .setTitle(errorTitle)
            .setMessage(errorMessage)
            .setCancelable(false)
            .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int id)
                    {
                        dialog.dismiss();
                        // OK closes the whole screen unless keepOpenOnError is set. That flag is
                        // set for the share error, for local offers failures and for alert delete
                        // failures.
                        if (! keepOpenOnError) {
                            getActivity().finish();
                        }
                    }
                });
            break;

        case 9:
            builder.setIcon(R.drawable.renritec_dialog_logo).setTitle(" ")
                    .setMessage(getResources().getString(R.string.gps_setting_msg))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id)
                            {
                                dialog.dismiss();
                                // Setting fromSettingsScreen makes onResume run checkLocation
                                // again when the user comes back from the settings screen.
                                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                fromSettingsScreen = true;
                            }
                        })
                    .setNegativeButton(R.string.description_cancel,
                        new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which)
                                {
                                    dialog.dismiss();
                                    requestZipcode();
                                }
                            });
            break;
        case 10:
            builder.setIcon(R.drawable.renritec_dialog_logo)
                .setTitle(" ")
                .setMessage(
                    getActivity().getResources()
                        .getString(R.string.dialog_no_location_provider_found))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        
                        requestZipcode();                                                              
                    }
                });
            break;

        case 8:
            String message = getResources().getString(R.string.dialog_location_access_permission_message);
            builder.setIcon(R.drawable.renritec_dialog_logo).setTitle(" ")
            .setMessage(message).setCancelable(false)
            .setPositiveButton(getResources().getString(R.string.btn_allow), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Records the in-app permission, so the repeated checkLocation call takes the
                    // granted branch instead of showing this dialog again.
                    LocationHandler.setGpsPermissionGranted(getActivity());
                    checkLocation();
                }
            }).setNegativeButton(R.string.btn_dont_allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Storing the refusal makes later calls to checkLocation skip dialog 8 and go
                    // straight to the zip code.
                    preferences.edit().putBoolean("LOCATION_NOT_ALLOWED_BY_USER", true).commit();
                    requestZipcode();
                }
            });

            break;
        case 35:
            String enableLoc = "";
            // The message depends on whether the network location provider is enabled. When it is
            // off, the message names that case.
            if (LocationProviders.isNetworkProviderEnabled(getActivity())) {

                enableLoc = getActivity().getResources().getString(R.string.dialog_no_location_found);
            } else {
        
                enableLoc = getActivity().getResources().getString(R.string.dialog_no_location_found_wifi_disable);
            }
            builder.setIcon(R.drawable.icon)
            .setTitle(getResources().getString(R.string.dialog_no_location_found_title))
            .setMessage(enableLoc).setCancelable(false)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Whatever value is read from the preferences, 1 is stored, which makes later
                    // location checks use the zip code.
                    int locationCouldNotDetermineCount = preferences.getInt(
                        "LOCATION_COULD_NOT_DETERMINED_COUNT", 0);
                    locationCouldNotDetermineCount = 1;
                    preferences.edit().putInt("LOCATION_COULD_NOT_DETERMINED_COUNT", 
                        locationCouldNotDetermineCount).commit();
                    
                    //Get our location using the zipcode
                    requestZipcode();
                     
                }
            });
            break;
        }               

        // The builder is shown after the switch. An id with no case produces a dialog with only
        // the search-key listener set.
        builder.show();
    }

    final void removeLocationUpdates() {
        Logger.debug(logTag, "removeLocationUpdate()");
        // Availability is checked again here instead of being remembered, so this method matches
        // checkLocation's choice only while Play services availability stays the same.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
            gmsLocationHelper.deleteObserver(locationObserver);
            gmsLocationHelper.unregister();
        } else {
            locationHelper.deleteObserver(locationObserver);
            locationHelper.stopLocationUpdates((LocationManager)getActivity().
                getSystemService(Context.LOCATION_SERVICE));
        }
    }
    
    private void requestProductDetails(byte mode)
    {
      // The mode is stored before the network check, so requestLocalOffers later sends the last
      // attempted mode even if this attempt stopped at the offline dialog. keepOpenOnError is not
      // changed here, so the dialog's OK button follows the flag's current value.
      downloadMode = mode;
      if (!NetworkUtils.isNetworkAvailable(getActivity()))
      {
        errorMessage = getResources().getString(R.string.network_not_available_msg);
        errorTitle = getResources().getString(R.string.network_not_available_title);
        showDialog(13);
        return;
      }

      DialogUtils.showProgress(R.string.progress_bar_please_wait, handler, getSherlockActivity());
      requestManager.addListener(this);
      Bundle params = new Bundle();
      params.putString("productdetailtext", productText);
        params.putString("productdetailtype", productType);

      params.putByte("productdetaildownloadmode", mode);
      // Mode 6 makes successRunnable call showProductDetails, which reads the stored results from
      // ProductDetailsDao instead of from the response bundle.
      requestMode = 6;
      pendingRequestId = requestManager.requestProductDetail(params);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 22 from the zip entry screen starts the details request: mode 12 when the
        // returned zip is non-empty, mode 13 when it is empty. This path reads the returned
        // extras, so the zip screen must send data back with result 22.
        if (requestCode == 21
            && resultCode == 22) {
            String userEnteredZip = data.getStringExtra("user_entered_zip");
            if (!TextUtils.isEmpty(userEnteredZip)) {
                requestProductDetails((byte) 12);
            }
            else{                
                requestProductDetails((byte) 13);
            }
        } else if (requestCode == 29 && 
                    resultCode == 30) {
            // Set the product alert
            syncExpressPreferences();
        } 
    }
    
    /**
     * Runs on the main thread through handler and branches on requestMode. A status other than
     * "Success" or "Failure", including null, matches neither branch, and nothing in this runnable
     * runs.
     */
    private final Runnable successRunnable = new Runnable() {
        @Override
        public void run() {
            String status = responseBundle.getString("response_status");
            if ((status != null) && status.equalsIgnoreCase("Success"))
            {
                final SharedPreferences appPreferences = AppPreferences.getPreferences(getActivity());
                if (requestMode == 6)
                {
                    // showProductDetails and showLocalOffers dismiss the progress dialog
                    // themselves, which is why these two branches do not.
                    showProductDetails();
                } else if (requestMode == 7) {
                    showLocalOffers();
                } else if (requestMode == 16) {
                    DialogUtils.dismissProgress(handler);
                    if (appPreferences.getBoolean("JANRAIN_IS_EXISTING_USER", false)) {
                        syncExpressPreferences();
                    } else if (!appPreferences.getBoolean("PRODUCT_PREFERENCE_SHOWN", false)) {
                        startActivityForResult(new Intent(getActivity(), ProductPreferenceActivity.class), 29);
                    } else {
                        syncExpressPreferences();
                    }
                } else if (requestMode == 14) {
                    DialogUtils.dismissProgress(handler);
                    alertId = "";
                    alertButton.setText(getResources().getString(R.string.label_add_shopping_alert));
                } else if (requestMode == 26) {
                    DialogUtils.dismissProgress(handler);
                    // The vendors, categories and email choice returned by the server are stored
                    // in the app preferences before CreateAlertActivity opens.
                    String vendors = responseBundle.getString("vendors");
                    String categories = responseBundle.getString("categories");
                    String emailOn = responseBundle.getString("emailOn");
                    SharedPreferences.Editor editor = appPreferences.edit();
                    editor.putString("PRODUCT_IDS_SELECTED", categories);
                    editor.putString("VENDOR_IDS_SELECTED", vendors);
                    editor.putString("EMAIL_SELECTED", emailOn);
                    editor.commit();
                    launchCreateAlert();
                }
            } else if ((status != null) && status.equalsIgnoreCase("Failure")) {
                DialogUtils.dismissProgress(handler);
                String errorCode = responseBundle.getString("error_code");
                // When the response has no error_msg, the generic response error string is shown.
                String errorMsg = responseBundle.getString("error_msg", getResources().getString(R.string.toast_response_error));
                // Error code 500U sends a barcode lookup to the search screen with the scan date,
                // time, format and value, then closes this screen. The error_code extra is
                // dereferenced here, so a Failure response must carry it.
                if (errorCode.equalsIgnoreCase("500U")) {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setType("vnd.android.cursor.item/vnd.techdeals.searchdealsactivity");
                    intent.putExtra("IS_FROM_SCAN_SCREEN", true);
                    intent.putExtra("SEARCH_SCREEN_BARCODE_DATE", barcodeDate);
                    intent.putExtra("SEARCH_SCREEN_BARCODE_TIME", barcodeTime);
                    intent.putExtra("SEARCH_SCREEN_BARCODE_FORMAT", barcodeFormat);
                    intent.putExtra("SEARCH_SCREEN_BARCODE_VAL", productText);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    errorMessage = errorMsg;
                    // Failures of local offers (7) and alert delete (14) keep the screen open
                    // after OK. Any other failure closes it.
                    if (requestMode == 7) {
                        keepOpenOnError = true;
                    } else if (requestMode == 14) {
                        keepOpenOnError = true;
                    } else {
                        keepOpenOnError = false;
                    }
                    showDialog(13);
                }
            }
        }
    };
    
    /**
     * errorMessage has already been set by onResult from the error type. A local offers failure
     * replaces it with the no-local-offers message, removes the static message footer and keeps
     * the screen open. A failure of express preferences (26) still opens CreateAlertActivity, and
     * because keepOpenOnError is false, OK then closes this screen behind it.
     */
    private final Runnable failureRunnable = new Runnable() {
        @Override
        public void run() {
            DialogUtils.dismissProgress(handler);
            keepOpenOnError = false;
            if (requestMode == 7) {
                if (localOffersMessage != null) {
                    getListView().removeFooterView(localOffersMessage);
                }
                errorMessage = getResources().getString(R.string.error_msg_no_local_offers_found);
                keepOpenOnError = true;
            } else if (requestMode == 26) {
                launchCreateAlert();
            }
            errorTitle = getResources().getString(R.string.dialog_error_title);
            showDialog(13);
        }
    };

    @Override
    public final void onResult(int requestId, int status, Bundle extras)
    {
      // The id test drops results for other requests. Clearing pendingRequestId and removing the
      // listener before posting lets a runnable start a new request without its result being
      // mistaken for this one.
      if(requestId == pendingRequestId) {
        responseBundle = extras;
        requestManager.removeListener(this);
        pendingRequestId = -1;
        if (status != -1) {
            // handler was created in onCreate, so posting moves all view work onto the main
            // thread, whatever thread delivers onResult.
            handler.post(successRunnable);
        } else {
            Resources res = getResources();
            if (extras != null) {
                // Error type 2 gives the parsing message and type 1 the server connection message,
                // which also changes the dialog title. Any other type, a missing extra (-1) or
                // null extras give the generic response error.
                int errorType = extras.getInt("com.renritec.android.rest.renritec.extras.error", -1);
                if (errorType == 2) {
                    errorMessage = res.getString(R.string.toast_parsing_error);
                } else if (errorType == 1) {
                    errorMessage = res.getString(R.string.toast_server_connection_error);
                } else {
                    errorMessage = res.getString(R.string.toast_response_error);
                }
            } else {
                errorMessage = res.getString(R.string.toast_response_error);
            }
                handler.post(failureRunnable);
        }

      }

    }

    private void showProductDetails() {
        DialogUtils.dismissProgress(handler);
        // loadInBackground runs the query right away on the calling thread, which is the main
        // thread here. The fixed column indexes below must match the column order of
        // ProductDetailsDao.
        Cursor cursor = new CursorLoader(getActivity(), ProductDetailsDao.CONTENT_URI, null,
                "PRODUCT_TYPE='detail'", null, null).loadInBackground();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Only the first row is read. The flagged field is true only when column 12 equals
                // "true", ignoring case.
                cursor.moveToPosition(-1);
                product = new ProductSearchItem();
                cursor.moveToFirst();
                product.itemId = cursor.getString(11);
                product.title = cursor.getString(3);
                product.price = cursor.getString(7);
                product.sellersCount = cursor.getString(8);
                product.description = cursor.getString(6);
                product.thumbnailUrl = cursor.getString(1);
                product.adType = cursor.getString(15);
                product.bottomBarText = cursor.getString(20);
                product.bottomBarUrl = cursor.getString(19);
                product.flagged = cursor.getString(12).equalsIgnoreCase("true");
                product.imageUrl = cursor.getString(2);
                product.localOfferId = cursor.getString(13);
                product.shareUrl = cursor.getString(24);
                product.manufacturerPartNumber = cursor.getString(4);
                product.upc = cursor.getString(5);
                product.providerName = cursor.getString(21);
                Logger.debug(logTag, "populateViews()");
                if (product != null) {
                      final Resources res = getResources();
                      DeviceUtils.applyAdType(product.adType, getSherlockActivity());
                      rootScrollView.setVisibility(View.VISIBLE);
                      titleView.setText(product.title);
                      if (!TextUtils.isEmpty(product.price)) {                          
                          String formattedPrice = DeviceUtils.formatPrice(product.price);
                          // A price that formats to "$0.00" is hidden together with the minus sign
                          // next to it. An empty price leaves both views as the layout defines
                          // them.
                          if (!formattedPrice.equals("$0.00")) {
                                priceView.setText(formattedPrice);
                          } else {
                              priceView.setVisibility(View.GONE);
                              TextView minusSign = (TextView) rootView.findViewById(R.id.textView_minus_sign);
                              minusSign.setVisibility(View.GONE);
                          }
                      }

                      if (!TextUtils.isEmpty(product.description)) {
                          detailsView.setText(product.description);
                      } else {
                          detailsView.setText(res.getString(R.string.product_detail_no_desc));
                      }
                      // The count is parsed as an integer to choose the label. "3" becomes "3"
                      // followed by label_sellers, and "1" or "0" take label_seller. A non-empty
                      // count must therefore be numeric.
                      if (!TextUtils.isEmpty(product.sellersCount)) {
                          if (Integer.parseInt(product.sellersCount) > 1) {
                            sellersCountView.setText(product.sellersCount + res.getString(R.string.label_sellers));
                            } else {
                                sellersCountView.setText(product.sellersCount + res.getString(R.string.label_seller));
                            }
                          
                      }
                      if (!TextUtils.isEmpty(product.imageUrl)) {
                          
                            BitmapLoader loader = new BitmapLoader(getActivity());                            
                            loader.setPlaceholder(BitmapFactory.decodeResource(res, R.drawable.tab_background_trans));
                            int imageWidth = res.getInteger(R.integer.image_width);
                            int imageHeight = res.getInteger(R.integer.image_height);
                            loader.load(product.imageUrl, productImage, imageWidth, imageHeight);
                            
                      }
                      // Any localOfferId other than "-1" adds the clickable local offers footer.
                      // Removing the old one first keeps a second details load from leaving two
                      // footers in the list.
                      if (!product.localOfferId.equals("-1")) {
                          if (localOffersFooter != null) {
                              getListView().removeFooterView(localOffersFooter);
                          }
                          localOffersFooter = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                  .inflate(R.layout.list_header, null);
                          TextView headerTitle = (TextView) localOffersFooter.findViewById(R.id.TextView_list_header_title);
                          headerTitle.setText(getResources().getString(R.string.label_click_to_view_local_offers));
                          headerTitle.setOnClickListener(new View.OnClickListener() {
                              @Override
                              public void onClick(View v) {
                                  requestLocalOffers();
                              }
                          });
                          getListView().addFooterView(localOffersFooter);
                      }
                      if (!TextUtils.isEmpty(product.bottomBarText)) {
                          addBottomBarFooter(product.bottomBarText);
                      }
                }
                // The offers loader is started or restarted before the adapter is attached, and
                // onLoadFinished then swaps in the new cursor and sizes the list.
                initOffersLoader();
                setListAdapter(adapter);
            } else {
                product = null;
            }
            // The cursor is closed after all its columns have been copied into product, so nothing
            // reads from it afterwards.
            cursor.close();
        }
        // Only barcode scans that found a product add a scan history entry with the current date
        // and the scanned code.
        if (productType.equalsIgnoreCase("productdetailbarcode") && product != null) {
            Bundle history = new Bundle();
            history.putString("HISTORY_TITLE", product.title);
            history.putString("HISTORY_ITEM_ID", product.itemId);
            history.putString("CREATION_DATE", HistoryHelper.getCurrentDate());
            history.putString("IMAGE_URL", product.thumbnailUrl);
            history.putString("PRICE", product.price);
            history.putString("NUM_OF_SELLER", product.sellersCount);
            history.putString("SCAN_CODE", productText);
            history.putString("HISTORY_TYPE", "ProductHistory");
            HistoryHelper.addHistory(getActivity(), history);
            if (product != null) {
                Resources res = getResources();
                // The label joins each non-empty field as its label, " : ", the value and a space.
                // A product with only a UPC of 123 and a title of Lamp gives "<upc label> : 123
                // <title label> : Lamp ", with a trailing space.
                StringBuilder label = new StringBuilder("");
                if (!TextUtils.isEmpty(product.upc)) {
                    label.append(res.getString(R.string.analytics_upc));
                    label.append(" : ");
                    label.append(product.upc);
                    label.append(" ");
                }
                if (!TextUtils.isEmpty(product.manufacturerPartNumber)) {
                    label.append(res.getString(R.string.analytics_manufacturer_part_number));
                    label.append(" : ");
                    label.append(product.manufacturerPartNumber);
                    label.append(" ");
                }
                if (!TextUtils.isEmpty(product.title)) {
                    label.append(res.getString(R.string.analytics_title));
                    label.append(" : ");
                    label.append(product.title);
                    label.append(" ");
                }
                if (!TextUtils.isEmpty(product.providerName)) {
                    label.append(res.getString(R.string.analytics_provider_name));
                    label.append(" : ");
                    label.append(product.providerName);
                    label.append(" ");
                }
                Context activity = getActivity();
                HashMap<String, String> map = new HashMap<>();
                map.put(activity.getResources().getString(R.string.analytics_event_scan_bar_code), label.toString());
                AnalyticsUtils.logEvent(activity, R.string.analytics_event_scan_bar_code, map);
                Resources activityRes = getActivity().getResources();
                MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER)
                        .send(new HitBuilders.EventBuilder()
                        .setCategory(activityRes.getString(R.string.analytics_event_scan_bar_code))
                        .setAction(activityRes.getString(R.string.analytics_event_scan_bar_code))
                        .setLabel(label.toString()).build());
            }
        }
        if (productType.equalsIgnoreCase("productdetailsearch") && product != null) {
            AnalyticsUtils.logSearch(getActivity(), product.title);
            ActivityUtils.logSearch(getActivity(), product.title);
        }
    }

    private void showLocalOffers() {
        DialogUtils.dismissProgress(handler);
        // The local offers footer is removed so it cannot be tapped again, and the loader is
        // restarted so the list shows the new rows from OffersTable.
        if (localOffersFooter != null) {
            getListView().removeFooterView(localOffersFooter);
        }
        initOffersLoader();
        if (localOffersMessage != null) {
            getListView().removeFooterView(localOffersMessage);
        }
        // The static message is added only when at least one offer has priority 'z'. The query
        // runs at once on the main thread, just like the details query.
        Cursor cursor = new CursorLoader(getActivity(), OffersTable.CONTENT_URI, null,
                "OFFERS_PRIORITY='z'", null, null).loadInBackground();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                localOffersMessage = new CustomTextView(getActivity());
                localOffersMessage.setBackgroundColor(getResources().getColor(android.R.color.white));
                localOffersMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        getResources().getInteger(R.integer.text_size_local_offer_static_msg));
                Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/DroidSans.ttf");
                localOffersMessage.setTypeface(typeface, Typeface.NORMAL);
                localOffersMessage.setPadding(5, 0, 5, 0);
                localOffersMessage.setText(getResources().getString(R.string.label_local_offer_milo_static_text));
                localOffersMessage.setTextColor(getResources().getColor(R.color.color_gray));
                // Setting a null click listener still makes the view clickable, so taps on the
                // message are taken by the view itself and do not reach onListItemClick.
                localOffersMessage.setOnClickListener(null);
                getListView().addFooterView(localOffersMessage);
            }
            cursor.close();
        }
        // The bottom bar footer is re-added so that it comes after the message footer.
        // addBottomBarFooter removes the previous one first. This step dereferences product, so it
        // relies on a loaded product.
        if (!TextUtils.isEmpty(product.bottomBarText)) {
            addBottomBarFooter(product.bottomBarText);
        }
    }

    private void launchCreateAlert() {
        // The alert type is always "Product". Product fields are added only when product is
        // loaded, so without a product the alert screen gets just the type.
        Intent intent = new Intent(getActivity(), CreateAlertActivity.class);
        intent.putExtra("com.renritec.android.rest.ui.alerttype", "Product");
        if (product != null) {
            intent.putExtra("com.renritec.android.rest.ui.keyword", product.title);
            intent.putExtra("com.renritec.android.rest.ui.targetprice", product.price);
            intent.putExtra("com.renritec.android.rest.ui.imageurl", product.thumbnailUrl);
            intent.putExtra("com.renritec.android.rest.ui.manupartnum", product.manufacturerPartNumber);
            intent.putExtra("com.renritec.android.rest.ui.upc", product.upc);
        }
        // The activity is started through getActivity, not the fragment, so no result comes back
        // to onActivityResult.
        getActivity().startActivity(intent);
    }

    private void requestLocalOffers() {
        // Unlike requestProductDetails, the offline path here resets keepOpenOnError to false, so
        // OK on this dialog closes the screen.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            errorMessage = getResources().getString(R.string.network_not_available_msg);
            errorTitle = getResources().getString(R.string.network_not_available_title);
            keepOpenOnError = false;
            showDialog(13);
        } else {
            DialogUtils.showProgress(R.string.progress_bar_please_wait, handler, getSherlockActivity());
            requestManager.addListener(this);
            Bundle params = new Bundle();
            // The request reuses downloadMode from the last details request, together with the
            // product's localOfferId.
            params.putByte("productdetaildownloadmode", downloadMode);
            params.putString("productdetaillocalofferid", product.localOfferId);
            requestMode = 7;
            pendingRequestId = requestManager.requestLocalOffers(params);
        }
    }
    
    final void initOffersLoader() {
        // getLoaderManager needs the fragment to be attached, so the method does nothing while it
        // is detached.
        if (! isAdded()) {
            return;
        }
        // An existing loader 5 is restarted so that it queries again after new offers are stored.
        // On the first call it is created with initLoader.
        Loader offersLoader = getLoaderManager().getLoader(5);
        if (offersLoader != null) {
            getLoaderManager().restartLoader(5, null, this);
        } else {
            getLoaderManager().initLoader(5, null, this);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Footer rows added without a data object return null from getItem, so this early return
        // also covers taps on them.
        Cursor c = (Cursor) getListAdapter().getItem(position);
        if (c == null || (c.getCount() == 0))
        {
            return;
        }
        
        // Column 32 holds the offer type. Type "a" opens deal details, "b" opens the buy link, and
        // "z", ignoring case, opens the store location. Other values do nothing.
        String offersType = c.getString(32);
        
        
        if (offersType.equals("a"))
        {
          Intent currentIntent = new Intent("android.intent.action.VIEW");

          currentIntent.putExtra("deal_buy_url", c.getString(18));
          currentIntent.putExtra("deal_icon_url", c.getString(19));
          currentIntent.putExtra("deal_shipping_info", c.getString(20));
          currentIntent.putExtra("deal_category_name", c.getString(24));
          currentIntent.putExtra("deal_description", c.getString(27));
          currentIntent.putExtra("deal_sale_price", c.getString(26));
          currentIntent.putExtra("deal_publish_date", c.getString(23));
          currentIntent.putExtra("deal_title", c.getString(14));
          currentIntent.putExtra("deal_expiration", c.getString(22));
          currentIntent.setType("vnd.android.cursor.item/vnd.techdeals.dealsdetailactivity");
          startActivity(currentIntent);
            
        } else if(offersType.equals("b")) {
            adapter.setSelectedPosition(position);
            
            String buyUrl = c.getString(11);           
            if (!TextUtils.isEmpty(buyUrl) && buyUrl != null) {
                String browserUrl = buyUrl;
                if (!browserUrl.startsWith("http://") && !browserUrl.startsWith("https://")) {
                    browserUrl = "http://" + browserUrl;
                }
                
                if(browserUrl.contains(".pdf"))
                    browserUrl = "https://docs.google.com/gview?embedded=true&url="+Uri.encode(browserUrl);
                // Any exception from starting the browser, such as no activity being able to
                // handle the URL, is logged and swallowed.
                try{
                Intent webBrowserIntent = new Intent(android.content.Intent.ACTION_VIEW, 
                        Uri.parse(browserUrl));
                startActivity(webBrowserIntent);
                }
                catch (Exception e) {
                    Logger.debug(logTag, "ShowWebBrowser()", e);
                }
            }
            
            // The buy-click event is logged even when buyUrl is empty and no browser was opened.
            Context activity = getActivity();
            HashMap<String, String> map = new HashMap<>();
            map.put(activity.getResources().getString(R.string.analytics_event_product_detail_buy_button_clicked), buyUrl);
            AnalyticsUtils.logEvent(activity,
                R.string.analytics_event_product_detail_buy_button_clicked,
                map);
            Resources res = getActivity().getResources();
            MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER)
                    .send(new HitBuilders.EventBuilder()
                    .setCategory(res.getString(R.string.analytics_event_product_detail_buy_button_clicked))
                    .setAction(res.getString(R.string.analytics_event_product_detail_buy_button_clicked))
                    .setLabel(buyUrl).build());
            
            
        } else if(offersType.equalsIgnoreCase("z")) {
            
            Intent currentIntent = new Intent("android.intent.action.VIEW");
            currentIntent.putExtra("store_id", c.getString(29));
            currentIntent.putExtra("store_name", c.getString(31));
            currentIntent.putExtra("store_icon", c.getString(30));
            adapter.setSelectedPosition(position);
            currentIntent.setType("vnd.android.cursor.item/vnd.techdeals.store_location_activity");
            startActivity(currentIntent);
        }
        
    }

    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Logger.debug(logTag, "  onCreateLoader()");
        Loader<Cursor> loader = null;
        switch(id){
        // Loader 5 returns every row of OffersTable, sorted by OFFERS_PRIORITY and then
        // LO_QUALITY. Any other id returns null.
        case 5:
            loader = new CursorLoader(getActivity(), 
                OffersTable.CONTENT_URI, 
                null, null, null, "OFFERS_PRIORITY,LO_QUALITY");
            break;
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Logger.debug(logTag, "  onLoaderReset()");
        // A null cursor means the adapter no longer refers to the loader's cursor once the loader
        // releases it.
        adapter.swapCursor(null);
    }

    private void addBottomBarFooter(String bottomBarText) {
        if (footerView != null) {
            getListView().removeFooterView(footerView);
        }
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.list_header, null);
        footerView.setBackgroundColor(getResources().getColor(R.color.color_dark_gray));
        TextView listHeaderTitle = (TextView) footerView.findViewById(R.id.TextView_list_header_title);
        // Large tablets center the text with vertical padding of 20. Other tablets use wide side
        // padding of 50, and phones use 10.
        if (DeviceUtils.isTablet(getActivity())) {
            if (DeviceUtils.isLargeTablet()) {
                listHeaderTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                listHeaderTitle.setPadding(0, 20, 0, 20);
            } else {
                listHeaderTitle.setPadding(50, 5, 50, 5);
            }
        } else {
            listHeaderTitle.setPadding(10, 5, 10, 5);
        }
        listHeaderTitle.setText(bottomBarText);
        listHeaderTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing when no product is loaded or it has no bottomBarUrl, so the
                // analytics below always have a URL.
                if (product == null || TextUtils.isEmpty(product.bottomBarUrl)) {
                    return;
                }
                
                String bottomBarUrl = product.bottomBarUrl;
                if (!TextUtils.isEmpty(bottomBarUrl)) {
                    Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);
                    intent.putExtra("show_bottom_bar", true);
                    intent.putExtra("web_url", bottomBarUrl);
                    String screenTitle = null;
                    // screenTitle is always null at this point, so the web screen's title extra is
                    // always "".
                    screenTitle = TextUtils.isEmpty(screenTitle) ? "" : screenTitle.trim();
                    intent.putExtra("title", screenTitle);
                    startActivity(intent);
                }
                Context activity = getActivity();
                String url = product.bottomBarUrl;
                HashMap<String, String> map = new HashMap<>();
                map.put(activity.getResources().getString(
                    R.string.analytics_event_product_detail_bottombar_clicked), url);
                AnalyticsUtils.logEvent(activity,
                    R.string.analytics_event_product_detail_bottombar_clicked,
                    map);
                Resources res = getActivity().getResources();
                MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER)
                        .send(new HitBuilders.EventBuilder()
                        .setCategory(res.getString(R.string.analytics_event_product_detail_bottombar_clicked))
                        .setAction(res.getString(R.string.analytics_event_product_detail_bottombar_clicked))
                        .setLabel(product.bottomBarUrl).build());
            }
        });
        getListView().addFooterView(footerView);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // onLoadFinished measures rows against the list's current width. Restarting the loader
        // after a configuration change re-measures the rows for the new width.
        initOffersLoader();
    }
    
    @Override
    public void onDestroy() {
        // The ad is destroyed before the superclass call. Afterwards, drawables under the details
        // root are unbound and a garbage collection is requested.
        if (adView != null)
        {
            adView.destroy();
        }
        super.onDestroy();
        if (rootView != null) {
            View productDetails = rootView.findViewById(R.id.root_view_product_details_screen);
            DeviceUtils.unbindDrawables(productDetails);
            System.gc();
        }
        
    }

    /**
     * Signs the alert flow into the express preferences request (requestMode 26, worker mode 2).
     * Success stores the returned preferences and opens CreateAlertActivity, and failure opens it
     * too after showing the error. The progress dialog is shown only if none is already up.
     */
    final void syncExpressPreferences() {
        
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            errorMessage = getResources().getString(R.string.network_not_available_msg);
            errorTitle = getResources().getString(R.string.network_not_available_title);
            showDialog(13);
            return;
        }
        
        if (!DialogUtils.isProgressShowing()) {
            DialogUtils.showProgress(R.string.progress_bar_downloading_deals_server, 
            handler, getSherlockActivity());
        }
        Bundle params = new Bundle();
        params.putByte("expresspreferencesworkermode", 
            (byte) 2);
        requestMode = 26;
        requestManager.addListener(this);
        pendingRequestId = requestManager.requestExpressPreferences(params);
                 
    }
    
    /**
     * Ends the screen. When an interstitial ad can be shown, the activity stays open until
     * adListener's onAdClosed finishes it; in every other case it finishes at once.
     */
    public final void showInterstitialAndFinish() {
        if (productType.equalsIgnoreCase("productdetailbarcode")) {
            SharedPreferences appPreferences = AppPreferences.getPreferences(getActivity());
            // The count read here is the one onCreate already incremented, and the conditions
            // match the ones under which onCreate loaded the ad. With a multiple of 2 and the ad
            // already shown once, a loaded ad shows on launches 2, 4, 6 and so on.
            int scanDetailLaunchCount = appPreferences.getInt("SCAN_DETAIL_LAUNCH_COUNT", 0);
            boolean isInterstitialAdShowed = appPreferences.getBoolean("IS_INTERSTITIAL_SHOWED_ONCE", false);
            String showInterstitialAd = AppProperties.getProperty("interstitialScan", getActivity());
            String multipleCount = AppProperties.getProperty("interstitialScanMultiple", getActivity());
            int multiplyNumberBy;
            try {
                multiplyNumberBy = Integer.parseInt(multipleCount);
            } catch (NumberFormatException nfe) {
                Logger.debug(logTag, "Invalid input " + multipleCount);
                if (getActivity() != null) {
                    getActivity().finish();
                }
                return;
            }

            if (showInterstitialAd != null && showInterstitialAd.equalsIgnoreCase("true")) {

                // An ad that has not finished loading is skipped, and the screen closes without
                // waiting for it.
                if (interstitialAd.isLoaded()) {
                    if (!isInterstitialAdShowed || scanDetailLaunchCount % multiplyNumberBy == 0) {
                        interstitialAd.show();
                        // Once the flag is stored, only launches whose count is a multiple of the
                        // configured number show the ad.
                        appPreferences.edit().putBoolean("IS_INTERSTITIAL_SHOWED_ONCE", true).commit();

                        AnalyticsUtils.logEvent(getActivity(),
                                R.string.analytics_interstitial_ad_scan);
                        ActivityUtils.logEvent(getActivity(),
                                R.string.analytics_interstitial_ad_scan);
                    } else if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else if (getActivity() != null) {
                    getActivity().finish();
                }
            } else if (getActivity() != null) {
                getActivity().finish();
            }
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }
    /**
     * Manages the bottom banner. On load it clears the container, adds the current adView and
     * shows the container. On failure it hides the container. Errors while adding the view are
     * logged and not rethrown.
     */
    private AdListener adListener = new AdListener()
    {
      @Override
      public void onAdLoaded() {

        try {
            if (bottomAdContainer != null) {
                if(bottomAdContainer.getChildCount() !=0){
                    bottomAdContainer.removeAllViews();
                }
                bottomAdContainer.addView(adView);
                bottomAdContainer.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.error("ProductDetailFragment","Error is"+e);
        }

      }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            if(bottomAdContainer !=null) {
                bottomAdContainer.setVisibility(View.GONE);
            }

        }
    };

    private void showZoomDialog(int type) {
        // Any fragment already tagged "dialog" is removed in the same transaction, so only one
        // zoom dialog exists at a time. Adding the transaction to the back stack lets Back pop it.
        // The product passed in is null when no details were loaded.
        FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getSherlockActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = ZoomDialogFragment.newInstance(product, type);
        newFragment.show(ft, "dialog");
    }
}
