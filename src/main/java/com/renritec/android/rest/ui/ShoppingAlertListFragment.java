/*
 * Shows the user's shopping alerts in a list read from the local provider, fetches them from the
 * server, and lets the user create, edit and delete them. Loading has two stages: requestAlertList
 * asks the RequestManager for the alerts, onResult passes the outcome to a runnable on the main
 * handler, and on success reloadAlertList restarts loader 10, whose cursor onLoadFinished puts
 * into a new AlertCursorAdapter. Deletes use the same request path, and the static pendingAction
 * tells the runnables and the error dialog which follow-up to run. A swipe on the list switches
 * from normal mode, where delete removes all alerts, to selection mode, where delete removes only
 * the adapter's selected alerts; resetSwipe switches back.
 */
package com.renritec.android.rest.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renritec.android.R;
import com.renritec.android.rest.data.provider.ShoppingAlertListDao;
import com.renritec.android.rest.data.requestmanager.RequestListener;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.ui.phone.CreateAlertActivity;
import com.renritec.android.rest.util.BitmapLoader;
import com.renritec.android.rest.util.DeviceUtils;
import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.rest.util.HistoryListener;
import com.renritec.android.rest.util.NetworkUtils;
import com.renritec.android.rest.util.SwipeGestureListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Receives the local cursor as loader callbacks and server outcomes as a request listener; the
 * swipe and item-click callbacks reach it through SwipeGestureListener and the adapter, both of
 * which are handed this fragment.
 */
public class ShoppingAlertListFragment extends SherlockListFragment implements
		LoaderCallbacks<Cursor>, RequestListener, HistoryListener {
	/**
	 * Recreated on every finished load of loader 10, so the selection that the delete dialogs read
	 * and that resetSwipe clears lives in whichever instance is current.
	 */
	AlertCursorAdapter adapter;

	/**
	 * Row count of the last loaded cursor, 0 when that cursor was null; the delete menu uses it to
	 * choose between the list-empty dialog 25 and the confirm dialog 24.
	 */
	private int itemCount;

	private int adapterFlags;

	/**
	 * Made visible when the last load returned no rows and hidden otherwise.
	 */
	private TextView emptyView;

	/**
	 * Both formats use the US locale, so parsing and the weekday and month names don't change with
	 * the device language; formatDate turns a year-month-day value into weekday, full month name
	 * and day.
	 */
	private SimpleDateFormat inputDateFormat;
	private SimpleDateFormat displayDateFormat;
	/**
	 * Id of the request this fragment waits for, or -1 when none is outstanding; onResult ignores
	 * other ids and sets this back to -1 on a match.
	 */
	int requestId = -1;

	/**
	 * True while delete acts on all alerts; onSwipeStarted sets it false so the menu and confirm
	 * dialogs act on the adapter's selected alerts instead.
	 */
	boolean normalMode = true;

	private boolean swipeActive = false;

	/**
	 * Title and message are written just before showDialog(1) is called, which reads them as the
	 * error dialog's text.
	 */
	String errorTitle;

	String errorMessage;

	/**
	 * Kept by onResult so that successRunnable can read the status and error text after being
	 * posted.
	 */
	Bundle response;

	/**
	 * Created in onCreate on the thread running the lifecycle callbacks, so runnables that
	 * onResult posts here run on that thread and can touch dialogs and views.
	 */
	Handler handler;

	RequestManager requestManager;

	private Button createAlertButton;

	// 11 = load alert list, 13 = delete all alerts, 14 = delete selected alert
	static byte pendingAction;

	BitmapLoader imageLoader;
	private ViewGroup rootView;

	/**
	 * Acts on loader 10 only. Each finish dismisses the progress dialog, installs a new adapter
	 * over the cursor and sets the empty text by row count, counting a null cursor as zero rows;
	 * for example 3 rows hide emptyView and 0 rows show it.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		switch (loader.getId()) {
		case 10:

			DialogUtils.dismissProgressDialog(handler);
			adapter = null;
			adapterFlags = 8;
			adapter = new AlertCursorAdapter(this, getActivity(), cursor,
					adapterFlags);
			setListAdapter(adapter);

			if (cursor != null) {
				itemCount = cursor.getCount();
			} else {
				itemCount = 0;
			}

			if (itemCount == 0) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}

			adapter.swapCursor(cursor);

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Needed so that onCreateOptionsMenu runs and the delete menu appears.
		setHasOptionsMenu(true);
		// With no parent the inflater doesn't apply the root's layout params, so fill-parent
		// params are set explicitly next.
		rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_shopping_alert_list, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		emptyView = (TextView) rootView
				.findViewById(R.id.textView_empty_alert_list);
		DeviceUtils.setActionBarTitle(getResources().getString(
				R.string.title_shopping_alert_list), getSherlockActivity());

		createAlertButton = (Button) rootView
				.findViewById(R.id.button_create_shopping_alert);

		// Opens the editor in create mode for a Keyword alert with blank fields; request code 27
		// pairs with result 28 in onActivityResult, which then fetches the list from the server
		// again.
		createAlertButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						CreateAlertActivity.class);
				intent.putExtra("com.renritec.android.rest.ui.alerttype", "Keyword");
				intent.putExtra("com.renritec.android.rest.ui.keyword", "");
				intent.putExtra("com.renritec.android.rest.ui.targetprice", "");
				intent.putExtra("com.renritec.android.rest.ui.manupartnum", "");
				intent.putExtra("com.renritec.android.rest.ui.upc", "");
				intent.putExtra("com.renritec.android.rest.ui.launchmode",
						CreateAlertFragment.MODE_CREATE);
				startActivityForResult(intent, 27);

			}
		});

		return rootView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The handler, request manager and date formats are set here because onCreate runs before
	 * onActivityCreated, which calls requestAlertList and so needs requestManager and handler.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();
		requestManager = RequestManager.getInstance(getActivity());
		inputDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		displayDateFormat = new SimpleDateFormat("EEEE, MMMM d", Locale.US);
	}

	/**
	 * rootView stays null when onCreateView never ran, and then there are no views to recycle.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (rootView != null) {
			DeviceUtils.recycleView(rootView
					.findViewById(R.id.root_view_shopping_alert_list_screen));
			System.gc();
		}

	}

	/**
	 * Unregisters only when a request is outstanding and no progress dialog is up; while a
	 * progress dialog shows, the listener stays so the pending result still arrives and dismisses
	 * it. Any swipe selection is dropped on pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (!DialogUtils.isProgressShowing() && (requestId != -1)) {
			requestManager.removeListener(this);
		}
		resetSwipe();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs after onCreateView, so getListView works here. An adapter with no cursor is set first
	 * so the list has one before the first load finishes; touches go through a GestureDetector to
	 * SwipeGestureListener, which reports back to this fragment, and then the server fetch starts.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		adapter = new AlertCursorAdapter(this, getActivity(), null,
				adapterFlags);
		ListView lstView = getListView();

		SwipeGestureListener swipeListener = new SwipeGestureListener();
		swipeListener.setListener(this);
		final GestureDetector detector = new GestureDetector(getActivity(),
				swipeListener);

		lstView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// The list consumes a touch only when the detector handles it; other touches fall
				// through to the list's normal handling.
				return detector.onTouchEvent(event);
			}
		});

		setListAdapter(adapter);
		requestAlertList();
	}

	/**
	 * Destroying before initLoader forces a new query, since initLoader alone would reuse an
	 * existing loader 10 and deliver its old data. The progress dialog shown here is dismissed in
	 * onLoadFinished.
	 */
	final void reloadAlertList() {
		if (!DialogUtils.isProgressShowing()) {
			DialogUtils.showProgressDialog(R.string.progress_bar_please_wait,
					handler, getSherlockActivity());
		}
		getLoaderManager().destroyLoader(10);
		getLoaderManager().initLoader(10, null, this);
	}

	/**
	 * Only id 10 gets a loader; any other id returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// The column order of this select is relied on by index in onItemClick, so keep it stable or
		// update both together.
		if (id == 10) {

			// The provider runs the selection as a raw query joining alerts with their categories.
			return new CursorLoader(
					getActivity(),
					ShoppingAlertListDao.CONTENT_URI_RAW_QUERY,
					null,
					"select TBL_SHOPPING_ALERT_LIST._ID  ,TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_ALERT_ID ,TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_KEYWORD, TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_CATEGORY, TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_PRICE, TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_EMAIL_ON_STATUS, TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_PUSH_ON_STATUS, TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_ALERT_TYPE, TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_ALERT_CREATE_DATE, TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_IMAGE_URL, TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_LOCALDEALS_ON_STATUS, TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_UPC, TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_MANU_PART_NUMBER, TBL_SHOOPING_ALERT_CATEGORY.SHOPPING_ALERT_CATEGORY_ID,  TBL_SHOOPING_ALERT_CATEGORY.SHOPPING_ALERT_CATEGORY_NAME from TBL_SHOPPING_ALERT_LIST left outer join TBL_SHOOPING_ALERT_CATEGORY on TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_CATEGORY = TBL_SHOOPING_ALERT_CATEGORY.SHOPPING_ALERT_CATEGORY_ID order by TBL_SHOPPING_ALERT_LIST.SHOPPING_ALERT_LIST_ALERT_ID desc",
					null, null);

		} else {
			return null;
		}
	}

	/**
	 * Detaches the cursor from the current adapter so it no longer reads from a cursor the loader
	 * is releasing.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	/**
	 * With a network, shows progress, records action 11, registers as listener and keeps the
	 * returned id so onResult can match it. Without a network, nothing is sent and error dialog 1
	 * shows the network message instead.
	 */
	private void requestAlertList() {
		if (NetworkUtils.isNetworkAvailable(getActivity())) {
			if (!DialogUtils.isProgressShowing()) {
				DialogUtils
						.showProgressDialog(
								R.string.progress_bar_please_wait, handler,
								getSherlockActivity());
			}
			Bundle extra = new Bundle();

			pendingAction = 11;
			extra.putByte("alertworkermode", (byte) 5);
			requestManager.addListener(this);
			requestId = requestManager.requestShoppingAlerts(extra);
		} else {
			errorMessage = getResources().getString(
					R.string.network_not_available_msg);
			errorTitle = getResources().getString(
					R.string.network_not_available_title);
			showDialog(1);
		}
	}

	/**
	 * Acts only on the request this fragment sent. It dismisses progress, keeps the bundle,
	 * unregisters and clears requestId, then posts successRunnable for any statusCode other than
	 * -1. On -1 the error extra picks the message: 2 gives the parsing message, 1 the server
	 * connection message, and anything else, including a missing extra or a null bundle, the
	 * generic response message.
	 */
	@Override
	public final void onResult(int requestId, int statusCode, Bundle response) {
		if (requestId == this.requestId) {
			DialogUtils.dismissProgressDialog(handler);
			this.response = response;
			this.requestManager.removeListener(this);

			this.requestId = -1;

			if (statusCode != -1) {
				handler.post(successRunnable);
			} else {
				if (response != null) {
					switch (response
							.getInt("com.renritec.android.rest.renritec.extras.error",
									-1)) {
					case 2:
						this.errorMessage = getResources().getString(
								R.string.toast_parsing_error);
						break;

					case 1:
						this.errorMessage = getResources().getString(
								R.string.toast_server_connection_error);
						break;

					default:
						this.errorMessage = getResources().getString(
								R.string.toast_response_error);
						break;
					}
				} else {
					this.errorMessage = getResources().getString(
							R.string.toast_response_error);
				}
				handler.post(failureRunnable);
			}
		}
	}

	/**
	 * A Success status reloads the list from the provider for every action, and after a delete (13
	 * or 14) also shows dialog 28; action 14 first leaves selection mode. A Failure status shows
	 * dialog 1 with the server's error_msg or the generic text, and after a delete reloads the
	 * list. Any other status, including none, does nothing further.
	 */
	private final Runnable successRunnable = new Runnable() {
		@Override
		public final void run() {

			String status = response
					.getString("response_status");

			if (status != null
					&& status
							.equalsIgnoreCase("Success")) {

				if ((pendingAction == 11)) {
					reloadAlertList();
				} else if ((pendingAction == 13)) {

					reloadAlertList();
					showDialog(28);

				} else if ((pendingAction == 14)) {

					// Leaving selection mode before the reload means the new adapter's rows bind
					// in normal mode with an empty selection.
					resetSwipe();
					adapter.notifyDataSetChanged();
					reloadAlertList();
					showDialog(28);
				}
			} else if (status != null
					&& status
							.equalsIgnoreCase("Failure")) {
				DialogUtils.dismissProgressDialog(handler);
				errorTitle = getResources().getString(
						R.string.dialog_error_title);
				errorMessage = response
						.getString("error_msg", getResources().getString(
								R.string.toast_response_error));
				showDialog(1);

				if (pendingAction == 13
						|| pendingAction == 14) {
					reloadAlertList();
				}
			}

		}
	};

	/**
	 * Shows dialog 1 only when onResult left a non-empty message; after a failed delete the list
	 * is reloaded from the provider.
	 */
	private final Runnable failureRunnable = new Runnable() {
		@Override
		public final void run() {
			DialogUtils.dismissProgressDialog(handler);
			if (!TextUtils.isEmpty(errorMessage)) {
				errorTitle = getResources().getString(
						R.string.dialog_error_title);
				showDialog(1);
			}

			if (pendingAction == 13
					|| pendingAction == 14) {
				reloadAlertList();
			}
		}
	};

	// 1 = error, 24 = confirm delete all, 25 = list empty, 28 = deleted,
	// 29 = nothing selected, 41 = confirm delete selected
	final void showDialog(int id) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Returning true swallows the first search-key press and a long menu press so neither acts
		// while a dialog shows; every other key passes through to the dialog.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {

				return ((keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0) || (keyCode == KeyEvent.KEYCODE_MENU && event
						.isLongPress()));

			}
		});

		switch (id) {
		case 24:

			builder.setIcon(R.drawable.renritec_dialog_logo)
					.setTitle(" ")
					.setMessage(
							getResources().getString(
									R.string.dialog_delete_confirmation))
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									boolean isNetworkAvailable = NetworkUtils
											.isNetworkAvailable(getActivity());

									if (isNetworkAvailable) {

										if (!DialogUtils.isProgressShowing()) {
											DialogUtils
													.showProgressDialog(
															R.string.progress_bar_please_wait,
															handler,
															getSherlockActivity());
										}

										Bundle extra = new Bundle();

										// normalMode picks the request: action 13 with worker mode
										// 3 deletes all alerts, while action 14 with worker mode 2
										// sends the adapter's selected ids under alert_id.
										if (normalMode) {
											pendingAction = 13;
											extra.putByte(
													"alertworkermode",
													(byte) 3);

										}

										else {
											pendingAction = 14;

											extra.putString("alert_id",
													adapter.getSelectedAlertIds());

											extra.putByte(
													"alertworkermode",
													(byte) 2);
										}
										// The listener is registered and the id stored so that
										// onResult recognises the delete's outcome and runs the
										// runnable for pendingAction.
										requestManager.addListener(ShoppingAlertListFragment.this);
										requestId = requestManager
												.requestShoppingAlerts(extra);
									} else {
										errorMessage = getResources()
												.getString(
														R.string.network_not_available_msg);
										errorTitle = getResources().getString(
												R.string.network_not_available_title);
										showDialog(1);

									}
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});

			break;
		case 28:
			builder.setIcon(R.drawable.renritec_dialog_logo)
					.setTitle(" ")
					.setMessage(
							getResources().getString(
									R.string.shopping_list_sucessfully_deleted))
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			break;
		case 25:
			builder.setIcon(R.drawable.renritec_dialog_logo)
					.setTitle(" ")
					.setMessage(
							getResources().getString(
									R.string.dialog_list_empty))
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});

			break;
		// The title changes to the unable-to-connect label only when the message text equals the
		// server connection string that onResult sets for error code 1.
		case 1:
			if (errorMessage
					.equals(getResources()
							.getString(
									R.string.toast_server_connection_error))) {
				errorTitle = getResources().getString(
						R.string.unable_to_connect_label);
			}
			builder.setIcon(R.drawable.icon)
					.setTitle(errorTitle)
					.setMessage(errorMessage)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();

									// After a failed delete, OK reloads the list so it shows what
									// the provider now holds.
									if ((pendingAction == 13)
											|| (pendingAction == 14))

									{
										reloadAlertList();
									}
								}
							});

			break;
		case 29:
			builder.setIcon(R.drawable.renritec_dialog_logo)
					.setTitle(" ")
					.setMessage(
							getResources().getString(
									R.string.please_select_item_to_delete))
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			break;
		case 41:

			// Same request flow as case 24, shown behind the confirmation text for deleting
			// individual alerts.
			builder.setIcon(R.drawable.renritec_dialog_logo)
					.setTitle(" ")
					.setMessage(
							getResources().getString(
									R.string.dialog_individual_delete_confirmation))
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();

									boolean isNetworkAvailable = NetworkUtils
											.isNetworkAvailable(getActivity());

									if (isNetworkAvailable) {

										if (!DialogUtils.isProgressShowing()) {
											DialogUtils
													.showProgressDialog(
															R.string.progress_bar_please_wait,
															handler,
															getSherlockActivity());
										}

										Bundle extra = new Bundle();

										if (normalMode) {
											pendingAction = 13;
											extra.putByte(
													"alertworkermode",
													(byte) 3);
										}

										else {
											pendingAction = 14;

											extra.putString("alert_id",
													adapter.getSelectedAlertIds());

											extra.putByte(
													"alertworkermode",
													(byte) 2);

										}

										requestManager.addListener(ShoppingAlertListFragment.this);
										requestId = requestManager
												.requestShoppingAlerts(extra);
									} else {
										errorMessage = getResources()
												.getString(
														R.string.network_not_available_msg);
										errorTitle = getResources().getString(
												R.string.network_not_available_title);
										showDialog(1);

									}
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});

			break;
		default:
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
	 * Home returns to HomeTabActivity with CLEAR_TOP, which removes activities above it when it is
	 * already in the task. Delete chooses a dialog by mode and count: in normal mode 0 rows give
	 * 25 and more give 24; in selection mode 0 selected give 29, and for example 2 selected give
	 * 41.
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
			if (normalMode) {
				if (itemCount <= 0) {
					showDialog(25);
				} else {
					showDialog(24);
				}
			} else {
				if (adapter.getSelectedCount() == 0) {
					showDialog(29);

				} else {
					showDialog(41);
				}
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Turns a stored year-month-day string into the display form; when parsing fails it logs the
	 * error and returns the input unchanged, so callers always get text back.
	 */
	private String formatDate(String inputDate) {

		try {

			Date date = inputDateFormat.parse(inputDate);
			return displayDateFormat.format(date);
		} catch (ParseException exception) {
			Logger.error("ShoppingAlertListFragment", "formatDate()",
					exception);
		}

		return inputDate;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 25/26 is the edit round trip from onItemClick and only re-reads local data. 27/28 is the
		// create round trip from the button and fetches the list from the server again.
		if (requestCode == 25
				&& resultCode == 26) {
			reloadAlertList();
		} else if (requestCode == 27
				&& resultCode == 28) {
			requestAlertList();
		}
	}

	/**
	 * Reports whether a swipe has put the list into selection mode.
	 */
	public final boolean isSwipeActive() {
		return swipeActive;
	}

	/**
	 * Returns to normal mode and clears the current adapter's selection; it runs on pause, on
	 * swipe cancel and after a selected delete succeeds, and it needs the adapter that
	 * onActivityCreated sets.
	 */
	final void resetSwipe() {
		Logger.debug("ShoppingAlertListFragment",
				"resetSwipeParameter() ");
		swipeActive = false;
		normalMode = true;
		adapter.selectedItems.clear();

	}

	/**
	 * The adapter's getItem returns the cursor moved to that row, whose columns are copied into
	 * extras by index in the onCreateLoader select order: 1 is the alert id, 7 the type, 2 the
	 * keyword and 14 the category name from the left join, which is null when no category row
	 * matches. Request code 25 pairs with result 26 in onActivityResult.
	 */
	@Override
	public final void onItemClick(int position) {
		Cursor cursor = (Cursor) getListAdapter().getItem(position);

		// An empty or null cursor opens no editor and leaves the selection unchanged.
		if (cursor != null && cursor.getCount() > 0) {
			adapter.setSelectedPosition(position);

			Intent intent = new Intent(getSherlockActivity(),
					CreateAlertActivity.class);

			intent.putExtra("com.renritec.android.rest.ui.launchmode",
					CreateAlertFragment.MODE_UPDATE);

			intent.putExtra("com.renritec.android.rest.ui.alertid",
					cursor.getString(1));

			intent.putExtra("com.renritec.android.rest.ui.alerttype",
					cursor.getString(7));

			intent.putExtra("com.renritec.android.rest.ui.keyword",
					cursor.getString(2));

			intent.putExtra("com.renritec.android.rest.ui.categoryid",
					cursor.getString(3));

			intent.putExtra("com.renritec.android.rest.ui.categoryname",
					cursor.getString(14));

			intent.putExtra("com.renritec.android.rest.ui.targetprice",
					cursor.getString(4));

			intent.putExtra("com.renritec.android.rest.ui.imageurl",
					cursor.getString(9));

			intent.putExtra("com.renritec.android.rest.ui.manupartnum", cursor.getString(12));

			intent.putExtra("com.renritec.android.rest.ui.upc",
					cursor.getString(11));

			intent.putExtra("com.renritec.android.rest.ui.emailnotificationstatus",
					cursor.getString(5));

			intent.putExtra("com.renritec.android.rest.ui.pushnotificationstatus",
					cursor.getString(6));

			intent.putExtra("com.renritec.android.rest.ui.localdealstatus",
					cursor.getString(10));

			intent.setType("vnd.android.cursor.item/vnd.techdeals.create_alert_activity");
			startActivityForResult(intent, 25);

		}

	}

	/**
	 * Leaves selection mode and redraws the rows so they bind in normal mode again.
	 */
	@Override
	public final void onSwipeCancelled() {
		resetSwipe();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Enters selection mode, so delete now acts on selected alerts, and redraws the rows so they
	 * bind under that mode.
	 */
	@Override
	public final void onSwipeStarted() {
		Logger.debug("ShoppingAlertListFragment", "setSwipeParameter() ");
		swipeActive = true;
		normalMode = false;
		adapter.notifyDataSetChanged();
	}
}
