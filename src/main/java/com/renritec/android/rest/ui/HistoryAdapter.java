/*
 * Cursor adapter for history rows, with a check box on each row for multi-selection. getView
 * inflates a row_for_history view tagged with a HistoryViewHolder when needed, and bindView moves
 * the cursor, binds date, edit mode and image, and wires each check box to toggle its row id in
 * selectedItems. Check state is redrawn from that list on every bind, so the selection survives
 * view recycling. getSelectedItemsAsString and getSelectedCount expose the selection.
 */
package com.renritec.android.rest.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.renritec.android.R;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.util.BitmapLoader;

import java.util.ArrayList;

final class HistoryAdapter extends BaseCursorAdapter
{
    private Activity activity;
    private int imageHeight;
    private int imageWidth;
    /**
     * Set by getView and read by bindView for the same row.
     */
    private int position;
    private int selectedPosition = -1;
    final HistoryFragment fragment;

    /**
     * Ids of checked rows in the order they were checked; a click toggles an id, so each id
     * appears at most once.
     */
    ArrayList<String> selectedItems;

    public HistoryAdapter(HistoryFragment historyFragment,
            Context context, Cursor cursor, int flags)
    {
        super(context, cursor, flags);
        this.fragment = historyFragment;

        this.activity = (Activity) context;
        this.fragment.imageLoader = new BitmapLoader(fragment.getActivity());
        this.fragment.imageLoader.setPlaceholder(BitmapFactory
            .decodeResource(context.getResources(),
                R.drawable.tab_background_trans));

        this.imageWidth = context.getResources().getInteger(
            R.integer.image_width);
        this.imageHeight = context.getResources().getInteger(
            R.integer.image_height);

        selectedItems = new ArrayList<String>();
    }

    @Override
    public final View getView(final int position, View convertView,
            ViewGroup parent)
    {
        this.position = position;
        if (convertView == null)
        {
            convertView = this.activity.getLayoutInflater().inflate(
                R.layout.row_for_history, null);
            HistoryViewHolder viewHolder = new HistoryViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        return super.getView(position, convertView, parent);
    }

    @Override
    public final View newView(Context context, Cursor cursor,
            ViewGroup parent)
    {
        return null;
    }

    @Override
    public final void bindView(View view, Context context,
            Cursor cursor)
    {
        if (view != null)
        {
            int pos = getSectionForPosition(position);
            cursor.moveToPosition(pos);
            HistoryViewHolder viewHolder = (HistoryViewHolder) view
                .getTag();

            viewHolder.bindSelection(position, selectedPosition);
            // Rows follow the fragment's swipe state for edit mode.
            viewHolder.setEditMode(fragment.isSwipeActive());

            SharedPreferences prefs = AppPreferences.getPreferences(fragment
                .getActivity());
            String tag;
            // The column that identifies a row depends on preferences. With a stored login id and
            // the send-all-history flag both set, column 1 is used; otherwise column 0 is used.
            if (prefs.getString("JANRAIN_LOGIN_ID", null) != null
                && prefs.getBoolean("SEND_ALL_HISTORY_ONCE",
                    false)) {
                tag = cursor.getString(1);
            } else {
                tag = cursor.getString(0);
            }
            // The listener reads the id from the clicked view's tag, so a recycled box always acts
            // on the row it was last bound to.
            viewHolder.checkBox.setTag(tag);
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    String id = (String) view.getTag();
                    // Empty ids (a row the server has not numbered yet) are never added.
                    if (!TextUtils.isEmpty(id)) {
                        if (selectedItems.contains(id))
                            selectedItems.remove(id);
                        else
                            selectedItems.add(id);
                    }
                }
            });

            // Check state is set from selectedItems on every bind; otherwise a recycled box would
            // keep the previous row's state.
            if (selectedItems.contains(tag))
                viewHolder.checkBox.setChecked(true);
            else
                viewHolder.checkBox.setChecked(false);

            // Column 3 goes through convertToString, which formats it with the fragment's
            // formatDate.
            viewHolder.bindCursor(cursor, convertToString(cursor.getString(3)));

            String imgUrl = cursor.getString(5);
            String imageUrl = null;
            // Rows with a null or empty image URL in column 5 get a fixed placeholder image URL.
            if (TextUtils.isEmpty(imgUrl)) {
                imageUrl = "https://images.example/NO_IMAGE_200x200.png ";
            } else
                imageUrl = imgUrl;

            this.fragment.imageLoader.load(imageUrl, viewHolder.imageView,
                imageWidth, imageHeight);

        }
    }

    @Override
    public final String convertToString(Object object)
    {
        return fragment.formatDate(
            (String) object);
    }

    public final void setSelectedPosition(int selectedPosition)
    {
        this.selectedPosition = selectedPosition;
    }

    public final String getSelectedItemsAsString() {
        // Builds a comma-separated list by stripping brackets and spaces from the List's toString.
        // For example, [12, 7] becomes "12,7", and an empty selection gives an empty string.
        String ids = selectedItems.toString();
        ids = ids.replace("[", "");
        ids = ids.replace("]", "");
        ids = ids.replace(" ", "");
        return ids;
    }

    public final int getSelectedCount() {
        return selectedItems.size();
    }
}
