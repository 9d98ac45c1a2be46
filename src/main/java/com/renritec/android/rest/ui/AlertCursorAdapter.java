package com.renritec.android.rest.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renritec.android.R;
import com.renritec.android.rest.util.BitmapLoader;

import java.util.ArrayList;

/**
 * Rows of the shopping alert list, from the list's raw query (column order in
 * ShoppingAlertListFragment.onCreateLoader). In swipe mode each row shows a checkbox; checked alert
 * ids live in selectedItems, so the selection survives view recycling.
 */
final class AlertCursorAdapter extends CursorAdapter
{
    private Activity activity;
    private int imageHeight;
    private int imageWidth;
    private int selectedPosition = -1;
    final ShoppingAlertListFragment fragment;

    /**
     * Alert ids (column 1) of the checked rows. Each id appears at most once, because a click
     * removes it if present and adds it otherwise.
     */
    ArrayList<String> selectedItems;

    public AlertCursorAdapter(ShoppingAlertListFragment alertListFragment,
            Context context, Cursor cursor, int flags)
    {
        super(context, cursor, flags);
        this.fragment = alertListFragment;
        this.activity = (Activity) context;
        // The fragment's loader for the alert images.
        this.fragment.imageLoader = new BitmapLoader(context);
        this.imageWidth = context.getResources().getInteger(R.integer.image_width);
        this.imageHeight = context.getResources().getInteger(R.integer.image_height);
        selectedItems = new ArrayList<String>();
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        return this.activity.getLayoutInflater().inflate(R.layout.row_for_shopping_alert, parent,
            false);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor)
    {
        CheckBox checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
        ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        TextView priceView = (TextView) view.findViewById(android.R.id.text1);
        TextView typeView = (TextView) view.findViewById(android.R.id.text2);

        String alertType = cursor.getString(7);
        // A category alert is named by its category (column 14), any other by its keyword.
        String title = cursor.getString(2);
        if ("Category".equalsIgnoreCase(alertType) && !TextUtils.isEmpty(cursor.getString(14))) {
            title = cursor.getString(14);
        }
        titleView.setText(title);
        view.setSelected(cursor.getPosition() == selectedPosition);
        priceView.setText(context.getString(R.string.alert_row_price, cursor.getString(4)));
        typeView.setText(context.getString(R.string.alert_row_type_date, alertType,
            cursor.getString(8)));

        // The checkbox is shown only in swipe (selection) mode. The listener reads the id from
        // the tag, so a recycled checkbox reports the row bound now.
        final String alertId = cursor.getString(1);
        checkBox.setVisibility(fragment.isSwipeActive() ? View.VISIBLE : View.GONE);
        checkBox.setTag(alertId);
        checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                String id = view.getTag().toString();
                if (!TextUtils.isEmpty(id)) {
                    if (selectedItems.contains(id))
                        selectedItems.remove(id);
                    else
                        selectedItems.add(id);
                }
            }
        });
        checkBox.setChecked(selectedItems.contains(alertId));

        String imageUrl = cursor.getString(9);
        if (!TextUtils.isEmpty(imageUrl)) {
            this.fragment.imageLoader.load(imageUrl.trim(), imageView, imageWidth, imageHeight);
        }
    }

    public final void setSelectedPosition(int selectedPosition)
    {
        this.selectedPosition = selectedPosition;
    }

    /**
     * The checked alert ids as a comma list without spaces, e.g. "12,15", the form the delete
     * request puts in its URL. An empty selection gives "".
     */
    public final String getSelectedAlertIds() {
        return TextUtils.join(",", selectedItems);
    }

    public final int getSelectedCount() {
        return selectedItems.size();
    }
}
