/*
 * Shows the stored history rows from the local content provider in a list and, when the user is
 * signed in, keeps them in step with a server through the shared RequestManager. onResume either
 * downloads alert categories first or calls sendAllHistoryOnce, and each request stores its id in
 * requestId and its kind in the static pendingRequestMode. onResult accepts only the matching id
 * and posts successRunnable or failureRunnable on the handler; both branch on that mode and
 * usually end in reloadLoader. reloadLoader restarts loader 11, and onLoadFinished rebuilds the
 * adapter, the empty view and the "see more" paging footer. Swipe callbacks switch deletion from
 * every row to the rows selected in the adapter.
 */
package com.renritec.android.rest.ui;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renritec.android.R;
import com.renritec.android.rest.data.provider.HistoryContract;
import com.renritec.android.rest.data.requestmanager.RequestListener;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.log.LocalDealsCategory;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.ui.phone.DealsDetailActivity;
import com.renritec.android.rest.ui.phone.ProductDetailActivity;
import com.renritec.android.rest.ui.phone.ProductPreferenceActivity;
import com.renritec.android.rest.ui.phone.ShoppingAlertListActivity;
import com.renritec.android.rest.util.AlertJsonBuilder;
import com.renritec.android.rest.util.AnalyticsUtils;
import com.renritec.android.rest.util.BitmapLoader;
import com.renritec.android.rest.util.DeviceUtils;
import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.rest.util.HistoryHelper;
import com.renritec.android.rest.util.HistoryListener;
import com.renritec.android.rest.util.MainApplication;
import com.renritec.android.rest.util.MainApplication.TrackerName;
import com.renritec.android.rest.util.NetworkUtils;
import com.renritec.android.rest.util.SwipeGestureListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * HistoryFragment is fragment that is used for display history information in
 * list
 */
public class HistoryFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, RequestListener, HistoryListener {
	/**
	 * Inflated in onCreateView; onDestroy unbinds the drawables under its list container.
	 */
	private ViewGroup rootView;
	/**
	 * Replaced on every load in onLoadFinished; its selected items drive the partial delete and
	 * are cleared by resetSwipe.
	 */
	private HistoryAdapter adapter;
	/**
	 * Extras of the last result accepted by onResult, stored before successRunnable is posted so
	 * the runnable can read the response status and payload.
	 */
	Bundle responseBundle;
	RequestManager requestManager;
	/**
	 * -1 means no request is waiting; onResult drops results whose id differs, and onPause and
	 * onDestroy only remove the listener when it is not -1.
	 */
	int requestId = -1;
	Handler handler;
	/**
	 * Shared inputs of showDialog(1), which reads both, so callers set them before showing that
	 * dialog.
	 */
	String errorMessage, errorTitle;
	private SimpleDateFormat inputDateFormat;
	private SimpleDateFormat outputDateFormat;
	/**
	 * Row count of the last load; 0 shows the empty view and makes the delete action show the
	 * "list empty" dialog instead of the confirmation.
	 */
	private int cursorCount;

	BitmapLoader imageLoader;
	/**
	 * Paging state copied from the server response in mode 1 and sent back on the next page
	 * request.
	 */
	boolean hasNextPage;
	String nextPage, currentPage;
	/**
	 * Static, so the value is shared by every instance; it is set just before a request is sent
	 * and selects the branch taken when its result arrives.
	 */
	static byte pendingRequestMode;
	/**
	 * Stays 0 for the adapter built in onActivityCreated and becomes 3 for each adapter built from
	 * a loaded cursor.
	 */
	private int adapterMode;
	/**
	 * Kept so the old footer can be removed before a new one is added, leaving at most one
	 * attached.
	 */
	private View footerView;

	/**
	 * True unless a swipe has started; it chooses between deleting every row and deleting only the
	 * selected ones.
	 */
	private boolean deleteAll = true;

	/**
	 * Set by onSwipeStarted and cleared by resetSwipe; exposed through isSwipeActive.
	 */
	private boolean swipeActive = false;

	private TextView emptyView;
	/**
	 * Set when a row opens another screen, so that the next onResume skips one reload and clears
	 * the flag.
	 */
	private boolean itemOpened = false;
	/**
	 * Posted on the handler by onResult for any result code other than -1, so all UI work here
	 * runs on the thread that created the handler.
	 */
	private final Runnable successRunnable = new Runnable() {

		@Override
		public void run() {
			// Dispatches on the static pendingRequestMode set by whichever request was sent last. A status
			// of neither Success nor Failure is ignored.
			String result = responseBundle.getString("response_status");
			if (result != null && result.equalsIgnoreCase("Success")) {
				SharedPreferences sharedPreferences = AppPreferences
						.getPreferences(getActivity());
				// A page of server history has been stored; keep its paging values and reload the
				// list from the provider.
				if (pendingRequestMode == 1) {
					hasNextPage = responseBundle.getBoolean("next");
					nextPage = responseBundle.getString("nextPage");
					currentPage = responseBundle.getString("page");
					reloadLoader();
				} else if (pendingRequestMode == 3) {
					hasNextPage = false;
					reloadLoader();

				} else if (pendingRequestMode == 4) {
					onHistoryDeleted();
				} else if (pendingRequestMode == 9) {

					if (sharedPreferences.getString(
							"JANRAIN_LOGIN_ID", null) == null) {
						if (HistoryHelper.showJanrainLogin) {
							HistoryHelper.showJanrainLogin = false;

						} else {
							reloadLoader();
						}
					} else {
						if (sharedPreferences.getBoolean(
								"JANRAIN_IS_EXISTING_USER", false)
								|| sharedPreferences
										.getBoolean(
												"PRODUCT_PREFERENCE_SHOWN",
												false)) {
							sendAllHistoryOnce();
						} else {
							startActivity(new Intent(getActivity(),
									ProductPreferenceActivity.class));
						}
					}

				}

				else if (pendingRequestMode == 5) {
					// The flag makes every later sendAllHistoryOnce skip the upload and only
					// reload.
					sharedPreferences
							.edit()
							.putBoolean("SEND_ALL_HISTORY_ONCE", true)
							.commit();
					if (!NetworkUtils
							.isNetworkAvailable(getActivity())) {
						errorMessage = getResources().getString(
								R.string.network_not_available_msg);
						errorTitle = getResources().getString(
								R.string.network_not_available_title);
						showDialog(1);

					} else {
						DialogUtils
								.showProgressDialog(
										R.string.progress_bar_please_wait,
										handler, getSherlockActivity());
						Bundle argument = new Bundle();
						// The upload has replaced the local rows on the server, so page 1 is
						// fetched next; with the defaults nextPage "1" and currentPage "1", "1" is
						// sent as nextPage, and "next" is false because sendAllHistoryOnce cleared
						// hasNextPage.
						pendingRequestMode = 1;
						argument.putBoolean("next", hasNextPage);
						argument.putString("nextPage",
								nextPage.equalsIgnoreCase("-1") ? currentPage
										: nextPage);
						argument.putString("page", currentPage);
						argument.putByte("historyworkermode",
								pendingRequestMode);
						requestManager.addListener(HistoryFragment.this);
						requestId = requestManager.requestHistory(argument);
					}
				}

				else if (pendingRequestMode == 16) {
					if (sharedPreferences.getBoolean(
							"JANRAIN_IS_EXISTING_USER", false)) {
						startExpressPreferences();
					} else {
						if (sharedPreferences.getBoolean(
								"PRODUCT_PREFERENCE_SHOWN", false)) {
							startExpressPreferences();
						} else {
							// Request code 29 marks this preference screen's result for the
							// activity result path.
							startActivityForResult(new Intent(getActivity(),
									ProductPreferenceActivity.class),
									29);
						}
					}
				} else if (pendingRequestMode == 26) {
					// The server's stored vendor, category and email choices are copied into
					// preferences before the list reloads.
					String vendorIdsSelected = responseBundle
							.getString("vendors");
					String productIdsSelected = responseBundle
							.getString("categories");
					String emailSelected = responseBundle.getString("emailOn");
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("PRODUCT_IDS_SELECTED",
							productIdsSelected);
					editor.putString("VENDOR_IDS_SELECTED",
							vendorIdsSelected);
					editor.putString("EMAIL_SELECTED", emailSelected);
					editor.commit();

					reloadLoader();
				}

			} else if (result != null && result.equalsIgnoreCase("Failure")) {
				// On Failure, delete modes and the category download still reload so the list matches
				// local data.
				DialogUtils.dismissProgressDialog(handler);
				errorMessage = responseBundle.getString("error_msg");
				errorTitle = getResources().getString(
						R.string.dialog_error_title);
				showDialog(1);
				if (pendingRequestMode == 3
						|| pendingRequestMode == 4) {

					reloadLoader();
				} else if (pendingRequestMode == 9) {

					reloadLoader();

				}

			}
		}
	};

	/**
	 * Posted when the result code is -1; onResult has already chosen errorMessage from the error
	 * code.
	 */
	private final Runnable failureRunnable = new Runnable() {

		@Override
		public void run() {
			DialogUtils.dismissProgressDialog(handler);
			if (!TextUtils.isEmpty(errorMessage)) {
				errorTitle = getResources().getString(
						R.string.dialog_error_title);
				showDialog(1);
			}
			// Delete modes reload so that the list shows what the provider still holds after a
			// failed server delete.
			if (pendingRequestMode == 3
					|| pendingRequestMode == 4) {

				reloadLoader();
			} else if (pendingRequestMode == 9) {

				// Same sign-in checks as the success path of mode 9, except that users who may
				// continue get a plain reload instead of the history upload.
				SharedPreferences sharedPreferences = AppPreferences
						.getPreferences(getActivity());
				if (sharedPreferences
						.getString("JANRAIN_LOGIN_ID", null) == null) {
					if (HistoryHelper.showJanrainLogin) {
						HistoryHelper.showJanrainLogin = false;
					} else {
						reloadLoader();
					}
				} else {
					if (sharedPreferences.getBoolean(
							"JANRAIN_IS_EXISTING_USER", false)
							|| sharedPreferences.getBoolean(
									"PRODUCT_PREFERENCE_SHOWN", false)) {
						reloadLoader();
					} else {
						startActivity(new Intent(getActivity(),
								ProductPreferenceActivity.class));
					}
				}

			}

			else if (pendingRequestMode == 26) {
				reloadLoader();
			}
		}
	};

	/**
	 * Only loader 11 is handled. A new adapter is built around each cursor, and the paging footer
	 * is rebuilt whenever the user is signed in and the server reported more pages.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor loadedCursor) {

		switch (loader.getId()) {
		case 11:

			adapter = null;
			adapterMode = 3;
			adapter = new HistoryAdapter(this, getActivity(), loadedCursor,
					adapterMode);
			setListAdapter(adapter);
			if (loadedCursor != null) {
				cursorCount = loadedCursor.getCount();
			} else {
				cursorCount = 0;
			}
			if (cursorCount == 0)
				emptyView.setVisibility(View.VISIBLE);
			else
				emptyView.setVisibility(View.GONE);
			adapter.swapCursor(loadedCursor);

			SharedPreferences sharedPreferences = AppPreferences
					.getPreferences(getActivity());
			if (sharedPreferences.getString("JANRAIN_LOGIN_ID", null) != null
					&& hasNextPage) {

				// A footer left from an earlier load is removed first, so repeated loads never
				// stack footers.
				if (footerView != null) {
					getListView().removeFooterView(footerView);
				}

				final LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				footerView = inflater.inflate(R.layout.list_header, null);

				TextView titleTextView = (TextView) footerView
						.findViewById(R.id.TextView_list_header_title);
				titleTextView.setGravity(Gravity.CENTER);
				if (DeviceUtils.isTablet(getActivity())) {
					titleTextView.setPadding(0, 10, 0, 10);
				}
				titleTextView.setText(getResources().getString(
						R.string.label_see_more_results));
				titleTextView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The footer asks for the next page in mode 1; the nextPage of "-1" is
						// replaced by currentPage before it is sent.
						if (NetworkUtils
								.isNetworkAvailable(getActivity())) {
							if (!NetworkUtils
									.isNetworkAvailable(getActivity())) {
								errorMessage = getResources()
										.getString(
												R.string.network_not_available_msg);
								errorTitle = getResources()
										.getString(
												R.string.network_not_available_title);
								showDialog(1);

							} else {
								DialogUtils
										.showProgressDialog(
												R.string.progress_bar_please_wait,
												handler, getSherlockActivity());
								Bundle argument = new Bundle();
								pendingRequestMode = 1;
								argument.putBoolean("next", hasNextPage);
								argument.putString("nextPage",
										nextPage.equalsIgnoreCase("-1") ? currentPage
												: nextPage);
								argument.putString("page", currentPage);
								argument.putByte(
										"historyworkermode",
										pendingRequestMode);
								requestManager
										.addListener(HistoryFragment.this);
								requestId = requestManager
										.requestHistory(argument);
							}
						} else {
							errorMessage = getResources().getString(
									R.string.network_not_available_msg);
							errorTitle = getResources().getString(
									R.string.network_not_available_title);
							showDialog(1);

						}

					}
				});
				getListView().addFooterView(footerView);
				// Setting the adapter again after adding the footer lets the ListView wrap it
				// together with the footer.
				setListAdapter(adapter);

			} else {
				if (footerView != null) {
					getListView().removeFooterView(footerView);
					// Setting the adapter again after removing the footer refreshes the list
					// without it.
					setListAdapter(adapter);
				}
			}

			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created on the main thread, so runnables posted from onResult run there.
		handler = new Handler();
		requestManager = RequestManager.getInstance(getActivity());
		// Parse pattern for stored dates and display pattern for formatDate, both fixed to the US
		// locale so month and weekday names do not change with the device language.
		inputDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		outputDateFormat = new SimpleDateFormat("EEEE, MMMM d", Locale.US);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_history_screen, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		emptyView = (TextView) rootView
				.findViewById(R.id.textView_empty_shopping_list);

		// Counts how many times this screen has been created, stopping at 11. A stored 0 becomes 1
		// and sets the flag; 5 becomes 6 and clears it; 9 becomes 10 and every later count stays
		// at or above 10, so the flag is set again on each later visit.
		int showCounter = AppPreferences.getPreferences(getActivity())
				.getInt("SHOWN_JANRAIN_COUNTER_FOR_HISTORY", 0);
		if (showCounter <= 10) {
			AppPreferences.getPreferences(getActivity()).edit()
					.putInt("SHOWN_JANRAIN_COUNTER_FOR_HISTORY", ++showCounter)
					.commit();
		}
		if (showCounter == 1 || showCounter >= 10) {
			HistoryHelper.showJanrainLogin = true;
		} else {
			HistoryHelper.showJanrainLogin = false;
		}

		DeviceUtils.setActionBarTitle(getResources().getString(
				R.string.label_tab_shopping_list), getSherlockActivity());
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A request still running answers no screen now: its listener, kept by onPause while the
		// progress dialog showed, and that dialog go with this one.
		if (requestId != -1) {
			requestManager.removeListener(this);
			DialogUtils.dismissProgressDialog(handler);
		}
		if (rootView != null) {
			DeviceUtils.unbindDrawables(rootView
					.findViewById(R.id.root_view_history_list_screen));
			System.gc();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.debug("HistoryFragment", "onPause()");

		// While a progress dialog shows, the listener is kept so that the pending result can still
		// be delivered; otherwise it is dropped.
		if (!DialogUtils.isProgressDialogShowing()) {

			if (requestId != -1) {
				requestManager.removeListener(this);
			}
		}
		// Leaving the screen ends any swipe selection and returns the delete action to removing
		// every row.
		resetSwipe();

	}

	@Override
	public void onResume() {
		super.onResume();

		if (!itemOpened) {

			// Until the category timestamp has been downloaded, the category download (mode 9) runs first
			// and its handler decides whether to load the list.
			if (!AppPreferences.getPreferences(getActivity()).getBoolean(
					"TIME_STAMP_CATEGORY_DOWNLOADED", false)) {

				// Without a network the error dialog shows and nothing loads, so the list keeps
				// its last adapter.
				if (!NetworkUtils
						.isNetworkAvailable(getActivity())) {
					errorMessage = getResources().getString(
							R.string.network_not_available_msg);
					errorTitle = getResources().getString(
							R.string.network_not_available_title);
					showDialog(1);

				} else {
					DialogUtils.showProgressDialog(R.string.progress_bar_please_wait, handler,
							getActivity());
					Bundle argument = new Bundle();
					pendingRequestMode = 9;
					requestManager.addListener(this);
					requestId = requestManager.requestAlertCategories(argument);
				}

			} else {
				// Once categories are downloaded, the upload check decides whether to contact the
				// server or only reload.
				sendAllHistoryOnce();
			}

		} else {
			itemOpened = false;
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Paging starts at page 1, which is not loaded yet: signed in, the footer offers it.
		hasNextPage = true;
		nextPage = "1";
		currentPage = "1";
		// Paging defaults are set here, before any resume, so the first footer and page request
		// start from page 1.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Built without a cursor until loader 11 delivers one.
		adapter = new HistoryAdapter(this, getActivity(), null, adapterMode);

		ListView list = this.getListView();

		final SwipeGestureListener gestureListener = new SwipeGestureListener();
		gestureListener.setSwipeListener(this);

		final GestureDetector detector = new GestureDetector(getActivity(),
				gestureListener);

		// Every list touch goes to the gesture detector, whose swipe listener calls back into this
		// fragment; returning its result lets consumed swipes stop there.
		list.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);

			}
		});

		setListAdapter(adapter);
	}

	/**
	 * Signed in, with network, the local rows go to the server once (HistoryWorker mode 4, handled
	 * as mode 5), and page 1 of the server's history then replaces them; otherwise the list loads.
	 */
	private void sendAllHistoryOnce() {
		SharedPreferences sharedPreferences = AppPreferences.getPreferences(getActivity());
		// The upload is skipped, and only a reload happens, when signed out, when it has already
		// succeeded once, or when there is no network.
		if (sharedPreferences.getString("JANRAIN_LOGIN_ID", null) == null
				|| sharedPreferences.getBoolean("SEND_ALL_HISTORY_ONCE", false)
				|| !NetworkUtils.isNetworkAvailable(getActivity())) {
			reloadLoader();
		} else {
			DialogUtils.showProgressDialog(R.string.progress_bar_please_wait, handler,
					getSherlockActivity());
			// All local rows, oldest first with ties broken by id, are turned into the JSON
			// payload; the cursor is closed as soon as the string exists.
			Cursor cursor = getActivity().getContentResolver().query(
					HistoryContract.CONTENT_URI, null, null, null, "CREATION_DATE, _id");
			Bundle argument = new Bundle();
			argument.putString("historyworkerjsondata", AlertJsonBuilder.historyToJson(cursor));
			cursor.close();
			argument.putByte("historyworkermode", (byte) 4);
			pendingRequestMode = 5;
			// Cleared so that the page request sent after the upload reports no further pages.
			hasNextPage = false;
			requestManager.addListener(this);
			requestId = requestManager.requestHistory(argument);
		}
	}

	/**
	 * Destroying the loader before initialising it forces a fresh query; initLoader alone would
	 * reuse an existing loader's cursor.
	 */
	final void reloadLoader() {
		getLoaderManager().destroyLoader(11);
		getLoaderManager().initLoader(11, null, this);
	}

	/**
	 * Newest creation date first, then history type ascending, then newest id; any id other than
	 * 11 gets a null loader.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		switch (id) {
		case 11:
			loader = new CursorLoader(getActivity(), HistoryContract.CONTENT_URI, null, null, null,
					"CREATION_DATE desc, HISTORY_TYPE asc, _id desc ");
			break;

		}
		return loader;
	}

	/**
	 * Drops the adapter's cursor before the loader closes it.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	/**
	 * Results for other ids are ignored. The listener is removed and requestId reset before the
	 * runnable is posted, so the runnable can start a new request.
	 */
	@Override
	public final void onResult(int resultRequestId, int resultCode, Bundle extras) {
		if (resultRequestId == requestId) {
			DialogUtils.dismissProgressDialog(handler);
			responseBundle = extras;
			requestManager.removeListener(this);
			requestId = -1;
			// any result code other than -1 is handled by the response status in the bundle
			if (resultCode != -1) {
				handler.post(successRunnable);
			} else {
				if (extras != null) {
					// Error code 2 selects the parsing message, 1 the server connection message,
					// and any other value or missing extras the generic response message.
					int errorCode = extras.getInt("com.renritec.android.rest.renritec.extras.error",
							-1);
					if (errorCode == 2) {
						errorMessage = getResources().getString(
								R.string.toast_parsing_error);
					} else if (errorCode == 1) {
						errorMessage = getResources().getString(
								R.string.toast_server_connection_error);
					} else {
						errorMessage = getResources().getString(
								R.string.toast_response_error);
					}
				} else {
					errorMessage = getResources().getString(
							R.string.toast_response_error);
				}
				handler.post(failureRunnable);

			}
		}
	}

	/**
	 * Builds and shows one of four alert dialogs by id: 1 shows errorTitle and errorMessage, 29
	 * asks for a selection, 33 says the list is empty, and 34 confirms deleting every row.
	 */
	final void showDialog(int id) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Consumes a first search key press and a long menu press while the dialog is up, and
		// passes every other key on.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {

				if ((keyCode == KeyEvent.KEYCODE_SEARCH && event
						.getRepeatCount() == 0)
						|| (keyCode == KeyEvent.KEYCODE_MENU && event
								.isLongPress())) {

					return true;
				}
				return false;

			}
		});
		switch (id) {
		case 29:
			builder.setIcon(R.drawable.renritec_dialog_logo)
					.setTitle(" ")
					.setMessage(
							getResources().getString(
									R.string.please_select_item_to_delete))
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			break;
		case 1:
			// A connection error gets the "unable to connect" title in place of the one the caller
			// set.
			if (errorMessage != null
					&& errorMessage
							.equals(getResources()
									.getString(
											R.string.toast_server_connection_error))) {
				errorTitle = getResources().getString(
						R.string.unable_to_connect_label);
			}
			builder.setIcon(R.drawable.icon)
					.setTitle(errorTitle)
					.setMessage(errorMessage == null ? "" : errorMessage)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			break;
		case 33:
			builder.setIcon(R.drawable.renritec_dialog_logo)
					.setTitle(" ")
					.setMessage(
							getResources().getString(
									R.string.dialog_msg_history_list_empty))
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			break;

		case 34:

			builder.setIcon(R.drawable.renritec_dialog_logo)
					.setMessage(
							getResources()
									.getString(
											R.string.dialog_msg_shopping_alert_list_delete_confirmation))
					.setTitle(" ")
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,

							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// OK button pressed
									deleteHistory();
								}
							})
					.setNegativeButton(android.R.string.no,

							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			break;

		}

		builder.show();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.delete_menu_items, menu);

	}

	/**
	 * Home returns to HomeTabActivity with the activities above it cleared. The delete action
	 * checks row count in delete-all mode and selection count in swipe mode; only delete-all asks
	 * for confirmation.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(getActivity(), HomeTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.menu_delete_item:
			if (deleteAll) {
				if (cursorCount <= 0) {
					showDialog(33);
				} else {
					showDialog(34);
				}

			} else {
				// In swipe mode the chosen rows are deleted at once; an empty selection only shows
				// the hint dialog.
				if (adapter.getSelectedCount() == 0) {
					showDialog(29);
				} else {
					deleteHistory();
				}
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Turns a "yyyy-MM-dd" string into weekday, month name and day of month without the year;
	 * input that does not parse is logged and returned unchanged.
	 */
	final String formatDate(String dateString) {
		try {
			Date date = inputDateFormat.parse(dateString);
			return outputDateFormat.format(date);
		} catch (ParseException error) {
			Logger.debug("HistoryFragment", "formatDate()", error);
		}
		return dateString;
	}

	public final boolean isSwipeActive() {
		return swipeActive;
	}

	/**
	 * Returns to delete-all mode and empties the adapter's selection; called on pause, after a
	 * delete and when a swipe is cancelled.
	 */
	private void resetSwipe() {
		Logger.debug("HistoryFragment", "resetSwipeParameter() ");
		swipeActive = false;
		deleteAll = true;
		adapter.selectedItems.clear();
	}

	/**
	 * Clears the swipe state and redraws before reloading, so no stale selection marks survive the
	 * new cursor.
	 */
	final void onHistoryDeleted() {
		Logger.debug("HistoryFragment", "selectedHistoryListDeletedDoSomething()");
		resetSwipe();
		adapter.notifyDataSetChanged();
		reloadLoader();
	}

	/**
	 * Fetches the stored express preferences in mode 26; the progress dialog is shown only if none
	 * is already up, since this can follow another request's dialog.
	 */
	private void startExpressPreferences() {
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			errorMessage = getResources().getString(
					R.string.network_not_available_msg);
			errorTitle = getResources().getString(
					R.string.network_not_available_title);
			showDialog(1);
		} else {
			if (!DialogUtils.isProgressDialogShowing()) {
				DialogUtils.showProgressDialog(
						R.string.progress_bar_downloading_deals_server,
						handler, getSherlockActivity());
			}
			Bundle argument = new Bundle();
			argument.putByte("expresspreferencesworkermode", (byte) 2);
			pendingRequestMode = 26;
			requestManager.addListener(this);
			requestId = requestManager.requestExpressPreferences(argument);
		}
	}

	/**
	 * Signed out, rows are deleted from the local provider; signed in, the server deletes them and
	 * the result handler reloads. The analytics event is logged on every path, including when
	 * there is no network.
	 */
	final void deleteHistory() {
		if (AppPreferences.getPreferences(getActivity()).getString(
				"JANRAIN_LOGIN_ID", null) == null) {
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			if (deleteAll) {
				operations
						.add(ContentProviderOperation
								.newDelete(HistoryContract.CONTENT_URI)
								.build());
			} else {
				// The adapter's selected ids are joined into the IN clause, so the local delete
				// covers exactly the swiped rows.
				operations
						.add(ContentProviderOperation
								.newDelete(HistoryContract.CONTENT_URI)
								.withSelection(
										"_id IN ("
												+ adapter
														.getSelectedItemsAsString()
												+ ")", null).build());
			}

			// Batch failures are only logged; onHistoryDeleted still reloads so the list shows
			// whatever the provider holds.
			try {
				getActivity()
						.getContentResolver()
						.applyBatch(
								"com.renritec.android.rest.data.provider.DatabaseProvider",
								operations);

			} catch (RemoteException error) {
				Logger.debug("HistoryFragment", "deleteHistoryItemFromLocalDB()",
						error);
			} catch (OperationApplicationException error) {
				Logger.debug("HistoryFragment", "deleteHistoryItemFromLocalDB()",
						error);

			}

			onHistoryDeleted();

		} else {
			if (!NetworkUtils.isNetworkAvailable(getActivity())) {

				errorMessage = getResources().getString(
						R.string.network_not_available_msg);
				errorTitle = getResources().getString(
						R.string.network_not_available_title);
				showDialog(1);

			} else {
				if (!DialogUtils.isProgressDialogShowing()) {
					DialogUtils.showProgressDialog(R.string.progress_bar_please_wait, handler,
							getSherlockActivity());
				}

				Bundle argument = new Bundle();
				// Server worker mode 3 deletes all history and mode 2 deletes the listed ids;
				// their results are handled as modes 3 and 4.
				if (deleteAll) {
					pendingRequestMode = 3;
					argument.putByte("historyworkermode",
							(byte) 3);
				} else {
					pendingRequestMode = 4;
					argument.putString("history_id",
							adapter.getSelectedItemsAsString());
					argument.putByte("historyworkermode",
							(byte) 2);

				}
				requestManager.addListener(this);
				requestId = requestManager.requestHistory(argument);
			}
		}

		AnalyticsUtils.logEvent(getActivity(),
				R.string.analytics_event_history_deleted_clicked);
		Resources res = getActivity().getResources();
		Tracker tracker = MainApplication.instance
				.getTracker(TrackerName.APP_TRACKER);
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(
						res.getString(R.string.analytics_event_history_deleted_clicked))
				.setAction(
						res.getString(R.string.analytics_event_history_deleted_clicked))
				.build());

	}

	/**
	 * The adapter returns its cursor moved to the tapped row, and the columns are read by fixed
	 * index from the provider's full projection, so any change to the table's column order changes
	 * what each extra holds. Column 21 holds the history type that picks the target screen, and
	 * the chosen name is sent to analytics.
	 */
	@Override
	public final void onItemClick(int position) {
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		String name="";
		if (cursor != null && cursor.getCount() > 0) {
			adapter.setSelectedPosition(position);
			String historyType = cursor
					.getString(21);

			if (historyType.equalsIgnoreCase("NewsHistory")) {
				Intent intent = new Intent(getActivity(),
						DealsDetailActivity.class);

				intent.putExtra("deal_buy_url", cursor.getString(13));
				intent.putExtra("deal_icon_url", cursor.getString(5));
				intent.putExtra("deal_shipping_info", cursor.getString(11));
				intent.putExtra("deal_category_name", cursor.getString(8));
				intent.putExtra("deal_sale_price", cursor.getString(6));
				intent.putExtra("deal_publish_date", cursor.getString(9));
				intent.putExtra("deal_title", cursor.getString(4));
				intent.putExtra("deal_expiration", cursor.getString(10));
				intent.putExtra("deal_manu_part_number", cursor.getString(14));
				intent.putExtra("deal_news_id", cursor.getString(2));
				intent.putExtra("deal_short_title", cursor.getString(7));
				intent.putExtra("deal_description", cursor.getString(12));

				startActivity(intent);
				name=cursor.getString(7);

			} else if (historyType
					.equalsIgnoreCase("ProductHistory")) {
				Intent intent = new Intent(getActivity(),
						ProductDetailActivity.class);

				intent.putExtra("productdetailtext", cursor.getString(20));
				intent.putExtra("productdetailtype", "productdetailbarcode");
				startActivity(intent);
				name=cursor.getString(4);

			} else if (historyType
					.equalsIgnoreCase("QRCodeHistory")) {
				String url = cursor.getString(20);
				if (url != null) {
					if (!url.startsWith("http://")
							&& !url.startsWith("https://"))
						url = "http://" + url;
					if (url.contains(".pdf")) {
						url = "https://docs.google.com/gview?embedded=true&url="
								+ Uri.encode(url);
					}
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(intent);
					} catch (Exception error) {
						Logger.debug("HistoryFragment", "ShowWebBrowser()", error);
					}

				}
				name=cursor.getString(20);

			} else if (historyType
					.equalsIgnoreCase("WishHistory")) {
				startActivity(new Intent(getActivity(),
						ShoppingAlertListActivity.class));

				// Category alerts are named by looking up the category id from column 8; other
				// alerts use the title in column 4.
				if (cursor
						.getString(18)
						.equalsIgnoreCase("Category")) {
					String catId = cursor
							.getString(8);
					String catName = LocalDealsCategory.getAlertCategoryName(getActivity(),
							catId);
					name = TextUtils.isEmpty(catName) ? "" : catName;
				} else {
					name = cursor
							.getString(4);
				}
			}
			// Set for any row that holds data, so returning from the opened screen does not reload
			// the list.
			itemOpened = true;

			Context context = getActivity();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(context
					.getResources()
					.getString(R.string.analytics_event_history_clicked), name);
			AnalyticsUtils
					.logEvent(context, R.string.analytics_event_history_clicked, map);
			Resources res = getActivity().getResources();
			Tracker tracker = MainApplication.instance
					.getTracker(TrackerName.APP_TRACKER);
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory(
							res.getString(R.string.analytics_event_history_clicked))
					.setAction(
							res.getString(R.string.analytics_event_history_clicked))
							.setLabel(name).build());

		}
	}

	/**
	 * Ends swipe mode and redraws the rows so that selection marks disappear.
	 */
	@Override
	public final void onSwipeCancelled() {
		resetSwipe();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Switches the delete action to selected rows only and redraws so the rows can show their
	 * swipe state.
	 */
	@Override
	public final void onSwipeStarted() {
		Logger.debug("HistoryFragment", "setSwipeParameter() ");
		swipeActive = true;
		deleteAll = false;
		adapter.notifyDataSetChanged();
	}

}
