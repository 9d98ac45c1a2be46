/*
 * Cursor adapter for deal rows. getView stores the position, inflates a row_for_deals view tagged
 * with a DealsViewHolder when no recycled view is given, and then defers to the base getView.
 * bindView uses that stored position to move the cursor, binds selection and text through the
 * holder, and asks the fragment's image loader for the image URL in column 2.
 */
package com.renritec.android.rest.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import com.renritec.android.R;
import com.renritec.android.rest.util.BitmapLoader;

final class DealsAdapter extends BaseCursorAdapter
{
    private Activity activity;
    private int imageHeight;
    private int imageWidth;
    /**
     * Position most recently passed to getView; bindView reads it, so the two must run in that
     * order for the same row.
     */
    private int position;
    /**
     * -1 means no row is selected.
     */
    private int selectedPosition = -1;
    final DealsListFragment fragment;

    public DealsAdapter(
            DealsListFragment dealsListFragment,
            Context context, int flags)
    {
        super(context, null, flags);
        this.fragment = dealsListFragment;
        this.activity = (Activity) context;
        // The loader is created here and stored on the fragment, replacing any loader the fragment
        // held before.
        this.fragment.imageLoader = new BitmapLoader(fragment.getActivity());
        this.fragment.imageLoader.setPlaceholder(BitmapFactory
            .decodeResource(context.getResources(),
                R.drawable.tab_background_trans));

        // Requested image size for rows, read from integer resources.
        this.imageWidth = context.getResources().getInteger(
            R.integer.image_width);
        this.imageHeight = context.getResources().getInteger(
            R.integer.image_height);

    }

    @Override
    public final View getView(final int position, View convertView,
            ViewGroup parent)
    {
        this.position = position;
        // Only new rows are inflated; a recycled view keeps the holder tag it already has.
        if (convertView == null)
        {
            convertView = this.activity.getLayoutInflater().inflate(
                R.layout.row_for_deals, null);
            DealsViewHolder viewHolder = new DealsViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        return super.getView(position, convertView, parent);
    }

    @Override
    public final View newView(Context context, Cursor cursor,
            ViewGroup parent)
    {
        // Returns null; getView always supplies an inflated view before calling the base class.
        return null;
    }

    @Override
    public final void bindView(View view, Context context,
            Cursor cursor)
    {
        if (view != null)
        {
            // Maps the adapter position to a cursor row before any column is read.
            int pos = getSectionForPosition(position);
            cursor.moveToPosition(pos);
            DealsViewHolder viewHolder = (DealsViewHolder) view
                .getTag();

            viewHolder.bindSelection(position, selectedPosition);
            viewHolder.bindCursor(cursor, view);

            String imgUrl = cursor.getString(2);

            this.fragment.imageLoader.load(imgUrl, viewHolder.imageView,
                imageWidth, imageHeight);
        }
    }

    @Override
    public final String convertToString(Object object)
    {
        // Every row converts to an empty string.
        return "";
    }

    public final void setSelectedPosition(int selectedPosition)
    {
        this.selectedPosition = selectedPosition;
    }
}
