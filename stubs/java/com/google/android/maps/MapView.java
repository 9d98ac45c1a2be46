/* Stand-in for the Google Maps v1 add-on's MapView (no map renderer or map server here): draws a plain placeholder and its overlays, keeps its centre and zoom as set, and places points for overlays by Web Mercator around that centre. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private GeoPoint mapCenter = new GeoPoint(0, 0);
    private int zoomLevel = 1;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBuiltInZoomControls(boolean on) {
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return new Projection() {
            @Override
            public Point toPixels(GeoPoint in, Point out) {
                Point point = out != null ? out : new Point();
                double worldSize = 256.0 * Math.pow(2, zoomLevel);
                point.x = (int) Math.round(getWidth() / 2.0
                        + (mercatorX(in) - mercatorX(mapCenter)) * worldSize);
                point.y = (int) Math.round(getHeight() / 2.0
                        + (mercatorY(in) - mercatorY(mapCenter)) * worldSize);
                return point;
            }
        };
    }

    /** Longitude as a fraction of the world's width, 0 at 180 W. */
    private static double mercatorX(GeoPoint point) {
        return (point.getLongitudeE6() / 1E6 + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world's height (Web Mercator), 0 at the top. */
    private static double mercatorY(GeoPoint point) {
        double sin = Math.sin(Math.toRadians(point.getLatitudeE6() / 1E6));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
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
