package com.renritec.android.rest.model;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of a search result row (row_for_search_result), bound from a TBL_PRODUCT_DETAILS row:
 * {@code @android:id/icon} image (loaded by the adapter), {@code @android:id/title} title,
 * {@code @android:id/text1} price, {@code @android:id/text2} sellers count.
 */
public class BaseResultViewHolder {
    public ImageView imageView;
    public TextView titleView;
    public TextView priceView;
    public TextView sellersView;
    private View layout;

    public BaseResultViewHolder(View layout) {
        this.layout = layout;
        imageView = (ImageView) layout.findViewById(android.R.id.icon);
        titleView = (TextView) layout.findViewById(android.R.id.title);
        priceView = (TextView) layout.findViewById(android.R.id.text1);
        sellersView = (TextView) layout.findViewById(android.R.id.text2);
    }

    /**
     * Marks the row selected when it is the list's selected position.
     */
    public void setSelection(int position, int selectedPosition) {
        layout.setSelected(position == selectedPosition);
    }

    public void bindData(Cursor cursor, View view) {
        titleView.setText(cursor.getString(3));
        priceView.setText(cursor.getString(7));
        sellersView.setText(cursor.getString(8));
    }
}
