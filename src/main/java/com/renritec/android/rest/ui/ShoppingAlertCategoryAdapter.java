package com.renritec.android.rest.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Single-choice rows of the shopping alert categories, one per row of TBL_SHOOPING_ALERT_CATEGORY
 * (column 1 id, column 2 name). It starts without a cursor; the fragment's loader swaps one in.
 */
final class ShoppingAlertCategoryAdapter extends CursorAdapter
{
    private int selectedPosition = -1;

    public ShoppingAlertCategoryAdapter(ShoppingAlertCategoryFragment fragment, Context context,
            int categoryType)
    {
        super(context, null, 0);
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        return LayoutInflater.from(context).inflate(
            android.R.layout.simple_list_item_single_choice, parent, false);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor)
    {
        ((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(2));
        view.setSelected(cursor.getPosition() == selectedPosition);
    }

    public final void setSelectedPosition(int selectedPosition)
    {
        this.selectedPosition = selectedPosition;
    }
}
