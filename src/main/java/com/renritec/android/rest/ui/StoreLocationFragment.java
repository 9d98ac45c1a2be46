/*
 * Lists the locations of one store and opens a location's detail screen when a row is tapped. The
 * store id, name and icon come from the hosting intent or from saved state, and the id filters a
 * CursorLoader over StoreLocationTable. Each onResume shows a progress dialog and restarts loader
 * 8; onLoadFinished dismisses the dialog and shows the cursor in a fresh StoreLocationAdapter. A
 * click reads the row's columns into an implicit ACTION_VIEW intent addressed by MIME type.
 */
package com.renritec.android.rest.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.renritec.android.R;
import com.renritec.android.rest.data.provider.StoreLocationTable;
import com.renritec.android.rest.util.DeviceUtils;
import com.renritec.android.rest.util.DialogUtils;

public class StoreLocationFragment extends SherlockListFragment implements
        LoaderManager.LoaderCallbacks {

    private ViewGroup rootView;

    private String storeId;
    private String storeName;
    private String storeIcon;

    /**
     * Created in onCreate and passed to both showProgressDialog and dismissProgressDialog, so the
     * dialog is shown and dismissed through the same handler.
     */
    private Handler handler;

    private StoreLocationAdapter adapter;

    /**
     * Never changed in this class, so every adapter is built with mode 0.
     */
    private int adapterMode = 0;

    @Override
    public void onLoadFinished(Loader loader, Object data) {

        Cursor cursor = (Cursor) data;
        int id = loader.getId();

        switch (id) {
        // Only loader 8 is handled, the same id used in onResume and onCreateLoader. Each load
        // replaces the adapter, including the one set in onActivityCreated, so any selected
        // position resets.
        case 8:

            DialogUtils.dismissProgressDialog(handler);

            adapter = null;
            adapter = new StoreLocationAdapter(this, getActivity(), adapterMode);

            setListAdapter(adapter);
            adapter.swapCursor(cursor);
            break;

        default:
            break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_list_with_spinner, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

        switch (item.getItemId()) {
        case android.R.id.home: {

            Intent intent = new Intent(getActivity(), HomeTabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            break;
        }
        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The adapter item is cast to a Cursor and read for this row. Columns 1 to 5 hold address,
        // city, state, phone and zip, in that column order, and column 0 is not read. The store
        // id, name and icon come from this fragment, not from the row.
        Cursor cursor = (Cursor) getListAdapter().getItem(position);

        if (cursor != null && cursor.getCount() > 0) {
            adapter.setSelectedPosition(position);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra("store_id", storeId);
            intent.putExtra("store_name", storeName);
            intent.putExtra("store_icon", storeIcon);
            intent.putExtra("store_address", cursor.getString(1));
            intent.putExtra("store_city", cursor.getString(2));
            intent.putExtra("store_state", cursor.getString(3));
            intent.putExtra("store_zip_code", cursor.getString(5));
            intent.putExtra("store_phone_no", cursor.getString(4));

            // No component is named, so an activity must declare this MIME type in its intent
            // filter; the extra keys match those read by StoreLocationDetailFragment.
            intent.setType("vnd.android.cursor.item/vnd.techdeals.store_location_detail_activity");

            startActivity(intent);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {

            storeId = getSherlockActivity().getIntent().getStringExtra("store_id");
            storeName = getSherlockActivity().getIntent().getStringExtra("store_name");
            storeIcon = getSherlockActivity().getIntent().getStringExtra(
                    "store_icon");

        } else {
            storeId = savedInstanceState.getString("store_id");
            storeName = savedInstanceState.getString("store_name");
            storeIcon = savedInstanceState.getString("store_icon");
        }

        // Shares this fragment's thread for the progress dialog calls in onResume and
        // onLoadFinished.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (rootView != null) {
            View view = rootView.findViewById(R.id.root_view_deals_screen);
            DeviceUtils.recycleView(view);
            System.gc();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        DialogUtils.showProgressDialog(R.string.progress_bar_please_wait, handler,
                getSherlockActivity());

        // Destroying the loader before initLoader forces a new query on every resume; initLoader
        // alone would reuse an existing loader and its cursor.
        getLoaderManager().destroyLoader(8);
        getLoaderManager().initLoader(8, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("store_id", storeId);
        outState.putString("store_name", storeName);
        outState.putString("store_icon", storeIcon);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // An adapter is set here so the list has one before the first load completes;
        // onLoadFinished replaces it.
        adapter = new StoreLocationAdapter(this, getActivity(), adapterMode);

        setListAdapter(adapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> loader = null;
        Context context = getActivity();

        switch (id) {
        case 8: {

            // Selects every column of the rows whose ID equals storeId, with no sort order; any
            // other loader id returns null.
            loader = new CursorLoader(context, StoreLocationTable.contentUri, null, "ID = ? ",
                    new String[] { storeId }, null);
            break;
        }

        default:
            break;
        }

        return loader;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor when the loader is reset, so the adapter no longer reads a
        // cursor the loader may close.
        adapter.swapCursor(null);
    }
}
