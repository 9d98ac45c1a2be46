/*
 * Binds one store location per row: the address as title, a city, state and zip line, and
 * availability below. Blank parts of the location line are skipped. One row can be marked as
 * selected through setSelectedPosition.
 */
package com.renritec.android.rest.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renritec.android.R;

/**
 * Adapter for the locations of one store, one row per TBL_STORE_LOCATION row: address (column 1),
 * then city (2), state (3) and zip (5), then availability (6).
 */
final class StoreLocationAdapter extends BaseCursorAdapter
{
    /**
     * -1 matches no row, so nothing is marked until a position is set.
     */
    private int selectedPosition = -1;

    public StoreLocationAdapter(StoreLocationFragment storeLocationFragment, Context context, int flags)
    {
        // Starts with no cursor; the list stays empty until a cursor is swapped in.
        super(context, null, flags);
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        return LayoutInflater.from(context).inflate(R.layout.row_for_store_location, parent, false);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor)
    {
        // Each part that is present adds its own separator, and trim removes the trailing space.
        // For example, city "Austin", no state and zip "78701" give "Austin, 78701". Column 4 is
        // not used.
        StringBuilder cityStateZip = new StringBuilder();
        if (!TextUtils.isEmpty(cursor.getString(2))) {
            cityStateZip.append(cursor.getString(2)).append(", ");
        }
        if (!TextUtils.isEmpty(cursor.getString(3))) {
            cityStateZip.append(cursor.getString(3)).append(" ");
        }
        if (!TextUtils.isEmpty(cursor.getString(5))) {
            cityStateZip.append(cursor.getString(5));
        }
        // Set on every bind because row views are recycled.
        view.setSelected(cursor.getPosition() == selectedPosition);
        ((TextView) view.findViewById(android.R.id.title)).setText(cursor.getString(1));
        ((TextView) view.findViewById(android.R.id.text1)).setText(cityStateZip.toString().trim());
        ((TextView) view.findViewById(android.R.id.text2)).setText(cursor.getString(6));
    }

    @Override
    public final String convertToString(Object object)
    {
        // Every row converts to an empty string, whatever its contents.
        return "";
    }

    public final void setSelectedPosition(int selectedPosition)
    {
        this.selectedPosition = selectedPosition;
    }
}
