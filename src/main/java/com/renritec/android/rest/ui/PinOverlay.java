package com.renritec.android.rest.ui;

import android.graphics.Canvas;
import android.graphics.Point;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Draws the store's pin on StoreOnMapActivity's map: the activity's pinBitmap with its bottom
 * centre on the activity's storePoint.
 */
final class PinOverlay extends Overlay {

	final StoreOnMapActivity activity;

	PinOverlay(StoreOnMapActivity storeOnMapActivity) {
		this.activity = storeOnMapActivity;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		if (!shadow && activity.storePoint != null && activity.pinBitmap != null) {
			Point screenPoint = mapView.getProjection().toPixels(activity.storePoint, new Point());
			canvas.drawBitmap(activity.pinBitmap, screenPoint.x - activity.pinBitmap.getWidth() / 2,
					screenPoint.y - activity.pinBitmap.getHeight(), null);
		}
	}
}
