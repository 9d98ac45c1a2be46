/*
 * Shows one store on a map: up to four address parts arrive as intent extras and are joined into a
 * comma-separated query. The query is geocoded to its first match, and the map is centred on that
 * point at zoom 17 with a single pin overlay. If geocoding throws or finds nothing, the activity
 * finishes without showing a map.
 */
package com.renritec.android.rest.ui;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.renritec.android.R;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.util.DeviceUtils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.util.List;

public class StoreOnMapActivity extends MapActivity {
	
	/**
	 * Extra keys that the launching intent must use for the four address parts.
	 */
	public static String addressKey = "storeAddress";
	public static String cityKey = "storeCity";
	public static String stateKey = "storeState";
	public static String zipCodeKey = "storeZipCode";
	
	private MapView mapView;
	private Geocoder geocoder;
	private MapController mapController;
	/**
	 * Package-visible, so other code in this package can read the geocoded point and the decoded
	 * pin image.
	 */
	GeoPoint storePoint;
	Bitmap pinBitmap;

	/**
	 * MapActivity requires this override; returning false reports that no route is drawn.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_on_map);

		pinBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.pin);
		
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		
		// The launching intent must carry an extras bundle, because getExtras() returns null when
		// it has none.
		String storeAddress = getIntent().getExtras().getString(addressKey);
		String storeCity = getIntent().getExtras().getString(cityKey);
		String storeState = getIntent().getExtras().getString(stateKey);	
		String zipCode = getIntent().getExtras().getString(zipCodeKey);
		
		// Empty parts are skipped. For example, "1 Main St", "Springfield", an empty state and
		// "12345" give "1 Main St, Springfield, 12345"; with an empty zip the text ends in ", ".
		StringBuilder addressInfo = new StringBuilder();
		
		if(!TextUtils.isEmpty(storeAddress)){
			addressInfo.append(storeAddress).append(", ");
		}
		if(!TextUtils.isEmpty(storeCity)){
			addressInfo.append(storeCity).append(", ");
		}
		
		if(!TextUtils.isEmpty(storeState)){
			addressInfo.append(storeState).append(", ");
		}
		
		if(!TextUtils.isEmpty(zipCode)){
			addressInfo.append(zipCode);
		}
		
		String mapSearchInfo = addressInfo.toString();
		
		mapController = mapView.getController();
		geocoder = new Geocoder(this);

		List<Address> addresses = null;

		try {
			// Asks for at most one match.
			addresses = geocoder.getFromLocationName(mapSearchInfo, 1);
		} catch (IOException e) {
			Logger.error("StoreOnMapActivity","getFromLocationName()", e);
			finish();
		}

		// Covers both the IOException path, where addresses stays null, and a query with no match.
		if (addresses == null || addresses.isEmpty()) {
			finish();
			return;
		}
		
		if (addresses.size() > 0) {
			// GeoPoint takes microdegrees, so 40.7128 becomes 40712800; the int cast truncates.
			storePoint = new GeoPoint(
					(int) (addresses.get(0).getLatitude() * 1E6),
					(int) (addresses.get(0).getLongitude() * 1E6));
		}

		mapController.setCenter(storePoint);	
		mapController.animateTo(storePoint);
		mapController.setZoom(17);

		PinOverlay pinPoint = new PinOverlay(this);
		List<Overlay> mapOverlays = mapView.getOverlays();
		// Clearing first leaves the pin as the only overlay.
		mapOverlays.clear();
		mapOverlays.add(pinPoint);
		mapView.invalidate();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows the first press of the search key and long presses of the menu key; all other
		// keys go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) 
				|| (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())
				) {
            return true;
        }
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		DeviceUtils.unbindDrawables(findViewById(R.id.activity_store_on_map_root_view));
		System.gc();
	}
}
