/*
 * Lists shopping alert categories from the content provider and returns the one the user picks to
 * the calling activity. onActivityCreated creates the adapter and starts loader 6. The loader
 * callbacks swap the resulting cursor into the adapter. A tap sends the category name and id back
 * with result code 24 and finishes the activity.
 */
package com.renritec.android.rest.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.renritec.android.R;
import com.renritec.android.rest.data.provider.ShoppingAlertCategoryDao;
import com.renritec.android.rest.util.DeviceUtils;

public class ShoppingAlertCategoryFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private final String logTag = "ShoppingAlertCategoryFragment";
    /**
     * Created in onActivityCreated. The loader callbacks assume it exists by the time they run.
     */
    private ShoppingAlertCategoryAdapter adapter;
    private ViewGroup rootView;
    private int categoryType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        switch (id) {

            // Only loader id 6 is built, as a query for all rows and columns in the provider's
            // default order. Any other id returns null.
            case 6:
                loader = new CursorLoader(getActivity(), ShoppingAlertCategoryDao.CONTENT_URI,
                        null,
                        null, // selection
                        null, // selection args
                        null);

                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 6:
                // swapCursor hands the new cursor to the adapter, which refreshes the list.
                adapter.swapCursor(data);
                break;

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor so the adapter holds no reference to data the loader is about to
        // release.
        adapter.swapCursor(null);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so fill-parent layout params are set explicitly.
        View rootView_ = inflater.inflate(R.layout.fragment_list_with_spinner, null);
        ViewGroup.LayoutParams rootViewLayoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootView_.setLayoutParams(rootViewLayoutParam);

        rootView = (ViewGroup) rootView_;

        return rootView;

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        super.onListItemClick(list, view, position, id);
        // The adapter item is cast to a Cursor for that row. An empty or missing cursor makes the
        // tap do nothing.
        Cursor cursor = (Cursor) getListAdapter().getItem(position);
        if (cursor == null || cursor.getCount() <= 0)
            return;
        adapter.setSelectedPosition(position) ;
        Intent resultIntent = new Intent();
        // Column 2 is returned as the category name and column 1 as its id, so these indexes must
        // match the provider's column order.
        resultIntent.putExtra("alert_category_name",
                cursor.getString(2));

        resultIntent.putExtra("alert_category_id",
                cursor.getString(1));
        // The caller distinguishes this selection by result code 24 and reads the two extras set
        // above.
        getActivity().setResult(24, resultIntent);
        getActivity().finish();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Give feedback to user as he is clicking
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        /////////////// List view handling code for cursor adapter /////////////
        adapter = new ShoppingAlertCategoryAdapter(this,getActivity(), categoryType);
        setListAdapter(adapter);
        if (isAdded()) {

            // Destroying the loader first makes initLoader create a fresh one, so the query runs
            // again rather than reusing a previous loader's results.
            getLoaderManager().destroyLoader(6);
            getLoaderManager().initLoader(6, null, this);// Initialise category
            // loader


        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (rootView != null) {
            // Only the view with id root_view_deals_screen is passed to the cleanup, and only if a
            // view was ever created.
            DeviceUtils.cleanUpView(rootView.findViewById(R.id.root_view_deals_screen));
            System.gc();

        }

    }


}
