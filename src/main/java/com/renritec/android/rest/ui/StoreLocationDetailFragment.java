/*
 * Shows one store location's name, address, city/state/zip and phone, and on phones a map image
 * that opens the address in a maps app. onCreate takes the store strings from the hosting
 * activity's intent on first creation, or from saved state afterwards, and onSaveInstanceState
 * writes them back under the same keys. onCreateView looks up the views and hides the map row on
 * tablets, and onResume loads the store icon and fills the text views. openStoreInMap builds a
 * geo: query when a network is available, falling back to StoreOnMapActivity if no app handles it;
 * with no network it shows a non-cancelable alert.
 */
package com.renritec.android.rest.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renritec.android.R;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.util.BitmapLoader;
import com.renritec.android.rest.util.DeviceUtils;
import com.renritec.android.rest.util.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class StoreLocationDetailFragment extends SherlockFragment {

    /**
     * Kept so that onDestroy can find the view to recycle; it stays null until onCreateView runs,
     * and onDestroy checks for that.
     */
    private ViewGroup rootView;
    
    private TextView addressView;
    private TextView cityStateZipView;
    private TextView phoneView;
    private TextView mapLabelView;
    private ImageView mapView;
    private ImageView belowPhoneIconView;
    private TextView storeNameView;
    private ImageView localStoreIconView;

    /**
     * Created in onCreate, before onResume uses it to load the store icon.
     */
    private BitmapLoader imageLoader;

    /**
     * These strings come from intent extras or saved state under identical keys. Any of them may
     * be null, and each display step skips null or empty values.
     */
    private String storeId;
    private String storeName;
    private String storeAddress;
    private String storeCity;
    private String storeState;
    private String storeZipCode;
    private String storePhone;
    private String storeIcon;
    
    /**
     * The alert title and message are loaded from resources only when the network is unavailable.
     */
    private String networkMessage;
    private String networkTitle;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout root's own layout params are dropped;
        // match_parent params are set explicitly in their place.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_store_location_detail, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        
        addressView = (TextView) rootView.findViewById(R.id.textview_address);
        cityStateZipView = (TextView) rootView.findViewById(R.id.textView_city_state_zipcode);
        phoneView = (TextView) rootView.findViewById(R.id.textView_phone_number);
        mapLabelView = (TextView) rootView.findViewById(R.id.textView_map_label);
        mapView = (ImageView) rootView.findViewById(R.id.imageView_map);
        belowPhoneIconView = (ImageView) rootView.findViewById(R.id.imageView_below_phone_number);
        storeNameView = (TextView) rootView.findViewById(R.id.textview_local_store_name);
        localStoreIconView = (ImageView) rootView.findViewById(R.id.imageView_local_store_icon);
        
        // Phones show the map label, the map image and the icon below the phone number, and
        // tablets hide all three. Hiding the map image also removes the click path to
        // openStoreInMap set up below.
        boolean isTablet = DeviceUtils.isTabletDevice();
        if (!isTablet) {
            mapLabelView.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.VISIBLE);
            belowPhoneIconView.setVisibility(View.VISIBLE);
        } else {
            mapLabelView.setVisibility(View.GONE);
            mapView.setVisibility(View.GONE);
            belowPhoneIconView.setVisibility(View.GONE);
        }
        
        mapView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                openStoreInMap();
            }
        });
        
        return rootView;
    }


    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

        // Home clears everything above an existing HomeTabActivity in the task; the item is then
        // still passed to super, and super's result is returned.
        switch (item.getItemId()) {
            case android.R.id.home: {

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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means first creation, so the values come from the activity intent; the
        // keys match the extras that StoreLocationFragment puts on its detail intent.
        if (savedInstanceState == null) {
            
            storeId = getSherlockActivity().getIntent().getStringExtra("store_id");
            storeName = getSherlockActivity().getIntent().getStringExtra("store_name");
            storeAddress = getSherlockActivity().getIntent().getStringExtra("store_address");
            storeCity = getSherlockActivity().getIntent().getStringExtra("store_city");
            storeState = getSherlockActivity().getIntent().getStringExtra("store_state");
            storeZipCode = getSherlockActivity().getIntent().getStringExtra("store_zip_code");
            storePhone = getSherlockActivity().getIntent().getStringExtra("store_phone_no");
            storeIcon = getSherlockActivity().getIntent().getStringExtra("store_icon");
            
        } else {
            storeId = savedInstanceState.getString("store_id");
            storeName = savedInstanceState.getString("store_name");
            storeAddress = savedInstanceState.getString("store_address");
            storeCity = savedInstanceState.getString("store_city");
            storeState = savedInstanceState.getString("store_state");
            storeZipCode = savedInstanceState.getString("store_zip_code");
            storePhone = savedInstanceState.getString("store_phone_no");
            storeIcon = savedInstanceState.getString("store_icon");
        }
        imageLoader = new BitmapLoader(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The inner root view is recycled through DeviceUtils before a garbage collection is
        // requested.
        if (rootView != null) {
            View view = rootView.findViewById(R.id.root_view_store_location_detail);
            DeviceUtils.recycleView(view);
            System.gc();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the icon and texts are reapplied each time the fragment
        // returns; the image size comes from the offerlist integer resources.
        imageLoader.load(storeIcon, localStoreIconView,
                getResources().getInteger(R.integer.image_width_offerlist),
                getResources().getInteger(R.integer.image_height_offerlist));
        
        // A view keeps its layout text when its value is null or empty.
        if (!TextUtils.isEmpty(storeName)) {
            storeNameView.setText(storeName);
        }
        if (!TextUtils.isEmpty(storeAddress)) {
            addressView.setText(storeAddress);
        }
        if (!TextUtils.isEmpty(storePhone)) {
            phoneView.setText(storePhone);
        }
        
        // For example, "Austin", "TX" and "78701" give "Austin, TX, 78701", and without the zip
        // code "Austin, TX". A separator goes only between the parts present.
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(storeCity)) {
            builder.append(storeCity);
        }
        if (!TextUtils.isEmpty(storeState)) {
            builder.append(builder.length() > 0 ? ", " : "").append(storeState);
        }
        if (!TextUtils.isEmpty(storeZipCode)) {
            builder.append(builder.length() > 0 ? ", " : "").append(storeZipCode);
        }
        // Nothing is set when all three parts are empty, so the view keeps its layout text.
        if (!TextUtils.isEmpty(builder.toString())) {
            cityStateZipView.setText(builder.toString());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("store_id", storeId);
        outState.putString("store_name", storeName);
        outState.putString("store_address", storeAddress);
        outState.putString("store_city", storeCity);
        outState.putString("store_state", storeState);
        outState.putString("store_zip_code", storeZipCode);
        outState.putString("store_phone_no", storePhone);
        outState.putString("store_icon", storeIcon);
        super.onSaveInstanceState(outState);
    }
    
    /**
     * This function will open the store on Map.
     */
    public final void openStoreInMap() {
        // The address query is built only when a network is available; otherwise control goes to
        // the alert branch.
        if ((NetworkUtils.isNetworkAvailable(getActivity()))) {
            
            // Unlike the display string in onResume, each of the first three parts carries its own
            // trailing ", ", so an address with no zip code ends in ", ".
            final StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(storeAddress)) {
                builder.append(storeAddress).append(", ");
            }
            if (!TextUtils.isEmpty(storeCity)) {
                builder.append(storeCity).append(", ");
            }
            if (!TextUtils.isEmpty(storeState)) {
                builder.append(storeState).append(", ");
            }
            if (!TextUtils.isEmpty(storeZipCode)) {
                builder.append(storeZipCode);
            }
            String address = builder.toString();
            
            // For example, "1 Main St", "Austin", "TX" and "78701" join to "1 Main St, Austin, TX,
            // 78701" and encode to "1+Main+St%2C+Austin%2C+TX%2C+78701". If encoding throws, the
            // unencoded text is used.
            try {
                address = URLEncoder.encode(address, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.info("StoreLocationDetailFragment", "URLEncoder.encode()", e);
            }

        // A geo: URI at 0,0 with a q parameter asks a maps app to search for the address text
        // instead of showing those coordinates.
        String url ="geo:0,0?q="+address;
        Context context = getActivity();
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
                Uri.parse(url));

        // Verify it resolves
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, which is
        // what startActivity needs for an implicit intent.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean intentResolves = activities.size() > 0;
        if(!intentResolves){
            // No map application available, fall back to the in-app map
            intent = new Intent(context, StoreOnMapActivity.class);
        }

            // The address parts are added to whichever intent was chosen, so the in-app map
            // receives them; a maps app receives them too, alongside the query.
            intent.putExtra(StoreOnMapActivity.addressKey, storeAddress);
            intent.putExtra(StoreOnMapActivity.cityKey, storeCity);
            intent.putExtra(StoreOnMapActivity.stateKey, storeState);
            intent.putExtra(StoreOnMapActivity.zipCodeKey, storeZipCode);

            startActivity(intent);
            
        } else {
            networkMessage = getResources().getString(R.string.network_not_available_msg);
            networkTitle = getResources().getString(R.string.network_not_available_title);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Consumes the first press of the search key so it does not reach default handling;
            // repeats and all other keys return false.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            
            // setCancelable(false) stops back presses and outside taps from closing the alert, so
            // the OK button is the way out.
            builder.setIcon(R.drawable.icon)
            .setTitle(networkTitle)
            .setMessage(networkMessage)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }
}
