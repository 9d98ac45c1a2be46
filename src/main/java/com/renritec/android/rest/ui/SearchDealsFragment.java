/*
 * A search screen fragment that sends product searches, typed-hint lookups and deal-detail lookups
 * through a shared RequestManager, then shows the stored results through cursor loaders. Three
 * containers share one area and are switched by visibility: stored past searches, server hints
 * typed after three characters, and search results with a paging footer. Each request records its
 * kind in pendingRequestType and its id in pendingRequestId. onResult keeps the response in
 * responseBundle and posts one of two runnables, which branch on that recorded kind. The paging
 * strings page, numResults, offset, start, end, newsResults and extResults go out with each
 * search, are replaced from each response, and survive restarts through the saved state. Intent
 * extras add two modes: a compare mode that opens on stored results with the search bar held
 * invisible, and a scan mode that shows a barcode-not-found panel or opens a web search for the
 * barcode.
 */
package com.renritec.android.rest.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renritec.android.R;
import com.renritec.android.rest.data.provider.ProductDetailsDao;
import com.renritec.android.rest.data.provider.SearchHintDao;
import com.renritec.android.rest.data.requestmanager.RequestListener;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.ui.phone.ProductDetailActivity;
import com.renritec.android.rest.util.ActivityUtils;
import com.renritec.android.rest.util.AnalyticsUtils;
import com.renritec.android.rest.util.AppProperties;
import com.renritec.android.rest.util.DeviceUtils;
import com.renritec.android.rest.util.DialogUtils;
import com.renritec.android.rest.util.IntentLauncher;
import com.renritec.android.rest.util.MainApplication;
import com.renritec.android.rest.util.NetworkUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The loader callbacks serve three cursor loaders keyed by the QUERY_TOKEN ids, and
 * RequestListener delivers network responses through onResult; both feed the same adapters and
 * containers.
 */
public class SearchDealsFragment extends SherlockListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, RequestListener {

    private static final String TAG = "SearchDealsFragment";
    /**
     * Loader ids that onCreateLoader maps to queries: 2 loads products of type 'search', 3 loads
     * stored past searches newest first, and 4 loads stored server hints.
     */
    private static final int QUERY_TOKEN_SEARCH_ITEM_LIST = 2;
    private static final int QUERY_TOKEN_PAST_SEARCH_LIST = 3;
    private static final int QUERY_TOKEN_HINT_SEARCH_LIST = 4;
    /**
     * Values stored in pendingRequestType before a request is sent; the result and error runnables
     * read it to decide what to do with the response.
     */
    private static final byte REQ_TYPE_PRODUCT_SEARCH = 3;
    private static final byte REQ_TYPE_SEARCH_HINT = 4;
    private static final byte REQ_TYPE_DEAL_DETAIL = 5;
    /**
     * Dialog ids for showAlertDialog: 1 shows the current dialogTitle and dialogMessage fields,
     * and 7 shows the fixed no-result message.
     */
    private static final byte REQ_NOTIFY_MESSAGE = 1;
    private static final byte REQ_NOTIFY_PRODUCT_SEARCH_FAILURE = 7;
    /**
     * Values for listMode, which records which list was showing when a hint request went out, so
     * handleBack knows which list to reload when the hint list is dismissed. Because the field is
     * static, every instance shares it, which is why onCreate resets it.
     */
    private static final byte LIST_TYPE_PAST_SEARCHES = 1;
    private static final byte LIST_TYPE_SEARCH_RESULTS = 2;
    private static byte listMode = LIST_TYPE_PAST_SEARCHES;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate when the fragment is
     * recreated; the barcode fields use the intent extra names as their keys instead.
     */
    private final String keyIsFromScanScreen = "is_from_scan_screen";
    ViewGroup rootView;
    private final String keySearchText = "SAVED_STATE_SEARCH_TEXT";
    private final String keyIsFromCompareButton = "SAVED_STATE_IS_FROM_COMPARE_BUTTON_CLICK";
    private final String keyScreenTitle = "SAVED_STATE_SCREEN_TITLE";
    private final String keySearchEnd = "SAVED_STATE_SEARCH_END";
    private final String keyExtResults = "SAVED_STATE_SEARCH_EXT_RESULTS";
    private final String keyNewsResults = "SAVED_STATE_SEARCH_NEWS_RESULTS";
    private final String keyNumResults = "SAVED_STATE_SEARCH_NUM_RESULTS";
    private final String keyOffset = "SAVED_STATE_SEARCH_OFFSET";
    private final String keyPage = "SAVED_STATE_SEARCH_PAGE";
    private final String keyStart = "SAVED_STATE_SEARCH_START";
    /**
     * One adapter serves both the past-search loader and the hint loader; whichever loader
     * delivered last decides what the hint list shows.
     */
    PastSearchAdapter hintAdapter;
    /**
     * Search paging state is kept as strings and sent as-is with each search request.
     * resetSearchParams sets page to "1" and the rest to "0", and applySearchResponse replaces
     * them from each successful response.
     */
    String page, numResults, newsResults, extResults, offset, start, end, searchText;
    /**
     * -1 means no request is outstanding. onResult ignores responses whose id differs, and onPause
     * uses this field to decide whether to drop the listener.
     */
    int pendingRequestId = -1;
    /**
     * Row _id of the past search last long-pressed, or -1; deleteSelectedHint deletes nothing
     * while it is -1.
     */
    int selectedItemId = -1;
    /**
     * Set just before code clears the search field, so that afterTextChanged treats the resulting
     * empty text as a programmatic clear and does not call handleBack. The watcher consumes the
     * flag by setting it back to false.
     */
    boolean suppressHintUpdate = false;
    private int searchAdapterFlags;
    private SearchDealsAdapter searchAdapter;
    private ListView hintListView;
    private TextView searchCountHeader;
    private TextView hintListHeader;
    private int hintAdapterFlags;
    private String screenTitle;
    private ScrollView emptyHintContainer;
    private LinearLayout hintListContainer;
    private View footerView;
    private String barcodeValue, barcodeFormat, barcodeDate, barcodeTime;
    /**
     * Created in onCreate, so posted runnables run on that thread's looper. onResult posts to it,
     * and it is passed to DialogUtils to show and dismiss the progress dialog.
     */
    Handler handler;
    RequestManager requestManager;
    String dialogMessage, dialogTitle;
    /**
     * The last response matched by onResult; the runnables, applySearchResponse and
     * openDealDetails all read from it, so it must be set before any of them runs.
     */
    Bundle responseBundle;
    /**
     * Static, so the value is shared across instances. handleBack sets it to -1 once a hint
     * session has been dismissed.
     */
    static byte pendingRequestType;
    private RelativeLayout searchBarLayout;
    public boolean isFromScanScreen = false;
    boolean isFromCompareButton = false;
    EditText searchEditText;
    LinearLayout searchListContainer, bottomAdContainer = null;
    /**
     * Non-null while the delete action bar is open; the long-press handler refuses to start a
     * second one, and onDestroyActionMode clears it.
     */
    ActionMode actionMode;    // used for contextual ActionBar
    /**
     * Started by a long press on the hint list. The delete item removes the row in selectedItemId,
     * reloads the past searches so the list drops the row, and then finishes the mode.
     */
    ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.delete_search_hint_menu_items, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing to update
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Respond to clicks on the actions in the CAB
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    deleteSelectedHint();
                    reloadPastSearches();
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the reference allows the next long press to open the action bar again.
            actionMode = null;
        }
    };
    /**
     * Runs on the handler after onResult saw a response code other than -1. A Success status
     * routes by request kind, a Failure status shows a dialog, and a missing or other status does
     * nothing.
     */
    private final Runnable showResultRunnable = new Runnable() {

        @Override
        public final void run() {
            String status = responseBundle.getString("response_status");
            if (status != null) {
                if (status.equalsIgnoreCase("Success")) {
                    if (pendingRequestType == REQ_TYPE_PRODUCT_SEARCH) {
                        applySearchResponse();
                    } else if (pendingRequestType == REQ_TYPE_SEARCH_HINT) {
                        // Hint responses are read back from the provider, so the hint loader is
                        // restarted instead of reading the bundle.
                        reloadHintLoader();
                    } else if (pendingRequestType == REQ_TYPE_DEAL_DETAIL) {
                        openDealDetails();
                    }
                } else if (status.equalsIgnoreCase("Failure")) {
                    // Falls back to the generic response error text when the bundle has no
                    // error_msg. Only the deal-detail path below shows this message, because
                    // dialog 7 uses its own fixed text.
                    dialogMessage = responseBundle.getString("error_msg", getResources().getString(R.string.toast_response_error));
                    if (pendingRequestType == REQ_TYPE_PRODUCT_SEARCH) {
                        showAlertDialog(REQ_NOTIFY_PRODUCT_SEARCH_FAILURE);
                    } else if (pendingRequestType == REQ_TYPE_DEAL_DETAIL) {
                        showAlertDialog(REQ_NOTIFY_MESSAGE);
                    }
                }
            }
        }
    };
    /**
     * Runs on the handler after onResult mapped a -1 response code to a message in dialogMessage.
     */
    private final Runnable showErrorRunnable = new Runnable() {

        @Override
        public final void run() {
            // For search and deal-detail requests the message from onResult is replaced by the
            // server's error_msg when the bundle carries one, and by the network message when no
            // message is set. Hint requests never show a dialog.
            if (pendingRequestType == REQ_TYPE_PRODUCT_SEARCH || pendingRequestType == REQ_TYPE_DEAL_DETAIL) {
                dialogMessage = responseBundle.getString("error_msg", dialogMessage);
                if (dialogMessage == null) {
                    dialogMessage = getResources().getString(R.string.network_not_available_msg);
                }
            }
            // The title is set here because showAlertDialog reads dialogTitle from the field, and
            // the branch above guarantees a message for the two dialog-showing request kinds.
            if (dialogMessage != null && pendingRequestType != REQ_TYPE_SEARCH_HINT) {
                dialogTitle = getResources().getString(R.string.dialog_error_title);
                showAlertDialog(REQ_NOTIFY_MESSAGE);
            }
        }
    };
    private AdView adView;
    /**
     * Attaches the AdView created in onResume only once an ad has loaded, so the bottom container
     * stays empty until then. Existing children are removed first because the same AdView may load
     * again, and any exception while attaching is logged rather than thrown.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public final void onAdLoaded() {

            try {
                if (bottomAdContainer != null) {
                    if (bottomAdContainer.getChildCount() != 0) {
                        bottomAdContainer.removeAllViews();
                    }
                    bottomAdContainer.addView(adView);
                    bottomAdContainer.setVisibility(View.VISIBLE);
                }
            }catch (Exception e) {
                Logger.error(TAG,"Error is" + e);
            }

        }
        @Override
        public final void onAdFailedToLoad(int errorCode) {

            // A failed load hides the container so that no empty strip is left at the bottom of
            // the screen.
            if (bottomAdContainer != null) {
                bottomAdContainer.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after a
     * configuration change or process restart.
     */
    public SearchDealsFragment() {
    }

    /**
     * Validates the text, records it as a past search on the first page, and sends the search
     * request; the response arrives later through onResult and applySearchResponse. Empty input or
     * input longer than 40 characters only shows a dialog. Example: "  tv " is trimmed to "tv" and
     * then searched.
     */
    private void performSearch(String searchText) {
        DeviceUtils.hideKeyboard(getActivity(), searchEditText);
        if (!TextUtils.isEmpty(searchText)) {
            this.searchText = searchText.trim();
            if (this.searchText.length() > 40) {
                dialogMessage = getResources().getString(
                        R.string.dialog_msg_search_text_limit);
                dialogTitle = getResources().getString(R.string.dialog_error_title);
                showAlertDialog(REQ_NOTIFY_MESSAGE);
            } else {
                // This block runs only when page is set and at most 1, that is, on a new search. A
                // "see more" request with page "2" skips it, so the paging values from the last
                // response go out unchanged and no past search is stored again.
                if (!TextUtils.isEmpty(page) && Integer.parseInt(page) <= 1) {
                    resetSearchParams();
                    if (!isFromCompareButton) {
                        // store the search text as the most recent past search
                        String pastSearchText = this.searchText;
                        // Deleting any row with the same text before inserting keeps each text
                        // stored once, and the new row gets a higher _id, so the past-search
                        // loader, which sorts by _id descending, lists it first.
                        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                        operations.add(ContentProviderOperation.newDelete(SearchHintDao.CONTENT_URI)
                                .withSelection("SEARCH_TEXT=?", new String[]{pastSearchText}).build());
                        SearchHintDao.addInsertOperation(SearchHintDao.CONTENT_URI, operations, pastSearchText,
                                "PAST_SEARCH_TEXT");
                        try {
                            getActivity().getContentResolver()
                                    .applyBatch("com.renritec.android.rest.data.provider.DatabaseProvider", operations);
                        } catch (RemoteException e) {
                            Logger.error(TAG, "saveSearchTextInDb()", e);
                        } catch (OperationApplicationException e) {
                            Logger.error(TAG, "saveSearchTextInDb()", e);
                        }
                    }
                    // Past searches are reloaded even in compare mode, where nothing was stored,
                    // so that the list reflects the current provider state.
                    reloadPastSearches();
                }
                // The parameter shadows the field; this copies the trimmed field value into the
                // parameter, so analytics and the request below use the trimmed text.
                searchText = this.searchText;
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    dialogMessage = getResources().getString(R.string.network_not_available_msg);
                    dialogTitle = getResources().getString(R.string.network_not_available_title);
                    showAlertDialog(REQ_NOTIFY_MESSAGE);
                } else {
                    AnalyticsUtils.trackSearch(getActivity(), searchText);
                    ActivityUtils.logSearch(getActivity(), searchText);
                    // The progress dialog is shown before the request and dismissed in onResult.
                    // The request kind is set before the listener is added and the request sent,
                    // so a fast response is already routed correctly.
                    DialogUtils.showProgressDialog(R.string.progress_bar_please_wait, handler, getSherlockActivity());
                    pendingRequestType = REQ_TYPE_PRODUCT_SEARCH;
                    requestManager.addListener(this);
                    Bundle params = new Bundle();
                    params.putString("searchtext", searchText);
                    params.putString("end", end);
                    params.putString("extResults", extResults);
                    params.putString("newsResults", newsResults);
                    params.putString("numResults", numResults);
                    params.putString("offset", offset);
                    params.putString("page", page);
                    params.putString("start", start);
                    // The returned id is matched in onResult to tell this response apart from
                    // others delivered to the same listener.
                    pendingRequestId = requestManager.requestSearchResults(params);


                    // In scan mode the barcode-not-found panel shares the screen, so its views are
                    // hidden to make room for the results.
                    if (isFromScanScreen) {
                        TextView scanErrorTextviewHeader = (TextView)
                                rootView.findViewById(R.id.textview_header_Barcode);
                        scanErrorTextviewHeader.setVisibility(View.GONE);

                        TextView scanErrorTextPara1 = (TextView)
                                rootView.findViewById(R.id.textview_Barcode_number);
                        scanErrorTextPara1.setVisibility(View.GONE);

                        ImageView scanErrorIcon = (ImageView)
                                rootView.findViewById(R.id.imageView_below_barcode_image);
                        scanErrorIcon.setVisibility(View.GONE);

                        ImageView scanErrorDummyIcon = (ImageView)
                                rootView.findViewById(R.id.dummyImageView);
                        scanErrorDummyIcon.setVisibility(View.GONE);

                        Button searchButton;
                        searchButton = (Button)
                                rootView.findViewById(R.id.button_search_renritec);
                        searchButton.setVisibility(View.GONE);

                        searchButton = (Button)
                                rootView.findViewById(R.id.button_search_google);
                        searchButton.setVisibility(View.GONE);

                        ScrollView scanErrorContainer = (ScrollView)
                                rootView.findViewById(R.id.scrollView_scan_error_container);
                        scanErrorContainer.setVisibility(View.GONE);
                    }

                }
            }
        } else {
            dialogMessage = getResources().getString(
                    R.string.dialog_msg_enter_search_text);
            dialogTitle = getResources().getString(R.string.dialog_error_title);
            showAlertDialog(REQ_NOTIFY_MESSAGE);
        }

    }

    /**
     * Asks the server for hints matching the typed text; results are stored and shown through the
     * hint loader. Without a network connection nothing happens and no dialog appears, and no
     * progress dialog is shown either.
     */
    private void requestHintSearch(String hint) {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            pendingRequestType = REQ_TYPE_SEARCH_HINT;
            requestManager.addListener(this);
            Bundle params = new Bundle();
            params.putString("searchtext", hint);
            pendingRequestId = requestManager.requestSearchHints(params);

            //set list mode value to be used to reload current list
            if (searchListContainer.isShown()) {
                listMode = LIST_TYPE_SEARCH_RESULTS;
            } else {
                listMode = LIST_TYPE_PAST_SEARCHES;
            }
        }
    }

    /**
     * Returns the number of rows deleted; -1 in selectedItemId gives 0 without calling the
     * provider. The id is concatenated into the where clause because it is an int.
     */
    private int deleteSelectedHint() {
        if (selectedItemId == -1) {
            return 0;
        } else {
            String where = "_id=" + selectedItemId;
            ContentResolver cr = getSherlockActivity().getContentResolver();
            return cr.delete(SearchHintDao.CONTENT_URI, where, null);
        }
    }

    /**
     * initLoader alone would reuse an existing loader and its old cursor; destroying it first
     * forces a new query that picks up the hints just stored. reloadSearchResults and
     * reloadPastSearches use the same pattern.
     */
    private void reloadHintLoader() {
        getLoaderManager().destroyLoader(QUERY_TOKEN_HINT_SEARCH_LIST);
        getLoaderManager().initLoader(QUERY_TOKEN_HINT_SEARCH_LIST, null, this);
    }

    /**
     * Copies the deal fields from the response into an ACTION_VIEW intent that is resolved by its
     * MIME type, starts it, and then records the view in analytics by short title. The
     * manufacturer part number is only added outside compare mode.
     */
    private void openDealDetails() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.putExtra("deal_category_name", responseBundle.getString("category"));
        intent.putExtra("deal_buy_url", responseBundle.getString("link"));
        intent.putExtra("deal_description", responseBundle.getString("content"));
        intent.putExtra("deal_expiration", responseBundle.getString("expirationDate"));
        intent.putExtra("deal_icon_url", responseBundle.getString("picture"));
        intent.putExtra("deal_publish_date", responseBundle.getString("pubDate"));
        intent.putExtra("deal_sale_price", responseBundle.getString("salePrice"));
        intent.putExtra("deal_title", responseBundle.getString("title"));
        intent.putExtra("deal_shipping_info", responseBundle.getString("shipping"));
        intent.putExtra("deal_short_title", responseBundle.getString("shortTitle"));
        intent.putExtra("deal_news_id", responseBundle.getString("newsId"));
        if (!isFromCompareButton) {
            intent.putExtra("deal_manu_part_number", responseBundle.getString("manupartnum"));
        }
        intent.setType("vnd.android.cursor.item/vnd.techdeals.dealsdetailactivity");

        getSherlockActivity().startActivity(intent);

        String shortTitle = responseBundle.getString("shortTitle");
        // to generate google analytics data
        AnalyticsUtils.trackDealView(getActivity(), shortTitle);
        ActivityUtils.logDealView(getActivity(), shortTitle);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        final int token = loader.getId();

        if (token == QUERY_TOKEN_SEARCH_ITEM_LIST) {
            Logger.debug(TAG, "onLoadFinished(): QUERY_TOKEN_SEARCH_ITEM_LIST");
            if (cursor != null) {

                //setup search results list
                int count = cursor.getCount();
                // A single result is opened directly: column 14 is passed as the news id and
                // column 11 as the item id, with count 1. Several results just fill the list, and
                // compare mode then shows its title and search bar.
                if (count > 0) {
                    if (count == 1) {
                        getListView().setVisibility(View.VISIBLE);
                        searchAdapter.swapCursor(cursor);
                        cursor.moveToFirst();
                        openSearchResult(cursor.getString(14),
                                cursor.getString(11),
                                count);
                    } else {
                        getListView().setVisibility(View.VISIBLE);
                        searchAdapter.swapCursor(cursor);
                        if (isFromCompareButton) {
                            DeviceUtils.setActionBarTitle(screenTitle, getSherlockActivity());
                            searchBarLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    // This reduces to not compare mode or more than one result. Results take over
                    // the screen, the field is cleared with the suppress flag set, and the
                    // past-search loader is destroyed so that a later delivery from it cannot
                    // switch the containers back.
                    if (!isFromCompareButton || (isFromCompareButton && count > 1)) {
                        DeviceUtils.setActionBarTitle(searchText, getSherlockActivity());
                        suppressHintUpdate = true;
                        searchEditText.setText("");
                        searchListContainer.setVisibility(View.VISIBLE);
                        emptyHintContainer.setVisibility(View.GONE);
                        hintListContainer.setVisibility(View.GONE);
                        getLoaderManager().destroyLoader(QUERY_TOKEN_PAST_SEARCH_LIST);
                    }

                    // In compare mode the screen title replaces the search-text title set just
                    // above.
                    if (isFromCompareButton) {
                        DeviceUtils.setActionBarTitle(screenTitle, getSherlockActivity());
                    }
                } else {

                    if (footerView != null) {
                        getListView().removeFooterView(footerView);
                    }

                    if (isFromCompareButton) {
                        DeviceUtils.setActionBarTitle(screenTitle, getSherlockActivity());
                        searchBarLayout.setVisibility(View.VISIBLE);
                    }
                    searchAdapter.swapCursor(null);
                    DeviceUtils.setActionBarTitle(getResources().getString(R.string.label_search), getSherlockActivity());
                    searchListContainer.setVisibility(View.GONE);
                    dialogMessage = getResources().getString(R.string.dialog_msg_no_search_result);
                    dialogTitle = getResources().getString(R.string.dialog_error_title);

                    showAlertDialog(REQ_NOTIFY_MESSAGE);
                }

                // The footer is rebuilt on every delivery: the old one is removed and a new one
                // inflated, so the list never carries two of them.
                if (footerView != null) {
                    getListView().removeFooterView(footerView);
                }

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                footerView = inflater.inflate(R.layout.search_deals_footer_layout, null);

                TextView tView = (TextView) footerView.findViewById(R.id.TextView_list_header_title);
                // When page parses to more than 0, the footer becomes a tappable "see more" label.
                // The tap repeats performSearch with the current paging values, which sends the
                // page from the last response.
                if (Integer.parseInt(page) > 0) {
                    tView.setVisibility(View.VISIBLE);
                    tView.setGravity(Gravity.CENTER);

                    if (DeviceUtils.isTablet(getActivity())) {
                        tView.setPadding(0, 10, 0, 10);
                    }

                    tView.setText(getResources().getString(R.string.label_see_more_results));
                    tView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                performSearch(searchText);
                            } else {
                                dialogMessage = getResources().getString(R.string.network_not_available_msg);
                                dialogTitle = getResources().getString(R.string.network_not_available_title);
                                showAlertDialog(REQ_NOTIFY_MESSAGE);
                            }
                        }
                    });
                } else {
                    tView.setVisibility(View.GONE);
                }

                //load ads
                String showAd = AppProperties.getProperty("adSearchList", getActivity());
                if (showAd != null && showAd.equalsIgnoreCase("true")) {
                    if (adView != null) {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        adView.loadAd(adRequest);
                    }
                }
                // The footer is added before setListAdapter. Before API 19, ListView only accepts
                // footers added before an adapter is set, which is also why the adapter is set
                // again here and in the branch below.
                getListView().addFooterView(footerView);
                setListAdapter(searchAdapter);
            } else {
                // With a null cursor the results are cleared. The adapter is set again after
                // removing the footer, matching the footer handling above.
                searchListContainer.setVisibility(View.GONE);
                searchAdapter.swapCursor(null);
                if (footerView != null) {
                    getListView().removeFooterView(footerView);
                    setListAdapter(searchAdapter);
                }
            }

        } else if (token == QUERY_TOKEN_PAST_SEARCH_LIST) {
            // Past-search deliveries are ignored in compare mode, so they cannot replace the
            // results that mode opens on. Rows show the hint list with its header, and an empty
            // cursor shows the empty-state container.
            if (!isFromCompareButton) {
                hintAdapter.swapCursor(cursor);
                DeviceUtils.setActionBarTitle(getResources().getString(R.string.label_search), getSherlockActivity());
                if (cursor != null) {
                    int count = cursor.getCount();
                    Logger.debug(TAG, "past search count = " + count);
                    if (count > 0) {
                        // The field is cleared with the suppress flag set, so the watcher does not
                        // call handleBack and undo the container switch below.
                        suppressHintUpdate = true;
                        searchEditText.setText("");
                        hintListHeader.setVisibility(View.VISIBLE);
                        emptyHintContainer.setVisibility(View.GONE);
                        hintListContainer.setVisibility(View.VISIBLE);
                        searchListContainer.setVisibility(View.GONE);
                    } else {
                        emptyHintContainer.setVisibility(View.VISIBLE);
                        hintListContainer.setVisibility(View.GONE);
                        searchListContainer.setVisibility(View.GONE);
                    }
                }
            }
        } else if (token == QUERY_TOKEN_HINT_SEARCH_LIST) {

            // Hint rows reuse the hint list but hide its header. An empty hint cursor leaves the
            // containers as they were, so the previous list stays on screen.
            hintAdapter.swapCursor(cursor);
            if (cursor != null) {
                int count = cursor.getCount();
                Logger.debug(TAG, "hint search count = " + count);
                if (count > 0) {
                    hintListHeader.setVisibility(View.GONE);
                    emptyHintContainer.setVisibility(View.GONE);
                    hintListContainer.setVisibility(View.VISIBLE);
                    searchListContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();
        // Get the shared request manager.
        requestManager = RequestManager.getInstance(getActivity());
        listMode = LIST_TYPE_PAST_SEARCHES;
        resetSearchParams();

        if (savedInstanceState == null) {
            isFromScanScreen = getActivity().getIntent().getBooleanExtra("IS_FROM_SCAN_SCREEN", false);
            isFromCompareButton = getActivity().getIntent().getBooleanExtra("IS_FROM_COMPARE_BUTTON_CLICK", false);
            screenTitle = getActivity().getIntent().getStringExtra("SCREEN_TITLE");
            barcodeDate = getActivity().getIntent().getStringExtra("SEARCH_SCREEN_BARCODE_DATE");
            barcodeTime = getActivity().getIntent().getStringExtra("SEARCH_SCREEN_BARCODE_TIME");
            barcodeFormat = getActivity().getIntent().getStringExtra("SEARCH_SCREEN_BARCODE_FORMAT");
            barcodeValue = getActivity().getIntent().getStringExtra("SEARCH_SCREEN_BARCODE_VAL");
            if (isFromCompareButton) {
                end = getActivity().getIntent().getStringExtra("end");
                extResults = getActivity().getIntent().getStringExtra("extResults");
                newsResults = getActivity().getIntent().getStringExtra("newsResults");
                numResults = getActivity().getIntent().getStringExtra("numResults");
                offset = getActivity().getIntent().getStringExtra("offset");
                page = getActivity().getIntent().getStringExtra("page");
                start = getActivity().getIntent().getStringExtra("start");
                searchText = getActivity().getIntent().getStringExtra("searchtext");
            }
        } else {
            isFromScanScreen = savedInstanceState.getBoolean(keyIsFromScanScreen);
            isFromCompareButton = savedInstanceState.getBoolean(keyIsFromCompareButton);
            screenTitle = savedInstanceState.getString(keyScreenTitle);
            end = savedInstanceState.getString(keySearchEnd);
            extResults = savedInstanceState.getString(keyExtResults);
            newsResults = savedInstanceState.getString(keyNewsResults);
            numResults = savedInstanceState.getString(keyNumResults);
            offset = savedInstanceState.getString(keyOffset);
            page = savedInstanceState.getString(keyPage);
            start = savedInstanceState.getString(keyStart);
            searchText = savedInstanceState.getString(keySearchText);

            barcodeDate = savedInstanceState.getString("SEARCH_SCREEN_BARCODE_DATE");
            barcodeTime = savedInstanceState.getString("SEARCH_SCREEN_BARCODE_TIME");
            barcodeFormat = savedInstanceState.getString("SEARCH_SCREEN_BARCODE_FORMAT");
            barcodeValue = savedInstanceState.getString("SEARCH_SCREEN_BARCODE_VAL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        ViewGroup v = null;
        if (isFromScanScreen) {
            v = (ViewGroup) inflater.inflate(R.layout.fragment_search_screen_scan, null);
        } else {
            v = (ViewGroup) inflater.inflate(R.layout.fragment_search_screen, null);
        }

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(params);
        rootView = v;

        DeviceUtils.setActionBarTitle(getResources().getString(R.string.label_search), getSherlockActivity());
        //find search textview
        searchEditText = (EditText) v.findViewById(R.id.editText_search_text);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Soft keyboard actions arrive with a null event; for hardware keys only the
                // key-down event is handled, so one Enter press does not search twice.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL
                            || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        // user pressed enter or hit keyboard's action button
                        if (!TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
                            resetSearchParams();
                        }

                        // A typed search leaves compare mode, so performSearch stores it as a past
                        // search and later deliveries are no longer treated as compare results.
                        isFromCompareButton = false;
                        performSearch(searchEditText.getText().toString().trim());
                        return true;
                    }
                }
                return false;
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public final void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public final void afterTextChanged(Editable text) {
                // Text of three or more trimmed characters triggers a hint request, and one or two
                // characters do nothing. Example: typing "l", "la", "lap" sends one request, for
                // "lap". An empty field counts as the user clearing it unless the suppress flag
                // marks a programmatic clear.
                String hint = text.toString().trim();
                if (!TextUtils.isEmpty(hint)) {
                    if (hint.length() >= 3) {
                        requestHintSearch(hint);
                    }
                } else {
                    if (!suppressHintUpdate) {
                        // Clearing the field acts like back: the hint list is dismissed or results
                        // are closed, and the hint loader is dropped so stale hints do not return.
                        handleBack();
                        getLoaderManager().destroyLoader(QUERY_TOKEN_HINT_SEARCH_LIST);
                    } else {
                        suppressHintUpdate = false;
                    }

                }
            }
        });

        // Tapping the search icon runs the same steps as the keyboard search action.
        LinearLayout icContainer = (LinearLayout) v.findViewById(R.id.search_ic_container);
        icContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (!TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
                    resetSearchParams();
                }
                isFromCompareButton = false;
                performSearch(searchEditText.getText().toString().trim());
            }
        });

        emptyHintContainer = (ScrollView) v.findViewById(R.id.scrollView_list_empty_hint_container);

        searchListContainer = (LinearLayout) v.findViewById(R.id.linearLayout_search_list_container);

        hintListContainer = (LinearLayout) v.findViewById(R.id.linearLayout_hint_list_container);
        searchCountHeader = (TextView) v.findViewById(R.id.textView_search_count_header);
        hintListHeader = (TextView) v.findViewById(R.id.textView_hint_list_header);
        hintListHeader.setText(getResources().getString(R.string.label_popular_hints));

        hintListView = (ListView) v.findViewById(R.id.listHint);
        // Tapping a row closes any open delete action bar and runs a new search on column 1 of the
        // row, starting from page 1 outside compare mode.
        hintListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public final void onItemClick(AdapterView<?> parent, View customView, int position,
                                          long id) {
                if (actionMode != null) {
                    actionMode.finish();
                }

                //show search results
                Cursor c = (Cursor) hintAdapter.getItem(position);
                if (c != null && c.getCount() > 0) {
                    hintAdapter.setSelectedPosition(position);
                    String searchText = c.getString(1);

                    resetSearchParams();
                    isFromCompareButton = false;
                    performSearch(searchText);
                }
            }
        });
        hintListView.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    // Called when the user long-clicks on someView
                    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                   int position, long id) {
                        // Refused while an action bar is already open, or while the last request
                        // was a hint search; returning false leaves the press to normal handling.
                        if (actionMode != null || pendingRequestType == REQ_TYPE_SEARCH_HINT) {
                            return false;
                        }

                        Cursor c = (Cursor) hintAdapter.getItem(position);
                        if (c != null && c.getCount() > 0) {
                            // Column 0 is kept as the row id that deleteSelectedHint uses in its
                            // _id selection; an empty cursor leaves -1, so delete becomes a no-op.
                            selectedItemId = c.getInt(0);
                        } else {
                            selectedItemId = -1;
                        }
                        // Start the CAB using the ActionMode.Callback defined above
                        actionMode = getSherlockActivity().startActionMode(actionModeCallback);
                        view.setSelected(true);

                        return true;
                    }
                });

        // Returning false lets the list still scroll and receive clicks after the keyboard is
        // hidden.
        hintListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //hide keyboard on touch
                DeviceUtils.hideKeyboard(getActivity(), searchEditText);

                return false;
            }
        });

        // INVISIBLE keeps the search bar's space in the layout while hidden. onLoadFinished makes
        // it visible when compare results number more or fewer than one.
        if (isFromCompareButton) {
            searchBarLayout = (RelativeLayout) v.findViewById(R.id.relativeLayout_searchbar_ref);
            // instead of hiding the search layout we would make it invisible
            searchBarLayout.setVisibility(View.INVISIBLE);
            emptyHintContainer.setVisibility(View.GONE);
            searchListContainer.setVisibility(View.GONE);
            hintListContainer.setVisibility(View.GONE);
        }

        // Scan mode either opens a web search for the barcode and finishes the activity, or shows
        // the not-found panel, depending on the googleMissingUPC property.
        if (isFromScanScreen) {
            String googleMissingUPC = AppProperties.getProperty("googleMissingUPC", getActivity());
            if (googleMissingUPC != null && googleMissingUPC.equalsIgnoreCase("true")) {
                searchGoogleForBarcode();
                getActivity().finish();
            } else {
                showScanError();
            }
        }


        // Looked up last so the adListener can attach the AdView once an ad loads.
        bottomAdContainer = (LinearLayout) v.findViewById(R.id.LinearLayout_BottomAd);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The flag values are passed to the adapters as-is.
        searchAdapterFlags = 23;
        searchAdapter = new SearchDealsAdapter(this, getActivity(), searchAdapterFlags);
        setListAdapter(searchAdapter);

        //setup past search hint related views
        hintListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        hintAdapterFlags = 3;
        hintAdapter = new PastSearchAdapter(this, getActivity(), hintAdapterFlags);
        hintListView.setAdapter(hintAdapter);

        if (listMode == LIST_TYPE_PAST_SEARCHES) {
            reloadPastSearches();
        }

        if (isFromCompareButton) {
            DeviceUtils.hideKeyboard(getActivity(), searchEditText);
            // end is passed as the first format argument and numResults as the second, the same
            // order applySearchResponse uses.
            searchCountHeader.setText(String.format(
                    getResources().getString(R.string.label_search_header), end, numResults));
            reloadSearchResults();
        }

        DeviceUtils.hideKeyboard(getActivity(), searchEditText);
    }

    @Override
    public void onPause() {

        if (bottomAdContainer != null && adView != null) {
            adView.pause();
            bottomAdContainer.removeAllViews();
            adView.destroy();
            adView = null;
            bottomAdContainer.setVisibility(View.GONE);
        }

        super.onPause();
        if (!DialogUtils.isProgressDialogShowing() && pendingRequestId != -1) {
            requestManager.removeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //create ad
        String showAd = AppProperties.getProperty("adSearchList", getActivity());
        if (showAd != null && showAd.equalsIgnoreCase("true")) {
            adView = new AdView(getActivity());
            adView.setAdSize(AdSize.BANNER);
            adView.setAdListener(adListener);
            adView.setAdUnitId(getResources().getString(R.string.search_ad_unit_id));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putBoolean(keyIsFromScanScreen, isFromScanScreen);
        outState.putBoolean(keyIsFromCompareButton, isFromCompareButton);
        outState.putString(keyScreenTitle, screenTitle);
        outState.putString(keySearchEnd, end);
        outState.putString(keyExtResults, extResults);
        outState.putString(keyNewsResults, newsResults);
        outState.putString(keyNumResults, numResults);
        outState.putString(keyOffset, offset);
        outState.putString(keyPage, page);
        outState.putString(keyStart, start);
        outState.putString(keySearchText, searchText);

        outState.putString("SEARCH_SCREEN_BARCODE_DATE", barcodeDate);
        outState.putString("SEARCH_SCREEN_BARCODE_TIME", barcodeTime);
        outState.putString("SEARCH_SCREEN_BARCODE_FORMAT", barcodeFormat);
        outState.putString("SEARCH_SCREEN_BARCODE_VAL", barcodeValue);

        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onResult(int requestId, int responseCode, Bundle b) {
        if (requestId == pendingRequestId) {
            // Dismiss dialog waiting to search
            DialogUtils.dismissProgressDialog(handler);
            responseBundle = b;
            requestManager.removeListener(this);
            pendingRequestId = -1;


            // A code of -1 means failure. The error extra maps 2 to the parsing message, 1 to the
            // connection message, and anything else or a null bundle to the generic response
            // message.
            if (responseCode == -1) {
                if (b != null) {
                    int error = b.getInt("com.renritec.android.rest.renritec.extras.error", -1);
                    if (error == 2) {
                        dialogMessage = getResources().getString(R.string.toast_parsing_error);
                    } else if (error == 1) {
                        dialogMessage = getResources().getString(R.string.toast_server_connection_error);
                    } else {
                        dialogMessage = getResources().getString(R.string.toast_response_error);
                    }
                } else {
                    dialogMessage = getResources().getString(R.string.toast_response_error);
                }
                handler.post(showErrorRunnable);
            } else {
                handler.post(showResultRunnable);
            }
        }
    }

    /**
     * Copies the paging values from a successful search response into the fields, replacing empty
     * ones with "1" for page and "0" for the rest. It then updates the count header and reloads
     * the stored results. Example: page "2", end "20", numResults "57" gives a header formatted
     * with "20" and "57", and the next "see more" sends page "2".
     */
    public final void applySearchResponse() {
        page = responseBundle.getString("page");
        page = TextUtils.isEmpty(page) ? "1" : page;
        numResults = responseBundle.getString("numResults");
        numResults = TextUtils.isEmpty(numResults) ? "0" : numResults;
        newsResults = responseBundle.getString("newsResults");
        newsResults = TextUtils.isEmpty(newsResults) ? "0" : newsResults;
        extResults = responseBundle.getString("extResults");
        extResults = TextUtils.isEmpty(extResults) ? "0" : extResults;
        offset = responseBundle.getString("offset");
        offset = TextUtils.isEmpty(offset) ? "0" : offset;
        start = responseBundle.getString("start");
        start = TextUtils.isEmpty(start) ? "0" : start;
        end = responseBundle.getString("end");
        end = TextUtils.isEmpty(end) ? "0" : end;


        searchCountHeader.setText(String.format(getResources().getString(R.string.label_search_header), end, numResults));
        reloadSearchResults();
    }

    /**
     * Restarting the loader forces a new query, so rows stored by the latest response appear.
     */
    private void reloadSearchResults() {
        // Reload search result cursor.
        getLoaderManager().destroyLoader(QUERY_TOKEN_SEARCH_ITEM_LIST);
        getLoaderManager().initLoader(QUERY_TOKEN_SEARCH_ITEM_LIST, null, this);
    }


    @Override
    public void onListItemClick(final ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);

        Cursor c = (Cursor) getListAdapter().getItem(position);

        if (c != null && c.getCount() > 0) {
            searchAdapter.setSelectedPosition(position);
            openSearchResult(c.getString(14),
                    c.getString(11),
                    c.getCount());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int token, Bundle args) {
        if (token == QUERY_TOKEN_SEARCH_ITEM_LIST) {
            // Only products of the search type
            return new CursorLoader(getActivity(), ProductDetailsDao.CONTENT_URI,
                    null, "PRODUCT_TYPE='search'", null, null);
        } else if (token == QUERY_TOKEN_PAST_SEARCH_LIST) {
            return new CursorLoader(getActivity(), SearchHintDao.CONTENT_URI,
                    null, "DATA_TYPE=?",
                    new String[]{"PAST_SEARCH_TEXT"}, "_id DESC");
        } else if (token == QUERY_TOKEN_HINT_SEARCH_LIST) {
            return new CursorLoader(getActivity(), SearchHintDao.CONTENT_URI,
                    null, "DATA_TYPE=?",
                    new String[]{"SEARCH_HINT"}, null);
        }
        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        final int token = loader.getId();
        if (token == QUERY_TOKEN_SEARCH_ITEM_LIST) {
            searchAdapter.swapCursor(null);
        } else if (token == QUERY_TOKEN_PAST_SEARCH_LIST) {
            hintAdapter.swapCursor(null);
        }

    }

    /**
     * Builds and shows a dialog for the given id. For id 1 the caller must set dialogMessage and
     * dialogTitle first, and dialogMessage must be non-null because equals is called on it. The
     * key listener consumes the first press of the search key, so it does not reach the screen
     * behind the dialog.
     */
    final void showAlertDialog(int dialogId) {
        Resources res = getResources();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        };
        alertDialog.setOnKeyListener(keyListener);

        switch (dialogId) {
            case REQ_NOTIFY_MESSAGE:
                // A server connection error always gets the unable-to-connect title, whatever
                // title the caller set.
                if (dialogMessage.equals(getResources().getString(R.string.toast_server_connection_error))) {
                    dialogTitle = getResources().getString(R.string.unable_to_connect_label);
                }

                alertDialog
                        .setIcon(R.drawable.icon)
                        .setTitle(dialogTitle)
                        .setMessage(dialogMessage)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                break;

            case REQ_NOTIFY_PRODUCT_SEARCH_FAILURE:
                // This variant ignores dialogMessage and shows the fixed no-result text with a
                // blank title.
                alertDialog
                        .setIcon(R.drawable.renritec_dialog_logo)
                        .setTitle(" ")
                        .setMessage(res.getString(
                                R.string.dialog_msg_no_search_result))
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                break;
        }
        alertDialog.show();
    }

    /**
     * Returns paging to the first page; used before every new search so that old offsets are not
     * sent with it.
     */
    final void resetSearchParams() {
        this.page = "1";
        this.numResults = "0";
        this.newsResults = "0";
        this.extResults = "0";
        this.offset = "0";
        this.start = "0";
        this.end = "0";
    }

    /**
     * Scan mode has no past-search list, so it is never loaded there.
     */
    final void reloadPastSearches() {
        if (!isFromScanScreen) {
            // Reload past search cursor.
            getLoaderManager().destroyLoader(QUERY_TOKEN_PAST_SEARCH_LIST);
            getLoaderManager().initLoader(QUERY_TOKEN_PAST_SEARCH_LIST, null, this);
        }

    }

    /**
     * Public entry for the host activity's back key; it defers to handleBack.
     */
    public final void onBackPressed() {
        handleBack();
    }

    /**
     * True exactly in the two cases handleBack acts on: results are showing, or the hint list is
     * showing after a hint request. Null checks cover calls made before onCreateView has run.
     */
    public final boolean isSearchActive() {
        return (searchListContainer != null) && (hintListContainer != null) &&
                (searchListContainer.isShown() || (hintListContainer.isShown() && pendingRequestType == REQ_TYPE_SEARCH_HINT));
    }

    /**
     * Steps back one level. From results, compare mode finishes the activity, scan mode returns to
     * its panel or web search, and normal mode returns to past searches. From the hint list, it
     * reloads the list recorded in listMode. In any other state it does nothing.
     */
    final void handleBack() {
        if (searchListContainer.isShown()) {
            if (isFromCompareButton) {
                getActivity().finish();
            } else if (isFromScanScreen) {
                hintListHeader.setVisibility(View.GONE);
                searchListContainer.setVisibility(View.GONE);
                hintListContainer.setVisibility(View.GONE);

                String googleMissingUPC = AppProperties.getProperty("googleMissingUPC", getActivity());
                if (googleMissingUPC != null && googleMissingUPC.equalsIgnoreCase("true")) {
                    searchGoogleForBarcode();
                    getActivity().finish();
                } else {
                    showScanError();
                }
            } else {
                reloadPastSearches();
                hintListHeader.setVisibility(View.VISIBLE);
                searchListContainer.setVisibility(View.GONE);
                hintListContainer.setVisibility(View.VISIBLE);
            }
        } else if (hintListContainer.isShown() && pendingRequestType == REQ_TYPE_SEARCH_HINT) {
            hintListContainer.setVisibility(View.GONE);
            //show previous list
            if (listMode == LIST_TYPE_PAST_SEARCHES) {
                if (isFromCompareButton) {
                    // Leaving compare mode here lets the past-search delivery through, since
                    // onLoadFinished ignores it while the flag is set.
                    isFromCompareButton = false;
                }
                reloadPastSearches();
            } else if (listMode == LIST_TYPE_SEARCH_RESULTS) {
                reloadSearchResults();
            }
            // Marks the hint session as over, so isSearchActive and a second back no longer see
            // the hint list as active.
            pendingRequestType = -1;
        }
    }

    private void openSearchResult(String newsId, String itemId, int resCount) {
        // A newsId of "-1" opens the product detail screen for the item id. Any other id fetches
        // deal details and opens them from showResultRunnable.
        if (newsId.equals("-1")) {
            Intent intent = new Intent(getActivity(), ProductDetailActivity.class);

            intent.putExtra("productdetailtext", itemId);
            intent.putExtra("productdetailtype", "productdetailsearch");
            startActivity(intent);

            // A single compare result opens on the detail screen and the search activity closes,
            // so back returns to the screen before it.
            if (isFromCompareButton && resCount == 1) {
                getActivity().finish();
            }

        } else {
            // The deal-detail lookup is asynchronous; showResultRunnable opens the details once
            // the response arrives.
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                dialogMessage = getResources().getString(R.string.network_not_available_msg);
                dialogTitle = getResources().getString(R.string.network_not_available_title);
                showAlertDialog(REQ_NOTIFY_MESSAGE);
            } else {
                DialogUtils.showProgressDialog(R.string.progress_bar_please_wait, handler, getSherlockActivity());
                pendingRequestType = REQ_TYPE_DEAL_DETAIL;
                requestManager.addListener(this);
                Bundle params = new Bundle();
                params.putString("deals_newsId", newsId);
                pendingRequestId = requestManager.requestNewsDetails(params);
            }
        }
    }

    /**
     * Hides all three lists, resets listMode, and destroys every loader. The suppress flag is set
     * before clearing the field, so the watcher does not call handleBack.
     */
    public final void clearSearch() {
        searchListContainer.setVisibility(View.GONE);
        emptyHintContainer.setVisibility(View.GONE);
        hintListContainer.setVisibility(View.GONE);
        listMode = LIST_TYPE_PAST_SEARCHES;
        getLoaderManager().destroyLoader(QUERY_TOKEN_HINT_SEARCH_LIST);
        getLoaderManager().destroyLoader(QUERY_TOKEN_SEARCH_ITEM_LIST);
        getLoaderManager().destroyLoader(QUERY_TOKEN_PAST_SEARCH_LIST);

        suppressHintUpdate = true;
        searchEditText.setText("");
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();

        if (rootView != null) {
            DeviceUtils.unbindViews(rootView.findViewById(R.id.root_view_search_screen));
            System.gc();
        }
    }

    /**
     * Shows the barcode-not-found panel with the scanned value, HTML-formatted help text and the
     * web-search button, sets the scan-result title, and invalidates the options menu so
     * onCreateOptionsMenu runs again.
     */
    private void showScanError() {
        String scanErrorTextPara1 = getResources().getString(R.string.label_scan_error_para1);

        TextView scanErrorTextviewHeader = (TextView) rootView.findViewById(R.id.textview_header_Barcode);
        scanErrorTextviewHeader.setVisibility(View.VISIBLE);

        TextView scanErrorTextPara = (TextView) rootView.findViewById(R.id.textview_Barcode_number);
        scanErrorTextPara.setVisibility(View.VISIBLE);
        scanErrorTextPara.setText(barcodeValue);

        ImageView scanErrorIcon = (ImageView) rootView.findViewById(R.id.imageView_below_barcode_image);
        scanErrorIcon.setVisibility(View.VISIBLE);

        ImageView scanErrorDummyIcon = (ImageView) rootView.findViewById(R.id.dummyImageView);
        scanErrorDummyIcon.setVisibility(View.VISIBLE);

        Button searchButton;
        searchButton = (Button) rootView.findViewById(R.id.button_search_renritec);
        searchButton.setVisibility(View.VISIBLE);

        searchButton = (Button) rootView.findViewById(R.id.button_search_google);
        searchButton.setVisibility(View.VISIBLE);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                searchGoogleForBarcode();

            }
        });

        ScrollView scanErrorContainer = (ScrollView) rootView.findViewById(R.id.scrollView_scan_error_container);
        scanErrorContainer.setVisibility(View.VISIBLE);

        TextView errText = (TextView) rootView.findViewById(R.id.textView_scan_error_para1);
        errText.setText(Html.fromHtml(scanErrorTextPara1));

        DeviceUtils.setActionBarTitle(getResources().getString(R.string.label_scan_result), getSherlockActivity());

        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        if (isFromScanScreen) {
            inflater.inflate(R.menu.back_menu_item, menu);
            inflater.inflate(R.menu.share_menu_scan_result, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_back:
                if (searchListContainer.isShown()) {
                    handleBack();
                } else {
                    getActivity().finish();
                }
                break;

            case R.id.menu_share_scan_result:

                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    dialogMessage = getResources().getString(R.string.network_not_available_msg);
                    dialogTitle = getResources().getString(R.string.network_not_available_title);
                    showAlertDialog(REQ_NOTIFY_MESSAGE);
                } else {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.setContentView(R.layout.dialog_product_share);
                    dialog.setTitle(getResources().getString(R.string.share_dialog_title));

                    // set the custom dialog components - text, image and button
                    Button button = (Button) dialog.findViewById(R.id.share_close_button);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // The share text is formatted from the barcode value, its format, the literal
                    // "TEXT", the scan time and date, then parsed as HTML so that the text button
                    // shares plain text.
                    final String text = String.format(getResources().getString(R.string.share_barcode_result_text_formatted),
                            barcodeValue, barcodeFormat, "TEXT", barcodeTime, barcodeDate);
                    final Spanned moreText = Html.fromHtml(text);

                    Button printInPdfButton = (Button) dialog.findViewById(R.id.print_in_webView_button);
                    printInPdfButton.setVisibility(View.GONE);

                    Button openBrowserButton = (Button) dialog.findViewById(R.id.open_browser_button);
                    openBrowserButton.setVisibility(View.GONE);

                    Button shareText = (Button) dialog.findViewById(R.id.share_text_button);
                    // Only the button's visibility depends on the device check; its click listener
                    // is set either way.
                    if (DeviceUtils.isTextShareUnavailable()) {
                        shareText.setVisibility(View.GONE);
                    } else {
                        shareText.setVisibility(View.VISIBLE);
                    }

                    shareText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            String subject = getResources().getString(R.string.share_barcode_result_sub_text);
                            StringBuffer sb = new StringBuffer(subject).append("\n").append(moreText.toString());
                            IntentLauncher.shareText(getActivity(),
                                    sb.toString());
                            dialog.dismiss();
                        }
                    });

                    Button emailTheContacts = (Button) dialog.findViewById(R.id.share_email_button);
                    emailTheContacts.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            Resources r = getResources();
                            String subject = r.getString(R.string.share_barcode_result_sub_text);
                            String appUrl = r.getString(R.string.email_share_text);

                            // The email body fills the template with the formatted text and an
                            // empty second argument, then appends the app text and parses the
                            // whole as HTML.
                            String orig = String.format(
                                    r.getString(R.string.share_using_email_body_text), text, "");

                            Spanned shareBody = Html.fromHtml(orig + appUrl);

                            IntentLauncher.shareByEmail(getActivity(),
                                    subject, shareBody);
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }

                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reports the unfound barcode to both analytics trackers, then opens a browser search with the
     * barcode appended to the query URL. The URL already starts with https, so the scheme check
     * leaves it as is, and the .pdf rewrite applies only if the barcode text contains ".pdf".
     */
    final void searchGoogleForBarcode() {
        // report the barcode that was not found
        Context context = getActivity();
        HashMap<String, String> eventParams = new HashMap<String, String>();
        eventParams.put(context.getResources().getString(R.string.analytics_event_barcode_not_found), barcodeValue);
        AnalyticsUtils.trackEvent(context, R.string.analytics_event_barcode_not_found, eventParams);

        Resources res = getActivity().getResources();
        MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER)
                .send(new HitBuilders.EventBuilder()
                        .setCategory(res.getString(R.string.analytics_event_barcode_not_found))
                        .setAction(res.getString(R.string.analytics_event_barcode_not_found))
                        .setLabel(barcodeValue).build());

        //open google search for the barcode
        String googleUrl = "https://www.google.com/search?q=" + barcodeValue;

        if (googleUrl != null) {
            if (!googleUrl.startsWith("http://") && !googleUrl.startsWith("https://"))
                googleUrl = "http://" + googleUrl;

            Intent in;

            if (googleUrl.contains(".pdf"))
                googleUrl = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(googleUrl);

            // A failure to start the browser activity is logged rather than thrown, so the screen
            // stays open.
            try {
                in = new Intent(Intent.ACTION_VIEW, Uri.parse(googleUrl));
                startActivity(in);
            } catch (Exception ex) {
                Logger.error(TAG, "ShowWebBrowser()", ex);
            }
        }

    }
}
