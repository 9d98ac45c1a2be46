package com.renritec.android.rest.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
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
    private Activity activity;

    private int position;

    private int selectedPosition = -1;

    final StoreLocationFragment fragment;

    public StoreLocationAdapter(StoreLocationFragment storeLocationFragment, Context context, int flags)
    {
        super(context, null, flags);
        this.fragment = storeLocationFragment;
        this.activity = (Activity) context;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        // bindView reads this field because it has no position parameter.
        this.position = position;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_for_store_location, null);
        }
        return super.getView(position, convertView, parent);
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        return null;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor)
    {
        if (view == null) {
            return;
        }
        cursor.moveToPosition(getSectionForPosition(position));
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
        view.setSelected(position == selectedPosition);
        ((TextView) view.findViewById(android.R.id.title)).setText(cursor.getString(1));
        ((TextView) view.findViewById(android.R.id.text1)).setText(cityStateZip.toString().trim());
        ((TextView) view.findViewById(android.R.id.text2)).setText(cursor.getString(6));
    }

    @Override
    public final String convertToString(Object object)
    {
        return "";
    }

    public final void setSelectedPosition(int selectedPosition)
    {
        this.selectedPosition = selectedPosition;
    }
}
