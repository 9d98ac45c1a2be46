package com.renritec.android.rest.util;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Gestures on a list, for a GestureDetector fed the list's touch events. A horizontal swipe
 * toggles the listener's swipe mode and is consumed; a tap outside swipe mode reports the row
 * under the finger.
 */
public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    /** Minimum horizontal travel, in pixels, for a swipe. */
    private static final int SWIPE_MIN_DISTANCE = 120;
    /** Minimum horizontal speed, in pixels per second, for a swipe. */
    private static final int SWIPE_MIN_VELOCITY = 200;

    private HistoryListener listener;

    public final void setSwipeListener(HistoryListener listener) {
        this.listener = listener;
    }

    public final void setListener(HistoryListener listener) {
        setSwipeListener(listener);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (listener == null || listener.isSwipeActive()) {
            return false;
        }
        ListView list = listener.getListView();
        int position = list.pointToPosition((int) e.getX(), (int) e.getY());
        if (position == AdapterView.INVALID_POSITION) {
            return false;
        }
        listener.onItemClick(position);
        // Not consumed: the list still completes its own touch (pressed and checked row).
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (listener == null || e1 == null || e2 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(dx) <= Math.abs(dy)
                || Math.abs(velocityX) < SWIPE_MIN_VELOCITY) {
            return false;
        }
        if (listener.isSwipeActive()) {
            listener.onSwipeCancelled();
        } else {
            listener.onSwipeStarted();
        }
        return true;
    }
}
