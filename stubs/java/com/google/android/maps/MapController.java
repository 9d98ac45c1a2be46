/* Stand-in for the Google Maps v1 add-on's MapController (no map renderer or map server here): keeps the map view's centre and zoom as set. */
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.setMapCenter(point);
    }

    /** Nothing is drawn to animate: the map is centred on the point at once. */
    public void animateTo(GeoPoint point) {
        mapView.setMapCenter(point);
    }

    /** Keeps the level within the Maps v1 range, 1 to 21, and returns it. */
    public int setZoom(int zoomLevel) {
        return mapView.setZoomLevel(Math.max(1, Math.min(21, zoomLevel)));
    }
}
