/*
 * Cursor adapter for local deal detail rows. The constructor picks an image size once. It uses the
 * default integer resources, or, on large screens or densities above 1.5, the bigger resources
 * converted from dp to pixels. getView records the position and inflates
 * row_for_local_deals_detail with a holder tag when needed. bindView moves the cursor, binds the
 * holder, applies the big size to the image view when it is in use, and loads column 8 through
 * this adapter's own image loader.
 */
package com.renritec.android.rest.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.renritec.android.R;
import com.renritec.android.rest.util.BitmapLoader;
import com.renritec.android.rest.util.DeviceUtils;

final class LocalDealsDetailAdapter extends BaseCursorAdapter
{
    private Activity activity;

    private int imageHeight;

    /**
     * This loader belongs to the adapter alone and is not stored on the fragment.
     */
    private BitmapLoader imageLoader;

    private int imageWidth;

    private int position;

    private int selectedPosition = -1;

    /**
     * Screen density from the display metrics; together with the large-screen test it decides
     * whether the big image size applies.
     */
    private float density;

    final LocalDealsDetailFragment fragment;

    public LocalDealsDetailAdapter(
            LocalDealsDetailFragment localDealsDetailFragment,
            Context context, int flags)
    {
        super(context, null, flags);
        this.fragment = localDealsDetailFragment;

        this.activity = (Activity) context;
        this.imageLoader = new BitmapLoader(fragment.getActivity());
        this.imageLoader.setPlaceholder(BitmapFactory.decodeResource(context
                .getResources(), R.drawable.tab_background_trans));
        this.imageWidth = context.getResources().getInteger(
                R.integer.image_width);
        this.imageHeight = context.getResources()
                .getInteger(R.integer.image_height);

        DisplayMetrics dM = fragment.getResources().getDisplayMetrics();
        density = dM.density;
        // Example: at density 2.0 with a big width of 100 dp, the width becomes 200 pixels. At
        // density 1.5 on a screen that is not large, the default values are used as they are,
        // without conversion.
        if (DeviceUtils.isLargeScreen(fragment.getResources())
                || density > 1.5) {
            this.imageWidth = context.getResources().getInteger(
                    R.integer.image_width_big);
            this.imageHeight = context.getResources().getInteger(
                    R.integer.image_height_big);

            imageHeight = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, imageHeight, dM);
            imageWidth = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, imageWidth, dM);
        }
    }

    @Override
    public final View getView(final int position, View convertView,
            ViewGroup parent)
    {
        this.position = position;
        if (convertView == null)
        {
            convertView = this.activity.getLayoutInflater().inflate(
                    R.layout.row_for_local_deals_detail, null);
            LocalDealsDetailViewHolder localDealsDetailVH = new LocalDealsDetailViewHolder(
                    convertView);
            convertView.setTag(localDealsDetailVH);
        } else
        {
            convertView.getTag();
        }
        return super.getView(position, convertView, parent);
    }

    @Override
    public final View newView(Context context, Cursor cursor,
            ViewGroup parent)
    {
        // Returns null; getView always provides an inflated view before the base class binds it.
        return null;
    }

    @Override
    public final void bindView(View view, Context context,
            Cursor cursor)
    {
        if (view != null)
        {
            // Maps the stored adapter position to a cursor row.
            int pos = getSectionForPosition(position);
            cursor.moveToPosition(pos);
            LocalDealsDetailViewHolder localDealsDetailVH = (LocalDealsDetailViewHolder) view
                    .getTag();

            localDealsDetailVH.bindSelection(position, selectedPosition);
            localDealsDetailVH.bindCursor(cursor, view);

            String imgUrl = cursor.getString(8);

            // use the enlarged image size on large or high-density screens
            if (DeviceUtils.isLargeScreen(fragment.getResources())
                    || density > 1.5) {
                // Uses the same test as the constructor, so the view's layout size matches the
                // pixel size passed to the loader.
                localDealsDetailVH.imageView.getLayoutParams().height = imageHeight;
                localDealsDetailVH.imageView.getLayoutParams().width = imageWidth;
            }
            this.imageLoader.load(imgUrl, localDealsDetailVH.imageView,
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
