/*
 * Shows twelve product category tiles the user can toggle, loads each tile's picture through a
 * bitmap loader, and asks the request manager for the user's saved preferences. onCreateView
 * starts the request and records its id; onResult matches that id and posts either the success or
 * the failure task to the handler, and those tasks read and write the package-visible fields of
 * this fragment. Index i links categoryImages, productImages, progressBars, productCategoryIds and
 * categoryImageUrls, so these arrays must keep the same length and order. The Done button and the
 * Skip menu item both open the vendor screen with request code 29, and its result finishes the
 * host activity.
 */
package com.renritec.android.rest.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renritec.android.R;
import com.renritec.android.rest.data.requestmanager.RequestListener;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.ui.phone.VendorPreferenceActivity;
import com.renritec.android.rest.util.ActivityUtils;
import com.renritec.android.rest.util.AnalyticsUtils;
import com.renritec.android.rest.util.BitmapLoader;
import com.renritec.android.rest.util.DeviceUtils;
import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.rest.util.MainApplication;
import com.renritec.android.rest.util.NetworkUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Observable;
import java.util.Observer;

public class ProductPreferencesFragment extends SherlockFragment implements View.OnClickListener, RequestListener, Observer  {

    /**
     * Written by the success task from the response's emailOn value and also stored under
     * EMAIL_SELECTED; being static, one value is shared by every instance.
     */
    public static String emailOn = "0";
    private ViewGroup rootView;
    private ImageView[] categoryImages;
    /**
     * The visibility of productImages[i] is the selection state of tile i: when Done is pressed
     * VISIBLE counts as selected and anything else as not selected.
     */
    ImageView[] productImages;
    /**
     * One spinner per tile, hidden by ImageLoadedTask once the picture with the same index reports
     * loaded, or all together by dismissProgressBars.
     */
    ProgressBar[] progressBars;
    private BitmapLoader imageLoader;
    SharedPreferences preferences;
    private Button doneButton;
    private RequestManager requestManager;
    /**
     * -1 means no request is outstanding; onPause also reads it to decide whether to stop
     * listening to the request manager.
     */
    private int pendingRequestId = -1;
    /**
     * Created in onCreate, so posts run on the thread that ran onCreate; the result tasks and the
     * progress dialog calls go through it.
     */
    Handler handler;
    static byte requestMode;
    /**
     * Must be non-null when showErrorDialog runs, since that method calls equals on it;
     * onCreateView, onResult and the success task set it before the dialog is shown.
     */
    String errorMessage;
    /**
     * Optional title for showErrorDialog, which falls back to a blank title when this is empty and
     * clears it after each dialog.
     */
    String errorTitle;
    /**
     * The data bundle from the matched onResult callback, read later by the success task on the
     * handler's thread.
     */
    Bundle responseBundle;
    private FrameLayout frameLayout10;
    private FrameLayout frameLayout11;
    private FrameLayout frameLayout12;
    /**
     * Static and shared: the success task overwrites it with the response's vendors value and
     * stores the same value under VENDOR_IDS_SELECTED.
     */
    public static String vendorIds = "";
    /**
     * Category ids in tile order; the id at index i is saved when productImages[i] is selected on
     * Done, and the success task checks each one against the returned categories.
     */
    public static String[] productCategoryIds;
    static {
        vendorIds = "";
        productCategoryIds = new String[]{"104", "107",  "102", "2101",  "2300",
                "2306", "2304", "2314", "2307", "702",  "2202", "2207"};
    }
    /**
     * Picture URL for tile i; the loader reports the same string back through update, which is how
     * ImageLoadedTask finds the spinner to hide.
     */
    String[] categoryImageUrls = {
            "https://www.deals-catalog.example/i/categories/items_phone.png",
            "https://www.deals-catalog.example/i/categories/items_laptop.png",
            "https://www.deals-catalog.example/i/categories/items_tablet.png",
            "https://www.deals-catalog.example/i/categories/items_tv.png",
            "https://www.deals-catalog.example/i/categories/items_apparel.png",
            "https://www.deals-catalog.example/i/categories/items_shoes.png",
            "https://www.deals-catalog.example/i/categories/items_appliances.png",
            "https://www.deals-catalog.example/i/categories/items_makeup.png",
            "https://www.deals-catalog.example/i/categories/items_sportsgear.png",
            "https://www.deals-catalog.example/i/categories/items_camera.png",
            "https://www.deals-catalog.example/i/categories/items_ps4.png",
            "https://www.deals-catalog.example/i/categories/items_xbox.png"
    };

    /**
     * Both tasks hold this fragment and are reused for every post from onResult.
     */
    private final Runnable responseSuccessTask = new ProductPreferencesSuccessTask(this);

    private final Runnable responseFailureTask = new ProductPreferencesFailureTask(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        requestManager = RequestManager.getInstance(getActivity());
        // Twelve slots each, matching productCategoryIds and categoryImageUrls; onCreateView fills
        // them from the layout.
        productImages = new ImageView[12];
        categoryImages = new ImageView[12];
        progressBars = new ProgressBar[12];
    }

    /**
     * A configuration change hides every spinner, whether or not its picture has finished loading.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dismissProgressBars();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets onCreateOptionsMenu add the Skip item.
        setHasOptionsMenu(true);
        // Inflate the root layout
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_product_preferences, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        String title = getResources().getString(R.string.product_preferences_title);
        DeviceUtils.setActionBarTitle(title, getSherlockActivity());
        // Each lookup expects the layout to define the id; a null slot would make the listener
        // binding below throw.
        productImages[0] = (ImageView) rootView.findViewById(R.id.imageView_product_preferences_1);
        productImages[1] = (ImageView) rootView.findViewById(R.id.imageView_product_preferences_2);
        productImages[2] = (ImageView) rootView.findViewById(R.id.imageView_product_preferences_3);
        productImages[3] = (ImageView) rootView.findViewById(R.id.imageView_product_preferences_4);
        productImages[4] = (ImageView) rootView.findViewById(R.id.imageView_product_preferences_5);
        productImages[5] = (ImageView) rootView.findViewById(R.id.imageView_product_preferences_6);
        productImages[6] = (ImageView) rootView.findViewById(R.id.imageView_product_preferences_7);
        productImages[7] = (ImageView) rootView.findViewById(R.id.imageView_product_preferences_8);
        productImages[8] = (ImageView) rootView.findViewById(R.id.imageView_product_preferences_9);
        productImages[9] = (ImageView) rootView.findViewById(R.id.imageView_product_preferences_10);
        productImages[10] = (ImageView) rootView.findViewById(R.id.imageView_product_preferences_11);
        productImages[11] = (ImageView) rootView.findViewById(R.id.imageView_product_preferences_12);

        categoryImages[0] = (ImageView) rootView.findViewById(R.id.imageView_category_1);
        categoryImages[1] = (ImageView) rootView.findViewById(R.id.imageView_category_2);
        categoryImages[2] = (ImageView) rootView.findViewById(R.id.imageView_category_3);
        categoryImages[3] = (ImageView) rootView.findViewById(R.id.imageView_category_4);
        categoryImages[4] = (ImageView) rootView.findViewById(R.id.imageView_category_5);
        categoryImages[5] = (ImageView) rootView.findViewById(R.id.imageView_category_6);
        categoryImages[6] = (ImageView) rootView.findViewById(R.id.imageView_category_7);
        categoryImages[7] = (ImageView) rootView.findViewById(R.id.imageView_category_8);
        categoryImages[8] = (ImageView) rootView.findViewById(R.id.imageView_category_9);
        categoryImages[9] = (ImageView) rootView.findViewById(R.id.imageView_category_10);
        categoryImages[10] = (ImageView) rootView.findViewById(R.id.imageView_category_11);
        categoryImages[11] = (ImageView) rootView.findViewById(R.id.imageView_category_12);

        progressBars[0] = (ProgressBar) rootView.findViewById(R.id.progress_bar_1);
        progressBars[1] = (ProgressBar) rootView.findViewById(R.id.progress_bar_2);
        progressBars[2] = (ProgressBar) rootView.findViewById(R.id.progress_bar_3);
        progressBars[3] = (ProgressBar) rootView.findViewById(R.id.progress_bar_4);
        progressBars[4] = (ProgressBar) rootView.findViewById(R.id.progress_bar_5);
        progressBars[5] = (ProgressBar) rootView.findViewById(R.id.progress_bar_6);
        progressBars[6] = (ProgressBar) rootView.findViewById(R.id.progress_bar_7);
        progressBars[7] = (ProgressBar) rootView.findViewById(R.id.progress_bar_8);
        progressBars[8] = (ProgressBar) rootView.findViewById(R.id.progress_bar_9);
        progressBars[9] = (ProgressBar) rootView.findViewById(R.id.progress_bar_10);
        progressBars[10] = (ProgressBar) rootView.findViewById(R.id.progress_bar_11);
        progressBars[11] = (ProgressBar) rootView.findViewById(R.id.progress_bar_12);

		doneButton = (Button) rootView.findViewById(R.id.button_done);

        frameLayout10 = (FrameLayout) rootView.findViewById(R.id.frame_layout_10);
        frameLayout11 = (FrameLayout) rootView.findViewById(R.id.frame_layout_11);
        frameLayout12 = (FrameLayout) rootView.findViewById(R.id.frame_layout_12);

        // The category image and the product image of a tile both route to onClick, which toggles
        // the same selection for either.
        bindProductClickListeners();
        bindCategoryClickListeners();

        doneButton.setOnClickListener(this);

        // Without a network no request is made and only the error dialog is shown, so
        // pendingRequestId stays -1.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            errorMessage = getResources().getString(R.string.network_not_available_msg);
            errorTitle  = getResources().getString(R.string.network_not_available_title);
            showErrorDialog();
        } else {
            // Avoids stacking a second progress dialog when one is already up.
            if (!DialogUtils.isProgressShowing()) {
                DialogUtils.showProgress(R.string.progress_bar_downloading_deals_server, handler, getSherlockActivity());
            }

            Bundle args = new Bundle();
            args.putByte("expresspreferencesworkermode", (byte) 2);
            // The success task applies the response only while requestMode is 26. Since the field
            // is static, another instance can change it.
            requestMode = 26;
            // The listener is registered before the request starts, and the returned id is what
            // onResult compares against.
            requestManager.addListener(this);
            pendingRequestId = requestManager.requestExpressPreferences(args);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // rootView is null when onCreateView never ran, so nothing is released in that case.
        if (rootView != null) {
            DeviceUtils.releaseView(rootView.findViewById(R.id.root_view_product_preferences));
            // System.gc only asks the runtime to collect; it does not guarantee the released views
            // are freed now.
            System.gc();
        }
    }
		
	@Override
	public void onPause() {
			super.onPause();
			// The progress dialog is closed on pause; if it is then gone and a request is still
			// pending, this fragment stops listening, so onResult is not called for it afterwards.
			DialogUtils.dismissProgress(handler);
			if (!DialogUtils.isProgressShowing()) {
			    if (pendingRequestId != -1) {
				    requestManager.removeListener(this);
			    }
		    }
	}

    @Override
    public void onResume() {
        super.onResume();

        // Each resume makes the last three frames and the spinners at indexes 9 to 11 visible
        // again, even if those pictures had already loaded.
        frameLayout10.setVisibility(View.VISIBLE);
        frameLayout11.setVisibility(View.VISIBLE);
        frameLayout12.setVisibility(View.VISIBLE);

        progressBars[9].setVisibility(View.VISIBLE);
        progressBars[10].setVisibility(View.VISIBLE);
        progressBars[11].setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // preferences is first assigned here, and both the Done handler and the success task write
        // through it.
        preferences = getActivity().getSharedPreferences(getActivity().getResources()
                .getString(R.string.preferences_name), Context.MODE_PRIVATE);
        // Records that this screen has been shown, with commit writing it synchronously.
        preferences.edit().putBoolean("PRODUCT_PREFERENCE_SHOWN", true).commit();

        this.imageLoader = new BitmapLoader(getActivity());

        Resources r = getResources();
        int widthRaw = r.getInteger(R.integer.image_width_product_preferences);
        int heightRaw = r.getInteger(R.integer.image_height_product_preferences);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The layout sizes are in dp and become pixels for the loader; for example 80 dp on a
        // density of 1.5 gives 120 px, with any fraction dropped by the int cast.
        int bitmapHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                heightRaw, dm);
        int bitmapWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                widthRaw, dm);

        // The observer is added before any load starts, so every finished URL reaches update.
        imageLoader.addObserver(this);
        // Each URL is loaded into the category image with the same index, at the pixel size
        // computed above.
        for (int i = 0; i < categoryImageUrls.length; i++) {
            imageLoader.load(categoryImageUrls[i] ,categoryImages[i], bitmapWidth, bitmapHeight);
        }
        /**
         * analytics code
         */
        AnalyticsUtils.trackEvent(getActivity(), R.string.analytics_event_express_prefrences_clicked);
        ActivityUtils.onActivityCreated(getActivity());
    }

    private void bindProductClickListeners() {
        for (int i = 0; i < productImages.length; i++) {
            productImages[i].setOnClickListener(this);
        }
    }

    private void bindCategoryClickListeners() {
        for (int i = 0; i < categoryImages.length; i++) {
            categoryImages[i].setOnClickListener(this);
        }
    }

    /**
     * Tapping either image of a tile flips productImages at that tile's index between VISIBLE and
     * INVISIBLE, so a second tap undoes the first.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageView_category_1:
            case R.id.imageView_product_preferences_1:
                if (productImages[0].getVisibility() == View.INVISIBLE) {
                    productImages[0].setVisibility(View.VISIBLE);
                } else {
                    productImages[0].setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.imageView_category_2:
            case R.id.imageView_product_preferences_2:
                if (productImages[1].getVisibility() == View.INVISIBLE) {
                    productImages[1].setVisibility(View.VISIBLE);
                } else {
                    productImages[1].setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.imageView_category_3:
            case R.id.imageView_product_preferences_3:
                if (productImages[2].getVisibility() == View.INVISIBLE) {
                    productImages[2].setVisibility(View.VISIBLE);
                } else {
                    productImages[2].setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.imageView_category_4:
            case R.id.imageView_product_preferences_4:
                if (productImages[3].getVisibility() == View.INVISIBLE) {
                    productImages[3].setVisibility(View.VISIBLE);
                } else {
                    productImages[3].setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.imageView_category_5:
            case R.id.imageView_product_preferences_5:
                if (productImages[4].getVisibility() == View.INVISIBLE) {
                    productImages[4].setVisibility(View.VISIBLE);
                } else {
                    productImages[4].setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.imageView_category_6:
            case R.id.imageView_product_preferences_6:
                if (productImages[5].getVisibility() == View.INVISIBLE) {
                    productImages[5].setVisibility(View.VISIBLE);
                } else {
                    productImages[5].setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.imageView_category_7:
            case R.id.imageView_product_preferences_7:
                if (productImages[6].getVisibility() == View.INVISIBLE) {
                    productImages[6].setVisibility(View.VISIBLE);
                } else {
                    productImages[6].setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.imageView_category_8:
            case R.id.imageView_product_preferences_8:
                if (productImages[7].getVisibility() == View.INVISIBLE) {
                    productImages[7].setVisibility(View.VISIBLE);
                } else {
                    productImages[7].setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.imageView_category_9:
            case R.id.imageView_product_preferences_9:
                if (productImages[8].getVisibility() == View.INVISIBLE) {
                    productImages[8].setVisibility(View.VISIBLE);
                } else {
                    productImages[8].setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.imageView_category_10:
            case R.id.imageView_product_preferences_10:
                if (productImages[9].getVisibility() == View.INVISIBLE) {
                    productImages[9].setVisibility(View.VISIBLE);
                } else {
                    productImages[9].setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.imageView_category_11:
            case R.id.imageView_product_preferences_11:
                if (productImages[10].getVisibility() == View.INVISIBLE) {
                    productImages[10].setVisibility(View.VISIBLE);
                } else {
                    productImages[10].setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.imageView_category_12:
            case R.id.imageView_product_preferences_12:
                if (productImages[11].getVisibility() == View.INVISIBLE) {
                    productImages[11].setVisibility(View.VISIBLE);
                } else {
                    productImages[11].setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.button_done:
                // Done collects the ids of tiles whose product image is VISIBLE, each followed by
                // a comma.
                StringBuilder selectedCategoryIds = new StringBuilder();
                StringBuilder unselectedCategoryIds = new StringBuilder();
                for (int i = 0; i < productImages.length; i++) {
                    if (productImages[i].getVisibility() == View.VISIBLE) {
                        selectedCategoryIds.append(productCategoryIds[i]).append(",");
                    } else {
                        unselectedCategoryIds.append(productCategoryIds[i]).append(",");
                    }
                }
                // The trailing comma is dropped: with tiles 0 and 2 selected the builder holds
                // "104,102," and "104,102" is stored; with none selected an empty string is
                // stored.
                String finalProductIdsString = "";
                if (selectedCategoryIds.length() > 0) {
                    finalProductIdsString = selectedCategoryIds.substring(0,
                            selectedCategoryIds.length() - 1);
                }
                // commit writes synchronously, so the selection is saved before the vendor screen
                // is started below.
                preferences.edit().putString("PRODUCT_IDS_SELECTED", finalProductIdsString).commit();

                // The tracker event and the tracked analytics event are sent only when no login id
                // is stored in the preferences.
                if (preferences.getString("JANRAIN_LOGIN_ID", null)== null) {
                    Resources sourceResources = getSherlockActivity().getResources();
                    Tracker t = MainApplication.instance.getTracker(
                            MainApplication.TrackerName.APP_TRACKER);
                    // Send an analytics event for the product selection
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory(sourceResources.getString(
                                    R.string.analytics_product_clicked))
                            .setAction(sourceResources.getString(
                                    R.string.analytics_product_clicked))
                            .build());
                    AnalyticsUtils.trackEvent(getSherlockActivity(), R.string.analytics_product_clicked);
                }

                // Spinners are hidden before the vendor screen opens; onActivityResult acts only
                // on request code 29.
                dismissProgressBars();
                Intent intent = new Intent(getActivity(), VendorPreferenceActivity.class);
                startActivityForResult(intent, 29);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the spinners by posting HideProgressTask to the activity's UI thread, so it can be
     * called off that thread; an exception while posting is logged, not thrown.
     */
    private void dismissProgressBars() {
        for (int i = 0; i < progressBars.length; i++) {
            try {
                getSherlockActivity().runOnUiThread(new ProductPreferencesHideProgressTask(this));
            } catch (Exception ex) {
                Logger.error("ProductPreferences", "dismissBitmapProgressBarsIfLoading()", ex);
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
            // Skip opens the same vendor screen with the same request code, adding an extra that
            // marks the product step as skipped; the stored product selection is left as it was.
            case R.id.menu_skip:
                Intent intent2 = new Intent(getActivity(), VendorPreferenceActivity.class);
                intent2.putExtra("KEY_NAME_PRODUCT_PREF_SKIPPED", true);
                dismissProgressBars();
                startActivityForResult(intent2, 29);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResult(int requestId, int resultCode, Bundle data) {
        // Only a callback whose requestId equals pendingRequestId is handled. Resetting the id to
        // -1 makes later callbacks fall through.
        if (requestId == pendingRequestId) {
            responseBundle = data;
            requestManager.removeListener(this);
            pendingRequestId = -1;
            // A resultCode of -1 takes the failure path, and any other value is treated as
            // success.
            if (resultCode != -1) {
                // Both outcomes go through the handler, so the tasks run on the handler's thread
                // rather than on the thread that delivered the callback.
                handler.post(responseSuccessTask);
            } else {
                // With no bundle the generic response error is used; otherwise the error extra,
                // read with -1 when absent, picks the text: 2 gives the parsing error, 1 the
                // server connection error, and any other value the generic one.
                String message;
                if (data != null) {
                    int errorType = data.getInt(
                        "com.renritec.android.rest.renritec.extras.error",
                        -1
                    );
                    if (errorType == 2) {
                        message = getResources().getString(
                            R.string.toast_parsing_error
                        );
                    } else if (errorType == 1) {
                        message = getResources().getString(
                            R.string.toast_server_connection_error
                        );
                    } else {
                        message = getResources().getString(R.string.toast_response_error);
                    }
                } else {
                    message = getResources().getString(R.string.toast_response_error);
                }
                // errorMessage is set before the post, so the failure task finds it non-empty and
                // shows the dialog.
                errorMessage = message;
                handler.post(responseFailureTask);
            }
        }
    }

    /**
     * Builds and shows a non-cancelable alert from errorMessage and errorTitle; its key listener
     * consumes the search key and a long menu press, and OK only dismisses it.
     */
    final void showErrorDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder (getActivity());
        dialogBuilder.setOnKeyListener(new ProductPreferencesKeyListener(this));
        // An empty title gets the logo icon and a single-space title; any other title gets the app
        // icon with that title.
        if (TextUtils.isEmpty(errorTitle)) {
            dialogBuilder.setIcon(R.drawable.renritec_dialog_logo).setTitle(" ");
        } else {
            dialogBuilder.setIcon(R.drawable.icon).setTitle(errorTitle);
        }
        // The server connection message always replaces the title with the unable-to-connect
        // label, even after the failure task set the generic error title.
        if (errorMessage.equals(getResources().getString(R.string.toast_server_connection_error))) {
            errorTitle = getResources().getString(R.string.unable_to_connect_label);
            dialogBuilder.setTitle(errorTitle);
        }
        dialogBuilder.setMessage(errorMessage);
        dialogBuilder.setCancelable(false).setPositiveButton(android.R.string.ok,
                new ProductPreferencesOkListener(this)).show();
        // Cleared after showing, so the next dialog opened without a title set falls back to the
        // blank one.
        errorTitle = null;
    }

    /**
     * The loader passes the finished URL as data; it is cast to String and matched on the UI
     * thread by ImageLoadedTask, and an exception while posting, such as having no attached
     * activity, is logged and ignored.
     */
    @Override
    public void update(Observable observable, final Object data) {
        final String responseUrl = (String) data;
        try {
            getSherlockActivity().runOnUiThread(new ProductPreferencesImageLoadedTask(this, responseUrl));
        } catch (Exception ex) {
            Logger.error("ProductPreferences", "matchUrl()", ex);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the vendor screen's result counts: 31 is passed on to the host activity, any other
        // code, a cancel included, becomes 30, and the host activity finishes either way.
        if (requestCode == 29) {
            if (resultCode == 31) {
                getSherlockActivity().setResult(31);
            } else {
                getSherlockActivity().setResult(30);
            }
            // Finishing here closes this screen after the vendor step, whether the user pressed
            // Done or Skip.
            getSherlockActivity().finish();
        }
    }
}
