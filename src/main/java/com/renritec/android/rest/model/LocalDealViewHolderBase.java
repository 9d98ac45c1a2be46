package com.renritec.android.rest.model;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of a local deals row (row_for_local_deals), bound from a TBL_LOCAL_DEALS_CATEGORY row:
 * {@code @android:id/icon} store logo (loaded by the adapter), {@code @android:id/title} store
 * name, {@code @android:id/text1} address, {@code @android:id/text2} distance,
 * {@code @android:id/button1} map button (its click is set by the adapter).
 */
public class LocalDealViewHolderBase {
    public ImageView imageView;
    public TextView titleView;
    public TextView addressView;
    public TextView distanceView;
    public View mapButton;
    private View layout;

    public LocalDealViewHolderBase(View layout) {
        this.layout = layout;
        imageView = (ImageView) layout.findViewById(android.R.id.icon);
        titleView = (TextView) layout.findViewById(android.R.id.title);
        addressView = (TextView) layout.findViewById(android.R.id.text1);
        distanceView = (TextView) layout.findViewById(android.R.id.text2);
        mapButton = layout.findViewById(android.R.id.button1);
    }

    /**
     * Marks the row selected when it is the list's selected position.
     */
    public void bindSelection(int position, int selectedPosition) {
        layout.setSelected(position == selectedPosition);
    }

    public void bind(Cursor cursor, View view) {
        titleView.setText(cursor.getString(2));
        addressView.setText(cursor.getString(9));
        distanceView.setText(cursor.getString(10));
    }
}
