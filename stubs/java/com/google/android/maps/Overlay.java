/* Stand-in for the Google Maps v1 add-on's Overlay (no map renderer or map server here): a layer the map view asks to draw over its placeholder. */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }
}
