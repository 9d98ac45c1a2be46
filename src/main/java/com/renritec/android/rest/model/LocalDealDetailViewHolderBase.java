package com.renritec.android.rest.model;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of a local deal detail (coupon) row (row_for_local_deals_detail), bound from a
 * TBL_LOCAL_DEALS_CATEGORY row: {@code @android:id/icon} coupon image (loaded by the adapter),
 * {@code @android:id/title} title, {@code @android:id/text1} description,
 * {@code @android:id/text2} expiration.
 */
public class LocalDealDetailViewHolderBase {
    public ImageView imageView;
    public TextView titleView;
    public TextView descriptionView;
    public TextView expirationView;
    private View layout;

    public LocalDealDetailViewHolderBase(View layout) {
        this.layout = layout;
        imageView = (ImageView) layout.findViewById(android.R.id.icon);
        titleView = (TextView) layout.findViewById(android.R.id.title);
        descriptionView = (TextView) layout.findViewById(android.R.id.text1);
        expirationView = (TextView) layout.findViewById(android.R.id.text2);
    }

    /**
     * Marks the row selected when it is the list's selected position.
     */
    public void bindSelection(int position, int selectedPosition) {
        layout.setSelected(position == selectedPosition);
    }

    public void bindCursor(Cursor cursor, View view) {
        titleView.setText(cursor.getString(3));
        descriptionView.setText(cursor.getString(4));
        expirationView.setText(cursor.getString(6));
    }
}
