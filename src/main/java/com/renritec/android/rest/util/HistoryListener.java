package com.renritec.android.rest.util;

import android.widget.ListView;

/**
 * A list screen that a {@link SwipeGestureListener} reports to. getListView and isSwipeActive are
 * the list fragment's own.
 */
public interface HistoryListener {

    /** A row was tapped while not in swipe mode. */
    void onItemClick(int position);

    /** A swipe over the list turned swipe (selection) mode on. */
    void onSwipeStarted();

    /** A swipe over the list turned swipe mode off again. */
    void onSwipeCancelled();

    boolean isSwipeActive();

    ListView getListView();
}
