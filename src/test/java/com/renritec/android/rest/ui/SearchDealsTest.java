/*
 * Robolectric tests that drive the search screen through its real views. Each test opens
 * SearchDealsActivity, or the non-UPC scan result screen, with an intent, then types or taps. It
 * then runs the services the screen started and idles the main looper until results, a dialog or a
 * started activity appear. The static helpers read the outcome back from the views (result titles,
 * the header, the hint list), from the SearchHintDao provider and from Robolectric shadows.
 * StandInServer.ensureRunning runs once per class and MoreSupport.freshProcess runs before every
 * test, and the expected titles are the answers StandInServer gives for fixed search words.
 */
package com.renritec.android.rest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renritec.android.R;
import com.renritec.android.rest.data.provider.SearchHintDao;
import com.renritec.android.rest.data.requestmanager.RequestListener;
import com.renritec.android.rest.data.requestmanager.RequestManager;
import com.renritec.android.rest.ui.phone.ProductDetailActivity;
import com.renritec.android.rest.ui.phone.ScanBarcodeResultNonUPCActivity;
import com.renritec.android.rest.ui.phone.SearchDealsActivity;
import com.renritec.android.stubs.server.StandInServer;
import com.renritec.android.test.AppServices;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Search screen (SearchDealsFragment in SearchDealsActivity) and the non-UPC scan result. */
@RunWith(RobolectricTestRunner.class)
public class SearchDealsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test in the class, because every search below needs StandInServer's
        // answers.
        StandInServer.ensureRunning();
    }

    /** A new process: requests left pending by an earlier test are not this one's. */
    @Before
    public void freshProcess() throws Exception {
        MoreSupport.freshProcess();
    }

    private static Context app() {
        // This is the Application Robolectric built for the current test, used as the Context for
        // intents, preferences, resources and the content resolver.
        return RuntimeEnvironment.getApplication();
    }

    /** What the configuration request would have stored (AppConfigurationWorker's keys). */
    private static void property(String title, String value) {
        // Writes a single property at index 0 with a count of 1, so a second call in the same test
        // replaces the first instead of adding to it. commit() writes synchronously, so the next
        // screen opened reads the value.
        app().getSharedPreferences(app().getString(R.string.preferences_name), Context.MODE_PRIVATE).edit()
                .putInt("app_property_count", 1).putString("app_property_title0", title)
                .putString("app_property_value0", value).commit();
    }

    private static SearchDealsActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume until it is visible, so its
        // views and SearchDealsFragment exist when this returns.
        return Robolectric.buildActivity(SearchDealsActivity.class, intent).setup().get();
    }

    private static SearchDealsActivity open() {
        return open(new Intent(app(), SearchDealsActivity.class));
    }

    private static boolean shown(SearchDealsActivity a, int id) {
        // isShown() is true only when the view and every ancestor are visible, so hiding a parent
        // container also makes this false.
        return a.findViewById(id).isShown();
    }

    /** The message of the latest alert (not the progress dialog), or null. */
    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is a subclass of AlertDialog, so it is excluded here. A latest alert that
        // is no longer showing also counts as none, which lets await() keep waiting for a fresh
        // one.
        return d == null || d instanceof ProgressDialog || !d.isShowing() ? null
                : shadowOf(d).getMessage().toString();
    }

    private static String title(SearchDealsActivity a) {
        // String.valueOf turns a null title into "null" instead of throwing, so a missing title
        // fails the assertion rather than the helper.
        return String.valueOf(a.getSupportActionBar().getTitle());
    }

    /** Runs the requests the screen started and waits until the screen shows results or a dialog. */
    private static void await(final SearchDealsActivity a) throws Exception {
        // Runs the request services the screen started, then idles until one of three outcomes,
        // bounded by the 15000 limit passed in.
        AppServices.runStartedServices();
        // There are three ways to stop. One is an alert (error, no result). Another is the results
        // container shown with at least one row. The third is a queued activity start, as when a
        // single result opens product detail. peekNextStartedActivity leaves that intent in place
        // for the test to take.
        AppServices.idleMainLooperUntil(() -> alert() != null
                || (shown(a, R.id.linearLayout_search_list_container) && list(a).size() > 0)
                || shadowOf(a).peekNextStartedActivity() != null, 15000);
    }

    private static void search(SearchDealsActivity a, String text) throws Exception {
        EditText edit = (EditText) a.findViewById(R.id.editText_search_text);
        edit.setText(text);
        // setText alone only edits the field; the keyboard's search action is what submits the
        // query.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(a);
    }

    /** Titles of the result rows shown. */
    private static List<String> list(SearchDealsActivity a) {
        ListView list = (ListView) a.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<String>();
        // The adapter's count includes the footer rows (the "see more" line), so they are
        // subtracted to read only results. With 3 results and 1 footer, the loop reads positions 0
        // to 2.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, so rows
            // that are not laid out on screen can be read too.
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(android.R.id.title)).getText().toString());
        }
        return titles;
    }

    private static List<String> pastSearches(SearchDealsActivity a) {
        ListView hints = (ListView) a.findViewById(R.id.listHint);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < hints.getAdapter().getCount(); i++) {
            // Reads the cursor's column at index 1, the same column rows() reads straight from the
            // provider.
            texts.add(((Cursor) hints.getAdapter().getItem(i)).getString(1));
        }
        return texts;
    }

    private static List<String> rows(String dataType) {
        // Queries the provider directly, filtered by DATA_TYPE and ordered by _id DESC, so the
        // newest row comes first. The tests use the "PAST_SEARCH_TEXT" and "SEARCH_HINT" types.
        Cursor c = app().getContentResolver().query(SearchHintDao.CONTENT_URI, null, "DATA_TYPE=?",
                new String[] {dataType}, "_id DESC");
        List<String> texts = new ArrayList<String>();
        while (c.moveToNext()) {
            texts.add(c.getString(1));
        }
        c.close();
        return texts;
    }

    private static void idle() {
        // Runs every task already posted to the main looper, without waiting for delayed ones.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static List<String> texts(String... t) {
        return java.util.Arrays.asList(t);
    }

    private static String header(SearchDealsActivity a) {
        return ((TextView) a.findViewById(R.id.textView_search_count_header)).getText().toString();
    }

    private static void back(android.app.Activity a) {
        // Both key-down and key-up are sent because Activity only handles back on key-up after
        // tracking the matching key-down. The idle() that follows lets the posted work run.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void keywordSearchListsTheServersFirstPageAndBackReturnsToPastSearches() throws Exception {
        SearchDealsActivity a = open();
        // The spaces around the query check trimming: the title and the stored past search are
        // both plain "tv".
        search(a, " tv ");

        assertEquals("tv", title(a));
        assertEquals(texts("Vistara 55 inch 4K LED TV", "Vistara 43 inch HD LED TV", "Vistara TV Stand for 40-65 inch TVs"),
                list(a));
        // The first argument is the number of rows shown and the second the total. Here it is 3 of
        // 4; after "see more" it becomes 4 of 4.
        assertEquals(a.getString(R.string.label_search_header, "3", "4"), header(a));
        assertEquals(texts("tv"), rows("PAST_SEARCH_TEXT"));

        // back steps out of the results to the past searches; the next back closes the screen
        back(a);
        // The first back hides the results but leaves the activity open.
        assertFalse(shown(a, R.id.linearLayout_search_list_container));
        // The past-search list is refilled asynchronously, so the test waits for it instead of
        // reading it at once.
        AppServices.idleMainLooperUntil(() -> pastSearches(a).equals(texts("tv")), 15000);
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void seeMoreAppendsTheNextPage() throws Exception {
        SearchDealsActivity a = open();
        search(a, "tv");
        TextView footer = (TextView) a.findViewById(R.id.TextView_list_header_title);
        assertEquals(a.getString(R.string.label_see_more_results), footer.getText().toString());

        // The footer click requests the next page. The list grows from 3 rows to 4, and the footer
        // goes GONE once all 4 are shown.
        footer.performClick();
        AppServices.runStartedServices();
        AppServices.idleMainLooperUntil(() -> list(a).size() == 4, 15000);
        assertEquals("Vistara 55 inch 4K TV for $379.99", list(a).get(3));
        assertEquals(a.getString(R.string.label_search_header, "4", "4"), header(a));
        assertEquals(View.GONE, a.findViewById(R.id.TextView_list_header_title).getVisibility());
    }

    @Test
    public void oneResultOpensItAndNoneShowsTheNoResultDialog() throws Exception {
        SearchDealsActivity a = open();
        search(a, "hd");
        // "hd" has exactly one result, so the screen starts ProductDetailActivity directly instead
        // of listing it. getNextStartedActivity consumes that intent.
        Intent product = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("1003", product.getStringExtra("productdetailtext"));
        assertEquals("productdetailsearch", product.getStringExtra("productdetailtype"));

        // A query with no results shows a dialog instead of a list.
        search(a, "zzz");
        assertEquals(a.getString(R.string.dialog_msg_no_search_result), alert());
    }

    @Test
    public void aResultOpensTheProductOrTheDeal() throws Exception {
        SearchDealsActivity a = open();
        search(a, "laptop");
        assertEquals(texts("Nimbus 14 inch Laptop, 8GB RAM", "Gadget Depot: Nimbus 14 inch laptop $579 in store"), list(a));
        ListView list = (ListView) a.findViewById(android.R.id.list);

        // The first row is a product, and it opens at once with its id. The second row is a deal,
        // which starts a request first, so the test runs services and waits before checking the
        // deal intent.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("1005", shadowOf(a).getNextStartedActivity().getStringExtra("productdetailtext"));

        list.performItemClick(list.getChildAt(1), 1, 1);
        AppServices.runStartedServices();
        AppServices.idleMainLooperUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 15000);
        Intent deal = shadowOf(a).getNextStartedActivity();
        assertEquals("vnd.android.cursor.item/vnd.techdeals.dealsdetailactivity", deal.getType());
        assertEquals("5003", deal.getStringExtra("deal_news_id"));
        assertEquals("Gadget Depot: Nimbus 14 inch laptop $579 in store", deal.getStringExtra("deal_title"));
        assertEquals("LT-14-8", deal.getStringExtra("deal_manu_part_number"));

        // The deal's request answered Failure without a message: the generic one.
        SearchDealsFragment f = (SearchDealsFragment) a.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_search_deals);
        // Sets the pending request fields by hand so the direct onResult call below is taken as
        // the fragment's own request. pendingRequestType is static, so it stays set for the rest
        // of this process.
        SearchDealsFragment.pendingRequestType = 5;
        f.pendingRequestId = 4242;
        Bundle failure = new Bundle();
        failure.putString("response_status", "Failure");
        // The bundle has response_status "Failure" and no message, so the screen falls back to its
        // generic error text.
        f.onResult(4242, 0, failure);
        // The dialog is shown from posted work, so the looper is idled before reading the alert.
        idle();
        assertEquals(a.getString(R.string.toast_response_error), alert());
    }

    @Test
    public void hintsWhileTypingAreStoredShownAndRunOnTap() throws Exception {
        SearchDealsActivity a = open();
        ((EditText) a.findViewById(R.id.editText_search_text)).setText("tis");
        // Typing alone, without submitting, starts a hint request. Its answers are stored as
        // SEARCH_HINT rows and shown in the listHint list that pastSearches() reads.
        AppServices.runStartedServices();
        AppServices.idleMainLooperUntil(() -> shown(a, R.id.listHint) && pastSearches(a).size() > 0, 15000);
        assertEquals(texts("tissue", "tissues"), pastSearches(a));
        assertEquals(2, rows("SEARCH_HINT").size());

        ListView hints = (ListView) a.findViewById(R.id.listHint);
        // Tapping the second hint, "tissues", runs it as a search and shows its results.
        hints.performItemClick(hints.getChildAt(1), 1, 1);
        await(a);
        assertEquals("tissues", title(a));
        assertEquals(texts("Softy Facial Tissues, 24 boxes", "Softy tissues 24 boxes $21.99"), list(a));
    }

    @Test
    public void pastSearchesAreListedRunAgainAndDeletedByLongPress() throws Exception {
        SearchDealsActivity first = open();
        // Two searches on one screen store two past searches. A newly opened screen then lists
        // them newest first: "tablet", then "laptop".
        search(first, "laptop");
        search(first, "tablet");
        SearchDealsActivity a = open();
        AppServices.idleMainLooperUntil(() -> pastSearches(a).equals(texts("tablet", "laptop")), 15000);

        ListView past = (ListView) a.findViewById(R.id.listHint);
        // Rerunning "laptop" from the list moves it to the top once back returns to the past
        // searches.
        past.performItemClick(past.getChildAt(1), 1, 1);
        await(a);
        assertEquals("laptop", title(a));
        back(a);
        AppServices.idleMainLooperUntil(() -> pastSearches(a).equals(texts("laptop", "tablet")), 15000);

        SearchDealsFragment f = (SearchDealsFragment) a.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_search_deals);
        // The long press starts the fragment's action mode. The test then calls the action mode
        // callback with the delete item directly instead of tapping a menu view.
        past.getOnItemLongClickListener().onItemLongClick(past, past.getChildAt(1), 1, 1);
        com.actionbarsherlock.view.ActionMode mode = f.actionMode;
        f.actionModeCallback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_delete));
        AppServices.idleMainLooperUntil(() -> pastSearches(a).equals(texts("laptop")), 15000);
        // The delete also removes the row from the provider, not just from the list.
        assertEquals(texts("laptop"), rows("PAST_SEARCH_TEXT"));
    }

    @Test
    public void compareListsThePartNumbersResultsUnderTheDealTitle() throws Exception {
        // what deal detail's compare button sends first (DealsDetailFragment), then its intent
        final Bundle[] reply = new Bundle[1];
        // The reply array lets the anonymous listener hand back the result bundle. The listener is
        // removed once the reply arrives, so later requests cannot overwrite it.
        RequestManager manager = RequestManager.getInstance(app());
        RequestListener listener = new RequestListener() {
            public void onResult(int requestId, int resultCode, Bundle data) {
                reply[0] = data;
            }
        };
        manager.addListener(listener);
        Bundle request = new Bundle();
        request.putString("searchtext", "TV55-4K");
        request.putString("page", "1");
        manager.requestSearchResults(request);
        AppServices.runStartedServices();
        AppServices.idleMainLooperUntil(() -> reply[0] != null, 15000);
        manager.removeListener(listener);
        Intent intent = new Intent(app(), SearchDealsActivity.class).putExtra("IS_FROM_COMPARE_BUTTON_CLICK", true)
                .putExtra("SCREEN_TITLE", "55in 4K TV $379.99").putExtra("searchtext", "TV55-4K");
        // Copies the seven result keys from the reply into the intent, so the screen shows these
        // results without running a search of its own.
        for (String key : new String[] {"end", "extResults", "newsResults", "numResults", "offset", "page", "start"}) {
            intent.putExtra(key, reply[0].getString(key));
        }

        SearchDealsActivity a = open(intent);
        // Results come from the intent, so waiting for rows is enough; no services need running
        // here.
        AppServices.idleMainLooperUntil(() -> list(a).size() > 0, 15000);
        assertEquals("55in 4K TV $379.99", title(a));
        assertEquals(texts("Vistara 55 inch 4K LED TV", "Vistara 55 inch 4K TV for $379.99"), list(a));
        assertEquals(a.getString(R.string.label_search_header, "2", "2"), header(a));
        // Results opened through compare are not saved as past searches. A single back then closes
        // the screen, with no past-search step in between.
        assertTrue(rows("PAST_SEARCH_TEXT").isEmpty());
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void bannerAdShowsUnderTheResultsWhenAdSearchListIsTrue() throws Exception {
        // The property is stored before the screen opens, so the screen reads it when it starts.
        property("adSearchList", "true");
        SearchDealsActivity a = open();
        search(a, "tablet");
        // An extra idle lets the ad view be added after the results are shown.
        idle();
        android.view.ViewGroup ad = (android.view.ViewGroup) a.findViewById(R.id.LinearLayout_BottomAd);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(ad.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
    }

    @Test
    public void serverFailureShowsTheConnectionError() throws Exception {
        // System.nanoTime makes the secret unique to this run. StandInServer.fault then makes
        // "/search" fail only for requests that carry this user id.
        String secret = "search-test-" + System.nanoTime();
        com.renritec.android.rest.log.AppPreferences.getPreferences(app()).edit().putString("USER_SECRET_ID", secret)
                .commit();
        StandInServer.fault(secret, "/search", "unavailable");
        try {
            SearchDealsActivity a = open();
            search(a, "laptop");
            assertEquals(a.getString(R.string.toast_server_connection_error), alert());
            assertEquals(a.getString(R.string.unable_to_connect_label),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        } finally {
            // The finally block runs this second fault call whether or not the assertions pass.
            StandInServer.fault(secret, "", "");
        }
    }

    @Test
    public void emptyTextIsRefused() throws Exception {
        SearchDealsActivity a = open();
        // Tapping the search icon with an empty field shows the refusal, and runStartedServices
        // returns 0 because no request was started.
        a.findViewById(R.id.search_ic_container).performClick();
        assertEquals(a.getString(R.string.dialog_msg_enter_search_text), alert());
        assertEquals(0, AppServices.runStartedServices());
    }

    @Test
    public void textOver40CharactersIsRefused() throws Exception {
        SearchDealsActivity a = open();
        // This text is 41 characters long, one over the limit, so it is refused and nothing is
        // stored as a past search.
        search(a, "orchard phone x 64gb smartphone in black.");
        assertEquals(a.getString(R.string.dialog_msg_search_text_limit), alert());
        assertTrue(rows("PAST_SEARCH_TEXT").isEmpty());
    }

    @Test
    public void noNetworkShowsTheNetworkDialog() throws Exception {
        // A null active network makes the screen treat the device as offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        SearchDealsActivity a = open();
        search(a, "laptop");
        assertEquals(a.getString(R.string.network_not_available_msg), alert());
        assertEquals(0, AppServices.runStartedServices());
        // a later refusal does not keep the network dialog's title
        search(a, "");
        assertEquals(a.getString(R.string.dialog_error_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void nonUpcScanResultShowsTheCodeAndSearchesAndSharesIt() throws Exception {
        // The value's &, #, < and > characters check two things: the value is shown verbatim, and
        // it is percent-encoded in the web search link (& becomes %26, # becomes %23, < becomes
        // %3C, > becomes %3E, and a space becomes %20).
        Intent intent = new Intent(app(), ScanBarcodeResultNonUPCActivity.class)
                .putExtra("SCAN_RESULT_NON_UPC_BARCODE_VAL", "R&D #42 <B>")
                .putExtra("SCAN_RESULT_NON_UPC_BARCODE_FORMAT", "CODE128")
                .putExtra("SCAN_RESULT_NON_UPC_BARCODE_DATE", "12/16/2026")
                .putExtra("SCAN_RESULT_NON_UPC_BARCODE_TIME", "10:05 AM");
        ScanBarcodeResultNonUPCActivity a = Robolectric.buildActivity(ScanBarcodeResultNonUPCActivity.class, intent)
                .setup().get();

        assertEquals("R&D #42 <B>", ((TextView) a.findViewById(R.id.textView_barcode_value)).getText().toString());
        assertEquals("Format: CODE128", ((TextView) a.findViewById(R.id.textView_format_val)).getText().toString());
        assertEquals("Date: 12/16/2026", ((TextView) a.findViewById(R.id.textView_date_val)).getText().toString());
        assertEquals("Time: 10:05 AM", ((TextView) a.findViewById(R.id.textView_time_val)).getText().toString());

        a.findViewById(R.id.button_google_search).performClick();
        assertEquals("https://www.google.com/search?q=R%26D%20%2342%20%3CB%3E",
                shadowOf(a).getNextStartedActivity().getDataString());

        // The share menu opens a dialog, and its text button starts an intent whose sms_body holds
        // the scan details.
        shadowOf(a).clickMenuItem(R.id.menu_share_scan_result);
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.share_text_button).performClick();
        String sms = shadowOf(a).getNextStartedActivity().getStringExtra("sms_body");
        // The body starts with the share subtitle, then a "Barcode:" line with the raw value, and
        // ends with the time followed by the date.
        assertTrue(sms, sms.startsWith(a.getString(R.string.share_barcode_result_sub_text) + "\nBarcode: R&D #42 <B>\n"));
        assertTrue(sms, sms.endsWith("Scanned: 10:05 AM 12/16/2026"));

        // back: no interstitial is due, so the screen closes
        back(a);
        assertTrue(a.isFinishing());
    }

    /**
     * Builds the intent a missed scan opens: a VIEW action with the search screen's MIME type, an
     * explicit class, and extras carrying the barcode value, format, date and time.
     */
    private static Intent scanMiss() {
        return new Intent("android.intent.action.VIEW").setType("vnd.android.cursor.item/vnd.techdeals.searchdealsactivity")
                .setClass(app(), SearchDealsActivity.class).putExtra("IS_FROM_SCAN_SCREEN", true)
                .putExtra("SEARCH_SCREEN_BARCODE_VAL", "036000291999")
                .putExtra("SEARCH_SCREEN_BARCODE_FORMAT", "UPC_A")
                .putExtra("SEARCH_SCREEN_BARCODE_DATE", "12/16/2026")
                .putExtra("SEARCH_SCREEN_BARCODE_TIME", "10:05 AM");
    }

    @Test
    public void scanMissShowsTheCodeOrOpensTheWebSearchWithGoogleMissingUpc() throws Exception {
        // Without the googleMissingUPC property, the screen shows the scan error container, the
        // code and the scan result title. The web search starts only when its button is tapped.
        SearchDealsActivity a = open(scanMiss());
        assertEquals("036000291999", ((TextView) a.findViewById(R.id.textview_Barcode_number)).getText().toString());
        assertTrue(shown(a, R.id.scrollView_scan_error_container));
        assertEquals(a.getString(R.string.label_scan_result), title(a));
        a.findViewById(R.id.button_search_google).performClick();
        assertEquals("https://www.google.com/search?q=036000291999", shadowOf(a).getNextStartedActivity().getDataString());

        // With googleMissingUPC set to "true", opening the same intent starts the web search at
        // once and finishes the screen.
        property("googleMissingUPC", "true");
        a = open(scanMiss());
        assertEquals("https://www.google.com/search?q=036000291999", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(a.isFinishing());
    }
}
