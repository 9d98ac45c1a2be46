package com.renritec.android.rest.model;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of a history row (row_for_history), bound from a TBL_HISTORY row:
 * {@code @android:id/checkbox} selection box (shown in edit mode), {@code @android:id/icon} image
 * (loaded by the adapter), {@code @android:id/title} title, {@code @android:id/text1} price,
 * {@code @android:id/text2} creation date.
 */
public class HistoryViewHolderBase {
    public CheckBox checkBox;
    public ImageView imageView;
    public TextView titleView;
    public TextView priceView;
    public TextView dateView;
    private View layout;

    public HistoryViewHolderBase(View layout) {
        this.layout = layout;
        checkBox = (CheckBox) layout.findViewById(android.R.id.checkbox);
        imageView = (ImageView) layout.findViewById(android.R.id.icon);
        titleView = (TextView) layout.findViewById(android.R.id.title);
        priceView = (TextView) layout.findViewById(android.R.id.text1);
        dateView = (TextView) layout.findViewById(android.R.id.text2);
    }

    /**
     * Marks the row selected when it is the list's selected position.
     */
    public void bindSelection(int position, int selectedPosition) {
        layout.setSelected(position == selectedPosition);
    }

    /**
     * The selection box is shown only while the list is being edited.
     */
    public void setEditMode(boolean editMode) {
        checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
    }

    /**
     * The title, or the scanned code of a row without one; a deal's sale price, else a scanned
     * product's price; the creation date as the adapter formats it.
     */
    public void bindCursor(Cursor cursor, String date) {
        titleView.setText(TextUtils.isEmpty(cursor.getString(4)) ? cursor.getString(20) : cursor.getString(4));
        priceView.setText(TextUtils.isEmpty(cursor.getString(6)) ? cursor.getString(19) : cursor.getString(6));
        dateView.setText(date);
    }
}
