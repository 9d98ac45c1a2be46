/*
 * Fills each offer row from the cursor, picking the columns for title, price, details and image by
 * the row's offer type. Prices are formatted by DeviceUtils, and images are loaded at a fixed size
 * read from resources once in the constructor. One row can be drawn as selected:
 * setSelectedPosition stores the position, and bindView compares it with each row's cursor
 * position.
 */
package com.renritec.android.rest.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renritec.android.R;
import com.renritec.android.rest.util.BitmapLoader;
import com.renritec.android.rest.util.DeviceUtils;

/**
 * Adapter for the offers of the product detail screen, one row per TBL_PRODUCT_OFFERS row. Column
 * 32 is the offer type: "a" a deal (title 14, sale price 26, icon 19, shipping 20), "b" an online
 * seller (name 2, price 6, logo 3, shipping 8) and "z" a local store (name 31, price 6, icon 30,
 * availability 12).
 */
final class OffersAdapter extends BaseCursorAdapter
{
    /**
     * One loader serves every row. Its placeholder bitmap is set once, in the constructor.
     */
    private BitmapLoader imageLoader;

    private int imageWidth;

    private int imageHeight;

    /**
     * -1 matches no cursor position, so no row is marked until setSelectedPosition is called. A
     * new value only shows in rows bound after the change.
     */
    private int selectedPosition = -1;

    public OffersAdapter(ProductDetailFragment productDetailFragment, Context context, int flags)
    {
        // The adapter starts with no cursor and is empty until one is swapped in. getItem copes
        // with that null cursor.
        super(context, null, flags);
        this.imageLoader = new BitmapLoader(context);
        this.imageLoader.setPlaceholder(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.tab_background_trans));
        this.imageWidth = context.getResources().getInteger(R.integer.image_width_offerlist);
        this.imageHeight = context.getResources().getInteger(R.integer.image_height_offerlist);
    }

    /**
     * The cursor on the row at position, or null for a position past the offers (a footer row).
     */
    @Override
    public final Object getItem(int position)
    {
        Cursor cursor = getCursor();
        // With 3 offers, position 3 returns null instead of asking the base class to move the
        // cursor past its last row.
        if (cursor == null || position < 0 || position >= cursor.getCount()) {
            return null;
        }
        return super.getItem(position);
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        return LayoutInflater.from(context).inflate(R.layout.row_for_offers, parent, false);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor)
    {
        String type = cursor.getString(32);
        String title;
        String price;
        String details;
        String imageUrl;
        // "a" is matched case-sensitively and "z" ignoring case. Any other type, null included,
        // falls through to the online seller columns.
        if ("a".equals(type)) {
            title = cursor.getString(14);
            price = cursor.getString(26);
            details = cursor.getString(20);
            imageUrl = cursor.getString(19);
        } else if ("z".equalsIgnoreCase(type)) {
            title = cursor.getString(31);
            price = cursor.getString(6);
            details = cursor.getString(12);
            imageUrl = cursor.getString(30);
        } else {
            title = cursor.getString(2);
            price = cursor.getString(6);
            details = cursor.getString(8);
            imageUrl = cursor.getString(3);
        }
        // Rows are recycled, so the selected state is set on every bind, not only on the selected
        // row.
        view.setSelected(cursor.getPosition() == selectedPosition);
        ((TextView) view.findViewById(android.R.id.title)).setText(title);
        ((TextView) view.findViewById(android.R.id.text1)).setText(
                TextUtils.isEmpty(price) ? "" : DeviceUtils.formatPrice(price));
        ((TextView) view.findViewById(android.R.id.text2)).setText(details);
        ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
        // A null or empty URL starts no load for this row.
        if (!TextUtils.isEmpty(imageUrl)) {
            imageLoader.load(imageUrl, imageView, imageWidth, imageHeight);
        }
    }

    @Override
    public final String convertToString(Object object)
    {
        return "";
    }

    /**
     * Only stores the position. The list must rebind its rows before the change shows.
     */
    public final void setSelectedPosition(int selectedPosition)
    {
        this.selectedPosition = selectedPosition;
    }
}
