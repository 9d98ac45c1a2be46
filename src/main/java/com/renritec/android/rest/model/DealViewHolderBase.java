package com.renritec.android.rest.model;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of a deal row (row_for_deals), bound from a TBL_DEAL row: {@code @android:id/icon} image
 * (loaded by the adapter), {@code @android:id/title} title, {@code @android:id/text1} sale price,
 * {@code @android:id/text2} shipping.
 */
public class DealViewHolderBase {
    public ImageView imageView;
    public TextView titleView;
    public TextView priceView;
    public TextView shippingView;
    private View layout;

    public DealViewHolderBase(View layout) {
        this.layout = layout;
        imageView = (ImageView) layout.findViewById(android.R.id.icon);
        titleView = (TextView) layout.findViewById(android.R.id.title);
        priceView = (TextView) layout.findViewById(android.R.id.text1);
        shippingView = (TextView) layout.findViewById(android.R.id.text2);
    }

    /**
     * Marks the row selected when it is the list's selected position.
     */
    public void bindSelection(int position, int selectedPosition) {
        layout.setSelected(position == selectedPosition);
    }

    public void bindCursor(Cursor cursor, View view) {
        titleView.setText(cursor.getString(3));
        priceView.setText(cursor.getString(5));
        shippingView.setText(cursor.getString(6));
    }
}
