/*
 * showCategory restarts loader 1 so the stored rows show at once and, when online, starts a deals
 * request and keeps its id in pendingRequestId. onResult accepts only that id, unregisters the
 * listener and posts successRunnable or failureRunnable to the handler. A "Success" status reaches
 * onRequestSuccess, which dismisses the progress dialog and restarts the loader over the fresh
 * rows; every other outcome ends in showErrorDialog.
 */
package com.renritec.android.rest.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.renritec.android.R;
import com.renritec.android.rest.data.provider.DealTable;
import com.renritec.android.rest.data.requestmanager.RequestListener;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.util.ActivityUtils;
import com.renritec.android.rest.util.AnalyticsUtils;
import com.renritec.android.rest.util.BitmapLoader;
import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.rest.util.NetworkUtils;

/**
 * Lists the deals of one category: the rows of DealTable whose DEAL_CATEGORY_ID is categoryId,
 * read by loader 1 and shown through DealsAdapter. The rows are downloaded by DealsWorker
 * (RequestManager.requestDeals); a row opens the deal in DealsDetailActivity.
 */
public class DealsListFragment extends SherlockListFragment implements LoaderCallbacks<Cursor>, RequestListener {
	final String logTag = DealsListFragment.class.getSimpleName();

	/** Set by DealsAdapter; loads the row pictures. */
	BitmapLoader imageLoader;
	DealsAdapter adapter;
	Handler handler;
	RequestManager requestManager;
	/** The category listed; -1 before one is chosen. */
	int categoryId = -1;
	/**
	 * Id of the request whose result is awaited, or -1 when there is none; onResult ignores
	 * results for any other id.
	 */
	int pendingRequestId = -1;
	/** 0: the category list (requestCategories), 1: the deals of categoryId (requestDeals). */
	byte pendingRequestType;
	Bundle responseBundle;
	String errorMessage;
	String errorTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(logTag, "onCreate");
		handler = new Handler();
		requestManager = RequestManager.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.debug(logTag, "onCreateView");
		// Inflated without a parent, so the root's own layout attributes are not applied; the next
		// line gives it match-parent size instead.
		final View myView = inflater.inflate(R.layout.fragment_local_deal_list, null);
		myView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return myView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.debug(logTag, "onActivityCreated");
		adapter = new DealsAdapter(this, getActivity(), 0);
		setListAdapter(adapter);
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.debug(logTag, "onPause");
		// With no progress dialog up, pausing drops the listener and forgets the request, so a
		// later result is ignored. While the dialog shows, the listener stays registered to
		// receive the result.
		if (!DialogUtils.isProgressShowing() && pendingRequestId != -1) {
			requestManager.removeListener(this);
			pendingRequestId = -1;
		}
	}

	/**
	 * Lists the stored deals of the category at once, and downloads them again from the server.
	 */
	final void showCategory(int id) {
		Logger.debug(logTag, "showCategory " + id);
		categoryId = id;
		// The loader is restarted rather than reused, because onCreateLoader reads categoryId only
		// when it builds the query.
		getLoaderManager().restartLoader(1, null, this);

		// Offline, only the stored rows are shown together with the network error dialog, and no
		// request is made.
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			errorMessage = getResources().getString(R.string.network_not_available_msg);
			errorTitle = getResources().getString(R.string.network_not_available_title);
			showErrorDialog();
		} else {
			if (!DialogUtils.isProgressShowing()) {
				DialogUtils.showProgress(R.string.progress_bar_downloading_deals_server, handler, getSherlockActivity());
			}
			final Bundle bundle = new Bundle();
			bundle.putInt("com.renritec.android.deals.bundleId", id);
			pendingRequestType = 1;
			requestManager.addListener(this);
			pendingRequestId = requestManager.requestDeals(bundle);
		}
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		super.onListItemClick(listView, v, position, id);
		// CursorAdapter returns its cursor moved to this row, or null when it has no cursor.
		final Cursor cursor = (Cursor) adapter.getItem(position);
		if (cursor != null) {
			adapter.setSelectedPosition(position);
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			// Columns are read by position 2 to 13. The loader's projection is null, so this
			// depends on the column order of the whole DealTable row.
			intent.putExtra("deal_icon_url", cursor.getString(2));
			intent.putExtra("deal_title", cursor.getString(3));
			intent.putExtra("deal_short_title", cursor.getString(4));
			intent.putExtra("deal_sale_price", cursor.getString(5));
			intent.putExtra("deal_shipping_info", cursor.getString(6));
			intent.putExtra("deal_publish_date", cursor.getString(7));
			intent.putExtra("deal_expiration", cursor.getString(8));
			intent.putExtra("deal_category_name", cursor.getString(9));
			intent.putExtra("deal_description", cursor.getString(10));
			intent.putExtra("deal_buy_url", cursor.getString(11));
			intent.putExtra("deal_manu_part_number", cursor.getString(12));
			intent.putExtra("deal_news_id", cursor.getString(13));
			intent.setType("vnd.android.cursor.item/vnd.techdeals.dealsdetailactivity");
			startActivity(intent);

			AnalyticsUtils.trackDealView(getActivity(), cursor.getString(4));
			ActivityUtils.logDealView(getActivity(), cursor.getString(4));
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Rows of the current category, ordered by _ID; categoryId is bound as a string selection
		// argument.
		return new CursorLoader(getActivity(), DealTable.CONTENT_URI, null, DealTable.DEAL_CATEGORY_ID + "=?",
				new String[] { String.valueOf(categoryId) }, DealTable._ID);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Logger.debug(logTag, "onLoadFinished");
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public final void onResult(int requestId, int resultCode, Bundle responseBundle) {
		Logger.debug(logTag, "onResult");
		// A result for another request, or one arriving after onPause set pendingRequestId to -1,
		// is dropped.
		if (requestId == pendingRequestId) {
			this.responseBundle = responseBundle;
			requestManager.removeListener(this);
			pendingRequestId = -1;

			// resultCode -1 marks failure. Any other code means a response arrived, and
			// successRunnable still checks its status. Both paths are posted to the handler made
			// in onCreate, so the dialogs are built on that thread.
			if (resultCode != -1) {
				handler.post(successRunnable);
			} else {
				// Error code 2 gives the parsing message and 1 the connection message. Anything
				// else, including -1 for a missing bundle or key, gives the generic response
				// message.
				int errorCode = responseBundle == null ? -1 : responseBundle.getInt("com.renritec.android.rest.renritec.extras.error", -1);
				errorMessage = getResources().getString(errorCode == 2 ? R.string.toast_parsing_error
						: errorCode == 1 ? R.string.toast_server_connection_error : R.string.toast_response_error);
				handler.post(failureRunnable);
			}
		}
	}

	private final Runnable successRunnable = new Runnable() {

		@Override
		public void run() {
			final String responseStatus = responseBundle.getString("response_status");
			// The status is compared ignoring case, so "success" passes too; a null status takes
			// the error branch.
			if (responseStatus != null && responseStatus.equalsIgnoreCase("Success")) {
				onRequestSuccess(pendingRequestType);
			} else {
				DialogUtils.dismissProgress(handler);
				errorMessage = responseBundle.getString("error_msg");
				if (TextUtils.isEmpty(errorMessage)) {
					errorMessage = getResources().getString(R.string.toast_response_error);
				}
				errorTitle = getResources().getString(R.string.dialog_error_title);
				showErrorDialog();
			}
		}
	};

	private final Runnable failureRunnable = new Runnable() {

		@Override
		public void run() {
			DialogUtils.dismissProgress(handler);
			errorTitle = getResources().getString(R.string.dialog_error_title);
			showErrorDialog();
		}
	};

	/**
	 * A request of the given type succeeded: the deals are stored, so the loader reads them again.
	 */
	void onRequestSuccess(byte requestType) {
		DialogUtils.dismissProgress(handler);
		// The progress dialog is always dismissed, but the loader is restarted only while the
		// fragment is attached.
		if (isAdded()) {
			getLoaderManager().restartLoader(1, null, this);
		}
	}

	final void showErrorDialog() {
		if (getActivity() == null) {
			return;
		}
		final AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
		// A connection error always gets the unable-to-connect title, replacing whatever title the
		// caller set.
		if (errorMessage.equals(getResources().getString(R.string.toast_server_connection_error))) {
			errorTitle = getResources().getString(R.string.unable_to_connect_label);
		}
		errorDialog.setIcon(R.drawable.icon).setTitle(errorTitle).setMessage(errorMessage);
		errorDialog.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
}
