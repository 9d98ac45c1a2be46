/* Stand-in for the Google Maps v1 add-on's Projection (no map renderer or map server here): turns a point into the map view's pixels, Web Mercator around the view's centre at its zoom. */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

    Point toPixels(GeoPoint in, Point out);
}
