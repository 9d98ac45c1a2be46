/* Stand-in for the Google Maps v1 add-on's MapView (no map renderer or map server here): draws a plain placeholder and its overlays, and keeps its centre and zoom as set. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private GeoPoint mapCenter = new GeoPoint(0, 0);
    private int zoomLevel = 1;
    private boolean builtInZoomControls;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBuiltInZoomControls(boolean on) {
        builtInZoomControls = on;
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return mapCenter;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    void setMapCenter(GeoPoint point) {
        mapCenter = point;
        invalidate();
    }

    int setZoomLevel(int level) {
        zoomLevel = level;
        invalidate();
        return zoomLevel;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.LTGRAY);
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
    }
}
